/*
 * Drives the running harness through its JavaFX scene graph. The tests are ordered by @Order and
 * share one application and one bus. startTheBusAndTheHarness starts the bus and the app's main,
 * then waits for the window. fx runs a step on the JavaFX thread and waitUntil polls a condition
 * there, because the harness updates its controls from queued tasks. Each ordered test depends on
 * the state the earlier ones left, such as the session started in the fifth test.
 */
package tools.rtatestharness;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import common.controls.ProtobufViewer;
import common.io.ErrorDetailsException;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;

import generated.proto.gateway.DomainSessionProto.DomainSession;
import generated.proto.gateway.ServiceBusMessageProto.ActiveSessionsReply;
import generated.proto.gateway.ServiceBusMessageProto.ServiceBusMessage;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.event.EventType;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import servicebus.StandInServiceBus;
import tools.rtatestharness.providers.ApplicationStatusProvider;
import tools.rtatestharness.providers.CourseListProvider;
import tools.rtatestharness.providers.ServiceBusMessageProvider;

/**
 * The harness as a user works it, step by step, against the stand-in bus. JavaFX starts once a
 * process, so the harness is started once for all the tests, by its own main.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RtaTestHarnessAppTest {

    /**
     * The course names the list is expected to show, in this order.
     */
    private static final List<String> SAMPLE_COURSES = List.of("Casualty Care", "Checkpoint Procedures", "Vehicle Inspection");

    private static StandInServiceBus bus;
    private static Stage stage;

    @BeforeAll
    static void startTheBusAndTheHarness() throws Exception {
        // The bus is started first so the harness can connect to it when it starts.
        bus = new StandInServiceBus(Paths.get("stubs/courses.textproto"));
        // main runs on a daemon thread, so this method can return while the application runs and
        // the JVM can still exit when the tests end.
        Thread harness = new Thread(() -> RtaTestHarnessApp.main(new String[0]));
        harness.setDaemon(true);
        harness.start();
        // Polls up to 300 times, 100 ms apart (about 30 seconds), for the first showing window.
        // Until the toolkit is up, Platform.runLater throws IllegalStateException and the loop
        // simply tries again.
        for (int i = 0; i < 300 && stage == null; i++) {
            Thread.sleep(100);
            try {
                stage = fx(() -> (Stage) Window.getWindows().stream().filter(Window::isShowing).findFirst().orElse(null));
            } catch (IllegalStateException toolkitNotStartedYet) {
            }
        }
    }

    /** Runs on the JavaFX application thread and returns the result. */
    static <T> T fx(Callable<T> callable) throws Exception {
        // On the JavaFX thread the callable runs inline, because queuing it and then waiting would
        // block the very thread that has to run it.
        if (Platform.isFxApplicationThread()) {
            return callable.call();
        }
        FutureTask<T> task = new FutureTask<>(callable);
        Platform.runLater(task);
        // An exception from the callable comes back wrapped in ExecutionException; a task that
        // does not finish within 10 seconds gives TimeoutException.
        return task.get(10, TimeUnit.SECONDS);
    }

    static void waitUntil(Callable<Boolean> condition) throws Exception {
        // 200 checks 50 ms apart give about ten seconds, plus the time each check takes on the
        // JavaFX thread.
        for (int i = 0; i < 200; i++) {
            if (fx(condition)) {
                return;
            }
            Thread.sleep(50);
        }
        fail("The condition was not met in time.");
    }

    @SuppressWarnings("unchecked")
    static <T extends Node> T node(String id) throws Exception {
        // Looks the node up by CSS id; a missing node gives null, and a wrong type fails with
        // ClassCastException where the result is assigned.
        return fx(() -> (T) stage.getScene().lookup("#" + id));
    }

    static void fire(Node node, EventType<MouseEvent> type) {
        // Delivered straight to the node, without hit testing, as a primary-button event with
        // click count 1 and the button held; callers run this on the JavaFX thread.
        Event.fireEvent(node, new MouseEvent(type, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, false, false, false, null));
    }

    static String text(TextFlow flow) {
        // Every child must be a Text, or the cast throws.
        return flow.getChildren().stream().map(text -> ((Text) text).getText()).collect(Collectors.joining());
    }

    static boolean glyphs(String fill) throws Exception {
        FontAwesomeIconView inbound = node("inboundStatusIcon");
        FontAwesomeIconView outbound = node("outboundStatusIcon");
        // Both icons must carry the fill, such as lawngreen or red, in their glyph style.
        return inbound.getGlyphStyle().contains(fill) && outbound.getGlyphStyle().contains(fill);
    }

    @Test @Order(1)
    void startShowsTheWindowWithItsTabsAndNoErrorPane() throws Exception {
        assertEquals("RTA Test Harness", fx(stage::getTitle));
        assertEquals(1000.0, fx(() -> stage.getScene().getWidth()));
        assertEquals(700.0, fx(() -> stage.getScene().getHeight()));
        assertFalse(fx(() -> stage.getIcons().isEmpty()));
        TabPane tabPane = node("tabPane");
        assertEquals(List.of("Real-Time Assessments", "Sessions"),
                fx(() -> tabPane.getTabs().stream().filter(tab -> !tab.isClosable()).map(Tab::getText).collect(Collectors.toList())));
        assertFalse(fx(() -> node("errorPane").isVisible()));
    }

    @Test @Order(2)
    void bothStatusIconsTurnGreenWhenConnected() throws Exception {
        waitUntil(() -> glyphs("lawngreen"));
    }

    @Test @Order(3)
    void theCourseListFillsSortedAndRefreshesFromTheIcon() throws Exception {
        ListView<String> listView = node("listView");
        Label lastUpdated = node("lastUpdatedLabel");
        waitUntil(() -> listView.getItems().equals(SAMPLE_COURSES) && lastUpdated.getText().startsWith("Last Updated: "));

        // Clearing the label first makes the wait prove that this click, not the first load, set
        // the label again.
        fx(() -> { lastUpdated.setText(""); fire(node("refreshCoursesBtn"), MouseEvent.MOUSE_CLICKED); return null; });
        waitUntil(() -> lastUpdated.getText().startsWith("Last Updated: "));
    }

    @Test @Order(4)
    void aSelectedCourseShowsItsDetailsAndStartSession() throws Exception {
        ListView<String> listView = node("listView");
        fx(() -> { listView.getSelectionModel().select("Vehicle Inspection"); return null; });
        assertEquals("Vehicle Inspection", fx(() -> ((Text) node("courseName")).getText()));
        assertEquals("domain-1001", fx(() -> ((Text) node("courseDomainId")).getText()));
        assertTrue(fx(() -> node("startSessionBtn").isVisible()));
        WebView description = node("courseDescription");
        // The description loads asynchronously, so the page is polled; the script returns an empty
        // string while there is no body yet.
        waitUntil(() -> String.valueOf(description.getEngine().executeScript("document.body ? document.body.innerHTML : ''"))
                .contains("report <b>every</b> fault"));
    }

    @Test @Order(5)
    void startSessionOpensTheSessionTabAndARepeatOrUnknownCourseIsRefused() throws Exception {
        TabPane tabPane = node("tabPane");
        fx(() -> { ((Button) node("startSessionBtn")).fire(); return null; });
        waitUntil(() -> tabPane.getSelectionModel().getSelectedItem().getText().equals("Vehicle Inspection"));
        assertFalse(fx(() -> node("startSessionBtn").isVisible()));

        // Both starts must fail without waiting for the bus, because the futures are checked right
        // after the calls.
        assertTrue(CourseListProvider.getInstance().startNewSession("Vehicle Inspection").isCompletedExceptionally());
        assertTrue(CourseListProvider.getInstance().startNewSession("No Such Course").isCompletedExceptionally());
        // One error is expected for each refused start.
        waitUntil(() -> ((Label) node("badgeCount")).getText().equals("2"));
    }

    @Test @Order(6)
    void theSessionListTabListsTheBusSessions() throws Exception {
        TabPane tabPane = node("tabPane");
        fx(() -> { tabPane.getSelectionModel().select(1); return null; });
        ListView<String> sessions = node("sessionListView");
        // The session started in the fifth test is expected as the bus's session 1, in the "id -
        // name" form.
        waitUntil(() -> sessions.getItems().equals(List.of("1 - Vehicle Inspection")));
    }

    @Test @Order(7)
    void theSessionTabShowsItsFieldsAndClosingItDetachesTheSession() throws Exception {
        TabPane tabPane = node("tabPane");
        fx(() -> { tabPane.getSelectionModel().select(2); return null; });
        // Index 2 is the session tab opened in the fifth test, after the two fixed tabs.
        ProtobufViewer viewer = fx(() -> (ProtobufViewer) tabPane.getTabs().get(2).getContent());
        assertEquals(Set.of("\"domainSessionId\": 1", "\"domainName\": \"Vehicle Inspection\""),
                fx(() -> viewer.getRoot().getChildren().stream().map(TreeItem::getValue).collect(Collectors.toSet())));

        // As the tab's close button does: the tab is removed, then told it is closed.
        fx(() -> { Event.fireEvent(tabPane.getTabs().remove(2), new Event(Tab.CLOSED_EVENT)); return null; });
        fx(() -> { tabPane.getSelectionModel().select(0); return null; });
        // Once the tab is closed the session is detached, so the course is no longer active and
        // the button shows again.
        waitUntil(() -> node("startSessionBtn").isVisible());
    }

    @Test @Order(8)
    void theErrorDialogShowsTheErrorsAndClearsThemAndARepeatCountsOnce() throws Exception {
        Label errorMsgLabel = node("errorMsgLabel");
        // Fired through runLater rather than fx, so the test thread does not wait for the click
        // handler to return; it polls for the dialog instead.
        Platform.runLater(() -> fire(errorMsgLabel, MouseEvent.MOUSE_CLICKED));
        // An array, because the lambda below has to store the dialog it finds in a variable
        // declared outside it.
        DialogPane[] dialog = new DialogPane[1];
        waitUntil(() -> (dialog[0] = (DialogPane) Window.getWindows().stream().filter(Window::isShowing)
                .map(window -> window.getScene().getRoot()).filter(DialogPane.class::isInstance).findFirst().orElse(null)) != null);
        @SuppressWarnings("unchecked")
        String shown = fx(() -> ((TreeView<TextFlow>) dialog[0].getContent()).getRoot().getChildren().stream()
                .map(row -> text(row.getValue()) + text(row.getChildren().get(0).getValue())).collect(Collectors.joining("\n")));
        // (?s) lets the trailing .* match across line breaks; each row starts with a 12-hour time
        // and two spaces.
        assertTrue(shown.matches("(?s)\\d\\d:\\d\\d:\\d\\d [AP]M  Unable to start a session for Vehicle Inspection because it is already an active session\\.Stack trace unavailable\\..*"), shown);
        fx(() -> { ButtonType clear = dialog[0].getButtonTypes().stream().filter(type -> type.getText().equals("Clear")).findFirst().get();
            ((Button) dialog[0].lookupButton(clear)).fire(); return null; });
        waitUntil(() -> !node("errorPane").isVisible());

        String reason = "The service bus refused the request because the course it names is not known to it.";
        // The two exceptions are equal, since equality compares reason and details, so the repeat
        // is expected to count once.
        ApplicationStatusProvider.getInstance().onException(new ErrorDetailsException(reason));
        ApplicationStatusProvider.getInstance().onException(new ErrorDetailsException(reason));
        // Both onException calls queued their handlers with runLater before this, so once this
        // empty task has run, they have run too.
        fx(() -> null);
        assertEquals("1", fx(() -> ((Label) node("badgeCount")).getText()));
        // The label is expected to show the first 75 characters of the message followed by three
        // dots.
        assertEquals(("Error: " + reason).substring(0, 75) + "...", fx(() -> ((Label) node("errorMsgLabel")).getText()));
    }

    @Test @Order(9)
    void aBroadcastReachesTheHandlersOnTheFxThread() throws Exception {
        CompletableFuture<ServiceBusMessage> received = new CompletableFuture<>();
        ServiceBusMessageProvider.ServiceBusMessageUpdateHandler handler = new ServiceBusMessageProvider.ServiceBusMessageUpdateHandler() {
            @Override public void onInboundConnectionStatusChange(boolean connected) { }
            @Override public void onOutboundConnectionStatusChange(boolean connected) { }
            @Override public void onBroadcastMessage(ServiceBusMessage message, CompletableFuture<ServiceBusMessage> futureResponse) {
                // Completing with null off the JavaFX thread makes the later getDomainSession call
                // throw, which fails the test.
                received.complete(Platform.isFxApplicationThread() ? message : null);
            }
        };
        ServiceBusMessageProvider.getInstance().addHandler(handler);
        // Starting a session is expected to make the bus broadcast it on the inbound connection.
        CourseListProvider.getInstance().startNewSession("Casualty Care");
        assertEquals("Casualty Care", received.get(10, TimeUnit.SECONDS).getDomainSession().getDomainName());
        // Removed so the handler does not stay on the provider singleton for later tests; this
        // line is not reached if the assertion fails.
        ServiceBusMessageProvider.getInstance().removeHandler(handler);
    }

    @Test @Order(10)
    void withTheBusGoneTheIconsTurnRedAndAFailedRefreshKeepsTheList() throws Exception {
        // Closing the bus ends both connections, which the clients see as lost; this is the last
        // ordered test, since later steps would find no bus.
        bus.close();
        waitUntil(() -> glyphs("red"));
        ListView<String> listView = node("listView");
        Label badgeCount = node("badgeCount");
        String errorsBefore = fx(badgeCount::getText);
        fx(() -> { fire(node("refreshCoursesBtn"), MouseEvent.MOUSE_CLICKED); return null; });
        // The failed refresh is reported as an error, which changes the badge.
        waitUntil(() -> !badgeCount.getText().equals(errorsBefore));
        // After the failure the button is enabled again, and the old names stay both in the list
        // and in the provider.
        assertFalse(fx(() -> node("refreshCoursesBtn").isDisabled()));
        assertEquals(SAMPLE_COURSES, fx(() -> new ArrayList<>(listView.getItems())));
        assertEquals(SAMPLE_COURSES, new ArrayList<>(CourseListProvider.getInstance().getCourseNames()));
    }

    @Test
    void theProtobufViewerShowsNestedObjectsArraysAndStrings() throws Exception {
        ActiveSessionsReply reply = ActiveSessionsReply.newBuilder()
                .addDomainSessions(DomainSession.newBuilder().setDomainSessionId(1).setDomainName("First"))
                .addDomainSessions(DomainSession.newBuilder().setDomainSessionId(2).setDomainName("Second")).build();
        TreeItem<String> sessions = fx(() -> new ProtobufViewer(reply).getRoot().getChildren().get(0));
        // A repeated field becomes an expanded node named after the field, with one child per
        // element, each named by its index.
        assertEquals("domainSessions", sessions.getValue());
        assertTrue(sessions.isExpanded());
        assertEquals(List.of("0", "1"), sessions.getChildren().stream().map(TreeItem::getValue).collect(Collectors.toList()));
        assertEquals(Set.of("\"domainSessionId\": 2", "\"domainName\": \"Second\""),
                sessions.getChildren().get(1).getChildren().stream().map(TreeItem::getValue).collect(Collectors.toSet()));
    }
}
