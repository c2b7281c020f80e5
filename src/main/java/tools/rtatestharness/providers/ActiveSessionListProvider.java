/*
 * Tracks the sessions this harness has started, keyed by domain name, and passes session events to
 * its handlers on the JavaFX application thread. Requests go through ServiceBusMessageProvider.
 * Each reply callback runs on whatever thread completes the reply, updates the map there, and then
 * queues the handler calls with Platform.runLater, so handlers may touch controls.
 */
package tools.rtatestharness.providers;

import generated.proto.gateway.DomainOptionProto;
import generated.proto.gateway.DomainSessionProto;
import generated.proto.gateway.ServiceBusMessageProto;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import javafx.application.Platform;

/**
 * Keeps the sessions that this harness has attached, by domain name, and lists the sessions of the
 * service bus.
 */
public class ActiveSessionListProvider extends AbstractProvider<ActiveSessionListProvider.ActiveSessionListChangeHandler> {

    private static ActiveSessionListProvider instance = null;

    /**
     * A second session with the same domain name replaces the first. A ConcurrentHashMap is used
     * because both the reply callbacks and the JavaFX thread use the map.
     */
    private final Map<String, DomainSessionProto.DomainSession> attachedSessions = new ConcurrentHashMap<>();

    public interface ActiveSessionListChangeHandler {
        void onNewSessionStarted(DomainSessionProto.DomainSession domainSession);

        void onSessionListRefresh(List<DomainSessionProto.DomainSession> domainSessions);

        void onSessionAttached(DomainSessionProto.DomainSession domainSession);

        void onSessionDetached(DomainSessionProto.DomainSession domainSession);
    }

    private ActiveSessionListProvider() {
    }

    public static synchronized ActiveSessionListProvider getInstance() {
        if (instance == null) {
            instance = new ActiveSessionListProvider();
        }
        return instance;
    }

    /** @return true when this harness has a session attached for the course. */
    public boolean isActive(String courseName) {
        // The null check is needed because ConcurrentHashMap.containsKey throws
        // NullPointerException on a null key.
        return courseName != null && attachedSessions.containsKey(courseName);
    }

    /**
     * The session in the reply becomes active and attached.
     */
    public CompletableFuture<ServiceBusMessageProto.ServiceBusMessage> startNewSession(DomainOptionProto.DomainOption domainOption) {
        return ServiceBusMessageProvider.getInstance().sendStartSessionRequestMessage(domainOption)
                .whenComplete((msg, t) -> {
                    // A failed request arrives with msg null and changes nothing here; its error
                    // is reported by ServiceBusMessageProvider.send.
                    if (msg != null && msg.hasDomainSession()) {
                        DomainSessionProto.DomainSession session = msg.getDomainSession();
                        attachedSessions.put(session.getDomainName(), session);
                        // Both rounds run in one queued task, so every handler hears
                        // onNewSessionStarted before any handler hears onSessionAttached.
                        Platform.runLater(() -> {
                            executeHandlers(handler -> handler.onNewSessionStarted(session));
                            executeHandlers(handler -> handler.onSessionAttached(session));
                        });
                    }
                });
    }

    /**
     * Asks the service bus for its sessions; the handlers get them in onSessionListRefresh.
     */
    public CompletableFuture<ServiceBusMessageProto.ServiceBusMessage> updateSessionList() {
        return ServiceBusMessageProvider.getInstance().sendActiveSessionsRequestMessage()
                .whenComplete((msg, t) -> {
                    if (msg != null) {
                        // If the reply lacks an active sessions reply, the protobuf getter returns
                        // the default instance and the handlers get an empty list.
                        List<DomainSessionProto.DomainSession> sessions = msg.getActiveSessionsReply().getDomainSessionsList();
                        fireHandlers(handler -> handler.onSessionListRefresh(sessions));
                    }
                });
    }

    public void detachSession(DomainSessionProto.DomainSession domainSession) {
        // Removes whatever session is stored under that name; the handlers are told later, on the
        // JavaFX thread.
        attachedSessions.remove(domainSession.getDomainName());
        fireHandlers(handler -> handler.onSessionDetached(domainSession));
    }

    /** Runs the handlers on the JavaFX application thread. */
    private void fireHandlers(SafeHandlerExecution<ActiveSessionListChangeHandler> execution) {
        Platform.runLater(() -> executeHandlers(execution));
    }
}
