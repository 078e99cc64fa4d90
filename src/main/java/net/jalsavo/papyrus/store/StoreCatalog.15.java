package net.jalsavo.papyrus.store;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusCatalog;
import net.jalsavo.papyrus.basekit.BKScriptContext;
import net.jalsavo.papyrus.basekit.JSObject;
import net.jalsavo.papyrus.basekit.NSArray;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.NSRange;

/**
 * Receives catalog changes from scripts and dispatches them by type; a type string it does not
 * recognise is ignored by every script entry point here.
 */
public class StoreCatalog implements StoreCatalogExport {
    private PapyrusCatalog mCatalog;
    private String mDefaultStore;

    /**
     * The value's runtime type picks the operation: a list replaces the named unit's state data, a
     * dictionary replaces its data dictionary, and anything else, including null, resets the unit.
     * The category refresh runs after each update so categories are rebuilt from the new content.
     */
    @Override
    public void scriptUpdateForKey(BKScriptContext context, String type, String name, Object value) {
        if (type.equals("showcase")) {
            if (value instanceof ArrayList) {
                ArrayList<Object> stateData = (ArrayList<Object>) value;
                this.updateShowcaseOfNameWithData(name, stateData);
                this.updateCategoryForShowcaseOfName(name);
            } else if (value instanceof HashMap) {
                HashMap<String, Object> dataDict = (HashMap<String, Object>) value;
                this.updateDataDictForShowcaseOfName(name, dataDict);
                this.updateCategoryForShowcaseOfName(name);
            } else {
                this.resetShowcaseOfName(name);
            }
        } else if (type.equals("collection")) {
            if (value instanceof ArrayList) {
                ArrayList<Object> stateData = (ArrayList<Object>) value;
                this.updateCollectionOfNameWithData(name, stateData);
                this.updateCategoryForCollectionOfName(name);
            } else if (value instanceof HashMap) {
                HashMap<String, Object> dataDict = (HashMap<String, Object>) value;
                this.updateDataDictForCollectionOfName(name, dataDict);
                this.updateCategoryForCollectionOfName(name);
            } else {
                this.resetCollectionOfName(name);
            }
        } else if (type.equals("panes")) {
            if (value instanceof ArrayList) {
                ArrayList<Object> stateData = (ArrayList<Object>) value;
                this.updatePanesOfNameWithData(name, stateData);
                this.updateCategoryForPanesOfName(name);
            } else if (value instanceof HashMap) {
                HashMap<String, Object> dataDict = (HashMap<String, Object>) value;
                this.updateDataDictForPanesOfName(name, dataDict);
                this.updateCategoryForPanesOfName(name);
            } else {
                this.resetPanesOfName(name);
            }
        } else if (type.equals("banner")) {
            if (value instanceof ArrayList) {
                ArrayList<Object> stateData = (ArrayList<Object>) value;
                this.updateBannerOfNameWithData(name, stateData);
                this.updateCategoryForBannerOfName(name);
            } else if (value instanceof HashMap) {
                HashMap<String, Object> dataDict = (HashMap<String, Object>) value;
                this.updateDataDictForBannerOfName(name, dataDict);
                this.updateCategoryForBannerOfName(name);
            } else {
                this.resetBannerOfName(name);
            }
        }
    }

