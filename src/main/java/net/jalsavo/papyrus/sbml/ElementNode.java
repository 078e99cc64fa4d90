/*
 * Node carrying a tag and string properties that are read from native code.
 */
package net.jalsavo.papyrus.sbml;

public class ElementNode extends Node { 
 	protected ElementNode(long nativeNode) {
		super(nativeNode);
	}

	private native String nativeGetProperty(long nativeNode, String key);
	private native String nativeGetTag(long nativeNode);
	
	/**
	 * Walks from this node up through getParent, returning the first non-null value for key. If
	 * only the grandparent sets it, two climbs find it; null means no node up the chain has it.
	 */
	public String getDeepProperty(String key) {
		ElementNode node = this;
		while (node != null) {
			String value = node.getProperty(key);
			if (value != null)
				return value;
			node = node.getParent();
		} 
		return null;
	}

	public String getProperty(String key) {
		return nativeGetProperty(mNativeNode, key);
	}
	
	public String getTag() {
		return nativeGetTag(mNativeNode);
	}
}
