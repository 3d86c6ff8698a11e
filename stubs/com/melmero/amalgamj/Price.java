// Small replacement of the maker's chain library (com.melmero.amalgamj), written from the app's callers.
package com.melmero.amalgamj;

// The rate between two assets: base per quote.
public class Price {
    public final Asset base;
    public final Asset quote;

    public Price(Asset base, Asset quote) {
        this.base = base;
        this.quote = quote;
    }
}
