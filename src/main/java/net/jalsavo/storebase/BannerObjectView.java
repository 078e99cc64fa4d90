/*
 * Shows a rotating banner whose pages come from store display units, with an optional row of page
 * dots, all set up from the properties of a Papyrus object. setObject reads those properties,
 * configures the banner and the dots, and picks a data source. It then calls reloadData at once,
 * or waits for didActivate when loading is lazy. reloadData first rebuilds the pages from data the
 * catalog already holds, then may fetch fresh data from a JSON URL, a bundled file, a script or
 * the main store. Fetched data is written into the catalog under mName, and the pages are rebuilt
 * on the main thread. The banner asks this view for its page count and page views, and most public
 * methods pass calls on to each page the banner has loaded. initSubviews must run before
 * setObject, because setObject uses the banner and page control it creates.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusPackage;
import net.jalsavo.papyrus.basekit.BKBannerView;
import net.jalsavo.papyrus.basekit.BKGeometry;
import net.jalsavo.papyrus.basekit.BKJsonParser;
import net.jalsavo.papyrus.basekit.BKPageControl;
import net.jalsavo.papyrus.basekit.BKScriptContext;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.JSFunction;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.NSRange;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.NSURL;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.UIImage;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Side;
import net.jalsavo.papyrus.sbml.Size;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreCatalog;

/**
 * Acts as both delegate and data source of its own BKBannerView: the page count comes from the
 * catalog, page views come from the owner, and page load, unload and appear events are passed on
 * to the page views and the owner.
 */
public class BannerObjectView extends StoreObjectView implements BKBannerView.Delegate, BKBannerView.DataSource {

    /**
     * Supplies the page view for one display unit. getDataSource obtains it by casting the owner
     * to StoreBaseView, so every page request goes to the owner view.
     */
    public interface DataSource {

        BannerPageView bannerViewGetPageViewForDisplayUnit(BannerObjectView bannerObjectView, DisplayUnit category, int idx);

    }

    /**
     * Told which page index became visible. bannerViewDidAppearPageAtIndex calls it only when the
     * owner implements this interface.
     */
    public interface Delegate {

        void bannerViewDidAppearPageAtIndex(BannerObjectView bannerObjectView, int idx);

    }

    /**
     * Created in initSubviews and used by nearly every method. Its loaded pages are fetched
     * through getViewForPageAtIndex, which returns null for pages it has not loaded.
     */
    private BKBannerView mBannerView;
    /**
     * Key under which banner or collection data is stored in and read from mCatalog. It starts as
     * "__DEFAULT__" or the name property with "collection" removed, and it may be replaced by the
     * data URL, the filename or the script name.
     */
    private String mName;
    private String mAlternateName;
    private StoreCatalog mCatalog;
    private String mSubcatalog;
    /**
     * When non-null, every catalog lookup and write uses the categorized variant, keyed by this
     * unit's identifier.
     */
    private DisplayUnit mCategory;
    private boolean mBackgroundLoading;
    /**
     * True only when lazy-loading is explicitly false. It decides whether setObject or didActivate
     * calls reloadData.
     */
    private boolean mLoadsImmediately;
    private boolean mExtendsData;
    private boolean mDataDownloadable;
    /**
     * Read only when data-downloadable is true. Together with mFilename and mDataScript, it
     * selects the background loading branch in updateDisplayUnitsWithHandler.
     */
    private Uri mDataURL;
    private String mDataPath;
    /**
     * Optional key inside each data entry whose value becomes the entry's id when the entry has no
     * id of its own.
     */
    private String mDataKey;
    private String mFilename;
    private String mDataScript;

    /**
     * Set when the name ends with "collection". It switches every catalog read and write between
     * the banner and the collection variants.
     */
    protected boolean mUsesCollection;
    /**
     * Refreshed only when a non-null owner is set, so clearing the owner keeps the last store.
     */
    protected MainStore mMainStore;
    protected boolean mHasPageControl;
    protected boolean mInnerPageControl;
    /**
     * Zero means the dot height is used as the height of the page-control strip.
     */
    protected float mPageControlHeight;
    protected BKGeometry.BKGravity mPageControlPosition;
    protected Side mPageControlMargin;
    /**
     * A zero size means the dot size is taken from the active dot image in layoutSubviews.
     */
    protected Size mPageDotSize;
    protected float mPageDotSpacing;
    protected BKPageControl mPageControl;

    public BannerObjectView(Context context, Rect inBounds) {
        super(context, inBounds);
    }

    @Override
    public void initSubviews() {
        super.initSubviews();

        // Starts at the full bounds. layoutSubviews shrinks it later when the dots sit outside the
        // banner.
        mBannerView = new BKBannerView(getContext(), getBounds());
        mBannerView.setAutoresizingMask(UIView.UIViewAutoresizingNone);
        mBannerView.setDelegate(this);
        // These hooks let the banner call back for page count and page views. didDeactivate clears
        // them again.
        mBannerView.setDataSource(this);
        this.addView(mBannerView);

        mPageControl = new BKPageControl(getContext());
        mPageControl.setAutoresizingMask(UIView.UIViewAutoresizingNone);
        // Stays hidden until setObject enables page control and updatePageControl finds more than
        // one page.
        mPageControl.setHidden(true);
        this.addView(mPageControl);
    }

