/*
 * Stand-in for the maker's native sbml engine (see stubs/native/sbml.c and MARKUP.md): the
 * parsed document, its nodes and named styles, read from the plain markup of MARKUP.md.
 */
package net.jalsavo.papyrus.sbml.engine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.jalsavo.papyrus.sbml.Parser;

final class Doc {

    static final int SECTION = 0, TEXT = 1, OBJECT = 2, BREAK = 3;

    /** One node of the tree. Sections (block or inline span) hold children; objects are leaves. */
    static final class N {
        final Doc doc;
        final int kind;
        final String tag;
        final LinkedHashMap<String, String> attrs = new LinkedHashMap<>();
        final List<N> kids = new ArrayList<>();
        String text;
        boolean inline;
        N parent;
        long h;
        long offset, volume;

        N(Doc doc, int kind, String tag) {
            this.doc = doc;
            this.kind = kind;
            this.tag = tag;
            this.h = Engine.register(this);
            doc.handles.add(this.h);
        }

        /** Own property, else the property of the style it names. */
        String prop(String key) {
            String v = attrs.get(key);
            if (v != null)
                return v;
            String names = attrs.get("style");
            if (names != null) {
                for (String name : names.trim().split("\\s+")) {
                    StyleDef s = doc.styleMap.get(name);
                    if (s != null && s.props.get(key) != null)
                        return s.props.get(key);
                }
            }
            return null;
        }

        /** Inherited property: the nearest node up the tree, then the base properties. */
        String deep(String key) {
            for (N n = this; n != null; n = n.parent) {
                String v = n.prop(key);
                if (v != null)
                    return v;
            }
            return doc.base.get(key);
        }

        boolean hides() {
            return "none".equals(prop("display"));
        }
    }

    /** A named style: mutable, read live by the nodes that name it. */
    static final class StyleDef {
        final String name;
        final LinkedHashMap<String, String> props = new LinkedHashMap<>();
        final long h;

        StyleDef(Doc doc, String name) {
            this.name = name;
            this.h = Engine.register(this);
            doc.handles.add(this.h);
        }
    }

    final List<Long> handles = new ArrayList<>();
    final List<StyleDef> styles = new ArrayList<>();
    final Map<String, StyleDef> styleMap = new HashMap<>();
    final Map<String, String> base = new HashMap<>();
    final StringBuilder flat = new StringBuilder();
    final N root;
    int refs;

    private Doc() {
        root = new N(this, SECTION, "document");
    }

    // ------------------------------------------------------------------ parsing

    private static final java.util.Set<String> BLOCKS = new java.util.HashSet<>(java.util.Arrays.asList(
            "sbml", "section", "p", "div", "h1", "h2", "h3", "li"));

    /**
     * Reads the files through the delegate and parses them into one document. Returns null when
     * no file could be read.
     */
    static Doc parse(Parser.Delegate delegate, Iterable<String> files, Map<String, String> base) {
        Doc doc = new Doc();
        if (base != null)
            doc.base.putAll(base);
        boolean any = false;
        for (String file : files) {
            String text = delegate != null ? delegate.getTextWithContentsOfFileNamed(null, file) : null;
            if (text == null) {
                if (file.endsWith(".sbml"))
                    Engine.log(delegate, "file not found: " + file);
                continue;
            }
            if (file.endsWith(".sbml") && !isMarkup(text)) {
                // An encrypted file read without its key is no markup: the document can't be made.
                Engine.log(delegate, "not SBML markup: " + file);
                Engine.release(doc, true);
                return null;
            }
            any = true;
            // A style sheet gives only its styles.
            doc.parseText(text, file.endsWith(".sbss") ? new N(doc, SECTION, "sbss") : doc.root);
        }
        if (!any) {
            Engine.release(doc, true);
            return null;
        }
        doc.finish();
        return doc;
    }

