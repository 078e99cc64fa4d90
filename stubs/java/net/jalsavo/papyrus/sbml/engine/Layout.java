/*
 * Stand-in for the typesetter of the maker's native sbml engine: one plain layout rule (see
 * MARKUP.md). Blocks stack top to bottom in the content box; text breaks into lines with the
 * app's font metrics; objects sit in the flow or at their x/y; books fill pages top to bottom.
 * Also answers the page queries (boxes, text rects, hit tests, drawables).
 */
package net.jalsavo.papyrus.sbml.engine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.jalsavo.papyrus.sbml.Compiler;
import net.jalsavo.papyrus.sbml.Font;
import net.jalsavo.papyrus.sbml.FontFactory;
import net.jalsavo.papyrus.sbml.FontSpec;
import net.jalsavo.papyrus.sbml.ObjectNode;
import net.jalsavo.papyrus.sbml.PropMap;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Selection;
import net.jalsavo.papyrus.sbml.Size;
import net.jalsavo.papyrus.sbml.TextRect;
import net.jalsavo.papyrus.sbml.drawable.Drawable;
import net.jalsavo.papyrus.sbml.drawable.DrawableFactory;
import net.jalsavo.papyrus.sbml.engine.Doc.N;

final class Layout {

    static final class Frag {
        float x, y, w, h;
        String s;
        long loc;
        Font font;
        N node;
    }

    static final class Line {
        float x, y, w, h;
        N block;
        final List<Frag> frags = new ArrayList<>();

        String text() {
            StringBuilder b = new StringBuilder();
            for (Frag f : frags)
                b.append(f.s);
            return b.toString();
        }
    }

    static final class Obj {
        N node;
        float x, y, w, h;
        PropMap props;
    }

    static final class Box {
        final char type;
        float x, y, w, h;
        final N section;
        Line line;
        Obj obj;
        long h_;

        Box(char type, N section) {
            this.type = type;
            this.section = section;
        }
    }

    /** One laid-out page. */
    static final class PageData {
        Doc doc;
        N root, top;
        float[] layout;
        FontFactory ff;
        final List<Box> boxes = new ArrayList<>();
        final List<Line> lines = new ArrayList<>();
        final List<Obj> objects = new ArrayList<>();
        long start = -1, end;
        boolean hasContent;
        float fitW, fitH;

        void mark(long loc) {
            if (start < 0 || loc < start)
                start = loc;
        }
    }

    // ------------------------------------------------------------------ layout state

    private final Doc doc;
    private final N layoutRoot;
    private final FontFactory ff;
    private final Compiler compiler;
    private final Compiler.Delegate delegate;
    final float[] lay;
    final float dp;
    private final boolean paginate;
    private final float spacingScale;
    private final Map<N, Font> fonts = new HashMap<>();

    final List<PageData> pages = new ArrayList<>();
    private PageData cur;
    private float y;
    private int ghost;
    private final List<Box> open = new ArrayList<>();

    /** lay: width, height, marginTop, marginBottom, marginLeft, marginRight, statusBarHeight, edgeBottom. */
    Layout(Doc doc, N root, FontFactory ff, Compiler compiler, Compiler.Delegate delegate,
           float[] lay, float dp, boolean paginate, float spacingScale) {
        this.doc = doc;
        this.layoutRoot = root;
        this.ff = ff;
        this.compiler = compiler;
        this.delegate = delegate;
        this.lay = lay;
        this.dp = dp > 0 ? dp : 1;
        this.paginate = paginate;
        this.spacingScale = spacingScale > 0 ? spacingScale : 1;
    }

    private float contentTop() { return lay[2]; }
    private float contentBottom() { return lay[1] - lay[3]; }

