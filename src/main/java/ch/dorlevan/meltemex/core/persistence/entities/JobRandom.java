/*
 * JobRandom stores a last and a next execution value for each job, identified like Job by the
 * install_id and job_id columns, both marked id = true. The accessors read and write through the
 * inherited Entity get and set using the public marker objects, which other code can also pass
 * directly.
 */
package ch.dorlevan.meltemex.core.persistence.entities;

import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Column.Type;
import ch.dorlevan.persistence.Entity;

public class JobRandom extends Entity {

	@Column(name = "install_id", type = Type.String, id = true)
	public final static Object INSTALL_ID = new Object();

	@Column(name = "job_id", type = Type.Integer, id = true)
	public final static Object JOB_ID = new Object();

	/**
	 * Both execution columns are Long, and the getters cast the stored Object, so a value of
	 * another type would raise ClassCastException.
	 */
	@Column(name = "last_execution", type = Type.Long)
	public final static Object LAST_EXECUTION = new Object();

	@Column(name = "next_execution", type = Type.Long)
	public final static Object NEXT_EXECUTION = new Object();

	public String getInstallId() {
		return (String) this.get(JobRandom.INSTALL_ID);
	}

	public Integer getJobId() {
		return (Integer) this.get(JobRandom.JOB_ID);
	}

	public Long getLastExecution() {
		return (Long) this.get(JobRandom.LAST_EXECUTION);
	}

	public Long getNextExecution() {
		return (Long) this.get(JobRandom.NEXT_EXECUTION);
	}

	public void setInstallId(final String value) {
		this.set(JobRandom.INSTALL_ID, value);
	}

	public void setJobId(final Integer value) {
		this.set(JobRandom.JOB_ID, value);
	}

	public void setLastExecution(final Long value) {
		this.set(JobRandom.LAST_EXECUTION, value);
	}

	public void setNextExecution(final Long value) {
		this.set(JobRandom.NEXT_EXECUTION, value);
	}
}
