package net.jalsavo.papyrus.store;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import net.jalsavo.papyrus.basekit.NSRange;

/**
 * Reads display units from the collections table, filtered by collection name and a list of
 * series, and optionally by membership code and category. Paging works by row offset. Every unit
 * is built with the kind "collection" and the requested collection name.
 */
public class CatalogDAO {
    /**
     * Every query runs on this handle. If it is null, the call throws inside its try block and
     * returns null or the count value.
     */
    protected SQLiteDatabase mDatabase;

    /**
     * Returns the unit at a zero-based offset among rows of the collection whose series is in the
     * list, or null if there is none.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForSeriesIdentifiers(int index, String collectionName, ArrayList<String> seriesIdentifiers) {
        try {
            // With no ORDER BY, the row at a given offset follows SQLite's scan order and is not
            // fixed by any column.
            String sql = "SELECT id, attr FROM collections WHERE collection = ? AND series IN (%s) LIMIT ?, 1";
            sql = String.format(sql, getInClauseForIdentifiers(seriesIdentifiers));

            ArrayList<String> params = new ArrayList<>();
            params.add(collectionName);
            // SQLite reads "LIMIT a, b" as offset a and count b. Index 0 is the first matching
            // row, and an index past the end yields no row and a null return.
            params.add(String.format("%d", index));
            // Values bind to the ? marks in order: collection name, then offset. The series list
            // was spliced into the SQL text by String.format above, so it takes no entry here.
            Cursor results = mDatabase.rawQuery(sql, params.toArray(new String[0]));
            // No rows means the offset is past the end or nothing matched. The cursor is closed
            // before returning.
            if (results.getCount() == 0) {
                results.close();
                return null;
            }

            results.moveToFirst();
            String objId = results.getString(0);
            HashMap<String, Object> attr = this.getDictionaryWithUTF8String(results.getString(1));
            HashMap<String, Object> attr2 = new HashMap<>();
            // The unit gets a new map rather than the one returned by getDictionaryWithUTF8String.
            // The copy is shallow, so nested values are still shared.
            attr2.putAll(attr);
            DisplayUnit du = new DisplayUnit(objId, "collection", collectionName, attr2);

            results.close();

            return du;

        } catch (Exception e) {
        }
        // Any exception thrown while querying or building the unit ends here as null, including a
        // null mDatabase. A missing row and a failed load look the same to the caller.
        return null;
    }

    /**
     * Like the unsorted lookup, but the offset is taken after ordering by the sort rule.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForSeriesIdentifiersWithSortRule(int index, String collectionName, ArrayList<String> seriesIdentifiers, CatalogSortRule sortRule) {
        try {
            // The ORDER BY text comes from getOrderClauseForSortRule and is spliced in, not bound.
            // It sits before LIMIT, so the offset counts rows in sorted order.
            String sql = "SELECT id, attr FROM collections WHERE collection = ? AND series IN (%s) ORDER BY %s LIMIT ?, 1";
            sql = String.format(sql, getInClauseForIdentifiers(seriesIdentifiers), this.getOrderClauseForSortRule(sortRule, false));

            ArrayList<String> params = new ArrayList<>();
            params.add(collectionName);
            params.add(String.format("%d", index));
            Cursor results = mDatabase.rawQuery(sql, params.toArray(new String[0]));
            if (results.getCount() == 0) {
                results.close();
                return null;
            }

            results.moveToFirst();
            String objId = results.getString(0);
            HashMap<String, Object> attr = this.getDictionaryWithUTF8String(results.getString(1));
            HashMap<String, Object> attr2 = new HashMap<>();
            attr2.putAll(attr);
            DisplayUnit du = new DisplayUnit(objId, "collection", collectionName, attr2);

            results.close();

            return du;

        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Returns one page of units. Null means failure, and an empty list means no rows in range.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForSeriesIdentifiers(NSRange range, String collectionName, ArrayList<String> seriesIdentifiers) {
        try {
            String sql = "SELECT id, attr FROM collections WHERE collection = ? AND series IN (%s) LIMIT ?, ?";
            sql = String.format(sql, getInClauseForIdentifiers(seriesIdentifiers));

            ArrayList<String> params = new ArrayList<>();
            params.add(collectionName);
            params.add(String.format("%d", (int) range.location));
            // Example: location 20 and length 10 give LIMIT 20, 10, the 21st to 30th matching
            // rows, with fewer near the end. The casts narrow both fields to int.
            params.add(String.format("%d", (int) range.length));
            Cursor results = mDatabase.rawQuery(sql, params.toArray(new String[0]));

            ArrayList<DisplayUnit> displayUnits = new ArrayList<>();
            // moveToFirst returns false on an empty cursor, so no match gives an empty list, not
            // null.
            if (results.moveToFirst()) {
                while (!results.isAfterLast()) {
                    String objId = results.getString(0);
                    HashMap<String, Object> attr = this.getDictionaryWithUTF8String(results.getString(1));
                    HashMap<String, Object> attr2 = new HashMap<>();
                    attr2.putAll(attr);
                    DisplayUnit du = new DisplayUnit(objId, "collection", collectionName, attr2);
                    displayUnits.add(du);
                    results.moveToNext();
                }
            }
            results.close();

            return displayUnits;

        } catch (Exception e) {
        }
        // Null here means the query or a row conversion threw. An empty result is an empty list.
        return null;
    }

    /**
     * Sorted version of the page lookup. The range applies after ordering.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForSeriesIdentifiersWithSortRule(NSRange range, String collectionName, ArrayList<String> seriesIdentifiers, CatalogSortRule sortRule) {
        try {
            String sql = "SELECT id, attr FROM collections WHERE collection = ? AND series IN (%s) ORDER BY %s LIMIT ?, ?";
            sql = String.format(sql, getInClauseForIdentifiers(seriesIdentifiers), this.getOrderClauseForSortRule(sortRule, false));

            ArrayList<String> params = new ArrayList<>();
            params.add(collectionName);
            params.add(String.format("%d", (int) range.location));
            params.add(String.format("%d", (int) range.length));
            Cursor results = mDatabase.rawQuery(sql, params.toArray(new String[0]));

            ArrayList<DisplayUnit> displayUnits = new ArrayList<>();
            if (results.moveToFirst()) {
                while (!results.isAfterLast()) {
                    String objId = results.getString(0);
                    HashMap<String, Object> attr = this.getDictionaryWithUTF8String(results.getString(1));
                    HashMap<String, Object> attr2 = new HashMap<>();
                    attr2.putAll(attr);
                    DisplayUnit du = new DisplayUnit(objId, "collection", collectionName, attr2);
                    displayUnits.add(du);
                    results.moveToNext();
                }
            }
            results.close();

            return displayUnits;

        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Counts units in the collection that also belong to the given membership code and one of the
     * series.
     */
    public int getNumberOfDisplayUnitsInCollectionOfNameForSeriesIdentifiers(String collectionName, String membershipCode, ArrayList<String> seriesIdentifiers) {
        try {
            // The membership subquery also filters by collection, so a membership row for the same
            // id under another collection is not counted.
            String sql = "SELECT COUNT(id) FROM collections WHERE collection = ? AND id IN ( SELECT id FROM ( SELECT id FROM collection_to_membership WHERE collection = ? AND membership = ? ) ) AND series IN (%s)";
            sql = String.format(sql, getInClauseForIdentifiers(seriesIdentifiers));

            ArrayList<String> params = new ArrayList<>();
            params.add(collectionName);
            // The name is bound twice because it fills two ? marks, one in the outer query and one
            // in the subquery. The order must stay: outer collection, subquery collection,
            // membership code.
            params.add(collectionName);
            params.add(membershipCode);
            Cursor results = mDatabase.rawQuery(sql, params.toArray(new String[0]));
            if (results.getCount() == 0) {
                results.close();
                // This value is returned both here and from the catch block, so a caller cannot
                // tell an empty cursor from a failed query. A COUNT without GROUP BY always yields
                // one row, so a real zero comes back as 0, not as this value.
                return 2147483646;
            }

            results.moveToFirst();
            int count = results.getInt(0);
            results.close();

            return count;

        } catch (Exception e) {
        }
        return 2147483646;
    }

