package com.melmero.reflective;

/**
 * A key with its display value, as an item of an ArrayAdapter-backed spinner: the spinner shows
 * toString (the value) and the caller reads the key back from the selected item.
 */
public class KeyValuePair<K, V> {
    private final K mKey;
    private final V mValue;

    public KeyValuePair(K key, V value) {
        mKey = key;
        mValue = value;
    }

    public K getKey() {
        return mKey;
    }

    @Override
    public String toString() {
        return mValue == null ? "" : mValue.toString();
    }
}
