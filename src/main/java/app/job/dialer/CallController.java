package app.job.dialer;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.SystemClock;
import android.telecom.TelecomManager;
import android.view.KeyEvent;

/**
 * Answers and ends the calls of a call job. Each answer method throws when its way is not
 * available, so the caller can try the next one.
 */
public class CallController {

    public final Context context;

    public CallController(Context context) {
        this.context = context;
    }

    public final void answer() {
        TelecomManager telecom = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
        telecom.acceptRingingCall();
    }

    /**
     * Presses the headset button through the audio service.
     */
    public final void answerFallback() {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        long now = SystemClock.uptimeMillis();
        audio.dispatchMediaKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK, 0));
        audio.dispatchMediaKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK, 0));
    }

    /**
     * Broadcasts the headset button press to whoever handles media buttons.
     */
    public final void answerLastResort() {
        Intent down = new Intent(Intent.ACTION_MEDIA_BUTTON);
        down.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
        context.sendOrderedBroadcast(down, null);
        Intent up = new Intent(Intent.ACTION_MEDIA_BUTTON);
        up.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
        context.sendOrderedBroadcast(up, null);
    }

    /**
     * @return true if a call was ended.
     */
    public final boolean hangUp() {
        try {
            TelecomManager telecom = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
            return telecom.endCall();
        } catch (Exception e) {
            return false;
        }
    }
}
