/*
 * Tab bar holding a list of buttons and one selected index. Selecting an index clears every
 * button's selected state, then sets it on the chosen one. A press looks up the sender's index,
 * selects it and tells the delegate. The list starts empty when the view is created; setButtons
 * replaces it with a sorted copy and reapplies the stored index.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

import net.jalsavo.papyrus.sbml.Rect;

/**
 * [진행중. 개발중]
 */

public class BKTabMenuView extends BKView {
    /**
     * Starts at 0, so setButtons selects the first button. Integer.MAX_VALUE - 1 marks no
     * selection and is out of range for any list, so setButtons then selects nothing.
     */
    private int mSelectIndex;
    private ArrayList<UIButton> mButtons;

    public interface Delegate {
        void tabMenuViewDidSelectMenuAtIndex(BKTabMenuView tabMenuView, int index);
    }
    private Delegate mDelegate;

    public BKTabMenuView(Context context) {
        super(context);
    }

    public BKTabMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BKTabMenuView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BKTabMenuView(Context context, Rect frame) {
        super(context, frame);
    }

    @Override
    protected void onCreateView(AttributeSet attrs) {
        super.onCreateView(attrs);

        mButtons = new ArrayList<>();
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    public void setButtons(ArrayList<UIButton> buttons) {
        mButtons = NSArray.getSortedArray(buttons);
        // Example: with stored index 2 and a new list of two buttons, the index is out of range,
        // so no button changes and the index stays 2.
        selectMenuAtIndex(mSelectIndex);
    }

    public ArrayList<UIButton> getButtons() {
        return mButtons;
    }

    public void selectMenuAtIndex(int index) {
        mSelectIndex = index;

        // Only the upper bound is checked; index must not be negative.
        if (index < mButtons.size()) {
            for (View button : mButtons) {
                button.setSelected(false);
            }

            View button = mButtons.get(mSelectIndex);

            if (button != null) {
                button.setSelected(true);
            }
        }
    }

    public void deselectMenuAtIndex(int index) {
        // Only the given button is cleared; the others keep their state.
        mSelectIndex = Integer.MAX_VALUE - 1;

        if (index < mButtons.size()) {
            View button = mButtons.get(index);

            if (button != null) {
                button.setSelected(false);
            }
        }
    }

    public int getSelectIndex() {
        return mSelectIndex;
    }

    public void menuButtonPressed(View sender) {
        // indexOf gives -1 for a view not in the list.
        int selectIndex = mButtons.indexOf(sender);
        BKTabMenuView.this.selectMenuAtIndex(selectIndex);

        // Called without a null check, so the delegate must be set before any press.
        mDelegate.tabMenuViewDidSelectMenuAtIndex(BKTabMenuView.this, selectIndex);
    }
}
