/*
 * Reads and writes rows of a packages table in an SQLite database file, turning each selected row
 * into a PapyrusPackage. Callers open it with initWithResourcePath, page through packages by
 * pairing a count method with the matching index method (overall, by category or by channel, each
 * with an optional sorted variant), and finally call release to close the one shared database
 * handle. The list queries skip rows that have a password, and the overall and category ones also
 * filter channel rows by the allowScript flag; sorted lookups put pinned rows ahead of unpinned
 * ones. Errors are swallowed: reads fall back to null, false or Integer.MAX_VALUE - 1, and writes
 * simply do nothing.
 */
package net.jalsavo.papyrus.app;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusPackage;
import net.jalsavo.papyrus.basekit.BKJsonParser;
import net.jalsavo.papyrus.basekit.BKJsonWriter;

public class PackageDAO {
    /**
     * Shared handle used by every query; release sets it to null, after which each query throws
     * inside its try and returns its fallback value.
     */
    protected SQLiteDatabase mDatabase = null;

    /**
     * Opens an existing database file for reading and writing; since no create flag is passed, a
     * missing file or any open error prints the stack trace and returns null instead of a DAO.
     */
    public static PackageDAO initWithResourcePath(String path) {
        try {
            SQLiteDatabase database = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            return new PackageDAO(database);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Private, so instances come only from initWithResourcePath with a database that is already
     * open.
     */
    private PackageDAO(SQLiteDatabase database) {
        mDatabase = database;
    }

    /**
     * Counts rows with no password that pass the channel filter: with allowScript, every row whose
     * type is not 'channel'; otherwise only rows with no channel value. It uses the same WHERE
     * clause as getPackageAtIndex, so the result bounds the index that method accepts.
     */
    public int getNumberOfPackages(boolean allowScript) {
        // The do/while(false) lets an empty cursor break out to the fallback return below, which
        // is also reached when the query throws.
        do {
            try {
                // type is NULL is tested on its own because type != 'channel' is not true when
                // type is NULL, which would otherwise drop untyped rows.
                String query = String.format("SELECT COUNT(*) FROM packages WHERE %s AND password is NULL", allowScript ? "(type is NULL OR type != 'channel')" : "channel is NULL");
                ArrayList<String> args = new ArrayList<String>();
                Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[]{}));
                if (cursor.getCount() == 0) { cursor.close(); break; }
                cursor.moveToFirst();
                int result = cursor.getInt(0);
                cursor.close();
                return result;
            } catch (Exception e) {
            }
        } while(false);

        // Returned when the query throws or yields no row.
        return Integer.MAX_VALUE - 1;
    }

