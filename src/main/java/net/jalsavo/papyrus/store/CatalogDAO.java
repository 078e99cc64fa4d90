package net.jalsavo.papyrus.store;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import net.jalsavo.papyrus.basekit.BKJsonWriter;
import net.jalsavo.papyrus.basekit.NSRange;
import java.util.List;
import net.jalsavo.papyrus.basekit.NSArray;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.BKJsonParser;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.BaseKit;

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
            SQLiteDatabase database = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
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

    /**
     * Must be open, with a second database attached under the schema name aux, before any method
     * runs. Every query names aux tables directly.
     */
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

/**
 * Reads merge each table with its counterpart in the attached database named aux, with aux
 * attributes winning per key. Writes touch only the aux tables. Every failure is swallowed:
 * lookups return null, has-checks return false, and counts return Integer.MAX_VALUE - 1.
 */


    /*
   * DisplayUnit Operations
   *
   * getDisplayUnitForIdentifierInPanesOfName()
   * getDisplayUnitAtIndexInBannerOfName()
   * getDisplayUnitAtIndexInBannerOfNameForCategory()
   * removeDisplayUnitForIdentifierInPanesOfName()
   * removeDisplayUnitsInPanesOfNameForCategory()
   * removeDisplayUnitsInPanesOfName()
   * hasDisplayUnitForIdentifierInPanesOfName()
   * hasDisplayUnitForIdentifierInPanes()
   * getDisplayUnitsInBannerOfName()
   * getDisplayUnitsInBannerOfNameForCategory()
   * getNumberOfDisplayUnitsInBannerOfName()
   * getNumberOfDisplayUnitsInBannerOfNameForCategory()
   */
    public DisplayUnit getDisplayUnitForIdentifierInPanesOfName(String identifier, String paneName) {
        // Lookup by identifier within one pane, merging main and aux attributes. Returns null when
        // neither table has the row or when anything throws.
        try {
            DisplayUnit displayUnit = null;

            // Four identifier/pane pairs, one for each subquery in the SQL, in the order the
            // placeholders appear.
            ArrayList<String> FIELDS = new ArrayList<String>();
            FIELDS.add(identifier);
            FIELDS.add(paneName);
            FIELDS.add(identifier);
            FIELDS.add(paneName);
            FIELDS.add(identifier);
            FIELDS.add(paneName);
            FIELDS.add(identifier);
            FIELDS.add(paneName);

            // The first half returns every main panes row with its aux.panes attributes if any;
            // the second half adds aux-only rows (b.id IS NULL). An id in both tables therefore
            // appears once, not twice.
            String SQL = "SELECT id, attr1, attr2 " +
                    "FROM ( " +
                    "SELECT a.id AS id, attr1, attr2 FROM ( SELECT id, attr AS attr1 FROM panes WHERE id = ? AND panes = ? ) a "
                    + "LEFT JOIN ( SELECT id, attr AS attr2 FROM aux.panes WHERE id = ? AND panes = ? ) b ON a.id = b.id "
                    + "UNION ALL "
                    + "SELECT a.id AS id, attr1, attr2 FROM ( SELECT id, attr AS attr2 FROM aux.panes WHERE id = ? AND panes = ? ) a "
                    + "LEFT JOIN ( SELECT id, attr AS attr1 FROM panes WHERE id = ? AND panes = ? ) b ON a.id = b.id WHERE b.id is NULL "
                    + ") ";

            Cursor cursor = mDatabase.rawQuery(SQL, FIELDS.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }

            String attribute1JSON, attribute2JSON;
            cursor.moveToFirst();

            attribute1JSON = cursor.getString(1);
            HashMap<String, Object> attribute1s = this.getDictionaryWithUTF8String(attribute1JSON);

            attribute2JSON = cursor.getString(2);
            HashMap<String, Object> attribute2s = this.getDictionaryWithUTF8String(attribute2JSON);

            HashMap<String, Object> attributes = new HashMap<String, Object>();
            attributes.putAll(attribute1s);
            // aux attributes are applied last, so a key present in both tables takes the aux
            // value. Example: main {"title":"A","size":1} plus aux {"title":"B"} gives
            // {"title":"B","size":1}.
            attributes.putAll(attribute2s);

            // The identifier passed in is used rather than the id column, which the WHERE clause
            // already forces to match.
            displayUnit = new DisplayUnit(identifier, "panes", paneName, attributes);

            cursor.close();

            return displayUnit;
        } catch (Exception exception) {
        }

        return null;
    }

    public void removeDisplayUnitForIdentifierInPanesOfName(String identifier, String paneName) {
        try {
            ArrayList<String> FIELDS = new ArrayList<String>();
            FIELDS.add(identifier);
            FIELDS.add(paneName);

            // Only the aux table is cleared. A row for the same id and pane in the main panes
            // table stays, so the has and get methods can still find the unit afterwards.
            String SQL = "DELETE FROM aux.panes WHERE id = ? AND panes = ?";

            Cursor cursor = mDatabase.rawQuery(SQL, FIELDS.toArray(new String[0]));

            // rawQuery only compiles the statement; it runs when the cursor is first stepped.
            // Moving the cursor here is what makes the DELETE happen, so removing this line leaves
            // the row in place.
            cursor.moveToLast();
            cursor.close();
        } catch (Exception e) {
        }
    }

    public void removeDisplayUnitsInPanesOfNameForCategory(String paneName, String categoryName) {
        try {
            ArrayList<String> FIELDS = new ArrayList<String>();
            FIELDS.add(paneName);
            FIELDS.add(categoryName);

            // Deletes the aux.panes rows whose ids are linked to this pane and category in
            // aux.panes_to_category. The link rows themselves are left in place.
            String SQL = "DELETE FROM aux.panes WHERE id IN ( SELECT id FROM aux.panes_to_category WHERE panes = ? AND category = ? ) ";

            Cursor cursor = mDatabase.rawQuery(SQL, FIELDS.toArray(new String[0]));

            cursor.moveToLast();
            cursor.close();
        } catch (Exception e) {
        }
    }

    public void removeDisplayUnitsInPanesOfName(String paneName) {
        try {
            ArrayList<String> FIELDS = new ArrayList<String>();
            FIELDS.add(paneName);

            String SQL = "DELETE FROM aux.panes WHERE panes = ?";

            Cursor cursor = mDatabase.rawQuery(SQL, FIELDS.toArray(new String[0]));

            cursor.moveToLast();
            cursor.close();
        } catch (Exception e) {
        }
    }

    public boolean hasDisplayUnitForIdentifierInPanesOfName(String identifier, String paneName) {
        try {
            ArrayList<String> FIELDS = new ArrayList<String>();
            FIELDS.add(identifier);
            FIELDS.add(paneName);
            FIELDS.add(identifier);
            FIELDS.add(paneName);

            // UNION ALL counts a unit found in both tables twice. Only count > 0 is used, so that
            // does not matter here.
            String SQL = "SELECT COUNT(*) FROM ( "
                    + "SELECT id FROM panes WHERE id = ? AND panes = ? "
                    + "UNION ALL "
                    + "SELECT id FROM aux.panes WHERE id = ? AND panes = ? ) ";

            Cursor cursor = mDatabase.rawQuery(SQL, FIELDS.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                cursor.close();
                return false;
            }

            cursor.moveToFirst();

            int count = cursor.getInt(0);
            cursor.close();

            return (count > 0);

        } catch (Exception e) {
        }

        return false;
    }

    /**
     * Same check as above but across every pane, matching on identifier alone.
     */
    public boolean hasDisplayUnitForIdentifierInPanes(String identifier) {
        try {
            ArrayList<String> FIELDS = new ArrayList<String>();
            FIELDS.add(identifier);
            FIELDS.add(identifier);

            String SQL = "SELECT COUNT(*) FROM ( "
                    + "SELECT id FROM panes WHERE id = ? "
                    + "UNION ALL "
                    + "SELECT id FROM aux.panes WHERE id = ? ) ";

            Cursor cursor = mDatabase.rawQuery(SQL, FIELDS.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                cursor.close();
                return false;
            }

            cursor.moveToFirst();

            int count = cursor.getInt(0);
            cursor.close();

            return (count > 0);

        } catch (Exception e) {
        }

        return false;
    }

    public void addCategoriesInPanesForDisplayUnit(ArrayList<String> categories, DisplayUnit displayUnit) {
        try {
            String VALUE_CLAUSE = this.getValuesClauseForCategories(categories);

            String SQL = String.format("INSERT INTO aux.panes_to_category (id, panes, category) VALUES %s", VALUE_CLAUSE);

            ArrayList<String> FIELDS = new ArrayList<String>();

            // One (id, owner, category) triple is bound per category, in that order. The VALUES
            // clause must therefore hold one three-placeholder group per category, with columns in
            // the order id, panes, category.
            for (String category : categories) {
                FIELDS.add(displayUnit.getIdentifier());
                // The owner is stored in the panes column, so link rows are keyed by the unit's
                // owner, not by a fixed pane name.
                FIELDS.add(displayUnit.getOwner());
                FIELDS.add(category);
            }

            Cursor cursor = mDatabase.rawQuery(SQL, FIELDS.toArray(new String[0]));

            cursor.moveToLast();
            cursor.close();
        } catch (Exception e) {
        }
    }

    public void removeCategoriesInPanesForDisplayUnit(ArrayList<String> categories, DisplayUnit displayUnit) {
        try {
            // The same category list feeds both the placeholder list and the bound values below.
            // Both must come from the same list or the argument count will not match.
            String IN_CONTROL = this.getInClauseForCategories(categories);

            String SQL = String.format("DELETE FROM aux.panes_to_category WHERE id = ? AND panes = ? AND category IN (%s)", IN_CONTROL);

            ArrayList<String> FIELDS = new ArrayList<String>();

            // Identifier and owner come first because their placeholders come before the IN list
            // in the SQL.
            FIELDS.add(displayUnit.getIdentifier());
            FIELDS.add(displayUnit.getOwner());

            for (String category : categories) {
                FIELDS.add(category);
            }

            Cursor cursor = mDatabase.rawQuery(SQL, FIELDS.toArray(new String[0]));

            cursor.moveToLast();
            cursor.close();
        } catch (Exception e) {
        }
    }

    public ArrayList<String> getCategoriesInPanesForDisplayUnit(DisplayUnit displayUnit) {
        try {
            ArrayList<String> FIELDS = new ArrayList<String>();
            FIELDS.add(displayUnit.getIdentifier());
            FIELDS.add(displayUnit.getOwner());
            FIELDS.add(displayUnit.getIdentifier());
            FIELDS.add(displayUnit.getOwner());

            // UNION ALL keeps duplicates, so a category linked in both databases appears twice in
            // the result.
            String SQL = "SELECT category FROM ( "
                    + "SELECT category FROM panes_to_category WHERE id = ? AND panes = ? "
                    + "UNION ALL "
                    + "SELECT category FROM aux.panes_to_category WHERE id = ? AND panes = ? ) ";

            Cursor cursor = mDatabase.rawQuery(SQL, FIELDS.toArray(new String[0]));

            ArrayList<String> categories = new ArrayList<String>();

            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    String category = cursor.getString(0);
                    categories.add(category);
                    cursor.moveToNext();
                }
            }

            cursor.close();

            return categories;
        } catch (Exception e) {
        }

        // null here means a failure, while an empty list means no categories were found.
        return null;
    }

    public boolean hasCategoriesInPanesForDisplayUnit(ArrayList<String> categories, DisplayUnit displayUnit) {
        try {
            String IN_CONTROL = this.getInClauseForCategories(categories);

            // The IN list appears twice, once per table. The arguments are therefore bound twice
            // in the same id, owner, categories order.
            String SQL = String.format("SELECT COUNT(*) FROM ( "
                    + "SELECT id FROM panes_to_category WHERE id = ? AND panes = ? AND category IN (%s) "
                    + "UNION ALL "
                    + "SELECT id FROM aux.panes_to_category WHERE id = ? AND panes = ? AND category IN (%s) ) ", IN_CONTROL, IN_CONTROL);

            ArrayList<String> FIELDS = new ArrayList<String>();

            FIELDS.add(displayUnit.getIdentifier());
            FIELDS.add(displayUnit.getOwner());

            for (String category : categories) {
                FIELDS.add(category);
            }

            FIELDS.add(displayUnit.getIdentifier());
            FIELDS.add(displayUnit.getOwner());

            for (String category : categories) {
                FIELDS.add(category);
            }

            Cursor cursor = mDatabase.rawQuery(SQL, FIELDS.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                cursor.close();
                return false;
            }

            cursor.moveToFirst();

            int count = cursor.getInt(0);
            cursor.close();

            return (count > 0);
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * Counts merged banner rows, so an id present in both banners and aux.banners is counted once.
     */
    public int getNumberOfDisplayUnitsInBannerOfName(String bannerName) {
        try {
            ArrayList<String> FIELDS = new ArrayList<String>();
            FIELDS.add(bannerName);
            FIELDS.add(bannerName);
            FIELDS.add(bannerName);
            FIELDS.add(bannerName);

            String SQL = "SELECT COUNT(id) FROM ( "
                    + "SELECT a.id AS id, attr1, attr2 FROM ( SELECT id,  attr AS attr1 FROM banners WHERE banner = ? ) a "
                    + "LEFT JOIN ( SELECT id, attr AS attr2 FROM aux.banners WHERE banner = ? ) b ON a.id = b.id "
                    + "UNION ALL "
                    + "SELECT a.id AS id, attr1, attr2 FROM ( SELECT id, attr AS attr2 FROM aux.banners WHERE banner = ? ) a "
                    + "LEFT JOIN ( SELECT id, attr AS attr1 FROM banners WHERE banner = ? ) b ON a.id = b.id WHERE b.id is NULL )";

            Cursor cursor = mDatabase.rawQuery(SQL, FIELDS.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                cursor.close();
                // COUNT always yields exactly one row, so this branch only guards the cursor.
                // Together with the catch below, callers get Integer.MAX_VALUE - 1 rather than 0
                // when the count could not be read, and must not treat it as a real size.
                return Integer.MAX_VALUE - 1;
            }

            cursor.moveToFirst();

            int count = cursor.getInt(0);
            cursor.close();

            return count;
        } catch (Exception e) {
        }

        return Integer.MAX_VALUE - 1;
    }

    public DisplayUnit getDisplayUnitAtIndexInBannerOfName(int index, String bannerName) {
        try {
            ArrayList<String> FIELDS = new ArrayList<String>();
            FIELDS.add(bannerName);
            FIELDS.add(bannerName);
            FIELDS.add(bannerName);
            FIELDS.add(bannerName);
            // Becomes the offset in LIMIT ?, 1, so it is zero-based. Index 0 gives the first
            // merged row and index 3 skips three. An index at or past the count yields no row, and
            // the method returns null.
            FIELDS.add(String.format("%d", index));

            // The outer query has no ORDER BY, so the index refers to the order SQLite returns the
            // merged rows. getNumberOfDisplayUnitsInBannerOfName counts over the same subquery,
            // which makes 0 to count - 1 the valid index range.
            String SQL = "SELECT id, attr1, attr2 FROM ( "
                    + "SELECT a.id AS id, attr1, attr2 FROM ( SELECT id,  attr AS attr1 FROM banners WHERE banner = ? ) a "
                    + "LEFT JOIN ( SELECT id, attr AS attr2 FROM aux.banners WHERE banner = ? ) b ON a.id = b.id "
                    + "UNION ALL "
                    + "SELECT a.id AS id, attr1, attr2 FROM ( SELECT id, attr AS attr2 FROM aux.banners WHERE banner = ? ) a "
                    + "LEFT JOIN ( SELECT id, attr AS attr1 FROM banners WHERE banner = ? ) b ON a.id = b.id WHERE b.id is NULL ) "
                    + "LIMIT ?, 1";

            Cursor cursor = mDatabase.rawQuery(SQL, FIELDS.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }

            String attribute1JSON, attribute2JSON;
            cursor.moveToFirst();

            String identifier = cursor.getString(0);

            attribute1JSON = cursor.getString(1);
            HashMap<String, Object> attribute1s = this.getDictionaryWithUTF8String(attribute1JSON);

            attribute2JSON = cursor.getString(2);
            HashMap<String, Object> attribute2s = this.getDictionaryWithUTF8String(attribute2JSON);

            HashMap<String, Object> attributes = new HashMap<String, Object>();
            attributes.putAll(attribute1s);
            attributes.putAll(attribute2s);

            DisplayUnit displayUnit = new DisplayUnit(identifier, "banner", bannerName, attributes);

            cursor.close();

            return displayUnit;
        } catch (Exception e) {
        }

        return null;
    }

    /**
     * Returns every merged row for the banner, possibly as an empty list. It returns null only if
     * something throws.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsInBannerOfName(String bannerName) {
        try {
            ArrayList<String> FIELDS = new ArrayList<String>();
            FIELDS.add(bannerName);
            FIELDS.add(bannerName);
            FIELDS.add(bannerName);
            FIELDS.add(bannerName);

            String SQL = "SELECT id, attr1, attr2 FROM ( "
                    + "SELECT a.id AS id, attr1, attr2 FROM ( SELECT id,  attr AS attr1 FROM banners WHERE banner = ? ) a "
                    + "LEFT JOIN ( SELECT id, attr AS attr2 FROM aux.banners WHERE banner = ? ) b ON a.id = b.id "
                    + "UNION ALL "
                    + "SELECT a.id AS id, attr1, attr2 FROM ( SELECT id, attr AS attr2 FROM aux.banners WHERE banner = ? ) a "
                    + "LEFT JOIN ( SELECT id, attr AS attr1 FROM banners WHERE banner = ? ) b ON a.id = b.id WHERE b.id is NULL ) ";

            Cursor cursor = mDatabase.rawQuery(SQL, FIELDS.toArray(new String[0]));

            String attribute1JSON, attribute2JSON;
            ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();

            // An empty result skips the loop, and the caller gets an empty list, not null.
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    String identifier = cursor.getString(0);

                    attribute1JSON = cursor.getString(1);
                    HashMap<String, Object> attribute1s = this.getDictionaryWithUTF8String(attribute1JSON);

                    attribute2JSON = cursor.getString(2);
                    HashMap<String, Object> attribute2s = this.getDictionaryWithUTF8String(attribute2JSON);

                    HashMap<String, Object> attributes = new HashMap<String, Object>();
                    attributes.putAll(attribute1s);
                    attributes.putAll(attribute2s);

                    DisplayUnit displayUnit = new DisplayUnit(identifier, "banner", bannerName, attributes);
                    displayUnits.add(displayUnit);

                    cursor.moveToNext();
                }
            }

            cursor.close();

            return displayUnits;
        } catch (Exception e) {
        }

        return null;
    }

    public int getNumberOfDisplayUnitsInBannerOfNameForCategory(String bannerName, String categoryName) {
        try {
            ArrayList<String> FIELDS = new ArrayList<String>();

            // Sixteen arguments, one banner/category pair for each of the eight placeholder pairs
            // in the SQL, in textual order. Adding or removing a subquery means changing this list
            // to match.
            FIELDS.add(bannerName);
            FIELDS.add(categoryName);
            FIELDS.add(bannerName);
            FIELDS.add(categoryName);
            FIELDS.add(bannerName);
            FIELDS.add(categoryName);
            FIELDS.add(bannerName);
            FIELDS.add(categoryName);
            FIELDS.add(bannerName);
            FIELDS.add(categoryName);
            FIELDS.add(bannerName);
            FIELDS.add(categoryName);
            FIELDS.add(bannerName);
            FIELDS.add(categoryName);
            FIELDS.add(bannerName);
            FIELDS.add(categoryName);

            // The id filter is the union of both category tables. A category link stored in either
            // database selects the unit from banners and aux.banners alike.
            String SQL = "SELECT COUNT(id) FROM ( "
                    + "SELECT a.id AS id, attr1, attr2 FROM ( "
                    + "SELECT id, attr AS attr1 FROM banners WHERE id IN ( "
                    + "SELECT id FROM ( "
                    + "SELECT id FROM banner_to_category WHERE banner = ? AND category = ? "
                    + "UNION ALL "
                    + "SELECT id FROM aux.banner_to_category WHERE banner = ? AND category = ? ) "
                    + ") ORDER BY rowid "
                    + ") a "
                    + "LEFT JOIN ( SELECT id, attr AS attr2 FROM aux.banners WHERE id IN ( "
                    + "SELECT id FROM ( "
                    + "SELECT id FROM banner_to_category WHERE banner = ? AND category = ? "
                    + "UNION ALL "
                    + "SELECT id FROM aux.banner_to_category WHERE banner = ? AND category = ? ) "
                    + ") ORDER BY rowid "
                    + ") b ON a.id = b.id "
                    + "UNION ALL "
                    + "SELECT a.id AS id, attr1, attr2 FROM ( "
                    + "SELECT id, attr AS attr2 FROM aux.banners WHERE id IN ( "
                    + "SELECT id FROM ( "
                    + "SELECT id FROM banner_to_category WHERE banner = ? AND category = ? "
                    + "UNION ALL "
                    + "SELECT id FROM aux.banner_to_category WHERE banner = ? AND category = ? ) "
                    + ") ORDER BY rowid "
                    + ") a "
                    + "LEFT JOIN ( SELECT id, attr AS attr1 FROM banners WHERE id IN ( "
                    + "SELECT id FROM ( "
                    + "SELECT id FROM banner_to_category WHERE banner = ? AND category = ? "
                    + "UNION ALL "
                    + "SELECT id FROM aux.banner_to_category WHERE banner = ? AND category = ? ) "
                    + ") ORDER BY rowid "
                    + ") b ON a.id = b.id WHERE b.id is NULL "
                    + ")";

            Cursor cursor = mDatabase.rawQuery(SQL, FIELDS.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                cursor.close();
                return Integer.MAX_VALUE - 1;
            }

            cursor.moveToFirst();

            int count = cursor.getInt(0);
            cursor.close();

            return count;
        } catch (Exception exception) {
            // This is the one method here that logs its exception before returning the failure
            // value.
            exception.printStackTrace();
        }

        return Integer.MAX_VALUE - 1;
    }

    /**
     * Same paging as getDisplayUnitAtIndexInBannerOfName, restricted to ids linked to the category
     * in either database.
     */
    public DisplayUnit getDisplayUnitAtIndexInBannerOfNameForCategory(int index, String bannerName, String categoryName) {
        try {
            ArrayList<String> FIELDS = new ArrayList<String>();
            FIELDS.add(bannerName);
            FIELDS.add(categoryName);
            FIELDS.add(bannerName);
            FIELDS.add(categoryName);
            FIELDS.add(bannerName);
            FIELDS.add(categoryName);
            FIELDS.add(bannerName);
            FIELDS.add(categoryName);
            FIELDS.add(bannerName);
            FIELDS.add(categoryName);
            FIELDS.add(bannerName);
            FIELDS.add(categoryName);
            FIELDS.add(bannerName);
            FIELDS.add(categoryName);
            FIELDS.add(bannerName);
            FIELDS.add(categoryName);
            // Fills the seventeenth placeholder, the LIMIT offset. It must stay last because it is
            // the last ? in the SQL.
            FIELDS.add(String.format("%d", index));

            String SQL = "SELECT id, attr1, attr2 FROM ( "
                    + "SELECT a.id AS id, attr1, attr2 FROM ( "
                    + "SELECT id,  attr AS attr1 FROM banners WHERE id IN ( "
                    + "SELECT id FROM ( "
                    + "SELECT id FROM banner_to_category WHERE banner = ? AND category = ? "
                    + "UNION ALL "
                    + "SELECT id FROM aux.banner_to_category WHERE banner = ? AND category = ? ) "
                    + ") ORDER BY rowid "
                    + ") a "
                    + "LEFT JOIN ( SELECT id, attr AS attr2 FROM aux.banners WHERE id IN ( "
                    + "SELECT id FROM ( "
                    + "SELECT id FROM banner_to_category WHERE banner = ? AND category = ? "
                    + "UNION ALL "
                    + "SELECT id FROM aux.banner_to_category WHERE banner = ? AND category = ? ) "
                    + ") ORDER BY rowid "
                    + ") b ON a.id = b.id "
                    + "UNION ALL "
                    + "SELECT a.id AS id, attr1, attr2 FROM ( "
                    + "SELECT id, attr AS attr2 FROM aux.banners WHERE id IN ( "
                    + "SELECT id FROM ( "
                    + "SELECT id FROM banner_to_category WHERE banner = ? AND category = ? "
                    + "UNION ALL "
                    + "SELECT id FROM aux.banner_to_category WHERE banner = ? AND category = ? ) "
                    + ") ORDER BY rowid "
                    + ") a "
                    + "LEFT JOIN ( SELECT id, attr AS attr1 FROM banners WHERE id IN ( "
                    + "SELECT id FROM ( "
                    + "SELECT id FROM banner_to_category WHERE banner = ? AND category = ? "
                    + "UNION ALL "
                    + "SELECT id FROM aux.banner_to_category WHERE banner = ? AND category = ? ) "
                    + ") ORDER BY rowid "
                    + ") b ON a.id = b.id WHERE b.id is NULL "
                    + ")"
                    + "LIMIT ?, 1";

            Cursor cursor = mDatabase.rawQuery(SQL, FIELDS.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }

            String attribute1JSON, attribute2JSON;
            cursor.moveToFirst();

            String identifier = cursor.getString(0);

            attribute1JSON = cursor.getString(1);
            HashMap<String, Object> attribute1s = this.getDictionaryWithUTF8String(attribute1JSON);

            attribute2JSON = cursor.getString(2);
            HashMap<String, Object> attribute2s = this.getDictionaryWithUTF8String(attribute2JSON);

            HashMap<String, Object> attributes = new HashMap<String, Object>();
            attributes.putAll(attribute1s);
            attributes.putAll(attribute2s);

            DisplayUnit displayUnit = new DisplayUnit(identifier, "banner", bannerName, attributes);

            cursor.close();

            return displayUnit;
        } catch (Exception e) {
        }

        return null;
    }

    /**
     * Returns all category-filtered units as a list, empty when none match and null only on an
     * exception.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsInBannerOfNameForCategory(String bannerName, String categoryName) {
        try {
            ArrayList<String> FIELDS = new ArrayList<String>();

            FIELDS.add(bannerName);
            FIELDS.add(categoryName);
            FIELDS.add(bannerName);
            FIELDS.add(categoryName);
            FIELDS.add(bannerName);
            FIELDS.add(categoryName);
            FIELDS.add(bannerName);
            FIELDS.add(categoryName);
            FIELDS.add(bannerName);
            FIELDS.add(categoryName);
            FIELDS.add(bannerName);
            FIELDS.add(categoryName);
            FIELDS.add(bannerName);
            FIELDS.add(categoryName);
            FIELDS.add(bannerName);
            FIELDS.add(categoryName);

            String SQL = "SELECT id, attr1, attr2 FROM ( "
                    + "SELECT a.id AS id, attr1, attr2 FROM ( "
                    + "SELECT id,  attr AS attr1 FROM banners WHERE id IN ( "
                    + "SELECT id FROM ( "
                    + "SELECT id FROM banner_to_category WHERE banner = ? AND category = ? "
                    + "UNION ALL "
                    + "SELECT id FROM aux.banner_to_category WHERE banner = ? AND category = ? ) "
                    + ") ORDER BY rowid "
                    + ") a "
                    + "LEFT JOIN ( SELECT id, attr AS attr2 FROM aux.banners WHERE id IN ( "
                    + "SELECT id FROM ( "
                    + "SELECT id FROM banner_to_category WHERE banner = ? AND category = ? "
                    + "UNION ALL "
                    + "SELECT id FROM aux.banner_to_category WHERE banner = ? AND category = ? ) "
                    + ") ORDER BY rowid "
                    + ") b ON a.id = b.id "
                    + "UNION ALL "
                    + "SELECT a.id AS id, attr1, attr2 FROM ( "
                    + "SELECT id, attr AS attr2 FROM aux.banners WHERE id IN ( "
                    + "SELECT id FROM ( "
                    + "SELECT id FROM banner_to_category WHERE banner = ? AND category = ? "
                    + "UNION ALL "
                    + "SELECT id FROM aux.banner_to_category WHERE banner = ? AND category = ? ) "
                    + ") ORDER BY rowid "
                    + ") a "
                    + "LEFT JOIN ( SELECT id, attr AS attr1 FROM banners WHERE id IN ( "
                    + "SELECT id FROM ( "
                    + "SELECT id FROM banner_to_category WHERE banner = ? AND category = ? "
                    + "UNION ALL "
                    + "SELECT id FROM aux.banner_to_category WHERE banner = ? AND category = ? ) "
                    + ") ORDER BY rowid "
                    + ") b ON a.id = b.id WHERE b.id is NULL "
                    + ")";

            Cursor cursor = mDatabase.rawQuery(SQL, FIELDS.toArray(new String[0]));

            String attribute1JSON, attribute2JSON;
            ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();

            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    String identifier = cursor.getString(0);

                    attribute1JSON = cursor.getString(1);
                    HashMap<String, Object> attribute1s = this.getDictionaryWithUTF8String(attribute1JSON);

                    attribute2JSON = cursor.getString(2);
                    HashMap<String, Object> attribute2s = this.getDictionaryWithUTF8String(attribute2JSON);

                    HashMap<String, Object> attributes = new HashMap<String, Object>();
                    attributes.putAll(attribute1s);
                    attributes.putAll(attribute2s);

                    DisplayUnit displayUnit = new DisplayUnit(identifier, "banner", bannerName, attributes);
                    displayUnits.add(displayUnit);

                    cursor.moveToNext();
                }
            }

            cursor.close();

            return displayUnits;
        } catch (Exception e) {
        }

        return null;
    }

/**
 * Data access for banners, showcases and their category and membership links. Every read merges a
 * table of the main database with the table of the same name in the database attached as aux.
 * Every write in this class goes only to the aux tables, so base rows are never changed or removed
 * here.
 */


// ==============================
// CatalogDAO (Public Interface)
// ==============================

    /**
     * 해당 배너에 전시 단위(디스플레이 유닛)를 추가 또는 수정합니다.
     *
     * @param displayUnit
     * @param bannerName
     */
    public void setDisplayUnitInBannerOfName(DisplayUnit displayUnit, String bannerName)
    {
        // Writes only to aux.banners. Any failure, including a null displayUnit, is swallowed, so
        // callers get no signal that nothing was stored.
        try
        {
            ArrayList<String> what = new ArrayList<String>();
            what.add(displayUnit.getIdentifier());
            what.add(bannerName);
            // The unit's data dictionary is stored as a JSON string in attr. Reads parse it back
            // and merge it over the base attributes.
            what.add(BKJsonWriter.stringWithDict(displayUnit.getDataDict())/* dataDict */);

            // INSERT OR REPLACE overwrites an aux row that conflicts on a unique key of the table
            // instead of failing, so calling this again updates the unit.
            Cursor cursor = mDatabase.rawQuery("INSERT OR REPLACE INTO aux.banners (id, banner, attr) VALUES (?, ?, ?)",
                    what.toArray(new String[0]));

            // rawQuery does not run the statement until the cursor is first moved or counted, so
            // this move is what actually executes the write. Without it the table stays unchanged.
            cursor.moveToLast();
            cursor.close();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * 해당 배너에서 특정 전시 단위(디스플레이 유닛)를 조회합니다.
     *
     * @param displayUnitIdentifier
     * @param bannerName
     * @return
     */
    public DisplayUnit getDisplayUnitForIdentifierInBannerOfName(String displayUnitIdentifier,
    		String bannerName)
    {
        // Looks up one unit in a banner across both databases. Returns null when it is absent from
        // both, or on any error.
        try
        {
            // Eight placeholders, alternating id and banner, in the order they appear in the query
            // below.
            ArrayList<String> what = new ArrayList<String>();
            what.add(displayUnitIdentifier);
            what.add(bannerName);
            what.add(displayUnitIdentifier);
            what.add(bannerName);
            what.add(displayUnitIdentifier);
            what.add(bannerName);
            what.add(displayUnitIdentifier);
            what.add(bannerName);

            // The first half yields base rows with their aux overlay, if there is one. The second
            // half yields aux-only rows. An id present in both databases therefore comes back
            // once, not twice. attr1 is NULL for aux-only rows and attr2 is NULL for base-only
            // rows.
            Cursor cursor = mDatabase.rawQuery(
                    "SELECT id, attr1, attr2 FROM ( " +
                        "SELECT a.id AS id, attr1, attr2 FROM ( " +
                            "SELECT id, attr AS attr1 FROM banners WHERE id = ? AND banner = ? " +
                        ") a " +
                        "LEFT JOIN ( " +
                            "SELECT id, attr AS attr2 FROM aux.banners WHERE id = ? AND banner = ? " +
                        ") b ON a.id = b.id " +

                        "UNION ALL " +

                        "SELECT a.id AS id, attr1, attr2 FROM ( " +
                            "SELECT id, attr AS attr2 FROM aux.banners WHERE id = ? AND banner = ? " +
                        ") a " +
                        "LEFT JOIN ( " +
                            "SELECT id, attr AS attr1 FROM banners WHERE id = ? AND banner = ? " +
                        ") b ON a.id = b.id " +
                        "WHERE b.id is NULL " +

                    ") ",
                    what.toArray(new String[0]));

            if (0 == cursor.getCount())
            {
                // Empty Result Set

                cursor.close();

                return null;
            }
            else
            {
                // Non-Empty Result Set

                cursor.moveToFirst();

                // Only the first row is read; any further rows are ignored.
                HashMap<String,Object> attr1 = getDictionaryWithUTF8String(cursor.getString(1));
                HashMap<String,Object> attr2 = getDictionaryWithUTF8String(cursor.getString(2));

                HashMap<String,Object> allData = new HashMap<String,Object>();
                // attr2 is added after attr1, so on a key present in both, the aux value wins.
                allData.putAll(attr1);
                allData.putAll(attr2);

                // Built from the identifier passed in rather than the id column. The WHERE clauses
                // make both equal for any row returned.
                DisplayUnit result = new DisplayUnit(displayUnitIdentifier, "banner",
                		bannerName, allData);

                cursor.close();

                return result;
            }
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * 해당 배너에서 일치하는 하나의 전시 단위(디스플레이 유닛)를 삭제합니다.
     *
     * @param displayUnitIdentifier
     * @param bannerName
     */
    public void removeDisplayUnitForIdentifierInBannerOfName(
    		String displayUnitIdentifier, String bannerName)
    {
        // Deletes only the aux row. A matching row in the base banners table stays, so the unit
        // can still be found afterwards.
        try
        {
            ArrayList<String> what = new ArrayList<String>();
            what.add(displayUnitIdentifier);
            what.add(bannerName);

            Cursor cursor = mDatabase.rawQuery("DELETE FROM aux.banners WHERE id = ? AND banner = ?",
                    what.toArray(new String[0]));

            // Forces the DELETE to run, as in setDisplayUnitInBannerOfName.
            cursor.moveToLast();
            cursor.close();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * 해당 배너에서 일치하는 전시 단위(디스플레이 유닛)를 모두 삭제합니다.
     *
     * @param bannerName
     */
    public void removeDisplayUnitsInBannerOfName(String bannerName)
    {
        // Clears only aux.banners for this banner. Base rows and the category links in
        // aux.banner_to_category are left as they are.
        try
        {
            ArrayList<String> what = new ArrayList<String>();
            what.add(bannerName);

            Cursor cursor = mDatabase.rawQuery("DELETE FROM aux.banners WHERE banner = ?",
                    what.toArray(new String[0]));

            cursor.moveToLast();
            cursor.close();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * 해당 카테고리에 포함되는 전시 단위(디스플레이 유닛)를 해당 배너에서 모두 삭제합니다.
     *
     * @param bannerName
     * @param category
     */
    public void removeDisplayUnitsInBannerOfNameForCategory(String bannerName, String category)
    {
        try
        {
            ArrayList<String> what = new ArrayList<String>();
            what.add(bannerName);
            what.add(category);

            // The inner query reads category links only from aux.banner_to_category. The outer
            // DELETE matches on id alone, so a linked id loses its aux rows under every banner,
            // not just this one. The link rows themselves are not deleted.
            Cursor cursor = mDatabase.rawQuery("DELETE FROM aux.banners WHERE id IN ( " +
                        "SELECT id FROM aux.banner_to_category " +
                        "WHERE banner = ? AND category = ? " +
                    ") ",
                    what.toArray(new String[0]));

            cursor.moveToLast();
            cursor.close();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * 해당 배너에 전시 단위(디스플레이 유닛)가 존재하는지 확인합니다.
     *
     * @param displayUnitIdentifier
     * @param bannerName
     * @return
     */
    public boolean hasDisplayUnitForIdentifierInBannerOfName(
    		String displayUnitIdentifier, String bannerName)
    {
        // True when the unit exists in either database. Returns false on any error, which callers
        // cannot tell apart from absence.
        try
        {
            boolean[] result = new boolean[1];

            ArrayList<String> what = new ArrayList<String>();
            what.add(displayUnitIdentifier);
            what.add(bannerName);
            what.add(displayUnitIdentifier);
            what.add(bannerName);

            // COUNT(*) over the UNION ALL counts an id present in both databases twice. Only
            // whether the count is above zero matters here.
            Cursor cursor = mDatabase.rawQuery("SELECT COUNT(*) FROM ( " +
                        "SELECT id FROM banners WHERE id = ? AND banner = ? " +
                        "UNION ALL " +
                        "SELECT id FROM aux.banners WHERE id = ? AND banner = ? " +
                    ") ",
                    what.toArray(new String[0]));

            if (0 == cursor.getCount())
            {
                // Empty Result Set

                cursor.close();

                return false;
            }
            else
            {
                // Non-empty Result Set

                cursor.moveToFirst();

                result[0] = (cursor.getInt(0) > 0) ? true : false;

                cursor.close();

                return result[0];
            }
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * 배너들 중에 전시 단위(디스플레이 유닛)가 존재하는지 확인합니다.
     *
     * @param displayUnitIdentifier
     * @return
     */
    public boolean hasDisplayUnitForIdentifierInBanners(String displayUnitIdentifier)
    {
        // Same check as above without a banner filter: true if the id exists under any banner in
        // either database.
        try
        {
            boolean[] result = new boolean[1];

            ArrayList<String> what = new ArrayList<String>();
            what.add(displayUnitIdentifier);
            what.add(displayUnitIdentifier);

            Cursor cursor = mDatabase.rawQuery("SELECT COUNT(*) FROM ( " +
                        "SELECT id FROM banners WHERE id = ? " +
                        "UNION ALL " +
                        "SELECT id FROM aux.banners WHERE id = ? " +
                    ") ",
                    what.toArray(new String[0]));

            if (0 == cursor.getCount())
            {
                // Empty Result Set

                cursor.close();

                return false;
            }
            else
            {
                // Non-empty Result Set

                cursor.moveToFirst();

                result[0] = (cursor.getInt(0) > 0) ? true : false;

                cursor.close();

                return result[0];
            }
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * 해당 배너에 전시 단위(디스플레이 유닛)에 카테고리 멤버십을 추가합니다.
     *
     * @param categoryArray
     * @param displayUnit
     */
    public void addCategoriesInBannersForDisplayUnit(ArrayList<String> categoryArray,
    		DisplayUnit displayUnit)
    {
        // Adds one aux.banner_to_category row per category, using the unit's owner as the banner
        // name.
        try
        {
            // The VALUES text is built from the list alone. The bind list below must supply
            // exactly three values per category, in (id, banner, category) order.
            String query = String.format(
                    "INSERT INTO aux.banner_to_category (id, banner, category) VALUES %s",
                    getValuesClauseForCategories(categoryArray));

            ArrayList<String> what = new ArrayList<String>();

            // Example: categories [a, b] give six arguments: id, owner, a, id, owner, b.
            for (String category : categoryArray)
            {
                what.add(displayUnit.getIdentifier());
                what.add(displayUnit.getOwner());
                what.add(category);
            }

            Cursor cursor = mDatabase.rawQuery(query, what.toArray(new String[0]));

            cursor.moveToLast();
            cursor.close();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * 지정된 카테고리에서 전시 단위(디스플레이 유닛)를 삭제합니다.
     *
     * @param categoryArray
     * @param displayUnit
     */
    public void removeCategoriesInBannersForDisplayUnit(ArrayList<String> categoryArray,
    		DisplayUnit displayUnit)
    {
        // Removes only aux links. Links in the base banner_to_category table remain and still
        // count in the reads below.
        try
        {
        	String query = String.format(
                    "DELETE FROM aux.banner_to_category WHERE id = ? AND banner = ? AND category IN (%s)",
                    getInClauseForCategories(categoryArray));

        	// Binding follows the placeholders: id and owner first, then one value per category
        	// for the IN list.
        	ArrayList<String> what = new ArrayList<String>();

        	what.add(displayUnit.getIdentifier());
            what.add(displayUnit.getOwner());

            for (String category : categoryArray)
            {
                what.add(category);
            }

            Cursor cursor = mDatabase.rawQuery(query, what.toArray(new String[0]));

            cursor.moveToLast();
            cursor.close();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * 하나의 전시 단위(디스플레이 유닛)에 포함된 카테고리 목록을 조회합니다.
     *
     * @param displayUnit
     * @return
     */
    public ArrayList<String> getCategoriesInBannersForDisplayUnit(DisplayUnit displayUnit)
    {
        // Returns the categories linked in either database. Gives an empty list when there are
        // none and null on error.
        try
        {
            ArrayList<String> what = new ArrayList<String>();
            what.add(displayUnit.getIdentifier());
            what.add(displayUnit.getOwner());
            what.add(displayUnit.getIdentifier());
            what.add(displayUnit.getOwner());

            // UNION ALL keeps duplicates, so a category linked in both databases appears twice.
            Cursor cursor = mDatabase.rawQuery("SELECT category FROM ( " +
                        "SELECT category FROM banner_to_category WHERE id = ? AND banner = ? " +
                        "UNION ALL " +
                        "SELECT category FROM aux.banner_to_category WHERE id = ? AND banner = ? " +
                    ") ",
                    what.toArray(new String[0]));

            ArrayList<String> result = new ArrayList<String>();

            if (cursor.moveToFirst())
            {
                while (!cursor.isAfterLast())
                {
                    result.add(cursor.getString(0));

                    cursor.moveToNext();
                }
            }

            cursor.close();

            return result;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * 해당 배너의 전시 단위(디스플레이 유닛)에 카테고리가 존재하는지 확인합니다.
     *
     * @param categoryArray
     * @param displayUnit
     * @return
     */
    public boolean hasCategoriesInBannersForDisplayUnit(ArrayList<String> categoryArray,
    		DisplayUnit displayUnit)
    {
        try
        {
            boolean[] result = new boolean[1];

            // The same IN clause text is used in both halves, so the category values are bound
            // twice.
            String inClause = getInClauseForCategories(categoryArray);

            String query = String.format(
                    "SELECT COUNT(*) FROM (" +

                    		"SELECT id FROM banner_to_category " +
                            "WHERE id = ? AND banner = ? " +
                            "AND category IN (%s) " +

                    			"UNION ALL " +

                    		"SELECT id FROM aux.banner_to_category WHERE " +
                    		"id = ? AND banner = ? " +
                        	"AND category IN (%s) " +

                    ") ",
                    inClause, inClause);

            // Example: unit u owned by banner B with categories [a, b] binds u, B, a, b, u, B, a,
            // b, matching the two halves in order.
            ArrayList<String> what = new ArrayList<String>();

            what.add(displayUnit.getIdentifier());
            what.add(displayUnit.getOwner());

            for (String category : categoryArray)
                what.add(category);

            what.add(displayUnit.getIdentifier());
            what.add(displayUnit.getOwner());

            for (String category : categoryArray)
                what.add(category);

            Cursor cursor = mDatabase.rawQuery(query, what.toArray(new String[0]));

            if (0 == cursor.getCount())
            {
                // Empty Result Set

                cursor.close();

                return false;
            }
            else
            {
                // Non-empty Result Set

                cursor.moveToFirst();

                // True if at least one of the given categories is linked, not necessarily all of
                // them.
                result[0] = (cursor.getInt(0) > 0) ? true : false;

                cursor.close();

                return result[0];
            }
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * 해당 진열장에 포함되는 전시 단위(디스플레이 유닛)의 개수를 반환합니다.
     *
     * @param showcaseName
     * @return
     */
    public int getNumberOfDisplayUnitsInShowcaseOfName(String showcaseName)
    {
        // Counts base rows of the showcase plus aux rows whose id is not in base. Example: base
        // ids {1, 2, 3} and aux ids {2, 4} give 3 + 1 = 4.
        try
        {
            int[] result = new int[1];

            ArrayList<String> what = new ArrayList<String>();
            what.add(showcaseName);
            what.add(showcaseName);
            what.add(showcaseName);
            what.add(showcaseName);

            Cursor cursor = mDatabase.rawQuery(
                    "SELECT COUNT(id) FROM ( " +
                        "SELECT a.id AS id, attr1, attr2 FROM ( " +
                            "SELECT id,  attr AS attr1 FROM showcases WHERE showcase = ? " +
                        ") a " +
                        "LEFT JOIN ( " +
                            "SELECT id, attr AS attr2 FROM aux.showcases WHERE showcase = ? " +
                        ") b ON a.id = b.id " +

                        "UNION ALL " +

                        "SELECT a.id AS id, attr1, attr2 FROM ( " +
                            "SELECT id, attr AS attr2 FROM aux.showcases WHERE showcase = ? " +
                        ") a " +
                        "LEFT JOIN ( " +
                            "SELECT id, attr AS attr1 FROM showcases WHERE showcase = ? " +
                        ") b ON a.id = b.id " +
                        "WHERE b.id is NULL " +

                    ") ",
                    what.toArray(new String[0]));

            if (0 == cursor.getCount())
            {
                // Empty Result Set

                result[0] = BaseKit.NotFound;

                cursor.close();

                return result[0];
            }
            else
            {
                // Non-empty Result Set

                cursor.moveToFirst();

                result[0] = cursor.getInt(0);

                cursor.close();

                return result[0];
            }
        }
        catch (Exception e)
        {
            // On any error this fixed large value is returned instead of a count. It is the same
            // value used for an empty result, so callers must compare against it rather than treat
            // it as a real count.
            return BaseKit.NotFound;
        }
    }

    /**
     * 해당 진열장의 특정 위치에 있는 전시 단위(디스플레이 유닛)을 반환합니다.
     *
     * @param index 조회 위치
     * @param showcaseName 진열장 이름
     * @return
     */
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfName(int index, String showcaseName)
    {
        // Returns the unit at a zero-based position in the merged list. Gives null when the index
        // is past the end, or on error.
        try
        {
            ArrayList<String> what = new ArrayList<String>();
            what.add(showcaseName);
            what.add(showcaseName);
            what.add(showcaseName);
            what.add(showcaseName);
            // Binds to LIMIT ?, 1, where the first number is the offset. Example: index 5 skips
            // five rows and returns the sixth.
            what.add(String.format("%d", index));

            // This query has no outer ORDER BY, so it fixes no order within each half.
            Cursor cursor = mDatabase.rawQuery(
                    "SELECT id, attr1, attr2 FROM ( " +
                        "SELECT a.id AS id, attr1, attr2 FROM ( " +
                            "SELECT id,  attr AS attr1 FROM showcases WHERE showcase = ? " +
                        ") a " +
                        "LEFT JOIN ( " +
                            "SELECT id, attr AS attr2 FROM aux.showcases WHERE showcase = ? " +
                        ") b ON a.id = b.id " +

                        "UNION ALL " +

                        "SELECT a.id AS id, attr1, attr2 FROM ( " +
                            "SELECT id, attr AS attr2 FROM aux.showcases WHERE showcase = ? " +
                        ") a " +
                        "LEFT JOIN ( " +
                            "SELECT id, attr AS attr1 FROM showcases WHERE showcase = ? " +
                        ") b ON a.id = b.id " +
                        "WHERE b.id is NULL " +

                    ") LIMIT ?, 1",
                    what.toArray(new String[0]));

            if (0 == cursor.getCount())
            {
                // Empty Result Set

                cursor.close();

                return null;
            }
            else
            {
                // Non-empty Result Set

                cursor.moveToFirst();

                String id = cursor.getString(0);
                HashMap<String,Object> attr1 = getDictionaryWithUTF8String(cursor.getString(1));
                HashMap<String,Object> attr2 = getDictionaryWithUTF8String(cursor.getString(2));

                HashMap<String,Object> allData = new HashMap<String,Object>();
                allData.putAll(attr1);
                allData.putAll(attr2);

                // The kind is "showcase" and the owner is the showcase name, unlike the "banner"
                // units read above.
                DisplayUnit result = new DisplayUnit(id, "showcase", showcaseName, allData);

                cursor.close();

                return result;
            }
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * 해당 진열장에서 정렬 규칙을 기준으로 특정 위치에 있는 전시 단위(디스플레이 유닛)을 반환합니다.
     *
     * @param index 조회 위치
     * @param showcaseName 진열장 이름
     * @param sortRule 정렬 규칙
     * @return
     */
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameWithSortRule(int index,
    		String showcaseName, CatalogSortRule sortRule)
    {
        try
        {
        	// The first %s fills the base half and the second fills the aux-only half. Sorting is
        	// done inside each half, not over the merged list, and LIMIT then applies to the
        	// merged rows.
        	String query = String.format(
                    "SELECT id, attr1, attr2 FROM ( " +
                        "SELECT a.id AS id, attr1, attr2 FROM ( " +
                            "SELECT id,  attr AS attr1 FROM showcases WHERE showcase = ? " +
                            "ORDER BY %s " +
                        ") a " +
                        "LEFT JOIN ( " +
                            "SELECT id, attr AS attr2 FROM aux.showcases WHERE showcase = ? " +
                        ") b ON a.id = b.id " +

                        "UNION ALL " +

                        "SELECT a.id AS id, attr1, attr2 FROM ( " +
                            "SELECT id, attr AS attr2 FROM aux.showcases WHERE showcase = ? " +
                            "ORDER BY %s " +
                        ") a " +
                        "LEFT JOIN ( " +
                            "SELECT id, attr AS attr1 FROM showcases WHERE showcase = ? " +
                        ") b ON a.id = b.id " +
                        "WHERE b.id is NULL " +
                    ") LIMIT ?, 1",
                    getOrderClauseForSortRule(sortRule, false),
                    getOrderClauseForSortRule(sortRule, true));

        	ArrayList<String> what = new ArrayList<String>();

            what.add(showcaseName);
            what.add(showcaseName);
            what.add(showcaseName);
            what.add(showcaseName);
            what.add(String.format("%d", index));

            Cursor cursor = mDatabase.rawQuery(query, what.toArray(new String[0]));

            if (0 == cursor.getCount())
            {
                // Empty Result Set

                cursor.close();

                return null;
            }
            else
            {
                // Non-empty Result Set

                cursor.moveToFirst();

                String id = cursor.getString(0);
                HashMap<String,Object> attr1 = getDictionaryWithUTF8String(cursor.getString(1));
                HashMap<String,Object> attr2 = getDictionaryWithUTF8String(cursor.getString(2));

                HashMap<String,Object> allData = new HashMap<String,Object>();
                allData.putAll(attr1);
                allData.putAll(attr2);

                DisplayUnit result = new DisplayUnit(id, "showcase", showcaseName, allData);

                cursor.close();

                return result;
            }
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * 해당 진열장의 일정 범위 내에 있는 모든 전시 단위(디스플레이 유닛)를 반환합니다.
     *
     * @param range
     * @param showcaseName
     * @return
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfName(
    		NSRange range, String showcaseName)
    {
        // Returns up to range.length units starting at offset range.location. Gives an empty list
        // when the offset is past the end and null on error.
        try
        {
        	ArrayList<String> what = new ArrayList<String>();
            what.add(showcaseName);
            what.add(showcaseName);
            what.add(showcaseName);
            what.add(showcaseName);
            // Example: location 20 and length 10 bind LIMIT 20, 10, which yields rows 21 to 30. In
            // SQLite a negative length removes the upper bound.
            what.add(String.format("%d", (int)range.location));
            what.add(String.format("%d", (int)range.length));

            Cursor cursor = mDatabase.rawQuery(
                    "SELECT id, attr1, attr2 FROM ( " +
                        "SELECT a.id AS id, attr1, attr2 FROM ( " +
                            "SELECT id,  attr AS attr1 FROM showcases WHERE showcase = ? " +
                        ") a " +
                        "LEFT JOIN ( " +
                            "SELECT id, attr AS attr2 FROM aux.showcases WHERE showcase = ? " +
                        ") b ON a.id = b.id " +

                        "UNION ALL " +

                        "SELECT a.id AS id, attr1, attr2 FROM ( " +
                            "SELECT id, attr AS attr2 FROM aux.showcases WHERE showcase = ? " +
                        ") a " +
                        "LEFT JOIN ( " +
                            "SELECT id, attr AS attr1 FROM showcases WHERE showcase = ? " +
                        ") b ON a.id = b.id " +
                        "WHERE b.id is NULL " +

                    ") LIMIT ?, ?",
                    what.toArray(new String[0]));

            ArrayList<DisplayUnit> result = new ArrayList<DisplayUnit>();

            if (cursor.moveToFirst())
            {
                while (!cursor.isAfterLast())
                {
                    String id = cursor.getString(0);

                    HashMap<String,Object> attr1 = getDictionaryWithUTF8String(cursor.getString(1));
                    HashMap<String,Object> attr2 = getDictionaryWithUTF8String(cursor.getString(2));

                    HashMap<String,Object> allData = new HashMap<String,Object>();
                    allData.putAll(attr1);
                    allData.putAll(attr2);

                    // A new DisplayUnit is built for each row, so units are not shared between
                    // calls.
                    DisplayUnit duplicatedDU =
                            new DisplayUnit(id, "showcase", showcaseName, allData);
                    result.add(duplicatedDU);

                    cursor.moveToNext();
                }
            }

            cursor.close();

            return result;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * 해당 진열장의 일정 범위 내에 있는 모든 전시 단위(디스플레이 유닛)를 반환합니다.
     *
     * @param range
     * @param showcaseName
     * @param sortRule
     * @return
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameWithSortRule(
    		NSRange range, String showcaseName, CatalogSortRule sortRule)
    {
        // Same as the unsorted range read, except that each half is ordered by the sort rule
        // before LIMIT applies to the merged rows.
        try
        {
            String query = String.format(
                    "SELECT id, attr1, attr2 FROM ( " +
                        "SELECT a.id AS id, attr1, attr2 FROM ( " +
                            "SELECT id,  attr AS attr1 FROM showcases WHERE showcase = ? " +
                            "ORDER BY %s " +
                        ") a " +
                        "LEFT JOIN ( " +
                            "SELECT id, attr AS attr2 FROM aux.showcases WHERE showcase = ? " +
                        ") b ON a.id = b.id " +

                        "UNION ALL " +

                        "SELECT a.id AS id, attr1, attr2 FROM ( " +
                            "SELECT id, attr AS attr2 FROM aux.showcases WHERE showcase = ? " +
                            "ORDER BY %s " +
                        ") a " +
                        "LEFT JOIN ( " +
                            "SELECT id, attr AS attr1 FROM showcases WHERE showcase = ? " +
                        ") b ON a.id = b.id " +
                        "WHERE b.id is NULL " +

                    ") LIMIT ?, ?",
                    getOrderClauseForSortRule(sortRule, false),
                    getOrderClauseForSortRule(sortRule, true));

            ArrayList<String> what = new ArrayList<String>();
            what.add(showcaseName);
            what.add(showcaseName);
            what.add(showcaseName);
            what.add(showcaseName);
            what.add(String.format("%d", (int)range.location));
            what.add(String.format("%d", (int)range.length));

            Cursor cursor = mDatabase.rawQuery(query, what.toArray(new String[0]));

            ArrayList<DisplayUnit> result = new ArrayList<DisplayUnit>();

            if (cursor.moveToFirst())
            {
                while (!cursor.isAfterLast())
                {
                    String id = cursor.getString(0);

                    HashMap<String,Object> attr1 = getDictionaryWithUTF8String(cursor.getString(1));
                    HashMap<String,Object> attr2 = getDictionaryWithUTF8String(cursor.getString(2));

                    HashMap<String,Object> allData = new HashMap<String,Object>();
                    allData.putAll(attr1);
                    allData.putAll(attr2);

                    DisplayUnit duplicatedDU =
                            new DisplayUnit(id, "showcase", showcaseName, allData);
                    result.add(duplicatedDU);

                    cursor.moveToNext();
                }
            }

            cursor.close();

            return result;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * 해당 진열장의 멤버십을 가지는 전시 단위(디스플레이 유닛)의 개수를 반환합니다.
     *
     * @param showcaseName
     * @param membershipName
     * @return
     */
    public int getNumberOfDisplayUnitsInShowcaseOfName(
    		String showcaseName, String membershipName)
    {
        // Only the base half is filtered by membership. Aux-only rows of the showcase are counted
        // whatever their membership. Links are read only from the base showcase_to_membership
        // table.
        try
        {
            int[] result = new int[1];

            // Six placeholders in query order: showcase, then showcase and membership for the link
            // subquery, then showcase three more times.
            ArrayList<String> what = new ArrayList<String>();
            what.add(showcaseName);
            what.add(showcaseName);
            what.add(membershipName);
            what.add(showcaseName);
            what.add(showcaseName);
            what.add(showcaseName);

            Cursor cursor = mDatabase.rawQuery(
                    "SELECT COUNT(id) FROM ( " +
                        "SELECT a.id AS id, attr1, attr2 FROM ( " +
                            "SELECT id, attr AS attr1 FROM showcases " +
                            "WHERE showcase = ? " +
                            "AND id IN ( " +
                                "SELECT id FROM ( " +
                                    "SELECT id FROM showcase_to_membership " +
                                    "WHERE showcase = ? AND membership = ? " +
                                ") " +
                            ") " +
                        ") a " +
                        "LEFT JOIN ( " +
                            "SELECT id, attr AS attr2 FROM aux.showcases WHERE showcase = ? " +
                        ") b ON a.id = b.id " +

                        "UNION ALL " +

                        "SELECT a.id AS id, attr1, attr2 FROM ( " +
                            "SELECT id, attr AS attr2 FROM aux.showcases WHERE showcase = ? " +
                        ") a " +
                        "LEFT JOIN ( " +
                            "SELECT id, attr AS attr1 FROM showcases WHERE showcase = ? " +
                        ") b ON a.id = b.id " +
                        "WHERE b.id is NULL " +

                    ") ",
                    what.toArray(new String[0]));

            if (0 == cursor.getCount())
            {
                // Empty Result Set

                result[0] = BaseKit.NotFound;

                cursor.close();

                return result[0];
            }
            else
            {
                // Non-empty Result Set

                cursor.moveToFirst();

                result[0] = cursor.getInt(0);

                cursor.close();

                return result[0];
            }
        }
        catch (Exception e)
        {
            return BaseKit.NotFound;
        }
    }

    /**
     * 해당 진열장의 특정 위치에 있는 전시 단위(디스플레이 유닛)를 멤버십 조건을 설정하여 반환합니다.
     *
     * @param index
     * @param showcaseName
     * @param membershipName
     * @return
     */
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfName(
    		int index, String showcaseName, String membershipName)
    {
        // Positional read within the membership-filtered merge. The base half is ordered by rowid;
        // the aux-only half is given no order here.
        try
        {
            ArrayList<String> what = new ArrayList<String>();
            what.add(showcaseName);
            what.add(showcaseName);
            what.add(membershipName);
            what.add(showcaseName);
            what.add(showcaseName);
            what.add(showcaseName);
            // Zero-based offset for LIMIT ?, 1.
            what.add(String.format("%d", index));

            Cursor cursor = mDatabase.rawQuery(
                    "SELECT id, attr1, attr2 FROM ( " +
                        "SELECT a.id AS id, attr1, attr2 FROM ( " +
                            "SELECT id, attr AS attr1 FROM showcases " +
                            "WHERE showcase = ? " +
                            "AND id IN ( " +
                                "SELECT id FROM ( " +
                                    "SELECT id FROM showcase_to_membership " +
                                    "WHERE showcase = ? AND membership = ? " +
                                ") " +
                            ") ORDER BY rowid " +
                        ") a " +
                        "LEFT JOIN ( " +
                            "SELECT id, attr AS attr2 FROM aux.showcases WHERE showcase = ? " +
                        ") b ON a.id = b.id " +

                        "UNION ALL " +

                        "SELECT a.id AS id, attr1, attr2 FROM ( " +
                            "SELECT id, attr AS attr2 FROM aux.showcases WHERE showcase = ? " +
                        ") a " +
                        "LEFT JOIN ( " +
                            "SELECT id, attr AS attr1 FROM showcases WHERE showcase = ? " +
                        ") b ON a.id = b.id " +
                        "WHERE b.id is NULL " +

                    ") LIMIT ?, 1",
                    what.toArray(new String[0]));

            if (0 == cursor.getCount())
            {
                // Empty Result Set

                cursor.close();

                return null;
            }
            else
            {
                // Non-empty Result Set

                cursor.moveToFirst();

                String id = cursor.getString(0);
                HashMap<String,Object> attr1 = getDictionaryWithUTF8String(cursor.getString(1));
                HashMap<String,Object> attr2 = getDictionaryWithUTF8String(cursor.getString(2));

                HashMap<String,Object> allData = new HashMap<String,Object>();
                allData.putAll(attr1);
                allData.putAll(attr2);

                DisplayUnit result = new DisplayUnit(id, "showcase", showcaseName, allData);

                cursor.close();

                return result;
            }
        }
        catch (Exception e)
        {
            return null;
        }
    }

/**
 * Reads display units for a showcase from two tables of the same shape: showcases in the main
 * database and showcases in the attached schema aux. Every query merges them the same way: main
 * rows first, each left-joined to the aux row with the same id, then aux rows whose id has no main
 * row. mDatabase needs a schema named aux attached, or every query fails to prepare and the method
 * returns its failure value.
 */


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
            int count = BaseKit.NotFound;
            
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
        return BaseKit.NotFound;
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

/**
 * Data access for showcase display units. Every showcase query reads both the main tables and the
 * same-named tables under the "aux" schema, so mDatabase must have a second database attached as
 * "aux" or each method falls into its catch branch.
 */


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
                return BaseKit.NotFound;
            }

            c.moveToFirst();
            // COUNT without GROUP BY yields one row, so this reads the total directly.
            int count = c.getInt(0);
            c.close();
            return count;

        } catch (Exception e) {
            return BaseKit.NotFound;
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
                return BaseKit.NotFound;
            }

            c.moveToFirst();
            int count = c.getInt(0);
            c.close();
            return count;

        } catch (Exception e) {
            return BaseKit.NotFound;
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

/**
 * Reads display units and their counts from the showcases table, always limited to the given
 * series, with optional filters for membership and category. Every unit is built the same way: id
 * from the first column, attributes parsed from the attr column, type "showcase" and the showcase
 * name passed in.
 */


	/**
	 * One page of units in a showcase for the given series, ordered by the sort rule, with no
	 * membership or category filter.
	 */
	public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForSeriesIdentifiersWithSortRule(NSRange range, String showcaseName, ArrayList<String> seriesIdentifiers, CatalogSortRule sortRule) {
		try {
			String query = "SELECT id, attr FROM showcases WHERE showcase = ? AND series IN (%s) ORDER BY %s LIMIT ?, ?";
			// The series identifiers are never added to the argument list, so this IN text must
			// not contain a ? of its own. If it did, every later bound value would move one slot.
			String inClause = getInClauseForIdentifiers(seriesIdentifiers);
			String orderClause = getOrderClauseForSortRule(sortRule, false);
			// String.format parses the whole template, so any literal percent sign added to this
			// SQL (a LIKE pattern, say) must be written as %%.
			query = String.format(query, inClause, orderClause);
			ArrayList<String> arguments = new ArrayList<>();
			arguments.add(showcaseName);
			// SQLite reads LIMIT a, b as offset a, then count b, so location goes first. A range
			// with location 20 and length 10 yields the 21st to 30th matching rows, or fewer if
			// the results run out.
			arguments.add(String.format("%d", (int)range.location));
			arguments.add(String.format("%d", (int)range.length));
			Cursor c = mDatabase.rawQuery(query, arguments.toArray(new String[0]));
			ArrayList<DisplayUnit> displayUnits = new ArrayList<>();
			// No rows gives an empty list. Null comes back only when something throws, so a caller
			// can tell "nothing matched" from "query failed".
			if ( c.moveToFirst() ) {
				while ( c.isAfterLast() == false ) {
					String displayUnitIdentifier = c.getString(0);
					String jsonString = c.getString(1);
					HashMap<String, Object> attributes = getDictionaryWithUTF8String(jsonString);
					HashMap<String, Object> md = new HashMap<String, Object>();
					// The parsed attributes are copied into a fresh map, so the unit does not hold
					// the map returned by the parser. The copy is shallow, so nested values are
					// still shared.
					md.putAll(attributes);
					// The type is "showcase" in every method, including the category ones. The
					// unit is labelled with the showcase name, never with the category or
					// membership.
					DisplayUnit du = new DisplayUnit(displayUnitIdentifier, "showcase", showcaseName, md);
					displayUnits.add(du);
					c.moveToNext();
				}
			}
			c.close();
			return displayUnits;
		}
		catch ( Exception e ) {
			// Any exception, including one while parsing the attributes of a single row, drops the
			// rows already read and returns null.
			return null;
		}
	}

	/**
	 * Counts units in a showcase that also appear under the given membership of that showcase and
	 * belong to one of the series.
	 */
	public int getNumberOfDisplayUnitsInShowcaseOfNameForSeriesIdentifiers(String showcaseName, String membershipName, ArrayList<String> seriesIdentifiers) {
		try {
			// The showcase name is bound twice: once for the showcases table and once inside the
			// membership subquery. Values are matched to ? only by position, so this list must
			// keep the order in which the placeholders appear.
			String query = "SELECT COUNT(id) FROM showcases WHERE showcase = ? AND id IN ( SELECT id FROM ( SELECT id FROM showcase_to_membership WHERE showcase = ? AND membership = ? ) ) AND series IN (%s)";
			query = String.format(query, getInClauseForIdentifiers(seriesIdentifiers));
			ArrayList<String> arguments = new ArrayList<>();
			arguments.add(showcaseName);
			arguments.add(showcaseName);
			arguments.add(membershipName);
			Cursor c = mDatabase.rawQuery(query, arguments.toArray(new String[0]));
			// When no row comes back or anything throws, the count falls back to Integer.MAX_VALUE
			// - 1 rather than 0. A caller using the result as a size must check for this value
			// first.
			if ( c.getCount() == 0 ) {
				c.close();
				return Integer.MAX_VALUE - 1;
			}
			else {
				c.moveToFirst();
				int number = c.getInt(0);
				c.close();
				return number;
			}
		}
		catch ( Exception e ) {
			return Integer.MAX_VALUE - 1;
		}
	}

	/**
	 * Fetches the unit at a zero-based position, or null when the position is past the end. There
	 * is no ORDER BY, so which row sits at an index follows SQLite's scan order, which SQL does
	 * not fix. Only the WithSortRule variants give a defined order.
	 */
	public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForSeriesIdentifiers(int index, String showcaseName, String membershipName, ArrayList<String> seriesIdentifiers) {
		try {
			String query = "SELECT id, attr FROM showcases WHERE showcase = ? AND id IN ( SELECT id FROM ( SELECT id FROM showcase_to_membership WHERE showcase = ? AND membership = ? ) ) AND series IN (%s) LIMIT ?, 1";
			query = String.format(query, getInClauseForIdentifiers(seriesIdentifiers));
			ArrayList<String> arguments = new ArrayList<>();
			arguments.add(showcaseName);
			arguments.add(showcaseName);
			arguments.add(membershipName);
			arguments.add(String.format("%d", index));
			Cursor c = mDatabase.rawQuery(query, arguments.toArray(new String[0]));
			if ( c.getCount() == 0 ) {
				c.close();
				return null;
			}
			else {
				c.moveToFirst();
				String displayUnitIdentifier = c.getString(0);
				String jsonString = c.getString(1);
				HashMap<String, Object> attributes = getDictionaryWithUTF8String(jsonString);
				HashMap<String, Object> md = new HashMap<String, Object>();
				md.putAll(attributes);
				DisplayUnit du = new DisplayUnit(displayUnitIdentifier, "showcase", showcaseName, md);
				c.close();
				return du;
			}
		}
		catch ( Exception e ) {
			return null;
		}
	}

	/**
	 * Same filter as the unsorted lookup, but positions count along the sort rule, so the same
	 * index picks a row consistently across calls.
	 */
	public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForSeriesIdentifiersWithSortRule(int index, String showcaseName, String membershipName, ArrayList<String> seriesIdentifiers, CatalogSortRule sortRule) {
		try {
			String query = "SELECT id, attr FROM showcases WHERE showcase = ? AND id IN ( SELECT id FROM ( SELECT id FROM showcase_to_membership WHERE showcase = ? AND membership = ? ) ) AND series IN (%s) ORDER BY %s LIMIT ?, 1";
			String inClause = getInClauseForIdentifiers(seriesIdentifiers);
			String orderClause = getOrderClauseForSortRule(sortRule, false);
			query = String.format(query, inClause, orderClause);
			ArrayList<String> arguments = new ArrayList<>();
			arguments.add(showcaseName);
			arguments.add(showcaseName);
			arguments.add(membershipName);
			arguments.add(String.format("%d", index));
			Cursor c = mDatabase.rawQuery(query, arguments.toArray(new String[0]));
			if ( c.getCount() == 0 ) {
				c.close();
				return null;
			}
			else {
				c.moveToFirst();
				String displayUnitIdentifier = c.getString(0);
				String jsonString = c.getString(1);
				HashMap<String, Object> attributes = getDictionaryWithUTF8String(jsonString);
				HashMap<String, Object> md = new HashMap<String, Object>();
				md.putAll(attributes);
				DisplayUnit du = new DisplayUnit(displayUnitIdentifier, "showcase", showcaseName, md);
				c.close();
				return du;
			}
		}
		catch ( Exception e ) {
			return null;
		}
	}

	/**
	 * Unsorted page in a showcase and membership. Consecutive pages have no defined order, so rows
	 * may repeat or be skipped between them.
	 */
	public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForSeriesIdentifiers(NSRange range, String showcaseName, String membershipName, ArrayList<String> seriesIdentifiers) {
		try {
			String query = "SELECT id, attr FROM showcases WHERE showcase = ? AND id IN ( SELECT id FROM ( SELECT id FROM showcase_to_membership WHERE showcase = ? AND membership = ? ) ) AND series IN (%s) LIMIT ?, ?";
			query = String.format(query, getInClauseForIdentifiers(seriesIdentifiers));
			ArrayList<String> arguments = new ArrayList<>();
			arguments.add(showcaseName);
			arguments.add(showcaseName);
			arguments.add(membershipName);
			arguments.add(String.format("%d", (int)range.location));
			arguments.add(String.format("%d", (int)range.length));
			Cursor c = mDatabase.rawQuery(query, arguments.toArray(new String[0]));
			ArrayList<DisplayUnit> displayUnits = new ArrayList<>();
			if ( c.moveToFirst() ) {
				while ( c.isAfterLast() == false ) {
					String displayUnitIdentifier = c.getString(0);
					String jsonString = c.getString(1);
					HashMap<String, Object> attributes = getDictionaryWithUTF8String(jsonString);
					HashMap<String, Object> md = new HashMap<String, Object>();
					md.putAll(attributes);
					DisplayUnit du = new DisplayUnit(displayUnitIdentifier, "showcase", showcaseName, md);
					displayUnits.add(du);
					c.moveToNext();
				}
			}
			c.close();
			return displayUnits;
		}
		catch ( Exception e ) {
			return null;
		}
	}

	public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForSeriesIdentifiersWithSortRule(NSRange range, String showcaseName, String membershipName, ArrayList<String> seriesIdentifiers, CatalogSortRule sortRule) {
		try {
			String query = "SELECT id, attr FROM showcases WHERE showcase = ? AND id IN ( SELECT id FROM ( SELECT id FROM showcase_to_membership WHERE showcase = ? AND membership = ? ) ) AND series IN (%s) ORDER BY %s LIMIT ?, ?";
			String inClause = getInClauseForIdentifiers(seriesIdentifiers);
			String orderClause = getOrderClauseForSortRule(sortRule, false);
			query = String.format(query, inClause, orderClause);
			ArrayList<String> arguments = new ArrayList<>();
			arguments.add(showcaseName);
			arguments.add(showcaseName);
			arguments.add(membershipName);
			arguments.add(String.format("%d", (int)range.location));
			arguments.add(String.format("%d", (int)range.length));
			Cursor c = mDatabase.rawQuery(query, arguments.toArray(new String[0]));
			ArrayList<DisplayUnit> displayUnits = new ArrayList<>();
			if ( c.moveToFirst() ) {
				while ( c.isAfterLast() == false ) {
					String displayUnitIdentifier = c.getString(0);
					String jsonString = c.getString(1);
					HashMap<String, Object> attributes = getDictionaryWithUTF8String(jsonString);
					HashMap<String, Object> md = new HashMap<String, Object>();
					md.putAll(attributes);
					DisplayUnit du = new DisplayUnit(displayUnitIdentifier, "showcase", showcaseName, md);
					displayUnits.add(du);
					c.moveToNext();
				}
			}
			c.close();
			return displayUnits;
		}
		catch ( Exception e ) {
			return null;
		}
	}

	/**
	 * This count has no showcase = ? test on the showcases table itself. The showcase is matched
	 * only inside showcase_to_category, so two arguments are bound here, not three.
	 */
	public int getNumberOfDisplayUnitsInShowcaseOfNameForCategoryForSeriesIdentifiers(String showcaseName, String categoryName, ArrayList<String> seriesIdentifiers) {
		try {
			String query = "SELECT COUNT(id) FROM showcases WHERE id IN ( SELECT id FROM ( SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? ) ) AND series IN (%s)";
			query = String.format(query, getInClauseForIdentifiers(seriesIdentifiers));
			ArrayList<String> arguments = new ArrayList<>();
			arguments.add(showcaseName);
			arguments.add(categoryName);
			Cursor c = mDatabase.rawQuery(query, arguments.toArray(new String[0]));
			if ( c.getCount() == 0 ) {
				c.close();
				return Integer.MAX_VALUE - 1;
			}
			else {
				c.moveToFirst();
				int number = c.getInt(0);
				c.close();
				return number;
			}
		}
		catch ( Exception e ) {
			return Integer.MAX_VALUE - 1;
		}
	}

	/**
	 * Category lookup by zero-based position, unsorted. As in the count, the showcase is matched
	 * only through showcase_to_category.
	 */
	public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategoryForSeriesIdentifiers(int index, String showcaseName, String categoryName, ArrayList<String> seriesIdentifiers) {
		try {
			String query = "SELECT id, attr FROM showcases WHERE id IN ( SELECT id FROM ( SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? ) ) AND series IN (%s) LIMIT ?, 1";
			query = String.format(query, getInClauseForIdentifiers(seriesIdentifiers));
			ArrayList<String> arguments = new ArrayList<>();
			arguments.add(showcaseName);
			arguments.add(categoryName);
			arguments.add(String.format("%d", index));
			Cursor c = mDatabase.rawQuery(query, arguments.toArray(new String[0]));
			if ( c.getCount() == 0 ) {
				c.close();
				return null;
			}
			else {
				c.moveToFirst();
				String displayUnitIdentifier = c.getString(0);
				String jsonString = c.getString(1);
				HashMap<String, Object> attributes = getDictionaryWithUTF8String(jsonString);
				HashMap<String, Object> md = new HashMap<String, Object>();
				md.putAll(attributes);
				DisplayUnit du = new DisplayUnit(displayUnitIdentifier, "showcase", showcaseName, md);
				c.close();
				return du;
			}
		}
		catch ( Exception e ) {
			return null;
		}
	}

	public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategoryForSeriesIdentifiersWithSortRule(int index, String showcaseName, String categoryName, ArrayList<String> seriesIdentifiers, CatalogSortRule sortRule) {
		try {
			String query = "SELECT id, attr FROM showcases WHERE id IN ( SELECT id FROM ( SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? ) ) AND series IN (%s) ORDER BY %s LIMIT ?, 1";
			String inClause = getInClauseForIdentifiers(seriesIdentifiers);
			String orderClause = getOrderClauseForSortRule(sortRule, false);
			query = String.format(query, inClause, orderClause);
			ArrayList<String> arguments = new ArrayList<>();
			arguments.add(showcaseName);
			arguments.add(categoryName);
			arguments.add(String.format("%d", index));
			Cursor c = mDatabase.rawQuery(query, arguments.toArray(new String[0]));
			if ( c.getCount() == 0 ) {
				c.close();
				return null;
			}
			else {
				c.moveToFirst();
				String displayUnitIdentifier = c.getString(0);
				String jsonString = c.getString(1);
				HashMap<String, Object> attributes = getDictionaryWithUTF8String(jsonString);
				HashMap<String, Object> md = new HashMap<String, Object>();
				md.putAll(attributes);
				DisplayUnit du = new DisplayUnit(displayUnitIdentifier, "showcase", showcaseName, md);
				c.close();
				return du;
			}
		}
		catch ( Exception e ) {
			return null;
		}
	}

	/**
	 * Unsorted page of units in a category of the showcase, limited to the series.
	 */
	public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForSeriesIdentifiers(NSRange range, String showcaseName, String categoryName, ArrayList<String> seriesIdentifiers) {
		try {
			String query = "SELECT id, attr FROM showcases WHERE id IN ( SELECT id FROM ( SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? ) ) AND series IN (%s) LIMIT ?, ?";
			query = String.format(query, getInClauseForIdentifiers(seriesIdentifiers));
			ArrayList<String> arguments = new ArrayList<>();
			arguments.add(showcaseName);
			arguments.add(categoryName);
			arguments.add(String.format("%d", (int)range.location));
			arguments.add(String.format("%d", (int)range.length));
			Cursor c = mDatabase.rawQuery(query, arguments.toArray(new String[0]));
			ArrayList<DisplayUnit> displayUnits = new ArrayList<>();
			if ( c.moveToFirst() ) {
				while ( c.isAfterLast() == false ) {
					String displayUnitIdentifier = c.getString(0);
					String jsonString = c.getString(1);
					HashMap<String, Object> attributes = getDictionaryWithUTF8String(jsonString);
					HashMap<String, Object> md = new HashMap<String, Object>();
					md.putAll(attributes);
					DisplayUnit du = new DisplayUnit(displayUnitIdentifier, "showcase", showcaseName, md);
					displayUnits.add(du);
					c.moveToNext();
				}
			}
			c.close();
			return displayUnits;
		}
		catch ( Exception e ) {
			return null;
		}
	}

	public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForSeriesIdentifiersWithSortRule(NSRange range, String showcaseName, String categoryName, ArrayList<String> seriesIdentifiers, CatalogSortRule sortRule) {
		try {
			String query = "SELECT id, attr FROM showcases WHERE id IN ( SELECT id FROM ( SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? ) ) AND series IN (%s) ORDER BY %s LIMIT ?, ?";
			String inClause = getInClauseForIdentifiers(seriesIdentifiers);
			String orderClause = getOrderClauseForSortRule(sortRule, false);
			query = String.format(query, inClause, orderClause);
			ArrayList<String> arguments = new ArrayList<>();
			arguments.add(showcaseName);
			arguments.add(categoryName);
			arguments.add(String.format("%d", (int)range.location));
			arguments.add(String.format("%d", (int)range.length));
			Cursor c = mDatabase.rawQuery(query, arguments.toArray(new String[0]));
			ArrayList<DisplayUnit> displayUnits = new ArrayList<>();
			if ( c.moveToFirst() ) {
				while ( c.isAfterLast() == false ) {
					String displayUnitIdentifier = c.getString(0);
					String jsonString = c.getString(1);
					HashMap<String, Object> attributes = getDictionaryWithUTF8String(jsonString);
					HashMap<String, Object> md = new HashMap<String, Object>();
					md.putAll(attributes);
					DisplayUnit du = new DisplayUnit(displayUnitIdentifier, "showcase", showcaseName, md);
					displayUnits.add(du);
					c.moveToNext();
				}
			}
			c.close();
			return displayUnits;
		}
		catch ( Exception e ) {
			return null;
		}
	}

	/**
	 * Counts units listed under both the category and the membership of the showcase. Both
	 * subqueries must match, so a unit in only one of them is not counted.
	 */
	public int getNumberOfDisplayUnitsInShowcaseOfNameForCategoryForSeriesIdentifiers(String showcaseName, String categoryName, String membershipName, ArrayList<String> seriesIdentifiers) {
		try {
			String query = "SELECT COUNT(id) FROM showcases WHERE id IN ( SELECT id FROM ( SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? ) ) AND id IN ( SELECT id FROM ( SELECT id FROM showcase_to_membership WHERE showcase = ? AND membership = ? ) ) AND series IN (%s)";
			String inClause = getInClauseForIdentifiers(seriesIdentifiers);
			query = String.format(query, inClause);
			// Bound in placeholder order: showcase and category for the category subquery, then
			// showcase and membership for the membership subquery.
			ArrayList<String> arguments = new ArrayList<>();
			arguments.add(showcaseName);
			arguments.add(categoryName);
			arguments.add(showcaseName);
			arguments.add(membershipName);
			Cursor c = mDatabase.rawQuery(query, arguments.toArray(new String[0]));
			if ( c.getCount() == 0 ) {
				c.close();
				return Integer.MAX_VALUE - 1;
			}
			else {
				c.moveToFirst();
				int number = c.getInt(0);
				c.close();
				return number;
			}
		}
		catch ( Exception e ) {
			return Integer.MAX_VALUE - 1;
		}
	}

	public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategoryForSeriesIdentifiers(int index, String showcaseName, String categoryName, String membershipName, ArrayList<String> seriesIdentifiers) {
		try {
			// Four filter arguments precede the offset. The offset is the last ? and must be added
			// last.
			String query = "SELECT id, attr FROM showcases WHERE id IN ( SELECT id FROM ( SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? ) ) AND id IN ( SELECT id FROM ( SELECT id FROM showcase_to_membership WHERE showcase = ? AND membership = ? ) ) AND series IN (%s) LIMIT ?, 1";
			query = String.format(query, getInClauseForIdentifiers(seriesIdentifiers));
			ArrayList<String> arguments = new ArrayList<>();
			arguments.add(showcaseName);
			arguments.add(categoryName);
			arguments.add(showcaseName);
			arguments.add(membershipName);
			arguments.add(String.format("%d", index));
			Cursor c = mDatabase.rawQuery(query, arguments.toArray(new String[0]));
			if ( c.getCount() == 0 ) {
				c.close();
				return null;
			}
			else {
				c.moveToFirst();
				String displayUnitIdentifier = c.getString(0);
				String jsonString = c.getString(1);
				HashMap<String, Object> attributes = getDictionaryWithUTF8String(jsonString);
				HashMap<String, Object> md = new HashMap<String, Object>();
				md.putAll(attributes);
				DisplayUnit du = new DisplayUnit(displayUnitIdentifier, "showcase", showcaseName, md);
				c.close();
				return du;
			}
		}
		catch ( Exception e ) {
			return null;
		}
	}

	public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategoryForSeriesIdentifiersWithSortRule(int index, String showcaseName, String categoryName, String membershipName, ArrayList<String> seriesIdentifiers, CatalogSortRule sortRule) {
		try {
			String query = "SELECT id, attr FROM showcases WHERE id IN ( SELECT id FROM ( SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? ) ) AND id IN ( SELECT id FROM ( SELECT id FROM showcase_to_membership WHERE showcase = ? AND membership = ? ) ) AND series IN (%s) ORDER BY %s LIMIT ?, 1";
			String inClause = getInClauseForIdentifiers(seriesIdentifiers);
			String orderClause = getOrderClauseForSortRule(sortRule, false);
			query = String.format(query, inClause, orderClause);
			ArrayList<String> arguments = new ArrayList<>();
			arguments.add(showcaseName);
			arguments.add(categoryName);
			arguments.add(showcaseName);
			arguments.add(membershipName);
			arguments.add(String.format("%d", index));
			Cursor c = mDatabase.rawQuery(query, arguments.toArray(new String[0]));
			if ( c.getCount() == 0 ) {
				c.close();
				return null;
			}
			else {
				c.moveToFirst();
				String displayUnitIdentifier = c.getString(0);
				String jsonString = c.getString(1);
				HashMap<String, Object> attributes = getDictionaryWithUTF8String(jsonString);
				HashMap<String, Object> md = new HashMap<String, Object>();
				md.putAll(attributes);
				DisplayUnit du = new DisplayUnit(displayUnitIdentifier, "showcase", showcaseName, md);
				c.close();
				return du;
			}
		}
		catch ( Exception e ) {
			return null;
		}
	}

	/**
	 * Unsorted page of units that are in both the category and the membership, with location as
	 * offset and length as count.
	 */
	public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForSeriesIdentifiers(NSRange range, String showcaseName, String categoryName, String membershipName, ArrayList<String> seriesIdentifiers) {
		try {
			String query = "SELECT id, attr FROM showcases WHERE id IN ( SELECT id FROM ( SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? ) ) AND id IN ( SELECT id FROM ( SELECT id FROM showcase_to_membership WHERE showcase = ? AND membership = ? ) ) AND series IN (%s) LIMIT ?, ?";
			query = String.format(query, getInClauseForIdentifiers(seriesIdentifiers));
			ArrayList<String> arguments = new ArrayList<>();
			arguments.add(showcaseName);
			arguments.add(categoryName);
			arguments.add(showcaseName);
			arguments.add(membershipName);
			arguments.add(String.format("%d", (int) range.location));
			arguments.add(String.format("%d", (int) range.length));
			Cursor c = mDatabase.rawQuery(query, arguments.toArray(new String[0]));
			ArrayList<DisplayUnit> displayUnits = new ArrayList<>();
			if (c.moveToFirst()) {
				while (c.isAfterLast() == false) {
					String displayUnitIdentifier = c.getString(0);
					String jsonString = c.getString(1);
					HashMap<String, Object> attributes = getDictionaryWithUTF8String(jsonString);
					HashMap<String, Object> md = new HashMap<String, Object>();
					md.putAll(attributes);
					DisplayUnit du = new DisplayUnit(displayUnitIdentifier, "showcase", showcaseName, md);
					displayUnits.add(du);
					c.moveToNext();
				}
			}
			c.close();
			return displayUnits;
		} catch (Exception e) {
			return null;
		}
	}

/*
 * Queries that read display units from showcases, filtered by showcase,
 * category or membership and by item or series identifiers, with optional
 * sort rules and ranges.
 */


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
                return BaseKit.NotFound;
            }

            cursor.moveToFirst();
            count = cursor.getInt(0);
            cursor.close();
            return count;

        } catch (Exception exception) {
            return BaseKit.NotFound;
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
                return BaseKit.NotFound;
            }

            cursor.moveToFirst();
            count = cursor.getInt(0);
            cursor.close();
            return count;

        } catch (Exception exception) {
            return BaseKit.NotFound;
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
                return BaseKit.NotFound;
            }

            cursor.moveToFirst();
            count = cursor.getInt(0);
            cursor.close();
            return count;

        } catch (Exception exception) {
            return BaseKit.NotFound;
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

/**
 * Data access for showcases and collections. Reads combine the tables in the main schema with
 * same-named tables in the "aux" schema, while every write and delete here touches only the aux
 * tables. No method throws: failures are swallowed and reported as null, false, a default count,
 * or nothing at all for void methods.
 */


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

/**
 * Reads display units from the catalog, merging the collections tables of the main and aux
 * databases into one sequence per collection name.
 */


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
                int numberOfItems = cursor.getInt(0);
                cursor.close();
                return numberOfItems;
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
                int numberOfItems = cursor.getInt(0);
                cursor.close();
                return numberOfItems;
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

/**
 * Reads collection display units from two SQLite schemas on one connection: the main database and
 * one attached as "aux". Both hold collections and collection_to_category tables, and every query
 * here merges them into one list.
 */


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
                return BaseKit.NotFound;
            }
            cursor.moveToFirst();
            int count = cursor.getInt(0);
            cursor.close();
            return count;

        } catch (Exception e) {
            // 2147483646 is Integer.MAX_VALUE - 1 and is returned on both failure paths. A caller
            // can tell it from a real count only by its value.
            return BaseKit.NotFound;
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

// ----------------------------------------------------------------------------
//  Papyrus - DAO(Data Access Object) for store catalog File
// ----------------------------------------------------------------------------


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
                return BaseKit.NotFound;
            }
            cursor.moveToFirst();
            int result = cursor.getInt(0);
            cursor.close();
            return result;
        } catch (Exception ex) {
            return BaseKit.NotFound;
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
                return BaseKit.NotFound;
            }
            cursor.moveToFirst();
            int result = cursor.getInt(0);
            cursor.close();
            return result;
        } catch (Exception ex) {
            return BaseKit.NotFound;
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

/**
 * Reads display units from the collections table, filtered by collection name and a list of
 * series, and optionally by membership code and category. Paging works by row offset. Every unit
 * is built with the kind "collection" and the requested collection name.
 */


    /**
     * Returns the unit at a zero-based offset among rows of the collection whose series is in the
     * list, or null if there is none.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForSeriesIdentifiers(int index, String collectionName, ArrayList<String> seriesIdentifiers) {
        try {
            // With no ORDER BY, the row at a given offset follows SQLite's scan order and is not
            // fixed by any column.
            String sql = "SELECT id, attr FROM collections WHERE collection = ? AND series IN (%s) LIMIT ?, 1";
            sql = String.format(sql, getInClauseForIdentifiers(seriesIdentifiers));

            ArrayList<String> params = new ArrayList<>();
            params.add(collectionName);
            // SQLite reads "LIMIT a, b" as offset a and count b. Index 0 is the first matching
            // row, and an index past the end yields no row and a null return.
            params.add(String.format("%d", index));
            // Values bind to the ? marks in order: collection name, then offset. The series list
            // was spliced into the SQL text by String.format above, so it takes no entry here.
            Cursor results = mDatabase.rawQuery(sql, params.toArray(new String[0]));
            // No rows means the offset is past the end or nothing matched. The cursor is closed
            // before returning.
            if (results.getCount() == 0) {
                results.close();
                return null;
            }

            results.moveToFirst();
            String objId = results.getString(0);
            HashMap<String, Object> attr = this.getDictionaryWithUTF8String(results.getString(1));
            HashMap<String, Object> attr2 = new HashMap<>();
            // The unit gets a new map rather than the one returned by getDictionaryWithUTF8String.
            // The copy is shallow, so nested values are still shared.
            attr2.putAll(attr);
            DisplayUnit du = new DisplayUnit(objId, "collection", collectionName, attr2);

            results.close();

            return du;

        } catch (Exception e) {
        }
        // Any exception thrown while querying or building the unit ends here as null, including a
        // null mDatabase. A missing row and a failed load look the same to the caller.
        return null;
    }

    /**
     * Like the unsorted lookup, but the offset is taken after ordering by the sort rule.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForSeriesIdentifiersWithSortRule(int index, String collectionName, ArrayList<String> seriesIdentifiers, CatalogSortRule sortRule) {
        try {
            // The ORDER BY text comes from getOrderClauseForSortRule and is spliced in, not bound.
            // It sits before LIMIT, so the offset counts rows in sorted order.
            String sql = "SELECT id, attr FROM collections WHERE collection = ? AND series IN (%s) ORDER BY %s LIMIT ?, 1";
            sql = String.format(sql, getInClauseForIdentifiers(seriesIdentifiers), this.getOrderClauseForSortRule(sortRule, false));

            ArrayList<String> params = new ArrayList<>();
            params.add(collectionName);
            params.add(String.format("%d", index));
            Cursor results = mDatabase.rawQuery(sql, params.toArray(new String[0]));
            if (results.getCount() == 0) {
                results.close();
                return null;
            }

            results.moveToFirst();
            String objId = results.getString(0);
            HashMap<String, Object> attr = this.getDictionaryWithUTF8String(results.getString(1));
            HashMap<String, Object> attr2 = new HashMap<>();
            attr2.putAll(attr);
            DisplayUnit du = new DisplayUnit(objId, "collection", collectionName, attr2);

            results.close();

            return du;

        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Returns one page of units. Null means failure, and an empty list means no rows in range.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForSeriesIdentifiers(NSRange range, String collectionName, ArrayList<String> seriesIdentifiers) {
        try {
            String sql = "SELECT id, attr FROM collections WHERE collection = ? AND series IN (%s) LIMIT ?, ?";
            sql = String.format(sql, getInClauseForIdentifiers(seriesIdentifiers));

            ArrayList<String> params = new ArrayList<>();
            params.add(collectionName);
            params.add(String.format("%d", (int) range.location));
            // Example: location 20 and length 10 give LIMIT 20, 10, the 21st to 30th matching
            // rows, with fewer near the end. The casts narrow both fields to int.
            params.add(String.format("%d", (int) range.length));
            Cursor results = mDatabase.rawQuery(sql, params.toArray(new String[0]));

            ArrayList<DisplayUnit> displayUnits = new ArrayList<>();
            // moveToFirst returns false on an empty cursor, so no match gives an empty list, not
            // null.
            if (results.moveToFirst()) {
                while (!results.isAfterLast()) {
                    String objId = results.getString(0);
                    HashMap<String, Object> attr = this.getDictionaryWithUTF8String(results.getString(1));
                    HashMap<String, Object> attr2 = new HashMap<>();
                    attr2.putAll(attr);
                    DisplayUnit du = new DisplayUnit(objId, "collection", collectionName, attr2);
                    displayUnits.add(du);
                    results.moveToNext();
                }
            }
            results.close();

            return displayUnits;

        } catch (Exception e) {
        }
        // Null here means the query or a row conversion threw. An empty result is an empty list.
        return null;
    }

    /**
     * Sorted version of the page lookup. The range applies after ordering.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForSeriesIdentifiersWithSortRule(NSRange range, String collectionName, ArrayList<String> seriesIdentifiers, CatalogSortRule sortRule) {
        try {
            String sql = "SELECT id, attr FROM collections WHERE collection = ? AND series IN (%s) ORDER BY %s LIMIT ?, ?";
            sql = String.format(sql, getInClauseForIdentifiers(seriesIdentifiers), this.getOrderClauseForSortRule(sortRule, false));

            ArrayList<String> params = new ArrayList<>();
            params.add(collectionName);
            params.add(String.format("%d", (int) range.location));
            params.add(String.format("%d", (int) range.length));
            Cursor results = mDatabase.rawQuery(sql, params.toArray(new String[0]));

            ArrayList<DisplayUnit> displayUnits = new ArrayList<>();
            if (results.moveToFirst()) {
                while (!results.isAfterLast()) {
                    String objId = results.getString(0);
                    HashMap<String, Object> attr = this.getDictionaryWithUTF8String(results.getString(1));
                    HashMap<String, Object> attr2 = new HashMap<>();
                    attr2.putAll(attr);
                    DisplayUnit du = new DisplayUnit(objId, "collection", collectionName, attr2);
                    displayUnits.add(du);
                    results.moveToNext();
                }
            }
            results.close();

            return displayUnits;

        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Counts units in the collection that also belong to the given membership code and one of the
     * series.
     */
    public int getNumberOfDisplayUnitsInCollectionOfNameForSeriesIdentifiers(String collectionName, String membershipCode, ArrayList<String> seriesIdentifiers) {
        try {
            // The membership subquery also filters by collection, so a membership row for the same
            // id under another collection is not counted.
            String sql = "SELECT COUNT(id) FROM collections WHERE collection = ? AND id IN ( SELECT id FROM ( SELECT id FROM collection_to_membership WHERE collection = ? AND membership = ? ) ) AND series IN (%s)";
            sql = String.format(sql, getInClauseForIdentifiers(seriesIdentifiers));

            ArrayList<String> params = new ArrayList<>();
            params.add(collectionName);
            // The name is bound twice because it fills two ? marks, one in the outer query and one
            // in the subquery. The order must stay: outer collection, subquery collection,
            // membership code.
            params.add(collectionName);
            params.add(membershipCode);
            Cursor results = mDatabase.rawQuery(sql, params.toArray(new String[0]));
            if (results.getCount() == 0) {
                results.close();
                // This value is returned both here and from the catch block, so a caller cannot
                // tell an empty cursor from a failed query. A COUNT without GROUP BY always yields
                // one row, so a real zero comes back as 0, not as this value.
                return BaseKit.NotFound;
            }

            results.moveToFirst();
            int count = results.getInt(0);
            results.close();

            return count;

        } catch (Exception e) {
        }
        return BaseKit.NotFound;
    }

    /**
     * Single-unit lookup further restricted to ids listed for this membership code within the same
     * collection.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForSeriesIdentifiers(int index, String collectionName, String membershipCode, ArrayList<String> seriesIdentifiers) {
        try {
            String sql = "SELECT id, attr FROM collections WHERE collection = ? AND id IN ( SELECT id FROM ( SELECT id FROM collection_to_membership WHERE collection = ? AND membership = ? ) ) AND series IN (%s) LIMIT ?, 1";
            sql = String.format(sql, getInClauseForIdentifiers(seriesIdentifiers));

            ArrayList<String> params = new ArrayList<>();
            params.add(collectionName);
            params.add(collectionName);
            params.add(membershipCode);
            // Offset binds last because LIMIT is the last ? in the statement.
            params.add(String.format("%d", index));
            Cursor results = mDatabase.rawQuery(sql, params.toArray(new String[0]));
            if (results.getCount() == 0) {
                results.close();
                return null;
            }

            results.moveToFirst();
            String objId = results.getString(0);
            HashMap<String, Object> attr = this.getDictionaryWithUTF8String(results.getString(1));
            HashMap<String, Object> attr2 = new HashMap<>();
            attr2.putAll(attr);
            DisplayUnit du = new DisplayUnit(objId, "collection", collectionName, attr2);

            results.close();

            return du;

        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Membership-restricted lookup with the offset taken after sorting.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForSeriesIdentifiersWithSortRule(int index, String collectionName, String membershipCode, ArrayList<String> seriesIdentifiers, CatalogSortRule sortRule) {
        try {
            String sql = "SELECT id, attr FROM collections WHERE collection = ? AND id IN ( SELECT id FROM ( SELECT id FROM collection_to_membership WHERE collection = ? AND membership = ? ) ) AND series IN (%s) ORDER BY %s LIMIT ?, 1";
            sql = String.format(sql, getInClauseForIdentifiers(seriesIdentifiers), this.getOrderClauseForSortRule(sortRule, false));

            ArrayList<String> params = new ArrayList<>();
            params.add(collectionName);
            params.add(collectionName);
            params.add(membershipCode);
            params.add(String.format("%d", index));
            Cursor results = mDatabase.rawQuery(sql, params.toArray(new String[0]));
            if (results.getCount() == 0) {
                results.close();
                return null;
            }

            results.moveToFirst();
            String objId = results.getString(0);
            HashMap<String, Object> attr = this.getDictionaryWithUTF8String(results.getString(1));
            HashMap<String, Object> attr2 = new HashMap<>();
            attr2.putAll(attr);
            DisplayUnit du = new DisplayUnit(objId, "collection", collectionName, attr2);

            results.close();

            return du;

        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Page of membership-restricted units in unsorted scan order.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForSeriesIdentifiers(NSRange range, String collectionName, String membershipCode, ArrayList<String> seriesIdentifiers) {
        try {
            String sql = "SELECT id, attr FROM collections WHERE collection = ? AND id IN ( SELECT id FROM ( SELECT id FROM collection_to_membership WHERE collection = ? AND membership = ? ) ) AND series IN (%s) LIMIT ?, ?";
            sql = String.format(sql, getInClauseForIdentifiers(seriesIdentifiers));

            ArrayList<String> params = new ArrayList<>();
            params.add(collectionName);
            params.add(collectionName);
            params.add(membershipCode);
            params.add(String.format("%d", (int) range.location));
            params.add(String.format("%d", (int) range.length));
            Cursor results = mDatabase.rawQuery(sql, params.toArray(new String[0]));

            ArrayList<DisplayUnit> displayUnits = new ArrayList<>();
            if (results.moveToFirst()) {
                while (!results.isAfterLast()) {
                    String objId = results.getString(0);
                    HashMap<String, Object> attr = this.getDictionaryWithUTF8String(results.getString(1));
                    HashMap<String, Object> attr2 = new HashMap<>();
                    attr2.putAll(attr);
                    DisplayUnit du = new DisplayUnit(objId, "collection", collectionName, attr2);
                    displayUnits.add(du);
                    results.moveToNext();
                }
            }
            results.close();

            return displayUnits;

        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Page of membership-restricted units. The range applies after sorting.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForSeriesIdentifiersWithSortRule(NSRange range, String collectionName, String membershipCode, ArrayList<String> seriesIdentifiers, CatalogSortRule sortRule) {
        try {
            String sql = "SELECT id, attr FROM collections WHERE collection = ? AND id IN ( SELECT id FROM ( SELECT id FROM collection_to_membership WHERE collection = ? AND membership = ? ) ) AND series IN (%s) ORDER BY %s LIMIT ?, ?";
            sql = String.format(sql, getInClauseForIdentifiers(seriesIdentifiers), this.getOrderClauseForSortRule(sortRule, false));

            ArrayList<String> params = new ArrayList<>();
            params.add(collectionName);
            params.add(collectionName);
            params.add(membershipCode);
            params.add(String.format("%d", (int) range.location));
            params.add(String.format("%d", (int) range.length));
            Cursor results = mDatabase.rawQuery(sql, params.toArray(new String[0]));

            ArrayList<DisplayUnit> displayUnits = new ArrayList<>();
            if (results.moveToFirst()) {
                while (!results.isAfterLast()) {
                    String objId = results.getString(0);
                    HashMap<String, Object> attr = this.getDictionaryWithUTF8String(results.getString(1));
                    HashMap<String, Object> attr2 = new HashMap<>();
                    attr2.putAll(attr);
                    DisplayUnit du = new DisplayUnit(objId, "collection", collectionName, attr2);
                    displayUnits.add(du);
                    results.moveToNext();
                }
            }
            results.close();

            return displayUnits;

        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Counts units listed under the category for this collection whose series is in the list.
     */
    public int getNumberOfDisplayUnitsInCollectionOfNameForCategoryForSeriesIdentifiers(String collectionName, String categoryName, ArrayList<String> seriesIdentifiers) {
        try {
            // Category queries never test collections.collection directly. Collection and category
            // narrow the rows only through collection_to_category.
            String sql = "SELECT COUNT(id) FROM collections WHERE id IN ( SELECT id FROM ( SELECT id FROM collection_to_category WHERE collection = ? AND category = ? ) ) AND series IN (%s)";
            sql = String.format(sql, getInClauseForIdentifiers(seriesIdentifiers));

            ArrayList<String> params = new ArrayList<>();
            params.add(collectionName);
            params.add(categoryName);
            Cursor results = mDatabase.rawQuery(sql, params.toArray(new String[0]));
            if (results.getCount() == 0) {
                results.close();
                // Same value as the catch block below, so an empty cursor and a thrown exception
                // look alike to the caller.
                return BaseKit.NotFound;
            }

            results.moveToFirst();
            int count = results.getInt(0);
            results.close();

            return count;

        } catch (Exception e) {
        }
        return BaseKit.NotFound;
    }

    /**
     * Returns the unit at an offset among the category's rows, or null.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoryForSeriesIdentifiers(int index, String collectionName, String categoryName, ArrayList<String> seriesIdentifiers) {
        try {
            String sql = "SELECT id, attr FROM collections WHERE id IN ( SELECT id FROM ( SELECT id FROM collection_to_category WHERE collection = ? AND category = ? ) ) AND series IN (%s) LIMIT ?, 1";
            sql = String.format(sql, getInClauseForIdentifiers(seriesIdentifiers));

            ArrayList<String> params = new ArrayList<>();
            params.add(collectionName);
            params.add(categoryName);
            params.add(String.format("%d", index));
            Cursor results = mDatabase.rawQuery(sql, params.toArray(new String[0]));
            if (results.getCount() == 0) {
                results.close();
                return null;
            }

            results.moveToFirst();
            String objId = results.getString(0);
            HashMap<String, Object> attr = this.getDictionaryWithUTF8String(results.getString(1));
            HashMap<String, Object> attr2 = new HashMap<>();
            attr2.putAll(attr);
            DisplayUnit du = new DisplayUnit(objId, "collection", collectionName, attr2);

            results.close();

            return du;

        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Category lookup with the offset taken after sorting.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoryForSeriesIdentifiersWithSortRule(int index, String collectionName, String categoryName, ArrayList<String> seriesIdentifiers, CatalogSortRule sortRule) {
        try {
            String sql = "SELECT id, attr FROM collections WHERE id IN ( SELECT id FROM ( SELECT id FROM collection_to_category WHERE collection = ? AND category = ? ) ) AND series IN (%s) ORDER BY %s LIMIT ?, 1";
            sql = String.format(sql, getInClauseForIdentifiers(seriesIdentifiers), this.getOrderClauseForSortRule(sortRule, false));

            ArrayList<String> params = new ArrayList<>();
            params.add(collectionName);
            params.add(categoryName);
            params.add(String.format("%d", index));
            Cursor results = mDatabase.rawQuery(sql, params.toArray(new String[0]));
            if (results.getCount() == 0) {
                results.close();
                return null;
            }

            results.moveToFirst();
            String objId = results.getString(0);
            HashMap<String, Object> attr = this.getDictionaryWithUTF8String(results.getString(1));
            HashMap<String, Object> attr2 = new HashMap<>();
            attr2.putAll(attr);
            DisplayUnit du = new DisplayUnit(objId, "collection", collectionName, attr2);

            results.close();

            return du;

        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Page of category units. Null means failure, and an empty list means none in range.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoryForSeriesIdentifiers(NSRange range, String collectionName, String categoryName, ArrayList<String> seriesIdentifiers) {
        try {
            String sql = "SELECT id, attr FROM collections WHERE id IN ( SELECT id FROM ( SELECT id FROM collection_to_category WHERE collection = ? AND category = ? ) ) AND series IN (%s) LIMIT ?, ?";
            sql = String.format(sql, getInClauseForIdentifiers(seriesIdentifiers));

            ArrayList<String> params = new ArrayList<>();
            params.add(collectionName);
            params.add(categoryName);
            params.add(String.format("%d", (int) range.location));
            params.add(String.format("%d", (int) range.length));
            Cursor results = mDatabase.rawQuery(sql, params.toArray(new String[0]));

            ArrayList<DisplayUnit> displayUnits = new ArrayList<>();
            if (results.moveToFirst()) {
                while (!results.isAfterLast()) {
                    String objId = results.getString(0);
                    HashMap<String, Object> attr = this.getDictionaryWithUTF8String(results.getString(1));
                    HashMap<String, Object> attr2 = new HashMap<>();
                    attr2.putAll(attr);
                    DisplayUnit du = new DisplayUnit(objId, "collection", collectionName, attr2);
                    displayUnits.add(du);
                    results.moveToNext();
                }
            }
            results.close();

            return displayUnits;

        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Sorted page of category units.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoryForSeriesIdentifiersWithSortRule(NSRange range, String collectionName, String categoryName, ArrayList<String> seriesIdentifiers, CatalogSortRule sortRule) {
        try {
            String sql = "SELECT id, attr FROM collections WHERE id IN ( SELECT id FROM ( SELECT id FROM collection_to_category WHERE collection = ? AND category = ? ) ) AND series IN (%s) ORDER BY %s LIMIT ?, ?";
            sql = String.format(sql, getInClauseForIdentifiers(seriesIdentifiers), this.getOrderClauseForSortRule(sortRule, false));

            ArrayList<String> params = new ArrayList<>();
            params.add(collectionName);
            params.add(categoryName);
            params.add(String.format("%d", (int) range.location));
            params.add(String.format("%d", (int) range.length));
            Cursor results = mDatabase.rawQuery(sql, params.toArray(new String[0]));

            ArrayList<DisplayUnit> displayUnits = new ArrayList<>();
            if (results.moveToFirst()) {
                while (!results.isAfterLast()) {
                    String objId = results.getString(0);
                    HashMap<String, Object> attr = this.getDictionaryWithUTF8String(results.getString(1));
                    HashMap<String, Object> attr2 = new HashMap<>();
                    attr2.putAll(attr);
                    DisplayUnit du = new DisplayUnit(objId, "collection", collectionName, attr2);
                    displayUnits.add(du);
                    results.moveToNext();
                }
            }
            results.close();

            return displayUnits;

        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Counts units that are in both the category and the membership for this collection.
     */
    public int getNumberOfDisplayUnitsInCollectionOfNameForCategoryForSeriesIdentifiers(String collectionName, String categoryName, String membershipCode, ArrayList<String> seriesIdentifiers) {
        try {
            // Four marks come before the series list: the category pair (collection, category),
            // then the membership pair (collection, membership). The params below must follow that
            // order.
            String sql = "SELECT COUNT(id) FROM collections WHERE id IN ( SELECT id FROM ( SELECT id FROM collection_to_category WHERE collection = ? AND category = ? ) ) AND id IN ( SELECT id FROM ( SELECT id FROM collection_to_membership WHERE collection = ? AND membership = ? ) ) AND series IN (%s)";
            sql = String.format(sql, getInClauseForIdentifiers(seriesIdentifiers));

            ArrayList<String> params = new ArrayList<>();
            params.add(collectionName);
            params.add(categoryName);
            params.add(collectionName);
            params.add(membershipCode);
            Cursor results = mDatabase.rawQuery(sql, params.toArray(new String[0]));
            if (results.getCount() == 0) {
                results.close();
                // Same value as the catch block below, so an empty cursor and a thrown exception
                // look alike to the caller.
                return BaseKit.NotFound;
            }

            results.moveToFirst();
            int count = results.getInt(0);
            results.close();

            return count;

        } catch (Exception e) {
        }
        return BaseKit.NotFound;
    }

    /**
     * Returns the unit at an offset among ids that pass both the category and the membership
     * filters.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoryForSeriesIdentifiers(int index, String collectionName, String categoryName, String membershipCode, ArrayList<String> seriesIdentifiers) {
        try {
            String sql = "SELECT id, attr FROM collections WHERE id IN ( SELECT id FROM ( SELECT id FROM collection_to_category WHERE collection = ? AND category = ? ) ) AND id IN ( SELECT id FROM ( SELECT id FROM collection_to_membership WHERE collection = ? AND membership = ? ) ) AND series IN (%s) LIMIT ?, 1";
            sql = String.format(sql, getInClauseForIdentifiers(seriesIdentifiers));

            ArrayList<String> params = new ArrayList<>();
            params.add(collectionName);
            params.add(categoryName);
            params.add(collectionName);
            params.add(membershipCode);
            // The offset is the fifth bound value, after both collection and code pairs.
            params.add(String.format("%d", index));
            Cursor results = mDatabase.rawQuery(sql, params.toArray(new String[0]));
            if (results.getCount() == 0) {
                results.close();
                return null;
            }

            results.moveToFirst();
            String objId = results.getString(0);
            HashMap<String, Object> attr = this.getDictionaryWithUTF8String(results.getString(1));
            HashMap<String, Object> attr2 = new HashMap<>();
            attr2.putAll(attr);
            DisplayUnit du = new DisplayUnit(objId, "collection", collectionName, attr2);

            results.close();

            return du;

        } catch (Exception e) {
        }
        return null;
    }

/**
 * Looks up collection display units in the catalog database by collection, category, membership,
 * series or item. Every method catches all exceptions and reports failure as null or
 * Integer.MAX_VALUE - 1 instead of throwing.
 */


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
            
            Cursor cursor = mDatabase.rawQuery(SQL, bindings.toArray(new String[0]));
            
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
            
            Cursor cursor = mDatabase.rawQuery(SQL, bindings.toArray(new String[0]));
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
            
            Cursor cursor = mDatabase.rawQuery(SQL, bindings.toArray(new String[0]));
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
        
            Cursor cursor = mDatabase.rawQuery(SQL, bindings.toArray(new String[0]));
            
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
            
            Cursor cursor = mDatabase.rawQuery(SQL, bindings.toArray(new String[0]));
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
            
            Cursor cursor = mDatabase.rawQuery(SQL, bindings.toArray(new String[0]));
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
            
            
            Cursor cursor = mDatabase.rawQuery(SQL, bindings.toArray(new String[0]));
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
            
            
            Cursor cursor = mDatabase.rawQuery(SQL, bindings.toArray(new String[0]));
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
        
            Cursor cursor = mDatabase.rawQuery(SQL, bindings.toArray(new String[0]));
            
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
            
            Cursor cursor = mDatabase.rawQuery(SQL, bindings.toArray(new String[0]));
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
            
            Cursor cursor = mDatabase.rawQuery(SQL, bindings.toArray(new String[0]));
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
            
            
            Cursor cursor = mDatabase.rawQuery(SQL, bindings.toArray(new String[0]));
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
            
            
            Cursor cursor = mDatabase.rawQuery(SQL, bindings.toArray(new String[0]));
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
        
            Cursor cursor = mDatabase.rawQuery(SQL, bindings.toArray(new String[0]));
            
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
            
            Cursor cursor = mDatabase.rawQuery(SQL, bindings.toArray(new String[0]));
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
            
            Cursor cursor = mDatabase.rawQuery(SQL, bindings.toArray(new String[0]));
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
 * Reads catalog display units, categories and state params from the main tables, together with an
 * attached schema named aux. Every write goes to aux.* only, and the main tables are never
 * modified here. Exceptions never escape: each method falls back to null, false, 2147483646 or a
 * silent no-op.
 */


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
        int result = BaseKit.NotFound;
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
                result = BaseKit.NotFound;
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

/**
 * Writes go only to tables in the attached "aux" schema. Most reads combine aux with the
 * same-named main table, checking aux first where only one row is used.
 */


    /**
     * Returns null when the language is not a plain identifier, when no row matches the key, or
     * when the query throws.
     */
    public String getLocalizedStringForKey(String key, String language) {
        try {
            // Column names cannot be bound as parameters, so the language is formatted into the
            // SQL text below. Allowing only one identifier (letters, digits, underscore, not
            // starting with a digit) keeps it to a single column name. A language with no matching
            // column makes SQLite throw, and the catch turns that into null.
            if (language == null || !language.matches("[A-Za-z_][A-Za-z0-9_]*")) {
                return null;
            }

            String query = String.format("SELECT %s FROM strings WHERE key = ?", language);
            ArrayList<String> args = new ArrayList<>();
            args.add(key);

            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[0]));

            // getCount fills the cursor and so runs the query; zero rows means no entry in either
            // schema.
            if (cursor.getCount() == 0) {
                cursor.close();

                return null;
            }

            // Only the first matching row is used if the key appears more than once.
            cursor.moveToFirst();
            String string = cursor.getString(0);

            cursor.close();

            return string;
        } catch (Exception e) {
            return null;
        }
    }

    public void setProduct(StoreProduct product) {
        try {
            String query = "INSERT OR REPLACE INTO aux.products (id, free_of_charge, attr) VALUES (?, ?, ?)";
            ArrayList<String> args = new ArrayList<>();
            args.add(product.getIdentifier());
            // Every argument is bound as a string, so the flag goes in as "1" or "0". Readers
            // treat any nonzero value as free of charge.
            args.add(String.valueOf(product.isFreeOfCharge() ? 1 : 0));
            args.add(BKJsonWriter.stringWithDict(product.getDataDict()));

            // rawQuery only compiles the statement; SQLite runs it when the cursor is first
            // filled. Moving the cursor is what actually performs the INSERT OR REPLACE, so
            // dropping this line would silently skip the write.
            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[0]));

            cursor.moveToLast();
            cursor.close();
        } catch (Exception e) {
        }

        // Runs even when the product insert above failed, because that exception is swallowed.
        // Link rows can therefore exist for a product with no aux.products row.
        setStoresForProduct(product.getStores(), product);
        setItemsForProduct(product.getItems(), product);
    }

    protected void setStoresForProduct(ArrayList<String> storeIdentifiers, StoreProduct product) {
        // Existing aux links are deleted first, so the given list replaces the product's stores
        // instead of adding to them. Each insert has its own try, so one failing row does not stop
        // the rest.
        removeStoresForProduct(product);

        for (String storeIdentifier : NSArray.safeArray(storeIdentifiers)) {
            try {
                String query = "INSERT INTO aux.product_to_store (product, store) VALUES (?, ?)";
                ArrayList<String> args = new ArrayList<>();
                args.add(product.getIdentifier());
                args.add(storeIdentifier);

                Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[0]));

                cursor.moveToLast();
                cursor.close();
            } catch (Exception e) {
            }
        }
    }

    protected void removeStoresForProduct(StoreProduct product) {
        try {
            String query = "DELETE FROM aux.product_to_store WHERE product = ?";
            ArrayList<String> args = new ArrayList<>();
            args.add(product.getIdentifier());

            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[0]));

            cursor.moveToLast();
            cursor.close();
        } catch (Exception e) {
        }
    }

    protected void setItemsForProduct(ArrayList<String> itemIdentifiers, StoreProduct product) {
        // Same replace-then-insert pattern as the store links: old aux item links are removed
        // before the new list is written.
        removeItemsForProduct(product);

        for (String itemIdentifier : NSArray.safeArray(itemIdentifiers)) {
            try {
                String query = "INSERT INTO aux.product_to_item (product, item) VALUES (?, ?)";
                ArrayList<String> args = new ArrayList<>();
                args.add(product.getIdentifier());
                args.add(itemIdentifier);

                Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[0]));

                cursor.moveToLast();
                cursor.close();
            } catch (Exception e) {
            }
        }
    }

    protected void removeItemsForProduct(StoreProduct product) {
        try {
            String query = "DELETE FROM aux.product_to_item WHERE product = ?";
            ArrayList<String> args = new ArrayList<>();
            args.add(product.getIdentifier());

            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[0]));

            cursor.moveToLast();
            cursor.close();
        } catch (Exception e) {
        }
    }

    public StoreProduct getProductForIdentifier(String identifier) {
        // Links are loaded before the product row. Either result may be null if its query threw,
        // and both are fetched even when the product turns out not to exist.
        ArrayList stores = getStoresOfProductForIdentifier(identifier);
        ArrayList<String> items = getItemsOfProductForIdentifier(identifier);

        try {
            // Aux rows come first in the UNION ALL and only the first row is read, so a product
            // saved through setProduct shadows the main catalog entry with the same id.
            String query = "SELECT free_of_charge, attr FROM aux.products WHERE id = ? " +
                    "UNION ALL " +
                    "SELECT free_of_charge, attr FROM products WHERE id = ? ";
            ArrayList<String> args = new ArrayList<>();
            args.add(identifier);
            args.add(identifier);

            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[0]));

            if (cursor.getCount() == 0) {
                cursor.close();

                return null;
            }

            cursor.moveToFirst();
            boolean freeOfCharge = (cursor.getInt(0) != 0);
            HashMap<String, Object> attributes = getDictionaryWithUTF8String(cursor.getString(1));

            // A null (query failed) or empty store list falls back to a single store. Free
            // products get "jalsavo" and all others get mDefaultStore.
            if (stores == null || stores.size() == 0) {
                if (freeOfCharge) {
                    stores = NSArray.getArrayWithObjects(new String[]{"jalsavo"});
                } else {
                    stores = NSArray.getArrayWithObjects(new String[]{mDefaultStore});
                }
            }

            StoreProduct product = new StoreProduct(identifier, stores, freeOfCharge, items, attributes);

            cursor.close();

            return product;
        } catch (Exception e) {
            return null;
        }
    }

    protected ArrayList<String> getStoresOfProductForIdentifier(String identifier) {
        try {
            // Each branch joins mappings to products in the same schema, so a store mapping is
            // returned only when its product row is in that same schema. Rows from both schemas
            // are concatenated rather than one overriding the other, so a store listed in both
            // appears twice.
            String query = "SELECT s.store, p.free_of_charge FROM aux.product_to_store s, aux.products p WHERE s.product = ? AND s.product = p.id " +
                    "UNION ALL " +
                    "SELECT s.store, p.free_of_charge FROM product_to_store s, products p WHERE s.product = ? AND s.product = p.id ";
            ArrayList<String> args = new ArrayList<>();
            args.add(identifier);
            args.add(identifier);

            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[0]));

            ArrayList<String> stores = new ArrayList<>();

            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    stores.add(cursor.getString(0));

                    cursor.moveToNext();
                }
            }

            cursor.close();

            return stores;
        } catch (Exception e) {
            return null;
        }
    }

    protected ArrayList<String> getItemsOfProductForIdentifier(String identifier) {
        try {
            // Like the store list, items from aux and main are concatenated, so an item linked in
            // both appears twice.
            String query = "SELECT item FROM aux.product_to_item WHERE product = ? " +
                    "UNION ALL " +
                    "SELECT item FROM product_to_item WHERE product = ? ";
            ArrayList<String> args = new ArrayList<>();
            args.add(identifier);
            args.add(identifier);

            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[0]));

            ArrayList<String> items = new ArrayList<>();

            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    items.add(cursor.getString(0));

                    cursor.moveToNext();
                }
            }

            cursor.close();

            return items;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Upserts the series into aux.series as JSON. Unlike setItem it writes no link rows, and
     * failures are swallowed.
     */
    public void setSeries(StoreSeries series) {
        try {
            String query = "INSERT OR REPLACE INTO aux.series (id, attr) VALUES (?, ?)";
            ArrayList<String> args = new ArrayList<>();
            args.add(series.getIdentifier());
            args.add(BKJsonWriter.stringWithDict(series.getDataDict()));

            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[0]));

            cursor.moveToLast();
            cursor.close();
        } catch (Exception e) {
        }
    }

    /**
     * Returns null when no row exists in either schema or when anything throws. The title is taken
     * from the "title" key of the stored attributes.
     */
    public StoreSeries getSeriesForIdentifier(String identifier) {
        try {
            String query = "SELECT attr FROM aux.series WHERE id = ? " +
                    "UNION ALL " +
                    "SELECT attr FROM series WHERE id = ? ";
            ArrayList<String> args = new ArrayList<>();
            args.add(identifier);
            args.add(identifier);

            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[0]));

            if (cursor.getCount() == 0) {
                cursor.close();

                return null;
            }

            cursor.moveToFirst();

            HashMap<String, Object> attributes = getDictionaryWithUTF8String(cursor.getString(0));
            StoreSeries series = new StoreSeries(identifier, NSDictionary.getStringForKey(attributes, "title"), attributes);

            cursor.close();

            return series;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Writes the item row, then always rewrites its series links, even if the row insert threw.
     */
    public void setItem(StoreItem item) {
        try {
            String query = "INSERT OR REPLACE INTO aux.items (id, attr) VALUES (?, ?)";
            ArrayList<String> args = new ArrayList<>();
            args.add(item.getIdentifier());
            args.add(BKJsonWriter.stringWithDict(item.getDataDict()));

            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[0]));

            cursor.moveToLast();
            cursor.close();
        } catch (Exception e) {
        }

        setSeriesForItem(item.getSeries(), item);
    }

    protected void setSeriesForItem(ArrayList<String> seriesIdentifiers, StoreItem item) {
        // Replaces the item's aux series links with the given list. Each insert failure is
        // swallowed on its own.
        removeSeriesForItem(item);

        for (String seriesIdentifier : NSArray.safeArray(seriesIdentifiers)) {
            try {
                String query = "INSERT INTO aux.item_to_series (item, series) VALUES (?, ?)";
                ArrayList<String> args = new ArrayList<>();
                args.add(item.getIdentifier());
                args.add(seriesIdentifier);

                Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[0]));

                cursor.moveToLast();
                cursor.close();
            } catch (Exception e) {
            }
        }
    }

    protected void removeSeriesForItem(StoreItem item) {
        try {
            String query = "DELETE FROM aux.item_to_series WHERE item = ?";
            ArrayList<String> args = new ArrayList<>();
            args.add(item.getIdentifier());

            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[0]));

            cursor.moveToLast();
            cursor.close();
        } catch (Exception e) {
        }
    }

    /**
     * Series links are read before the item row, and only from the main schema. Returns null when
     * no item row exists or on any exception.
     */
    public StoreItem getItemForIdentifier(String identifier) {
        ArrayList<String> series = getSeriesOfItemForIdentifier(identifier);

        try {
            String query = "SELECT attr FROM aux.items WHERE id = ? " +
                    "UNION ALL " +
                    "SELECT attr FROM items WHERE id = ? ";
            ArrayList<String> args = new ArrayList<>();
            args.add(identifier);
            args.add(identifier);

            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[0]));

            if (cursor.getCount() == 0) {
                cursor.close();

                return null;
            }

            cursor.moveToFirst();

            HashMap<String, Object> attributes = getDictionaryWithUTF8String(cursor.getString(0));
            StoreItem item = new StoreItem(identifier, NSDictionary.getStringForKey(attributes, "title"), series, attributes);

            cursor.close();

            return item;
        } catch (Exception e) {
            return null;
        }
    }

    protected ArrayList<String> getSeriesOfItemForIdentifier(String identifier) {
        try {
            // Reads only the main item_to_series table; rows in aux.item_to_series are not part of
            // this result.
            String query = "SELECT series FROM item_to_series WHERE item = ?";
            ArrayList<String> args = new ArrayList<>();
            args.add(identifier);

            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[0]));

            ArrayList<String> series = new ArrayList<>();

            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    series.add(cursor.getString(0));

                    cursor.moveToNext();
                }
            }

            cursor.close();

            return series;
        } catch (Exception e) {
            return null;
        }
    }

    public void setMembership(StoreMembership membership) {
        try {
            String query = "INSERT OR REPLACE INTO aux.memberships (id, attr) VALUES (?, ?)";
            ArrayList<String> args = new ArrayList<>();
            args.add(membership.getIdentifier());
            args.add(BKJsonWriter.stringWithDict(membership.getDataDict()));

            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[0]));

            cursor.moveToLast();
            cursor.close();
        } catch (Exception e) {
        }
    }

    /**
     * Aux is checked first and only the first row is used. Returns null if the id is missing or
     * anything throws.
     */
    public StoreMembership getMembershipForIdentifier(String identifier) {
        try {
            String query = "SELECT attr FROM aux.memberships WHERE id = ? " +
                    "UNION ALL " +
                    "SELECT attr FROM memberships WHERE id = ? ";
            ArrayList<String> args = new ArrayList<>();
            args.add(identifier);
            args.add(identifier);

            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[0]));

            if (cursor.getCount() == 0) {
                cursor.close();

                return null;
            }

            cursor.moveToFirst();

            HashMap<String, Object> attributes = getDictionaryWithUTF8String(cursor.getString(0));
            StoreMembership membership = new StoreMembership(identifier, NSDictionary.getStringForKey(attributes, "title"), attributes);

            cursor.close();

            return membership;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Upserts by id into aux.points; the whole data dictionary is stored as JSON in attr, and
     * failures are swallowed.
     */
    public void setPoints(StorePoints points) {
        try {
            String query = "INSERT OR REPLACE INTO aux.points (id, attr) VALUES (?, ?)";
            ArrayList<String> args = new ArrayList<>();
            args.add(points.getIdentifier());
            args.add(BKJsonWriter.stringWithDict(points.getDataDict()));

            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[0]));

            cursor.moveToLast();
            cursor.close();
        } catch (Exception e) {
        }
    }

    /**
     * Aux row first, then main; the first row wins. Null on a missing id or any exception.
     */
    public StorePoints getPointsForIdentifier(String identifier) {
        try {
            String query = "SELECT attr FROM aux.points WHERE id = ? " +
                    "UNION ALL " +
                    "SELECT attr FROM points WHERE id = ? ";
            ArrayList<String> args = new ArrayList<>();
            args.add(identifier);
            args.add(identifier);

            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[0]));

            if (cursor.getCount() == 0) {
                cursor.close();

                return null;
            }

            cursor.moveToFirst();

            HashMap<String, Object> attributes = getDictionaryWithUTF8String(cursor.getString(0));
            StorePoints points = new StorePoints(identifier, NSDictionary.getStringForKey(attributes, "title"), attributes);

            cursor.close();

            return points;
        } catch (Exception e) {
            return null;
        }
    }

    public void setEvent(StoreEvent event) {
        try {
            String query = "INSERT OR REPLACE INTO aux.events (id, attr) VALUES (?, ?)";
            ArrayList<String> args = new ArrayList<>();
            args.add(event.getIdentifier());
            args.add(BKJsonWriter.stringWithDict(event.getDataDict()));

            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[0]));

            cursor.moveToLast();
            cursor.close();
        } catch (Exception e) {
        }
    }

    /**
     * Aux row first, then main; the first row wins. Null on a missing id or any exception.
     */
    public StoreEvent getEventForIdentifier(String identifier) {
        try {
            String query = "SELECT attr FROM aux.events WHERE id = ? " +
                    "UNION ALL " +
                    "SELECT attr FROM events WHERE id = ? ";
            ArrayList<String> args = new ArrayList<>();
            args.add(identifier);
            args.add(identifier);

            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[0]));

            if (cursor.getCount() == 0) {
                cursor.close();

                return null;
            }

            cursor.moveToFirst();

            HashMap<String, Object> attributes = getDictionaryWithUTF8String(cursor.getString(0));
            StoreEvent event = new StoreEvent(identifier, NSDictionary.getStringForKey(attributes, "title"), attributes);

            cursor.close();

            return event;
        } catch (Exception e) {
            return null;
        }
    }

    public void setApp(StoreApp app) {
        try {
            String query = "INSERT OR REPLACE INTO aux.apps (id, attr) VALUES (?, ?)";
            ArrayList<String> args = new ArrayList<>();
            args.add(app.getIdentifier());
            args.add(BKJsonWriter.stringWithDict(app.getDataDict()));

            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[0]));

            cursor.moveToLast();
            cursor.close();
        } catch (Exception e) {
        }
    }

    /**
     * Aux row first, then main; the first row wins. Null on a missing id or any exception.
     */
    public StoreApp getAppForIdentifier(String identifier) {
        try {
            String query = "SELECT attr FROM aux.apps WHERE id = ? " +
                    "UNION ALL " +
                    "SELECT attr FROM apps WHERE id = ? ";
            ArrayList<String> args = new ArrayList<>();
            args.add(identifier);
            args.add(identifier);

            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[0]));

            if (cursor.getCount() == 0) {
                cursor.close();

                return null;
            }

            cursor.moveToFirst();

            HashMap<String, Object> attributes = getDictionaryWithUTF8String(cursor.getString(0));
            StoreApp app = new StoreApp(identifier, NSDictionary.getStringForKey(attributes, "title"), attributes);

            cursor.close();

            return app;
        } catch (Exception e) {
            return null;
        }
    }

    public void setAd(StoreAd ad) {
        try {
            String query = "INSERT OR REPLACE INTO aux.ads (id, attr) VALUES (?, ?)";
            ArrayList<String> args = new ArrayList<>();
            args.add(ad.getIdentifier());
            args.add(BKJsonWriter.stringWithDict(ad.getDataDict()));

            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[0]));

            cursor.moveToLast();
            cursor.close();
        } catch (Exception e) {
        }
    }

    /**
     * Aux row first, then main; the first row wins. Null on a missing id or any exception.
     */
    public StoreAd getAdForIdentifier(String identifier) {
        try {
            String query = "SELECT attr FROM aux.ads WHERE id = ? " +
                    "UNION ALL " +
                    "SELECT attr FROM ads WHERE id = ? ";
            ArrayList<String> args = new ArrayList<>();
            args.add(identifier);
            args.add(identifier);

            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[0]));

            if (cursor.getCount() == 0) {
                cursor.close();

                return null;
            }

            cursor.moveToFirst();

            HashMap<String, Object> attributes = getDictionaryWithUTF8String(cursor.getString(0));
            StoreAd ad = new StoreAd(identifier, NSDictionary.getStringForKey(attributes, "title"), attributes);

            cursor.close();

            return ad;
        } catch (Exception e) {
            return null;
        }
    }

    public void setNotification(StoreNotification notification) {
        try {
            String query = "INSERT OR REPLACE INTO aux.notifications (id, attr) VALUES (?, ?)";
            ArrayList<String> args = new ArrayList<>();
            args.add(notification.getIdentifier());
            args.add(BKJsonWriter.stringWithDict(notification.getDataDict()));

            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[0]));

            cursor.moveToLast();
            cursor.close();
        } catch (Exception e) {
        }
    }

    public StoreNotification getNotificationForIdentifier(String identifier) {
        try {
            // Reads only the main notifications table, although setNotification writes to
            // aux.notifications.
            String query = "SELECT attr FROM notifications WHERE id = ?";
            ArrayList<String> args = new ArrayList<>();
            args.add(identifier);

            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[0]));

            if (cursor.getCount() == 0) {
                cursor.close();

                return null;
            }

            cursor.moveToFirst();

            HashMap<String, Object> attributes = getDictionaryWithUTF8String(cursor.getString(0));
            StoreNotification notification = new StoreNotification(identifier, NSDictionary.getStringForKey(attributes, "title"), attributes);

            cursor.close();

            return notification;
        } catch (Exception e) {
            return null;
        }
    }

    public DisplayUnit getDisplayUnitInCategoriesForIdentifier(String identifier) {
        try {
            // Categories come only from the main schema; the subcatalog column is passed on as the
            // unit's product identifiers string.
            String query = "SELECT subcatalog, attr FROM categories WHERE id = ?";
            ArrayList<String> args = new ArrayList<>();
            args.add(identifier);

            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[0]));

            if (cursor.getCount() == 0) {
                cursor.close();

                return null;
            }

            cursor.moveToFirst();

            String productIdentifiers = cursor.getString(0);
            HashMap<String, Object> attributes = getDictionaryWithUTF8String(cursor.getString(1));
            DisplayUnit unit = new DisplayUnit(identifier, "category", productIdentifiers, attributes);

            cursor.close();

            return unit;
        } catch (Exception e) {
            return null;
        }
    }

    public DisplayUnit getDisplayUnitInPanesForIdentifier(String identifier) {
        try {
            // Emulates a full outer join between the main and aux panes tables. The first branch
            // gives main rows with the aux attr as attr2, or NULL when aux has none. The second
            // branch adds rows that exist only in aux, with attr1 NULL. The panes column comes
            // from the main row when one exists, otherwise from aux.
            String query = "SELECT panes, attr1, attr2 FROM ( " +
                    "SELECT a.panes AS panes, attr1, attr2 FROM ( " +
                    "SELECT id, panes, attr AS attr1 FROM panes WHERE id = ? " +
                    ") a LEFT JOIN ( " +
                    "SELECT id, panes, attr AS attr2 FROM aux.panes WHERE id = ? " +
                    ") b ON a.id = b.id " +
                    "UNION ALL " +
                    "SELECT a.panes AS panes, attr1, attr2 FROM ( " +
                    "SELECT id, panes, attr AS attr2 FROM aux.panes WHERE id = ? " +
                    ") a LEFT JOIN ( " +
                    "SELECT id, panes, attr AS attr1 FROM panes WHERE id = ? " +
                    ") b ON a.id = b.id WHERE b.id is NULL " +
                    ") ";
            ArrayList<String> args = new ArrayList<>();
            args.add(identifier);
            args.add(identifier);
            args.add(identifier);
            args.add(identifier);

            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[0]));

            // No row in either branch means the id is in neither panes table.
            if (cursor.getCount() == 0) {
                cursor.close();

                return null;
            }

            cursor.moveToFirst();

            String panesJSON = cursor.getString(0);
            HashMap<String, Object> attributes1 = getDictionaryWithUTF8String(cursor.getString(1));
            HashMap<String, Object> attributes2 = getDictionaryWithUTF8String(cursor.getString(2));

            HashMap<String, Object> attributes = new HashMap<>();

            // attributes2 (aux) is applied after attributes1 (main), so aux keys override main
            // keys of the same name. For example, main {"title":"A","x":1} plus aux {"title":"B"}
            // gives {"title":"B","x":1}.
            attributes.putAll(attributes1);
            attributes.putAll(attributes2);

            DisplayUnit unit = new DisplayUnit(identifier, "panes", panesJSON, attributes);

            cursor.close();

            return unit;
        } catch (Exception e) {
            return null;
        }
    }

