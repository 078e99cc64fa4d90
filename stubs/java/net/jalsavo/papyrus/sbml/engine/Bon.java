/*
 * Stand-in for the BON reader of the maker's native sbml engine (BonParser.nativeParseValue):
 * JSON objects, arrays and strings; every other scalar (numbers, true, false, null, bare words)
 * is kept as its text. Line and block comments and trailing commas are allowed. A syntax error
 * or empty input gives null.
 */
package net.jalsavo.papyrus.sbml.engine;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.jalsavo.papyrus.bon.BonArray;
import net.jalsavo.papyrus.bon.BonMap;
import net.jalsavo.papyrus.bon.BonValue;

final class Bon {

    private final String s;
    private int i;

    private Bon(String s) {
        this.s = s;
    }

    /** Parses into String, List and Map values; null on a syntax error. */
    static java.lang.Object parse(String text) {
        if (text == null)
            return null;
        Bon p = new Bon(text);
        try {
            p.skip();
            if (p.i >= p.s.length())
                return null;
            java.lang.Object v = p.value();
            p.skip();
            return p.i == p.s.length() ? v : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    static BonValue toBon(java.lang.Object v) {
        if (v instanceof Map) {
            BonMap map = new BonMap();
            for (Map.Entry<?, ?> e : ((Map<?, ?>)v).entrySet())
                map.put((String)e.getKey(), toBon(e.getValue()));
            return new BonValue(map);
        }
        if (v instanceof List) {
            BonArray array = new BonArray();
            for (java.lang.Object o : (List<?>)v)
                array.add(toBon(o));
            return new BonValue(array);
        }
        return new BonValue(v);
    }

    private java.lang.Object value() {
        char c = s.charAt(i);
        if (c == '{') {
            i++;
            Map<String, java.lang.Object> map = new LinkedHashMap<>();
            while (true) {
                skip();
                if (s.charAt(i) == '}') { i++; return map; }
                String key = s.charAt(i) == '"' || s.charAt(i) == '\'' ? string() : bare();
                skip();
                expect(':');
                skip();
                map.put(key, value());
                skip();
                if (s.charAt(i) == ',') { i++; continue; }
                expect('}');
                return map;
            }
        }
        if (c == '[') {
            i++;
            List<java.lang.Object> list = new ArrayList<>();
            while (true) {
                skip();
                if (s.charAt(i) == ']') { i++; return list; }
                list.add(value());
                skip();
                if (s.charAt(i) == ',') { i++; continue; }
                expect(']');
                return list;
            }
        }
        if (c == '"' || c == '\'')
            return string();
        return bare();
    }

    private void expect(char c) {
        if (s.charAt(i) != c)
            throw new IllegalStateException("expected " + c + " at " + i);
        i++;
    }

    private String bare() {
        int k = i;
        while (i < s.length() && ",:{}[]\"'".indexOf(s.charAt(i)) < 0 && !Character.isWhitespace(s.charAt(i)))
            i++;
        if (k == i)
            throw new IllegalStateException("value expected at " + i);
        return s.substring(k, i);
    }

    private String string() {
        char q = s.charAt(i++);
        StringBuilder b = new StringBuilder();
        while (true) {
            char c = s.charAt(i++);
            if (c == q)
                return b.toString();
            if (c != '\\') {
                b.append(c);
                continue;
            }
            char e = s.charAt(i++);
            switch (e) {
                case 'b': b.append('\b'); break;
                case 'f': b.append('\f'); break;
                case 'n': b.append('\n'); break;
                case 'r': b.append('\r'); break;
                case 't': b.append('\t'); break;
                case 'u':
                    b.append((char)Integer.parseInt(s.substring(i, i + 4), 16));
                    i += 4;
                    break;
                default: b.append(e);
            }
        }
    }

    private void skip() {
        while (i < s.length()) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c) || c == '\uFEFF') {
                i++;
            } else if (s.startsWith("//", i)) {
                int j = s.indexOf('\n', i);
                i = j < 0 ? s.length() : j + 1;
            } else if (s.startsWith("/*", i)) {
                int j = s.indexOf("*/", i + 2);
                if (j < 0)
                    throw new IllegalStateException("open comment");
                i = j + 2;
            } else {
                return;
            }
        }
    }
}
