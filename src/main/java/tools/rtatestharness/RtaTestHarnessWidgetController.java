package tools.rtatestharness;

import common.controls.ErrorDetailsDialog;
import common.io.Constants;
import common.io.ErrorDetailsException;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;

import generated.proto.gateway.DomainOptionProto;
import generated.proto.gateway.DomainSessionProto;
import generated.proto.gateway.ServiceBusMessageProto;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.rtatestharness.providers.ActiveSessionListProvider;
import tools.rtatestharness.providers.ApplicationStatusProvider;
import tools.rtatestharness.providers.CourseListProvider;
import tools.rtatestharness.providers.ServiceBusMessageProvider;

/**
 * Top-level controller of the main window. It registers with four providers and keeps inbound and
 * outbound status icons with tooltips. It shows an error badge and a shortened first-error message
 * that opens ErrorDetailsDialog when clicked. The nested list-tab controllers are injected by
 * FXML; the session-list tab refreshes each time it is selected, and each attached session gets
 * its own tab loaded from FXML.
 */
public class RtaTestHarnessWidgetController implements ApplicationStatusProvider.ApplicationStatusUpdateHandler, ActiveSessionListProvider.ActiveSessionListChangeHandler, CourseListProvider.CourseListChangeHandler, ServiceBusMessageProvider.ServiceBusMessageUpdateHandler {
	private static final Logger logger = LoggerFactory.getLogger(RtaTestHarnessWidgetController.class);

	@FXML private VBox mainContainer;
	@FXML private HBox errorPane;
	@FXML private Label badgeCount;
	@FXML private Label errorMsgLabel;
	@FXML private FontAwesomeIconView inboundStatusIcon;
	@FXML private FontAwesomeIconView outboundStatusIcon;
	@FXML private TabPane tabPane;
	@FXML private Tab sessionListTab;
	@FXML private SessionListTabWidgetController sessionListTabWidgetController;
	@FXML private Tab rtaListTab;
	@FXML private RtaListTabWidgetController rtaListTabWidgetController;
	
	private static final String STYLE_CONNECTED = "-fx-fill: lawngreen";
	private static final String STYLE_DISCONNECTED= "-fx-fill: red";
	private static final String CONNECTED_TOOLTIP = "Connected";
	private static final String DISCONNECTED_TOOLTIP = "Disconnected";
	private static final String ERROR_MSG_PREFIX = "Error: ";
	private static final int ERROR_MSG_LABEL_MAX_LENGTH = 75;

	/**
	 * Kept as fields so the connection callbacks can update their text later, after they have been
	 * installed once.
	 */
	private final Tooltip inboundConnectionStatusTooltip = new Tooltip();
	private final Tooltip outboundConnectionStatusTooltip = new Tooltip();
	
	@FXML private void initialize() {
		ApplicationStatusProvider.getInstance().addHandler(this);
		ServiceBusMessageProvider.getInstance().addHandler(this);
		ActiveSessionListProvider.getInstance().addHandler(this);
		CourseListProvider.getInstance().addHandler(this);

		// Setup Tooltips for icons showing the inbound and outbound connection status to the Service Bus //
		inboundConnectionStatusTooltip.getStyleClass().add(Constants.TOOLTIP_SIZE_STYLE_CLASS);
		outboundConnectionStatusTooltip.getStyleClass().add(Constants.TOOLTIP_SIZE_STYLE_CLASS);
		// Both icons start in the disconnected state until the service bus reports a status.
		onInboundConnectionStatusChange(false);
		onOutboundConnectionStatusChange(false);
		Tooltip.install(inboundStatusIcon, inboundConnectionStatusTooltip);
		Tooltip.install(outboundStatusIcon, outboundConnectionStatusTooltip);
		
		// Refresh the session list whenever its tab is selected //
		tabPane.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Tab>() {
			@Override public void changed(ObservableValue<? extends Tab> observable, Tab oldValue, Tab newValue) {
					// Compares by identity with the injected tab, so the session list reloads each
					// time that tab becomes selected.
					if(newValue == sessionListTab){
						sessionListTabWidgetController.refreshList();
					}
			}
		});
		
