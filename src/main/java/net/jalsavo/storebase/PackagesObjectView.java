/*
 * Shows the packages held in a package storage as showcase cells, optionally narrowed to one
 * category or one channel, where a "channel" is itself a package that groups other packages.
 * Indexes go from getNumberOfPackages and getPackageAtIndex to display units, which are built from
 * package and store catalog data, cached under "PACKAGES:<identifier>" and then given template
 * variables, environment flags and a resource loader. The open, remove, pin and unpin actions
 * change the storage, drop stale cached units and ask other package views to reload. A confirmed
 * remove takes two steps: promptToRemovePackagesAtIndexes stores the selection, and
 * didClickButtonAtIndex with alert tag 2001 either deletes it or cancels the scheduled follow-up.
 */
package net.jalsavo.storebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusPackage;
import net.jalsavo.papyrus.PapyrusResourceLoader;
import net.jalsavo.papyrus.R;
import net.jalsavo.papyrus.app.PackageSortRule;
import net.jalsavo.papyrus.app.PackageStorage;
import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.BooleanPtr;
import net.jalsavo.papyrus.basekit.IndexSet;
import net.jalsavo.papyrus.basekit.NSDateFormatter;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.NSRange;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.CatalogSortRule;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;

public class PackagesObjectView extends ShowcaseObjectView {
    /**
     * Source of all package counts, lookups, uninstalls and pinning; it is assigned in setOwner,
     * so queries made before an owner is set see whatever value it holds then.
     */
    protected PackageStorage mPackageStorage;
    /**
     * Channel identifier from the "channel" property; when non-null and no category filter
     * applies, counting and indexing are limited to that channel's packages.
     */
    private String mChannel;
    /**
     * Passed to the storage's category and whole-library queries; the channel-only queries do not
     * take it.
     */
    protected boolean mUnfoldsChannel;
    /**
     * Set only while reloadOtherPackagesView runs, so that reload requests reaching this view
     * during that call do not schedule a second reload of it.
     */
    protected boolean mLockReloading;

    public PackagesObjectView(Context context, Rect bounds) {
        super(context, bounds);
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.setObject(object, helper);

        // A missing "channel" property leaves mChannel null, which means no channel filter.
        mChannel = valueForProperty("channel", null);
        mUnfoldsChannel = boolValueForProperty("unfolds-channel", false);
    }

    @Override
    public void setOwner(UIView owner) {
        super.setOwner(owner);

        // A null owner keeps the previous storage rather than clearing it.
        mPackageStorage = owner != null ? getPackageStorage() : mPackageStorage;
    }

    @Override
    public void reloadPackagesView() {
        super.reloadPackagesView();

        // Skipped while this view is itself asking the other package views to reload.
        if (mLockReloading == false)
            scheduleToReload();
    }

    @Override
    public void updatePackagesViewForPackage(PapyrusPackage pkg) {
        super.updatePackagesViewForPackage(pkg);

        // The cached unit is dropped first so that the next lookup rebuilds it from the package's
        // current state.
        uncacheDisplayUnitForPackage(pkg);

        if (mLockReloading == false)
            scheduleToReload();
    }

    @Override
    public int getNumberOfDisplayUnits() {
        // Each package or channel in the current filter yields exactly one display unit.
        return this.getNumberOfPackages();
    }

    @Override
    public DisplayUnit getDisplayUnitAtIndex(int index) {
        PapyrusPackage pkg = this.getPackageAtIndex(index);

        // Packages whose type is "channel" get a channel unit built from the channel's first
        // member; any other type, or a null type, gets a plain package unit.
        if (pkg.getType() != null && pkg.getType().equals("channel")) {
            return getDisplayUnitForChannel(pkg);

        } else {
            return getDisplayUnitForPackage(pkg);
        }
    }

