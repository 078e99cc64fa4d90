/*
 * Ad view that hands out the app's shared services, stores and settings by forwarding each getter
 * to its owner. Every getter casts getOwner() to StoreBaseView and returns that view's object of
 * the same name, so this class holds no service state of its own. Each getter therefore needs an
 * owner that is a StoreBaseView: another owner type makes the cast throw ClassCastException, and a
 * null owner makes the call throw NullPointerException. The lookup happens on every call, so after
 * the owner changes, each getter returns the new owner's objects.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.content.SharedPreferences;

import net.jalsavo.papyrus.PapyrusAdView;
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
import net.jalsavo.papyrus.store.StoreFileStorage;
import net.jalsavo.papyrus.store.WishList;
import net.jalsavo.papyrus.tracker.MainTracker;
import net.jalsavo.papyrus.work.WorkManager;

/**
 * Adds the bridge getters to PapyrusAdView, apart from its constructor.
 */
public class StoreAdView extends PapyrusAdView
{
    public StoreAdView(Context context, Rect rect)
    {
        super(context, rect);
    }

    //
    // Bridge methods
    //

    public MainStore getMainStore()
    {
        // Nothing is cached here, so each call pays one cast and one call on the owner.
        return ((StoreBaseView)getOwner()).getMainStore();
    }

    public MainCloud getMainCloud()
    {
        return ((StoreBaseView)getOwner()).getMainCloud();
    }

    public MainTracker getMainTracker()
    {
        // Same tracker the owner hands to its own subviews, so queries made through an ad view
        // share its state.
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

    /**
     * UserSettings is resolved in this package, not imported, and is returned exactly as the owner
     * holds it.
     */
    public UserSettings getUserSettings()
    {
        return ((StoreBaseView)getOwner()).getUserSettings();
    }

    public SharedPreferences getUserDefaults()
    {
        // Android's SharedPreferences as chosen by the owner; writes made through it are seen by
        // the owner and every other holder of the same preferences.
        return ((StoreBaseView)getOwner()).getUserDefaults();
    }

    public String getAppID()
    {
        // Returns the owner's application identifier string unchanged.
        return ((StoreBaseView)getOwner()).getAppID();
    }
}
