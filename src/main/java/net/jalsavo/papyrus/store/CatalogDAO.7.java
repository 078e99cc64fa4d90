package net.jalsavo.papyrus.store;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import net.jalsavo.papyrus.basekit.NSRange;

/*
 * Queries that read display units from showcases, filtered by showcase,
 * category or membership and by item or series identifiers, with optional
 * sort rules and ranges.
 */
public class CatalogDAO {

    /**
     * Every query goes through this handle. If it is null or closed, the call throws inside its
     * try and the method returns its failure value: null, or 2147483646 for counts.
     */
    protected SQLiteDatabase mDatabase;

    // -------------------------------------------------------------------------------------------------------------------------------------------------------------
    // DisplayUnit performers - Showcase
    // ---------------------------------------------------------------------------------------------------------------------------------------------------------

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForSeriesIdentifiersWithSortRule(NSRange range, String showcaseName, String categoryIdentifier, String membershipIdentifier, ArrayList<String> seriesIdentifiers, CatalogSortRule sortRule) {
        // Returns units whose row is linked to both the category and the membership within the
        // showcase, and whose series is in the list. Results are sorted, then paged by range. The
        // showcase name narrows only through the two link tables; showcases.showcase itself is not
        // tested. Any exception, including a null range, gives null rather than an empty list.
        try {
            // String.format splices the IN list and the ORDER BY text into the query before
            // binding, and every ? is then bound by position from params. No argument is added for
            // the identifiers, so the spliced text must carry no ? of its own or every later value
            // would shift one slot.
            String query = String.format("SELECT id, attr FROM showcases" +
                    " WHERE id IN ( SELECT id FROM ( SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? ) )" +
                    " AND id IN ( SELECT id FROM ( SELECT id FROM showcase_to_membership WHERE showcase = ? AND membership = ? ) )" +
                    " AND series IN (%s)" +
                    " ORDER BY %s LIMIT ?, ?", getInClauseForIdentifiers(seriesIdentifiers), getOrderClauseForSortRule(sortRule, false));
            // The order must match the ? marks: showcase, category, showcase, membership, offset,
            // count.
            ArrayList<String> params = new ArrayList<>();
            params.add(showcaseName);
            params.add(categoryIdentifier);
            params.add(showcaseName);
            params.add(membershipIdentifier);
            // SQLite reads LIMIT a, b as offset a and count b. A range at location 20 with length
            // 10 yields the 21st through 30th sorted rows. rawQuery binds only strings, so both
            // values are narrowed to int and formatted as decimal text.
            params.add(String.format("%d", (int)range.location));
            params.add(String.format("%d", (int)range.length));
            Cursor cursor = mDatabase.rawQuery(query, params.toArray(new String[0]));

            ArrayList<DisplayUnit> displayUnits = new ArrayList<>();
            // When nothing matches, moveToFirst is false and the method returns an empty list, not
            // null.
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    String identifier = cursor.getString(0);
                    // If the stored attr text parses to null, putAll throws and the catch discards
                    // every row read so far, so the whole page comes back as null.
                    HashMap<String, Object> attributes = getDictionaryWithUTF8String(cursor.getString(1));
                    // The unit gets its own map, so later changes to it do not reach the parsed
                    // map, and the reverse.
                    HashMap<String, Object> attrs = new HashMap<>();
                    attrs.putAll(attributes);
                    DisplayUnit displayUnit = new DisplayUnit(identifier, "showcase", showcaseName, attrs);
                    displayUnits.add(displayUnit);
                    cursor.moveToNext();
                }
            }
            cursor.close();
            return displayUnits;

        } catch (Exception exception) {
            return null;
        }
    }
    /**
     * Counts rows of this showcase whose item is in the list. When the query fails it returns
     * 2147483646, not 0 or -1, so callers must check that exact value before using the count as a
     * size.
     */
    public int getNumberOfDisplayUnitsInShowcaseOfNameForItemIdentifiers(String showcaseName, ArrayList<String> itemIdentifiers) {
        try {
            String query = String.format("SELECT COUNT(id) FROM showcases" +
                    " WHERE showcase = ? AND item IN (%s)", getInClauseForIdentifiers(itemIdentifiers));
            ArrayList<String> params = new ArrayList<>();
            params.add(showcaseName);
            Cursor cursor = mDatabase.rawQuery(query, params.toArray(new String[0]));

            int count;

            // COUNT always yields one row, so this branch only guards an unexpected empty cursor
            // and reports the same failure value.
            if (cursor.getCount() == 0) {
                cursor.close();
                return 2147483646;
            }

            cursor.moveToFirst();
            count = cursor.getInt(0);
            cursor.close();
            return count;

        } catch (Exception exception) {
            return 2147483646;
        }
    }
    /**
     * Fetches the row at zero-based offset index. There is no ORDER BY, so which row sits at an
     * offset depends on SQLite's scan order and may differ from the sorted variant. An index past
     * the end gives an empty cursor and null.
     */
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForItemIdentifiers(int index, String showcaseName, ArrayList<String> itemIdentifiers) {
        try {
            String query = String.format("SELECT id, attr FROM showcases" +
                    " WHERE showcase = ? AND item IN (%s)" +
                    " LIMIT ?, 1", getInClauseForIdentifiers(itemIdentifiers));
            ArrayList<String> params = new ArrayList<>();
            params.add(showcaseName);
            // Binding order is showcase, then offset.
            params.add(String.format("%d", index));
            Cursor cursor = mDatabase.rawQuery(query, params.toArray(new String[0]));

            String identifier;
            HashMap<String, Object> attributes;
            DisplayUnit displayUnit;

            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }

            cursor.moveToFirst();
            identifier = cursor.getString(0);
            attributes = getDictionaryWithUTF8String(cursor.getString(1));
            HashMap<String, Object> attrs = new HashMap<>();
            attrs.putAll(attributes);
            displayUnit = new DisplayUnit(identifier, "showcase", showcaseName, attrs);
            cursor.close();
            return displayUnit;

        } catch (Exception exception) {
            return null;
        }
    }
    /**
     * Same as the unsorted lookup, but the rows are ordered first. Index then counts positions in
     * the sorted result and agrees with the sorted range query for the same rule.
     */
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForItemIdentifiersWithSortRule(int index, String showcaseName, ArrayList<String> itemIdentifiers, CatalogSortRule sortRule) {
        try {
            String query = String.format("SELECT id, attr FROM showcases" +
                    " WHERE showcase = ? AND item IN (%s)" +
                    " ORDER BY %s LIMIT ?, 1", getInClauseForIdentifiers(itemIdentifiers), getOrderClauseForSortRule(sortRule, false));
            ArrayList<String> params = new ArrayList<>();
            params.add(showcaseName);
            params.add(String.format("%d", index));
            Cursor cursor = mDatabase.rawQuery(query, params.toArray(new String[0]));

            String identifier;
            HashMap<String, Object> attributes;
            DisplayUnit displayUnit;

            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }

            cursor.moveToFirst();
            identifier = cursor.getString(0);
            attributes = getDictionaryWithUTF8String(cursor.getString(1));
            HashMap<String, Object> attrs = new HashMap<>();
            attrs.putAll(attributes);
            displayUnit = new DisplayUnit(identifier, "showcase", showcaseName, attrs);
            cursor.close();
            return displayUnit;

        } catch (Exception exception) {
            return null;
        }
    }
    /**
     * Range page without ORDER BY. Consecutive pages are consistent only if SQLite returns rows in
     * the same order each time. Returns null on exception and an empty list when nothing matches.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForItemIdentifiers(NSRange range, String showcaseName, ArrayList<String> itemIdentifiers) {
        try {
            String query = String.format("SELECT id, attr FROM showcases" +
                    " WHERE showcase = ? AND item IN (%s)" +
                    " LIMIT ?, ?", getInClauseForIdentifiers(itemIdentifiers));
            ArrayList<String> params = new ArrayList<>();
            params.add(showcaseName);
            // A negative count makes SQLite return every row from the offset on, and a negative
            // offset acts as zero.
            params.add(String.format("%d", (int)range.location));
            params.add(String.format("%d", (int)range.length));
            Cursor cursor = mDatabase.rawQuery(query, params.toArray(new String[0]));

            ArrayList<DisplayUnit> displayUnits = new ArrayList<>();
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    String identifier = cursor.getString(0);
                    HashMap<String, Object> attributes = getDictionaryWithUTF8String(cursor.getString(1));
                    HashMap<String, Object> attrs = new HashMap<>();
                    attrs.putAll(attributes);
                    DisplayUnit displayUnit = new DisplayUnit(identifier, "showcase", showcaseName, attrs);
                    displayUnits.add(displayUnit);
                    cursor.moveToNext();
                }
            }
            cursor.close();
            return displayUnits;

        } catch (Exception exception) {
            return null;
        }
    }
    /**
     * Sorted range page; location and length index into the ordered result.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForItemIdentifiersWithSortRule(NSRange range, String showcaseName, ArrayList<String> itemIdentifiers, CatalogSortRule sortRule) {
        try {
            String query = String.format("SELECT id, attr FROM showcases" +
                    " WHERE showcase = ? AND item IN (%s)" +
                    " ORDER BY %s LIMIT ?, ?", getInClauseForIdentifiers(itemIdentifiers), getOrderClauseForSortRule(sortRule, false));
            ArrayList<String> params = new ArrayList<>();
            params.add(showcaseName);
            params.add(String.format("%d", (int)range.location));
            params.add(String.format("%d", (int)range.length));
            Cursor cursor = mDatabase.rawQuery(query, params.toArray(new String[0]));

            ArrayList<DisplayUnit> displayUnits = new ArrayList<>();
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    String identifier = cursor.getString(0);
                    HashMap<String, Object> attributes = getDictionaryWithUTF8String(cursor.getString(1));
                    HashMap<String, Object> attrs = new HashMap<>();
                    attrs.putAll(attributes);
                    DisplayUnit displayUnit = new DisplayUnit(identifier, "showcase", showcaseName, attrs);
                    displayUnits.add(displayUnit);
                    cursor.moveToNext();
                }
            }
            cursor.close();
            return displayUnits;

        } catch (Exception exception) {
            return null;
        }
    }
    /**
     * This overload also requires membership. The showcase name is bound twice: once for
     * showcases.showcase and once inside the membership link lookup. It uses the same 2147483646
     * failure value.
     */
    public int getNumberOfDisplayUnitsInShowcaseOfNameForItemIdentifiers(String showcaseName, String membershipIdentifier, ArrayList<String> itemIdentifiers) {
        try {
            String query = String.format("SELECT COUNT(id) FROM showcases" +
                    " WHERE showcase = ? AND id IN ( SELECT id FROM ( SELECT id FROM showcase_to_membership WHERE showcase = ? AND membership = ? ) )" +
                    " AND item IN (%s)", getInClauseForIdentifiers(itemIdentifiers));
            // The order must match: showcase, showcase, membership.
            ArrayList<String> params = new ArrayList<>();
            params.add(showcaseName);
            params.add(showcaseName);
            params.add(membershipIdentifier);
            Cursor cursor = mDatabase.rawQuery(query, params.toArray(new String[0]));

            int count;

            if (cursor.getCount() == 0) {
                cursor.close();
                return 2147483646;
            }

            cursor.moveToFirst();
            count = cursor.getInt(0);
            cursor.close();
            return count;

        } catch (Exception exception) {
            return 2147483646;
        }
    }
    /**
     * Membership-filtered lookup without ordering; index counts unsorted matches. Returns null
     * when index runs past the matches.
     */
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForItemIdentifiers(int index, String showcaseName, String membershipIdentifier, ArrayList<String> itemIdentifiers) {
        try {
            String query = String.format("SELECT id, attr FROM showcases" +
                    " WHERE showcase = ? AND id IN ( SELECT id FROM ( SELECT id FROM showcase_to_membership WHERE showcase = ? AND membership = ? ) )" +
                    " AND item IN (%s) LIMIT ?, 1", getInClauseForIdentifiers(itemIdentifiers));
            // Order is showcase, showcase, membership, offset.
            ArrayList<String> params = new ArrayList<>();
            params.add(showcaseName);
            params.add(showcaseName);
            params.add(membershipIdentifier);
            params.add(String.format("%d", index));
            Cursor cursor = mDatabase.rawQuery(query, params.toArray(new String[0]));

            String identifier;
            HashMap<String, Object> attributes;
            DisplayUnit displayUnit;

            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }

            cursor.moveToFirst();
            identifier = cursor.getString(0);
            attributes = getDictionaryWithUTF8String(cursor.getString(1));
            HashMap<String, Object> attrs = new HashMap<>();
            attrs.putAll(attributes);
            displayUnit = new DisplayUnit(identifier, "showcase", showcaseName, attrs);
            cursor.close();
            return displayUnit;

        } catch (Exception exception) {
            return null;
        }
    }
    /**
     * Sorted membership lookup. ORDER BY comes before LIMIT, so the offset applies after sorting.
     */
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForItemIdentifiersWithSortRule(int index, String showcaseName, String membershipIdentifier, ArrayList<String> itemIdentifiers, CatalogSortRule sortRule) {
        try {
            String query = String.format("SELECT id, attr FROM showcases" +
                    " WHERE showcase = ? AND id IN ( SELECT id FROM ( SELECT id FROM showcase_to_membership WHERE showcase = ? AND membership = ? ) )" +
                    " AND item IN (%s) ORDER BY %s LIMIT ?, 1", getInClauseForIdentifiers(itemIdentifiers), getOrderClauseForSortRule(sortRule, false));
            ArrayList<String> params = new ArrayList<>();
            params.add(showcaseName);
            params.add(showcaseName);
            params.add(membershipIdentifier);
            params.add(String.format("%d", index));
            Cursor cursor = mDatabase.rawQuery(query, params.toArray(new String[0]));

            String identifier;
            HashMap<String, Object> attributes;
            DisplayUnit displayUnit;

            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }

            cursor.moveToFirst();
            identifier = cursor.getString(0);
            attributes = getDictionaryWithUTF8String(cursor.getString(1));
            HashMap<String, Object> attrs = new HashMap<>();
            attrs.putAll(attributes);
            displayUnit = new DisplayUnit(identifier, "showcase", showcaseName, attrs);
            cursor.close();
            return displayUnit;

        } catch (Exception exception) {
            return null;
        }
    }
    /**
     * Membership-filtered range page, unsorted, so page boundaries follow SQLite's scan order.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForItemIdentifiers(NSRange range, String showcaseName, String membershipIdentifier, ArrayList<String> itemIdentifiers) {
        try {
            String query = String.format("SELECT id, attr FROM showcases" +
                    " WHERE showcase = ? AND id IN ( SELECT id FROM ( SELECT id FROM showcase_to_membership WHERE showcase = ? AND membership = ? ) )" +
                    " AND item IN (%s) LIMIT ?, ?", getInClauseForIdentifiers(itemIdentifiers));
            ArrayList<String> params = new ArrayList<>();
            params.add(showcaseName);
            params.add(showcaseName);
            params.add(membershipIdentifier);
            params.add(String.format("%d", (int)range.location));
            params.add(String.format("%d", (int)range.length));
            Cursor cursor = mDatabase.rawQuery(query, params.toArray(new String[0]));

            ArrayList<DisplayUnit> displayUnits = new ArrayList<>();
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    String identifier = cursor.getString(0);
                    HashMap<String, Object> attributes = getDictionaryWithUTF8String(cursor.getString(1));
                    HashMap<String, Object> attrs = new HashMap<>();
                    attrs.putAll(attributes);
                    DisplayUnit displayUnit = new DisplayUnit(identifier, "showcase", showcaseName, attrs);
                    displayUnits.add(displayUnit);
                    cursor.moveToNext();
                }
            }
            cursor.close();
            return displayUnits;

        } catch (Exception exception) {
            return null;
        }
    }
    /**
     * Membership-filtered range page, sorted before the offset and count are applied.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForItemIdentifiersWithSortRule(NSRange range, String showcaseName, String membershipIdentifier, ArrayList<String> itemIdentifiers, CatalogSortRule sortRule) {
        try {
            String query = String.format("SELECT id, attr FROM showcases" +
                    " WHERE showcase = ? AND id IN ( SELECT id FROM ( SELECT id FROM showcase_to_membership WHERE showcase = ? AND membership = ? ) )" +
                    " AND item IN (%s) ORDER BY %s LIMIT ?, ?", getInClauseForIdentifiers(itemIdentifiers), getOrderClauseForSortRule(sortRule, false));
            ArrayList<String> params = new ArrayList<>();
            params.add(showcaseName);
            params.add(showcaseName);
            params.add(membershipIdentifier);
            // Order is showcase, showcase, membership, offset, count.
            params.add(String.format("%d", (int)range.location));
            params.add(String.format("%d", (int)range.length));
            Cursor cursor = mDatabase.rawQuery(query, params.toArray(new String[0]));

            ArrayList<DisplayUnit> displayUnits = new ArrayList<>();
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    String identifier = cursor.getString(0);
                    HashMap<String, Object> attributes = getDictionaryWithUTF8String(cursor.getString(1));
                    HashMap<String, Object> attrs = new HashMap<>();
                    attrs.putAll(attributes);
                    DisplayUnit displayUnit = new DisplayUnit(identifier, "showcase", showcaseName, attrs);
                    displayUnits.add(displayUnit);
                    cursor.moveToNext();
                }
            }
            cursor.close();
            return displayUnits;

        } catch (Exception exception) {
            return null;
        }
    }
    /**
     * Category count. Unlike the membership overload, the showcase name is bound only into the
     * category link lookup, and showcases.showcase is not checked here. It uses the same
     * 2147483646 failure value.
     */
    public int getNumberOfDisplayUnitsInShowcaseOfNameForCategoryForItemIdentifiers(String showcaseName, String categoryIdentifier, ArrayList<String> itemIdentifiers) {
        try {
            String query = String.format("SELECT COUNT(id) FROM showcases" +
                    " WHERE id IN ( SELECT id FROM ( SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? ) )" +
                    " AND item IN (%s)", getInClauseForIdentifiers(itemIdentifiers));
            // Order is showcase, category.
            ArrayList<String> params = new ArrayList<>();
            params.add(showcaseName);
            params.add(categoryIdentifier);
            Cursor cursor = mDatabase.rawQuery(query, params.toArray(new String[0]));

            int count;

            if (cursor.getCount() == 0) {
                cursor.close();
                return 2147483646;
            }

            cursor.moveToFirst();
            count = cursor.getInt(0);
            cursor.close();
            return count;

        } catch (Exception exception) {
            return 2147483646;
        }
    }
    /**
     * Category lookup at zero-based offset, unsorted. Returns null when index runs past the
     * matches.
     */
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategoryForItemIdentifiers(int index, String showcaseName, String categoryIdentifier, ArrayList<String> itemIdentifiers) {
        try {
            String query = String.format("SELECT id, attr FROM showcases" +
                    " WHERE id IN ( SELECT id FROM ( SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? ) )" +
                    " AND item IN (%s) LIMIT ?, 1", getInClauseForIdentifiers(itemIdentifiers));
            // Order is showcase, category, offset.
            ArrayList<String> params = new ArrayList<>();
            params.add(showcaseName);
            params.add(categoryIdentifier);
            params.add(String.format("%d", index));
            Cursor cursor = mDatabase.rawQuery(query, params.toArray(new String[0]));

            String identifier;
            HashMap<String, Object> attributes;
            DisplayUnit displayUnit;

            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }

            cursor.moveToFirst();
            identifier = cursor.getString(0);
            attributes = getDictionaryWithUTF8String(cursor.getString(1));
            HashMap<String, Object> attrs = new HashMap<>();
            attrs.putAll(attributes);
            displayUnit = new DisplayUnit(identifier, "showcase", showcaseName, attrs);
            cursor.close();
            return displayUnit;

        } catch (Exception exception) {
            return null;
        }
    }
    /**
     * Category lookup with sorting applied before the offset, so it agrees with the sorted
     * category range query.
     */
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategoryForItemIdentifiersWithSortRule(int index, String showcaseName, String categoryIdentifier, ArrayList<String> itemIdentifiers, CatalogSortRule sortRule) {
        try {
            String query = String.format("SELECT id, attr FROM showcases" +
                    " WHERE id IN ( SELECT id FROM ( SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? ) )" +
                    " AND item IN (%s) ORDER BY %s LIMIT ?, 1", getInClauseForIdentifiers(itemIdentifiers), getOrderClauseForSortRule(sortRule, false));
            ArrayList<String> params = new ArrayList<>();
            params.add(showcaseName);
            params.add(categoryIdentifier);
            params.add(String.format("%d", index));
            Cursor cursor = mDatabase.rawQuery(query, params.toArray(new String[0]));

            String identifier;
            HashMap<String, Object> attributes;
            DisplayUnit displayUnit;

            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }

            cursor.moveToFirst();
            identifier = cursor.getString(0);
            attributes = getDictionaryWithUTF8String(cursor.getString(1));
            HashMap<String, Object> attrs = new HashMap<>();
            attrs.putAll(attributes);
            displayUnit = new DisplayUnit(identifier, "showcase", showcaseName, attrs);
            cursor.close();
            return displayUnit;

        } catch (Exception exception) {
            return null;
        }
    }
    /**
     * Category range page, unsorted.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForItemIdentifiers(NSRange range, String showcaseName, String categoryIdentifier, ArrayList<String> itemIdentifiers) {
        try {
            String query = String.format("SELECT id, attr FROM showcases" +
                    " WHERE id IN ( SELECT id FROM ( SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? ) )" +
                    " AND item IN (%s) LIMIT ?, ?", getInClauseForIdentifiers(itemIdentifiers));
            ArrayList<String> params = new ArrayList<>();
            params.add(showcaseName);
            params.add(categoryIdentifier);
            // Order is showcase, category, offset, count.
            params.add(String.format("%d", (int)range.location));
            params.add(String.format("%d", (int)range.length));
            Cursor cursor = mDatabase.rawQuery(query, params.toArray(new String[0]));

            ArrayList<DisplayUnit> displayUnits = new ArrayList<>();
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    String identifier = cursor.getString(0);
                    HashMap<String, Object> attributes = getDictionaryWithUTF8String(cursor.getString(1));
                    HashMap<String, Object> attrs = new HashMap<>();
                    attrs.putAll(attributes);
                    DisplayUnit displayUnit = new DisplayUnit(identifier, "showcase", showcaseName, attrs);
                    displayUnits.add(displayUnit);
                    cursor.moveToNext();
                }
            }
            cursor.close();
            return displayUnits;

        } catch (Exception exception) {
            return null;
        }
    }
    /**
     * Category range page, sorted before paging.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForItemIdentifiersWithSortRule(NSRange range, String showcaseName, String categoryIdentifier, ArrayList<String> itemIdentifiers, CatalogSortRule sortRule) {
        try {
            String query = String.format("SELECT id, attr FROM showcases" +
                    " WHERE id IN ( SELECT id FROM ( SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? ) )" +
                    " AND item IN (%s) ORDER BY %s LIMIT ?, ?", getInClauseForIdentifiers(itemIdentifiers), getOrderClauseForSortRule(sortRule, false));
            ArrayList<String> params = new ArrayList<>();
            params.add(showcaseName);
            params.add(categoryIdentifier);
            params.add(String.format("%d", (int)range.location));
            params.add(String.format("%d", (int)range.length));
            Cursor cursor = mDatabase.rawQuery(query, params.toArray(new String[0]));

            ArrayList<DisplayUnit> displayUnits = new ArrayList<>();
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    String identifier = cursor.getString(0);
                    HashMap<String, Object> attributes = getDictionaryWithUTF8String(cursor.getString(1));
                    HashMap<String, Object> attrs = new HashMap<>();
                    attrs.putAll(attributes);
                    DisplayUnit displayUnit = new DisplayUnit(identifier, "showcase", showcaseName, attrs);
                    displayUnits.add(displayUnit);
                    cursor.moveToNext();
                }
            }
            cursor.close();
            return displayUnits;

        } catch (Exception exception) {
            return null;
        }
    }

}