    @Override
    protected ArrayList<DisplayUnit> getDisplayUnitsAtRange(NSRange range) {
        // Units are added in the order the index set enumerates, with the same channel and package
        // split as getDisplayUnitAtIndex.
        IndexSet indexSet = IndexSet.getIndexSetWithIndexesInRange(range);
        final ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();

        indexSet.enumerateIndexesUsingBlock(new IndexSet.EnumerateHandler() {
            @Override
            public void run(int index, BooleanPtr stop) {
                PapyrusPackage pkg = getPackageAtIndex(index);

                if (pkg.getType() != null && pkg.getType().equals("channel")) {
                    displayUnits.add(getDisplayUnitForChannel(pkg));

                } else {
                    displayUnits.add(getDisplayUnitForPackage(pkg));
                }
            }
        });

        return displayUnits;
    }

    @Override
    protected DisplayUnit getDisplayUnitForIdentifier(String identifier) {
        // Units built here are looked up in the cache first; only on a miss is the superclass
        // resolution used.
        DisplayUnit displayUnit = this.getCachedDisplayUnitForIdentifier(identifier);

        if (displayUnit != null)
            return displayUnit;

        return super.getDisplayUnitForIdentifier(identifier);
    }

    @Override
    public Class getClassForCellAtIndex(int index) {
        return PackagesViewCell.class;
    }

    @Override
    public HashMap<String,String> getTemplateVariables() {
        // Returns whatever the superclass gives, null included.
        HashMap<String,String> variables = super.getTemplateVariables();

        if (variables != null)
            return variables;

        return null;
    }

    @Override
    public HashMap<String,String> getTemplateVariablesForDisplayUnit(DisplayUnit displayUnit) {
        HashMap<String,String> variables = super.getTemplateVariablesForDisplayUnit(displayUnit);

        if (variables == null)
            variables = new HashMap<String,String>();

        // NOTE: channel 이 값이 있는 경우에만 ${PACKAGE_COUNT} 를 설정한다.
        String channelIdentifier = NSDictionary.getStringForKey(displayUnit.getDataDict(), "channel", "");
        if (channelIdentifier.length() > 0) {
            int packageCount = mPackageStorage.getNumberOfPackagesForChannel(channelIdentifier);

            // A count equal to BaseKit.NotFound leaves PACKAGE_COUNT unset instead of writing that
            // value.
            if (packageCount != BaseKit.NotFound) {
                variables.put("PACKAGE_COUNT", NSString.getStringWithInteger(packageCount));
            }
        }

        return variables;
    }

    @Override
    public HashMap<String,String> getEnvironment() {
        HashMap<String,String> environment = super.getEnvironment();

        if (environment != null)
            return environment;

        return null;
    }

    @Override
    public HashMap<String,String> getEnvironmentForDisplayUnit(DisplayUnit displayUnit) {
        HashMap<String,String> environment = super.getEnvironmentForDisplayUnit(displayUnit);

        if (environment == null)
            environment = new HashMap<String,String>();

        // NOTE: channel 이 값이 있는 경우에만 ${PACKAGE_COUNT} 를 설정한다.
        String channelIdentifier = NSDictionary.getStringForKey(displayUnit.getDataDict(), "channel");
        if (channelIdentifier != null) {
            int packageCount = mPackageStorage.getNumberOfPackagesForChannel(channelIdentifier);

            if (packageCount != BaseKit.NotFound) {
                environment.put("PACKAGE_COUNT", NSString.getStringWithInteger(packageCount));
            }
        }

        // Each flag written as "yes" in the data dictionary by the display unit builders becomes a
        // matching "yes" environment entry; false flags are left out, not set to "no".
        if (NSDictionary.getBoolForKey(displayUnit.getDataDict(), "pinning"))
            environment.put("PINNING", "yes");
        if (NSDictionary.getBoolForKey(displayUnit.getDataDict(), "has-own-widget"))
            environment.put("HAS_OWN_WIDGET", "yes");
        if (NSDictionary.getBoolForKey(displayUnit.getDataDict(), "fullscreen-widget"))
            environment.put("FULLSCREEN_WIDGET", "yes");
        if (NSDictionary.getBoolForKey(displayUnit.getDataDict(), "has-own-banner"))
            environment.put("HAS_OWN_BANNER", "yes");
        if (NSDictionary.getBoolForKey(displayUnit.getDataDict(), "fullscreen-banner"))
            environment.put("FULLSCREEN_BANNER", "yes");
        if (NSDictionary.getBoolForKey(displayUnit.getDataDict(), "has-own-screenshot"))
            environment.put("HAS_OWN_SCREENSHOT", "yes");

        return environment;
    }

