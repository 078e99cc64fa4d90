package net.jalsavo.papyrus.store;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import net.jalsavo.papyrus.basekit.BKJsonWriter;
import net.jalsavo.papyrus.basekit.NSRange;

/**
 * Reads catalog display units, categories and state params from the main tables, together with an
 * attached schema named aux. Every write goes to aux.* only, and the main tables are never
 * modified here. Exceptions never escape: each method falls back to null, false, 2147483646 or a
 * silent no-op.
 */
public class CatalogDAO
{
    /**
     * Must have a schema attached under the name aux, because every write and several reads name
     * aux tables directly.
     */
    protected SQLiteDatabase mDatabase;

    /**
     * Returns one page of units in the collection that are filed under the category and whose item
     * is in the given list. Without an ORDER BY, SQLite gives no fixed row order, so pages may
     * overlap or skip rows between calls.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoryForItemIdentifiers(NSRange range, String collectionName, String categoryName, ArrayList<String> itemIdentifiers)
    {
        ArrayList<DisplayUnit> result = null;
        // The do/while(false) block lets "break" jump straight to the return and keep the default
        // result.
        do {
            try {
                String sql = String.format(
                        "SELECT id, attr FROM collections WHERE id IN ( SELECT id FROM ( SELECT id FROM collection_to_category WHERE collection = ? AND category = ? ) ) AND item IN (%s) LIMIT ?, ?",
                        getInClauseForIdentifiers (itemIdentifiers));
                ArrayList<String> bindings = new ArrayList<> ();
                bindings.add (collectionName);
                bindings.add (categoryName);
                // SQLite reads "LIMIT ?, ?" as offset then count, so location must be bound before
                // length. For example, location 20 and length 10 return rows 21 to 30, or fewer if
                // the result runs out. Both are passed as decimal text because rawQuery takes only
                // String arguments.
                bindings.add (String.format ("%d", (int)range.location));
                bindings.add (String.format ("%d", (int)range.length));
                Cursor cursor = mDatabase.rawQuery (sql, bindings.toArray(new String[0]));
                result = new ArrayList<> ();
                // The bindings fill the ? marks strictly in order. The item identifiers add no
                // bindings, so whatever getInClauseForIdentifiers returns goes into the SQL text
                // as it is.
                if (cursor.moveToFirst ()) {
                    while (! cursor.isAfterLast ()) {
                        String displayUnitIdentifier = cursor.getString (0);
                        String jsonString = cursor.getString (1);
                        HashMap<String,Object> dict = getDictionaryWithUTF8String (jsonString);
                        HashMap<String,Object> attr = new HashMap<>();
                        // putAll copies the parsed entries into a fresh map. If parsing yields
                        // null, putAll throws and the method returns its failure value.
                        attr.putAll (dict);
                        DisplayUnit displayUnit = new DisplayUnit (displayUnitIdentifier, "collection", collectionName, attr);
                        result.add (displayUnit);
                        cursor.moveToNext ();
                    }
                }
                cursor.close ();
            } catch (Exception ex) {
                // A null result means the query or the parsing of some row failed. An empty list
                // means no rows matched. One bad row discards the whole page.
                result = null;
            }
        } while (false);
        return result;
    }

    /**
     * Same as the unsorted page query, but the rows are ordered by the sort rule. The order clause
     * is placed as text into ORDER BY, so paging is stable only as far as that order is.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoryForItemIdentifiersWithSortRule(NSRange range, String collectionName, String categoryName, ArrayList<String> itemIdentifiers, CatalogSortRule sortRule)
    {
        ArrayList<DisplayUnit> result = null;
        do {
            try {
                String sql = String.format(
                        "SELECT id, attr FROM collections WHERE id IN ( SELECT id FROM ( SELECT id FROM collection_to_category WHERE collection = ? AND category = ? ) ) AND item IN (%s) ORDER BY %s LIMIT ?, ?",
                        getInClauseForIdentifiers (itemIdentifiers), getOrderClauseForSortRule (sortRule, false));
                ArrayList<String> bindings = new ArrayList<> ();
                bindings.add (collectionName);
                bindings.add (categoryName);
                bindings.add (String.format ("%d", (int)range.location));
                bindings.add (String.format ("%d", (int)range.length));
                Cursor cursor = mDatabase.rawQuery (sql, bindings.toArray(new String[0]));
                result = new ArrayList<> ();
                if (cursor.moveToFirst ()) {
                    while (! cursor.isAfterLast ()) {
                        String displayUnitIdentifier = cursor.getString (0);
                        String jsonString = cursor.getString (1);
                        HashMap<String,Object> dict = getDictionaryWithUTF8String (jsonString);
                        HashMap<String,Object> attr = new HashMap<>();
                        attr.putAll (dict);
                        DisplayUnit displayUnit = new DisplayUnit (displayUnitIdentifier, "collection", collectionName, attr);
                        result.add (displayUnit);
                        cursor.moveToNext ();
                    }
                }
                cursor.close ();
            } catch (Exception ex) {
                result = null;
            }
        } while (false);
        return result;
    }

    /**
     * Counts units that match the category, the membership and the item list. The count covers
     * only the main collections table.
     */
    public int getNumberOfDisplayUnitsInCollectionOfNameForCategoryForItemIdentifiers(String collectionName, String categoryName, String membership, ArrayList<String> itemIdentifiers)
    {
        // 2147483646 is returned both when no row comes back and when the query throws. Callers
        // cannot tell those cases apart, but they can tell them from a real count of 0.
        int result = 2147483646;
        do {
            try {
                String sql = String.format(
                        "SELECT COUNT(id) FROM collections WHERE id IN ( SELECT id FROM ( SELECT id FROM collection_to_category WHERE collection = ? AND category = ? ) ) AND id IN ( SELECT id FROM ( SELECT id FROM collection_to_membership WHERE collection = ? AND membership = ? ) ) AND item IN (%s)",
                        getInClauseForIdentifiers (itemIdentifiers));
                ArrayList<String> bindings = new ArrayList<> ();
                bindings.add (collectionName);
                bindings.add (categoryName);
                // Both subqueries filter by collection, so the collection name is bound twice. It
                // goes once before the category and once before the membership.
                bindings.add (collectionName);
                bindings.add (membership);
                Cursor cursor = mDatabase.rawQuery (sql, bindings.toArray(new String[0]));
                if (cursor.getCount () == 0) {
                    cursor.close ();
                    break;
                }
                cursor.moveToFirst ();
                result = cursor.getInt(0);
                cursor.close ();
            } catch (Exception ex) {
                result = 2147483646;
            }
        } while (false);
        return result;
    }

