/*
 * Shows the help About screen: a title and a description rendered as HTML, whose {%1} placeholder
 * is replaced with the installed app's version name. It sends nothing, so each form getter of the
 * base class returns null.
 */
package ch.dorlevan.meltemex.app.ui.help;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import pe.com.claro.qoe.selfcare.R;

public class AboutHelpActivity extends BaseHelpActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about_help);

        setupToolbar(R.string.help);

        setHtmlText(R.id.lblAboutTitle, R.string.help_about_title);

        String about = "";
        // Looking up this package's own info can throw; the catch puts fixed version text in the
        // same placeholder, so the description is still filled in.
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            about = getResources().getString(R.string.help_about_description).replace("{%1}",pInfo.versionName);
        }catch(Exception e){
            about = getResources().getString(R.string.help_about_description).replace("{%1}","1.0.0");
        }

        ((TextView)findViewById(R.id.lblAbout)).setText(Html.fromHtml(about));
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