    /**
     * Sizes the strip needed for the dots first, then places the banner in the remaining space and
     * the page control inside the strip.
     */
    protected void layoutSubviews() {
        super.layoutSubviews();

        float bannerViewX;
        float bannerViewY;
        float bannerViewWidth;
        float bannerViewHeight;
        Size dotSize = new Size(0.0f, 0.0f);
        float totalWidth = 0.0f;
        float totalHeight = 0.0f;
        float containerX;
        float containerY;
        float pageControlWidth;
        float pageControlHeight;

        // Without page control the totals stay zero, so the banner keeps the full bounds and the
        // page control frame is never set.
        if (mHasPageControl) {
            dotSize = new Size(0.0f, 0.0f);
            totalWidth = 0;
            totalHeight = 0;

            // Get dot size.
            if (mPageDotSize.equals(new Size(0.0f, 0.0f))) {
                // safeImage is used so that a missing active dot image still yields a size to
                // measure.
                dotSize = UIImage.safeImage(mPageControl.getActivePageDot()).getSize();
            } else {
                dotSize = mPageDotSize;
            }

            // Compute total width.
            totalWidth = (float)mPageControl.getNumberOfPages() * dotSize.width + mPageDotSpacing * (float)Math.max(mPageControl.getNumberOfPages() - 1, 0);
            // Example: no explicit height, a dot height of 8 and margins of 4 top and 4 bottom
            // give a strip 16 high.
            totalHeight = mPageControlHeight != 0.0f ? mPageControlHeight : dotSize.height;
            totalHeight += mPageControlMargin.top + mPageControlMargin.bottom;
        }

        bannerViewWidth = getBounds().width;
        bannerViewHeight = getBounds().height;
        bannerViewX = 0;
        bannerViewY = 0;
        // An outer page control takes its strip away from the banner. With top gravity the banner
        // moves down below the strip; otherwise the strip is left free at the bottom.
        if (mHasPageControl && !mInnerPageControl) {
            bannerViewHeight -= totalHeight;
            if (BKGeometry.BKGravity.isTop(mPageControlPosition)) {
                bannerViewY += totalHeight;
            }
        }

        // The banner's frame is reassigned only when this comparison reports a difference.
        if (!mBannerView.getBounds().equals(new Size(bannerViewWidth, bannerViewHeight))) {
            mBannerView.setFrame(new Rect(bannerViewX, bannerViewY, bannerViewWidth, bannerViewHeight));
        }

        if (mHasPageControl) {
            // Default placement is centered horizontally near the bottom. Example: bounds height
            // 200, dot height 8 and strip 16 give 200 - 24/2 = 188.
            containerX = (getBounds().width - totalWidth) / 2.0f;
            containerY = getBounds().height - (dotSize.height + totalHeight) / 2.0f;

            // Compute PageControl size.
            pageControlWidth = totalWidth;
            pageControlHeight = dotSize.height;

            // Compute PageControl position.
            if (mInnerPageControl) {
                // For inner dots the strip height is subtracted again. In the example above, 188 -
                // 16 = 172.
                containerY -= totalHeight;
            }
            // Checked after the inner adjustment, so top gravity overrides it. Example: (16 - 8)/2
            // = 4, which centers the dots in the strip.
            if (BKGeometry.BKGravity.isTop(mPageControlPosition)) {
                containerY = (totalHeight - dotSize.height) / 2.0f;
            }
            // Left and right gravity replace the centered x, measuring from the matching margin.
            // Example: width 320, total 64 and right margin 10 give x = 246.
            if (BKGeometry.BKGravity.isLeft(mPageControlPosition)) {
                containerX = mPageControlMargin.left;
            }
            if (BKGeometry.BKGravity.isRight(mPageControlPosition)) {
                containerX = getBounds().width - (totalWidth + mPageControlMargin.right);
            }
            mPageControl.setFrame(new Rect(containerX, containerY, pageControlWidth, pageControlHeight));
        }
    }

