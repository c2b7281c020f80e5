/*
 * Drives the tab that lists Real-Time Assessment courses and shows details for the selected one.
 * It registers with four singleton providers and fills its list from CourseListProvider whenever a
 * course-list refresh arrives. A refresh click spins the icon and asks the provider to reload; the
 * spin is stopped by the onCourseListRefresh callback or by a failed reload future. The Start
 * Session button shows only while the outbound service-bus client is connected and the selected
 * course has no active session. It is re-checked on selection changes, outbound status changes,
 * and attach or detach events for the selected course.
 */
package tools.rtatestharness;

import common.io.Constants;
import common.io.ErrorDetailsException;
import common.util.StringUtils;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;

import generated.proto.gateway.DomainOptionProto;
import generated.proto.gateway.DomainSessionProto;
import generated.proto.gateway.ServiceBusMessageProto;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javafx.animation.Animation;
import javafx.animation.Interpolator;
import javafx.animation.RotateTransition;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.web.WebView;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.rtatestharness.providers.ActiveSessionListProvider;
import tools.rtatestharness.providers.ApplicationStatusProvider;
import tools.rtatestharness.providers.CourseListProvider;
import tools.rtatestharness.providers.ServiceBusMessageProvider;

/**
 * Takes callbacks from the application status, active session list, course list and service bus
 * providers, leaving the ones it does not need empty; onShutdown removes it from the same four
 * providers that initialize added it to.
 */
public class RtaListTabWidgetController implements ApplicationStatusProvider.ApplicationStatusUpdateHandler, ActiveSessionListProvider.ActiveSessionListChangeHandler, CourseListProvider.CourseListChangeHandler, ServiceBusMessageProvider.ServiceBusMessageUpdateHandler {
    private static final Logger logger = LoggerFactory.getLogger(RtaListTabWidgetController.class);

    @FXML private FontAwesomeIconView refreshCoursesBtn;
    @FXML private Label lastUpdatedLabel;
    @FXML private VBox listBox;
    @FXML private ListView<String> listView;
    @FXML private VBox detailsBox;
    @FXML private Button startSessionBtn;
    @FXML private ScrollPane detailsScrollPane;
    @FXML private VBox labelBox;
    @FXML private Text courseName;
    @FXML private Text courseDomainId;
    @FXML private WebView courseDescription;

    /**
     * Spins the refresh icon; its RUNNING status also serves as the flag that a course-list reload
     * is in progress.
     */
    private RotateTransition rotation;
    private final CourseListProvider courseListProvider = CourseListProvider.getInstance();
    private final ActiveSessionListProvider sessionListProvider = ActiveSessionListProvider.getInstance();
    /**
     * Backs listView and is reused across refreshes, with its contents replaced through setAll.
     */
    private final ObservableList<String> observableList = FXCollections.observableArrayList();
    private static final String REFRESH_COURSES_TOOLTIP = "Refresh the list of Real-Time Assessments";

