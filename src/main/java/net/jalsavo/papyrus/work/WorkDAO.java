/*
 * Stores work entries in a SQLite table named works, with one row per app identifier and subview,
 * a paused flag, and an attr column that holds the work info as JSON text. initWithResourcePath
 * opens a database file that already exists and wraps it. Every other method builds a list of
 * string bindings, runs one SQL statement through rawQuery and closes the cursor. Read methods
 * turn a row back into a WorkItem by parsing attr into a map and copying the paused flag onto the
 * item. Each method catches every exception and returns a fixed fallback result instead of
 * throwing.
 */
package net.jalsavo.papyrus.work;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKJsonParser;
import net.jalsavo.papyrus.basekit.BKJsonWriter;

public class WorkDAO
{
    /**
     * Opens the file read-write without localized collators. No create flag is passed, so the file
     * must already exist; this is why WorkManager.loadDatabase copies a file to that path first.
     * On any failure the stack trace is printed and null is returned.
     */
    static public WorkDAO initWithResourcePath(String resourcePath)
    {
        try {
            SQLiteDatabase database = SQLiteDatabase.openDatabase(resourcePath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            return new WorkDAO(database);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The open database, set once by the constructor and used by every query below.
     */
    protected SQLiteDatabase mDatabase;

    private WorkDAO(SQLiteDatabase database)
    {
        mDatabase = database;
    }

    public void addWorkForAppIdentifier(String appIdentifier, String subView, HashMap<String, Object> workInfo)
    {
        try {
            ArrayList<String> bindings = new ArrayList<>();
            bindings.add(appIdentifier);
            bindings.add(subView);
            bindings.add(BKJsonWriter.stringWithDict(workInfo));
            // INSERT OR REPLACE swaps out any row that hits a unique constraint for the new one.
            // Because paused is written as the literal 0, re-adding a work clears its paused
            // state. The map is serialized to JSON text for the attr column.
            Cursor cursor = mDatabase.rawQuery("INSERT OR REPLACE INTO works (app, subview, paused, attr) VALUES (?, ?, 0, ?)", bindings.toArray(new String[0]));
            // The cursor from rawQuery does not run its statement until it is moved or counted, so
            // this move is what actually performs the write. Every write method in this class
            // follows the same pattern.
            cursor.moveToLast();
            cursor.close();
        } catch (Exception e) {
        }
    }

    public void removeWorkForAppIdentifier(String appIdentifier, String subView)
    {
        try {
            ArrayList<String> bindings = new ArrayList<>();
            bindings.add(appIdentifier);
            bindings.add(subView);
            // Deletes only rows that match both app and subview. When nothing matches, nothing
            // changes and no error surfaces.
            Cursor cursor = mDatabase.rawQuery("DELETE FROM works WHERE app = ? AND subview = ?", bindings.toArray(new String[0]));
            cursor.moveToLast();
            cursor.close();
        } catch (Exception e) {
        }
    }

    public void removeAllWorksForAppIdentifier(String appIdentifier)
    {
        try {
            ArrayList<String> bindings = new ArrayList<>();
            bindings.add(appIdentifier);
            // Removes every row for the app whatever its subview; for example, app "A" with
            // subviews "x" and "y" loses both rows.
            Cursor cursor = mDatabase.rawQuery("DELETE FROM works WHERE app = ?", bindings.toArray(new String[0]));
            cursor.moveToLast();
            cursor.close();
        } catch (Exception e) {
        }
    }

    public WorkItem getWorkForAppIdentifier(String appIdentifier, String subView)
    {
        try {
            ArrayList<String> bindings = new ArrayList<>();
            bindings.add(appIdentifier);
            bindings.add(subView);
            Cursor cursor = mDatabase.rawQuery("SELECT paused, attr FROM works WHERE app = ? AND subview = ?", bindings.toArray(new String[0]));
            // No matching row returns null, and so does any exception below.
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }
            cursor.moveToFirst();
            // Only a stored 1 counts as paused; 0 or any other integer reads as not paused.
            boolean paused = (cursor.getInt(0) == 1);
            HashMap<String,Object> workInfo = getDictionaryWithUTF8String(cursor.getString(1));
            // The item carries the caller's appIdentifier and subView, which the WHERE clause has
            // already matched, rather than values read back from the row.
            WorkItem workItem = new WorkItem(appIdentifier, subView, workInfo);
            workItem.setPaused(paused);
            cursor.close();
            return workItem;
        } catch (Exception e) {
        }
        return null;
    }

    public boolean containsWorkForAppIdentifier(String appIdentifier, String subView)
    {
        try {
            ArrayList<String> bindings = new ArrayList<>();
            bindings.add(appIdentifier);
            bindings.add(subView);
            // COUNT(*) always yields exactly one row, so the zero-row branch only guards the
            // cursor. Any count above zero means true.
            Cursor cursor = mDatabase.rawQuery("SELECT COUNT(*) FROM works WHERE app = ? AND subview = ?", bindings.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                cursor.close();
                return false;
            }
            cursor.moveToFirst();
            boolean contains = (cursor.getInt(0) > 0);
            cursor.close();
            return contains;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Counts every row across all apps. If the cursor reports no rows or anything throws,
     * Integer.MAX_VALUE - 1 is returned in place of a count.
     */
    public int getNumberOfWorks()
    {
        try {
            ArrayList<String> bindings = new ArrayList<>();
            Cursor cursor = mDatabase.rawQuery("SELECT COUNT(*) FROM works", bindings.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                cursor.close();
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

    public WorkItem getWorkAtIndex(int index)
    {
        try {
            ArrayList<String> bindings = new ArrayList<>();
            bindings.add(String.valueOf(index));
            // LIMIT ?, 1 is SQLite's offset-then-count form: index 0 gives the first row, and
            // index 3 skips three rows to give the fourth. With no ORDER BY, rows come in whatever
            // order SQLite scans them.
            Cursor cursor = mDatabase.rawQuery("SELECT app, subview, paused, attr FROM works LIMIT ?, 1", bindings.toArray(new String[0]));
            // An index at or past the row count gives an empty cursor, so the method returns null.
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }
            cursor.moveToFirst();
            String appIdentifier = cursor.getString(0);
            String subView = cursor.getString(1);
            boolean paused = (cursor.getInt(2) == 1);
            HashMap<String,Object> workInfo = getDictionaryWithUTF8String(cursor.getString(3));
            WorkItem workItem = new WorkItem(appIdentifier, subView, workInfo);
            workItem.setPaused(paused);
            cursor.close();
            return workItem;
        } catch (Exception e) {
        }
        return null;
    }

    public int getNumberOfWorksForAppIdentifier(String appIdentifier)
    {
        try {
            ArrayList<String> bindings = new ArrayList<>();
            bindings.add(appIdentifier);
            // Uses the same Integer.MAX_VALUE - 1 fallback as getNumberOfWorks but counts only
            // rows whose app matches.
            Cursor cursor = mDatabase.rawQuery("SELECT COUNT(*) FROM works WHERE app = ?", bindings.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                cursor.close();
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

    public WorkItem getWorkAtIndexForAppIdentifier(int index, String appIdentifier)
    {
        try {
            ArrayList<String> bindings = new ArrayList<>();
            bindings.add(appIdentifier);
            bindings.add(String.valueOf(index));
            // Bindings follow placeholder order, app first and then the offset. For example, index
            // 1 with app "A" returns A's second row in scan order.
            Cursor cursor = mDatabase.rawQuery("SELECT subview, paused, attr FROM works WHERE app = ? LIMIT ?, 1", bindings.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }
            cursor.moveToFirst();
            String subView = cursor.getString(0);
            boolean paused = (cursor.getInt(1) == 1);
            HashMap<String,Object> workInfo = getDictionaryWithUTF8String(cursor.getString(2));
            WorkItem workItem = new WorkItem(appIdentifier, subView, workInfo);
            workItem.setPaused(paused);
            cursor.close();
            return workItem;
        } catch (Exception e) {
        }
        return null;
    }

    public void setPausedForAppIdentifier(String appIdentifier, String subView, boolean paused)
    {
        try {
            ArrayList<String> bindings = new ArrayList<>();
            // The flag is bound as the text "1" or "0" and placed ahead of app and subview to
            // match the placeholder order. Updating a pair that has no row changes nothing, so
            // this method never creates a work.
            bindings.add(String.valueOf(paused ? 1 : 0));
            bindings.add(appIdentifier);
            bindings.add(subView);
            Cursor cursor = mDatabase.rawQuery("UPDATE works SET paused = ? WHERE app = ? AND subview = ?", bindings.toArray(new String[0]));
            cursor.moveToLast();
            cursor.close();
        } catch (Exception e) {
        }
    }

    public boolean isPausedForAppIdentifier(String appIdentifier, String subView)
    {
        try {
            ArrayList<String> bindings = new ArrayList<>();
            bindings.add(appIdentifier);
            bindings.add(subView);
            // A missing row reads as not paused, the same as a stored 0.
            Cursor cursor = mDatabase.rawQuery("SELECT paused FROM works WHERE app = ? AND subview = ?", bindings.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                cursor.close();
                return false;
            }
            cursor.moveToFirst();
            boolean paused = (cursor.getInt(0) == 1);
            cursor.close();
            return paused;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Turns attr text into a map. Null text gives a new empty map; otherwise the parser's result
     * is cast to a map, and a failed cast propagates to the calling method's catch, which returns
     * null.
     */
    private HashMap<String,Object> getDictionaryWithUTF8String(String s)
    {
        if (s != null) {
            return (HashMap<String,Object>)BKJsonParser.parseText(s);
        }
        else {
            return new HashMap<String,Object>();
        }
    }
}
