// Small replacement of the maker's chain library (com.melmero.amalgamj), written from the app's callers.
package com.melmero.amalgamj;

import java.math.BigDecimal;
import java.math.BigInteger;

// An amount in the symbol's smallest unit: new Asset(12345, AssetSymbol.AML) is "12.345 AML".
public class Asset {
    public long amount;
    public AssetSymbol symbol;

    public Asset(long amount, AssetSymbol symbol) {
        this.amount = amount;
        this.symbol = symbol;
    }

    // Parses the text form, e.g. "12.345 AML".
    static Asset fromString(String text) {
        String[] parts = text.trim().split("\\s+");
        if (parts.length != 2) {
            throw new IllegalArgumentException("Not an asset: " + text);
        }
        AssetSymbol symbol = AssetSymbol.valueOf(parts[1]);
        return new Asset(new BigDecimal(parts[0]).movePointRight(symbol.precision).longValueExact(), symbol);
    }

    // Converts at the price: an asset in the price's quote symbol becomes its base symbol, and the other way round.
    public Asset multiply(Price price) {
        if (symbol == price.quote.symbol) {
            return new Asset(scale(amount, price.base.amount, price.quote.amount), price.base.symbol);
        }
        if (symbol == price.base.symbol) {
            return new Asset(scale(amount, price.quote.amount, price.base.amount), price.quote.symbol);
        }
        throw new IllegalArgumentException("Price " + price.base.symbol + "/" + price.quote.symbol + " does not apply to " + symbol);
    }

    private static long scale(long value, long numerator, long denominator) {
        return BigInteger.valueOf(value).multiply(BigInteger.valueOf(numerator))
                .divide(BigInteger.valueOf(denominator)).longValueExact();
    }

    @Override
    public String toString() {
        return BigDecimal.valueOf(amount, symbol.precision).toPlainString() + " " + symbol.name();
    }
}
