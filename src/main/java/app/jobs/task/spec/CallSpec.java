/*
 * Holds the parameters of a call task and reports the report task type it produces: MOCall for the
 * Moc direction and MTCall for Mtc. Asking it for a next group or loop spec throws
 * IllegalStateException, so callers must not do so.
 */
package app.jobs.task.spec;

import app.call.model.CallDirection;
import app.call.model.ReportTaskType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Call task parameters
*/
public class CallSpec extends TaskSpec {
	public CallDirection callType;
	public int minCount;
	public int maxCount;
	public ArrayList<String> names;

	public GroupSpec getNextGroupSpec() {
		throw new IllegalStateException("getNextGroupSpec method is not implemented");
	}

	public LoopSpec getNextLoopSpec() {
		throw new IllegalStateException("getNextLoopSpec method is not implemented");
	}

	public Set<ReportTaskType> getTechnologies() {
		HashSet<ReportTaskType> var = new HashSet<ReportTaskType>();
		// A null or any other direction leaves the returned set empty.
		if (callType == CallDirection.Moc) {
			var.add(ReportTaskType.MOCall);
		} else if (callType == CallDirection.Mtc) {
			var.add(ReportTaskType.MTCall);
		}
		return var;
	}
	
	public CallDirection getCallType() {
		return callType;
	}

	public ArrayList<String> getNames() {
		return names;
	}
}