    /**
     * Returns the unit at a zero-based position, where index 0 is the first matching row. It
     * returns null when the index is past the end or the query fails.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoryForItemIdentifiers(int index, String collectionName, String categoryName, String membership, ArrayList<String> itemIdentifiers)
    {
        DisplayUnit result = null;
        do {
            try {
                String sql = String.format(
                        "SELECT id, attr FROM collections WHERE id IN ( SELECT id FROM ( SELECT id FROM collection_to_category WHERE collection = ? AND category = ? ) ) AND id IN ( SELECT id FROM ( SELECT id FROM collection_to_membership WHERE collection = ? AND membership = ? ) ) AND item IN (%s) LIMIT ?, 1",
                        getInClauseForIdentifiers (itemIdentifiers));
                ArrayList<String> bindings = new ArrayList<> ();
                bindings.add (collectionName);
                bindings.add (categoryName);
                bindings.add (collectionName);
                bindings.add (membership);
                bindings.add (String.format ("%d", index));
                Cursor cursor = mDatabase.rawQuery (sql, bindings.toArray(new String[0]));
                // An index beyond the last match gives an empty cursor, so null is returned.
                if (cursor.getCount () == 0) {
                    cursor.close ();
                    break;
                }
                cursor.moveToFirst ();
                String displayUnitIdentifier = cursor.getString (0);
                String jsonString = cursor.getString (1);
                HashMap<String,Object> dict = getDictionaryWithUTF8String (jsonString);
                HashMap<String,Object> attr = new HashMap<>();
                attr.putAll (dict);
                result = new DisplayUnit (displayUnitIdentifier, "collection", collectionName, attr);
                cursor.close ();
            } catch (Exception ex) {
                result = null;
            }
        } while (false);
        return result;
    }

    /**
     * Indexed lookup in sort-rule order. The position is meaningful only under that order.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoryForItemIdentifiersWithSortRule(int index, String collectionName, String categoryName, String membership, ArrayList<String> itemIdentifiers, CatalogSortRule sortRule)
    {
        DisplayUnit result = null;
        do {
            try {
                String sql = String.format(
                        "SELECT id, attr FROM collections WHERE id IN ( SELECT id FROM ( SELECT id FROM collection_to_category WHERE collection = ? AND category = ? ) ) AND id IN ( SELECT id FROM ( SELECT id FROM collection_to_membership WHERE collection = ? AND membership = ? ) ) AND item IN (%s) ORDER BY %s LIMIT ?, 1",
                        getInClauseForIdentifiers (itemIdentifiers), getOrderClauseForSortRule (sortRule, false));
                ArrayList<String> bindings = new ArrayList<> ();
                bindings.add (collectionName);
                bindings.add (categoryName);
                bindings.add (collectionName);
                bindings.add (membership);
                bindings.add (String.format ("%d", index));
                Cursor cursor = mDatabase.rawQuery (sql, bindings.toArray(new String[0]));
                if (cursor.getCount () == 0) {
                    cursor.close ();
                    break;
                }
                cursor.moveToFirst ();
                String displayUnitIdentifier = cursor.getString (0);
                String jsonString = cursor.getString (1);
                HashMap<String,Object> dict = getDictionaryWithUTF8String (jsonString);
                HashMap<String,Object> attr = new HashMap<>();
                attr.putAll (dict);
                result = new DisplayUnit (displayUnitIdentifier, "collection", collectionName, attr);
                cursor.close ();
            } catch (Exception ex) {
                result = null;
            }
        } while (false);
        return result;
    }

    /**
     * Page query that also requires membership in the collection.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoryForItemIdentifiers(NSRange range, String collectionName, String categoryName, String membership, ArrayList<String> itemIdentifiers)
    {
        ArrayList<DisplayUnit> result = null;
        do {
            try {
                String sql = String.format(
                        "SELECT id, attr FROM collections WHERE id IN ( SELECT id FROM ( SELECT id FROM collection_to_category WHERE collection = ? AND category = ? ) ) AND id IN ( SELECT id FROM ( SELECT id FROM collection_to_membership WHERE collection = ? AND membership = ? ) ) AND item IN (%s) LIMIT ?, ?",
                        getInClauseForIdentifiers (itemIdentifiers));
                ArrayList<String> bindings = new ArrayList<> ();
                bindings.add (collectionName);
                bindings.add (categoryName);
                bindings.add (collectionName);
                bindings.add (membership);
                bindings.add (String.format ("%d", (int)range.location));
                bindings.add (String.format ("%d", (int)range.length));
                Cursor cursor = mDatabase.rawQuery (sql, bindings.toArray(new String[0]));
                result = new ArrayList<> ();
                if (cursor.moveToFirst ()) {
                    while (! cursor.isAfterLast ()) {
                        String displayUnitIdentifier = cursor.getString (0);
                        String jsonString = cursor.getString (1);
                        HashMap<String,Object> dict = getDictionaryWithUTF8String (jsonString);
                        HashMap<String,Object> attr = new HashMap<>();
                        attr.putAll (dict);
                        DisplayUnit displayUnit = new DisplayUnit (displayUnitIdentifier, "collection", collectionName, attr);
                        result.add (displayUnit);
                        cursor.moveToNext ();
                    }
                }
                cursor.close ();
            } catch (Exception ex) {
                result = null;
            }
        } while (false);
        return result;
    }

    /**
     * Page query that requires membership and follows the sort rule.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoryForItemIdentifiersWithSortRule(NSRange range, String collectionName, String categoryName, String membership, ArrayList<String> itemIdentifiers, CatalogSortRule sortRule)
    {
        ArrayList<DisplayUnit> result = null;
        do {
            try {
                String sql = String.format(
                        "SELECT id, attr FROM collections WHERE id IN ( SELECT id FROM ( SELECT id FROM collection_to_category WHERE collection = ? AND category = ? ) ) AND id IN ( SELECT id FROM ( SELECT id FROM collection_to_membership WHERE collection = ? AND membership = ? ) ) AND item IN (%s) ORDER BY %s LIMIT ?, ?",
                        getInClauseForIdentifiers (itemIdentifiers), getOrderClauseForSortRule (sortRule, false));
                ArrayList<String> bindings = new ArrayList<> ();
                bindings.add (collectionName);
                bindings.add (categoryName);
                bindings.add (collectionName);
                bindings.add (membership);
                bindings.add (String.format ("%d", (int)range.location));
                bindings.add (String.format ("%d", (int)range.length));
                Cursor cursor = mDatabase.rawQuery (sql, bindings.toArray(new String[0]));
                result = new ArrayList<> ();
                if (cursor.moveToFirst ()) {
                    while (! cursor.isAfterLast ()) {
                        String displayUnitIdentifier = cursor.getString (0);
                        String jsonString = cursor.getString (1);
                        HashMap<String,Object> dict = getDictionaryWithUTF8String (jsonString);
                        HashMap<String,Object> attr = new HashMap<>();
                        attr.putAll (dict);
                        DisplayUnit displayUnit = new DisplayUnit (displayUnitIdentifier, "collection", collectionName, attr);
                        result.add (displayUnit);
                        cursor.moveToNext ();
                    }
                }
                cursor.close ();
            } catch (Exception ex) {
                result = null;
            }
        } while (false);
        return result;
    }

    /**
     * Stores the unit's data dictionary as JSON in aux.collections. Replacing happens only when
     * the row conflicts with a unique key on the aux table.
     */
    public void setDisplayUnitInCollectionOfName(DisplayUnit displayUnit, String collectionName)
    {
        do {
            try {
                String sql = "INSERT OR REPLACE INTO aux.collections (id, collection, attr) VALUES (?, ?, ?)";
                ArrayList<String> bindings = new ArrayList<> ();
                bindings.add (displayUnit.getIdentifier ());
                bindings.add (collectionName);
                String jsonString = BKJsonWriter.stringWithDict (displayUnit.getDataDict ());
                bindings.add (jsonString);
                Cursor cursor = mDatabase.rawQuery (sql, bindings.toArray(new String[0]));
                // rawQuery only compiles the statement; Android runs it the first time the cursor
                // is moved or counted. Moving to the last row is what actually performs this
                // INSERT, so removing the call would leave the table unchanged.
                cursor.moveToLast ();
                cursor.close ();
            } catch (Exception ex) {}
        } while (false);
    }

