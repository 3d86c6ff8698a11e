/*
 * Holds one setting; Settings.update stores it under section + "." + key.
 */
package com.melmero.reflective;

public class Setting {
    public String section;
    public String key;
    public String value;
}
