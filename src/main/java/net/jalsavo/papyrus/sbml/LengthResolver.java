/*
 * Resolves length values. One constructor wraps an existing native resolver; the other stores a
 * Java delegate and leaves the native handle at zero.
 */
package net.jalsavo.papyrus.sbml;

public class LengthResolver {
	public interface Delegate {
		float resolveLengthUnit(LengthResolver lengthResolver, Node parentNode, String property, String unit);
	}
	
	private final Delegate mDelegate;
	
	@SuppressWarnings("unused")
	private final long mNativeLengthResolver;
	
	protected LengthResolver(long nativeLengthResolver) {
		mDelegate = null;
		mNativeLengthResolver = nativeLengthResolver;
	}
	
	public LengthResolver(Delegate delegate) {
		mDelegate = delegate;
		mNativeLengthResolver = 0;
	}
	
	public native float resolveLength(Node parentNode, String property, String value);
}
