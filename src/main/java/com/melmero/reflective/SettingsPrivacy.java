/*
 * Serializable record of one user's privacy level and its creation time.
 */
package com.melmero.reflective;

import java.io.Serializable;

public class SettingsPrivacy implements Serializable {
    public int user_id;
    public String username;
    public int privacy;
    public int created_at;
}
