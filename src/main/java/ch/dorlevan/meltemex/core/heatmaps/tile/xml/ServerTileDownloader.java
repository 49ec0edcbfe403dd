package ch.dorlevan.meltemex.core.heatmaps.tile.xml;

import app.analytics.CommonUtils;
import app.core.Preferences;
import app.core.SdkCore;
import app.sdk.lib.core.webservice.WebServiceClient;

import ch.dorlevan.meltemex.core.persistence.entities.Client;
import ch.dorlevan.meltemex.core.persistence.entities.Config;

import java.io.IOException;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import transport.http.HttpResponse;

/**
 * Downloads the server's global coverage of an area for one month; CoverageXmlParser stores the
 * rows in the coverage caches. The result tells the tile loader when to ask again.
 */
public class ServerTileDownloader {

    public enum Result {
        Ok,
        Failed,
        ServerError,
        NotAllowed
    }

    public SdkCore app = SdkCore.instance;

    public Result download(int top, int bottom, int right, int left, int month, int radius, Client client) throws IOException {
        Config config = app.repositories.configService.getOrCreateConfig(client.getInstallId());
        if (config.getAllowHeatMapRequests() == Config.HeatMapRequest.NotAllowed) {
            return Result.NotAllowed;
        }

        WebServiceClient webClient = app.components.webClient;
        URL url = new URL(client.getEsProcessWsUrl());
        URL coverageUrl = webClient.withDefaultPort(url, CommonUtils.formatUs(
                "%s/%d/coverage/%s/%s?top=%d&bottom=%d&right=%d&left=%d&month=%d&radius=%d", url.getFile(),
                Preferences.getServerCompanyId(), client.getUserId(), client.getInstallId(),
                top, bottom, right, left, month, radius));
        HttpResponse response = webClient.sendRequest(client, coverageUrl.toString());
        if (response == null || response.body == null) {
            return Result.Failed;
        }
        if (response.statusCode != HttpURLConnection.HTTP_OK) {
            return Result.ServerError;
        }

        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.newSAXParser().parse(new InputSource(new StringReader(response.body)),
                    new CoverageXmlParser().new CoverageHandler());
        } catch (ParserConfigurationException | SAXException e) {
            app.logManager.defaultTarget.logError(e);
            return Result.Failed;
        }
        return Result.Ok;
    }
}