    List<PageData> run() {
        cur = newPageData();
        y = contentTop();
        block(layoutRoot, lay[4], lay[0] - lay[4] - lay[5]);
        // Locations and page properties.
        long end = layoutRoot.offset + layoutRoot.volume;
        for (int i = 0; i < pages.size(); i++) {
            PageData p = pages.get(i);
            if (i == 0 || p.start < 0)
                p.start = i == 0 ? layoutRoot.offset : pages.get(i - 1).start;
        }
        for (int i = 0; i < pages.size(); i++)
            pages.get(i).end = i + 1 < pages.size() ? pages.get(i + 1).start : end;
        for (PageData p : pages) {
            p.top = topSection(p);
            float right = 0, bottom = 0;
            for (Line l : p.lines) { right = Math.max(right, l.x + l.w); bottom = Math.max(bottom, l.y + l.h); }
            for (Obj o : p.objects) { right = Math.max(right, o.x + o.w); bottom = Math.max(bottom, o.y + o.h); }
            for (Box b : p.boxes) bottom = Math.max(bottom, b.y + b.h);
            p.fitW = right + lay[5];
            p.fitH = bottom + lay[3];
            for (Box b : p.boxes) {
                b.h_ = Engine.register(b);
                doc.handles.add(b.h_);
            }
        }
        return pages;
    }

    private N topSection(PageData p) {
        if (layoutRoot != doc.root)
            return layoutRoot;
        N found = null;
        for (N k : layoutRoot.kids) {
            if (k.kind != Doc.SECTION)
                continue;
            if (found == null || k.offset <= p.start)
                found = k;
        }
        return found != null ? found : layoutRoot;
    }

    private PageData newPageData() {
        PageData p = new PageData();
        p.doc = doc;
        p.root = layoutRoot;
        p.layout = lay;
        p.ff = ff;
        pages.add(p);
        return p;
    }

    private void newPage() {
        for (Box b : open)
            b.h = Math.max(y, b.y) - b.y;
        cur = newPageData();
        y = contentTop();
        for (int i = 0; i < open.size(); i++) {
            Box old = open.get(i);
            Box b = new Box('s', old.section);
            b.x = old.x;
            b.y = y;
            b.w = old.w;
            cur.boxes.add(b);
            open.set(i, b);
        }
    }

    private boolean mustBreak(float height) {
        return paginate && ghost == 0 && cur.hasContent && y + height > contentBottom();
    }

    private void block(N sec, float x, float w) {
        boolean hidden = sec != layoutRoot && sec.hides();
        float savedY = y;
        if (hidden)
            ghost++;
        if (ghost == 0 && paginate && cur.hasContent && sec != layoutRoot
                && (yes(sec.prop("page-break-before")) || sec.parent == doc.root))
            newPage();
        float pad = len(sec.prop("padding"), "padding", sec, w, 0);
        float pt = sec.prop("padding-top") != null ? len(sec.prop("padding-top"), "padding-top", sec, w, 0) : pad;
        float pr = sec.prop("padding-right") != null ? len(sec.prop("padding-right"), "padding-right", sec, w, 0) : pad;
        float pb = sec.prop("padding-bottom") != null ? len(sec.prop("padding-bottom"), "padding-bottom", sec, w, 0) : pad;
        float pl = sec.prop("padding-left") != null ? len(sec.prop("padding-left"), "padding-left", sec, w, 0) : pad;
        Box box = null;
        if (ghost == 0) {
            box = new Box('s', sec);
            box.x = x;
            box.y = y;
            box.w = w;
            cur.boxes.add(box);
            open.add(box);
        }
        y += pt;
        float ix = x + pl, iw = Math.max(0, w - pl - pr);
        float top = y;
        PageData topPage = cur;
        List<N> run = new ArrayList<>();
        for (N k : sec.kids) {
            if (k.kind == Doc.TEXT || k.kind == Doc.BREAK || (k.kind == Doc.SECTION && k.inline)) {
                run.add(k);
                continue;
            }
            paragraph(run, sec, ix, iw);
            if (k.kind == Doc.SECTION)
                block(k, ix, iw);
            else
                object(k, sec, ix, iw, top, topPage);
        }
        paragraph(run, sec, ix, iw);
        y += pb;
        if (box != null) {
            Box last = open.remove(open.size() - 1);
            last.h = y - last.y;
        }
        if (hidden) {
            ghost--;
            y = savedY;
        }
    }

    // ------------------------------------------------------------------ text

