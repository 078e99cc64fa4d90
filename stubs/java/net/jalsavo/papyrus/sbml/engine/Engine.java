/*
 * Stand-in for the maker's native sbml engine (libsbml): the Java side of stubs/native/sbml.c.
 * Each JNI entry point of net.jalsavo.papyrus.sbml and bon.BonParser lands in the static method
 * <Class>_<nativeMethod> here (instance methods get their receiver first). Handles are keys of
 * one table: the same node always has the same handle, and every dispose is safe to repeat.
 * Reads only the plain markup of stubs/native/MARKUP.md.
 */
package net.jalsavo.papyrus.sbml.engine;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.jalsavo.papyrus.bon.BonValue;
import net.jalsavo.papyrus.sbml.Book;
import net.jalsavo.papyrus.sbml.BookCompileParams;
import net.jalsavo.papyrus.sbml.Compiler;
import net.jalsavo.papyrus.sbml.FontFactory;
import net.jalsavo.papyrus.sbml.FontSpec;
import net.jalsavo.papyrus.sbml.ImageSpec;
import net.jalsavo.papyrus.sbml.LengthResolver;
import net.jalsavo.papyrus.sbml.Logger;
import net.jalsavo.papyrus.sbml.Node;
import net.jalsavo.papyrus.sbml.ObjectNode;
import net.jalsavo.papyrus.sbml.Page;
import net.jalsavo.papyrus.sbml.PageBackgroundContext;
import net.jalsavo.papyrus.sbml.PageCompileParams;
import net.jalsavo.papyrus.sbml.Parser;
import net.jalsavo.papyrus.sbml.PropMap;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.ScreenSpec;
import net.jalsavo.papyrus.sbml.Selection;
import net.jalsavo.papyrus.sbml.Style;
import net.jalsavo.papyrus.sbml.TextRect;
import net.jalsavo.papyrus.sbml.drawable.Drawable;
import net.jalsavo.papyrus.sbml.drawable.DrawableFactory;
import net.jalsavo.papyrus.sbml.engine.Doc.N;
import net.jalsavo.papyrus.sbml.engine.Layout.PageData;

public final class Engine {

    private Engine() {
    }

    // ------------------------------------------------------------------ handles

    private static final Map<Long, java.lang.Object> sTable = new HashMap<>();
    private static long sNext = 1;

    static synchronized long register(java.lang.Object o) {
        long h = sNext++;
        sTable.put(h, o);
        return h;
    }

    static synchronized void unregister(long h) {
        sTable.remove(h);
    }

    private static synchronized <T> T get(long h, Class<T> c) {
        java.lang.Object o = sTable.get(h);
        return c.isInstance(o) ? c.cast(o) : null;
    }

    /** Drops one owner of the document; its handles go when the last owner does. */
    static void release(Doc doc, boolean force) {
        synchronized (Engine.class) {
            doc.refs--;
            if (force || doc.refs <= 0) {
                for (long h : doc.handles)
                    sTable.remove(h);
            }
        }
    }

    private static final class BookData {
        Doc doc;
        List<PageData> pages;
        Book.Layout layout;
        FontFactory ff;
    }

    private static final class PageRef {
        final PageData page;

        PageRef(PageData page) {
            this.page = page;
            synchronized (Engine.class) {
                page.doc.refs++;
            }
        }
    }

    private static PageData page(long h) {
        PageRef r = get(h, PageRef.class);
        return r != null ? r.page : null;
    }

    private static N node(long h) {
        return get(h, N.class);
    }

    // ------------------------------------------------------------------ reflection (non-public members)

