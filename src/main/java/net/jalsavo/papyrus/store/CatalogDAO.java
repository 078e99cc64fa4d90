package net.jalsavo.papyrus.store;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import net.jalsavo.papyrus.basekit.BKJsonWriter;

/**
 * Catalog access over two SQLite databases. Nothing in this class writes to the main file; every
 * write goes to the attached aux file. Reads that merge the two do so by id, and aux attributes
 * win.
 */
public class CatalogDAO {

    /**
     * Returns null if either the open or the attach fails; the exception is only printed.
     */
    public static CatalogDAO initWithResourcePath(String path, String auxPath, String defaultStore) {

        try {
            // Flag 16 is OPEN_READWRITE (0) combined with NO_LOCALIZED_COLLATORS.
            // CREATE_IF_NECESSARY is absent, so the main file must already exist or opening
            // throws.
            SQLiteDatabase database = SQLiteDatabase.openDatabase(path, null, 16);
            // Every aux.* reference below relies on the schema name aux. ATTACH creates an empty
            // file if auxPath is missing, but the aux tables must exist for the reads and writes
            // below to succeed.
            database.execSQL("ATTACH DATABASE ? AS aux", new Object[] { auxPath });
            return new CatalogDAO(database, defaultStore);
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    protected SQLiteDatabase mDatabase;
    protected String mDefaultStore;

    private CatalogDAO(SQLiteDatabase database, String defaultStore) {
        mDatabase = database;
        mDefaultStore = defaultStore;
    }


    // Subview

    public ArrayList<DisplayUnit> getDisplayUnitsForAllSubViews() {

        // Returns an empty list when there are no subviews, and null if the query or attribute
        // parsing throws.
        try {
            // Ordering by rowid gives the same subview order on every call.
            Cursor cursor = mDatabase.rawQuery("SELECT id, attr FROM subviews ORDER BY rowid", null);
            ArrayList<DisplayUnit> displayUnits = new ArrayList<>();

            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    String displayUnitId = cursor.getString(0);
                    HashMap<String, Object> unitAttrs = getDictionaryWithUTF8String(cursor.getString(1));
                    DisplayUnit displayUnit = new DisplayUnit(displayUnitId, "subview", "catalog", unitAttrs);
                    displayUnits.add(displayUnit);
                    cursor.moveToNext();
                }
            }
            cursor.close();

            return displayUnits;

        }catch (Exception e) {
            return null;
        }

    }

