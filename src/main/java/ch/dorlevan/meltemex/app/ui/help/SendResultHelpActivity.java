/*
 * Sends one help comment to a remote feedback service and shows the outcome. onCreate reads the
 * comment type, email and comments that BaseHelpActivity put in the extras, and wraps email and
 * comments with device details in DeviceInfo. CommentRequest then derives the country and app id.
 * The request is posted through a Retrofit interface built on an OkHttp client with ten-second
 * timeouts. The result label starts with a sending message and the callback replaces it; on errors
 * both the error handler and the failure callback write to it.
 */
package ch.dorlevan.meltemex.app.ui.help;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.widget.TextView;

import ch.dorlevan.meltemex.lib.MelteMex;
import ch.dorlevan.meltemex.lib.ServerConfiguration;

import com.squareup.okhttp.OkHttpClient;

import java.util.concurrent.TimeUnit;

import pe.com.claro.qoe.selfcare.R;

import retrofit.Callback;
import retrofit.ErrorHandler;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.Headers;
import retrofit.http.POST;
import retrofit.http.Path;

public class SendResultHelpActivity extends BaseHelpActivity {

    /**
     * Retrofit fills the three path parts from the arguments and serializes deviceInfo as the JSON
     * body; because the method returns void and takes a Callback, the call runs asynchronously and
     * reports only through that callback.
     */
    public interface IMNOApi {
        @Headers({"Content-Type: application/json", "Accept: application/json"})
        @POST("/{commentType}/{countryId}/{appId}/")
        void sendComment(@Path("commentType") String commentType,
                         @Path("countryId") String countryId,
                         @Path("appId") String appId,
                         @Body DeviceInfo deviceInfo,
                         Callback<CommentResponse> resultCallback);
    }

    public class CommentRequest {

        public CommentRequest(String commentType, DeviceInfo deviceInfo) {
            this.commentType = commentType;

            String countryId = "pe";

            // Any exception while reading the latest cached IMSI is swallowed and leaves imsi
            // null, so the default pe country stays.
            String imsi = null;
            try {
                imsi = MelteMex.sharedInstance().getLatestCache().getImsi();
            } catch(Exception e){}

            if (imsi != null && !imsi.isEmpty()) {
                // The first three IMSI digits are the mobile country code, which the switch maps
                // to a two-letter country id; for example, an IMSI starting 730 gives cl, and any
                // code not listed falls back to pe.
                String MCC = imsi.substring(0, 3);

                String _countryId;
                switch (MCC) {
                    case "334": // Mexico
                        _countryId = "mx";
                        break;
                    case "730": // Chile
                        _countryId = "cl";
                        break;
                    case "370": // República Dominicana
                        _countryId = "do";
                        break;
                    case "732": // Colombia
                        _countryId = "co";
                        break;
                    case "712": // Costa Rica
                        _countryId = "cr";
                        break;
                    case "740": // Ecuador
                        _countryId = "ec";
                        break;
                    case "704": // Guatemala
                        _countryId = "gt";
                        break;
                    case "708": // Honduras
                        _countryId = "hn";
                        break;
                    case "330": // Puerto Rico
                        _countryId = "pr";
                        break;
                    case "744": // Paraguay
                        _countryId = "py";
                        break;
                    case "706": // El Salvador
                        _countryId = "sv";
                        break;
                    case "722": // Argentina
                        _countryId = "ar";
                        break;
                    case "748": // Uruguay
                        _countryId = "uy";
                        break;
                    case "710": // Nicaragua
                        _countryId = "ni";
                        break;
                    case "724": // Brasil
                        _countryId = "br";
                        break;

                    default:
                        _countryId = "pe";
                }

                countryId = _countryId;
            }

            this.countryId = countryId;
            // The app id is this application's package name, sent as the last path part.
            this.appId = getPackageName();
            this.deviceInfo = deviceInfo;
        }

        public String commentType;
        public String countryId;
        public String appId;

        public DeviceInfo deviceInfo;
    }

    /**
     * Becomes the JSON request body: email and comments come straight from the extras, and the
     * other fields are read from the device.
     */
    public class DeviceInfo {
        public String email;
        public String comments;
        public String version;
        public String userId;
        public String userAgent;
        public String androidVersion;

