/*
 * Shows the feedback reports passed under "feedback_item" as a parcelable list, in a
 * FeedbackListFragment placed into MainContainer, under the feedback-list toolbar title. Launched
 * from FeedbackActivity.onReportsLoaded.
 */
package ch.dorlevan.meltemex.app.ui.feedback;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.feedback.summary.FeedbackListFragment;

import ch.dorlevan.meltemex.app.SectionActivity;

import pe.com.claro.qoe.selfcare.R;

public class FeedbackMapPinDetailActivity extends SectionActivity {
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        setContentView(R.layout.feedback_detail_view);
        
        // Without extras, this throws NullPointerException and the screen does not open.
        FeedbackListFragment fragment = FeedbackListFragment.newInstance(getIntent().getExtras().getParcelableArrayList("feedback_item"));

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.MainContainer, fragment, null);    
        ft.commit();
        
        setupToolbar(R.string.feedback_list_title, false);
	}

}
