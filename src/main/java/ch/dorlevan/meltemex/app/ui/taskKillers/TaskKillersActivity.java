/*
 * Shows the task killers section: a toolbar, a description text and a list fragment. The list
 * fragment is created again on every resume and replaces the previous one, so the list is built
 * fresh each time the screen returns to the foreground.
 */
package ch.dorlevan.meltemex.app.ui.taskKillers;

import android.os.Bundle;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.resources.DrawableTextResolver;
import app.dortetor.ui.DorteTorListFragment;

import ch.dorlevan.meltemex.app.SectionActivity;

import pe.com.claro.qoe.selfcare.R;

public class TaskKillersActivity extends SectionActivity
{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.task_killers_view);
        setupToolbar(R.string.task_killers_activity_title, false);
        TextView dorteTorDescription = findViewById(R.id.task_killers_description);
        // The text comes from DrawableTextResolver using the application context rather than the
        // activity.
        dorteTorDescription.setText( DrawableTextResolver.getText(getApplicationContext(), R.string.task_killers_section_description));
    }

    @Override
    public void onResume() {
        super.onResume();

        final DorteTorListFragment fragment = new DorteTorListFragment();

        // Begin a transaction to host new fragment in an existing widget
        final FragmentManager fragmentManager = getSupportFragmentManager();
        final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // replace drops the previous list fragment, so the list never holds two copies after
        // several resumes.
        fragmentTransaction.replace(R.id.task_killers, fragment, null);
        fragmentTransaction.commit();
    }
}
