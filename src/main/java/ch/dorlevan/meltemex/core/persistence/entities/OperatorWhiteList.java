/*
 * OperatorWhiteList stores one operator entry, an mcc and mnc pair with a display name and a full
 * name, keyed by the two id columns install_id and resource_id. Each accessor forwards to the
 * inherited Entity get or set with a private marker object and casts the returned value.
 */
package ch.dorlevan.meltemex.core.persistence.entities;

import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Column.Type;
import ch.dorlevan.persistence.Entity;

public class OperatorWhiteList extends Entity {

	@Column(name = "install_id", type = Type.String, id = true)
	private final static Object INSTALL_ID = new Object();

	@Column(name = "resource_id", type = Type.Integer, id = true)
	private final static Object RESOURCE_ID = new Object();

	/**
	 * These two column names are camelCase, unlike the snake_case install_id and resource_id, and
	 * must be written exactly this way wherever the columns are referred to by name.
	 */
	@Column(name = "operatorDisplayName", type = Type.String)
	private final static Object OPERATOR_DISPLAY_NAME = new Object();

	/**
	 * mcc and mnc are Integer columns, so any leading zeros in a textual value are lost once it is
	 * stored.
	 */
	@Column(name = "mcc", type = Type.Integer)
	private final static Object MCC = new Object();

	@Column(name = "mnc", type = Type.Integer)
	private final static Object MNC = new Object();

	@Column(name = "operatorFullName", type = Type.String)
	private final static Object OPERATOR_FULL_NAME = new Object();

	public String getInstallId() {
		return (String) this.get(OperatorWhiteList.INSTALL_ID);
	}

	public Integer getMcc() {
		return (Integer) this.get(OperatorWhiteList.MCC);
	}

	public Integer getMnc() {
		return (Integer) this.get(OperatorWhiteList.MNC);
	}

	public String getOperatorDisplayName() {
		return (String) this.get(OperatorWhiteList.OPERATOR_DISPLAY_NAME);
	}

	public String getOperatorFullName() {
		return (String) this.get(OperatorWhiteList.OPERATOR_FULL_NAME);
	}

	public Integer getResourceId() {
		return (Integer) this.get(OperatorWhiteList.RESOURCE_ID);
	}

	public void setInstallId(final String value) {
		this.set(OperatorWhiteList.INSTALL_ID, value);
	}

	public void setMcc(final Integer value) {
		this.set(OperatorWhiteList.MCC, value);
	}

	public void setMnc(final Integer value) {
		this.set(OperatorWhiteList.MNC, value);
	}

	public void setOperatorDisplayName(final String value) {
		this.set(OperatorWhiteList.OPERATOR_DISPLAY_NAME, value);
	}

	public void setOperatorFullName(final String value) {
		this.set(OperatorWhiteList.OPERATOR_FULL_NAME, value);
	}

	public void setResourceId(final Integer value) {
		this.set(OperatorWhiteList.RESOURCE_ID, value);
	}
}
