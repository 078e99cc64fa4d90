package net.jalsavo.papyrus.store;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import net.jalsavo.papyrus.basekit.NSRange;

/**
 * Looks up collection display units in the catalog database by collection, category, membership,
 * series or item. Every method catches all exceptions and reports failure as null or
 * Integer.MAX_VALUE - 1 instead of throwing.
 */
public class CatalogDAO
{
    /**
     * Not assigned in this class. If it is null or unusable when a query runs, the call throws and
     * the method returns its failure value.
     */
    protected SQLiteDatabase mDatabase;

    /**
     * A unit must be in the category and in the membership of the same collection, and its series
     * must be one of the identifiers. Returns the unit at the given position under the sort rule,
     * or null if there is none or the query failed.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoryForSeriesIdentifiersWithSortRule(int index, String collectionName, String categoryName, String membershipName, ArrayList<String> identifiers, CatalogSortRule sortRule)
    {
        try
        {
            // Placeholders are positional, so bindings must be added in the order their ? marks
            // appear: collection, category, collection, membership, then the offset. The series IN
            // list and ORDER BY text are spliced into the SQL string, not bound, so they take no
            // entries here.
            String SQL = String.format("SELECT id, attr FROM collections WHERE id IN ( SELECT id FROM ( SELECT id FROM collection_to_category WHERE collection = ? AND category = ? ) ) AND id IN ( SELECT id FROM ( SELECT id FROM collection_to_membership WHERE collection = ? AND membership = ? ) ) AND series IN (%s) ORDER BY %s LIMIT ?, 1", getInClauseForIdentifiers(identifiers), getOrderClauseForSortRule(sortRule, false));
            
            ArrayList<String> bindings = new ArrayList<String>();
            
            bindings.add(collectionName);
            bindings.add(categoryName);
            bindings.add(collectionName);
            bindings.add(membershipName);
            
            // In SQLite's "LIMIT ?, 1" form the first value is the offset, so index 0 is the first
            // matching row. rawQuery only takes String arguments, so the index is passed as
            // decimal text.
            bindings.add(String.format("%d", index));
            
            Cursor cursor = mDatabase.rawQuery(SQL, (String[]) bindings.toArray(new String[0]));
            
            // The count is checked before moving the cursor, so an index past the last match
            // returns null rather than reading an empty cursor.
            if (cursor.getCount() == 0)
            {
                cursor.close();
                return null;
            }
            else
            {
                cursor.moveToFirst();

                String unitID = cursor.getString(0);
                
                HashMap<String, Object> unitAttributes = new HashMap<String, Object>();
                HashMap<String, Object> attributes = getDictionaryWithUTF8String(cursor.getString(1));
                
                unitAttributes.putAll(attributes);
                
                // Every unit built here is tagged "collection" and carries the collection name it
                // was looked up in.
                DisplayUnit displayUnit = new DisplayUnit(unitID, "collection", collectionName, unitAttributes);

                cursor.close();
                return displayUnit;
            }
        }
        catch (Exception exception) { }

        return null;
    }

    
    
    /**
     * Same filters as the single-unit lookup above, but returns up to range.length units starting
     * at range.location.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoryForSeriesIdentifiers(NSRange range, String collectionName, String categoryName, String membershipName, ArrayList<String> identifiers)
    {
        try
        {
            // Unlike the sort-rule variant below, this query has no ORDER BY, so which rows fall
            // into a given range follows whatever order SQLite produces.
            String SQL = String.format("SELECT id, attr FROM collections WHERE id IN ( SELECT id FROM ( SELECT id FROM collection_to_category WHERE collection = ? AND category = ? ) ) AND id IN ( SELECT id FROM ( SELECT id FROM collection_to_membership WHERE collection = ? AND membership = ? ) ) AND series IN (%s) LIMIT ?, ?", getInClauseForIdentifiers(identifiers));
            
            ArrayList<String> bindings = new ArrayList<String>();
            
            bindings.add(collectionName);
            bindings.add(categoryName);
            bindings.add(collectionName);
            bindings.add(membershipName);
            
            // The range becomes "LIMIT location, length". For example, location 20 and length 10
            // returns at most the 21st through 30th matching rows. Both fields are cast to int
            // before formatting, so the text is a plain integer.
            bindings.add(String.format("%d", (int)range.location));
            bindings.add(String.format("%d", (int)range.length));
            
            Cursor cursor = mDatabase.rawQuery(SQL, (String[]) bindings.toArray(new String[0]));
            ArrayList<DisplayUnit> result = new ArrayList<DisplayUnit>();
            
            if (cursor.moveToFirst() == true)
            {
                while (cursor.isAfterLast() == false)
                {
                    String unitID = cursor.getString(0);

                    HashMap<String, Object> unitAttributes = new HashMap<String, Object>();
                    HashMap<String, Object> attributes = getDictionaryWithUTF8String(cursor.getString(1));

                    // The parsed attributes are copied into a fresh map, so the DisplayUnit gets
                    // its own map rather than the one returned by the parser.
                    unitAttributes.putAll(attributes);

                    DisplayUnit displayUnit = new DisplayUnit(unitID, "collection", collectionName, unitAttributes);

                    result.add(displayUnit);
                    cursor.moveToNext();
                }
            }
            
            cursor.close();
            // An empty match gives an empty list. Null is returned only when something threw. That
            // includes a null attribute map, because putAll throws on null, so one bad row
            // discards the whole page.
            return result;
        }
        catch (Exception exception) { }

        return null;
    }

    
    
    /**
     * Same as the previous method, but ordered by the sort rule, so consecutive ranges page
     * through one stable ordering.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoryForSeriesIdentifiersWithSortRule(NSRange range, String collectionName, String categoryName, String membershipName, ArrayList<String> identifiers, CatalogSortRule sortRule)
    {
        try
        {
            String SQL = String.format("SELECT id, attr FROM collections WHERE id IN ( SELECT id FROM ( SELECT id FROM collection_to_category WHERE collection = ? AND category = ? ) ) AND id IN ( SELECT id FROM ( SELECT id FROM collection_to_membership WHERE collection = ? AND membership = ? ) ) AND series IN (%s) ORDER BY %s LIMIT ?, ?", getInClauseForIdentifiers(identifiers), getOrderClauseForSortRule(sortRule, false));
            
            ArrayList<String> bindings = new ArrayList<String>();
            
            bindings.add(collectionName);
            bindings.add(categoryName);
            bindings.add(collectionName);
            bindings.add(membershipName);
            
            bindings.add(String.format("%d", (int)range.location));
            bindings.add(String.format("%d", (int)range.length));
            
            Cursor cursor = mDatabase.rawQuery(SQL, (String[]) bindings.toArray(new String[0]));
            ArrayList<DisplayUnit> result = new ArrayList<DisplayUnit>();
            
            if (cursor.moveToFirst() == true)
            {
                while (cursor.isAfterLast() == false)
                {
                    String unitID = cursor.getString(0);

                    HashMap<String, Object> unitAttributes = new HashMap<String, Object>();
                    HashMap<String, Object> attributes = getDictionaryWithUTF8String(cursor.getString(1));

                    unitAttributes.putAll(attributes);

                    DisplayUnit displayUnit = new DisplayUnit(unitID, "collection", collectionName, unitAttributes);

                    result.add(displayUnit);
                    cursor.moveToNext();
                }
            }
            
            cursor.close();
            return result;
        }
        catch (Exception exception) { }

        return null;
    }

    
    
    /**
     * Counts units in the named collection whose item is among the identifiers. An empty match
     * gives 0, a failure gives Integer.MAX_VALUE - 1.
     */
    public int getNumberOfDisplayUnitsInCollectionOfNameForItemIdentifiers(String collectionName, ArrayList<String> identifiers)
    {
        try
        {
            String SQL = String.format("SELECT COUNT(id) FROM collections WHERE collection = ? AND item IN (%s)", getInClauseForIdentifiers(identifiers));
            ArrayList<String> bindings = new ArrayList<String>();
            
            bindings.add(collectionName);
        
            Cursor cursor = mDatabase.rawQuery(SQL, (String[]) bindings.toArray(new String[0]));
            
            if (cursor.getCount() == 0)
            {
                cursor.close();
                // COUNT yields one row even when nothing matches, giving 0. This value is returned
                // only when the cursor has no row at all or the query threw. Callers therefore see
                // Integer.MAX_VALUE - 1, not 0, for a failed count.
                return Integer.MAX_VALUE - 1;
            }
            else
            {
                cursor.moveToFirst();
                int recordCount = cursor.getInt(0);
                cursor.close();
                return recordCount;
            }
        }
        catch (Exception exception) { }
        
        // Any exception, including a failed query, ends up here with the same Integer.MAX_VALUE -
        // 1 as the empty-cursor case.
        return Integer.MAX_VALUE - 1;
    }
    
    
    /**
     * Returns the unit at the given position among the collection's units whose item is in the
     * identifiers, or null. There is no ORDER BY, so the position follows SQLite's row order.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForItemIdentifiers(int index, String collectionName, ArrayList<String> identifiers)
    {
        try
        {
            String SQL = String.format("SELECT id, attr FROM collections WHERE collection = ? AND item IN (%s) LIMIT ?, 1", getInClauseForIdentifiers(identifiers));
            ArrayList<String> bindings = new ArrayList<String>();
            
            // Only two placeholders here: the collection name, then the offset.
            bindings.add(collectionName);
            bindings.add(String.format("%d", index));
            
            Cursor cursor = mDatabase.rawQuery(SQL, (String[]) bindings.toArray(new String[0]));
            if (cursor.getCount() == 0)
            {
                cursor.close();
                return null;
            }
            else
            {
                cursor.moveToFirst();

                String unitID = cursor.getString(0);
                
                HashMap<String, Object> unitAttributes = new HashMap<String, Object>();
                HashMap<String, Object> attributes = getDictionaryWithUTF8String( cursor.getString(1) );
                
                unitAttributes.putAll(attributes);
                
                DisplayUnit displayUnit = new DisplayUnit(unitID, "collection", collectionName, unitAttributes);

                cursor.close();
                return displayUnit;
            }
        }
        catch (Exception exception)
        {
            
        }

        return null;
    }

    
    /**
     * Same lookup as above, with the position taken after ordering by the sort rule.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForItemIdentifiersWithSortRule(int index, String collectionName, ArrayList<String> identifiers, CatalogSortRule sortRule)
    {
        try
        {
            String SQL = String.format("SELECT id, attr FROM collections WHERE collection = ? AND item IN (%s) ORDER BY %s LIMIT ?, 1", getInClauseForIdentifiers(identifiers), getOrderClauseForSortRule(sortRule, false));
            ArrayList<String> bindings = new ArrayList<String>();
            
            bindings.add(collectionName);
            bindings.add(String.format("%d", index));
            
            Cursor cursor = mDatabase.rawQuery(SQL, (String[]) bindings.toArray(new String[0]));
            if (cursor.getCount() == 0)
            {
                cursor.close();
                return null;
            }
            else
            {
                cursor.moveToFirst();

                String unitID = cursor.getString(0);
                
                HashMap<String, Object> unitAttributes = new HashMap<String, Object>();
                HashMap<String, Object> attributes = getDictionaryWithUTF8String( cursor.getString(1) );
                
                unitAttributes.putAll(attributes);
                
                DisplayUnit displayUnit = new DisplayUnit(unitID, "collection", collectionName, unitAttributes);

                cursor.close();
                return displayUnit;
            }
        }
        catch (Exception exception)
        {
            
        }

        return null;
    }
    
    
    /**
     * Returns a page of the collection's units whose item is in the identifiers. The list is empty
     * when nothing matches and null when the query failed.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForItemIdentifiers(NSRange range, String collectionName, ArrayList<String> identifiers)
    {
        try
        {
            String SQL = String.format("SELECT id, attr FROM collections WHERE collection = ? AND item IN (%s) LIMIT ?, ?", getInClauseForIdentifiers(identifiers));
            ArrayList<String> bindings = new ArrayList<String>();
            
            bindings.add(collectionName);

            bindings.add(String.format("%d", (int)range.location));
            bindings.add(String.format("%d", (int)range.length));
            
            
            Cursor cursor = mDatabase.rawQuery(SQL, (String[]) bindings.toArray(new String[0]));
            ArrayList<DisplayUnit> result = new ArrayList<DisplayUnit>();
            
            if (cursor.moveToFirst() == true)
            {
                while (cursor.isAfterLast() == false)
                {
                    String unitID = cursor.getString(0);

                    HashMap<String, Object> unitAttributes = new HashMap<String, Object>();
                    HashMap<String, Object> attributes = getDictionaryWithUTF8String(cursor.getString(1));

                    unitAttributes.putAll(attributes);

                    DisplayUnit displayUnit = new DisplayUnit(unitID, "collection", collectionName, unitAttributes);

                    result.add(displayUnit);
                    cursor.moveToNext();
                }
            }
            
            cursor.close();
            return result;
        }
        catch (Exception exception){ }
    
        return null;
    }

    
    
    /**
     * Sorted variant of the page lookup above. Order comes from the sort rule, and the range is
     * applied after sorting.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForItemIdentifiersWithSortRule(NSRange range, String collectionName, ArrayList<String> identifiers, CatalogSortRule sortRule)
    {
        try
        {
            String SQL = String.format("SELECT id, attr FROM collections WHERE collection = ? AND item IN (%s) ORDER BY %s LIMIT ?, ?", getInClauseForIdentifiers(identifiers), getOrderClauseForSortRule(sortRule, false));
            ArrayList<String> bindings = new ArrayList<String>();
            
            bindings.add(collectionName);

            bindings.add(String.format("%d", (int)range.location));
            bindings.add(String.format("%d", (int)range.length));
            
            
            Cursor cursor = mDatabase.rawQuery(SQL, (String[]) bindings.toArray(new String[0]));
            ArrayList<DisplayUnit> result = new ArrayList<DisplayUnit>();
            
            if (cursor.moveToFirst() == true)
            {
                while (cursor.isAfterLast() == false)
                {
                    String unitID = cursor.getString(0);

                    HashMap<String, Object> unitAttributes = new HashMap<String, Object>();
                    HashMap<String, Object> attributes = getDictionaryWithUTF8String(cursor.getString(1));

                    unitAttributes.putAll(attributes);

                    DisplayUnit displayUnit = new DisplayUnit(unitID, "collection", collectionName, unitAttributes);

                    result.add(displayUnit);
                    cursor.moveToNext();
                }
            }
            
            cursor.close();
            return result;
        }
        catch (Exception exception){ }
    
        return null;
    }

    
    /**
     * Overload that also requires membership in the named membership of the same collection. The
     * collection name is bound twice, once for the outer table and once for the membership
     * subquery.
     */
    public int getNumberOfDisplayUnitsInCollectionOfNameForItemIdentifiers(String collectionName, String membershipName, ArrayList<String> identifiers)
    {
        try
        {
            String SQL = String.format("SELECT COUNT(id) FROM collections WHERE collection = ? AND id IN ( SELECT id FROM ( SELECT id FROM collection_to_membership WHERE collection = ? AND membership = ? ) ) AND item IN (%s)", getInClauseForIdentifiers(identifiers));
            ArrayList<String> bindings = new ArrayList<String>();
            
            // The order must match the SQL: outer collection, subquery collection, membership.
            bindings.add(collectionName);
            bindings.add(collectionName);
            bindings.add(membershipName);
        
            Cursor cursor = mDatabase.rawQuery(SQL, (String[]) bindings.toArray(new String[0]));
            
            if (cursor.getCount() == 0)
            {
                cursor.close();
                return Integer.MAX_VALUE - 1;
            }
            else
            {
                cursor.moveToFirst();
                int recordCount = cursor.getInt(0);
                cursor.close();
                return recordCount;
            }
        }
        catch (Exception exception) { }
        
        return Integer.MAX_VALUE - 1;
    }
    
    
    /**
     * Like the item lookup without membership, plus the membership filter. The offset is bound
     * last, after the three filter values.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForItemIdentifiers(int index, String collectionName, String membershipName, ArrayList<String> identifiers)
    {
        try
        {
            String SQL = String.format("SELECT id, attr FROM collections WHERE collection = ? AND id IN ( SELECT id FROM ( SELECT id FROM collection_to_membership WHERE collection = ? AND membership = ? ) ) AND item IN (%s) LIMIT ?, 1", getInClauseForIdentifiers(identifiers));
            ArrayList<String> bindings = new ArrayList<String>();
            
            bindings.add(collectionName);
            bindings.add(collectionName);
            bindings.add(membershipName);
            
            bindings.add(String.format("%d", index));
            
            Cursor cursor = mDatabase.rawQuery(SQL, (String[]) bindings.toArray(new String[0]));
            if (cursor.getCount() == 0)
            {
                cursor.close();
                return null;
            }
            else
            {
                cursor.moveToFirst();

                String unitID = cursor.getString(0);
                
                HashMap<String, Object> unitAttributes = new HashMap<String, Object>();
                HashMap<String, Object> attributes = getDictionaryWithUTF8String(cursor.getString(1));
                
                unitAttributes.putAll(attributes);
                
                DisplayUnit displayUnit = new DisplayUnit(unitID, "collection", collectionName, unitAttributes);

                cursor.close();
                return displayUnit;
            }
        }
        catch (Exception exception) { }
    
        return null;
    }
    
    
    /**
     * Sorted form of the membership-filtered single-unit lookup.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForItemIdentifiersWithSortRule(int index, String collectionName, String membershipName, ArrayList<String> identifiers, CatalogSortRule sortRule)
    {
        try
        {
            String SQL = String.format("SELECT id, attr FROM collections WHERE collection = ? AND id IN ( SELECT id FROM ( SELECT id FROM collection_to_membership WHERE collection = ? AND membership = ? ) ) AND item IN (%s) ORDER BY %s LIMIT ?, 1", getInClauseForIdentifiers(identifiers), getOrderClauseForSortRule(sortRule, false));
            ArrayList<String> bindings = new ArrayList<String>();
            
            bindings.add(collectionName);
            bindings.add(collectionName);
            bindings.add(membershipName);
            
            bindings.add(String.format("%d", index));
            
            Cursor cursor = mDatabase.rawQuery(SQL, (String[]) bindings.toArray(new String[0]));
            if (cursor.getCount() == 0)
            {
                cursor.close();
                return null;
            }
            else
            {
                cursor.moveToFirst();

                String unitID = cursor.getString(0);
                
                HashMap<String, Object> unitAttributes = new HashMap<String, Object>();
                HashMap<String, Object> attributes = getDictionaryWithUTF8String(cursor.getString(1));
                
                unitAttributes.putAll(attributes);
                
                DisplayUnit displayUnit = new DisplayUnit(unitID, "collection", collectionName, unitAttributes);

                cursor.close();
                return displayUnit;
            }
        }
        catch (Exception exception) { }
    
        return null;
    }

    
    /**
     * Page of units filtered by collection, membership and item identifiers, in SQLite's row
     * order.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForItemIdentifiers(NSRange range, String collectionName, String membershipName, ArrayList<String> identifiers)
    {
        try
        {
            String SQL = String.format("SELECT id, attr FROM collections WHERE collection = ? AND id IN ( SELECT id FROM ( SELECT id FROM collection_to_membership WHERE collection = ? AND membership = ? ) ) AND item IN (%s) LIMIT ?, ?", getInClauseForIdentifiers(identifiers));
            ArrayList<String> bindings = new ArrayList<String>();
            
            bindings.add(collectionName);
            bindings.add(collectionName);
            bindings.add(membershipName);
            
            bindings.add(String.format("%d", (int)range.location));
            bindings.add(String.format("%d", (int)range.length));
            
            
            Cursor cursor = mDatabase.rawQuery(SQL, (String[]) bindings.toArray(new String[0]));
            ArrayList<DisplayUnit> result = new ArrayList<DisplayUnit>();
            
            
            if (cursor.moveToFirst() == true)
            {
                while (cursor.isAfterLast() == false)
                {
                    String unitID = cursor.getString(0);

                    HashMap<String, Object> unitAttributes = new HashMap<String, Object>();
                    HashMap<String, Object> attributes = getDictionaryWithUTF8String(cursor.getString(1));

                    unitAttributes.putAll(attributes);

                    DisplayUnit displayUnit = new DisplayUnit(unitID, "collection", collectionName, unitAttributes);

                    result.add(displayUnit);
                    cursor.moveToNext();
                }
            }
            
            cursor.close();
            return result;
        }
        catch (Exception exception){ }
    
        return null;
    }

    
    /**
     * Sorted page of units filtered by collection, membership and item identifiers.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForItemIdentifiersWithSortRule(NSRange range, String collectionName, String membershipName, ArrayList<String> identifiers, CatalogSortRule sortRule)
    {
        try
        {
            String SQL = String.format("SELECT id, attr FROM collections WHERE collection = ? AND id IN ( SELECT id FROM ( SELECT id FROM collection_to_membership WHERE collection = ? AND membership = ? ) ) AND item IN (%s) ORDER BY %s LIMIT ?, ?", getInClauseForIdentifiers(identifiers), getOrderClauseForSortRule(sortRule, false));
            ArrayList<String> bindings = new ArrayList<String>();
            
            bindings.add(collectionName);
            bindings.add(collectionName);
            bindings.add(membershipName);
            
            bindings.add(String.format("%d", (int)range.location));
            bindings.add(String.format("%d", (int)range.length));
            
            
            Cursor cursor = mDatabase.rawQuery(SQL, (String[]) bindings.toArray(new String[0]));
            ArrayList<DisplayUnit> result = new ArrayList<DisplayUnit>();
            
            
            if (cursor.moveToFirst() == true)
            {
                while (cursor.isAfterLast() == false)
                {
                    String unitID = cursor.getString(0);

                    HashMap<String, Object> unitAttributes = new HashMap<String, Object>();
                    HashMap<String, Object> attributes = getDictionaryWithUTF8String(cursor.getString(1));

                    unitAttributes.putAll(attributes);

                    DisplayUnit displayUnit = new DisplayUnit(unitID, "collection", collectionName, unitAttributes);

                    result.add(displayUnit);
                    cursor.moveToNext();
                }
            }
            
            cursor.close();
            return result;
        }
        catch (Exception exception){ }
    
        return null;
    }

    
    /**
     * Counts units in the category of the named collection whose item is among the identifiers.
     * The collection itself is matched only through collection_to_category.
     */
    public int getNumberOfDisplayUnitsInCollectionOfNameForCategoryForItemIdentifiers(String collectionName, String categoryName, ArrayList<String> identifiers)
    {
        try
        {
            // Failure and an empty cursor both report Integer.MAX_VALUE - 1, as in the other count
            // methods.
            String SQL = String.format("SELECT COUNT(id) FROM collections WHERE id IN ( SELECT id FROM ( SELECT id FROM collection_to_category WHERE collection = ? AND category = ? ) ) AND item IN (%s)", getInClauseForIdentifiers(identifiers));
            ArrayList<String> bindings = new ArrayList<String>();
            
            bindings.add(collectionName);
            bindings.add(categoryName);
        
            Cursor cursor = mDatabase.rawQuery(SQL, (String[]) bindings.toArray(new String[0]));
            
            if (cursor.getCount() == 0)
            {
                cursor.close();
                return Integer.MAX_VALUE - 1;
            }
            else
            {
                cursor.moveToFirst();
                int recordCount = cursor.getInt(0);
                cursor.close();
                return recordCount;
            }
        }
        catch (Exception exception) { }
    
        return Integer.MAX_VALUE - 1;
    }
    
    
    /**
     * Returns the unit at the given position among the category's matching items, or null. The
     * failure null comes from inside the catch rather than after it, but callers see the same
     * result.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoryForItemIdentifiers(int index, String collectionName, String categoryName, ArrayList<String> identifiers)
    {
        try
        {
            // Bindings are collection, category, then the offset. The identifier list is spliced
            // into the SQL and takes no bindings.
            String SQL = String.format("SELECT id, attr FROM collections WHERE id IN ( SELECT id FROM ( SELECT id FROM collection_to_category WHERE collection = ? AND category = ? ) ) AND item IN (%s) LIMIT ?, 1", getInClauseForIdentifiers(identifiers));
            ArrayList<String> bindings = new ArrayList<String>();
            
            bindings.add(collectionName);
            bindings.add(categoryName);
            
            bindings.add(String.format("%d", index));
            
            Cursor cursor = mDatabase.rawQuery(SQL, (String[]) bindings.toArray(new String[0]));
            if (cursor.getCount() == 0)
            {
                cursor.close();
                return null;
            }
            else
            {
                cursor.moveToFirst();

                String unitID = cursor.getString(0);
                
                HashMap<String, Object> unitAttributes = new HashMap<String, Object>();
                HashMap<String, Object> attributes = getDictionaryWithUTF8String(cursor.getString(1));
                
                unitAttributes.putAll(attributes);
                
                DisplayUnit displayUnit = new DisplayUnit(unitID, "collection", collectionName, unitAttributes);

                cursor.close();
                return displayUnit;
            }
        }
        catch (Exception exception)
        {
            return null;
        }
    }
    
    
    /**
     * Sorted form of the category lookup. The position is counted after ordering by the sort rule.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoryForItemIdentifiersWithSortRule(int index, String collectionName, String categoryName, ArrayList<String> identifiers, CatalogSortRule sortRule)
    {
        try
        {
            String SQL = String.format("SELECT id, attr FROM collections WHERE id IN ( SELECT id FROM ( SELECT id FROM collection_to_category WHERE collection = ? AND category = ? ) ) AND item IN (%s) ORDER BY %s LIMIT ?, 1", getInClauseForIdentifiers(identifiers), getOrderClauseForSortRule(sortRule, false));
            ArrayList<String> bindings = new ArrayList<String>();
            
            bindings.add(collectionName);
            bindings.add(categoryName);
            
            bindings.add(String.format("%d", index));
            
            Cursor cursor = mDatabase.rawQuery(SQL, (String[]) bindings.toArray(new String[0]));
            if (cursor.getCount() == 0)
            {
                cursor.close();
                return null;
            }
            else
            {
                cursor.moveToFirst();

                String unitID = cursor.getString(0);
                
                HashMap<String, Object> unitAttributes = new HashMap<String, Object>();
                HashMap<String, Object> attributes = getDictionaryWithUTF8String(cursor.getString(1));
                
                unitAttributes.putAll(attributes);
                
                DisplayUnit displayUnit = new DisplayUnit(unitID, "collection", collectionName, unitAttributes);

                cursor.close();
                return displayUnit;
            }
        }
        catch (Exception exception)
        {
            return null;
        }
    }
    
}