    @Override
    public void performAction(String action, PapyrusActionParams params) {
        if (action.equals("open")) {
            // Opening a channel carries this view's sort settings into the new view: sortkey is
            // copied only when this view has one and the params lack one, while a missing
            // sortorder is always filled in.
            if (params.valueForProperty("channel") != null) {
                // NOTE: 채널 안으로 들어가는 액션의 경우, sortkey, sortorder 가 지정되어 있지 않은 경우,
                //  이 서재 전체의 sortkey, sortorder 값을 새 액션에 적용한다.

                if (this.getSortKey() != null && params.valueForProperty("sortkey") == null)
                    params.setValueForProperty("sortkey", this.getSortKey());
                if (params.valueForProperty("sortorder") == null)
                    params.setValueForProperty("sortorder", valueForSortOrder(this.getSortOrder()));
            }

            // 내부 액션을 수행한다.
            didFireAction("app", params);

        } else if (action.equals("remove")) {
            // The indexes are cell positions; getPackageAtIndexForCell later offsets them by
            // getFirstCell.
            IndexSet selectedIndexes = getIndexesForActionWithParams(params);
            // When "prompts" is absent it defaults to true, so a confirmation dialog is shown
            // unless the action turns it off.
            boolean prompts = params.boolValueForProperty("prompts", true);

            if (selectedIndexes.size() == 0) {
                this.alertMessage(BKResources.getLocalizedString(R.string.msg_package_003, "선택된 파일이 없습니다."));

            } else if (prompts == true) {
                // Only the after-actions are scheduled here; they run or are cancelled later in
                // didClickButtonAtIndex, depending on the button pressed.
                promptToRemovePackagesAtIndexes(selectedIndexes);

                this.scheduleActionWhenDoneWithParams(params);
                this.scheduleScriptWhenDoneWithParams(params);

            } else {
                // The package list is built as the argument before any uninstall, so cell indexes
                // still resolve against the unchanged data.
                this.removePackages(getPackagesAtIndexesForCell(selectedIndexes));
                this.removeCellsAtIndexes(selectedIndexes);

                this.reloadOtherPackagesView();
                this.updateEmptyView();

                this.scheduleActionWhenDoneWithParams(params);
                // In the no-prompt path the scheduled after-action and after-script run at once,
                // each with a null result.
                this.performActionWhenDoneWithResult(null);

                this.scheduleScriptWhenDoneWithParams(params);
                this.performScriptWhenDoneWithResult(null);
            }

        } else if (action.equals("pin")) {
            String displayUnitIdentifier = params.valueForProperty("display-unit");
            // Missing params or unknown identifiers leave pkg null, and then nothing happens: no
            // message, no reload and no after-action.
            DisplayUnit displayUnit = displayUnitIdentifier != null ? getDisplayUnitForIdentifier(displayUnitIdentifier) : null;
            PapyrusPackage pkg = displayUnit != null ? getPackageForDisplayUnit(displayUnit) : null;

            if (pkg != null) {
                this.setPinningForPackage(pkg, true);
                // The cached unit still holds the old "pinning" value, so it must be dropped
                // before reloadData rebuilds the cells.
                this.uncacheDisplayUnit(displayUnit);
                this.disappearSubviews();

                this.reloadData();
                this.reloadOtherPackagesView();

                this.scheduleActionWhenDoneWithParams(params);
                this.performActionWhenDoneWithResult(null);

                this.scheduleScriptWhenDoneWithParams(params);
                this.performScriptWhenDoneWithResult(null);
            }

        } else if (action.equals("unpin")) {
            String displayUnitIdentifier = params.valueForProperty("display-unit");
            DisplayUnit displayUnit = displayUnitIdentifier != null ? getDisplayUnitForIdentifier(displayUnitIdentifier) : null;
            PapyrusPackage pkg = displayUnit != null ? getPackageForDisplayUnit(displayUnit) : null;

            if (pkg != null) {
                this.setPinningForPackage(pkg, false);
                // Mirrors the pin branch with the flag cleared; the unit is uncached for the same
                // reason.
                this.uncacheDisplayUnit(displayUnit);
                this.disappearSubviews();

                this.reloadData();
                this.reloadOtherPackagesView();

                this.scheduleActionWhenDoneWithParams(params);
                this.performActionWhenDoneWithResult(null);

                this.scheduleScriptWhenDoneWithParams(params);
                this.performScriptWhenDoneWithResult(null);
            }

        } else {
            // Actions other than open, remove, pin and unpin go to the superclass.
            super.performAction(action, params);
        }
    }

