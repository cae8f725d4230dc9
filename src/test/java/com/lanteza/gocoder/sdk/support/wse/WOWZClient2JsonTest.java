/*
 * Checks that WOWZClient2 turns a nested map of strings, booleans, numbers, a submap and a list
 * into JSON and back without losing keys, values or list order, and that malformed JSON text
 * yields a map with no keys.
 */
package com.lanteza.gocoder.sdk.support.wse;

import com.lanteza.gocoder.sdk.api.data.WOWZDataItem;
import com.lanteza.gocoder.sdk.api.data.WOWZDataList;
import com.lanteza.gocoder.sdk.api.data.WOWZDataMap;

import org.junit.Test;

import static org.junit.Assert.*;

public class WOWZClient2JsonTest {

    @Test
    public void dataGoesToJsonAndBack() {
        WOWZClient2 client = new WOWZClient2();
        WOWZDataMap inner = new WOWZDataMap();
        inner.put("ratio", 1.5);
        WOWZDataList list = new WOWZDataList();
        list.add("a");
        list.add(2);
        WOWZDataMap data = new WOWZDataMap();
        data.put("name", "cam");
        data.put("live", true);
        data.put("inner", inner);
        data.put("list", list);

        // The JSON object is turned into text first, so parsing starts from a plain string.
        WOWZDataMap back = client.jsonToData(client.dataToJson(data).toString());

        assertEquals(data.keySet(), back.keySet());
        assertEquals("cam", ((WOWZDataItem) back.get("name")).stringValue());
        assertTrue(((WOWZDataItem) back.get("live")).booleanValue());
        // A delta of 0 demands an exact match, which 1.5 allows since it is exactly representable
        // as a double.
        assertEquals(1.5, ((WOWZDataItem) ((WOWZDataMap) back.get("inner")).get("ratio")).doubleValue(), 0);
        WOWZDataList backList = (WOWZDataList) back.get("list");
        assertEquals(2, backList.size());
        assertEquals("a", ((WOWZDataItem) backList.get(0)).stringValue());
        assertEquals(2, ((WOWZDataItem) backList.get(1)).intValue());

        // Malformed input must come back as an empty map; any thrown exception fails the test.
        assertEquals(0, client.jsonToData("{not json").keys().length);
    }
}