    private static java.lang.Object field(java.lang.Object o, Class<?> c, String name) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    private static <T> T make(Class<T> c, Class<?>[] types, java.lang.Object... args) {
        try {
            Constructor<T> k = c.getDeclaredConstructor(types);
            k.setAccessible(true);
            return k.newInstance(args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static LengthResolver lengthResolver(long h) {
        return make(LengthResolver.class, new Class<?>[]{long.class}, h);
    }

    private static Style style(long h) {
        return make(Style.class, new Class<?>[]{long.class}, h);
    }

    private static N nodeOf(Node node) {
        java.lang.Object h = node != null ? field(node, Node.class, "mNativeNode") : null;
        return h instanceof Long ? node((Long)h) : null;
    }

    static void log(java.lang.Object delegate, String message) {
        // PapyrusCompiler reads the arguments as (sender, message, type).
        try {
            if (delegate instanceof Logger.Delegate)
                ((Logger.Delegate)delegate).writeLogMessage(null, message, "WARNING");
        } catch (RuntimeException e) {
            // a log that cannot be written is dropped
        }
    }

    private static Map<String, String> map(PropMap props) {
        Map<String, String> m = new HashMap<>();
        if (props != null) {
            for (Iterator<String> i = props.keyIterator(); i.hasNext(); ) {
                String k = i.next();
                m.put(k, props.get(k));
            }
        }
        return m;
    }

    // ------------------------------------------------------------------ bon.BonParser

    public static BonValue BonParser_nativeParseValue(String text) {
        java.lang.Object v = Bon.parse(text);
        return v != null ? Bon.toBon(v) : null;
    }

    // ------------------------------------------------------------------ ImageRegistry

    public static long ImageRegistry_nativeCreateImageRegistry(java.lang.Object self, String[] names) {
        Images images = new Images();
        if (names != null)
            images.files.addAll(Arrays.asList(names));
        return register(images);
    }

    public static void ImageRegistry_nativeDisposeImageRegistry(java.lang.Object self, long h) {
        unregister(h);
    }

    public static void ImageRegistry_nativeAddFileName(java.lang.Object self, long h, String path) {
        Images images = get(h, Images.class);
        if (images != null && path != null) {
            synchronized (images.files) {
                images.files.add(path);
            }
        }
    }

    public static ImageSpec ImageRegistry_nativeSelectImage(java.lang.Object self, long h, String base, char[] labels) {
        Images images = get(h, Images.class);
        return images != null ? images.select(base, labels) : null;
    }

    // ------------------------------------------------------------------ BookCompileParams

    private static String readText(String path) {
        if (path == null)
            return null;
        try {
            File file = new File(path);
            if (file.isFile())
                return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            // Embedded books live in the app's assets.
            Class<?> assets = Class.forName("net.jalsavo.papyrus.basekit.BKAssetManager", true, Engine.class.getClassLoader());
            return (String)assets.getMethod("getStringWithContentsOfFile", String.class).invoke(null, path);
        } catch (Exception | LinkageError e) {
            return null;
        }
    }

    public static BookCompileParams BookCompileParams_nativeLoad(String bonPath, ArrayList<String> layoutNames, ScreenSpec spec) {
        java.lang.Object info = Bon.parse(readText(bonPath));
        if (!(info instanceof Map) || spec == null)
            return null;
        java.lang.Object layouts = ((Map<?, ?>)info).get("layouts");
        if (!(layouts instanceof Map) || layoutNames == null)
            return null;
        java.lang.Object chosen = null;
        for (String name : layoutNames) {
            chosen = ((Map<?, ?>)layouts).get(name);
            if (chosen != null)
                break;
        }
        if (chosen == null)
            return null;
        float dp = spec.dpFactor > 0 ? spec.dpFactor : spec.density > 0 ? spec.density / 160f : 1f;
        Book.Layout layout = new Book.Layout();
        layout.pageWidth = spec.width;
        layout.pageHeight = spec.height;
        layout.statusBarHeight = spec.statusBarHeight;
        layout.edgeBottom = spec.edgeBottom;
        layout.pageMarginTop = layout.pageMarginBottom = 24 * dp;
        layout.pageMarginLeft = layout.pageMarginRight = 20 * dp;
        PropMap props = new PropMap();
        if (chosen instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>)chosen).entrySet()) {
                if (!(e.getValue() instanceof String))
                    continue;
                String key = (String)e.getKey(), value = (String)e.getValue();
                float v = Layout.atof(value) * dp;
                switch (key) {
                    case "page-direction":
                        layout.pageDirection = value.startsWith("r") ? Book.PAGE_DIRECTION_R2L : Book.PAGE_DIRECTION_L2R;
                        break;
                    case "two-sided": layout.isTwoSided = Layout.yes(value); break;
                    case "page-margin-top": layout.pageMarginTop = v; break;
                    case "page-margin-bottom": layout.pageMarginBottom = v; break;
                    case "page-margin-left": layout.pageMarginLeft = v; break;
                    case "page-margin-right": layout.pageMarginRight = v; break;
                    case "page-gutter-left": layout.pageGutterLeft = v; break;
                    case "page-gutter-right": layout.pageGutterRight = v; break;
                    default: props.put(key, value);
                }
            }
        }
        ArrayList<String> files = new ArrayList<>();
        java.lang.Object list = ((Map<?, ?>)info).get("files");
        if (list instanceof List) {
            for (java.lang.Object o : (List<?>)list)
                if (o instanceof String)
                    files.add((String)o);
        }
        return make(BookCompileParams.class, new Class<?>[]{ArrayList.class, Book.Layout.class, PropMap.class, float.class},
                files, layout, props, spec.density);
    }