    private static final class Tok {
        String s;
        long loc;
        N node;
        boolean brk;
    }

    private void flatten(List<N> items, List<Tok> out, List<N> objects) {
        for (N n : items) {
            if (n.kind == Doc.TEXT) {
                String t = n.text;
                int i = 0;
                while (i < t.length()) {
                    int j = i;
                    while (j < t.length() && t.charAt(j) == ' ') j++;
                    while (j < t.length() && t.charAt(j) != ' ') j++;
                    while (j < t.length() && t.charAt(j) == ' ') j++;
                    Tok k = new Tok();
                    k.s = t.substring(i, j);
                    k.loc = n.offset + i;
                    k.node = n.parent;
                    out.add(k);
                    i = j;
                }
            } else if (n.kind == Doc.BREAK) {
                Tok k = new Tok();
                k.brk = true;
                k.loc = n.offset;
                k.node = n.parent;
                out.add(k);
            } else if (n.kind == Doc.SECTION) {
                if (n.hides())
                    continue;
                List<N> kids = new ArrayList<>();
                for (N k : n.kids) {
                    if (k.kind == Doc.OBJECT)
                        objects.add(k);
                    else
                        kids.add(k);
                }
                flatten(kids, out, objects);
            }
        }
    }

    private void paragraph(List<N> run, N block, float x, float w) {
        if (run.isEmpty())
            return;
        List<Tok> toks = new ArrayList<>();
        List<N> objects = new ArrayList<>();
        flatten(run, toks, objects);
        run.clear();
        float lineSpacing = len(block.deep("line-spacing"), "line-spacing", block, w, 0) * spacingScale;
        List<Tok> line = new ArrayList<>();
        float lw = 0;
        boolean first = true;
        for (int t = 0; t < toks.size(); t++) {
            Tok k = toks.get(t);
            if (k.brk) {
                first = emit(line, block, x, w, lineSpacing, first);
                line.clear();
                lw = 0;
                continue;
            }
            if (line.isEmpty())
                strip(k);
            if (k.s.isEmpty())
                continue;
            Font f = font(k.node);
            float trimmed = f.measureText(k.s.replaceAll(" +$", ""));
            if (!line.isEmpty() && lw + trimmed > w) {
                first = emit(line, block, x, w, lineSpacing, first);
                line.clear();
                lw = 0;
                strip(k);
                trimmed = f.measureText(k.s.replaceAll(" +$", ""));
            }
            if (line.isEmpty() && trimmed > w && k.s.length() > 1) {
                // A word wider than the line: break it where it stops fitting.
                int n = 1;
                while (n < k.s.length() && f.measureText(k.s.substring(0, n + 1)) <= w) n++;
                Tok rest = new Tok();
                rest.s = k.s.substring(n);
                rest.loc = k.loc + n;
                rest.node = k.node;
                k.s = k.s.substring(0, n);
                toks.add(t + 1, rest);
            }
            line.add(k);
            lw += f.measureText(k.s);
        }
        if (!line.isEmpty())
            first = emit(line, block, x, w, lineSpacing, first);
        for (N o : objects)
            object(o, block, x, w, y, cur);
        if (!first)
            y += len(block.deep("paragraph-spacing"), "paragraph-spacing", block, w, 0) * spacingScale;
    }

    private static void strip(Tok k) {
        int i = 0;
        while (i < k.s.length() && k.s.charAt(i) == ' ') i++;
        k.s = k.s.substring(i);
        k.loc += i;
    }

