package tools.rtatestharness.providers;

import common.io.ErrorDetailsException;

import javafx.application.Platform;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tells its handlers that the application starts, shuts down or meets an error.
 */
public class ApplicationStatusProvider extends AbstractProvider<ApplicationStatusProvider.ApplicationStatusUpdateHandler> {

    private static Logger logger = LoggerFactory.getLogger(ApplicationStatusProvider.class);

    private static ApplicationStatusProvider instance = null;

    public interface ApplicationStatusUpdateHandler {
        void onStart();

        void onShutdown();

        void onException(ErrorDetailsException e);
    }

    private ApplicationStatusProvider() {
    }

    public static synchronized ApplicationStatusProvider getInstance() {
        if (instance == null) {
            instance = new ApplicationStatusProvider();
        }
        return instance;
    }

    public void onStart() {
        executeHandlers(ApplicationStatusUpdateHandler::onStart);
    }

    public void onShutdown() {
        executeHandlers(ApplicationStatusUpdateHandler::onShutdown);
    }

    /**
     * May be called from any thread; the handlers run on the JavaFX application thread.
     */
    public void onException(ErrorDetailsException e) {
        logger.error(e.getReason(), e);
        Platform.runLater(() -> executeHandlers(handler -> handler.onException(e)));
    }
}
