package net.jalsavo.storebase;
import android.net.Uri;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusActionDispatcher;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusBook;
import net.jalsavo.papyrus.PapyrusButton;
import net.jalsavo.papyrus.PapyrusImageCache;
import net.jalsavo.papyrus.PapyrusLabel;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusProgressView;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.basekit.BKScriptContext;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.NSArray;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.UIImage;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.store.DisplayUnit;

/**
 * Store page view that keeps registries of buttons, labels and other views keyed by product, item,
 * membership, points, catalog, URL or time source, and runs page scripts in a lazily loaded script
 * context.
 */
public class StoreBaseView extends BKView implements PapyrusSbmlView.Delegate,
        PanesObjectView.DataSource, PanesObjectView.Delegate,
        BannerObjectView.DataSource, BannerObjectView.Delegate,
        ShowcaseObjectView.DataSource, ShowcaseObjectView.Delegate,
        CardObjectView.DataSource, CardObjectView.Delegate,
        CellObjectView.DataSource, CellObjectView.Delegate,
        WidgetObjectView.DataSource, StoreBaseViewExport {

    /**
     * Maps an info type to every label registered for it. It must be non-null before
     * setInfoLabelForType is called.
     */
    protected HashMap<String,ArrayList<PapyrusLabel>> mInfosDict;
    /**
     * Holds a date only for labels registered with a non-null date, so it can have fewer entries
     * than mDateLabels.
     */
    protected HashMap<PapyrusLabel,Date> mDatesDict;
    protected ArrayList<PapyrusLabel> mDateLabels;
    protected BKScriptContext mScriptContext;
    /**
     * True between the start of a script context load and its completion. Clearing it makes a
     * pending load drop its context.
     */
    protected boolean mLoadingScript;
    /**
     * Handlers that arrive while the context is loading. They run in arrival order once it is
     * ready.
     */
    protected ArrayList<RunBlock> mDeferredScripts;
    private boolean mDisappeared;

    /**
     * A cache hit sets the image at once on the calling thread. A miss loads the image
     * asynchronously, then delivers it on the main thread, and only if the cover view has not been
     * destroyed by then.
     */
    public void updateCoverViewWithCoverIdentifier(final PapyrusObjectView coverView, final String identifier) {
        final PapyrusImageCache imageCache = PapyrusImageCache.getSharedCache();
        UIImage image = imageCache.getImageForKey(identifier);
        if (image == null) {
            // With "uses-own-cover", the cover comes from the book itself on the cover view's own
            // operation queue. If the book has no cover image, nothing is cached and the view is
            // never updated.
            if (coverView.boolValueForProperty("uses-own-cover", false)) {
                coverView.addOperation(new Runnable() {
                    @Override
                    public void run() {
                        final PapyrusBook book = new PapyrusBook(identifier);
                        final UIImage coverImage = book.getCoverImage();
                        if (coverImage != null) {
                            BaseKit.performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!coverView.destroyed() ) {
                                        didLoadCoverImage(coverImage, coverView);
                                    }
                                }
                            });
                            // The image is cached even when the view was destroyed, so the next
                            // request for this identifier is a cache hit.
                            imageCache.setImageForKey(identifier, coverImage);
                        }
                    }
                });
            } else {
                // Without "uses-own-cover", the main store loads the cover, honouring the view's
                // "ignore-adult" flag.
                boolean ignoreAdult = coverView.boolValueForProperty("ignore-adult", false);
                getMainStore().loadCoverImageForIdentifier(identifier, ignoreAdult, new RunBlock() {
                    @Override
                    public void run(Object object) {
                        final UIImage coverImage = (UIImage)object;
                        BaseKit.performBlockOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!coverView.destroyed()) {
                                    didLoadCoverImage(coverImage, coverView);
                                }
                            }
                        });
                        imageCache.setImageForKey(identifier, coverImage);
                    }
                });
            }
        } else {
            didLoadCoverImage(image, coverView);
        }
    }

    /**
     * Cover views are not bound to one type, so the image is handed over by reflection.
     * didLoadImage(UIImage) wins when it exists and succeeds. setImage(UIImage) is tried only when
     * that lookup or call throws. If neither works, the image is silently dropped.
     */
    public void didLoadCoverImage(UIImage image, PapyrusObjectView coverView) {

        try {
            Method method = coverView.getClass().getMethod("didLoadImage", UIImage.class);
            if (method != null)
                method.invoke(coverView, image);
            return;
        } catch (Exception e) {
        }

        try {
            Method method = coverView.getClass().getMethod("setImage", UIImage.class);
            if (method != null)
                method.invoke(coverView, image);
        } catch (Exception e) {
        }
    }

    protected UIView mDefaultCoverView;

    public void setDefaultCoverView(UIView coverView) {
        mDefaultCoverView = coverView;
    }

    /**
     * Created lazily from getPseudoCoverView. Setting null makes the next call create a fresh one.
     */
    public UIView getDefaultCoverView() {
        if (mDefaultCoverView == null) {
            mDefaultCoverView = getPseudoCoverView();
        }
        return mDefaultCoverView;
    }

    /**
     * Every setter/getter pair below must use the same key string, or lookups find nothing. The
     * same key can serve several identifier kinds: "expiredView" is used for products and
     * memberships, "pointsLabel" for points and products, and "downloadButton"/"downloadLabel" for
     * items and filenames. They stay apart only through the different keyed helpers.
     */
    public void setExpiredViewForProductIdentifier(PapyrusObjectView view, String identifier) {
        setObjectForKeyWithProductIdentifier(view, "expiredView", identifier);
    }

    public ArrayList<Object> getExpiredViewForProductIdentifier(String identifier) {
        return getObjectForKeyWithProductIdentifier("expiredView", identifier);
    }

    public void setExpiredViewForMembershipIdentifier(PapyrusObjectView view, String identifier) {
        setObjectForKeyWithMembershipIdentifier(view, "expiredView", identifier);
    }

    public ArrayList<Object> getExpiredViewForMembershipIdentifier(String identifier) {
        return getObjectForKeyWithMembershipIdentifier("expiredView", identifier);
    }

    public void setReadingDoneViewForItemIdentifier(PapyrusObjectView view, String identifier) {
        setObjectForKeyWithItemIdentifier(view, "readingDoneView", identifier);
    }

    public ArrayList<Object> getReadingDoneViewForItemIdentifier(String identifier) {
        return getObjectForKeyWithItemIdentifier("readingDoneView", identifier);
    }

    public void setPurchaseButtonForProductIdentifier(PapyrusButton button, String identifier) {
        setObjectForKeyWithProductIdentifier(button, "purchaseButton", identifier);
    }

    public ArrayList<Object> getPurchaseButtonForProductIdentifier(String identifier) {
        return getObjectForKeyWithProductIdentifier("purchaseButton", identifier);
    }

    public void setPreviewButtonForProductIdentifier(PapyrusButton button, String identifier) {
        setObjectForKeyWithProductIdentifier(button, "previewButton", identifier);
    }

    public ArrayList<Object> getPreviewButtonForProductIdentifier(String identifier) {
        return getObjectForKeyWithProductIdentifier("previewButton", identifier);
    }

    public void setOpenButtonForItemIdentifier(PapyrusButton button, String identifier) {
        setObjectForKeyWithItemIdentifier(button, "openButton", identifier);
    }

    public ArrayList<Object> getOpenButtonsForItemIdentifier(String identifier) {
        return getObjectForKeyWithItemIdentifier("openButton", identifier);
    }

    public void setUpdateButtonForItemIdentifier(PapyrusButton button, String identifier) {
        setObjectForKeyWithItemIdentifier(button, "updateButton", identifier);
    }

    public ArrayList<Object> getUpdateButtonsForItemIdentifier(String identifier) {
        return getObjectForKeyWithItemIdentifier("updateButton", identifier);
    }

    public void setDownloadButtonForItemIdentifier(PapyrusButton button, String identifier) {
        setObjectForKeyWithItemIdentifier(button, "downloadButton", identifier);
    }

    public ArrayList<Object> getDownloadButtonsForItemIdentifier(String identifier) {
        return getObjectForKeyWithItemIdentifier("downloadButton", identifier);
    }

    public void setDownloadButtonForFilename(PapyrusButton button, String identifier, String filename) {
        setObjectForKeyWithFilename(button, "downloadButton", identifier, filename);
    }

    public ArrayList<Object> getDownloadButtonsForFilename(String identifier, String filename) {
        return getObjectForKeyWithFilename("downloadButton", identifier, filename);
    }

    public void setReadingProgressButtonForItemIdentifier(PapyrusButton button, String identifier) {
        setObjectForKeyWithItemIdentifier(button, "readingProgressButton", identifier);
    }

    public ArrayList<Object> getReadingProgressButtonsForItemIdentifier(String identifier) {
        return getObjectForKeyWithItemIdentifier("readingProgressButton", identifier);
    }

    public void setReadingDoneButtonForItemIdentifier(PapyrusButton button, String identifier) {
        setObjectForKeyWithItemIdentifier(button, "readingDoneButton", identifier);
    }

    public ArrayList<Object> getReadingDoneButtonsForItemIdentifier(String identifier) {
        return getObjectForKeyWithItemIdentifier("readingDoneButton", identifier);
    }

    public void setPointsButtonForPointsIdentifier(PapyrusButton button, String identifier) {
        setObjectForKeyWithPointsIdentifier(button, "pointsButton", identifier);
    }

    public ArrayList<Object> getPointsButtonsForPointsIdentifier(String identifier) {
        return getObjectForKeyWithPointsIdentifier("pointsButton", identifier);
    }

    public void setSubscribeButtonForMembershipIdentifier(PapyrusButton button, String identifier) {
        setObjectForKeyWithMembershipIdentifier(button, "subscribeButton", identifier);
    }

    public ArrayList<Object> getSubscribeButtonsForMembershipIdentifier(String identifier) {
        return getObjectForKeyWithMembershipIdentifier("subscribeButton", identifier);
    }

    public void setWishlistButtonForItemIdentifier(PapyrusButton button, String identifier) {
        setObjectForKeyWithItemIdentifier(button, "wishlistButton", identifier);
    }

    public ArrayList<Object> getWishlistButtonsForItemIdentifier(String identifier) {
        return getObjectForKeyWithItemIdentifier("wishlistButton", identifier);
    }

    public void setMediaButtonForURL(PapyrusButton button, Uri url) {
        setObjectForKeyWithURL(button, "mediaButton", url);
    }

    public ArrayList<Object> getMediaButtonsForURL(Uri url) {
        return getObjectForKeyWithURL("mediaButton", url);
    }

    public void setPriceLabelForProductIdentifier(PapyrusLabel label, String identifier) {
        setObjectForKeyWithProductIdentifier(label, "priceLabel", identifier);
    }

    public ArrayList<Object> getPriceLabelsForProductIdentifier(String identifier) {
        return getObjectForKeyWithProductIdentifier("priceLabel", identifier);
    }

    public void setDownloadLabelForItemIdentifier(PapyrusLabel label, String identifier) {
        setObjectForKeyWithItemIdentifier(label, "downloadLabel", identifier);
    }

    public ArrayList<Object> getDownloadLabelsForItemIdentifier(String identifier) {
        return getObjectForKeyWithItemIdentifier("downloadLabel", identifier);
    }

    public void setDownloadLabelForFilename(PapyrusLabel label, String identifier, String filename) {
        setObjectForKeyWithFilename(label, "downloadLabel", identifier, filename);
    }

    public ArrayList<Object> getDownloadLabelsForFilename(String identifier, String filename) {
        return getObjectForKeyWithFilename("downloadLabel", identifier, filename);
    }

    public void setPurchaseDateLabelForProductIdentifier(PapyrusLabel label, String identifier) {
        setObjectForKeyWithProductIdentifier(label, "purchaseDateLabel", identifier);
    }

    public ArrayList<Object> getPurchaseDateLabelsForProduct(String identifier) {
        return getObjectForKeyWithProductIdentifier("purchaseDateLabel", identifier);
    }

    public void setExpiredDateLabelForProductIdentifier(PapyrusLabel label, String identifier) {
        setObjectForKeyWithProductIdentifier(label, "expiredDateLabel", identifier);
    }

    public ArrayList<Object> getExpiredDateLabelsForProductForProductIdentifier(String identifier) {
        return getObjectForKeyWithProductIdentifier("expiredDateLabel", identifier);
    }

    public void setExpiryLabelForProductIdentifier(PapyrusLabel label, String identifier) {
        setObjectForKeyWithProductIdentifier(label, "expiryLabel", identifier);
    }

    public ArrayList<Object> getExpiryLabelsForProductForProductIdentifier(String identifier) {
        return getObjectForKeyWithProductIdentifier("expiryLabel", identifier);
    }

    public void setReadingProgressLabelForItemIdentifier(PapyrusLabel label, String identifier) {
        setObjectForKeyWithItemIdentifier(label, "readingProgressLabel", identifier);
    }

    public ArrayList<Object> getReadingProgressLabelsForItemIdentifier(String identifier) {
        return getObjectForKeyWithItemIdentifier("readingProgressLabel", identifier);
    }

    public void setPointsLabelForPointsIdentifier(PapyrusLabel label, String identifier) {
        setObjectForKeyWithPointsIdentifier(label, "pointsLabel", identifier);
    }

    public ArrayList<Object> getPointsLabelsForPointsIdentifier(String identifier) {
        return getObjectForKeyWithPointsIdentifier("pointsLabel", identifier);
    }

    public void setRefillLabelForPointsIdentifier(PapyrusLabel label, String identifier) {
        setObjectForKeyWithPointsIdentifier(label, "refillLabel", identifier);
    }

    public ArrayList<Object> getRefillLabelsForPointsIdentifier(String identifier) {
        return getObjectForKeyWithPointsIdentifier("refillLabel", identifier);
    }

    public void setPointsLabelForProductIdentifier(PapyrusLabel label, String identifier) {
        setObjectForKeyWithProductIdentifier(label, "pointsLabel", identifier);
    }

    public ArrayList<Object> getPointsLabelsForProductIdentifier(String identifier) {
        return getObjectForKeyWithProductIdentifier("pointsLabel", identifier);
    }

    public void setSubscribeDateLabelForMembershipIdentifier(PapyrusLabel label, String identifier) {
        setObjectForKeyWithMembershipIdentifier(label, "subscribeDateLabel", identifier);
    }

    public ArrayList<Object> getSubscribeDateLabelsForMembership(String identifier) {
        return getObjectForKeyWithMembershipIdentifier("subscribeDateLabel", identifier);
    }

    public void setExpiredDateLabelForMembershipIdentifier(PapyrusLabel label, String identifier) {
        setObjectForKeyWithMembershipIdentifier(label, "expiredDateLabel", identifier);
    }

    public ArrayList<Object> getExpiredDateLabelsForMembership(String identifier) {
        return getObjectForKeyWithMembershipIdentifier("expiredDateLabel", identifier);
    }

    public void setExpiryLabelForMembershipIdentifier(PapyrusLabel label, String identifier) {
        setObjectForKeyWithMembershipIdentifier(label, "expiryLabel", identifier);
    }

    public ArrayList<Object> getExpiryLabelForMembershipIdentifier(String identifier) {
        return getObjectForKeyWithMembershipIdentifier("expiryLabel", identifier);
    }

    public void setMembershipNumberLabelForMembershipIdentifier(PapyrusLabel label, String identifier) {
        setObjectForKeyWithMembershipIdentifier(label, "membershipNumberLabel", identifier);
    }

    public ArrayList<Object> getMembershipNumberLabelsForMembershipIdentifier(String identifier) {
        return getObjectForKeyWithMembershipIdentifier("membershipNumberLabel", identifier);
    }

    public void setMediaLabelForURL(PapyrusLabel label, Uri url) {
        setObjectForKeyWithURL(label, "mediaLabel", url);
    }

    public ArrayList<Object> getMediaLabelsForURL(Uri url) {
        return getObjectForKeyWithURL("mediaLabel", url);
    }

    public void setMediaProgressViewForURL(PapyrusProgressView progressView, Uri url) {
        setObjectForKeyWithURL(progressView, "mediaProgressView", url);
    }

    public ArrayList<Object> getMediaProgressViewsForURL(Uri url) {
        return getObjectForKeyWithURL("mediaProgressView", url);
    }

    public void setMediaSliderForURL(PapyrusLabel slider, Uri url) {
        setObjectForKeyWithURL(slider, "mediaSlider", url);
    }

    public ArrayList<Object> getMediaSlidersForURL(Uri url) {
        return getObjectForKeyWithURL("mediaSlider", url);
    }

    public void setNoticeMarkForCatalogIdentifier(PapyrusObjectView noticeMark, String identifier) {
        setObjectForKeyWithCatalogIdentifier(noticeMark, "noticeMark", identifier);
    }

    public ArrayList<Object> getNoticeMarksForCatalogIdentifier(String identifier) {
        return getObjectForKeyWithCatalogIdentifier("noticeMark", identifier);
    }

    /**
     * Creates the list for a type on first use. The same label can be added twice and will then
     * appear twice.
     */
    public void setInfoLabelForType(PapyrusLabel label, String type) {
        ArrayList<PapyrusLabel> labels = mInfosDict.get(type);
        if (labels == null) {
            labels = new ArrayList<PapyrusLabel>();
            mInfosDict.put(type, labels);
        }
        labels.add(label);
    }

    /**
     * Returns null for a type that was never registered. Otherwise it returns the live list, not a
     * copy.
     */
    public ArrayList<PapyrusLabel> getInfoLabelsForType(String type) {
        return mInfosDict.get(type);
    }

    /**
     * A label with a null date is still tracked in mDateLabels, but it has no entry in mDatesDict.
     */
    public void setDateLabelForDate(PapyrusLabel label, Date date) {
        if (date != null) {
            mDatesDict.put(label, date);
        }
        mDateLabels.add(label);
    }

    public ArrayList<PapyrusLabel> getDateLabels() {
        return mDateLabels;
    }

    public void setTimeLabelForSource(PapyrusLabel label, String identifier) {
        setObjectForKeyWithTimeSource(label, "timeLabel", identifier);
    }

    public ArrayList<Object> getTimeLabelsForSource(String identifier) {
        return getObjectForKeyWithTimeSource("timeLabel", identifier);
    }

    public void setTimeProgressViewForSource(PapyrusProgressView progressView, String identifier) {
        setObjectForKeyWithTimeSource(progressView, "timeProgressView", identifier);
    }

    public ArrayList<Object> getTimeProgressViewsForSource(String identifier) {
        return getObjectForKeyWithTimeSource("timeProgressView", identifier);
    }

    /**
     * Runs the handler with the script context, loading the context on first need. While a load is
     * in flight, handlers queue in mDeferredScripts. When ifNotDisappeared is true and the view
     * has already disappeared, the handler is dropped and never runs, even after a later load.
     */
    public void prepareScriptContextWithHandler(RunBlock handler, boolean ifNotDisappeared) {
        synchronized (this) {
            if (mScriptContext == null) {
                if (mLoadingScript == false) {
                    // The queue is created before the load starts so that the completion callback
                    // always finds a list to drain.
                    mDeferredScripts = new ArrayList<RunBlock>();
                    this.loadScriptContextWithHandler(new RunBlock() {
                        @Override
                        public void run(Object object) {
                            synchronized (this) {
                                BKScriptContext context = (BKScriptContext)object;
                                // If resetScriptContext ran during the load, mLoadingScript is
                                // false and this freshly loaded context is ignored.
                                if (mLoadingScript) {
                                    mScriptContext = context;
                                    for (RunBlock block : mDeferredScripts) {
                                        block.run(mScriptContext);
                                    }
                                    mDeferredScripts.clear();
                                    mLoadingScript = false;
                                }

                                // If the view disappeared while the load was running, the new
                                // context is torn down right after the queued handlers run.
                                if (mDisappeared) {
                                    resetScriptContext();
                                }
                            }
                        }
                    });
                    if ((ifNotDisappeared == false) || (mDisappeared == false)) {
                        mDeferredScripts.add(handler);
                    }
                    mLoadingScript = true;
                } else {
                    if ((ifNotDisappeared == false) || (mDisappeared == false )) {
                        mDeferredScripts.add(handler);
                    }
                }
            } else {
                if ((ifNotDisappeared == false) || (mDisappeared == false)) {
                    handler.run(mScriptContext);
                }
            }
        }
    }

    /**
     * Deactivates any live context and discards queued handlers without running them. The next
     * prepare call starts a new load.
     */
    public void resetScriptContext() {
        synchronized (this) {
            if (mScriptContext != null) {
                deactivateScriptContext(mScriptContext);
            }
            mScriptContext = null;
            mLoadingScript = false;
            if (mDeferredScripts != null) {
                mDeferredScripts.clear();
            }
            mDeferredScripts = null;
        }
    }

    /**
     * Calls the script function named by script with (identifier, params), or with (identifier)
     * alone when params is null. The call runs on the context's operation queue. A missing
     * function is skipped quietly, and the function handle is released after each call.
     */
    public void performScriptForIdentifier(final String script, final String identifier, final HashMap<String, Object> params, boolean ifNotDisappeared) {
        this.prepareScriptContextWithHandler(new RunBlock() {
            @Override
            public void run(Object object) {
                final BKScriptContext context = (BKScriptContext)object;
                context.addOperation(new Runnable() {
                    @Override
                    public void run() {
                        Object func = context.getObjectForKeyedSubscript(script);
                        if (func != null) {
                            if (params != null) {
                                context.callWithArguments(func, NSArray.getArrayWithObjects(identifier, params));
                            } else {
                                context.callWithArguments(func, NSArray.getArrayWithObjects(identifier));
                            }
                            context.releaseValue(func);
                        }
                    }
                });
            }
        }, ifNotDisappeared);
    }

    /**
     * Same as performScriptForIdentifier, except the first argument is the display unit's data
     * dictionary.
     */
    public void performScriptForDisplayUnit(final String script, final DisplayUnit displayUnit, final HashMap<String,Object> params, boolean ifNotDisappeared) {
        this.prepareScriptContextWithHandler(new RunBlock() {
            @Override
            public void run(Object object) {
                final BKScriptContext context = (BKScriptContext)object;
                context.addOperation(new Runnable() {
                    @Override
                    public void run() {
                        Object func = context.getObjectForKeyedSubscript(script);
                        if (func != null) {
                            if (params != null) {
                                context.callWithArguments(func, NSArray.getArrayWithObjects(displayUnit.getDataDict(), params));
                            } else {
                                context.callWithArguments(func, NSArray.getArrayWithObjects(displayUnit.getDataDict()));
                            }
                            context.releaseValue(func);
                        }
                    }
                });
            }
        }, ifNotDisappeared);
    }

    /**
     * Calls the script function with (params), or with no argument list when params is null.
     */
    public void performScript(final String script, final HashMap<String,Object> params, boolean ifNotDisappeared) {
        this.prepareScriptContextWithHandler(new RunBlock() {
            @Override
            public void run(Object object) {
                final BKScriptContext context = (BKScriptContext)object;
                context.addOperation(new Runnable() {
                    @Override
                    public void run() {
                        Object func = context.getObjectForKeyedSubscript(script);
                        if (func != null) {
                            if (params != null) {
                                context.callWithArguments(func, NSArray.getArrayWithObjects(params));
                            } else {
                                context.callWithArguments(func, null);
                            }
                            context.releaseValue(func);
                        }
                    }
                });
            }
        }, ifNotDisappeared);
    }

    /**
     * Dispatches the action after a 10 ms delay. Visibility is checked when the delay expires, not
     * when the action is requested. Params without "action" do nothing. Popup and bottom-sheet
     * dismissal happen only after didFireAction has returned.
     */
    public void performActionForParams(final PapyrusActionParams params, final PapyrusActionDispatcher dispatcher) {
        final String action = params.valueForProperty("action");
        if (action != null) {
            BaseKit.performBlockAfterDelay(10L, new Runnable() {
                @Override
                public void run() {
                    if (mDisappeared == false) { // calls didFireAction() only if the store is visible.
                        didFireAction(action, dispatcher, params);
                        if (params.boolValueForProperty("close-popup", false)) {
                            dismissPopupView();
                        }
                        if (params.boolValueForProperty("close-bottom-sheet", false)) {
                            dismissBottomSheetView();
                        }
                    }
                }
            });
        }
    }

    /**
     * Runs only when a "script" is given and the action is not "script". A missing action defaults
     * to "noop", so the script still runs. With a "form", the script runs only if the form
     * validates, and it receives the form data instead of all params. It is always skipped once
     * the view has disappeared.
     */
    public void performScriptForParams(final PapyrusActionParams params) {
        String script = params.valueForProperty("script");
        String action = params.valueForProperty("action", "noop");
        if (script != null) {
            if (action.equals("script") == false) {
                String form = params.valueForProperty("form");
                if ((form == null) || validateFormDataForIdentifier(form)) {
                    this.performScript(script, form != null ? getFormDataForIdentifier(form) : params.getAllValues(), true);
                }
            }
        }
    }

} // class StoreBaseView
