/*
 * Parses JSON text by trying a map, then a list, then a plain string, and returns the first type
 * Jackson can read; for example, [1, 2] fails as a HashMap and comes back as an ArrayList. Text
 * that none of the three accepts, such as malformed JSON, gives null.
 */
package net.jalsavo.papyrus.basekit;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashMap;

public class JsonParser {

    private ObjectMapper mObjectMapper;

    public JsonParser() {
        this.mObjectMapper = new ObjectMapper();
    }

    public Object parseText(String text) {
        Object result = null;

        // Detect JSON structure
        try {
            result = this.mObjectMapper.readValue(text, HashMap.class);
        } catch (Exception ex) {
            // NOOP
        }
        if (result != null) {
            // NOOP
        } else {
            try {
                result = this.mObjectMapper.readValue(text, ArrayList.class);
            } catch (Exception ex) {
                // NOOP
            }
            if (result != null) {
                // NOOP
            } else {
                try {
                    result = this.mObjectMapper.readValue(text, String.class);
                } catch (Exception ex) {
                    // NOOP
                }
            }
        }

        return result;
    }
}
