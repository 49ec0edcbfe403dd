package ch.dorlevan.meltemex.lib.events.listener;

import ch.dorlevan.meltemex.lib.events.Listener;

public abstract class PermissionListener implements Listener {

    public abstract void onPermissionsRequest(String[] missingPermissions);
}
