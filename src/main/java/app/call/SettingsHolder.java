/*
 * Holds an enabled flag and a ConfigProvider; stripNewlines removes every "\n" from s.
 */
package app.call;

import app.core.SdkCore;
import app.device.ConfigProvider;

public class SettingsHolder {
	public SdkCore app = SdkCore.instance;
	public ConfigProvider prefs = new ConfigProvider();

	public boolean enabled = true;

	public final String stripNewlines(String s) {
		return s.replace("\n", "");
	}
}