    public String getSubViewForType(String type) {

        // If several subviews share the type, the first row returned wins. Returns null when none
        // match or on error.
        try {
            ArrayList<String> params = new ArrayList<>();
            params.add(type);

            String query = "SELECT id FROM subviews WHERE type = ?";
            Cursor cursor = mDatabase.rawQuery(query, params.toArray(new String[0]));

            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }

            cursor.moveToFirst();
            String subViewId = cursor.getString(0);
            cursor.close();

            return subViewId;

        }catch (Exception e) {
            return null;
        }

    }

    public DisplayUnit getDisplayUnitForSubView(String subViewId) {

        // Reads the main subviews table only; unlike subcatalogs and panes, there is no aux merge
        // here.
        try {
            ArrayList<String> params = new ArrayList<>();
            params.add(subViewId);

            String query = "SELECT id, attr FROM subviews WHERE id = ?";
            Cursor cursor = mDatabase.rawQuery(query, params.toArray(new String[0]));

            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }

            cursor.moveToFirst();
            String unitId = cursor.getString(0);
            HashMap<String, Object> unitAttrs = getDictionaryWithUTF8String(cursor.getString(1));
            DisplayUnit displayUnit = new DisplayUnit(unitId, "subview", "catalog", unitAttrs);
            cursor.close();

            return displayUnit;

        }catch (Exception e) {
            return null;
        }

    }


    // Subcatalog

    public void setDisplayUnitForSubcatalog(DisplayUnit displayUnit, String subcatalog) {

        // Stores the unit's whole data dict as JSON under the subcatalog id, in aux.subcatalogs
        // only. An existing row is replaced only if that table has a unique key on id. Exceptions
        // are swallowed, so the caller cannot tell whether the write happened.
        try {
            ArrayList<String> params = new ArrayList<>();
            params.add(subcatalog);
            params.add(BKJsonWriter.stringWithDict(displayUnit.getDataDict()));

            String query = "INSERT OR REPLACE INTO aux.subcatalogs (id, attr) VALUES (?, ?)";
            Cursor cursor = mDatabase.rawQuery(query, params.toArray(new String[0]));

            // rawQuery only prepares the statement, and SQLite runs it when the cursor is first
            // stepped. This moveToLast is what performs the insert; without it no row is written.
            cursor.moveToLast();
            cursor.close();
        }
        catch (Exception e) {
        }

    }

    public DisplayUnit getDisplayUnitForSubcatalog(String subcatalog) {

        try {
            ArrayList<String> params = new ArrayList<>();
            params.add(subcatalog);
            params.add(subcatalog);
            params.add(subcatalog);
            params.add(subcatalog);

            // This works as a full outer join on id across the main and aux subcatalogs tables.
            // The first half yields the main row with its aux attr, where attr2 is NULL if there
            // is none. The second half adds an aux-only row, where attr1 is NULL. All four
            // placeholders take the same subcatalog id.
            String query = "SELECT id, attr1, attr2 FROM ( SELECT a.id AS id, attr1, attr2 FROM ( SELECT id,  attr AS attr1 FROM subcatalogs WHERE id = ? ) a LEFT JOIN ( SELECT id, attr AS attr2 FROM aux.subcatalogs WHERE id = ? ) b ON a.id = b.id UNION ALL SELECT a.id AS id, attr1, attr2 FROM ( SELECT id, attr AS attr2 FROM aux.subcatalogs WHERE id = ? ) a LEFT JOIN ( SELECT id, attr AS attr1 FROM subcatalogs WHERE id = ? ) b ON a.id = b.id WHERE b.id is NULL ) ";
            Cursor cursor = mDatabase.rawQuery(query, params.toArray(new String[0]));

            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }

            cursor.moveToFirst();

            String subcatalogId = cursor.getString(0);

            // attr2 is NULL for main-only rows and attr1 is NULL for aux-only rows. Both still
            // pass through getDictionaryWithUTF8String.
            HashMap<String, Object> unitAttrs1 = getDictionaryWithUTF8String(cursor.getString(1));
            HashMap<String, Object> unitAttrs2 = getDictionaryWithUTF8String(cursor.getString(2));

            HashMap<String, Object> unitAttrs = new HashMap<String, Object>();
            unitAttrs.putAll(unitAttrs1);
            // Aux attributes go in second, so they win on a shared key. For example, main
            // {"title":"A","color":"red"} and aux {"color":"blue"} give
            // {"title":"A","color":"blue"}.
            unitAttrs.putAll(unitAttrs2);

            DisplayUnit displayUnit = new DisplayUnit(subcatalogId, "subcatalog", "catalog", unitAttrs);
            cursor.close();

            return displayUnit;

        }catch (Exception e) {
            return null;
        }

    }

    public void removeDisplayUnitForSubcatalog(String subcatalog) {

        // Removes only the aux override. A row in the main subcatalogs table survives, so
        // getDisplayUnitForSubcatalog then returns its main attributes alone.
        try {
            ArrayList<String> params = new ArrayList<>();
            params.add(subcatalog);

            String query = "DELETE FROM aux.subcatalogs WHERE id = ?";
            Cursor cursor = mDatabase.rawQuery(query, params.toArray(new String[0]));

            // The DELETE runs only when the cursor is stepped, which moveToLast does here.
            cursor.moveToLast();
            cursor.close();
        }
        catch (Exception e) {
        }

    }

    // Category

    public int getNumberOfCategoriesInSubcatalog(String subcatalog) {

        // On failure this returns Integer.MAX_VALUE - 1 (2147483646) rather than 0 or -1. Callers
        // must check for that value before treating the result as a count.
        try {
            ArrayList<String> params = new ArrayList<>();
            params.add(subcatalog);

            String query = "SELECT COUNT(*) FROM categories WHERE subcatalog = ?";
            Cursor cursor = mDatabase.rawQuery(query, params.toArray(new String[0]));

            // COUNT always yields exactly one row, so this branch is not reached while the query
            // counts. It shares its return value with the catch below.
            if (cursor.getCount() == 0) {
                cursor.close();
                return Integer.MAX_VALUE - 1;
            }

            cursor.moveToFirst();
            int count = cursor.getInt(0);
            cursor.close();

            return count;
        }
        catch (Exception e) {
            return Integer.MAX_VALUE - 1;
        }

    }

    public DisplayUnit getCategoryAtIndexInSubcatalog(int index, String subcatalog) {

        try {
            ArrayList<String> params = new ArrayList<>();
            params.add(subcatalog);
            params.add(String.valueOf(index));

            // index is a zero-based offset, bound as text. An index past the end yields no row and
            // null.
            String query = "SELECT id, attr FROM categories WHERE subcatalog = ? LIMIT ?, 1";
            Cursor cursor = mDatabase.rawQuery(query, params.toArray(new String[0]));

            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }

            cursor.moveToFirst();
            String categoryId = cursor.getString(0);
            HashMap<String, Object> unitAttrs = getDictionaryWithUTF8String(cursor.getString(1));
            DisplayUnit displayUnit = new DisplayUnit(categoryId, "category", subcatalog, unitAttrs);
            cursor.close();

            return displayUnit;

        }catch (Exception e) {
            return null;
        }

    }

    public DisplayUnit getCategoryForIdentifierInSubcatalog(String identifier, String subcatalog) {

        try {
            ArrayList<String> params = new ArrayList<>();
            params.add(subcatalog);
            params.add(identifier);

            String query = "SELECT attr FROM categories WHERE subcatalog = ? AND id = ?";
            Cursor cursor = mDatabase.rawQuery(query, params.toArray(new String[0]));

            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }

            cursor.moveToFirst();

            // The identifier comes from the argument rather than the row, since only attr is
            // selected.
            HashMap<String, Object> unitAttrs = getDictionaryWithUTF8String(cursor.getString(0));
            DisplayUnit displayUnit = new DisplayUnit(identifier, "category", subcatalog, unitAttrs);
            cursor.close();

            return displayUnit;

        }catch (Exception e) {
            return null;
        }

    }

    public String getSubcatalogContainsCategory(DisplayUnit category) {

        // If the category id appears under several subcatalogs, the first row returned wins.
        // Returns null when none is found.
        try {
            ArrayList<String> params = new ArrayList<>();
            params.add(category.getIdentifier());

            String query = "SELECT subcatalog FROM categories WHERE id = ?";
            Cursor cursor = mDatabase.rawQuery(query, params.toArray(new String[0]));

            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }

            cursor.moveToFirst();
            String subcatalog = cursor.getString(0);
            cursor.close();

            return subcatalog;

        } catch (Exception e) {
            return null;
        }

    }


    // Panes

    public int getNumberOfDisplayUnitsInPanesOfName(String panes) {

        // Returns Integer.MAX_VALUE - 1 on failure, the same convention as the category count.
        try {
            ArrayList<String> params = new ArrayList<>();
            params.add(panes);
            params.add(panes);
            params.add(panes);
            params.add(panes);

            // Counts the merged set: each main row for this panes name once, whether or not aux
            // overrides it, plus the aux-only rows. For example, main ids x,y and aux ids y,z give
            // 3.
            String query = "SELECT COUNT(id) FROM ( SELECT a.id AS id, attr1, attr2 FROM ( SELECT id,  attr AS attr1 FROM panes WHERE panes = ? ) a LEFT JOIN ( SELECT id, attr AS attr2 FROM aux.panes WHERE panes = ? ) b ON a.id = b.id UNION ALL SELECT a.id AS id, attr1, attr2 FROM ( SELECT id, attr AS attr2 FROM aux.panes WHERE panes = ? ) a LEFT JOIN ( SELECT id, attr AS attr1 FROM panes WHERE panes = ? ) b ON a.id = b.id WHERE b.id is NULL )";
            Cursor cursor = mDatabase.rawQuery(query, params.toArray(new String[0]));

            if (cursor.getCount() == 0) {
                cursor.close();
                return Integer.MAX_VALUE - 1;
            }

            cursor.moveToFirst();
            int count = cursor.getInt(0);
            cursor.close();

            return count;
        }
        catch (Exception e) {
            return Integer.MAX_VALUE - 1;
        }

    }

    public DisplayUnit getDisplayUnitAtIndexInPanesOfName(int index, String panes) {

        try {
            ArrayList<String> params = new ArrayList<>();
            params.add(panes);
            params.add(panes);
            params.add(panes);
            params.add(panes);
            // This comes last because the LIMIT placeholder follows the four panes placeholders.
            // The offset is zero-based, and an offset past the end yields no row and null.
            params.add(String.format("%d", index));

            String query = "SELECT id, attr1, attr2 FROM ( SELECT a.id AS id, attr1, attr2 FROM ( SELECT id,  attr AS attr1 FROM panes WHERE panes = ? ) a LEFT JOIN ( SELECT id, attr AS attr2 FROM aux.panes WHERE panes = ? ) b ON a.id = b.id UNION ALL SELECT a.id AS id, attr1, attr2 FROM ( SELECT id, attr AS attr2 FROM aux.panes WHERE panes = ? ) a LEFT JOIN ( SELECT id, attr AS attr1 FROM panes WHERE panes = ? ) b ON a.id = b.id WHERE b.id is NULL ) LIMIT ?, 1";
            Cursor cursor = mDatabase.rawQuery(query, params.toArray(new String[0]));

            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }

            cursor.moveToFirst();

            String unitId = cursor.getString(0);

            HashMap<String, Object> unitAttrs1 = getDictionaryWithUTF8String(cursor.getString(1));
            HashMap<String, Object> unitAttrs2 = getDictionaryWithUTF8String(cursor.getString(2));

            HashMap<String, Object> unitAttrs = new HashMap<String, Object>();
            unitAttrs.putAll(unitAttrs1);
            unitAttrs.putAll(unitAttrs2);

            DisplayUnit displayUnit = new DisplayUnit(unitId, "panes", panes, unitAttrs);
            cursor.close();

            return displayUnit;

        }catch (Exception e) {
            return null;
        }

    }

    public ArrayList<DisplayUnit> getDisplayUnitsInPanesOfName(String panes) {

        try {

            ArrayList<String> params = new ArrayList<>();
            params.add(panes);
            params.add(panes);
            params.add(panes);
            params.add(panes);

            String query = "SELECT id, attr1, attr2 FROM ( SELECT a.id AS id, attr1, attr2 FROM ( SELECT id,  attr AS attr1 FROM panes WHERE panes = ? ) a LEFT JOIN ( SELECT id, attr AS attr2 FROM aux.panes WHERE panes = ? ) b ON a.id = b.id UNION ALL SELECT a.id AS id, attr1, attr2 FROM ( SELECT id, attr AS attr2 FROM aux.panes WHERE panes = ? ) a LEFT JOIN ( SELECT id, attr AS attr1 FROM panes WHERE panes = ? ) b ON a.id = b.id WHERE b.id is NULL ) ";
            Cursor cursor = mDatabase.rawQuery(query, params.toArray(new String[0]));

            ArrayList<DisplayUnit> displayUnits = new ArrayList<>();

            // An unmatched panes name gives an empty list; null means the query or parsing threw.
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    String unitId = cursor.getString(0);

                    HashMap<String, Object> unitAttrs1 = getDictionaryWithUTF8String(cursor.getString(1));
                    HashMap<String, Object> unitAttrs2 = getDictionaryWithUTF8String(cursor.getString(2));

                    HashMap<String, Object> unitAttrs = new HashMap<String, Object>();
                    unitAttrs.putAll(unitAttrs1);
                    unitAttrs.putAll(unitAttrs2);

                    DisplayUnit displayUnit = new DisplayUnit(unitId, "panes", panes, unitAttrs);
                    displayUnits.add(displayUnit);
                    cursor.moveToNext();
                }
            }
            cursor.close();

            return displayUnits;

        }catch (Exception e) {
            return null;
        }

    }


    // Panes to Categories

    public int getNumberOfDisplayUnitsInPanesOfNameForCategory(String panes, String category) {

        // Returns Integer.MAX_VALUE - 1 on failure; otherwise it is the size of the merged,
        // category-filtered set.
        try {
            ArrayList<String> params = new ArrayList<>();
            params.add(panes);
            params.add(category);

            params.add(panes);
            params.add(category);

            params.add(panes);
            params.add(category);

            params.add(panes);
            params.add(category);

            params.add(panes);
            params.add(category);

            params.add(panes);
            params.add(category);

            params.add(panes);
            params.add(category);

            params.add(panes);
            params.add(category);

            // There are 16 placeholders, in eight (panes, category) pairs. Membership is the union
            // of panes_to_category from both databases. Panes rows are then matched by id alone,
            // and the same main/aux merge is applied. Because IN does not repeat rows, an id
            // linked in both link tables still counts once.
            String query = "SELECT COUNT(id) FROM ( SELECT a.id AS id, attr1, attr2 FROM ( SELECT id,  attr AS attr1 FROM panes WHERE id IN ( SELECT id FROM ( SELECT id FROM panes_to_category WHERE panes = ? AND category = ? UNION ALL SELECT id FROM aux.panes_to_category WHERE panes = ? AND category = ? ) ) ORDER BY rowid ) a LEFT JOIN ( SELECT id, attr AS attr2 FROM aux.panes WHERE id IN ( SELECT id FROM ( SELECT id FROM panes_to_category WHERE panes = ? AND category = ? UNION ALL SELECT id FROM aux.panes_to_category WHERE panes = ? AND category = ? ) ) ORDER BY rowid ) b ON a.id = b.id UNION ALL SELECT a.id AS id, attr1, attr2 FROM ( SELECT id, attr AS attr2 FROM aux.panes WHERE id IN ( SELECT id FROM ( SELECT id FROM panes_to_category WHERE panes = ? AND category = ? UNION ALL SELECT id FROM aux.panes_to_category WHERE panes = ? AND category = ? ) ) ORDER BY rowid ) a LEFT JOIN ( SELECT id, attr AS attr1 FROM panes WHERE id IN ( SELECT id FROM ( SELECT id FROM panes_to_category WHERE panes = ? AND category = ? UNION ALL SELECT id FROM aux.panes_to_category WHERE panes = ? AND category = ? ) ) ORDER BY rowid ) b ON a.id = b.id WHERE b.id is NULL )";
            Cursor cursor = mDatabase.rawQuery(query, params.toArray(new String[0]));

            if (cursor.getCount() == 0) {
                cursor.close();
                return Integer.MAX_VALUE - 1;
            }

            cursor.moveToFirst();
            int count = cursor.getInt(0);
            cursor.close();

            return count;
        }
        catch (Exception e) {
            return Integer.MAX_VALUE - 1;
        }

    }

    public DisplayUnit getDisplayUnitAtIndexInPanesOfNameForCategory(int index, String panes, String category) {

        try {
            // Placeholder order must follow the query: eight (panes, category) pairs, then the
            // offset.
            ArrayList<String> params = new ArrayList<>();
            params.add(panes);
            params.add(category);

            params.add(panes);
            params.add(category);

            params.add(panes);
            params.add(category);

            params.add(panes);
            params.add(category);

            params.add(panes);
            params.add(category);

            params.add(panes);
            params.add(category);

            params.add(panes);
            params.add(category);

            params.add(panes);
            params.add(category);

            // The offset must stay after all eight (panes, category) pairs to match the LIMIT
            // placeholder at the end of the query.
            params.add(String.format("%d", index));

            String query = "SELECT id, attr1, attr2 FROM ( SELECT a.id AS id, attr1, attr2 FROM ( SELECT id,  attr AS attr1 FROM panes WHERE id IN ( SELECT id FROM ( SELECT id FROM panes_to_category WHERE panes = ? AND category = ? UNION ALL SELECT id FROM aux.panes_to_category WHERE panes = ? AND category = ? ) ) ORDER BY rowid ) a LEFT JOIN ( SELECT id, attr AS attr2 FROM aux.panes WHERE id IN ( SELECT id FROM ( SELECT id FROM panes_to_category WHERE panes = ? AND category = ? UNION ALL SELECT id FROM aux.panes_to_category WHERE panes = ? AND category = ? ) ) ORDER BY rowid ) b ON a.id = b.id UNION ALL SELECT a.id AS id, attr1, attr2 FROM ( SELECT id, attr AS attr2 FROM aux.panes WHERE id IN ( SELECT id FROM ( SELECT id FROM panes_to_category WHERE panes = ? AND category = ? UNION ALL SELECT id FROM aux.panes_to_category WHERE panes = ? AND category = ? ) ) ORDER BY rowid ) a LEFT JOIN ( SELECT id, attr AS attr1 FROM panes WHERE id IN ( SELECT id FROM ( SELECT id FROM panes_to_category WHERE panes = ? AND category = ? UNION ALL SELECT id FROM aux.panes_to_category WHERE panes = ? AND category = ? ) ) ORDER BY rowid ) b ON a.id = b.id WHERE b.id is NULL )LIMIT ?, 1";
            Cursor cursor = mDatabase.rawQuery(query, params.toArray(new String[0]));

            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }

            cursor.moveToFirst();

            String unitId = cursor.getString(0);

            HashMap<String, Object> unitAttrs1 = getDictionaryWithUTF8String(cursor.getString(1));
            HashMap<String, Object> unitAttrs2 = getDictionaryWithUTF8String(cursor.getString(2));

            HashMap<String, Object> unitAttrs = new HashMap<String, Object>();
            unitAttrs.putAll(unitAttrs1);
            unitAttrs.putAll(unitAttrs2);

            DisplayUnit displayUnit = new DisplayUnit(unitId, "panes", panes, unitAttrs);
            cursor.close();

            return displayUnit;

        }catch (Exception e) {
            return null;
        }

    }

    public ArrayList<DisplayUnit> getDisplayUnitsInPanesOfNameForCategory(String panes, String category) {

        try {

            // The same eight (panes, category) pairs as the count query, in the same order, with
            // no offset.
            ArrayList<String> params = new ArrayList<>();
            params.add(panes);
            params.add(category);

            params.add(panes);
            params.add(category);

            params.add(panes);
            params.add(category);

            params.add(panes);
            params.add(category);

            params.add(panes);
            params.add(category);

            params.add(panes);
            params.add(category);

            params.add(panes);
            params.add(category);

            params.add(panes);
            params.add(category);

            String query = "SELECT id, attr1, attr2 FROM ( SELECT a.id AS id, attr1, attr2 FROM ( SELECT id,  attr AS attr1 FROM panes WHERE id IN ( SELECT id FROM ( SELECT id FROM panes_to_category WHERE panes = ? AND category = ? UNION ALL SELECT id FROM aux.panes_to_category WHERE panes = ? AND category = ? ) ) ORDER BY rowid ) a LEFT JOIN ( SELECT id, attr AS attr2 FROM aux.panes WHERE id IN ( SELECT id FROM ( SELECT id FROM panes_to_category WHERE panes = ? AND category = ? UNION ALL SELECT id FROM aux.panes_to_category WHERE panes = ? AND category = ? ) ) ORDER BY rowid ) b ON a.id = b.id UNION ALL SELECT a.id AS id, attr1, attr2 FROM ( SELECT id, attr AS attr2 FROM aux.panes WHERE id IN ( SELECT id FROM ( SELECT id FROM panes_to_category WHERE panes = ? AND category = ? UNION ALL SELECT id FROM aux.panes_to_category WHERE panes = ? AND category = ? ) ) ORDER BY rowid ) a LEFT JOIN ( SELECT id, attr AS attr1 FROM panes WHERE id IN ( SELECT id FROM ( SELECT id FROM panes_to_category WHERE panes = ? AND category = ? UNION ALL SELECT id FROM aux.panes_to_category WHERE panes = ? AND category = ? ) ) ORDER BY rowid ) b ON a.id = b.id WHERE b.id is NULL )";
            Cursor cursor = mDatabase.rawQuery(query, params.toArray(new String[0]));

            ArrayList<DisplayUnit> displayUnits = new ArrayList<>();

            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    String unitId = cursor.getString(0);

                    HashMap<String, Object> unitAttrs1 = getDictionaryWithUTF8String(cursor.getString(1));
                    HashMap<String, Object> unitAttrs2 = getDictionaryWithUTF8String(cursor.getString(2));

                    HashMap<String, Object> unitAttrs = new HashMap<String, Object>();
                    unitAttrs.putAll(unitAttrs1);
                    unitAttrs.putAll(unitAttrs2);

                    DisplayUnit displayUnit = new DisplayUnit(unitId, "panes", panes, unitAttrs);
                    displayUnits.add(displayUnit);

                    cursor.moveToNext();
                }
            }
            cursor.close();

            return displayUnits;

        }catch (Exception e) {
            return null;
        }

    }


    // Aux Panes.

    public void setDisplayUnitInPanesOfName(DisplayUnit displayUnit, String panes) {

        // Writes to aux.panes, keyed by the unit's identifier and the panes name, and leaves the
        // main panes table untouched. Later reads layer these attributes over any main row with
        // the same id.
        try {
            ArrayList<String> params = new ArrayList<>();
            params.add(displayUnit.getIdentifier());
            params.add(panes);
            params.add(BKJsonWriter.stringWithDict(displayUnit.getDataDict()));

            String query = "INSERT OR REPLACE INTO aux.panes (id, panes, attr) VALUES (?, ?, ?)";
            Cursor cursor = mDatabase.rawQuery(query, params.toArray(new String[0]));

            // The insert runs only when the cursor is stepped, so this call is what writes the
            // row.
            cursor.moveToLast();
            cursor.close();
        }
        catch (Exception e) {
        }

    }
}
