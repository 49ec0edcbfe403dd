package ch.dorlevan.meltemex.lib.test;

import android.os.Parcel;
import android.os.Parcelable;

import app.core.SdkCore;
import app.jobs.task.spec.LoopSpec;
import app.jobs.task.spec.ResourceSpec;
import app.jobs.task.spec.TaskSpec;
import app.call.model.LicenseType;
import app.call.model.ReportTaskType;

import ch.dorlevan.meltemex.core.persistence.entities.Client;
import ch.dorlevan.meltemex.lib.test.spec.Task;
import ch.dorlevan.meltemex.lib.test.spec.TaskFactory;
import ch.dorlevan.meltemex.lib.util.PingLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Parcelable summary of a job. Tasks are not written to the parcel, so a copy read back has tasks
 * null.
 */
public final class Job implements Parcelable {
    public static final Creator<Job> CREATOR = new Creator<Job>() {
        @Override
        public Job createFromParcel(Parcel parcel) {
            return new Job(parcel);
        }

        @Override
        public Job[] newArray(int i) {
            return new Job[i];
        }
    };
    /**
     * Marks speedtest multi-ping jobs: mustPinghostBeforeExecuting tests for it and getNickname
     * strips it.
     */
    public static final String SPEEDTEST_MULTIPING_JOB_PREFIX = "_@";
    public final String name;
    public final Integer jobId;
    public final Integer numberOfCycles;
    public final Integer jobTimeout;
    public final boolean oneButtonTest;
    public final Integer timeBetweenCycles;
    public final String trigger;
    public List<TaskSpec> tasks;
    public final JobType type;

    public enum JobType {
        EMPTY,
        FTP_ONLY,
        PING_ONLY,
        HTTP_ONLY,
        BROWSER_ONLY,
        MOCALL_ONLY,
        MTCALL_ONLY,
        VIDEOSTREAMING_ONLY,
        COMPLEX,
        UNKNOWN,
        SMS_ONLY,
        UDP_ONLY
    }

    public Job(ResourceSpec resourceSpec) {
        this.name = resourceSpec.name;
        this.jobId = resourceSpec.resourceType;
        this.numberOfCycles = resourceSpec.groupSpec.repetitions;
        this.jobTimeout = resourceSpec.timeout;
        this.oneButtonTest = resourceSpec.config == LicenseType.QoE;
        this.timeBetweenCycles = resourceSpec.groupSpec.timeBetweenRepetitions;
        this.trigger = resourceSpec.triggerConditions;
        this.tasks = new ArrayList<>();
        // Only the tasks of the next group spec are taken.
        for (TaskSpec add : resourceSpec.getNextGroupSpec().children) {
            this.tasks.add(add);
        }
        List<TaskSpec> list = this.tasks;
        JobType jobType = null;
        // Empty task list gives EMPTY. Tasks that all map to one type give that type, and two
        // different types give COMPLEX; e.g. [FTP, FTP] is FTP_ONLY, [FTP, PING] is COMPLEX. If no
        // technology maps at all, the type is UNKNOWN.
        if (list.size() != 0) {
            Iterator<TaskSpec> it = list.iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                Iterator<ReportTaskType> technologies = it.next().getTechnologies().iterator();
                // a task's type is taken from its last known technology
                JobType taskType = jobType;
                while (technologies.hasNext()) {
                    // Maps by ReportTaskType ordinal, so reordering that enum changes the result;
                    // ordinal 10 and anything past 11 leave the type unchanged.
                    switch (technologies.next().ordinal()) {
                        case 0:
                            taskType = JobType.FTP_ONLY;
                            break;
                        case 1:
                            taskType = JobType.PING_ONLY;
                            break;
                        case 2:
                        case 3:
                            taskType = JobType.HTTP_ONLY;
                            break;
                        case 4:
                            taskType = JobType.BROWSER_ONLY;
                            break;
                        case 5:
                            taskType = JobType.MOCALL_ONLY;
                            break;
                        case 6:
                            taskType = JobType.MTCALL_ONLY;
                            break;
                        case 7:
                            taskType = JobType.UNKNOWN;
                            break;
                        case 8:
                            taskType = JobType.VIDEOSTREAMING_ONLY;
                            break;
                        case 9:
                            taskType = JobType.SMS_ONLY;
                            break;
                        case 11:
                            taskType = JobType.UDP_ONLY;
                            break;
                        default:
                            break;
                    }
                }
                if (jobType != null && taskType != null && taskType != jobType) {
                    jobType = JobType.COMPLEX;
                    break;
                }
                jobType = taskType;
            }
            if (jobType == null) {
                jobType = JobType.UNKNOWN;
            }
        } else {
            jobType = JobType.EMPTY;
        }
        this.type = jobType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public Integer getJobId() {
        return this.jobId;
    }

