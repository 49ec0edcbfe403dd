package app.telephony.call.state;

import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import app.call.CallStateTracker;

/**
 * Provider mode: the call state comes from the partner content provider's "callstate" table (its
 * first column holds the TelephonyManager call state) and is read again on each change the
 * provider reports, on the tracker's handler.
 */
public class CallStateConsumer extends SignalMonitor {
    public final Uri uri;
    public final ContentObserver observer;

    public CallStateConsumer(String authority, CallStateTracker tracker) {
        super(false);
        uri = Uri.parse("content://" + authority + "/callstate");
        observer = new ContentObserver(tracker.handler) {
            @Override
            public void onChange(boolean selfChange) {
                readCallState();
            }
        };
        app.context.getContentResolver().registerContentObserver(uri, false, observer);
        readCallState();
    }

    public final void readCallState() {
        Cursor cursor = null;
        try {
            cursor = app.context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                onCallState(cursor.getInt(0));
                app.deviceStore.resetFailures("callstate");
            } else {
                app.deviceStore.recordFailure("callstate");
            }
        } catch (Exception e) {
            app.logManager.defaultTarget.logError(e);
            app.deviceStore.recordFailure("callstate");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public void refresh() {
        app.context.getContentResolver().unregisterContentObserver(observer);
    }
}
