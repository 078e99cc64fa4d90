/*
 * Root node of a compiled document. It adds lookups by id or by key and value, style, anchor and
 * index maps, and text extraction, and every call forwards the inherited node handle to native
 * code. Node.getDocument and Book.getDocument both produce it by wrapping a handle.
 */
package net.jalsavo.papyrus.sbml;

import java.util.Map;

public class Document extends Section {
	protected Document(long nativeDocument ){
		super(nativeDocument);
	}
	
	private native long nativeFindSectionForKey(long nativeDocument, String key, String value);
	private native long nativeFindSectionById(long nativeDocument, String id);
	
	private native String[] nativeGetOrderedStyleNames(long nativeDocument);
	private native Map<String, Style> nativeGetStyleMap(long nativeDocument);
	private native long nativeGetStyleLocation(long nativeDocument, String styleName);
	private native Map<String, long[]> nativeGetAnchorMap(long nativeDocument);
	private native Map<String, long[]> nativeGetIndexMap(long nativeDocument);
	
	private native String nativeGetText(long nativeDocument, long startOffset, long endOffset);
	private native long nativeGetVolume(long nativeDocument);
	
	public Section findSectionById(String id) {
		long nativeSection = nativeFindSectionById(mNativeNode, id);
		// Zero from the native lookup means no match and is returned as null; findSectionForKey
		// follows the same rule.
		return (nativeSection != 0) ? new Section(nativeSection) : null;
	}
	
	public Section findSectionForKey(String key, String value) {
		long nativeSection = nativeFindSectionForKey(mNativeNode, key, value);
		return (nativeSection != 0) ? new Section(nativeSection) : null;
	}
	
	public String[] getOrderedStyleNames() {
		return nativeGetOrderedStyleNames(mNativeNode);
	}
	
	public Map<String, Style> getStyleMap() {
		return nativeGetStyleMap(mNativeNode);
	}
	
	public long getStyleLocation(String styleName) {
		return nativeGetStyleLocation(mNativeNode, styleName);
	}
	
	public Map<String, long[]> getAnchorMap() {
		return nativeGetAnchorMap(mNativeNode);
	}
	
	public Map<String, long[]> getIndexMap() {
		return nativeGetIndexMap(mNativeNode);
	}
	
	public String getText(long startOffset, long length) {
		// Converts a length to the end offset that native code expects: start 100 with length 20
		// asks for the range ending at 120.
		return nativeGetText(mNativeNode, startOffset, startOffset + length);
	}
	
	@Override
	public long getVolume() {
		return nativeGetVolume(mNativeNode);
	}
}
