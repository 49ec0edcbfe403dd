/*
 * Performs one HTTP GET of the configured URL on a worker thread and returns the response body as
 * a String, or null when the status is not 200 or an IOException occurs; errors go to the optional
 * logger.
 */
package app.killers;

import app.log.Logger;
import app.analytics.CommonUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

public class KillerListFetcher implements Callable {
    private static final String TAG = "[JSONDownloader] ";
    public final String url;
    public final Logger logger;

    public KillerListFetcher(String url, Logger logger) {
        this.url = url;
        this.logger = logger;
    }

    /**
     * Convenience function to log messages
     *
     * @param value message to be logged
     */
    public final void logMessage(String value) {
        if (logger != null) {
            logger.log(value);
        }
    }

    @Override
    public Object call() {
        InputStream inputStream = null;
        String response = null;
        HttpURLConnection httpURLConnection = null;
        try {
            URL urlLine = new URL(url);

            httpURLConnection = (HttpURLConnection) urlLine.openConnection();
            httpURLConnection.setRequestProperty("Content-type", "application/json");
            // getResponseCode opens the connection and sends the request; any status other than
            // 200 returns null without a log entry.
            int respCode = httpURLConnection.getResponseCode();
            if (respCode == HttpURLConnection.HTTP_OK) {
                inputStream = new BufferedInputStream(httpURLConnection.getInputStream());
                response = CommonUtils.readStream(inputStream);
            }
        } catch (IOException ex) {
            logMessage("[JSONDownloader] Error downloading content: " + ex.getMessage());
        } finally {
            if(inputStream != null)
            {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    logMessage(TAG + "Error closing connection stream: " + e.getMessage());
                }
            }
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        }
        // Only IOException is caught here, so other exceptions reach the caller as an
        // ExecutionException from Future.get.
        return response;
    }
}
