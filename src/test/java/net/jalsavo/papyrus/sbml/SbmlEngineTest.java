package net.jalsavo.papyrus.sbml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import net.jalsavo.papyrus.sbml.drawable.Drawable;
import net.jalsavo.papyrus.sbml.drawable.TextDrawable;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Pages, books and images through the sbml classes and the native engine stand-in. */
public class SbmlEngineTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void loadLibrary() {
        System.loadLibrary("sbml");
    }

    /** Fixed metrics: 8 px a character, 16 px a line, times the relative size. */
    static class FixedFonts extends FontFactory {
        @Override
        public Font createFont(String family, final float size, int weight, int style, boolean noScale) {
            return new Font() {
                public float ascent() { return 12 * size; }
                public float descent() { return -4 * size; }
                public float measureText(String s) { return s.length() * 8 * size; }
            };
        }
    }

    /** Serves files from memory; objects without a size of their own are 120 high. */
    static class Files_ implements Compiler.Delegate {
        final Map<String, String> files = new HashMap<>();
        public String getTextWithContentsOfFileNamed(Parser parser, String name) { return files.get(name); }
        public void writeLogMessage(java.lang.Object sender, String message, String type) { }
        public Size getObjectSize(Compiler c, Rect bounds, LengthResolver lr, Node node, String type, PropMap props) {
            return new Size(0, lr.resolveLength(node, "height", "7.5em"));
        }
        public Size getObjectOutline(Compiler c, String type, PropMap props, boolean v, Vector<Float> out) { return null; }
    }

    private static ScreenSpec screen() {
        ScreenSpec spec = new ScreenSpec();
        spec.width = 360;
        spec.height = 400;
        spec.density = 160;
        spec.dpFactor = 1;
        return spec;
    }

    @Test
    public void pageCompilesWithItsObjectsAtTheirFrames() {
        Files_ d = new Files_();
        d.files.put("home.sbss", "<style name=\"title\" font-size=\"1.5\" color=\"#333366\"/>");
        d.files.put("home.sbml", "<sbml background-color=\"#ffffff\" padding=\"10\">\n"
                + "<p style=\"title\">New &amp; noted</p>\n"
                + "<tabbar id=\"tabs\" x=\"0\" y=\"0\" width=\"100%\" height=\"48\"/>\n"
                + "<showcase id=\"new\" height=\"200\"/>\n"
                + "<banner id=\"ad\"/>\n"
                + "<p>Twelve words of text that are far too long for a single line here.</p>\n"
                + "<section id=\"more\" display=\"none\"><button id=\"b\" width=\"50\" height=\"20\"/></section>\n"
                + "</sbml>");
        Compiler compiler = new Compiler(d, 2.0f, new FixedFonts(), new PropMap());
        Page page = compiler.compilePage(new PageCompileParams(new String[]{"home.sbss", "home.sbml"}, screen()));
        assertNotNull(page);

        Map<String, net.jalsavo.papyrus.sbml.Object> objects = new HashMap<>();
        for (net.jalsavo.papyrus.sbml.Object o : page.getObjects())
            objects.put(o.getProps().get("id"), o);
        // x/y place an object in its block (padding 10); others follow the title line (24 high).
        assertEquals(new Rect(10, 10, 340, 48), objects.get("tabs").getRect());
        assertEquals("tabbar", objects.get("tabs").getType());
        assertEquals(new Rect(10, 34, 340, 200), objects.get("new").getRect());
        assertEquals(new Rect(10, 234, 340, 120), objects.get("ad").getRect());
        assertTrue(objects.get("new").shouldDisplay());
        assertFalse(objects.get("b").shouldDisplay());
        assertEquals("more", objects.get("b").getElementID());

        // The text wraps inside the 340 px content box.
        Section paragraph = page.getDocument().getChildSectionAt(0).getChildSectionAt(1);
        assertTrue(paragraph.getText().startsWith("Twelve"));
        long start = paragraph.getOffset();
        TextRect[] rects = page.getTextRects(start, 66);
        assertTrue(rects.length >= 2);
        for (TextRect r : rects)
            assertTrue(r.x >= 10 && r.getMaxX() <= 350 && r.y >= 354);
        assertEquals(start, page.queryLocationForPoint(rects[0].x + 1, rects[0].y + 1, 0));

        // The same node has the same handle; styles are live.
        assertTrue(page.getBoxAt(0).getSection().equals(page.getDocument()));
        assertEquals("#ffffff", page.getDocument().getChildSectionAt(0).getProperty("background-color"));
        assertEquals(0xffffffff, page.getBackgroundContext().color);
        Style title = page.getDocument().getStyleMap().get("title");
        title.setProperty("color", "#ff0000");
        assertEquals(title, page.getDocument().getStyleMap().get("title"));
        int red = 0;
        for (Drawable dr : page.getDrawables(null, null))
            if (dr instanceof TextDrawable && ((TextDrawable) dr).text.startsWith("New"))
                red = ((TextDrawable) dr).color;
        assertEquals(0xffff0000, red);
    }

    @Test
    public void bookPagesFromFirstToLastWithText() throws Exception {
        File bon = tmp.newFile("book.bon");
        Files.write(bon.toPath(), ("{\"title\": \"B\", \"sbml-version\": \"2.0\", \"layouts\": {\"portrait\": \"default\"},"
                + " \"files\": [\"book.sbss\", \"one.sbml\", \"two.sbml\"]}").getBytes(StandardCharsets.UTF_8));
        Files_ d = new Files_();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 30; i++)
            text.append("<p>Paragraph ").append(i).append(" says lorem ipsum dolor sit amet.</p>");
        d.files.put("book.sbss", "<style name=\"h\" font-size=\"1.4\"/>");
        d.files.put("one.sbml", "<sbml title=\"One\"><section toc=\"yes\"><p style=\"h\">Chapter one</p>" + text + "</section></sbml>");
        d.files.put("two.sbml", "<sbml title=\"Two\"><section toc=\"yes\"><p>The end.</p></section></sbml>");

        BookCompileParams params = BookCompileParams.load(bon.getPath(),
                new ArrayList<>(Arrays.asList("iphone-portrait", "portrait")), screen());
        assertEquals(Arrays.asList("book.sbss", "one.sbml", "two.sbml"), params.files);
        assertNull(BookCompileParams.load(bon.getPath(), new ArrayList<>(Arrays.asList("landscape")), screen()));
        Book book = new Compiler(d, 2.0f, new FixedFonts(), new PropMap()).compileBook(params);

        int count = book.getPageCount();
        assertTrue(count >= 3);
        long previous = -1;
        for (int i = 0; i < count; i++) {
            long offset = book.convertPageIndexToOffset(i);
            assertTrue(offset > previous);
            assertEquals(i, book.convertOffsetToPageIndex(offset));
            previous = offset;
            StringBuilder drawn = new StringBuilder();
            for (Drawable dr : book.getPageDrawables(i, true, String.valueOf(i + 1), 0, 0, null))
                if (dr instanceof TextDrawable)
                    drawn.append(((TextDrawable) dr).text).append(' ');
            assertTrue(drawn.toString(), drawn.toString().contains("" + (i + 1)));
            assertTrue(book.getPageAt(i).getTextRects(offset, 5).length > 0);
        }
        String first = book.getPageAt(0).getTextRects(0, 1).length > 0 ? book.getText(0, 11) : "";
        assertEquals("Chapter one", first);
        // The second file starts a page of its own: the last.
        long end = book.searchText("the END", 0);
        assertEquals(count - 1, book.convertOffsetToPageIndex(end));
        assertEquals("Two", book.getPageAt(count - 1).getProperty("title", Page.PROPGET_ORDER_FIRST));
        assertEquals(2, book.getTocSections().length);
        assertEquals(count - 1, book.convertOffsetToPageIndex(book.getTocSections()[1].getOffset()));
    }

    @Test
    public void imageRegistryPicksTheVariantForTheScreen() {
        ImageRegistry registry = new ImageRegistry(new String[0]);
        for (String name : new String[]{"cover-uuu0@m.png", "cover-uuu0@x.png", "cover-fhp0@h.png", "cover-pul0@u.png", "abc_cover.jpg"})
            registry.addFileName(name);
        ImageSpec phone = registry.selectImage("cover", "fhp1x".toCharArray());
        assertEquals("cover-fhp0@h.png", phone.fileName);
        assertEquals(1.5f, phone.scale, 0);
        ImageSpec landscape = registry.selectImage("cover", "fhl1h".toCharArray());
        assertEquals("cover-uuu0@x.png", landscape.fileName);
        assertEquals(2f, landscape.scale, 0);
        assertEquals("cover-uuu0@m.png", registry.selectImage("cover", "fhl1l".toCharArray()).fileName);
        assertEquals("abc_cover.jpg", registry.selectImage("abc_cover.jpg", "pwl1m".toCharArray()).fileName);
        assertNull(registry.selectImage("back", "fhp1x".toCharArray()));
    }
}