    /**
     * Fetches the row at zero-based position index among the rows getNumberOfPackages counts, so
     * index 2 skips two rows and reads the third. No ORDER BY is given, so which row sits at a
     * given index is left to SQLite.
     */
    public PapyrusPackage getPackageAtIndex(int index, boolean allowScript) {
        do {
            try {
                // LIMIT ?, 1 takes index as the offset and 1 as the number of rows to return.
                String query = String.format("SELECT id, created_at, opened_at, pinning, size, attr FROM packages WHERE %s AND password is NULL LIMIT ?, 1", allowScript ? "(type is NULL OR type != 'channel')" : "channel is NULL");
                ArrayList<String> args = new ArrayList<String>();
                args.add(String.valueOf(index));
                Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[]{}));
                // An index at or past the end yields no row, so the method returns null.
                if (cursor.getCount() == 0) { cursor.close(); break; }
                cursor.moveToFirst();
                String packageId = cursor.getString(0);
                // created_at and opened_at hold milliseconds since the epoch, as addPackage writes
                // them, so a stored 1000 becomes one second past the epoch.
                Date createdDate = new Date(cursor.getLong(1));
                Date openedDate = new Date(cursor.getLong(2));
                // Only a stored 1 counts as pinned; 0 or any other value reads as false.
                boolean pinning = (cursor.getInt(3) == 1);
                int size = cursor.getInt(4);
                String attrText = cursor.getString(5);
                // Closed before parsing, so the cursor is already released if turning attr into a
                // map throws.
                cursor.close();
                // attr holds the JSON that addPackage writes from getDataDict; a NULL column
                // becomes an empty map.
                HashMap<String, Object> attr = this.getDictionaryWithUTF8String(attrText);
                PapyrusPackage result = new PapyrusPackage(packageId, attr);
                result.setCreatedDate(createdDate);
                result.setOpenedDate(openedDate);
                result.setPinning(pinning);
                result.setSize(size);
                return result;
            } catch (Exception e) {
            }
        } while(false);

        return null;
    }

    /**
     * Works like getPackageAtIndex, but pinned rows come first and each group is ordered by the
     * clause built from sortRule. With two pinned and three unpinned rows, index 2 returns the
     * first unpinned row. A null sortRule throws inside the try, and the method returns null.
     */
    public PapyrusPackage getPackageAtIndexWithSortRule(int index, PackageSortRule sortRule, boolean allowScript) {
        do {
            try {
                String where = allowScript ? "(type is NULL OR type != 'channel')" : "channel is NULL";
                String orderBy = this.getOrderClauseForSortRule(sortRule);
                // The same where and orderBy strings fill both halves of the UNION ALL; a row
                // whose pinning is neither 0 nor 1 falls in neither half and is never returned
                // here.
                String query = String.format("SELECT id, created_at, opened_at, pinning, size, attr FROM ( SELECT * FROM ( SELECT id, created_at, opened_at, pinning, size, attr FROM packages WHERE pinning = 1 AND %s AND password is NULL ORDER BY %s ) UNION ALL SELECT * FROM ( SELECT id, created_at, opened_at, pinning, size, attr FROM packages WHERE pinning = 0 AND %s AND password is NULL ORDER BY %s ) ) LIMIT ?, 1", where, orderBy, where, orderBy);
                ArrayList<String> args = new ArrayList<String>();
                args.add(String.valueOf(index));
                Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[]{}));
                if (cursor.getCount() == 0) { cursor.close(); break; }
                cursor.moveToFirst();
                String packageId = cursor.getString(0);
                Date createdDate = new Date(cursor.getLong(1));
                Date openedDate = new Date(cursor.getLong(2));
                boolean pinning = (cursor.getInt(3) == 1);
                int size = cursor.getInt(4);
                String attrText = cursor.getString(5);
                cursor.close();
                HashMap<String, Object> attr = this.getDictionaryWithUTF8String(attrText);
                PapyrusPackage result = new PapyrusPackage(packageId, attr);
                result.setCreatedDate(createdDate);
                result.setOpenedDate(openedDate);
                result.setPinning(pinning);
                result.setSize(size);
                return result;
            } catch (Exception e) {
            }
        } while(false);

        return null;
    }

    /**
     * Looks up a single row by id without the password or channel filters that the list queries
     * apply, so password-protected and channel packages are found too.
     */
    public PapyrusPackage getPackageForIdentifier(String identifier) {
        do {
            try {
                String query = "SELECT id, created_at, opened_at, pinning, size, attr FROM packages WHERE id = ?";
                ArrayList<String> args = new ArrayList<String>();
                args.add(identifier);
                Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[]{}));
                if (cursor.getCount() == 0) { cursor.close(); break; }
                cursor.moveToFirst();
                // The caller's identifier is reused, since the WHERE clause makes it equal to
                // column 0.
                String packageId = identifier;
                Date createdDate = new Date(cursor.getLong(1));
                Date openedDate = new Date(cursor.getLong(2));
                boolean pinning = (cursor.getInt(3) == 1);
                int size = cursor.getInt(4);
                String attrText = cursor.getString(5);
                cursor.close();
                HashMap<String, Object> attr = this.getDictionaryWithUTF8String(attrText);
                PapyrusPackage result = new PapyrusPackage(packageId, attr);
                result.setCreatedDate(createdDate);
                result.setOpenedDate(openedDate);
                result.setPinning(pinning);
                result.setSize(size);
                return result;
            } catch (Exception e) {
            }
        } while(false);

        return null;
    }

    /**
     * Reports whether any row has this id, with no password or channel filter; it also returns
     * false when the query throws.
     */
    public boolean containsPackageForIdentifier(String identifier) {
        do {
            try {
                String query = "SELECT COUNT(*) FROM packages WHERE id = ?";
                ArrayList<String> args = new ArrayList<String>();
                args.add(identifier);
                Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[]{}));
                if (cursor.getCount() == 0) { cursor.close(); break; }
                cursor.moveToFirst();
                boolean result = cursor.getInt(0) > 0;
                cursor.close();
                return result;
            } catch (Exception e) {
            }
        } while(false);

        return false;
    }

    /**
     * Counts rows in one category under the same allowScript and password filters as
     * getPackageAtIndexForCategory, bounding the index that method accepts.
     */
    public int getNumberOfPackagesForCategory(String category, boolean allowScript) {
        do {
            try {
                String query = String.format("SELECT COUNT(*) FROM packages WHERE category = ? AND %s AND password is NULL", allowScript ? "(type is NULL OR type != 'channel')" : "channel is NULL");
                ArrayList<String> args = new ArrayList<String>();
                args.add(category);
                Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[]{}));
                if (cursor.getCount() == 0) { cursor.close(); break; }
                cursor.moveToFirst();
                int result = cursor.getInt(0);
                cursor.close();
                return result;
            } catch (Exception e) {
            }
        } while(false);

        return Integer.MAX_VALUE - 1;
    }

    /**
     * Index lookup within one category; category is bound before index because its placeholder
     * comes first in the query.
     */
    public PapyrusPackage getPackageAtIndexForCategory(int index, String category, boolean allowScript) {
        do {
            try {
                String query = String.format("SELECT id, created_at, opened_at, pinning, size, attr FROM packages WHERE category = ? AND %s AND password is NULL LIMIT ?, 1", allowScript ? "(type is NULL OR type != 'channel')" : "channel is NULL");
                ArrayList<String> args = new ArrayList<String>();
                args.add(category);
                args.add(String.valueOf(index));
                Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[]{}));
                if (cursor.getCount() == 0) { cursor.close(); break; }
                cursor.moveToFirst();
                String packageId = cursor.getString(0);
                Date createdDate = new Date(cursor.getLong(1));
                Date openedDate = new Date(cursor.getLong(2));
                boolean pinning = (cursor.getInt(3) == 1);
                int size = cursor.getInt(4);
                String attrText = cursor.getString(5);
                cursor.close();
                HashMap<String, Object> attr = this.getDictionaryWithUTF8String(attrText);
                PapyrusPackage result = new PapyrusPackage(packageId, attr);
                result.setCreatedDate(createdDate);
                result.setOpenedDate(openedDate);
                result.setPinning(pinning);
                result.setSize(size);
                return result;
            } catch (Exception e) {
            }
        } while(false);

        return null;
    }

    public PapyrusPackage getPackageAtIndexForCategoryWithSortRule(int index, String category, PackageSortRule sortRule, boolean allowScript) {
        do {
            try {
                String where = allowScript ? "(type is NULL OR type != 'channel')" : "channel is NULL";
                String orderBy = this.getOrderClauseForSortRule(sortRule);
                // Pinned rows of the category come before unpinned ones, each half ordered by
                // sortRule.
                String query = String.format("SELECT id, created_at, opened_at, pinning, size, attr FROM ( SELECT * FROM ( SELECT id, created_at, opened_at, pinning, size, attr FROM packages WHERE pinning = 1 AND category = ? AND %s AND password is NULL ORDER BY %s ) UNION ALL SELECT * FROM ( SELECT id, created_at, opened_at, pinning, size, attr FROM packages WHERE pinning = 0 AND category = ? AND %s AND password is NULL ORDER BY %s ) ) LIMIT ?, 1", where, orderBy, where, orderBy);
                // The query has two category placeholders, one for each UNION ALL half, followed
                // by the offset, so category is added twice and then index.
                ArrayList<String> args = new ArrayList<String>();
                args.add(category);
                args.add(category);
                args.add(String.valueOf(index));
                Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[]{}));
                if (cursor.getCount() == 0) { cursor.close(); break; }
                cursor.moveToFirst();
                String packageId = cursor.getString(0);
                Date createdDate = new Date(cursor.getLong(1));
                Date openedDate = new Date(cursor.getLong(2));
                boolean pinning = (cursor.getInt(3) == 1);
                int size = cursor.getInt(4);
                String attrText = cursor.getString(5);
                cursor.close();
                HashMap<String, Object> attr = this.getDictionaryWithUTF8String(attrText);
                PapyrusPackage result = new PapyrusPackage(packageId, attr);
                result.setCreatedDate(createdDate);
                result.setOpenedDate(openedDate);
                result.setPinning(pinning);
                result.setSize(size);
                return result;
            } catch (Exception e) {
            }
        } while(false);

        return null;
    }

    /**
     * Counts the rows for the channel that have no password set.
     */
    public int getNumberOfPackagesForChannel(String channel) {
        do {
            try {
                // Unlike the overall and category counts, no allowScript filter applies here; only
                // the channel and password columns decide.
                String query = "SELECT COUNT(*) FROM packages WHERE channel = ? AND password is NULL";
                ArrayList<String> args = new ArrayList<String>();
                args.add(channel);
                Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[]{}));
                if (cursor.getCount() == 0) { cursor.close(); break; }
                cursor.moveToFirst();
                int result = cursor.getInt(0);
                cursor.close();
                return result;
            } catch (Exception e) {
            }
        } while(false);

        return Integer.MAX_VALUE - 1;
    }

    /**
     * Index lookup among the rows of one channel that have no password, matching
     * getNumberOfPackagesForChannel; the channel is bound before the offset.
     */
    public PapyrusPackage getPackageAtIndexForChannel(int index, String channel) {
        do {
            try {
                String query = "SELECT id, created_at, opened_at, pinning, size, attr FROM packages WHERE channel = ? AND password is NULL LIMIT ?, 1";
                ArrayList<String> args = new ArrayList<String>();
                args.add(channel);
                args.add(String.valueOf(index));
                Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[]{}));
                if (cursor.getCount() == 0) { cursor.close(); break; }
                cursor.moveToFirst();
                String packageId = cursor.getString(0);
                Date createdDate = new Date(cursor.getLong(1));
                Date openedDate = new Date(cursor.getLong(2));
                boolean pinning = (cursor.getInt(3) == 1);
                int size = cursor.getInt(4);
                String attrText = cursor.getString(5);
                cursor.close();
                HashMap<String, Object> attr = this.getDictionaryWithUTF8String(attrText);
                PapyrusPackage result = new PapyrusPackage(packageId, attr);
                result.setCreatedDate(createdDate);
                result.setOpenedDate(openedDate);
                result.setPinning(pinning);
                result.setSize(size);
                return result;
            } catch (Exception e) {
            }
        } while(false);

        return null;
    }

    /**
     * Channel version of the sorted lookup: pinned rows come first and each half is ordered by
     * sortRule. The channel is bound once for each half and the offset last.
     */
    public PapyrusPackage getPackageAtIndexForChannelWithSortRule(int index, String channel, PackageSortRule sortRule) {
        do {
            try {
                String orderBy = this.getOrderClauseForSortRule(sortRule);
                String query = String.format("SELECT id, created_at, opened_at, pinning, size, attr FROM ( SELECT * FROM ( SELECT id, created_at, opened_at, pinning, size, attr FROM packages WHERE pinning = 1 AND channel = ? AND password is NULL ORDER BY %s) UNION ALL SELECT * FROM ( SELECT id, created_at, opened_at, pinning, size, attr FROM packages WHERE pinning = 0 AND channel = ? AND password is NULL ORDER BY %s ) ) LIMIT ?, 1", orderBy, orderBy);
                ArrayList<String> args = new ArrayList<String>();
                args.add(channel);
                args.add(channel);
                args.add(String.valueOf(index));
                Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[]{}));
                if (cursor.getCount() == 0) { cursor.close(); break; }
                cursor.moveToFirst();
                String packageId = cursor.getString(0);
                Date createdDate = new Date(cursor.getLong(1));
                Date openedDate = new Date(cursor.getLong(2));
                boolean pinning = (cursor.getInt(3) == 1);
                int size = cursor.getInt(4);
                String attrText = cursor.getString(5);
                cursor.close();
                HashMap<String, Object> attr = this.getDictionaryWithUTF8String(attrText);
                PapyrusPackage result = new PapyrusPackage(packageId, attr);
                result.setCreatedDate(createdDate);
                result.setOpenedDate(openedDate);
                result.setPinning(pinning);
                result.setSize(size);
                return result;
            } catch (Exception e) {
            }
        } while(false);

        return null;
    }

    /**
     * Inserts a row for thePackage, or replaces a conflicting one. Both created_at and opened_at
     * are stamped with the current time in milliseconds.
     */
    public void addPackage(PapyrusPackage thePackage) {
        try {
            // A null type, category or channel is written as a literal null in the SQL instead of
            // a placeholder. The argument list below must therefore add values under the same
            // conditions and in the same order, so that placeholders and values stay aligned.
            String types = thePackage.getType() != null ? "?" : "null";
            String categories = thePackage.getCategory() != null ? "?" : "null";
            String channels = thePackage.getChannel() != null ? "?" : "null";
            // If a conflicting row is replaced, it is deleted first, so columns not listed here,
            // such as pinning and password, go back to their default values.
            String query = String.format("INSERT OR REPLACE INTO packages (id, title, type, category, channel, created_at, opened_at, size, attr)VALUES (?, ?, %s, %s, %s, ?, ?, ?, ?)", types, categories, channels);
            // Both dates share one timestamp, so a newly added package reads as opened at the
            // moment it was added.
            String timestamp = String.valueOf((new Date()).getTime());
            ArrayList<String> args = new ArrayList<String>();
            args.add(thePackage.getIdentifier());
            args.add(thePackage.getTitle());
            if (thePackage.getType() != null) args.add(thePackage.getType());
            if (thePackage.getCategory() != null) args.add(thePackage.getCategory());
            // The channel is stored by its identifier, which is the value that the channel = ?
            // queries compare against.
            if (thePackage.getChannel() != null) args.add(thePackage.getChannel().getIdentifier());
            args.add(timestamp);
            args.add(timestamp);
            args.add(String.valueOf(thePackage.getSize()));
            args.add(BKJsonWriter.stringWithDict(thePackage.getDataDict()));
            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[]{}));
            // rawQuery does not run the statement until the cursor is moved, so this step is what
            // actually performs the write before the cursor is closed.
            cursor.moveToLast();
            cursor.close();
        } catch (Exception e) {
        }
    }

    /**
     * Deletes by id only, so a package with a password or a channel is removed as well.
     */
    public void removePackage(PapyrusPackage thePackage) {
        try {
            String query = "DELETE FROM packages WHERE id = ?";
            ArrayList<String> args = new ArrayList<String>();
            args.add(thePackage.getIdentifier());
            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[]{}));
            cursor.moveToLast();
            cursor.close();
        } catch (Exception e) {
        }
    }

    /**
     * Empties the packages table; the empty argument array matches a query with no placeholders.
     */
    public void removeAllPackages() {
        try {
            String query = "DELETE FROM packages";
            ArrayList<String> args = new ArrayList<String>();
            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[]{}));
            cursor.moveToLast();
            cursor.close();
        } catch (Exception e) {
        }
    }

    /**
     * Storing a password hides the package from every count and index query, since all of them
     * require password is NULL; getPackageForIdentifier still finds it.
     */
    public void setPasswordForPackage(PapyrusPackage thePackage, String password) {
        try {
            String query = "UPDATE packages SET password = ? WHERE id = ?";
            ArrayList<String> args = new ArrayList<String>();
            args.add(password);
            args.add(thePackage.getIdentifier());
            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[]{}));
            cursor.moveToLast();
            cursor.close();
        } catch (Exception e) {
        }
    }

    /**
     * Clears the password, so the package appears in the list queries again.
     */
    public void resetPasswordForPackage(PapyrusPackage thePackage) {
        try {
            String query = "UPDATE packages SET password = NULL WHERE id = ?";
            ArrayList<String> args = new ArrayList<String>();
            args.add(thePackage.getIdentifier());
            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[]{}));
            cursor.moveToLast();
            cursor.close();
        } catch (Exception e) {
        }
    }

    /**
     * Stores 1 or 0, the two values on which the sorted queries split rows into pinned and
     * unpinned.
     */
    public void setPinningForPackage(PapyrusPackage thePackage, boolean pinning) {
        try {
            String query = "UPDATE packages SET pinning = ? WHERE id = ?";
            ArrayList<String> args = new ArrayList<String>();
            args.add(String.valueOf(pinning ? 1 : 0));
            args.add(thePackage.getIdentifier());
            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[]{}));
            cursor.moveToLast();
            cursor.close();
        } catch (Exception e) {
        }
    }

    /**
     * Writes openedDate in milliseconds to the column used for sorting when the sort type is
     * RUNNING; a null openedDate throws inside the try, and nothing is written.
     */
    public void updateOpenedDateForPackage(PapyrusPackage thePackage, Date openedDate) {
        try {
            String query = "UPDATE packages SET opened_at = ? WHERE id = ?";
            ArrayList<String> args = new ArrayList<String>();
            args.add(String.valueOf(openedDate.getTime()));
            args.add(thePackage.getIdentifier());
            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[]{}));
            cursor.moveToLast();
            cursor.close();
        } catch (Exception e) {
        }
    }

    public void updateSizeForPackage(PapyrusPackage thePackage, int size) {
        try {
            String query = "UPDATE packages SET size = ? WHERE id = ?";
            ArrayList<String> args = new ArrayList<String>();
            args.add(String.valueOf(size));
            args.add(thePackage.getIdentifier());
            Cursor cursor = mDatabase.rawQuery(query, args.toArray(new String[]{}));
            cursor.moveToLast();
            cursor.close();
        } catch (Exception e) {
        }
    }

    /**
     * Builds the ORDER BY text. RANDOM gives RANDOM(); ASCENDING with INSTALL gives created_at
     * ASC; any other order, NOORDER included, gives DESC, so TITLE with NOORDER gives title DESC.
     */
    private String getOrderClauseForSortRule(PackageSortRule sortRule) {
        // sort package order
        String orderBy;
        if (sortRule.sortOrder == PackageSortRule.PackageSortOrder.RANDOM) {
            orderBy = "RANDOM()";
        } else {
            orderBy = String.format("%s %s", this.getSortKeyForSortType(sortRule.sortType), sortRule.sortOrder == PackageSortRule.PackageSortOrder.ASCENDING ? "ASC" : "DESC");
        }
        return orderBy;
    }

    /**
     * INSTALL maps to created_at and RUNNING to opened_at; TITLE and any other value, null
     * included, fall back to the title column.
     */
    private String getSortKeyForSortType(PackageSortRule.PackageSortType sortType) {
        String sortKey;
        if (sortType == PackageSortRule.PackageSortType.INSTALL) {
            sortKey = "created_at";
        } else if (sortType == PackageSortRule.PackageSortType.RUNNING) {
            sortKey = "opened_at";
        } else {
            sortKey = "title";
        }
        return sortKey;
    }

    /**
     * A null attr column gives an empty map. Otherwise the parsed JSON is cast to HashMap, and
     * text that parses to anything else makes the cast throw, so the calling lookup returns null.
     */
    private HashMap<String, Object> getDictionaryWithUTF8String(String attrText) {
        HashMap<String, Object> dict = null;
        if (attrText != null) {
            dict = (HashMap<String, Object>) BKJsonParser.parseText(attrText);
        } else {
            dict = new HashMap<String, Object>();
        }
        return dict;
    }

    /**
     * Closes the handle and clears it; a second call skips the close because of the null check,
     * and later queries return their fallback values.
     */
    public void release() {
        if (mDatabase != null) {
            mDatabase.close();
        }
        mDatabase = null;
    }

}
