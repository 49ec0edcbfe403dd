package ch.dorlevan.meltemex.app.ui.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import pe.com.claro.qoe.selfcare.R;
import server.StandInServer;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SendResultHelpActivityTest {

    private StandInServer server;

    @After
    public void stop() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop();
    }

    @Test
    public void theSentBodyCarriesTheEmailAndCommentsTypedInAndTheScreenShowsTheOutcome() throws Exception {
        server = StandInServer.start(0, new File("stubs/server/data"));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        Application context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(context, SendResultHelpActivity.class).putExtra("comment_type", "failure")
                .putExtra("email", "ana@example.com").putExtra("comments", "C01*It closes on start");

        SendResultHelpActivity activity = Robolectric.buildActivity(SendResultHelpActivity.class, intent).setup().get();
        TextView result = activity.findViewById(R.id.lblResult);
        for (int i = 0; i < 200 && result.getText().toString().equals(context.getString(R.string.help_send_comment_sending)); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(context.getString(R.string.thank_feedback), result.getText().toString());
        assertTrue(server.answered().get(0), server.answered().get(0).startsWith("POST /appFeedback/service/feedback/application/failure/"));
        File[] bodies = server.storeDir.listFiles((dir, name) -> name.startsWith("feedback-"));
        JSONObject body = new JSONObject(new String(Files.readAllBytes(bodies[0].toPath()), "UTF-8"));
        assertEquals("ana@example.com", body.getString("email"));
        assertEquals("C01*It closes on start", body.getString("comments"));
        assertEquals(String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode), body.getString("version"));
    }
}