    /**
     * Single-unit lookup further restricted to ids listed for this membership code within the same
     * collection.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForSeriesIdentifiers(int index, String collectionName, String membershipCode, ArrayList<String> seriesIdentifiers) {
        try {
            String sql = "SELECT id, attr FROM collections WHERE collection = ? AND id IN ( SELECT id FROM ( SELECT id FROM collection_to_membership WHERE collection = ? AND membership = ? ) ) AND series IN (%s) LIMIT ?, 1";
            sql = String.format(sql, getInClauseForIdentifiers(seriesIdentifiers));

            ArrayList<String> params = new ArrayList<>();
            params.add(collectionName);
            params.add(collectionName);
            params.add(membershipCode);
            // Offset binds last because LIMIT is the last ? in the statement.
            params.add(String.format("%d", index));
            Cursor results = mDatabase.rawQuery(sql, params.toArray(new String[0]));
            if (results.getCount() == 0) {
                results.close();
                return null;
            }

            results.moveToFirst();
            String objId = results.getString(0);
            HashMap<String, Object> attr = this.getDictionaryWithUTF8String(results.getString(1));
            HashMap<String, Object> attr2 = new HashMap<>();
            attr2.putAll(attr);
            DisplayUnit du = new DisplayUnit(objId, "collection", collectionName, attr2);

            results.close();

            return du;

        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Membership-restricted lookup with the offset taken after sorting.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForSeriesIdentifiersWithSortRule(int index, String collectionName, String membershipCode, ArrayList<String> seriesIdentifiers, CatalogSortRule sortRule) {
        try {
            String sql = "SELECT id, attr FROM collections WHERE collection = ? AND id IN ( SELECT id FROM ( SELECT id FROM collection_to_membership WHERE collection = ? AND membership = ? ) ) AND series IN (%s) ORDER BY %s LIMIT ?, 1";
            sql = String.format(sql, getInClauseForIdentifiers(seriesIdentifiers), this.getOrderClauseForSortRule(sortRule, false));

            ArrayList<String> params = new ArrayList<>();
            params.add(collectionName);
            params.add(collectionName);
            params.add(membershipCode);
            params.add(String.format("%d", index));
            Cursor results = mDatabase.rawQuery(sql, params.toArray(new String[0]));
            if (results.getCount() == 0) {
                results.close();
                return null;
            }

            results.moveToFirst();
            String objId = results.getString(0);
            HashMap<String, Object> attr = this.getDictionaryWithUTF8String(results.getString(1));
            HashMap<String, Object> attr2 = new HashMap<>();
            attr2.putAll(attr);
            DisplayUnit du = new DisplayUnit(objId, "collection", collectionName, attr2);

            results.close();

            return du;

        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Page of membership-restricted units in unsorted scan order.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForSeriesIdentifiers(NSRange range, String collectionName, String membershipCode, ArrayList<String> seriesIdentifiers) {
        try {
            String sql = "SELECT id, attr FROM collections WHERE collection = ? AND id IN ( SELECT id FROM ( SELECT id FROM collection_to_membership WHERE collection = ? AND membership = ? ) ) AND series IN (%s) LIMIT ?, ?";
            sql = String.format(sql, getInClauseForIdentifiers(seriesIdentifiers));

            ArrayList<String> params = new ArrayList<>();
            params.add(collectionName);
            params.add(collectionName);
            params.add(membershipCode);
            params.add(String.format("%d", (int) range.location));
            params.add(String.format("%d", (int) range.length));
            Cursor results = mDatabase.rawQuery(sql, params.toArray(new String[0]));

            ArrayList<DisplayUnit> displayUnits = new ArrayList<>();
            if (results.moveToFirst()) {
                while (!results.isAfterLast()) {
                    String objId = results.getString(0);
                    HashMap<String, Object> attr = this.getDictionaryWithUTF8String(results.getString(1));
                    HashMap<String, Object> attr2 = new HashMap<>();
                    attr2.putAll(attr);
                    DisplayUnit du = new DisplayUnit(objId, "collection", collectionName, attr2);
                    displayUnits.add(du);
                    results.moveToNext();
                }
            }
            results.close();

            return displayUnits;

        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Page of membership-restricted units. The range applies after sorting.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForSeriesIdentifiersWithSortRule(NSRange range, String collectionName, String membershipCode, ArrayList<String> seriesIdentifiers, CatalogSortRule sortRule) {
        try {
            String sql = "SELECT id, attr FROM collections WHERE collection = ? AND id IN ( SELECT id FROM ( SELECT id FROM collection_to_membership WHERE collection = ? AND membership = ? ) ) AND series IN (%s) ORDER BY %s LIMIT ?, ?";
            sql = String.format(sql, getInClauseForIdentifiers(seriesIdentifiers), this.getOrderClauseForSortRule(sortRule, false));

            ArrayList<String> params = new ArrayList<>();
            params.add(collectionName);
            params.add(collectionName);
            params.add(membershipCode);
            params.add(String.format("%d", (int) range.location));
            params.add(String.format("%d", (int) range.length));
            Cursor results = mDatabase.rawQuery(sql, params.toArray(new String[0]));

            ArrayList<DisplayUnit> displayUnits = new ArrayList<>();
            if (results.moveToFirst()) {
                while (!results.isAfterLast()) {
                    String objId = results.getString(0);
                    HashMap<String, Object> attr = this.getDictionaryWithUTF8String(results.getString(1));
                    HashMap<String, Object> attr2 = new HashMap<>();
                    attr2.putAll(attr);
                    DisplayUnit du = new DisplayUnit(objId, "collection", collectionName, attr2);
                    displayUnits.add(du);
                    results.moveToNext();
                }
            }
            results.close();

            return displayUnits;

        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Counts units listed under the category for this collection whose series is in the list.
     */
    public int getNumberOfDisplayUnitsInCollectionOfNameForCategoryForSeriesIdentifiers(String collectionName, String categoryName, ArrayList<String> seriesIdentifiers) {
        try {
            // Category queries never test collections.collection directly. Collection and category
            // narrow the rows only through collection_to_category.
            String sql = "SELECT COUNT(id) FROM collections WHERE id IN ( SELECT id FROM ( SELECT id FROM collection_to_category WHERE collection = ? AND category = ? ) ) AND series IN (%s)";
            sql = String.format(sql, getInClauseForIdentifiers(seriesIdentifiers));

            ArrayList<String> params = new ArrayList<>();
            params.add(collectionName);
            params.add(categoryName);
            Cursor results = mDatabase.rawQuery(sql, params.toArray(new String[0]));
            if (results.getCount() == 0) {
                results.close();
                // Same value as the catch block below, so an empty cursor and a thrown exception
                // look alike to the caller.
                return 2147483646;
            }

            results.moveToFirst();
            int count = results.getInt(0);
            results.close();

            return count;

        } catch (Exception e) {
        }
        return 2147483646;
    }

