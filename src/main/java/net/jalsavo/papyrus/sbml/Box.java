/*
 * Wraps a native layout box handle, answering its rectangle and owning section through native
 * calls.
 */
package net.jalsavo.papyrus.sbml;

public class Box {
	@SuppressWarnings("unused")
	protected final long mNativeBox;
	
	protected Box(long nativeBox) {
		mNativeBox = nativeBox;
	}
	
	private native Rect nativeGetRect(long nativeBox);
	private native long nativeGetSection(long nativeBox);
	
	public Rect getRect() {
		return nativeGetRect(mNativeBox);
	}
	
	public Section getSection() {
		long nativeSection = nativeGetSection(mNativeBox);
		// A zero handle means the box has no section and becomes null.
		return (nativeSection != 0) ? new Section(nativeSection) : null;
	}
}
