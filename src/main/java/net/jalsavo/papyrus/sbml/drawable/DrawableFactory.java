/*
 * Object pool for the drawing primitives, with one free list per kind. Each create method takes
 * the instance pooled earliest of its kind, or builds a new one bound to this factory when that
 * list is empty, then overwrites its fields with the arguments. A drawable's own recycle clears
 * its reference fields and calls the matching recycle overload here, which appends it to the list.
 * Instances therefore cycle through create, use, recycle and create again, and the lists have no
 * size limit.
 */
package net.jalsavo.papyrus.sbml.drawable;

import java.util.ArrayList;

import net.jalsavo.papyrus.sbml.Font;

public class DrawableFactory {

    //
    // private
    //

    private final ArrayList<RectDrawable> mRectDrawables;
    private final ArrayList<TextDrawable> mTextDrawables;
    private final ArrayList<LinesDrawable> mLinesDrawables;
    private final ArrayList<ImageDrawable> mImageDrawables;
    private final ArrayList<BorderDrawable> mBorderDrawables;

    //
    // methods
    //

    public RectDrawable createRectDrawable(float x, float y, float width, float height, int color, float[] radius) {
        RectDrawable drawable;
        // remove(0) hands out the instance that was pooled earliest, and the remaining ones move
        // up.
        if (this.mRectDrawables.size() > 0) {
            drawable = this.mRectDrawables.remove(0);
        }
        else {
            drawable = new RectDrawable(this);
        }
        drawable.setRect(x, y, width, height);
        drawable.color = color;
        drawable.radius = radius;
        return drawable;
    }

    public TextDrawable createTextDrawable(float x, float y, float width, float height, String text,
                                           Font font, int textAlign, int textColor, float[] textMatrix) {
        TextDrawable drawable;
        if (this.mTextDrawables.size() > 0) {
            drawable = this.mTextDrawables.remove(0);
        }
        else {
            drawable = new TextDrawable(this);
        }
        drawable.setRect(x, y, width, height);
        drawable.text = text;
        drawable.font = font;
        // The textAlign argument is stored in the field named direction.
        drawable.direction = textAlign;
        drawable.color = textColor;
        drawable.matrix = textMatrix;
        return drawable;
    }

    public LinesDrawable createLinesDrawable(float[] points, int color, float width, boolean closed) {
        LinesDrawable drawable;
        if (this.mLinesDrawables.size() > 0) {
            drawable = this.mLinesDrawables.remove(0);
        }
        else {
            drawable = new LinesDrawable(this);
        }
        drawable.points = points;
        drawable.color = color;
        // LinesDrawable declares its own width field, which hides Drawable.width, so this sets the
        // line width. No setRect is called, so x, y, height and the base width keep whatever the
        // instance held before, zeros for a new one.
        drawable.width = width;
        drawable.closed = closed;
        return drawable;
    }

    public ImageDrawable createImageDrawable(float x, float y, float width, float height, String name, String method, int capMask) {
        ImageDrawable drawable;
        if (this.mImageDrawables.size() > 0) {
            drawable = this.mImageDrawables.remove(0);
        }
        else {
            drawable = new ImageDrawable(this);
        }
        drawable.setRect(x, y, width, height);
        drawable.name = name;
        drawable.method = method;
        drawable.capMask = capMask;
        return drawable;
    }

    public BorderDrawable createBorderDrawable(float x, float y, float width, float height,
                                               float[] lineWidths, int[] lineColors, String[] lineStyles, float[] radius) {
        BorderDrawable drawable;
        if (this.mBorderDrawables.size() > 0) {
            drawable = this.mBorderDrawables.remove(0);
        }
        else {
            drawable = new BorderDrawable(this);
        }
        drawable.setRect(x, y, width, height);
        // The arrays are stored as given, not copied, so later changes the caller makes to them
        // show up in the drawable.
        drawable.lineWidth = lineWidths;
        drawable.lineColor = lineColors;
        drawable.lineStyle = lineStyles;
        drawable.radius = radius;
        return drawable;
    }

    //
    // subclass
    //

    protected void recycle(final RectDrawable drawable) {
        // add does not check whether the instance is already in the list, so recycling the same
        // object twice queues it twice.
        this.mRectDrawables.add(drawable);
    }
    protected void recycle(final TextDrawable drawable) {
        this.mTextDrawables.add(drawable);
    }
    protected void recycle(final LinesDrawable drawable) {
        this.mLinesDrawables.add(drawable);
    }
    protected void recycle(final ImageDrawable drawable) {
        this.mImageDrawables.add(drawable);
    }
    protected void recycle(final BorderDrawable drawable) {
        this.mBorderDrawables.add(drawable);
    }

    //
    // constructor
    //

    public DrawableFactory() {
        super();
        this.mRectDrawables = new ArrayList<>();
        this.mTextDrawables = new ArrayList<>();
        this.mLinesDrawables = new ArrayList<>();
        this.mImageDrawables = new ArrayList<>();
        this.mBorderDrawables = new ArrayList<>();
    }
}