    /**
     * Returns the merged unit, or null when neither schema has the id in that collection or when a
     * step fails.
     */
    public DisplayUnit getDisplayUnitForIdentifierInCollectionOfName(String itemIdentifier, String collectionName)
    {
        DisplayUnit result = null;
        do {
            try {
                // Merges a row from collections with its counterpart in aux.collections. The first
                // half gives every base row, plus the aux attr if one exists. The second half adds
                // aux rows that have no base row, and its "b.id is NULL" test stops a pair from
                // appearing twice. Either attr column can be NULL: attr2 when there is no aux row,
                // attr1 when only the aux row exists.
                String sql = "SELECT id, attr1, attr2 FROM ( " +
                        "SELECT a.id AS id, attr1, attr2 FROM ( " +
                        "SELECT id, attr AS attr1 FROM collections WHERE id = ? AND collection = ? ) a " +
                        "LEFT JOIN ( SELECT id, attr AS attr2 FROM aux.collections WHERE id = ? AND collection = ? ) b ON a.id = b.id " +
                        "UNION ALL " +
                        "SELECT a.id AS id, attr1, attr2 FROM ( " +
                        "SELECT id, attr AS attr2 FROM aux.collections WHERE id = ? AND collection = ? ) a " +
                        "LEFT JOIN ( SELECT id, attr AS attr1 FROM collections WHERE id = ? AND collection = ? ) b ON a.id = b.id " +
                        "WHERE b.id is NULL ) ";
                ArrayList<String> bindings = new ArrayList<> ();
                bindings.add (itemIdentifier);
                bindings.add (collectionName);
                bindings.add (itemIdentifier);
                bindings.add (collectionName);
                bindings.add (itemIdentifier);
                bindings.add (collectionName);
                bindings.add (itemIdentifier);
                bindings.add (collectionName);
                Cursor cursor = mDatabase.rawQuery(sql, bindings.toArray(new String[0]));
                if (cursor.getCount() == 0) {
                    cursor.close();
                    break;
                }
                // Only the first row is read. If the same id and collection appear more than once
                // in a table, the extra rows are ignored.
                cursor.moveToFirst();
                String jsonString1 = cursor.getString(1);
                HashMap<String,Object> dict1 = getDictionaryWithUTF8String (jsonString1);
                String jsonString2 = cursor.getString(2);
                HashMap<String,Object> dict2 = getDictionaryWithUTF8String (jsonString2);
                HashMap<String,Object> attr = new HashMap<>();
                attr.putAll (dict1);
                // The aux dictionary is applied last, so its keys win over the base ones. For
                // example, attr1 {a:1, b:2} with attr2 {b:3} gives {a:1, b:3}.
                attr.putAll (dict2);
                result = new DisplayUnit(itemIdentifier, "collection", collectionName, attr);
                cursor.close();
            } catch (Exception ex) {
                result = null;
            }
        } while (false);
        return result;
    }