    @FXML private void initialize() {
        // Each registration here is matched by a removeHandler call in onShutdown, so the
        // providers stop holding this controller once it shuts down.
        ApplicationStatusProvider.getInstance().addHandler(this);
        ServiceBusMessageProvider.getInstance().addHandler(this);
        ActiveSessionListProvider.getInstance().addHandler(this);
        courseListProvider.addHandler(this);

        // Configure the List control and add change listener for subcomponent updates//
        listView.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<String>() {
            @Override public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                // The list holds course names only, so the selected name is looked up in the
                // provider to get its DomainOption; when nothing matches, the details pane is
                // collapsed instead.
                DomainOptionProto.DomainOption option = courseListProvider.getCourse(newValue);
                if(option != null) {
                    courseName.setText(newValue);
                    courseDomainId.setText(option.getDomainId());
                    // The description is loaded into the WebView engine as HTML content.
                    courseDescription.getEngine().loadContent(option.getDescription());

                    // 250 + 750 is the scene width, so the list and details split the window exactly.
                    listBox.setPrefWidth(250.0);
                    detailsBox.setPrefWidth(750.0);
                    // Visible and managed are set together so the hidden pane also takes no layout
                    // space; the else branch restores the full-width list used at start-up.
                    detailsBox.setVisible(true);
                    detailsBox.setManaged(true);
                }else{
                    listBox.setPrefWidth(Constants.SCENE_WIDTH);
                    listView.setPrefHeight(Constants.SCENE_HEIGHT);
                    detailsBox.setVisible(false);
                    detailsBox.setManaged(false);
                }

                // Runs on every selection change, because the button depends on whether the newly
                // selected course already has an active session.
                updateStartSessionButtonVisibility();
            }
        });

        // Setup Tooltip and configure refresh button click handler //
        Tooltip refreshTooltip = new Tooltip(REFRESH_COURSES_TOOLTIP);
        refreshTooltip.getStyleClass().add(Constants.TOOLTIP_SIZE_STYLE_CLASS);
        Tooltip.install(refreshCoursesBtn, refreshTooltip);
        // Clicks go through refreshList, which ignores them while a reload is still spinning.
        refreshCoursesBtn.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            @Override public void handle(MouseEvent event) {
                refreshList();
            }
        });
        // One full turn per second, repeated with no end. Linear, so there is no easing at each turn
        // boundary.
        rotation = new RotateTransition(Duration.millis(1000.0), refreshCoursesBtn);
        rotation.setCycleCount(Animation.INDEFINITE);
        rotation.setByAngle(360.0);
        rotation.setInterpolator(Interpolator.LINEAR);

        // Caps the label area at the same 750 width given to the details pane.
        labelBox.setMaxWidth(750.0);

        // Layout Configuration //
        listBox.setPrefWidth(Constants.SCENE_WIDTH);
        // Start-up layout: the list fills the scene and the details pane stays unmanaged until a
        // course with a known option is selected.
        listView.setPrefHeight(Constants.SCENE_HEIGHT);
        detailsBox.setVisible(false);
        detailsBox.setManaged(false);
        detailsScrollPane.setPrefHeight(Constants.SCENE_HEIGHT);
    }

    @FXML protected void handleStartSessionButtonAction(ActionEvent event) {
        // Disabled first so a second click cannot start a duplicate session while this one is set
        // up; it is re-enabled at once if the course already has an active session.
        startSessionBtn.setDisable(true);
        String domainOptionName = listView.getSelectionModel().getSelectedItem();
        if(sessionListProvider.isActive(domainOptionName)) {
            startSessionBtn.setDisable(false);
            return;
        }

        if(logger.isDebugEnabled()) {
            logger.debug("Starting Session " + domainOptionName);
        }

        //Disable the Start session button and start a new session with the selected item. Once the async call returns, reenable the start session button
        courseListProvider.startNewSession(domainOptionName).whenComplete((res, err) -> startSessionBtn.setDisable(false));
    }

    /**
     * Show the Start session button if we are connected to the outbound client and the selected course does not have an active session
     */
    private void updateStartSessionButtonVisibility() {
        // Shown only when both conditions hold; for example, connected but already active gives
        // false, so the button is hidden and, being unmanaged, leaves no gap.
        boolean isConnected = ServiceBusMessageProvider.getInstance().isConnectedToOutboundMessageClient();
        boolean isActive = sessionListProvider.isActive(listView.getSelectionModel().getSelectedItem());
        boolean show = isConnected && !isActive;
        startSessionBtn.setVisible(show);
        startSessionBtn.setManaged(show);
    }

    /**
     * Used by the session callbacks so they react only to sessions whose domain name matches the
     * selected course; StringUtils.equals does the comparison.
     */
    public boolean isSelectedCourse(String courseName) {
        String selectedItem = listView.getSelectionModel().getSelectedItem();
        return StringUtils.equals(selectedItem, courseName);
    }

    public void refreshList() {
        // A running spin means a reload is already in progress, so this request is dropped rather
        // than overlapping it.
        if (rotation != null && rotation.getStatus() == Animation.Status.RUNNING) {
            return;
        }
        startRefreshAnimation();
        // Only failure stops the spin here; on success the spin is stopped by onCourseListRefresh,
        // so the two paths together end every reload.
        courseListProvider.updateCourseList().exceptionally(t -> { stopRefreshAnimation(); return null;});
    }

    private void startRefreshAnimation(){
        // The icon stays disabled while it spins, which pairs with the running check in
        // refreshList.
        refreshCoursesBtn.setDisable(true);
        rotation.playFromStart();
    }

    private void stopRefreshAnimation(){
        refreshCoursesBtn.setDisable(false);
        rotation.stop();
    }

    @Override public void onCourseListRefresh(List<DomainOptionProto.DomainOption> domainOptions) {
        // The domainOptions argument is not used; names are read back from the provider, which
        // keeps the list in step with the getCourse lookups in the selection listener.
        observableList.setAll(courseListProvider.getCourseNames());
        listView.setItems(observableList);
        // Stamps the local time at which this refresh arrived, using the shared formatter.
        lastUpdatedLabel.setText("Last Updated: " + Constants.DATE_TIME_FORMATTER.format(Calendar.getInstance().getTime()));
        stopRefreshAnimation();
    }

    @Override public void onNewSessionStarted(DomainSessionProto.DomainSession domainSession) { }

    @Override public void onSessionListRefresh(List<DomainSessionProto.DomainSession> domainSessions) { }

    @Override public void onSessionAttached(DomainSessionProto.DomainSession domainSession) {
        // Only the selected course's state affects the button, so attach events for other courses
        // are ignored.
        if(isSelectedCourse(domainSession.getDomainName())) {
            updateStartSessionButtonVisibility();
        }
    }

    @Override public void onSessionDetached(DomainSessionProto.DomainSession domainSession) {
        // A detached session can make the selected course startable again, so the button is
        // re-checked only for that course.
        if(isSelectedCourse(domainSession.getDomainName())) {
            updateStartSessionButtonVisibility();
        }
    }

    @Override public void onStart() {
        // Loads the course list once the application reports it has started.
        refreshList();
    }

    @Override public void onShutdown() {
        ApplicationStatusProvider.getInstance().removeHandler(this);
        ActiveSessionListProvider.getInstance().removeHandler(this);
        ServiceBusMessageProvider.getInstance().removeHandler(this);
        courseListProvider.removeHandler(this);
    }

    @Override public void onInboundConnectionStatusChange(boolean connected) { }

    /**
     * Outbound connectivity is one of the two conditions for showing the Start Session button.
     */
    @Override public void onOutboundConnectionStatusChange(boolean connected) {
        updateStartSessionButtonVisibility();
    }

    @Override public void onBroadcastMessage(ServiceBusMessageProto.ServiceBusMessage message, CompletableFuture<ServiceBusMessageProto.ServiceBusMessage> futureResponse) { }

    @Override public void onException(ErrorDetailsException t) { }
}
