package net.jalsavo.storebase;
import android.content.SharedPreferences;
import android.net.Uri;
import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusActionDispatcher;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusMediaRelayServer;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusPackage;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.PapyrusTabBarItem;
import net.jalsavo.papyrus.analytics.MainAnalytics;
import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.app.PackageStorage;
import net.jalsavo.papyrus.article.ArticleStore;
import net.jalsavo.papyrus.basekit.BKScriptRuntime;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BKWebProcessPool;
import net.jalsavo.papyrus.basekit.UIScrollView;
import net.jalsavo.papyrus.basekit.UIViewController;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.mybooks.BookcaseStorage;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.mybooks.ReadingHistory;
import net.jalsavo.papyrus.mybooks.ReadingNoteList;
import net.jalsavo.papyrus.mybooks.ReadingSeries;
import net.jalsavo.papyrus.mybooks.RecentBookList;
import net.jalsavo.papyrus.playlist.PlaylistStorage;
import net.jalsavo.papyrus.rights.RightsManager;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreFileStorage;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.StoreProduct;
import net.jalsavo.papyrus.store.WishList;
import net.jalsavo.papyrus.tracker.MainTracker;
import net.jalsavo.papyrus.work.WorkManager;

/**
 * Acts as data source and delegate for its own panes, banner, showcase, card, cell and widget
 * object views, and as delegate of the SBML view, so those views reach shared services through
 * this view.
 */