    /** Places one line; returns false (no longer the first line). */
    private boolean emit(List<Tok> toks, N block, float x, float w, float lineSpacing, boolean first) {
        Line line = new Line();
        line.block = block;
        float asc = 0, height = 0;
        Frag frag = null;
        float fx = 0;
        for (Tok k : toks) {
            Font f = font(k.node);
            if (frag != null && frag.node == k.node && frag.loc + frag.s.length() == k.loc) {
                frag.s += k.s;
            } else {
                if (frag != null) {
                    frag.w = frag.font.measureText(frag.s);
                    fx += frag.w;
                }
                frag = new Frag();
                frag.s = k.s;
                frag.loc = k.loc;
                frag.font = f;
                frag.node = k.node;
                frag.x = fx;
                line.frags.add(frag);
            }
            asc = Math.max(asc, f.ascent());
            height = Math.max(height, f.lineHeight());
        }
        if (frag != null) {
            frag.w = frag.font.measureText(frag.s);
            fx += frag.w;
        }
        if (line.frags.isEmpty()) {
            Font f = font(block);
            height = f.lineHeight();
        }
        float used = fx;
        if (frag != null) {
            String trimmed = frag.s.replaceAll(" +$", "");
            used = frag.x + frag.font.measureText(trimmed);
        }
        String align = block.deep("text-align");
        float shift = "center".equals(align) ? (w - used) / 2 : "right".equals(align) ? w - used : 0;
        if (!first)
            y += lineSpacing;
        if (mustBreak(height))
            newPage();
        line.x = x + Math.max(0, shift);
        line.y = y;
        line.w = used;
        line.h = height;
        for (Frag f : line.frags) {
            f.x += line.x;
            f.y = y + (asc - f.font.ascent());
            f.h = f.font.lineHeight();
        }
        y += height;
        if (ghost == 0) {
            cur.lines.add(line);
            Box b = new Box('t', block);
            b.x = line.x;
            b.y = line.y;
            b.w = line.w;
            b.h = line.h;
            b.line = line;
            cur.boxes.add(b);
            cur.hasContent = true;
            if (!line.frags.isEmpty())
                cur.mark(line.frags.get(0).loc);
        }
        return false;
    }

    // ------------------------------------------------------------------ objects

    static PropMap props(N o) {
        PropMap props = new PropMap();
        String names = o.attrs.get("style");
        if (names != null) {
            for (String name : names.trim().split("\\s+")) {
                Doc.StyleDef s = o.doc.styleMap.get(name);
                if (s != null)
                    for (Map.Entry<String, String> e : s.props.entrySet())
                        props.put(e.getKey(), e.getValue());
            }
        }
        for (Map.Entry<String, String> e : o.attrs.entrySet())
            props.put(e.getKey(), e.getValue());
        return props;
    }

    private void object(N o, N block, float bx, float bw, float top, PageData topPage) {
        PropMap props = props(o);
        String ws = o.prop("width"), hs = o.prop("height");
        float bh = Math.max(0, contentBottom() - top);
        float w = ws != null ? len(ws, "width", o, bw, bh) : 0;
        float h = hs != null ? len(hs, "height", o, bw, bh) : 0;
        if (ws == null || hs == null) {
            Size size = measure(o, props, new Rect(bx, top, bw, bh));
            if (o.tag.equals("sbml:image") && size.width > 0 && size.height > 0) {
                if (ws != null)
                    h = size.height * w / size.width;
                else if (hs != null)
                    w = size.width * h / size.height;
                else {
                    w = size.width;
                    h = size.height;
                }
            } else {
                if (ws == null) w = size.width;
                if (hs == null) h = size.height;
            }
            if (w <= 0 && ws == null)
                w = bw;
        }
        Obj ob = new Obj();
        ob.node = o;
        ob.props = props;
        ob.w = w;
        ob.h = h;
        PageData page;
        if (o.prop("x") != null || o.prop("y") != null) {
            ob.x = bx + len(o.prop("x"), "x", o, bw, bh);
            ob.y = top + len(o.prop("y"), "y", o, bw, bh);
            page = topPage;
        } else {
            String align = block.deep("text-align");
            ob.x = bx + ("center".equals(align) ? (bw - w) / 2 : "right".equals(align) ? bw - w : 0);
            if (mustBreak(h))
                newPage();
            ob.y = y;
            y += h;
            page = cur;
            if (ghost == 0)
                page.hasContent = true;
        }
        page.objects.add(ob);
        if (ghost == 0) {
            Box b = new Box('o', block);
            b.x = ob.x;
            b.y = ob.y;
            b.w = ob.w;
            b.h = ob.h;
            b.obj = ob;
            page.boxes.add(b);
            page.mark(o.offset);
        }
    }

