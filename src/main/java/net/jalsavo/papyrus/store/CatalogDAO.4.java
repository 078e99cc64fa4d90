package net.jalsavo.papyrus.store;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import net.jalsavo.papyrus.basekit.NSRange;

/**
 * Reads display units for a showcase from two tables of the same shape: showcases in the main
 * database and showcases in the attached schema aux. Every query merges them the same way: main
 * rows first, each left-joined to the aux row with the same id, then aux rows whose id has no main
 * row. mDatabase needs a schema named aux attached, or every query fails to prepare and the method
 * returns its failure value.
 */
public class CatalogDAO {

    protected SQLiteDatabase mDatabase;

    // Query

    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameWithSortRule(int index, String showcaseName, String membership, CatalogSortRule rule) {
        try {
            // Returns the unit at zero-based position index in the merged list, filtered by
            // membership, or null when index is past the end or the query throws. String.format
            // pastes the two %s slots in as ORDER BY text, since SQLite binds only values, not
            // clauses. The first slot (false) orders the main rows and the second (true) the
            // aux-only rows, so swapping the arguments swaps which part each clause sorts.
            String query = String.format((
                    "SELECT id, attr1, attr2 FROM ( " +
                            "SELECT a.id AS id, attr1, attr2 FROM ( " +
                            "SELECT id, attr AS attr1 FROM showcases WHERE id IN ( " +
                            "SELECT id FROM ( " +
                            "SELECT id FROM showcase_to_membership WHERE showcase = ? AND membership = ? " +
                            ") " +
                            ") ORDER BY %s " +
                            ") a LEFT JOIN ( " +
                            "SELECT id, attr AS attr2 FROM aux.showcases WHERE showcase = ? " +
                            ") b ON a.id = b.id " +
                            "UNION ALL " +
                            "SELECT a.id AS id, attr1, attr2 FROM ( " +
                            "SELECT id, attr AS attr2 FROM aux.showcases WHERE showcase = ? ORDER BY %s " +
                            ") a LEFT JOIN ( " +
                            "SELECT id, attr AS attr1 FROM showcases WHERE showcase = ? " +
                            ") b ON a.id = b.id WHERE b.id is NULL " +
                            ") LIMIT ?, 1"),
                    getOrderClauseForSortRule(rule, false),
                    getOrderClauseForSortRule(rule, true)
            );

            // Bind values fill the ? placeholders strictly in text order. Showcase and membership
            // go to showcase_to_membership. Showcase then goes three times to the aux join, the
            // aux-only select and its main lookup. The offset comes last. A new placeholder
            // anywhere needs its value inserted at the same position here.
            List<String> args = new ArrayList<>();
            args.add(showcaseName); args.add(membership);
            args.add(showcaseName); args.add(showcaseName); args.add(showcaseName);
            // LIMIT ?, 1 reads this as the offset: index 0 gives the first merged row, and index 5
            // skips five rows. It is sent as decimal text because rawQuery binds only strings.
            args.add(String.format("%d", index));

            Cursor c = mDatabase.rawQuery(query, args.toArray(new String[0]));

            // An offset past the last row yields an empty cursor, which is reported as null rather
            // than as an exception.
            if (c.getCount() == 0) {
                c.close();
                return null;
            }

            c.moveToFirst();
            {
                String contentId = c.getString(0);

                // Because of the left joins, attr2 is NULL for a main row with no aux row, and
                // attr1 is NULL for an aux-only row.
                HashMap<String,Object> attr1 = getDictionaryWithUTF8String(c.getString(1));
                HashMap<String,Object> attr2 = getDictionaryWithUTF8String(c.getString(2));

                HashMap<String,Object> attributes = new HashMap<>();
                // attr2 is added last, so when a key is present in both, the aux value wins.
                attributes.putAll(attr1);
                attributes.putAll(attr2);

                DisplayUnit displayUnit = new DisplayUnit(
                        contentId, "showcase", showcaseName, attributes);

                c.close();

                return displayUnit;
            }
        } catch (Exception e) {
            // Ignored
        }
        // Any exception thrown above ends here with null, the same value as an empty result, so
        // callers cannot tell the two apart.
        return null;
    }