    // ------------------------------------------------------------------ Compiler, Parser

    private static float dpOf(float density) {
        return density > 0 ? density / 160f : 1f;
    }

    public static long Compiler_nativeCompileBook(java.lang.Object self, float version, Compiler.Delegate delegate,
                                                  FontFactory ff, PropMap env, BookCompileParams params) {
        if (params == null || params.files == null || params.layout == null || ff == null)
            return 0;
        Doc doc = Doc.parse(delegate, params.files, map(params.props));
        if (doc == null)
            return 0;
        Book.Layout l = params.layout;
        float[] lay = {l.pageWidth, l.pageHeight, l.pageMarginTop, l.pageMarginBottom,
                l.pageMarginLeft + l.pageGutterLeft, l.pageMarginRight + l.pageGutterRight, l.statusBarHeight, l.edgeBottom};
        BookData book = new BookData();
        book.doc = doc;
        book.layout = l;
        book.ff = ff;
        book.pages = new Layout(doc, doc.root, ff, (Compiler)self, delegate, lay, dpOf(params.density), true,
                params.spacingScale).run();
        synchronized (Engine.class) {
            doc.refs++;
        }
        return register(book);
    }

    private static float[] layoutOf(Page.Layout l) {
        return new float[]{l.width, l.height, l.marginTop, l.marginBottom, l.marginLeft, l.marginRight,
                l.statusBarHeight, l.edgeBottom};
    }

    public static long Compiler_nativeCompilePage(java.lang.Object self, float version, Compiler.Delegate delegate,
                                                  FontFactory ff, PropMap env, PageCompileParams params) {
        if (params == null || params.files == null || params.layout == null || ff == null)
            return 0;
        Doc doc = Doc.parse(delegate, params.files, map(params.props));
        if (doc == null)
            return 0;
        List<PageData> pages = new Layout(doc, doc.root, ff, (Compiler)self, delegate, layoutOf(params.layout),
                dpOf(params.density), false, 1).run();
        return register(new PageRef(pages.get(0)));
    }

    public static long Compiler_nativeCompileSection(java.lang.Object self, float version, Compiler.Delegate delegate,
                                                     FontFactory ff, long section, Page.Layout layout) {
        N sec = node(section);
        if (sec == null || sec.kind != Doc.SECTION || layout == null || ff == null)
            return 0;
        float dp;
        try {
            dp = android.content.res.Resources.getSystem().getDisplayMetrics().density;
        } catch (RuntimeException | LinkageError e) {
            dp = 1; // no Android runtime
        }
        List<PageData> pages = new Layout(sec.doc, sec, ff, (Compiler)self, delegate, layoutOf(layout), dp, false, 1).run();
        return register(new PageRef(pages.get(0)));
    }

    public static long Parser_nativeParseFiles(java.lang.Object self, float version, Parser.Delegate delegate,
                                               PropMap fileProps, PropMap env, String[] files) {
        if (files == null)
            return 0;
        Doc doc = Doc.parse(delegate, Arrays.asList(files), map(fileProps));
        if (doc == null)
            return 0;
        synchronized (Engine.class) {
            doc.refs++; // a parsed document lives as long as the process
        }
        return doc.root.h;
    }

