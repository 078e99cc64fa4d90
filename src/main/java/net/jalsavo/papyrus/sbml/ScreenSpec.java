/*
 * Plain mutable screen metrics; PageCompileParams copies its size, status bar, bottom edge and
 * density fields.
 */
package net.jalsavo.papyrus.sbml;

public class ScreenSpec {

    public float width;
    public float height;
    public float statusBarHeight;
    public float edgeBottom;
    public float density;
    public float dpFactor;
    public float scale;

}
