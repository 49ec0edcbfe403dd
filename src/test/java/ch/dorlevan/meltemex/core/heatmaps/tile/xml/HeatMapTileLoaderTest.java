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

import java.io.StringReader;
import java.util.List;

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

    static String field(String id, int value) {
        return "<field id=\"" + id + "\"><value>" + value + "</value></field>";
    }
}
