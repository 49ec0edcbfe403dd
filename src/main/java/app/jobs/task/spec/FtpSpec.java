/*
 * Holds the connection and transfer parameters of an FTP task and always reports the single report
 * task type Ftp; asking it for a next group or loop spec throws IllegalStateException.
 */
package app.jobs.task.spec;

import app.call.model.NetDirection;
import app.call.model.ReportTaskType;

import java.util.HashSet;
import java.util.Set;

/**
 * FTP task parameters
*/
public class FtpSpec extends TaskSpec {
	public String host;
	public long port;
	public String user;
	public String password;
	public String path;
	public String directory;
	public boolean passive;
	public NetDirection transferMode;

	public GroupSpec getNextGroupSpec() {
		throw new IllegalStateException("getNextGroupSpec method is not implemented");
	}

	public LoopSpec getNextLoopSpec() {
		throw new IllegalStateException("getNextLoopSpec method is not implemented");
	}

	public Set<ReportTaskType> getTechnologies() {
		// A fresh set is built on each call, so a caller can change it without affecting later
		// results.
		HashSet<ReportTaskType> var = new HashSet<ReportTaskType>();
		var.add(ReportTaskType.Ftp);
		return var;
	}
	
	public NetDirection getTransferMode() {
		return transferMode;
	}

	public boolean getPassive() {
		return passive;
	}
}
