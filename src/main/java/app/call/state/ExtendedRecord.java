package app.call.state;

import app.call.model.JobResult;
import filter.view.FilterReader;
import filter.view.FilterWriter;

/**
 * HTTP transfer result: origin is the access status and destination the transfer status; the
 * times are in ms, the sizes in bytes. transferBytesWindow is what moved within the sustained
 * window of windowSize ms, and a multi-stream transfer lists its hosts in streamHosts.
 */
public class ExtendedRecord extends RecordBase implements FilterReader, FilterWriter {
	public JobResult origin;
	public JobResult destination;
	public Integer accessTime;
	public Integer transferTime;
	public Long transferSize;
	public Long transferBytesWindow;
	public Integer windowSize;
	public Integer activeStreams;
	public String[] streamHosts;
	public Integer jitter;
	public Integer jitterRepetitions;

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
		accessTime = other.accessTime;
		transferTime = other.transferTime;
		transferSize = other.transferSize;
		transferBytesWindow = other.transferBytesWindow;
		windowSize = other.windowSize;
		activeStreams = other.activeStreams;
		streamHosts = other.streamHosts;
		jitter = other.jitter;
		jitterRepetitions = other.jitterRepetitions;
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

	public JobResult getAccessStatus() {
		return origin;
	}

	public JobResult getTransferStatus() {
		return destination;
	}

	public Integer getAccessTime() {
		return accessTime;
	}

	public Integer getTransferTime() {
		return transferTime;
	}

	public Long getTransferSize() {
		return transferSize;
	}

	public Long getTransferBytesWindow() {
		return transferBytesWindow;
	}

	public Integer getWindowSize() {
		return windowSize;
	}

	public Integer getActiveStreams() {
		return activeStreams;
	}

	public String[] getStreamHosts() {
		return streamHosts;
	}

	public Integer getJitter() {
		return jitter;
	}

	public Integer getJitterRepetitions() {
		return jitterRepetitions;
	}
}
