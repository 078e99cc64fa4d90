/*
 * Filled rectangle primitive with a color and a corner radius array; recycle drops the radius
 * array and returns the instance to its factory's pool.
 */
package net.jalsavo.papyrus.sbml.drawable;

public class RectDrawable extends Drawable {

    public int color;
    public float[] radius;

    //
    // Drawable
    //

    @Override
    public void recycle() {
        this.radius = null;
        DrawableFactory factory = this.getFactory();
        if (factory != null) {
            factory.recycle(this);
        }
    }

    //
    // constructor
    //

    public RectDrawable(DrawableFactory factory) {
        super(factory);
    }
}
