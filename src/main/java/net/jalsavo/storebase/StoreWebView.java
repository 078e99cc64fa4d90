/*
 * Store view backed by a web page. It reads catalog, display-unit and toolbar settings from its
 * object and resizes the inner mWebView to leave room for a toolbar. The toolbar is forced visible
 * on each main-document load. When auto-hiding is on, it is hidden on downward scrolling and shown
 * on upward scrolling. Toolbar calls go by reflection to an alternate owner view named by a
 * property, or else to this view, whose toolbar methods subclasses override. Every service getter
 * casts the owner to StoreBaseView. setObject must run before the toolbar layout code, and
 * didActivate must run before resumes and loads that use the alternate owner.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.lang.reflect.Method;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusResourceLoader;
import net.jalsavo.papyrus.PapyrusTemplateResourceLoader;
import net.jalsavo.papyrus.PapyrusWebView;
import net.jalsavo.papyrus.analytics.MainAnalytics;
import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.app.PackageStorage;
import net.jalsavo.papyrus.article.ArticleStore;
import net.jalsavo.papyrus.basekit.BKAnimator;
import net.jalsavo.papyrus.basekit.BKGeometry;
import net.jalsavo.papyrus.basekit.BKScriptRuntime;
import net.jalsavo.papyrus.basekit.BKWebProcessPool;
import net.jalsavo.papyrus.basekit.BKWebView;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.UIScrollViewBase;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.mybooks.BookcaseStorage;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.mybooks.ReadingHistory;
import net.jalsavo.papyrus.mybooks.ReadingNoteList;
import net.jalsavo.papyrus.mybooks.ReadingSeries;
import net.jalsavo.papyrus.mybooks.RecentBookList;
import net.jalsavo.papyrus.playlist.PlaylistStorage;
import net.jalsavo.papyrus.rights.RightsManager;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreFileStorage;
import net.jalsavo.papyrus.store.WishList;
import net.jalsavo.papyrus.tracker.MainTracker;

public class StoreWebView extends PapyrusWebView
{
    /**
     * Set in didActivate; when null, every toolbar query and command targets this view instead.
     */
    protected StoreObjectView mAlternateToolbarOwner;
    
    private StoreCatalog mCatalog;
    private DisplayUnit mDisplayUnit;
    protected BKGeometry.BKGravity mToolbarPosition;
    private float mToolbarHeight;
    private boolean mAutoHidesToolbar;
    private boolean mAnimatesToolbar;
    protected long mToolbarAnimateDuration;
    /**
     * Offset at which the scroll direction was last evaluated; it only moves after a change larger
     * than 10dp, so small jitter never updates it.
     */
    protected float mLastScrollOffsetY;
    /**
     * True after the toolbar was shown or the user scrolled up; false after it was hidden or the
     * user scrolled down. It stops repeated hide or show calls while scrolling keeps one
     * direction.
     */
    protected boolean mScrollsToForward;
    
    public StoreWebView(Context context, Rect frame)
    {
        super(context, frame);
    }

    /**
     * Each getter below casts getOwner() to StoreBaseView, so an owner of another type throws
     * ClassCastException.
     */
    public MainStore getMainStore() { return ((StoreBaseView)this.getOwner()).getMainStore(); }
    public MainCloud getMainCloud() { return ((StoreBaseView)this.getOwner()).getMainCloud(); }
    public MainTracker getMainTracker() { return ((StoreBaseView)this.getOwner()).getMainTracker(); }
    public MainAnalytics getMainAnalytics() { return ((StoreBaseView)this.getOwner()).getMainAnalytics(); }
    public ArticleStore getArticleStore() { return ((StoreBaseView)this.getOwner()).getArticleStore(); }
    public PackageStorage getPackageStorage() { return ((StoreBaseView)this.getOwner()).getPackageStorage(); }
    public MyBooksStorage getBooksStorage() { return ((StoreBaseView)this.getOwner()).getBooksStorage(); }
    public StoreFileStorage getFileStorage() { return ((StoreBaseView)this.getOwner()).getFileStorage(); }
    public BookcaseStorage getBookcaseStorage() { return ((StoreBaseView)this.getOwner()).getBookcaseStorage(); }
    public RightsManager getRightsManager() { return ((StoreBaseView)this.getOwner()).getRightsManager(); }
    public RecentBookList getRecentBooks() { return ((StoreBaseView)this.getOwner()).getRecentBooks(); }
    public ReadingNoteList getReadingNotes() { return ((StoreBaseView)this.getOwner()).getReadingNotes(); }
    public ReadingHistory getReadingHistory() { return ((StoreBaseView)this.getOwner()).getReadingHistory(); }
    public ReadingSeries getReadingSeries() { return ((StoreBaseView)this.getOwner()).getReadingSeries(); }
    public PlaylistStorage getPlaylistStorage() { return ((StoreBaseView)this.getOwner()).getPlaylistStorage(); }
    public WishList getWishList() { return ((StoreBaseView)this.getOwner()).getWishList(); }
    public BKScriptRuntime getScriptRuntime() { return ((StoreBaseView)this.getOwner()).getScriptRuntime(); }
    public BKWebProcessPool getWebProcessPool() { return ((StoreBaseView)this.getOwner()).getWebProcessPool(); }
    public AppSettings getAppSettings() { return ((StoreBaseView)this.getOwner()).getAppSettings(); }
    public UserSettings getUserSettings() { return ((StoreBaseView)this.getOwner()).getUserSettings(); }
    public SharedPreferences getUserDefaults() { return ((StoreBaseView)this.getOwner()).getUserDefaults(); }
    public String getAppID() { return ((StoreBaseView)this.getOwner()).getAppID(); }
    
    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper objectHelper)
    {
        super.setObject(object, objectHelper);
                
        // The owner's catalog is the fallback; a "catalog" property replaces it with the main
        // store's catalog for that identifier.
        String catalogIdentifier = this.valueForProperty("catalog", null);
        mCatalog = this.getDefaultCatalog();
        if (catalogIdentifier != null) {
            mCatalog = this.getCatalogForIdentifier(catalogIdentifier);
        }
    
        // Must follow catalog resolution, because getDisplayUnitForIdentifier looks the unit up in
        // mCatalog.
        String displayUnitIdentifier = this.valueForProperty("display-unit", null);
        if (displayUnitIdentifier != null) {
            mDisplayUnit = this.getDisplayUnitForIdentifier(displayUnitIdentifier);
        }
    
        mToolbarHeight = objectHelper.resolveLengthForProperty("toolbar-height");
    
        mToolbarPosition = this.gravityForProperty("toolbar-position", BKGeometry.BKGravity.Bottom);
        mAutoHidesToolbar = this.boolValueForProperty("auto-hides-toolbar", false);
        mAnimatesToolbar = this.boolValueForProperty("animates-toolbar", true);
    
        // The property is in seconds and is stored in milliseconds, so the default 0.3 gives 300.
        // When animation is off, the duration is not read, because both frame methods check
        // mAnimatesToolbar first.
        if (mAnimatesToolbar) {
            mToolbarAnimateDuration = (long)(this.floatValueForProperty("toolbar-animate-duration", 0.3F) * 1000);
        }
    }

    @Override
    protected void didActivate()
    {
        super.didActivate();
        
        // Looked up again on each activation; the result drives didResume, page-load and scroll
        // handling.
        mAlternateToolbarOwner = this.getAlternateToolbarOwner();
    }
    
    @Override
    protected void didResume()
    {
        super.didResume();
    
        // Brings the web view frame back in line with whatever visibility the toolbar owner
        // reports on resume.
        if (this.isToolbarVisible(mAlternateToolbarOwner != null ? mAlternateToolbarOwner : this)) {
            this.didShowToolbarAnimated(true);
            mScrollsToForward = true;
        } else {
            this.didHideToolbarAnimated(true);
            mScrollsToForward = false;
        }
    }

    protected StoreCatalog getCatalogForIdentifier(String catalogIdentifier)
    {
        return ((StoreBaseView)this.getOwner()).getMainStore().getCatalogForIdentifier(catalogIdentifier);
    }

    protected StoreCatalog getDefaultCatalog()
    {
        return ((StoreBaseView)this.getOwner()).getCatalog();
    }

    /**
     * Never returns null when the catalog lacks the unit. It builds a synthetic "web" unit whose
     * data dict holds the id and "has-own-sbml" = "yes"; for example, "promo" yields id "promo".
     */
    protected DisplayUnit getDisplayUnitForIdentifier(String displayUnitName)
    {
        DisplayUnit displayUnit = mCatalog.getDisplayUnitForIdentifier(displayUnitName);
        if (displayUnit == null) {
            HashMap<String,Object> dataDict = new HashMap<>();
            dataDict.put("id", displayUnitName);
            dataDict.put("has-own-sbml", "yes");
            displayUnit = new DisplayUnit(displayUnitName, "web", "__UNKNOWN__", dataDict);
        }
        return displayUnit;
    }

    /**
     * Only a StoreObjectView is accepted; an unknown identifier or another view type gives null,
     * so this view owns the toolbar.
     */
    protected StoreObjectView getAlternateToolbarOwner()
    {
        StoreObjectView alternateToolbarOwner = null;
    
        String alternateToolbarOwnerIdentifier = this.valueForProperty("alternate-toolbar-owner", null);
        if (alternateToolbarOwnerIdentifier != null) {
            PapyrusObjectView objectView = this.getDelegate().objectViewGetObjectViewForIdentifier(this, alternateToolbarOwnerIdentifier);
            if (objectView instanceof StoreObjectView) {
                alternateToolbarOwner = (StoreObjectView)objectView;
            }
        }
    
        return alternateToolbarOwner;
    }
    
    @Override
    public PapyrusResourceLoader getResourceLoader()
    {
        // With a display unit, the base loader is wrapped in a template loader that receives the
        // unit's data dict as variables; otherwise the base loader is returned unchanged.
        PapyrusResourceLoader resourceLoader = super.getResourceLoader();
        if (mDisplayUnit != null) {
            resourceLoader = new PapyrusTemplateResourceLoader(resourceLoader, null, NSDictionary.toVariables(mDisplayUnit.getDataDict()));
        }
        return resourceLoader;
    }
    
    @Override
    public void webViewDidStartLoadingURL(BKWebView webView, Uri url, boolean mainDocument)
    {
        super.webViewDidStartLoadingURL(webView, url, mainDocument);
    
        // Only main-document loads reset the toolbar. It is forced visible, the frame is set
        // without animation, and the scroll tracking restarts at 0, so the next downward scroll
        // can hide it again.
        if (mainDocument) {
            PapyrusObjectView mainToolbarOwner;
            mainToolbarOwner = mAlternateToolbarOwner != null ? mAlternateToolbarOwner : this;
            if (!this.isToolbarVisible(mainToolbarOwner)) {
                this.showToolbarAnimated(mainToolbarOwner, true);
            }
            this.didShowToolbarAnimated(false);
    
            mLastScrollOffsetY = 0;
            mScrollsToForward = true;
        }
    }

    @Override
    public void scrollViewDidScroll(UIScrollViewBase scrollView)
    {
        if (!mAutoHidesToolbar) {
            return;
        }
    
        PapyrusObjectView mainToolbarOwner;
        float scrollOffsetY = scrollView.getScrollY();
        // Movements of 10dp or less are ignored. At a density of 2 the threshold is 20px, so going
        // from 0 to 15px does nothing, while 0 to 21px counts.
        if (Math.abs(mLastScrollOffsetY - scrollOffsetY) > DisplayUtils.DP2PX(10)) {
            // Offsets at or above the top (zero or negative) are skipped, so the toolbar never
            // toggles at the page top.
            if (scrollOffsetY > 0 && scrollOffsetY < Float.MAX_VALUE) {
                mainToolbarOwner = mAlternateToolbarOwner != null ? mAlternateToolbarOwner : this;
                // Scrolling down hides the toolbar only on the first downward step after it was
                // shown; the flag then blocks further hide calls.
                if (mLastScrollOffsetY < scrollOffsetY) {
                    if (mScrollsToForward && this.isToolbarVisible(mainToolbarOwner)) {
                        this.hideToolbarAnimated(mainToolbarOwner, true);
                        this.didHideToolbarAnimated(true);
                    }
                    mScrollsToForward = false;
                } else if (mLastScrollOffsetY > scrollOffsetY) {
                    if (!mScrollsToForward && !this.isToolbarVisible(mainToolbarOwner)) {
                        this.showToolbarAnimated(mainToolbarOwner, true);
                        this.didShowToolbarAnimated(true);
                    }
                    mScrollsToForward = true;
                }
                // Updated only after a movement that passed the threshold.
                mLastScrollOffsetY = scrollOffsetY;
            }
        }
    }

    /**
     * Shrinks the frame by the toolbar height and, for a top toolbar, shifts it down by the same
     * amount. For bounds of 360x640 and a height of 48, a top toolbar gives (0,48,360,592) and a
     * bottom one gives (0,0,360,592).
     */
    protected void didShowToolbarAnimated(boolean animated)
    {
        float toolbarY = 0;
        float webViewWidth;
        float webViewHeight;
    
        if (BKGeometry.BKGravity.isTop(mToolbarPosition)) {
            toolbarY = mToolbarHeight;
        }
        
        webViewWidth = this.getBounds().width;
        webViewHeight = this.getBounds().height - mToolbarHeight;
    
        // Animation needs both the caller's request and the "animates-toolbar" property; the
        // duration comes from setObject.
        if (animated && mAnimatesToolbar) {
            final float animatedToolbarY = toolbarY;
            BKAnimator.animateWithDuration(mToolbarAnimateDuration, new Runnable() {
                @Override
                public void run() {
                    mWebView.setFrame(new Rect(0, animatedToolbarY, webViewWidth, webViewHeight));
                }
            });
        } else {
            mWebView.setFrame(new Rect(0, toolbarY, webViewWidth, webViewHeight));
        }
    }

    /**
     * Restores the full bounds at the origin, taking back the space the toolbar used.
     */
    protected void didHideToolbarAnimated(boolean animated)
    {
        float webViewWidth = this.getBounds().width;
        float webViewHeight = this.getBounds().height;
    
        if (animated && mAnimatesToolbar) {
            BKAnimator.animateWithDuration(mToolbarAnimateDuration, new Runnable() {
                @Override
                public void run() {
                    mWebView.setFrame(new Rect(0, 0, webViewWidth, webViewHeight));
                }
            });
        } else {
            mWebView.setFrame(new Rect(0, 0, webViewWidth, webViewHeight));
        }
    }
    
    /**
     * Looks up a public method by name on the target's runtime class; any lookup or invocation
     * failure is swallowed, so the call silently does nothing.
     */
    private void showToolbarAnimated(Object instance, boolean animated) {
        try {
            Method showToolbarAnimated = instance.getClass().getMethod("showToolbarAnimated", boolean.class);
            if (showToolbarAnimated != null) {
                showToolbarAnimated.invoke(instance, animated);
            }
        } catch (Exception e) {
        }
    }
    
    private void hideToolbarAnimated(Object instance, boolean animated) {
        try {
            Method hideToolbarAnimated = instance.getClass().getMethod("hideToolbarAnimated", boolean.class);
            if (hideToolbarAnimated != null) {
                hideToolbarAnimated.invoke(instance, animated);
            }
        } catch (Exception e) {
        }
    }
    
    /**
     * Any failure counts as hidden, so a target without a public isToolbarVisible() is always
     * asked to show on page loads and never hidden by scrolling.
     */
    private boolean isToolbarVisible(Object instance) {
        try {
            Method isToolbarVisible = instance.getClass().getMethod("isToolbarVisible");
            if (isToolbarVisible != null) {
                return (boolean) isToolbarVisible.invoke(instance);
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * Base versions do nothing and report hidden; a subclass must override all three to get a
     * working toolbar.
     */
    public void showToolbarAnimated(boolean animated) {
        // implement in subclasses
    }
    
    public void hideToolbarAnimated(boolean animated) {
        // implement in subclasses
    }
    
    public boolean isToolbarVisible() {
        // implement in subclasses
        return false;
    }
}
