package ch.dorlevan.meltemex.lib.test.spec;

import android.os.Parcel;
import android.os.Parcelable;

import app.call.model.NetDirection;
import app.jobs.task.spec.HttpSpec;
import app.jobs.task.spec.LoopSpec;
import app.jobs.task.spec.TaskSpec;

import ch.dorlevan.meltemex.lib.Types;

/**
 * To construct this task, run {@link TaskFactory#obtainTask(TaskSpec, LoopSpec)}
 * with {@link HttpSpec} and {@link HttpSpec#streaming} set to false as an
 * argument.
 */
public class HttpTask extends Task implements Parcelable {

    public Long fileSize;

    public Integer windowSize;

    public Integer timeLimit;

    public String url;

    public Types.NetDirection netDirection;

    /**
     * The spec must be an HttpSpec with a non-empty headers array, because the URL is always
     * headers[0]. An empty array throws.
     */
    public HttpTask(TaskSpec task, LoopSpec container) {
        super(container);
        HttpSpec ht = (HttpSpec) task;
        mTimeout = ht.timeout;

        this.url = ht.headers[0];

        if (ht.fileSize != null) {
            this.fileSize = ht.fileSize;
        } else {
            this.fileSize = null;
        }
        this.windowSize = ht.retries;

        // port must not be null, since it is unboxed here. timeLimit stays null unless the value
        // is above zero, so for example 0 or -1 leave no limit.
        if (ht.port.intValue() > 0) {
            this.timeLimit = ht.port;
        }

        // Any proxy value other than Down, including null, means Upload.
        if (ht.proxy == NetDirection.Down) {
            this.netDirection = Types.NetDirection.Download;
        } else {
            this.netDirection = Types.NetDirection.Upload;
        }
    }

    public Long getFileSize() {
        return fileSize;
    }

    public Types.NetDirection getNetDirection() {
        return this.netDirection;
    }

    public Integer getTimeLimit() {
        return this.timeLimit;
    }

    @Override
    public Types.TaskType getType() {
        return Types.TaskType.Http;
    }

    public String getUrl() {
        return url;
    }

    public Integer getWindowSize() {
        return windowSize;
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
        dest.writeValue(timeLimit);
        dest.writeValue(netDirection.ordinal());
        dest.writeValue(fileSize);
        dest.writeValue(windowSize);
        dest.writeValue(url);
    }

    /**
     * This mirrors writeToParcel field for field. The direction is rebuilt from its ordinal, so a
     * value outside the range of Types.NetDirection throws.
     */
    public HttpTask(Parcel in) {
        super(in);
        mTimeout = (Integer) in.readValue(Integer.class.getClassLoader());
        mTimeBetweenRepetitions = (Integer) in.readValue(Integer.class.getClassLoader());
        mTotalRepetition = (Integer) in.readValue(Integer.class.getClassLoader());
        timeLimit = (Integer) in.readValue(Integer.class.getClassLoader());
        netDirection = Types.NetDirection.values()[((Integer) in.readValue(Integer.class.getClassLoader())).intValue()];
        fileSize = (Long) in.readValue(Long.class.getClassLoader());
        windowSize = (Integer) in.readValue(Integer.class.getClassLoader());
        url = (String) in.readValue(String.class.getClassLoader());
    }

}
