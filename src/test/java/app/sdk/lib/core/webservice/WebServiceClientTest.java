package app.sdk.lib.core.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Build;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.core.AppFlavor;
import app.core.Preferences;
import app.core.SdkCore;
import ch.dorlevan.meltemex.core.persistence.entities.Client;
import transport.http.HttpResponse;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WebServiceClientTest {

    private HttpServer server;

    @After
    public void stop() {
        if (server != null) {
            server.stop(0);
        }
        if (SdkCore.instance != null && SdkCore.instance.database != null) {
            SdkCore.instance.database.close();
        }
        SdkCore.instance = null;
        Preferences.prefs = null;
    }

    @Test
    public void installationValidationPostsTheStoredClientToTheCompanyValidator() throws Exception {
        final AtomicReference<String> path = new AtomicReference<>();
        final AtomicReference<String> platform = new AtomicReference<>();
        final AtomicReference<String> agent = new AtomicReference<>();
        final AtomicReference<String> body = new AtomicReference<>();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            path.set(exchange.getRequestURI().getPath());
            platform.set(exchange.getRequestHeaders().getFirst("Platform"));
            agent.set(exchange.getRequestHeaders().getFirst("User-Agent"));
            body.set(read(exchange.getRequestBody()));
            byte[] reply = "<data/>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();

        Application context = RuntimeEnvironment.getApplication();
        SdkCore core = SdkCore.createInstance(context, AppFlavor.MelteMexPassive);
        Preferences.putString("server_end_point", "http://127.0.0.1:" + server.getAddress().getPort() + "/esb", context);
        Preferences.putInt("server_company_id", 307, context);
        core.ensureDatabase();
        core.ticker.deviceInfo.model = Build.MODEL;
        core.ticker.deviceInfo.manufacturer = Build.MANUFACTURER;
        Client client = core.repositories.clientService.resolveClient(null);

        HttpResponse response = new WebServiceClient().sendInstallationValidation(client);

        assertEquals(200, response.statusCode);
        assertEquals("/esb/NxRayWS/307/installationValidator/" + client.getUserId() + "/" + client.getInstallId(), path.get());
        assertEquals("Android", platform.get());
        assertEquals("meltemex/6.8.100.184", agent.get());
        assertTrue(body.get().contains("<field id=\"imsi\"><value>" + client.getUserId() + "</value></field>"));
        assertTrue(body.get().contains("<field id=\"model\"><value>" + Build.MODEL + "</value></field>"));
        assertTrue(body.get().contains("<field id=\"license\"><value>qoe,qos</value></field>"));
    }

    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
