/*
 * Turns SBML input into native books and pages. Each compile method passes the stored version,
 * delegate, font factory and environment properties to native code along with its own parameters.
 * It then wraps a nonzero native handle in a Book or Page and returns null for zero. The delegate
 * extends Parser.Delegate and also answers object sizes and outlines.
 */
package net.jalsavo.papyrus.sbml;

import java.util.Vector;

public class Compiler {
	public interface Delegate extends Parser.Delegate {
		Size getObjectSize(Compiler compiler, Rect bounds, LengthResolver lengthResolver, Node parentNode, String objectId, PropMap props);
		Size getObjectOutline(Compiler compiler, String objectId, PropMap props, boolean vertical, Vector<Float> outlineValues);
	}
	
	/**
	 * These fields are read only when they are passed into the native calls below.
	 */
	@SuppressWarnings("unused")
	private final float mSbmlVersion;
	@SuppressWarnings("unused")
	private final Delegate mDelegate;
	@SuppressWarnings("unused")
	private final FontFactory mFontFactory;
	@SuppressWarnings("unused")
	private final PropMap mEnvVariables;
	
	public Compiler(Delegate delegate, float sbmlVersion, FontFactory fontFactory, PropMap envVariables) {
		mDelegate = delegate;
		mSbmlVersion = sbmlVersion;
		mFontFactory = fontFactory;
		mEnvVariables = envVariables;
	}
	
	private native long nativeCompileBook(float sbmlVersion, Delegate delegate, FontFactory fontFactory, PropMap prop, BookCompileParams params);
	private native long nativeCompilePage(float sbmlVersion, Delegate delegate, FontFactory fontFactory, PropMap prop, PageCompileParams params);
	private native long nativeCompileSection(float sbmlVersion, Delegate delegate, FontFactory fontFactory, long nativeSectionNode, Page.Layout layout);
	
	public Book compileBook(BookCompileParams params) {
		long nativeBook = nativeCompileBook(mSbmlVersion, mDelegate, mFontFactory, mEnvVariables, params);
		// The Book keeps the same params.layout object, so later changes to that Layout show
		// through Book.getLayout.
		return (nativeBook != 0) ? new Book(nativeBook, params.layout, mFontFactory) : null;
	}
	
	public Page compilePage(PageCompileParams params) {
		long nativePage = nativeCompilePage(mSbmlVersion, mDelegate, mFontFactory, mEnvVariables, params);
		return (nativePage != 0) ? new Page(nativePage, mFontFactory) : null;
	}
	
	public Page compilePage(Section section, Page.Layout layout) {
		// Compiles one section, identified by its native node handle, into a standalone page with
		// the given layout.
		long nativePage = nativeCompileSection(mSbmlVersion, mDelegate, mFontFactory, section.mNativeNode, layout);
		return (nativePage != 0) ? new Page(nativePage, mFontFactory) : null;
	}
}