/**
 * Reads catalog display data from mDatabase. Lookups that query aux tables need a schema attached
 * as "aux"; if it is missing, rawQuery throws and the method returns null.
 */


    /**
     * Can be called more than once. After it runs, every lookup fails on the null database and
     * returns null, or false for the contains checks.
     */
    public void release() {
        if (mDatabase != null) {
            mDatabase.close();
        }
        mDatabase = null;
    }

    /**
     * Returns the banner row for this id, built from the main banners table and aux.banners.
     * Returns null when neither table has the id or when any step throws.
     */
    public DisplayUnit getDisplayUnitInBannersForIdentifier(final String identifier) {
        try {
            // There are four placeholders in the query below and all of them bind the same id, so
            // this list must stay at four entries.
            ArrayList<String> params = new ArrayList<String>();
            params.add(identifier);
            params.add(identifier);
            params.add(identifier);
            params.add(identifier);

            String sql = "";
            sql += "SELECT banner, attr1, attr2 FROM ( ";
            // This UNION ALL works like a full outer join. This half keeps every main-table row
            // and pairs it with the aux row for the same id. attr2 is NULL when aux has no such
            // row.
            sql += "SELECT a.banner AS banner, attr1, attr2 FROM ( SELECT id, banner, attr AS attr1 FROM banners WHERE id = ? ) a LEFT JOIN ( SELECT id, banner, attr AS attr2 FROM aux.banners WHERE id = ? ) b ON a.id = b.id ";
            sql += "UNION ALL ";
            // This half adds rows that exist only in aux. "b.id is NULL" drops ids the first half
            // already returned, so each id gives one combined row. In this half the banner name
            // comes from aux and attr1 is NULL.
            sql += "SELECT a.banner AS banner, attr1, attr2 FROM ( SELECT id, banner, attr AS attr2 FROM aux.banners WHERE id = ? ) a LEFT JOIN ( SELECT id, banner, attr AS attr1 FROM banners WHERE id = ? ) b ON a.id = b.id WHERE b.id is NULL ";
            sql += ") ";

            Cursor cursor = mDatabase.rawQuery(sql, params.toArray(new String[]{}));
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }
            // Only the first row is read. If either table has more than one row for the id, the
            // rest are ignored.
            cursor.moveToFirst();
            String bannerName = cursor.getString(0);
            // A NULL attr column becomes an empty map, so the putAll calls below never receive
            // null.
            HashMap<String, Object> dataDictFromDefault = getDictionaryWithUTF8String(cursor.getString(1));
            HashMap<String, Object> dataDictFromCustom = getDictionaryWithUTF8String(cursor.getString(2));
            // The main-table attributes go in first and the aux attributes second, so aux wins on
            // shared keys. For example, {"title":"A","color":"red"} merged with {"color":"blue"}
            // gives {"title":"A","color":"blue"}. Swapping the two putAll calls would reverse
            // which side wins.
            HashMap<String, Object> dataDict = new HashMap<String, Object>();
            dataDict.putAll(dataDictFromDefault);
            dataDict.putAll(dataDictFromCustom);
            DisplayUnit displayUnit = new DisplayUnit(identifier, "banner", bannerName, dataDict);
            cursor.close();

            return displayUnit;
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Showcase version of the banner lookup. It uses the same four-parameter full-outer-join query
     * and the same rule that aux attributes override main ones.
     */
    public DisplayUnit getDisplayUnitInShowcasesForIdentifier(final String identifier) {
        try {
            ArrayList<String> params = new ArrayList<String>();
            params.add(identifier);
            params.add(identifier);
            params.add(identifier);
            params.add(identifier);

            String sql = "";
            sql += "SELECT showcase, attr1, attr2 FROM ( ";
            sql += "SELECT a.showcase AS showcase, attr1, attr2 FROM ( SELECT id, showcase, attr AS attr1 FROM showcases WHERE id = ? ) a LEFT JOIN ( SELECT id, showcase, attr AS attr2 FROM aux.showcases WHERE id = ? ) b ON a.id = b.id ";
            sql += "UNION ALL ";
            sql += "SELECT a.showcase AS showcase, attr1, attr2 FROM ( SELECT id, showcase, attr AS attr2 FROM aux.showcases WHERE id = ? ) a LEFT JOIN ( SELECT id, showcase, attr AS attr1 FROM showcases WHERE id = ? ) b ON a.id = b.id WHERE b.id is NULL ";
            sql += ") ";

            Cursor cursor = mDatabase.rawQuery(sql, params.toArray(new String[]{}));
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }
            cursor.moveToFirst();
            String showcaseName = cursor.getString(0);
            HashMap<String, Object> dataDictFromDefault = getDictionaryWithUTF8String(cursor.getString(1));
            HashMap<String, Object> dataDictFromCustom = getDictionaryWithUTF8String(cursor.getString(2));
            HashMap<String, Object> dataDict = new HashMap<String, Object>();
            dataDict.putAll(dataDictFromDefault);
            dataDict.putAll(dataDictFromCustom);
            DisplayUnit displayUnit = new DisplayUnit(identifier, "showcase", showcaseName, dataDict);
            cursor.close();

            return displayUnit;
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Collection version of the banner lookup. It uses the same four-parameter query, and aux
     * attributes override main ones.
     */
    public DisplayUnit getDisplayUnitInCollectionsForIdentifier(final String identifier) {
        try {
            ArrayList<String> params = new ArrayList<String>();
            params.add(identifier);
            params.add(identifier);
            params.add(identifier);
            params.add(identifier);

            String sql = "";
            sql += "SELECT collection, attr1, attr2 FROM ( ";
            sql += "SELECT a.collection AS collection, attr1, attr2 FROM ( SELECT id, collection, attr AS attr1 FROM collections WHERE id = ? ) a LEFT JOIN ( SELECT id, collection, attr AS attr2 FROM aux.collections WHERE id = ? ) b ON a.id = b.id ";
            sql += "UNION ALL ";
            sql += "SELECT a.collection AS collection, attr1, attr2 FROM ( SELECT id, collection, attr AS attr2 FROM aux.collections WHERE id = ? ) a LEFT JOIN ( SELECT id, collection, attr AS attr1 FROM collections WHERE id = ? ) b ON a.id = b.id WHERE b.id is NULL ";
            sql += ") ";

            Cursor cursor = mDatabase.rawQuery(sql, params.toArray(new String[]{}));
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }
            cursor.moveToFirst();
            String collectionName = cursor.getString(0);
            HashMap<String, Object> dataDictFromDefault = getDictionaryWithUTF8String(cursor.getString(1));
            HashMap<String, Object> dataDictFromCustom = getDictionaryWithUTF8String(cursor.getString(2));
            HashMap<String, Object> dataDict = new HashMap<String, Object>();
            dataDict.putAll(dataDictFromDefault);
            dataDict.putAll(dataDictFromCustom);
            DisplayUnit displayUnit = new DisplayUnit(identifier, "collection", collectionName, dataDict);
            cursor.close();

            return displayUnit;
        } catch (Exception exception) {
            return null;
        }
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInBannerOfName(NSRange range, String galleryName) {
        return null;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInBannerOfNameForCategory(NSRange range, String galleryName, String category) {
        return null;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInPanesOfName(NSRange range, String galleryName) {
        return null;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInPanesOfNameForCategory(NSRange range, String galleryName, String category) {
        return null;
    }

    /**
     * Looks up the purchase row whose purchases column is 'series' for this series. The unit takes
     * its id from the row, not from the argument. Returns null when there is no row or on any
     * error.
     */
    public DisplayUnit getDisplayUnitForPurchaseOfSeries(StoreSeries series) {
        try {
            ArrayList<String> params = new ArrayList<String>();
            params.add(series.getIdentifier());

            String sql = "";
            sql += "SELECT id, attr FROM purchases WHERE id = ? AND purchases = 'series'";

            // Only the first matching row is used.
            Cursor cursor = mDatabase.rawQuery(sql, params.toArray(new String[]{}));
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }
            cursor.moveToFirst();
            String identifier = cursor.getString(0);
            HashMap<String, Object> dataDict = getDictionaryWithUTF8String(cursor.getString(1));
            DisplayUnit displayUnit = new DisplayUnit(identifier, "purchase", "series", dataDict);
            cursor.close();

            return displayUnit;
        } catch (Exception exception) {
            return null;
        }
    }

    public DisplayUnit getDisplayUnitForPurchaseOfItem(StoreItem item) {
        try {
            ArrayList<String> params = new ArrayList<String>();
            params.add(item.getIdentifier());

            String sql = "";
            sql += "SELECT id, attr FROM purchases WHERE id = ? AND purchases = 'items'";

            Cursor cursor = mDatabase.rawQuery(sql, params.toArray(new String[]{}));
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }
            cursor.moveToFirst();
            String identifier = cursor.getString(0);
            HashMap<String, Object> dataDict = getDictionaryWithUTF8String(cursor.getString(1));
            DisplayUnit displayUnit = new DisplayUnit(identifier, "purchase", "items", dataDict);
            cursor.close();

            return displayUnit;
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * The row is matched on purchases = 'memberships', but the unit is named "membership".
     * Anything that compares unit names must use the string given here.
     */
    public DisplayUnit getDisplayUnitForPurchaseOfMembership(StoreMembership membership) {
        try {
            ArrayList<String> params = new ArrayList<String>();
            params.add(membership.getIdentifier());

            String sql = "";
            sql += "SELECT id, attr FROM purchases WHERE id = ? AND purchases = 'memberships'";

            Cursor cursor = mDatabase.rawQuery(sql, params.toArray(new String[]{}));
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }
            cursor.moveToFirst();
            String identifier = cursor.getString(0);
            HashMap<String, Object> dataDict = getDictionaryWithUTF8String(cursor.getString(1));
            DisplayUnit displayUnit = new DisplayUnit(identifier, "purchase", "membership", dataDict);
            cursor.close();

            return displayUnit;
        } catch (Exception exception) {
            return null;
        }
    }

    public DisplayUnit getDisplayUnitForPurchaseOfPoints(StorePoints points) {
        try {
            ArrayList<String> params = new ArrayList<String>();
            params.add(points.getIdentifier());

            String sql = "";
            sql += "SELECT id, attr FROM purchases WHERE id = ? AND purchases = 'points'";

            Cursor cursor = mDatabase.rawQuery(sql, params.toArray(new String[]{}));
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }
            cursor.moveToFirst();
            String identifier = cursor.getString(0);
            HashMap<String, Object> dataDict = getDictionaryWithUTF8String(cursor.getString(1));
            DisplayUnit displayUnit = new DisplayUnit(identifier, "purchase", "points", dataDict);
            cursor.close();

            return displayUnit;
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Same pattern as the purchase lookups, but reads the promos table. Returns null when there is
     * no row or on any error.
     */
    public DisplayUnit getDisplayUnitForPromoOfSeries(StoreSeries series) {
        try {
            ArrayList<String> params = new ArrayList<String>();
            params.add(series.getIdentifier());

            String sql = "";
            sql += "SELECT id, attr FROM promos WHERE id = ? AND promos = 'series'";

            Cursor cursor = mDatabase.rawQuery(sql, params.toArray(new String[]{}));
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }
            cursor.moveToFirst();
            String identifier = cursor.getString(0);
            HashMap<String, Object> dataDict = getDictionaryWithUTF8String(cursor.getString(1));
            DisplayUnit displayUnit = new DisplayUnit(identifier, "promo", "series", dataDict);
            cursor.close();

            return displayUnit;
        } catch (Exception exception) {
            return null;
        }
    }

    public DisplayUnit getDisplayUnitForPromoOfItem(StoreItem item) {
        try {
            ArrayList<String> params = new ArrayList<String>();
            params.add(item.getIdentifier());

            String sql = "";
            sql += "SELECT id, attr FROM promos WHERE id = ? AND promos = 'items'";

            Cursor cursor = mDatabase.rawQuery(sql, params.toArray(new String[]{}));
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }
            cursor.moveToFirst();
            String identifier = cursor.getString(0);
            HashMap<String, Object> dataDict = getDictionaryWithUTF8String(cursor.getString(1));
            DisplayUnit displayUnit = new DisplayUnit(identifier, "promo", "items", dataDict);
            cursor.close();

            return displayUnit;
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * The row is matched on promos = 'memberships', while the unit is named "membership".
     */
    public DisplayUnit getDisplayUnitForPromoOfMembership(StoreMembership membership) {
        try {
            ArrayList<String> params = new ArrayList<String>();
            params.add(membership.getIdentifier());

            String sql = "";
            sql += "SELECT id, attr FROM promos WHERE id = ? AND promos = 'memberships'";

            Cursor cursor = mDatabase.rawQuery(sql, params.toArray(new String[]{}));
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }
            cursor.moveToFirst();
            String identifier = cursor.getString(0);
            HashMap<String, Object> dataDict = getDictionaryWithUTF8String(cursor.getString(1));
            DisplayUnit displayUnit = new DisplayUnit(identifier, "promo", "membership", dataDict);
            cursor.close();

            return displayUnit;
        } catch (Exception exception) {
            return null;
        }
    }

    public DisplayUnit getDisplayUnitForPromoOfPoints(StorePoints points) {
        try {
            ArrayList<String> params = new ArrayList<String>();
            params.add(points.getIdentifier());

            String sql = "";
            sql += "SELECT id, attr FROM promos WHERE id = ? AND promos = 'points'";

            Cursor cursor = mDatabase.rawQuery(sql, params.toArray(new String[]{}));
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }
            cursor.moveToFirst();
            String identifier = cursor.getString(0);
            HashMap<String, Object> dataDict = getDictionaryWithUTF8String(cursor.getString(1));
            DisplayUnit displayUnit = new DisplayUnit(identifier, "promo", "points", dataDict);
            cursor.close();

            return displayUnit;
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Same pattern, against the readings table. Returns null when there is no row or on any error.
     */
    public DisplayUnit getDisplayUnitForReadingOfSeries(StoreSeries series) {
        try {
            ArrayList<String> params = new ArrayList<String>();
            params.add(series.getIdentifier());

            String sql = "";
            sql += "SELECT id, attr FROM readings WHERE id = ? AND readings = 'series'";

            Cursor cursor = mDatabase.rawQuery(sql, params.toArray(new String[]{}));
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }
            cursor.moveToFirst();
            String identifier = cursor.getString(0);
            HashMap<String, Object> dataDict = getDictionaryWithUTF8String(cursor.getString(1));
            DisplayUnit displayUnit = new DisplayUnit(identifier, "reading", "series", dataDict);
            cursor.close();

            return displayUnit;
        } catch (Exception exception) {
            return null;
        }
    }

    public DisplayUnit getDisplayUnitForReadingOfItem(StoreItem item) {
        try {
            ArrayList<String> params = new ArrayList<String>();
            params.add(item.getIdentifier());

            String sql = "";
            sql += "SELECT id, attr FROM readings WHERE id = ? AND readings = 'items'";

            Cursor cursor = mDatabase.rawQuery(sql, params.toArray(new String[]{}));
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }
            cursor.moveToFirst();
            String identifier = cursor.getString(0);
            HashMap<String, Object> dataDict = getDictionaryWithUTF8String(cursor.getString(1));
            DisplayUnit displayUnit = new DisplayUnit(identifier, "reading", "items", dataDict);
            cursor.close();

            return displayUnit;
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Returns only the parsed attr map for the product. Null means there is no row or the lookup
     * failed. An empty map means the row exists but its attr is NULL.
     */
    public HashMap<String, Object> getDataDictForAuxiliaryOfProduct(StoreProduct product) {
        try {
            ArrayList<String> params = new ArrayList<String>();
            params.add(product.getIdentifier());

            String sql = "";
            sql += "SELECT attr FROM auxiliary WHERE id = ? AND auxiliary = 'products'";

            Cursor cursor = mDatabase.rawQuery(sql, params.toArray(new String[]{}));
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }
            cursor.moveToFirst();
            HashMap<String, Object> dataDict = getDictionaryWithUTF8String(cursor.getString(0));
            cursor.close();

            return dataDict;
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Series version of the auxiliary lookup. Null means there is no row or an error, and an empty
     * map means a NULL attr.
     */
    public HashMap<String, Object> getDataDictForAuxiliaryOfSeries(StoreSeries series) {
        try {
            ArrayList<String> params = new ArrayList<String>();
            params.add(series.getIdentifier());

            String sql = "";
            sql += "SELECT attr FROM auxiliary WHERE id = ? AND auxiliary = 'series'";

            Cursor cursor = mDatabase.rawQuery(sql, params.toArray(new String[]{}));
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }
            cursor.moveToFirst();
            HashMap<String, Object> dataDict = getDictionaryWithUTF8String(cursor.getString(0));
            cursor.close();

            return dataDict;
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Item version of the auxiliary lookup. Null means there is no row or an error, and an empty
     * map means a NULL attr.
     */
    public HashMap<String, Object> getDataDictForAuxiliaryOfItem(StoreItem item) {
        try {
            ArrayList<String> params = new ArrayList<String>();
            params.add(item.getIdentifier());

            String sql = "";
            sql += "SELECT attr FROM auxiliary WHERE id = ? AND auxiliary = 'items'";

            Cursor cursor = mDatabase.rawQuery(sql, params.toArray(new String[]{}));
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }
            cursor.moveToFirst();
            HashMap<String, Object> dataDict = getDictionaryWithUTF8String(cursor.getString(0));
            cursor.close();

            return dataDict;
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Finds a showcase row whose item column equals this item's id. Aux rows get a constant item
     * value, so only main-table rows can match a real id. Any failure returns null.
     */
    public DisplayUnit getDisplayUnitForItem(StoreItem item) {
        try {
            ArrayList<String> params = new ArrayList<String>();
            params.add(item.getIdentifier());

            String sql = "";
            sql += "SELECT id, showcase, attr FROM (";
            sql += "SELECT id, showcase, attr, item FROM showcases UNION ALL SELECT id, showcase, attr, '' as item FROM aux.showcases) WHERE item = ?";

            Cursor cursor = mDatabase.rawQuery(sql, params.toArray(new String[]{}));
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }
            cursor.moveToFirst();
            String identifier = cursor.getString(0);
            String showcaseName = cursor.getString(1);
            HashMap<String, Object> dataDict = getDictionaryWithUTF8String(cursor.getString(2));
            DisplayUnit displayUnit = new DisplayUnit(identifier, "showcase", showcaseName, dataDict);
            cursor.close();

            return displayUnit;
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * COUNT(*) always returns exactly one row, so the empty-cursor branch is only a guard. False
     * means either that no row exists or that the query threw, because exceptions are swallowed.
     */
    public boolean containsProduct(StoreProduct product) {
        boolean containsProduct = false;
        try {
            ArrayList<String> params = new ArrayList<String>();
            params.add(product.getIdentifier());

            String sql = "";
            sql += "SELECT COUNT(*) FROM products WHERE id = ?";

            Cursor cursor = mDatabase.rawQuery(sql, params.toArray(new String[]{}));
            if (cursor.getCount() == 0) {
                cursor.close();
                return false;
            }
            cursor.moveToFirst();
            int numberOfRecords = cursor.getInt(0);
            if (numberOfRecords > 0) {
                containsProduct = true;
            }
            cursor.close();
        } catch (Exception exception) {
        }
        return containsProduct;
    }

    /**
     * Same as containsProduct, against the items table. False covers both "not found" and "query
     * failed".
     */
    public boolean containsItem(StoreItem item) {
        boolean containsItem = false;
        try {
            ArrayList<String> params = new ArrayList<String>();
            params.add(item.getIdentifier());

            String sql = "";
            sql += "SELECT COUNT(*) FROM items WHERE id = ?";

            Cursor cursor = mDatabase.rawQuery(sql, params.toArray(new String[]{}));
            if (cursor.getCount() == 0) {
                cursor.close();
                return false;
            }
            cursor.moveToFirst();
            int numberOfRecords = cursor.getInt(0);
            if (numberOfRecords > 0) {
                containsItem = true;
            }
            cursor.close();
        } catch (Exception exception) {
        }
        return containsItem;
    }

    //
    // helpers
    //
    private String getOrderClauseForSortRule(CatalogSortRule sortRule, boolean prependNamespace) {
        // A random order ignores sortKey completely.
        if (sortRule.sortOrder == StoreCatalog.ShowcaseSortOrder.RANDOM) {
            return "RANDOM()";
        }

        // A null sortKey falls back to ordering by id. Hyphens become underscores so that keys
        // like "sale-date" match the column "sale_date".
        String rawColumn = null;
        String rawString = sortRule.sortKey;
        if (sortRule.sortKey != null) {
            rawColumn = rawString.replace("-", "_");
        } else {
            rawColumn = "id";
        }

        // Every order other than RANDOM and ASCENDING sorts descending.
        String orderKeyword = (sortRule.sortOrder == StoreCatalog.ShowcaseSortOrder.ASCENDING) ? "ASC" : "DESC";
        ArrayList<String> components = null;

        if (sortRule.sortKey != null) {
            components = NSString.getComponentsSeparatedByString(sortRule.sortKey, ";");
        }

        // A key of the form "column;expression" sorts by the expression, with "$_" replaced by the
        // column. For example, "sale-price;IFNULL($_, 0)" gives "IFNULL(sale_price, 0)". A key
        // with any other number of parts is used whole.
        if (components != null && components.size() == 2) {
            String tableColumn = components.get(0).replace("-", "_");
            String keyColumn = components.get(1).replace("$_", tableColumn);
            rawColumn = keyColumn;
        }

        if (prependNamespace) {
            String table = "id";
            String column = "";
            if (rawColumn.equals("rowid")) {
                column = rawColumn;
            } else {
                column = String.format("%s", table);
            }
            return String.format("%s %s", column, orderKeyword);
        } else {
            return String.format("%s %s", rawColumn, orderKeyword);
        }
    }

    /**
     * Builds one placeholder per category. For example, three categories give "?,?,?". The caller
     * must bind exactly categories.size() values, in order. An empty list gives "".
     */
    private String getInClauseForCategories(ArrayList<String> categories) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < categories.size(); i++) {
            if (i != 0) {
                builder.append(",");
            }
            builder.append("?");
        }
        return builder.toString();
    }

    /**
     * Builds one three-placeholder tuple per category. For example, two categories give "(?, ?,
     * ?),(?, ?, ?)", which need six bound values. An empty list gives "".
     */
    private String getValuesClauseForCategories(ArrayList<String> categories) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < categories.size(); i++) {
            if (i != 0) {
                builder.append(",");
            }
            builder.append("(?, ?, ?)");
        }
        return builder.toString();
    }

    /**
     * Unlike the category helpers, this puts the values directly in the SQL instead of using
     * placeholders. For example, [a, b"c] becomes "a","b""c". A null entry becomes the text "null"
     * in quotes.
     */
    private String getInClauseForIdentifiers(ArrayList<String> identifiers) {
        StringBuilder builder = new StringBuilder();
        for (String identifier : identifiers) {
            if (builder.length() > 0) {
                builder.append(",");
            }
            // double quotes inside an identifier are doubled so the quoted literal cannot be broken out of
            builder.append(String.format("\"%s\"", String.valueOf(identifier).replace("\"", "\"\"")));
        }
        return builder.toString();
    }

    /**
     * Treats a NULL column as an empty map so that callers can merge the result without null
     * checks. Text that parses to something other than a JSON object fails the cast, and the
     * calling lookup then returns null.
     */
    private HashMap<String, Object> getDictionaryWithUTF8String(String utf8string) {
        if (utf8string != null) {
            return (HashMap<String, Object>) BKJsonParser.parseText(utf8string);
        } else {
            return new HashMap<String, Object>();
        }
    }
}