    // ------------------------------------------------------------------ Book

    public static void Book_nativeDisposeBook(java.lang.Object self, long h) {
        BookData b = get(h, BookData.class);
        if (b != null) {
            unregister(h);
            release(b.doc, false);
        }
    }

    public static long Book_nativeGetDocument(java.lang.Object self, long h) {
        BookData b = get(h, BookData.class);
        return b != null ? b.doc.root.h : 0;
    }

    private static long[] flagged(long h, String key) {
        BookData b = get(h, BookData.class);
        if (b == null)
            return new long[0];
        List<N> all = new ArrayList<>();
        Doc.sections(b.doc.root, all);
        List<Long> out = new ArrayList<>();
        for (N n : all) {
            String v = n.prop(key);
            if (v != null && !v.equals("no"))
                out.add(n.h);
        }
        long[] a = new long[out.size()];
        for (int i = 0; i < a.length; i++)
            a[i] = out.get(i);
        return a;
    }

    public static long[] Book_nativeGetTocSections(java.lang.Object self, long h) { return flagged(h, "toc"); }
    public static long[] Book_nativeGetEpisodeSections(java.lang.Object self, long h) { return flagged(h, "episode"); }
    public static long[] Book_nativeGetReadingTrackSections(java.lang.Object self, long h) { return flagged(h, "reading-track"); }
    public static long[] Book_nativeGetAudioTrackSections(java.lang.Object self, long h) { return flagged(h, "audio-track"); }
    public static long[] Book_nativeGetExamSections(java.lang.Object self, long h) { return flagged(h, "exam"); }

    public static Book.Layout Book_nativeGetLayout(java.lang.Object self, long h) {
        BookData b = get(h, BookData.class);
        return b != null ? b.layout : null;
    }

    public static int Book_nativeGetPageCount(java.lang.Object self, long h) {
        BookData b = get(h, BookData.class);
        return b != null ? b.pages.size() : 0;
    }

    private static PageData bookPage(long h, int i) {
        BookData b = get(h, BookData.class);
        return b != null && i >= 0 && i < b.pages.size() ? b.pages.get(i) : null;
    }

    public static long Book_nativeGetPageAt(java.lang.Object self, long h, int i) {
        PageData p = bookPage(h, i);
        return p != null ? register(new PageRef(p)) : 0;
    }

    private static PageBackgroundContext background(PageData p) {
        if (p == null)
            return null;
        int color = Layout.color(p.top.prop("background-color"));
        String image = p.top.prop("background-image");
        if (color == 0 && image == null)
            return null;
        return new PageBackgroundContext(color, image, "stretch".equals(p.top.prop("background-mode")) ? "stretch" : "pattern");
    }

    public static PageBackgroundContext Book_nativeGetPageBackgroundContext(java.lang.Object self, long h, int i) {
        return background(bookPage(h, i));
    }

    public static Drawable[] Book_nativeGetPageDrawables(java.lang.Object self, long h, int i, boolean drawBackground,
                                                         String marker, int titleColor, int markerColor,
                                                         Selection[] highlights, String[] hidden) {
        PageData p = bookPage(h, i);
        if (p == null)
            return new Drawable[0];
        DrawableFactory df = (DrawableFactory)field(self, Book.class, "mDrawableFactory");
        if (df == null)
            df = new DrawableFactory();
        List<Drawable> out = new ArrayList<>();
        float w = p.layout[0], ht = p.layout[1];
        PageBackgroundContext bg = drawBackground ? background(p) : null;
        if (bg != null && bg.color != 0)
            out.add(df.createRectDrawable(0, 0, w, ht, bg.color, null));
        if (bg != null && bg.imageName != null)
            out.add(df.createImageDrawable(0, 0, w, ht, bg.imageName, bg.imageType, 0));
        out.addAll(Layout.drawables(p, df, null, highlights, hidden));
        if (marker != null && !marker.isEmpty()) {
            net.jalsavo.papyrus.sbml.Font font = p.ff.createFont(null, 0.8f, 400, 0, false);
            float mw = font.measureText(marker);
            float my = ht - p.layout[3] + Math.max(0, (p.layout[3] - font.lineHeight()) / 2);
            out.add(df.createTextDrawable((w - mw) / 2, my, mw, font.lineHeight(), marker, font, 0, markerColor, null));
            N titled = Layout.sectionForProperty(p, "title", Page.PROPGET_ORDER_FIRST);
            String title = titled != null ? titled.prop("title") : null;
            if (title != null && !title.isEmpty()) {
                float tw = font.measureText(title);
                float ty = Math.max(0, (p.layout[2] - font.lineHeight()) / 2);
                out.add(df.createTextDrawable((w - tw) / 2, ty, tw, font.lineHeight(), title, font, 0, titleColor, null));
            }
        }
        return out.toArray(new Drawable[0]);
    }

