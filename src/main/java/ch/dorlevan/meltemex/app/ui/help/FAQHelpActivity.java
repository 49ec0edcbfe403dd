/*
 * Shows a static FAQ page as HTML text under a titled toolbar; it sends nothing, so every form
 * getter returns null.
 */
package ch.dorlevan.meltemex.app.ui.help;

import android.os.Bundle;

import pe.com.claro.qoe.selfcare.R;

public class FAQHelpActivity extends BaseHelpActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_faqhelp);

        setupToolbar(R.string.help_FAQ);

        // The FAQ string resource is parsed as HTML, so its markup shows as formatting rather than
        // as raw tags.
        setHtmlText(R.id.txtFAQ, R.string.help_FAQ_details);
    }

    @Override
    public CommentType getCommentType() {
        return null;
    }

    @Override
    public String getComments() {
        return null;
    }

    @Override
    public String getEmail() {
        return null;
    }

    @Override
    public String getReasonCode() {
        return null;
    }

    @Override
    public String getReasonTitle() {
        return null;
    }
}
