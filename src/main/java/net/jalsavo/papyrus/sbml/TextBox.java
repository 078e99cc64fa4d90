/*
 * The Box subtype that Page.getBoxAt creates for type code 't'; getText reads the box's text
 * through a native call on the inherited handle.
 */
package net.jalsavo.papyrus.sbml;

public class TextBox
    extends Box {

    /* Native interfaces */

    // TextBox
    //
    private native String nativeGetText(long nativeBox);

    /* Protected interfaces */

    protected TextBox(long nativeBox) {
        super(nativeBox);
    }

    /* Public interfaces */

    public String getText() {
        return nativeGetText(this.mNativeBox);
    }
}