    /** True when the text opens with its root element, <sbml>, after any prolog and comments. */
    private static boolean isMarkup(String s) {
        int i = 0;
        while (true) {
            while (i < s.length() && (Character.isWhitespace(s.charAt(i)) || s.charAt(i) == '\uFEFF'))
                i++;
            if (s.startsWith("<?", i) || s.startsWith("<!--", i)) {
                String close = s.startsWith("<?", i) ? "?>" : "-->";
                int j = s.indexOf(close, i);
                if (j < 0)
                    return false;
                i = j + close.length();
                continue;
            }
            return s.startsWith("<sbml", i);
        }
    }

    private void parseText(String s, N top) {
        N cur = top;
        int i = 0, n = s.length();
        StringBuilder text = new StringBuilder();
        while (i < n) {
            char c = s.charAt(i);
            if (c != '<') {
                int j = s.indexOf('<', i);
                if (j < 0) j = n;
                text.append(s, i, j);
                i = j;
                continue;
            }
            if (s.startsWith("<!--", i)) {
                int j = s.indexOf("-->", i + 4);
                i = j < 0 ? n : j + 3;
                continue;
            }
            if (s.startsWith("<?", i) || s.startsWith("<!", i)) {
                int j = s.indexOf('>', i);
                i = j < 0 ? n : j + 1;
                continue;
            }
            addText(cur, text);
            int end = tagEnd(s, i);
            String body = s.substring(i + 1, end);
            i = end + 1;
            if (body.startsWith("/")) {
                String name = body.substring(1).trim();
                for (N p = cur; p != null && p != top; p = p.parent) {
                    if (p.tag.equals(name)) {
                        cur = p.parent;
                        break;
                    }
                }
                continue;
            }
            boolean empty = body.endsWith("/");
            if (empty)
                body = body.substring(0, body.length() - 1);
            int k = 0;
            while (k < body.length() && !Character.isWhitespace(body.charAt(k))) k++;
            String name = body.substring(0, k);
            LinkedHashMap<String, String> attrs = attributes(body.substring(k));
            if (name.equals("style")) {
                String styleName = attrs.remove("name");
                if (styleName != null) {
                    StyleDef def = styleMap.get(styleName);
                    if (def == null) {
                        def = new StyleDef(this, styleName);
                        styles.add(def);
                        styleMap.put(styleName, def);
                    }
                    def.props.putAll(attrs);
                }
                if (!empty) {
                    int j = s.indexOf("</style>", i);
                    i = j < 0 ? n : j + 8;
                }
                continue;
            }
            N node;
            if (name.equals("br")) {
                node = new N(this, BREAK, name);
                empty = true;
            } else if (name.equals("span") || BLOCKS.contains(name)) {
                node = new N(this, SECTION, name);
                node.inline = name.equals("span");
            } else {
                node = new N(this, OBJECT, name.equals("img") ? "sbml:image" : name);
            }
            node.attrs.putAll(attrs);
            node.parent = cur;
            cur.kids.add(node);
            if (!empty) {
                if (node.kind == OBJECT) {
                    // An object's content is not part of the page: skip to its end tag.
                    int j = s.indexOf("</" + name, i);
                    i = j < 0 ? n : tagEnd(s, j) + 1;
                } else {
                    cur = node;
                }
            }
        }
        addText(cur, text);
    }

    private static int tagEnd(String s, int i) {
        char q = 0;
        for (int j = i + 1; j < s.length(); j++) {
            char c = s.charAt(j);
            if (q != 0) {
                if (c == q) q = 0;
            } else if (c == '"' || c == '\'') {
                q = c;
            } else if (c == '>') {
                return j;
            }
        }
        return s.length() - 1;
    }

