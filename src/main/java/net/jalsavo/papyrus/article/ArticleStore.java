/*
 * Keeps one shared, reference-counted article store for each identifier in a static registry.
 * Callers borrow a store through getMainStoreForIdentifier and give it back through
 * releaseMainStore. Each store creates its directory, takes the matching settings and owns an
 * ArticleAgent with itself as the agent's delegate. Download, like, status and recommend calls go
 * straight to the agent. Each agent callback is moved to the main thread and passed to every
 * registered StoreObserver. When didRelease runs, the store gives back its settings, leaves the
 * registry and detaches from its agent.
 */
package net.jalsavo.papyrus.article;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKSingleInstance;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DispatchOnce;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.RunBlock;

public class ArticleStore extends BKSingleInstance implements ArticleAgent.Delegate
{
    ///////////////////////////
    // 인스턴스 변수 및 속성 //
    ///////////////////////////
    
    private String mBasePath;
    /**
     * A null identifier marks the main store, which is registered under the key "__MAIN__" both at
     * lookup and in didRelease.
     */
    private String mIdentifier;
    /**
     * This agent is owned by the store: the store is its delegate from the constructor until
     * release clears that link and releases it.
     */
    protected ArticleAgent mAgent;
    /**
     * Settings matching this store's identifier and data root. They are handed to the agent
     * through getSettingsForArticleAgent and given back in didRelease.
     */
    protected AppSettings mAppSettings;
    /**
     * Guarded by its own monitor. The same monitor is held while a callback notifies the
     * observers.
     */
    protected ArrayList<StoreObserver> mObservers;

    ///////////////////////////////////////////
    // 인스턴스 스토어 (includes mainStores) //
    ///////////////////////////////////////////
    
    private static HashMap<String, ArticleStore> sMainStores;
    /**
     * Makes sure the registry map is created exactly once, before any thread synchronises on it.
     */
    private static DispatchOnce sMainStoresOnce = new DispatchOnce();

    /**
     * Each call takes one reference through lockRef, so each call needs a matching
     * releaseMainStore. A later call for an identifier that is already registered returns that
     * store and ignores the dataRootPath passed with it.
     */
    public static ArticleStore getMainStoreForIdentifier(String identifier, String dataRootPath)
    {
        // The map must exist before the synchronized block below, because synchronising on a null
        // reference throws.
        sMainStoresOnce.dispatchOnce(new RunBlock()
        {
            public void run(Object context)
            {
                sMainStores = new HashMap<String, ArticleStore>();
            }
        });

        synchronized (sMainStores)
        {
            String key;
            // Every caller that passes a null identifier shares the single "__MAIN__" store.
            if (identifier != null)
                key = identifier;
            else
                key = "__MAIN__";

            ArticleStore store = sMainStores.get(key);
            if (store == null)
            {
                String rootPath;
                if (dataRootPath != null)
                    rootPath = dataRootPath;
                else
                    rootPath = BaseKit.getPathForCacheDirectory();
                
                // Example with no data root: the main store uses "<cache>/Articles", and
                // identifier "mag" uses "<cache>/Articles/mag". With data root "/data/x" and
                // "mag", the path is "/data/x/Articles", with no identifier folder added.
                String basePath = NSString.getStringByAppendingPathComponent(rootPath, "Articles");
                if (identifier != null && dataRootPath == null)
                    basePath = NSString.getStringByAppendingPathComponent(basePath, identifier);
                
                store = new ArticleStore(basePath, dataRootPath, identifier);
                
                sMainStores.put(key, store);
            }

            // The reference is taken while the registry lock is held, so releaseMainStore cannot
            // drop the last reference between the lookup and this line.
            store.lockRef();
            return store;
        }
    }

    /**
     * Shorthand for the store with no identifier and the default cache root. It must also be
     * balanced with releaseMainStore.
     */
    public static ArticleStore getMainStore()
    {
        return getMainStoreForIdentifier(null, null);
    }

