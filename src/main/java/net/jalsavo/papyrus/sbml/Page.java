/*
 * Wraps a native page handle and forwards each query to a native method, passing that handle
 * first. When a native call returns another handle, it is wrapped in a Java object: a Box
 * subclass, Section, Style or Document. A zero handle becomes null. The Document and the Layout
 * are each fetched on first request and cached for later calls. The Drawables returned for a clip
 * rect are what PageRenderer passes on to its delegate. Finalization releases the native page.
 */
package net.jalsavo.papyrus.sbml;

import net.jalsavo.papyrus.sbml.drawable.Drawable;
import net.jalsavo.papyrus.sbml.drawable.DrawableFactory;

public class Page {

    /**
     * Native page handle passed as the first argument to every native call and released in
     * finalize(); it is final, so one Page always refers to one native page.
     */
    private final long mNativePage;
    private final FontFactory mFontFactory;
    private final DrawableFactory mDrawableFactory;

    /**
     * Caches filled on first use by getDocument() and getLayout(); each stays null until then.
     */
    private Document mDocument = null;
    private Layout mLayout = null;

    /**
     * Mutable holder of page size, margins and edges, filled from the native layout or from a
     * ScreenSpec. Content size is the full size minus the two margins on that axis, e.g. width 360
     * with left and right margins of 16 gives contentWidth() 328.
     */
    public static class Layout {
        public float width = 0;
        public float height = 0;
        public float marginTop = 0;
        public float marginBottom = 0;
        public float marginLeft = 0;
        public float marginRight = 0;
        public float statusBarHeight = 0;
        public float edgeBottom = 0;

        public float contentWidth() {
            return this.width - this.marginLeft - this.marginRight;
        }
        public float contentHeight() {
            return this.height - this.marginTop - this.marginBottom;
        }
    }

    /**
     * Values passed as the option argument of getProperty and getSectionForProperty; the native
     * side interprets them.
     */
    public static final int PROPGET_DEPTH_FIRST = 1;
    public static final int PROPGET_ORDER_FIRST = 0;

    /* Native interfaces */

    // Page
    //
    private native boolean nativeContainsLocation(long nativePage, long location);
    private native void    nativeDisposePage(long nativePage);
    private native PageBackgroundContext nativeGetBackgroundContext(long nativePage);
    /**
     * Writes a one-character type code into boxType[0] and returns the box handle, or 0 when there
     * is no box at that index.
     */
    private native long    nativeGetBoxAt(long nativePage, int index, char[] boxType);
    private native int     nativeGetBoxCount(long nativePage);
    private native long    nativeGetDocument(long nativePage);
    private native Drawable[] nativeGetDrawables(long nativePage, Rect rect, Selection[] selections, String[] includes);
    private native float   nativeGetFitHeight(long nativePage);
    private native float   nativeGetFitWidth(long nativePage);
    /**
     * getLayout reads the result by fixed index, so the array must hold at least eight values; a
     * shorter array throws ArrayIndexOutOfBoundsException.
     */
    private native float[] nativeGetLayout(long nativePage);
    private native Object[] nativeGetObjects(long nativePage);
    private native String  nativeGetProperty(long nativePage, String name, int option);
    private native long    nativeGetSectionForProperty(long nativePage, String name, int option);
    private native TextRect[] nativeGetTextRects(long nativePage, long position, long length);
    private native TextRect[] nativeGetWordRects(long nativePage, long position);
    private native boolean nativeIntersectsWithRange(long nativePage, long position, long length);
    private native long    nativeQueryLocationForPoint(long nativePage, float x, float y, float resolution);
    private native long    nativeQueryStyleForProperty(long nativePage, String property, float x, float y, float resolution);

    /* Protected interfaces */

    protected Page(long nativePage, FontFactory fontFactory) {
        this(nativePage, fontFactory, null);
    }

    /**
     * A null drawableFactory is replaced by a new DrawableFactory, so mDrawableFactory is never
     * null.
     */
    protected Page(long nativePage, FontFactory fontFactory, DrawableFactory drawableFactory) {
        this.mNativePage = nativePage;
        this.mFontFactory = fontFactory;
        this.mDrawableFactory = drawableFactory != null ? drawableFactory : new DrawableFactory();
    }

    /* Public interfaces */

    ////////////////

    public boolean containsLocation(long location) {
        return nativeContainsLocation(this.mNativePage, location);
    }

    ////////////////

