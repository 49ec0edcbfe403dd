/*
 * Turns upload callbacks into progress points out of 100. onUploadStarted must come first, because
 * it sets the per-log weights that the later callbacks scale or add. Finished uploads and
 * processed logs accumulate in processProgress, while uploadProgress holds only the share of the
 * upload in flight.
 */
package ch.dorlevan.meltemex.core.subscribers;

import android.os.Handler;

import app.call.model.SessionTrigger;

public class UploadLogsListener extends Handler implements UploadLogsSubscriber.Listener {

    public float processWeight;
    public float processProgress;

    public float uploadWeight;
    public float uploadProgress;

    public int uploadedCount;
    public long totalBytes;

    @Override
    public void onUploadStarted(SessionTrigger pendingCycle, int count) {
        // Uploading takes 80 percent of the progress, server processing the remaining 20
        uploadWeight = 80.0f / count;
        // Example: count 4 gives uploadWeight 20 and processWeight 5. The division is in float, so
        // count 0 yields Infinity, not an exception.
        processWeight = 20.0f / count;
        processProgress = 0;
        uploadedCount = 0;
    }

    @Override
    public void onServerUploadStarted(SessionTrigger cycleReport, int bodySize) {
        // Must precede onServerBytesSent for the same upload, because the byte ratio divides by
        // this value.
        totalBytes = bodySize;
    }

    @Override
    public void onServerBytesSent(SessionTrigger cycleReport, int sentBytes) {
        // Example: 500 of 1000 bytes at weight 20 gives 0.5 * 20 = 10. Each call overwrites the
        // value and does not add to it.
        uploadProgress = (float) sentBytes / totalBytes;
        uploadProgress = uploadProgress * uploadWeight;
    }

    @Override
    public void onServerUploadEnded(SessionTrigger cycleReport) {
        uploadedCount++;
        // This adds uploadWeight once per finished upload, so at weight 20 the first three uploads
        // add 20 each.
        processProgress = processProgress + uploadWeight;
    }

    @Override
    public void onServerProcessLogEnded(SessionTrigger cycleReport) {
        // With 4 logs, four finished uploads add 80 and four processed logs add 20, for a
        // processProgress of 100.
        processProgress = processProgress + processWeight;
    }

    @Override
    public void onUploadEnded() {
    }
}
