/*
 * Tells registered listeners about an available update, a ready update, download progress or a
 * failure. The three parameters are untyped Objects, and each message casts them to the types its
 * callback needs. Delivery copies the listener list under the instance lock and runs on the shared
 * executor, so callbacks arrive after the notify call returns.
 */
package ch.dorlevan.meltemex.core.subscribers;

import java.util.LinkedList;

public class UpdateAvailableSubscriber extends Subscriber<UpdateAvailableSubscriber.Listener> {
    public static final int NONE = 0;

    public enum Message {
        MSG_UPDATE_AVAILABLE,
        MSG_UPDATE_READY,
        MSG_UPDATE_DOWNLOAD_PROGRESS,
        MSG_UPDATE_FAIL
    }

    public interface Listener {

        void onUpdateAvailable(String version, String releaseNotes, Integer releaseId);

        void onUpdateReady(String version, String path);

        void onDownloadProgress(String version, Integer progress, Integer releaseId);

        void onUpdateFail(String version);

    }

    /**
     * The version is always the first argument. param2 is the release notes, the path or the
     * Integer progress, depending on the message. param3 is the Integer release id for the
     * available and progress messages and is ignored otherwise. Example:
     * MSG_UPDATE_DOWNLOAD_PROGRESS with 40 and 7 calls onDownloadProgress(version, 40, 7).
     */
    public synchronized void notifyListeners(final Message message, final Object version, final Object param2, final Object param3) {
        final LinkedList<Listener> listeners = new LinkedList<Listener>(this.listeners);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : listeners) {
                    try {
                        // A wrong parameter type throws ClassCastException, and a null message
                        // throws NullPointerException at the switch. Both are caught for that
                        // listener, and the loop continues with the next.
                        switch (message) {
                            case MSG_UPDATE_AVAILABLE:
                                listener.onUpdateAvailable((String) version, (String) param2, (Integer) param3);
                                break;
                            case MSG_UPDATE_READY:
                                listener.onUpdateReady((String) version, (String) param2);
                                break;
                            case MSG_UPDATE_DOWNLOAD_PROGRESS:
                                listener.onDownloadProgress((String) version, (Integer) param2, (Integer) param3);
                                break;
                            case MSG_UPDATE_FAIL:
                                listener.onUpdateFail((String) version);
                                break;
                        }
                    } catch (Exception e) { }
                }
            }
        });
    }
}
