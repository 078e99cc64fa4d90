/*
 * Gives an image view access to the store, cloud, storage and settings services of the
 * StoreBaseView that owns it, and picks which resource loader its images come from. Every service
 * accessor casts the owner to StoreBaseView and forwards the call. The loader is resolved once, on
 * first request: if the view's "catalog" property names a catalog that the owner's main store can
 * find, that catalog's loader is used; otherwise the inherited loader is used. The result is
 * cached in mAlternateLoader.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.content.SharedPreferences;

import net.jalsavo.papyrus.PapyrusImageView;
import net.jalsavo.papyrus.PapyrusResourceLoader;
import net.jalsavo.papyrus.analytics.MainAnalytics;
import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.app.PackageStorage;
import net.jalsavo.papyrus.article.ArticleStore;
import net.jalsavo.papyrus.basekit.BKScriptRuntime;
import net.jalsavo.papyrus.basekit.BKWebProcessPool;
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
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreFileStorage;
import net.jalsavo.papyrus.store.WishList;
import net.jalsavo.papyrus.tracker.MainTracker;
import net.jalsavo.papyrus.work.WorkManager;

public class StoreImageView extends PapyrusImageView
{
    /**
     * Cached result of getAlternateLoader; filled on the first getResourceLoader call and reused
     * afterwards.
     */
    protected PapyrusResourceLoader mAlternateLoader;

    public StoreImageView(Context context, Rect rect)
    {
        super(context, rect);
    }

    /**
     * Like every accessor down to getAppID, plus getDefaultCatalog, this casts getOwner() to
     * StoreBaseView, so the view must be owned by one or the cast throws ClassCastException.
     */
    public MainStore getMainStore()
    {
        return ((StoreBaseView)getOwner()).getMainStore();
    }

    public MainCloud getMainCloud()
    {
        return ((StoreBaseView)getOwner()).getMainCloud();
    }

    public MainTracker getMainTracker()
    {
        return ((StoreBaseView)getOwner()).getMainTracker();
    }

    public MainAnalytics getMainAnalytics()
    {
        return ((StoreBaseView)getOwner()).getMainAnalytics();
    }

    public ArticleStore getArticleStore()
    {
        return ((StoreBaseView)getOwner()).getArticleStore();
    }

    public PackageStorage getPackageStorage()
    {
        return ((StoreBaseView)getOwner()).getPackageStorage();
    }

    public MyBooksStorage getBooksStorage()
    {
        return ((StoreBaseView)getOwner()).getBooksStorage();
    }

    public StoreFileStorage getFileStorage()
    {
        return ((StoreBaseView)getOwner()).getFileStorage();
    }

    public BookcaseStorage getBookcaseStorage()
    {
        return ((StoreBaseView)getOwner()).getBookcaseStorage();
    }

    public WorkManager getWorkManager()
    {
        return ((StoreBaseView)getOwner()).getWorkManager();
    }

    public RightsManager getRightsManager()
    {
        return ((StoreBaseView)getOwner()).getRightsManager();
    }

    public RecentBookList getRecentBooks()
    {
        return ((StoreBaseView)getOwner()).getRecentBooks();
    }

    public ReadingNoteList getReadingNotes()
    {
        return ((StoreBaseView)getOwner()).getReadingNotes();
    }

    public ReadingHistory getReadingHistory()
    {
        return ((StoreBaseView)getOwner()).getReadingHistory();
    }

    public ReadingSeries getReadingSeries()
    {
        return ((StoreBaseView)getOwner()).getReadingSeries();
    }

    public PlaylistStorage getPlaylistStorage()
    {
        return ((StoreBaseView)getOwner()).getPlaylistStorage();
    }

    public WishList getWishList()
    {
        return ((StoreBaseView)getOwner()).getWishList();
    }

    public BKScriptRuntime getScriptRuntime()
    {
        return ((StoreBaseView)getOwner()).getScriptRuntime();
    }

    public BKWebProcessPool getWebProcessPool()
    {
        return ((StoreBaseView)getOwner()).getWebProcessPool();
    }

    public AppSettings getAppSettings()
    {
        return ((StoreBaseView)getOwner()).getAppSettings();
    }

    public UserSettings getUserSettings()
    {
        return ((StoreBaseView)getOwner()).getUserSettings();
    }

    public SharedPreferences getUserDefaults()
    {
        return ((StoreBaseView)getOwner()).getUserDefaults();
    }

    public String getAppID()
    {
        return ((StoreBaseView)getOwner()).getAppID();
    }

    /**
     * Looks up a catalog in the owner's main store, first qualifying the identifier with the app
     * ID of the owner's own catalog when one is available.
     */
    public StoreCatalog getCatalogForIdentifier(String identifier)
    {
        StoreBaseView owner = ((StoreBaseView)getOwner());
        String ownerAppID = null;

        // The app ID comes from the owner's current catalog rather than from owner.getAppID();
        // with no catalog the identifier is passed through unqualified.
        if (owner.getCatalog() != null)
            ownerAppID = owner.getCatalog().getAppID();

        // Example: an owner catalog app ID of "shop" and an identifier of "books" give the lookup
        // key "shop.books".
        if (ownerAppID != null)
            identifier = String.format("%s.%s", ownerAppID, identifier);

        return owner.getMainStore().getCatalogForIdentifier(identifier);
    }

    public StoreCatalog getDefaultCatalog()
    {
        return ((StoreBaseView)getOwner()).getCatalog();
    }

    /**
     * Overrides the inherited loader so that this view and its callers use the catalog-specific
     * loader when one was resolved.
     */
    @Override
    public PapyrusResourceLoader getResourceLoader()
    {
        // The lock on this keeps two threads from both seeing a null cache and resolving the
        // loader twice. If resolution yields null, the field stays null and the next call tries
        // again.
        synchronized (this)
        {
            if (mAlternateLoader == null)
            	mAlternateLoader = getAlternateLoader();
        }

        return mAlternateLoader;
    }

    /**
     * Reads the "catalog" property and returns that catalog's resource loader. It falls back to
     * the inherited loader when the property is absent or no catalog matches the qualified
     * identifier.
     */
    protected PapyrusResourceLoader getAlternateLoader()
    {
        StoreCatalog catalog = null;
        String catalogIdentifier = valueForProperty("catalog", null);

        if (catalogIdentifier != null)
        {
            catalog = getCatalogForIdentifier(catalogIdentifier);
        }

        // Calls super directly so the fallback does not recurse through the overridden
        // getResourceLoader.
        return catalog != null ? catalog.getResourceLoader() : super.getResourceLoader();
    }
}