    /**
     * Same merge as the sorted variant, but with no ORDER BY, and the main rows are also filtered
     * by showcase directly. Returns up to range.length rows starting at range.location. An empty
     * range gives an empty list; null means the query threw.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfName(NSRange range, String showcaseName, String membership) {
        try {
            String query =
                    "SELECT id, attr1, attr2 FROM ( " +
                            "SELECT a.id AS id, attr1, attr2 FROM ( " +
                            "SELECT id, attr AS attr1 FROM showcases WHERE showcase = ? AND id IN ( " +
                            "SELECT id FROM ( " +
                            "SELECT id FROM showcase_to_membership WHERE showcase = ? AND membership = ? " +
                            ") " +
                            ") " +
                            ") a LEFT JOIN ( " +
                            "SELECT id, attr AS attr2 FROM aux.showcases WHERE showcase = ? " +
                            ") b ON a.id = b.id " +
                            "UNION ALL " +
                            "SELECT a.id AS id, attr1, attr2 FROM ( " +
                            "SELECT id, attr AS attr2 FROM aux.showcases WHERE showcase = ? " +
                            ") a LEFT JOIN ( " +
                            "SELECT id, attr AS attr1 FROM showcases WHERE showcase = ? " +
                            ") b ON a.id = b.id WHERE b.id is NULL " +
                            ") LIMIT ?, ?";

            // Eight values for eight placeholders, in text order. First comes showcase for the
            // main filter, then showcase and membership for showcase_to_membership. Showcase
            // follows three times for the aux parts, then offset and count.
            List<String> args = new ArrayList<>();
            args.add(showcaseName);
            args.add(showcaseName); args.add(membership);
            args.add(showcaseName); args.add(showcaseName); args.add(showcaseName);
            // LIMIT location, length: a range at location 20 with length 10 yields merged rows 20
            // through 29, or fewer near the end.
            args.add(String.format("%d", (int)range.location));
            args.add(String.format("%d", (int)range.length));

            Cursor c = mDatabase.rawQuery(query, args.toArray(new String[0]));

            ArrayList<DisplayUnit> displayUnits = new ArrayList<>();
            // moveToFirst is false on an empty cursor, which leaves the list empty without
            // entering the loop.
            if (c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    String contentId = c.getString(0);

                    HashMap<String,Object> attr1 = getDictionaryWithUTF8String(c.getString(1));
                    HashMap<String,Object> attr2 = getDictionaryWithUTF8String(c.getString(2));

                    HashMap<String,Object> attributes = new HashMap<>();
                    attributes.putAll(attr1);
                    attributes.putAll(attr2);

                    DisplayUnit displayUnit = new DisplayUnit(
                            contentId, "showcase", showcaseName, attributes);
                    displayUnits.add(displayUnit);
                    c.moveToNext();
                }
            }
            c.close();
            return displayUnits;
        } catch (Exception e) {
            // Ignored
        }
        // null, not an empty list, signals that an exception was thrown.
        return null;
    }

    /**
     * Range form of the sorted membership query. The SQL is the same apart from LIMIT ?, ?, so
     * indexed and range lookups agree on positions only while the two query texts match.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameWithSortRule(NSRange range, String showcaseName, String membership, CatalogSortRule rule) {
        try {
            String query = String.format((
                    "SELECT id, attr1, attr2 FROM ( " +
                            "SELECT a.id AS id, attr1, attr2 FROM ( " +
                            "SELECT id, attr AS attr1 FROM showcases WHERE id IN ( " +
                            "SELECT id FROM ( " +
                            "SELECT id FROM showcase_to_membership WHERE showcase = ? AND membership = ? " +
                            ") " +
                            ") ORDER BY %s " +
                            ") a LEFT JOIN ( " +
                            "SELECT id, attr AS attr2 FROM aux.showcases WHERE showcase = ? " +
                            ") b ON a.id = b.id " +
                            "UNION ALL " +
                            "SELECT a.id AS id, attr1, attr2 FROM ( " +
                            "SELECT id, attr AS attr2 FROM aux.showcases WHERE showcase = ? ORDER BY %s " +
                            ") a LEFT JOIN ( " +
                            "SELECT id, attr AS attr1 FROM showcases WHERE showcase = ? " +
                            ") b ON a.id = b.id WHERE b.id is NULL " +
                            ") LIMIT ?, ?"),
                    getOrderClauseForSortRule(rule, false),
                    getOrderClauseForSortRule(rule, true)
            );
            // Seven values: showcase and membership, showcase three times for the aux parts, then
            // offset and count. The %s slots take no bind values.
            List<String> args = new ArrayList<>();
            args.add(showcaseName); args.add(membership);
            args.add(showcaseName); args.add(showcaseName); args.add(showcaseName);
            args.add(String.format("%d", (int)range.location));
            args.add(String.format("%d", (int)range.length));
            
            Cursor c = mDatabase.rawQuery(query, args.toArray(new String[0]));
            
            ArrayList<DisplayUnit> displayUnits = new ArrayList<>();
            if (c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    String contentId = c.getString(0);
                    
                    HashMap<String,Object> attr1 = getDictionaryWithUTF8String(c.getString(1));
                    HashMap<String,Object> attr2 = getDictionaryWithUTF8String(c.getString(2));
                    
                    HashMap<String,Object> attributes = new HashMap<>();
                    attributes.putAll(attr1);
                    attributes.putAll(attr2);
                    
                    DisplayUnit displayUnit = new DisplayUnit(
                            contentId, "showcase", showcaseName, attributes);
                    
                    displayUnits.add(displayUnit);
                    
                    c.moveToNext();
                }
            }
            
            c.close();
            
            return displayUnits;
        } catch (Exception e) {
            // Ignored
        }
        return null;
    }

    // - Category DisplayUnits

    public int getNumberOfDisplayUnitsInShowcaseOfNameForCategory(String showcaseName, String category) {
        // Counts the merged rows for a category. An id qualifies when it appears in
        // showcase_to_category of either database. UNION ALL may list an id twice, but IN only
        // tests membership, so duplicates there never duplicate rows.
        try {
            String query =
                    "SELECT COUNT(id) FROM ( " +
                            "SELECT a.id AS id, attr1, attr2 FROM ( " +
                            "SELECT id,  attr AS attr1 FROM showcases " +
                            "WHERE id IN ( " +
                            "SELECT id FROM ( " +
                            "SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? UNION ALL " +
                            "SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? " +
                            ") " +
                            ") " +
                            ") a LEFT JOIN ( " +
                            "SELECT id, attr AS attr2 FROM aux.showcases " +
                            "WHERE id IN ( " +
                            "SELECT id FROM ( " +
                            "SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? UNION ALL " +
                            "SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? " +
                            ") " +
                            ") " +
                            ") b ON a.id = b.id " +
                            "UNION ALL " +
                            "SELECT a.id AS id, attr1, attr2 FROM ( " +
                            "SELECT id, attr AS attr2 FROM aux.showcases " +
                            "WHERE id IN ( " +
                            "SELECT id FROM ( " +
                            "SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? UNION ALL " +
                            "SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? " +
                            ") " +
                            ") " +
                            ") a LEFT JOIN ( " +
                            "SELECT id, attr AS attr1 FROM showcases " +
                            "WHERE id IN ( " +
                            "SELECT id FROM ( " +
                            "SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? UNION ALL " +
                            "SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? " +
                            ") " +
                            ") " +
                            ") b ON a.id = b.id WHERE b.id is NULL " +
                            ")";
            
            // Sixteen values: each of the four IN subqueries has two showcase/category pairs, one
            // per database, so the pair repeats eight times.
            List<String> args = new ArrayList<>();
            args.add(showcaseName); args.add(category);
            args.add(showcaseName); args.add(category);
            args.add(showcaseName); args.add(category);
            args.add(showcaseName); args.add(category);
            args.add(showcaseName); args.add(category);
            args.add(showcaseName); args.add(category);
            args.add(showcaseName); args.add(category);
            args.add(showcaseName); args.add(category);
            
            Cursor c = mDatabase.rawQuery(query, args.toArray(new String[0]));

            // An empty category yields 0 from COUNT, which always returns one row. 0x7ffffffe
            // comes back only when no row is returned or an exception is thrown.
            int count = 0x7ffffffe;
            
            if (c.getCount() == 0) {
                c.close();
                return count;
            }
            
            c.moveToFirst();
            
            {
                count = c.getInt(0);
                
                c.close();
                
                return count;
            }
        } catch (Exception e) {
            // Ignored
        }
        return 0x7ffffffe;
    }

    /**
     * Category counterpart of the indexed lookup. Main rows come first in rowid order, then
     * aux-only rows in rowid order. index is a zero-based offset into that merged list, and null
     * means past the end or a thrown exception.
     */
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategory(int index, String showcaseName, String category) {
        try {
            String query =
                    "SELECT id, attr1, attr2 FROM ( " +
                            "SELECT a.id AS id, attr1, attr2 FROM ( " +
                            "SELECT id,  attr AS attr1 FROM showcases " +
                            "WHERE id IN ( " +
                            "SELECT id FROM ( " +
                            "SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? UNION ALL " +
                            "SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? " +
                            ") " +
                            ") ORDER BY rowid " +
                            ") a LEFT JOIN ( " +
                            "SELECT id, attr AS attr2 FROM aux.showcases " +
                            "WHERE id IN ( " +
                            "SELECT id FROM ( " +
                            "SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? UNION ALL " +
                            "SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? " +
                            ") " +
                            ") ORDER BY rowid " +
                            ") b ON a.id = b.id " +
                            "UNION ALL " +
                            "SELECT a.id AS id, attr1, attr2 FROM ( " +
                            "SELECT id, attr AS attr2 FROM aux.showcases WHERE id IN ( " +
                            "SELECT id FROM ( " +
                            "SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? UNION ALL " +
                            "SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? " +
                            ") " +
                            ") ORDER BY rowid " +
                            ") a LEFT JOIN ( " +
                            "SELECT id, attr AS attr1 FROM showcases WHERE id IN ( " +
                            "SELECT id FROM ( " +
                            "SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? UNION ALL " +
                            "SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? " +
                            ") " +
                            ") ORDER BY rowid " +
                            ") b ON a.id = b.id WHERE b.id is NULL " +
                            ") LIMIT ?, 1";
            
            // Sixteen category values in pairs, as in the count query, then the offset as decimal
            // text for LIMIT ?, 1.
            List<String> args = new ArrayList<>();
            args.add(showcaseName); args.add(category);
            args.add(showcaseName); args.add(category);
            args.add(showcaseName); args.add(category);
            args.add(showcaseName); args.add(category);
            args.add(showcaseName); args.add(category);
            args.add(showcaseName); args.add(category);
            args.add(showcaseName); args.add(category);
            args.add(showcaseName); args.add(category);
            args.add(String.format("%d", index));
            
            Cursor c = mDatabase.rawQuery(query, args.toArray(new String[0]));
            
            if (c.getCount() == 0) {
                c.close();
                return null;
            }
            
            c.moveToFirst();
            
            {
                String contentId = c.getString(0);
                
                HashMap<String,Object> attr1 = getDictionaryWithUTF8String(c.getString(1));
                HashMap<String,Object> attr2 = getDictionaryWithUTF8String(c.getString(2));
                
                HashMap<String,Object> attributes = new HashMap<>();
                attributes.putAll(attr1);
                attributes.putAll(attr2);

                DisplayUnit displayUnit = new DisplayUnit(
                        contentId, "showcase", showcaseName, attributes);
                
                c.close();
                
                return displayUnit;
            }
        } catch (Exception e) {
            // Ignored
        }
        return null;
    }

