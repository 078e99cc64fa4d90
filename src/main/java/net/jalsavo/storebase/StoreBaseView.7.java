package net.jalsavo.storebase;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import net.jalsavo.papyrus.PapyrusButton;
import net.jalsavo.papyrus.PapyrusLabel;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusResourceLoader;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.basekit.BKAssetManager;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKScriptContext;
import net.jalsavo.papyrus.basekit.BKScriptDownloader;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.JSFunction;
import net.jalsavo.papyrus.basekit.JSObjectUtils;
import net.jalsavo.papyrus.basekit.NSArray;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.NSURL;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.TimerUtils;
import net.jalsavo.papyrus.basekit.ZipArchive;
import net.jalsavo.papyrus.cloud.CloudItem;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import net.jalsavo.papyrus.store.PurchaseInfo;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreFile;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.StoreProduct;

public class StoreBaseView extends BKView implements PapyrusSbmlView.Delegate,
        PanesObjectView.DataSource, PanesObjectView.Delegate,
        BannerObjectView.DataSource, BannerObjectView.Delegate,
        ShowcaseObjectView.DataSource, ShowcaseObjectView.Delegate,
        CardObjectView.DataSource, CardObjectView.Delegate,
        CellObjectView.DataSource, CellObjectView.Delegate,
        WidgetObjectView.DataSource,
        StoreBaseViewExport
{
    private StoreCatalog mCatalog;
    protected Delegate mDelegate;
    protected Timer mDownloadingTimer;
    // for Items
    protected StoreItem mDownloadingItem;
    protected ArrayList<PapyrusObjectView> mDownloadingItemViews;
    // for Files
    protected StoreFile mDownloadingFile;
    protected ArrayList<PapyrusObjectView> mDownloadingFileViews;
    // util methods
    protected boolean containsItemsForProductInBookcase(StoreProduct product, String catalogIdentifier) {
        for (String itemIdentifier : NSArray.safeArray(product.getItems())) {
            if (!getBookcaseStorage().containsItemForIdentifier(itemIdentifier, catalogIdentifier)) {
                return false;
            }
        }

        return true;
    }
    protected boolean canOpenItem(StoreItem storeItem) {
        MyBooksItem myBooksItem = getBooksStorage().getItemForIdentifier(storeItem.getIdentifier());
        if (myBooksItem.hasValidBook()) {
            return true;
        }

        return false;
    }
    protected boolean canUpdateItem(StoreItem storeItem) {
        MyBooksItem myBooksItem = getBooksStorage().getItemForIdentifier(storeItem.getIdentifier());
        if (getBooksStorage().canUpdateItem(myBooksItem)) {
            return true;
        }

        return false;
    }
    protected boolean isDownloadingItem(StoreItem storeItem) {
        MyBooksItem myBooksItem = getBooksStorage().getItemForIdentifier(storeItem.getIdentifier());
        if (getBooksStorage().isDownloadingItem(myBooksItem)) {
            return true;
        }

        return false;
    }
    protected boolean containsItemInDownloadQueue(StoreItem storeItem) {
        MyBooksItem myBooksItem = getBooksStorage().getItemForIdentifier(storeItem.getIdentifier());
        if (getBooksStorage().containsItemInDownloadQueue(myBooksItem)) {
            return true;
        }

        return false;
    }
    protected Date getExpiredDateForProduct(StoreProduct product) {
        String itemIdentifier = NSArray.safeArray(product.getItems()).size() > 0 ? (String) product.getItems().get(0) : null;
        CloudItem cloudItem = itemIdentifier != null ? getMainCloud().getItemForIdentifier(itemIdentifier) : null;
        if (cloudItem != null) {
            return cloudItem.getExpiredDate();
        }

        PurchaseInfo purchaseInfo = getMainStore().getPurchaseInfoForProduct(product);
        if (purchaseInfo != null) {
            return purchaseInfo.getExpiredDate();
        }

        return null;
    }
    protected double getExpireTimeForTimeSource(String timeSource) {
        return mDelegate != null ? mDelegate.storeViewGetExpireTimeForTimeSource(this, timeSource) : 0;
    }
    protected double getDurationForTimeSource(String timeSource) {
        return mDelegate != null ? mDelegate.storeViewGetDurationForTimeSource(this, timeSource) : 0;
    }
    protected boolean shouldNoticeMarksVisible() {
        return getMainStore().hasNewNoticesForCatalog(mCatalog);
    }
    protected boolean canPlayWithURLForMedia(Uri uri, String templateId) {
        if (getDelegate() != null) {
            return getDelegate().storeViewCanPlayWithURLForMedia(uri, templateId);
        }

        return false;
    }
    protected boolean isPlayingURLForMedia(Uri uri, String templateId) {
        if (getDelegate() != null) {
            return getDelegate().storeViewIsPlayingURLForMedia(uri, templateId);
        }

        return false;
    }
    protected boolean isRecordingURLForMedia(Uri uri, String templateId) {
        if (getDelegate() != null) {
            return getDelegate().storeViewIsRecordingURLForMedia(uri, templateId);
        }

        return false;
    }
    protected boolean isPlayingBGM() {
        return mDelegate != null ? mDelegate.isPlayingBGMForStoreView(this) : false;
    }

    protected void setDownloadingViewForItem(PapyrusObjectView view, StoreItem storeItem) {
        if (mDownloadingItemViews == null) {
            mDownloadingItemViews = new ArrayList<>();
        }

        if (!mDownloadingItemViews.contains(view)) {
            mDownloadingItemViews.add(view);
        }

        if (mDownloadingTimer == null) {
            startDownloadingTimer();
        }
    }
    protected void setDownloadingViewForFile(PapyrusObjectView view, StoreFile storeFile) {
        if (mDownloadingFileViews == null) {
            mDownloadingFileViews = new ArrayList<>();
        }

        if (!mDownloadingFileViews.contains(view)) {
            mDownloadingFileViews.add(view);
        }

        if (mDownloadingTimer == null) {
            startDownloadingTimer();
        }
    }
    protected void resetDownloadingViews() {
        if (mDownloadingItemViews != null) {
            mDownloadingItemViews.clear();
            mDownloadingItemViews = null;
        }
        if (mDownloadingFileViews != null) {
            mDownloadingFileViews.clear();
            mDownloadingFileViews = null;
        }

        if (mDownloadingTimer != null) {
            stopDownloadingTimer();
        }
    }
    protected void updateDownloadingViews() {
        if (mDownloadingItem != null) {
            for (PapyrusObjectView view : NSArray.<PapyrusObjectView>safeArray(mDownloadingItemViews)) {
                if (view instanceof PapyrusButton) {
                    PapyrusButton button = (PapyrusButton)view;
                    updateDownloadingButtonForItem(button, mDownloadingItem);
                }
                else if (view instanceof PapyrusLabel) {
                    PapyrusLabel label = (PapyrusLabel)view;
                    updateDownloadingLabelForItem(label, mDownloadingItem);
                }
            }
        }

        if (mDownloadingFile != null) {
            for (PapyrusObjectView view : NSArray.<PapyrusObjectView>safeArray(mDownloadingFileViews)) {
                if (view instanceof PapyrusButton) {
                    PapyrusButton button = (PapyrusButton)view;
                    updateDownloadingButtonForFile(button, mDownloadingFile);
                }
                else if (view instanceof PapyrusLabel) {
                    PapyrusLabel label = (PapyrusLabel)view;
                    updateDownloadingLabelForFile(label, mDownloadingFile);
                }
            }
        }
    }
    protected void startDownloadingTimer() {
        // it works on main thread
        mDownloadingTimer = TimerUtils.createScheduledTimer(100L, true, false, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (mDownloadingTimer != null) {
                    handleDownloadingTimer();
                }
            }
        });
    }
    protected void stopDownloadingTimer() {
        mDownloadingTimer.cancel();
        mDownloadingTimer = null;
    }
    protected void handleDownloadingTimer() {
        updateDownloadingViews();
    }

    /**
     * loads JavaScript contents of the file, creates a new script context and call handler
     * @param path scriptPath
     * @param handler scriptContext handler
     */
    protected void loadScriptContentsOfFileWithHandler(String path, final RunBlock handler) {
        addOperation(new Runnable() {
            @Override
            public void run() {
                String contents = getResourceLoader().getStringWithContentsOfFile(path);
                if (contents != null) {
                    final String scriptString = contents;
                    String basePath = NSString.getStringByDeletingLastPathComponent(path);
                    final String filename = NSString.getLastPathComponent(path);
                    getScriptRuntime().createContextForBasePathWithHandler(basePath, new RunBlock() {
                        @Override
                        public void run(Object param) {
                            BKScriptContext context = (BKScriptContext)param;
                            context.setFilename(filename);
                            configureScriptContext(context);
                            context.evaluateScript(scriptString);

                            handler.run(context);
                        }
                    });
                }
            }
        });
    }

    /**
     * configures script context
     * @param scriptContext new script context
     */
    protected void configureScriptContext(BKScriptContext scriptContext) {
        JSFunction require = new JSFunction(scriptContext, "function") {
            public Object function(String modulePath) {
                BKScriptContext context = (BKScriptContext)getContext();

                // try current store
                Object result = null;
                String scriptPath = getScriptPathForModuleName(modulePath, mCatalog, context);
                String storeBasePath = mCatalog.isEmbedded() ? mCatalog.getAssetPath() : mCatalog.getResourcePath();
                if (scriptPath == null) {
                    if (!mCatalog.getName().equals("MainApp")) {
                        StoreCatalog mainCatalog = getMainStore().getCatalogForIdentifier("MainApp");
                        scriptPath = getScriptPathForModuleName(modulePath, mainCatalog, context);
                        storeBasePath = mainCatalog.isEmbedded() ? mainCatalog.getAssetPath() : mainCatalog.getResourcePath();
                    }
                }
                if (scriptPath != null) {
                    result = context.getCachedModuleForKey(scriptPath);
                    if (result == null) {
                        String scriptString = getResourceLoader().getStringWithContentsOfFile(scriptPath);
                        if (scriptString != null) {
                            result = context.evaluateScriptAtPath(scriptString, scriptPath, modulePath);
                        }
                        if (result != null && !JSObjectUtils.isUndefined(context, result)) {
                            HashMap<String, String> env = new HashMap<>();
                            String relativePath = getRelativePathForScriptPath(scriptPath, storeBasePath);
                            env.put("path", relativePath);
                            env.put("dir-path", NSString.getStringByDeletingLastPathComponent(relativePath));
                            env.put("module", modulePath);
                            JSObjectUtils.setValueForKey(context, result, "__ENV__", env);
                            context.cacheModuleForKey(scriptPath, result);
                        }
                    }
                }
                else {
                    // call __internal_require by default
                    result = callWithArguments(
                            context,
                            "__internal_require",
                            NSArray.getArrayWithObjects(new Object[]{modulePath}));
                }

                return result;
            }
        };
        scriptContext.setObjectForKeyedSubscript("__internal_require", scriptContext.getObjectForKeyedSubscript("require"));
        scriptContext.setObjectForKeyedSubscript("require", require);

        JSFunction include = new JSFunction(scriptContext, "function") {
            public Object function(String relativePath) {
                BKScriptContext context = (BKScriptContext)getContext();

                String scriptPath = getScriptPathNamed(relativePath, context);
                String currentPath = context.getTopScriptPath() != null ?
                        context.getTopScriptPath() :
                        context.getBasePath();
                if (context.getCachedModuleForKey(scriptPath) == null) {
                    String scriptString = getResourceLoader().getStringWithContentsOfFile(scriptPath);
                    if (scriptString != null) {
                        Object result = context.evaluateScriptAtPath(scriptString, scriptPath);
                        if (result != null && !JSObjectUtils.isUndefined(context, result)) {
                            HashMap<String, String> env = new HashMap<>();
                            String basePath = currentPath;
                            String relativeScriptPath = getRelativePathForScriptPath(scriptPath, basePath);
                            env.put("path", relativeScriptPath);
                            env.put("dir-path", NSString.getStringByDeletingLastPathComponent(relativeScriptPath));
                            JSObjectUtils.setValueForKey(context, result, "__ENV__", env);
                            context.cacheModuleForKey(scriptPath, result);
                        }

                        return result;
                    }
                }

                // call __internal_include by default
                return callWithArguments(
                        context,
                        "__internal_include",
                        NSArray.getArrayWithObjects(new Object[]{scriptPath, true}));
            }
        };
        scriptContext.setObjectForKeyedSubscript("__internal_include", scriptContext.getObjectForKeyedSubscript("include"));
        scriptContext.setObjectForKeyedSubscript("include", include);

        JSFunction fetch = new JSFunction(scriptContext, "function") {
            public Object function(String urlString, Object param1, HashMap<String, Object> param2) {
                BKScriptContext context = (BKScriptContext)getContext();

                ArrayList<Object> args = new ArrayList<Object>();

                HashMap<String, Object> params = (HashMap<String, Object>)param1;
                if (NSDictionary.getBoolForKey(param2, "includes-session-headers")) {
                    params = getFetchParamsAddingSessionHeaders(params);
                }

                args.add(urlString);

                if (params != null) {
                    args.add(params);
                }

                return callWithArguments(context, "__internal_fetch", args);
            }
        };
        scriptContext.setObjectForKeyedSubscript("__internal_fetch", scriptContext.getObjectForKeyedSubscript("fetch"));
        scriptContext.setObjectForKeyedSubscript("fetch", fetch);

        JSFunction read = new JSFunction(scriptContext, "function") {
            public Object function(final String root, final String pathname, final Object env) {
                BKScriptContext context = (BKScriptContext)getContext();
                return context.createPromiseWithExecutor(new JSFunction(context, "function") {
                    public void function(Object resolve, Object reject) {
                        BKScriptContext context = (BKScriptContext)getContext();

                        PapyrusResourceLoader loader = getResourceLoaderForVariables((HashMap<String, Object>)env);
                        String path = getPathForRootPath(root, pathname);

                        if (path != null) {
                            String capsuledFileData = loader.getStringWithContentsOfFile(path);
                            String fileData = capsuledFileData != null ? capsuledFileData : BKFileManager.getStringWithContentsOfFile(path);
                            context.callWithArguments(resolve, NSArray.getArrayWithObjects(new Object[]{fileData}));
                        }
                        else {
                            context.callWithArguments(reject, null);
                        }

                        releaseValue(resolve);
                        releaseValue(reject);
                    }
                });
            }
        };
        scriptContext.setObjectForKeyedSubscript("read", read);

        JSFunction write = new JSFunction(scriptContext, "function") {
            public Object function(final String root, final String pathname, final String contents) {
                BKScriptContext context = (BKScriptContext)getContext();

                return context.createPromiseWithExecutor(new JSFunction(context, "function") {
                    public void function(Object resolve, Object reject) {
                        BKScriptContext context = (BKScriptContext)getContext();

                        String path = getPathForRootPath(root, pathname);
                        String basePath = NSString.getStringByDeletingLastPathComponent(path);
                        if (!BKFileManager.directoryExistsAtPath(basePath)) {
                            BKFileManager.createDirectoryAtPath(basePath, true);
                        }
                        if (NSString.writeToFile(contents, path, true)) {
                            context.callWithArguments(resolve, NSArray.getArrayWithObjects(new Object[]{path}));
                        }
                        else {
                            context.callWithArguments(reject, null);
                        }

                        releaseValue(resolve);
                        releaseValue(reject);
                    }
                });
            }
        };
        scriptContext.setObjectForKeyedSubscript("write", write);

        JSFunction exist = new JSFunction(scriptContext, "function") {
            public Object function(final String root, final String pathname) {
                BKScriptContext context = (BKScriptContext)getContext();

                return context.createPromiseWithExecutor(new JSFunction(context, "function") {
                    public void function(Object resolve, Object reject) {
                        BKScriptContext context = (BKScriptContext)getContext();

                        String path = getPathForRootPath(root, pathname);
                        if (path != null && (BKAssetManager.fileExistsAtPath(path) || BKFileManager.fileExistsAtPath(path))) {
                            context.callWithArguments(resolve, NSArray.getArrayWithObjects(new Object[]{path}));
                        }
                        else {
                            context.callWithArguments(reject, null);
                        }

                        releaseValue(resolve);
                        releaseValue(reject);
                    }
                });
            }
        };
        scriptContext.setObjectForKeyedSubscript("exist", exist);

        JSFunction download = new JSFunction(scriptContext, "function") {
            public Object function(final String urlString, final String root, final String pathname) {
                BKScriptContext context = (BKScriptContext)getContext();

                return context.createPromiseWithExecutor(new JSFunction(context, "function") {
                    public void function(final Object resolve, final Object reject) {
                        final BKScriptContext context = (BKScriptContext)getContext();
                        BKScriptDownloader downloader = new BKScriptDownloader(context);

                        String path = getPathForRootPath(root, pathname);
                        String basePath = NSString.getStringByDeletingLastPathComponent(path);
                        if (!BKFileManager.directoryExistsAtPath(basePath)) {
                            BKFileManager.createDirectoryAtPath(basePath, true);
                        }

                        final String newpath = path;
                        downloader.downloadFileAtURL(NSURL.getURLWithString(urlString), path, new RunBlock() {
                            @Override
                            public void run(Object data) {
                                if ((byte[])data != null) {
                                    context.callWithArguments(resolve, NSArray.getArrayWithObjects(new Object[]{newpath}));
                                }
                                else {
                                    context.callWithArguments(reject, null);
                                }

                                releaseValue(resolve);
                                releaseValue(reject);
                            }
                        });
                    }
                });
            }
        };
        scriptContext.setObjectForKeyedSubscript("download", download);

        JSFunction zip = new JSFunction(scriptContext, "function") {
            public Object function(final String pathname, final String root, final String output) {
                BKScriptContext context = (BKScriptContext)getContext();

                return context.createPromiseWithExecutor(new JSFunction(context, "function") {
                    public void function(Object resolve, Object reject) {
                        BKScriptContext context = (BKScriptContext)getContext();

                        String zipPath = getPathForRootPath(root, output);

                        if (zipPath != null) {
                            ZipArchive.createZipFileAtPath(zipPath, pathname);
                            context.callWithArguments(resolve, NSArray.getArrayWithObjects(new Object[]{zipPath}));
                        }
                        else {
                            context.callWithArguments(reject, null);
                        }

                        releaseValue(resolve);
                        releaseValue(reject);
                    }
                });
            }
        };
        scriptContext.setObjectForKeyedSubscript("zip", zip);

        JSFunction unzip = new JSFunction(scriptContext, "function") {
            public Object function(final String zipfile, final String root, final String output) {
                BKScriptContext context = (BKScriptContext)getContext();

                return context.createPromiseWithExecutor(new JSFunction(context, "function") {
                    public void function(Object resolve, Object reject) {
                        BKScriptContext context = (BKScriptContext)getContext();

                        String zipPath = getPathForRootPath(root, output);

                        if (zipPath != null) {
                            ZipArchive.unzipFileAtPath(zipfile, zipPath);
                            context.callWithArguments(resolve, NSArray.getArrayWithObjects(new Object[]{zipPath}));
                        }
                        else {
                            context.callWithArguments(reject, null);
                        }

                        releaseValue(resolve);
                        releaseValue(reject);
                    }
                });
            }
        };
        scriptContext.setObjectForKeyedSubscript("unzip", unzip);
        scriptContext.setObjectForKeyedSubscript("$data", getTemplateVariables());
        scriptContext.setObjectForKeyedSubscript("$env", getEnvironment());
        if (mDelegate instanceof StoreViewBaseController) {
            scriptContext.setObjectForKeyedSubscript("controller", new StoreViewBaseController.Bridge(scriptContext, (StoreViewBaseController)mDelegate));
        }
        scriptContext.setObjectForKeyedSubscript("view", new Bridge(scriptContext, this));
        if (getOwner() != null) {
            scriptContext.setObjectForKeyedSubscript("owner", new PapyrusObjectView.Bridge(scriptContext, getOwner()));
        }
    }

}
