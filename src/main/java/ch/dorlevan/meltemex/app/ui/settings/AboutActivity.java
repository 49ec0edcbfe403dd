/*
 * Shows the app version and the content text after resolving resource references in it. Two
 * buttons open LegalActivity, one with the EULA raw resource and one with the licenses raw
 * resource.
 */
package ch.dorlevan.meltemex.app.ui.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.resources.DrawableTextResolver;

import ch.dorlevan.meltemex.app.SectionActivity;
import ch.dorlevan.meltemex.app.wizard.LegalActivity;
import ch.dorlevan.meltemex.lib.Settings;

import pe.com.claro.qoe.selfcare.R;

/**
 * Implementation of the activity to show information of the application
 */
public class AboutActivity extends SectionActivity {

  public static final int DEFAULT_VALUE;

  static {
    DEFAULT_VALUE = 0;
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.settings_about);
    setupToolbar(R.string.about, false);
    ((TextView) findViewById(R.id.version)).setText(Settings.getVersion(this.getApplicationContext()));
    final TextView textView = (TextView) findViewById(R.id.content);
    // The text is read back from the layout's TextView, passed through DrawableTextResolver with
    // the application context and written back, so whatever the layout defines is what gets
    // resolved.
    textView.setText(DrawableTextResolver.resolveResourceReferences(getApplicationContext(), textView.getText().toString()));

    final Button privacyButton = (Button) findViewById(R.id.privacy);
    privacyButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent intent = new Intent(AboutActivity.this, LegalActivity.class);
        // SINGLE_TOP reuses a LegalActivity already at the top of the stack instead of opening
        // another copy. Both buttons use the same extra key, and only the raw resource id differs.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("ch.dorlevan.meltemex.app.bundle_extras",R.raw.eula);
        startActivity(intent);
      }
    });

    final Button licensesButton = (Button) findViewById(R.id.licenses);
    licensesButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent intent = new Intent(AboutActivity.this, LegalActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("ch.dorlevan.meltemex.app.bundle_extras",R.raw.licenses);
        startActivity(intent);
      }
    });
  }
}