    /**
     * 현재 서재의 패키지의 개수를 반환한다.
     * 만약 카테고리 필터가 있으면 카테고리 필터 조건에 맞는 패키지만 계산한다.
     */
    protected int getNumberOfPackages() {
        // 카테고리 필터가 있으면 해당 카테고리에 있는 패키지의 개수만 계산한다.
        if (this.getCategory() != null) {
            // A category filter takes priority over mChannel; if both are set, only the category
            // applies.
            return mPackageStorage.getNumberOfPackagesForCategory(this.getCategory().getIdentifier(), mUnfoldsChannel);

        } else if (mChannel != null) {
            return mPackageStorage.getNumberOfPackagesForChannel(mChannel);

        } else {
            return mPackageStorage.getNumberOfPackages(mUnfoldsChannel);
        }
    }

    /**
     * Resolves a display index against the same category, channel or whole-library filter, in the
     * same priority order as getNumberOfPackages, so that every index below that count maps to a
     * package.
     */
    protected PapyrusPackage getPackageAtIndex(int index) {
        // 정렬이 가능하고 정렬된 배열이 없으면 정렬 규칙에 맞는 패키지를 반환한다.
        if (this.isSortable() && mSortedArray == null) {
            // The storage sorts by a rule built from this view's catalog sort rule; when the view
            // is not sortable, or mSortedArray is already set, the unsorted storage order is used.
            PackageSortRule sortRule = new PackageSortRule();

            sortRule.sortType = getSortTypeForSortRule(this.getSortRule());
            sortRule.sortOrder = getSortOrderForSortRule(this.getSortRule());

            // 카테고리 필터가 있으면 해당 카테고리에 있는 패키지만 대상으로 한다.
            if (this.getCategory() != null) {
                return mPackageStorage.getPackageAtIndexForCategoryWithSortRule(index, this.getCategory().getIdentifier(), sortRule, mUnfoldsChannel);

            } else if (mChannel != null) {
                return mPackageStorage.getPackageAtIndexForChannelWithSortRule(index, mChannel, sortRule);

            } else {
                return mPackageStorage.getPackageAtIndexWithSortRule(index, sortRule, mUnfoldsChannel);
            }

        } else {
            // 카테고리 필터가 있으면 해당 카테고리에 있는 패키지만 대상으로 한다.
            if (this.getCategory() != null) {
                return mPackageStorage.getPackageAtIndexForCategory(index, this.getCategory().getIdentifier(), mUnfoldsChannel);

            } else if (mChannel != null) {
                return mPackageStorage.getPackageAtIndexForChannel(index, mChannel);

            } else {
                return mPackageStorage.getPackageAtIndex(index, mUnfoldsChannel);
            }
        }
    }

