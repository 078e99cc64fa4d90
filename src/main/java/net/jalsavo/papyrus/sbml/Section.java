/*
 * Wraps a native section node, using the mNativeNode handle inherited from ElementNode. Children
 * are reached by index, either as any node or as sections only. Each child handle is wrapped by
 * its one-character type code, and a zero handle becomes null. Text and ancestry queries are
 * forwarded to native calls.
 */
package net.jalsavo.papyrus.sbml;

public class Section extends ElementNode {

    /**
     * Type-code buffer created on the first getChildNodeAt call and reused by every later call on
     * this Section; each call overwrites it before reading it.
     */
    private char[] mNodeType = null;

    /* Native interfaces */

    // Section
    //
    private native long nativeGetChildNodeAt(long nativeSection, int index, char[] nodeType);
    private native int  nativeGetChildNodeCount(long nativeSection);
    private native long nativeGetChildSectionAt(long nativeSection, int index);
    private native int  nativeGetChildSectionCount(long nativeSection);
    private native String nativeGetText(long nativeSection);
    private native boolean nativeIsAncestorOf(long nativeSection, long nativeNode);

    /* Protected interfaces */

    protected Section(long nativeNode) {
        super(nativeNode);
    }

    /* Public interfaces */

    public Node getChildNodeAt(int index) {
        if (this.mNodeType == null)
            this.mNodeType = new char[1];

        long nativeNode = nativeGetChildNodeAt(this.mNativeNode, index, this.mNodeType);
        if (nativeNode != 0) {
            // Code 's' gives a Section and 't' a TextNode; any other code gives a plain Node.
            if (this.mNodeType[0] == 's')
                return new Section(nativeNode);
            else if (this.mNodeType[0] == 't')
                return new TextNode(nativeNode);
            else
                return new Node(nativeNode);
        }
        return null;
    }

    public int getChildNodeCount() {
        return nativeGetChildNodeCount(this.mNativeNode);
    }

    public Section getChildSectionAt(int index) {
        long nativeSection = nativeGetChildSectionAt(this.mNativeNode, index);
        return nativeSection != 0 ? new Section(nativeSection) : null;
    }

    public int getChildSectionCount() {
        return nativeGetChildSectionCount(this.mNativeNode);
    }

    public String getText() {
        return nativeGetText(this.mNativeNode);
    }

    public boolean isAncestorOf(Node node) {
        // A null node throws NullPointerException when its handle is read.
        return nativeIsAncestorOf(this.mNativeNode, node.mNativeNode);
    }

}