    private static LinkedHashMap<String, String> attributes(String s) {
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        int i = 0, n = s.length();
        while (i < n) {
            while (i < n && Character.isWhitespace(s.charAt(i))) i++;
            int k = i;
            while (i < n && s.charAt(i) != '=' && !Character.isWhitespace(s.charAt(i))) i++;
            if (k == i) { i++; continue; }
            String key = s.substring(k, i);
            while (i < n && Character.isWhitespace(s.charAt(i))) i++;
            String value = "";
            if (i < n && s.charAt(i) == '=') {
                i++;
                while (i < n && Character.isWhitespace(s.charAt(i))) i++;
                if (i < n && (s.charAt(i) == '"' || s.charAt(i) == '\'')) {
                    char q = s.charAt(i);
                    int j = s.indexOf(q, i + 1);
                    if (j < 0) j = n;
                    value = unescape(s.substring(i + 1, j));
                    i = j + 1;
                } else {
                    k = i;
                    while (i < n && !Character.isWhitespace(s.charAt(i))) i++;
                    value = unescape(s.substring(k, i));
                }
            }
            map.put(key, value);
        }
        return map;
    }

    static String unescape(String s) {
        if (s.indexOf('&') < 0)
            return s;
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int j = c == '&' ? s.indexOf(';', i) : -1;
            if (j > i && j - i <= 10) {
                String e = s.substring(i + 1, j);
                String r = null;
                switch (e) {
                    case "lt": r = "<"; break;
                    case "gt": r = ">"; break;
                    case "amp": r = "&"; break;
                    case "quot": r = "\""; break;
                    case "apos": r = "'"; break;
                    case "nbsp": r = "\u00a0"; break;
                    default:
                        try {
                            if (e.startsWith("#x") || e.startsWith("#X"))
                                r = new String(Character.toChars(Integer.parseInt(e.substring(2), 16)));
                            else if (e.startsWith("#"))
                                r = new String(Character.toChars(Integer.parseInt(e.substring(1))));
                        } catch (IllegalArgumentException ex) {
                            r = null;
                        }
                }
                if (r != null) {
                    b.append(r);
                    i = j;
                    continue;
                }
            }
            b.append(c);
        }
        return b.toString();
    }

    private void addText(N parent, StringBuilder text) {
        if (text.length() == 0)
            return;
        String t = unescape(text.toString().replaceAll("[ \\t\\r\\n]+", " "));
        text.setLength(0);
        N node = new N(this, TEXT, "");
        node.text = t;
        node.parent = parent;
        parent.kids.add(node);
    }

    /** Drops white space between blocks, then numbers the location space. */
    private void finish() {
        trim(root);
        flat.setLength(0);
        number(root);
    }

    private static void trim(N n) {
        for (int i = n.kids.size() - 1; i >= 0; i--) {
            N k = n.kids.get(i);
            if (k.kind == TEXT && k.text.trim().isEmpty() && !n.inline) {
                N prev = i > 0 ? n.kids.get(i - 1) : null;
                N next = i + 1 < n.kids.size() ? n.kids.get(i + 1) : null;
                if (prev == null || next == null || !inlineItem(prev) || !inlineItem(next)) {
                    n.kids.remove(i);
                    Engine.unregister(k.h);
                }
            } else if (k.kind == SECTION) {
                trim(k);
            }
        }
    }

    private static boolean inlineItem(N n) {
        return n.kind == TEXT || (n.kind == SECTION && n.inline);
    }

    private void number(N n) {
        n.offset = flat.length();
        switch (n.kind) {
            case TEXT: flat.append(n.text); break;
            case OBJECT: flat.append('\uFFFC'); break;
            case BREAK: flat.append('\n'); break;
            default:
                for (N k : n.kids)
                    number(k);
                if (!n.inline)
                    flat.append('\n');
        }
        n.volume = flat.length() - n.offset;
    }

    // ------------------------------------------------------------------ queries

    /** Sections in document order (the node itself first). */
    static void sections(N n, List<N> out) {
        if (n.kind != SECTION)
            return;
        out.add(n);
        for (N k : n.kids)
            sections(k, out);
    }

    String text(long start, long length) {
        int a = (int)Math.max(0, Math.min(start, flat.length()));
        int b = (int)Math.max(a, Math.min(start + Math.max(length, 0), flat.length()));
        return flat.substring(a, b).replace("\uFFFC", "");
    }
}
