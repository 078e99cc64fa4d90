/*
 * Wraps a compiled book held in native memory behind the handle mNativeBook and exposes its pages,
 * sections, text and drawables for rendering. Compiler.compileBook creates it with the layout and
 * font factory from the compile parameters. Most methods forward straight to a native call with
 * the handle, while getDocument caches its Document wrapper and the section getters rebuild their
 * arrays on each call. Pages created here share this book's font factory and a single
 * DrawableFactory, and finalize disposes the native book.
 */
package net.jalsavo.papyrus.sbml;

import net.jalsavo.papyrus.sbml.drawable.Drawable;
import net.jalsavo.papyrus.sbml.drawable.DrawableFactory;

public class Book {
	/**
	 * Values for Layout.pageDirection, which defaults to PAGE_DIRECTION_L2R.
	 */
	public static final int PAGE_DIRECTION_L2R = 0;
	public static final int PAGE_DIRECTION_R2L = 1;
	
	/**
	 * Page geometry record with public fields, all zero and single-sided by default; getLayout
	 * returns the instance passed at construction, not a value read through nativeGetLayout.
	 */
	public static class Layout {
		public boolean isTwoSided = false;
		public int pageDirection = PAGE_DIRECTION_L2R;
		
		public float pageWidth = 0;
		public float pageHeight = 0;
		public float pageMarginTop = 0;
		public float pageMarginBottom = 0;
		public float pageMarginLeft = 0;
		public float pageMarginRight = 0;
		public float pageGutterLeft = 0;
		public float pageGutterRight = 0;
		public float statusBarHeight = 0;
		public float edgeBottom = 0;
	}
	
	@SuppressWarnings("unused")
	private final long mNativeBook;
	
	private final Layout mLayout;
	private final FontFactory mFontFactory;
	
	private Document mDocument = null;
	private Section[] mTocSections = null;
	private Section[] mEpisodeSections = null;
	private Section[] mReadingTrackSections = null;
	private Section[] mAudioTrackSections = null;
	private Section[] mExamSections = null;
	
	/**
	 * A single factory shared by every Page this book creates through getPageAt.
	 */
	private final DrawableFactory mDrawableFactory = new DrawableFactory();
	
	protected Book(long nativeBook, Layout layout, FontFactory factory) {
		mNativeBook = nativeBook;
		mLayout = layout;
		mFontFactory = factory;
	}
	
	private native void			nativeDisposeBook(long nativeBook);
	
	private native long			nativeGetDocument(long nativeBook);
	private native long[]		nativeGetTocSections(long nativeBook);
	private native long[]		nativeGetEpisodeSections(long nativeBook);
	private native long[]		nativeGetReadingTrackSections(long nativeBook);
	private native long[]		nativeGetAudioTrackSections(long nativeBook);
	private native long[]		nativeGetExamSections(long nativeBook);
	private native Layout		nativeGetLayout(long nativeBook);
	private native int			nativeGetPageCount(long nativeBook);
	private native long			nativeGetPageAt(long nativeBook, int pageIndex);
	private native PageBackgroundContext nativeGetPageBackgroundContext(long nativeBook, int pageIndex);
	private native Drawable[]	nativeGetPageDrawables(long nativeBook, int pageIndex, boolean drawBackground, String pageMarker, int pageTitleColor, int pageMarkerColor, Selection[] highlights, String[] dics);
	private native long			nativeSearchText(long nativeBook, String pattern, long fromOffset);
	private native long			nativeConvertPageIndexToOffset(long nativeBook, int pageIndex);
	private native int			nativeConvertOffsetToPageIndex(long nativeBook, long offset);
	
	public int convertOffsetToPageIndex(long offset) {
		return nativeConvertOffsetToPageIndex(mNativeBook, offset);
	}
	
	public long convertPageIndexToOffset(int pageIndex) {
		return nativeConvertPageIndexToOffset(mNativeBook, pageIndex);
	}
	