    public static long Book_nativeSearchText(java.lang.Object self, long h, String pattern, long from) {
        BookData b = get(h, BookData.class);
        if (b == null || pattern == null || pattern.isEmpty())
            return -1;
        String text = b.doc.flat.toString().toLowerCase();
        return text.indexOf(pattern.toLowerCase(), (int)Math.max(0, Math.min(from, text.length())));
    }

    public static long Book_nativeConvertPageIndexToOffset(java.lang.Object self, long h, int i) {
        PageData p = bookPage(h, i);
        return p != null ? p.start : -1;
    }

    public static int Book_nativeConvertOffsetToPageIndex(java.lang.Object self, long h, long offset) {
        BookData b = get(h, BookData.class);
        if (b == null || offset < 0 || b.pages.isEmpty())
            return -1;
        int index = 0;
        for (int i = 0; i < b.pages.size(); i++) {
            if (b.pages.get(i).start <= offset)
                index = i;
        }
        return index;
    }

    // ------------------------------------------------------------------ Page

    public static boolean Page_nativeContainsLocation(java.lang.Object self, long h, long loc) {
        PageData p = page(h);
        return p != null && loc >= p.start && loc < p.end;
    }

    public static boolean Page_nativeIntersectsWithRange(java.lang.Object self, long h, long pos, long length) {
        PageData p = page(h);
        if (p == null)
            return false;
        return length <= 0 ? pos >= p.start && pos < p.end : pos < p.end && pos + length > p.start;
    }

    public static void Page_nativeDisposePage(java.lang.Object self, long h) {
        PageRef r = get(h, PageRef.class);
        if (r != null) {
            unregister(h);
            release(r.page.doc, false);
        }
    }

    public static PageBackgroundContext Page_nativeGetBackgroundContext(java.lang.Object self, long h) {
        return background(page(h));
    }

    public static long Page_nativeGetBoxAt(java.lang.Object self, long h, int i, char[] type) {
        PageData p = page(h);
        if (p == null || i < 0 || i >= p.boxes.size())
            return 0;
        Layout.Box b = p.boxes.get(i);
        if (type != null && type.length > 0)
            type[0] = b.type;
        return b.h_;
    }

    public static int Page_nativeGetBoxCount(java.lang.Object self, long h) {
        PageData p = page(h);
        return p != null ? p.boxes.size() : 0;
    }

    public static long Page_nativeGetDocument(java.lang.Object self, long h) {
        PageData p = page(h);
        return p != null ? p.doc.root.h : 0;
    }

    public static Drawable[] Page_nativeGetDrawables(java.lang.Object self, long h, Rect clip, Selection[] sels, String[] hidden) {
        PageData p = page(h);
        if (p == null)
            return new Drawable[0];
        DrawableFactory df = (DrawableFactory)field(self, Page.class, "mDrawableFactory");
        if (df == null)
            df = new DrawableFactory();
        return Layout.drawables(p, df, clip, sels, hidden).toArray(new Drawable[0]);
    }

    public static float Page_nativeGetFitHeight(java.lang.Object self, long h) {
        PageData p = page(h);
        return p != null ? p.fitH : 0;
    }

    public static float Page_nativeGetFitWidth(java.lang.Object self, long h) {
        PageData p = page(h);
        return p != null ? p.fitW : 0;
    }