    /**
     * Property order matters. mCatalog is resolved before the category, because the category
     * lookup reads mCatalog. The name upgrades only apply while the name is still "__DEFAULT__",
     * so an explicit name wins, then the data URL, then the filename, then the script.
     */
    public void setObject(final PapyrusObject inObject, PapyrusObjectHelper inHelper) {
        super.setObject(inObject, inHelper);

        String name = valueForProperty("name", "__DEFAULT__");
        String alternateName = valueForProperty("alternate-name", null);
        String catalogIdentifier = valueForProperty("catalog", null);
        String subcatalog = valueForProperty("subcatalog", null);
        String categoryIdentifier = valueForProperty("category", null);

        // 새로운 모드(컬렉션)로 판정한다.
        if (name.endsWith("collection")) {
            name = name.replace("collection", "");
            mUsesCollection = true;
        }

        // Specify members.
        mName = name;
        mAlternateName = alternateName;
        mCatalog = getDefaultCatalog();
        if (catalogIdentifier != null) {
            mCatalog = getCatalogForIdentifier(catalogIdentifier);
        }
        mSubcatalog = subcatalog;
        mCategory = null;
        // The result is never null when an identifier is given, because the helper builds a
        // placeholder category when no lookup finds one.
        if (categoryIdentifier != null) {
            mCategory = getCategoryForIdentifierInSubcatalog(categoryIdentifier, subcatalog);
        }
        // lazy-loading defaults to true, so by default the data is not loaded here but in
        // didActivate.
        mLoadsImmediately = !boolValueForProperty("lazy-loading", true);
        mBackgroundLoading = boolValueForProperty("background-loading", false);
        mExtendsData = boolValueForProperty("extends-data", false);
        mDataDownloadable = boolValueForProperty("data-downloadable", false);

        // Setup banner view.
        mBannerView.setTransitionStyle(getTransitionStyleForProperty("transition-style"));
        // Defaults of 7.0 for the rotate interval and 0.3 for the transition duration apply when
        // the properties are absent.
        mBannerView.setRotateInterval(floatValueForProperty("rotate-interval", 7.0f));
        mBannerView.setDuration(floatValueForProperty("transition-duration", 0.3f));

        // Setup page control.
        mHasPageControl = boolValueForProperty("has-page-control", true);
        if (mHasPageControl) {
            mInnerPageControl = boolValueForProperty("inner-page-control", false);
            mPageControlHeight = inHelper.resolveLengthForProperty("page-control-height");
            mPageControlPosition = gravityForProperty("page-control-position", BKGeometry.BKGravity.Bottom);
            mPageControlMargin = inHelper.resolveSideForProperty("page-control-margin");
            mPageDotSize = inHelper.resolveSizeForProperty("page-dot-size");
            mPageDotSpacing = inHelper.resolveLengthForProperty("page-dot-spacing");
            mPageControl.setActivePageDot(imageForProperty("active-page-dot", false));
            mPageControl.setInactivePageDot(imageForProperty("inactive-page-dot", false));
            mPageControl.setPageDotSize(mPageDotSize);
            mPageControl.setPageDotSpacing(mPageDotSpacing);
        }
        mPageControl.setHidden(!mHasPageControl);

        // Setup data source.
        if (mDataDownloadable) {
            // Read only for downloadable data, so without data-downloadable a data-url property is
            // ignored.
            mDataURL = URLForProperty("data-url");
            mDataPath = valueForProperty("data-path", null);
            mDataKey = valueForProperty("data-key", null);

            if (mDataURL != null && mName.equals("__DEFAULT__")) {
                // Upgrade a name to first data-url.
                mName = NSURL.getAbsoluteString(mDataURL);
            }
        }

        mFilename = valueForProperty("filename", null);

        if (mFilename != null && mName.equals("__DEFAULT__")) {
            // Upgrade a name to first data filename.
            mName = mFilename;
        }

        // Setup data script.
        mDataScript = valueForProperty("data-script", null);

        if (mDataScript != null && mName.equals("__DEFAULT__")) {
            // Upgrade a name to data script.
            mName = mDataScript;
        }

        // Re-layout subviews immediately.
        layoutSubviews();

        // Fill banner view with display units if it is ready.
        if (mLoadsImmediately) {
            reloadData();
        }
    }

    @Override
    public void setOwner(UIView inOwner) {
        super.setOwner(inOwner);
        // getMainStore is consulted only when there is an owner to resolve it from.
        mMainStore = (inOwner != null ? getMainStore() : mMainStore);
    }

    /**
     * The owner is cast to StoreBaseView, so the owner must be a StoreBaseView for page views to
     * be built.
     */
    public net.jalsavo.storebase.BannerObjectView.DataSource getDataSource() {
        return (StoreBaseView)getOwner();
    }

    public String getName() {
        return mName;
    }

    public String getAlternateName() {
        return mAlternateName;
    }

    public StoreCatalog getCatalog() {
        return mCatalog;
    }

    public DisplayUnit getCategory() {
        return mCategory;
    }

    public BKBannerView getBannerView() {
        return mBannerView;
    }

    public boolean loadsImmediately() {
        return mLoadsImmediately;
    }

    public boolean isBackgroundLoading() {
        return mBackgroundLoading;
    }

    public boolean extendsData() {
        return mExtendsData;
    }

    public boolean isDataDownloadable() {
        return mDataDownloadable;
    }

    public static Size getSizeWithHelper(PapyrusObjectHelper inHelper, Rect inSideBounds) {
        return new Size(0, 0);
    }

    /**
     * Shows the pages the catalog already holds, then starts a fresh fetch when a data source is
     * configured. The main-store branch of updateDisplayUnitsWithHandler is reached from here only
     * when data-downloadable is set but no data-url was resolved. The loaded action and script run
     * right after the request starts, without waiting for it to finish.
     */
    public void reloadData() {
        reloadPages();

        // Force to request data by pre-defined urls.
        if (mDataDownloadable || mFilename != null || mDataScript != null) {
            requestPages();
        }

        performActionWhenLoaded();
        performScriptWhenLoaded();
    }

    /**
     * The banner's own status is updated first, then each loaded page. Pages the banner has not
     * loaded come back null and are skipped.
     */
    public void updateStatus() {
        super.updateStatus();

        int numberOfPages = mBannerView.getNumberOfPages();
        for (int i = 0; i < numberOfPages; i++) {
            BannerPageView pageView = (BannerPageView)mBannerView.getViewForPageAtIndex(i);
            if (pageView != null) {
                pageView.updateStatus();
                pageView.updateSubviews();
            }
        }
    }

    protected void didActivate() {
        super.didActivate();

        // This is the load point for lazy views; views that load immediately already loaded in
        // setObject.
        if (!mLoadsImmediately) {
            reloadData();
        }
    }

    /**
     * After this call the banner stops rotating, no longer queries this view for pages and no
     * longer reports page events.
     */
    protected void didDeactivate() {
        super.didDeactivate();

        mBannerView.setDataSource(null);
        mBannerView.setDelegate(null);
        mBannerView.stopRotating();
    }

    public int getNumberOfPages() {
        return mBannerView.getNumberOfPages();
    }

    public BannerPageView getViewForPageAtIndex(int idx) {
        return (BannerPageView)mBannerView.getViewForPageAtIndex(idx);
    }

