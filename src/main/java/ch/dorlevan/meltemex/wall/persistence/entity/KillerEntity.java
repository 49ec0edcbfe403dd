/*
 * Row holding one package name as its string id column; PACKAGE_NAME is the key the getter and
 * setter pass to the base Entity.
 */
package ch.dorlevan.meltemex.wall.persistence.entity;

import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Entity;

public class KillerEntity extends Entity {

	@Column(name = "pacakge_name", type = Column.Type.String, id = true)
	public static final Object PACKAGE_NAME = new Object();
	
	public String getPackageName() {
		return (String)get(PACKAGE_NAME);
	}
	
	public void setPackageName(String packageName) {
		set(PACKAGE_NAME, packageName);
	}
}