    public static float[] Page_nativeGetLayout(java.lang.Object self, long h) {
        PageData p = page(h);
        return p != null ? p.layout.clone() : new float[8];
    }

    public static net.jalsavo.papyrus.sbml.Object[] Page_nativeGetObjects(java.lang.Object self, long h) {
        PageData p = page(h);
        if (p == null)
            return new net.jalsavo.papyrus.sbml.Object[0];
        net.jalsavo.papyrus.sbml.Object[] out = new net.jalsavo.papyrus.sbml.Object[p.objects.size()];
        for (int i = 0; i < out.length; i++) {
            Layout.Obj o = p.objects.get(i);
            out[i] = new net.jalsavo.papyrus.sbml.Object(o.node.tag, new Rect(o.x, o.y, o.w, o.h),
                    new ObjectNode(o.node.h), o.props);
        }
        return out;
    }

    public static String Page_nativeGetProperty(java.lang.Object self, long h, String name, int option) {
        PageData p = page(h);
        N n = p != null && name != null ? Layout.sectionForProperty(p, name, option) : null;
        return n != null ? n.prop(name) : null;
    }

    public static long Page_nativeGetSectionForProperty(java.lang.Object self, long h, String name, int option) {
        PageData p = page(h);
        N n = p != null && name != null ? Layout.sectionForProperty(p, name, option) : null;
        return n != null ? n.h : 0;
    }

    public static TextRect[] Page_nativeGetTextRects(java.lang.Object self, long h, long pos, long length) {
        PageData p = page(h);
        return p != null ? Layout.textRects(p, pos, length).toArray(new TextRect[0]) : new TextRect[0];
    }

    public static TextRect[] Page_nativeGetWordRects(java.lang.Object self, long h, long pos) {
        PageData p = page(h);
        return p != null ? Layout.wordRects(p, pos) : null;
    }

    public static long Page_nativeQueryLocationForPoint(java.lang.Object self, long h, float x, float y, float tol) {
        PageData p = page(h);
        return p != null ? Layout.locationAt(p, x, y, tol) : -1;
    }

    public static long Page_nativeQueryStyleForProperty(java.lang.Object self, long h, String property, float x, float y, float tol) {
        PageData p = page(h);
        long loc = p != null ? Layout.locationAt(p, x, y, tol) : -1;
        if (loc < 0 || property == null)
            return 0;
        for (N n = Layout.nodeAt(p.root, loc); n != null; n = n.parent) {
            String names = n.attrs.get("style");
            if (names == null)
                continue;
            for (String name : names.trim().split("\\s+")) {
                Doc.StyleDef s = n.doc.styleMap.get(name);
                if (s != null && s.props.containsKey(property))
                    return s.h;
            }
        }
        return 0;
    }

    // ------------------------------------------------------------------ Document

    private static N findSection(long h, String key, String value) {
        N root = node(h);
        if (root == null || value == null)
            return null;
        List<N> all = new ArrayList<>();
        Doc.sections(root, all);
        for (N n : all) {
            if (value.equals(n.prop(key)))
                return n;
        }
        return null;
    }

    public static long Document_nativeFindSectionById(java.lang.Object self, long h, String id) {
        N n = findSection(h, "id", id);
        return n != null ? n.h : 0;
    }

    public static long Document_nativeFindSectionForKey(java.lang.Object self, long h, String key, String value) {
        N n = key != null ? findSection(h, key, value) : null;
        return n != null ? n.h : 0;
    }

    public static String[] Document_nativeGetOrderedStyleNames(java.lang.Object self, long h) {
        N n = node(h);
        if (n == null)
            return new String[0];
        List<String> names = new ArrayList<>();
        for (Doc.StyleDef s : n.doc.styles)
            names.add(s.name);
        return names.toArray(new String[0]);
    }

    public static Map<String, Style> Document_nativeGetStyleMap(java.lang.Object self, long h) {
        N n = node(h);
        Map<String, Style> map = new HashMap<>();
        if (n != null) {
            for (Doc.StyleDef s : n.doc.styles)
                map.put(s.name, style(s.h));
        }
        return map;
    }