    /**
     * Builds one catalog object from the submitted dictionary and stores it under the identifier.
     * Display unit types also record which named showcase, collection, panes or banner they belong
     * to.
     */
    @Override
    public void scriptSubmitForKey(BKScriptContext context, String type, String name,
                                   String identifier, HashMap<String, Object> dataDict) {
        if (type.equals("showcase")) {
            DisplayUnit unit = new DisplayUnit(identifier, "showcase", name, dataDict);
            this.setDisplayUnitInShowcaseOfName(unit, name);
        } else if (type.equals("collection")) {
            DisplayUnit unit = new DisplayUnit(identifier, "collection", name, dataDict);
            this.setDisplayUnitInCollectionOfName(unit, name);
        } else if (type.equals("panes")) {
            DisplayUnit unit = new DisplayUnit(identifier, "panes", name, dataDict);
            this.setDisplayUnitInPanesOfName(unit, name);
        } else if (type.equals("banner")) {
            DisplayUnit unit = new DisplayUnit(identifier, "banner", name, dataDict);
            this.setDisplayUnitInBannerOfName(unit, name);
        } else if (type.equals("subcatalog")) {
            // Subcatalog units ignore the passed name, always use "catalog" as their name, and are
            // stored by identifier alone.
            DisplayUnit unit = new DisplayUnit(identifier, "subcatalog", "catalog", dataDict);
            this.setDisplayUnitForSubcatalog(unit, identifier);
        } else if (type.equals("product")) {
            ArrayList stores = NSDictionary.getArrayForKey(dataDict, "stores");
            boolean freeOfCharge = NSDictionary.getBoolForKey(dataDict, "free-of-charge");
            ArrayList<String> items = NSDictionary.getArrayForKey(dataDict, "items");

            // A product with no "stores" array, or an empty one, gets exactly one store.
            // Free-of-charge products use "jalsavo"; others use mDefaultStore, whatever it holds
            // at submit time.
            if (stores == null || stores.size() == 0) {
                stores = NSArray.getArrayWithObjects(new String[]{freeOfCharge ? "jalsavo" : mDefaultStore});
            }

            StoreProduct unit = new StoreProduct(identifier, stores, freeOfCharge, items, dataDict);
            this.setProduct(unit);
        } else if (type.equals("series")) {
            String title = NSDictionary.getStringForKey(dataDict, "title");
            StoreSeries unit = new StoreSeries(identifier, title, dataDict);
            this.setSeries(unit);
        } else if (type.equals("item")) {
            String title = NSDictionary.getStringForKey(dataDict, "title");
            ArrayList<String> series = NSDictionary.getArrayForKey(dataDict, "series");
            StoreItem unit = new StoreItem(identifier, title, series, dataDict);
            this.setItem(unit);
        } else if (type.equals("membership")) {
            String title = NSDictionary.getStringForKey(dataDict, "title");
            StoreMembership unit = new StoreMembership(identifier, title, dataDict);
            this.setMembership(unit);
        } else if (type.equals("points")) {
            String title = NSDictionary.getStringForKey(dataDict, "title");
            StorePoints unit = new StorePoints(identifier, title, dataDict);
            this.setPoints(unit);
        } else if (type.equals("event")) {
            String title = NSDictionary.getStringForKey(dataDict, "title");
            StoreEvent unit = new StoreEvent(identifier, title, dataDict);
            this.setEvent(unit);
        } else if (type.equals("app")) {
            String title = NSDictionary.getStringForKey(dataDict, "title");
            StoreApp unit = new StoreApp(identifier, title, dataDict);
            this.setApp(unit);
        } else if (type.equals("ad")) {
            String title = NSDictionary.getStringForKey(dataDict, "title");
            StoreAd unit = new StoreAd(identifier, title, dataDict);
            this.setAd(unit);
        } else if (type.equals("notification")) {
            String title = NSDictionary.getStringForKey(dataDict, "title");
            StoreNotification unit = new StoreNotification(identifier, title, dataDict);
            this.setNotification(unit);
        }
    }

    /**
     * For showcase, panes and banner, a null identifier removes every display unit under the name,
     * and a non-null one removes just that unit. For collection and subcatalog, a null identifier
     * removes nothing.
     */
    @Override
    public void scriptRemoveForKey(BKScriptContext context, String type, String name, String identifier) {
        if (type.equals("showcase")) {
            if (identifier != null) {
                this.removeDisplayUnitForIdentifierInShowcaseOfName(identifier, name);
            } else {
                this.removeDisplayUnitsInShowcaseOfName(name);
            }
        } else if (type.equals("collection")) {
            if (identifier != null) {
                this.removeDisplayUnitForIdentifierInCollectionOfName(identifier, name);
            }
        } else if (type.equals("panes")) {
            if (identifier != null) {
                this.removeDisplayUnitForIdentifierInPanesOfName(identifier, name);
            } else {
                this.removeDisplayUnitsInPanesOfName(name);
            }
        } else if (type.equals("banner")) {
            if (identifier != null) {
                this.removeDisplayUnitForIdentifierInBannerOfName(identifier, name);
            } else {
                this.removeDisplayUnitsInBannerOfName(name);
            }
        } else if (type.equals("subcatalog")) {
            if (identifier != null) {
                this.removeDisplayUnitForSubcatalog(identifier);
            }
        }
    }