    /**
     * Only a page still attached to a parent is told it appeared, so pages removed from the banner
     * are left alone.
     */
    public void didExtendDisplayUnitForPageViewAtIndex(BannerPageView inPageView, int inDirection) {
        if (inPageView.getParent() != null) {
            inPageView.didAppear();
        }
    }

    /**
     * The same walk over indices from 0 to the page count, skipping null pages the banner has not
     * loaded, is used by the fan-out methods below.
     */
    public void disappearSubviews() {
        int numberOfPages = mBannerView.getNumberOfPages();
        for (int i = 0; i < numberOfPages; i++) {
            BannerPageView pageView = (BannerPageView)mBannerView.getViewForPageAtIndex(i);
            if (pageView != null) {
                pageView.didDisappear();
            }
        }
    }

    public void suspendSubviews() {
        int numberOfPages = mBannerView.getNumberOfPages();
        for (int i = 0; i < numberOfPages; i++) {
            BannerPageView pageView = (BannerPageView)mBannerView.getViewForPageAtIndex(i);
            if (pageView != null) {
                pageView.didSuspend();
            }
        }
    }

    public void resumeSubviews() {
        int numberOfPages = mBannerView.getNumberOfPages();
        for (int i = 0; i < numberOfPages; i++) {
            BannerPageView pageView = (BannerPageView)mBannerView.getViewForPageAtIndex(i);
            if (pageView != null) {
                pageView.didResume();
            }
        }
    }

    public void discardCachesForSubViews() {
        int numberOfPages = mBannerView.getNumberOfPages();
        for (int i = 0; i < numberOfPages; i++) {
            BannerPageView pageView = (BannerPageView)mBannerView.getViewForPageAtIndex(i);
            if (pageView != null) {
                pageView.discardCaches();
            }
        }
    }

    /**
     * True as soon as any loaded page needs it; false when no pages are loaded.
     */
    public boolean needsInquiringPoints() {
        int numberOfPages = mBannerView.getNumberOfPages();
        for (int i = 0; i < numberOfPages; i++) {
            BannerPageView pageView = (BannerPageView)mBannerView.getViewForPageAtIndex(i);
            if (pageView != null && pageView.needsInquiringPoints()) {
                return true;
            }
        }
        return false;
    }

    public void reloadMyBooksView() {
        int numberOfPages = mBannerView.getNumberOfPages();
        for (int i = 0; i < numberOfPages; i++) {
            BannerPageView pageView = (BannerPageView)mBannerView.getViewForPageAtIndex(i);
            if (pageView != null) {
                pageView.reloadMyBooksView();
            }
        }
    }

    public void reloadReadingsView() {
        int numberOfPages = mBannerView.getNumberOfPages();
        for (int i = 0; i < numberOfPages; i++) {
            BannerPageView pageView = (BannerPageView)mBannerView.getViewForPageAtIndex(i);
            if (pageView != null) {
                pageView.reloadReadingsView();
            }
        }
    }

    public void reloadPurchasesView() {
        int numberOfPages = mBannerView.getNumberOfPages();
        for (int i = 0; i < numberOfPages; i++) {
            BannerPageView pageView = (BannerPageView)mBannerView.getViewForPageAtIndex(i);
            if (pageView != null) {
                pageView.reloadPurchasesView();
            }
        }
    }

    public void reloadPackagesView() {
        int numberOfPages = mBannerView.getNumberOfPages();
        for (int i = 0; i < numberOfPages; i++) {
            BannerPageView pageView = (BannerPageView)mBannerView.getViewForPageAtIndex(i);
            if (pageView != null) {
                pageView.reloadPackagesView();
            }
        }
    }

    public void reloadWorksView() {
        int numberOfPages = mBannerView.getNumberOfPages();
        for (int i = 0; i < numberOfPages; i++) {
            BannerPageView pageView = (BannerPageView)mBannerView.getViewForPageAtIndex(i);
            if (pageView != null) {
                pageView.reloadWorksView();
            }
        }
    }

    public void updatePackagesViewForPackage(PapyrusPackage inPackage) {
        int numberOfPages = mBannerView.getNumberOfPages();
        for (int i = 0; i < numberOfPages; i++) {
            BannerPageView pageView = (BannerPageView)mBannerView.getViewForPageAtIndex(i);
            if (pageView != null) {
                pageView.updatePackagesViewForPackage(inPackage);
            }
        }
    }

    public void updateExpiryLabels() {
        int numberOfPages = mBannerView.getNumberOfPages();
        for (int i = 0; i < numberOfPages; i++) {
            BannerPageView pageView = (BannerPageView)mBannerView.getViewForPageAtIndex(i);
            if (pageView != null) {
                pageView.updateExpiryLabels();
            }
        }
    }

    public void updateDateLabels() {
        int numberOfPages = mBannerView.getNumberOfPages();
        for (int i = 0; i < numberOfPages; i++) {
            BannerPageView pageView = (BannerPageView)mBannerView.getViewForPageAtIndex(i);
            if (pageView != null) {
                pageView.updateDateLabels();
            }
        }
    }

    public void updateMediaViews() {
        int numberOfPages = mBannerView.getNumberOfPages();
        for (int i = 0; i < numberOfPages; i++) {
            BannerPageView pageView = (BannerPageView)mBannerView.getViewForPageAtIndex(i);
            if (pageView != null) {
                pageView.updateMediaViews();
            }
        }
    }

    public void updateTimeViews() {
        int numberOfPages = mBannerView.getNumberOfPages();
        for (int i = 0; i < numberOfPages; i++) {
            BannerPageView pageView = (BannerPageView)mBannerView.getViewForPageAtIndex(i);
            if (pageView != null) {
                pageView.updateTimeViews();
            }
        }
    }

