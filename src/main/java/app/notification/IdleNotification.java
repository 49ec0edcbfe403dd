/*
 * Minimal persistent notification: loads the small icon and the persistent_none layout and builds
 * straight from the base builder with no further changes.
 */
package app.notification;

import android.app.Notification;
import android.content.Context;
import android.widget.RemoteViews;

import app.call.model.AlertType;

import androidx.core.app.NotificationCompat;

public class IdleNotification extends BaseNotification {

    @Override
    public AlertType getNotificationType() {
        // Returning None makes createNotification take the tap target from the launch intent again
        // on each build.
        return AlertType.None;
    }

    public IdleNotification(Context context) {
        super(context);
    }

    @Override
    public void loadResources() {
        smallIconId = resources.getIdentifier("notification_small_icon", "drawable", packageName);

        int idleRemoteViewId = resources.getIdentifier("persistent_none", "layout", packageName);

        remoteViews = new RemoteViews(packageName, idleRemoteViewId);
    }

    @Override
    public Notification buildNotification() {
        NotificationCompat.Builder notificationBuilder = createNotification();

        return notificationBuilder.build();
    }
}
