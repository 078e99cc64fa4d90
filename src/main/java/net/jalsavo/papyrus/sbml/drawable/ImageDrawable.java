package net.jalsavo.papyrus.sbml.drawable;

/**
 * Image drawable. name is the image as the page names it; method is how it fills the rect
 * ("pattern" tiles it); capMask tells which edges of a stretched image keep their caps.
 */
public class ImageDrawable extends Drawable {

    public String name;
    public String method;
    public int capMask;

    //
    // Drawable
    //

    @Override
    public void recycle() {
        // Drop the strings so a pooled instance does not keep them; createImageDrawable sets all
        // three fields again.
        this.name = null;
        this.method = null;
        DrawableFactory factory = this.getFactory();
        if (factory != null) {
            factory.recycle(this);
        }
    }

    //
    // constructor
    //

    public ImageDrawable(DrawableFactory factory) {
        super(factory);
    }
}