    /**
     * Returns the unit at an offset among the category's rows, or null.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoryForSeriesIdentifiers(int index, String collectionName, String categoryName, ArrayList<String> seriesIdentifiers) {
        try {
            String sql = "SELECT id, attr FROM collections WHERE id IN ( SELECT id FROM ( SELECT id FROM collection_to_category WHERE collection = ? AND category = ? ) ) AND series IN (%s) LIMIT ?, 1";
            sql = String.format(sql, getInClauseForIdentifiers(seriesIdentifiers));

            ArrayList<String> params = new ArrayList<>();
            params.add(collectionName);
            params.add(categoryName);
            params.add(String.format("%d", index));
            Cursor results = mDatabase.rawQuery(sql, params.toArray(new String[0]));
            if (results.getCount() == 0) {
                results.close();
                return null;
            }

            results.moveToFirst();
            String objId = results.getString(0);
            HashMap<String, Object> attr = this.getDictionaryWithUTF8String(results.getString(1));
            HashMap<String, Object> attr2 = new HashMap<>();
            attr2.putAll(attr);
            DisplayUnit du = new DisplayUnit(objId, "collection", collectionName, attr2);

            results.close();

            return du;

        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Category lookup with the offset taken after sorting.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoryForSeriesIdentifiersWithSortRule(int index, String collectionName, String categoryName, ArrayList<String> seriesIdentifiers, CatalogSortRule sortRule) {
        try {
            String sql = "SELECT id, attr FROM collections WHERE id IN ( SELECT id FROM ( SELECT id FROM collection_to_category WHERE collection = ? AND category = ? ) ) AND series IN (%s) ORDER BY %s LIMIT ?, 1";
            sql = String.format(sql, getInClauseForIdentifiers(seriesIdentifiers), this.getOrderClauseForSortRule(sortRule, false));

            ArrayList<String> params = new ArrayList<>();
            params.add(collectionName);
            params.add(categoryName);
            params.add(String.format("%d", index));
            Cursor results = mDatabase.rawQuery(sql, params.toArray(new String[0]));
            if (results.getCount() == 0) {
                results.close();
                return null;
            }

            results.moveToFirst();
            String objId = results.getString(0);
            HashMap<String, Object> attr = this.getDictionaryWithUTF8String(results.getString(1));
            HashMap<String, Object> attr2 = new HashMap<>();
            attr2.putAll(attr);
            DisplayUnit du = new DisplayUnit(objId, "collection", collectionName, attr2);

            results.close();

            return du;

        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Page of category units. Null means failure, and an empty list means none in range.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoryForSeriesIdentifiers(NSRange range, String collectionName, String categoryName, ArrayList<String> seriesIdentifiers) {
        try {
            String sql = "SELECT id, attr FROM collections WHERE id IN ( SELECT id FROM ( SELECT id FROM collection_to_category WHERE collection = ? AND category = ? ) ) AND series IN (%s) LIMIT ?, ?";
            sql = String.format(sql, getInClauseForIdentifiers(seriesIdentifiers));

            ArrayList<String> params = new ArrayList<>();
            params.add(collectionName);
            params.add(categoryName);
            params.add(String.format("%d", (int) range.location));
            params.add(String.format("%d", (int) range.length));
            Cursor results = mDatabase.rawQuery(sql, params.toArray(new String[0]));

            ArrayList<DisplayUnit> displayUnits = new ArrayList<>();
            if (results.moveToFirst()) {
                while (!results.isAfterLast()) {
                    String objId = results.getString(0);
                    HashMap<String, Object> attr = this.getDictionaryWithUTF8String(results.getString(1));
                    HashMap<String, Object> attr2 = new HashMap<>();
                    attr2.putAll(attr);
                    DisplayUnit du = new DisplayUnit(objId, "collection", collectionName, attr2);
                    displayUnits.add(du);
                    results.moveToNext();
                }
            }
            results.close();

            return displayUnits;

        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Sorted page of category units.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoryForSeriesIdentifiersWithSortRule(NSRange range, String collectionName, String categoryName, ArrayList<String> seriesIdentifiers, CatalogSortRule sortRule) {
        try {
            String sql = "SELECT id, attr FROM collections WHERE id IN ( SELECT id FROM ( SELECT id FROM collection_to_category WHERE collection = ? AND category = ? ) ) AND series IN (%s) ORDER BY %s LIMIT ?, ?";
            sql = String.format(sql, getInClauseForIdentifiers(seriesIdentifiers), this.getOrderClauseForSortRule(sortRule, false));

            ArrayList<String> params = new ArrayList<>();
            params.add(collectionName);
            params.add(categoryName);
            params.add(String.format("%d", (int) range.location));
            params.add(String.format("%d", (int) range.length));
            Cursor results = mDatabase.rawQuery(sql, params.toArray(new String[0]));

            ArrayList<DisplayUnit> displayUnits = new ArrayList<>();
            if (results.moveToFirst()) {
                while (!results.isAfterLast()) {
                    String objId = results.getString(0);
                    HashMap<String, Object> attr = this.getDictionaryWithUTF8String(results.getString(1));
                    HashMap<String, Object> attr2 = new HashMap<>();
                    attr2.putAll(attr);
                    DisplayUnit du = new DisplayUnit(objId, "collection", collectionName, attr2);
                    displayUnits.add(du);
                    results.moveToNext();
                }
            }
            results.close();

            return displayUnits;

        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Counts units that are in both the category and the membership for this collection.
     */
    public int getNumberOfDisplayUnitsInCollectionOfNameForCategoryForSeriesIdentifiers(String collectionName, String categoryName, String membershipCode, ArrayList<String> seriesIdentifiers) {
        try {
            // Four marks come before the series list: the category pair (collection, category),
            // then the membership pair (collection, membership). The params below must follow that
            // order.
            String sql = "SELECT COUNT(id) FROM collections WHERE id IN ( SELECT id FROM ( SELECT id FROM collection_to_category WHERE collection = ? AND category = ? ) ) AND id IN ( SELECT id FROM ( SELECT id FROM collection_to_membership WHERE collection = ? AND membership = ? ) ) AND series IN (%s)";
            sql = String.format(sql, getInClauseForIdentifiers(seriesIdentifiers));

            ArrayList<String> params = new ArrayList<>();
            params.add(collectionName);
            params.add(categoryName);
            params.add(collectionName);
            params.add(membershipCode);
            Cursor results = mDatabase.rawQuery(sql, params.toArray(new String[0]));
            if (results.getCount() == 0) {
                results.close();
                // Same value as the catch block below, so an empty cursor and a thrown exception
                // look alike to the caller.
                return 2147483646;
            }

            results.moveToFirst();
            int count = results.getInt(0);
            results.close();

            return count;

        } catch (Exception e) {
        }
        return 2147483646;
    }

