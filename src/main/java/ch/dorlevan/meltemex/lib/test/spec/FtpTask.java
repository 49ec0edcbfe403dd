package ch.dorlevan.meltemex.lib.test.spec;

import android.os.Parcel;
import android.os.Parcelable;

import app.call.model.NetDirection;
import app.jobs.task.spec.FtpSpec;
import app.jobs.task.spec.LoopSpec;
import app.jobs.task.spec.TaskSpec;

import ch.dorlevan.meltemex.lib.Types;

/**
 * To construct this task, run {@link TaskFactory#obtainTask(TaskSpec, LoopSpec)}
 * with {@link FtpSpec} as an argument.
 */
public class FtpTask extends Task implements Parcelable {

    public String hostName;
    public String fileName;
    public String filePath;
    public Types.NetDirection netDirection;
    public boolean passive;
    public String loginName;
    public Long fileSize;

    /**
     * The spec must be an FtpSpec. Any transfer mode other than Down, including null, becomes
     * Upload, so netDirection is never null after construction.
     */
    public FtpTask(TaskSpec task, LoopSpec container) {
        super(container);
        FtpSpec ft = (FtpSpec) task;
        mTimeout = ft.timeout;
        filePath = ft.user;
        fileSize = ft.port;
        fileName = ft.path;
        loginName = ft.password;
        passive = ft.passive;
        this.hostName = ft.host;
        if (ft.transferMode == NetDirection.Down) {
            this.netDirection = Types.NetDirection.Download;
        } else {
            this.netDirection = Types.NetDirection.Upload;
        }
    }

    public String getFileName() {
        return fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public Long getFileSize() {
        return fileSize;
    }

    public String getHostName() {
        return hostName;
    }

    public String getLoginName() {
        return loginName;
    }

    public Types.NetDirection getNetDirection() {
        return netDirection;
    }

    @Override
    public Types.TaskType getType() {
        return Types.TaskType.Ftp;
    }

    public boolean isPassive() {
        return passive;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A reader must consume these values in this order: timeout, the two repetition values,
        // size, passive flag, login, name, path, direction and host.
        dest.writeValue(mTimeout);
        dest.writeValue(mTimeBetweenRepetitions);
        dest.writeValue(mTotalRepetition);
        dest.writeValue(fileSize);
        dest.writeValue((byte) (passive ? 1 : 0)); // if passive == true (byte is 1)
        dest.writeValue(loginName);
        dest.writeValue(fileName);
        dest.writeValue(filePath);
        // Only the ordinal is stored. Reordering the Types.NetDirection constants changes what
        // earlier written parcels mean.
        dest.writeValue(netDirection.ordinal());
        dest.writeValue(hostName);
    }

}
