package net.jalsavo.papyrus.store;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import net.jalsavo.papyrus.basekit.NSRange;

/**
 * Reads display units from the catalog, merging the collections tables of the main and aux
 * databases into one sequence per collection name.
 */
public class CatalogDAO {

    /**
     * Every query also reads tables through the schema name aux, so a second database must be
     * attached under that name before any method here runs.
     */
    protected SQLiteDatabase mDatabase;

    /**
     * Returns one page of merged units for a collection, chosen by range, or null on any failure.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfName(NSRange range, String collection) {
        try {
            // The outer select merges two branches so each id appears once. The first takes every
            // main-table row for the collection and adds its aux attributes when aux has the same
            // id. The second takes only aux rows with no main match (b.id is NULL). attr1 is then
            // NULL for aux-only rows, and attr2 is NULL for rows found only in the main table.
            String selector = "SELECT id, attr1, attr2 FROM (" +
                    "  SELECT a.id AS id, attr1, attr2 FROM (" +
                    "    SELECT id,  attr AS attr1 FROM collections WHERE collection = ?" +
                    "  ) a LEFT JOIN (" +
                    "    SELECT id, attr AS attr2 FROM aux.collections WHERE collection = ?" +
                    "  ) b ON a.id = b.id" +
                    "  UNION ALL" +
                    "  SELECT a.id AS id, attr1, attr2 FROM (" +
                    "    SELECT id, attr AS attr2 FROM aux.collections WHERE collection = ?" +
                    "  ) a LEFT JOIN (" +
                    "    SELECT id, attr AS attr1 FROM collections WHERE collection = ?" +
                    "  ) b ON a.id = b.id" +
                    "  WHERE b.id is NULL" +
                    ")" +
                    " LIMIT ?, ?";
            ArrayList<String> arguments = new ArrayList<String>();
            // Values bind by position, so this list follows the placeholders from top to bottom:
            // four collection names, then the offset and the count for LIMIT.
            arguments.add(collection);
            arguments.add(collection);
            arguments.add(collection);
            arguments.add(collection);
            // SQLite reads LIMIT a, b as offset a and count b. Location 20 and length 10 return
            // merged rows 20 through 29, counting from zero. The digit strings convert losslessly
            // to the integers LIMIT needs.
            arguments.add(String.format("%d", (int)range.location));
            // SQLite treats a negative count as no limit, so a negative length returns every row
            // from the offset on.
            arguments.add(String.format("%d", (int)range.length));
            String[] __arguments = arguments.toArray(new String[0]);
            Cursor cursor = mDatabase.rawQuery(selector, __arguments);
            ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    String id = cursor.getString(0);
                    // One of the two attribute columns is NULL for rows held in only one database,
                    // so the parse must return a map for NULL. If it throws or returns null,
                    // putAll fails, and the catch discards the whole page.
                    HashMap<String,Object> dict1 = getDictionaryWithUTF8String(cursor.getString(1));
                    HashMap<String,Object> dict2 = getDictionaryWithUTF8String(cursor.getString(2));
                    HashMap<String,Object> attributes = new HashMap<String,Object>();
                    // Aux attributes are put last, so for a key present in both the aux value
                    // wins. Main {title: A, price: 1} with aux {price: 2} gives {title: A, price:
                    // 2}.
                    attributes.putAll(dict1);
                    attributes.putAll(dict2);
                    DisplayUnit displayUnit = new DisplayUnit(id, "collection", collection, attributes);
                    displayUnits.add(displayUnit);
                    cursor.moveToNext();
                }
            }
            cursor.close();
            return displayUnits;
        }
        catch (Exception exception) {
            // Any failure yields null, while an offset past the end yields an empty list, so
            // callers can tell the two apart.
            return null;
        }
    }

    /**
     * Same merge as the unsorted page, except that each branch's inner select is ordered by the
     * clause for rule. The main-table clause is built with false and the aux clause with true.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameWithSortRule(NSRange range, String collection, CatalogSortRule rule) {
        try {
            // The order clauses go into the text through String.format because ORDER BY terms
            // cannot be bound as parameters. Any literal percent sign added to this SQL has to be
            // written as two.
            String selector = String.format("SELECT id, attr1, attr2 FROM (" +
                    "  SELECT a.id AS id, attr1, attr2 FROM (" +
                    "    SELECT id,  attr AS attr1 FROM collections WHERE collection = ? ORDER BY %s" +
                    "  ) a LEFT JOIN (" +
                    "    SELECT id, attr AS attr2 FROM aux.collections WHERE collection = ?" +
                    "  ) b ON a.id = b.id" +
                    "  UNION ALL" +
                    "  SELECT a.id AS id, attr1, attr2 FROM (" +
                    "    SELECT id, attr AS attr2 FROM aux.collections WHERE collection = ? ORDER BY %s" +
                    "  ) a LEFT JOIN (" +
                    "    SELECT id, attr AS attr1 FROM collections WHERE collection = ?" +
                    "  ) b ON a.id = b.id" +
                    "  WHERE b.id is NULL" +
                    ")" +
                    " LIMIT ?, ?",
                    getOrderClauseForSortRule(rule,false),
                    getOrderClauseForSortRule(rule,true));
            ArrayList<String> arguments = new ArrayList<String>();
            arguments.add(collection);
            arguments.add(collection);
            arguments.add(collection);
            arguments.add(collection);
            arguments.add(String.format("%d", (int)range.location));
            arguments.add(String.format("%d", (int)range.length));
            String[] __arguments = arguments.toArray(new String[0]);
            Cursor cursor = mDatabase.rawQuery(selector, __arguments);
            ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    String id = cursor.getString(0);
                    HashMap<String,Object> dict1 = getDictionaryWithUTF8String(cursor.getString(1));
                    HashMap<String,Object> dict2 = getDictionaryWithUTF8String(cursor.getString(2));
                    HashMap<String,Object> attributes = new HashMap<String,Object>();
                    attributes.putAll(dict1);
                    attributes.putAll(dict2);
                    DisplayUnit displayUnit = new DisplayUnit(id, "collection", collection, attributes);
                    displayUnits.add(displayUnit);
                    cursor.moveToNext();
                }
            }
            cursor.close();
            return displayUnits;
        }
        catch (Exception exception) {
            return null;
        }
    }

    /**
     * Counts merged units whose id appears with the given category as membership in
     * collection_to_membership. Only the main-table branch is filtered by membership; aux-only
     * rows are counted for the whole collection.
     */
    public int getNumberOfDisplayUnitsInCollectionOfName(String collection, String category) {
        try {
            String selector = "SELECT COUNT(id) FROM (" +
                    "  SELECT a.id AS id, attr1, attr2 FROM (" +
                    "    SELECT id, attr AS attr1 FROM collections WHERE collection = ? AND id IN (" +
                    "      SELECT id FROM (" +
                    "        SELECT id FROM collection_to_membership WHERE collection = ? AND membership = ?" +
                    "      )" +
                    "    )" +
                    "  ) a LEFT JOIN (" +
                    "    SELECT id, attr AS attr2 FROM aux.collections WHERE collection = ?" +
                    "  ) b ON a.id = b.id" +
                    "  UNION ALL" +
                    "  SELECT a.id AS id, attr1, attr2 FROM (" +
                    "    SELECT id, attr AS attr2 FROM aux.collections WHERE collection = ?" +
                    "  ) a LEFT JOIN (" +
                    "    SELECT id, attr AS attr1 FROM collections WHERE collection = ?" +
                    "  ) b ON a.id = b.id" +
                    "  WHERE b.id is NULL" +
                    ") ";
            ArrayList<String> arguments = new ArrayList<String>();
            // Six values in placeholder order: the collection, then the collection and category
            // for the membership lookup, then three more collection names for the aux side.
            arguments.add(collection);
            arguments.add(collection);
            arguments.add(category);
            arguments.add(collection);
            arguments.add(collection);
            arguments.add(collection);
            String[] __arguments = arguments.toArray(new String[0]);
            Cursor cursor = mDatabase.rawQuery(selector, __arguments);
            // When there is no row, or when the query throws, the method returns Integer.MAX_VALUE
            // - 1 instead of a count, never 0.
            if (cursor.getCount() == 0) {
                cursor.close();
                return Integer.MAX_VALUE - 1;
            } else {
                cursor.moveToFirst();
                int nunberOfItems = cursor.getInt(0);
                cursor.close();
                return nunberOfItems;
            }
        }
        catch (Exception exception) {
            return Integer.MAX_VALUE - 1;
        }
    }