    /**
     * Deletes only the aux copy. A row for the same id in the main collections table is untouched,
     * so the unit can still be found afterwards.
     */
    public void removeDisplayUnitForIdentifierInCollectionOfName(String itemIdentifier, String collectionName)
    {
        do {
            try {
                String sql = "DELETE FROM aux.collections WHERE id = ? AND collection = ?";
                ArrayList<String> bindings = new ArrayList<> ();
                bindings.add (itemIdentifier);
                bindings.add (collectionName);
                Cursor cursor = mDatabase.rawQuery (sql, bindings.toArray(new String[0]));
                // Moving the cursor is what runs the DELETE. Without this call nothing would be
                // removed.
                cursor.moveToLast ();
                cursor.close ();
            } catch (Exception ex) {}
        } while (false);
    }

    public void removeDisplayUnitsInCollectionOfName(String collectionName)
    {
        do {
            try {
                String sql = "DELETE FROM aux.collections WHERE collection = ?";
                ArrayList<String> bindings = new ArrayList<> ();
                bindings.add (collectionName);
                Cursor cursor = mDatabase.rawQuery (sql, bindings.toArray(new String[0]));
                // Moving the cursor is what runs the DELETE. Without this call nothing would be
                // removed.
                cursor.moveToLast ();
                cursor.close ();
            } catch (Exception ex) {}
        } while (false);
    }

