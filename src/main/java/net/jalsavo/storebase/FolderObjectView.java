/*
 * Lists the entries of the directory at the base path as showcase display units. Entries are kept
 * by type according to the "filter" property and, when a "pattern" property is set, only if the
 * regex matches the whole name. buildDisplayUnits fills mItems from disk, and sortDisplayUnits
 * orders it in place by name or modification date. Counting, indexing and range lookups all read
 * mItems and turn each name into a display unit cached under its full path.
 */
package net.jalsavo.storebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.basekit.ArrayUtils;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BooleanPtr;
import net.jalsavo.papyrus.basekit.IndexSet;
import net.jalsavo.papyrus.basekit.NSRange;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.CatalogSortRule;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;

public class FolderObjectView extends ShowcaseObjectView {
	/**
	 * Filter mode from the "filter" property, "all" by default. "folder" keeps only directories,
	 * "file" keeps only non-directories, and any other value keeps every entry.
	 */
	private String mFilter;
	protected Pattern mPattern;

	/**
	 * Entry names, not full paths, that passed both checks. It is null until buildDisplayUnits
	 * runs, so the count, index and range methods need that call first.
	 */
	protected ArrayList<String> mItems;

    public FolderObjectView(Context context, Rect rect) {
        super(context, rect);
    }

    @Override
    public void setObject(PapyrusObject papyrusObject, PapyrusObjectHelper helper) {
    	super.setObject(papyrusObject, helper);

		mFilter = valueForProperty("filter", "all");

		String pattern = valueForProperty("pattern", null);
		if (pattern != null)
			mPattern = Pattern.compile(pattern);
    }

    @Override
	protected void buildDisplayUnits() {
		super.buildDisplayUnits();

		mItems = getItemListAtPath(getBasePath());
	}

	@Override
	protected void sortDisplayUnits() {
		Comparator<String> comparator = getComparatorForSortRule(getSortRule());
		// An unknown sort key yields no comparator, leaving mItems in listing order.
		if (comparator != null)
			Collections.sort(mItems, comparator);
	}

	@Override
	protected int getNumberOfDisplayUnits() {
		return mItems.size();
	}

	@Override
	protected DisplayUnit getDisplayUnitAtIndex(int index) {
		return getDisplayUnitForItem(mItems.get(index));
	}

	@Override
	protected ArrayList<DisplayUnit> getDisplayUnitsAtRange(NSRange range) {
		IndexSet itemIndexes = IndexSet.getIndexSetWithIndexesInRange(range);
		final ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();

		itemIndexes.enumerateIndexesUsingBlock(new IndexSet.EnumerateHandler() {
			public void run(int index, BooleanPtr stop) {
				String item = mItems.get(index);
				DisplayUnit displayUnit = getDisplayUnitForItem(item);
				displayUnits.add(displayUnit);
			}
		});

		return displayUnits;
	}

	@Override
	public void performAction(String action, PapyrusActionParams params) {
		super.performAction(action, params);
	}

	protected ArrayList<String> getItemListAtPath(String path) {
		ArrayList<String> items = new ArrayList<String>();
		String[] contents = BKFileManager.getContentsOfDirectoryAtPath(path);

		for (String item : ArrayUtils.safeArray(contents, new String[]{})) {
			// isItemFiltered returns true for entries to keep, so false skips the entry.
			if (!isItemFiltered(item, path, mFilter))
				continue;

			if (mPattern != null && !matchesPatternForItem(mPattern, item))
				continue;

			items.add(item);
		}

		return items;
	}

	protected boolean isItemFiltered(String item, String path, String filter) {
		// With path "/docs" and item "a", "folder" keeps "a" only if "/docs/a" is a directory and
		// "file" only if it is not. "all" or any other value keeps it without checking the disk.
		if (filter.equals("folder")) {
			if (BKFileManager.directoryExistsAtPath(NSString.getStringByAppendingPathComponent(path, item)))
				return true;
		} else {
			if (!filter.equals("file") || !BKFileManager.directoryExistsAtPath(NSString.getStringByAppendingPathComponent(path, item)))
				return true;
		}

		return false;
	}

	protected boolean matchesPatternForItem(Pattern pattern, String item) {
		Matcher matcher = pattern.matcher(item);
		// Only the first match is compared with the whole name. "a+" passes on "aaa" but fails on
		// "aab", since find stops at "aa". "a|ab" fails on "ab", since the first match is "a".
		return matcher.find() && matcher.group(0).equals(item);
	}

	protected DisplayUnit getDisplayUnitForItem(String item) {
		HashMap<String, Object> dataDict = new HashMap<String, Object>();
		String itemPath = NSString.getStringByAppendingPathComponent(getBasePath(), item);
		String identifier = String.format("FOLDER:%s", itemPath);
		// Repeated calls for one path return the cached unit, so its name and path are those from
		// its first build.
		DisplayUnit displayUnit = getCachedDisplayUnitForIdentifier(identifier);

		if (displayUnit != null)
			return displayUnit;

		dataDict.put("id", identifier);
		dataDict.put("path", itemPath);
		dataDict.put("name", item);

		displayUnit = new DisplayUnit(identifier, "showcase", "folder", dataDict);
		cacheDisplayUnit(displayUnit);

		return displayUnit;
	}

	protected Comparator<String> getComparatorForSortRule(final CatalogSortRule sortRule) {
		String sortKey = sortRule.sortKey != null ? sortRule.sortKey : "";

		if (sortKey.equals("date")) {
			return new Comparator<String>() {
				@Override
				public int compare(String lhs, String rhs) {
					// Each comparison joins both names to the base path and reads both
					// modification dates, so sorting touches the disk on every comparison.
					String pathLhs = NSString.getStringByAppendingPathComponent(getBasePath(), lhs);
					String pathRhs = NSString.getStringByAppendingPathComponent(getBasePath(), rhs);
					Date dateLhs = BKFileManager.getModifiedDateAtPath(pathLhs);
					Date dateRhs = BKFileManager.getModifiedDateAtPath(pathRhs);

					// DESCENDING puts the newest first by swapping the operands; any other order
					// is oldest first.
					if (sortRule.sortOrder == StoreCatalog.ShowcaseSortOrder.DESCENDING)
						return dateRhs.compareTo(dateLhs);
					else
						return dateLhs.compareTo(dateRhs);
				}
			};
		} else if (sortKey.equals("name")) {
			return new Comparator<String>() {
				@Override
				public int compare(String lhs, String rhs) {
					if (sortRule.sortOrder == StoreCatalog.ShowcaseSortOrder.DESCENDING)
						return rhs.compareTo(lhs);
					else
						return lhs.compareTo(rhs);
				}
			};
		} else {
			return null;
		}
	}
}
