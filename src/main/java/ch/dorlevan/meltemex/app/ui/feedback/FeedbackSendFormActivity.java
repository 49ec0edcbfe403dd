/*
 * Shows the send form for a single feedback event item. After a submission it opens a thank-you
 * dialog whose OK button closes the screen.
 */
package ch.dorlevan.meltemex.app.ui.feedback;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.dialog.ButtonDialogFragment;
import feedback.list.SendFormFragment;

import ch.dorlevan.meltemex.app.SectionActivity;
import ch.dorlevan.meltemex.app.ui.feedback.fragments.submit.FeedbackEventItem;

import pe.com.claro.qoe.selfcare.R;

public class FeedbackSendFormActivity extends SectionActivity implements SendFormFragment.SendFormListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
        setContentView(R.layout.feedback_send_view);
        
        // The item sits in a Bundle stored under "feedback_item", inside an intent extra with the
        // same key, matching how FeedbackActivity.onEventClick packs it.
        FeedbackEventItem feedbackEventItem = (FeedbackEventItem) getIntent().getBundleExtra("feedback_item").getParcelable("feedback_item");
        SendFormFragment fragment = new SendFormFragment();
        // The item is set on the fragment's field before the transaction commits, so the form has
        // it when it is created.
        fragment.feedbackItem = feedbackEventItem;

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.MainContainer, fragment, null);    
        ft.commit();
        
        setupToolbar(R.string.send_feedback, false);
	}
	
	@Override
	public void onFeedbackSubmitted() {
		ButtonDialogFragment dialogFragment = ButtonDialogFragment.createWithTitle(
				R.string.thank_feedback,
				R.string.ok
				);
		dialogFragment.show(getSupportFragmentManager(), null);
		// The listener is set after show, and clicking it closes this activity and returns to the
		// feedback section.
		dialogFragment.positiveListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		};
	}
	
}
