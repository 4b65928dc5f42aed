/*
 * Checks JsonParser.parseJson, which copies JSON values onto an object's public fields and returns
 * that object. The cases cover how keys match fields, which value types are copied and which are
 * skipped, and the null result when a value has the wrong type.
 */
package com.ixbera.app.NetworkCall;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * One public field for each value type tested; big is a long, a type the tests expect to be left
 * unfilled.
 */
class Target {
    public int count;
    public double price;
    public String name;
    public boolean active;
    public List<Integer> ids;
    public long big;
}

public class JsonParserTest {

    @Test
    public void copiesKnownValueTypesOntoPublicFieldsIgnoringCase() throws Exception {
        Target t = new Target();
        JSONObject json = new JSONObject("{\"COUNT\":3,\"Price\":12.5,\"name\":\"Kandy\",\"active\":true,\"ids\":[4,5],\"unknown\":\"x\"}");

        // Keys match fields regardless of case (COUNT, Price), unknown keys are ignored, and the
        // same target comes back.
        assertSame(t, JsonParser.parseJson(json, t));
        assertEquals(3, t.count);
        assertEquals(12.5, t.price, 0.0);
        assertEquals("Kandy", t.name);
        assertTrue(t.active);
        assertEquals(Arrays.asList(4, 5), t.ids);
    }

    @Test
    public void leavesLongsNullsAndNonIntegerArraysUntouched() throws Exception {
        Target t = new Target();
        t.name = "kept";
        // 12345678901 is beyond int range, yet big must stay 0; a JSON null keeps the old name,
        // and a string array leaves ids null.
        JsonParser.parseJson(new JSONObject("{\"big\":12345678901,\"name\":null,\"ids\":[\"a\"]}"), t);

        assertEquals(0L, t.big);
        assertEquals("kept", t.name);
        assertNull(t.ids);
    }

    @Test
    public void aValueOfTheWrongTypeReturnsNullButKeepsEarlierFields() throws Exception {
        Target t = new Target();
        JSONObject json = new JSONObject().put("count", 7).put("name", 9);

        // A number given for the String field name makes the call return null while count holds 7;
        // a null JSON object returns the target unchanged.
        assertNull(JsonParser.parseJson(json, t));
        assertEquals(7, t.count);
        assertNull(t.name);
        assertSame(t, JsonParser.parseJson(null, t));
    }
}
