/*
 * Shared base for the help screens: it sets up the toolbar, HTML text, hints, and a send button
 * whose click reads the form through five abstract getters that each subclass supplies. On click,
 * email, reason code plus comments, and reason title are read null-safely. Email and comment must
 * be non-empty, the title must be too for failure reports, and the email must match the platform's
 * email pattern. Valid input goes as extras to SendResultHelpActivity, started with request code
 * 1, the code onActivityResult checks for.
 */
package ch.dorlevan.meltemex.app.ui.help;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pe.com.claro.qoe.selfcare.R;

public abstract class BaseHelpActivity extends AppCompatActivity {

    /**
     * Maps null to an empty string so the checks in SendClickListener can call isEmpty without
     * null tests; the activity argument plays no part in the result.
     */
    public static String orEmpty(BaseHelpActivity baseHelpActivity, String s) {
        return s == null ? "" : s;
    }

    /**
     * Sets the button caption and attaches the listener that drives the whole send flow;
     * subclasses call this after setContentView, because findViewById needs the layout in place.
     */
    public void setupSendButton(int id) {
        Button btnSend = ((Button)findViewById(id));

        btnSend.setText(getResources().getString(R.string.help_send_button_text));

        btnSend.setOnClickListener(new SendClickListener());
    }

    public void setHtmlText(int id, int text) {
        ((TextView)findViewById(id)).setText(Html.fromHtml(getResources().getString(text)));
    }

    public void setHintText(int id, int hint) {
        ((EditText)findViewById(id)).setHint(getResources().getString(hint));
    }

    /**
     * Does nothing when the layout has no view with the Toolbar id; otherwise the titled toolbar
     * becomes the support action bar.
     */
    public void setupToolbar(int title) {

        Toolbar toolbar = (Toolbar) findViewById(R.id.Toolbar);
        if(toolbar != null) {

            toolbar.setTitle(getResources().getString(title));

            getDelegate().setSupportActionBar(toolbar);
        }

    }

    /**
     * Request code 1 is the one SendClickListener uses when it starts the send-result screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    String result = data.getStringExtra("result");
                }
                break;
        }
    }

    public abstract CommentType getCommentType();

    public abstract String getComments();

    public abstract String getEmail();

    public abstract String getReasonCode();

    public abstract String getReasonTitle();

    /**
     * Sent as its name string under comment_type, the value becomes the first path part of the
     * feedback request.
     */
    public enum CommentType {
        failure,
        improvement
    }

    public class SendClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            String email = orEmpty(BaseHelpActivity.this, getEmail());
            // The comment is the reason code followed directly by the free text; for example, code
            // C02* and text crash give C02*crash. A chosen motive alone is therefore enough to
            // make the comment non-empty.
            String comment = orEmpty(BaseHelpActivity.this, getReasonCode()) + orEmpty(BaseHelpActivity.this, getComments());
            String title = orEmpty(BaseHelpActivity.this, getReasonTitle());

            CommentType commentType = getCommentType();
            // A title is required only for failure reports, so a suggestion with no motive passes
            // this check.
            if(email.isEmpty() || comment.isEmpty() || (title.isEmpty() && commentType == CommentType.failure))
            {
                Toast.makeText(v.getContext(), getResources().getString(R.string.help_error_all_fields_mandatory), Toast.LENGTH_LONG).show();
            }
            else
            {
                Pattern pattern = Patterns.EMAIL_ADDRESS;
                Matcher matcher = pattern.matcher(email);
                boolean isEmailValid =  matcher.matches();

                if(isEmailValid) {

                    Intent intent = new Intent(v.getContext(), SendResultHelpActivity.class);

                    Bundle bundle = new Bundle();
                    // These keys must match the ones SendResultHelpActivity reads from its extras.
                    bundle.putString("comment_type", commentType.toString());
                    bundle.putString("email", email);
                    bundle.putString("comments", comment);

                    intent.putExtras(bundle);

                    startActivityForResult(intent, 1);

                }
                else
                {
                    Toast.makeText(v.getContext(), getResources().getString(R.string.help_error_malformed_email), Toast.LENGTH_LONG).show();
                }

            }
        }
    }


}
