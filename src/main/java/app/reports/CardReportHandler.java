/*
 * Delivers card report events from the event queue to listeners: dispatch casts each listener to
 * CardReportListener and, for MSG_NEW_CARD_REPORT, hands it the Bundle stored under the
 * card_report extra.
 */
package app.reports;

import android.os.Bundle;
import android.util.Log;

import app.eventbus.EventData;
import app.eventbus.EventQueue;
import app.log.Logger;

public class CardReportHandler extends EventQueue {

    /*
     * Message types handled by this queue
     */
    public enum MessageType {
        MSG_NEW_CARD_REPORT
    }

    /*
     * Receives card reports
     */
    public interface CardReportListener {
        void onCardReport(Bundle data);
    }

    public CardReportHandler(Logger logger) {
        super(logger);
    }

    @Override
    public void dispatch(Object listener, EventData eventData) {
        // The cast sits outside the try, so a listener of another type throws to the caller
        // instead of being logged.
        CardReportListener cardReportListener = (CardReportListener) listener;

        try {

            if (eventData.type == MessageType.MSG_NEW_CARD_REPORT) {
                cardReportListener.onCardReport((Bundle) eventData.extras.get("card_report"));
            }
        } catch (Exception e) {
            // errors while delivering a report are logged
            Log.e("CardReportHandler", "Failed to deliver card report", e);
        }
    }

}
