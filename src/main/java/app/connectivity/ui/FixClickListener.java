/*
 * Runs a Fix on a newly started thread for every click, keeping execute off the clicking thread; a
 * null fix makes clicks do nothing.
 */
package app.connectivity.ui;

import android.view.View;

import ch.dorlevan.meltemex.lib.connectivity.impl.Fix;

public class FixClickListener implements View.OnClickListener {

    public final Fix fix;

    public FixClickListener(ConnectivityTestRowFragment fragment, Fix fix){
        this.fix = fix;
    }

    @Override
    public void onClick(View v) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (fix != null)
                    fix.execute();
            }
        }).start();
    }
}