    public static void releaseMainStore(ArticleStore store)
    {
        // Gives back one reference taken by getMainStoreForIdentifier or getMainStore. The map lock
        // is held so a concurrent lookup cannot take a store whose last reference is being released.
        synchronized (sMainStores)
        {
            store.unlockRef();
        }
    }

    ///////////////////////
    // 생성자 & 소멸자 //
    ///////////////////////

    public ArticleStore(String basePath, String dataRootPath, String identifier)
    {
        mBasePath = basePath;
        mIdentifier = identifier;
        
        // The directory is created if it is absent, so the store's base path exists on disk after
        // construction.
        if (!BKFileManager.directoryExistsAtPath(basePath))
            BKFileManager.createDirectoryAtPath(basePath, true);
        
        // Uses the same identifier and data root as the store, so both resolve their storage the
        // same way.
        mAppSettings = AppSettings.getMainSettingsForIdentifier(identifier, dataRootPath);

        mAgent = new ArticleAgent(identifier);
        // Registers the store as the delegate, so the agent's results reach the articleAgent...
        // methods below.
        mAgent.setDelegate(this);

        mObservers = new ArrayList<StoreObserver>();
    }

    //////////////
    // 접근자 //
    //////////////
    
    public String getBasePath()
    {
        return mBasePath;
    }
    
    public String getIdentifier()
    {
        return mIdentifier;
    }
    
    /**
     * An observer that is already registered is not added again, so it is notified once per event.
     */
    public void addObserver(StoreObserver observer)
    {
        synchronized (mObservers)
        {
            if (!mObservers.contains(observer))
                mObservers.add(observer);
        }
    }

    public void removeObserver(StoreObserver observer)
    {
        synchronized (mObservers)
        {
            mObservers.remove(observer);
        }
    }

    /**
     * Each of these calls only forwards to the agent. Results come back only through the delegate
     * methods, never as return values.
     */
    public void downloadArticle(String article, String authToken)
    {
        mAgent.downloadArticle(article, authToken);
    }
    
    public boolean isArticleDownloading(String article)
    {
        return mAgent.isArticleDownloading(article);
    }
    
    public void cancelDownloadingArticle(String article)
    {
        mAgent.cancelDownloadingArticle(article);
    }
    
    public void likeArticle(String article)
    {
    	mAgent.likeArticle(article);
    }
    
    public void queryStatusForArticle(String article)
    {
    	mAgent.queryStatusForArticle(article);
    }

    public void queryRecommendListForArticle(String article)
    {
    	mAgent.queryRecommendListForArticle(article);
    }

    ///////////////////////
    // 델리게이트 메쏘드 //
    ///////////////////////
    
    public void articleAgentWillStartDownloadArticle(ArticleAgent agent, final String article, final long expectedBytes)
    {
        // The parameters are final so the runnable can capture them, because it runs later on the
        // main thread.
        BaseKit.performBlockOnMainThread(new Runnable()
        {
            public void run()
            {
                synchronized (mObservers)
                {
                    ArrayList<StoreObserver> observers = new ArrayList<ArticleStore.StoreObserver>(mObservers);

                    Iterator<StoreObserver> iterator = observers.iterator();
                    while (iterator.hasNext())
                    {
                        StoreObserver observer = iterator.next();
                        observer.articleStoreWillStartDownloadArticle(ArticleStore.this, article, expectedBytes);
                    }
                }
            }
        });
    }

    /**
     * Reports download progress. receivedBytes is passed to observers unchanged.
     */
    public void articleAgentDidReceivePortionOfArticle(ArticleAgent agent, final String article, final long receivedBytes)
    {
        BaseKit.performBlockOnMainThread(new Runnable()
        {
            public void run()
            {
                synchronized (mObservers)
                {
                    ArrayList<StoreObserver> observers = new ArrayList<ArticleStore.StoreObserver>(mObservers);

                    Iterator<StoreObserver> iterator = observers.iterator();
                    while (iterator.hasNext())
                    {
                        StoreObserver observer = iterator.next();
                        observer.articleStoreDidReceivePortionOfArticle(ArticleStore.this, article, receivedBytes);
                    }
                }
            }
        });
    }

