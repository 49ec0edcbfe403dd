/*
 * Bridges three subscriber interfaces (server communication, log upload and job list) to
 * ServerCommListener through queued events. Five callbacks build an EventData with one of the
 * ServerCommMessage types and run it as a DispatchTask on the inherited executor, and dispatch
 * maps those five types back to listener methods. No payload is attached, so the job list, session
 * trigger and item counts never reach listeners. A profile change refreshes the profile topic at
 * once on the calling thread, and the license and server-side upload callbacks have empty bodies.
 */
package app.events.dispatch;

import app.analytics.CommonUtils;
import app.call.model.SessionTrigger;
import app.events.DispatchTask;
import app.events.EventData;
import app.events.EventDispatcher;

import ch.dorlevan.meltemex.core.persistence.entities.Client;
import ch.dorlevan.meltemex.core.persistence.entities.Job;
import ch.dorlevan.meltemex.core.subscribers.JobListSubscriber;
import ch.dorlevan.meltemex.core.subscribers.ServerCommSubscriber;
import ch.dorlevan.meltemex.core.subscribers.UploadLogsSubscriber;
import ch.dorlevan.meltemex.lib.events.Listener;
import ch.dorlevan.meltemex.lib.events.listener.ServerCommListener;

import java.util.List;

public final class ServerCommNotifier
    extends EventDispatcher
    implements ServerCommSubscriber.Listener,
    UploadLogsSubscriber.Listener,
    JobListSubscriber.Listener
{
    ///////////////////////////////////////////////////////////////////////////
    // Messages
    ///////////////////////////////////////////////////////////////////////////

    public enum ServerCommMessage
    {
        /**
         * Each constant pairs with one branch in dispatch; configuration refresh start and end
         * come from onCommStarted and onCommEnded.
         */
        MSG_SERVER_COMM_REFRESHING_CONFIGURATION_STARTED,
        MSG_SERVER_COMM_REFRESHING_CONFIGURATION_ENDED,
        MSG_SERVER_COMM_PACKET_UPLOAD_STARTED,
        MSG_SERVER_COMM_PACKET_UPLOAD_ENDED,
        MSG_SERVER_COMM_JOB_LIST_CHANGED
    }

    ///////////////////////////////////////////////////////////////////////////
    // Individual notifiers.
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onLicenseChanged(
        Client data,
        Integer oldBillingPlan,
        Integer newBillingPlan
    ) {
    }

    /**
     * Unlike the queued callbacks, this one acts synchronously and sends no event; the old and new
     * group values are not used.
     */
    @Override
    public void onUserProfileChanged(
        Client data,
        Integer oldAnalysisGroup,
        Integer newAnalysisGroup
    ) {
        // Runs whenever the profile changes, whatever the two group values are.
        CommonUtils.refreshProfileTopic();
    }

    @Override
    public void onCommEnded() {
        EventData event = new EventData(ServerCommMessage.MSG_SERVER_COMM_REFRESHING_CONFIGURATION_ENDED);
        executor.execute(new DispatchTask(this, event));
    }

    /**
     * Only the fact of a change is forwarded; listeners must reload the jobs themselves, since the
     * list is not put in the payload.
     */
    @Override
    public void onJobsLoaded(List<Job> jobs) {
        EventData event = new EventData(ServerCommMessage.MSG_SERVER_COMM_JOB_LIST_CHANGED);
        executor.execute(new DispatchTask(this, event));
    }

    @Override
    public void onCommStarted() {
        EventData event = new EventData(ServerCommMessage.MSG_SERVER_COMM_REFRESHING_CONFIGURATION_STARTED);
        executor.execute(new DispatchTask(this, event));
    }

    /**
     * This callback and the three after it have empty bodies, so server-side upload progress and
     * end produce no listener events.
     */
    @Override
    public void onServerUploadStarted(SessionTrigger itrigger, int items) {
    }

    @Override
    public void onServerBytesSent(SessionTrigger itrigger, int bytes) {
    }

    @Override
    public void onServerUploadEnded(SessionTrigger itrigger) {
    }

    @Override
    public void onServerProcessLogEnded(SessionTrigger itrigger) {
    }

    /**
     * The trigger and item count are dropped; listeners get only onPacketUploadStart.
     */
    @Override
    public void onUploadStarted(SessionTrigger itrigger, int items) {
        EventData event = new EventData(ServerCommMessage.MSG_SERVER_COMM_PACKET_UPLOAD_STARTED);
        executor.execute(new DispatchTask(this, event));
    }

    @Override
    public void onUploadEnded() {
        EventData event = new EventData(ServerCommMessage.MSG_SERVER_COMM_PACKET_UPLOAD_ENDED);
        executor.execute(new DispatchTask(this, event));
    }

    @Override
    public void dispatch(Listener listener, EventData event) {
        // Assumes every listener registered with this dispatcher is a ServerCommListener; any
        // other type throws ClassCastException.
        ServerCommListener serverCommListener = (ServerCommListener) listener;

        // A type outside ServerCommMessage matches no branch below and is ignored.
        final Enum type = event.type;

        if (type == ServerCommMessage.MSG_SERVER_COMM_REFRESHING_CONFIGURATION_STARTED) {
            serverCommListener.onRefreshingConfigurationStart();
        } else if (type == ServerCommMessage.MSG_SERVER_COMM_REFRESHING_CONFIGURATION_ENDED) {
            serverCommListener.onRefreshingConfigurationEnd();
        } else if (type == ServerCommMessage.MSG_SERVER_COMM_PACKET_UPLOAD_STARTED) {
            serverCommListener.onPacketUploadStart();
        } else if (type == ServerCommMessage.MSG_SERVER_COMM_PACKET_UPLOAD_ENDED) {
            serverCommListener.onPacketUploadEnd();
        } else if (type == ServerCommMessage.MSG_SERVER_COMM_JOB_LIST_CHANGED) {
            serverCommListener.onJobListChange();
        }
    }
}