    /**
     * Picks the ids to delete from aux.collection_to_category. The category rows themselves are
     * left in place.
     */
    public void removeDisplayUnitsInCollectionOfNameForCategory(String collectionName, String categoryName)
    {
        do {
            try {
                String sql =
                        "DELETE FROM aux.collections WHERE id IN ( " +
                                "SELECT id FROM aux.collection_to_category WHERE collection = ? AND category = ? ) ";
                ArrayList<String> bindings = new ArrayList<> ();
                bindings.add (collectionName);
                bindings.add (categoryName);
                Cursor cursor = mDatabase.rawQuery (sql, bindings.toArray(new String[0]));
                // Moving the cursor is what runs the DELETE. Without this call nothing would be
                // removed.
                cursor.moveToLast ();
                cursor.close ();
            } catch (Exception ex) {}
        } while (false);
    }

    public void removeDisplayUnitInCollectionOfName(DisplayUnit displayUnit, String collectionName)
    {
        do {
            try {
                String sql = "DELETE FROM aux.collections WHERE id = ? AND collection = ?";
                ArrayList<String> bindings = new ArrayList<> ();
                bindings.add (displayUnit.getIdentifier ());
                bindings.add (collectionName);
                Cursor cursor = mDatabase.rawQuery (sql, bindings.toArray(new String[0]));
                // Moving the cursor is what runs the DELETE. Without this call nothing would be
                // removed.
                cursor.moveToLast ();
                cursor.close ();
            } catch (Exception ex) {}
        } while (false);
    }

    /**
     * Counts rows in both schemas with UNION ALL, so a unit that exists in either one returns
     * true.
     */
    public boolean hasDisplayUnitForIdentifierInCollectionOfName(String itemIdentifier, String collectionName)
    {
        boolean result = false;
        do {
            try {
                String sql =
                        "SELECT COUNT(*) FROM ( " +
                            "SELECT id FROM collections WHERE id = ? AND collection = ? " +
                            "UNION ALL " +
                            "SELECT id FROM aux.collections WHERE id = ? AND collection = ? ) ";
                ArrayList<String> bindings = new ArrayList<> ();
                bindings.add (itemIdentifier);
                bindings.add (collectionName);
                bindings.add (itemIdentifier);
                bindings.add (collectionName);
                Cursor cursor = mDatabase.rawQuery (sql, bindings.toArray(new String[0]));
                if (cursor.getCount () == 0) {
                    cursor.close ();
                    break;
                }
                cursor.moveToFirst ();
                result = (cursor.getInt(0) > 0);
                cursor.close ();
            } catch (Exception ex) {
                result = false;
            }
        } while (false);
        return result;
    }