    public Integer getJobTimeout() {
        return this.jobTimeout;
    }

    public String getName() {
        return this.name;
    }

    /**
     * Removes every occurrence of the prefix, not only a leading one; e.g. "_@Speed" gives
     * "Speed".
     */
    public String getNickname() {
        return this.name.replace(SPEEDTEST_MULTIPING_JOB_PREFIX, "");
    }

    public Integer getNumberOfCycles() {
        return this.numberOfCycles;
    }

    public List<Task> getTaskList() {
        LinkedList<Task> linkedList = new LinkedList<>();
        for (TaskSpec taskSpec : this.tasks) {
            LoopSpec spec = taskSpec.getNextLoopSpec();
            linkedList.add(TaskFactory.obtainTask(spec.child, spec));
        }
        return linkedList;
    }

    public Integer getTimeBetweenCycles() {
        return this.timeBetweenCycles;
    }

    public String getTrigger() {
        return this.trigger;
    }

    public JobType getType() {
        return this.type;
    }

    public boolean isOneButtonTest() {
        return this.oneButtonTest;
    }

    public boolean mustPinghostBeforeExecuting() {
        return this.name.startsWith(SPEEDTEST_MULTIPING_JOB_PREFIX);
    }

    /**
     * Only for prefixed jobs: rewrites the stored job's XML so every server from the ping log is
     * replaced by the best one. It then renames the job, moves its timestamp back one day and
     * saves it.
     */
    public void setHostNameForAllTasks(PingLog pingLog, String str) {
        if (mustPinghostBeforeExecuting()) {
            SdkCore instance = SdkCore.instance;
            Client client = instance.repositories.clientService.getCurrentClient();
            if (client != null) {
                // Expects the stored job for this client and jobId to exist.
                ch.dorlevan.meltemex.core.persistence.entities.Job job = instance.repositories.jobStore.findJob(client.getInstallId(), this.jobId);
                String xmlDocument = job.getXmlDocument();
                String bestServer = pingLog.getBestServer();
                if (bestServer == null) {
                    // With no best server, the first server is used, so the log then needs at
                    // least one entry.
                    bestServer = pingLog.getAllServers().get(0);
                }
                for (String server : pingLog.getAllServers()) {
                    if (!server.equalsIgnoreCase(bestServer)) {
                        xmlDocument = xmlDocument.replace(server, bestServer);
                    }
                }
                job.setXmlDocument(xmlDocument);
                job.setName(str);
                String timestamp = job.getTimestamp();
                String datePattern = "yyyy-MM-dd HH:mm:ss";
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat(datePattern);
                try {
                    Date parse = simpleDateFormat.parse(timestamp);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(parse);
                    // Field 5 is Calendar.DAY_OF_MONTH, so this subtracts one day.
                    calendar.add(5, -1);
                    timestamp = simpleDateFormat.format(calendar.getTime());
                } catch (Exception unused) {
                    // An unparsable timestamp is replaced by a fixed early local time.
                    timestamp = simpleDateFormat.format(new Date(70, 0, 1, 0, 0));
                }
                job.setTimestamp(timestamp);
                instance.database.jobDao.stage(job);
            }
            // The log is dumped even when there is no current client.
            pingLog.dumpLog();
        }
    }

    /**
     * Write order must match the read order in Job(Parcel); the boolean travels as byte 1 or 0 and
     * the type as its name.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeValue(this.name);
        parcel.writeValue(this.jobId);
        parcel.writeValue(this.numberOfCycles);
        parcel.writeValue(this.jobTimeout);
        parcel.writeValue(Byte.valueOf(this.oneButtonTest ? (byte) 1 : 0));
        parcel.writeValue(this.timeBetweenCycles);
        parcel.writeValue(this.trigger);
        parcel.writeString(this.type.name());
    }

    private Job(Parcel parcel) {
        this.name = (String) parcel.readValue(String.class.getClassLoader());
        this.jobId = (Integer) parcel.readValue(Integer.class.getClassLoader());
        this.numberOfCycles = (Integer) parcel.readValue(Integer.class.getClassLoader());
        this.jobTimeout = (Integer) parcel.readValue(Integer.class.getClassLoader());
        boolean z = true;
        // Any byte other than 1 reads back as false.
        if (((Byte) parcel.readValue(Byte.class.getClassLoader())).byteValue() != 1) {
            z = false;
        }
        this.oneButtonTest = z;
        this.timeBetweenCycles = (Integer) parcel.readValue(Integer.class.getClassLoader());
        this.trigger = (String) parcel.readValue(String.class.getClassLoader());
        JobType jobType;
        try {
            // A name not in JobType falls back to UNKNOWN.
            jobType = JobType.valueOf(parcel.readString());
        } catch (IllegalArgumentException unused) {
            jobType = JobType.UNKNOWN;
        }
        this.type = jobType;
    }
}
