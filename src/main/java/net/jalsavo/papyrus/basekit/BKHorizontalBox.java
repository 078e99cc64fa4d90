/*
 * Lays out a view's children in one horizontal row, with each child centered vertically in the
 * box's bounds. On every layout pass the item list is rebuilt from the current children, hidden
 * items are dropped, and the rest are placed left to right using the configured spacing and
 * alignment. Because of that rebuild, a list given to setItems holds only until the next pass.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

import net.jalsavo.papyrus.sbml.Rect;

public class BKHorizontalBox extends BKView {
    public enum Alignment {
        DEFAULT, LEFT, CENTER, RIGHT
    }

    private float mItemSpacing;
    private Alignment mAlignment;
    private ArrayList<View> mItems;


    public BKHorizontalBox(Context context) {
        super(context);
    }

    public BKHorizontalBox(Context context, Rect bounds) {
        super(context, bounds);
    }

    public BKHorizontalBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BKHorizontalBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    @Override
    public void initAttributes() {
        super.initAttributes();

        mAlignment = Alignment.DEFAULT;
        mItemSpacing = 0;
        mItems = new ArrayList<>();
    }

    @Override
    protected void layoutSubviews() {
        super.layoutSubviews();

        mItems.clear();
        for (int i = 0; i < getChildCount(); i++) {
            View item = getChildAt(i);
            mItems.add(item);
        }

        ArrayList<View> visibleItems = getVisibleItems();
        if (visibleItems.size() > 0) {
            layoutVisibleItems(visibleItems);
        }
    }

    public void setItemSpacing(float itemSpacing) {
        mItemSpacing = itemSpacing;
    }

    public float getItemSpacing() {
        return mItemSpacing;
    }

    public void setAlignment(Alignment align) {
        mAlignment = align;
    }

    public Alignment getAlignment() {
        return mAlignment;
    }

    public void setItems(ArrayList<View> items) {
        mItems = NSArray.getSortedArray(items);
    }

    public ArrayList<View> getItems() {
        return mItems;
    }

    protected void layoutVisibleItems(ArrayList<View> visibleItems) {
        float widthOfAllItems = getWidthOfItems(visibleItems);
        float itemSpacing = mItemSpacing;
        // DEFAULT with zero spacing spreads the leftover width evenly between items. For example,
        // bounds width 300 and three 60-wide items give (300 - 180) / 2 = 60, so the items start
        // at x 0, 120 and 240. With a single item the divisor is zero, but spacing is only added
        // after an item, so that item still sits at x 0.
        if (mAlignment == Alignment.DEFAULT && itemSpacing == 0) {
            itemSpacing = (getBounds().width - widthOfAllItems) / (visibleItems.size() - 1);
        }

        float leftmost = 0;
        // CENTER splits the free width between both sides: width 300, items totalling 180 and
        // spacing 10 make a 200-wide row that starts at 50. RIGHT would start that row at 100,
        // while LEFT and DEFAULT start at 0.
        if (mAlignment == Alignment.CENTER) {
            float width = widthOfAllItems + (visibleItems.size() - 1) * itemSpacing;
            leftmost = (getBounds().width - width) / 2;
        }
        if (mAlignment == Alignment.RIGHT) {
            float width = widthOfAllItems + (visibleItems.size() - 1) * itemSpacing;
            leftmost = getBounds().width - width;
        }

        float originX = leftmost;
        for (View item : visibleItems) {
            // originY comes out negative when an item is taller than the box, so the item
            // overflows equally above and below.
            float originY = (getBounds().height - UIView.getBounds(item).height) / 2;
            UIView.setFrame(item, new Rect(originX, originY, UIView.getBounds(item).width, UIView.getBounds(item).height));

            originX += UIView.getBounds(item).width + itemSpacing;
        }
    }

    protected ArrayList<View> getVisibleItems() {
        ArrayList<View> visibleItems = new ArrayList<>();
        for (View item : mItems) {
            if (!UIView.isHidden(item)) {
                visibleItems .add(item);
            }
        }
        return visibleItems;
    }

    protected float getWidthOfItems(ArrayList<View> items) {
        float width = 0;
        for (View item : items) {
            width += UIView.getBounds(item).width;
        }

        return width;
    }
}
