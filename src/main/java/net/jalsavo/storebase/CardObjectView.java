/*
 * Shows a store collection as a horizontally paged card strip, one page per display unit, with an
 * optional dot page control. Object properties read in setObject choose the catalog, collection
 * name and category and decide whether data loads at once or on activation. The embedded page
 * scroll view calls back into this view for the page count and page views; the count comes from
 * the catalog and the views come from the owning store view. Most other methods forward a
 * lifecycle, lookup or input call to every loaded page. The current page index is saved and
 * restored through the state params and reapplied on each reload.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.graphics.Color;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusPackage;
import net.jalsavo.papyrus.basekit.BKGeometry;
import net.jalsavo.papyrus.basekit.BKPageControl;
import net.jalsavo.papyrus.basekit.BKPageScrollView;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.NSRange;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.UIImage;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Side;
import net.jalsavo.papyrus.sbml.Size;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;

public class CardObjectView extends StoreObjectView implements
        BKPageScrollView.DataSource,
        BKPageScrollView.Delegate {
    /**
     * Implemented by an owner that wants to hear about page changes;
     * pageScrollViewDidMoveToPageAtIndex checks the owner with instanceof, so implementing it is
     * optional.
     */
    public interface Delegate {
        void cardViewDidAppearPageAtIndex(CardObjectView cardView, int index);
    }

    /**
     * Builds the view for one page; getDataSource always resolves it from the owner, which must be
     * a StoreBaseView.
     */
    public interface DataSource {
        CardPageView cardViewGetPageViewForDisplayUnit(CardObjectView cardView, DisplayUnit displayUnit, int index);
    }
    
    /**
     * Fills this view's bounds; every page loop in this class walks its page count and skips pages
     * that return no view.
     */
    private BKPageScrollView mPagesView;
    protected BKGeometry.BKGravity mPageControlPosition;
    protected boolean mInnerPageControl;
    protected boolean mHasPageControl;
    protected float mPageControlHeight;
    protected Side mPageControlMargin;
    protected Size mPageDotSize;
    protected float mPageDotSpacing;
    /**
     * Added to the parent rather than to this view, so its frame is in parent coordinates and may
     * lie outside this view's bounds.
     */
    protected BKPageControl mPageControl;
    /**
     * Page index that reloadData restores; set by setStateParams and by page moves, and written
     * out by getStateParams.
     */
    protected int mCurrentPage;
    
    private boolean mDataDownloadable;
    private boolean mBackgroundLoading;
    private boolean mLoadsImmediately;
    private boolean mExtendsData;
    private String mName;
    private String mAlternateName;
    private StoreCatalog mCatalog;
    private String mSubcatalog;
    private DisplayUnit mCategory;

    /**
     * Returns a zero size whatever the helper and frame are.
     */
    public static Size getSizeWithHelper(final PapyrusObjectHelper helper, final Rect frame) {
        return new Size(0, 0);
    }

    public CardObjectView(Context context, Rect frame) {
        super(context, frame);
    }

    @Override
    public void initAttributes() {
        super.initAttributes();
        
        // Zero defaults keep layoutPageControl working when page-control properties are absent; a
        // zero dot size there means the active dot image's own size is used.
        this.mPageControlMargin = new Side(0, 0, 0, 0);
        this.mPageDotSize = new Size(0, 0);
    }

    @Override
    public void initSubviews() {
        super.initSubviews();
        
        // Created with the bounds at init time; layoutSubviews resets frame and page size whenever
        // this view is laid out.
        this.mPagesView = new BKPageScrollView(this.getContext(), this.getBounds());
        this.mPagesView.setAutoresizingMask(UIView.UIViewAutoresizingNone);
        this.mPagesView.setBackgroundColor(Color.TRANSPARENT);
        this.mPagesView.setDataSource(this);
        this.mPagesView.setDelegate(this);
        this.addView(this.mPagesView);

        this.mPageControl = new BKPageControl(this.getContext());
        this.mPageControl.setAutoresizingMask(UIView.UIViewAutoresizingNone);
        // Hidden until setObject has read has-page-control and updatePageControl knows the page
        // count.
        this.mPageControl.setHidden(true);
    }

    @Override
    protected void layoutSubviews() {
        super.layoutSubviews();
        
        // The page control is only positioned when enabled, so the dot size and margins read in
        // setObject are valid here.
        if (this.mHasPageControl) {
            this.layoutPageControl();
        }

        this.mPagesView.setFrame(this.getBounds());
        // Page size equals the bounds, so each display unit fills the whole visible card area.
        this.mPagesView.setPageSize(this.getBounds().size());
    }

    @Override
    protected void didMoveToSuperview() {
        super.didMoveToSuperview();

        // The page control goes into the parent, which lets an outer control sit above or below
        // this view; layoutPageControl adds this view's frame origin for that reason.
        UIView.addView(this.getParent(), this.mPageControl);
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.setObject(object, helper);

        // Without a name property the collection name is the literal default string, and
        // isEqualToObjectView compares it like any other name.
        final String name = this.valueForProperty("name", "__DEFAULT__");
        final String alternateName = this.valueForProperty("alternate-name", null);
        final String catalogIdent = this.valueForProperty("catalog", null);
        final String subcatalogIdent = this.valueForProperty("subcatalog", null);
        final String categoryIdent = this.valueForProperty("category", null);
        
        this.mName = name;
        this.mAlternateName = alternateName;
        // The catalog must be chosen before the category lookup below, because
        // getCategoryForIdentifierInSubcatalog searches mCatalog.
        this.mCatalog = this.getDefaultCatalog();
        if (catalogIdent != null) {
            this.mCatalog = this.getCatalogForIdentifier(catalogIdent);
        }
        this.mSubcatalog = subcatalogIdent;
        this.mCategory = null;
        if (categoryIdent != null) {
            this.mCategory = this.getCategoryForIdentifierInSubcatalog(categoryIdent, subcatalogIdent);
        }

        this.mHasPageControl = this.boolValueForProperty("has-page-control", false);
        // lazy-loading defaults to true, so by default data is not loaded here and didActivate
        // calls reloadData instead.
        this.mLoadsImmediately = !this.boolValueForProperty("lazy-loading", true);
        this.mBackgroundLoading = this.boolValueForProperty("background-loading", false);
        this.mExtendsData = this.boolValueForProperty("extends-data", false);
        this.mDataDownloadable = this.boolValueForProperty("data-downloadable", false);
        
        this.mPagesView.setPageSpacing(helper.resolveLengthForProperty("cell-spacing"));
        
        // Page control settings are read only when enabled; otherwise the zero defaults from
        // initAttributes stay.
        if (this.mHasPageControl) {
            this.mInnerPageControl = this.boolValueForProperty("inner-page-control", false);
            this.mPageControlHeight = helper.resolveLengthForProperty("page-control-height");
            this.mPageControlPosition = this.gravityForProperty("page-control-position", BKGeometry.BKGravity.Bottom);
            this.mPageControlMargin = helper.resolveSideForProperty("page-control-margin");
            this.mPageDotSize = helper.resolveSizeForProperty("page-dot-size");
            this.mPageDotSpacing = helper.resolveLengthForProperty("page-dot-spacing");
            this.mPageControl.setActivePageDot(this.imageForProperty("active-page-dot", false));
            this.mPageControl.setInactivePageDot(this.imageForProperty("inactive-page-dot", false));
            this.mPageControl.setPageDotSize(this.mPageDotSize);
            this.mPageControl.setPageDotSpacing(this.mPageDotSpacing);
        }
        // Hidden when disabled; when enabled, updatePageControl still hides it for one page or
        // none.
        this.mPageControl.setHidden(!this.mHasPageControl);

        // Loading here means the scroll view asks for pages while the object is being set, so the
        // catalog fields above must already be assigned.
        if (this.mLoadsImmediately) {
            this.reloadData();
        }
    }
    
    /**
     * The cast throws if the owner is not a StoreBaseView; StoreBaseView is returned as a
     * DataSource, so it implements that interface.
     */
    public DataSource getDataSource() {
        return (StoreBaseView)this.getOwner();
    }
    
    public String getName() {
        return this.mName;
    }

    public String getAlternateName() {
        return this.mAlternateName;
    }

    public StoreCatalog getCatalog() {
        return this.mCatalog;
    }

    public String getSubcatalog() {
        return this.mSubcatalog;
    }

    public DisplayUnit getCategory() {
        return this.mCategory;
    }

    public boolean loadsImmediately() {
        return this.mLoadsImmediately;
    }

    public boolean isBackgroundLoading() {
        return this.mBackgroundLoading;
    }

    public boolean extendsData() {
        return this.mExtendsData;
    }

    public boolean isDataDownloadable() {
        return this.mDataDownloadable;
    }
    
    /**
     * Rebuilds pages from the data source first, then reapplies the saved page index so a restored
     * state lands on the right card before the page control reads the current page.
     */
    @Override
    public void reloadData() {
        this.mPagesView.reloadData();
        this.mPagesView.setCurrentPage(this.mCurrentPage);
        // Downloadable data triggers a store update whose completion calls reloadPages; the pages
        // already shown stay in place meanwhile.
        if (this.mDataDownloadable) {
            this.requestPages();
        }
        if (this.mHasPageControl) {
            this.updatePageControl();
        }
        // Load actions and scripts run after the first layout of pages, even when a download is
        // still pending.
        this.performActionWhenLoaded();
        this.performScriptWhenLoaded();
    }
    
    @Override
    public void updateStatus() {
        super.updateStatus();

        // Only pages the scroll view currently holds are refreshed; a null view means that index
        // has no page view.
        int totalPages = this.mPagesView.getNumberOfPages();
        for (int i = 0; i < totalPages; i++) {
            final CardPageView pageView = (CardPageView)this.mPagesView.getViewForPageAtIndex(i);
            if (pageView != null) {
                pageView.updateStatus();
                pageView.updateSubviews();
            }
        }
    }

    @Override
    public void setStateParams(HashMap<String, Object> state) {
        // A missing subcatalog key clears mSubcatalog, while a missing category key leaves the
        // current category in place.
        final String subcatalog = NSDictionary.getStringForKey(state, "subcatalog");
        final String categoryIdent = NSDictionary.getStringForKey(state, "category");
        
        this.mSubcatalog = subcatalog;
        if (categoryIdent != null) {
            // The lookup uses mCatalog, so state can only be applied after setObject has chosen
            // the catalog.
            this.mCategory = this.getCategoryForIdentifierInSubcatalog(categoryIdent, subcatalog);
        }
        // The page index takes effect at the next reloadData, which passes it to the scroll view.
        this.mCurrentPage = NSDictionary.getNumberForKey(state, "currentPage").intValue();
    }

    @Override
    public HashMap<String, Object> getStateParams() {
        // Subcatalog and category are written only when set, matching setStateParams, which treats
        // absent keys as above; currentPage is always written.
        HashMap<String, Object> state = new HashMap<String, Object>();
        if (this.mSubcatalog != null) {
            state.put("subcatalog", this.mSubcatalog);
        }
        if (this.mCategory != null) {
            state.put("category", this.mCategory.getIdentifier());
        }
        state.put("currentPage", this.mCurrentPage);
        
        return state;
    }

    /**
     * Two card views match when name and catalog identifier are equal; alternate names are
     * compared only when both are set, so a missing one on either side does not break equality.
     */
    @Override
    public  boolean isEqualToObjectView(final StoreObjectView objectView) {
        if (objectView instanceof CardObjectView) {
            final CardObjectView cardView = (CardObjectView)objectView;
            
            if (!this.mName.equals(cardView.getName())) {
                return false;
            }
            if (this.mAlternateName != null && cardView.getAlternateName() != null &&
                !this.mAlternateName.equals(cardView.getAlternateName())) {
                return false;
            }
            // Compares identifiers, not catalog instances, so two views pointing at separately
            // loaded copies of one catalog still match.
            if (!this.mCatalog.getIdentifier().equals(cardView.getCatalog().getIdentifier())) {
                return false;
            }
            
            return true;
        }
        return false;
    }
    
    @Override
    protected void didActivate() {
        super.didActivate();
        
        // Lazy views load on activation; immediate views already loaded in setObject and are not
        // reloaded here.
        if (!this.mLoadsImmediately) {
            this.reloadData();
        }
    }

    @Override
    protected void didDeactivate() {
        super.didDeactivate();

        // Detaching data source and delegate stops the scroll view calling back into this view
        // once it is inactive.
        this.mPagesView.setDataSource(null);
        this.mPagesView.setDelegate(null);
    }
    
    public int getNumberOfPages() {
        return this.mPagesView.getNumberOfPages();
    }
    
    public CardPageView getViewForPageAtIndex(int index) {
        return (CardPageView)this.mPagesView.getViewForPageAtIndex(index);
    }
    
    /**
     * Asks the main store to update the named collection, filtered by the current category when
     * there is one, in the chosen catalog.
     */
    protected void requestPages() {
        String categoryIdent = null;
        if (this.mCategory != null) {
            categoryIdent = this.mCategory.getIdentifier();
        }
        
        this.getMainStore().updateCollectionOfName(this.mName, categoryIdent, new NSRange(0, 0), null, this.mCatalog, new RunBlock() {
            @Override
            public void run(Object result) {
                // The completion calls reloadPages on this view; in this class that method is
                // empty, so subclasses decide what to do with the updated collection.
                CardObjectView.this.reloadPages();
            }
        });
    }
    
    protected void reloadPages() {
    }
    
    /**
     * The page control mirrors the scroll view's count and current page, not mCurrentPage.
     */
    protected void updatePageControl() {
        this.mPageControl.setNumberOfPages(this.mPagesView.getNumberOfPages());
        this.mPageControl.setCurrentPage(this.mPagesView.getCurrentPage());
        // With zero or one page there is nothing to switch between, so the dots are hidden.
        this.mPageControl.setHidden(this.mPageControl.getNumberOfPages() <= 1);
    }
    
    /**
     * Centers a row of dots horizontally below this view by default, then moves it for inner, top,
     * left or right placement and converts to parent coordinates.
     */
    protected void layoutPageControl() {
        Size pageSize;
        // A zero dot size means use the active dot image's size; UIImage.safeImage guards the case
        // where no image was set.
        if (this.mPageDotSize.equals(new Size(0, 0))) {
            pageSize = UIImage.safeImage(this.mPageControl.getActivePageDot()).getSize();
        }
        else {
            pageSize = this.mPageDotSize;
        }
        
        final float dotWidth = pageSize.width;
        final float dotHeight = pageSize.height;
        // Dots plus gaps between them: 5 dots of width 10 with spacing 6 give 5*10 + 6*4 = 74; the
        // max keeps zero pages from giving a negative gap count.
        final float controlWidth = (dotWidth * this.mPageControl.getNumberOfPages()) + (this.mPageDotSpacing * Math.max(this.mPageControl.getNumberOfPages() - 1, 0));
        // Band height is the configured control height, or the dot height when that is zero, plus
        // top and bottom margins: dot 10, height 0, margins 4 and 4 give 18.
        final float controlHeight = (this.mPageControlHeight == 0 ? pageSize.height : this.mPageControlHeight) + this.mPageControlMargin.top + this.mPageControlMargin.bottom;
        float x = (this.getBounds().width - controlWidth) / 2;
        // Bottom placement centers the dot within a band starting at the bottom edge: bounds
        // height 200 gives 200 + (18 - 10) / 2 = 204.
        float y = this.getBounds().height + (controlHeight - dotHeight) / 2;
        
        if (this.mInnerPageControl) {
            // An inner control moves up by the whole band into this view's bounds: 204 - 18 = 186.
            y -= controlHeight;
        }
        if (BKGeometry.BKGravity.isTop(this.mPageControlPosition)) {
            // Top placement replaces the bottom result: -(10 + 18) / 2 = -14, above the top edge;
            // an inner control then adds the band, giving 4.
            y = -(dotHeight + controlHeight) / 2;
            if (this.mInnerPageControl) {
                y += controlHeight;
            }
        }
        // Left and right gravity swap the centered x for a margin-aligned one: width 320 and right
        // margin 8 give 320 - (8 + 74) = 238.
        if (BKGeometry.BKGravity.isLeft(this.mPageControlPosition)) {
            x = this.mPageControlMargin.left;
        }
        if (BKGeometry.BKGravity.isRight(this.mPageControlPosition)) {
            x = this.getBounds().width - (this.mPageControlMargin.right + controlWidth);
        }

        // The control lives in the parent, so this view's frame origin turns local coordinates
        // into parent ones.
        x += this.getFrame().x;
        y += this.getFrame().y;
        // The frame is as tall as one dot; the band height only affects where that row is placed.
        this.mPageControl.setFrame(new Rect(x, y, controlWidth, dotHeight));
    }
    
    /**
     * A page that gains more display-unit data reappears only when it is attached to a parent, so
     * offscreen pages are not woken.
     */
    public void didExtendDisplayUnitForPageViewAtIndex(CardPageView pageView, int index) {
        if (pageView.getParent() != null) {
            pageView.didAppear();
        }
    }

    /**
     * The category, when set, narrows the named collection; this count becomes the page count of
     * the scroll view.
     */
    public int getNumberOfDisplayUnits() {
        if (this.mCategory != null) {
            return this.mCatalog.getNumberOfDisplayUnitsInCollectionOfNameForCategory(this.mName, this.mCategory.getIdentifier());
        }
        return this.mCatalog.getNumberOfDisplayUnitsInCollectionOfName(this.mName);
    }

    /**
     * Uses the same category filter as getNumberOfDisplayUnits so indexes match the page count.
     */
    public DisplayUnit getDisplayUnitAtIndex(int index) {
        if (this.mCategory != null) {
            return this.mCatalog.getDisplayUnitAtIndexInCollectionOfNameForCategory(index, this.mName, this.mCategory.getIdentifier());
        }
        return this.mCatalog.getDisplayUnitAtIndexInCollectionOfName(index, this.mName);
    }

    @Override
    public void disappearSubviews() {
        int totalPages = this.mPagesView.getNumberOfPages();
        for (int i = 0; i < totalPages; i++) {
            final CardPageView pageView = (CardPageView)this.mPagesView.getViewForPageAtIndex(i);
            if (pageView != null) {
                pageView.didDisappear();
            }
        }
    }

    @Override
    public void suspendSubviews() {
        int totalPages = this.mPagesView.getNumberOfPages();
        for (int i = 0; i < totalPages; i++) {
            final CardPageView pageView = (CardPageView)this.mPagesView.getViewForPageAtIndex(i);
            if (pageView != null) {
                pageView.didSuspend();
            }
        }
    }

    @Override
    public void resumeSubviews() {
        int totalPages = this.mPagesView.getNumberOfPages();
        for (int i = 0; i < totalPages; i++) {
            final CardPageView pageView = (CardPageView)this.mPagesView.getViewForPageAtIndex(i);
            if (pageView != null) {
                pageView.didResume();
            }
        }
    }

    @Override
    public void discardCachesForSubViews() {
        int totalPages = this.mPagesView.getNumberOfPages();
        for (int i = 0; i < totalPages; i++) {
            final CardPageView pageView = (CardPageView)this.mPagesView.getViewForPageAtIndex(i);
            if (pageView != null) {
                pageView.discardCaches();
            }
        }
    }

    /**
     * True as soon as one loaded page needs inquiring points; later pages are not asked.
     */
    @Override
    public boolean needsInquiringPoints() {
        int totalPages = this.mPagesView.getNumberOfPages();
        for (int i = 0; i < totalPages; i++) {
            final CardPageView pageView = (CardPageView)this.mPagesView.getViewForPageAtIndex(i);
            if (pageView != null) {
                if (pageView.needsInquiringPoints()) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void reloadMyBooksView() {
        int totalPages = this.mPagesView.getNumberOfPages();
        for (int i = 0; i < totalPages; i++) {
            final CardPageView pageView = (CardPageView)this.mPagesView.getViewForPageAtIndex(i);
            if (pageView != null) {
                pageView.reloadMyBooksView();
            }
        }
    }

    @Override
    public void reloadReadingsView() {
        int totalPages = this.mPagesView.getNumberOfPages();
        for (int i = 0; i < totalPages; i++) {
            final CardPageView pageView = (CardPageView)this.mPagesView.getViewForPageAtIndex(i);
            if (pageView != null) {
                pageView.reloadReadingsView();
            }
        }
    }

    @Override
    public void reloadPurchasesView() {
        int totalPages = this.mPagesView.getNumberOfPages();
        for (int i = 0; i < totalPages; i++) {
            final CardPageView pageView = (CardPageView)this.mPagesView.getViewForPageAtIndex(i);
            if (pageView != null) {
                pageView.reloadPurchasesView();
            }
        }
    }

    @Override
    public void reloadPackagesView() {
        int totalPages = this.mPagesView.getNumberOfPages();
        for (int i = 0; i < totalPages; i++) {
            final CardPageView pageView = (CardPageView)this.mPagesView.getViewForPageAtIndex(i);
            if (pageView != null) {
                pageView.reloadPackagesView();
            }
        }
    }

    @Override
    public void reloadWorksView() {
        int totalPages = this.mPagesView.getNumberOfPages();
        for (int i = 0; i < totalPages; i++) {
            final CardPageView pageView = (CardPageView)this.mPagesView.getViewForPageAtIndex(i);
            if (pageView != null) {
                pageView.reloadWorksView();
            }
        }
    }

    @Override
    public void updatePackagesViewForPackage(PapyrusPackage papyrusPackage) {
        int totalPages = this.mPagesView.getNumberOfPages();
        for (int i = 0; i < totalPages; i++) {
            final CardPageView pageView = (CardPageView)this.mPagesView.getViewForPageAtIndex(i);
            if (pageView != null) {
                pageView.updatePackagesViewForPackage(papyrusPackage);
            }
        }
    }

    @Override
    public void updateExpiryLabels() {
        int totalPages = this.mPagesView.getNumberOfPages();
        for (int i = 0; i < totalPages; i++) {
            final CardPageView pageView = (CardPageView)this.mPagesView.getViewForPageAtIndex(i);
            if (pageView != null) {
                pageView.updateExpiryLabels();
            }
        }
    }

    @Override
    public void updateDateLabels() {
        int totalPages = this.mPagesView.getNumberOfPages();
        for (int i = 0; i < totalPages; i++) {
            final CardPageView pageView = (CardPageView)this.mPagesView.getViewForPageAtIndex(i);
            if (pageView != null) {
                pageView.updateDateLabels();
            }
        }
    }

    @Override
    public void updateMediaViews() {
        int totalPages = this.mPagesView.getNumberOfPages();
        for (int i = 0; i < totalPages; i++) {
            final CardPageView pageView = (CardPageView)this.mPagesView.getViewForPageAtIndex(i);
            if (pageView != null) {
                pageView.updateMediaViews();
            }
        }
    }

    /**
     * The first loaded page with form data for the identifier wins; this view's own form data is
     * used only when no page has any.
     */
    @Override
    public HashMap<String, Object> getFormDataForIdentifier(String identifier) {
        int totalPages = this.mPagesView.getNumberOfPages();
        for (int i = 0; i < totalPages; i++) {
            final CardPageView pageView = (CardPageView)this.mPagesView.getViewForPageAtIndex(i);
            if (pageView != null) {
                final HashMap<String, Object> value = pageView.getFormDataForIdentifier(identifier);
                if (value != null) {
                    return value;
                }
            }
        }
        return super.getFormDataForIdentifier(identifier);
    }

    /**
     * Any loaded page that fails validation fails the whole check; this view's own validation runs
     * only after every page passes.
     */
    @Override
    public boolean validateFormDataForIdentifier(String identifier) {
        int totalPages = this.mPagesView.getNumberOfPages();
        for (int i = 0; i < totalPages; i++) {
            final CardPageView pageView = (CardPageView)this.mPagesView.getViewForPageAtIndex(i);
            if (pageView != null) {
                boolean success = pageView.validateFormDataForIdentifier(identifier);
                if (!success) {
                    return false;
                }
            }
        }
        return super.validateFormDataForIdentifier(identifier);
    }
    
    @Override
    public PapyrusObjectView getObjectViewForIdentifier(final String identifier) {
        // The page walk is done while holding this view's monitor; the fallback to the superclass
        // runs after the lock is released.
        synchronized (this) {
            int totalPages = this.mPagesView.getNumberOfPages();
            for (int i = 0; i < totalPages; i++) {
                final CardPageView pageView = (CardPageView)this.mPagesView.getViewForPageAtIndex(i);
                if (pageView != null) {
                    final PapyrusObjectView objectView = pageView.getObjectViewForIdentifier(identifier);
                    if (objectView != null) {
                        return objectView;
                    }
                }
            }
        }
        return super.getObjectViewForIdentifier(identifier);
    }

    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForGroup(final String group) {
        // Page results are appended to the superclass list, so this relies on the superclass
        // returning a list, and the order is own views first, then pages by index.
        ArrayList<PapyrusObjectView> views = super.getObjectViewsForGroup(group);
        
        synchronized (this) {
            int totalPages = this.mPagesView.getNumberOfPages();
            for (int i = 0; i < totalPages; i++) {
                final CardPageView pageView = (CardPageView)this.mPagesView.getViewForPageAtIndex(i);
                if (pageView != null) {
                    final ArrayList<PapyrusObjectView> pageViews = pageView.getObjectViewsForGroup(group);
                    views.addAll(pageViews);
                }
            }
        }
        
        return views;
    }

    @Override
    public ArrayList<PapyrusObjectView> getObjectViewsForOwner(final String owner) {
        ArrayList<PapyrusObjectView> views = super.getObjectViewsForOwner(owner);
        
        synchronized (this) {
            int totalPages = this.mPagesView.getNumberOfPages();
            for (int i = 0; i < totalPages; i++) {
                final CardPageView pageView = (CardPageView)this.mPagesView.getViewForPageAtIndex(i);
                if (pageView != null) {
                    final ArrayList<PapyrusObjectView> pageViews = pageView.getObjectViewsForOwner(owner);
                    views.addAll(pageViews);
                }
            }
        }
        
        return views;
    }

    @Override
    public StoreBaseView getStoreViewForIdentifier(String identifier) {
        synchronized (this) {
            int totalPages = this.mPagesView.getNumberOfPages();
            for (int i = 0; i < totalPages; i++) {
                final CardPageView pageView = (CardPageView)this.mPagesView.getViewForPageAtIndex(i);
                if (pageView != null) {
                    final StoreBaseView storeView = pageView.getStoreViewForIdentifier(identifier);
                    if (storeView != null) {
                        return storeView;
                    }
                }
            }
        }
        return super.getStoreViewForIdentifier(identifier);
    }

    @Override
    public StoreBaseView getHostViewForObjectView(StoreObjectView objectView) {
        synchronized (this) {
            int totalPages = this.mPagesView.getNumberOfPages();
            for (int i = 0; i < totalPages; i++) {
                final CardPageView pageView = (CardPageView)this.mPagesView.getViewForPageAtIndex(i);
                if (pageView != null) {
                    final StoreBaseView storeView = pageView.getHostViewForObjectView(objectView);
                    if (storeView != null) {
                        return storeView;
                    }
                }
            }
        }
        return super.getHostViewForObjectView(objectView);
    }

    @Override
    public PapyrusObjectView getObjectViewForScreenshot() {
        synchronized (this) {
            int totalPages = this.mPagesView.getNumberOfPages();
            for (int i = 0; i < totalPages; i++) {
                final CardPageView pageView = (CardPageView)this.mPagesView.getViewForPageAtIndex(i);
                if (pageView != null) {
                    final PapyrusObjectView objectView = pageView.getObjectViewForScreenshot();
                    if (objectView != null) {
                        return objectView;
                    }
                }
            }
        }
        return super.getObjectViewForScreenshot();
    }
    
    /**
     * Loading in the background is also requested while the pages are scrolling, whatever the
     * background-loading property says.
     */
    @Override
    public boolean needsBackgroundLoading() {
        if (this.mBackgroundLoading || this.mPagesView.isScrolling()) {
            return true;
        }
        return super.needsBackgroundLoading();
    }

    @Override
    public HashMap<String, String> getTemplateVariables() {
        HashMap<String, String> variables = super.getTemplateVariables();
        if (variables == null) {
            variables = new HashMap<String, String>();
        }
        // CELL_COUNT is the current page count as a string, so it reflects the data at the time
        // the variables are read.
        variables.put("CELL_COUNT", NSString.getStringWithInteger(this.getNumberOfPages()));
        return variables;
    }
    
    @Override
    public HashMap<String, String> getTemplateVariablesForDisplayUnit(DisplayUnit displayUnit) {
        HashMap<String, String> variables = super.getTemplateVariablesForDisplayUnit(displayUnit);
        if (variables == null) {
            variables = new HashMap<String, String>();
        }
        return variables;
    }

    @Override
    public HashMap<String, String> getEnvironment() {
        HashMap<String, String> environment = super.getEnvironment();
        if (environment == null) {
            environment = new HashMap<String, String>();
        }
        environment.put("CELL_COUNT", NSString.getStringWithInteger(this.getNumberOfPages()));
        return environment;
    }
    
    @Override
    public HashMap<String, String> getEnvironmentForDisplayUnit(DisplayUnit displayUnit) {
        HashMap<String, String> environment = super.getEnvironmentForDisplayUnit(displayUnit);
        if (environment == null) {
            environment = new HashMap<String, String>();
        }
        return environment;
    }

    /**
     * Looks in the catalog first, then in the given subcatalog; when the first lookup succeeds or
     * no subcatalog is given, the subcatalog identifier becomes the catalog's own identifier.
     */
    private DisplayUnit getCategoryForIdentifierInSubcatalog(final String identifier, String subcatalogIdentifier) {
        DisplayUnit category = this.mCatalog.getCategoryForIdentifier(identifier);
        if (category == null && subcatalogIdentifier != null) {
            category = this.mCatalog.getCategoryForIdentifierInSubcatalog(identifier, subcatalogIdentifier);
        }
        else {
            subcatalogIdentifier = this.mCatalog.getIdentifier();
        }
        // An unknown identifier still yields a category unit, marked with has-own-sbml, so callers
        // never see null from this method.
        if (category == null) {
            final HashMap<String, Object> properties = new HashMap<String, Object>() {
                {
                    put("id", identifier);
                    put("has-own-sbml", "yes");
                }
            };
            // For a category missing from both places, the unit is tagged with the subcatalog that
            // was searched; otherwise with the catalog identifier.
            category = new DisplayUnit(identifier, "category", subcatalogIdentifier, properties);
        }
        return category;
    }

    @Override
    public int getNumberOfPagesInPageScrollView(BKPageScrollView pageScrollView) {
        return this.getNumberOfDisplayUnits();
    }

    /**
     * The data source builds a page for the display unit at the same index, so page order follows
     * catalog order.
     */
    @Override
    public UIView pageScrollViewGetViewForPageAtIndex(BKPageScrollView pageScrollView, int index) {
        final DisplayUnit displayUnit = this.getDisplayUnitAtIndex(index);
        return this.getDataSource().cardViewGetPageViewForDisplayUnit(this, displayUnit, index);
    }

    @Override
    public void pageScrollViewDidMoveToPageAtIndex(BKPageScrollView pageScrollView, int index, boolean animated) {
        // The page control is refreshed before mCurrentPage changes, but it reads the scroll
        // view's own current page, so the new index is shown.
        if (this.mHasPageControl) {
            this.updatePageControl();
        }
        this.mCurrentPage = index;
        if (this.getOwner() instanceof Delegate) {
            ((Delegate)this.getOwner()).cardViewDidAppearPageAtIndex(this, index);
        }
    }
    
    /**
     * A freshly loaded page is told it appeared only when it has a catalog, so pages without data
     * are not started.
     */
    @Override
    public void pageScrollViewDidLoadPageAtIndex(BKPageScrollView pageScrollView, int index) {
        CardPageView pageView = this.getViewForPageAtIndex(index);
        if (pageView != null && pageView.getCatalog() != null) {
            pageView.didAppear();
        }
    }

    /**
     * Pages get didDisappear before the scroll view unloads them, pairing the didAppear from the
     * load callback.
     */
    @Override
    public void pageScrollViewWillUnloadPageAtIndex(BKPageScrollView pageScrollView, int index) {
        CardPageView pageView = this.getViewForPageAtIndex(index);
        if (pageView != null) {
            pageView.didDisappear();
        }
    }

    @Override
    public void pageScrollViewWillBeginDragging(BKPageScrollView pageScrollView) {
    }
    
    @Override
    public void pageScrollViewDidEndDragging(BKPageScrollView pageScrollView) {
    }

    @Override
    public void pageScrollViewWillBeginAnimation(BKPageScrollView pageScrollView) {
    }
    
    @Override
    public void pageScrollViewDidEndAnimation(BKPageScrollView pageScrollView) {
    }

    @Override
    public void pageScrollViewDidReachBeginOfFirstPage(BKPageScrollView pageScrollView) {
    }

    @Override
    public void pageScrollViewDidReachEndOfLastPage(BKPageScrollView pageScrollView) {
    }
    
    @Override
    public boolean handleDirection(BKGeometry.BKDirection direction, Rect area) {
        return super.handleDirection(direction, area);
    }
    
    /**
     * Loaded pages get the key first in index order; the first one that handles it stops the
     * search, and this view handles it only when none did.
     */
    @Override
    public boolean handleKeyDown(int keyCode, KeyEvent event) {
        int totalPages = this.mPagesView.getNumberOfPages();
        for (int i = 0; i < totalPages; i++) {
            CardPageView pageView = this.getViewForPageAtIndex(i);
            if (pageView != null && pageView.handleKeyDown(keyCode, event)) {
                return true;
            }
        }
        return super.handleKeyDown(keyCode, event);
    }

    @Override
    public boolean handleKeyUp(int keyCode, KeyEvent event) {
        int totalPages = this.mPagesView.getNumberOfPages();
        for (int i = 0; i < totalPages; i++) {
            CardPageView pageView = this.getViewForPageAtIndex(i);
            if (pageView != null && pageView.handleKeyUp(keyCode, event)) {
                return true;
            }
        }
        return super.handleKeyUp(keyCode, event);
    }
    
    /**
     * Back is offered to each loaded page in order before this view's own handling, so an open
     * page state closes first.
     */
    @Override
    public boolean handleBackPressed(boolean animated) {
        int totalPages = this.mPagesView.getNumberOfPages();
        for (int i = 0; i < totalPages; i++) {
            final CardPageView pageView = this.getViewForPageAtIndex(i);
            if (pageView != null && pageView.handleBackPressed(animated)) {
                return true;
            }
        }
        return super.handleBackPressed(animated);
    }

    /**
     * The superclass is released first, then the page scroll view this view created.
     */
    @Override
    public void release() {
        super.release();
        
        this.mPagesView.release();
    }
}
