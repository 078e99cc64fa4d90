/*
 * Border primitive with arrays of line widths, colors, styles and corner radii. DrawableFactory
 * fills it in, and recycle returns it to that factory's pool.
 */
package net.jalsavo.papyrus.sbml.drawable;

public class BorderDrawable extends Drawable {

    public float[] lineWidth;
    public int[] lineColor;
    public String[] lineStyle;
    public float[] radius;

    //
    // Drawable
    //

    @Override
    public void recycle() {
        // Dropping the arrays stops a pooled instance from keeping them alive;
        // createBorderDrawable sets new ones on reuse.
        this.lineWidth = null;
        this.lineColor = null;
        this.lineStyle = null;
        this.radius = null;
        DrawableFactory factory = this.getFactory();
        if (factory != null) {
            factory.recycle(this);
        }
    }

    //
    // constructor
    //

    BorderDrawable(DrawableFactory factory) {
        super(factory);
    }
}