		// Add event handler for global error message pane
		errorMsgLabel.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
			@Override public void handle(MouseEvent event) {
				displayErrorMessages();
			}
		});

		updateErrorCount();
	}

	public void displayErrorMessages() {
		ErrorDetailsDialog.getInstance().displayDialog(new Callback<Boolean, Void>() {
			@Override public Void call(Boolean clear) {
				// The dialog passes true when its errors were cleared, and only then is the badge
				// recounted.
				if(clear){
					updateErrorCount();
				}
				return null;
			}
		});
	}

	
	public void setApplicationMinWidth(double minWidth){
		mainContainer.setMinWidth(minWidth);
	}

	public void shutdown() {
		if (logger.isDebugEnabled()) logger.debug("shutdown()");
	}

	public void shutdownApp() {
		if (logger.isDebugEnabled()) logger.debug("shutdownApp()");
		Platform.exit();
		if (logger.isDebugEnabled()) logger.debug("shutdownApp completed");
	}

	private void setErrorMsgLabelVisibility(boolean show){
		errorPane.setVisible(show);
		errorPane.setManaged(show);
	}

	private void updateErrorCount(){
		int totalErrors = ErrorDetailsDialog.getInstance().getErrorCount();
		badgeCount.setText(Integer.toString(totalErrors));
		// A count of zero hides the error pane and removes it from layout; any other count shows
		// it.
		setErrorMsgLabelVisibility(totalErrors != 0);
	}

	@Override public void onCourseListRefresh(List<DomainOptionProto.DomainOption> domainOptions) { }

	@Override public void onNewSessionStarted(DomainSessionProto.DomainSession domainSession) { }

	@Override public void onSessionListRefresh(List<DomainSessionProto.DomainSession> domainSessions) { }

	@Override public void onSessionAttached(DomainSessionProto.DomainSession domainSession) {
		try{
			// A fresh loader per attach gives each session tab its own controller instance.
			FXMLLoader loader = new FXMLLoader(getClass().getResource("resources/fxml/AttachedSessionTabWidget.fxml"));
			Tab newTab = loader.load();
			AttachedSessionTabWidgetController controller = loader.getController();
			controller.setDomainSession(domainSession);
			// Closing the tab calls the tab controller's onShutdown.
			newTab.setOnClosed(new EventHandler<Event>() {
				@Override public void handle(Event event) {
					controller.onShutdown();
				}
			});
			tabPane.getTabs().add(newTab);
			// The new tab is selected at once, which moves focus away from the session list.
			tabPane.getSelectionModel().select(newTab);
		}catch(IOException e){
			// A failed tab load is not thrown but reported as an ErrorDetailsException naming the
			// domain, so it reaches the error badge like any other error.
			ApplicationStatusProvider.getInstance().onException(new ErrorDetailsException("Failed to create a new tab for " + domainSession.getDomainName() + ".", e));
		}
	}

	@Override public void onSessionDetached(DomainSessionProto.DomainSession domainSession) { }

	@Override public void onStart() { }

	/**
	 * Mirrors the four registrations made in initialize.
	 */
	@Override public void onShutdown() {
		ApplicationStatusProvider.getInstance().removeHandler(this);
		ActiveSessionListProvider.getInstance().removeHandler(this);
		CourseListProvider.getInstance().removeHandler(this);
		ServiceBusMessageProvider.getInstance().removeHandler(this);
	}

	@Override public void onException(ErrorDetailsException t) {
		// addException reports whether this exception is new to the dialog; repeats still recount
		// the badge but do not change the message.
		boolean isNew = ErrorDetailsDialog.getInstance().addException(t);
		// The label is set only while the pane is hidden, so it keeps the first new error until
		// the errors are cleared.
		if(!errorPane.isVisible() && isNew){
			String errMsg = ERROR_MSG_PREFIX + t.getReason();
			// Messages of 75 or more characters are cut to 75 and get "..." appended; for example,
			// "Error: " plus a 70-character reason is 77 characters and becomes its first 75
			// characters plus "...".
			errorMsgLabel.setText(errMsg.length() < ERROR_MSG_LABEL_MAX_LENGTH ? errMsg : errMsg.substring(0, ERROR_MSG_LABEL_MAX_LENGTH) + "...");
		}
		updateErrorCount();
	}

	@Override public void onInboundConnectionStatusChange(boolean connected) {
		// Sets the icon fill to green when connected and red when not, with tooltip text to match.
		inboundStatusIcon.setGlyphStyle(connected ? STYLE_CONNECTED : STYLE_DISCONNECTED);
		inboundConnectionStatusTooltip.setText(connected ? CONNECTED_TOOLTIP : DISCONNECTED_TOOLTIP);
	}

	@Override public void onOutboundConnectionStatusChange(boolean connected) {
		outboundStatusIcon.setGlyphStyle(connected ? STYLE_CONNECTED : STYLE_DISCONNECTED);
		outboundConnectionStatusTooltip.setText(connected ? CONNECTED_TOOLTIP : DISCONNECTED_TOOLTIP);
	}

	@Override public void onBroadcastMessage(ServiceBusMessageProto.ServiceBusMessage message, CompletableFuture<ServiceBusMessageProto.ServiceBusMessage> futureResponse) { }
}
