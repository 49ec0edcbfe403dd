/*
 * Turns stored report events into card events: battery drainage, call failures and drops, PDP
 * failures and drops, low storage, and data-plan alerts. onEventReport starts a bundle with the
 * event timestamp, adds fields chosen by the ordinal of the report type, and forwards the result
 * to the card agent. Types without a case produce nothing. start and stop do not register
 * directly; they submit add and remove tasks to the report queue's executor, so the change takes
 * effect asynchronously.
 */
package app.monitor.events;

import android.os.Bundle;

import app.eventbus.AddTask;
import app.eventbus.RemoveTask;
import app.eventbus.EventQueue;
import app.core.SdkCore;
import app.card.agent.CardAgent;
import app.card.agent.CardEvent;
import app.card.agent.EventType;

import ch.dorlevan.meltemex.core.persistence.entities.ReportEvent;
import ch.dorlevan.meltemex.core.persistence.entities.ReportTask;
import ch.dorlevan.meltemex.core.subscribers.ReportSubscriber;

/**
 * {@link BaseEventHandler} implementation that act as a listener for report
 * events.
 */
public class ReportEventHandler extends BaseEventHandler implements ReportSubscriber.Listener {

    public SdkCore app;

    public ReportEventHandler(EventListener listener, SdkCore app) {
        super(listener);
        this.app = app;
    }

    @Override
    public void onTaskReport(ReportTask reportTask) {
        // nop
    }

    @Override
    public void onEventReport(ReportEvent reportEvent) {

        // Reports that are null or have no type are dropped before any parsing.
        if (reportEvent == null || reportEvent.getType() == null) {
            return;
        }

        CardEvent cardEvent = null;

        Bundle bundle = new Bundle();
        // The timestamp is held as a string. A null or non-numeric value makes parseLong throw
        // NumberFormatException out of this callback.
        bundle.putLong("EVENT_TIMESTAMP", Long.parseLong(reportEvent.getTimestamp()));

        // cases are the ordinals of the report event type
        switch (reportEvent.getType().ordinal()) {
        // Matching is by enum ordinal, so reordering the report type enum changes which card event
        // each report becomes. For example, ordinal 1 yields BatteryDrainage, while ordinals 0 and
        // 2 and anything above 9 reach default and send nothing.
        case 1:
            bundle.putInt("INIT_BATTERY_LEVEL", reportEvent.getInitBattery());
            bundle.putInt("FINAL_BATTERY_LEVEL", reportEvent.getBatteryLevel());
            bundle.putInt("DRAINAGE_PERIOD", reportEvent.getDrainagePeriod());
            cardEvent = new CardEvent(EventType.BatteryDrainage, bundle);
            break;
        case 3:
            bundle.putString("REASON", "");
            cardEvent = new CardEvent(EventType.CallFail, bundle);
            break;
        case 4:
            bundle.putString("REASON", "");
            cardEvent = new CardEvent(EventType.CallDrop, bundle);
            break;
        case 5:
            // Both PDP cases carry the PDP cause as REASON and the app in use at the time as
            // FG_PROCESS.
            bundle.putString("REASON", reportEvent.getPdpCause());
            bundle.putString("FG_PROCESS", reportEvent.getUsedApp());
            cardEvent = new CardEvent(EventType.PDPFail, bundle);
            break;
        case 6:
            bundle.putString("REASON", reportEvent.getPdpCause());
            bundle.putString("FG_PROCESS", reportEvent.getUsedApp());
            cardEvent = new CardEvent(EventType.PDPDrop, bundle);
            break;
        case 7:
            // Low storage carries both the free and the total figure, so the receiver gets the
            // pair rather than a derived ratio.
            bundle.putLong("FREE_STORAGE", reportEvent.getFreeStorage());
            bundle.putLong("TOTAL_STORAGE", reportEvent.getTotalStorage());
            cardEvent = new CardEvent(EventType.LowStorage, bundle);
            break;
        case 8:
            // Cases 8 and 9 carry the same DATA_CONSUMED payload and differ only in the card event
            // type.
            bundle.putLong("DATA_CONSUMED", reportEvent.getDataConsumed());
            cardEvent = new CardEvent(EventType.DataPlanAlert, bundle);
            break;
        case 9:
            bundle.putLong("DATA_CONSUMED", reportEvent.getDataConsumed());
            cardEvent = new CardEvent(EventType.DataPlanThreshold, bundle);
            break;
        default:
            break;
        }

        // dispatch event
        if (cardEvent != null) {
            ((CardAgent)listener).onEvent(cardEvent);
        }
    }

    @Override
    public void onFeedbackList() {
        // nop
    }

    @Override
    public void onCallList() {
        // nop
    }

    @Override
    public void onJobList() {
        // nop
    }

    @Override
    public void start() {
        EventQueue eventQueue = app.subscribers.reportQueue;
        // The AddTask runs later on the queue's executor, so reports raised before it runs are not
        // seen by this handler.
        eventQueue.executor.execute(new AddTask(eventQueue, this));
    }

    @Override
    public void stop() {
        EventQueue eventQueue = app.subscribers.reportQueue;
        eventQueue.executor.execute(new RemoveTask(eventQueue, this));
    }
}
