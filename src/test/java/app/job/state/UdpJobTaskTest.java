package app.job.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import app.call.model.JobResult;
import app.call.state.NoOpCallState;
import app.core.AppFlavor;
import app.core.Preferences;
import app.core.SdkCore;
import app.job.agent.JobExecutorAgent;
import app.job.agent.JobTask;
import app.jobs.message.Message;
import app.jobs.message.MessageQueue;
import app.jobs.task.spec.UdpSpec;
import app.log.Logger;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UdpJobTaskTest {

    @After
    public void releaseHub() {
        SdkCore.instance = null;
        Preferences.prefs = null;
    }

    @Test
    public void theTaskSendsItsPacketsToAnEchoAndReportsTheRoundTrips() throws Exception {
        final DatagramSocket echo = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try {
                for (DatagramPacket p = new DatagramPacket(new byte[2048], 2048); ; p.setLength(2048)) {
                    echo.receive(p);
                    echo.send(p);
                }
            } catch (Exception closed) {
            }
        }).start();
        Application context = RuntimeEnvironment.getApplication();
        final NoOpCallState[] result = new NoOpCallState[1];
        Logger logger = new Logger() {
            public void logError(Throwable t) {}
            public void log(String string) {}
        };
        JobExecutorAgent agent = new JobExecutorAgent(context, SdkCore.createInstance(context, AppFlavor.MelteMexPassive), logger, false, "1", false) {
            @Override
            public synchronized void onEvent(Message message) {
                if (message instanceof NoOpCallState) result[0] = (NoOpCallState) message;
            }
        };
        UdpSpec spec = new UdpSpec();
        spec.label = "127.0.0.1";
        spec.port = echo.getLocalPort();
        spec.minPort = 20;
        spec.maxPort = 200;
        spec.minRate = 1000;
        spec.maxRate = 5;
        JobTask task = JobTask.create(spec, agent);
        Thread thread = new Thread(task);
        task.dispatcher = new MessageQueue(thread, agent);
        task.state = JobTask.JobState.Running;
        thread.start();
        task.dispatch(new JobTask.ProgressMessage(1, 0));
        thread.join(10000);
        echo.close();

        assertEquals(JobResult.Ok, result[0].cause);
        assertEquals(Integer.valueOf(20), result[0].mode);
        assertEquals(Integer.valueOf(20), result[0].level);
        assertEquals(Integer.valueOf(0), result[0].zone);
        assertEquals(Integer.valueOf(20), result[0].slot);
        assertTrue(result[0].score > 0 && result[0].score <= result[0].floor && result[0].floor < 1);
        assertEquals(0.0, result[0].average, 0);
    }
}