    private static long styleLocation(N n, String name) {
        String names = n.attrs.get("style");
        if (names != null && Arrays.asList(names.trim().split("\\s+")).contains(name))
            return n.offset;
        for (N k : n.kids) {
            long loc = styleLocation(k, name);
            if (loc >= 0)
                return loc;
        }
        return -1;
    }

    public static long Document_nativeGetStyleLocation(java.lang.Object self, long h, String name) {
        N n = node(h);
        long loc = n != null && name != null ? styleLocation(n, name) : -1;
        return loc >= 0 ? loc : Integer.MAX_VALUE - 1;
    }

    private static Map<String, long[]> locations(long h, String... keys) {
        N root = node(h);
        Map<String, long[]> map = new HashMap<>();
        if (root == null)
            return map;
        List<N> all = new ArrayList<>();
        Doc.sections(root, all);
        for (String key : keys) {
            for (N n : all) {
                String v = n.prop(key);
                if (v != null && !map.containsKey(v))
                    map.put(v, new long[]{n.offset});
            }
        }
        return map;
    }

    public static Map<String, long[]> Document_nativeGetAnchorMap(java.lang.Object self, long h) {
        return locations(h, "anchor", "id");
    }

    public static Map<String, long[]> Document_nativeGetIndexMap(java.lang.Object self, long h) {
        return locations(h, "index");
    }

    public static String Document_nativeGetText(java.lang.Object self, long h, long start, long end) {
        N n = node(h);
        return n != null ? n.doc.text(start, end - start) : null;
    }

    public static long Document_nativeGetVolume(java.lang.Object self, long h) {
        N n = node(h);
        return n != null ? n.volume : 0;
    }

    // ------------------------------------------------------------------ nodes

    public static long Node_nativeDisposeNode(java.lang.Object self, long h) {
        return 0; // nodes belong to their document
    }

    public static long Node_nativeGetParent(java.lang.Object self, long h) {
        N n = node(h);
        return n != null && n.parent != null ? n.parent.h : 0;
    }

    public static long Node_nativeGetOffset(java.lang.Object self, long h) {
        N n = node(h);
        return n != null ? n.offset : 0;
    }

    public static long Node_nativeGetVolume(java.lang.Object self, long h) {
        N n = node(h);
        return n != null ? n.volume : 0;
    }

    public static String ElementNode_nativeGetProperty(java.lang.Object self, long h, String key) {
        N n = node(h);
        return n != null && key != null ? n.prop(key) : null;
    }

    public static String ElementNode_nativeGetTag(java.lang.Object self, long h) {
        N n = node(h);
        return n != null ? n.tag : null;
    }

    public static long Section_nativeGetChildNodeAt(java.lang.Object self, long h, int i, char[] type) {
        N n = node(h);
        if (n == null || i < 0 || i >= n.kids.size())
            return 0;
        N k = n.kids.get(i);
        if (type != null && type.length > 0)
            type[0] = k.kind == Doc.SECTION ? 's' : k.kind == Doc.TEXT ? 't' : k.kind == Doc.OBJECT ? 'o' : 'b';
        return k.h;
    }

    public static int Section_nativeGetChildNodeCount(java.lang.Object self, long h) {
        N n = node(h);
        return n != null ? n.kids.size() : 0;
    }

    private static List<N> childSections(N n) {
        List<N> out = new ArrayList<>();
        if (n != null)
            for (N k : n.kids)
                if (k.kind == Doc.SECTION)
                    out.add(k);
        return out;
    }

    public static long Section_nativeGetChildSectionAt(java.lang.Object self, long h, int i) {
        List<N> kids = childSections(node(h));
        return i >= 0 && i < kids.size() ? kids.get(i).h : 0;
    }

    public static int Section_nativeGetChildSectionCount(java.lang.Object self, long h) {
        return childSections(node(h)).size();
    }

    public static String Section_nativeGetText(java.lang.Object self, long h) {
        N n = node(h);
        return n != null ? n.doc.text(n.offset, n.volume).trim() : null;
    }

    public static boolean Section_nativeIsAncestorOf(java.lang.Object self, long h, long other) {
        N n = node(h), k = node(other);
        for (N p = k != null ? k.parent : null; p != null; p = p.parent)
            if (p == n)
                return true;
        return false;
    }

