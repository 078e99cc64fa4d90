package net.jalsavo.storebase;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import net.jalsavo.papyrus.PapyrusAppInfo;
import net.jalsavo.papyrus.PapyrusButton;
import net.jalsavo.papyrus.PapyrusCatalogResourceLoader;
import net.jalsavo.papyrus.PapyrusModuleResourceLoader;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusResourceLoader;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.PapyrusTemplateResourceLoader;
import net.jalsavo.papyrus.R;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BKScriptContext;
import net.jalsavo.papyrus.basekit.BKView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.basekit.NSArray;
import net.jalsavo.papyrus.basekit.NSDate;
import net.jalsavo.papyrus.basekit.NSDateFormatter;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.NSLocale;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.NSTimeZone;
import net.jalsavo.papyrus.basekit.UIDevice;
import net.jalsavo.papyrus.basekit.UIImage;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.sbml.Sbml;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.PricingProduct;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StorePoints;
import net.jalsavo.papyrus.store.StoreProduct;
import net.jalsavo.papyrus.store.StoreResourceLoader;

public class StoreBaseView extends BKView implements
        PapyrusSbmlView.Delegate,
        PanesObjectView.DataSource, PanesObjectView.Delegate,
        BannerObjectView.DataSource, BannerObjectView.Delegate,
        ShowcaseObjectView.DataSource, ShowcaseObjectView.Delegate,
        CardObjectView.DataSource, CardObjectView.Delegate,
        CellObjectView.DataSource, CellObjectView.Delegate,
        WidgetObjectView.DataSource,
        StoreBaseViewExport {

    private StoreCatalog mCatalog;
    protected ArrayList<PapyrusObject> mObjectCache;
    
    //------------------------------------------------------------------------
    // BKScriptContext helpers
    //------------------------------------------------------------------------
    protected void deactivateScriptContext(BKScriptContext context) {
        // Teardown runs as an operation queued on the context rather than right away. The
        // controller, view and owner bridges are released before the context itself, which goes
        // last.
        context.addOperation(new Runnable() {
            @Override
            public void run() {
                StoreViewBaseController.Bridge controllerBridge = (StoreViewBaseController.Bridge)context.getObjectForKeyedSubscript("controller");
                if (controllerBridge != null) {
                    controllerBridge.deactivate();
                    controllerBridge.release();
                }
                
                StoreBaseView.Bridge viewBridge = (StoreBaseView.Bridge)context.getObjectForKeyedSubscript("view");
                if (viewBridge != null) {
                    viewBridge.deactivate();
                    viewBridge.release();
                }

                PapyrusObjectView.Bridge ownerBridge = (PapyrusObjectView.Bridge)context.getObjectForKeyedSubscript("owner");
                if (ownerBridge != null) {
                    ownerBridge.deactivate();
                    ownerBridge.release();
                }

                // Release context!
                context.deactivate();
                context.release();
            }
        });
    }

    /**
     * Search order is "<module>.js", then "<topModulePath>/<module>.js", then "<module>/index.js",
     * then "<topModulePath>/<module>/index.js", all under "Scripts". Returns null when none is
     * found.
     */
    protected String getScriptPathForModuleName(String moduleName, StoreCatalog catalog, BKScriptContext context) {
        // File
        String scriptFileName = NSString.getStringByAppendingPathExtension(moduleName, "js");
        String scriptPath = catalog.getResourcePathWithName(scriptFileName, "Scripts");
        if (scriptPath == null) {
            // ~ 기준 경로에서 찾음
            String topModulePath = context.getTopModulePath();
            if (topModulePath != null && topModulePath.length() > 0) {
                String relativeScriptFileName = NSString.getStringByAppendingPathComponent(topModulePath, scriptFileName);
                scriptPath = catalog.getResourcePathWithName(relativeScriptFileName, "Scripts");
            }
        }

        // Directory + file
        if (scriptPath == null) {
            String indexScriptFileName = NSString.getStringByAppendingPathComponent(moduleName, "index.js");
            scriptPath = catalog.getResourcePathWithName(indexScriptFileName, "Scripts");

            if (scriptPath == null) {
                // ~ 기준 경로에서 찾음
                String topModulePath = context.getTopModulePath();
                if (topModulePath != null && topModulePath.length() > 0) {
                    topModulePath = NSString.getStringByAppendingPathComponent(topModulePath, moduleName);
                    indexScriptFileName = NSString.getStringByAppendingPathComponent(topModulePath, "index.js");
                    scriptPath = catalog.getResourcePathWithName(indexScriptFileName, "Scripts");
                }
            }
        }

        return scriptPath;
    }
    
    protected String getScriptPathNamed(String scriptName, BKScriptContext context) {
        String scriptPath = NSString.getStringByAppendingPathComponent(context.getBasePath(), scriptName);

        // With a module loader, "~/" resolves against the parent of the base path: "~/a.js" with
        // base "x/mod" gives "x/a.js". Otherwise it resolves against the base path itself.
        if (NSString.hasPrefix(scriptName, "~/")) {
            String relativeScriptPath = scriptName.substring(2);
            if (getResourceLoader() instanceof PapyrusModuleResourceLoader) {
                scriptPath = NSString.getStringByAppendingPathComponent(NSString.getStringByDeletingLastPathComponent(context.getBasePath()), relativeScriptPath);
            } else {
                scriptPath = NSString.getStringByAppendingPathComponent(context.getBasePath(), relativeScriptPath);
            }
        }

        // "./" resolves against the top script path when there is one, and against the base path
        // otherwise.
        if (NSString.hasPrefix(scriptName, "./")) {
            String relativeScriptPath = scriptName.substring(2);
            scriptPath = NSString.getStringByAppendingPathComponent((context.getTopScriptPath() != null) ? context.getTopScriptPath() : context.getBasePath(), relativeScriptPath);
        }

        return scriptPath;
    }

    protected String getRelativePathForScriptPath(String scriptPath, String basePath) {
        // Every occurrence of "<basePath>/" is removed, not just a leading one. With base "s",
        // "s/lib/a.js" becomes "lib/a.js", and a module loader turns that into "../lib/a.js".
        String relativePath = scriptPath.replace(String.format("%s/", basePath), "");
        if (getResourceLoader() instanceof PapyrusModuleResourceLoader) {
            relativePath = String.format("../%s", relativePath);
        }
        return relativePath;
    }

    protected PapyrusResourceLoader getResourceLoaderForVariables(HashMap<String, Object> variables) {
        PapyrusResourceLoader resourceLoader = getResourceLoader();
        // Wraps the loader only when there are variables. A null or empty map returns the plain
        // loader.
        if (variables != null && variables.size() > 0) {
            resourceLoader = new PapyrusTemplateResourceLoader(resourceLoader, null, NSDictionary.toVariables(variables));
        }
        return resourceLoader;
    }

    //------------------------------------------------------------------------
    // Cloud session
    //------------------------------------------------------------------------
    protected HashMap<String, Object> getFetchParamsAddingSessionHeaders(HashMap<String, Object> params) {
        // Both the params and the headers are copied into new maps, so the caller's maps are not
        // changed. The device and app headers below overwrite caller headers with the same names.
        HashMap<String, Object> fetchParams = new HashMap<String, Object>(NSDictionary.safeDictionary(params));
        HashMap<String, Object> headers = new HashMap<String, Object>(NSDictionary.safeDictionary(NSDictionary.getDictionaryForKey(params, "headers")));

        String deviceIdentifier = UIDevice.getCurrentDevice().getUniqueIdentifier();
        String deviceType = UIDevice.getCurrentDevice().getType();
        String osVersion = UIDevice.getCurrentDevice().getSystemVersion();

        String bundleIdentifier = PapyrusAppInfo.getSharedInfo().getAppID();
        String bundleVersion = PapyrusAppInfo.getSharedInfo().getAppVersion();
        String sbmlVersion = Sbml.getSbmlVersion();

        headers.put("Device-Identifier", deviceIdentifier);
        headers.put("Device-Type", deviceType);
        headers.put("OS-Version", osVersion);

        headers.put("App-Identifier", bundleIdentifier);
        headers.put("App-Version", bundleVersion);
        headers.put("Sbml-Version", sbmlVersion);

        // Session-Key is sent only when the main cloud has a session.
        if (getMainCloud().getSession() != null) {
            headers.put("Session-Key", getMainCloud().getSession().getSessionKey());
        }

        fetchParams.put("headers", headers);
        return fetchParams;
    }

    //------------------------------------------------------------------------
    // Path helpers
    //------------------------------------------------------------------------
    protected PapyrusResourceLoader getModuleLoaderForDisplayUnit(DisplayUnit displayUnit) {
        // Values in the environment override those in the data dict. An empty dir-path is passed
        // on as null, and no subview means no loader.
        String subview = NSDictionary.getStringForKey(displayUnit.getDataDict(), "subview", getContainingSubview());
        String moduleDirectory = NSDictionary.getStringForKey(displayUnit.getDataDict(), "dir-path", "");
        if (displayUnit.getEnvironment() != null) {
            subview = NSDictionary.getStringForKey(displayUnit.getEnvironment(), "subview", subview);
            moduleDirectory = NSDictionary.getStringForKey(displayUnit.getEnvironment(), "dir-path", moduleDirectory);
        }

        PapyrusResourceLoader moduleLoader = (subview != null) ? getModuleLoaderForSubView(subview, (moduleDirectory.length() > 0) ? moduleDirectory : null) : null;
        return moduleLoader;
    }

    protected PapyrusResourceLoader getModuleLoaderForSubView(String subview, String moduleDirectory) {
        // A display unit is looked up in the "MainApp" catalog. Returns null when the subview has
        // none.
        StoreCatalog catalog = getMainStore().getCatalogForIdentifier("MainApp");
        DisplayUnit displayUnit = catalog.getDisplayUnitForSubView(subview);
        if (displayUnit != null) {
            PapyrusResourceLoader moduleLoader = null;

            //
            // 1) catalog 읽어오기
            //
            String catalogIdentifier = NSDictionary.getStringForKey(displayUnit.getDataDict(), "catalog", "");
            // An empty "catalog" entry keeps the "MainApp" catalog.
            if (catalogIdentifier.length() > 0) {
                catalog = getMainStore().getCatalogForIdentifier(catalogIdentifier);
            }

            //
            // 2) subcatalog 읽어오기
            //
            String subcatalogIdentifier = NSDictionary.getStringForKey(displayUnit.getDataDict(), "subcatalog", "");
            // With no subcatalog given, the "__MAIN__" subcatalog supplies the module.
            if (subcatalogIdentifier.length() <= 0) {
                subcatalogIdentifier = "__MAIN__";
            }
            String moduleIdentifier = getModuleForSubcatalogOfCatalog(catalog, subcatalogIdentifier);

            //
            // 3) moduleDirectory 읽어오기
            //
            String moduleDirectoryPath = moduleIdentifier;
            // With module "m", dir "d" gives "m/d" and dir "~/d" gives "d". With no module, "d" is
            // used as is.
            if (moduleDirectory != null) {
                if (moduleDirectory.startsWith("~/")) {
                    // 서브카탈로그 경로를 무시하고, 루트카탈로그 경로를 사용함
                    moduleDirectoryPath = moduleDirectory.substring(2);
                } else {
                    if (moduleIdentifier != null) {
                        // 서브 카탈로그 경로내에서 상대경로 사용
                        moduleDirectoryPath = NSString.getStringByAppendingPathComponent(moduleIdentifier, moduleDirectory);
                    } else {
                        // 서브카탈로그 경로가 없다면 그냥 설정하면 됨.
                        moduleDirectoryPath = moduleDirectory;
                    }
                }
            }

            //
            // 4) ModuleLoader 생성
            //
            if (moduleDirectoryPath != null) {
                StoreResourceLoader storeResourceLoader = catalog.getResourceLoader();
                PapyrusCatalogResourceLoader catalogResourceLoader = new PapyrusCatalogResourceLoader(catalog.getCatalog(), moduleDirectoryPath);
                moduleLoader = new PapyrusModuleResourceLoader(storeResourceLoader, catalogResourceLoader);
            } else {
                // With neither a module nor a directory, the catalog's own loader is used without
                // module scoping.
                moduleLoader = catalog.getResourceLoader();
            }

            return moduleLoader;
        }

        return null;
    }

    protected String getModuleForSubcatalogOfCatalog(StoreCatalog catalog, String subcatalog) {
        // Returns null both when there is no display unit and when its "module" entry is empty.
        DisplayUnit displayUnit = catalog.getDisplayUnitForSubcatalog(subcatalog);
        if (displayUnit != null) {
            String moduleIdentifier = NSDictionary.getStringForKey(displayUnit.getDataDict(), "module", "");
            if (moduleIdentifier.length() > 0) {
                return moduleIdentifier;
            }
        }
        return null;
    }

    //------------------------------------------------------------------------
    // Object cache
    //------------------------------------------------------------------------
    protected PapyrusObjectView getCachedViewForObject(PapyrusObject object, PapyrusSbmlView sbmlView, PapyrusObjectHelper objectHelper) {
        // A reused view gets the given sbmlView as its delegate and this view as its owner.
        PapyrusObjectView objectView = getCachedViewForObject(object, objectHelper);
        if (objectView != null) {
            objectView.setDelegate(sbmlView);
            objectView.setOwner(this);
        }
        return objectView;
    }

    protected PapyrusObjectView getCachedViewForObject(PapyrusObject object, PapyrusObjectHelper objectHelper) {
        // Loops over a copy because the matching entry is removed from mObjectCache inside the
        // loop. Only the first object of the same type whose view matches is reused, and removing
        // it stops the same view being handed out twice.
        ArrayList<PapyrusObject> toBeArchiveObjects = new ArrayList<PapyrusObject>(NSArray.safeArray(mObjectCache));
        for (PapyrusObject toBeArchiveObject : toBeArchiveObjects) {
            if (toBeArchiveObject.getType().equals(object.getType())) {
                PapyrusObjectView resultView = (PapyrusObjectView)toBeArchiveObject.getView();
                if (resultView != null && resultView.isEqualToObject(object)) {
                    // The view is detached from its old parent before it takes the new object, so
                    // the caller can add it elsewhere.
                    resultView.removeFromSuperview();
                    resultView.replaceObject(object, objectHelper);
                    mObjectCache.remove(toBeArchiveObject);
                    return resultView;
                }
            }
        }
        return null;
    }

    //------------------------------------------------------------------------
    // Cover view helpers
    //------------------------------------------------------------------------
    protected UIView getPseudoCoverView() {
        // The view is added to this view, and the caller is responsible for removing it. Its place
        // is worked out from this view's current size, 25 dp back from the center with a 50 dp
        // extent, and its background is color 0.
        UIView pseudoCoverView = new UIView(getContext());
        pseudoCoverView.layout((int)((getWidth() / 2.0F) - DisplayUtils.DP2PX(25.0F)),
                (int)((getHeight() / 2.0F) - DisplayUtils.DP2PX(25.0F)),
                (int)(DisplayUtils.DP2PX(50.0F)),
                (int)(DisplayUtils.DP2PX(50.0F)));
        pseudoCoverView.setBackgroundColor(0);
        addView(pseudoCoverView);
        return pseudoCoverView;
    }

    //------------------------------------------------------------------------
    // StoreProduct, StorePoints helpers
    //------------------------------------------------------------------------
    protected StoreProduct getRewardProductForObjectView(PapyrusObjectView objectView) {
        String productIdentifier = objectView.valueForProperty("reward-product", null);
        if (productIdentifier != null) {
            return getMainStore().getProductForIdentifier(productIdentifier);
        }
        return null;
    }

    protected PricingProduct getPricingProductForObjectView(PapyrusObjectView objectView) {
        String productIdentifier = objectView.valueForProperty("pricing-product", null);
        if (productIdentifier == null) {
            // Falls back to the "product" property when "pricing-product" is absent.
            productIdentifier = objectView.valueForProperty("product", null);   // @compatibility
        }
        if (productIdentifier != null) {
            PricingProduct product = getMainStore().getPricingProductForQualifiedIdentifier(productIdentifier);
            // The points list is set even when it is null, replacing any list set before on the
            // shared product.
            ArrayList<StorePoints> pointsList = getPointsListForObjectView(objectView);
            if (product != null) {
                product.setPointsList(pointsList);
            }
            return product;
        }
        return null;
    }

    protected ArrayList<StorePoints> getPointsListForObjectView(PapyrusObjectView objectView) {
        ArrayList<String> pointsIdentifiers = objectView.valuesForProperty("points");
        // Returns null when there is no "points" property. Unknown identifiers are skipped, so the
        // list may be shorter than the identifiers or empty.
        if (pointsIdentifiers != null) {
            // 포인트 식별자마다 StorePoints 를 찾아 목록으로 만듦
            ArrayList<StorePoints> pointsList = new ArrayList<StorePoints>();
            for (String pointsIdentifier : pointsIdentifiers) {
                StorePoints points = getMainStore().getPointsForIdentifier(pointsIdentifier);
                if (points != null) {
                    pointsList.add(points);
                }
            }
            return pointsList;
        }
        return null;
    }

    //------------------------------------------------------------------------
    // Path helpers for object views
    //------------------------------------------------------------------------
    protected String getBasePathForObjectView(PapyrusObjectView objectView) {
        // Root path defaults to "catalog", and an empty dir-path is treated like a missing one.
        String rootPath = objectView.valueForProperty("root-path", "catalog");
        String dirPath = objectView.valueForProperty("dir-path", null);

        if (dirPath != null && dirPath.length() > 0) {
            return getPathForRootPath(rootPath, dirPath);
        } else {
            return getPathForRootPath(rootPath, null);
        }
    }

    protected String getPathForRootPath(String rootPath, String dirPath) {
        if (rootPath.startsWith("catalog")) {
            // root-path: catalog, catalog.<identifier>, catalog@data, catalog.<identifier>@data
            Matcher m = NSString.searchStringWithPattern(rootPath, "catalog(\\.([^@]+))?(@(.+))");
            PapyrusResourceLoader resourceLoader = getResourceLoader();
            StoreCatalog catalog = mCatalog;

            if (m != null && m.group(2) != null) {
                String catalogIdentifier = m.group(2);
                if (catalogIdentifier.length() > 0) {
                    catalog = getMainStore().getCatalogForIdentifier(catalogIdentifier);
                }
            }

            // Only an "@data" suffix picks the data path. When dir-path is given, the path comes
            // from this view's resource loader, so a "catalog.<identifier>" part changes the
            // result only when dir-path is empty.
            if (m != null && m.group(4) != null && m.group(4).equals("data")) {
                if (dirPath != null && dirPath.length() > 0) {
                    return resourceLoader.getDataPathWithName(dirPath);
                } else {
                    return catalog.getDataPath();
                }
            } else {
                if (dirPath != null && dirPath.length() > 0) {
                    return resourceLoader.getResourcePathWithName(dirPath);
                } else {
                    // Embedded catalogs resolve to their asset path and others to their resource
                    // path.
                    return catalog.isEmbedded() ? catalog.getAssetPath() : catalog.getResourcePath();
                }
            }
        } else if (rootPath.equals("books")) {
            if (dirPath != null && dirPath.length() > 0) {
                return NSString.getStringByAppendingPathComponent(BaseKit.getPathForBooksDirectory(), dirPath);
            } else {
                return BaseKit.getPathForBooksDirectory();
            }
        } else if (rootPath.equals("library")) {
            if (dirPath != null && dirPath.length() > 0) {
                return NSString.getStringByAppendingPathComponent(BaseKit.getPathForLibraryDirectory(), dirPath);
            } else {
                return BaseKit.getPathForLibraryDirectory();
            }
        } else if (rootPath.equals("document")) {
            if (dirPath != null && dirPath.length() > 0) {
                return NSString.getStringByAppendingPathComponent(BaseKit.getPathForDocumentDirectory(), dirPath);
            } else {
                return BaseKit.getPathForDocumentDirectory();
            }
        } else if (rootPath.equals("cache")) {
            if (dirPath != null && dirPath.length() > 0) {
                return NSString.getStringByAppendingPathComponent(BaseKit.getPathForCacheDirectory(), dirPath);
            } else {
                return BaseKit.getPathForCacheDirectory();
            }
        } else {
            if (dirPath != null && dirPath.length() > 0) {
                // Any other root path is taken as a literal directory, with null treated as a safe
                // string.
                return NSString.getStringByAppendingPathComponent(NSString.safeString(rootPath), dirPath);
            } else {
                return NSString.safeString(rootPath);
            }
        }
    }

    //------------------------------------------------------------------------
    // Button helpers
    //------------------------------------------------------------------------
    protected boolean disableWhenSelectedForButton(PapyrusButton button) {
        if (button.boolValueForProperty("disable-when-selected", false)) {
            return true;
        }

        return false;
    }

    protected boolean hidesWhenSelectedForButton(PapyrusButton button) {     // hidesWhenDisabled + disableWhenSelected
        if (button.boolValueForProperty("hides-when-selected", false)) {
            return true;
        }

        // hides-when-disabled 와 disable-when-selected 속성이 함께 있으면 숨김
        if (button.boolValueForProperty("hides-when-disabled", false) &&
                button.boolValueForProperty("disable-when-selected", false)) {
            return true;
        }

        return false;
    }

    //------------------------------------------------------------------------
    // Resource helpers
    //------------------------------------------------------------------------
    protected UIImage getResourceImageNamed(String filename) {
        // The catalog image is tried first and the app's own resource image second.
        UIImage image = mCatalog.getResourceImageNamed(filename);
        if (image == null) {
            image = UIImage.getResourceImageNamed(filename);
        }
        return image;
    }

    protected String getSoundPathWithName(String name) {
        String soundPath = mCatalog.getResourcePathWithName(name, "Sounds");
        // When the catalog has no such sound file, the bare name is returned so it can be resolved
        // elsewhere.
        if (!BKFileManager.fileExistsAtPath(soundPath)) {
            soundPath = name;
        }
        return soundPath;
    }

    //------------------------------------------------------------------------
    // Date helpers
    //------------------------------------------------------------------------
    protected Date getDateFromString(String dateString, String formatString, NSLocale locale, NSTimeZone timeZone) {
        NSDateFormatter formatter = NSDateFormatter.getSharedFormatterForIdentifier(getAppID());
        // The formatter is shared per app ID, so setting the format, locale and time zone and then
        // parsing must happen under one lock. A null locale or time zone leaves whatever the last
        // caller set on the shared formatter.
        synchronized (formatter) {
            formatter.setDateFormat(formatString);
            if (locale != null) {
                formatter.setLocale(locale);
            }

            if (timeZone != null) {
                formatter.setTimeZone(timeZone);
            }

            Date date = formatter.getDateFromString(dateString);

            return date;
        }
    }

    protected String getStringFromDate(Date date, String formatString, NSLocale locale, boolean isBestDateFormat) {
        NSDateFormatter formatter = NSDateFormatter.getSharedFormatterForIdentifier(getAppID());
        if (isBestDateFormat) {
            if (locale == null) {
                locale = NSLocale.getCurrentLocale();
            }
            // The pattern is replaced by the locale's best form of it, so the string passed in
            // acts as a template, not a literal format.
            formatString = NSDateFormatter.getBestDateFormatForLocale(locale, formatString);
        }
        synchronized (formatter) {
            formatter.setDateFormat(formatString);
            if (locale != null) {
                formatter.setLocale(locale);
            }
            return formatter.getStringFromDate(date);
        }
    }

    protected String getStringFromTime(long millis, String formatString) {
        NSDateFormatter formatter = NSDateFormatter.getSharedFormatterForIdentifier(getAppID());
        synchronized (formatter) {
            Date date = new Date(millis);
            // GMT stays set on the shared formatter after this call, and later calls that pass no
            // time zone will use it.
            formatter.setTimeZone(NSTimeZone.getTimeZoneWithAbbreviation("GMT"));
            formatter.setDateFormat(formatString);
            return formatter.getStringFromDate(date);
        }
    }

    protected String getExpiryStringFromDate(Date expiresDate) {
        long timeInterval = NSDate.getTimeIntervalSinceNow(expiresDate) / 1000L;  // @unit: sec
        // Seconds are cut down by integer division, so 3 days 5 hours (277200 s) gives day 3,
        // which is not above 3, and hour 77, which shows as "77 hours". Anything from 3600 to 7199
        // s has hour 1 and min 60 or more. Under 60 s but above 0 shows "1 minute", and zero or
        // negative shows as expired.
        int day = (int)(timeInterval / (24 * 60 * 60));
        int hour = (int)(timeInterval / (60 * 60));
        int min = (int)(timeInterval / 60);

        if (day > 3) {
            return String.format(BKResources.getLocalizedString(R.string.label_expiry_days, "%d일 남음"), day);
        } else if (hour > 1) {
            return String.format(BKResources.getLocalizedString(R.string.label_expiry_hours, "%d시간 남음"), hour);
        } else if (hour == 1 && min > 30) {
            return BKResources.getLocalizedString(R.string.label_expiry_1_hour, "1시간 남음");
        } else if (min > 0) {
            return String.format(BKResources.getLocalizedString(R.string.label_expiry_minutes, "%d분 남음"), min);
        } else if (timeInterval > 0) {
            return BKResources.getLocalizedString(R.string.label_expiry_1_minute, "1분 남음");
        } else {
            return BKResources.getLocalizedString(R.string.label_expired, "기간 만료");
        }
    }
}
