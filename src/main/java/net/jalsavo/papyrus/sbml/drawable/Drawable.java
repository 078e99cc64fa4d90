/*
 * Base of the pooled drawing primitives: public position and size fields plus a weak link to the
 * DrawableFactory that created the instance, which subclasses use in recycle to return themselves
 * to that factory's pool.
 */
package net.jalsavo.papyrus.sbml.drawable;

import java.lang.ref.WeakReference;

public abstract class Drawable {

    public float x = 0.0f, y = 0.0f;
    public float width = 0.0f, height = 0.0f;

    /**
     * The weak reference lets the factory be garbage-collected while drawables still exist;
     * getFactory then returns null, and the subclasses' recycle skips pooling.
     */
    private final WeakReference<DrawableFactory> mFactory;

    //
    // subclass
    //

    public void setRect(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    protected DrawableFactory getFactory() {
        DrawableFactory factory = this.mFactory.get();
        return factory;
    }

    public abstract void recycle();

    //
    // constructor
    //

    Drawable(DrawableFactory factory) {
        super();
        this.mFactory = new WeakReference<>(factory);
    }
}
