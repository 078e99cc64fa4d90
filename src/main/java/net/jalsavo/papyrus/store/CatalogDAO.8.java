package net.jalsavo.papyrus.store;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import net.jalsavo.papyrus.basekit.BKJsonWriter;
import net.jalsavo.papyrus.basekit.NSRange;

/**
 * Data access for showcases and collections. Reads combine the tables in the main schema with
 * same-named tables in the "aux" schema, while every write and delete here touches only the aux
 * tables. No method throws: failures are swallowed and reported as null, false, a default count,
 * or nothing at all for void methods.
 */
public class CatalogDAO {

    /**
     * Needs a database attached under the schema name "aux", since many statements name aux tables
     * directly; without it those statements fail and callers get the fallback result.
     */
    protected SQLiteDatabase mDatabase;

    // ==============================================================================================
    // Showcases

    public int getNumberOfDisplayUnitsInShowcaseOfNameForCategoryForItemIdentifiers(String name, String category, String membership, ArrayList<String> identifiers) {
        // Fallback when the query fails. It is not zero, so a caller cannot tell a failed count
        // from a very large showcase. COUNT without GROUP BY always yields one row, so a
        // successful query never reaches the empty-cursor branch below.
        int numberOfDisplayUnits = Integer.MAX_VALUE - 1;
        try {
            // Only the four "?" in the subqueries are bound. The identifier list is spliced into
            // the text through %s, so the IN clause must carry no placeholders of its own or the
            // bind count will not match.
            String sql = String.format("" +
                            "SELECT COUNT(id) FROM showcases WHERE id IN ( " +
                            "    SELECT id FROM ( " +
                            "         SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? " +
                            "    ) " +
                            ") AND id IN ( " +
                            "    SELECT id FROM ( " +
                            "         SELECT id FROM showcase_to_membership WHERE showcase = ? AND membership = ? " +
                            "    ) " +
                            ") AND item IN (%s)",
                    getInClauseForIdentifiers(identifiers));

            // Bind order follows placeholder order: showcase and category for the first subquery,
            // then showcase and membership for the second, which is why name appears twice.
            ArrayList<String> values = new ArrayList<String>();
            values.add(name);
            values.add(category);
            values.add(name);
            values.add(membership);

            Cursor cursor = mDatabase.rawQuery(sql, values.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                cursor.close();
                return numberOfDisplayUnits;
            }

            cursor.moveToFirst();
            numberOfDisplayUnits = cursor.getInt(0);
            cursor.close();
        } catch (Exception e) {
        }
        return numberOfDisplayUnits;
    }

    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategoryForItemIdentifiers(
            int index,
            String name,
            String category,
            String membership,
            ArrayList<String> identifiers
    ) {
        DisplayUnit displayUnit = null;
        try {
            // Without ORDER BY the row order is whatever SQLite produces, so index has a fixed
            // meaning only in the sort-rule variant.
            String sql = String.format("" +
                    "SELECT id, attr FROM showcases WHERE id IN ( " +
                    "    SELECT id FROM ( " +
                    "         SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? " +
                    "    ) " +
                    ") AND id IN ( " +
                    "    SELECT id FROM ( " +
                    "         SELECT id FROM showcase_to_membership WHERE showcase = ? AND membership = ? " +
                    "    ) " +
                    ") AND item IN (%s) " +
                    "LIMIT ?, 1",
                    getInClauseForIdentifiers(identifiers)
            );

            ArrayList<String> values = new ArrayList<String>();
            values.add(name);
            values.add(category);
            values.add(name);
            values.add(membership);
            // SQLite reads "LIMIT a, b" as offset a, count b, so this selects the single row at
            // zero-based position index. Past the end the cursor is empty and null is returned.
            values.add(String.format("%d", index));

            Cursor cursor = mDatabase.rawQuery(sql, values.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                cursor.close();
                return displayUnit;
            }

            cursor.moveToFirst();

            String identifier = cursor.getString(0);
            HashMap<String, Object> dict = getDictionaryWithUTF8String(cursor.getString(1));

            HashMap<String, Object> dataDict = new HashMap<String, Object>();
            // DisplayUnit gets a fresh map, so later changes to it do not reach the parsed map;
            // the values themselves are shared, not copied.
            dataDict.putAll(dict);

            displayUnit = new DisplayUnit(identifier, "showcase", name, dataDict);
            cursor.close();
        } catch (Exception e) {
            displayUnit = null;
        }
        return displayUnit;
    }

    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategoryForItemIdentifiersWithSortRule(
            int index,
            String name,
            String category,
            String membership,
            ArrayList<String> identifiers,
            CatalogSortRule rule
    ) {
        DisplayUnit displayUnit = null;
        try {
            // The ORDER BY text comes from the sort rule and is spliced in, not bound. It sits
            // before LIMIT, so the offset counts positions in sorted order.
            String sql = String.format("" +
                            "SELECT id, attr FROM showcases WHERE id IN ( " +
                            "    SELECT id FROM ( " +
                            "         SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? " +
                            "    ) " +
                            ") AND id IN ( " +
                            "    SELECT id FROM ( " +
                            "         SELECT id FROM showcase_to_membership WHERE showcase = ? AND membership = ? " +
                            "    ) " +
                            ") AND item IN (%s) " +
                            "ORDER BY %s " +
                            "LIMIT ?, 1",
                    getInClauseForIdentifiers(identifiers),
                    getOrderClauseForSortRule(rule, false)
            );

            ArrayList<String> values = new ArrayList<String>();
            values.add(name);
            values.add(category);
            values.add(name);
            values.add(membership);
            values.add(String.format("%d", index));

            Cursor cursor = mDatabase.rawQuery(sql, values.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                cursor.close();
                return displayUnit;
            }

            cursor.moveToFirst();

            String identifier = cursor.getString(0);
            HashMap<String, Object> dict = getDictionaryWithUTF8String(cursor.getString(1));

            HashMap<String, Object> dataDict = new HashMap<String, Object>();
            dataDict.putAll(dict);

            displayUnit = new DisplayUnit(identifier, "showcase", name, dataDict);
            cursor.close();
        } catch (Exception e) {
            displayUnit = null;
        }
        return displayUnit;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForItemIdentifiers(
            NSRange range,
            String name,
            String category,
            String membership,
            ArrayList<String> identifiers
    ) {
        ArrayList<DisplayUnit> displayUnits = null;
        try {
            String sql = String.format("" +
                            "SELECT id, attr FROM showcases WHERE id IN ( " +
                            "    SELECT id FROM ( " +
                            "         SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? " +
                            "    ) " +
                            ") AND id IN ( " +
                            "    SELECT id FROM ( " +
                            "         SELECT id FROM showcase_to_membership WHERE showcase = ? AND membership = ? " +
                            "    ) " +
                            ") AND item IN (%s) " +
                            "LIMIT ?, ?",
                    getInClauseForIdentifiers(identifiers)
            );

            ArrayList<String> values = new ArrayList<String>();
            values.add(name);
            values.add(category);
            values.add(name);
            values.add(membership);
            // location becomes the LIMIT offset and length the row count; e.g. location 20, length
            // 10 yields rows 20 to 29. Both are cast to int before formatting.
            values.add(String.format("%d", (int) range.location));
            values.add(String.format("%d", (int) range.length));

            Cursor cursor = mDatabase.rawQuery(sql, values.toArray(new String[0]));
            // An empty list means no matching rows, while null is kept for a failed query, so
            // callers can tell the two apart.
            displayUnits = new ArrayList<DisplayUnit>();
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    String identifier = cursor.getString(0);
                    HashMap<String, Object> dict = getDictionaryWithUTF8String(cursor.getString(1));

                    HashMap<String, Object> dataDict = new HashMap<String, Object>();
                    dataDict.putAll(dict);

                    DisplayUnit displayUnit = new DisplayUnit(identifier, "showcase", name, dataDict);
                    displayUnits.add(displayUnit);

                    cursor.moveToNext();
                }
            }
            cursor.close();
        } catch (Exception e) {
            displayUnits = null;
        }
        return displayUnits;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForItemIdentifiersWithSortRule(
            NSRange range,
            String name,
            String category,
            String membership,
            ArrayList<String> identifiers,
            CatalogSortRule rule
    ) {
        ArrayList<DisplayUnit> displayUnits = null;
        try {
            String sql = String.format("" +
                            "SELECT id, attr FROM showcases WHERE id IN ( " +
                            "    SELECT id FROM ( " +
                            "         SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? " +
                            "    ) " +
                            ") AND id IN ( " +
                            "    SELECT id FROM ( " +
                            "         SELECT id FROM showcase_to_membership WHERE showcase = ? AND membership = ? " +
                            "    ) " +
                            ") AND item IN (%s) " +
                            "ORDER BY %s " +
                            "LIMIT ?, ?",
                    getInClauseForIdentifiers(identifiers),
                    getOrderClauseForSortRule(rule, false)
            );

            ArrayList<String> values = new ArrayList<String>();
            values.add(name);
            values.add(category);
            values.add(name);
            values.add(membership);
            values.add(String.format("%d", (int) range.location));
            values.add(String.format("%d", (int) range.length));

            Cursor cursor = mDatabase.rawQuery(sql, values.toArray(new String[0]));
            displayUnits = new ArrayList<DisplayUnit>();
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    String identifier = cursor.getString(0);
                    HashMap<String, Object> dict = getDictionaryWithUTF8String(cursor.getString(1));

                    HashMap<String, Object> dataDict = new HashMap<String, Object>();
                    dataDict.putAll(dict);

                    DisplayUnit displayUnit = new DisplayUnit(identifier, "showcase", name, dataDict);
                    displayUnits.add(displayUnit);

                    cursor.moveToNext();
                }
            }
            cursor.close();
        } catch (Exception e) {
            displayUnits = null;
        }
        return displayUnits;
    }

    public void setDisplayUnitInShowcaseOfName(DisplayUnit displayUnit, String name) {
        try {
            ArrayList<String> values = new ArrayList<String>();
            values.add(displayUnit.getIdentifier());
            values.add(name);
            values.add(BKJsonWriter.stringWithDict(displayUnit.getDataDict()));

            // Always writes to aux.showcases; the main showcases table is never changed here.
            // INSERT OR REPLACE replaces a row that collides on a unique key instead of failing,
            // and the stored attr is this unit's whole data dictionary, not a merge with the old
            // one.
            Cursor cursor = mDatabase.rawQuery("INSERT OR REPLACE INTO aux.showcases (id, showcase, attr) VALUES (?, ?, ?)", values.toArray(new String[0]));
            cursor.moveToLast(); // makes the statement run
            cursor.close();
        } catch (Exception e) {
        }
    }

    /**
     * Returns the unit merged from both schemas, or null if neither has it or the query fails.
     */
    public DisplayUnit getDisplayUnitForIdentifierInShowcaseOfName(String identifier, String name) {
        DisplayUnit displayUnit = null;
        try {
            ArrayList<String> values = new ArrayList<String>();
            values.add(identifier);

            // Eight binds, one identifier/name pair per subquery in textual order.
            values.add(name);
            values.add(identifier);
            values.add(name);
            values.add(identifier);
            values.add(name);
            values.add(identifier);
            values.add(name);
            // An outer join built from two halves: main rows with any matching aux row, then aux
            // rows that have no main row. attr1 comes from the main table and attr2 from aux, and
            // one of them is NULL when the unit exists on only one side.
            Cursor cursor = mDatabase.rawQuery("" +
                            "SELECT id, attr1, attr2 " +
                            "FROM ( " +
                            "    SELECT a.id AS id, attr1, attr2 " +
                            "    FROM ( " +
                            "         SELECT id, attr AS attr1 FROM showcases WHERE id = ? AND showcase = ? " +
                            "    ) a " +
                            "    LEFT JOIN ( " +
                            "         SELECT id, attr AS attr2 FROM aux.showcases WHERE id = ? AND showcase = ? " +
                            "    ) b ON a.id = b.id " +
                            "    UNION ALL " +
                            "    SELECT a.id AS id, attr1, attr2 " +
                            "    FROM ( " +
                            "         SELECT id, attr AS attr2 FROM aux.showcases WHERE id = ? AND showcase = ? " +
                            "    ) a " +
                            "    LEFT JOIN ( " +
                            "         SELECT id, attr AS attr1 FROM showcases WHERE id = ? AND showcase = ? " +
                            "    ) b ON a.id = b.id " +
                            "    WHERE b.id is NULL " +
                            ") ",
                    values.toArray(new String[0])
            );
            if (cursor.getCount() == 0) {
                cursor.close();
                return displayUnit;
            }

            cursor.moveToFirst();
            HashMap<String, Object> dict1 = getDictionaryWithUTF8String(cursor.getString(1));
            HashMap<String, Object> dict2 = getDictionaryWithUTF8String(cursor.getString(2));

            HashMap<String, Object> dataDict = new HashMap<String, Object>();
            // Order matters: aux keys are put last and win. E.g. main {"a":1,"b":2} and aux
            // {"b":3} give {"a":1,"b":3}.
            dataDict.putAll(dict1);
            dataDict.putAll(dict2);

            // Built from the arguments, not the row, so identifier and name are exactly what the
            // caller passed.
            displayUnit = new DisplayUnit(identifier, "showcase", name, dataDict);
            cursor.close();
        } catch (Exception e) {
            displayUnit = null;
        }
        return displayUnit;
    }

    public void removeDisplayUnitForIdentifierInShowcaseOfName(String identifier, String name) {
        try {
            ArrayList<String> values = new ArrayList<String>();
            values.add(identifier);
            values.add(name);

            // Only the aux row goes. A row for the same unit in the main showcases table stays, so
            // hasDisplayUnitForIdentifierInShowcaseOfName may still return true afterwards.
            Cursor cursor = mDatabase.rawQuery("DELETE FROM aux.showcases WHERE id = ? AND showcase = ?", values.toArray(new String[0]));
            cursor.moveToLast(); // makes the statement run
            cursor.close();
        } catch (Exception e) {
        }
    }

    public void removeDisplayUnitsInShowcaseOfName(String name) {
        try {
            ArrayList<String> values = new ArrayList<String>();
            values.add(name);

            Cursor cursor = mDatabase.rawQuery("DELETE FROM aux.showcases WHERE showcase = ?", values.toArray(new String[0]));
            cursor.moveToLast(); // makes the statement run
            cursor.close();
        } catch (Exception e) {
        }
    }

    public void removeDisplayUnitsInShowcaseOfNameForCategory(String name, String category) {
        try {
            ArrayList<String> values = new ArrayList<String>();
            values.add(name);
            values.add(category);

            // The outer DELETE matches by id alone, so an aux.showcases row with such an id is
            // removed whatever its showcase column holds. Category links in
            // aux.showcase_to_category are left in place, and links in the main table are not
            // consulted.
            Cursor cursor = mDatabase.rawQuery(
                    "DELETE FROM aux.showcases WHERE id IN ( " +
                            "    SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? " +
                            ") ",
                    values.toArray(new String[0])
            );
            cursor.moveToLast(); // makes the statement run
            cursor.close();
        } catch (Exception e) {
        }
    }

    public boolean hasDisplayUnitForIdentifierInShowcaseOfName(String identifier, String name) {
        boolean hasDisplayUnit = false;
        try {
            ArrayList<String> values = new ArrayList<String>();
            values.add(identifier);
            values.add(name);
            values.add(identifier);
            values.add(name);

            // UNION ALL keeps a unit present in both schemas twice. Only "> 0" is tested, so the
            // double count does no harm.
            Cursor cursor = mDatabase.rawQuery(
                    "SELECT COUNT(*) " +
                            "FROM ( " +
                            "    SELECT id FROM showcases WHERE id = ? AND showcase = ? " +
                            "    UNION ALL " +
                            "    SELECT id FROM aux.showcases WHERE id = ? AND showcase = ? " +
                            ") ",
                    values.toArray(new String[0])
            );
            if (cursor.getCount() == 0) {
                cursor.close();
                return hasDisplayUnit;
            }

            cursor.moveToFirst();
            hasDisplayUnit = cursor.getInt(0) > 0;
            cursor.close();
        } catch (Exception e) {
            hasDisplayUnit = false;
        }
        return hasDisplayUnit;
    }

    /**
     * Same test as above, but across every showcase name.
     */
    public boolean hasDisplayUnitForIdentifierInShowcases(String identifier) {
        boolean hasDisplayUnit = false;
        try {
            ArrayList<String> values = new ArrayList<String>();
            values.add(identifier);
            values.add(identifier);

            Cursor cursor = mDatabase.rawQuery(
                    "SELECT COUNT(*) " +
                            "FROM ( " +
                            "    SELECT id FROM showcases WHERE id = ? " +
                            "    UNION ALL " +
                            "    SELECT id FROM aux.showcases WHERE id = ? " +
                            ") ",
                    values.toArray(new String[0])
            );
            if (cursor.getCount() == 0) {
                cursor.close();
                return hasDisplayUnit;
            }

            cursor.moveToFirst();
            hasDisplayUnit = cursor.getInt(0) > 0;
            cursor.close();
        } catch (Exception e) {
            hasDisplayUnit = false;
        }
        return hasDisplayUnit;
    }

    public void addCategoriesInShowcasesForDisplayUnit(ArrayList<String> categories, DisplayUnit displayUnit) {
        try {
            // The values clause must yield one three-placeholder row per category, to match the
            // three binds added per category below.
            String sql = String.format(
                    "INSERT INTO aux.showcase_to_category (id, showcase, category) VALUES %s",
                    getValuesClauseForCategories(categories)
            );

            ArrayList<String> values = new ArrayList<String>();
            for (String category : categories) {
                values.add(displayUnit.getIdentifier());
                // The unit's owner fills the showcase column, so links land under the showcase the
                // unit belongs to.
                values.add(displayUnit.getOwner());
                values.add(category);
            }

            // This is a plain INSERT, so whether a repeated link fails or duplicates depends on
            // the aux table's constraints. A failing multi-row INSERT is one statement, so on
            // error none of the rows are added and the error is swallowed.
            Cursor cursor = mDatabase.rawQuery(sql, values.toArray(new String[0]));
            cursor.moveToLast(); // makes the statement run
            cursor.close();
        } catch (Exception e) {
        }
    }

    public void removeCategoriesInShowcasesForDisplayUnit(ArrayList<String> categories, DisplayUnit displayUnit) {
        try {
            // The IN clause must carry one placeholder per category. id and owner are bound first
            // because they come first in the text.
            String sql = String.format(
                    "DELETE FROM aux.showcase_to_category WHERE id = ? AND showcase = ? AND category IN (%s)",
                    getInClauseForCategories(categories)
            );
            ArrayList<String> values = new ArrayList<String>();
            values.add(displayUnit.getIdentifier());
            values.add(displayUnit.getOwner());
            for (String category : categories) {
                values.add(category);
            }

            Cursor cursor = mDatabase.rawQuery(sql, values.toArray(new String[0]));
            cursor.moveToLast(); // makes the statement run
            cursor.close();
        } catch (Exception e) {
        }
    }

    public ArrayList<String> getCategoriesInShowcasesForDisplayUnit(DisplayUnit displayUnit) {
        ArrayList<String> categories = null;
        try {
            ArrayList<String> values = new ArrayList<String>();
            values.add(displayUnit.getIdentifier());
            values.add(displayUnit.getOwner());
            values.add(displayUnit.getIdentifier());
            values.add(displayUnit.getOwner());

            // UNION ALL, not UNION: a category linked in both schemas appears twice in the result.
            Cursor cursor = mDatabase.rawQuery(
                    "SELECT category " +
                            "FROM ( " +
                            "         SELECT category FROM showcase_to_category WHERE id = ? AND showcase = ? " +
                            "         UNION ALL " +
                            "         SELECT category FROM aux.showcase_to_category WHERE id = ? AND showcase = ? " +
                            ") ",
                    values.toArray(new String[0])
            );

            categories = new ArrayList<String>();
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    categories.add(cursor.getString(0));
                    cursor.moveToNext();
                }
            }
            cursor.close();
        } catch (Exception e) {
            categories = null;
        }
        return categories;
    }

    public boolean hasCategoriesInShowcasesForDisplayUnit(ArrayList<String> categories, DisplayUnit displayUnit) {
        boolean hasCategories = false;
        try {
            String categoryClause = getInClauseForCategories(categories);
            // The same IN clause appears in both halves, so the categories are bound twice, each
            // time after that half's id and owner. Returns true if any one of the categories is
            // linked, not only when all are.
            String sql = String.format("" +
                    "SELECT COUNT(*) " +
                    "FROM (" +
                    "         SELECT id FROM showcase_to_category WHERE id = ? AND showcase = ? AND category IN (%s) " +
                    "         UNION ALL " +
                    "         SELECT id FROM aux.showcase_to_category WHERE id = ? AND showcase = ? AND category IN (%s) " +
                    ")",
                    categoryClause,
                    categoryClause
            );

            ArrayList<String> values = new ArrayList<String>();
            values.add(displayUnit.getIdentifier());
            values.add(displayUnit.getOwner());
            for (String category : categories) {
                values.add(category);
            }
            values.add(displayUnit.getIdentifier());
            values.add(displayUnit.getOwner());
            for (String category : categories) {
                values.add(category);
            }

            Cursor cursor = mDatabase.rawQuery(sql, values.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                cursor.close();
                return hasCategories;
            }

            cursor.moveToFirst();
            hasCategories = cursor.getInt(0) > 0;
            cursor.close();
        } catch (Exception e) {
            hasCategories = false;
        }
        return hasCategories;
    }

    // ==============================================================================================
    // Collections

    public int getNumberOfDisplayUnitsInCollectionOfName(String name) {
        // Same fallback as the showcase count: a failed query reports Integer.MAX_VALUE - 1, not
        // zero.
        int numberOfDisplayUnits = Integer.MAX_VALUE - 1;
        try {
            ArrayList<String> values = new ArrayList<String>();
            values.add(name);
            values.add(name);
            values.add(name);
            values.add(name);

            // Counts main rows plus aux rows with no main counterpart, so a unit in both schemas
            // is counted once. E.g. main ids {1,2,3} and aux ids {2,4} give 3 + 1 = 4. This must
            // stay in step with the row query in getDisplayUnitAtIndexInCollectionOfName so every
            // index below the count resolves to a row.
            Cursor cursor = mDatabase.rawQuery(
                    "SELECT COUNT(id) FROM ( " +
                            "    SELECT a.id AS id, attr1, attr2 " +
                            "    FROM ( " +
                            "           SELECT id,  attr AS attr1 FROM collections WHERE collection = ? " +
                            "         ) a " +
                            "    LEFT JOIN ( " +
                            "           SELECT id, attr AS attr2 FROM aux.collections WHERE collection = ? " +
                            "    ) b ON a.id = b.id " +
                            "    UNION ALL " +
                            "    SELECT a.id AS id, attr1, attr2 " +
                            "    FROM ( " +
                            "           SELECT id, attr AS attr2 FROM aux.collections WHERE collection = ? " +
                            "         ) a " +
                            "    LEFT JOIN ( " +
                            "           SELECT id, attr AS attr1 FROM collections WHERE collection = ? " +
                            "    ) b ON a.id = b.id " +
                            "    WHERE b.id is NULL " +
                            ") ",
                    values.toArray(new String[0])
            );
            if (cursor.getCount() == 0) {
                cursor.close();
                return numberOfDisplayUnits;
            }

            cursor.moveToFirst();
            numberOfDisplayUnits = cursor.getInt(0);
            cursor.close();
        } catch (Exception e) {
        }
        return numberOfDisplayUnits;
    }

    /**
     * Returns the unit at a zero-based position in the merged collection, or null when index is
     * past the end or the query fails.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfName(int index, String name) {
        DisplayUnit displayUnit = null;
        try {
            ArrayList<String> values = new ArrayList<String>();
            // Four names for the four subqueries, then the offset for LIMIT.
            values.add(name);
            values.add(name);
            values.add(name);
            values.add(name);
            values.add(String.format("%d", index));

            // Same merge as the count query. With no ORDER BY, index positions follow whatever
            // order SQLite returns for the combined rows.
            Cursor cursor = mDatabase.rawQuery("" +
                            "SELECT id, attr1, attr2 " +
                            "FROM ( " +
                            "    SELECT a.id AS id, attr1, attr2 " +
                            "    FROM ( " +
                            "           SELECT id,  attr AS attr1 FROM collections WHERE collection = ? " +
                            "         ) a " +
                            "    LEFT JOIN ( " +
                            "           SELECT id, attr AS attr2 FROM aux.collections WHERE collection = ? " +
                            "    ) b ON a.id = b.id " +
                            "    UNION ALL " +
                            "    SELECT a.id AS id, attr1, attr2 " +
                            "    FROM ( " +
                            "           SELECT id, attr AS attr2 FROM aux.collections WHERE collection = ? " +
                            "         ) a " +
                            "    LEFT JOIN ( " +
                            "           SELECT id, attr AS attr1 FROM collections WHERE collection = ? " +
                            "    ) b ON a.id = b.id " +
                            "    WHERE b.id is NULL " +
                            ") " +
                            "LIMIT ?, 1",
                    values.toArray(new String[0])
            );
            if (cursor.getCount() == 0) {
                cursor.close();
                return displayUnit;
            }

            cursor.moveToFirst();

            String identifier = cursor.getString(0);
            HashMap<String, Object> dict1 = getDictionaryWithUTF8String(cursor.getString(1));
            HashMap<String, Object> dict2 = getDictionaryWithUTF8String(cursor.getString(2));

            HashMap<String, Object> dataDict = new HashMap<String, Object>();
            // Aux attributes are applied after main ones and override keys present in both.
            dataDict.putAll(dict1);
            dataDict.putAll(dict2);

            displayUnit = new DisplayUnit(identifier, "collection", name, dataDict);
            cursor.close();
        } catch (Exception e) {
            displayUnit = null;
        }
        return displayUnit;
    }

    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameWithSortRule(int index, String name, CatalogSortRule rule) {
        DisplayUnit displayUnit = null;
        try {
            // Each half is sorted inside its own subquery: the main-table half with the clause
            // built for false, and the aux-only half with true. The combined result has no ORDER
            // BY of its own before LIMIT.
            String sql = String.format("" +
                            "SELECT id, attr1, attr2 " +
                            "FROM (" +
                            "    SELECT a.id AS id, attr1, attr2 " +
                            "    FROM (" +
                            "           SELECT id,  attr AS attr1 FROM collections WHERE collection = ? ORDER BY %s " +
                            "         ) a " +
                            "    LEFT JOIN (" +
                            "           SELECT id, attr AS attr2 FROM aux.collections WHERE collection = ? " +
                            "    ) b ON a.id = b.id " +
                            "    UNION ALL " +
                            "    SELECT a.id AS id, attr1, attr2 " +
                            "    FROM ( " +
                            "           SELECT id, attr AS attr2 FROM aux.collections WHERE collection = ? ORDER BY %s " +
                            "         ) a " +
                            "    LEFT JOIN ( " +
                            "           SELECT id, attr AS attr1 FROM collections WHERE collection = ? " +
                            "    ) b ON a.id = b.id " +
                            "    WHERE b.id is NULL " +
                            ") " +
                            "LIMIT ?, 1",
                    getOrderClauseForSortRule(rule, false),
                    getOrderClauseForSortRule(rule, true)
            );

            ArrayList<String> values = new ArrayList<String>();
            values.add(name);
            values.add(name);
            values.add(name);
            values.add(name);
            // The two %s clauses are spliced into the text, leaving four name placeholders and the
            // offset to bind, in that order.
            values.add(String.format("%d", index));

            Cursor cursor = mDatabase.rawQuery(sql, values.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                cursor.close();
                return displayUnit;
            }

            cursor.moveToFirst();

            String identifier = cursor.getString(0);
            HashMap<String, Object> dict1 = getDictionaryWithUTF8String(cursor.getString(1));
            HashMap<String, Object> dict2 = getDictionaryWithUTF8String(cursor.getString(2));

            HashMap<String, Object> dataDict = new HashMap<String, Object>();
            dataDict.putAll(dict1);
            dataDict.putAll(dict2);

            displayUnit = new DisplayUnit(identifier, "collection", name, dataDict);
            cursor.close();
        } catch (Exception e) {
            displayUnit = null;
        }
        return displayUnit;
    }
}