    /** The app's size for an object (Compiler.Delegate.getObjectSize), or 0 x 0. */
    private Size measure(N o, PropMap props, Rect bounds) {
        if (delegate == null)
            return new Size(0, 0);
        long resolver = Engine.register(new Resolver(this, bounds));
        try {
            Size size = delegate.getObjectSize(compiler, bounds, Engine.lengthResolver(resolver),
                    new ObjectNode(o.h), o.tag, props);
            return size != null ? size : new Size(0, 0);
        } catch (RuntimeException e) {
            Engine.log(delegate, "object size of " + o.tag + ": " + e);
            return new Size(0, 0);
        } finally {
            Engine.unregister(resolver);
        }
    }

    /** Context of a LengthResolver handed to the app while the compiler measures an object. */
    static final class Resolver {
        final Layout layout;
        final Rect bounds;

        Resolver(Layout layout, Rect bounds) {
            this.layout = layout;
            this.bounds = bounds;
        }
    }

    // ------------------------------------------------------------------ values

    private static final Pattern NUMBER = Pattern.compile("\\s*(-?[0-9]*\\.?[0-9]+)\\s*([a-z%]*)\\s*");

    private static boolean vertical(String prop) {
        return prop.equals("height") || prop.equals("y") || prop.equals("top") || prop.equals("bottom")
                || prop.endsWith("-top") || prop.endsWith("-bottom") || prop.endsWith("-height");
    }

    /** A length in pixels; bw/bh are the box that % refers to. */
    float len(String value, String prop, N node, float bw, float bh) {
        if (value == null)
            return 0;
        Matcher m = NUMBER.matcher(value);
        if (!m.matches())
            return 0;
        float v = Float.parseFloat(m.group(1));
        return v * unit(m.group(2), prop != null ? prop : "", node, bw, bh);
    }

    float unit(String u, String prop, N node, float bw, float bh) {
        switch (u) {
            case "": case "px": return 1;
            case "dp": case "pt": return dp;
            case "em": return node != null ? font(node.kind == Doc.SECTION || node.kind == Doc.OBJECT ? node : node.parent).lineHeight() : 0;
            case "%": return (vertical(prop) ? bh : bw) / 100f;
            case "pw": return lay[0];
            case "ph": return lay[1];
            case "cw": return lay[0] - lay[4] - lay[5];
            case "ch": return lay[1] - lay[2] - lay[3];
            case "mt": return lay[2];
            case "mb": return lay[3];
            case "ml": return lay[4];
            case "mr": return lay[5];
            case "sbh": return lay[6];
            case "eb": return lay[7];
            default: return 1;
        }
    }

    static boolean yes(String v) {
        return v != null && (v.equals("yes") || v.equals("true") || v.equals("always"));
    }

    static int color(String v) {
        if (v == null)
            return 0;
        v = v.trim();
        if (!v.startsWith("#"))
            return 0;
        String h = v.substring(1);
        try {
            if (h.length() == 3) {
                h = "" + h.charAt(0) + h.charAt(0) + h.charAt(1) + h.charAt(1) + h.charAt(2) + h.charAt(2);
            }
            if (h.length() == 6)
                return 0xff000000 | Integer.parseInt(h, 16);
            if (h.length() == 8)
                return (int)Long.parseLong(h, 16);
        } catch (NumberFormatException e) {
            return 0;
        }
        return 0;
    }

    static FontSpec fontSpec(N node, PropMap props) {
        String family = props != null ? props.get("font-family", null) : null;
        if (family == null && node != null) family = node.deep("font-family");
        String sizeValue = props != null ? props.get("font-size", null) : null;
        float size = sizeValue == null ? relSize(node)
                : atof(sizeValue) * (sizeValue.trim().endsWith("em") ? relSize(node != null ? node.parent : null) : 1);
        String weight = props != null ? props.get("font-weight", null) : null;
        if (weight == null && node != null) weight = node.deep("font-weight");
        String style = props != null ? props.get("font-style", null) : null;
        if (style == null && node != null) style = node.deep("font-style");
        String noScale = props != null ? props.get("font-no-scale", null) : null;
        if (noScale == null && node != null) noScale = node.deep("font-no-scale");
        int w = 400;
        if ("bold".equals(weight)) w = 700;
        else if (weight != null && weight.matches("[0-9]+")) w = Integer.parseInt(weight);
        return new FontSpec(family, size, w, "italic".equals(style) ? 1 : 0, "yes".equals(noScale));
    }

