package tools.rtatestharness;

import common.controls.ProtobufViewer;

import generated.proto.gateway.DomainSessionProto;

import javafx.fxml.FXML;
import javafx.scene.control.Tab;

import tools.rtatestharness.providers.ActiveSessionListProvider;

/**
 * Controller for the tab of an attached session: shows the session's fields.
 */
public class AttachedSessionTabWidgetController {

    @FXML private Tab attachedSessionTab;

    private DomainSessionProto.DomainSession domainSession;

    public void setDomainSession(DomainSessionProto.DomainSession domainSession) {
        this.domainSession = domainSession;
        attachedSessionTab.setText(domainSession.getDomainName());
        attachedSessionTab.setContent(new ProtobufViewer(domainSession));
    }

    /** Called when the tab is closed: the session is detached. */
    public void onShutdown() {
        ActiveSessionListProvider.getInstance().detachSession(domainSession);
    }
}
