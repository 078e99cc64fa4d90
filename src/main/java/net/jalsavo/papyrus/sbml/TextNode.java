/*
 * The Node subtype that Section.getChildNodeAt creates for type code 't'; getText fetches its text
 * natively using the inherited handle.
 */
package net.jalsavo.papyrus.sbml;

public class TextNode
    extends Node {

    /* Native interfaces */

    // Node (TextNode)
    //
    private native String nativeGetText(long nativeNode);

    /* Public interfaces */

    public TextNode(long nativeNode) {
        super(nativeNode);
    }

    public String getText() {
        return nativeGetText(this.mNativeNode);
    }
}
