package net.jalsavo.papyrus.basekit;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A JSON writer.
 */
public class BKJsonWriter {
    /**
     * One mapper is shared by all calls, and each call takes a fresh ObjectWriter from it.
     */
    private static ObjectMapper sObjectMapper = new ObjectMapper();

    /**
     * Returns a JSON string by serializing an array.
     *
     * @param array an array
     * @return a JSON string
     */
    public static String stringWithArray(ArrayList<Object> array) {
        // Serialization errors are swallowed, and the caller gets null instead of an exception.
        String str = null;
        try {
            ObjectWriter ow =  sObjectMapper.writer();
            str = ow.writeValueAsString(array);
        } catch (JsonProcessingException e) {
        }
        return str;
    }

    /**
     * Returns a JSON string by serializing a dictionary.
     *
     * @param dict a dictionary
     * @return a JSON string
     */
    public static String stringWithDict(HashMap<String,Object> dict) {
        // As with arrays, a failed serialization returns null.
        String str = null;
        try {
            ObjectWriter ow =  sObjectMapper.writer();
            str = ow.writeValueAsString(dict);
        } catch (JsonProcessingException e) {
        }
        return str;
    }

    /**
     * Returns a JSON string by serializing any value.
     *
     * @param value an any value
     * @return a JSON string
     */
    public static String stringWithValue(Object value) {
        // Any value the mapper can serialize is accepted, and failure returns null.
        String str = null;
        try {
            ObjectWriter ow =  sObjectMapper.writer();
            str = ow.writeValueAsString(value);
        } catch (JsonProcessingException e) {
        }
        return str;
    }
}
