package ch.dorlevan.meltemex.core.heatmaps.tile.xml;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.xml.sax.InputSource;

import app.core.AppFlavor;
import app.core.Preferences;
import app.core.SdkCore;
import app.heatmap.tile.HeatMapTileOverlay;
import app.heatmap.tile.WeightedPoint;
import app.meltemex.util.NxUtils;
import ch.dorlevan.meltemex.core.subscribers.ServerHeatMapsSubscriber;

import java.io.StringReader;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.SAXParserFactory;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HeatMapTileLoaderTest {

    @After
    public void releaseHub() {
        SdkCore.instance.defaultService.settingsStore.close();
        SdkCore.instance = null;
        Preferences.prefs = null;
    }

    /** Parses the server's answer for one coverage point in tile (8500, 5700, 14), indented or not, and asserts the tile. */
    private static void assertTileOfAnswer(boolean indented) throws Exception {
        SdkCore core = SdkCore.createInstance(RuntimeEnvironment.getApplication(), AppFlavor.MelteMexPassive);
        core.defaultService.settingsStore.open("MelteMexCoverageGlobal.sqlite", 3002000);
        double[] bounds = NxUtils.tileBoundsDegrees(8500, 5700, 14);
        String answer = "<coverage><resource>" + field("sec2G", 1) + field("sec3G", 0) + field("sec4G", 0)
                + field("latitude", (int) (bounds[0] * 1000000)) + field("longitude", (int) (bounds[1] * 1000000))
                + field("precision", 1000) + field("totalRxLevDB", 75) + "</resource></coverage>";
        if (indented)
            answer = answer.replace("><", ">\n  <");
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.newSAXParser().parse(new InputSource(new StringReader(answer)), new CoverageXmlParser().new CoverageHandler());

        List<WeightedPoint> points = new HeatMapTileLoader(HeatMapTileOverlay.NetworkType._2g).queryTiles(8500, 5700, 14);
        assertEquals(1, points.size());
        assertEquals(1.0, points.get(0).intensity, 0.001);
    }

    @Test
    public void aCoverageAnswerGivesATile() throws Exception {
        assertTileOfAnswer(false);
    }

    @Test
    public void anIndentedCoverageAnswerGivesTheSameTile() throws Exception {
        assertTileOfAnswer(true);
    }

    @Test
    public void theLoadEndsWhenTheLastOfTwoOverlappingLoadsEnds() throws Exception {
        ServerHeatMapsSubscriber loads = SdkCore.createInstance(RuntimeEnvironment.getApplication(), AppFlavor.MelteMexPassive)
                .subscribers.serverHeatMapsSubscriber;
        final AtomicInteger starts = new AtomicInteger(), ends = new AtomicInteger();
        loads.addListener(new ServerHeatMapsSubscriber.Listener() {
            public void onLoadStart() { starts.incrementAndGet(); }
            public void onLoadEnd() { ends.incrementAndGet(); }
        });
        loads.updateLoadState(ServerHeatMapsSubscriber.Message.MSG_LOAD_START);
        loads.updateLoadState(ServerHeatMapsSubscriber.Message.MSG_LOAD_START);
        loads.updateLoadState(ServerHeatMapsSubscriber.Message.MSG_LOAD_END);
        Thread.sleep(300);
        assertEquals(1, starts.get());
        assertEquals(0, ends.get());
        loads.updateLoadState(ServerHeatMapsSubscriber.Message.MSG_LOAD_END);
        for (int i = 0; i < 50 && ends.get() == 0; i++)
            Thread.sleep(20);
        assertEquals(1, ends.get());
    }

    static String field(String id, int value) {
        return "<field id=\"" + id + "\"><value>" + value + "</value></field>";
    }
}
