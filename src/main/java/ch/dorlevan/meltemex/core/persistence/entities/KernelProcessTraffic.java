/*
 * KernelProcessTraffic holds one row of byte counters for a uid and package name, split eight
 * ways: down or up, foreground or background, cellular or wifi. The single id column key
 * identifies the row, while install_id and uid both carry the index name index1. Every accessor
 * forwards to the inherited Entity get or set with the matching marker object and casts the
 * result. Callers set key themselves through setKey, because nothing here derives it from the
 * other columns.
 */
package ch.dorlevan.meltemex.core.persistence.entities;

import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Column.Type;
import ch.dorlevan.persistence.Entity;

public class KernelProcessTraffic extends Entity {

	/**
	 * key is the only id column, unlike the install_id and job_id pair in Job, so it alone must
	 * tell rows apart.
	 */
	@Column(name = "key", type = Type.String, id = true)
	public final static Object KEY = new Object();

	/**
	 * install_id and uid carry the same index name, index1, while package_name and the counters
	 * carry none.
	 */
	@Column(name = "install_id", type = Type.String, index = "index1")
	public final static Object INSTALL_ID = new Object();

	@Column(name = "uid", type = Type.Integer, index = "index1")
	public final static Object UID = new Object();

	@Column(name = "package_name", type = Type.String)
	public final static Object PACKAGE_NAME = new Object();

	/**
	 * The eight counter markers are private, unlike the four above, so outside code reaches them
	 * only through the typed Long accessors. Each name combines one direction, foreground or
	 * background, and cellular or wifi, which gives 2 x 2 x 2 = 8 columns.
	 */
	@Column(name = "kernel_bytes_down_foreground_cellular", type = Type.Long)
	private final static Object KERNEL_BYTES_DOWN_FOREGROUND_CELLULAR = new Object();

	@Column(name = "kernel_bytes_up_foreground_cellular", type = Type.Long)
	private final static Object KERNEL_BYTES_UP_FOREGROUND_CELLULAR = new Object();

	@Column(name = "kernel_bytes_down_background_cellular", type = Type.Long)
	private final static Object KERNEL_BYTES_DOWN_BACKGROUND_CELLULAR = new Object();

	@Column(name = "kernel_bytes_up_background_cellular", type = Type.Long)
	private final static Object KERNEL_BYTES_UP_BACKGROUND_CELLULAR = new Object();

	@Column(name = "kernel_bytes_down_foreground_wifi", type = Type.Long)
	private final static Object KERNEL_BYTES_DOWN_FOREGROUND_WIFI = new Object();

	@Column(name = "kernel_bytes_up_foreground_wifi", type = Type.Long)
	private final static Object KERNEL_BYTES_UP_FOREGROUND_WIFI = new Object();

	@Column(name = "kernel_bytes_down_background_wifi", type = Type.Long)
	private final static Object KERNEL_BYTES_DOWN_BACKGROUND_WIFI = new Object();

	@Column(name = "kernel_bytes_up_background_wifi", type = Type.Long)
	private final static Object KERNEL_BYTES_UP_BACKGROUND_WIFI = new Object();

	public String getInstallId() {
		return (String) this.get(KernelProcessTraffic.INSTALL_ID);
	}

	/**
	 * The counters are boxed Long values passed straight through. Nothing here adds them, resets
	 * them or checks them for negative values, so callers compute any totals or differences.
	 */
	public Long getKernelBytesDownBackgroundCellular() {
		return (Long) this.get(KernelProcessTraffic.KERNEL_BYTES_DOWN_BACKGROUND_CELLULAR);
	}

	public Long getKernelBytesDownBackgroundWifi() {
		return (Long) this.get(KernelProcessTraffic.KERNEL_BYTES_DOWN_BACKGROUND_WIFI);
	}

	public Long getKernelBytesDownForegroundCellular() {
		return (Long) this.get(KernelProcessTraffic.KERNEL_BYTES_DOWN_FOREGROUND_CELLULAR);
	}

	public Long getKernelBytesDownForegroundWifi() {
		return (Long) this.get(KernelProcessTraffic.KERNEL_BYTES_DOWN_FOREGROUND_WIFI);
	}

	public Long getKernelBytesUpBackgroundCellular() {
		return (Long) this.get(KernelProcessTraffic.KERNEL_BYTES_UP_BACKGROUND_CELLULAR);
	}

	public Long getKernelBytesUpBackgroundWifi() {
		return (Long) this.get(KernelProcessTraffic.KERNEL_BYTES_UP_BACKGROUND_WIFI);
	}

	public Long getKernelBytesUpForegroundCellular() {
		return (Long) this.get(KernelProcessTraffic.KERNEL_BYTES_UP_FOREGROUND_CELLULAR);
	}

	public Long getKernelBytesUpForegroundWifi() {
		return (Long) this.get(KernelProcessTraffic.KERNEL_BYTES_UP_FOREGROUND_WIFI);
	}

	/**
	 * getKey returns the id value as a String, and this class does not build it from install_id or
	 * uid.
	 */
	public String getKey() {
		return (String) this.get(KernelProcessTraffic.KEY);
	}

	public String getPackageName() {
		return (String) this.get(KernelProcessTraffic.PACKAGE_NAME);
	}

	public Integer getUid() {
		return (Integer) this.get(KernelProcessTraffic.UID);
	}

	public void setInstallId(final String value) {
		this.set(KernelProcessTraffic.INSTALL_ID, value);
	}

	public void setKernelBytesDownBackgroundCellular(final Long value) {
		this.set(KernelProcessTraffic.KERNEL_BYTES_DOWN_BACKGROUND_CELLULAR, value);
	}

	public void setKernelBytesDownBackgroundWifi(final Long value) {
		this.set(KernelProcessTraffic.KERNEL_BYTES_DOWN_BACKGROUND_WIFI, value);
	}

	public void setKernelBytesDownForegroundCellular(final Long value) {
		this.set(KernelProcessTraffic.KERNEL_BYTES_DOWN_FOREGROUND_CELLULAR, value);
	}

	public void setKernelBytesDownForegroundWifi(final Long value) {
		this.set(KernelProcessTraffic.KERNEL_BYTES_DOWN_FOREGROUND_WIFI, value);
	}

	public void setKernelBytesUpBackgroundCellular(final Long value) {
		this.set(KernelProcessTraffic.KERNEL_BYTES_UP_BACKGROUND_CELLULAR, value);
	}

	public void setKernelBytesUpBackgroundWifi(final Long value) {
		this.set(KernelProcessTraffic.KERNEL_BYTES_UP_BACKGROUND_WIFI, value);
	}

	public void setKernelBytesUpForegroundCellular(final Long value) {
		this.set(KernelProcessTraffic.KERNEL_BYTES_UP_FOREGROUND_CELLULAR, value);
	}

	public void setKernelBytesUpForegroundWifi(final Long value) {
		this.set(KernelProcessTraffic.KERNEL_BYTES_UP_FOREGROUND_WIFI, value);
	}

	/**
	 * setKey alone changes the row's id column, and setting install_id or uid leaves it unchanged.
	 */
	public void setKey(final String value) {
		this.set(KernelProcessTraffic.KEY, value);
	}

	public void setPackageName(final String value) {
		this.set(KernelProcessTraffic.PACKAGE_NAME, value);
	}

	public void setUid(final Integer value) {
		this.set(KernelProcessTraffic.UID, value);
	}
}