    /**
     * Returns the unit at an offset among ids that pass both the category and the membership
     * filters.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoryForSeriesIdentifiers(int index, String collectionName, String categoryName, String membershipCode, ArrayList<String> seriesIdentifiers) {
        try {
            String sql = "SELECT id, attr FROM collections WHERE id IN ( SELECT id FROM ( SELECT id FROM collection_to_category WHERE collection = ? AND category = ? ) ) AND id IN ( SELECT id FROM ( SELECT id FROM collection_to_membership WHERE collection = ? AND membership = ? ) ) AND series IN (%s) LIMIT ?, 1";
            sql = String.format(sql, getInClauseForIdentifiers(seriesIdentifiers));

            ArrayList<String> params = new ArrayList<>();
            params.add(collectionName);
            params.add(categoryName);
            params.add(collectionName);
            params.add(membershipCode);
            // The offset is the fifth bound value, after both collection and code pairs.
            params.add(String.format("%d", index));
            Cursor results = mDatabase.rawQuery(sql, params.toArray(new String[0]));
            if (results.getCount() == 0) {
                results.close();
                return null;
            }

            results.moveToFirst();
            String objId = results.getString(0);
            HashMap<String, Object> attr = this.getDictionaryWithUTF8String(results.getString(1));
            HashMap<String, Object> attr2 = new HashMap<>();
            attr2.putAll(attr);
            DisplayUnit du = new DisplayUnit(objId, "collection", collectionName, attr2);

            results.close();

            return du;

        } catch (Exception e) {
        }
        return null;
    }

}
