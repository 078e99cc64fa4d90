package net.jalsavo.papyrus.store;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import net.jalsavo.papyrus.basekit.NSRange;

/**
 * Reads collection display units from two SQLite schemas on one connection: the main database and
 * one attached as "aux". Both hold collections and collection_to_category tables, and every query
 * here merges them into one list.
 */
public class CatalogDAO {

    // Resources
    protected SQLiteDatabase mDatabase;

    /**
     * The two %s slots receive ORDER BY text, not bound values. The first clause orders the main
     * block and the second orders the aux-only block. The outer SELECT has no ORDER BY, so which
     * row a given offset reaches depends on those inner clauses.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoryWithSortRule(int index, String collectionName, String categoryName, CatalogSortRule sortRule) {
        try {

            // The query lists each matching id once, in two blocks. First come all rows of the
            // main collections table, with the aux.collections attr joined in when present. Then
            // come the aux rows that have no main counterpart, which is what the LEFT JOIN plus
            // "b.id is NULL" selects. Category links from both schemas are combined with UNION ALL
            // but only tested with IN, so an id linked in both schemas still yields one row.
            String queryString = String.format("SELECT id, attr1, attr2 FROM " +
                    "(SELECT a.id AS id, attr1, attr2 FROM" +
                    " (SELECT id,  attr AS attr1 FROM collections" +
                    " WHERE id IN (SELECT id FROM" +
                    " (SELECT id FROM collection_to_category WHERE collection = ? AND category = ? UNION ALL SELECT id FROM aux.collection_to_category WHERE collection = ? AND category = ? )" +
                    " ) ORDER BY %s" +
                    " ) a LEFT JOIN" +
                    " (SELECT id, attr AS attr2 FROM aux.collections" +
                    " WHERE id IN (SELECT id FROM" +
                    " ( SELECT id FROM collection_to_category WHERE collection = ? AND category = ? UNION ALL SELECT id FROM aux.collection_to_category WHERE collection = ? AND category = ?" +
                    " )" +
                    " ) ) b ON a.id = b.id" +
                    " UNION ALL SELECT a.id AS id, attr1, attr2 FROM (" +
                    " SELECT id, attr AS attr2 FROM aux.collections" +
                    " WHERE id IN ( SELECT id FROM" +
                    " ( SELECT id FROM collection_to_category WHERE collection = ? AND category = ? UNION ALL SELECT id FROM aux.collection_to_category WHERE collection = ? AND category = ?" +
                    " ) )" +
                    " ORDER BY %s" +
                    " ) a LEFT JOIN ( SELECT id, attr AS attr1 FROM collections" +
                    " WHERE id IN ( SELECT id FROM" +
                    " ( SELECT id FROM collection_to_category WHERE collection = ? AND category = ? UNION ALL SELECT id FROM aux.collection_to_category WHERE collection = ? AND category = ?" +
                    " ) )" +
                    " ) b ON a.id = b.id" +
                    " WHERE b.id is NULL ) LIMIT ?, 1", getOrderClauseForSortRule(sortRule, false), getOrderClauseForSortRule(sortRule, true));

            // Binding is positional. The query holds eight "collection = ? AND category = ?"
            // pairs, so the name pair is added eight times, with the LIMIT offset last. Any pair
            // added to or removed from the SQL must be matched here.
            ArrayList<String> arguments = new ArrayList<>();
            arguments.add(collectionName);
            arguments.add(categoryName);
            arguments.add(collectionName);
            arguments.add(categoryName);
            arguments.add(collectionName);
            arguments.add(categoryName);
            arguments.add(collectionName);
            arguments.add(categoryName);
            arguments.add(collectionName);
            arguments.add(categoryName);
            arguments.add(collectionName);
            arguments.add(categoryName);
            arguments.add(collectionName);
            arguments.add(categoryName);
            arguments.add(collectionName);
            arguments.add(categoryName);
            // SQLite reads "LIMIT ?, 1" as offset, then count. So index is a zero-based position
            // across both blocks, with index 0 being the first row of the main block.
            arguments.add(String.format("%d", index));
            Cursor cursor = mDatabase.rawQuery(queryString, arguments.toArray(new String[0]));
            // An index past the last row matches nothing and returns null, the same result as a
            // failed query.
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }

            cursor.moveToFirst();
            String productId = cursor.getString(0);
            // Column 1 is the main attr and column 2 the aux attr. attr2 is NULL for main rows
            // without an aux row, and attr1 is NULL for aux-only rows.
            HashMap<String, Object> localDict = getDictionaryWithUTF8String(cursor.getString(1));
            HashMap<String, Object> remoteDict = getDictionaryWithUTF8String(cursor.getString(2));
            HashMap<String, Object> properties = new HashMap<>();
            // Order matters: aux attributes are merged after main ones, so on a shared key the aux
            // value wins.
            properties.putAll(localDict);
            properties.putAll(remoteDict);
            // Every unit is tagged "collection" with the collection name, whichever schema the row
            // came from.
            DisplayUnit displayUnit = new DisplayUnit(productId, "collection", collectionName, properties);
            cursor.close();
            return displayUnit;

        } catch (Exception e) {
            // Any exception becomes null, so a caller cannot tell a failure from an index past the
            // end.
            return null;
        }
    }

    /**
     * Same two-block union as the sort-rule variant, but both blocks are in rowid order. Returns
     * up to range.length units starting at range.location.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategory(NSRange range, String collectionName, String categoryName) {
        try {

            ArrayList<String> arguments = new ArrayList<>();
            arguments.add(collectionName);
            arguments.add(categoryName);
            arguments.add(collectionName);
            arguments.add(categoryName);
            arguments.add(collectionName);
            arguments.add(categoryName);
            arguments.add(collectionName);
            arguments.add(categoryName);
            arguments.add(collectionName);
            arguments.add(categoryName);
            arguments.add(collectionName);
            arguments.add(categoryName);
            arguments.add(collectionName);
            arguments.add(categoryName);
            arguments.add(collectionName);
            arguments.add(categoryName);
            // Binds offset, then count, for "LIMIT ?, ?". A location of 20 with a length of 10
            // returns rows 20 to 29, counted from zero, or fewer if the union has under 30 rows.
            arguments.add(String.format("%d", (int)range.location));
            arguments.add(String.format("%d", (int)range.length));
            // Each schema's rowid ordering applies only within its own block. Main rows still come
            // before aux-only rows, regardless of how their rowids compare.
            Cursor cursor = mDatabase.rawQuery("SELECT id, attr1, attr2 FROM" +
                    " ( SELECT a.id AS id, attr1, attr2 FROM" +
                    " ( SELECT id,  attr AS attr1 FROM collections" +
                    " WHERE id IN ( SELECT id FROM" +
                    " ( SELECT id FROM collection_to_category WHERE collection = ? AND category = ? UNION ALL SELECT id FROM aux.collection_to_category WHERE collection = ? AND category = ?" +
                    " )" +
                    " ) ORDER BY rowid" +
                    " ) a LEFT JOIN" +
                    " ( SELECT id, attr AS attr2 FROM aux.collections" +
                    " WHERE id IN ( SELECT id FROM" +
                    " ( SELECT id FROM collection_to_category WHERE collection = ? AND category = ? UNION ALL SELECT id FROM aux.collection_to_category WHERE collection = ? AND category = ?" +
                    " ) ) ORDER BY rowid ) b ON a.id = b.id" +
                    " UNION ALL" +
                    " SELECT a.id AS id, attr1, attr2 FROM ( SELECT id, attr AS attr2 FROM aux.collections WHERE id IN (" +
                    " SELECT id FROM ( SELECT id FROM collection_to_category WHERE collection = ? AND category = ? UNION ALL SELECT id FROM aux.collection_to_category WHERE collection = ? AND category = ?" +
                    " ) ) ORDER BY rowid" +
                    " ) a LEFT JOIN" +
                    " ( SELECT id, attr AS attr1 FROM collections" +
                    " WHERE id IN ( SELECT id FROM" +
                    " ( SELECT id FROM collection_to_category WHERE collection = ? AND category = ? UNION ALL SELECT id FROM aux.collection_to_category WHERE collection = ? AND category = ?" +
                    " ) ) ORDER BY rowid ) b ON a.id = b.id" +
                    " WHERE b.id is NULL ) LIMIT ?, ?", arguments.toArray(new String[0]));

            // A range starting past the end yields an empty list, not null. Null means the query
            // or a row conversion threw.
            ArrayList<DisplayUnit> displayUnitArray = new ArrayList<>();
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    String productId = cursor.getString(0);
                    HashMap<String, Object> localDict = getDictionaryWithUTF8String(cursor.getString(1));
                    HashMap<String, Object> remoteDict = getDictionaryWithUTF8String(cursor.getString(2));
                    HashMap<String, Object> properties = new HashMap<>();
                    properties.putAll(localDict);
                    properties.putAll(remoteDict);
                    DisplayUnit displayUnit = new DisplayUnit(productId, "collection", collectionName, properties);
                    displayUnitArray.add(displayUnit);
                    cursor.moveToNext();
                }
            }

            cursor.close();
            return displayUnitArray;

        } catch (Exception e) {
            // Null signals failure, unlike the empty list returned for a range past the end.
            return null;
        }
    }

    /**
     * Range form of the single-index sort-rule lookup. The query text differs only in its LIMIT,
     * so with the same rule, the unit at range.location equals the one that lookup returns for
     * that index.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoryWithSortRule(NSRange range, String collectionName, String categoryName, CatalogSortRule sortRule) {
        try {

            // Placeholder layout matches the single-index sort-rule query: sixteen name values,
            // then the offset, then a second LIMIT slot for the length.
            String sql = String.format("SELECT id, attr1, attr2 FROM" +
                    " (SELECT a.id AS id, attr1, attr2 FROM" +
                    " (SELECT id,  attr AS attr1 FROM collections" +
                    " WHERE id IN (SELECT id FROM" +
                    " (SELECT id FROM collection_to_category WHERE collection = ? AND category = ? UNION ALL SELECT id FROM aux.collection_to_category WHERE collection = ? AND category = ? )" +
                    " ) ORDER BY %s" +
                    " ) a LEFT JOIN" +
                    " (SELECT id, attr AS attr2 FROM aux.collections" +
                    " WHERE id IN (SELECT id FROM" +
                    " ( SELECT id FROM collection_to_category WHERE collection = ? AND category = ? UNION ALL SELECT id FROM aux.collection_to_category WHERE collection = ? AND category = ?" +
                    " )" +
                    " ) ) b ON a.id = b.id" +
                    " UNION ALL SELECT a.id AS id, attr1, attr2 FROM (" +
                    " SELECT id, attr AS attr2 FROM aux.collections" +
                    " WHERE id IN ( SELECT id FROM" +
                    " ( SELECT id FROM collection_to_category WHERE collection = ? AND category = ? UNION ALL SELECT id FROM aux.collection_to_category WHERE collection = ? AND category = ?" +
                    " ) )" +
                    " ORDER BY %s" +
                    " ) a LEFT JOIN ( SELECT id, attr AS attr1 FROM collections" +
                    " WHERE id IN ( SELECT id FROM" +
                    " ( SELECT id FROM collection_to_category WHERE collection = ? AND category = ? UNION ALL SELECT id FROM aux.collection_to_category WHERE collection = ? AND category = ?" +
                    " ) )" +
                    " ) b ON a.id = b.id" +
                    " WHERE b.id is NULL ) LIMIT ?, ?", getOrderClauseForSortRule(sortRule, false), getOrderClauseForSortRule(sortRule, true));

            ArrayList<String> arguments = new ArrayList<>();
            arguments.add(collectionName);
            arguments.add(categoryName);
            arguments.add(collectionName);
            arguments.add(categoryName);
            arguments.add(collectionName);
            arguments.add(categoryName);
            arguments.add(collectionName);
            arguments.add(categoryName);
            arguments.add(collectionName);
            arguments.add(categoryName);
            arguments.add(collectionName);
            arguments.add(categoryName);
            arguments.add(collectionName);
            arguments.add(categoryName);
            arguments.add(collectionName);
            arguments.add(categoryName);
            arguments.add(String.format("%d", (int)range.location));
            arguments.add(String.format("%d", (int)range.length));
            Cursor cursor = mDatabase.rawQuery(sql, arguments.toArray(new String[0]));

            ArrayList<DisplayUnit> displayUnitArray = new ArrayList<>();
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    String productId = cursor.getString(0);
                    HashMap<String, Object> localDict = getDictionaryWithUTF8String(cursor.getString(1));
                    HashMap<String, Object> remoteDict = getDictionaryWithUTF8String(cursor.getString(2));
                    HashMap<String, Object> properties = new HashMap<>();
                    properties.putAll(localDict);
                    properties.putAll(remoteDict);
                    DisplayUnit displayUnit = new DisplayUnit(productId, "collection", collectionName, properties);
                    displayUnitArray.add(displayUnit);
                    cursor.moveToNext();
                }
            }

            cursor.close();
            return displayUnitArray;

        } catch (Exception e) {
            // Null signals failure, unlike the empty list returned for a range past the end.
            return null;
        }
    }

    /**
     * Counts the rows of the membership-filtered union. The membership filter appears in the
     * main-table block, matched through collection_to_membership in the main schema.
     */
    public int getNumberOfDisplayUnitsInCollectionOfNameForCategory(String collectionName, String categoryName, String membershipName) {
        try {
            // Eighteen values in placeholder order: the main block's two category pairs, then
            // (collection, membership), then six more category pairs. If the membership pair is
            // moved, it binds to a category slot instead.
            ArrayList<String> arguments = new ArrayList<>();
            arguments.add(collectionName);
            arguments.add(categoryName);
            arguments.add(collectionName);
            arguments.add(categoryName);
            arguments.add(collectionName);
            arguments.add(membershipName);
            arguments.add(collectionName);
            arguments.add(categoryName);
            arguments.add(collectionName);
            arguments.add(categoryName);
            arguments.add(collectionName);
            arguments.add(categoryName);
            arguments.add(collectionName);
            arguments.add(categoryName);
            arguments.add(collectionName);
            arguments.add(categoryName);
            arguments.add(collectionName);
            arguments.add(categoryName);
            Cursor cursor = mDatabase.rawQuery("SELECT COUNT(id) FROM" +
                    " ( SELECT a.id AS id, attr1, attr2 FROM" +
                    " ( SELECT id, attr AS attr1 FROM collections" +
                    " WHERE id IN( SELECT id FROM ( SELECT id FROM collection_to_category WHERE collection = ? AND category = ? UNION ALL SELECT id FROM aux.collection_to_category WHERE collection = ? AND category = ? ) )" +
                    " AND id IN ( SELECT id FROM ( SELECT id FROM collection_to_membership WHERE collection = ? AND membership = ? ) )" +
                    " ORDER BY rowid" +
                    " ) a LEFT JOIN" +
                    " ( SELECT id, attr AS attr2 FROM aux.collections WHERE id IN (" +
                    " SELECT id FROM ( SELECT id FROM collection_to_category WHERE collection = ? AND category = ? UNION ALL SELECT id FROM aux.collection_to_category WHERE collection = ? AND category = ?" +
                    " ) ) ORDER BY rowid ) b ON a.id = b.id" +
                    " UNION ALL SELECT a.id AS id, attr1, attr2 FROM (" +
                    " SELECT id, attr AS attr2 FROM aux.collections WHERE id IN ( SELECT id FROM ( SELECT id FROM collection_to_category WHERE collection = ? AND category = ? UNION ALL SELECT id FROM aux.collection_to_category WHERE collection = ? AND category = ? ) ) ORDER BY rowid" +
                    " ) a LEFT JOIN ( SELECT id, attr AS attr1 FROM collections WHERE id IN (" +
                    " SELECT id FROM ( SELECT id FROM collection_to_category WHERE collection = ? AND category = ? UNION ALL SELECT id FROM aux.collection_to_category WHERE collection = ? AND category = ?" +
                    " ) ) ORDER BY rowid ) b ON a.id = b.id" +
                    " WHERE b.id is NULL )", arguments.toArray(new String[0]));

            // COUNT without GROUP BY always yields exactly one row, so this branch is only a
            // guard; failures normally reach the catch below.
            if (cursor.getCount() == 0) {
                cursor.close();
                // count not available
                return 2147483646;
            }
            cursor.moveToFirst();
            int count = cursor.getInt(0);
            cursor.close();
            return count;

        } catch (Exception e) {
            // 2147483646 is Integer.MAX_VALUE - 1 and is returned on both failure paths. A caller
            // can tell it from a real count only by its value.
            return 2147483646;
        }
    }