    /**
     * Sorted category lookup. The first %s orders the main rows and the second the aux-only rows.
     * Unlike the other methods, a thrown exception is printed before null is returned.
     */
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategoryWithSortRule(int index, String showcaseName, String category, CatalogSortRule rule) {
        try {
            String query = String.format((
                    "SELECT id, attr1, attr2 FROM ( " +
                            "SELECT a.id AS id, attr1, attr2 FROM (" +
                            "SELECT id, attr AS attr1 FROM showcases " +
                            "WHERE id IN ( " +
                            "SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? UNION ALL " +
                            "SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? " +
                            ") ORDER BY %s " +
                            ") a LEFT JOIN (" +
                            "SELECT id, attr AS attr2 FROM aux.showcases " +
                            "WHERE id IN ( " +
                            "SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? UNION ALL " +
                            "SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? " +
                            ") " +
                            ") b ON a.id = b.id " +
                            "UNION ALL " +
                            "SELECT a.id AS id, attr1, attr2 FROM ( " +
                            "SELECT id, attr AS attr2 FROM aux.showcases WHERE id IN ( " +
                            "SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? UNION ALL " +
                            "SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? " +
                            ") ORDER BY %s " +
                            ") a LEFT JOIN ( " +
                            "SELECT id, attr AS attr1 FROM showcases WHERE id IN ( " +
                            "SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? UNION ALL " +
                            "SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? " +
                            ") " +
                            ") b ON a.id = b.id WHERE b.id is NULL " +
                            ") LIMIT ?, 1"),
                    getOrderClauseForSortRule(rule, false),
                    getOrderClauseForSortRule(rule, true)
            );
            
            List<String> args = new ArrayList<>();
            args.add(showcaseName); args.add(category);
            args.add(showcaseName); args.add(category);
            args.add(showcaseName); args.add(category);
            args.add(showcaseName); args.add(category);
            args.add(showcaseName); args.add(category);
            args.add(showcaseName); args.add(category);
            args.add(showcaseName); args.add(category);
            args.add(showcaseName); args.add(category);
            args.add(String.format("%d", index));
            
            Cursor c = mDatabase.rawQuery(query, args.toArray(new String[0]));
            
            if (c.getCount() == 0) {
                c.close();
                return null;
            }
            
            c.moveToFirst();
            
            {
                String contentId = c.getString(0);
                
                HashMap<String,Object> attr1 = getDictionaryWithUTF8String(c.getString(1));
                HashMap<String,Object> attr2 = getDictionaryWithUTF8String(c.getString(2));
                
                HashMap<String,Object> attributes = new HashMap<>();
                attributes.putAll(attr1);
                attributes.putAll(attr2);
                
                DisplayUnit displayUnit = new DisplayUnit(
                        contentId, "showcase", showcaseName, attributes);
                
                c.close();
                
                return displayUnit;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Range form of the category lookup: the same SQL as the indexed version, but with LIMIT ?, ?.
     * range.location is the offset and range.length the maximum number of rows.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategory(NSRange range, String showcaseName, String category) {
        try {
            String query =
                    "SELECT id, attr1, attr2 FROM ( " +
                            "SELECT a.id AS id, attr1, attr2 FROM ( " +
                            "SELECT id,  attr AS attr1 FROM showcases " +
                            "WHERE id IN ( " +
                            "SELECT id FROM ( " +
                            "SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? UNION ALL " +
                            "SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? " +
                            ") " +
                            ") ORDER BY rowid " +
                            ") a LEFT JOIN ( " +
                            "SELECT id, attr AS attr2 FROM aux.showcases " +
                            "WHERE id IN ( " +
                            "SELECT id FROM ( " +
                            "SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? UNION ALL " +
                            "SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? " +
                            ") " +
                            ") ORDER BY rowid " +
                            ") b ON a.id = b.id " +
                            "UNION ALL " +
                            "SELECT a.id AS id, attr1, attr2 FROM ( " +
                            "SELECT id, attr AS attr2 FROM aux.showcases WHERE id IN ( " +
                            "SELECT id FROM ( " +
                            "SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? UNION ALL " +
                            "SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? " +
                            ") " +
                            ") ORDER BY rowid " +
                            ") a LEFT JOIN ( " +
                            "SELECT id, attr AS attr1 FROM showcases WHERE id IN ( " +
                            "SELECT id FROM ( " +
                            "SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? UNION ALL " +
                            "SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? " +
                            ") " +
                            ") ORDER BY rowid " +
                            ") b ON a.id = b.id WHERE b.id is NULL " +
                            ") LIMIT ?, ?";
            
            List<String> args = new ArrayList<>();
            args.add(showcaseName); args.add(category);
            args.add(showcaseName); args.add(category);
            args.add(showcaseName); args.add(category);
            args.add(showcaseName); args.add(category);
            args.add(showcaseName); args.add(category);
            args.add(showcaseName); args.add(category);
            args.add(showcaseName); args.add(category);
            args.add(showcaseName); args.add(category);
            // Offset and count follow the sixteen category values, both as decimal text; location
            // 0 with length 20 yields the first 20 merged rows.
            args.add(String.format("%d", (int)range.location));
            args.add(String.format("%d", (int)range.length));
            
            Cursor c = mDatabase.rawQuery(query, args.toArray(new String[0]));
            
            ArrayList<DisplayUnit> displayUnits = new ArrayList<>();
            if (c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    String contentId = c.getString(0);
                    
                    HashMap<String,Object> attr1 = getDictionaryWithUTF8String(c.getString(1));
                    HashMap<String,Object> attr2 = getDictionaryWithUTF8String(c.getString(2));
                    
                    HashMap<String,Object> attributes = new HashMap<>();
                    attributes.putAll(attr1);
                    attributes.putAll(attr2);
                    
                    DisplayUnit displayUnit = new DisplayUnit(
                            contentId, "showcase", showcaseName, attributes);
                    displayUnits.add(displayUnit);
                    
                    c.moveToNext();
                }
            }
            
            c.close();
            
            return displayUnits;
        } catch (Exception e) {
            // Ignored
        }
        return null;
    }

    /**
     * Range form of the sorted category lookup. As in the indexed version, the order clauses go to
     * the main rows (false) and the aux-only rows (true).
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategoryWithSortRule(NSRange range, String showcaseName, String category, CatalogSortRule rule) {
        try {
            String query = String.format((
                    "SELECT id, attr1, attr2 FROM (" +
                            "SELECT a.id AS id, attr1, attr2 FROM (" +
                            "SELECT id,  attr AS attr1 FROM showcases WHERE id IN (" +
                            "SELECT id FROM (" +
                            "SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? UNION ALL " +
                            "SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? " +
                            ") " +
                            ") ORDER BY %s " +
                            ") a LEFT JOIN (" +
                            "SELECT id, attr AS attr2 FROM aux.showcases " +
                            "WHERE id IN ( " +
                            "SELECT id FROM ( " +
                            "SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? UNION ALL " +
                            "SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? " +
                            ") " +
                            ") " +
                            ") b ON a.id = b.id " +
                            "UNION ALL " +
                            "SELECT a.id AS id, attr1, attr2 FROM ( " +
                            "SELECT id, attr AS attr2 FROM aux.showcases WHERE id IN ( " +
                            "SELECT id FROM ( " +
                            "SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? UNION ALL " +
                            "SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? " +
                            ") " +
                            ") ORDER BY %s " +
                            ") a LEFT JOIN ( " +
                            "SELECT id, attr AS attr1 FROM showcases WHERE id IN ( " +
                            "SELECT id FROM ( " +
                            "SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? UNION ALL " +
                            "SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? " +
                            ") " +
                            ") " +
                            ") b ON a.id = b.id WHERE b.id is NULL " +
                            ") LIMIT ?, ?"),
                    getOrderClauseForSortRule(rule, false),
                    getOrderClauseForSortRule(rule, true)
            );
            
            // Sixteen values for eight showcase/category pairs, then offset and count. The
            // String.format slots consume none of them.
            List<String> args = new ArrayList<>();
            args.add(showcaseName); args.add(category);
            args.add(showcaseName); args.add(category);
            args.add(showcaseName); args.add(category);
            args.add(showcaseName); args.add(category);
            args.add(showcaseName); args.add(category);
            args.add(showcaseName); args.add(category);
            args.add(showcaseName); args.add(category);
            args.add(showcaseName); args.add(category);
            args.add(String.format("%d", (int)range.location));
            args.add(String.format("%d", (int)range.length));
            
            Cursor c = mDatabase.rawQuery(query, args.toArray(new String[0]));
            
            ArrayList<DisplayUnit> displayUnits = new ArrayList<>();
            if (c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    String contentId = c.getString(0);
                    
                    HashMap<String,Object> attr1 = getDictionaryWithUTF8String(c.getString(1));
                    HashMap<String,Object> attr2 = getDictionaryWithUTF8String(c.getString(2));
                    
                    HashMap<String,Object> attributes = new HashMap<>();
                    attributes.putAll(attr1);
                    attributes.putAll(attr2);
                    
                    DisplayUnit displayUnit = new DisplayUnit(
                            contentId, "showcase", showcaseName, attributes);
                    
                    displayUnits.add(displayUnit);
                    
                    c.moveToNext();
                }
            }
            
            c.close();
            
            return displayUnits;
        } catch (Exception e) {
            // Ignored
        }
        return null;
    }
}
