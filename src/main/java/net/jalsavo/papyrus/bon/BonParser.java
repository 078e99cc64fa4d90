/*
 * Turns JSON text into a BonValue tree by handing the whole text to a native parser; the stream
 * and reader forms first read everything into one string and close the reader.
 */
package net.jalsavo.papyrus.bon;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class BonParser {
    /**
     * Declared native, so a library providing it must be loaded before any parse call, or an
     * UnsatisfiedLinkError is thrown.
     */
    private static native BonValue nativeParseValue(String jsonString);

    public static BonValue parse(InputStream inputStream) throws IOException {
        final InputStreamReader reader = new InputStreamReader(inputStream, "UTF-8");
        return parse(reader);
    }

    public static BonValue parse(InputStreamReader reader) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(reader);
        String line;
        StringBuilder sb = new StringBuilder();
        try {
            while ((line = bufferedReader.readLine()) != null) {
                // Every line gets a \n ending, so \r\n endings become \n and a trailing newline is
                // added.
                sb.append(line).append("\n");
            }
        } finally {
            bufferedReader.close();
        }

        return nativeParseValue(sb.toString());
    }

    public static BonValue parse(String jsonString) {
        return nativeParseValue(jsonString);
    }
}