    /**
     * The first non-null form data in page order wins. The superclass is asked only when no page
     * returns any.
     */
    public HashMap<String,Object> getFormDataForIdentifier(String identifier) {
        int numberOfPages = mBannerView.getNumberOfPages();
        for (int i = 0; i < numberOfPages; i++) {
            BannerPageView pageView = (BannerPageView)mBannerView.getViewForPageAtIndex(i);
            if (pageView != null) {
                HashMap<String,Object> formData = pageView.getFormDataForIdentifier(identifier);
                if (formData != null) {
                    return formData;
                }
            }
        }

        return super.getFormDataForIdentifier(identifier);
    }

    /**
     * Every loaded page must validate. The first failure returns false without consulting the
     * superclass.
     */
    public boolean validateFormDataForIdentifier(String identifier) {
        int numberOfPages = mBannerView.getNumberOfPages();
        for (int i = 0; i < numberOfPages; i++) {
            BannerPageView pageView = (BannerPageView)mBannerView.getViewForPageAtIndex(i);
            if (pageView != null) {
                if (!pageView.validateFormDataForIdentifier(identifier)) {
                    return false;
                }
            }
        }

        return super.validateFormDataForIdentifier(identifier);
    }

    /**
     * Pages are searched before the superclass, so a matching view inside a page takes precedence
     * over one found by the superclass.
     */
    public PapyrusObjectView getObjectViewForIdentifier(String identifier) {
        synchronized (this) {
            int numberOfPages = mBannerView.getNumberOfPages();
            for (int i = 0; i < numberOfPages; i++) {
                BannerPageView pageView = (BannerPageView)mBannerView.getViewForPageAtIndex(i);
                if (pageView != null) {
                    PapyrusObjectView objectView = pageView.getObjectViewForIdentifier(identifier);
                    if (objectView != null) {
                        return objectView;
                    }
                }
            }
        }

        return super.getObjectViewForIdentifier(identifier);
    }

