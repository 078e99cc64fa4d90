package net.jalsavo.papyrus.store;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import net.jalsavo.papyrus.basekit.NSRange;

/**
 * Reads display units and their counts from the showcases table, always limited to the given
 * series, with optional filters for membership and category. Every unit is built the same way: id
 * from the first column, attributes parsed from the attr column, type "showcase" and the showcase
 * name passed in.
 */
public class CatalogDAO {

	/**
	 * Used without a null check. If it is unset, the resulting NullPointerException is caught, and
	 * each method returns null or the count fallback.
	 */
	protected SQLiteDatabase mDatabase;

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
}