        public DeviceInfo(Context c, String email, String comments) {
            this.email = email;
            this.comments = comments;
            // One try guards all the device lookups; if one throws, the fields after it stay null,
            // but the object is still built and posted.
            try {
                // The integer versionCode, not the versionName, is sent as version.
                version = String.valueOf(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);

                userId = "";
                ServerConfiguration serverConfiguration = MelteMex.sharedInstance().getServerConfiguration();
                if (serverConfiguration != null) {
                    userId = serverConfiguration.getUserId();
                }

                // A WebView is created only to read its default user-agent string, and it is the
                // one lookup that needs the passed Context.
                userAgent = new WebView(c).getSettings().getUserAgentString();
                androidVersion = String.valueOf(Build.VERSION.SDK_INT);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Has no fields because the success path never reads the response body; the call only has to
     * finish.
     */
    public class CommentResponse {
    }

    /**
     * Retrofit calls handleError when a request fails. It logs the message, posts it to the result
     * label, and returns the same error unchanged, so Retrofit passes it on as is.
     */
    public class ErrorDisplayHandler implements ErrorHandler {
        public final SendResultHelpActivity activity;
        public final TextView resultView;

        public ErrorDisplayHandler(SendResultHelpActivity activity, SendResultHelpActivity activity1, TextView resultView)
        {
            this.activity = activity1;
            this.resultView = resultView;
        }

        @Override
        public Throwable handleError(RetrofitError retrofitError) {
            final String errorMessage = retrofitError.getMessage();

            Log.e("SendResultHelpActivity", "handleError: " + errorMessage);

            // handleError may run off the main thread, so the label update is posted through
            // runOnUiThread rather than set directly.
            activity.runOnUiThread(new ShowErrorRunnable(this, errorMessage));

            return retrofitError;
        }

        public class ShowErrorRunnable implements Runnable {
            public final ErrorDisplayHandler handler;
            public final String message;

            public ShowErrorRunnable(ErrorDisplayHandler errorDisplayHandler, String errorMessage) {

                this.handler = errorDisplayHandler;
                this.message = errorMessage;
            }

            @Override
            public void run() {
                this.handler.resultView.setText(message);
            }
        }
    }

    /**
     * Base URL to which the three path parts are appended; for example, a failure report from an
     * IMSI starting 334 posts to failure/mx/ followed by the package name.
     */
    public String endpointUrl = "http://feedback.example:8090/appFeedback/service/feedback/application";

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

    /**
     * Back press does not return to the filled form; it launches MainHelpActivity with clear-top
     * and EXIT, which closes the help screens.
     */
    @Override
    public void onBackPressed() {
        Intent i = new Intent(getApplicationContext(), MainHelpActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("EXIT", true);
        startActivity(i);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_send_result_help);

        Bundle extras = getIntent().getExtras();

        final TextView resultView = (TextView) findViewById(R.id.lblResult);

        // Each of connect, read and write gets a ten-second limit, so a stalled server ends in the
        // failure callback instead of leaving the sending message on screen.
        OkHttpClient okHttpClient = new OkHttpClient();
        okHttpClient.setConnectTimeout(10, TimeUnit.SECONDS);
        okHttpClient.setReadTimeout(10, TimeUnit.SECONDS);
        okHttpClient.setWriteTimeout(10, TimeUnit.SECONDS);
        OkClient okclient = new OkClient(okHttpClient);

        String commentType = extras.getString("comment_type");

        String email = extras.getString("email");
        String comments = extras.getString("comments");

        DeviceInfo deviceInfo = new DeviceInfo(this, email, comments);

        final CommentRequest commentRequest = new CommentRequest(commentType, deviceInfo);

        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(endpointUrl)
                .setClient(okclient)
                .setErrorHandler(new ErrorDisplayHandler(this, SendResultHelpActivity.this, resultView))
                .build();

        IMNOApi mNOApi = restAdapter.create(IMNOApi.class);

        // The sending text is set before the call is queued, so it shows while the request is in
        // flight until a callback replaces it.
        resultView.setText(R.string.help_send_comment_sending);

        mNOApi.sendComment(commentRequest.commentType,
                commentRequest.countryId,
                commentRequest.appId,
                commentRequest.deviceInfo,
                new Callback<CommentResponse>() {
                    @Override
                    public void success(CommentResponse o, Response response)
                    {
                        Log.i("SendResultHelpActivity", "success");

                        // On Android, Retrofit delivers callbacks on the main thread by default,
                        // so the label can be set directly here, unlike in the error handler.
                        resultView.setText(R.string.thank_feedback);
                    }

                    @Override
                    public void failure(RetrofitError retrofitError)
                    {
                        Log.i("SendResultHelpActivity", "failure");

                        resultView.setText(R.string.help_send_comment_fatal_error);
                    }
                });
    }

}
