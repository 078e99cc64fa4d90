package net.jalsavo.storebase;
import android.view.KeyEvent;
import android.view.View;
import java.util.ArrayList;
import java.util.HashMap;
import net.jalsavo.papyrus.PapyrusActionPrompt;
import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.PapyrusInputHandler;
import net.jalsavo.papyrus.PapyrusInputMark;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusPromptButton;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.PapyrusTabBarView;
import net.jalsavo.papyrus.basekit.BKGeometry;
import net.jalsavo.papyrus.basekit.BKScriptContext;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.JSObject;
import net.jalsavo.papyrus.basekit.NSLocale;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.UIScrollViewBase;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;

/**
 * Base view that acts as data source and delegate for the store object views. Every subview it
 * builds gets the same delegate, the object view as owner, and the current mLayout.
 */
public class StoreBaseView extends BKView
        implements PapyrusSbmlView.Delegate,
                   PanesObjectView.DataSource,
                   PanesObjectView.Delegate,
                   BannerObjectView.DataSource,
                   BannerObjectView.Delegate,
                   ShowcaseObjectView.DataSource,
                   ShowcaseObjectView.Delegate,
                   CardObjectView.DataSource,
                   CardObjectView.Delegate,
                   CellObjectView.DataSource,
                   CellObjectView.Delegate,
                   WidgetObjectView.DataSource,
                   StoreBaseViewExport {

    protected PapyrusActionPrompt mActionPrompt;
    protected Delegate mDelegate;

    protected boolean mCancelExtending;

    private boolean mDisappeared;
    private String mLayout;

    public ShowcaseToolbarView showcaseViewGetToolbarViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit) {
        final ShowcaseToolbarView toolbarView = new ShowcaseToolbarView(getContext(), showcaseView.getBounds());
        Size size = showcaseView.getBounds().size();

        // A positive toolbar height fixes the frame height. Zero keeps the bounds height for now
        // and sizes to fit once content is set. A negative value does neither, so the full bounds
        // height stays.
        if (showcaseView.getToolbarHeight() > 0.0) {
            size.height = showcaseView.getToolbarHeight();
        }

        toolbarView.setDelegate(mDelegate);
        toolbarView.setOwner(showcaseView);
        toolbarView.setLayout(mLayout);
        toolbarView.setFrame(new Rect(size));
        toolbarView.setAutoresizingMask(2);

        // A display unit that is not yet extended, on an owner that extends data, is loaded
        // asynchronously. The toolbar is returned empty and filled in the callback. A null display
        // unit always takes the immediate path.
        if (displayUnit != null && showcaseView.extendsData() && !displayUnit.isExtended()) {
            final ShowcaseObjectView finalShowcaseView = showcaseView;
            final DisplayUnit displayUnit_ = displayUnit;
            toolbarView.extendDisplayUnit(displayUnit, showcaseView.getCatalog(), new RunBlock() {
                @Override
                public void run(Object block_) {
                    toolbarView.setDisplayUnit(displayUnit_, finalShowcaseView.getCatalog());
                    // The height check runs again inside the callback because the toolbar can only
                    // size to fit once its content is set.
                    if (finalShowcaseView.getToolbarHeight() == 0.0) {
                        toolbarView.sizeToFit();
                    }
                    // The owner is told after the content and size are final, so it can lay out
                    // the finished toolbar.
                    finalShowcaseView.didExtendDisplayUnitForToolbarView(toolbarView);
                }
            });
        } else {
            toolbarView.setDisplayUnit(displayUnit, showcaseView.getCatalog());
            if (showcaseView.getToolbarHeight() == 0.0) {
                toolbarView.sizeToFit();
            }
        }

        return toolbarView;
    }

    public ShowcaseEmptyView showcaseViewGetEmptyViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit) {
        final ShowcaseEmptyView emptyView = new ShowcaseEmptyView(getContext(), showcaseView.getBounds());

        emptyView.setDelegate(mDelegate);
        emptyView.setOwner(showcaseView);
        emptyView.setLayout(mLayout);
        emptyView.setAutoresizingMask(18);

        // Same extend-then-fill pattern as the toolbar. Empty views never size to fit.
        if (displayUnit != null && showcaseView.extendsData() && !displayUnit.isExtended()) {
            final ShowcaseObjectView finalShowcaseView = showcaseView;
            final DisplayUnit displayUnit_ = displayUnit;
            emptyView.extendDisplayUnit(displayUnit, showcaseView.getCatalog(), new RunBlock() {
                @Override
                public void run(Object block_) {
                    emptyView.setDisplayUnit(displayUnit_, finalShowcaseView.getCatalog());
                    finalShowcaseView.didExtendDisplayUnitForEmptyView(emptyView);
                }
            });
        } else {
            emptyView.setDisplayUnit(displayUnit, showcaseView.getCatalog());
        }

        return emptyView;
    }

    public ShowcaseSearchIntroView showcaseViewGetSearchIntroViewForDisplayUnit(ShowcaseObjectView showcaseView, DisplayUnit displayUnit) {
        final ShowcaseSearchIntroView searchIntroView = new ShowcaseSearchIntroView(getContext(), showcaseView.getBounds());

        searchIntroView.setDelegate(mDelegate);
        searchIntroView.setOwner(showcaseView);
        searchIntroView.setLayout(mLayout);
        searchIntroView.setAutoresizingMask(18);

        // Same extend-then-fill pattern as the toolbar.
        if (displayUnit != null && showcaseView.extendsData() && !displayUnit.isExtended()) {
            final ShowcaseObjectView finalShowcaseView = showcaseView;
            final DisplayUnit displayUnit_ = displayUnit;
            searchIntroView.extendDisplayUnit(displayUnit, showcaseView.getCatalog(), new RunBlock() {
                @Override
                public void run(Object block_) {
                    searchIntroView.setDisplayUnit(displayUnit_, finalShowcaseView.getCatalog());
                    finalShowcaseView.didExtendDisplayUnitForSearchIntroView(searchIntroView);
                }
            });
        } else {
            searchIntroView.setDisplayUnit(displayUnit, showcaseView.getCatalog());
        }

        return searchIntroView;
    }

    public void showcaseViewDidSelectCellAtIndex(ShowcaseObjectView showcaseView, int index) {

    }

    public void showcaseViewDidLongPressCellAtIndex(ShowcaseObjectView showcaseView, int index) {

    }

    public CardPageView cardViewGetPageViewForDisplayUnit(final CardObjectView cardView, DisplayUnit displayUnit, final int index) {
        final CardPageView pageView = new CardPageView(getContext(), cardView.getBounds());

        pageView.setDelegate(getDelegate());
        pageView.setOwner(cardView);
        pageView.setLayout(mLayout);
        // The index is stored on the page before any async extension, and the callback reports the
        // same captured index to the card view.
        pageView.setIndex(index);
        pageView.setAutoresizingMask(18);

        // Unextended units are set only in the callback. Until then the returned page has no
        // display unit.
        if (displayUnit != null && cardView.extendsData() && !displayUnit.isExtended()) {
            final DisplayUnit displayUnit_ = displayUnit;
            pageView.extendDisplayUnit(displayUnit, cardView.getCatalog(), new RunBlock() {
                @Override
                public void run(Object block_) {
                    pageView.setDisplayUnit(displayUnit_, cardView.getCatalog());
                    cardView.didExtendDisplayUnitForPageViewAtIndex(pageView, index);
                }
            });
        } else {
            pageView.setDisplayUnit(displayUnit, cardView.getCatalog());
        }

        return pageView;
    }

    public void cardViewDidAppearPageAtIndex(CardObjectView cardView, int index) {
        // The page may not exist, for example when it was never built, and then the appearance is
        // ignored.
        CardPageView pageView = cardView.getViewForPageAtIndex(index);
        if (pageView != null) {
            pageView.didAppearOnOwner();
        }
    }

    public StoreViewCell cellViewGetCellForDisplayUnit(final CellObjectView cellView, DisplayUnit displayUnit) {
        final StoreViewCell cell = new StoreViewCell(getContext(), cellView.getBounds());

        cell.setDelegate(getDelegate());
        cell.setOwner(cellView);
        cell.setLayout(mLayout);
        cell.setAutoresizingMask(18);

        // Same extend-then-fill pattern. The cell is returned before its content arrives when
        // extension is needed.
        if (displayUnit != null && cellView.extendsData() && !displayUnit.isExtended()) {
            final DisplayUnit displayUnit_ = displayUnit;
            cell.extendDisplayUnit(displayUnit, cellView.getCatalog(), new RunBlock() {
                @Override
                public void run(Object block_) {
                    cell.setDisplayUnit(displayUnit_, cellView.getCatalog());
                    cellView.didExtendDisplayUnitForCell(cell);
                }
            });
        } else {
            cell.setDisplayUnit(displayUnit, cellView.getCatalog());
        }

        return cell;
    }

    public void cellViewDidSelectCell(CellObjectView cell) {
    }

    /**
     * Widgets get their catalog directly. No display unit is involved, so they are never extended.
     */
    public StoreWidgetView widgetViewGetWidgetForCatalog(WidgetObjectView widgetView, StoreCatalog catalog) {
        StoreWidgetView widget = new StoreWidgetView(getContext(), widgetView.getBounds());

        widget.setDelegate(getDelegate());
        widget.setOwner(widgetView);
        widget.setLayout(mLayout);
        widget.setAutoresizingMask(18);
        widget.setCatalog(catalog);

        return widget;
    }

    @Override
    public void scrollViewDidScroll(UIScrollViewBase scrollView) {
        // Scroll events are forwarded only while a delegate is set. Pull and zoom events are
        // ignored here.
        if (mDelegate != null) {
            mDelegate.scrollViewDidScroll(scrollView);
        }
    }

    @Override
    public View getViewForZoomingInScrollView(UIScrollViewBase scrollView) {
        // Returning null disables zooming for every scroll view this view serves.
        return null;
    }

    @Override
    public void scrollViewWillBeginDragging(UIScrollViewBase scrollView) {
        if (mDelegate != null) {
            mDelegate.scrollViewWillBeginDragging(scrollView);
        }
    }

    @Override
    public void scrollViewDidEndDragging(UIScrollViewBase scrollView, boolean willDecelerate) {
        if (mDelegate != null) {
            mDelegate.scrollViewDidEndDragging(scrollView, willDecelerate);
        }
    }

    @Override
    public void scrollViewWillBeginDeceleration(UIScrollViewBase scrollView) {
        if (mDelegate != null) {
            mDelegate.scrollViewWillBeginDeceleration(scrollView);
        }
    }

    @Override
    public void scrollViewDidEndDecelerating(UIScrollViewBase scrollView) {
        if (mDelegate != null) {
            mDelegate.scrollViewDidEndDecelerating(scrollView);
        }
    }

    @Override
    public void scrollViewDidEndScrollingAnimation(UIScrollViewBase scrollView) {
        if (mDelegate != null) {
            mDelegate.scrollViewDidEndScrollingAnimation(scrollView);
        }
    }

    @Override
    public void scrollViewWillBeginPulling(UIScrollViewBase scrollView) {

    }

    @Override
    public void scrollViewDidEndPulling(UIScrollViewBase scrollView, boolean refreshing) {

    }

    @Override
    public void scrollViewDidRequestToRefresh(UIScrollViewBase scrollView) {

    }

    @Override
    public void scrollViewWillBeginZooming(UIScrollViewBase scrollView, View view) {

    }

    @Override
    public void scrollViewDidZoom(UIScrollViewBase scrollView) {

    }

    @Override
    public void scrollViewDidEndZooming(UIScrollViewBase scrollView, View view, float atScale) {

    }

    protected boolean isDirectionKeyCode(int keyCode) {
        // Matches two contiguous key code ranges: up, down, left, right and center, then the four
        // diagonal D-pad keys. Center counts as a direction here.
        if ((KeyEvent.KEYCODE_DPAD_UP <= keyCode && keyCode <= KeyEvent.KEYCODE_DPAD_CENTER) ||
            (KeyEvent.KEYCODE_DPAD_UP_LEFT <= keyCode && keyCode <= KeyEvent.KEYCODE_DPAD_DOWN_RIGHT)) {
            return true;
        }

        return false;
    }

    @Override
    protected void didClickButtonAtIndex(int index, int tag) {
        // Only clicks tagged 9999 come from mActionPrompt. Any other tag is ignored.
        if (tag == 9999) {
            PapyrusPromptButton button = mActionPrompt.getButtonAtIndex(index);
            if (button != null) {
                // The button params are copied now because mActionPrompt is cleared right after
                // this block, before the delayed action runs.
                final PapyrusDataActionParams params = new PapyrusDataActionParams(button.getParams());
                final PapyrusPromptButton button_ = button;
                // The action runs after a short delay rather than inside the click callback.
                BaseKit.performBlockAfterDelay(10, new Runnable() {
                    @Override
                    public void run() {
                        // Checked when the delayed block runs, not at click time, so a view that
                        // disappeared in between performs nothing.
                        if (!mDisappeared) {
                            performAction(button_.getAction(), params);
                            // Both close flags default to false and are applied only after the
                            // action has been performed.
                            if (params.boolValueForProperty("close-popup", false) == true) {
                                dismissPopupView();
                            }
                            if (params.boolValueForProperty("close-bottom-sheet", false) == true) {
                                dismissBottomSheetView();
                            }
                        }
                    }
                });
            }
            // The prompt is cleared even when the index has no button, so each prompt handles at
            // most one click.
            mActionPrompt = null;
        }
    }

    @Override
    public void release() {
        super.release();
        // Set after super.release(), so the flag is still false while the superclass releases.
        mCancelExtending = true;
    }

    public void applyKeyboardHeight(float keyboardHeight) {
    }

    /**
     * Default no-op hooks and neutral return values. Subclasses override what they support.
     */
    public void didChangeBindingDataForIdentifier(String identifier, HashMap<String, Object> data) {
    }

    /**
     * Returns an empty string, not null, so callers can use the result as text without a null
     * check.
     */
    protected String getCurrencyStringFromNumber(float number, NSLocale locale, int fractionDigits) {
        return "";
    }

    @Override
    public PapyrusInputHandler getInputHandlerForSbmlView(PapyrusSbmlView sbmlView) {
        return null;
    }

    public ArrayList<PapyrusObject> getObjects() {
        return null;
    }

    public StoreObjectView getOwner() {
        return null;
    }

    protected String getPercentStringFromNumber(float number, int fractionDigits) {
        return "";
    }

    public String getScreenName() {
        return null;
    }

    public boolean handleDirection(BKGeometry.BKDirection direction) {
        return false;
    }

    public boolean hasValidContents() {
        return false;
    }

    protected void loadScriptContextWithHandler(RunBlock handler) {
    }

    public boolean needsBackgroundLoading() {
        return false;
    }

    public boolean reloadsWhenResize() {
        return false;
    }

    public void resignKeyboardHeight() {
    }

    @Override
    public void sbmlViewDidAnswerForObjects(PapyrusSbmlView sbmlView, ArrayList<PapyrusObject> objects, boolean correct) {
    }

    @Override
    public void sbmlViewDidFailToPairForObjects(PapyrusSbmlView sbmlView, ArrayList<PapyrusObject> objects) {
    }

    @Override
    public void sbmlViewDidPairForObjects(PapyrusSbmlView sbmlView, ArrayList<PapyrusObject> objects) {
    }

    @Override
    public void sbmlViewDidRestoreContentInObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView) {
    }

    @Override
    public void sbmlViewDidSelectItemForTabBarViewWithIdentifier(PapyrusSbmlView sbmlView, PapyrusTabBarView tabBarView,
            String identifier) {
    }

    @Override
    public PapyrusInputMark sbmlViewGetInputMarkForIdentifier(PapyrusSbmlView sbmlView, String identifier) {
        return null;
    }

    @Override
    public PapyrusInputMark sbmlViewGetInputMarkForObject(PapyrusSbmlView sbmlView, PapyrusObject object) {
        return null;
    }

    @Override
    public void sbmlViewWillMaximizeContentInObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView) {
    }

    /**
     * Script-facing wrapper around a StoreBaseView. Every call is forwarded only while the bridge
     * is activated.
     */
    public static class Bridge extends JSObject implements Export {
        private StoreBaseView mStoreView;
        private boolean mActivated;

        /**
         * The bridge starts active. The methods exposed to the script are those of Export.
         */
        public Bridge(BKScriptContext context, StoreBaseView storeView) {
            super(context, Export.class);
            mStoreView = storeView;
            mActivated = true;
        }

        /**
         * One-way switch: nothing in this class sets mActivated back to true. Later script calls
         * do nothing, and the methods that return a value give null.
         */
        public void deactivate() {
            mActivated = false;
        }

        @Override
        public void action(String action, Object params) {
            BKScriptContext context = (BKScriptContext) getContext();
            if (mActivated) {
                // params must be a HashMap or null. Any other script value makes the cast throw.
                mStoreView.scriptDidFireAction(context, action, (HashMap<String, Object>) params);
            }
        }

        @Override
        public void property(Object dataDict) {
            BKScriptContext context = (BKScriptContext) getContext();
            if (mActivated) {
                // dataDict must be a HashMap or null for the same reason.
                mStoreView.scriptPropertyWithDataDict(context, (HashMap<String, Object>) dataDict);
            }
        }

        @Override
        public PapyrusObjectView.Bridge object(String identifier) {
            BKScriptContext context = (BKScriptContext) getContext();
            if (mActivated) {
                return mStoreView.scriptObjectForIdentifier(context, identifier);
            }
            return null;
        }

        @Override
        public Object group(String identifier) {
            BKScriptContext context = (BKScriptContext) getContext();
            if (mActivated) {
                return mStoreView.scriptGroupForIdentifier(context, identifier);
            }
            return null;
        }

        @Override
        public Bridge view(String identifier) {
            BKScriptContext context = (BKScriptContext) getContext();
            if (mActivated) {
                return mStoreView.scriptViewForIdentifier(context, identifier);
            }
            return null;
        }

        @Override
        public Object data(String key, Object value) {
            BKScriptContext context = (BKScriptContext) getContext();
            if (mActivated) {
                return mStoreView.scriptDataForKey(context, key, value);
            }
            return null;
        }

        @Override
        public void geometry(String type, Object handler) {
            BKScriptContext context = (BKScriptContext) getContext();
            if (mActivated) {
                mStoreView.scriptGeometryForType(context, type, handler);
            }
        }

        @Override
        public void layout(Object layout) {
            BKScriptContext context = (BKScriptContext) getContext();
            if (mActivated) {
                // The script value is converted to a Rect before it is passed on.
                mStoreView.scriptChangeLayout(context, toRect(layout));
            }
        }

        @Override
        public void move(Object point) {
            BKScriptContext context = (BKScriptContext) getContext();
            if (mActivated) {
                // move and center both convert the script value with toPoint.
                mStoreView.scriptMoveToPoint(context, toPoint(point));
            }
        }

        @Override
        public void center(Object point) {
            BKScriptContext context = (BKScriptContext) getContext();
            if (mActivated) {
                mStoreView.scriptCenterToPoint(context, toPoint(point));
            }
        }

        @Override
        public void call(String name, Object arguments, Object callback) {
            BKScriptContext context = (BKScriptContext) getContext();
            if (mActivated) {
                // arguments must be an ArrayList or null. The callback is passed through
                // unconverted.
                mStoreView.scriptCallForName(context, name, (ArrayList<Object>) arguments, callback);
            }
        }
    }

    /**
     * Methods callable from the script context. Bridge registers this interface with JSObject.
     */
    public interface Export {
        void action(String action, Object params);

        void call(String name, Object arguments, Object callback);

        void center(Object point);

        Object data(String key, Object value);

        void geometry(String type, Object handler);

        Object group(String identifier);

        void layout(Object layout);

        void move(Object point);

        PapyrusObjectView.Bridge object(String identifier);

        void property(Object dataDict);

        Bridge view(String identifier);
    }

}