    /**
     * Returns the unit at zero-based position index among the rows the membership count counts. It
     * returns null when index is at or past the end, or when the query fails.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfName(int index, String collection, String category) {
        try {
            String selector = "SELECT id, attr1, attr2 FROM (" +
                    "  SELECT a.id AS id, attr1, attr2 FROM (" +
                    "    SELECT id, attr AS attr1 FROM collections WHERE collection = ? AND id IN (" +
                    "      SELECT id FROM (" +
                    "        SELECT id FROM collection_to_membership WHERE collection = ? AND membership = ?" +
                    "      )" +
                    "    ) ORDER BY rowid" +
                    "  ) a LEFT JOIN (" +
                    "    SELECT id, attr AS attr2 FROM aux.collections WHERE collection = ?" +
                    "  ) b ON a.id = b.id" +
                    "  UNION ALL" +
                    "  SELECT a.id AS id, attr1, attr2 FROM (" +
                    "    SELECT id, attr AS attr2 FROM aux.collections WHERE collection = ?" +
                    "  ) a LEFT JOIN (" +
                    "    SELECT id, attr AS attr1 FROM collections WHERE collection = ?" +
                    "  ) b ON a.id = b.id" +
                    "  WHERE b.id is NULL" +
                    ")" +
                    " LIMIT ?, 1";
            ArrayList<String> arguments = new ArrayList<String>();
            arguments.add(collection);
            arguments.add(collection);
            arguments.add(category);
            arguments.add(collection);
            arguments.add(collection);
            arguments.add(collection);
            // This is the LIMIT offset with a fixed count of 1. SQLite treats a negative offset as
            // zero, so a negative index returns the first unit.
            arguments.add(String.format("%d", index));
            String[] __arguments = arguments.toArray(new String[0]);
            Cursor cursor = mDatabase.rawQuery(selector, __arguments);
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            } else {
                cursor.moveToFirst();
                String id = cursor.getString(0);
                HashMap<String,Object> dict1 = getDictionaryWithUTF8String(cursor.getString(1));
                HashMap<String,Object> dict2 = getDictionaryWithUTF8String(cursor.getString(2));
                HashMap<String,Object> attributes = new HashMap<String,Object>();
                attributes.putAll(dict1);
                attributes.putAll(dict2);
                DisplayUnit displayUnit = new DisplayUnit(id, "collection", collection, attributes);
                cursor.close();
                return displayUnit;
            }
        }
        catch (Exception exception) {
            return null;
        }
    }

    /**
     * In this sorted lookup, the main-table branch filters collections by membership alone,
     * without the collection name. It therefore binds five values before the index instead of six.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameWithSortRule(int index, String collection, String category, CatalogSortRule rule) {
        try {
            String selector = String.format("SELECT id, attr1, attr2 FROM (" +
                    "  SELECT a.id AS id, attr1, attr2 FROM (" +
                    "    SELECT id, attr AS attr1 FROM collections WHERE id IN (" +
                    "      SELECT id FROM (" +
                    "        SELECT id FROM collection_to_membership WHERE collection = ? AND membership = ?" +
                    "      )" +
                    "    ) ORDER BY %s" +
                    "  ) a LEFT JOIN (" +
                    "    SELECT id, attr AS attr2 FROM aux.collections WHERE collection = ?" +
                    "  ) b ON a.id = b.id" +
                    "  UNION ALL" +
                    "  SELECT a.id AS id, attr1, attr2 FROM (" +
                    "    SELECT id, attr AS attr2 FROM aux.collections WHERE collection = ? ORDER BY %s" +
                    "  ) a LEFT JOIN (" +
                    "    SELECT id, attr AS attr1 FROM collections WHERE collection = ?" +
                    "  ) b ON a.id = b.id" +
                    "  WHERE b.id is NULL" +
                    ")" +
                    " LIMIT ?, 1",
                    getOrderClauseForSortRule(rule,false),
                    getOrderClauseForSortRule(rule,true));
            // Order: the collection and category for the membership lookup, three collection names
            // for the aux side, then the index.
            ArrayList<String> arguments = new ArrayList<String>();
            arguments.add(collection);
            arguments.add(category);
            arguments.add(collection);
            arguments.add(collection);
            arguments.add(collection);
            arguments.add(String.format("%d", index));
            String[] __arguments = arguments.toArray(new String[0]);
            Cursor cursor = mDatabase.rawQuery(selector, __arguments);
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            } else {
                cursor.moveToFirst();
                String id = cursor.getString(0);
                HashMap<String,Object> dict1 = getDictionaryWithUTF8String(cursor.getString(1));
                HashMap<String,Object> dict2 = getDictionaryWithUTF8String(cursor.getString(2));
                HashMap<String,Object> attributes = new HashMap<String,Object>();
                attributes.putAll(dict1);
                attributes.putAll(dict2);
                DisplayUnit displayUnit = new DisplayUnit(id, "collection", collection, attributes);
                cursor.close();
                return displayUnit;
            }
        }
        catch (Exception exception) {
            return null;
        }
    }

    /**
     * Returns one page, chosen by range, of the rows counted by
     * getNumberOfDisplayUnitsInCollectionOfName, or null on failure.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfName(NSRange range, String collection, String category) {
        try {
            String selector = "SELECT id, attr1, attr2 FROM (" +
                    "  SELECT a.id AS id, attr1, attr2 FROM (" +
                    "    SELECT id, attr AS attr1 FROM collections WHERE collection = ? AND id IN (" +
                    "      SELECT id FROM (" +
                    "        SELECT id FROM collection_to_membership WHERE collection = ? AND membership = ?" +
                    "      )" +
                    "    )" +
                    "  ) a LEFT JOIN (" +
                    "    SELECT id, attr AS attr2 FROM aux.collections WHERE collection = ?" +
                    "  ) b ON a.id = b.id" +
                    "  UNION ALL" +
                    "  SELECT a.id AS id, attr1, attr2 FROM (" +
                    "    SELECT id, attr AS attr2 FROM aux.collections WHERE collection = ?" +
                    "  ) a LEFT JOIN (" +
                    "    SELECT id, attr AS attr1 FROM collections WHERE collection = ?" +
                    "  ) b ON a.id = b.id" +
                    "  WHERE b.id is NULL" +
                    ")" +
                    " LIMIT ?, ?";
            // Same six values and order as the membership count, followed by the offset and the
            // count.
            ArrayList<String> arguments = new ArrayList<String>();
            arguments.add(collection);
            arguments.add(collection);
            arguments.add(category);
            arguments.add(collection);
            arguments.add(collection);
            arguments.add(collection);
            arguments.add(String.format("%d", (int)range.location));
            arguments.add(String.format("%d", (int)range.length));
            String[] __arguments = arguments.toArray(new String[0]);
            Cursor cursor = mDatabase.rawQuery(selector, __arguments);
            ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    String id = cursor.getString(0);
                    HashMap<String,Object> dict1 = getDictionaryWithUTF8String(cursor.getString(1));
                    HashMap<String,Object> dict2 = getDictionaryWithUTF8String(cursor.getString(2));
                    HashMap<String,Object> attributes = new HashMap<String,Object>();
                    attributes.putAll(dict1);
                    attributes.putAll(dict2);
                    DisplayUnit displayUnit = new DisplayUnit(id, "collection", collection, attributes);
                    displayUnits.add(displayUnit);
                    cursor.moveToNext();
                }
            }
            cursor.close();
            return displayUnits;
        }
        catch (Exception exception) {
            return null;
        }
    }

    /**
     * Sorted page of membership-filtered units. As in the sorted single lookup, the first branch
     * has no collection-name filter on collections, so seven values are bound.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameWithSortRule(NSRange range, String collection, String category, CatalogSortRule rule) {
        try {
            String selector = String.format("SELECT id, attr1, attr2 FROM (" +
                    "  SELECT a.id AS id, attr1, attr2 FROM (" +
                    "    SELECT id, attr AS attr1 FROM collections WHERE id IN (" +
                    "      SELECT id FROM (" +
                    "        SELECT id FROM collection_to_membership WHERE collection = ? AND membership = ?" +
                    "      )" +
                    "    ) ORDER BY %s" +
                    "  ) a LEFT JOIN (" +
                    "    SELECT id, attr AS attr2 FROM aux.collections WHERE collection = ?" +
                    "  ) b ON a.id = b.id" +
                    "  UNION ALL" +
                    "  SELECT a.id AS id, attr1, attr2 FROM (" +
                    "    SELECT id, attr AS attr2 FROM aux.collections WHERE collection = ? ORDER BY %s" +
                    "  ) a LEFT JOIN (" +
                    "    SELECT id, attr AS attr1 FROM collections WHERE collection = ?" +
                    "  ) b ON a.id = b.id" +
                    "  WHERE b.id is NULL" +
                    ")" +
                    " LIMIT ?, ?",
                    getOrderClauseForSortRule(rule,false),
                    getOrderClauseForSortRule(rule,true));
            // Order: the collection and category, three collection names, then the offset and the
            // count.
            ArrayList<String> arguments = new ArrayList<String>();
            arguments.add(collection);
            arguments.add(category);
            arguments.add(collection);
            arguments.add(collection);
            arguments.add(collection);
            arguments.add(String.format("%d", (int)range.location));
            arguments.add(String.format("%d", (int)range.length));
            String[] __arguments = arguments.toArray(new String[0]);
            Cursor cursor = mDatabase.rawQuery(selector, __arguments);
            ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    String id = cursor.getString(0);
                    HashMap<String,Object> dict1 = getDictionaryWithUTF8String(cursor.getString(1));
                    HashMap<String,Object> dict2 = getDictionaryWithUTF8String(cursor.getString(2));
                    HashMap<String,Object> attributes = new HashMap<String,Object>();
                    attributes.putAll(dict1);
                    attributes.putAll(dict2);
                    DisplayUnit displayUnit = new DisplayUnit(id, "collection", collection, attributes);
                    displayUnits.add(displayUnit);
                    cursor.moveToNext();
                }
            }
            cursor.close();
            return displayUnits;
        }
        catch (Exception exception) {
            return null;
        }
    }

    /**
     * Counts units whose id is listed for this collection and category in collection_to_category
     * of either database. Unlike the membership queries, the category filter applies to both
     * branches and to the joined attributes. The collections tables themselves are not filtered by
     * collection name.
     */
    public int getNumberOfDisplayUnitsInCollectionOfNameForCategory(String collection, String category) {
        try {
            // IN only tests membership, so an id listed in both link tables still matches once
            // even though UNION ALL keeps the duplicate.
            String selector = "SELECT COUNT(id) FROM (" +
                    "  SELECT a.id AS id, attr1, attr2 FROM (" +
                    "    SELECT id,  attr AS attr1 FROM collections WHERE id IN (" +
                    "      SELECT id FROM (" +
                    "        SELECT id FROM collection_to_category WHERE collection = ? AND category = ?" +
                    "        UNION ALL" +
                    "        SELECT id FROM aux.collection_to_category WHERE collection = ? AND category = ?" +
                    "      )" +
                    "    )" +
                    "  ) a LEFT JOIN (" +
                    "    SELECT id, attr AS attr2 FROM aux.collections WHERE id IN (" +
                    "      SELECT id FROM (" +
                    "        SELECT id FROM collection_to_category WHERE collection = ? AND category = ?" +
                    "        UNION ALL" +
                    "        SELECT id FROM aux.collection_to_category WHERE collection = ? AND category = ?" +
                    "      )" +
                    "    )" +
                    "  ) b ON a.id = b.id" +
                    "  UNION ALL" +
                    "  SELECT a.id AS id, attr1, attr2 FROM (" +
                    "    SELECT id, attr AS attr2 FROM aux.collections WHERE id IN (" +
                    "      SELECT id FROM (" +
                    "        SELECT id FROM collection_to_category WHERE collection = ? AND category = ?" +
                    "        UNION ALL" +
                    "        SELECT id FROM aux.collection_to_category WHERE collection = ? AND category = ?" +
                    "      )" +
                    "    )" +
                    "  ) a LEFT JOIN (" +
                    "    SELECT id, attr AS attr1 FROM collections WHERE id IN (" +
                    "      SELECT id FROM (" +
                    "        SELECT id FROM collection_to_category WHERE collection = ? AND category = ?" +
                    "        UNION ALL" +
                    "        SELECT id FROM aux.collection_to_category WHERE collection = ? AND category = ?" +
                    "      )" +
                    "    )" +
                    "  ) b ON a.id = b.id" +
                    "  WHERE b.id is NULL" +
                    ")";
            ArrayList<String> arguments = new ArrayList<String>();
            // Sixteen values: the pair collection, category, repeated once for each of the eight
            // link-table selects in text order.
            arguments.add(collection);
            arguments.add(category);
            arguments.add(collection);
            arguments.add(category);
            arguments.add(collection);
            arguments.add(category);
            arguments.add(collection);
            arguments.add(category);
            arguments.add(collection);
            arguments.add(category);
            arguments.add(collection);
            arguments.add(category);
            arguments.add(collection);
            arguments.add(category);
            arguments.add(collection);
            arguments.add(category);
            String[] __arguments = arguments.toArray(new String[0]);
            Cursor cursor = mDatabase.rawQuery(selector, __arguments);
            // Same fallback as the membership count: Integer.MAX_VALUE - 1 on no row or on any
            // exception.
            if (cursor.getCount() == 0) {
                cursor.close();
                return Integer.MAX_VALUE - 1;
            } else {
                cursor.moveToFirst();
                int nunberOfItems = cursor.getInt(0);
                cursor.close();
                return nunberOfItems;
            }
        }
        catch (Exception exception) {
            return Integer.MAX_VALUE - 1;
        }
    }

