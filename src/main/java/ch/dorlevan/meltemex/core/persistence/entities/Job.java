/*
 * Job is a persisted record whose ten columns are declared by annotated static marker objects.
 * Each getter passes its marker to the inherited Entity get and casts the Object returned, and
 * each setter passes the marker and value to set. The markers are plain Object instances used only
 * as keys, so the annotation on each one gives the column name and type. install_id and job_id are
 * both marked as id columns. The license column holds an Integer that the accessors convert to and
 * from LicenseType.
 */
package ch.dorlevan.meltemex.core.persistence.entities;

import app.call.model.LicenseType;

import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Column.Type;
import ch.dorlevan.persistence.Entity;

public class Job extends Entity {

	/**
	 * The marker keys are private here, so other code reaches these columns only through the
	 * accessors below.
	 */
	@Column(name = "install_id", type = Type.String, id = true)
	private final static Object INSTALL_ID = new Object();

	@Column(name = "job_id", type = Type.Integer, id = true)
	private final static Object JOB_ID = new Object();

	@Column(name = "name", type = Type.String)
	private final static Object NAME = new Object();

	@Column(name = "description", type = Type.String)
	private final static Object DESCRIPTION = new Object();

	@Column(name = "trigger", type = Type.String)
	private final static Object TRIGGER = new Object();

	@Column(name = "timestamp", type = Type.String)
	private final static Object TIMESTAMP = new Object();

	@Column(name = "xml_document", type = Type.String)
	private final static Object XML_DOCUMENT = new Object();

	@Column(name = "only_call_task", type = Type.Boolean)
	private final static Object ONLY_CALL_TASK = new Object();

	@Column(name = "license", type = Type.Integer)
	private final static Object LICENSE = new Object();

	@Column(name = "permission_to_upload", type = Type.Boolean)
	private final static Object PERMISSION_TO_UPLOAD = new Object();

	public String getDescription() {
		return (String) this.get(Job.DESCRIPTION);
	}

	public String getInstallId() {
		return (String) this.get(Job.INSTALL_ID);
	}

	public Integer getJobId() {
		return (Integer) this.get(Job.JOB_ID);
	}

	/**
	 * fromParcelValue turns the stored Integer back into a LicenseType, and setLicense writes it
	 * with toParcelValue, so both directions rely on the same mapping.
	 */
	public LicenseType getLicense() {
		return LicenseType.fromParcelValue((Integer) this.get(Job.LICENSE));
	}

	public String getName() {
		return (String) this.get(Job.NAME);
	}

	public Boolean getOnlyCallTask() {
		return (Boolean) this.get(Job.ONLY_CALL_TASK);
	}

	public Boolean getPermissionToUpload() {
		return (Boolean) this.get(Job.PERMISSION_TO_UPLOAD);
	}

	/**
	 * The timestamp is stored and returned as a String, and this class neither parses nor formats
	 * it.
	 */
	public String getTimestamp() {
		return (String) this.get(Job.TIMESTAMP);
	}

	public String getTrigger() {
		return (String) this.get(Job.TRIGGER);
	}

	public String getXmlDocument() {
		return (String) this.get(Job.XML_DOCUMENT);
	}

	public void setDescription(final String value) {
		this.set(Job.DESCRIPTION, value);
	}

	public void setInstallId(final String value) {
		this.set(Job.INSTALL_ID, value);
	}

	public void setJobId(final Integer value) {
		this.set(Job.JOB_ID, value);
	}

	public void setLicense(final LicenseType license) {
		this.set(Job.LICENSE, LicenseType.toParcelValue(license));
	}

	public void setName(final String value) {
		this.set(Job.NAME, value);
	}

	public void setOnlyCallTask(final Boolean value) {
		this.set(Job.ONLY_CALL_TASK, value);
	}

	public void setPermissionToUpload(final Boolean value) {
		this.set(Job.PERMISSION_TO_UPLOAD, value);
	}

	public void setTimestamp(final String value) {
		this.set(Job.TIMESTAMP, value);
	}

	public void setTrigger(final String value) {
		this.set(Job.TRIGGER, value);
	}

	public void setXmlDocument(final String value) {
		this.set(Job.XML_DOCUMENT, value);
	}
}
