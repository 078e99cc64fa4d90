package net.jalsavo.papyrus.basekit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import org.junit.Test;

public class JsonParserTest {
    @Test
    public void parsesObjectThenArrayThenStringAndNullOtherwise() {
        JsonParser parser = new JsonParser();
        Object map = parser.parseText("{\"a\": {\"b\": [1, \"x\"]}}");
        assertTrue(map instanceof HashMap);
        assertEquals("x", ((ArrayList<?>) ((HashMap<?, ?>) ((HashMap<?, ?>) map).get("a")).get("b")).get(1));
        assertTrue(parser.parseText("[1, 2]") instanceof ArrayList);
        assertEquals("text", parser.parseText("\"text\""));
        assertNull(parser.parseText("{broken"));
    }
}
