/*
 * Shows a first-run introduction: a pager of pages with a dot indicator, a terms text with
 * tappable links, and a button that accepts and moves on. Pressing the button loads the settings
 * store, sets an "eula_accepted" flag in its preferences, turns on background monitoring with a
 * data-plan-usage persistent notification, and then opens SplashActivity. Each page selection is
 * sent to analytics with a label chosen by the page index.
 */
package ch.dorlevan.meltemex.app;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.analytics.CommonUtils;
import app.monitor.SettingsStore;
import app.resources.DrawableTextResolver;
import app.wizard.WizardPagerAdapter;
import app.wizard.link.LinkHost;
import app.wizard.link.LinkSpan;

import ch.dorlevan.meltemex.app.wizard.CirclePageIndicator;
import ch.dorlevan.meltemex.lib.Settings;
import ch.dorlevan.meltemex.lib.Types;

import pe.com.claro.qoe.selfcare.R;

import util.PreferenceHelper;

public class Wizard extends Activity implements LinkHost {
	
	public static final int DEFAULT_PAGE = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.wizard);
		
        Button wizardButton = (Button)findViewById(R.id.wizard_button);
        wizardButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
          	    // initialize the monitor
                SettingsStore.get(Wizard.this);
                // The store is loaded before prefs is read from the holder; when prefs is still
                // null only the acceptance flag is skipped, and the monitoring settings below are
                // still applied.
                SharedPreferences preferences = SettingsStore.Holder.INSTANCE.prefs;
                if (preferences != null) {
                    PreferenceHelper.putBoolean(preferences, "eula_accepted", true);
                }
          	  
                // start background service by default
          	    Settings.setBackgroundMonitoring(true, getApplicationContext());
          	    Settings.setPersistentNotificationType(Types.PersistentNotificationType.DataPlanUsage, getApplicationContext());
          	  
          		finish();
          		
        		Intent intent = new Intent(Wizard.this, SplashActivity.class);
        		// With SINGLE_TOP, a SplashActivity already at the top of the task gets the intent
        		// through onNewIntent instead of a second instance being created.
        		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        		startActivity(intent);
        		finish();
            }
        });        
        
        ViewPager mViewPager = (ViewPager)findViewById(R.id.wizard_pager);
        mViewPager.setAdapter(new WizardPagerAdapter(this));
        mViewPager.addOnPageChangeListener(new PageChangeListener());
        
        CirclePageIndicator mIndicator = (CirclePageIndicator)findViewById(R.id.indicator);
        mIndicator.setViewPager(mViewPager);
        
		TextView textView = (TextView)findViewById(R.id.terms_and_conditions);
		// The text set in the layout is resolved for resource references first, so the spans found
		// below come from the resolved text.
		String html = textView.getText().toString();
		CharSequence resolvedText = DrawableTextResolver.resolveResourceReferences(textView.getContext(), html); 
		SpannableStringBuilder formatedText = new SpannableStringBuilder(resolvedText);
		// getSpans returns an array, so removing and adding spans inside this loop does not
		// disturb the iteration; each URLSpan is swapped for a LinkSpan with the same range and
		// URL, built with this activity as its LinkHost.
		for (URLSpan span : formatedText.getSpans(0, formatedText.length(), URLSpan.class)) {
			int startSpan = formatedText.getSpanStart(span);
			int endSpan   = formatedText.getSpanEnd(span);	
			LinkSpan newSpan = new LinkSpan(span.getURL(), Wizard.this);
			formatedText.removeSpan(span);
			formatedText.setSpan(newSpan, startSpan, endSpan, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE); 			
		}		
		textView.setText(formatedText);
		textView.setLinksClickable(true);
		// setMovementMethod makes the view focusable again, so setFocusable(false) has to come
		// after it to keep the links tappable without the text taking focus.
		textView.setMovementMethod(LinkMovementMethod.getInstance());
		textView.setFocusable(false);
	}
	
	/**
	 * Only page selection is acted on; scroll callbacks are left empty.
	 */
	public class PageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
			
		}

		@Override
		public void onPageSelected(int position) {
			// Positions outside 0 to 3 keep the empty label, so the event is still tracked but
			// with ""; for example, position 2 is tracked as "Coverage and Feedback".
			String label = "";
			switch (position) {
			case 0:
				label = "Data plan";
				break;
			case 1:
				label = "Speed test";
				break;
			case 2:
				label = "Coverage and Feedback";
				break;
			case 3:
				label = "Helpful card notifications";
				break;
			}
			CommonUtils.trackEventWithLabel("Wizard", "Page selected", label);
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
			
		}
		
	}

}