	@Override
	protected void finalize() throws Throwable {
		nativeDisposeBook(mNativeBook);
	}
	
	/**
	 * Each call queries native code again and wraps every handle in a new Section, replacing the
	 * previously stored array; an empty handle array yields an empty result. The other section
	 * getters follow the same pattern.
	 */
	public Section[] getAudioTrackSections() {
		long[] snodes = nativeGetAudioTrackSections(mNativeBook);
		mAudioTrackSections = new Section[snodes.length];
		for (int i=0; i<snodes.length; i++)
			mAudioTrackSections[i] = new Section(snodes[i]);
		return mAudioTrackSections; 
	}
	
	/**
	 * The Document wrapper is built on first use and reused afterwards, so getText and getVolume
	 * share it.
	 */
	public Document getDocument() {
		if (mDocument == null)
			mDocument = new Document(nativeGetDocument(mNativeBook));
		return mDocument;
	}
	
	public Section[] getEpisodeSections() {
		long[] snodes = nativeGetEpisodeSections(mNativeBook);
		mEpisodeSections = new Section[snodes.length];
		for (int i=0; i<snodes.length; i++)
			mEpisodeSections[i] = new Section(snodes[i]);
		return mEpisodeSections;
	}
	
	public Section[] getExamSections() {
		long[] snodes = nativeGetExamSections(mNativeBook);
		mExamSections = new Section[snodes.length];
		for (int i=0; i<snodes.length; i++)
			mExamSections[i] = new Section(snodes[i]);
		return mExamSections;
	}
	
	public Section[] getReadingTrackSections() {
		long[] snodes = nativeGetReadingTrackSections(mNativeBook);
		mReadingTrackSections = new Section[snodes.length];
		for (int i=0; i<snodes.length; i++)
			mReadingTrackSections[i] = new Section(snodes[i]);
		return mReadingTrackSections;
	}
	
	public Section[] getTocSections() {
		long[] snodes = nativeGetTocSections(mNativeBook);
		mTocSections = new Section[snodes.length];
		for (int i=0; i<snodes.length; i++)
			mTocSections[i] = new Section(snodes[i]);
		return mTocSections;
	}
	
	public Layout getLayout() {
		return mLayout;
	}
	
	public int getPageCount() {
		return nativeGetPageCount(mNativeBook);
	}
	
	public Page getPageAt(int pageIndex) {
		long nativePage = nativeGetPageAt(mNativeBook, pageIndex);
		// A zero handle means no page exists at that index, which is reported as null.
		if (nativePage != 0)
			return new Page(nativePage, mFontFactory, mDrawableFactory);
		return null;
	}
	
	public PageBackgroundContext getPageBackgroundContext(int pageIndex) {
		return nativeGetPageBackgroundContext(mNativeBook, pageIndex);
	}
	
	public Drawable[] getPageDrawables(int pageIndex, boolean drawPageBackground, String pageMarker, int pageTitleColor, int pageMarkerColor, Selection[] highlights) {
		// Overload without a dictionary list; it passes null for dics.
		return getPageDrawables(pageIndex, drawPageBackground, pageMarker, pageTitleColor, pageMarkerColor, highlights, null);
	}
	
	public Drawable[] getPageDrawables(int pageIndex, boolean drawPageBackground, String pageMarker, int pageTitleColor, int pageMarkerColor, Selection[] highlights, String[] dics) {
		return nativeGetPageDrawables(mNativeBook, pageIndex, drawPageBackground, pageMarker, pageTitleColor, pageMarkerColor, highlights, dics);			
	}
	
	public long searchText(String pattern, long fromOffset) {
		return nativeSearchText(mNativeBook, pattern, fromOffset);
	}
	
	/**
	 * length counts from startOffset; Document.getText turns it into an end offset.
	 */
	public String getText(long startOffset, long length) {
		return getDocument().getText(startOffset, length);
	}
	
	public long getVolume() {
		return getDocument().getVolume();
	}
}