public class StoreBaseView extends BKView
        implements PapyrusSbmlView.Delegate,
                   PanesObjectView.DataSource, PanesObjectView.Delegate,
                   BannerObjectView.DataSource, BannerObjectView.Delegate,
                   ShowcaseObjectView.DataSource, ShowcaseObjectView.Delegate,
                   CardObjectView.DataSource, CardObjectView.Delegate,
                   CellObjectView.DataSource, CellObjectView.Delegate,
                   WidgetObjectView.DataSource, StoreBaseViewExport
{
    /**
     * Extends the scroll view delegate, so a host that implements this also receives the scroll
     * callbacks. Nearly every method passes the calling store view, so one host can serve several
     * store views and answer each one separately.
     */
    public interface Delegate extends UIScrollView.Delegate
    {
        public MainStore          getMainStoreForStoreView(StoreBaseView storeView);
        public MainCloud          getMainCloudForStoreView(StoreBaseView storeView);
        public MainTracker        getMainTrackerForStoreView(StoreBaseView storeView);
        public MainAnalytics      getMainAnalyticsForStoreView(StoreBaseView storeView);
        public MyBooksStorage     getBooksStorageForStoreView(StoreBaseView storeView);
        public StoreFileStorage   getFileStorageForStoreView(StoreBaseView storeView);
        public PlaylistStorage    getPlaylistStorageForStoreView(StoreBaseView storeView);
        public RecentBookList     getRecentBooksForStoreView(StoreBaseView storeView);
        public BookcaseStorage    getBookcaseStorageForStoreView(StoreBaseView storeView);
        public PackageStorage     getPackageStorageForStoreView(StoreBaseView storeView);
        public RightsManager      getRightsManagerForStoreView(StoreBaseView storeView);
        public WorkManager        getWorkManagerForStoreView(StoreBaseView storeView);
        public ArticleStore       getArticleStoreForStoreView(StoreBaseView storeView);
        public WishList           getWishListForStoreView(StoreBaseView storeView);
        public ReadingHistory     getReadingHistoryForStoreView(StoreBaseView storeView);
        public ReadingSeries      getReadingSeriesForStoreView(StoreBaseView storeView);
        public ReadingNoteList    getReadingNotesForStoreView(StoreBaseView storeView);
        public AppSettings        getAppSettingsForStoreView(StoreBaseView storeView);
        public UserSettings       getUserSettingsForStoreView(StoreBaseView storeView);
        public SharedPreferences  getUserDefaultsForStoreView(StoreBaseView storeView);
        public ArrayList<PapyrusTabBarItem> getTabBarItemsForStoreView(StoreBaseView storeView);
        public BKWebProcessPool   getWebProcessPoolForStoreView(StoreBaseView storeView);
        public UIViewController   getRootViewControllerForStoreView(StoreBaseView storeView);
        public String             getAppIDForStoreView(StoreBaseView storeView);
        /**
         * Topmost store view and topmost content view are separate queries, so the two answers may
         * be different views.
         */
        public StoreBaseView      getTopmostStoreViewForStoreView(StoreBaseView storeView);
        public StoreBaseView      getTopmostContentViewForStoreView(StoreBaseView storeView);
        public StoreCatalogBaseView getContainingCatalogViewForStoreView(StoreBaseView storeView);
        /**
         * The containing sub view is identified by a String, not by a view reference.
         */
        public String             getContainingSubViewForStoreView(StoreBaseView storeView);
        public BKScriptRuntime    getScriptRuntimeForStoreView(StoreBaseView storeView);
        public HashMap<String, String>   getEnvironmentForStoreView(StoreBaseView storeView);
        public HashMap<String, String>   getTemplateVariablesForStoreView(StoreBaseView storeView);

        /**
         * The parent helper is passed along so the host can create the object view within its
         * enclosing object's context.
         */
        public PapyrusObjectView storeViewCreateViewForObject(StoreBaseView storeView, PapyrusObject object, PapyrusSbmlView sbmlView, PapyrusObjectHelper parentHelper);

        public void storeViewDidFireAction(StoreBaseView storeView, String actionName, PapyrusActionDispatcher actionDispatcher, PapyrusActionParams actionParams);

        //use this method to freeze the entire application.
        public void storeViewDidRequestToFreezeWithMessage(StoreBaseView storeView, String message);
        /**
         * Counterpart of the freeze request above.
         */
        public void storeViewDidRequestToRequestToUnfreeze(StoreBaseView storeView);
        public boolean isPlayingBGMForStoreView(StoreBaseView storeView);

        public void storeViewAddOperation(StoreBaseView storeView, Runnable block);

        /**
         * Scheduling and cancelling a reload are reported for each object view, so a cancel refers
         * to the same view that was scheduled.
         */
        public void storeViewDidScheduleToReloadView(StoreBaseView storeView, StoreObjectView objectView);
        public void storeViewDidCancelReloadingView(StoreBaseView storeView, StoreObjectView objectView);
        public void storeViewDidAppearPaneAtIndexForPanesView(StoreBaseView storeView, int index, PanesObjectView panesView);

        public void storeViewDidRequestToDismissBottomSheetView(StoreBaseView storeView);
        public void storeViewDidRequestToDismissPopupView(StoreBaseView storeView);
        public void storeViewDidRequestToPresentGuidePopupViewForIdentifier(StoreBaseView storeView, String guideIdentifier);
        public void storeViewDidRequestToReloadWorksView(StoreBaseView storeView);
        public void storeViewDidRequestToReloadPurchasesView(StoreBaseView storeView);
        public void storeViewDidRequestToReloadPackagesView(StoreBaseView storeView);
        public void storeViewDidRequestToUpdatePackagesViewForPackage(StoreBaseView storeView, PapyrusPackage packge);
        public void storeViewDidRequestToReloadMyBooksView(StoreBaseView storeView);
        public void storeViewDidRequestToReloadReadingsView(StoreBaseView storeView);
        public void storeViewDidRequestToUpdateCatalogView(StoreBaseView storeView);

        /**
         * The recursively flag is forwarded unchanged, so the host decides how deep the purchase
         * lookup goes.
         */
        public boolean storeViewContainsItemInPurchasedProducts(StoreBaseView storeView, StoreItem item, boolean recursively);
        /**
         * The multipleOnly flag is forwarded as given. Its meaning is up to the host's purchase
         * lookup.
         */
        public boolean storeViewContainsItemsForProductInPurchasedProducts(StoreBaseView storeView, StoreProduct product, boolean multipleOnly);
        public StoreProduct storeViewGetPurchasedProductContainsItem(StoreBaseView storeView, StoreItem item);
        public boolean storeViewIsProductPurchased(StoreBaseView storeView, StoreProduct product);

        /**
         * Attach and detach take the same list of tag names, so data bindings are added and
         * removed by tag.
         */
        public void storeViewDidRequestToAttachDataBinding(StoreBaseView storeView, ArrayList<String> tagNames);
        public void storeViewDidRequestToDetachDataBinding(StoreBaseView storeView, ArrayList<String> tagNames);

        public void storeViewPlaySound(StoreBaseView storeView, Number soundID);
        /**
         * The Number returned here is the sound handle that storeViewPlaySound expects.
         */
        public Number storeViewGetSoundWithURL(StoreBaseView storeView, Uri url);

        /**
         * Duration and expire time are both doubles, keyed by the name of a time source.
         */
        public double storeViewGetDurationForTimeSource(StoreBaseView storeView, String timeSource);
        public double storeViewGetExpireTimeForTimeSource(StoreBaseView storeView, String timeSource);

        public PapyrusMediaRelayServer storeViewGetMediaRelayServerForBasePath(StoreBaseView storeView, String basePath);
        /**
         * Unlike the rest of this interface, these three media queries get no store view, so the
         * answer can depend only on the URL and base path, and not on which view asked.
         */
        public boolean storeViewCanPlayWithURLForMedia(Uri url, String basePath);
        public boolean storeViewIsPlayingURLForMedia(Uri url, String basePath);
        public boolean storeViewIsRecordingURLForMedia(Uri url, String basePath);

        /**
         * Layout state is read from the host on each call rather than stored in the view.
         */
        public boolean storeViewIsLandscape(StoreBaseView storeView);
        public boolean storeViewIsRotatingOrientation(StoreBaseView storeView);
        public boolean storeViewIsFloating(StoreBaseView storeView);
        public boolean storeViewIsMinimized(StoreBaseView storeView);
    }
}
