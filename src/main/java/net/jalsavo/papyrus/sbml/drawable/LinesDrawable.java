/*
 * Polyline primitive holding a point array, color, line width and closed flag; recycle drops the
 * point array and returns the instance to its factory's pool.
 */
package net.jalsavo.papyrus.sbml.drawable;

public class LinesDrawable extends Drawable {

    public float[] points;
    public int color;
    public float width;
    public boolean closed;

    //
    // Drawable
    //

    @Override
    public void recycle() {
        this.points = null;
        DrawableFactory factory = this.getFactory();
        if (factory != null) {
            factory.recycle(this);
        }
    }

    //
    // constructor
    //

    public LinesDrawable(DrawableFactory factory) {
        super(factory);
    }
}