    /**
     * With an identifier, the unit is looked up across all units of the type and its categories
     * are changed. Without one, the categories of the named container are changed. A null adding
     * or removing list skips that half.
     */
    @Override
    public void scriptCategorizeForKey(BKScriptContext context, String type, String name, String identifier, ArrayList<Object> addingList, ArrayList<Object> removingList) {
        if (type.equals("showcase")) {
            if (identifier != null) {
                // An identifier that matches no unit makes the whole call a no-op rather than an
                // error.
                DisplayUnit unit = this.getDisplayUnitInShowcasesForIdentifier(identifier);
                if (unit != null) {
                    if (addingList != null) {
                        this.addCategoriesInShowcasesForDisplayUnit((ArrayList) addingList, unit);
                    }
                    // Removals run after additions, so a category named in both lists is handled
                    // by the removal last.
                    if (removingList != null) {
                        this.removeCategoriesInShowcasesForDisplayUnit((ArrayList) removingList, unit);
                    }
                }
            } else {
                if (addingList != null) {
                    this.addCategoriesInShowcaseOfName((ArrayList) addingList, name);
                }
                if (removingList != null) {
                    this.removeCategoriesInShowcaseOfName((ArrayList) removingList, name);
                }
            }
        } else if (type.equals("collection")) {
            if (identifier != null) {
                DisplayUnit unit = this.getDisplayUnitInCollectionsForIdentifier(identifier);
                if (unit != null) {
                    if (addingList != null) {
                        this.addCategoriesInCollectionsForDisplayUnit((ArrayList) addingList, unit);
                    }
                    if (removingList != null) {
                        this.removeCategoriesInCollectionsForDisplayUnit((ArrayList) removingList, unit);
                    }
                }
            } else {
                if (addingList != null) {
                    this.addCategoriesInCollectionOfName((ArrayList) addingList, name);
                }
                if (removingList != null) {
                    this.removeCategoriesInCollectionOfName((ArrayList) removingList, name);
                }
            }
        } else if (type.equals("panes")) {
            if (identifier != null) {
                DisplayUnit unit = this.getDisplayUnitInPanesForIdentifier(identifier);
                if (unit != null) {
                    if (addingList != null) {
                        this.addCategoriesInPanesForDisplayUnit((ArrayList) addingList, unit);
                    }
                    if (removingList != null) {
                        this.removeCategoriesInPanesForDisplayUnit((ArrayList) removingList, unit);
                    }
                }
            } else {
                if (addingList != null) {
                    this.addCategoriesInPanesOfName((ArrayList) addingList, name);
                }
                if (removingList != null) {
                    this.removeCategoriesInPanesOfName((ArrayList) removingList, name);
                }
            }
        } else if (type.equals("banner")) {
            if (identifier != null) {
                DisplayUnit unit = this.getDisplayUnitInBannersForIdentifier(identifier);
                if (unit != null) {
                    if (addingList != null) {
                        this.addCategoriesInBannersForDisplayUnit((ArrayList) addingList, unit);
                    }
                    if (removingList != null) {
                        this.removeCategoriesInBannersForDisplayUnit((ArrayList) removingList, unit);
                    }
                }
            } else {
                if (addingList != null) {
                    this.addCategoriesInBannerOfName((ArrayList) addingList, name);
                }
                if (removingList != null) {
                    this.removeCategoriesInBannerOfName((ArrayList) removingList, name);
                }
            }
        }
    }

    /**
     * Returns the units' data dictionaries in the same order as the units; an empty list gives an
     * empty list.
     */
    protected ArrayList<Object> getDataArrayFromDisplayUnits(ArrayList<DisplayUnit> units) {
        ArrayList<Object> dataArray = new ArrayList<Object>(units.size());

        for (DisplayUnit unit : units) {
            dataArray.add(unit.getDataDict());
        }

        return dataArray;
    }

    /**
     * Expects exactly [location, length]; e.g. [10, 20] gives location 10 and length 20. Any other
     * size returns the range as newly constructed.
     */
    protected NSRange getRangeFromValues(ArrayList<Object> values) {
        NSRange range = new NSRange();

        // Both entries are read with longValue, so a fractional script number such as 2.7 becomes
        // 2.
        if (values.size() == 2) {
            Number location = NSArray.getNumberAtIndex(values, 0);
            Number length = NSArray.getNumberAtIndex(values, 1);

            range.location = location.longValue();
            range.length = length.longValue();
        }

        return range;
    }

    /**
     * Expects exactly [sortKey, orderName]; e.g. ["title", "descending"] gives sort key "title"
     * with DESCENDING. Any other size returns the rule as newly constructed.
     */
    protected CatalogSortRule getSortRuleFromValues(ArrayList<Object> values) {
        CatalogSortRule rule = new CatalogSortRule();

        if (values.size() == 2) {
            String sortKey = NSArray.getStringAtIndex(values, 0);
            String sortOrderName = NSArray.getStringAtIndex(values, 1);
            ShowcaseSortOrder sortOrder = this.getSortOrderForValue(sortOrderName);

            rule.sortKey = sortKey;
            rule.sortOrder = sortOrder;
        }

        return rule;
    }

    /**
     * Matching is exact and case-sensitive; "Ascending" or any unknown name falls through to
     * NOORDER. The value must be non-null because equals is called on it.
     */
    protected ShowcaseSortOrder getSortOrderForValue(String value) {
        if (value.equals("ascending"))
            return ShowcaseSortOrder.ASCENDING;
        else if (value.equals("descending"))
            return ShowcaseSortOrder.DESCENDING;
        else if (value.equals("random"))
            return ShowcaseSortOrder.RANDOM;
        else
            return ShowcaseSortOrder.NOORDER;
    }

