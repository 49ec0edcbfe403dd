package ch.dorlevan.meltemex.lib.test.spec;

import android.os.Parcel;
import android.os.Parcelable;

import app.call.model.NetDirection;
import app.jobs.task.spec.HttpSpec;
import app.jobs.task.spec.LoopSpec;
import app.jobs.task.spec.TaskSpec;

import ch.dorlevan.meltemex.lib.Types;

import java.util.ArrayList;
import java.util.List;

/**
 * To construct this task, run {@link TaskFactory#obtainTask(TaskSpec, LoopSpec)}
 * with {@link HttpSpec} and {@link HttpSpec#streaming} set to true as an argument.
 */
public class HttpStreamsTask extends HttpTask implements Parcelable {

    public Long streamFileSize;

    public Integer streamWindowSize;

    public Integer streamTimeLimit;

    public Integer minimumConnections;

    /**
     * The URLs to test.
     */
    public List<String> streamUrls;

    /**
     * Download or Upload
     */
    public Types.NetDirection streamNetDirection;

    /**
     * The parent constructor runs first with the same spec and fills the plain HTTP fields. This
     * class keeps its own values, and its getters return those instead.
     */
    public HttpStreamsTask(TaskSpec task, LoopSpec container) {
        super(task, container);
        HttpSpec ht = (HttpSpec) task;
        mTimeout = ht.timeout;

        // streamFileSize stays null when the spec has no fileSize.
        if (ht.fileSize != null) {
            this.streamFileSize = ht.fileSize;
        }
        this.streamWindowSize = ht.retries;

        this.streamTimeLimit = ht.port;

        this.minimumConnections = ht.maxRetries;

        // This list is never null. It stays empty unless streaming is set and headers holds at
        // least one entry, and the entries keep their spec order.
        streamUrls = new ArrayList<String>();
        if (ht.streaming && ht.headers != null && ht.headers.length > 0) {
            for (int i = 0; i < ht.headers.length; i++) {
                streamUrls.add(ht.headers[i]);
            }
        }

        // Any proxy value other than Down, including null, selects Upload.
        if (ht.proxy == NetDirection.Down) {
            this.streamNetDirection = Types.NetDirection.Download;
        } else {
            this.streamNetDirection = Types.NetDirection.Upload;
        }
    }

    @Override
    public Long getFileSize() {
        return streamFileSize;
    }

    public Integer getMinimumConnections() {
        return minimumConnections;
    }

    @Override
    public Types.NetDirection getNetDirection() {
        return this.streamNetDirection;
    }

    public List<String> getStreamUrls() {
        return streamUrls;
    }

    @Override
    public Types.TaskType getType() {
        return Types.TaskType.HttpStreams;
    }

    @Override
    public Integer getWindowSize() {
        return streamWindowSize;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(mTimeout);
        dest.writeValue(mTimeBetweenRepetitions);
        dest.writeValue(mTotalRepetition);
        dest.writeValue(streamWindowSize);
        dest.writeValue(streamFileSize);
        // Only the ordinal of the direction is written, so the enum order of Types.NetDirection is
        // part of this layout.
        dest.writeValue(streamNetDirection.ordinal());
        dest.writeValue(streamTimeLimit);
        dest.writeValue(minimumConnections);
        dest.writeValue(streamUrls);
    }

    @Override
    public Integer getTimeLimit() {
        return this.streamTimeLimit;
    }
}
