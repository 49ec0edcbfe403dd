/*
 * Holds the parameters of an HTTP task and reports one technology chosen by the streaming flag:
 * HttpStreams when it is set, Http otherwise. Next group and loop lookups throw
 * IllegalStateException.
 */
package app.jobs.task.spec;

import app.call.model.NetDirection;
import app.call.model.ReportTaskType;

import java.util.HashSet;
import java.util.Set;

/**
 * HTTP task parameters
*/
public class HttpSpec extends TaskSpec {
	public String url;
	public NetDirection proxy;
	public String[] headers;
	public boolean streaming;
	/**
	 * port, retries, maxRetries and fileSize are boxed and may be null.
	 */
	public Integer port;
	public Integer retries;
	public Integer maxRetries;
	public Long fileSize;

	public GroupSpec getNextGroupSpec() {
		throw new IllegalStateException("getNextGroupSpec method is not implemented");
	}

	public LoopSpec getNextLoopSpec() {
		throw new IllegalStateException("getNextLoopSpec method is not implemented");
	}

	public Set<ReportTaskType> getTechnologies() {
		HashSet<ReportTaskType> var = new HashSet<ReportTaskType>();
		// For example, a spec with streaming true yields only HttpStreams, never both types.
		if (streaming) {
			var.add(ReportTaskType.HttpStreams);
		} else {
			var.add(ReportTaskType.Http);
		}
		return var;
	}
	
	public String getUrl() {
		return url;
	}

	public NetDirection getProxy() {
		return proxy;
	}

	/**
	 * Returns the field's own array, so changes the caller makes to it show up in this spec.
	 */
	public String[] getHeaders() {
		return headers;
	}

	public boolean getStreaming() {
		return streaming;
	}
}
