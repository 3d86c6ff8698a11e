// Small replacement of the maker's chain library (com.melmero.amalgamj), written from the app's callers.
package com.melmero.amalgamj;

// The chain's assets with their decimal places: AML (the coin), ABD (its dollar), VESTS (vesting shares, "power").
public enum AssetSymbol {
    AML(3),
    ABD(3),
    VESTS(6);

    final int precision;

    AssetSymbol(int precision) {
        this.precision = precision;
    }
}