    /**
     * The superclass's list comes first and page results are appended to it, so it must be a
     * mutable non-null list.
     */
    public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String group) {
        ArrayList<PapyrusObjectView> objectViews = super.getObjectViewsForGroup(group);

        synchronized (this) {
            int numberOfPages = mBannerView.getNumberOfPages();
            for (int i = 0; i < numberOfPages; i++) {
                BannerPageView pageView = (BannerPageView)mBannerView.getViewForPageAtIndex(i);
                if (pageView != null) {
                    objectViews.addAll(pageView.getObjectViewsForGroup(group));
                }
            }
        }

        return objectViews;
    }

    public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String owner) {
        ArrayList<PapyrusObjectView> objectViews = super.getObjectViewsForOwner(owner);

        synchronized (this) {
            int numberOfPages = mBannerView.getNumberOfPages();
            for (int i = 0; i < numberOfPages; i++) {
                BannerPageView pageView = (BannerPageView)mBannerView.getViewForPageAtIndex(i);
                if (pageView != null) {
                    objectViews.addAll(pageView.getObjectViewsForOwner(owner));
                }
            }
        }

        return objectViews;
    }

    /**
     * As in getObjectViewForIdentifier, pages are searched before falling back to the superclass.
     */
    public StoreBaseView getStoreViewForIdentifier(String identifier) {
        synchronized (this) {
            int numberOfPages = mBannerView.getNumberOfPages();
            for (int i = 0; i < numberOfPages; i++) {
                BannerPageView pageView = (BannerPageView)mBannerView.getViewForPageAtIndex(i);
                if (pageView != null) {
                    StoreBaseView storeView = pageView.getStoreViewForIdentifier(identifier);
                    if (storeView != null) {
                        return storeView;
                    }
                }
            }
        }

        return super.getStoreViewForIdentifier(identifier);
    }

    public StoreBaseView getHostViewForObjectView(StoreObjectView inObjectView) {
        synchronized (this) {
            int numberOfPages = mBannerView.getNumberOfPages();
            for (int i = 0; i < numberOfPages; i++) {
                BannerPageView pageView = (BannerPageView)mBannerView.getViewForPageAtIndex(i);
                if (pageView != null) {
                    StoreBaseView hostView = pageView.getHostViewForObjectView(inObjectView);
                    if (hostView != null) {
                        return hostView;
                    }
                }
            }
        }

        return super.getHostViewForObjectView(inObjectView);
    }

    public PapyrusObjectView getObjectViewForScreenshot() {
        synchronized (this) {
            int numberOfPages = mBannerView.getNumberOfPages();
            for (int i = 0; i < numberOfPages; i++) {
                BannerPageView pageView = (BannerPageView)mBannerView.getViewForPageAtIndex(i);
                if (pageView != null) {
                    PapyrusObjectView objectView = pageView.getObjectViewForScreenshot();
                    if (objectView != null) {
                        return objectView;
                    }
                }
            }
        }

        return super.getObjectViewForScreenshot();
    }

    /**
     * A scrolling banner also counts as needing background loading, in addition to the property
     * and the superclass.
     */
    public boolean needsBackgroundLoading() {
        return mBackgroundLoading || mBannerView.isScrolling() || super.needsBackgroundLoading();
    }

    /**
     * CELL_COUNT is the current page count as a string. A null map from the superclass is replaced
     * so that the put cannot fail.
     */
    public HashMap<String,String> getTemplateVariables() {
        HashMap<String,String> results = super.getTemplateVariables();

        if (results == null) {
            results = new HashMap<>();
        }

        results.put("CELL_COUNT", NSString.getStringWithInteger(getNumberOfPages()));

        return results;
    }

    /**
     * Only guards against null; no variables specific to display units are added here.
     */
    public HashMap<String,String> getTemplateVariablesForDisplayUnit(DisplayUnit inDisplayUnit) {
        HashMap<String,String> results = super.getTemplateVariablesForDisplayUnit(inDisplayUnit);

        if (results == null) {
            results = new HashMap<>();
        }

        return results;
    }

    /**
     * Same CELL_COUNT entry as in getTemplateVariables, added to the environment map.
     */
    public HashMap<String,String> getEnvironment() {
        HashMap<String,String> results = super.getEnvironment();

        if (results == null) {
            results = new HashMap<>();
        }

        results.put("CELL_COUNT", NSString.getStringWithInteger(getNumberOfPages()));

        return results;
    }

    public HashMap<String,String> getEnvironmentForDisplayUnit(DisplayUnit inDisplayUnit) {
        HashMap<String,String> results = super.getEnvironmentForDisplayUnit(inDisplayUnit);

        if (results == null) {
            results = new HashMap<>();
        }

        return results;
    }

    /**
     * Applied to this view first, then to every loaded page.
     */
    public void applyKeyboardHeight(float keyboardHeight) {
        super.applyKeyboardHeight(keyboardHeight);

        int numberOfPages = mBannerView.getNumberOfPages();
        for (int i = 0; i < numberOfPages; i++) {
            BannerPageView pageView = (BannerPageView)mBannerView.getViewForPageAtIndex(i);
            if (pageView != null) {
                pageView.applyKeyboardHeight(keyboardHeight);
            }
        }
    }

    public void resignKeyboardHeight() {
        super.resignKeyboardHeight();

        int numberOfPages = mBannerView.getNumberOfPages();
        for (int i = 0; i < numberOfPages; i++) {
            BannerPageView pageView = (BannerPageView)mBannerView.getViewForPageAtIndex(i);
            if (pageView != null) {
                pageView.resignKeyboardHeight();
            }
        }
    }

    /**
     * Every reload returns to the first page and restarts rotation. The page control is refreshed
     * after the banner reloads so that its count matches.
     */
    protected void reloadPages() {
        mBannerView.reloadData();
        mBannerView.setCurrentPage(0);
        mBannerView.startRotating();

        if (mHasPageControl) {
            updatePageControl();
        }
    }

    /**
     * Zero or one page hides the dots. The layout is redone because the page count changes
     * totalWidth.
     */
    protected void updatePageControl() {
        mPageControl.setNumberOfPages(mBannerView.getNumberOfPages());
        mPageControl.setCurrentPage(0);
        mPageControl.setHidden(mPageControl.getNumberOfPages() <= 1);
        layoutSubviews();
    }

    /**
     * Once the data update finishes, the pages are rebuilt from the now updated catalog.
     */
    protected void requestPages() {
        updateDisplayUnitsWithHandler(new RunBlock(){
            public void run(Object data) {
                reloadPages();
            }
        });
    }

    /**
     * The category identifier is captured before the background work starts, so a later change to
     * mCategory does not affect this request.
     */
    protected void updateDisplayUnitsWithHandler(final RunBlock handler) {
        final String category = (mCategory != null ? mCategory.getIdentifier() : null);

        // The fetch and the catalog write run off the main thread, and the handler is posted back
        // to the main thread. A null array skips the catalog write but still calls the handler, so
        // the pages reload from the existing data.
        if (mDataURL != null || mFilename != null || mDataScript != null) {
            BaseKit.performBlockInBackground(new Runnable(){
                public void run() {
                    loadDataForPagesWithHandler(new RunBlock(){
                        public void run(Object data) {
                            ArrayList<Object> array = (ArrayList<Object>)data;
                            if (array != null) {
                                updateWithData(array, category);
                            }

                            BaseKit.performBlockOnMainThread(new Runnable(){
                                public void run() {
                                    handler.run(null);
                                }
                            });
                        }
                    });
                }
            });
        } else {
            updateDataOfNameWithHandler(mName, category, mCatalog, handler);
        }
    }

    /**
     * A data script takes precedence over a URL or file. The URL branch parses synchronously on
     * the calling thread. The script branch runs inside an operation queued on the script context.
     */
    protected void loadDataForPagesWithHandler(final RunBlock handler) {
        // Handle script.
        if (mDataScript != null) {
            prepareScriptContextWithHandler(new RunBlock(){
                public void run(Object param) {
                    final BKScriptContext context = (BKScriptContext)param;

                    context.addOperation(new Runnable(){
                        public void run() {
                            // Load script.
                            Object script = context.getObjectForKeyedSubscript(mDataScript);
                            // When the context has no value for the script name, the handler is
                            // never called, so no catalog update or page reload follows.
                            if (script == null) {
                                return;
                            }

                            // Prepare callback function.
                            ArrayList<Object> arguments = getScriptArgumentsForPages(context);
                            // The callback is appended after the arguments from
                            // getScriptArgumentsForPages, which is empty here. The script's result
                            // goes to the handler, which casts it to ArrayList.
                            arguments.add(new JSFunction(context, "function") {
                                public void function(Object result) {
                                    handler.run(result);
                                }
                            });

                            // Run script.
                            context.callWithArguments(script, arguments);
                            // The script value is released right after the call returns, not when
                            // the callback fires.
                            context.releaseValue(script);
                        }
                    });
                }
            });
        }

        // Handle data url.
        else {
            // A top-level array is used as it is. A top-level object is used only when data-path
            // names an array inside it. Anything else passes null to the handler.
            Object object = BKJsonParser.parseContentsOfURL(getDataURLForPages());
            ArrayList<Object> array = null;

            if (object instanceof ArrayList) {
                array = (ArrayList<Object>)object;
            }
            if (object instanceof HashMap && mDataPath != null) {
                array = NSDictionary.getArrayForKey((HashMap<String, Object>)object, mDataPath);
            }

            handler.run(array);
        }
    }

    /**
     * Ids are filled in before storing, so every entry reaches the catalog with an id.
     */
    protected void updateWithData(ArrayList<Object> inArray, String inCategory) {
        assignIdentifierToDataArray(inArray);

        if (mUsesCollection) {
            updateCollectionOfName(mName, inArray, inCategory, mCatalog);
        } else {
            updateBannerOfName(mName, inArray, inCategory, mCatalog);
        }
    }

    /**
     * Each call resets the stored entries before the update, so new data replaces the old rather
     * than merging with it.
     */
    protected void updateBannerOfName(String name, ArrayList<Object> inArray, String category, StoreCatalog inCatalog) {
        if (category != null) {
            inCatalog.resetCategorizedBannerOfName(name, category);
            inCatalog.updateCategorizedBannerOfNameWithData(name, category, inArray);
        } else {
            inCatalog.resetBannerOfName(name);
            inCatalog.updateBannerOfNameWithData(name, inArray);
        }
    }

    protected void updateCollectionOfName(String name, ArrayList<Object> inArray, String category, StoreCatalog inCatalog) {
        if (category != null) {
            inCatalog.resetCategorizedCollectionOfName(name, category);
            inCatalog.updateCategorizedCollectionOfNameWithData(name, category, inArray);
        } else {
            inCatalog.resetCollectionOfName(name);
            inCatalog.updateCollectionOfNameWithData(name, inArray);
        }
    }

    /**
     * Delegates the fetch to the main store, which receives the handler. Banner or collection is
     * chosen by mUsesCollection.
     */
    protected void updateDataOfNameWithHandler(String name, String category, StoreCatalog inCatalog, RunBlock handler) {
        if (mUsesCollection) {
            mMainStore.updateCollectionOfName(mName, category, new NSRange(0, 0), null, mCatalog, handler);
        } else {
            mMainStore.updateBannerOfName(mName, category, mCatalog, handler);
        }
    }

    /**
     * Every element must be a HashMap. Example: name "top", entries with no id except the first,
     * and mDataKey "isbn" present only in the third entry. The second entry gets "top:1", the
     * third gets its isbn value, and a fourth would get "top:3". The index counts every entry that
     * lacked an id, whether it got a generated id or its data-key value.
     */
    protected void assignIdentifierToDataArray(ArrayList<Object> inArray) {
        int index = 1;
        for (HashMap<String,Object> dict : (ArrayList<HashMap<String,Object>>)(ArrayList<?>)inArray) {
            if (NSDictionary.getStringForKey(dict, "id") == null) {
                String generatedId = String.format("%s:%d", mName, index);

                if (mDataKey != null && NSDictionary.getStringForKey(dict, mDataKey) != null) {
                    generatedId = NSDictionary.getStringForKey(dict, mDataKey);
                }

                dict.put("id", generatedId);
                index++;
            }
        }
    }

    /**
     * A filename takes precedence over the data URL and is looked up among the "Texts" resources.
     * When it is not found, a bare file URL is returned instead of null.
     */
    protected Uri getDataURLForPages() {
        if (mFilename != null) {
            Uri url = getResourceURLWithName(mFilename, "Texts");
            if (url == null) {
                url = NSURL.getURLWithString("file://");
            }

            return url;
        }

        return mDataURL;
    }

    protected ArrayList<Object> getScriptArgumentsForPages(BKScriptContext context) {
        return new ArrayList<Object>();
    }

    /**
     * Uses the same four-way choice of category and collection as getDisplayUnitAtIndex, so the
     * count and the indices refer to the same list.
     */
    public int getNumberOfDisplayUnits() {
        if (mCategory != null) {
            if (mUsesCollection) {
                return mCatalog.getNumberOfDisplayUnitsInCollectionOfNameForCategory(mName, mCategory.getIdentifier());
            } else {
                return mCatalog.getNumberOfDisplayUnitsInBannerOfNameForCategory(mName, mCategory.getIdentifier());
            }
        } else {
            if (mUsesCollection) {
                return mCatalog.getNumberOfDisplayUnitsInCollectionOfName(mName);
            } else {
                return mCatalog.getNumberOfDisplayUnitsInBannerOfName(mName);
            }
        }
    }

    public DisplayUnit getDisplayUnitAtIndex(int inIndex) {
        if (mCategory != null) {
            if (mUsesCollection) {
                return mCatalog.getDisplayUnitAtIndexInCollectionOfNameForCategory(inIndex, mName, mCategory.getIdentifier());
            } else {
                return mCatalog.getDisplayUnitAtIndexInBannerOfNameForCategory(inIndex, mName, mCategory.getIdentifier());
            }
        } else {
            if (mUsesCollection) {
                return mCatalog.getDisplayUnitAtIndexInCollectionOfName(inIndex, mName);
            } else {
                return mCatalog.getDisplayUnitAtIndexInBannerOfName(inIndex, mName);
            }
        }
    }

    /**
     * Tries the main catalog, then the subcatalog, then builds a placeholder category with the
     * given id and "has-own-sbml" set to "yes". The placeholder belongs to the subcatalog when one
     * was tried. It never returns null.
     */
    private DisplayUnit getCategoryForIdentifierInSubcatalog(final String identifier, String subcatalog) {
        DisplayUnit category = mCatalog.getCategoryForIdentifier(identifier);
        String categoryCatalog = mCatalog.getIdentifier();

        // Fall back to the subcatalog when the catalog has no such category.
        if (category == null && subcatalog != null) {
            category = mCatalog.getCategoryForIdentifierInSubcatalog(identifier, subcatalog);
            categoryCatalog = subcatalog;
        }

        if (category == null) {
            HashMap<String,Object> properties = new HashMap<String,Object>(){{
                put("id", identifier);
                put("has-own-sbml", "yes");
            }};
            category = new DisplayUnit(identifier, "category", categoryCatalog, properties);
        }
        return category;
    }

    /**
     * A missing or unrecognized value falls back to SLIDE, the same as an explicit "slide".
     */
    private BKBannerView.BKBannerTransitionStyle getTransitionStyleForProperty(String inProperty) {
        String property = valueForProperty(inProperty, null);

        if (property != null) {
            if (property.equals("slide")) {
                return BKBannerView.BKBannerTransitionStyle.SLIDE;
            } else if (property.equals("dissolve")) {
                return BKBannerView.BKBannerTransitionStyle.DISSOLVE;
            } else if (property.equals("cross-dissolve")) {
                return BKBannerView.BKBannerTransitionStyle.CROSS_DISSOLVE;
            } else if (property.equals("none")) {
                return BKBannerView.BKBannerTransitionStyle.NONE;
            }
        }

        return BKBannerView.BKBannerTransitionStyle.SLIDE;
    }

    /**
     * The count is read from the catalog on each call, so reloadPages reflects whatever data was
     * last stored.
     */
    @Override
    public int getNumberOfPagesInBannerView(BKBannerView bannerView) {
        return getNumberOfDisplayUnits();
    }

    /**
     * The page view is built by the owner's data source for the display unit at this index.
     */
    @Override
    public View bannerViewGetViewForPageAtIndex(BKBannerView bannerView, int idx) {
        net.jalsavo.storebase.BannerObjectView.DataSource dataSource = getDataSource();
        BannerPageView pageView = dataSource.bannerViewGetPageViewForDisplayUnit(this, getDisplayUnitAtIndex(idx), idx);
        return pageView;
    }

    /**
     * Keeps the dots in step with the banner, then notifies the owner only when it implements the
     * Delegate interface.
     */
    @Override
    public void bannerViewDidAppearPageAtIndex(BKBannerView bannerView, int idx) {
        mPageControl.setCurrentPage(idx);

        if (getOwner() instanceof net.jalsavo.storebase.BannerObjectView.Delegate) {
            net.jalsavo.storebase.BannerObjectView.Delegate delegate = (net.jalsavo.storebase.BannerObjectView.Delegate)getOwner();
            delegate.bannerViewDidAppearPageAtIndex(this, idx);
        }
    }

    /**
     * Only pages that already have a catalog are told they appeared when loaded after a scroll.
     */
    @Override
    public void bannerViewDidLoadPageAtIndex(BKBannerView bannerView, int idx) {
        BannerPageView pageView = getViewForPageAtIndex(idx);
        if (pageView != null && pageView.getCatalog() != null) {
            // Send message to BannerPageView when page is being loaded after contents scroll.
            pageView.didAppear();
        }
    }

    /**
     * Lets a page release what it shows before the banner unloads it.
     */
    @Override
    public void bannerViewWillUnloadPageAtIndex(BKBannerView bannerView, int idx) {
        BannerPageView pageView = getViewForPageAtIndex(idx);
        if (pageView != null) {
            pageView.didDisappear();
        }
    }

    @Override
    public boolean handleDirection(BKGeometry.BKDirection direction, Rect outFocus) {
        return super.handleDirection(direction, outFocus);
    }

    /**
     * Loaded pages get the key first, in page order. The first one to consume it stops the search;
     * otherwise the superclass handles it.
     */
    public boolean handleKeyDown(int keyCode, KeyEvent event) {
        int numberOfPages = mBannerView.getNumberOfPages();
        for (int i = 0; i < numberOfPages; i++) {
            BannerPageView pageView = (BannerPageView)mBannerView.getViewForPageAtIndex(i);
            if (pageView != null && pageView.handleKeyDown(keyCode, event)) {
                return true;
            }
        }
        return super.handleKeyDown(keyCode, event);
    }

    public boolean handleKeyUp(int keyCode, KeyEvent event) {
        int numberOfPages = mBannerView.getNumberOfPages();
        for (int i = 0; i < numberOfPages; i++) {
            BannerPageView pageView = (BannerPageView)mBannerView.getViewForPageAtIndex(i);
            if (pageView != null && pageView.handleKeyUp(keyCode, event)) {
                return true;
            }
        }
        return super.handleKeyUp(keyCode, event);
    }

    /**
     * Same page-first order as key handling: a page that handles back consumes it before the
     * superclass.
     */
    public boolean handleBackPressed(boolean animated) {
        int numberOfPages = mBannerView.getNumberOfPages();
        for (int i = 0; i < numberOfPages; i++) {
            BannerPageView pageView = (BannerPageView)mBannerView.getViewForPageAtIndex(i);
            if (pageView != null && pageView.handleBackPressed(animated)) {
                return true;
            }
        }
        return super.handleBackPressed(animated);
    }

    /**
     * The banner is released after the superclass, since this view created and owns it.
     */
    public void release() {
        super.release();

        mBannerView.release();
    }

}
