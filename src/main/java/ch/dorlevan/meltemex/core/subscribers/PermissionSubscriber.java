/*
 * Declares permission message kinds and a listener that takes an array of permission names. No
 * delivery method is defined here.
 */
package ch.dorlevan.meltemex.core.subscribers;

public class PermissionSubscriber extends Subscriber<PermissionSubscriber.Listener> {
    public static final int NONE = 0;

    public enum Message {
        READ_PHONE_STATE,
        LOCATION,
        WRITE_EXTERNAL_STORAGE,
    }

    public interface Listener {
        void onPermissionsResult(String[] permissions);
    }
}