    @Override
    protected void finalize() throws Throwable {
        // Runs when the garbage collector finalizes this Page and frees the native page; nothing
        // may use mNativePage afterwards.
        nativeDisposePage(this.mNativePage);
    }

    ////////////////

    public PageBackgroundContext getBackgroundContext() {
        return nativeGetBackgroundContext(this.mNativePage);
    }

    public Box getBoxAt(int index) {
        // One-element out buffer that the native call fills with the box type code.
        char buf[] = new char[1];
        long nativeBox = nativeGetBoxAt(this.mNativePage, index, buf);

        // The handle is checked before the switch because a zero handle means no box, and buf[0]
        // is then not a code to trust.
        if (nativeBox == 0)
            return null;

        // Code 's' gives a SectionBox, 't' a TextBox and 'o' an ObjectBox; any other code falls
        // back to a plain Box.
        switch (buf[0]) {
        case 's':
            return new SectionBox(nativeBox);
        case 't':
            return new TextBox(nativeBox);
        case 'o':
            return new ObjectBox(nativeBox);
        default:
            return new Box(nativeBox);
        }
    }

    public int getBoxCount() {
        return nativeGetBoxCount(this.mNativePage);
    }

    public Document getDocument() {
        // Wrapped once; later calls return the same Document instance.
        if (this.mDocument == null)
            this.mDocument = new Document(nativeGetDocument(this.mNativePage));

        return this.mDocument;
    }

    public Drawable[] getDrawables(Rect clippedRect, Selection[] selections) {
        // Passes null includes to the three-argument form.
        return getDrawables(clippedRect, selections, null);
    }

    public Drawable[] getDrawables(Rect clippedRect, Selection[] selections, String[] includes) {
        return nativeGetDrawables(this.mNativePage, clippedRect, selections, includes);
    }

    public float getFitHeight() {
        return nativeGetFitHeight(this.mNativePage);
    }

    public float getFitWidth() {
        return nativeGetFitWidth(this.mNativePage);
    }

    public Layout getLayout() {
        // lazy creation: get layout params when the caller requests it and cache it
        if (this.mLayout == null) {
            this.mLayout = new Layout();
            // Values arrive in the order width, height, top, bottom, left and right margins,
            // status bar height and bottom edge. The cached Layout is returned itself rather than
            // a copy, so a caller's changes to it stay visible to every later getLayout() call.
            float args[] = nativeGetLayout(this.mNativePage);
            this.mLayout.width = args[0];
            this.mLayout.height = args[1];
            this.mLayout.marginTop = args[2];
            this.mLayout.marginBottom = args[3];
            this.mLayout.marginLeft = args[4];
            this.mLayout.marginRight = args[5];
            this.mLayout.statusBarHeight = args[6];
            this.mLayout.edgeBottom = args[7];
        }
        return this.mLayout;
    }

    public Object[] getObjects() {
        return nativeGetObjects(this.mNativePage);
    }

    public String getProperty(String key, int option) {
        return nativeGetProperty(this.mNativePage, key, option);
    }

    public Section getSectionForProperty(String key, int option) {
        // Zero means no section matched the key, so the method returns null.
        long nativeNode = nativeGetSectionForProperty(this.mNativePage, key, option);
        if (nativeNode != 0)
            return new Section(nativeNode);

        return null;
    }

    public TextRect[] getTextRects(long position, long length) {
        return nativeGetTextRects(this.mNativePage, position, length);
    }

    public TextRect[] getWordRects(float x, float y, float resolution) {
        // A location of -1 means no text at the point; the word lookup is skipped and null is
        // returned.
        long position = queryLocationForPoint(x, y, resolution);
        if (position != -1)
            return nativeGetWordRects(this.mNativePage, position);

        return null;
    }

    public TextRect[] getWordRects(long position) {
        // The same -1 guard applies to positions supplied by the caller.
        if (position != -1)
            return nativeGetWordRects(this.mNativePage, position);

        return null;
    }

    public boolean intersectsWithRange(long position, long length) {
        return nativeIntersectsWithRange(this.mNativePage, position, length);
    }

    public long queryLocationForPoint(float x, float y, float resolution) {
        return nativeQueryLocationForPoint(this.mNativePage, x, y, resolution);
    }

    public Style queryStyleForProperty(String key, float x, float y, float resolution) {
        long nativeStyle = nativeQueryStyleForProperty(this.mNativePage, key, x, y, resolution);
        // Zero means no style matched, so the method returns null.
        if (nativeStyle != 0)
            return new Style(nativeStyle);

        return null;
    }

}