    //////////////////////////////////////////////////////////////////////
    // Bridge
    //////////////////////////////////////////////////////////////////////
    public static class Bridge extends JSObject implements StoreCatalog.Export {
        private StoreCatalog mCatalog;

        /**
         * The Export interface is passed with the context to JSObject; every script call below
         * goes through the one wrapped StoreCatalog.
         */
        public Bridge(BKScriptContext context, StoreCatalog catalog) {
            super(context, StoreCatalog.Export.class);
            mCatalog = catalog;
        }

        @Override
        public int count(String type, String name, Object key, Object option) {
            // The context is re-read from the bridge on every call rather than cached, so each
            // call uses whatever context the bridge holds at that moment.
            BKScriptContext context = (BKScriptContext) this.getContext();
            // Script arguments arrive as Object. A key or option that is not a String, and is not
            // null, throws ClassCastException here.
            return mCatalog.scriptCountForKey(context, type, name, (String) key, (String) option);
        }

        @Override
        public ArrayList<Object> values(String type, String name, Object key, Object option, Object range, Object order) {
            BKScriptContext context = (BKScriptContext) this.getContext();
            // Range and order must be script arrays, or null, to survive the ArrayList casts;
            // their contents are interpreted later as a two-element range and sort rule.
            return mCatalog.scriptValuesForKey(context, type, name, (String) key, (String) option, (ArrayList<Object>) range, (ArrayList<Object>) order);
        }

        @Override
        public Object value(String type, String name, String identifier) {
            BKScriptContext context = (BKScriptContext) this.getContext();
            return mCatalog.scriptValueForKey(context, type, name, identifier);
        }

        @Override
        public boolean contains(String type, String name, String identifier) {
            BKScriptContext context = (BKScriptContext) this.getContext();
            return mCatalog.scriptContainsForKey(context, type, name, identifier);
        }

        @Override
        public ArrayList<String> categories(String type, String name, String identifier) {
            BKScriptContext context = (BKScriptContext) this.getContext();
            return mCatalog.scriptCategoriesForKey(context, type, name, identifier);
        }

        @Override
        public String string(String key) {
            BKScriptContext context = (BKScriptContext) this.getContext();
            return mCatalog.scriptLocalizedStringForKey(context, key);
        }

        @Override
        public void update(String type, String name, Object value) {
            BKScriptContext context = (BKScriptContext) this.getContext();
            mCatalog.scriptUpdateForKey(context, type, name, value);
        }

        @Override
        public void submit(String type, String name, String identifier, Object dataDict) {
            BKScriptContext context = (BKScriptContext) this.getContext();
            // The dictionary cast means a non-dictionary submit value fails here, before any
            // dispatch by type.
            mCatalog.scriptSubmitForKey(context, type, name, identifier, (HashMap<String, Object>) dataDict);
        }

        @Override
        public void remove(String type, String name, String identifier) {
            BKScriptContext context = (BKScriptContext) this.getContext();
            mCatalog.scriptRemoveForKey(context, type, name, identifier);
        }

        @Override
        public void categorize(String type, String name, Object identifier, Object addingList, Object removingList) {
            BKScriptContext context = (BKScriptContext) this.getContext();
            // The identifier may be null to target the named container instead of a single unit,
            // so it is cast rather than required.
            mCatalog.scriptCategorizeForKey(
                    context, type, name, (String) identifier,
                    (ArrayList<Object>) addingList, (ArrayList<Object>) removingList);
        }
    }

    //////////////////////////////////////////////////////////////////////
    // Export
    //////////////////////////////////////////////////////////////////////
    public interface Export {
        int count(String type, String name, Object identifier, Object option);

        ArrayList<Object> values(String type, String name, Object identifier, Object option, Object range, Object order);

        Object value(String type, String name, String identifier);

        boolean contains(String type, String name, String identifier);

        ArrayList<String> categories(String type, String name, String identifier);

        String string(String key);

        void update(String type, String name, Object value);

        void submit(String type, String name, String identifier, Object dataDict);

        void remove(String type, String name, String identifier);

        void categorize(String type, String name, Object identifier, Object addingList, Object removingList);
    }

    /**
     * The names "ascending", "descending" and "random" map to the first three constants; NOORDER
     * is the fallback for anything else.
     */
    public enum ShowcaseSortOrder {
        ASCENDING,
        DESCENDING,
        RANDOM,
        NOORDER
    }

    public enum ShowcaseSortType {
        RECOMMEND,
        RECENT,
        TITLE,
        AUTHOR
    }
}
