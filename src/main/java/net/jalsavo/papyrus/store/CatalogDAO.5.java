package net.jalsavo.papyrus.store;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import net.jalsavo.papyrus.basekit.NSRange;

/**
 * Data access for showcase display units. Every showcase query reads both the main tables and the
 * same-named tables under the "aux" schema, so mDatabase must have a second database attached as
 * "aux" or each method falls into its catch branch.
 */
public class CatalogDAO {

    /**
     * Must be open before any query runs. A failed query is caught and turned into the method's
     * fallback value.
     */
    protected SQLiteDatabase mDatabase;

    // Counts the units of a showcase in a category: rows of the main catalog (merged with their aux
    // attributes) plus rows found only in the aux catalog. Returns 2147483646 when the count is unknown.
    public int getNumberOfDisplayUnitsInShowcaseOfNameForCategory(String showcaseName, String categoryName, String membershipName) {
        try {
            ArrayList<String> args = new ArrayList<>();
            // The first UNION ALL branch takes main rows in the category that also match the
            // membership. The LEFT JOIN gives them their aux attributes as attr2. The second
            // branch takes aux rows with no matching main row in the category, found by the
            // anti-join b.id IS NULL. This row set must stay the same as in the index and range
            // queries, or indexes 0..count-1 will not line up with the count.
            String SQL = "SELECT COUNT(id) FROM ( " +
                    "SELECT a.id AS id, attr1, attr2 FROM ( " +
                    "SELECT id, attr AS attr1 " +
                    "FROM showcases WHERE id IN ( SELECT id FROM ( SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? UNION ALL SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? ) ) " +
                    "AND id IN ( SELECT id FROM ( SELECT id FROM showcase_to_membership WHERE showcase = ? AND membership = ? ) ) " +
                    "ORDER BY rowid " +
                    ") a LEFT JOIN ( " +
                    "SELECT id, attr AS attr2 " +
                    "FROM aux.showcases WHERE id IN ( SELECT id FROM ( SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? UNION ALL SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? ) ) " +
                    "ORDER BY rowid " +
                    ") b ON a.id = b.id " +
                    "UNION ALL " +
                    "SELECT a.id AS id, attr1, attr2 FROM ( " +
                    "SELECT id, attr AS attr2 " +
                    "FROM aux.showcases WHERE id IN ( SELECT id FROM ( SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? UNION ALL SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? ) ) " +
                    "ORDER BY rowid " +
                    ") a LEFT JOIN ( " +
                    "SELECT id, attr AS attr1 " +
                    "FROM showcases WHERE id IN ( SELECT id FROM ( SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? UNION ALL SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? ) ) " +
                    "ORDER BY rowid " +
                    ") b ON a.id = b.id " +
                    "WHERE b.id is NULL )";

            // Bind order must follow the ? order in SQL: six values for the main subquery (four
            // category, then showcase and membership), then four each for the aux join, the aux
            // branch and the anti-join, 18 in all. The category UNION ALL sits inside IN, so a row
            // mapped in both catalogs is still counted once.
            args.add(showcaseName); args.add(categoryName);
            args.add(showcaseName); args.add(categoryName);
            args.add(showcaseName); args.add(membershipName);

            args.add(showcaseName); args.add(categoryName);
            args.add(showcaseName); args.add(categoryName);

            args.add(showcaseName); args.add(categoryName);
            args.add(showcaseName); args.add(categoryName);

            args.add(showcaseName); args.add(categoryName);
            args.add(showcaseName); args.add(categoryName);

            Cursor c = this.mDatabase.rawQuery(SQL, args.toArray(new String[0]));
            if (c.getCount() == 0) {
                c.close();
                // 2147483646 is Integer.MAX_VALUE - 1.
                return 2147483646;
            }

            c.moveToFirst();
            // COUNT without GROUP BY yields one row, so this reads the total directly.
            int count = c.getInt(0);
            c.close();
            return count;

        } catch (Exception e) {
            return 2147483646;
        }
    }