    /**
     * Single-row lookup over the same membership-filtered union the count method counts, in rowid
     * order. Valid indexes therefore run from 0 to that count minus one.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategory(int index, String collectionName, String categoryName, String membershipName) {
        try {
            ArrayList<String> arguments = new ArrayList<>();
            arguments.add(collectionName);
            arguments.add(categoryName);
            arguments.add(collectionName);
            arguments.add(categoryName);
            arguments.add(collectionName);
            arguments.add(membershipName);
            arguments.add(collectionName);
            arguments.add(categoryName);
            arguments.add(collectionName);
            arguments.add(categoryName);
            arguments.add(collectionName);
            arguments.add(categoryName);
            arguments.add(collectionName);
            arguments.add(categoryName);
            arguments.add(collectionName);
            arguments.add(categoryName);
            arguments.add(collectionName);
            arguments.add(categoryName);
            // The zero-based offset is bound after the eighteen names. An index at or beyond the
            // count gives null.
            arguments.add(String.format("%d", index));
            Cursor cursor = mDatabase.rawQuery("SELECT id, attr1, attr2 FROM" +
                    " ( SELECT a.id AS id, attr1, attr2 FROM" +
                    " ( SELECT id, attr AS attr1 FROM collections" +
                    " WHERE id IN( SELECT id FROM ( SELECT id FROM collection_to_category WHERE collection = ? AND category = ? UNION ALL SELECT id FROM aux.collection_to_category WHERE collection = ? AND category = ? ) )" +
                    " AND id IN ( SELECT id FROM ( SELECT id FROM collection_to_membership WHERE collection = ? AND membership = ? ) )" +
                    " ORDER BY rowid" +
                    " ) a LEFT JOIN" +
                    " ( SELECT id, attr AS attr2 FROM aux.collections" +
                    " WHERE id IN ( SELECT id FROM ( SELECT id FROM collection_to_category WHERE collection = ? AND category = ? UNION ALL SELECT id FROM aux.collection_to_category WHERE collection = ? AND category = ? ) )" +
                    " ORDER BY rowid ) b ON a.id = b.id" +
                    " UNION ALL SELECT a.id AS id, attr1, attr2 FROM (" +
                    " SELECT id, attr AS attr2 FROM aux.collections WHERE id IN (" +
                    " SELECT id FROM ( SELECT id FROM collection_to_category WHERE collection = ? AND category = ? UNION ALL SELECT id FROM aux.collection_to_category WHERE collection = ? AND category = ?" +
                    " ) ) ORDER BY rowid ) a" +
                    " LEFT JOIN" +
                    " ( SELECT id, attr AS attr1 FROM collections" +
                    " WHERE id IN ( SELECT id FROM ( SELECT id FROM collection_to_category WHERE collection = ? AND category = ? UNION ALL SELECT id FROM aux.collection_to_category WHERE collection = ? AND category = ?" +
                    " ) ) ORDER BY rowid ) b ON a.id = b.id" +
                    " WHERE b.id is NULL ) LIMIT ?, 1", arguments.toArray(new String[0]));

            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }
            cursor.moveToFirst();
            String productId = cursor.getString(0);
            HashMap<String, Object> localDict = getDictionaryWithUTF8String(cursor.getString(1));
            HashMap<String, Object> remoteDict = getDictionaryWithUTF8String(cursor.getString(2));
            HashMap<String, Object> properties = new HashMap<>();
            properties.putAll(localDict);
            properties.putAll(remoteDict);
            DisplayUnit displayUnit = new DisplayUnit(productId, "collection", collectionName, properties);
            cursor.close();
            return displayUnit;

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Membership-filtered lookup with a sort rule. The first %s orders the main-table block and
     * the second orders the aux-only block.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoryWithSortRule(int index, String collectionName, String categoryName, String membershipName, CatalogSortRule sortRule) {
        try {
            // Here the category test applies IN directly to the UNION ALL, without the extra
            // SELECT wrapper the other queries use. The placeholders stay at eighteen names plus
            // the offset.
            String query = String.format("SELECT id, attr1, attr2 FROM ( SELECT a.id AS id, attr1, attr2 FROM" +
                    " (SELECT id, attr AS attr1 FROM collections WHERE id IN ( SELECT id FROM collection_to_category WHERE collection = ? AND category = ? UNION ALL SELECT id FROM aux.collection_to_category WHERE collection = ? AND category = ? )" +
                    " AND id IN ( SELECT id FROM ( SELECT id FROM collection_to_membership WHERE collection = ? AND membership = ? ) )" +
                    " ORDER BY %s" +
                    " ) a LEFT JOIN" +
                    " (SELECT id, attr AS attr2 FROM aux.collections WHERE id IN ( SELECT id FROM collection_to_category WHERE collection = ? AND category = ? UNION ALL SELECT id FROM aux.collection_to_category WHERE collection = ? AND category = ? )" +
                    " ORDER BY rowid ) b ON a.id = b.id" +
                    " UNION ALL SELECT a.id AS id, attr1, attr2 FROM (" +
                    " SELECT id, attr AS attr2 FROM aux.collections WHERE id IN ( SELECT id FROM collection_to_category WHERE collection = ? AND category = ? UNION ALL SELECT id FROM aux.collection_to_category WHERE collection = ? AND category = ? )" +
                    " ORDER BY %s" +
                    " ) a LEFT JOIN ( SELECT id, attr AS attr1 FROM collections WHERE id IN ( SELECT id FROM collection_to_category WHERE collection = ? AND category = ? UNION ALL SELECT id FROM aux.collection_to_category WHERE collection = ? AND category = ? )" +
                    " ORDER BY rowid ) b ON a.id = b.id" +
                    " WHERE b.id is NULL ) LIMIT ?, 1",
                    getOrderClauseForSortRule(sortRule, false), getOrderClauseForSortRule(sortRule, true));
            // Same binding order as the unsorted membership lookup: the membership name is sixth,
            // after the main block's two category pairs.
            ArrayList<String> arguments = new ArrayList<>();
            arguments.add(collectionName);
            arguments.add(categoryName);
            arguments.add(collectionName);
            arguments.add(categoryName);
            arguments.add(collectionName);
            arguments.add(membershipName);
            arguments.add(collectionName);
            arguments.add(categoryName);
            arguments.add(collectionName);
            arguments.add(categoryName);
            arguments.add(collectionName);
            arguments.add(categoryName);
            arguments.add(collectionName);
            arguments.add(categoryName);
            arguments.add(collectionName);
            arguments.add(categoryName);
            arguments.add(collectionName);
            arguments.add(categoryName);
            arguments.add(String.format("%d", index));

            Cursor cursor = mDatabase.rawQuery(query, arguments.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }

            cursor.moveToFirst();
            String productId = cursor.getString(0);
            HashMap<String, Object> localDict = getDictionaryWithUTF8String(cursor.getString(1));
            HashMap<String, Object> remoteDict = getDictionaryWithUTF8String(cursor.getString(2));
            HashMap<String, Object> properties = new HashMap<>();
            properties.putAll(localDict);
            properties.putAll(remoteDict);
            DisplayUnit displayUnit = new DisplayUnit(productId, "collection", collectionName, properties);
            cursor.close();
            return displayUnit;

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Range form of the membership-filtered lookup. Paging through it with increasing locations
     * covers the same rows the count method counts.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategory(NSRange range, String collectionName, String categoryName, String membershipName) {
        try {
            ArrayList<String> arguments = new ArrayList<>();
            arguments.add(collectionName);
            arguments.add(categoryName);
            arguments.add(collectionName);
            arguments.add(categoryName);
            arguments.add(collectionName);
            arguments.add(membershipName);
            arguments.add(collectionName);
            arguments.add(categoryName);
            arguments.add(collectionName);
            arguments.add(categoryName);
            arguments.add(collectionName);
            arguments.add(categoryName);
            arguments.add(collectionName);
            arguments.add(categoryName);
            arguments.add(collectionName);
            arguments.add(categoryName);
            arguments.add(collectionName);
            arguments.add(categoryName);
            // Range fields are cast to int before formatting, and the offset is bound before the
            // row count.
            arguments.add(String.format("%d", (int) range.location));
            arguments.add(String.format("%d", (int) range.length));
            Cursor cursor = mDatabase.rawQuery("SELECT id, attr1, attr2 FROM" +
                    " ( SELECT a.id AS id, attr1, attr2 FROM" +
                    " ( SELECT id, attr AS attr1 FROM collections" +
                    " WHERE id IN( SELECT id FROM ( SELECT id FROM collection_to_category WHERE collection = ? AND category = ? UNION ALL SELECT id FROM aux.collection_to_category WHERE collection = ? AND category = ? ) )" +
                    " AND id IN ( SELECT id FROM ( SELECT id FROM collection_to_membership WHERE collection = ? AND membership = ? ) )" +
                    " ORDER BY rowid" +
                    " ) a LEFT JOIN" +
                    " ( SELECT id, attr AS attr2 FROM aux.collections" +
                    " WHERE id IN ( SELECT id FROM ( SELECT id FROM collection_to_category WHERE collection = ? AND category = ? UNION ALL SELECT id FROM aux.collection_to_category WHERE collection = ? AND category = ? ) )" +
                    " ORDER BY rowid ) b ON a.id = b.id" +
                    " UNION ALL SELECT a.id AS id, attr1, attr2 FROM (" +
                    " SELECT id, attr AS attr2 FROM aux.collections WHERE id IN (" +
                    " SELECT id FROM ( SELECT id FROM collection_to_category WHERE collection = ? AND category = ? UNION ALL SELECT id FROM aux.collection_to_category WHERE collection = ? AND category = ?" +
                    " ) ) ORDER BY rowid" +
                    " ) a LEFT JOIN ( SELECT id, attr AS attr1 FROM collections" +
                    " WHERE id IN ( SELECT id FROM ( SELECT id FROM collection_to_category WHERE collection = ? AND category = ? UNION ALL SELECT id FROM aux.collection_to_category WHERE collection = ? AND category = ?" +
                    " ) ) ORDER BY rowid ) b ON a.id = b.id" +
                    " WHERE b.id is NULL ) LIMIT ?, ?", arguments.toArray(new String[0]));

            ArrayList<DisplayUnit> displayUnitArray = new ArrayList<>();
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    String productId = cursor.getString(0);
                    HashMap<String, Object> localDict = getDictionaryWithUTF8String(cursor.getString(1));
                    HashMap<String, Object> remoteDict = getDictionaryWithUTF8String(cursor.getString(2));
                    HashMap<String, Object> properties = new HashMap<>();
                    properties.putAll(localDict);
                    properties.putAll(remoteDict);
                    DisplayUnit displayUnit = new DisplayUnit(productId, "collection", collectionName, properties);
                    displayUnitArray.add(displayUnit);
                    cursor.moveToNext();
                }
            }

            cursor.close();
            return displayUnitArray;

        } catch (Exception e) {
            // Null signals failure. An empty list means the range started past the last row.
            return null;
        }
    }

}