    private static float relSize(N node) {
        for (N n = node; n != null; n = n.parent) {
            String v = n.prop("font-size");
            if (v != null)
                return atof(v) * (v.trim().endsWith("em") ? relSize(n.parent) : 1);
        }
        return 1;
    }

    static float atof(String v) {
        Matcher m = NUMBER.matcher(v);
        return m.matches() ? Float.parseFloat(m.group(1)) : 0;
    }

    Font font(N node) {
        Font f = fonts.get(node);
        if (f == null) {
            FontSpec s = fontSpec(node, null);
            f = ff.createFont(s.family, s.size, s.weight, s.style, s.noScale);
            fonts.put(node, f);
        }
        return f;
    }

    // ------------------------------------------------------------------ page queries

    static List<TextRect> textRects(PageData p, long pos, long length) {
        List<TextRect> out = new ArrayList<>();
        long endPos = pos + Math.max(length, 0);
        for (Line l : p.lines) {
            for (Frag f : l.frags) {
                long a = Math.max(pos, f.loc), b = Math.min(endPos, f.loc + f.s.length());
                if (a >= b)
                    continue;
                float x1 = f.x + f.font.measureText(f.s.substring(0, (int)(a - f.loc)));
                // A line's trailing space ends at the line's edge.
                float x2 = Math.max(x1, Math.min(l.x + l.w, f.x + f.font.measureText(f.s.substring(0, (int)(b - f.loc)))));
                out.add(new TextRect(x1, l.y, x2 - x1, l.h, a, b - a, false));
            }
        }
        for (Obj o : p.objects) {
            if (o.node.offset >= pos && o.node.offset < endPos)
                out.add(new TextRect(o.x, o.y, o.w, o.h, o.node.offset, 1, false));
        }
        return out;
    }

    static TextRect[] wordRects(PageData p, long pos) {
        for (Line l : p.lines) {
            for (Frag f : l.frags) {
                if (pos < f.loc || pos >= f.loc + f.s.length())
                    continue;
                int i = (int)(pos - f.loc), a = i, b = i + 1;
                if (Character.isLetterOrDigit(f.s.charAt(i))) {
                    while (a > 0 && Character.isLetterOrDigit(f.s.charAt(a - 1))) a--;
                    while (b < f.s.length() && Character.isLetterOrDigit(f.s.charAt(b))) b++;
                }
                List<TextRect> r = textRects(p, f.loc + a, b - a);
                return r.toArray(new TextRect[0]);
            }
        }
        return null;
    }

    static long locationAt(PageData p, float x, float y, float tol) {
        for (Line l : p.lines) {
            if (y < l.y - tol || y > l.y + l.h + tol)
                continue;
            for (Frag f : l.frags) {
                if (x < f.x - tol || x > f.x + f.w + tol)
                    continue;
                for (int i = 0; i < f.s.length(); i++) {
                    if (f.x + f.font.measureText(f.s.substring(0, i + 1)) >= x)
                        return f.loc + i;
                }
                return f.loc + f.s.length() - 1;
            }
        }
        for (Obj o : p.objects) {
            if (x >= o.x - tol && x <= o.x + o.w + tol && y >= o.y - tol && y <= o.y + o.h + tol)
                return o.node.offset;
        }
        return -1;
    }

    /** The deepest node of the page's tree holding the location. */
    static N nodeAt(N n, long loc) {
        if (loc < n.offset || loc >= n.offset + Math.max(1, n.volume))
            return null;
        for (N k : n.kids) {
            N found = nodeAt(k, loc);
            if (found != null)
                return found;
        }
        return n;
    }

