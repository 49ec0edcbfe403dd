/*
 * Holds service timing and result data in public fields and hands out snapshot copies for
 * filtering: writers can change their copy through setters, but readers cannot. Getters exist only
 * for connectionDelay, origin, index, group, serial and target; timestamp3, startTime and
 * transferStartTime must be read from the fields.
 */
package app.call.state;

import app.call.model.JobResult;
import filter.view.FilterReader;
import filter.view.FilterWriter;

/**
 * Service record that acts as filter reader and writer. toWriter() copies into a new
 * ServiceState, and toReader() copies into a NoOpServiceState.
 */
public class ServiceState extends RecordBase implements FilterReader, FilterWriter {
    public Integer connectionDelay;
    public JobResult origin;
    public Integer index;
    public Integer group;
    public Integer serial;
    /**
     * Written by setTimestamp2; because the setter and field names differ, searching for either
     * name alone will not find the other.
     */
    public Long timestamp3;
    public JobResult target;
    /**
     * startTime has no setter here; it changes only by direct assignment or through the copy
     * constructor.
     */
    public Long startTime;
    public Long transferStartTime;

    /**
     * Leaves all nine fields null.
     */
    public ServiceState() {}

    public void setConnectionDelay(Integer connectionDelay) {
        this.connectionDelay = connectionDelay;
    }

    public void setOrigin(JobResult origin) {
        this.origin = origin;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    public void setGroup(Integer group) {
        this.group = group;
    }

    public void setSerial(Integer serial) {
        this.serial = serial;
    }

    public void setTimestamp2(Long timestamp2) {
        this.timestamp3 = timestamp2;
    }

    public void setTransferStartTime(Long transferStartTime) {
        this.transferStartTime = transferStartTime;
    }

    public void setTarget(JobResult target) {
        this.target = target;
    }

    @Override
    public FilterWriter toWriter() {
        return new ServiceState(this);
    }

    /**
     * Because the reader is a copy, changes made to this record after toReader is called are not
     * seen by it.
     */
    @Override
    public FilterReader toReader() {
        return new NoOpServiceState(this);
    }

    /**
     * Shallow copy of all nine fields; origin and target share their references with the source.
     * New fields need a line here, or copies lose them.
     */
    public ServiceState(ServiceState other) {
        super(other);
        connectionDelay = other.connectionDelay;
        origin = other.origin;
        serial = other.serial;
        target = other.target;
        timestamp3 = other.timestamp3;
        index = other.index;
        group = other.group;
        startTime = other.startTime;
        transferStartTime = other.transferStartTime;

    }

    public Integer getConnectionDelay() {
        return connectionDelay;
    }

    public JobResult getOrigin() {
        return origin;
    }

    public Integer getIndex() {
        return index;
    }

    public Integer getGroup() {
        return group;
    }

    public Integer getSerial() {
        return serial;
    }

    public JobResult getTarget() {
        return target;
    }

}
