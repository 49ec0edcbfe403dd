/*
 * Shared base for the app's persistent notifications. The constructor stores the context, package
 * name and resources, then calls loadResources, in which a subclass sets smallIconId and
 * remoteViews. createNotification makes a builder on a low-importance channel from API 26 on,
 * works out which activity a tap should open, builds a parent back stack for it and wraps it all
 * in one PendingIntent. Subclasses call createNotification from buildNotification and then fill in
 * remoteViews before building.
 */
package app.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import app.call.model.AlertType;
import app.core.Preferences;
import app.core.SdkCore;

import androidx.core.app.NavUtils;
import androidx.core.app.NotificationCompat;

import java.util.ArrayList;

import pe.com.claro.qoe.selfcare.R;

public abstract class BaseNotification {

    /**
     * Resolved by name in loadResources; getIdentifier yields 0 when the drawable is missing.
     */
    public int smallIconId;

    public Context context;
    public String packageName;
    public Resources resources;
    public RemoteViews remoteViews;

    public abstract void loadResources();

    public abstract Notification buildNotification();

    public abstract AlertType getNotificationType();

    public BaseNotification(Context context) {
        this.context = context;
        this.packageName = context.getPackageName();
        this.resources = context.getResources();

        // Runs while the subclass is still being constructed, so any subclass field initializer
        // would later overwrite values set here; subclass fields must be left without
        // initializers.
        loadResources();
    }

    public NotificationCompat.Builder createNotification() {

        NotificationCompat.Builder builder;
        // From API 26 a channel is required; creating one that already has this id each call keeps
        // a single channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            CharSequence dataPlanChannelName = context.getString(R.string.data_plan_channel_name);
            String dataPlanChannelDescription = context.getString(R.string.data_plan_channel_description);
            int dataPlanChannelImportance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel dataPlanChannel = new NotificationChannel(
                    "ch.dorlevan.meltemex.passive.base_notification_channel_id",
                    dataPlanChannelName,
                    dataPlanChannelImportance);
            dataPlanChannel.enableLights(false);
            dataPlanChannel.enableVibration(false);
            dataPlanChannel.setDescription(dataPlanChannelDescription);
            notificationManager.createNotificationChannel(dataPlanChannel);
            builder = new NotificationCompat.Builder(context, "ch.dorlevan.meltemex.passive.base_notification_channel_id");
        } else {
            // Below API 26 the channel id is ignored, so null is passed.
            builder = new NotificationCompat.Builder(context, null);
        }

        Long lastSendTime = Preferences.lastSendLogCheckCache;
        // Shadows the field: preferences are read and written through the SDK context, while
        // intent resolution below uses the field.
        Context context = SdkCore.instance.context;
        String resolvedAction = "";
        // A stored class name naming the tap target, empty until first set.
        String touchAction = Preferences.getString("permanent_notification_touch", "", context);
        Intent intent = new Intent();

        // For an AlertType.None notification, or when nothing is stored, the target is taken again
        // from the app's launch intent and saved; with no launch intent, touchAction keeps its
        // current value.
        if (getNotificationType() == AlertType.None || touchAction.isEmpty()) {
                Intent intentLaunch = this.context.getPackageManager().getLaunchIntentForPackage(this.packageName);
                if (intentLaunch != null) {
                    touchAction = intentLaunch.getComponent() != null ? intentLaunch.getComponent().getClassName() : "";
                    Preferences.putString("permanent_notification_touch", touchAction, SdkCore.instance.context);
                }
        }

        // The value is first tried as an intent action; if no activity matches, it is tried as an
        // explicit class in this package with ACTION_VIEW. If neither resolves, an empty intent is
        // used and resolvedAction stays empty.
        intent.setAction(touchAction);
        if(intent.resolveActivity(this.context.getPackageManager()) == null){
            intent.setComponent(new ComponentName(this.packageName, touchAction));
            intent.setAction(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if(intent.resolveActivity(this.context.getPackageManager()) == null) {
                intent = new Intent();
            } else {
                resolvedAction = touchAction;
            }
        } else {
            resolvedAction = touchAction;
        }

        // Back stack of the touch activity's parents, built the way TaskStackBuilder does it;
        // when the activity class cannot be resolved, only the touch intent is used.
        ArrayList<Intent> intents = new ArrayList<>();
        try {
            // An empty or unloadable name throws here and the outer catch leaves the back stack
            // empty; the inner IllegalArgumentException is caught by the same outer catch.
            Class<?> touchClass = getClass().getClassLoader().loadClass(resolvedAction);
            ComponentName touchComponent = new ComponentName(this.context, touchClass);
            // The list is empty here, so each parent is inserted at index 0: for C with parent B
            // whose parent is A, the list becomes A, B.
            int insertAt = intents.size();
            try {
                for (Intent parentIntent = NavUtils.getParentActivityIntent(this.context, touchComponent);
                        parentIntent != null;
                        parentIntent = NavUtils.getParentActivityIntent(this.context, parentIntent.getComponent())) {
                    intents.add(insertAt, parentIntent);
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.e("TaskStackBuilder", "Bad ComponentName while traversing activity parent metadata");
                throw new IllegalArgumentException(e);
            }
        } catch (Exception e) {
        }
        // The touch intent always goes last, on top of its parents.
        intents.add(intent);
        if (intents.isEmpty()) {
            throw new IllegalStateException("No intents added to TaskStackBuilder; cannot getPendingIntent");
        }
        Intent[] intentArray = intents.toArray(new Intent[intents.size()]);
        // Only the root intent gets the new-task flags, and it is copied first so the list element
        // itself is not changed.
        intentArray[0] = new Intent(intentArray[0]).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK |
                        Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        // With request code 0 and FLAG_UPDATE_CURRENT, a matching PendingIntent is reused and
        // updated; FLAG_IMMUTABLE keeps the receiver from altering the intents.
        PendingIntent pendingIntent = PendingIntent.getActivities(
                this.context,
                0,
                intentArray,
                PendingIntent.FLAG_IMMUTABLE |
                        PendingIntent.FLAG_UPDATE_CURRENT,
                null
        );

        builder.setSmallIcon(smallIconId);
        builder.setContentIntent(pendingIntent);
        builder.setContent(remoteViews);
        // Governs display below API 26; from API 26 the low channel importance applies.
        builder.setPriority(NotificationCompat.PRIORITY_MIN);

        return builder;
    }
}