    /**
     * Tells observers that the download of the article has completed.
     */
    public void articleAgentDidFinishDownloadArticle(ArticleAgent agent, final String article)
    {
        BaseKit.performBlockOnMainThread(new Runnable()
        {
            public void run()
            {
                synchronized (mObservers)
                {
                    ArrayList<StoreObserver> observers = new ArrayList<ArticleStore.StoreObserver>(mObservers);

                    Iterator<StoreObserver> iterator = observers.iterator();
                    while (iterator.hasNext())
                    {
                        StoreObserver observer = iterator.next();
                        observer.articleStoreDidFinishDownloadArticle(ArticleStore.this, article);
                    }
                }
            }
        });
    }

    /**
     * Passes the agent's integer reason to observers as their errorCode.
     */
    public void articleAgentDidFailToDownloadArticleWithError(final ArticleAgent agent, final String article, final int reason)
    {
        BaseKit.performBlockOnMainThread(new Runnable()
        {
            public void run()
            {
                synchronized (mObservers)
                {
                    ArrayList<StoreObserver> observers = new ArrayList<ArticleStore.StoreObserver>(mObservers);

                    Iterator<StoreObserver> iterator = observers.iterator();
                    while (iterator.hasNext())
                    {
                        StoreObserver observer = iterator.next();
                        observer.articleStoreDidFailToDownloadArticleWithError(ArticleStore.this, article, reason);
                    }
                }
            }
        });
    }
    
    /**
     * Tells observers that the like request for the article succeeded.
     */
    public void articleAgentDidLikeArticle(ArticleAgent agent, final String article)
    {
        BaseKit.performBlockOnMainThread(new Runnable()
        {
            public void run()
            {
                synchronized (mObservers)
                {
                    ArrayList<StoreObserver> observers = new ArrayList<ArticleStore.StoreObserver>(mObservers);

                    Iterator<StoreObserver> iterator = observers.iterator();
                    while (iterator.hasNext())
                    {
                        StoreObserver observer = iterator.next();
                        observer.articleStoreDidLikeArticle(ArticleStore.this, article);
                    }
                }
            }
        });
    }
    
    /**
     * Like failures follow the download case: the integer reason is passed through as the
     * errorCode.
     */
    public void articleAgentDidFailToLikeArticleWithError(ArticleAgent agent, final String article, final int reason)
    {
        BaseKit.performBlockOnMainThread(new Runnable()
        {
            public void run()
            {
                synchronized (mObservers)
                {
                    ArrayList<StoreObserver> observers = new ArrayList<ArticleStore.StoreObserver>(mObservers);

                    Iterator<StoreObserver> iterator = observers.iterator();
                    while (iterator.hasNext())
                    {
                        StoreObserver observer = iterator.next();
                        observer.articleStoreDidFailToLikeArticleWithError(ArticleStore.this, article, reason);
                    }
                }
            }
        });    	
    }
    
    /**
     * The status map from the agent is passed to observers as the same object, so every observer
     * sees the same map.
     */
    public void articleAgentDidReceiveStatusForArticle(ArticleAgent agent, final HashMap<String, Object> status, final String article)
    {
        BaseKit.performBlockOnMainThread(new Runnable()
        {
            public void run()
            {
                synchronized (mObservers)
                {
                    ArrayList<StoreObserver> observers = new ArrayList<ArticleStore.StoreObserver>(mObservers);
                    
                    Iterator<StoreObserver> iterator = observers.iterator();
                    while (iterator.hasNext())
                    {
                        StoreObserver observer = iterator.next();
                        observer.articleStoreDidReceiveStatusForArticle(ArticleStore.this, status, article);
                    }
                }
            }
        });
    }
    
    /**
     * Passes a failed status query, with its reason code, to the observers.
     */
    public void articleAgentDidFailToReceiveStatusForArticleWithError(ArticleAgent agent, final String article, final int reason)
    {
        BaseKit.performBlockOnMainThread(new Runnable()
        {
            public void run()
            {
                synchronized (mObservers)
                {
                    ArrayList<StoreObserver> observers = new ArrayList<ArticleStore.StoreObserver>(mObservers);

                    Iterator<StoreObserver> iterator = observers.iterator();
                    while (iterator.hasNext())
                    {
                    	StoreObserver observer = iterator.next();
                        observer.articleStoreDidFailToReceiveStatusForArticleWithError(ArticleStore.this, article, reason);
                    }
                }
            }
        });
    }
    
