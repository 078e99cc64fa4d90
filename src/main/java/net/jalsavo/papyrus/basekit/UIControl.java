/*
 * State and event constants are distinct bit flags. States combine with | into UIButton's
 * per-state keys, and events combine into the action masks matched by invokeAction.
 */
package net.jalsavo.papyrus.basekit;

public class UIControl {

    public final static int StateNormal = 0;
    public final static int StateHighlighted = 1;
    public final static int StateDisabled = 2;
    public final static int StateSelected = 4;

    public final static int EventTouchDown = 1;
    public final static int EventTouchUpInside = 2;
    public final static int EventTouchUpOutside = 4;
    public final static int EventTouchCancel = 8;
    public final static int EventEditingChanged = 16;

}
