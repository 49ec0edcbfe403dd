package app.call.state;

import app.call.model.JobResult;
import filter.view.FilterReader;
import filter.view.FilterWriter;

/**
 * HTTP transfer result: origin is the access status and destination the transfer status.
 */
public class ExtendedRecord extends RecordBase implements FilterReader, FilterWriter {
	public JobResult origin;
	public JobResult destination;

	public ExtendedRecord() {
	}

	/**
	 * Shallow copy; every field added here must also be copied, or the copies made by
	 * toWriter() and toReader() lose it.
	 */
	public ExtendedRecord(ExtendedRecord other) {
		super(other);
		origin = other.origin;
		destination = other.destination;
	}

	@Override
	public FilterWriter toWriter() {
		return new ExtendedRecord(this);
	}

	@Override
	public FilterReader toReader() {
		return new ReadOnlyExtendedRecord(this);
	}

	public void setOrigin(JobResult origin) {
		this.origin = origin;
	}

	public void setDestination(JobResult destination) {
		this.destination = destination;
	}
}