    /** Sections of the page's boxes, in document order, each once. */
    static List<N> sections(PageData p) {
        List<N> out = new ArrayList<>();
        Set<N> seen = new HashSet<>();
        for (Box b : p.boxes) {
            if (b.type == 's' && seen.add(b.section))
                out.add(b.section);
        }
        return out;
    }

    static N sectionForProperty(PageData p, String name, int option) {
        List<N> list = sections(p);
        if (option == 1)
            java.util.Collections.reverse(list);
        for (N n : list) {
            if (n.prop(name) != null)
                return n;
        }
        return null;
    }

    private static boolean hidden(N n, Set<String> ids) {
        if (ids == null || ids.isEmpty())
            return false;
        for (; n != null; n = n.parent) {
            String id = n.prop("id");
            if (id != null && ids.contains(id))
                return true;
        }
        return false;
    }

    /** The page's display list, made through the factory. */
    static List<Drawable> drawables(PageData p, DrawableFactory df, Rect clip, Selection[] sels, String[] hiddenIds) {
        Set<String> ids = hiddenIds != null ? new HashSet<>(java.util.Arrays.asList(hiddenIds)) : null;
        List<Drawable> out = new ArrayList<>();
        for (Box b : p.boxes) {
            // The top section's background is the page's (PageBackgroundContext).
            if (b.type != 's' || b.section == p.top || b.section == p.root || hidden(b.section, ids))
                continue;
            int bg = color(b.section.prop("background-color"));
            if (bg != 0 && visible(clip, b.x, b.y, b.w, b.h))
                out.add(df.createRectDrawable(b.x, b.y, b.w, b.h, bg, null));
            // A block's highlight (set on its style while the app runs) lies behind its text.
            int hl = color(b.section.prop("highlight-color"));
            for (TextRect r : hl != 0 ? textRects(p, b.section.offset, b.section.volume) : new ArrayList<TextRect>()) {
                if (visible(clip, r.x, r.y, r.width, r.height))
                    out.add(df.createRectDrawable(r.x, r.y, r.width, r.height, hl, null));
            }
        }
        if (sels != null) {
            for (Selection s : sels) {
                if (s == null || s.highlightColor == 0)
                    continue;
                for (TextRect r : textRects(p, s.offset, s.length)) {
                    if (visible(clip, r.x, r.y, r.width, r.height))
                        out.add(df.createRectDrawable(r.x, r.y, r.width, r.height, s.highlightColor, null));
                }
            }
        }
        for (Obj o : p.objects) {
            if (o.node.tag.equals("sbml:image") && !hidden(o.node.parent, ids) && !hiddenByDisplay(o.node)
                    && visible(clip, o.x, o.y, o.w, o.h)) {
                out.add(df.createImageDrawable(o.x, o.y, o.w, o.h, o.props.get("filename"),
                        "pattern".equals(o.props.get("method")) ? "pattern" : "stretch", 0));
            }
        }
        for (Line l : p.lines) {
            if (hidden(l.block, ids))
                continue;
            for (Frag f : l.frags) {
                String s = f.s.replaceAll(" +$", "");
                if (s.isEmpty() || !visible(clip, f.x, f.y, f.w, f.h))
                    continue;
                // Styles may change after the layout: the colour is read when drawing.
                int color = color(f.node.deep("color"));
                if (sels != null) {
                    for (Selection sel : sels) {
                        if (sel != null && sel.textColor != 0 && sel.offset <= f.loc && sel.offset + sel.length >= f.loc + s.length())
                            color = sel.textColor;
                    }
                }
                out.add(df.createTextDrawable(f.x, f.y, f.w, f.h, s, f.font, 0, color, null));
            }
        }
        return out;
    }

    private static boolean hiddenByDisplay(N n) {
        for (N k = n.parent; k != null; k = k.parent)
            if (k.hides())
                return true;
        return false;
    }

    private static boolean visible(Rect clip, float x, float y, float w, float h) {
        return clip == null || (x < clip.x + clip.width && clip.x < x + w && y < clip.y + clip.height && clip.y < y + h)
                || (w == 0 || h == 0) && x >= clip.x && y >= clip.y && x <= clip.x + clip.width && y <= clip.y + clip.height;
    }
}
