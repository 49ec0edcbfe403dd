/*
 * Delivers a card logic's report bundle to the agent's report handler. sendReport drops null
 * reports and reports from logics whose isAvailable returns false. Otherwise it stores the bundle
 * under card_report in a new-card-report message and submits it to the handler's executor, so the
 * report is delivered asynchronously.
 */
package app.card.agent;

import android.os.Bundle;

import app.eventbus.EventData;
import app.eventbus.EventQueue;
import app.eventbus.SubscriberRunnable;
import app.reports.CardReportHandler;

public class CardReportSender implements CardLogic.CardLogicListener {
    
    public final CardLogic logic;
    public final CardAgent agent;
            
    public CardReportSender(
            CardAgent cardAgent,
            CardLogic logic) {
        this.agent = cardAgent;
        this.logic = logic;
    }


    public void sendReport(
            Bundle report) {
        
        if (report != null && logic.isAvailable()) {

            EventData data = new EventData(CardReportHandler.MessageType.MSG_NEW_CARD_REPORT);
            data.extras.put("card_report", report);
            EventQueue queue = this.agent.reporter;
            queue.executor.execute(new SubscriberRunnable(queue, data));
        }
    }
}
