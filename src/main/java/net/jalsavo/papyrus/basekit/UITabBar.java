/*
 * Implements a horizontal tab bar that splits its width evenly among one item view per
 * UITabBarItem and marks at most one of them as selected. setItems rebuilds the item views, lays
 * them out and restyles them; setSelectedItem only restyles. A tap reports the hit item to the
 * delegate but does not change the selection, so the selection changes only when setSelectedItem
 * is called. Every bar attached to a parent is kept in a shared static list, so that changing the
 * shared title text attributes restyles all of them through updateAppearance.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Side;
import net.jalsavo.papyrus.sbml.Size;

public class UITabBar extends UIView {

    /**
     * Called from touchesEnded with the tapped item; the bar's selection is left to the receiver.
     */
    public interface Delegate {
        void tabBarDidSelectItem(UITabBar tabBar, UITabBarItem item);
    }

    private Delegate mDelegate;
    private ArrayList<UITabBarItem> mItems;
    /**
     * Index into both mItems and mItemViews, or BaseKit.NotFound; the two lists are rebuilt
     * together in reloadItems, so one index serves both.
     */
    private int mSelectedIndex;
    /**
     * Applied as the background of item views when they are created in loadItemView.
     */
    private int mBarTintColor;
    private ArrayList<ItemView> mItemViews;

    /**
     * Bars currently attached to a parent, shared by all instances so updateAppearance can reach
     * each of them.
     */
    private static ArrayList<UITabBar> sTabBars = new ArrayList<>();

    /**
     * Starting font of every item's title label, replaced in updateStatus whenever the title text
     * attributes for a state give a font.
     */
    static private UIFont sDefaultTitleFont = UIFont.getSystemFontOfSize(11);

    public UITabBar(Context context) {
        super(context);
    }

    public UITabBar(Context context, Rect backingFrame) {
        super(context, backingFrame);
    }

    public UITabBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UITabBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onCreateView(AttributeSet attrs) {
        super.onCreateView(attrs);

        mItems = new ArrayList<>();
        mItemViews = new ArrayList<>();
        mSelectedIndex = BaseKit.NotFound; // no selection
        mBarTintColor = Color.rgb(0xf7, 0xf7, 0xf7);
    }

    @Override
    public void didMoveToSuperview() {
        super.didMoveToSuperview();

        // Adding only when not already present keeps each bar in the list once, even if it is
        // moved between parents.
        if (getParent() != null) {
            if (!sTabBars.contains(this))
                sTabBars.add(this);
        }

        // A detached bar is dropped so updateAppearance stops restyling it.
        if (getParent() == null) {
            if (sTabBars.contains(this))
                sTabBars.remove(this);
        }
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    public void setItems(ArrayList<UITabBarItem> items, boolean animated) {
        // The caller's list itself is kept, not a copy.
        mItems = items;
        // A selection past the end of the new list is cleared; for example, index 3 with a new
        // list of two items becomes NotFound. A smaller index stays and now points at whatever
        // item is there.
        if (mSelectedIndex != BaseKit.NotFound && mSelectedIndex >= mItems.size())
            mSelectedIndex = BaseKit.NotFound; // no selection

        reloadItems(animated);
    }

    public ArrayList<UITabBarItem> getItems() {
        return mItems;
    }

    public UITabBarItem getItemAtIndex(int index) {
        // Only the upper bound is checked: an index equal to or past the size gives null.
        if (mItems.size() > index)
            return mItems.get(index);
        return null;
    }

    public void setSelectedItem(UITabBarItem selectedItem) {
        // The selection is stored as an index, so it follows position in mItems rather than the
        // item object.
        mSelectedIndex = NSArray.getIndexOfObject(mItems, selectedItem);

        updateStatus();
    }

    public UITabBarItem getSelectedItem() {
        return (mSelectedIndex != BaseKit.NotFound) ? mItems.get(mSelectedIndex) : null;
    }

    public void setBarTintColor(int color) {
        mBarTintColor = color;
    }

    private void reloadItems(boolean animated) {
        // Old item views are detached before new ones are made, so each rebuild leaves exactly one
        // view per item.
        for (UIView itemView : mItemViews)
            UIView.removeFromSuperview(itemView);
        mItemViews.clear();

        for (UITabBarItem item : mItems) {
            ItemView itemView = loadItemView(item);
            mItemViews.add(itemView);
        }

        // Layout runs before updateStatus, so restyling happens on views that already have frames.
        layoutItemViews();

        updateStatus();
    }

    private ItemView loadItemView(UITabBarItem item) {
        ItemView itemView = new ItemView(getContext());
        itemView.setItem(item);
        itemView.setAutoresizingMask(UIView.UIViewAutoresizingNone);
        itemView.setBackgroundColor(mBarTintColor);

        addView(itemView);

        return itemView;
    }

    private void layoutItemViews() {
        // Equal-width columns: with 320 px of width and 4 item views each is 80 wide, at x = 0,
        // 80, 160 and 240, all taking the bar's full height.
        float width = getBounds().width / mItemViews.size();
        float height = getBounds().height;
        float x = 0;

        for (UIView itemView : mItemViews) {
            itemView.setFrame(new Rect(x, 0, width, height));
            x += width;
        }
    }

    private void updateStatus() {
        // With no selection, no view matches, so every item gets the normal style.
        ItemView selectedItemView = mSelectedIndex != BaseKit.NotFound ? mItemViews.get(mSelectedIndex) : null;

        for (ItemView itemView : mItemViews) {
            // control state 4 is "selected", 0 is "normal"
            if (itemView == selectedItemView) {
                // Passing the label's current font and color as the fallback means a state with no
                // attribute of its own leaves that property as it was.
                itemView.getTitleLabel().setFont(getTitleFontForState(UIControl.StateSelected, itemView.getTitleLabel().getFont()));
                itemView.getTitleLabel().setTextColor(getTitleColorForState(UIControl.StateSelected, itemView.getTitleLabel().getTextColor()));
                // Each item view holds both images and switches between them by hiding one, rather
                // than swapping images.
                itemView.getImageView().setHidden(true);
                itemView.getSelectedImageView().setHidden(false);
            }
            else {
                itemView.getTitleLabel().setFont(getTitleFontForState(UIControl.StateNormal, itemView.getTitleLabel().getFont()));
                itemView.getTitleLabel().setTextColor(getTitleColorForState(UIControl.StateNormal, itemView.getTitleLabel().getTextColor()));
                itemView.getImageView().setHidden(false);
                itemView.getSelectedImageView().setHidden(true);
            }

            // Asks for a relayout, because a changed font can change the title height that
            // layoutSubviews(UITabBarItem) uses.
            itemView.requestLayout();
        }
    }

    private UIFont getTitleFontForState(int state, UIFont defaultFont) {
        HashMap<String, Object> attributes = UITabBarItem.getTitleTextAttributes(state);
        if (attributes != null) {
            // The attribute maps are keyed by string; "font" must hold a UIFont, or the cast
            // fails.
            UIFont font = (UIFont) attributes.get("font");
            if (font != null)
                return font;
        }

        return defaultFont;
    }

    private int getTitleColorForState(int state, int defaultColor) {
        HashMap<String, Object> attributes = UITabBarItem.getTitleTextAttributes(state);
        if (attributes != null) {
            // "foreground-color" must hold an Integer color value.
            Integer color = (Integer) attributes.get("foreground-color");
            if (color != null)
                return color;
        }

        return defaultColor;
    }

    private int getIndexOfItemAtPoint(Point point) {
        for (int index = 0; index < mItemViews.size(); ++index) {
            ItemView itemView = mItemViews.get(index);
            // Item frames and the touch location are both in the bar's coordinates; the first view
            // whose frame contains the point wins.
            if (itemView.getFrame().contains(point))
                return index;
        }
        return BaseKit.NotFound;
    }

    //
    // Events
    //

    @Override
    public void touchesEnded(MotionEvent event) {
        super.touchesEnded(event);

        // Only a single tap counts; the click sound plays whenever an item is hit, even with no
        // delegate set.
        if (isSingleTapUp(event)) {
            Point location = getLocationInView(event, this);
            int index = getIndexOfItemAtPoint(location);
            if (index != BaseKit.NotFound) {
                if (mDelegate != null)
                    mDelegate.tabBarDidSelectItem(this, mItems.get(index));
                playClickSound();
            }
        }
    }

    /**
     * Shows one item as a title label along the bottom and two stacked image views above it, of
     * which updateStatus makes one visible.
     */
    private class ItemView extends UIView {

        private UILabel mTitleLabel;
        private UIImageView mImageView;
        private UIImageView mSelectedImageView;

        private UITabBarItem mItem;

        public ItemView(Context context) {
            super(context);
        }

        @Override
        protected void onCreateView(AttributeSet attrs) {
            super.onCreateView(attrs);

            mTitleLabel = new UILabel(getContext());
            mTitleLabel.setAutoresizingMask(UIView.UIViewAutoresizingNone);
            mTitleLabel.setBackgroundColor(Color.TRANSPARENT);
            mTitleLabel.setTextAlignment(NSText.NSTextAlignment.Center);
            mTitleLabel.setLineBreakMode(NSParagraphStyle.NSLineBreakMode.TruncatingTail);
            mTitleLabel.setFont(sDefaultTitleFont);
            addView(mTitleLabel);

            mImageView = new UIImageView(getContext());
            mImageView.setAutoresizingMask(UIView.UIViewAutoresizingNone);
            mImageView.setBackgroundColor(Color.TRANSPARENT);
            mImageView.setContentMode(UIView.UIViewContentMode.FIT);
            addView(mImageView);

            mSelectedImageView = new UIImageView(getContext());
            mSelectedImageView.setAutoresizingMask(UIView.UIViewAutoresizingNone);
            mSelectedImageView.setBackgroundColor(Color.TRANSPARENT);
            mSelectedImageView.setContentMode(UIView.UIViewContentMode.FIT);
            addView(mSelectedImageView);
        }

        @Override
        protected void layoutSubviews() {
            super.layoutSubviews();

            // Without an item there is nothing to size against, so only the base layout runs.
            if (mItem != null)
                layoutSubviews(mItem);
        }

        public void setItem(UITabBarItem item) {
            mItem = item;

            mTitleLabel.setText(item.getTitle());
            mImageView.setImage(mItem.getImage());
            mSelectedImageView.setImage(mItem.getSelectedImage());

            // Laying out is skipped while the view has zero size; it runs later from
            // layoutSubviews once the view has a frame.
            if (!getBounds().size().equals(new Size(0, 0)))
                layoutSubviews(mItem);
        }

        public UILabel getTitleLabel() {
            return mTitleLabel;
        }

        public UIImageView getImageView() {
            return mImageView;
        }

        public UIImageView getSelectedImageView() {
            return mSelectedImageView;
        }

        protected void layoutSubviews(UITabBarItem item) {
            UIFont font = mTitleLabel.getFont();
            // Title height comes from font metrics; the descender is subtracted so the text's
            // extent below the baseline is included.
            float titleLabelHeight = font.ascender() - font.descender();
            Side imageInsets = item.getImageInsets();
            Point positionAdjustment = item.getTitlePositionAdjustment();

            float margin = DisplayUtils.DP2PX(3);

            float imageViewX = imageInsets.left + margin;
            float imageViewY = imageInsets.top + margin;
            float imageViewWidth = getBounds().width - (imageInsets.left + imageInsets.right + margin * 2);
            // With zero insets, margin 6, height 49 and title height 13, the image is 49 - 6 - (13
            // + 12) = 18 tall, starting at y = 6 and ending at y = 24, which is where the title
            // begins.
            float imageViewHeight =  getBounds().height - margin - (imageInsets.top + imageInsets.bottom + titleLabelHeight + margin * 2);

            mImageView.setFrame(new Rect(imageViewX, imageViewY, imageViewWidth, imageViewHeight));
            mSelectedImageView.setFrame(new Rect(imageViewX, imageViewY, imageViewWidth, imageViewHeight));

            float titleLabelX = margin + positionAdjustment.x;
            // Continuing that example, the title sits at y = 49 - 13 - 12 = 24 and is 13 + 12 = 25
            // tall, so it reaches the bottom edge; positionAdjustment shifts it without resizing
            // it.
            float titleLabelY = getBounds().height - titleLabelHeight - margin * 2 + positionAdjustment.y;
            float titleLabelWidth = getBounds().width - margin * 2;
            mTitleLabel.setFrame(new Rect(titleLabelX, titleLabelY, titleLabelWidth,  titleLabelHeight + margin * 2));
        }

    }

    //
    // UIAppearance
    //

    public static void updateAppearance() {
        // Walks only the bars attached to a parent at the time of the call.
        for (UITabBar tabBar : sTabBars) {
            tabBar.updateStatus();
        }
    }

}
