/*
 * Text primitive holding a string, font, direction, color and matrix array; recycle clears the
 * text, font and matrix and returns the instance to its factory's pool.
 */
package net.jalsavo.papyrus.sbml.drawable;

import net.jalsavo.papyrus.sbml.Font;

public class TextDrawable extends Drawable {

    public String text;
    public Font font;
    /**
     * Filled from the textAlign argument of createTextDrawable.
     */
    public int direction;
    public int color;
    public float[] matrix;

    //
    // Drawable
    //

    @Override
    public void recycle() {
        this.text = null;
        this.font = null;
        this.matrix = null;
        DrawableFactory factory = this.getFactory();
        if (factory != null) {
            factory.recycle(this);
        }
    }

    //
    // constructor
    //

    public TextDrawable(DrawableFactory factory) {
        super(factory);
    }
}
