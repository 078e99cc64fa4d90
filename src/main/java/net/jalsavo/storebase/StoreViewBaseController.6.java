package net.jalsavo.storebase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusActionDispatcher;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusResourceLoader;
import net.jalsavo.papyrus.R;
import net.jalsavo.papyrus.basekit.BKAssetManager;
import net.jalsavo.papyrus.basekit.BKAudioPlayer;
import net.jalsavo.papyrus.basekit.BKAudioRecorder;
import net.jalsavo.papyrus.basekit.BKBottomSheetDialog;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.UIImagePickerController;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreFileStorage;

/**
 * Controller shared by store screens. It maps action params such as "collection", "showcase",
 * "panes", "banner" and "display-unit" onto catalog operations, form submission and audio control.
 */
public class StoreViewBaseController extends SubViewController implements
        MainStore.StoreObserver,
        MainCloud.CloudObserver,
        MyBooksStorage.Delegate,
        StoreFileStorage.Delegate,
        StoreBaseView.Delegate,
        BKBottomSheetDialog.Delegate,
        BKAudioPlayer.Delegate,
        BKAudioRecorder.Delegate,
        StoreViewBaseControllerExport,
        UIImagePickerController.Delegate {
    /**
     * Catalog whose base path is used when looking up audio and video files that are not among the
     * records.
     */
    protected StoreCatalog mCatalog;

    /**
     * Set when a cloud save or URL submission starts. Each set is paired with a freeze of the
     * screen.
     */
    protected boolean mSubmittingToCloud;
    protected boolean mSubmittingToURL;
    protected PapyrusActionParams mParamsForSubmitting;

    protected BKAudioPlayer mAudioPlayer;
    protected BKAudioRecorder mAudioRecorder;

    /**
     * Falls back to the topmost content view when there is no dispatcher or its view has no
     * StoreBaseView ancestor.
     */
    protected StoreBaseView getHostViewForActionDispatcher(PapyrusActionDispatcher dispatcher) {
        StoreBaseView view = (dispatcher != null) ? StoreBaseView.getStoreViewForDescendant(dispatcher.getView()) : null;
        return (view == null) ? getTopmostContentView() : view;
    }

    /**
     * The first key present wins, in the order display-unit, collection, showcase, panes, banner.
     * "category" narrows the container but is ignored with "display-unit". With none of these
     * keys, the list is left as it was. The list is changed in place.
     */
    protected void addCategoriesForCatalogWithParams(ArrayList<String> inoutCategories, StoreCatalog catalog, PapyrusActionParams params) {
        String identifier = params.valueForProperty("display-unit");
        if(identifier != null) {
            catalog.addCategoriesForIdentifier(inoutCategories, identifier);
            return;
        }

        String collectionName = params.valueForProperty("collection");
        if(collectionName != null) {
            String category = params.valueForProperty("category");
            if(category != null) {
                catalog.addCategoriesInCollectionOfNameForCategory(inoutCategories, collectionName, category);
            } else {
                catalog.addCategoriesInCollectionOfName(inoutCategories, collectionName);
            }
            return;
        }

        String showcaseName = params.valueForProperty("showcase");
        if(showcaseName != null) {
            String category = params.valueForProperty("category");
            if(category != null) {
                catalog.addCategoriesInShowcaseOfNameForCategory(inoutCategories, showcaseName, category);
            } else {
                catalog.addCategoriesInShowcaseOfName(inoutCategories, showcaseName);
            }
            return;
        }

        String panesName = params.valueForProperty("panes");
        if(panesName != null) {
            String category = params.valueForProperty("category");
            if(category != null) {
                catalog.addCategoriesInPanesOfNameForCategory(inoutCategories, panesName, category);
            } else {
                catalog.addCategoriesInPanesOfName(inoutCategories, panesName);
            }
            return;
        }

        String bannerName = params.valueForProperty("banner");
        if(bannerName != null) {
            String category = params.valueForProperty("category");
            if(category != null) {
                catalog.addCategoriesInBannerOfNameForCategory(inoutCategories, bannerName, category);
            } else {
                catalog.addCategoriesInBannerOfName(inoutCategories, bannerName);
            }
        }
    }

    protected void removeCategoriesForCatalogWithParams(ArrayList<String> inoutCategories, StoreCatalog catalog, PapyrusActionParams params) {
        String identifier = params.valueForProperty("display-unit");
        if(identifier != null) {
            catalog.removeCategoriesForIdentifier(inoutCategories, identifier);
            return;
        }

        String collectionName = params.valueForProperty("collection");
        if(collectionName != null) {
            String category = params.valueForProperty("category");
            if(category != null) {
                catalog.removeCategoriesInCollectionOfNameForCategory(inoutCategories, collectionName, category);
            } else {
                catalog.removeCategoriesInCollectionOfName(inoutCategories, collectionName);
            }
            return;
        }

        String showcaseName = params.valueForProperty("showcase");
        if(showcaseName != null) {
            String category = params.valueForProperty("category");
            if(category != null) {
                catalog.removeCategoriesInShowcaseOfNameForCategory(inoutCategories, showcaseName, category);
            } else {
                catalog.removeCategoriesInShowcaseOfName(inoutCategories, showcaseName);
            }
            return;
        }

        String panesName = params.valueForProperty("panes");
        if(panesName != null) {
            String category = params.valueForProperty("category");
            if(category != null) {
                catalog.removeCategoriesInPanesOfNameForCategory(inoutCategories, panesName, category);
            } else {
                catalog.removeCategoriesInPanesOfName(inoutCategories, panesName);
            }
            return;
        }

        String bannerName = params.valueForProperty("banner");
        if(bannerName != null) {
            String category = params.valueForProperty("category");
            if(category != null) {
                catalog.removeCategoriesInBannerOfNameForCategory(inoutCategories, bannerName, category);
            } else {
                catalog.removeCategoriesInBannerOfName(inoutCategories, bannerName);
            }
        }
    }

    /**
     * Uses the same key precedence as adding and removing. Returns false when no key is present.
     */
    protected boolean hasCategoriesForCatalogWithParams(ArrayList<String> categories, StoreCatalog catalog, PapyrusActionParams params) {
        String identifier = params.valueForProperty("display-unit");
        if(identifier != null) {
            return catalog.hasCategoriesForIdentifier(categories, identifier);
        }

        String collectionName = params.valueForProperty("collection");
        if(collectionName != null) {
            String category = params.valueForProperty("category");
            if(category != null) {
                return catalog.hasCategoriesInCollectionOfNameForCategory(categories, collectionName, category);
            } else {
                return catalog.hasCategoriesInCollectionOfName(categories, collectionName);
            }
        }

        String showcaseName = params.valueForProperty("showcase");
        if(showcaseName != null) {
            String category = params.valueForProperty("category");
            if(category != null) {
                return catalog.hasCategoriesInShowcaseOfNameForCategory(categories, showcaseName, category);
            } else {
                return catalog.hasCategoriesInShowcaseOfName(categories, showcaseName);
            }
        }

        String panesName = params.valueForProperty("panes");
        if(panesName != null) {
            String category = params.valueForProperty("category");
            if(category != null) {
                return catalog.hasCategoriesInPanesOfNameForCategory(categories, panesName, category);
            } else {
                return catalog.hasCategoriesInPanesOfName(categories, panesName);
            }
        }

        String bannerName = params.valueForProperty("banner");
        if(bannerName != null) {
            String category = params.valueForProperty("category");
            if(category != null) {
                return catalog.hasCategoriesInBannerOfNameForCategory(categories, bannerName, category);
            } else {
                return catalog.hasCategoriesInBannerOfName(categories, bannerName);
            }
        }

        return false;
    }

    /**
     * Nothing happens, not even the freeze, unless "display-unit" is given. The identifier names
     * the cloud entry the data is saved under.
     */
    protected void submitFormDataToCloudWithParams(HashMap<String, Object> dataDict, PapyrusActionParams params) {
        String identifier = params.valueForProperty("display-unit");
        if(identifier != null) {
            freezeWithMessage(BKResources.getLocalizedString(R.string.info_registering, "등록 중..."));
            getMainCloud().saveUserDataForIdentifier(dataDict, identifier);
            mSubmittingToCloud = true;
        }
    }

    /**
     * "display-unit" only gates the request and is not sent along with it. Unlike the cloud path,
     * the params are kept in mParamsForSubmitting.
     */
    protected void submitFormDataToURLWithParams(HashMap<String, Object> dataDict, Uri toURL, PapyrusActionParams params) {
        String identifier = params.valueForProperty("display-unit");
        if(identifier != null) {
            freezeWithMessage(BKResources.getLocalizedString(R.string.info_registering, "등록 중..."));
            getMainStore().submitDataToURL(dataDict, toURL);
            mSubmittingToURL = true;
            mParamsForSubmitting = params;
        }
    }

    /**
     * Keys are tried in the order collection, showcase, panes, banner, subcatalog. Only the first
     * one present is used. With none of them, the catalog is left unchanged.
     */
    protected void submitFormDataForCatalogWithParams(HashMap<String, Object> dataDict, StoreCatalog catalog, PapyrusActionParams params) {
        String collectionName = params.valueForProperty("collection");
        if(collectionName != null) {
            // Without "display-unit", every submit to a collection uses the fixed identifier
            // "__COLLECTION__". The other container types do the same with their own placeholder.
            String identifier = params.valueForProperty("display-unit", "__COLLECTION__");
            HashMap<String, Object> displayData = getDataDictForFormData(dataDict, params);
            DisplayUnit displayUnit = new DisplayUnit(identifier, "collection", collectionName, displayData);
            catalog.setDisplayUnitInCollectionOfName(displayUnit, collectionName);
            // The unit is both placed in its container and cached, so lookups by identifier find
            // it too.
            catalog.cacheDisplayUnit(displayUnit);
            return;
        }

        String showcaseName = params.valueForProperty("showcase");
        if(showcaseName != null) {
            String identifier = params.valueForProperty("display-unit", "__SHOWCASE__");
            HashMap<String, Object> displayData = getDataDictForFormData(dataDict, params);
            DisplayUnit displayUnit = new DisplayUnit(identifier, "showcase", showcaseName, displayData);
            catalog.setDisplayUnitInShowcaseOfName(displayUnit, showcaseName);
            catalog.cacheDisplayUnit(displayUnit);
            return;
        }

        String panesName = params.valueForProperty("panes");
        if(panesName != null) {
            String identifier = params.valueForProperty("display-unit", "__PANES__");
            HashMap<String, Object> displayData = getDataDictForFormData(dataDict, params);
            DisplayUnit displayUnit = new DisplayUnit(identifier, "panes", panesName, displayData);
            catalog.setDisplayUnitInPanesOfName(displayUnit, panesName);
            catalog.cacheDisplayUnit(displayUnit);
            return;
        }

        String bannerName = params.valueForProperty("banner");
        if(bannerName != null) {
            String identifier = params.valueForProperty("display-unit", "__BANNER__");
            HashMap<String, Object> displayData = getDataDictForFormData(dataDict, params);
            DisplayUnit displayUnit = new DisplayUnit(identifier, "banner", bannerName, displayData);
            catalog.setDisplayUnitInBannerOfName(displayUnit, bannerName);
            catalog.cacheDisplayUnit(displayUnit);
            return;
        }

        String subcatalogName = params.valueForProperty("subcatalog");
        if(subcatalogName != null) {
            HashMap<String, Object> displayData = getDataDictForFormData(dataDict, params);
            // For a subcatalog, the subcatalog name is the identifier and "display-unit" is
            // ignored.
            DisplayUnit displayUnit = new DisplayUnit(subcatalogName, "subcatalog", "catalog", displayData);
            catalog.setDisplayUnitForSubcatalog(displayUnit, subcatalogName);
            catalog.cacheDisplayUnit(displayUnit);
        }
    }

    /**
     * Within a container, "category" takes precedence over "display-unit". With neither, every
     * unit in the named container is removed.
     */
    protected void removeDisplayUnitsForCatalogWithParams(StoreCatalog catalog, PapyrusActionParams params) {
        String collectionName = params.valueForProperty("collection");
        if(collectionName != null) {
            String category = params.valueForProperty("category");
            if(category != null) {
                catalog.removeDisplayUnitsInCollectionOfNameForCategory(collectionName, category);
            } else {
                String identifier = params.valueForProperty("display-unit");
                if(identifier != null) {
                    catalog.removeDisplayUnitForIdentifierInCollectionOfName(identifier, collectionName);
                } else {
                    catalog.removeDisplayUnitsInCollectionOfName(collectionName);
                }
            }
            return;
        }

        String showcaseName = params.valueForProperty("showcase");
        if(showcaseName != null) {
            String category = params.valueForProperty("category");
            if(category != null) {
                catalog.removeDisplayUnitsInShowcaseOfNameForCategory(showcaseName, category);
            } else {
                String identifier = params.valueForProperty("display-unit");
                if(identifier != null) {
                    catalog.removeDisplayUnitForIdentifierInShowcaseOfName(identifier, showcaseName);
                } else {
                    catalog.removeDisplayUnitsInShowcaseOfName(showcaseName);
                }
            }
            return;
        }

        String panesName = params.valueForProperty("panes");
        if(panesName != null) {
            String category = params.valueForProperty("category");
            if(category != null) {
                catalog.removeDisplayUnitsInPanesOfNameForCategory(panesName, category);
            } else {
                String identifier = params.valueForProperty("display-unit");
                if(identifier != null) {
                    catalog.removeDisplayUnitForIdentifierInPanesOfName(identifier, panesName);
                } else {
                    catalog.removeDisplayUnitsInPanesOfName(panesName);
                }
            }
            return;
        }

        String bannerName = params.valueForProperty("banner");
        if(bannerName != null) {
            String category = params.valueForProperty("category");
            if(category != null) {
                catalog.removeDisplayUnitsInBannerOfNameForCategory(bannerName, category);
            } else {
                String identifier = params.valueForProperty("display-unit");
                if(identifier != null) {
                    catalog.removeDisplayUnitForIdentifierInBannerOfName(identifier, bannerName);
                } else {
                    catalog.removeDisplayUnitsInBannerOfName(bannerName);
                }
            }
            return;
        }

        String subcatalogName = params.valueForProperty("subcatalog");
        if(subcatalogName != null) {
            catalog.removeDisplayUnitForSubcatalog(subcatalogName);
        }
    }

    /**
     * Only "display-unit" is consulted. Container keys such as "collection" have no effect here.
     */
    protected boolean hasDisplayUnitForCatalogWithParams(StoreCatalog catalog, PapyrusActionParams params) {
        String identifier = params.valueForProperty("display-unit");
        if(identifier != null) {
            return catalog.hasDisplayUnitForIdentifier(identifier);
        }
        return false;
    }

    /**
     * A null URL matches whatever the player currently holds, so a bare action acts on the loaded
     * audio. A paused player with a matching URL resumes even without "toggle". Only a different
     * or new URL starts playback from the media time. With no URL and nothing paused, nothing
     * happens. mAudioPlayer must be set before any audio action.
     */
    protected void playAudioWithParams(PapyrusActionParams params) {
        Uri audioURL = getURLForAudioWithParams(params, false);
        if(params.boolValueForProperty("toggle", false) &&
           mAudioPlayer.isPlaying() &&
           (audioURL == null || audioURL.equals(mAudioPlayer.getURL()))) {
            mAudioPlayer.pause();
            String message = params.valueForProperty("message-when-pause");
            if(message != null) {
                showMessage(message);
            }
        } else if(mAudioPlayer.isPaused() &&
                  (audioURL == null || audioURL.equals(mAudioPlayer.getURL()))) {
            mAudioPlayer.play();
            String message = params.valueForProperty("message-when-play");
            if(message != null) {
                showMessage(message);
            }
        } else if(audioURL != null) {
            mAudioPlayer.playWithURL(audioURL, getMediaTimeForParams(params));
            String message = params.valueForProperty("message-when-play");
            if(message != null) {
                showMessage(message);
            }
        }
    }

    /**
     * This follows the same branches as playback, but the toggle test uses "not stopped" and not
     * "playing".
     */
    protected void recordAudioWithParams(PapyrusActionParams params) {
        Uri audioURL = getURLForAudioWithParams(params, true);
        if(params.boolValueForProperty("toggle", false) &&
           !mAudioRecorder.isStopped() &&
           (audioURL == null || audioURL.equals(mAudioRecorder.getURL()))) {
            mAudioRecorder.pause();
            String message = params.valueForProperty("message-when-pause");
            if(message != null) {
                showMessage(message);
            }
        } else if(mAudioRecorder.isPaused() && (audioURL == null || audioURL.equals(mAudioRecorder.getURL()))) {
            mAudioRecorder.record();
            String message = params.valueForProperty("message-when-record");
            if(message != null) {
                showMessage(message);
            }
        } else if(audioURL != null) {
            mAudioRecorder.recordWithURL(audioURL, getMediaTimeForParams(params));
            String message = params.valueForProperty("message-when-record");
            if(message != null) {
                showMessage(message);
            }
        }
    }

    /**
     * The player is checked first. The recorder is paused only when the player was not. The URL is
     * resolved again in recording mode because that mode skips the fallback lookups and can yield
     * a different path.
     */
    protected void pauseAudioWithParams(PapyrusActionParams params) {
        boolean paused = false;
        Uri audioURL = getURLForAudioWithParams(params, false);
        if(mAudioPlayer.isPlaying() && (audioURL == null || audioURL.equals(mAudioPlayer.getURL()))) {
            mAudioPlayer.pause();
            String message = params.valueForProperty("message-when-pause");
            if(message != null) {
                showMessage(message);
            }
            paused = true;
        }

        if(!paused) {
            audioURL = getURLForAudioWithParams(params, true);
            if(mAudioRecorder.isRecording() && (audioURL == null || audioURL.equals(mAudioRecorder.getURL()))) {
                mAudioRecorder.pause();
                String message = params.valueForProperty("message-when-pause");
                if(message != null) {
                    showMessage(message);
                }
            }
        }
    }

    /**
     * Paused media counts as not stopped, so this also ends paused playback or recording. As with
     * pausing, the recorder is tried only when the player was not stopped.
     */
    protected void stopAudioWithParams(PapyrusActionParams params) {
        boolean stopped = false;
        Uri audioURL = getURLForAudioWithParams(params, false);
        if(!mAudioPlayer.isStopped() && (audioURL == null || audioURL.equals(mAudioPlayer.getURL()))) {
            mAudioPlayer.stop();
            String message = params.valueForProperty("message-when-stop");
            if(message != null) {
                showMessage(message);
            }
            stopped = true;
        }

        if(!stopped) {
            audioURL = getURLForAudioWithParams(params, true);
            if(!mAudioRecorder.isStopped() && (audioURL == null || audioURL.equals(mAudioRecorder.getURL()))) {
                mAudioRecorder.stop();
                String message = params.valueForProperty("message-when-stop");
                if(message != null) {
                    showMessage(message);
                }
            }
        }
    }

    /**
     * Resolution order is "url", then "filename", then "path"; the first present one wins and
     * later ones are ignored. Returns null when none is set, in which case the audio actions fall
     * back to whatever the player or recorder already holds.
     */
    protected Uri getURLForAudioWithParams(PapyrusActionParams params, boolean recording) {
        Uri url = params.URLForProperty("url");
        if(url == null) {
            PapyrusResourceLoader resourceLoader = getTopmostStoreView().getResourceLoader();
            String filename;
            String filePath;
            filename = params.valueForProperty("filename");
            if(filename != null) {
                // The extension is always replaced with m4a, so "memo.wav" resolves to "memo.m4a"
                // under the "Records" data path. A recording and a later playback of the same
                // filename therefore meet at one file.
                filePath = NSString.getStringByDeletingPathExtension(resourceLoader.getDataPathWithName(filename, "Records"));
                filePath = NSString.getStringByAppendingPathExtension(filePath, "m4a");
                // A recording keeps the "Records" path even when no file exists yet, since that
                // path is where the new file goes. Only playback falls back to bundled content.
                if(!recording) {
                    if(!BKFileManager.fileExistsAtPath(filePath)) {
                        String basePath = getBasePathForCatalogWithParams(mCatalog, params);
                        // The fallback joins the catalog base path with the filename as given,
                        // with its own extension and not the m4a one.
                        filePath = NSString.getStringByAppendingPathComponent(basePath, filename);
                        // A path without a leading "/" is checked among the assets, while an
                        // absolute one is checked on disk. If either is missing, the "Audios"
                        // resource path is used.
                        if(!NSString.hasPrefix(filePath, "/") && !BKAssetManager.fileExistsAtPath(filePath)) {
                            filePath = resourceLoader.getResourcePathWithName(filename, "Audios");
                        }
                        if(NSString.hasPrefix(filePath, "/") && !BKFileManager.fileExistsAtPath(filePath)) {
                            filePath = resourceLoader.getResourcePathWithName(filename, "Audios");
                        }
                    }
                }
                if(filePath != null) {
                    url = resourceLoader.getFileURLWithPath(filePath);
                }
            } else {
                filePath = params.valueForProperty("path");
                if(filePath != null) {
                    url = resourceLoader.getFileURLWithPath(filePath);
                }
            }
        }
        return url;
    }

    protected void playVideoWithParams(PapyrusActionParams params) {
        getURLForVideoWithParams(params, false);
    }

    protected void recordVideoWithParams(PapyrusActionParams params) {
        getURLForVideoWithParams(params, true);
    }

    protected void pauseVideoWithParams(PapyrusActionParams params) {
        getURLForVideoWithParams(params, false);
        getURLForVideoWithParams(params, true);
    }

    protected void stopVideoWithParams(PapyrusActionParams params) {
        getURLForVideoWithParams(params, false);
        getURLForVideoWithParams(params, true);
    }

    protected Uri getURLForVideoWithParams(PapyrusActionParams params, boolean recording) {
        Uri url = params.URLForProperty("url");
        if(url == null) {
            PapyrusResourceLoader resourceLoader = getTopmostStoreView().getResourceLoader();
            String filename;
            String filePath;
            filename = params.valueForProperty("filename");
            if(filename != null) {
                // Unlike audio, the extension is kept as given. Otherwise the fallback chain is
                // the same, using "Videos" resources.
                filePath = resourceLoader.getDataPathWithName(filename, "Records");
                if(!recording) {
                    if(!BKFileManager.fileExistsAtPath(filePath)) {
                        String basePath = getBasePathForCatalogWithParams(mCatalog, params);
                        filePath = NSString.getStringByAppendingPathComponent(basePath, filename);
                        if(!NSString.hasPrefix(filePath, "/") && !BKAssetManager.fileExistsAtPath(filePath)) {
                            filePath = resourceLoader.getResourcePathWithName(filename, "Videos");
                        }
                        if(NSString.hasPrefix(filePath, "/") && !BKFileManager.fileExistsAtPath(filePath)) {
                            filePath = resourceLoader.getResourcePathWithName(filename, "Videos");
                        }
                    }
                }
                if(filePath != null) {
                    url = resourceLoader.getFileURLWithPath(filePath);
                }
            } else {
                filePath = params.valueForProperty("path");
                if(filePath != null) {
                    url = resourceLoader.getFileURLWithPath(filePath);
                }
            }
        }
        return url;
    }
}
