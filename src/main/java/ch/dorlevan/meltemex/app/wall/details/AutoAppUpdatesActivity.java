/*
 * Shows the automatic app update details: a description string passed through
 * DrawableTextResolver, and a WebView that loads an HTML page chosen by the device language.
 * UpdateCheckTask sends a HEAD request off the main thread and returns the URL only on status 200;
 * onPostExecute loads that page or, when the check failed, a fixed English page. If the language
 * code is empty no check runs and the WebView stays empty.
 */
package ch.dorlevan.meltemex.app.wall.details;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import app.resources.DrawableTextResolver;
import app.util.StringBuilders;

import ch.dorlevan.meltemex.app.SectionActivity;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import pe.com.claro.qoe.selfcare.R;

public class AutoAppUpdatesActivity extends SectionActivity {
    /**
     * Assigned in onCreate before the task starts, then used by the task's onPostExecute on the
     * main thread.
     */
    public WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.auto_app_updates_activity);

        setupToolbar(R.string.auto_update_apps_detail_title, false);

        final TextView descriptionChange = (TextView) findViewById(R.id.auto_update_description_change);
        Context context = getApplicationContext();
        final CharSequence resolver = DrawableTextResolver.resolveResourceReferences(context, getResources().getString(R.string.auto_update_apps_detail_description_change));
        descriptionChange.setText(resolver);

        webView = (WebView) findViewById(R.id.auto_update_web_view);
        // The page is laid out at its viewport width and zoomed out to fit the screen.
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);

        String locale = Locale.getDefault().getLanguage();
        if (locale != null && !locale.isEmpty()) {
            // Example: language "es" yields a page name ending in "-es.html".
            new UpdateCheckTask().execute(StringBuilders.concat("http://updates.example/config/appautoupdate/appautoupdate-", locale, ".html"));
        }
    }

    /**
     * Input is the URL to check, the Integer progress type is never published, and the result is
     * the URL or null.
     */
    public class UpdateCheckTask extends AsyncTask<String, Integer, String> {
        @Override
        public String doInBackground(String... urls) {
            try {
                URL url = new URL(urls[0]);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setUseCaches(false);
                conn.setDoInput(true);
                conn.setDoOutput(false);
                // HEAD fetches only the status; with redirects off, a 3xx answer counts as not
                // found.
                conn.setRequestMethod("HEAD");
                conn.setRequestProperty("Accept-Encoding", "");
                conn.setInstanceFollowRedirects(false);
                int responseCode;
                try {
                    conn.connect();
                    responseCode = conn.getResponseCode();
                } catch (IOException e) {
                    // Disconnects before rethrowing, so the outer catch handles the failure and
                    // returns null.
                    conn.disconnect();
                    throw e;
                }
                conn.disconnect();
                // Any status other than 200, or any IOException, leads to a null result.
                if (responseCode == 200)
                    return urls[0];

            } catch (IOException e) {
                // Log exception
                e.printStackTrace();

            }
            return null;
        }

        @Override
        public void onPostExecute(String result) {
            if (result != null) {
                String locale = Locale.getDefault().getLanguage();
                if (locale != null && !locale.isEmpty())
                    webView.loadUrl(result);
            } else {
                // Fallback page when the language-specific page was not confirmed.
                webView.loadUrl("http://updates.example/config/appautoupdate/appautoupdate-en.html");
            }


        }
    }
}