    /**
     * Returns the unit at a zero-based position in the same merged row set that
     * getNumberOfDisplayUnitsInShowcaseOfNameForCategory counts. Returns null when the position is
     * past the end or the query fails.
     */
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategory(int index, String showcaseName, String categoryName, String membershipName) {
        try {
            ArrayList<String> args = new ArrayList<>();
            // Same union as the count query, followed by LIMIT offset, 1. For example, index 5
            // gives LIMIT 5, 1, which is the sixth merged row.
            String SQL = "SELECT id, attr1, attr2 FROM ( " +
                    "SELECT a.id AS id, attr1, attr2 FROM ( " +
                    "SELECT id, attr AS attr1 " +
                    "FROM showcases WHERE id IN ( SELECT id FROM ( SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? UNION ALL SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? ) ) " +
                    "AND id IN ( SELECT id FROM ( SELECT id FROM showcase_to_membership WHERE showcase = ? AND membership = ? ) ) " +
                    "ORDER BY rowid " +
                    ") a LEFT JOIN ( " +
                    "SELECT id, attr AS attr2 " +
                    "FROM aux.showcases WHERE id IN ( SELECT id FROM ( SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? UNION ALL SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? ) ) " +
                    "ORDER BY rowid " +
                    ") b ON a.id = b.id " +
                    "UNION ALL " +
                    "SELECT a.id AS id, attr1, attr2 FROM ( " +
                    "SELECT id, attr AS attr2 " +
                    "FROM aux.showcases WHERE id IN ( SELECT id FROM ( SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? UNION ALL SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? ) ) " +
                    "ORDER BY rowid " +
                    ") a LEFT JOIN ( " +
                    "SELECT id, attr AS attr1 " +
                    "FROM showcases WHERE id IN ( SELECT id FROM ( SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? UNION ALL SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? ) ) " +
                    "ORDER BY rowid " +
                    ") b ON a.id = b.id " +
                    "WHERE b.id is NULL " +
                    ") LIMIT ?, 1";

            args.add(showcaseName); args.add(categoryName);
            args.add(showcaseName); args.add(categoryName);
            args.add(showcaseName); args.add(membershipName);

            args.add(showcaseName); args.add(categoryName);
            args.add(showcaseName); args.add(categoryName);

            args.add(showcaseName); args.add(categoryName);
            args.add(showcaseName); args.add(categoryName);

            args.add(showcaseName); args.add(categoryName);
            args.add(showcaseName); args.add(categoryName);

            // The 19th and last bound value is the LIMIT offset. SQLite accepts the decimal string
            // as an integer.
            args.add(String.format("%d", index));

            Cursor c = this.mDatabase.rawQuery(SQL, args.toArray(new String[0]));
            if (c.getCount() == 0) {
                c.close();
                return null;
            }

            c.moveToFirst();
            String id = c.getString(0);
            // attr2 is NULL for main rows without an aux entry, and attr1 is NULL for aux-only
            // rows. Any exception from parsing or merging makes the method return null.
            HashMap<String, Object> dict1 = this.getDictionaryWithUTF8String(c.getString(1));
            HashMap<String, Object> dict2 = this.getDictionaryWithUTF8String(c.getString(2));

            HashMap<String, Object> attributes = new HashMap<>();
            attributes.putAll(dict1);
            // Merged second, so aux attributes overwrite main attributes that have the same key.
            attributes.putAll(dict2);

            // The unit is tagged "showcase" with the showcase name, whichever catalog the row came
            // from.
            DisplayUnit obj = new DisplayUnit(id, "showcase", showcaseName, attributes);
            c.close();
            return obj;

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Same as getDisplayUnitAtIndexInShowcaseOfNameForCategory, except that each branch's driving
     * subquery is ordered by the sort rule instead of rowid.
     */
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategoryWithSortRule(int index, String showcaseName, String categoryName, String membershipName, CatalogSortRule sortRule) {
        try {
            ArrayList<String> args = new ArrayList<>();
            // String.format fills the two %s slots in order: first the main-side clause (flag
            // false), then the aux-side clause (flag true). Swapping the arguments orders each
            // branch by the other side's clause. Any literal percent sign added to this template
            // has to be written as %%.
            String SQL = String.format("SELECT id, attr1, attr2 FROM (" +
                    "SELECT a.id AS id, attr1, attr2 FROM (" +
                    "SELECT id, attr AS attr1 FROM showcases " +
                    "WHERE id IN (" +
                    "SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? UNION ALL " +
                    "SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ?" +
                    ") " +
                    "AND id IN (" +
                    "SELECT id FROM (" +
                    "SELECT id FROM showcase_to_membership WHERE showcase = ? AND membership = ?" +
                    ")" +
                    ") " +
                    "ORDER BY %s" +
                    ") a LEFT JOIN (" +
                    "SELECT id, attr AS attr2 FROM aux.showcases " +
                    "WHERE id IN (" +
                    "SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? UNION ALL " +
                    "SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ?" +
                    ") " +
                    "ORDER BY rowid" +
                    ") b ON a.id = b.id " +
                    "UNION ALL " +
                    "SELECT a.id AS id, attr1, attr2 FROM (" +
                    "SELECT id, attr AS attr2 FROM aux.showcases " +
                    "WHERE id IN (" +
                    "SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? UNION ALL " +
                    "SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ?" +
                    ") " +
                    "ORDER BY %s" +
                    ") a LEFT JOIN (" +
                    "SELECT id, attr AS attr1 FROM showcases " +
                    "WHERE id IN (" +
                    "SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? UNION ALL " +
                    "SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ?" +
                    ") " +
                    "ORDER BY rowid" +
                    ") b ON a.id = b.id " +
                    "WHERE b.id is NULL " +
                    ") LIMIT ?, 1", this.getOrderClauseForSortRule(sortRule, false), this.getOrderClauseForSortRule(sortRule, true));

            // Same 18-value bind layout as the unsorted queries. The order clauses are spliced
            // into the text and take no bound values.
            args.add(showcaseName); args.add(categoryName);
            args.add(showcaseName); args.add(categoryName);
            args.add(showcaseName); args.add(membershipName);

            args.add(showcaseName); args.add(categoryName);
            args.add(showcaseName); args.add(categoryName);

            args.add(showcaseName); args.add(categoryName);
            args.add(showcaseName); args.add(categoryName);

            args.add(showcaseName); args.add(categoryName);
            args.add(showcaseName); args.add(categoryName);

            // The 19th bound value is the LIMIT offset.
            args.add(String.format("%d", index));

            Cursor c = this.mDatabase.rawQuery(SQL, args.toArray(new String[0]));
            if (c.getCount() == 0) {
                c.close();
                return null;
            }

            c.moveToFirst();
            String id = c.getString(0);
            HashMap<String, Object> dict1 = this.getDictionaryWithUTF8String(c.getString(1));
            HashMap<String, Object> dict2 = this.getDictionaryWithUTF8String(c.getString(2));

            HashMap<String, Object> attributes = new HashMap<>();
            attributes.putAll(dict1);
            attributes.putAll(dict2);

            DisplayUnit obj = new DisplayUnit(id, "showcase", showcaseName, attributes);
            c.close();
            return obj;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the merged rows from range.location up to range.length long, in the same order as
     * the index query. Returns an empty list when the range starts past the end, and null on
     * failure.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategory(NSRange range, String showcaseName, String categoryName, String membershipName) {
        try {
            ArrayList<String> args = new ArrayList<>();
            String SQL = "SELECT id, attr1, attr2 FROM ( " +
                    "SELECT a.id AS id, attr1, attr2 FROM ( " +
                    "SELECT id, attr AS attr1 " +
                    "FROM showcases WHERE id IN ( SELECT id FROM ( SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? UNION ALL SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? ) ) " +
                    "AND id IN ( SELECT id FROM ( SELECT id FROM showcase_to_membership WHERE showcase = ? AND membership = ? ) ) " +
                    "ORDER BY rowid " +
                    ") a LEFT JOIN ( " +
                    "SELECT id, attr AS attr2 " +
                    "FROM aux.showcases WHERE id IN ( SELECT id FROM ( SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? UNION ALL SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? ) ) " +
                    "ORDER BY rowid " +
                    ") b ON a.id = b.id " +
                    "UNION ALL " +
                    "SELECT a.id AS id, attr1, attr2 FROM ( " +
                    "SELECT id, attr AS attr2 " +
                    "FROM aux.showcases WHERE id IN ( SELECT id FROM ( SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? UNION ALL SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? ) ) " +
                    "ORDER BY rowid " +
                    ") a LEFT JOIN ( " +
                    "SELECT id, attr AS attr1 " +
                    "FROM showcases WHERE id IN ( SELECT id FROM ( SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? UNION ALL SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? ) ) " +
                    "ORDER BY rowid " +
                    ") b ON a.id = b.id " +
                    "WHERE b.id is NULL " +
                    ") LIMIT ?, ?";

            args.add(showcaseName); args.add(categoryName);
            args.add(showcaseName); args.add(categoryName);
            args.add(showcaseName); args.add(membershipName);

            args.add(showcaseName); args.add(categoryName);
            args.add(showcaseName); args.add(categoryName);

            args.add(showcaseName); args.add(categoryName);
            args.add(showcaseName); args.add(categoryName);

            args.add(showcaseName); args.add(categoryName);
            args.add(showcaseName); args.add(categoryName);

            // Bound as LIMIT offset, count. For example, location 20 and length 10 yield rows 20
            // through 29. Both values are cast to int first.
            args.add(String.format("%d", (int) range.location));
            args.add(String.format("%d", (int) range.length));

            Cursor c = this.mDatabase.rawQuery(SQL, args.toArray(new String[0]));
            ArrayList<DisplayUnit> array = new ArrayList<>();

            // moveToFirst is false on an empty result, so the cursor is closed and the empty list
            // is returned.
            if (c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    String id = c.getString(0);
                    HashMap<String, Object> dict1 = this.getDictionaryWithUTF8String(c.getString(1));
                    HashMap<String, Object> dict2 = this.getDictionaryWithUTF8String(c.getString(2));

                    HashMap<String, Object> attributes = new HashMap<>();
                    attributes.putAll(dict1);
                    // Aux attributes take precedence over main ones here too.
                    attributes.putAll(dict2);

                    DisplayUnit obj = new DisplayUnit(id, "showcase", showcaseName, attributes);
                    array.add(obj);

                    c.moveToNext();
                }
            }

            c.close();
            return array;

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Range form of the sorted query. The format arguments follow the same main-then-aux order,
     * and the template carries 20 ? markers: 18 for names and two for the LIMIT.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategoryWithSortRule(NSRange range, String showcaseName, String categoryName, String membershipName, CatalogSortRule sortRule) {
        try {
            ArrayList<String> args = new ArrayList<>();
            String SQL = String.format("SELECT id, attr1, attr2 FROM (" +
                    "SELECT a.id AS id, attr1, attr2 FROM (" +
                    "SELECT id, attr AS attr1 FROM showcases " +
                    "WHERE id IN (" +
                    "SELECT id FROM (" +
                    "SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? UNION ALL " +
                    "SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ?" +
                    ")" +
                    ") " +
                    "AND id IN (" +
                    "SELECT id FROM (" +
                    "SELECT id FROM showcase_to_membership WHERE showcase = ? AND membership = ?" +
                    ")" +
                    ") " +
                    "ORDER BY %s" +
                    ") a LEFT JOIN (" +
                    "SELECT id, attr AS attr2 FROM aux.showcases " +
                    "WHERE id IN (" +
                    "SELECT id FROM (" +
                    "SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? UNION ALL " +
                    "SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ?" +
                    ")" +
                    ") " +
                    "ORDER BY rowid" +
                    ") b ON a.id = b.id " +
                    "UNION ALL " +
                    "SELECT a.id AS id, attr1, attr2 FROM (" +
                    "SELECT id, attr AS attr2 FROM aux.showcases " +
                    "WHERE id IN (" +
                    "SELECT id FROM (" +
                    "SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? UNION ALL " +
                    "SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ?" +
                    ")" +
                    ") " +
                    "ORDER BY %s" +
                    ") a LEFT JOIN (" +
                    "SELECT id, attr AS attr1 FROM showcases " +
                    "WHERE id IN (" +
                    "SELECT id FROM (" +
                    "SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? UNION ALL " +
                    "SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ?" +
                    ")" +
                    ") " +
                    "ORDER BY rowid" +
                    ") b ON a.id = b.id " +
                    "WHERE b.id is NULL " +
                    ") LIMIT ?, ?", this.getOrderClauseForSortRule(sortRule, false), this.getOrderClauseForSortRule(sortRule, true));

            args.add(showcaseName); args.add(categoryName);
            args.add(showcaseName); args.add(categoryName);
            args.add(showcaseName); args.add(membershipName);

            args.add(showcaseName); args.add(categoryName);
            args.add(showcaseName); args.add(categoryName);

            args.add(showcaseName); args.add(categoryName);
            args.add(showcaseName); args.add(categoryName);

            args.add(showcaseName); args.add(categoryName);
            args.add(showcaseName); args.add(categoryName);

            // The offset and count come last, after the 18 name values.
            args.add(String.format("%d", (int) range.location));
            args.add(String.format("%d", (int) range.length));

            Cursor c = this.mDatabase.rawQuery(SQL, args.toArray(new String[0]));
            ArrayList<DisplayUnit> array = new ArrayList<>();

            if (c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    String id = c.getString(0);
                    HashMap<String, Object> dict1 = this.getDictionaryWithUTF8String(c.getString(1));
                    HashMap<String, Object> dict2 = this.getDictionaryWithUTF8String(c.getString(2));

                    HashMap<String, Object> attributes = new HashMap<>();
                    attributes.putAll(dict1);
                    attributes.putAll(dict2);

                    DisplayUnit obj = new DisplayUnit(id, "showcase", showcaseName, attributes);
                    array.add(obj);

                    c.moveToNext();
                }
            }

            c.close();
            return array;

        } catch (Exception e) {
            // A null result means failure, which callers can tell apart from an empty list for an
            // out-of-range request.
            return null;
        }
    }

    // Returns 2147483646 when the count is unknown.
    public int getNumberOfDisplayUnitsInShowcaseOfNameForSeriesIdentifiers(String showcaseName, ArrayList<String> seriesIdentifiers) {
        try {
            // The identifier list is spliced into the SQL text rather than bound, so the only
            // bound values are the showcase name and the LIMIT values.
            String inClause = this.getInClauseForIdentifiers(seriesIdentifiers);
            // Series queries read only the main showcases table, with no aux merge. Their counts
            // and indexes are therefore independent of the category queries.
            String SQL = String.format("SELECT COUNT(id) FROM showcases WHERE showcase = ? AND series IN (%s)", inClause);

            ArrayList<String> args = new ArrayList<>();
            args.add(showcaseName);

            Cursor c = this.mDatabase.rawQuery(SQL, args.toArray(new String[0]));
            if (c.getCount() == 0) {
                c.close();
                return 2147483646;
            }

            c.moveToFirst();
            int count = c.getInt(0);
            c.close();
            return count;

        } catch (Exception e) {
            return 2147483646;
        }
    }

    /**
     * Returns the unit at a zero-based index among the showcase's rows in the given series, or
     * null when there is none or the query fails.
     */
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForSeriesIdentifiers(int index, String showcaseName, ArrayList<String> seriesIdentifiers) {
        try {
            String inClause = this.getInClauseForIdentifiers(seriesIdentifiers);
            // The bound arguments must stay showcase, then offset, matching the two ? markers left
            // after formatting.
            String SQL = String.format("SELECT id, attr FROM showcases WHERE showcase = ? AND series IN (%s) LIMIT ?, 1", inClause);
            ArrayList<String> args = new ArrayList<>();
            args.add(showcaseName);
            args.add(String.format("%d", index));

            Cursor c = this.mDatabase.rawQuery(SQL, args.toArray(new String[0]));
            if (c.getCount() == 0) {
                c.close();
                return null;
            }

            c.moveToFirst();
            String identifier = c.getString(0);
            HashMap<String, Object> dict = this.getDictionaryWithUTF8String(c.getString(1));

            HashMap<String, Object> attributes = new HashMap<>();
            // Only the main attr column exists here, so no override between catalogs takes place.
            attributes.putAll(dict);

            DisplayUnit displayUnit = new DisplayUnit(identifier, "showcase", showcaseName, attributes);
            c.close();
            return displayUnit;

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Sorted form of getDisplayUnitAtIndexInShowcaseOfNameForSeriesIdentifiers. Only the main-side
     * order clause (flag false) is used, because no aux table is involved.
     */
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForSeriesIdentifiersWithSortRule(int index, String showcaseName, ArrayList<String> seriesIdentifiers, CatalogSortRule sortRule) {
        try {
            String inClause = this.getInClauseForIdentifiers(seriesIdentifiers);
            // Both %s slots are filled before binding: the IN list first, then the order clause.
            String SQL = String.format("SELECT id, attr FROM showcases WHERE showcase = ? AND series IN (%s) ORDER BY %s LIMIT ?, 1", inClause, this.getOrderClauseForSortRule(sortRule, false));

            ArrayList<String> args = new ArrayList<>();
            args.add(showcaseName);
            args.add(String.format("%d", index));

            Cursor c = this.mDatabase.rawQuery(SQL, args.toArray(new String[0]));
            if (c.getCount() == 0) {
                c.close();
                return null;
            }

            c.moveToFirst();
            String identifier = c.getString(0);
            HashMap<String, Object> dict = this.getDictionaryWithUTF8String(c.getString(1));

            HashMap<String, Object> attributes = new HashMap<>();
            attributes.putAll(dict);

            DisplayUnit displayUnit = new DisplayUnit(identifier, "showcase", showcaseName, attributes);
            c.close();
            return displayUnit;

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns units of the given series from range.location up to range.length long. Returns an
     * empty list when none fall in range, and null on failure.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForSeriesIdentifiers(NSRange range, String showcaseName, ArrayList<String> seriesIdentifiers) {
        try {
            String inClause = this.getInClauseForIdentifiers(seriesIdentifiers);
            String SQL = String.format("SELECT id, attr FROM showcases WHERE showcase = ? AND series IN (%s) LIMIT ?, ?", inClause);
            ArrayList<String> args = new ArrayList<>();
            args.add(showcaseName);
            // Bound as LIMIT offset, count after the showcase name. For example, location 0 and
            // length 30 return at most the first 30 rows.
            args.add(String.format("%d", (int)range.location));
            args.add(String.format("%d", (int)range.length));

            Cursor c = this.mDatabase.rawQuery(SQL, args.toArray(new String[0]));
            ArrayList<DisplayUnit> array = new ArrayList<>();

            if (c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    String identifier = c.getString(0);
                    HashMap<String, Object> dict = this.getDictionaryWithUTF8String(c.getString(1));

                    HashMap<String, Object> attributes = new HashMap<>();
                    attributes.putAll(dict);

                    DisplayUnit displayUnit = new DisplayUnit(identifier, "showcase", showcaseName, attributes);
                    array.add(displayUnit);

                    c.moveToNext();
                }
            }
            c.close();

            return array;

        } catch (Exception e) {
            return null;
        }
    }

}
