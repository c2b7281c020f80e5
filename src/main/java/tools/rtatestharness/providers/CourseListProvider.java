/*
 * Fetches the list of courses (domain options) over the service bus and keeps them in a map sorted
 * and keyed by domain name. Each successful refresh builds a new map, swaps it in, and then
 * notifies the registered handlers on the JavaFX application thread. Lookups and session starts
 * read whichever map was swapped in last. Starting a session first checks that the course is known
 * and not already active, then hands the option to the active-session provider.
 */
package tools.rtatestharness.providers;

import common.io.ErrorDetailsException;
import common.util.StringUtils;

import generated.proto.gateway.DomainOptionProto;
import generated.proto.gateway.DomainOptionsReplyProto;
import generated.proto.gateway.ServiceBusMessageProto;

import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CourseListProvider extends AbstractProvider<CourseListProvider.CourseListChangeHandler> {

    private static Logger logger = LoggerFactory.getLogger(CourseListProvider.class);

    private static CourseListProvider instance = null;
    // Replaced whole on each refresh, never changed in place, so readers on other threads see
    // either the old map or the new one.
    private volatile TreeMap<String, DomainOptionProto.DomainOption> nameToOptionMap = new TreeMap<>();

    public interface CourseListChangeHandler {
        void onCourseListRefresh(List<DomainOptionProto.DomainOption> domainOptions);
    }

    private CourseListProvider() {
        if (logger.isTraceEnabled()) {
            logger.trace(".ctor()");
        }
    }

    /**
     * The instance is created on the first call, and every later call returns that same object.
     */
    public static CourseListProvider getInstance() {
        if (instance == null) {
            instance = new CourseListProvider();
        }
        return instance;
    }

    /**
     * Callers get a future with the request's outcome; for a reply, it completes only after the
     * callback below has swapped the map and queued the notification.
     */
    public CompletableFuture<ServiceBusMessageProto.ServiceBusMessage> updateCourseList() {
        return ServiceBusMessageProvider.getInstance().sendDomainOptionsRequestMessage()
                .whenComplete((msg, t) -> {
                    if (msg != null && t == null) {  // success
                        // The map is replaced only on success, so a failed request keeps the
                        // previous course list.
                        TreeMap<String, DomainOptionProto.DomainOption> newMap = new TreeMap<>();

                        DomainOptionsReplyProto.DomainOptionsReply reply = msg.getDomainOptionsReply();
                        for (DomainOptionProto.DomainOption option : reply.getDomainOptionsList()) {
                            // If two options share a name, the later one replaces the earlier in
                            // the map. Handlers still receive the full reply list, so for two
                            // options named "A" the map holds one entry while handlers see two.
                            newMap.put(option.getDomainName(), option);
                        }
                        nameToOptionMap = newMap;

                        // The completion callback can run on whichever thread completed the
                        // request, so handler calls are posted to the JavaFX thread.
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                executeHandlers(new SafeHandlerExecution<CourseListChangeHandler>() {
                                    @Override public void execute(CourseListChangeHandler handler) {
                                        handler.onCourseListRefresh(reply.getDomainOptionsList());
                                    }
                                });
                            }
                        });
                    }
                });
    }

    // returns an exceptionally completed future if the course name isn't known or the session is already active
    public CompletableFuture<ServiceBusMessageProto.ServiceBusMessage> startNewSession(String courseName) {
        DomainOptionProto.DomainOption domainOption = getCourse(courseName);
        String errorMsg = null;
        // A blank name also lands here, because getCourse returns null for it, and the
        // unknown-course check runs before the active-session check.
        if (domainOption == null) {
            errorMsg = "Unable to start a session for " + courseName + " because a domain option cannot be found.";
        } else if (ActiveSessionListProvider.getInstance().isActive(courseName)) {
            errorMsg = "Unable to start a session for " + courseName + " because it is already an active session.";
        }

        if (errorMsg != null) {
            ErrorDetailsException e = new ErrorDetailsException(errorMsg);
            // The error is reported to the application status as well as placed in the returned
            // future.
            ApplicationStatusProvider.getInstance().onException(e);
            CompletableFuture<ServiceBusMessageProto.ServiceBusMessage> toRet = new CompletableFuture<>();
            toRet.completeExceptionally(e);
            return toRet;
        } else {
            return ActiveSessionListProvider.getInstance().startNewSession(domainOption);
        }
    }

    public Set<String> getCourseNames() {
        // A name-sorted view of the names from the last refresh; later refreshes don't change it.
        return nameToOptionMap.keySet();
    }

    /**
     * Returns null for a blank name or a name with no option; otherwise the lookup is an exact
     * match on the domain name.
     */
    public DomainOptionProto.DomainOption getCourse(String courseName) {
        if (StringUtils.isBlank(courseName)) {
            return null;
        }
        return nameToOptionMap.get(courseName);
    }
}