    /**
     * Builds and caches the unit for a single package; a cache hit returns at once, so later
     * package changes appear only after the unit is uncached.
     */
    protected DisplayUnit getDisplayUnitForPackage(PapyrusPackage pkg) {
        HashMap<String,Object> dataDict = new HashMap<String,Object>();
        // For example, a package with identifier "com.example.app" gets the unit identifier
        // "PACKAGES:com.example.app"; channels use the same pattern and share one cache.
        String displayUnitIdentifier = String.format("PACKAGES:%s", pkg.getIdentifier());
        DisplayUnit displayUnit = this.getCachedDisplayUnitForIdentifier(displayUnitIdentifier);

        if (displayUnit != null)
            return displayUnit;

        dataDict.put("id", displayUnitIdentifier);
        dataDict.put("app", pkg.getIdentifier());
        dataDict.put("version", pkg.getVersion());
        dataDict.put("title", pkg.getTitle());
        // Both dates are stored as text in the "yyyy-MM-dd HH:mm:ss" form that getStringFromDate
        // produces.
        dataDict.put("created-at", getStringFromDate(pkg.getCreatedDate()));
        dataDict.put("opened-at", getStringFromDate(pkg.getOpenedDate()));
        dataDict.put("pinning", pkg.isPinning() ? "yes" : "no");

        // Optional fields are left out rather than stored as null.
        if (pkg.getCategory() != null)
            dataDict.put("category", pkg.getCategory());
        if (pkg.getDescription() != null)
            dataDict.put("description", pkg.getDescription());

        if (pkg.hasOwnWidget())
            dataDict.put("has-own-widget", "yes");
        if (pkg.isFullscreenWidget())
            dataDict.put("fullscreen-widget", "yes");
        if (pkg.hasOwnBanner())
            dataDict.put("has-own-banner", "yes");
        if (pkg.hasOwnScreenshot())
            dataDict.put("has-own-screenshot", "yes");

        // The network and adult flags are set only when the store holds a catalog for the package;
        // otherwise both keys are absent.
        StoreCatalog catalog = getCatalogForAppIdentifier(pkg.getIdentifier());
        if (catalog != null) {
            dataDict.put("needs-network", catalog.needsNetwork() ? "yes" : "no");
            dataDict.put("adult-only", catalog.adultOnly() ? "yes" : "no");
        }

        displayUnit = new DisplayUnit(displayUnitIdentifier, "showcase", "packages", dataDict);
        this.cacheDisplayUnit(displayUnit);
        return displayUnit;
    }

    /**
     * Builds the unit for a channel package, marked with the "channel" key and the "channel"
     * template instead of "app".
     */
    protected DisplayUnit getDisplayUnitForChannel(PapyrusPackage pkg) {
        HashMap<String,Object> dataDict = new HashMap<String,Object>();
        String displayUnitIdentifier = String.format("PACKAGES:%s", pkg.getIdentifier());
        DisplayUnit displayUnit = this.getCachedDisplayUnitForIdentifier(displayUnitIdentifier);

        if (displayUnit != null)
            return displayUnit;

        dataDict.put("id", displayUnitIdentifier);
        dataDict.put("channel", pkg.getIdentifier());
        dataDict.put("template", "channel");
        dataDict.put("title", pkg.getTitle());
        dataDict.put("created-at", getStringFromDate(pkg.getCreatedDate()));
        dataDict.put("opened-at", getStringFromDate(pkg.getOpenedDate()));
        dataDict.put("pinning", pkg.isPinning() ? "yes" : "no");

        if (pkg.getCategory() != null)
            dataDict.put("category", pkg.getCategory());
        if (pkg.getDescription() != null)
            dataDict.put("description", pkg.getDescription());

        // Widget, banner, screenshot and catalog flags come from the channel's first member under
        // the current sort rule, not from the channel package itself; an empty channel gets none
        // of them.
        PapyrusPackage firstPkg = getFirstPackageForChannelIdentifier(pkg.getIdentifier());
        if (firstPkg != null) {
            dataDict.put("first.app", firstPkg.getIdentifier());
            dataDict.put("first.title", firstPkg.getTitle());

            if (firstPkg.getDescription() != null)
                dataDict.put("first.description", firstPkg.getDescription());

            if (firstPkg.hasOwnWidget())
                dataDict.put("has-own-widget", "yes");
            if (firstPkg.isFullscreenWidget())
                dataDict.put("fullscreen-widget", "yes");
            if (firstPkg.hasOwnBanner())
                dataDict.put("has-own-banner", "yes");
            if (firstPkg.hasOwnScreenshot())
                dataDict.put("has-own-screenshot", "yes");

            StoreCatalog catalog = getCatalogForAppIdentifier(firstPkg.getIdentifier());
            if (catalog != null) {
                dataDict.put("needs-network", catalog.needsNetwork() ? "yes" : "no");
                dataDict.put("adult-only", catalog.adultOnly() ? "yes" : "no");
            }
        }

        displayUnit = new DisplayUnit(displayUnitIdentifier, "showcase", "packages", dataDict);
        this.cacheDisplayUnit(displayUnit);
        return displayUnit;
    }

