/*
 * Plain holder pairing a notification type number with whether it is enabled.
 */
package com.melmero.reflective;

public class SettingsNotification {
    public int type;
    public boolean enabled;

    public SettingsNotification() {
    }

    public SettingsNotification(int type, boolean enabled) {
        this.type = type;
        this.enabled = enabled;
    }
}