    /**
     * Returns the unit at zero-based index among the rows counted by
     * getNumberOfDisplayUnitsInCollectionOfNameForCategory. It returns null past the end or on
     * failure.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategory(int index, String collection, String category) {
        try {
            String selector = "SELECT id, attr1, attr2 FROM (" +
                    "  SELECT a.id AS id, attr1, attr2 FROM (" +
                    "    SELECT id,  attr AS attr1 FROM collections WHERE id IN (" +
                    "      SELECT id FROM (" +
                    "        SELECT id FROM collection_to_category WHERE collection = ? AND category = ?" +
                    "        UNION ALL" +
                    "        SELECT id FROM aux.collection_to_category WHERE collection = ? AND category = ?" +
                    "      )" +
                    "    ) ORDER BY rowid" +
                    "  ) a LEFT JOIN (" +
                    "    SELECT id, attr AS attr2 FROM aux.collections WHERE id IN (" +
                    "      SELECT id FROM (" +
                    "        SELECT id FROM collection_to_category WHERE collection = ? AND category = ?" +
                    "        UNION ALL" +
                    "        SELECT id FROM aux.collection_to_category WHERE collection = ? AND category = ?" +
                    "      )" +
                    "    ) ORDER BY rowid" +
                    "  ) b ON a.id = b.id" +
                    "  UNION ALL" +
                    "  SELECT a.id AS id, attr1, attr2 FROM (" +
                    "    SELECT id, attr AS attr2 FROM aux.collections WHERE id IN (" +
                    "      SELECT id FROM (" +
                    "        SELECT id FROM collection_to_category WHERE collection = ? AND category = ?" +
                    "        UNION ALL" +
                    "        SELECT id FROM aux.collection_to_category WHERE collection = ? AND category = ?" +
                    "      )" +
                    "    ) ORDER BY rowid" +
                    "  ) a LEFT JOIN (" +
                    "    SELECT id, attr AS attr1 FROM collections WHERE id IN (" +
                    "      SELECT id FROM (" +
                    "        SELECT id FROM collection_to_category WHERE collection = ? AND category = ?" +
                    "        UNION ALL" +
                    "        SELECT id FROM aux.collection_to_category WHERE collection = ? AND category = ?" +
                    "      )" +
                    "    ) ORDER BY rowid" +
                    "  ) b ON a.id = b.id" +
                    "  WHERE b.id is NULL" +
                    ")" +
                    " LIMIT ?, 1";
            ArrayList<String> arguments = new ArrayList<String>();
            arguments.add(collection);
            arguments.add(category);
            arguments.add(collection);
            arguments.add(category);
            arguments.add(collection);
            arguments.add(category);
            arguments.add(collection);
            arguments.add(category);
            arguments.add(collection);
            arguments.add(category);
            arguments.add(collection);
            arguments.add(category);
            arguments.add(collection);
            arguments.add(category);
            arguments.add(collection);
            arguments.add(category);
            // The seventeenth value is the LIMIT offset; the count is fixed at 1 in the text.
            arguments.add(String.format("%d", index));
            String[] __arguments = arguments.toArray(new String[0]);
            Cursor cursor = mDatabase.rawQuery(selector, __arguments);
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            } else {
                cursor.moveToFirst();
                String id = cursor.getString(0);
                HashMap<String,Object> dict1 = getDictionaryWithUTF8String(cursor.getString(1));
                HashMap<String,Object> dict2 = getDictionaryWithUTF8String(cursor.getString(2));
                HashMap<String,Object> attributes = new HashMap<String,Object>();
                attributes.putAll(dict1);
                attributes.putAll(dict2);
                DisplayUnit displayUnit = new DisplayUnit(id, "collection", collection, attributes);
                cursor.close();
                return displayUnit;
            }
        }
        catch (Exception exception) {
            return null;
        }
    }

}