    /**
     * Lets updatePackagesViewForPackage force a rebuild of one package's unit; nothing happens if
     * no unit is cached for it.
     */
    protected void uncacheDisplayUnitForPackage(PapyrusPackage pkg) {
        String displayUnitIdentifier = String.format("PACKAGES:%s", pkg.getIdentifier());
        DisplayUnit displayUnit = this.getCachedDisplayUnitForIdentifier(displayUnitIdentifier);

        if (displayUnit != null)
            this.uncacheDisplayUnit(displayUnit);
    }

    protected PapyrusResourceLoader getResourceLoaderForDisplayUnit(DisplayUnit displayUnit) {
        // The "app" key is checked before "channel", so package units use their own catalog and
        // channel units use their first member's catalog.
        String appIdentifier = NSDictionary.getStringForKey(displayUnit.getDataDict(), "app", "");
        if (appIdentifier.length() > 0) {
            return getResourceLoaderForAppIdentifier(appIdentifier);

        } else {
            String channelIdentifier = NSDictionary.getStringForKey(displayUnit.getDataDict(), "channel", "");
            if (channelIdentifier.length() > 0) {
                return getResourceLoaderForChannelIdentifier(channelIdentifier);

            } else {
                // Units with neither key fall back to the default loader.
                return super.getResourceLoader();
            }
        }
    }

    /**
     * Uses the app's catalog loader when the store has a catalog for the app, and the default
     * loader when it does not.
     */
    protected PapyrusResourceLoader getResourceLoaderForAppIdentifier(String appIdentifier) {
        StoreCatalog catalog = getCatalogForAppIdentifier(appIdentifier);

        if (catalog != null) {
            return catalog.getResourceLoader();

        } else {
            return super.getResourceLoader();
        }
    }

    protected PapyrusResourceLoader getResourceLoaderForChannelIdentifier(String channelIdentifier) {
        int packageCount = mPackageStorage.getNumberOfPackagesForChannel(channelIdentifier);

        // An empty channel, or a count that is not positive, skips the lookup of a first member
        // and returns the default loader.
        if (packageCount > 0) {
            PapyrusPackage pkg = getFirstPackageForChannelIdentifier(channelIdentifier);

            if (pkg != null) {
                return getResourceLoaderForAppIdentifier(pkg.getIdentifier());
            }
        }

        return super.getResourceLoader();
    }

    protected StoreCatalog getCatalogForAppIdentifier(String appIdentifier) {
        // For example, "com.example.app" is looked up as the catalog "com.example.app.MainApp".
        String catalogIdentifier = String.format("%s.MainApp", appIdentifier);
        StoreCatalog catalog = mMainStore.getCatalogForIdentifier(catalogIdentifier);

        // A catalog that exists but has no data dictionary is treated the same as a missing one.
        if (catalog == null || catalog.getDataDict() == null) {
            // 해당 카탈로그가 존재하지 않으면 null 을 반환한다.
            return null;
        }

        return catalog;
    }

    /**
     * Returns the package at index 0 of the channel, sorted the same way as this view, so the
     * channel cell and its resource loader match its leading member.
     */
    protected PapyrusPackage getFirstPackageForChannelIdentifier(String channelIdentifier) {
        PackageSortRule sortRule = new PackageSortRule();

        // NOTE: 채널의 첫번째 패키지는 현재 정렬 규칙을 따른다.
        sortRule.sortType = getSortTypeForSortRule(this.getSortRule());
        sortRule.sortOrder = getSortOrderForSortRule(this.getSortRule());

        return mPackageStorage.getPackageAtIndexForChannelWithSortRule(0, channelIdentifier, sortRule);
    }

    protected PackageSortRule.PackageSortType getSortTypeForSortRule(CatalogSortRule sortRule) {
        // A null rule or null key becomes "", which falls through to RUNNING; for example, "title"
        // maps to TITLE, while "downloads" or no key maps to RUNNING.
        String sortKey = (sortRule != null && sortRule.sortKey != null) ? sortRule.sortKey : "";

        if (sortKey.equals("install")) {
            return PackageSortRule.PackageSortType.INSTALL;

        } else if (sortKey.equals("title")) {
            return PackageSortRule.PackageSortType.TITLE;

        } else {
            return PackageSortRule.PackageSortType.RUNNING;
        }
    }

