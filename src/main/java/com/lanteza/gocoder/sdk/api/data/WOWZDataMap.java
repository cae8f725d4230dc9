/*
 * Stores named WOWZData in a LinkedHashMap, wrapping plain values in WOWZDataItem, so keys, keySet
 * and toString follow first-insertion order. Putting a key again replaces its value but keeps its
 * place, and get returns null for a key never put.
 */
package com.lanteza.gocoder.sdk.api.data;

import java.util.LinkedHashMap;
import java.util.Set;

/**
 * Named values, kept in the order they were put.
 */
public class WOWZDataMap extends WOWZData {

    private final LinkedHashMap<String, WOWZData> mMap = new LinkedHashMap<>();

    public WOWZDataMap() {
        super(DataType.DATA_MAP);
    }

    public void put(String key, String value)   { mMap.put(key, new WOWZDataItem(value)); }
    public void put(String key, boolean value)  { mMap.put(key, new WOWZDataItem(value)); }
    public void put(String key, int value)      { mMap.put(key, new WOWZDataItem(value)); }
    public void put(String key, double value)   { mMap.put(key, new WOWZDataItem(value)); }
    public void put(String key, WOWZData value) { mMap.put(key, value); }

    public WOWZData get(String key) {
        return mMap.get(key);
    }

    public Set<String> keySet() {
        return mMap.keySet();
    }

    /**
     * A new array on each call, so changing it leaves the map alone, unlike the keySet view.
     */
    public String[] keys() {
        return mMap.keySet().toArray(new String[0]);
    }

    @Override
    public String toString() {
        return mMap.toString();
    }
}
