package net.jalsavo.storebase;
import android.net.Uri;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import net.jalsavo.papyrus.basekit.BKGeometry;
import net.jalsavo.papyrus.basekit.BKGridView;
import net.jalsavo.papyrus.basekit.BKJsonParser;
import net.jalsavo.papyrus.basekit.BKPageControl;
import net.jalsavo.papyrus.basekit.BKScriptContext;
import net.jalsavo.papyrus.basekit.BKTileView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.JSFunction;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.NSRange;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.NSURL;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.UIImage;
import net.jalsavo.papyrus.basekit.UIScrollView;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Side;
import net.jalsavo.papyrus.sbml.Size;
import net.jalsavo.papyrus.store.CatalogSortRule;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreCatalog;

/**
 * Store view that lists a showcase or a collection through mImpl. It loads pages of display units
 * from the main store, a data URL, a bundled file or a script, and manages its page control,
 * toolbar, empty and search intro views.
 */
public class ShowcaseObjectView extends StoreObjectView
    implements BKTileView.DataSource, BKTileView.Delegate, BKGridView.DataSource, BKGridView.Delegate {

    /**
     * Supplies the header, footer, cells and auxiliary views for display units.
     */
    public interface DataSource {
        ShowcaseHeaderView showcaseViewGetHeaderViewForDisplayUnit(ShowcaseObjectView showcaseObjectView, DisplayUnit displayUnit);
        ShowcaseFooterView showcaseViewGetFooterViewForDisplayUnit(ShowcaseObjectView showcaseObjectView, DisplayUnit displayUnit);
        ShowcaseViewCell showcaseViewGetCellForDisplayUnit(ShowcaseObjectView showcaseObjectView, DisplayUnit displayUnit, int index);
        ShowcaseToolbarView showcaseViewGetToolbarViewForDisplayUnit(ShowcaseObjectView showcaseObjectView, DisplayUnit displayUnit);
        ShowcaseEmptyView showcaseViewGetEmptyViewForDisplayUnit(ShowcaseObjectView showcaseObjectView, DisplayUnit displayUnit);
        ShowcaseSearchIntroView showcaseViewGetSearchIntroViewForDisplayUnit(ShowcaseObjectView showcaseObjectView, DisplayUnit displayUnit);
    }

    public interface Delegate extends UIScrollView.Delegate {
        void showcaseViewDidSelectCellAtIndex(ShowcaseObjectView showcaseObjectView, int index);
        void showcaseViewDidLongPressCellAtIndex(ShowcaseObjectView showcaseObjectView, int index);
    }

    protected MainStore mMainStore;

    private String mName;
    private DisplayUnit mCategory;
    private Uri mDataURL;
    private String mFilename;
    private String mDataScript;
    private String mDataPath;
    private String mDataKey;
    private CatalogSortRule mSortRule;
    private StoreCatalog mCatalog;
    protected boolean mUsesCollection;
    private boolean mSortable;
    protected boolean mLoadingCells;
    protected ShowcaseObjectViewImpl mImpl;
    protected BKPageControl mPageControl;
    protected BKGeometry.BKGravity mPageControlPosition;
    protected boolean mInnerPageControl;
    protected Size mPageDotSize;
    protected Side mPageControlMargin;
    protected float mPageDotSpacing;
    protected float mPageControlHeight;
    protected ShowcaseToolbarView mToolbarView;
    protected ShowcaseEmptyView mEmptyView;
    protected ShowcaseSearchIntroView mSearchIntroView;
    protected DisplayUnit mDisplayUnitForSubviews;
    protected boolean mReloadingData;
    private boolean mClearWhenSearch;
    protected boolean mFocusingInitially;
    private boolean mAutofocus;
    protected boolean mSearchingKeyword;
    protected String mKeywordToSearch;
    protected ArrayList<DisplayUnit> mSearchResults;
    protected RunBlock mLoadingHandler;
    private boolean mDecodesHtml;

    protected void updateSearchIntroView() {
        if (isWaitingToSearch() && mClearWhenSearch) {
            if (mSearchIntroView == null) {
                mSearchIntroView = getDataSource().showcaseViewGetSearchIntroViewForDisplayUnit(this, getSearchIntroDisplayUnit());
                // The intro view is attached only when it has no catalog or its contents are
                // valid. While it shows, the toolbar is hidden.
                if (mSearchIntroView.getCatalog() == null || mSearchIntroView.hasValidContents()) {
                    addView(mSearchIntroView, indexOfChild((View)mImpl) + 1);
                    if (mToolbarView != null) {
                        mToolbarView.setHidden(true);
                    }
                }
                // didAppear is sent only to an attached intro view that has a catalog.
                if (mSearchIntroView.getParent() != null && mSearchIntroView.getCatalog() != null) {
                    mSearchIntroView.didAppear();
                }
            }
            else {
                mSearchIntroView.reloadData();
            }
        }
        else {
            // Leaving the waiting state tears the intro view down and shows the toolbar again.
            // Nulling it makes the next search wait build a new one.
            if (mSearchIntroView != null) {
                mSearchIntroView.didDisappear();
                mSearchIntroView.removeFromSuperview();
                if (mToolbarView != null) {
                    mToolbarView.setHidden(false);
                }
                mSearchIntroView.release();
                mSearchIntroView = null;
            }
        }
    }

    protected void updatePageControl() {
        mPageControl.setNumberOfPages(mImpl.getNumberOfPages());
        mPageControl.setCurrentPage(mImpl.getCurrentPage());
        // One page or none hides the page control.
        mPageControl.setHidden(mPageControl.getNumberOfPages() <= 1);
        layoutPageControl();
    }

    protected void layoutPageControl() {
        // A dot size of (0,0) means "use the active dot image's size".
        Size pageDotSize = mPageDotSize.equals(new Size(0,0)) ?
                UIImage.safeImage(mPageControl.getActivePageDot()).getSize() :
                mPageDotSize;
        // Total dot width is the dots plus the gaps between them, and never a negative gap. For
        // example, 5 dots of 8 with spacing 4 give 40 + 16 = 56. In a 320-wide view that centres
        // at x = (320 - 56) / 2 = 132.
        float dotWidth = pageDotSize.width * mPageControl.getNumberOfPages() +
                mPageDotSpacing * Math.max(mPageControl.getNumberOfPages() - 1, 0);
        // A page control height of zero falls back to the dot height.
        float dotHeight = (mPageControlHeight == 0) ? pageDotSize.height : mPageControlHeight;
        float controlHeight = dotHeight + (mPageControlMargin.top + mPageControlMargin.bottom);
        float x = (getBounds().width - dotWidth) / 2;
        // The default places the dots just below this view's bounds, centred in a band of
        // controlHeight. For example, height 400 with an 8pt dot and margins 6 and 6 gives
        // controlHeight 20 and y = 400 + (20 - 8) / 2 = 406. An inner control is moved up by 20,
        // to 386.
        float y = getBounds().height + (controlHeight - pageDotSize.height) / 2;
        float h = pageDotSize.height;
        if (mInnerPageControl)
            y -= controlHeight;
        if (BKGeometry.BKGravity.isTop(mPageControlPosition)) {
            // At the top the band sits above the view, so y = -(8 + 20) / 2 = -14. An inner
            // control is moved down by 20, to 6.
            y = -(pageDotSize.height + controlHeight) / 2;
            if (mInnerPageControl)
                y += controlHeight;
        }
        if (BKGeometry.BKGravity.isLeft(mPageControlPosition))
            x = mPageControlMargin.left;
        if (BKGeometry.BKGravity.isRight(mPageControlPosition))
            x = getBounds().width - (mPageControlMargin.right + dotWidth);
        // The computed position is relative to this view, so it is shifted by this view's frame
        // origin. The page control is framed in the same coordinates as this view's own frame.
        x += getFrame().x;
        y += getFrame().y;
        mPageControl.setFrame(new Rect(x, y, dotWidth, h));
    }

    protected void updateSubviews() {
        if (mImpl.getHeaderView() instanceof ShowcaseBaseView)
            ((ShowcaseBaseView)mImpl.getHeaderView()).reloadData();
        if (mImpl.getFooterView() instanceof ShowcaseBaseView)
            ((ShowcaseBaseView)mImpl.getFooterView()).reloadData();
        if (mToolbarView != null)
            mToolbarView.reloadData();
        if (mEmptyView != null)
            mEmptyView.reloadData();
        if (mSearchIntroView != null)
            mSearchIntroView.reloadData();
    }

    protected void updateSubviewsWithDisplayUnit(final DisplayUnit displayUnit) {
        if (mImpl.getHeaderView() instanceof ShowcaseBaseView)
            updateSubviewWithDisplayUnit((ShowcaseBaseView)mImpl.getHeaderView(), displayUnit);
        if (mImpl.getFooterView() instanceof ShowcaseBaseView)
            updateSubviewWithDisplayUnit((ShowcaseBaseView)mImpl.getFooterView(), displayUnit);
        if (mToolbarView != null)
            updateSubviewWithDisplayUnit(mToolbarView, displayUnit);
        if (mEmptyView != null)
            updateSubviewWithDisplayUnit(mEmptyView, displayUnit);
        if (mSearchIntroView != null)
            updateSubviewWithDisplayUnit(mSearchIntroView, displayUnit);
        // Remembered as the display unit last pushed into the subviews.
        mDisplayUnitForSubviews = displayUnit;
    }

    protected void updateSubviewWithDisplayUnit(ShowcaseBaseView subview, DisplayUnit displayUnit) {
        DisplayUnit unit = subview.getDisplayUnit();
        if (unit != null) {
            // A subview that already has its own unit keeps it and takes the new unit's data
            // prepended. Otherwise it adopts the given unit.
            unit.prependDataDict(displayUnit.getDataDict());
        }
        else {
            unit = displayUnit;
        }
        // The subview is cycled through disappear and appear around the change, keeping its
        // catalog.
        subview.didDisappear();
        subview.setDisplayUnit(unit, subview.getCatalog());
        subview.didAppear();
    }

    protected void updateDisplayUnitsForRange(NSRange range, final RunBlock handler) {
        // A null category means the uncategorized showcase or collection.
        final String category = mCategory != null ? mCategory.getIdentifier() : null;
        // With no URL, file or script set, the main store loads the data. Otherwise it is fetched
        // off the main thread and written into the catalog here.
        if (mDataURL == null && mFilename == null && mDataScript == null) {
            updateDataOfNameWithHandler(mName, category, range, mSortRule, mCatalog, handler);
            return;
        }
        BaseKit.performBlockInBackground(new Runnable() {
            @Override
            public void run() {
                loadDataWithHandler(range, mSortRule, new RunBlock() {
                    @Override
                    public void run(Object object) {
                        ArrayList<Object> dataArray = (ArrayList<Object>)object;
                        if (dataArray != null) {
                            updateWithData(dataArray, category, range);
                        }
                        // The handler always runs on the main thread, even when no data array came
                        // back.
                        BaseKit.performBlockOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                handler.run(null);
                            }
                        });
                    }
                });
            }
        });
    }

    protected void didUpdateDisplayUnits(NSRange range) {
        // Sorting happens only when the first page arrives.
        if (range.location == 0 && mSortable) {
            sortDisplayUnits();
        }
        if (mReloadingData && !destroyed()) {
            resetMoreCells();
        }
        if (mImpl.isRefreshing()) {
            mImpl.finishRefreshing();
        }
        mLoadingCells = false;
        if (!destroyed()) {
            loadMoreCells();
            if (range.location == 0 && mAutofocus) {
                mFocusingInitially = true;
                scrollToFocusedCell();
            }
            if (mLoadingHandler != null) {
                mLoadingHandler.run(null);
            }
        }
        // The loading handler runs at most once. It is dropped even when the view was destroyed.
        mLoadingHandler = null;
    }

    protected void searchDisplayUnitsForRange(final NSRange range, final RunBlock handler) {
        final String category = mCategory != null ? mCategory.getIdentifier() : null;
        // Search ignores mFilename. A showcase backed only by a bundled file is searched through
        // the main store.
        if (mDataURL == null && mDataScript == null) {
            searchDataOfNameWithHandler(mName, mKeywordToSearch, category, range, mSortRule, mCatalog, handler);
            return;
        }
        BaseKit.performBlockInBackground(new Runnable() {
            @Override
            public void run() {
                searchDataWithHandler(mKeywordToSearch, range, mSortRule, new RunBlock() {
                    @Override
                    public void run(Object object) {
                        ArrayList<Object> dataArray = (ArrayList<Object>)object;
                        if (dataArray != null) {
                            updateWithData(dataArray, category, range);
                        }
                        BaseKit.performBlockOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                // A search hands back the display units now stored for the range.
                                // A plain update passes null.
                                handler.run(getDisplayUnitsAtRange(range));
                            }
                        });
                    }
                });
            }
        });
    }

    protected void didSearchDisplayUnits(ArrayList<DisplayUnit> displayUnits, NSRange range) {
        // A reload clears earlier search results before the new ones are appended.
        if (mReloadingData) {
            if (mSearchResults != null)
                mSearchResults.clear();
            if (!destroyed()) {
                resetMoreCells();
            }
        }
        if (displayUnits != null) {
            if (mSearchResults != null)
                mSearchResults.addAll(displayUnits);
        }
        if (mImpl.isRefreshing()) {
            mImpl.finishRefreshing();
        }
        mLoadingCells = false;
        // Both loading flags are cleared whether or not the view was destroyed.
        mSearchingKeyword = false;
        if (!destroyed()) {
            loadMoreCells();
            if (mLoadingHandler != null) {
                mLoadingHandler.run(null);
            }
        }
        mLoadingHandler = null;
    }

    protected void loadDataWithHandler(final NSRange range, final CatalogSortRule sortRule, final RunBlock handler) {
        if (mDataScript != null) {
            prepareScriptContextWithHandler(new RunBlock() {
                @Override
                public void run(Object object) {
                    final BKScriptContext context = (BKScriptContext)object;
                    context.addOperation(new Runnable() {
                        @Override
                        public void run() {
                            Object script = context.getObjectForKeyedSubscript(mDataScript);
                            if (script != null) {
                                ArrayList<Object> arguments = getScriptArgumentsForKeyword(context, null, range, sortRule);
                                // The callback goes last, after the keyword, range and sort
                                // arguments. The script reports its data array by calling it.
                                arguments.add(new JSFunction(context, "function") {
                                    public void function(Object object) {
                                        handler.run(object);
                                    }
                                });
                                context.callWithArguments(script, arguments);
                                context.releaseValue(script);
                            }
                        }
                    });
                }
            });
            return;
        }
        Object result = BKJsonParser.parseContentsOfURL(getDataURLForRange(range, mSortRule));
        ArrayList<Object> dataArray = (result instanceof ArrayList) ? (ArrayList<Object>)result : null;
        // A response that is an object yields an array only through mDataPath. An object without a
        // data path, or any other shape, passes null to the handler.
        if (result instanceof HashMap && mDataPath != null) {
            dataArray = NSDictionary.getArrayForKey((HashMap<String,Object>)result, mDataPath);
        }
        handler.run(dataArray);
    }

    protected void searchDataWithHandler(final String keyword, final NSRange range, final CatalogSortRule sortRule,
                                         final RunBlock handler) {
        if (mDataScript != null) {
            prepareScriptContextWithHandler(new RunBlock() {
                @Override
                public void run(Object object) {
                    final BKScriptContext context = (BKScriptContext)object;
                    context.addOperation(new Runnable() {
                        @Override
                        public void run() {
                            Object script = context.getObjectForKeyedSubscript(mDataScript);
                            if (script != null) {
                                ArrayList<Object> arguments = getScriptArgumentsForKeyword(context, keyword, range, sortRule);
                                arguments.add(new JSFunction(context, "function") {
                                    public void function(Object object) {
                                        handler.run(object);
                                    }
                                });
                                context.callWithArguments(script, arguments);
                                context.releaseValue(script);
                            }
                        }
                    });
                }
            });
            return;
        }
        Object result = BKJsonParser.parseContentsOfURL(getDataURLForKeyword(mKeywordToSearch, range, mSortRule));
        ArrayList<Object> dataArray = (result instanceof ArrayList) ? (ArrayList<Object>)result : null;
        if (result instanceof HashMap && mDataPath != null) {
            dataArray = NSDictionary.getArrayForKey((HashMap<String,Object>)result, mDataPath);
        }
        handler.run(dataArray);
    }

    protected void updateWithData(ArrayList<Object> dataList, String category, NSRange range) {
        assignIdentifierToDataArray(dataList);
        // Identifiers are assigned before decoding, so the decoded copies carry the same "id"
        // values.
        ArrayList<Object> decodedDataList = mDecodesHtml ? getHTMLDecodedDataArray(dataList) : dataList;
        if (mUsesCollection) {
            updateCollectionOfName(mName, decodedDataList, category, range, mCatalog);
        }
        else {
            updateShowcaseOfName(mName, decodedDataList, category, range, mCatalog);
        }
    }

    protected void updateShowcaseOfName(String name, ArrayList<Object> dataList, String category,
                                        NSRange range, StoreCatalog catalog) {
        if (category != null) {
            // The first page resets the stored showcase, so later ranges append to a fresh list.
            if (range.location == 0) {
                catalog.resetCategorizedShowcaseOfName(name, category);
            }
            catalog.updateCategorizedShowcaseOfNameWithData(name, category, dataList);
        }
        else {
            if (range.location == 0) {
                catalog.resetShowcaseOfName(name);
            }
            catalog.updateShowcaseOfNameWithData(name, dataList);
            // For uncategorized data the category is recomputed after every appended page.
            catalog.updateCategoryForShowcaseOfName(name);
        }
    }

    protected void updateCollectionOfName(String name, ArrayList<Object> dataList, String category,
                                          NSRange range, StoreCatalog catalog) {
        if (category != null) {
            if (range.location == 0) {
                catalog.resetCategorizedCollectionOfName(name, category);
            }
            catalog.updateCategorizedCollectionOfNameWithData(name, category, dataList);
        }
        else {
            if (range.location == 0) {
                catalog.resetCollectionOfName(name);
            }
            catalog.updateCollectionOfNameWithData(name, dataList);
            catalog.updateCategoryForCollectionOfName(name);
        }
    }

    protected void updateDataOfNameWithHandler(String name, String category, NSRange range,
                                               CatalogSortRule sortRule, StoreCatalog catalog,
                                               RunBlock handler) {
        if (mUsesCollection) {
            mMainStore.updateCollectionOfName(name, category, range, sortRule, catalog, handler);
        }
        else {
            mMainStore.updateShowcaseOfName(name, category, range, sortRule, catalog, handler);
        }
    }

    protected void searchDataOfNameWithHandler(String name, String keyword, String category,
                                               NSRange range, CatalogSortRule sortRule, StoreCatalog catalog,
                                               RunBlock handler) {
        if (mUsesCollection) {
            mMainStore.searchCollectionOfName(name, keyword, category, range, sortRule, catalog, handler);
        }
        else {
            mMainStore.searchShowcaseOfName(name, keyword, category, range, sortRule, catalog, handler);
        }
    }

    // Entries without an "id" get the data key's value, or "<name>:<index>" numbered after the existing cells.
    protected void assignIdentifierToDataArray(ArrayList<Object> dataArray) {
        int i = mImpl.getNumberOfCells() + 1;
        for (HashMap<String,Object> dataDict : (ArrayList<HashMap<String,Object>>)(ArrayList)dataArray) {
            if (NSDictionary.getStringForKey(dataDict, "id") != null)
                continue;
            String identifier = String.format("%s:%d", mName, i);
            if (mDataKey != null && NSDictionary.getStringForKey(dataDict, mDataKey) != null) {
                identifier = NSDictionary.getStringForKey(dataDict, mDataKey);
            }
            dataDict.put("id", identifier);
            // The counter advances for every entry given an id here, including ones named from the
            // data key.
            i++;
        }
    }

    protected ArrayList<Object> getHTMLDecodedDataArray(ArrayList<Object> dataArray) {
        ArrayList<Object> decodedArray = new ArrayList<>(dataArray.size());
        for (HashMap<String,Object> dataDict : (ArrayList<HashMap<String,Object>>)(ArrayList)dataArray) {
            HashMap<String, Object> decodedDict = new HashMap<>();
            for (String key : dataDict.keySet()) {
                // Every value is read as a string and HTML-decoded into a new map. The source
                // dictionaries are left as they were.
                String decodedValue = NSString.HTMLDecodedString(NSDictionary.getStringForKey(dataDict, key));
                decodedDict.put(key, decodedValue);
            }
            decodedArray.add(decodedDict);
        }
        return decodedArray;
    }

    protected Uri getDataURLForRange(NSRange range, CatalogSortRule sortRule) {
        if (mFilename != null) {
            Uri dataURL = getResourceURLWithName(mFilename, "Texts");
            // A bundled file is read whole for the first page only. Any later range gets a bare
            // file URL instead of the file, so paging past the start adds nothing new.
            return (dataURL == null || range.location > 0) ? NSURL.getURLWithString("file://") : dataURL;
        }
        return getDataURLForKeyword(null, range, sortRule);
    }

    protected Uri getDataURLForKeyword(String keyword, NSRange range, CatalogSortRule sortRule) {
        String queryString = getQueryStringAtRange(range, keyword, sortRule);
        // The query is appended with "&" when the data URL already has one. For example,
        // "...list?type=a" becomes "...list?type=a&location=20&length=10".
        String urlString = NSURL.getQuery(mDataURL) != null ? "&" : "?";
        return NSURL.getURLWithString(String.format("%s%s%s", NSURL.getAbsoluteString(mDataURL), urlString, queryString));
    }

    protected String getQueryStringAtRange(NSRange range, String keyword, CatalogSortRule sortRule) {
        StringBuilder qs = new StringBuilder();
        // Location and length are always sent. The keyword is URL-encoded, and the sort order is
        // left out when it has no string value.
        qs.append(String.format("location=%d", range.location));
        qs.append("&");
        qs.append(String.format("length=%d", range.length));
        if (keyword != null) {
            qs.append("&");
            qs.append(String.format("keyword=%s", NSString.URLEncodedString(keyword)));
        }
        if (sortRule != null) {
            qs.append("&");
            qs.append(String.format("sortkey=%s", sortRule.sortKey));
            String sortOrder = valueForSortOrder(sortRule.sortOrder);
            if (sortOrder != null) {
                qs.append("&");
                qs.append(String.format("sortorder=%s", sortOrder));
            }
        }
        return qs.toString();
    }

}
