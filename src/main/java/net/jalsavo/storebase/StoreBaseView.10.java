package net.jalsavo.storebase;
import android.net.Uri;
import java.util.ArrayList;
import java.util.Date;
import net.jalsavo.papyrus.PapyrusButton;
import net.jalsavo.papyrus.PapyrusCheckBox;
import net.jalsavo.papyrus.PapyrusImageView;
import net.jalsavo.papyrus.PapyrusLabel;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusPhotoView;
import net.jalsavo.papyrus.PapyrusProgressView;
import net.jalsavo.papyrus.PapyrusResourceLoader;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.NSArray;
import net.jalsavo.papyrus.basekit.NSLocale;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreFile;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.StoreMembership;
import net.jalsavo.papyrus.store.StorePoints;
import net.jalsavo.papyrus.store.StoreProduct;

/**
 * ストア画面における PapyrusObjectView を生成・管理するビュー
 */
public class StoreBaseView extends BKView
        implements PapyrusSbmlView.Delegate,
                   PanesObjectView.DataSource,
                   PanesObjectView.Delegate,
                   BannerObjectView.DataSource,
                   BannerObjectView.Delegate,
                   ShowcaseObjectView.DataSource,
                   ShowcaseObjectView.Delegate,
                   CardObjectView.DataSource,
                   CardObjectView.Delegate,
                   CellObjectView.DataSource,
                   CellObjectView.Delegate,
                   WidgetObjectView.DataSource,
                   StoreBaseViewExport
{
    /** デリゲート */
    protected Delegate  mDelegate;

    /** PapyrusObjectView のリスト（StoreObjectView のみ対象）*/
    private ArrayList<StoreObjectView> mStoreViews;

    /** カタログ */
    private StoreCatalog mCatalog;

    /** アクション管理下に置く PapyrusButton のリスト */
    protected ArrayList<PapyrusButton> mActionButtons;

    /** ポイントの問い合わせが必要かどうかのフラグ */
    protected boolean mNeedsInquiringPoints;

    /**
     * PapyrusObject に対応する PapyrusObjectView を生成し、type プロパティに応じてストアの情報を反映する。
     * @param sbmlView PapyrusObjectView を生成している PapyrusSbmlView
     * @param object   PapyrusObjectView の生成対象となる PapyrusObject
     * @param helper   PapyrusObjectHelper
     * @return 生成された PapyrusObjectView のインスタンスまたは null
     */
    @Override
    public PapyrusObjectView sbmlViewCreateViewForObject(final PapyrusSbmlView sbmlView,
                                                         final PapyrusObject object,
                                                         final PapyrusObjectHelper helper)
    {
        // Views come from three sources in a fixed order: the cache first, then the delegate, then
        // the stock factory. The delegate is asked only on a cache miss, and the stock factory
        // only when neither returned a view. Every branch below then runs on the view, whichever
        // source produced it.
        PapyrusObjectView res = getCachedViewForObject(object, sbmlView, helper);
        if (res == null) {
            if (mDelegate != null) {
                res = mDelegate.storeViewCreateViewForObject(this, object, sbmlView, helper);
            }
        }
        if (res == null) {
            res = sbmlView.createViewForStockObject(object, this, helper);
        }

        // Keep track of store object views; other views are set up according to their "type" property.
        if (res instanceof StoreObjectView) {
            StoreObjectView storeView = (StoreObjectView) res;
            // Every call that yields a StoreObjectView appends it here, including views returned
            // from the cache.
            mStoreViews.add(storeView);
        } else if (res instanceof PapyrusImageView) {
            final PapyrusImageView imageView = (PapyrusImageView) res;
            // This single-argument read is the basis for every type comparison below. A type with
            // no matching branch leaves the view as created.
            String type = imageView.valueForProperty("type");

            if (type.equals("icon")) {
                String app = imageView.valueForProperty("app", null);
                if (app != null) {
                    updateIconViewWithAppIdentifier(imageView, app);
                }

            } else if (type.equals("cover")) {
                String cover = imageView.valueForProperty("cover", null);
                if (cover != null) {
                    updateCoverViewWithCoverIdentifier(imageView, cover);
                }
                // The default cover is set even when a specific cover identifier was applied just
                // above. It is also set when none was given.
                setDefaultCoverView(imageView);

            } else if (type.equals("expired")) {
                final String productIdentifier = imageView.valueForProperty("product", null);
                if (productIdentifier != null) {
                    boolean ignoreCache = imageView.boolValueForProperty("ignore-cache", false);
                    getMainStore().queryProductForIdentifier(productIdentifier, ignoreCache, new RunBlock() {
                        @Override
                        public void run(Object param) {
                            final StoreProduct product = (StoreProduct) param;
                            // The store answers through a RunBlock. The result is handed to the
                            // main thread before any view is bound or rendered, because all view
                            // changes in this method happen there.
                            BaseKit.performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The store callback can fire after this view has been torn
                                    // down. The view is touched only if it is still alive, so a
                                    // late answer for a discarded page is dropped. The same guard
                                    // wraps every asynchronous update in this method.
                                    if (!imageView.destroyed()) {
                                        // The view is bound to its identifier and rendered in the
                                        // same main-thread pass, and only after the query has
                                        // answered. Until then it keeps whatever its markup gave
                                        // it.
                                        setExpiredViewForProductIdentifier(imageView, productIdentifier);
                                        updateExpiredViewForProduct(imageView, product);
                                    }
                                }
                            });
                        }
                    });
                    // A product identifier takes precedence. When "product" is set, "membership"
                    // is never read, even if it is also present.
                    return imageView;
                }
                final String membershipIdentifier = imageView.valueForProperty("membership", null);
                if (membershipIdentifier != null) {
                    getMainStore().queryMembershipForIdentifier(membershipIdentifier, new RunBlock() {
                        @Override
                        public void run(Object param) {
                            final StoreMembership membership = (StoreMembership) param;
                            BaseKit.performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!imageView.destroyed()) {
                                        setExpiredViewForMembershipIdentifier(imageView, membershipIdentifier);
                                        // While membership inquiry is in progress, the view is
                                        // bound to the membership but not rendered. Only the
                                        // binding call runs; the render call is skipped.
                                        if (!getMainStore().isInquiringMemberships()) {
                                            updateExpiredViewForMembership(imageView, membership);
                                        }
                                    }
                                }
                            });
                        }
                    });
                }
            } else if (type.equals("reading-done")) {
                final String itemIdentifier = imageView.valueForProperty("item", null);
                if (itemIdentifier != null) {
                    getMainStore().queryItemForIdentifier(itemIdentifier, false, new RunBlock() {
                        @Override
                        public void run(Object param) {
                            final StoreItem item = (StoreItem) param;
                            BaseKit. performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The item is bound and rendered only after the query answers
                                    // and only while the view is alive.
                                    if (!imageView.destroyed()) {
                                        setReadingDoneViewForItemIdentifier(imageView, itemIdentifier);
                                        updateReadingDoneViewForItem(imageView, item);
                                    }
                                }
                            });
                        }
                    });
                }
            } else if (type.equals("notice")) {
                // When the markup gives no "catalog", the notice mark falls back to this view's
                // own catalog identifier.
                String catalogIdentifier = imageView.valueForProperty("catalog", mCatalog.getIdentifier());
                if (catalogIdentifier != null) {
                    StoreCatalog catalog = getMainStore().getCatalogForIdentifier(catalogIdentifier);
                    // The notice mark is resolved synchronously from the store's catalog list,
                    // with no query and no destroyed check.
                    setNoticeMarkForCatalogIdentifier(imageView, catalogIdentifier);
                    updateNoticeMarkForCatalog(imageView, catalog);
                }

            } else if (type.equals("profile")) {
                // The profile image is applied only if the cloud already has one. Nothing here
                // waits for it or sets it later.
                if (getMainCloud().getProfileImage() != null) {
                    imageView.setImage(getMainCloud().getProfileImage());
                }
            }
        } else if (res instanceof PapyrusPhotoView) {
            final PapyrusPhotoView photoView = (PapyrusPhotoView) res;
            // Here type and cover are read from the PapyrusObject, not from the created view. Each
            // other view kind reads them through its own valueForProperty.
            String type = object.valueForProperty("type");

            if (type.equals("cover")) {
                // The single-argument form is used here, where the other cover branches pass an
                // explicit null default.
                String cover = object.valueForProperty("cover");
                if (cover != null) {
                    updateCoverViewWithCoverIdentifier(photoView, cover);
                }
                // As with the image view, the default cover is set on the photo view whether or
                // not a cover identifier was present.
                setDefaultCoverView(photoView);

            } else if (type.equals("expired")) {
                final String productIdentifier = photoView.valueForProperty("product", null);
                if (productIdentifier != null) {
                    // "ignore-cache" defaults to false, so the product query uses the store's
                    // cache unless the markup asks otherwise.
                    boolean ignoreCache = photoView.boolValueForProperty("ignore-cache", false);
                    getMainStore().queryProductForIdentifier(productIdentifier, ignoreCache, new RunBlock() {
                        @Override
                        public void run(Object param) {
                            final StoreProduct product = (StoreProduct) param;
                            BaseKit.performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!photoView.destroyed()) {
                                        setExpiredViewForProductIdentifier(photoView, productIdentifier);
                                        updateExpiredViewForProduct(photoView, product);
                                    }
                                }
                            });
                        }
                    });
                    return photoView;
                }
                // As with the image view, "membership" is read only when no "product" is set.
                final String membershipIdentifier = photoView.valueForProperty("membership", null);
                // This membership path is reached only when "product" is absent, because the
                // product path returns above.
                if (membershipIdentifier != null) {
                    getMainStore().queryMembershipForIdentifier(membershipIdentifier, new RunBlock() {
                        @Override
                        public void run(Object param) {
                            final StoreMembership membership = (StoreMembership) param;
                            BaseKit.performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!photoView.destroyed()) {
                                        setExpiredViewForMembershipIdentifier(photoView, membershipIdentifier);
                                        if (!getMainStore().isInquiringMemberships()) {
                                            updateExpiredViewForMembership(photoView, membership);
                                        }
                                    }
                                }
                            });
                        }
                    });
                }
            } else if (type.equals("reading-done")) {
                final String itemIdentifier = photoView.valueForProperty("item", null);
                if (itemIdentifier != null) {
                    getMainStore().queryItemForIdentifier(itemIdentifier, false, new RunBlock() {
                        @Override
                        public void run(Object param) {
                            final StoreItem item = (StoreItem) param;
                            BaseKit. performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!photoView.destroyed()) {
                                        setReadingDoneViewForItemIdentifier(photoView, itemIdentifier);
                                        updateReadingDoneViewForItem(photoView, item);
                                    }
                                }
                            });
                        }
                    });
                }
            } else if (type.equals("profile")) {
                if (getMainCloud().getProfileImage() != null) {
                    photoView.setImage(getMainCloud().getProfileImage());
                }
            }
        } else if (res instanceof PapyrusButton) {
            final PapyrusButton button = (PapyrusButton) res;
            String type = button.valueForProperty("type");

            if (type.equals("cover")) {
                String cover = button.valueForProperty("cover", null);
                if (cover != null) {
                    updateCoverViewWithCoverIdentifier(button, cover);
                }
                // The button gets the same handling: an optional specific cover, then the default
                // cover in every case.
                setDefaultCoverView(button);

            } else if (type.equals("purchase")) {
                final String productIdentifier = button.valueForProperty("product", null);
                if (productIdentifier != null) {
                    // "product", "pricing-product" and "reward-product" are queried together in
                    // one list query. The callback ignores its argument and looks the main product
                    // up in the store by identifier. What it gets is whatever the list query left
                    // there.
                    ArrayList<String> productIdentifiers = button.valuesForProperties(NSArray.getArrayWithObjects(new String[] { "product", "pricing-product", "reward-product" }));
                    boolean ignoreCache = button.boolValueForProperty("ignore-cache", false);
                    getMainStore().queryProductListForIdentifiers(productIdentifiers, ignoreCache, new RunBlock() {
                        @Override
                        public void run(Object param) {
                            BaseKit.performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!button.destroyed()) {
                                        setPurchaseButtonForProductIdentifier(button, productIdentifier);
                                        // The product is read from the store here, not from the
                                        // callback parameter. That is why the list query must
                                        // complete before this render.
                                        updatePurchaseButtonForProduct(button, getMainStore().getProductForIdentifier(productIdentifier));
                                    }
                                }
                            });
                        }
                    });
                    // If no label is specified, show the activity indicator.
                    if (button.valueForProperty("label", null) == null) {
                        button.startActivityIndicator();
                    }
                }

            } else if (type.equals("preview")) {
                final String productIdentifier = button.valueForProperty("product", null);
                if (productIdentifier != null) {
                    boolean ignoreCache = button.boolValueForProperty("ignore-cache", false);
                    getMainStore().queryProductForIdentifier(productIdentifier, ignoreCache, new RunBlock() {
                        @Override
                        public void run(Object param) {
                            final StoreProduct product = (StoreProduct) param;
                            BaseKit.performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!button.destroyed()) {
                                        setPreviewButtonForProductIdentifier(button, productIdentifier);
                                        updatePreviewButtonForProduct(button, product);
                                    }
                                }
                            });
                        }
                    });
                }

            } else if (type.equals("open")) {
                final String itemIdentifier = button.valueForProperty("item", null);
                if (itemIdentifier != null) {
                    getMainStore().queryItemForIdentifier(itemIdentifier, false, new RunBlock() {
                        @Override
                        public void run(Object param) {
                            final StoreItem item = (StoreItem) param;
                            BaseKit. performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!button.destroyed()) {
                                        setOpenButtonForItemIdentifier(button, itemIdentifier);
                                        updateOpenButtonForItem(button, item);
                                    }
                                }
                            });
                        }
                    });
                }

            } else if (type.equals("update")) {
                final String itemIdentifier = button.valueForProperty("item", null);
                if (itemIdentifier != null) {
                    // This is the only item query in this method that passes true as the second
                    // argument. Every other item lookup passes false.
                    getMainStore().queryItemForIdentifier(itemIdentifier, true, new RunBlock() {
                        @Override
                        public void run(Object param) {
                            final StoreItem item = (StoreItem) param;
                            BaseKit. performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!button.destroyed()) {
                                        setUpdateButtonForItemIdentifier(button, itemIdentifier);
                                        updateUpdateButtonForItem(button, item);
                                    }
                                }
                            });
                        }
                    });
                }

            } else if (type.equals("download")) {
                final String itemIdentifier = button.valueForProperty("item", null);
                if (itemIdentifier != null) {
                    // A download button tied to an item is bound only after the item query
                    // answers.
                    getMainStore().queryItemForIdentifier(itemIdentifier, false, new RunBlock() {
                        @Override
                        public void run(Object param) {
                            final StoreItem item = (StoreItem) param;
                            BaseKit. performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!button.destroyed()) {
                                        setDownloadButtonForItemIdentifier(button, itemIdentifier);
                                        updateDownloadButtonForItem(button, item);
                                    }
                                }
                            });
                        }
                    });
                } else {
                    // With no "item", a download button falls back to a local file. The file is
                    // resolved against this view's base path and mCatalog, and bound and rendered
                    // synchronously.
                    String filename = button.valueForProperty("filename", null);
                    if (filename != null) {
                        String basePath = getBasePathForObjectView(button);
                        // The lookup uses mCatalog, so the same filename can map to different
                        // files in different catalogs.
                        StoreFile file = getFileStorage().getFileForFilename(filename, basePath, mCatalog);
                        setDownloadButtonForFilename(button, filename, basePath);
                        updateDownloadButtonForFile(button, file);
                    }
                }
            } else if (type.equals("reading-progress")) {
                final String itemIdentifier = button.valueForProperty("item", null);
                if (itemIdentifier != null) {
                    getMainStore().queryItemForIdentifier(itemIdentifier, false, new RunBlock() {
                        @Override
                        public void run(Object param) {
                            final StoreItem item = (StoreItem) param;
                            BaseKit. performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!button.destroyed()) {
                                        setReadingProgressButtonForItemIdentifier(button, itemIdentifier);
                                        // Reading progress is rendered from the item returned by
                                        // the query.
                                        updateReadingProgressButtonForItem(button, item);
                                    }
                                }
                            });
                        }
                    });
                }

            } else if (type.equals("reading-done")) {
                final String itemIdentifier = button.valueForProperty("item", null);
                if (itemIdentifier != null) {
                    getMainStore().queryItemForIdentifier(itemIdentifier, false, new RunBlock() {
                        @Override
                        public void run(Object param) {
                            final StoreItem item = (StoreItem) param;
                            BaseKit. performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!button.destroyed()) {
                                        setReadingDoneButtonForItemIdentifier(button, itemIdentifier);
                                        // The reading-done button uses the button-specific
                                        // setters, unlike the image, photo and label cases, which
                                        // share the view setters.
                                        updateReadingDoneButtonForItem(button, item);
                                    }
                                }
                            });
                        }
                    });
                }
            } else if (type.equals("points")) {
                final String pointsIdentifier = button.valueForProperty("points", null);
                if (pointsIdentifier != null) {
                    boolean ignoreCache = button.boolValueForProperty("ignore-cache", false);
                    getMainStore().queryPointsForIdentifier(pointsIdentifier, new RunBlock() {
                        @Override
                        public void run(Object param) {
                            final StorePoints points = (StorePoints) param;
                            // Inquiry runs first when the store has no points info for this points
                            // object, or when "ignore-cache" is set. Otherwise the cached info is
                            // rendered directly. Both paths render with the same points object
                            // from the query.
                            if (getMainStore().getPointsInfoForPoints(points) == null || ignoreCache) {
                                getMainStore().inquirePointsForIdentifier(pointsIdentifier, new RunBlock() {
                                    @Override
                                    public void run(Object param) {
                                        BaseKit.performBlockOnMainThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (!button.destroyed()) {
                                                    setPointsButtonForPointsIdentifier(button, pointsIdentifier);
                                                    updatePointsButtonForPoints(button, points);
                                                }
                                            }
                                        });
                                    }
                                });
                                // This return keeps the cached-info path below from also running.
                                // Without it, the button would be bound and rendered twice, once
                                // before inquiry finishes.
                                return;
                            }
                            BaseKit.performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!button.destroyed()) {
                                        setPointsButtonForPointsIdentifier(button, pointsIdentifier);
                                        updatePointsButtonForPoints(button, points);
                                    }
                                }
                            });
                        }
                    });
                }

            } else if (type.equals("subscribe")) {
                final String membershipIdentifier = button.valueForProperty("membership", null);
                if (membershipIdentifier != null) {
                    getMainStore().queryMembershipForIdentifier(membershipIdentifier, new RunBlock() {
                        @Override
                        public void run(Object param) {
                            final StoreMembership membership = (StoreMembership) param;
                            // The product list is queried only after the membership query has
                            // answered, so the two requests are chained, not parallel. The
                            // products are "product" and "pricing-product"; there is no reward
                            // product here.
                            ArrayList<String> productIdentifiers = button.valuesForProperties(NSArray.getArrayWithObjects(new String[] { "product", "pricing-product" }));
                            boolean ignoreCache = button.boolValueForProperty("ignore-cache", false);
                            getMainStore().queryProductListForIdentifiers(productIdentifiers, ignoreCache, new RunBlock() {
                                @Override
                                public void run(Object param) {
                                    BaseKit.performBlockOnMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (!button.destroyed()) {
                                                setSubscribeButtonForMembershipIdentifier(button, membershipIdentifier);
                                                // The button is rendered from the membership only
                                                // when no membership inquiry is running. The binding
                                                // is always recorded.
                                                if (!getMainStore().isInquiringMemberships()) {
                                                    updateSubscribeButtonForMembership(button, membership);
                                                }
                                            }
                                        }
                                    });
                                }
                            });
                        }
                    });
                    // If no label is specified, show the activity indicator.
                    if (button.valueForProperty("label", null) == null) {
                        // As with the purchase button, a labelled subscribe button shows its label
                        // and no indicator while the chained queries run.
                        button.startActivityIndicator();
                    }
                }
            } else if (type.equals("wishlist")) {
                final String itemIdentifier = button.valueForProperty("item", null);
                if (itemIdentifier != null) {
                    getMainStore().queryItemForIdentifier(itemIdentifier, false, new RunBlock() {
                        @Override
                        public void run(Object param) {
                            final StoreItem item = (StoreItem) param;
                            BaseKit.performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!button.destroyed()) {
                                        setWishlistButtonForItemIdentifier(button, itemIdentifier);
                                        // The wishlist state is rendered from the queried item
                                        // once it arrives.
                                        updateWishlistButtonForItem(button, item);
                                    }
                                }
                            });
                        }
                    });
                }
            } else if (type.equals("play") || type.equals("pause")) {
                String filename = button.valueForProperty("filename", null);
                if (filename != null) {
                    PapyrusResourceLoader resourceLoader = getResourceLoader();
                    // Media defaults to "audio". A value that is neither "audio" nor "video"
                    // leaves the button without a media URL.
                    String media = button.valueForProperty("media", "audio");
                    if (media.equals("audio")) {
                        // Bundled audio is looked up under "Audios" first. If it is not there, the
                        // name is looked up under "Records" and its extension is forced to m4a.
                        // For example, a result of "Records/intro.wav" becomes "Records/intro",
                        // then "Records/intro.m4a".
                        String resourcePath = resourceLoader.getResourcePathWithName(filename, "Audios");
                        if (resourcePath == null) {
                            resourcePath = resourceLoader.getResourcePathWithName(filename, "Records");
                            resourcePath = NSString.getStringByDeletingPathExtension(resourcePath);
                            resourcePath = NSString.getStringByAppendingPathExtension(resourcePath, "m4a");
                        }
                        Uri mediaURL = resourceLoader.getFileURLWithPath(resourcePath);
                        setMediaButtonForURL(button, mediaURL);
                    } else if (media.equals("video")) {
                        // Video follows the audio lookup under "Videos", with the recorded
                        // fallback forced to mp4. For example, "Records/clip.mov" becomes
                        // "Records/clip.mp4".
                        String resourcePath = resourceLoader.getResourcePathWithName(filename, "Videos");
                        if (resourcePath == null) {
                            resourcePath = resourceLoader.getResourcePathWithName(filename, "Records");
                            resourcePath = NSString.getStringByDeletingPathExtension(resourcePath);
                            resourcePath = NSString.getStringByAppendingPathExtension(resourcePath, "mp4");
                        }
                        Uri mediaURL = resourceLoader.getFileURLWithPath(resourcePath);
                        setMediaButtonForURL(button, mediaURL);
                    }
                } else {
                    // With no "filename", the button plays from "url". If that is absent too, the
                    // button is left unbound.
                    Uri url = button.URLForProperty("url");
                    if (url != null) {
                        setMediaButtonForURL(button, url);
                    }
                }

            } else if (type.equals("record")) {
                String filename = button.valueForProperty("filename", null);
                if (filename != null) {
                    PapyrusResourceLoader resourceLoader = getResourceLoader();
                    String media = button.valueForProperty("media", "audio");
                    if (media.equals("audio")) {
                        // Recording targets the data path under "Records", not a bundled resource,
                        // and skips the "Audios" lookup. The extension is forced to m4a, so "memo"
                        // and "memo.caf" both end up as "memo.m4a".
                        String resourcePath = resourceLoader.getDataPathWithName(filename, "Records");
                        resourcePath = NSString.getStringByDeletingPathExtension(resourcePath);
                        resourcePath = NSString.getStringByAppendingPathExtension(resourcePath, "m4a");
                        Uri mediaURL = resourceLoader.getFileURLWithPath(resourcePath);
                        setMediaButtonForURL(button, mediaURL);
                    } else if (media.equals("video")) {
                        // A video recording uses the same data path with the extension forced to
                        // mp4.
                        String resourcePath = resourceLoader.getDataPathWithName(filename, "Records");
                        resourcePath = NSString.getStringByDeletingPathExtension(resourcePath);
                        resourcePath = NSString.getStringByAppendingPathExtension(resourcePath, "mp4");
                        Uri mediaURL = resourceLoader.getFileURLWithPath(resourcePath);
                        setMediaButtonForURL(button, mediaURL);
                    }
                } else {
                    // The record button falls back to "url" the same way when "filename" is
                    // absent.
                    Uri url = button.URLForProperty("url");
                    if (url != null) {
                        setMediaButtonForURL(button, url);
                    }
                }

            } else if (type.equals("work")) {
                button.valueForProperty("subview", null);

            } else if (type.equals("bgm")) {
                // The selected state reflects BGM playback only at creation time. The button is
                // kept in mActionButtons so it can be updated later.
                button.setSelected(isPlayingBGM());
                // Only "bgm" buttons are added to mActionButtons in this method.
                mActionButtons.add(button);

            } else if (type.equals("profile")) {
                if (getMainCloud().getProfileImage() != null) {
                    button.setImage(getMainCloud().getProfileImage());
                }
            }
        } else if (res instanceof PapyrusLabel) {
            final PapyrusLabel label = (PapyrusLabel) res;
            String type = label.valueForProperty("type");

            if (type.equals("price")) {
                final String productIdentifier = label.valueForProperty("product", null);
                if (productIdentifier != null) {
                    // The price label queries "product" and "pricing-product" together and reads
                    // the main product from the store afterward. The callback argument is not
                    // used.
                    ArrayList<String> productIdentifiers = label.valuesForProperties(NSArray.getArrayWithObjects(new String[] { "product", "pricing-product" }));
                    boolean ignoreCache = label.boolValueForProperty("ignore-cache", false);
                    getMainStore().queryProductListForIdentifiers(productIdentifiers, ignoreCache, new RunBlock() {
                        @Override
                        public void run(Object param) {
                            BaseKit.performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!label.destroyed()) {
                                        setPriceLabelForProductIdentifier(label, productIdentifier);
                                        updatePriceLabelForProduct(label, getMainStore().getProductForIdentifier(productIdentifier));
                                    }
                                }
                            });
                        }
                    });
                    // If no text is specified, show the activity indicator.
                    if (label.valueForProperty("text", null) == null) {
                        // The indicator runs only when the markup gives no "text". Labelled views
                        // show their own text while waiting.
                        label.startActivityIndicator();
                    }
                }

            } else if (type.equals("download")) {
                final String itemIdentifier = label.valueForProperty("item", null);
                if (itemIdentifier != null) {
                    getMainStore().queryItemForIdentifier(itemIdentifier, false, new RunBlock() {
                        @Override
                        public void run(Object param) {
                            final StoreItem item = (StoreItem) param;
                            BaseKit. performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!label.destroyed()) {
                                        setDownloadLabelForItemIdentifier(label, itemIdentifier);
                                        updateDownloadLabelForItem(label, item);
                                    }
                                }
                            });
                        }
                    });
                } else {
                    // The label follows the same item-or-file rule as the download button. The
                    // file path is resolved synchronously.
                    String filename = label.valueForProperty("filename", null);
                    if (filename != null) {
                        String basePath = getBasePathForObjectView(label);
                        StoreFile file = getFileStorage().getFileForFilename(filename, basePath, mCatalog);
                        setDownloadLabelForFilename(label, filename, basePath);
                        updateDownloadingLabelForFile(label, file);
                    }
                }

            } else if (type.equals("reading-progress")) {
                final String itemIdentifier = label.valueForProperty("item", null);
                if (itemIdentifier != null) {
                    getMainStore().queryItemForIdentifier(itemIdentifier, false, new RunBlock() {
                        @Override
                        public void run(Object param) {
                            final StoreItem item = (StoreItem) param;
                            BaseKit. performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!label.destroyed()) {
                                        setReadingProgressLabelForItemIdentifier(label, itemIdentifier);
                                        updateReadingProgressLabelForItem(label, item);
                                    }
                                }
                            });
                        }
                    });
                }

            } else if (type.equals("reading-done")) {
                final String itemIdentifier = label.valueForProperty("item", null);
                if (itemIdentifier != null) {
                    getMainStore().queryItemForIdentifier(itemIdentifier, false, new RunBlock() {
                        @Override
                        public void run(Object param) {
                            final StoreItem item = (StoreItem) param;
                            BaseKit. performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!label.destroyed()) {
                                        // The label reuses the shared reading-done view setters,
                                        // not the button-specific ones.
                                        setReadingDoneViewForItemIdentifier(label, itemIdentifier);
                                        updateReadingDoneViewForItem(label, item);
                                    }
                                }
                            });
                        }
                    });
                }

            } else if (type.equals("purchased-date")) {
                final String productIdentifier = label.valueForProperty("product", null);
                if (productIdentifier != null) {
                    boolean ignoreCache = label.boolValueForProperty("ignore-cache", false);
                    getMainStore().queryProductForIdentifier(productIdentifier, ignoreCache, new RunBlock() {
                        @Override
                        public void run(Object param) {
                            final StoreProduct product = (StoreProduct) param;
                            BaseKit.performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!label.destroyed()) {
                                        // The purchase date is bound and rendered from the single
                                        // queried product.
                                        setPurchaseDateLabelForProductIdentifier(label, productIdentifier);
                                        updatePurchaseDateLabelForProduct(label, product);
                                    }
                                }
                            });
                        }
                    });
                }
            } else if (type.equals("subscribe-date")) {
                final String membershipIdentifier = label.valueForProperty("membership", null);
                // The subscribe date is bound whenever the view is alive and rendered only outside
                // a membership inquiry.
                if (membershipIdentifier != null) {
                    getMainStore().queryMembershipForIdentifier(membershipIdentifier, new RunBlock() {
                        @Override
                        public void run(Object param) {
                            final StoreMembership membership = (StoreMembership) param;
                            BaseKit.performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!label.destroyed()) {
                                        setSubscribeDateLabelForMembershipIdentifier(label, membershipIdentifier);
                                        if (!getMainStore().isInquiringMemberships()) {
                                            updateSubscribeDateLabelForMembership(label, membership);
                                        }
                                    }
                                }
                            });
                        }
                    });
                }
            } else if (type.equals("expired-date")) {
                final String productIdentifier = label.valueForProperty("product", null);
                if (productIdentifier != null) {
                    boolean ignoreCache = label.boolValueForProperty("ignore-cache", false);
                    getMainStore().queryProductForIdentifier(productIdentifier, ignoreCache, new RunBlock() {
                        @Override
                        public void run(Object param) {
                            final StoreProduct product = (StoreProduct) param;
                            BaseKit.performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!label.destroyed()) {
                                        setExpiredDateLabelForProductIdentifier(label, productIdentifier);
                                        updateExpiredDateLabelForProduct(label, product);
                                    }
                                }
                            });
                        }
                    });
                    // The product takes precedence for the expiry date. When "product" is set,
                    // membership is never consulted.
                    return label;
                }
                final String membershipIdentifier = label.valueForProperty("membership", null);
                if (membershipIdentifier != null) {
                    getMainStore().queryMembershipForIdentifier(membershipIdentifier, new RunBlock() {
                        @Override
                        public void run(Object param) {
                            final StoreMembership membership = (StoreMembership) param;
                            BaseKit.performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!label.destroyed()) {
                                        setExpiredDateLabelForMembershipIdentifier(label, membershipIdentifier);
                                        // The expiry date is not rendered from the membership
                                        // while membership inquiry is running. The binding is
                                        // still recorded.
                                        if (!getMainStore().isInquiringMemberships()) {
                                            updateExpiredDateLabelForMembership(label, membership);
                                        }
                                    }
                                }
                            });
                        }
                    });
                }

            } else if (type.equals("expiry")) {
                final String productIdentifier = label.valueForProperty("product", null);
                if (productIdentifier != null) {
                    boolean ignoreCache = label.boolValueForProperty("ignore-cache", false);
                    getMainStore().queryProductForIdentifier(productIdentifier, ignoreCache, new RunBlock() {
                        @Override
                        public void run(Object param) {
                            final StoreProduct product = (StoreProduct) param;
                            BaseKit.performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!label.destroyed()) {
                                        // The expiry label renders from the product, with the
                                        // usual destroyed check.
                                        setExpiryLabelForProductIdentifier(label, productIdentifier);
                                        updateExpiryLabelForProduct(label, product);
                                    }
                                }
                            });
                        }
                    });
                    // The expiry label uses the same product-first precedence. "membership" is
                    // read only when "product" is absent.
                    return label;
                }
                final String membershipIdentifier = label.valueForProperty("membership", null);
                if (membershipIdentifier != null) {
                    getMainStore().queryMembershipForIdentifier(membershipIdentifier, new RunBlock() {
                        @Override
                        public void run(Object param) {
                            final StoreMembership membership = (StoreMembership) param;
                            BaseKit.performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!label.destroyed()) {
                                        setExpiryLabelForMembershipIdentifier(label, membershipIdentifier);
                                        if (!getMainStore().isInquiringMemberships()) {
                                            updateExpiryLabelForMembership(label, membership);
                                        }
                                    }
                                }
                            });
                        }
                    });
                }
            } else if (type.equals("membership-number")) {
                final String membershipIdentifier = label.valueForProperty("membership", null);
                if (membershipIdentifier != null) {
                    getMainStore().queryMembershipForIdentifier(membershipIdentifier, new RunBlock() {
                        @Override
                        public void run(Object param) {
                            final StoreMembership membership = (StoreMembership) param;
                            BaseKit.performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!label.destroyed()) {
                                        setMembershipNumberLabelForMembershipIdentifier(label, membershipIdentifier);
                                        // The membership number is rendered only outside a
                                        // membership inquiry. Otherwise only the binding is
                                        // recorded.
                                        if (!getMainStore().isInquiringMemberships()) {
                                            updateMembershipNumberLabelForMembership(label, membership);
                                        }
                                    }
                                }
                            });
                        }
                    });
                }
            } else if (type.equals("points")) {
                final String pointsIdentifier = label.valueForProperty("points", null);
                if (pointsIdentifier != null) {
                    boolean ignoreCache = label.boolValueForProperty("ignore-cache", false);
                    getMainStore().queryPointsForIdentifier(pointsIdentifier, new RunBlock() {
                        @Override
                        public void run(Object param) {
                            final StorePoints points = (StorePoints) param;
                            // This follows the same rule as the points button. It inquires when
                            // there is no cached points info or when "ignore-cache" is set, and
                            // otherwise renders at once.
                            if (getMainStore().getPointsInfoForPoints(points) == null || ignoreCache) {
                                getMainStore().inquirePointsForIdentifier(pointsIdentifier, new RunBlock() {
                                    @Override
                                    public void run(Object param) {
                                        BaseKit.performBlockOnMainThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (!label.destroyed()) {
                                                    setPointsLabelForPointsIdentifier(label, pointsIdentifier);
                                                    updatePointsLabelForPoints(label, points);
                                                }
                                            }
                                        });
                                    }
                                });
                                // This prevents a second, immediate render while the inquiry is
                                // still outstanding.
                                return;
                            }
                            BaseKit.performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!label.destroyed()) {
                                        setPointsLabelForPointsIdentifier(label, pointsIdentifier);
                                        updatePointsLabelForPoints(label, points);
                                    }
                                }
                            });
                        }
                    });
                    // If no text is specified, show the activity indicator.
                    if (label.valueForProperty("text", null) == null) {
                        // A points label without "text" shows an indicator until one of the two
                        // render paths runs.
                        label.startActivityIndicator();
                    }
                    // "points" takes precedence over "product" for a points label. The product
                    // path below runs only when "points" is absent.
                    return label;
                }
                final String productIdentifier = label.valueForProperty("product", null);
                if (productIdentifier != null) {
                    boolean ignoreCache = label.boolValueForProperty("ignore-cache", false);
                    getMainStore().queryProductForIdentifier(productIdentifier, ignoreCache, new RunBlock() {
                        @Override
                        public void run(Object param) {
                            final StoreProduct product = (StoreProduct) param;
                            BaseKit.performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!label.destroyed()) {
                                        setPointsLabelForProductIdentifier(label, productIdentifier);
                                        // The label is rendered from the product only when no
                                        // points inquiry is running. During an inquiry, only the
                                        // binding is recorded.
                                        if (!getMainStore().isInquiringPoints()) {
                                            updatePointsLabelForProduct(label, product);
                                        }
                                    }
                                }
                            });
                        }
                    });
                    // If no text is specified, show the activity indicator.
                    if (label.valueForProperty("text", null) == null) {
                        // A product-based points label without "text" also shows an indicator
                        // until the product answers.
                        label.startActivityIndicator();
                    }
                    // Mark that points need to be inquired.
                    mNeedsInquiringPoints = true;
                }
            } else if (type.equals("refill")) {
                final String pointsIdentifier = label.valueForProperty("points", null);
                if (pointsIdentifier != null) {
                    boolean ignoreCache = label.boolValueForProperty("ignore-cache", false);
                    getMainStore().queryPointsForIdentifier(pointsIdentifier, new RunBlock() {
                        @Override
                        public void run(Object param) {
                            final StorePoints points = (StorePoints) param;
                            // The refill label inquires under the same rule as the points views:
                            // no cached info, or "ignore-cache" set.
                            if (getMainStore().getPointsInfoForPoints(points) == null || ignoreCache) {
                                getMainStore().inquirePointsForIdentifier(pointsIdentifier, new RunBlock() {
                                    @Override
                                    public void run(Object param) {
                                        BaseKit.performBlockOnMainThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (!label.destroyed()) {
                                                    setRefillLabelForPointsIdentifier(label, pointsIdentifier);
                                                    updateRefillLabelForPoints(label, points);
                                                }
                                            }
                                        });
                                    }
                                });
                                // This return keeps the label from also taking the cached-info
                                // path while the inquiry is outstanding.
                                return;
                            }
                            BaseKit.performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!label.destroyed()) {
                                        setRefillLabelForPointsIdentifier(label, pointsIdentifier);
                                        updateRefillLabelForPoints(label, points);
                                    }
                                }
                            });
                        }
                    });
                    // If no text is specified, show the activity indicator.
                    if (label.valueForProperty("text", null) == null) {
                        // A refill label without "text" shows an indicator until the points
                        // render.
                        label.startActivityIndicator();
                    }
                }

            } else if (type.equals("play")) {
                // For a label, an explicit "url" wins, and "filename" is consulted only when "url"
                // is absent. The play and record buttons do the reverse: "filename" wins and "url"
                // is the fallback.
                Uri url = label.URLForProperty("url");
                if (url == null) {
                    PapyrusResourceLoader resourceLoader = getResourceLoader();
                    String filename = label.valueForProperty("filename", null);
                    if (filename != null) {
                        String media = label.valueForProperty("media", "audio");
                        // For labels, any media value other than "video" is treated as audio. The
                        // buttons and progress view instead act only on exactly "audio" or "video"
                        // and do nothing for other values.
                        if (!media.equals("video")) {
                            String resourcePath = resourceLoader.getResourcePathWithName(filename, "Audios");
                            if (resourcePath == null) {
                                resourcePath = resourceLoader.getResourcePathWithName(filename, "Records");
                                resourcePath = NSString.getStringByDeletingPathExtension(resourcePath);
                                resourcePath = NSString.getStringByAppendingPathExtension(resourcePath, "m4a");
                            }
                            url = resourceLoader.getFileURLWithPath(resourcePath);
                        } else {
                            String resourcePath = resourceLoader.getResourcePathWithName(filename, "Videos");
                            if (resourcePath == null) {
                                resourcePath = resourceLoader.getResourcePathWithName(filename, "Records");
                                resourcePath = NSString.getStringByDeletingPathExtension(resourcePath);
                                resourcePath = NSString.getStringByAppendingPathExtension(resourcePath, "mp4");
                            }
                            url = resourceLoader.getFileURLWithPath(resourcePath);
                        }
                    }
                }
                if (url != null) {
                    // A URL is bound only if one was found, either from "url" or from a resolved
                    // filename.
                    setMediaLabelForURL(label, url);
                }

            } else if (type.equals("record")) {
                Uri url = label.URLForProperty("url");
                if (url == null) {
                    PapyrusResourceLoader resourceLoader = getResourceLoader();
                    String filename = label.valueForProperty("filename", null);
                    if (filename != null) {
                        String media = label.valueForProperty("media", "audio");
                        if (!media.equals("video")) {
                            String resourcePath = resourceLoader.getDataPathWithName(filename, "Records");
                            resourcePath = NSString.getStringByDeletingPathExtension(resourcePath);
                            resourcePath = NSString.getStringByAppendingPathExtension(resourcePath, "m4a");
                            url = resourceLoader.getFileURLWithPath(resourcePath);
                        } else {
                            String resourcePath = resourceLoader.getDataPathWithName(filename, "Records");
                            resourcePath = NSString.getStringByDeletingPathExtension(resourcePath);
                            resourcePath = NSString.getStringByAppendingPathExtension(resourcePath, "mp4");
                            url = resourceLoader.getFileURLWithPath(resourcePath);
                        }
                    }
                }
                if (url != null) {
                    // As with playback, a record label is bound only when a URL was found.
                    setMediaLabelForURL(label, url);
                }

            } else if (type.equals("info")) {
                // "subtype" is preferred, and "info-type" is read only when "subtype" is absent.
                // With neither, the label is left as created.
                String infoType = label.valueForProperty("subtype", null);
                if (infoType == null) {
                    infoType = label.valueForProperty("info-type", null);
                }
                if (infoType != null) {
                    // The label is bound to the info type and then rendered once, synchronously.
                    setInfoLabelForType(label, infoType);
                    updateInfoLabelForType(label, infoType);
                }

            } else if (type.equals("date")) {
                String date = label.valueForProperty("text", null);
                if (date != null) {
                    // Unless "source-format" is given, the text is parsed with the pattern
                    // "yyyy-MM-dd HH:mm:ss", using the optional source locale and time zone from
                    // the markup.
                    String sourceFormat = label.valueForProperty("source-format", "yyyy-MM-dd HH:mm:ss");
                    NSLocale sourceLocale = label.localeForProperty("source-locale");
                    Date sourceDate = getDateFromString(date, sourceFormat, sourceLocale, label.timeZoneForProperty("source-timezone"));
                    setDateLabelForDate(label, sourceDate);
                    updateDateLabel(label, new Date());
                } else {
                    // A date label without "text" is still bound with a null date and rendered
                    // against the current time.
                    setDateLabelForDate(label, null);
                    updateDateLabel(label, new Date());
                }

            } else if (type.equals("time")) {
                String timeSource = label.valueForProperty("source", null);
                if (timeSource != null) {
                    // The expiry time is computed from the source before the label is bound, then
                    // passed to the first render.
                    double expire = getExpireTimeForTimeSource(timeSource);
                    // The label is bound to its time source so it can be found by that source.
                    setTimeLabelForSource(label, timeSource);
                    updateTimeLabel(label, expire);
                }

            } else if (type.equals("number")) {
                String number = label.valueForProperty("text", null);
                // The default "%f" prints six decimals, so a text of "3.5" shows as "3.500000".
                // The format is applied only when "text" is present.
                String format = label.formatForProperty("format", "%f");
                if (number != null) {
                    // NSString.floatValue converts "text" before formatting, so the format must
                    // accept a floating-point argument.
                    label.setText(String.format(format, NSString.floatValue(number)));
                }

            } else if (type.equals("percent")) {
                String number = label.valueForProperty("text", null);
                if (number != null) {
                    // When "min-fraction-digits" is absent, Integer.MAX_VALUE - 1 is passed
                    // unchanged to the formatter.
                    final int minFractionDigits = label.intValueForProperty("min-fraction-digits", Integer.MAX_VALUE - 1);
                    // "#_" marks where the formatted number goes, and every occurrence is
                    // replaced. The default "#_" yields the number alone. A format of "#_ off"
                    // yields the formatted percent followed by " off".
                    String format = label.formatForProperty("format", "#_");
                    label.setText(format.replace("#_", getPercentStringFromNumber(NSString.floatValue(number), minFractionDigits)));
                }

            } else if (type.equals("decimal")) {
                String number = label.valueForProperty("text", null);
                if (number != null) {
                    // The decimal label uses the same default for "min-fraction-digits" as the
                    // percent label.
                    final int minFractionDigits = label.intValueForProperty("min-fraction-digits", Integer.MAX_VALUE - 1);
                    String format = label.formatForProperty("format", "#_");
                    // The placeholder rule matches the percent label: each "#_" in the format
                    // becomes the formatted decimal.
                    label.setText(format.replace("#_", getDecimalFromNumber(NSString.floatValue(number), minFractionDigits)));
                }

            } else if (type.equals("currency")) {
                String number = label.valueForProperty("text", null);
                if (number != null) {
                    // The currency is formatted with the locale from "locale", together with the
                    // fraction-digit setting and the "#_" placeholder.
                    NSLocale numberLocale = label.localeForProperty("locale");
                    final int minFractionDigits = label.intValueForProperty("min-fraction-digits", Integer.MAX_VALUE - 1);
                    String format = label.formatForProperty("format", "#_");
                    label.setText(format.replace("#_", getCurrencyStringFromNumber(NSString.floatValue(number), numberLocale, minFractionDigits)));
                }
            }
        } else if (res instanceof PapyrusCheckBox) {
            PapyrusCheckBox checkBox = (PapyrusCheckBox) res;
            String type = checkBox.valueForProperty("type");

            // Checkbox state is read from mCatalog synchronously. No store query is made.
            if (type.equals("categorize")) {
                final String displayUnitIdentifier = checkBox.valueForProperty("display-unit", null);
                ArrayList<String> categoryIdentifiers = checkBox.valuesForProperty("categories-to-add");
                // Both "display-unit" and "categories-to-add" are required. If either is missing,
                // the checkbox keeps its state from the markup.
                if (displayUnitIdentifier != null && categoryIdentifiers != null) {
                    // The box is selected when the catalog already has these categories for the
                    // display unit.
                    boolean selected = mCatalog.hasCategoriesForIdentifier(categoryIdentifiers, displayUnitIdentifier);
                    checkBox.setSelected(selected);
                }

            } else if (type.equals("display-unit")) {
                String displayUnitIdentifier = checkBox.valueForProperty("display-unit", null);
                if (displayUnitIdentifier != null) {
                    // The box is selected when the catalog already has this display unit. Without
                    // "display-unit", the state is left untouched.
                    boolean selected = mCatalog.hasDisplayUnitForIdentifier(displayUnitIdentifier);
                    checkBox.setSelected(selected);
                }
            }
        } else if (res instanceof PapyrusProgressView) {
            // A progress view is set up only for "play". Other types leave it as created.
            PapyrusProgressView progressView = (PapyrusProgressView) res;
            String type = progressView.valueForProperty("type");

            if (type.equals("play")) {
                String filename = progressView.valueForProperty("filename", null);
                if (filename != null) {
                    // Media defaults to "audio". A value that is neither "audio" nor "video" binds
                    // no URL.
                    PapyrusResourceLoader resourceLoader = getResourceLoader();
                    String media = progressView.valueForProperty("media", "audio");
                    if (media.equals("audio")) {
                        String resourcePath = resourceLoader.getResourcePathWithName(filename, "Audios");
                        if (resourcePath == null) {
                            // The progress view's fallback uses getDataPathWithName under
                            // "Records". The play button's fallback uses getResourcePathWithName.
                            resourcePath = resourceLoader.getDataPathWithName(filename, "Records");
                            resourcePath = NSString.getStringByDeletingPathExtension(resourcePath);
                            resourcePath = NSString.getStringByAppendingPathExtension(resourcePath, "m4a");
                        }
                        Uri url = Uri.parse(String.format("file://%s", resourcePath));
                        setMediaProgressViewForURL(progressView, url);
                    } else if (media.equals("video")) {
                        String resourcePath = resourceLoader.getResourcePathWithName(filename, "Videos");
                        if (resourcePath == null) {
                            resourcePath = resourceLoader.getDataPathWithName(filename, "Records");
                            resourcePath = NSString.getStringByDeletingPathExtension(resourcePath);
                            resourcePath = NSString.getStringByAppendingPathExtension(resourcePath, "mp4");
                        }
                        Uri url = Uri.parse(String.format("file://%s", resourcePath));
                        setMediaProgressViewForURL(progressView, url);
                    }
                } else {
                    // "url" is read only when "filename" is absent. When "filename" is set, "url"
                    // is ignored.
                    Uri url = progressView.URLForProperty("url");
                    if (url != null) {
                        setMediaProgressViewForURL(progressView, url);
                    }
                }

            } else if (type.equals("record")) {

            } else if (type.equals("time")) {

            }
        }
        // If no source produced a view, res is null and every instanceof test fails, so null is
        // returned with nothing tracked or set up. Several branches above return early with their
        // own variable; that is the same object as res.
        return res;
    }
}
