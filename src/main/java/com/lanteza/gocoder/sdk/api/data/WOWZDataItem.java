/*
 * Wraps one value, boxed into mValue, with the DataType its constructor picks. Each accessor casts
 * mValue back without conversion, so only the one matching getDataType works. For example, new
 * WOWZDataItem(5L).intValue() throws ClassCastException, as a Long is not an Integer.
 */
package com.lanteza.gocoder.sdk.api.data;

import java.util.Date;

/**
 * One typed value.
 */
public class WOWZDataItem extends WOWZData {

    private final Object mValue;

    public WOWZDataItem(int value)     { super(DataType.INTEGER); mValue = value; }
    public WOWZDataItem(long value)    { super(DataType.LONG);    mValue = value; }
    public WOWZDataItem(short value)   { super(DataType.SHORT);   mValue = value; }
    public WOWZDataItem(boolean value) { super(DataType.BOOLEAN); mValue = value; }
    public WOWZDataItem(double value)  { super(DataType.DOUBLE);  mValue = value; }
    public WOWZDataItem(float value)   { super(DataType.FLOAT);   mValue = value; }
    public WOWZDataItem(String value)  { super(DataType.STRING);  mValue = value; }
    public WOWZDataItem(Date value)    { super(DataType.DATE);    mValue = value; }

    public int intValue()         { return (Integer) mValue; }
    public long longValue()       { return (Long) mValue; }
    public short shortValue()     { return (Short) mValue; }
    public boolean booleanValue() { return (Boolean) mValue; }
    public double doubleValue()   { return (Double) mValue; }
    public float floatValue()     { return (Float) mValue; }
    public String stringValue()   { return (String) mValue; }
    public Date dateValue()       { return (Date) mValue; }

    @Override
    public String toString() {
        // String.valueOf prints a null String or Date value as "null" instead of throwing.
        return String.valueOf(mValue);
    }
}