    public static String TextNode_nativeGetText(java.lang.Object self, long h) {
        N n = node(h);
        return n != null ? (n.kind == Doc.TEXT ? n.text : n.doc.text(n.offset, n.volume)) : null;
    }

    // ------------------------------------------------------------------ boxes

    public static Rect Box_nativeGetRect(java.lang.Object self, long h) {
        Layout.Box b = get(h, Layout.Box.class);
        return b != null ? new Rect(b.x, b.y, b.w, b.h) : null;
    }

    public static long Box_nativeGetSection(java.lang.Object self, long h) {
        Layout.Box b = get(h, Layout.Box.class);
        return b != null ? b.section.h : 0;
    }

    public static String TextBox_nativeGetText(java.lang.Object self, long h) {
        Layout.Box b = get(h, Layout.Box.class);
        return b != null && b.line != null ? b.line.text().trim() : null;
    }

    public static String ObjectBox_nativeGetProperty(java.lang.Object self, long h, String key) {
        Layout.Box b = get(h, Layout.Box.class);
        return b != null && b.obj != null && key != null ? b.obj.node.prop(key) : null;
    }

    public static String ObjectBox_nativeGetDeepProperty(java.lang.Object self, long h, String key) {
        Layout.Box b = get(h, Layout.Box.class);
        return b != null && b.obj != null && key != null ? b.obj.node.deep(key) : null;
    }

    // ------------------------------------------------------------------ styles

    public static String Style_nativeGetName(java.lang.Object self, long h) {
        Doc.StyleDef s = get(h, Doc.StyleDef.class);
        return s != null ? s.name : null;
    }

    public static PropMap Style_nativeGetProperties(java.lang.Object self, long h) {
        Doc.StyleDef s = get(h, Doc.StyleDef.class);
        PropMap props = new PropMap();
        if (s != null) {
            synchronized (s.props) {
                for (Map.Entry<String, String> e : s.props.entrySet())
                    props.put(e.getKey(), e.getValue());
            }
        }
        return props;
    }

    public static String Style_nativeGetProperty(java.lang.Object self, long h, String key) {
        Doc.StyleDef s = get(h, Doc.StyleDef.class);
        return s != null ? s.props.get(key) : null;
    }

    public static void Style_nativeRemoveProperty(java.lang.Object self, long h, String key) {
        Doc.StyleDef s = get(h, Doc.StyleDef.class);
        if (s != null)
            s.props.remove(key);
    }

    public static void Style_nativeSetProperty(java.lang.Object self, long h, String key, String value) {
        Doc.StyleDef s = get(h, Doc.StyleDef.class);
        if (s != null && key != null && value != null)
            s.props.put(key, value);
    }

    // ------------------------------------------------------------------ LengthResolver, ObjectHelper

    public static float LengthResolver_resolveLength(java.lang.Object self, Node parentNode, String property, String value) {
        if (value == null)
            return 0;
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\s*(-?[0-9]*\\.?[0-9]+)\\s*([a-z%]*)\\s*").matcher(value);
        if (!m.matches())
            return 0;
        float number = Float.parseFloat(m.group(1));
        String unit = m.group(2);
        LengthResolver.Delegate delegate = (LengthResolver.Delegate)field(self, LengthResolver.class, "mDelegate");
        if (delegate != null)
            return unit.isEmpty() ? number : number * delegate.resolveLengthUnit((LengthResolver)self, parentNode, property, unit);
        java.lang.Object h = field(self, LengthResolver.class, "mNativeLengthResolver");
        Layout.Resolver r = h instanceof Long ? get((Long)h, Layout.Resolver.class) : null;
        if (r == null)
            return unit.isEmpty() || unit.equals("px") ? number : 0;
        return number * r.layout.unit(unit, property != null ? property : "", nodeOf(parentNode),
                r.bounds.width, r.bounds.height);
    }

    public static FontSpec ObjectHelper_makeFontSpec(Node node, PropMap props) {
        return Layout.fontSpec(nodeOf(node), props);
    }
}
