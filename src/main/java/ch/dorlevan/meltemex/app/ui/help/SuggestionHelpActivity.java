/*
 * Suggestion screen: the same email and free-text form as the error report but without a motive
 * list, sent as an improvement comment through the base send button.
 */
package ch.dorlevan.meltemex.app.ui.help;

import android.os.Bundle;
import android.widget.EditText;

import pe.com.claro.qoe.selfcare.R;

public class SuggestionHelpActivity extends BaseHelpActivity {

    @Override
    public CommentType getCommentType() {
        return CommentType.improvement;
    }

    @Override
    public String getComments() {
        return ((EditText)findViewById(R.id.txtMoreInfo)).getText().toString();
    }

    @Override
    public String getEmail() {
        return ((EditText)findViewById(R.id.txteMail)).getText().toString();
    }

    /**
     * A null code and title are accepted here: the base check maps them to empty strings and
     * requires a title only for failure reports, so email and text alone pass.
     */
    @Override
    public String getReasonCode() {
        return null;
    }

    @Override
    public String getReasonTitle() {
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_suggestion);

        setupToolbar(R.string.help_suggestions);

        setHintText(R.id.txtMoreInfo, R.string.help_error_detail);

        setHintText(R.id.txteMail, R.string.help_email);

        setupSendButton(R.id.btnSend);
    }
}