    protected PackageSortRule.PackageSortOrder getSortOrderForSortRule(CatalogSortRule sortRule) {
        // A null rule counts as NOORDER, and any order other than ascending, descending or random
        // also maps to NOORDER.
        StoreCatalog.ShowcaseSortOrder sortOrder = (sortRule != null) ? sortRule.sortOrder : StoreCatalog.ShowcaseSortOrder.NOORDER;

        if (sortOrder == StoreCatalog.ShowcaseSortOrder.ASCENDING)
            return PackageSortRule.PackageSortOrder.ASCENDING;
        else if (sortOrder == StoreCatalog.ShowcaseSortOrder.DESCENDING)
            return PackageSortRule.PackageSortOrder.DESCENDING;
        else if (sortOrder == StoreCatalog.ShowcaseSortOrder.RANDOM)
            return PackageSortRule.PackageSortOrder.RANDOM;
        else
            return PackageSortRule.PackageSortOrder.NOORDER;
    }

    protected void removePackages(ArrayList<PapyrusPackage> packages) {
        for (PapyrusPackage pkg : packages) {
            // Uninstalling a channel first uninstalls each of its members, then the channel
            // package itself.
            if (pkg.getType() != null && pkg.getType().equals("channel")) {
                // 만약 이 패키지가 '채널' 이면, 채널에 속한 패키지도 삭제한다.
                for (int i = mPackageStorage.getNumberOfPackagesForChannel(pkg.getIdentifier()) - 1; i >= 0; --i) {
                    mPackageStorage.uninstallPackage(mPackageStorage.getPackageAtIndexForChannel(i, pkg.getIdentifier()));
                }
            }

            mPackageStorage.uninstallPackage(pkg);
        }

        // 채널 안에서 모든 패키지가 삭제되면 채널 자체도 삭제한다.
        if (mChannel != null && mPackageStorage.getNumberOfPackagesForChannel(mChannel) == 0) {
            PapyrusPackage channelPackage = mPackageStorage.getPackageForIdentifier(mChannel);

            if (channelPackage != null) {
                mPackageStorage.uninstallPackage(channelPackage);
            }
        }

        // The count message uses the number of packages passed in, not the number of members
        // removed with them; a single package gets its own wording.
        String msg = String.format(BKResources.getLocalizedString(R.string.msg_package_005, "%d개의 파일이 삭제되었습니다."), packages.size());
        if (packages.size() == 1)
            msg = BKResources.getLocalizedString(R.string.msg_package_004, "파일이 삭제되었습니다.");

        this.showMessage(msg);
    }

    protected void setPinningForPackage(PapyrusPackage pkg, boolean flag) {
        // The storage is updated first, and the localized confirmation then depends on whether the
        // flag was set or cleared.
        mPackageStorage.setPinningForPackage(pkg, flag);

        String msg = BKResources.getLocalizedString(R.string.msg_package_006, "상단에 고정되었습니다.");
        if (flag == false)
            msg = BKResources.getLocalizedString(R.string.msg_package_007, "상단 고정이 해제되었습니다.");

        this.showMessage(msg);
    }

    /**
     * 다른 패키지 뷰들을 리로드하도록 요청한다.
     */
    protected void reloadOtherPackagesView() {
        // The owner is cast to StoreBaseView here; the lock holds only for the length of the
        // synchronous delegate call.
        StoreBaseView store = (StoreBaseView) this.getOwner();

        mLockReloading = true;
        store.getDelegate().storeViewDidRequestToReloadPackagesView(store);
        mLockReloading = false;
    }

    /**
     * 지정된 위치의 셀 위치에 해당되는 패키지의 배열을 반환한다.
     */
    protected ArrayList<PapyrusPackage> getPackagesAtIndexesForCell(ArrayList<Integer> indexes) {
        ArrayList<PapyrusPackage> packages = new ArrayList<PapyrusPackage>();

        // Indexes whose package cannot be found are skipped, so the result may be shorter than the
        // index list.
        for (Integer index : indexes) {
            PapyrusPackage pkg = getPackageAtIndexForCell(index);
            if (pkg != null)
                packages.add(pkg);
        }

        return packages;
    }

