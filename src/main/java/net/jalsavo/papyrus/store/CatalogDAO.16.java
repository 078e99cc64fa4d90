package net.jalsavo.papyrus.store;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKJsonParser;
import net.jalsavo.papyrus.basekit.NSRange;
import net.jalsavo.papyrus.basekit.NSString;

/**
 * Reads catalog display data from mDatabase. Lookups that query aux tables need a schema attached
 * as "aux"; if it is missing, rawQuery throws and the method returns null.
 */
public class CatalogDAO {
    protected SQLiteDatabase mDatabase = null;

    /**
     * Can be called more than once. After it runs, every lookup fails on the null database and
     * returns null, or false for the contains checks.
     */
    public void release() {
        if (mDatabase != null) {
            mDatabase.close();
        }
        mDatabase = null;
    }

    /**
     * Returns the banner row for this id, built from the main banners table and aux.banners.
     * Returns null when neither table has the id or when any step throws.
     */
    public DisplayUnit getDisplayUnitInBannersForIdentifier(final String identifier) {
        try {
            // There are four placeholders in the query below and all of them bind the same id, so
            // this list must stay at four entries.
            ArrayList<String> params = new ArrayList<String>();
            params.add(identifier);
            params.add(identifier);
            params.add(identifier);
            params.add(identifier);

            String sql = "";
            sql += "SELECT banner, attr1, attr2 FROM ( ";
            // This UNION ALL works like a full outer join. This half keeps every main-table row
            // and pairs it with the aux row for the same id. attr2 is NULL when aux has no such
            // row.
            sql += "SELECT a.banner AS banner, attr1, attr2 FROM ( SELECT id, banner, attr AS attr1 FROM banners WHERE id = ? ) a LEFT JOIN ( SELECT id, banner, attr AS attr2 FROM aux.banners WHERE id = ? ) b ON a.id = b.id ";
            sql += "UNION ALL ";
            // This half adds rows that exist only in aux. "b.id is NULL" drops ids the first half
            // already returned, so each id gives one combined row. In this half the banner name
            // comes from aux and attr1 is NULL.
            sql += "SELECT a.banner AS banner, attr1, attr2 FROM ( SELECT id, banner, attr AS attr2 FROM aux.banners WHERE id = ? ) a LEFT JOIN ( SELECT id, banner, attr AS attr1 FROM banners WHERE id = ? ) b ON a.id = b.id WHERE b.id is NULL ";
            sql += ") ";

            Cursor cursor = mDatabase.rawQuery(sql, params.toArray(new String[]{}));
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }
            // Only the first row is read. If either table has more than one row for the id, the
            // rest are ignored.
            cursor.moveToFirst();
            String bannerName = cursor.getString(0);
            // A NULL attr column becomes an empty map, so the putAll calls below never receive
            // null.
            HashMap<String, Object> dataDictFromDefault = getDictionaryWithUTF8String(cursor.getString(1));
            HashMap<String, Object> dataDictFromCustom = getDictionaryWithUTF8String(cursor.getString(2));
            // The main-table attributes go in first and the aux attributes second, so aux wins on
            // shared keys. For example, {"title":"A","color":"red"} merged with {"color":"blue"}
            // gives {"title":"A","color":"blue"}. Swapping the two putAll calls would reverse
            // which side wins.
            HashMap<String, Object> dataDict = new HashMap<String, Object>();
            dataDict.putAll(dataDictFromDefault);
            dataDict.putAll(dataDictFromCustom);
            DisplayUnit displayUnit = new DisplayUnit(identifier, "banner", bannerName, dataDict);
            cursor.close();

            return displayUnit;
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Showcase version of the banner lookup. It uses the same four-parameter full-outer-join query
     * and the same rule that aux attributes override main ones.
     */
    public DisplayUnit getDisplayUnitInShowcasesForIdentifier(final String identifier) {
        try {
            ArrayList<String> params = new ArrayList<String>();
            params.add(identifier);
            params.add(identifier);
            params.add(identifier);
            params.add(identifier);

            String sql = "";
            sql += "SELECT showcase, attr1, attr2 FROM ( ";
            sql += "SELECT a.showcase AS showcase, attr1, attr2 FROM ( SELECT id, showcase, attr AS attr1 FROM showcases WHERE id = ? ) a LEFT JOIN ( SELECT id, showcase, attr AS attr2 FROM aux.showcases WHERE id = ? ) b ON a.id = b.id ";
            sql += "UNION ALL ";
            sql += "SELECT a.showcase AS showcase, attr1, attr2 FROM ( SELECT id, showcase, attr AS attr2 FROM aux.showcases WHERE id = ? ) a LEFT JOIN ( SELECT id, showcase, attr AS attr1 FROM showcases WHERE id = ? ) b ON a.id = b.id WHERE b.id is NULL ";
            sql += ") ";

            Cursor cursor = mDatabase.rawQuery(sql, params.toArray(new String[]{}));
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }
            cursor.moveToFirst();
            String showcaseName = cursor.getString(0);
            HashMap<String, Object> dataDictFromDefault = getDictionaryWithUTF8String(cursor.getString(1));
            HashMap<String, Object> dataDictFromCustom = getDictionaryWithUTF8String(cursor.getString(2));
            HashMap<String, Object> dataDict = new HashMap<String, Object>();
            dataDict.putAll(dataDictFromDefault);
            dataDict.putAll(dataDictFromCustom);
            DisplayUnit displayUnit = new DisplayUnit(identifier, "showcase", showcaseName, dataDict);
            cursor.close();

            return displayUnit;
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Collection version of the banner lookup. It uses the same four-parameter query, and aux
     * attributes override main ones.
     */
    public DisplayUnit getDisplayUnitInCollectionsForIdentifier(final String identifier) {
        try {
            ArrayList<String> params = new ArrayList<String>();
            params.add(identifier);
            params.add(identifier);
            params.add(identifier);
            params.add(identifier);

            String sql = "";
            sql += "SELECT collection, attr1, attr2 FROM ( ";
            sql += "SELECT a.collection AS collection, attr1, attr2 FROM ( SELECT id, collection, attr AS attr1 FROM collections WHERE id = ? ) a LEFT JOIN ( SELECT id, collection, attr AS attr2 FROM aux.collections WHERE id = ? ) b ON a.id = b.id ";
            sql += "UNION ALL ";
            sql += "SELECT a.collection AS collection, attr1, attr2 FROM ( SELECT id, collection, attr AS attr2 FROM aux.collections WHERE id = ? ) a LEFT JOIN ( SELECT id, collection, attr AS attr1 FROM collections WHERE id = ? ) b ON a.id = b.id WHERE b.id is NULL ";
            sql += ") ";

            Cursor cursor = mDatabase.rawQuery(sql, params.toArray(new String[]{}));
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }
            cursor.moveToFirst();
            String collectionName = cursor.getString(0);
            HashMap<String, Object> dataDictFromDefault = getDictionaryWithUTF8String(cursor.getString(1));
            HashMap<String, Object> dataDictFromCustom = getDictionaryWithUTF8String(cursor.getString(2));
            HashMap<String, Object> dataDict = new HashMap<String, Object>();
            dataDict.putAll(dataDictFromDefault);
            dataDict.putAll(dataDictFromCustom);
            DisplayUnit displayUnit = new DisplayUnit(identifier, "collection", collectionName, dataDict);
            cursor.close();

            return displayUnit;
        } catch (Exception exception) {
            return null;
        }
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInBannerOfName(NSRange range, String galleryName) {
        return null;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInBannerOfNameForCategory(NSRange range, String galleryName, String category) {
        return null;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInPanesOfName(NSRange range, String galleryName) {
        return null;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInPanesOfNameForCategory(NSRange range, String galleryName, String category) {
        return null;
    }

    /**
     * Looks up the purchase row whose purchases column is 'series' for this series. The unit takes
     * its id from the row, not from the argument. Returns null when there is no row or on any
     * error.
     */
    public DisplayUnit getDisplayUnitForPurchaseOfSeries(StoreSeries series) {
        try {
            ArrayList<String> params = new ArrayList<String>();
            params.add(series.getIdentifier());

            String sql = "";
            sql += "SELECT id, attr FROM purchases WHERE id = ? AND purchases = 'series'";

            // Only the first matching row is used.
            Cursor cursor = mDatabase.rawQuery(sql, params.toArray(new String[]{}));
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }
            cursor.moveToFirst();
            String identifier = cursor.getString(0);
            HashMap<String, Object> dataDict = getDictionaryWithUTF8String(cursor.getString(1));
            DisplayUnit displayUnit = new DisplayUnit(identifier, "purchase", "series", dataDict);
            cursor.close();

            return displayUnit;
        } catch (Exception exception) {
            return null;
        }
    }

    public DisplayUnit getDisplayUnitForPurchaseOfItem(StoreItem item) {
        try {
            ArrayList<String> params = new ArrayList<String>();
            params.add(item.getIdentifier());

            String sql = "";
            sql += "SELECT id, attr FROM purchases WHERE id = ? AND purchases = 'items'";

            Cursor cursor = mDatabase.rawQuery(sql, params.toArray(new String[]{}));
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }
            cursor.moveToFirst();
            String identifier = cursor.getString(0);
            HashMap<String, Object> dataDict = getDictionaryWithUTF8String(cursor.getString(1));
            DisplayUnit displayUnit = new DisplayUnit(identifier, "purchase", "items", dataDict);
            cursor.close();

            return displayUnit;
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * The row is matched on purchases = 'memberships', but the unit is named "membership".
     * Anything that compares unit names must use the string given here.
     */
    public DisplayUnit getDisplayUnitForPurchaseOfMembership(StoreMembership membership) {
        try {
            ArrayList<String> params = new ArrayList<String>();
            params.add(membership.getIdentifier());

            String sql = "";
            sql += "SELECT id, attr FROM purchases WHERE id = ? AND purchases = 'memberships'";

            Cursor cursor = mDatabase.rawQuery(sql, params.toArray(new String[]{}));
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }
            cursor.moveToFirst();
            String identifier = cursor.getString(0);
            HashMap<String, Object> dataDict = getDictionaryWithUTF8String(cursor.getString(1));
            DisplayUnit displayUnit = new DisplayUnit(identifier, "purchase", "membership", dataDict);
            cursor.close();

            return displayUnit;
        } catch (Exception exception) {
            return null;
        }
    }

    public DisplayUnit getDisplayUnitForPurchaseOfPoints(StorePoints points) {
        try {
            ArrayList<String> params = new ArrayList<String>();
            params.add(points.getIdentifier());

            String sql = "";
            sql += "SELECT id, attr FROM purchases WHERE id = ? AND purchases = 'points'";

            Cursor cursor = mDatabase.rawQuery(sql, params.toArray(new String[]{}));
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }
            cursor.moveToFirst();
            String identifier = cursor.getString(0);
            HashMap<String, Object> dataDict = getDictionaryWithUTF8String(cursor.getString(1));
            DisplayUnit displayUnit = new DisplayUnit(identifier, "purchase", "points", dataDict);
            cursor.close();

            return displayUnit;
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Same pattern as the purchase lookups, but reads the promos table. Returns null when there is
     * no row or on any error.
     */
    public DisplayUnit getDisplayUnitForPromoOfSeries(StoreSeries series) {
        try {
            ArrayList<String> params = new ArrayList<String>();
            params.add(series.getIdentifier());

            String sql = "";
            sql += "SELECT id, attr FROM promos WHERE id = ? AND promos = 'series'";

            Cursor cursor = mDatabase.rawQuery(sql, params.toArray(new String[]{}));
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }
            cursor.moveToFirst();
            String identifier = cursor.getString(0);
            HashMap<String, Object> dataDict = getDictionaryWithUTF8String(cursor.getString(1));
            DisplayUnit displayUnit = new DisplayUnit(identifier, "promo", "series", dataDict);
            cursor.close();

            return displayUnit;
        } catch (Exception exception) {
            return null;
        }
    }

    public DisplayUnit getDisplayUnitForPromoOfItem(StoreItem item) {
        try {
            ArrayList<String> params = new ArrayList<String>();
            params.add(item.getIdentifier());

            String sql = "";
            sql += "SELECT id, attr FROM promos WHERE id = ? AND promos = 'items'";

            Cursor cursor = mDatabase.rawQuery(sql, params.toArray(new String[]{}));
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }
            cursor.moveToFirst();
            String identifier = cursor.getString(0);
            HashMap<String, Object> dataDict = getDictionaryWithUTF8String(cursor.getString(1));
            DisplayUnit displayUnit = new DisplayUnit(identifier, "promo", "items", dataDict);
            cursor.close();

            return displayUnit;
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * The row is matched on promos = 'memberships', while the unit is named "membership".
     */
    public DisplayUnit getDisplayUnitForPromoOfMembership(StoreMembership membership) {
        try {
            ArrayList<String> params = new ArrayList<String>();
            params.add(membership.getIdentifier());

            String sql = "";
            sql += "SELECT id, attr FROM promos WHERE id = ? AND promos = 'memberships'";

            Cursor cursor = mDatabase.rawQuery(sql, params.toArray(new String[]{}));
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }
            cursor.moveToFirst();
            String identifier = cursor.getString(0);
            HashMap<String, Object> dataDict = getDictionaryWithUTF8String(cursor.getString(1));
            DisplayUnit displayUnit = new DisplayUnit(identifier, "promo", "membership", dataDict);
            cursor.close();

            return displayUnit;
        } catch (Exception exception) {
            return null;
        }
    }

    public DisplayUnit getDisplayUnitForPromoOfPoints(StorePoints points) {
        try {
            ArrayList<String> params = new ArrayList<String>();
            params.add(points.getIdentifier());

            String sql = "";
            sql += "SELECT id, attr FROM promos WHERE id = ? AND promos = 'points'";

            Cursor cursor = mDatabase.rawQuery(sql, params.toArray(new String[]{}));
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }
            cursor.moveToFirst();
            String identifier = cursor.getString(0);
            HashMap<String, Object> dataDict = getDictionaryWithUTF8String(cursor.getString(1));
            DisplayUnit displayUnit = new DisplayUnit(identifier, "promo", "points", dataDict);
            cursor.close();

            return displayUnit;
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Same pattern, against the readings table. Returns null when there is no row or on any error.
     */
    public DisplayUnit getDisplayUnitForReadingOfSeries(StoreSeries series) {
        try {
            ArrayList<String> params = new ArrayList<String>();
            params.add(series.getIdentifier());

            String sql = "";
            sql += "SELECT id, attr FROM readings WHERE id = ? AND readings = 'series'";

            Cursor cursor = mDatabase.rawQuery(sql, params.toArray(new String[]{}));
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }
            cursor.moveToFirst();
            String identifier = cursor.getString(0);
            HashMap<String, Object> dataDict = getDictionaryWithUTF8String(cursor.getString(1));
            DisplayUnit displayUnit = new DisplayUnit(identifier, "reading", "series", dataDict);
            cursor.close();

            return displayUnit;
        } catch (Exception exception) {
            return null;
        }
    }

    public DisplayUnit getDisplayUnitForReadingOfItem(StoreItem item) {
        try {
            ArrayList<String> params = new ArrayList<String>();
            params.add(item.getIdentifier());

            String sql = "";
            sql += "SELECT id, attr FROM readings WHERE id = ? AND readings = 'items'";

            Cursor cursor = mDatabase.rawQuery(sql, params.toArray(new String[]{}));
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }
            cursor.moveToFirst();
            String identifier = cursor.getString(0);
            HashMap<String, Object> dataDict = getDictionaryWithUTF8String(cursor.getString(1));
            DisplayUnit displayUnit = new DisplayUnit(identifier, "reading", "items", dataDict);
            cursor.close();

            return displayUnit;
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Returns only the parsed attr map for the product. Null means there is no row or the lookup
     * failed. An empty map means the row exists but its attr is NULL.
     */
    public HashMap<String, Object> getDataDictForAuxiliaryOfProduct(StoreProduct product) {
        try {
            ArrayList<String> params = new ArrayList<String>();
            params.add(product.getIdentifier());

            String sql = "";
            sql += "SELECT attr FROM auxiliary WHERE id = ? AND auxiliary = 'products'";

            Cursor cursor = mDatabase.rawQuery(sql, params.toArray(new String[]{}));
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }
            cursor.moveToFirst();
            HashMap<String, Object> dataDict = getDictionaryWithUTF8String(cursor.getString(0));
            cursor.close();

            return dataDict;
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Series version of the auxiliary lookup. Null means there is no row or an error, and an empty
     * map means a NULL attr.
     */
    public HashMap<String, Object> getDataDictForAuxiliaryOfSeries(StoreSeries series) {
        try {
            ArrayList<String> params = new ArrayList<String>();
            params.add(series.getIdentifier());

            String sql = "";
            sql += "SELECT attr FROM auxiliary WHERE id = ? AND auxiliary = 'series'";

            Cursor cursor = mDatabase.rawQuery(sql, params.toArray(new String[]{}));
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }
            cursor.moveToFirst();
            HashMap<String, Object> dataDict = getDictionaryWithUTF8String(cursor.getString(0));
            cursor.close();

            return dataDict;
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Item version of the auxiliary lookup. Null means there is no row or an error, and an empty
     * map means a NULL attr.
     */
    public HashMap<String, Object> getDataDictForAuxiliaryOfItem(StoreItem item) {
        try {
            ArrayList<String> params = new ArrayList<String>();
            params.add(item.getIdentifier());

            String sql = "";
            sql += "SELECT attr FROM auxiliary WHERE id = ? AND auxiliary = 'items'";

            Cursor cursor = mDatabase.rawQuery(sql, params.toArray(new String[]{}));
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }
            cursor.moveToFirst();
            HashMap<String, Object> dataDict = getDictionaryWithUTF8String(cursor.getString(0));
            cursor.close();

            return dataDict;
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Finds a showcase row whose item column equals this item's id. Aux rows get a constant item
     * value, so only main-table rows can match a real id. Any failure returns null.
     */
    public DisplayUnit getDisplayUnitForItem(StoreItem item) {
        try {
            ArrayList<String> params = new ArrayList<String>();
            params.add(item.getIdentifier());

            String sql = "";
            sql += "SELECT id, showcase, attr FROM (";
            sql += "SELECT id, showcase, attr, item FROM showcases UNION ALL SELECT id, showcase, attr, '' as item FROM aux.showcase) WHERE item = ?";

            Cursor cursor = mDatabase.rawQuery(sql, params.toArray(new String[]{}));
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }
            cursor.moveToFirst();
            String identifier = cursor.getString(0);
            String showcaseName = cursor.getString(1);
            HashMap<String, Object> dataDict = getDictionaryWithUTF8String(cursor.getString(2));
            DisplayUnit displayUnit = new DisplayUnit(identifier, "showcase", showcaseName, dataDict);
            cursor.close();

            return displayUnit;
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * COUNT(*) always returns exactly one row, so the empty-cursor branch is only a guard. False
     * means either that no row exists or that the query threw, because exceptions are swallowed.
     */
    public boolean containsProduct(StoreProduct product) {
        boolean containsProduct = false;
        try {
            ArrayList<String> params = new ArrayList<String>();
            params.add(product.getIdentifier());

            String sql = "";
            sql += "SELECT COUNT(*) FROM products WHERE id = ?";

            Cursor cursor = mDatabase.rawQuery(sql, params.toArray(new String[]{}));
            if (cursor.getCount() == 0) {
                cursor.close();
                return false;
            }
            cursor.moveToFirst();
            int numberOfRecords = cursor.getInt(0);
            if (numberOfRecords > 0) {
                containsProduct = true;
            }
            cursor.close();
        } catch (Exception exception) {
        }
        return containsProduct;
    }

    /**
     * Same as containsProduct, against the items table. False covers both "not found" and "query
     * failed".
     */
    public boolean containsItem(StoreItem item) {
        boolean containsItem = false;
        try {
            ArrayList<String> params = new ArrayList<String>();
            params.add(item.getIdentifier());

            String sql = "";
            sql += "SELECT COUNT(*) FROM items WHERE id = ?";

            Cursor cursor = mDatabase.rawQuery(sql, params.toArray(new String[]{}));
            if (cursor.getCount() == 0) {
                cursor.close();
                return false;
            }
            cursor.moveToFirst();
            int numberOfRecords = cursor.getInt(0);
            if (numberOfRecords > 0) {
                containsItem = true;
            }
            cursor.close();
        } catch (Exception exception) {
        }
        return containsItem;
    }

    //
    // helpers
    //
    private String getOrderClauseForSortRule(CatalogSortRule sortRule, boolean prependNamespace) {
        // A random order ignores sortKey completely.
        if (sortRule.sortOrder == StoreCatalog.ShowcaseSortOrder.RANDOM) {
            return "RANDOM()";
        }

        // A null sortKey falls back to ordering by id. Hyphens become underscores so that keys
        // like "sale-date" match the column "sale_date".
        String rawColumn = null;
        String rawString = sortRule.sortKey;
        if (sortRule.sortKey != null) {
            rawColumn = rawString.replace("-", "_");
        } else {
            rawColumn = "id";
        }

        // Every order other than RANDOM and ASCENDING sorts descending.
        String orderKeyword = (sortRule.sortOrder == StoreCatalog.ShowcaseSortOrder.ASCENDING) ? "ASC" : "DESC";
        ArrayList<String> components = null;

        if (sortRule.sortKey != null) {
            components = NSString.getComponentsSeparatedByString(sortRule.sortKey, ";");
        }

        // A key of the form "column;expression" sorts by the expression, with "$_" replaced by the
        // column. For example, "sale-price;IFNULL($_, 0)" gives "IFNULL(sale_price, 0)". A key
        // with any other number of parts is used whole.
        if (components != null && components.size() == 2) {
            String tableColumn = components.get(0).replace("-", "_");
            String keyColumn = components.get(1).replace("$_", tableColumn);
            rawColumn = keyColumn;
        }

        if (prependNamespace) {
            String table = "id";
            String column = "";
            if (rawColumn.equals("rowid")) {
                column = rawColumn;
            } else {
                column = String.format("%s", table);
            }
            return String.format("%s %s", column, orderKeyword);
        } else {
            return String.format("%s %s", rawColumn, orderKeyword);
        }
    }

    /**
     * Builds one placeholder per category. For example, three categories give "?,?,?". The caller
     * must bind exactly categories.size() values, in order. An empty list gives "".
     */
    private String getInClauseForCategories(ArrayList<String> categories) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < categories.size(); i++) {
            if (i != 0) {
                builder.append(",");
            }
            builder.append("?");
        }
        return builder.toString();
    }

    /**
     * Builds one three-placeholder tuple per category. For example, two categories give "(?, ?,
     * ?),(?, ?, ?)", which need six bound values. An empty list gives "".
     */
    private String getValuesClauseForCategories(ArrayList<String> categories) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < categories.size(); i++) {
            if (i != 0) {
                builder.append(",");
            }
            builder.append("(?, ?, ?)");
        }
        return builder.toString();
    }

    /**
     * Unlike the category helpers, this puts the values directly in the SQL instead of using
     * placeholders. For example, [a, b"c] becomes "a","b""c". A null entry becomes the text "null"
     * in quotes.
     */
    private String getInClauseForIdentifiers(ArrayList<String> identifiers) {
        StringBuilder builder = new StringBuilder();
        for (String identifier : identifiers) {
            if (builder.length() > 0) {
                builder.append(",");
            }
            // double quotes inside an identifier are doubled so the quoted literal cannot be broken out of
            builder.append(String.format("\"%s\"", String.valueOf(identifier).replace("\"", "\"\"")));
        }
        return builder.toString();
    }

    /**
     * Treats a NULL column as an empty map so that callers can merge the result without null
     * checks. Text that parses to something other than a JSON object fails the cast, and the
     * calling lookup then returns null.
     */
    private HashMap<String, Object> getDictionaryWithUTF8String(String utf8string) {
        if (utf8string != null) {
            return (HashMap<String, Object>) BKJsonParser.parseText(utf8string);
        } else {
            return new HashMap<String, Object>();
        }
    }
}
