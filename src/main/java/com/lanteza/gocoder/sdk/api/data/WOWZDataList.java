/*
 * Keeps WOWZData in order. The String, boolean, int and double adds wrap the value in a
 * WOWZDataItem, while add(WOWZData) stores the object itself, so maps and lists can nest. get
 * follows ArrayList and throws IndexOutOfBoundsException outside 0 to size() - 1.
 */
package com.lanteza.gocoder.sdk.api.data;

import java.util.ArrayList;

/**
 * Values in order.
 */
public class WOWZDataList extends WOWZData {

    private final ArrayList<WOWZData> mList = new ArrayList<>();

    public WOWZDataList() {
        super(DataType.DATA_LIST);
    }

    public void add(String value)   { mList.add(new WOWZDataItem(value)); }
    public void add(boolean value)  { mList.add(new WOWZDataItem(value)); }
    public void add(int value)      { mList.add(new WOWZDataItem(value)); }
    public void add(double value)   { mList.add(new WOWZDataItem(value)); }
    public void add(WOWZData value) { mList.add(value); }

    public WOWZData get(int index) {
        return mList.get(index);
    }

    public int size() {
        return mList.size();
    }

    @Override
    public String toString() {
        return mList.toString();
    }
}
