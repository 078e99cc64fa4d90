package net.jalsavo.papyrus.bon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.BeforeClass;
import org.junit.Test;

/** BON through the native parser (the stand-in in stubs/native), as PapyrusAppDelegate loads it. */
public class BonParserTest {

    @BeforeClass
    public static void loadLibrary() {
        System.loadLibrary("sbml");
    }

    @Test
    @SuppressWarnings("unchecked")
    public void catalogBonParsesIntoItsValues() throws Exception {
        String catalog = "{\n  \"id\": \"main\", \"title\": \"Store \\\"A\\\"\\u0021\", \"version\": 1.2,\n"
                + "  \"free-of-charge\": true, // a comment\n"
                + "  \"items\": [ { \"id\": \"b1\", \"price\": 1500 }, { \"id\": \"b2\", \"tags\": [] } ],\n"
                + "  \"fonts\": null,\n}";
        BonValue value = BonParser.parse(new ByteArrayInputStream(catalog.getBytes(StandardCharsets.UTF_8)));
        HashMap<String, Object> map = (HashMap<String, Object>) value.toNative();
        assertEquals("Store \"A\"!", map.get("title"));
        // Every scalar is kept as its text.
        assertEquals("1.2", map.get("version"));
        assertEquals("true", map.get("free-of-charge"));
        assertEquals("null", map.get("fonts"));
        ArrayList<Object> items = (ArrayList<Object>) map.get("items");
        assertEquals(2, items.size());
        assertEquals("1500", ((HashMap<String, Object>) items.get(0)).get("price"));
        assertEquals(0, ((ArrayList<Object>) ((HashMap<String, Object>) items.get(1)).get("tags")).size());
        assertEquals(1500, value.toMap().getArrayForKey("items").getMap(0).getIntForKey("price"));
    }

    @Test
    public void syntaxErrorGivesNull() {
        assertNull(BonParser.parse("{\"items\": [1, 2}"));
        assertNull(BonParser.parse("{\"id\" \"main\"}"));
        assertNull(BonParser.parse("{\"id\": \"main\"} }"));
        assertNull(BonParser.parse("\"open"));
        assertNull(BonParser.parse("  \n"));
    }
}