    /**
     * Like the per-collection check, but it matches the id in any collection.
     */
    public boolean hasDisplayUnitForIdentifierInCollections(String itemIdentifier)
    {
        boolean result = false;
        do {
            try {
                String sql =
                        "SELECT COUNT(*) FROM ( " +
                            "SELECT id FROM collections WHERE id = ? " +
                            "UNION ALL " +
                            "SELECT id FROM aux.collections WHERE id = ? ) ";
                ArrayList<String> bindings = new ArrayList<> ();
                bindings.add (itemIdentifier);
                bindings.add (itemIdentifier);
                Cursor cursor = mDatabase.rawQuery (sql, bindings.toArray(new String[0]));
                if (cursor.getCount () == 0) {
                    cursor.close ();
                    break;
                }
                cursor.moveToFirst ();
                result = (cursor.getInt(0) > 0);
                cursor.close ();
            } catch (Exception ex) {
                result = false;
            }
        } while (false);
        return result;
    }

    /**
     * Adds mappings to aux only. Mappings that already exist in the main table are not checked.
     */
    public void addCategoriesInCollectionsForDisplayUnit(ArrayList<String> categoryNames, DisplayUnit displayUnit)
    {
        do {
            try {
                String sql = String.format(
                        "INSERT INTO aux.collection_to_category (id, collection, category) VALUES %s",
                        getValuesClauseForCategories (categoryNames));
                ArrayList<String> bindings = new ArrayList<> ();
                // Each category contributes one (id, collection, category) group, bound in that
                // order. That makes three values per tuple produced by
                // getValuesClauseForCategories.
                for (String category : categoryNames) {
                    bindings.add (displayUnit.getIdentifier ());
                    bindings.add (displayUnit.getOwner ());
                    bindings.add (category);
                }
                Cursor cursor = mDatabase.rawQuery (sql, bindings.toArray(new String[0]));
                // Moving the cursor is what runs the INSERT. Without this call no category rows
                // are added.
                cursor.moveToLast ();
                cursor.close ();
            } catch (Exception ex) {}
        } while (false);
    }

    public void removeCategoriesInCollectionsForDisplayUnit(ArrayList<String> categoryNames, DisplayUnit displayUnit)
    {
        do {
            try {
                String sql = String.format(
                        "DELETE FROM aux.collection_to_category WHERE id = ? AND collection = ? AND category IN (%s)",
                        getInClauseForCategories (categoryNames));
                // The id and the owner come first, then one value per category, in the order the
                // IN clause lists its marks.
                ArrayList<String> bindings = new ArrayList<> ();
                bindings.add (displayUnit.getIdentifier ());
                bindings.add (displayUnit.getOwner ());
                for (String category : categoryNames) {
                    bindings.add (category);
                }
                Cursor cursor = mDatabase.rawQuery (sql, bindings.toArray(new String[0]));
                // Moving the cursor is what runs the DELETE. Without this call no category rows
                // are removed.
                cursor.moveToLast ();
                cursor.close ();
            } catch (Exception ex) {}
        } while (false);
    }

    /**
     * Because UNION ALL keeps duplicates, a category present in both schemas is listed twice. The
     * result is null on failure and empty when none are found.
     */
    public ArrayList<String> getCategoriesInCollectionsForDisplayUnit(DisplayUnit displayUnit)
    {
        ArrayList<String> result = null;
        do {
            try {
                String sql =
                        "SELECT category FROM ( " +
                                "SELECT category FROM collection_to_category WHERE id = ? AND collection = ? " +
                                "UNION ALL " +
                                "SELECT category FROM aux.collection_to_category WHERE id = ? AND collection = ? ) ";
                ArrayList<String> bindings = new ArrayList<> ();
                bindings.add (displayUnit.getIdentifier ());
                bindings.add (displayUnit.getOwner ());
                bindings.add (displayUnit.getIdentifier ());
                bindings.add (displayUnit.getOwner ());
                Cursor cursor = mDatabase.rawQuery (sql, bindings.toArray(new String[0]));
                result = new ArrayList<> ();
                if (cursor.moveToFirst ()) {
                    while (! cursor.isAfterLast ()) {
                        String category = cursor.getString (0);
                        result.add (category);
                        cursor.moveToNext ();
                    }
                }
                cursor.close ();
            } catch (Exception ex) {
                result = null;
            }
        } while (false);
        return result;
    }