    /**
     * The recommendation list is shared as one object among all observers.
     */
    public void articleAgentDidReceiveRecommendListForArticle(ArticleAgent agent, final ArrayList<Object> recommendList, final String article)
    {
        BaseKit.performBlockOnMainThread(new Runnable()
        {
            public void run()
            {
                synchronized (mObservers)
                {
                    ArrayList<StoreObserver> observers = new ArrayList<ArticleStore.StoreObserver>(mObservers);
                    
                    Iterator<StoreObserver> iterator = observers.iterator();
                    while (iterator.hasNext())
                    {
                        StoreObserver observer = iterator.next();
                        observer.articleStoreDidReceiveRecommendListForArticle(ArticleStore.this, recommendList, article);
                    }
                }
            }
        });
    }

    /**
     * Passes a failed recommendation query, with its reason code, to the observers.
     */
    public void articleAgentDidFailToReceiveRecommendListForArticleWithError(ArticleAgent agent, final String article, final int reason)
    {
        BaseKit.performBlockOnMainThread(new Runnable()
        {
            public void run()
            {
                synchronized (mObservers)
                {
                    ArrayList<StoreObserver> observers = new ArrayList<ArticleStore.StoreObserver>(mObservers);

                    Iterator<StoreObserver> iterator = observers.iterator();
                    while (iterator.hasNext())
                    {
                        StoreObserver observer = iterator.next();
                        observer.articleStoreDidFailToReceiveRecommendListForArticleWithError(ArticleStore.this, article, reason);
                    }
                }
            }
        });
    }

    /**
     * Gives the agent the settings this store obtained for its identifier.
     */
    public AppSettings getSettingsForArticleAgent(ArticleAgent agent)
    {
        return mAppSettings;
    }

    ////////////
    // 릴리스 //
    ////////////
    
    public void didRelease()
    {
        // The order matters. After the base release, the settings are given back and the registry
        // entry is removed under the registry lock, so the next lookup for this key builds a fresh
        // store. Only then is the agent detached.
        super.didRelease();
        
        AppSettings.releaseMainSettings(mAppSettings);

        synchronized (sMainStores)
        {
            String key = mIdentifier;
            if (key == null)
                key = "__MAIN__";

            sMainStores.remove(key);
        }
        
        release();
    }
    
    public void release()
    {
        // The delegate is cleared before the agent is released, so the agent has no store to call
        // back into afterwards.
        mAgent.setDelegate(null);
        mAgent.release();
    }
    
    ////////////////////////////////////
    // 스토어 옵저버 인터페이스 선언 //
    ////////////////////////////////////

    public interface StoreObserver
    {
        public void articleStoreWillStartDownloadArticle(ArticleStore store, String article, long expectedBytes);
        public void articleStoreDidReceivePortionOfArticle(ArticleStore store, String article, long receivedBytes);
        public void articleStoreDidFinishDownloadArticle(ArticleStore store, String article);
        public void articleStoreDidFailToDownloadArticleWithError(ArticleStore store, String article, int errorCode);
        public void articleStoreDidLikeArticle(ArticleStore store, String article);
        public void articleStoreDidFailToLikeArticleWithError(ArticleStore store, String article, int errorCode);
        public void articleStoreDidReceiveStatusForArticle(ArticleStore store, HashMap<String, Object> status, String article);
        public void articleStoreDidFailToReceiveStatusForArticleWithError(ArticleStore store, String article, int errorCode);
        public void articleStoreDidReceiveRecommendListForArticle(ArticleStore store, ArrayList<Object> list, String article);
        public void articleStoreDidFailToReceiveRecommendListForArticleWithError(ArticleStore store, String article, int errorCode);
    }
}
