/*
 * Stacks SBML views vertically in a scroll view, each keyed by an "sbml-id". A "load" action finds
 * or creates a view, places it in mSbmlViews by "before" or "after", and starts loading. Only in
 * sbmlViewDidFinishLoading is the view sized, added to the scroll view, laid out and given its
 * loaded action, script and first responder. "remove" and "clear" tear views down, run their
 * unload hooks and shrink the content. setObject must set mContentMargin before any size is
 * computed. Lifecycle calls go to every view in the list.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import net.jalsavo.papyrus.basekit.BKScrollView;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.UIScrollView;
import net.jalsavo.papyrus.basekit.UIScrollViewBase;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Side;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusSbmlListView extends PapyrusSbmlObjectView implements UIScrollView.Delegate {
    /**
     * Container for the stacked views; a view becomes its child only once it has finished loading.
     */
    protected BKScrollView mScrollView;
    /**
     * Stacking order, top to bottom; also holds views that are still loading.
     */
    protected ArrayList<PapyrusSbmlView> mSbmlViews;
    /**
     * Last result of recalcContentSize, used by the scroll view and by scrollToBottomAnimated.
     */
    protected Size mContentSize;
    private Side mContentMargin;

    /**
     * Reports a zero size whatever the helper or bounds.
     */
    public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect bounds) {
        return new Size(0, 0);
    }

    public PapyrusSbmlListView(Context context, Rect frame) {
        super(context, frame);
    }

    public void initAttributes() {
        super.initAttributes();

        // Starts with no views and zero content height.
        mSbmlViews = new ArrayList<>();
        mContentSize = new Size(0, 0);
    }

    public void initSubviews() {
        super.initSubviews();

        mScrollView = new BKScrollView(getContext(), getBounds());
        // flexible width and height
        mScrollView.setAutoresizingMask(UIView.UIViewAutoresizingFlexibleSize);
        mScrollView.setBackgroundColor(Color.TRANSPARENT);
        mScrollView.setDelegate(this);
        addView(mScrollView);
    }

    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.setObject(object, helper);

        // The margin is read first because recalcContentSize, layoutSbmlViews and getSbmlSize all
        // read its sides. Defaults are scrolling on, indicators shown and bouncing off.
        setContentMargin(helper.resolveSideForProperty("content-margin"));
        setScrollEnabled(boolValueForProperty("scroll-enabled", true));
        setShowsScrollIndicator(!boolValueForProperty("scroll-indicator-hidden", false));
        setBounces(boolValueForProperty("bounces", false));
    }

    public void setContentMargin(Side margin) {
        mContentMargin = margin;
    }

    public Side getContentMargin() {
        return mContentMargin;
    }

    public void setScrollEnabled(boolean enabled) {
        mScrollView.setScrollEnabled(enabled);
    }

    public boolean isScrollEnabled() {
        return mScrollView.isScrollEnabled();
    }

    public void setShowsScrollIndicator(boolean shows) {
        // One flag sets both indicators, so the getter reads only the vertical one.
        mScrollView.setShowsVerticalScrollIndicator(shows);
        mScrollView.setShowsHorizontalScrollIndicator(shows);
    }

    public boolean showsScrollIndicator() {
        return mScrollView.showsVerticalScrollIndicator();
    }

    public void setBounces(boolean bounces) {
        mScrollView.setBounces(bounces);
    }

    public boolean bounces() {
        return mScrollView.bounces();
    }

    protected void didActivate() {
        super.didActivate();
        // Every listed view is activated, including views not yet added to the scroll view.
        for (PapyrusSbmlView sbmlView : mSbmlViews) {
            sbmlView.activateObjects();
        }
    }

    protected void didDeactivate() {
        super.didDeactivate();
        for (PapyrusSbmlView sbmlView : mSbmlViews) {
            // Deactivation also counts as unloading: each view turns transparent and fires its
            // unload action and script, but stays in the list.
            sbmlView.deactivateObjects();
            sbmlView.setBackgroundColor(Color.TRANSPARENT);
            performActionWhenUnloadedForSbmlView(sbmlView);
            performScriptWhenUnloadedForSbmlView(sbmlView);
        }
    }

    protected void didSuspend() {
        super.didSuspend();
        for (PapyrusSbmlView sbmlView : mSbmlViews) {
            sbmlView.suspendObjects();
        }
    }

    protected void didResume() {
        super.didResume();
        for (PapyrusSbmlView sbmlView : mSbmlViews) {
            sbmlView.resumeObjects();
        }
    }

    public void discardCaches() {
        super.discardCaches();
    }

    public ArrayList<PapyrusSbmlView> getSbmlViews() {
        ArrayList<PapyrusSbmlView> sbmlViews = super.getSbmlViews();
        // Adds every listed view, including those still loading.
        sbmlViews.addAll(mSbmlViews);
        return sbmlViews;
    }

    public void performAction(String action, PapyrusActionParams params) {
        if (action.equals("load")) {
            loadSbmlViewWithParams(params);
        } else if (action.equals("remove")) {
            removeSbmlViewWithParams(params);
        } else if (action.equals("clear")) {
            removeAllSbmlViews();
        } else if (action.equals("top")) {
            scrollToTopAnimated(true);
        } else if (action.equals("bottom")) {
            scrollToBottomAnimated(true);
        } else {
            super.performAction(action, params);
        }
    }

    protected void loadSbmlViewWithParams(PapyrusActionParams params) {
        // A new or unknown id creates a view; a known id reloads that view in place and keeps its
        // position.
        String sbmlId = params.valueForProperty("sbml-id");
        PapyrusSbmlView sbmlView = getSbmlViewForIdentifier(sbmlId);
        if (sbmlView == null) {
            // A new view starts at this view's size minus the margins and does not autoresize;
            // sizeToFit gives it its real size after loading.
            sbmlView = new PapyrusSbmlView(getContext(), new Rect(getSbmlSize()));
            sbmlView.setUsesBackgroundLoading(params.boolValueForProperty("background-loading", false));
            sbmlView.setAutoresizingMask(UIView.UIViewAutoresizingNone);
            sbmlView.setBackgroundColor(Color.TRANSPARENT);
            sbmlView.setDelegate(this);
            sbmlView.setIdentifier(sbmlId);
            insertSbmlViewWithParams(sbmlView, params);
        }
        loadSbmlViewWithParams(sbmlView, params);
    }

    protected void loadSbmlViewWithParams(PapyrusSbmlView sbmlView, PapyrusActionParams params) {
        String filename = params.valueForProperty("filename");
        if (filename != null) {
            HashMap<String, String> environment = getEnvironmentForSbmlView(sbmlView);
            HashMap<String, String> variables = NSDictionary.toVariables(params.getAllValues());
            // Only views that already hold objects are deactivated, so a view loading for the
            // first time is left alone.
            if (activated() && sbmlView.hasObjects()) {
                sbmlView.deactivateObjects();
            }
            sbmlView.loadContentsOfFileNamed(filename, environment, variables);
        } else {
            String text = params.valueForProperty("text");
            if (text != null) {
                HashMap<String, String> environment = getEnvironmentForSbmlView(sbmlView);
                HashMap<String, String> variables = NSDictionary.toVariables(params.getAllValues());
                if (activated() && sbmlView.hasObjects()) {
                    sbmlView.deactivateObjects();
                }
                sbmlView.loadSbmlText(text, environment, variables);
            }
        }
    }

    protected void insertSbmlViewWithParams(PapyrusSbmlView sbmlView, PapyrusActionParams params) {
        String before = params.valueForProperty("before");
        if (before != null) {
            int index = getIndexOfSbmlViewForIdentifier(before);
            // Integer.MAX_VALUE - 1 means the id was not found. An unknown "before" falls through
            // to "after", and an unknown "after" appends to the end. Example: with list [a, b] and
            // after=a, the index is 0 + 1, so the new view goes between a and b.
            if (index != Integer.MAX_VALUE - 1) {
                mSbmlViews.add(index, sbmlView);
                return;
            }
        }

        String after = params.valueForProperty("after");
        if (after != null) {
            int index = getIndexOfSbmlViewForIdentifier(after);
            if (index != Integer.MAX_VALUE - 1) {
                mSbmlViews.add(index + 1, sbmlView);
                return;
            }
        }

        mSbmlViews.add(sbmlView);
    }

    protected void removeSbmlViewWithParams(PapyrusActionParams params) {
        String sbmlId = params.valueForProperty("sbml-id");
        PapyrusSbmlView sbmlView = getSbmlViewForIdentifier(sbmlId);
        if (sbmlView != null) {
            // Same teardown as removeAllSbmlViews, applied to one view before it leaves the list.
            sbmlView.deactivateObjects();
            sbmlView.setBackgroundColor(Color.TRANSPARENT);
            sbmlView.removeFromSuperview();
            sbmlView.release();
            performActionWhenUnloadedForSbmlView(sbmlView);
            performScriptWhenUnloadedForSbmlView(sbmlView);

            mSbmlViews.remove(sbmlView);
        }
        // The content size is recomputed even when no view matched the id.
        recalcContentSize();
        updateContentSize();
    }

    protected void removeAllSbmlViews() {
        for (PapyrusSbmlView sbmlView : mSbmlViews) {
            sbmlView.deactivateObjects();
            sbmlView.setBackgroundColor(Color.TRANSPARENT);
            sbmlView.removeFromSuperview();
            sbmlView.release();
            performActionWhenUnloadedForSbmlView(sbmlView);
            performScriptWhenUnloadedForSbmlView(sbmlView);
        }
        // The list is cleared after the loop so it is not changed while being iterated. The
        // content then shrinks to the margins alone, and the offset resets without animation.
        mSbmlViews.clear();
        recalcContentSize();
        updateContentSize();
        scrollToTopAnimated(false);
    }

    protected PapyrusSbmlView getSbmlViewForIdentifier(String identifier) {
        for (PapyrusSbmlView sbmlView : mSbmlViews) {
            // Returns the first match, so a duplicate id resolves to the earliest view.
            if (NSString.isEqualToString(sbmlView.getIdentifier(), identifier)) {
                return sbmlView;
            }
        }
        return null;
    }

    protected int getIndexOfSbmlViewForIdentifier(String identifier) {
        for (int i = 0; i < mSbmlViews.size(); i++) {
            if (NSString.isEqualToString(mSbmlViews.get(i).getIdentifier(), identifier)) {
                return i;
            }
        }
        // No-match value; callers compare against this exact number.
        return Integer.MAX_VALUE - 1;
    }

    protected void recalcContentSize() {
        // Width follows this view. Height is the top and bottom margins plus the height of each
        // view in the scroll view. Example: margins of 10 and 10 with views 100 and 50 high give
        // 170.
        float contentWidth = getBounds().width;
        float contentHeight = mContentMargin.top + mContentMargin.bottom;
        for (PapyrusSbmlView sbmlView : mSbmlViews) {
            // A view still loading is in the list but not in the scroll view, so it adds no
            // height.
            if (!UIView.isDescendantOfView(sbmlView, mScrollView)) {
                continue;
            }
            contentHeight += sbmlView.getBounds().size().height;
        }
        mContentSize = new Size(contentWidth, contentHeight);
    }

    protected void updateContentSize() {
        mScrollView.setContentSize(mContentSize);
    }

    protected void layoutSbmlViews() {
        // Places views from the top-left margin, each directly under the one before with no gap; a
        // view not yet in the scroll view takes no slot.
        float offsetX = mContentMargin.left;
        float offsetY = mContentMargin.top;
        for (PapyrusSbmlView sbmlView : mSbmlViews) {
            if (!UIView.isDescendantOfView(sbmlView, mScrollView)) {
                continue;
            }
            sbmlView.setFrame(new Rect(new Point(offsetX, offsetY), sbmlView.getBounds().size()));
            offsetY += sbmlView.getBounds().size().height;
        }
    }

    protected Size getSbmlSize() {
        // Example: a 320 by 480 view with a margin of 10 on each side gives 300 by 460.
        float width = getBounds().width - (mContentMargin.left + mContentMargin.right);
        float height = getBounds().height - (mContentMargin.top + mContentMargin.bottom);
        return new Size(width, height);
    }

    protected void scrollToTopAnimated(boolean animated) {
        mScrollView.setContentOffset(new Point(0, 0), animated);
    }

    protected void scrollToBottomAnimated(boolean animated) {
        // Example: content 900 high in a view 480 high gives an offset of 420. Content shorter
        // than the view gives a negative offset.
        float offsetY = mContentSize.height - getBounds().height;
        mScrollView.setContentOffset(new Point(0, offsetY), animated);
    }

    protected void becomeFirstResponderWhenLoadedForSbmlView(PapyrusSbmlView sbmlView) {
        String identifier = null;

        PapyrusTopSection topSection = sbmlView.getTopSection();
        if (topSection != null) {
            // "first-responder" names an object view in the loaded content; if it is missing or
            // not found, nothing happens.
            identifier = topSection.valueForProperty("first-responder", null);
        }
        if (identifier != null) {
            PapyrusObjectView objectView = sbmlView.getObjectViewForIdentifier(identifier);
            if (objectView != null) {
                objectView.becomeFirstResponder();
            }
        }
    }

    protected void performActionWhenLoadedForSbmlView(PapyrusSbmlView sbmlView) {
        String action = null;

        PapyrusTopSection topSection = sbmlView.getTopSection();
        if (topSection != null) {
            action = topSection.valueForProperty("action-when-loaded", null);
        }

        if (action != null) {
            // Entries of the nested "params" map are copied into the action params. The action is
            // then sent to the delegate as fired by this list view.
            HashMap<String, Object> actionParams = topSection.paramsForProperty("params-when-loaded");
            PapyrusDataActionParams params = new PapyrusDataActionParams(actionParams);
            HashMap<String, Object> values = params.paramsForProperty("params");
            Iterator<String> it = values.keySet().iterator();
            while (it.hasNext()) {
                String property = it.next();
                // Each value is cast to String, so a non-string entry throws ClassCastException.
                params.setValueForProperty(property, (String) values.get(property));
            }
            getDelegate().objectViewDidFireAction(this, action, params);
        }
    }

    protected void performScriptWhenLoadedForSbmlView(PapyrusSbmlView sbmlView) {
        String script = null;

        PapyrusTopSection topSection = sbmlView.getTopSection();
        if (topSection != null) {
            script = topSection.valueForProperty("script-when-loaded", null);
        }

        if (script != null) {
            // The form is optional and is passed as null when absent.
            String form = topSection.valueForProperty("form-when-loaded", null);
            getDelegate().objectViewDidRequestToPerformScript(this, script, form);
        }
    }

    protected void performActionWhenUnloadedForSbmlView(PapyrusSbmlView sbmlView) {
        String action = null;

        PapyrusTopSection topSection = sbmlView.getTopSection();
        if (topSection != null) {
            action = topSection.valueForProperty("action-when-unloaded", null);
        }

        if (action != null) {
            // Same as the loaded case, using the "-when-unloaded" keys. Called from didDeactivate,
            // remove and clear.
            HashMap<String, Object> actionParams = topSection.paramsForProperty("params-when-unloaded");
            PapyrusDataActionParams params = new PapyrusDataActionParams(actionParams);
            HashMap<String, Object> values = params.paramsForProperty("params");
            Iterator<String> it = values.keySet().iterator();
            while (it.hasNext()) {
                String property = it.next();
                params.setValueForProperty(property, (String) values.get(property));
            }
            getDelegate().objectViewDidFireAction(this, action, params);
        }
    }

    protected void performScriptWhenUnloadedForSbmlView(PapyrusSbmlView sbmlView) {
        String script = null;

        PapyrusTopSection topSection = sbmlView.getTopSection();
        if (topSection != null) {
            script = topSection.valueForProperty("script-when-unloaded", null);
        }

        if (script != null) {
            String form = topSection.valueForProperty("form-when-unloaded", null);
            getDelegate().objectViewDidRequestToPerformScript(this, script, form);
        }
    }

    /**
     * Returning null offers no zoom view; the scroll delegate callbacks below do nothing.
     */
    public View getViewForZoomingInScrollView(UIScrollViewBase scrollView) {
        return null;
    }

    public void scrollViewDidScroll(UIScrollViewBase scrollView) {
    }

    public void scrollViewWillBeginDragging(UIScrollViewBase scrollView) {
    }

    public void scrollViewDidEndDragging(UIScrollViewBase scrollView, boolean decelerate) {
    }

    public void scrollViewWillBeginDeceleration(UIScrollViewBase scrollView) {
    }

    public void scrollViewDidEndDecelerating(UIScrollViewBase scrollView) {
    }

    public void scrollViewDidEndScrollingAnimation(UIScrollViewBase scrollView) {
    }

    public void scrollViewDidZoom(UIScrollViewBase scrollView) {
    }

    public void scrollViewWillBeginZooming(UIScrollViewBase scrollView, View view) {
    }

    public void scrollViewDidEndZooming(UIScrollViewBase scrollView, View view, float scale) {
    }

    public void scrollViewWillBeginPulling(UIScrollViewBase scrollView) {
    }

    public void scrollViewDidEndPulling(UIScrollViewBase scrollView, boolean shouldRefresh) {
    }

    public void scrollViewDidRequestToRefresh(UIScrollViewBase scrollView) {
    }

    public void sbmlViewDidFinishLoading(PapyrusSbmlView sbmlView) {
        super.sbmlViewDidFinishLoading(sbmlView);

        // The view must be sized and in the scroll view before recalcContentSize and
        // layoutSbmlViews run, because both skip views outside it. A reloaded view that is already
        // a child is not added again.
        sbmlView.sizeToFit();
        if (!UIView.isDescendantOfView(sbmlView, mScrollView)) {
            mScrollView.addView(sbmlView);
        }

        recalcContentSize();
        updateContentSize();
        layoutSbmlViews();

        // The hooks run after layout. The list then scrolls to the bottom, even when the loaded
        // view was inserted higher up by "before" or "after".
        performActionWhenLoadedForSbmlView(sbmlView);
        performScriptWhenLoadedForSbmlView(sbmlView);
        becomeFirstResponderWhenLoadedForSbmlView(sbmlView);

        scrollToBottomAnimated(true);

        // Brings the new view to this list's state: activated, and also suspended if the list is
        // suspended.
        if (activated()) {
            sbmlView.activateObjects();
            if (suspended()) {
                sbmlView.suspendObjects();
            }
        }
    }

    public void release() {
        super.release();
        // Views are released here but stay in the list and in the scroll view.
        for (PapyrusSbmlView sbmlView : mSbmlViews) {
            sbmlView.release();
        }
    }
}
