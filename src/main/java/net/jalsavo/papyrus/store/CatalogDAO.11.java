package net.jalsavo.papyrus.store;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import net.jalsavo.papyrus.basekit.NSRange;

// ----------------------------------------------------------------------------
//  Papyrus - DAO(Data Access Object) for store catalog File
// ----------------------------------------------------------------------------
public class CatalogDAO {
    /**
     * Every query here also reads aux.collections and aux.collection_to_category, so this database
     * must have the second catalog attached under the schema name aux before any method is called.
     */
    protected SQLiteDatabase mDatabase;

    /**
     * Returns one page of the merged catalog for a single collection and category. The first UNION
     * ALL branch takes main rows that pass the membership test, each LEFT JOINed to its aux
     * attributes if there are any. The second branch takes aux rows whose id has no main row in
     * that category. An id in main that fails the membership test is dropped from both branches,
     * because the second branch excludes every main id whatever its membership.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoryWithSortRule(NSRange range, String collection, String category, String membership, CatalogSortRule sort)
    {
        try {
            // Only the main catalog rows are filtered by membership
            String format =
            "SELECT id, attr1, attr2 FROM (" +
            "SELECT a.id AS id, attr1, attr2 FROM (" +
            "SELECT id, attr AS attr1 FROM collections " + // 第１対象
            "WHERE id IN (" +
            "SELECT id FROM (" +
            "SELECT id FROM collection_to_category " +
            "WHERE collection = ? AND category = ? " +
            "UNION ALL " +
            "SELECT id FROM aux.collection_to_category " +
            "WHERE collection = ? AND category = ? " +
            ") " +
            ") " +
            "AND id IN ( " +
            "SELECT id FROM ( " +
            "SELECT id FROM collection_to_membership " +
            "WHERE collection = ? AND membership = ? " +
            ") " +
            ") " +
            "ORDER BY %s " +
            ") a LEFT JOIN (" +
            "SELECT id, attr AS attr2 FROM aux.collections " + // 第２対象
            "WHERE id IN ( " +
            "SELECT id FROM ( " +
            "SELECT id FROM collection_to_category " +
            "WHERE collection = ? AND category = ? " +
            "UNION ALL " +
            "SELECT id FROM aux.collection_to_category " +
            "WHERE collection = ? AND category = ? " +
            ") " +
            ") " +
            "ORDER BY rowid " +
            ") b ON a.id = b.id " +
            "UNION ALL " +
            "SELECT a.id AS id, attr1, attr2 FROM ( " +
            "SELECT id, attr AS attr2 FROM aux.collections " + // 第２対象
            "WHERE id IN ( " +
            "SELECT id FROM ( " +
            "SELECT id FROM collection_to_category " +
            "WHERE collection = ? AND category = ? " +
            "UNION ALL " +
            "SELECT id FROM aux.collection_to_category " +
            "WHERE collection = ? AND category = ? " +
            ") " +
            ") " +
            "ORDER BY %s " +
            ") a LEFT JOIN ( " +
            "SELECT id, attr AS attr1 FROM collections " + // 第１対象
            "WHERE id IN ( " +
            "SELECT id FROM ( " +
            "SELECT id FROM collection_to_category " +
            "WHERE collection = ? AND category = ? " +
            "UNION ALL " +
            "SELECT id FROM aux.collection_to_category " +
            "WHERE collection = ? AND category = ? " +
            ") " +
            ") " +
            "ORDER BY rowid " +
            ") b ON a.id = b.id " +
            "WHERE b.id is NULL " +
            ") LIMIT ?, ?";
            // The false clause orders the main rows of the first branch and the true clause orders
            // the aux rows of the second. The outer SELECT has no ORDER BY of its own, so the page
            // order rests on these inner ones.
            String query = String.format(format, getOrderClauseForSortRule(sort, false), getOrderClauseForSortRule(sort, true));
            // Binds must follow the order of the "?" marks in the SQL text. That is two
            // collection/category pairs for the main category filter, then the
            // collection/membership pair, then six collection/category pairs for the other three
            // filters, then offset and count: 20 values for 20 placeholders.
            ArrayList<String> binds = new ArrayList();
            binds.add(collection);
            binds.add(category);
            binds.add(collection);
            binds.add(category);
            binds.add(collection);
            binds.add(membership);
            for (int i=0; i<6; i++) {
                binds.add(collection);
                binds.add(category);
            }
            // In SQLite, LIMIT ?, ? takes the offset first and then the count. A range at location
            // 20 with length 10 skips 20 rows and returns at most 10, the 21st through the 30th.
            // rawQuery accepts only strings, so both numbers are bound as decimal text.
            binds.add(String.format("%d", (int) range.location));
            binds.add(String.format("%d", (int) range.length));
            Cursor cursor = mDatabase.rawQuery(query, binds.toArray(new String[]{}));
            ArrayList<DisplayUnit> result = new ArrayList();
            // Every row becomes a unit of type "collection" under the collection name passed in,
            // with the row id as its identifier.
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    String identifier = cursor.getString(0);
                    HashMap<String, Object> attr1 = getDictionaryWithUTF8String(cursor.getString(1));
                    HashMap<String, Object> attr2 = getDictionaryWithUTF8String(cursor.getString(2));
                    HashMap<String, Object> attr = new HashMap();
                    // attr2 is applied after attr1, so when a key exists in both, the aux value
                    // replaces the main value.
                    attr.putAll(attr1);
                    attr.putAll(attr2);
                    DisplayUnit unit = new DisplayUnit(identifier, "collection", collection, attr);
                    result.add(unit);
                    cursor.moveToNext();
                }
            }
            cursor.close();
            return result;
        } catch (Exception ex) {
            // Any failure yields null. A page with no rows yields an empty list instead, so
            // callers can tell the two apart.
            return null;
        }
    }

    /**
     * Counts the rows that getDisplayUnitsAtRangeInCollectionOfNameForCategories pages through. It
     * uses the same two-branch union over main and aux, with an id matching if it has any of the
     * given categories in either catalog. No membership test applies here.
     */
    public int getNumberOfDisplayUnitsInCollectionOfNameForCategories(String collection, ArrayList<String> categories) {
        try {
            // inClause is pasted into the SQL text eight times, once per category filter. The
            // binds below assume it holds exactly one placeholder per category, in list order.
            String inClause = getInClauseForCategories(categories);
            String format =
                "SELECT COUNT(id) FROM ( " +
                "SELECT a.id AS id, attr1, attr2 FROM ( " +
                "    SELECT id,  attr AS attr1 FROM collections " +
                "    WHERE id IN ( " +
                "        SELECT id FROM ( " +
                "            SELECT id FROM collection_to_category " +
                "            WHERE collection = ? AND category IN (%s) " +
                "            UNION ALL " +
                "            SELECT id FROM aux.collection_to_category " +
                "            WHERE collection = ? AND category IN (%s) " +
                "        ) " +
                "    ) " +
                "    ORDER BY rowid " +
                ") a LEFT JOIN ( " +
                "    SELECT id, attr AS attr2 FROM aux.collections " +
                "    WHERE id IN ( " +
                "        SELECT id FROM ( " +
                "            SELECT id FROM collection_to_category " +
                "            WHERE collection = ? AND category IN (%s) " +
                "            UNION ALL " +
                "            SELECT id FROM aux.collection_to_category " +
                "            WHERE collection = ? AND category IN (%s) " +
                "        ) " +
                "    ) " +
                "    ORDER BY rowid " +
                ") b ON a.id = b.id " +
                "UNION ALL " +
                "SELECT a.id AS id, attr1, attr2 FROM ( " +
                "    SELECT id, attr AS attr2 FROM aux.collections " +
                "    WHERE id IN ( " +
                "        SELECT id FROM ( " +
                "            SELECT id FROM collection_to_category " +
                "            WHERE collection = ? AND category IN (%s) " +
                "            UNION ALL " +
                "            SELECT id FROM aux.collection_to_category " +
                "            WHERE collection = ? AND category IN (%s) " +
                "        ) " +
                "    ) " +
                "    ORDER BY rowid " +
                ") a LEFT JOIN ( " +
                "    SELECT id, attr AS attr1 FROM collections " +
                "    WHERE id IN ( " +
                "        SELECT id FROM ( " +
                "            SELECT id FROM collection_to_category " +
                "            WHERE collection = ? AND category IN (%s) " +
                "            UNION ALL " +
                "            SELECT id FROM aux.collection_to_category " +
                "            WHERE collection = ? AND category IN (%s) " +
                "        ) " +
                "    ) " +
                "    ORDER BY rowid " +
                ") b ON a.id = b.id " +
                "WHERE b.id is NULL " +
                ") ";
            // One inClause for each of the eight %s marks. The IN lists inside each filter are
            // unioned across both catalogs with UNION ALL; duplicate ids there do not multiply
            // rows, because they only feed an IN test.
            String query = String.format(format, inClause, inClause, inClause, inClause, inClause, inClause, inClause, inClause);
            ArrayList<String> binds = new ArrayList();
            // Each of the eight filters binds the collection followed by every category. With 3
            // categories that is 8 × 4 = 32 values.
            for (int i=0; i<8; i++) {
                binds.add(collection);
                for (String category : categories) {
                    binds.add(category);
                }
            }
            Cursor cursor = mDatabase.rawQuery(query, binds.toArray(new String[]{}));
            // A cursor without rows returns 2147483646, the same value as an exception, not 0.
            if (cursor.getCount() == 0) {
                cursor.close();
                return 2147483646;
            }
            cursor.moveToFirst();
            int result = cursor.getInt(0);
            cursor.close();
            return result;
        } catch (Exception ex) {
            return 2147483646;
        }
    }

