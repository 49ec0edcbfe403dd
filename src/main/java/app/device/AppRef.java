package app.device;

import app.core.SdkCore;

/**
 * Holds a reference to the SdkCore instance, e.g. to reach app.context.
 */
public class AppRef {
    public SdkCore app;

    /**
     * Captures SdkCore.instance once, so a later replacement of it is not seen here.
     */
    public AppRef() {
        app = SdkCore.instance;
    }
}
