package com.lanteza.gocoder.sdk.api.data;

/**
 * A value carried by data events and server calls: one item, a map or a list.
 */
public abstract class WOWZData {

    public enum DataType {
        INTEGER, LONG, SHORT, BOOLEAN, DOUBLE, FLOAT, STRING, DATE, DATA_MAP, DATA_LIST
    }

    private final DataType mDataType;

    protected WOWZData(DataType dataType) {
        mDataType = dataType;
    }

    public DataType getDataType() {
        return mDataType;
    }
}
