/*
 * Base wrapper over a native node handle that answers parent, offset and volume through native
 * calls and disposes the handle in finalize.
 */
package net.jalsavo.papyrus.sbml;

public class Node {
	protected final long mNativeNode;
	
	protected Node(long nativeNode) {
		mNativeNode = nativeNode;
	}
	
	private native long nativeDisposeNode(long nativeNode);
	
	private native long nativeGetParent(long nativeNode);
	
	private native long nativeGetOffset(long nativeNode);
	private native long nativeGetVolume(long nativeNode);
	
	@Override
	protected void finalize() throws Throwable {
		nativeDisposeNode(mNativeNode);
	}
	
	public boolean equals(Node other) {
		// Compares native handles, so two wrappers of the same node are equal; a null argument
		// gives false.
		return (other != null) && (mNativeNode == other.mNativeNode);
	}

	public Document getDocument() {
		long n = mNativeNode;
		// Climbs parents until native code reports zero, then wraps the topmost handle as a
		// Document.
		while (true) {
			long k = nativeGetParent(n);
			if (k == 0)
				return new Document(n);
			n = k;
		}
	}
	
	public long getOffset() {
		return nativeGetOffset(mNativeNode);
	}
	
	public Section getParent() {
		long nativeNode = nativeGetParent(mNativeNode);
		return (nativeNode != 0) ? new Section(nativeNode) : null;
	}
	
	public long getVolume() {
		return nativeGetVolume(mNativeNode);
	}
}
