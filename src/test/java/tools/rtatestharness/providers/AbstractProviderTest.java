/*
 * Checks that executeHandlers keeps going after a handler throws: the first handler throws, and
 * the test expects the second to have run exactly once.
 */
package tools.rtatestharness.providers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class AbstractProviderTest {

    @Test
    void theHandlersAfterOneThatThrowsStillRun() {
        AbstractProvider<Runnable> provider = new AbstractProvider<>() { };
        List<String> ran = new ArrayList<>();
        provider.addHandler(() -> { throw new IllegalStateException("a broken handler"); });
        provider.addHandler(() -> ran.add("next"));
        provider.executeHandlers(Runnable::run);
        assertEquals(List.of("next"), ran);
    }
}