    /**
     * Counts main-catalog rows of the collection whose series is in the given list. The aux
     * catalog is not read by this query.
     */
    public int getNumberOfDisplayUnitsInCollectionOfNameForSeriesIdentifiers(String collection, ArrayList<String> identifiers) {
        try {
            // Only the collection is bound below. The identifier list reaches the SQL text exactly
            // as getInClauseForIdentifiers returns it.
            String inClause = getInClauseForIdentifiers(identifiers);
            String query = String.format("SELECT COUNT(id) FROM collections WHERE collection = ? AND series IN (%s)", inClause);
            ArrayList<String> binds = new ArrayList();
            binds.add(collection);
            Cursor cursor = mDatabase.rawQuery(query, binds.toArray(new String[]{}));
            if (cursor.getCount() == 0) {
                cursor.close();
                return 2147483646;
            }
            cursor.moveToFirst();
            int result = cursor.getInt(0);
            cursor.close();
            return result;
        } catch (Exception ex) {
            return 2147483646;
        }
    }

    /**
     * Fetches the row at a zero-based position in the same unsorted union that
     * getNumberOfDisplayUnitsInCollectionOfNameForCategories counts. Returns null when index is
     * past the end or on failure.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategories(int index, String collection, ArrayList<String> categories) {
        try {
            String inClause = getInClauseForCategories(categories);
            String format =
                "SELECT id, attr1, attr2 FROM ( " +
                "SELECT a.id AS id, attr1, attr2 FROM ( " +
                "    SELECT id,  attr AS attr1 FROM collections " +
                "    WHERE id IN ( " +
                "        SELECT id FROM ( " +
                "            SELECT id FROM collection_to_category " +
                "            WHERE collection = ? AND category IN (%s) " +
                "            UNION ALL " +
                "            SELECT id FROM aux.collection_to_category " +
                "            WHERE collection = ? AND category IN (%s) " +
                "        ) " +
                "    ) " +
                "    ORDER BY rowid " +
                ") a LEFT JOIN ( " +
                "    SELECT id, attr AS attr2 FROM aux.collections " +
                "    WHERE id IN ( " +
                "        SELECT id FROM ( " +
                "            SELECT id FROM collection_to_category " +
                "            WHERE collection = ? AND category IN (%s) " +
                "            UNION ALL " +
                "            SELECT id FROM aux.collection_to_category " +
                "            WHERE collection = ? AND category IN (%s) " +
                "        ) " +
                "    ) " +
                "    ORDER BY rowid " +
                ") b ON a.id = b.id " +
                "UNION ALL " +
                "SELECT a.id AS id, attr1, attr2 FROM ( " +
                "    SELECT id, attr AS attr2 FROM aux.collections " +
                "    WHERE id IN ( " +
                "        SELECT id FROM ( " +
                "            SELECT id FROM collection_to_category " +
                "            WHERE collection = ? AND category IN (%s) " +
                "            UNION ALL " +
                "            SELECT id FROM aux.collection_to_category " +
                "            WHERE collection = ? AND category IN (%s) " +
                "        ) " +
                "    ) " +
                "    ORDER BY rowid " +
                ") a LEFT JOIN ( " +
                "    SELECT id, attr AS attr1 FROM collections " +
                "    WHERE id IN ( " +
                "        SELECT id FROM ( " +
                "            SELECT id FROM collection_to_category " +
                "            WHERE collection = ? AND category IN (%s) " +
                "            UNION ALL " +
                "            SELECT id FROM aux.collection_to_category " +
                "            WHERE collection = ? AND category IN (%s) " +
                "        ) " +
                "    ) " +
                "    ORDER BY rowid " +
                ") b ON a.id = b.id " +
                "WHERE b.id is NULL " +
                ") LIMIT ?, 1";
            String query = String.format(format, inClause, inClause, inClause, inClause, inClause, inClause, inClause, inClause);
            ArrayList<String> binds = new ArrayList();
            // Same layout as the count query: eight filters, each binding the collection and then
            // every category. The index is appended last for the LIMIT offset.
            for (int i=0; i<8; i++) {
                binds.add(collection);
                for (String category : categories) {
                    binds.add(category);
                }
            }
            // LIMIT ?, 1 skips index rows, so index 0 is the first unit and index 5 the sixth.
            binds.add(String.format("%d", index));
            Cursor cursor = mDatabase.rawQuery(query, binds.toArray(new String[]{}));
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }
            cursor.moveToFirst();
            String identifier = cursor.getString(0);
            HashMap<String, Object> attr1 = getDictionaryWithUTF8String(cursor.getString(1));
            HashMap<String, Object> attr2 = getDictionaryWithUTF8String(cursor.getString(2));
            HashMap<String, Object> attr = new HashMap();
            // As in the range queries, aux values win on keys that both catalogs define.
            attr.putAll(attr1);
            attr.putAll(attr2);
            DisplayUnit unit = new DisplayUnit(identifier, "collection", collection, attr);
            cursor.close();
            return unit;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Single-row lookup over the category union, with ordering taken from
     * getOrderClauseForSortRule instead of rowid alone. Returns null past the end or on failure.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoriesWithSortRule(int index, String collection, ArrayList<String> categories, CatalogSortRule sort)
    {
        try {
            String inClause = getInClauseForCategories(categories);
            String format =
            "SELECT id, attr1, attr2 FROM ( " +  // フィルター
            "SELECT a.id AS id, attr1, attr2 FROM ( " +
            " SELECT id,  attr AS attr1 FROM collections " + // 第１対象
            " WHERE id IN ( " +
            " SELECT id FROM ( " +
            " SELECT id FROM collection_to_category " +
            " WHERE collection = ? AND category IN (%s) " + // 案件２
            " UNION ALL " +
            " SELECT id FROM aux.collection_to_category " +
            " WHERE collection = ? AND category IN (%s) " + // 案件２
            " ) " +
            " ) " +
            " ORDER BY %s " + // 案件１
            " ) a LEFT JOIN ( " +
            " SELECT id, attr AS attr2 FROM aux.collections " + // 第２対象
            " WHERE id IN ( " +
            " SELECT id FROM ( " +
            " SELECT id FROM collection_to_category " +
            " WHERE collection = ? AND category IN (%s) " + // 案件２
            " UNION ALL " +
            " SELECT id FROM aux.collection_to_category " +
            " WHERE collection = ? AND category IN (%s) " + // 案件２
            " ) " +
            " ) " +
            " ORDER BY rowid " +
            " ) b ON a.id = b.id " +
            "UNION ALL " +
            "SELECT a.id AS id, attr1, attr2 FROM ( " +
            " SELECT id, attr AS attr2 FROM aux.collections " + // 第２対象
            " WHERE id IN ( " +
            " SELECT id FROM ( " +
            " SELECT id FROM collection_to_category " +
            " WHERE collection = ? AND category IN (%s) " + // 案件２
            " UNION ALL " +
            " SELECT id FROM aux.collection_to_category " +
            " WHERE collection = ? AND category IN (%s) " + // 案件２
            " ) " +
            " ) " +
            " ORDER BY rowid " +
            ") a LEFT JOIN ( " +
            " SELECT id, attr AS attr1 FROM collections " + // 第１対象
            " WHERE id IN ( " +
            " SELECT id FROM ( " +
            " SELECT id FROM collection_to_category " +
            " WHERE collection = ? AND category IN (%s) " + // 案件２
            " UNION ALL " +
            " SELECT id FROM aux.collection_to_category " +
            " WHERE collection = ? AND category IN (%s) " + // 案件２
            " ) " +
            " ) " +
            " ORDER BY %s " + // 案件１
            ") b ON a.id = b.id " +
            "WHERE b.id is NULL " +
            ") LIMIT ?, 1";
            // getOrderClauseForSortRule is called with false and true to get the two ORDER BY
            // texts. Both are spliced in as plain SQL, not bound.
            String orderBy1 = getOrderClauseForSortRule(sort, false);
            String orderBy2 = getOrderClauseForSortRule(sort, true);

            String query = String.format(format, inClause, inClause, orderBy1,
                        inClause, inClause, inClause, inClause, orderBy2, inClause, inClause);
            // These four loops add the same values as one loop of eight. Each pair of iterations
            // covers the main and aux halves of one category filter, in the order the filters
            // appear in the text.
            ArrayList<String> binds = new ArrayList();
            for (int i=0; i<2; i++) {
                binds.add(collection);
                for (String category : categories) {
                    binds.add(category);
                }
            }
            for (int i=0; i<2; i++) {
                binds.add(collection);
                for (String category : categories) {
                    binds.add(category);
                }
            }
            for (int i=0; i<2; i++) {
                binds.add(collection);
                for (String category : categories) {
                    binds.add(category);
                }
            }
            for (int i=0; i<2; i++) {
                binds.add(collection);
                for (String category : categories) {
                    binds.add(category);
                }
            }
            // Bound last, matching the single "?" of LIMIT ?, 1.
            binds.add(String.format("%d", index));
            Cursor cursor = mDatabase.rawQuery(query, binds.toArray(new String[]{}));
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }
            cursor.moveToFirst();
            String identifier = cursor.getString(0);
            HashMap<String, Object> attr1 = getDictionaryWithUTF8String(cursor.getString(1));
            HashMap<String, Object> attr2 = getDictionaryWithUTF8String(cursor.getString(2));
            HashMap<String, Object> attr = new HashMap();
            attr.putAll(attr1);
            attr.putAll(attr2);
            DisplayUnit unit = new DisplayUnit(identifier, "collection", collection, attr);
            cursor.close();
            return unit;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Pages through the unsorted union that getNumberOfDisplayUnitsInCollectionOfNameForCategories
     * counts. A location at or beyond that count yields null.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategories(NSRange range, String collection, ArrayList<String> categories) {
        try {
            String inClause = getInClauseForCategories(categories);
            String format =
                "SELECT id, attr1, attr2 FROM ( " +
                    "SELECT a.id AS id, attr1, attr2 FROM ( " +
                    "    SELECT id,  attr AS attr1 FROM collections " +
                    "    WHERE id IN ( " +
                    "        SELECT id FROM ( " +
                    "            SELECT id FROM collection_to_category " +
                    "            WHERE collection = ? AND category IN (%s) " +
                    "            UNION ALL " +
                    "            SELECT id FROM aux.collection_to_category " +
                    "            WHERE collection = ? AND category IN (%s) " +
                    "        ) " +
                    "    ) " +
                    "    ORDER BY rowid " +
                    ") a LEFT JOIN ( " +
                    "    SELECT id, attr AS attr2 FROM aux.collections " +
                    "    WHERE id IN ( " +
                    "        SELECT id FROM ( " +
                    "            SELECT id FROM collection_to_category " +
                    "            WHERE collection = ? AND category IN (%s) " +
                    "            UNION ALL " +
                    "            SELECT id FROM aux.collection_to_category " +
                    "            WHERE collection = ? AND category IN (%s) " +
                    "        ) " +
                    "    ) " +
                    "    ORDER BY rowid " +
                    ") b ON a.id = b.id " +
                    "UNION ALL " +
                    "SELECT a.id AS id, attr1, attr2 FROM ( " +
                    "    SELECT id, attr AS attr2 FROM aux.collections " +
                    "    WHERE id IN ( " +
                    "        SELECT id FROM ( " +
                    "            SELECT id FROM collection_to_category " +
                    "            WHERE collection = ? AND category IN (%s) " +
                    "            UNION ALL " +
                    "            SELECT id FROM aux.collection_to_category " +
                    "            WHERE collection = ? AND category IN (%s) " +
                    "        ) " +
                    "    ) " +
                    "    ORDER BY rowid " +
                    ") a LEFT JOIN ( " +
                    "    SELECT id, attr AS attr1 FROM collections " +
                    "    WHERE id IN ( " +
                    "        SELECT id FROM ( " +
                    "            SELECT id FROM collection_to_category " +
                    "            WHERE collection = ? AND category IN (%s) " +
                    "            UNION ALL " +
                    "            SELECT id FROM aux.collection_to_category " +
                    "            WHERE collection = ? AND category IN (%s) " +
                    "        ) " +
                    "    ) " +
                    "    ORDER BY rowid " +
                    ") b ON a.id = b.id " +
                    "WHERE b.id is NULL " +
                    ") LIMIT ?, ?";
            // All eight %s marks take the same inClause. The row order here comes only from the
            // rowid ordering inside each subquery.
            String query = String.format(format, inClause, inClause, inClause, inClause, inClause, inClause, inClause, inClause);
            ArrayList<String> binds = new ArrayList();
            // Collection and categories for each of the eight filters, in text order. Offset and
            // count follow last.
            for (int i=0; i<8; i++) {
                binds.add(collection);
                for (String category : categories) {
                    binds.add(category);
                }
            }
            // Offset first, then count, as SQLite expects for LIMIT ?, ?. A range at location 0
            // with length 25 returns the first 25 rows.
            binds.add(String.format("%d", range.location));
            binds.add(String.format("%d", range.length));
            Cursor cursor = mDatabase.rawQuery(query, binds.toArray(new String[]{}));
            // Unlike the membership variant, an empty page comes back as null, not as an empty
            // list.
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }
            ArrayList<DisplayUnit> result = new ArrayList();
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    String identifier = cursor.getString(0);
                    HashMap<String, Object> attr1 = getDictionaryWithUTF8String(cursor.getString(1));
                    HashMap<String, Object> attr2 = getDictionaryWithUTF8String(cursor.getString(2));
                    HashMap<String, Object> attr = new HashMap();
                    attr.putAll(attr1);
                    attr.putAll(attr2);
                    DisplayUnit unit = new DisplayUnit(identifier, "collection", collection, attr);
                    result.add(unit);
                    cursor.moveToNext();
                }
            }
            cursor.close();
            return result;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Range variant of the sorted index lookup. It uses the same ten-slot format and bind layout,
     * with offset and count appended for LIMIT ?, ?.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoriesWithSortRule(NSRange range, String collection, ArrayList<String> categories, CatalogSortRule sort)
    {
        try {
            String inClause = getInClauseForCategories(categories);
            String format =
            "SELECT id, attr1, attr2 FROM ( " +  // フィルター
            "SELECT a.id AS id, attr1, attr2 FROM ( " +
            " SELECT id,  attr AS attr1 FROM collections " + // 第１対象
            " WHERE id IN ( " +
            " SELECT id FROM ( " +
            " SELECT id FROM collection_to_category " +
            " WHERE collection = ? AND category IN (%s) " + // 案件２
            " UNION ALL " +
            " SELECT id FROM aux.collection_to_category " +
            " WHERE collection = ? AND category IN (%s) " + // 案件２
            " ) " +
            " ) " +
            " ORDER BY %s " + // 案件１
            " ) a LEFT JOIN ( " +
            " SELECT id, attr AS attr2 FROM aux.collections " + // 第２対象
            " WHERE id IN ( " +
            " SELECT id FROM ( " +
            " SELECT id FROM collection_to_category " +
            " WHERE collection = ? AND category IN (%s) " + // 案件２
            " UNION ALL " +
            " SELECT id FROM aux.collection_to_category " +
            " WHERE collection = ? AND category IN (%s) " + // 案件２
            " ) " +
            " ) " +
            " ORDER BY rowid " +
            " ) b ON a.id = b.id " +
            "UNION ALL " +
            "SELECT a.id AS id, attr1, attr2 FROM ( " +
            " SELECT id, attr AS attr2 FROM aux.collections " + // 第２対象
            " WHERE id IN ( " +
            " SELECT id FROM ( " +
            " SELECT id FROM collection_to_category " +
            " WHERE collection = ? AND category IN (%s) " + // 案件２
            " UNION ALL " +
            " SELECT id FROM aux.collection_to_category " +
            " WHERE collection = ? AND category IN (%s) " + // 案件２
            " ) " +
            " ) " +
            " ORDER BY rowid " +
            ") a LEFT JOIN ( " +
            " SELECT id, attr AS attr1 FROM collections " + // 第１対象
            " WHERE id IN ( " +
            " SELECT id FROM ( " +
            " SELECT id FROM collection_to_category " +
            " WHERE collection = ? AND category IN (%s) " + // 案件２
            " UNION ALL " +
            " SELECT id FROM aux.collection_to_category " +
            " WHERE collection = ? AND category IN (%s) " + // 案件２
            " ) " +
            " ) " +
            " ORDER BY %s " + // 案件１
            ") b ON a.id = b.id " +
            "WHERE b.id is NULL " +
            ") LIMIT ?, ?";
            String orderBy1 = getOrderClauseForSortRule(sort, false);
            String orderBy2 = getOrderClauseForSortRule(sort, true);

            String query = String.format(format, inClause, inClause, orderBy1,
                        inClause, inClause, inClause, inClause, orderBy2, inClause, inClause);
            // Eight collection/category groups in the order the filters appear. Each group needs
            // one value per category in inClause.
            ArrayList<String> binds = new ArrayList();
            for (int i=0; i<2; i++) {
                binds.add(collection);
                for (String category : categories) {
                    binds.add(category);
                }
            }
            for (int i=0; i<2; i++) {
                binds.add(collection);
                for (String category : categories) {
                    binds.add(category);
                }
            }
            for (int i=0; i<2; i++) {
                binds.add(collection);
                for (String category : categories) {
                    binds.add(category);
                }
            }
            for (int i=0; i<2; i++) {
                binds.add(collection);
                for (String category : categories) {
                    binds.add(category);
                }
            }
            // Bound as decimal text: offset first, then the number of rows to return.
            binds.add(String.format("%d", range.location));
            binds.add(String.format("%d", range.length));
            Cursor cursor = mDatabase.rawQuery(query, binds.toArray(new String[]{}));
            // An empty page gives null here, the same as a failure.
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }
            ArrayList<DisplayUnit> result = new ArrayList();
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    String identifier = cursor.getString(0);
                    HashMap<String, Object> attr1 = getDictionaryWithUTF8String(cursor.getString(1));
                    HashMap<String, Object> attr2 = getDictionaryWithUTF8String(cursor.getString(2));
                    HashMap<String, Object> attr = new HashMap();
                    // Aux attributes overwrite main attributes that share a key.
                    attr.putAll(attr1);
                    attr.putAll(attr2);
                    DisplayUnit unit = new DisplayUnit(identifier, "collection", collection, attr);
                    result.add(unit);
                    cursor.moveToNext();
                }
            }
            cursor.close();
            return result;
        } catch (Exception ex) {
            // This is the only method here that prints the exception before returning null.
            ex.printStackTrace();
            return null;
        }
    }
}
