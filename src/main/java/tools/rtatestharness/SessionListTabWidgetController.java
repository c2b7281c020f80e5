/*
 * Fills the session list from ActiveSessionListProvider: initialize registers this controller as a
 * handler, and refreshList asks the bus for its sessions. The reply arrives later on the JavaFX
 * thread in onSessionListRefresh, which replaces every row.
 */
package tools.rtatestharness;

import generated.proto.gateway.DomainSessionProto;

import java.util.List;
import java.util.stream.Collectors;

import javafx.fxml.FXML;
import javafx.scene.control.ListView;

import tools.rtatestharness.providers.ActiveSessionListProvider;

/**
 * Controller for the session list tab: lists the sessions of the service bus as "id - name".
 */
public class SessionListTabWidgetController implements ActiveSessionListProvider.ActiveSessionListChangeHandler {

    @FXML private ListView<String> sessionListView;

    @FXML private void initialize() {
        ActiveSessionListProvider.getInstance().addHandler(this);
    }

    public void refreshList() {
        ActiveSessionListProvider.getInstance().updateSessionList();
    }

    @Override public void onSessionListRefresh(List<DomainSessionProto.DomainSession> domainSessions) {
        // Each session becomes one row, so session 1 named Vehicle Inspection shows as "1 -
        // Vehicle Inspection".
        sessionListView.getItems().setAll(domainSessions.stream()
                .map(session -> session.getDomainSessionId() + " - " + session.getDomainName())
                .collect(Collectors.toList()));
    }

    /**
     * Starting, attaching and detaching leave the rows as they are; the list changes only on a
     * refresh.
     */
    @Override public void onNewSessionStarted(DomainSessionProto.DomainSession domainSession) { }

    @Override public void onSessionAttached(DomainSessionProto.DomainSession domainSession) { }

    @Override public void onSessionDetached(DomainSessionProto.DomainSession domainSession) { }
}
