package net.jalsavo.papyrus.store;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reads merge each table with its counterpart in the attached database named aux, with aux
 * attributes winning per key. Writes touch only the aux tables. Every failure is swallowed:
 * lookups return null, has-checks return false, and counts return Integer.MAX_VALUE - 1.
 */
public class CatalogDAO {
    /**
     * Must be open, with a second database attached under the schema name aux, before any method
     * runs. Every query names aux tables directly.
     */
    protected SQLiteDatabase mDatabase;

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
}
