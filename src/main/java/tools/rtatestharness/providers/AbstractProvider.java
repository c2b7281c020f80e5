package tools.rtatestharness.providers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps a provider's handlers. The list is copied on write, so a handler may remove itself while
 * the handlers run (as they do in onShutdown).
 */
public abstract class AbstractProvider<T> {

    private static Logger logger = LoggerFactory.getLogger(AbstractProvider.class);

    private final List<T> handlers = new CopyOnWriteArrayList<>();

    public interface SafeHandlerExecution<T> {
        void execute(T handler);
    }

    public void addHandler(T handler) {
        handlers.add(handler);
    }

    public void removeHandler(T handler) {
        handlers.remove(handler);
    }

    /**
     * Runs every handler; what one throws is logged and the rest still run.
     */
    protected void executeHandlers(SafeHandlerExecution<T> execution) {
        for (T handler : handlers) {
            try {
                execution.execute(handler);
            } catch (RuntimeException e) {
                logger.error("The handler " + handler + " failed.", e);
            }
        }
    }
}
