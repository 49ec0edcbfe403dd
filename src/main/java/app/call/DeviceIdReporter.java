package app.call;

import android.content.Intent;

import app.core.SdkCore;
import app.analytics.CommonUtils;

public class DeviceIdReporter {
	public SdkCore app;
	public String deviceId;

	public DeviceIdReporter() {
		app = SdkCore.instance;
		deviceId = app.locationProvider.getDeviceId();

		synchronized (app.ticker) {
			app.ticker.deviceInfo.imei = deviceId;
		}
	}

	public void reportImei() {
		try {
			String imsi = SdkCore.instance.locationProvider.getImsi();
			// An IMSI shorter than 14 characters gives no client id. Others are left-padded with
			// '0' to 15 characters. A null imsi is passed to padLeft.
			String clientId = imsi != null && imsi.length() < 14 ? null : CommonUtils.padLeft(imsi, '0', 15);
			app.ticker.setClientId(clientId);
		} catch (Exception ex) {
			try {
				// A missing READ_PHONE_STATE permission stops the service, and the exception is
				// still logged.
				if (ex instanceof SecurityException) {
					if (ex.getMessage().contains("android.permission.READ_PHONE_STATE"))
					{
						// stop the service when the phone state permission is missing
						Intent svc = new Intent();
						svc.setClassName(app.context, "ch.dorlevan.meltemex.lib.service.MelteMexService");
						app.context.stopService(svc);
					}
				}

				app.logManager.defaultTarget.logError(ex);
			} catch (Exception ignored) { /* nop */ }
		}
	}
}
