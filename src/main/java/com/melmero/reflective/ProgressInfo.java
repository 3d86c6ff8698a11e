/*
 * Mutable holder for one task's state and its progress value, kept by ProgressManager.
 */
package com.melmero.reflective;

public class ProgressInfo {
    public int state;
    public int progress;
}