    /**
     * Returns true if at least one of the given categories is mapped in either schema. It does not
     * require all of them.
     */
    public boolean hasCategoriesInCollectionsForDisplayUnit(ArrayList<String> categoryNames, DisplayUnit displayUnit)
    {
        boolean result = false;
        do {
            try {
                String inClauseForCategories = getInClauseForCategories (categoryNames);
                String sql = String.format(
                        "SELECT COUNT(*) FROM ( " +
                                "SELECT id FROM collection_to_category WHERE id = ? AND collection = ? AND category IN (%s) " +
                                "UNION ALL " +
                                "SELECT id FROM aux.collection_to_category WHERE id = ? AND collection = ? AND category IN (%s) ) ",
                        inClauseForCategories, inClauseForCategories);
                // The category list appears in two IN clauses, so each half binds the id, the
                // owner, and then every category in turn. The order here must follow the
                // placeholder order of the SQL.
                ArrayList<String> bindings = new ArrayList<> ();
                bindings.add (displayUnit.getIdentifier ());
                bindings.add (displayUnit.getOwner ());
                for (String categoryName : categoryNames) {
                    bindings.add (categoryName);
                }
                bindings.add (displayUnit.getIdentifier ());
                bindings.add (displayUnit.getOwner ());
                for (String categoryName : categoryNames) {
                    bindings.add (categoryName);
                }
                Cursor cursor = mDatabase.rawQuery (sql, bindings.toArray(new String[0]));
                if (cursor.getCount () == 0) {
                    cursor.close ();
                    break;
                }
                cursor.moveToFirst ();
                result = (cursor.getInt(0) > 0);
                cursor.close ();
            } catch (Exception ex) {
                result = false;
            }
        } while (false);
        return result;
    }

    /**
     * Stores the params as one JSON string per identifier. A later call for the same id keeps the
     * newest params when id is the table's key.
     */
    public void setStateParamsForIdentifier(HashMap<String, Object> params, String identifier)
    {
        do {
            try {
                String sql = "INSERT OR REPLACE INTO aux.states (id, params) VALUES (?, ?)";
                ArrayList<String> bindings = new ArrayList<> ();
                bindings.add (identifier);
                String jsonString = BKJsonWriter.stringWithDict (params);
                bindings.add (jsonString);
                Cursor cursor = mDatabase.rawQuery (sql, bindings.toArray(new String[0]));
                // Moving the cursor is what runs the INSERT OR REPLACE. Without this call the
                // params are not stored.
                cursor.moveToLast ();
                cursor.close ();
            } catch (Exception ex) {}
        } while (false);
    }

    public void resetStateParamsForIdentifier(String identifier)
    {
        do {
            try {
                String sql = "DELETE FROM aux.states WHERE id = ?";
                ArrayList<String> bindings = new ArrayList<> ();
                bindings.add (identifier);
                Cursor cursor = mDatabase.rawQuery (sql, bindings.toArray(new String[0]));
                // Moving the cursor is what runs the DELETE. Without this call the state row
                // stays.
                cursor.moveToLast ();
                cursor.close ();
            } catch (Exception ex) {}
        } while (false);
    }

    public void resetAllStateParams()
    {
        do {
            try {
                String sql = "DELETE FROM aux.states";
                ArrayList<String> bindings = new ArrayList<> ();
                Cursor cursor = mDatabase.rawQuery (sql, bindings.toArray(new String[0]));
                // Moving the cursor is what runs the DELETE. Without this call the states table
                // stays filled.
                cursor.moveToLast ();
                cursor.close ();
            } catch (Exception ex) {}
        } while (false);
    }

    /**
     * Returns null both when no state row exists and when reading it fails.
     */
    public HashMap<String,Object> getStateParamsForIdentifier(String identifier)
    {
        HashMap<String,Object> result = null;
        do {
            try {
                String sql = "SELECT params FROM aux.states WHERE id = ?";
                ArrayList<String> bindings = new ArrayList<> ();
                bindings.add (identifier);
                Cursor cursor = mDatabase.rawQuery (sql, bindings.toArray(new String[0]));
                // No stored state for this id, so the method returns null.
                if (cursor.getCount () == 0) {
                    cursor.close();
                    break;
                }
                cursor.moveToFirst();
                String jsonString = cursor.getString (0);
                result = getDictionaryWithUTF8String (jsonString);
                cursor.close ();
            } catch (Exception ex) {
                result = null;
            }
        } while (false);
        return result;
    }
}
