package net.jalsavo.papyrus.store;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import net.jalsavo.papyrus.basekit.BKJsonWriter;
import net.jalsavo.papyrus.basekit.NSRange;

/**
 * Data access for banners, showcases and their category and membership links. Every read merges a
 * table of the main database with the table of the same name in the database attached as aux.
 * Every write in this class goes only to the aux tables, so base rows are never changed or removed
 * here.
 */
public class CatalogDAO
{
    /**
     * A database must already be attached under the schema name aux; otherwise every query here
     * fails and the method returns its failure value.
     */
    protected SQLiteDatabase mDatabase;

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

                result[0] = 2147483646;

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
            return 2147483646;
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

                result[0] = 2147483646;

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
            return 2147483646;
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

}
