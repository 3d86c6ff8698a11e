// Small replacement of the maker's chain library (com.melmero.amalgamj), written from the app's callers.
package com.melmero.amalgamj;

// A point in time in whole seconds since 1970-01-01T00:00:00Z.
public class TimePointSec {
    public int value;

    public TimePointSec(int value) {
        this.value = value;
    }
}
