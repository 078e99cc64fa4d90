/*
 * Box for an object that reads its own or inherited properties by key from native code.
 */
package net.jalsavo.papyrus.sbml;

public class ObjectBox extends Box {
	protected ObjectBox(long nativeBox) {
		super(nativeBox);
	}

	private native String nativeGetDeepProperty(long nativeBox, String key);
	private native String nativeGetProperty(long nativeBox, String key);
	
	public String getDeepProperty(String key) {
		return nativeGetDeepProperty(mNativeBox, key);
	}
	
	public String getProperty(String key) {
		return nativeGetProperty(mNativeBox, key);
	}
}