    protected PapyrusPackage getPackageAtIndexForCell(int index) {
        // Cell indexes are relative to the first cell; for example, with getFirstCell() at 10,
        // cell 2 reads display unit 12.
        DisplayUnit displayUnit = getDisplayUnitAtIndex(getFirstCell() + index);
        // Package units carry "app" and channel units carry "channel", so one of the two keys
        // gives the storage identifier.
        String identifier = NSDictionary.getStringForKey(displayUnit.getDataDict(), "app");

        // 만약 app 이름이 없으면, 채널의 이름을 대신 가져온다.
        if (identifier == null)
            identifier = NSDictionary.getStringForKey(displayUnit.getDataDict(), "channel");

        return mPackageStorage.getPackageForIdentifier(identifier);
    }

    /**
     * Same key fallback as getPackageAtIndexForCell, but it starts from a unit already resolved
     * instead of a cell position.
     */
    protected PapyrusPackage getPackageForDisplayUnit(DisplayUnit displayUnit) {
        String identifier = NSDictionary.getStringForKey(displayUnit.getDataDict(), "app");

        // 만약 app 이름이 없으면, 채널의 이름을 대신 가져온다.
        if (identifier == null)
            identifier = NSDictionary.getStringForKey(displayUnit.getDataDict(), "channel");

        return mPackageStorage.getPackageForIdentifier(identifier);
    }

    protected void promptToRemovePackagesAtIndexes(IndexSet indexes) {
        String msg = String.format(BKResources.getLocalizedString(R.string.msg_package_002, "%d개의 파일을 삭제하시겠습니까?"), indexes.size());

        // A single selection whose package has a title uses the titled question; otherwise the
        // count question is used.
        if (indexes.size() == 1) {
            PapyrusPackage pkg = this.getPackageAtIndexForCell(indexes.get(0));

            if (pkg.getTitle() != null) {
                msg = String.format(BKResources.getLocalizedString(R.string.msg_package_001, "‘%s’ 파일을 삭제하시겠습니까?"), pkg.getTitle());
            }
        }

        String cancelTitle = BKResources.getLocalizedString(R.string.label_no, "아니오");
        String okTitle = BKResources.getLocalizedString(R.string.label_yes, "예");
        String title = BKResources.getLocalizedString(R.string.alert_delete_package, "파일 삭제 확인");
        // The tag 2001 is what didClickButtonAtIndex checks before it handles the answer.
        this.promptMessageWithNumber(2001, title, msg, cancelTitle, okTitle, null);

        // The selection is kept until the answer arrives, and didClickButtonAtIndex always resets
        // it to null.
        mIndexesToPrompt = indexes;
    }

    protected String getStringFromDate(Date date) {
        NSDateFormatter formatter = new NSDateFormatter();
        // Every date shown in the cells goes through this single fixed format.
        formatter.setDateFormat("yyyy-MM-dd HH:mm:ss");
        return formatter.getStringFromDate(date);
    }

    @Override
    public void didClickButtonAtIndex(int buttonIndex, int alertTag) {
        // Alerts with any other tag are ignored here.
        if (alertTag == 2001) {
            // mIndexesToPrompt 는 promptToRemovePackagesAtIndexes 에서 설정된다.

            if (buttonIndex == 1) {
                // Button index 1 is treated as confirmation; the deletion then runs the same
                // sequence as the no-prompt branch of the remove action, using the saved
                // selection.
                this.removePackages(this.getPackagesAtIndexesForCell(mIndexesToPrompt));
                this.removeCellsAtIndexes(mIndexesToPrompt);

                this.reloadOtherPackagesView();
                this.updateEmptyView();

                this.performActionWhenDoneWithResult(null);
                this.performScriptWhenDoneWithResult(null);

            } else {
                // 사용자가 '아니오'를 선택한 경우 remove 액션을 취소한다.
                this.cancelScheduledActionWhenDone();
                // Both scheduled follow-ups were registered when the prompt was shown, so both
                // must be cancelled here.
                this.cancelScheduledScriptWhenDone();

            }

            // Cleared after either answer, so a later alert with the same tag cannot reuse an old
            // selection.
            mIndexesToPrompt = null;
        }
    }
}
