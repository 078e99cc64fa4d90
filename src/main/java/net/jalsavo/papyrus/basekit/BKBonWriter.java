/*
 * Serializes values to JSON text with one static Jackson ObjectMapper that all calls share, and
 * can write the result to a file through NSString.writeToFile.
 */
package net.jalsavo.papyrus.basekit;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashMap;

public class BKBonWriter {
    private static ObjectMapper sObjectMapper;    

    static {
        sObjectMapper = new ObjectMapper();
    }

    /**
     * Each of the three stringWith methods swallows JsonProcessingException and returns null; they
     * differ only in their declared parameter type.
     */
    public static String stringWithArray(ArrayList<Object> array) {
        String jsonString = null;
        try {
            jsonString = sObjectMapper.writer().writeValueAsString(array);
        } catch (JsonProcessingException exception) {
        }
        return jsonString;
    }

    public static String stringWithDict(HashMap<String, Object> dict) {
        String jsonString = null;
        try {
            jsonString = sObjectMapper.writer().writeValueAsString(dict);
        } catch (JsonProcessingException exception) {
        }
        return jsonString;
    }

    public static String stringWithValue(Object jsonValue) {
        String jsonString = null;
        try {
            jsonString = sObjectMapper.writer().writeValueAsString(jsonValue);
        } catch (JsonProcessingException exception) {
        }
        return jsonString;
    }

    public static boolean writeValueToFile(Object jsonValue, String filePath, boolean useBackup) {
        // A value Jackson cannot serialize returns false before any file is touched; otherwise the
        // result is whatever NSString.writeToFile reports, with useBackup passed through.
        String jsonString = stringWithValue(jsonValue);
        if (jsonString == null) {
            return false;
        }
        return NSString.writeToFile(jsonString, filePath, useBackup);
    }
}
