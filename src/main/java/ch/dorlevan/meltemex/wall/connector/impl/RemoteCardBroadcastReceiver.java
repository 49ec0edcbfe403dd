/*
 * Turns "new_card" broadcasts addressed to this app's own package into NewSurvey card events. An
 * event is raised only when a cardHandler has been set and the extras hold a SURVEY_CODE key. The
 * whole extras bundle is passed to the handler's listener.
 */
package ch.dorlevan.meltemex.wall.connector.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.card.agent.CardAgent;
import app.card.agent.CardEvent;
import app.card.agent.EventType;
import app.monitor.events.BaseEventHandler;
import app.monitor.events.RemoteCardHandler;

public class RemoteCardBroadcastReceiver extends BroadcastReceiver {

    // Marker type of the handler that receives remote card events
    public interface CardHandler {
    }

    /**
     * Must be set before broadcasts arrive and must be a RemoteCardHandler, because onReceive
     * casts it; while it is null, every broadcast is ignored.
     */
    public CardHandler cardHandler;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String receiveAction = intent.getPackage();

        // The intent's explicit package must equal this app's package name, so broadcasts without
        // a package are dropped.
        if(receiveAction != null && context.getPackageName().equals(receiveAction) && action != null) {
            if(action.equals("new_card")) {
                final Bundle eventData = intent.getExtras();
                if(cardHandler != null) {
                    BaseEventHandler handler = (RemoteCardHandler) cardHandler;
                    // only survey cards are forwarded
                    if (eventData != null && eventData.containsKey("SURVEY_CODE")) {
                        ((CardAgent) handler.listener).onEvent(new CardEvent(EventType.NewSurvey, eventData));
                    }
                }
            }
        }
    }

}
