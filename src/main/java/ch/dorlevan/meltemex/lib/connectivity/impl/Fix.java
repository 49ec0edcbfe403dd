/*
 * Base for a connectivity fix: a subclass does its work in executeFix and can stop it through
 * cancel, and execute runs that work and then hands the boolean outcome to the listener.
 */
package ch.dorlevan.meltemex.lib.connectivity.impl;

import android.os.Handler;

import ch.dorlevan.meltemex.lib.connectivity.FixListener;

public abstract class Fix {

    public Handler mHandler;
    public FixListener fixListener;

    public Fix(FixListener fixListener, Handler handler) {
        mHandler = handler;
        this.fixListener = fixListener;
    }

    public abstract boolean executeFix();

    public abstract void cancel();

    public void execute() {
        boolean result = executeFix();
        // A null listener is allowed, and the outcome is then dropped.
        if (fixListener != null) {
            fixListener.onFixApplied(result);
        }
    }

}
