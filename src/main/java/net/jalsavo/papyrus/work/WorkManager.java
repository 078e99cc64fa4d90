/*
 * Keeps one WorkManager per work-group identifier and routes work-entry calls to a shared SQLite
 * store. The manager for the null identifier, keyed "__MAIN__", owns the WorkDAO opened from
 * works.sqlite in its directory and synchronizes on it around every DAO call. A manager for a
 * named group opens no database of its own. Instead it holds a reference to the main manager and
 * forwards its subview calls with its own identifier as the app, so all groups share one table.
 * Managers are obtained from getWorkManagerForIdentifier, which takes a reference through lockRef,
 * and are given back through releaseWorkManager.
 */
package net.jalsavo.papyrus.work;

import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKAssetManager;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKScriptContext;
import net.jalsavo.papyrus.basekit.BKSingleInstance;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.DispatchOnce;
import net.jalsavo.papyrus.basekit.JSObject;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.RunBlock;

public class WorkManager extends BKSingleInstance implements WorkManagerExport
{
    private static DispatchOnce sWorkManagersOnce = new DispatchOnce();
    /**
     * Registry of live managers keyed by group identifier. It is created in the block run through
     * sWorkManagersOnce and locked for every lookup, insert and removal.
     */
    private static HashMap<String,WorkManager> sWorkManagers;

    public static WorkManager getWorkManagerForIdentifier(String identifier, String basePath)
    {
        sWorkManagersOnce.dispatchOnce(new RunBlock() {
            @Override
            public void run(Object arg) {
                sWorkManagers = new HashMap<>();
            }
        });

        // The lock is held while a manager is constructed, and a named group's constructor calls
        // getWorkManager for the main manager. Java monitors are reentrant, so that nested
        // synchronized on the same map from the same thread does not block.
        synchronized (sWorkManagers) {
            String workGroupIdentifier = (identifier != null) ? identifier : "__MAIN__";
            WorkManager workManager = sWorkManagers.get(workGroupIdentifier);
            if (workManager == null) {
                // With basePath null and identifier "abc", the path is the library directory plus
                // Workers/abc. With an explicit basePath the identifier is not appended, so the
                // path is basePath/Workers.
                String path = (basePath != null) ? basePath : BaseKit.getPathForLibraryDirectory();
                path = NSString.getStringByAppendingPathComponent(path, "Workers");
                if (identifier != null && basePath == null) {
                    path = NSString.getStringByAppendingPathComponent(path, identifier);
                }
                workManager = new WorkManager(path, basePath, identifier);
                sWorkManagers.put(workGroupIdentifier, workManager);
            }
            // A reference is locked on every successful call, including when an existing manager
            // is reused, so each call must be paired with releaseWorkManager.
            workManager.lockRef();
            return workManager;
        }
    }

    public static WorkManager getWorkManager()
    {
        return getWorkManagerForIdentifier(null, null);
    }

    public static void releaseWorkManager(WorkManager manager)
    {
        // Drops a single reference; the registry entry itself is removed in didRelease.
        manager.unlockRef();
    }

    private String mBasePath;
    private String mIdentifier;

    /**
     * Set only on the main manager, by loadDatabase; it stays null for named groups.
     */
    protected WorkDAO mWorkDAO;
    /**
     * Set only for named groups; it holds a counted reference to the main manager that didRelease
     * gives back.
     */
    protected WorkManager mMainManager;

    /**
     * basePath receives the working directory computed in getWorkManagerForIdentifier, and that
     * directory is created first if it is missing.
     */
    public WorkManager(String basePath, String libraryPath, String identifier)
    {
        mBasePath = basePath;
        mIdentifier = identifier;

        if (!BKFileManager.directoryExistsAtPath(mBasePath)) {
            BKFileManager.createDirectoryAtPath(mBasePath, true);
        }

        // A named group takes a reference on the main manager instead of opening its own database.
        // That call also creates the main manager if none exists yet.
        if (mIdentifier != null) {
            mMainManager = WorkManager.getWorkManager();
        }
        else {
            loadDatabase();
        }
    }

    /**
     * Subview methods act on the caller's own group. A named group forwards to the main manager
     * with its identifier as the app, while the main manager writes under "__MAIN__".
     */
    public void addWorkForSubView(String subView, HashMap<String,Object> workInfo)
    {
        if (mIdentifier != null) {
            mMainManager.addWorkForAppIdentifier(mIdentifier, subView, workInfo);
        }
        else {
            synchronized (mWorkDAO) {
                mWorkDAO.addWorkForAppIdentifier("__MAIN__", subView, workInfo);
            }
        }
    }

    /**
     * The ForAppIdentifier methods act only on the main manager; on a named group they do nothing
     * or return null, false or 0.
     */
    public void addWorkForAppIdentifier(String appIdentifier, String subView, HashMap<String,Object> workInfo)
    {
        if (mIdentifier == null) {
            synchronized (mWorkDAO) {
                mWorkDAO.addWorkForAppIdentifier(appIdentifier, subView, workInfo);
            }
        }
    }

    public void removeWorkForSubView(String subView)
    {
        if (mIdentifier != null) {
            mMainManager.removeWorkForAppIdentifier(mIdentifier, subView);
        }
        else {
            synchronized (mWorkDAO) {
                mWorkDAO.removeWorkForAppIdentifier("__MAIN__", subView);
            }
        }
    }

    public void removeWorkForAppIdentifier(String appIdentifier, String subView)
    {
        if (mIdentifier == null) {
            synchronized (mWorkDAO) {
                mWorkDAO.removeWorkForAppIdentifier(appIdentifier, subView);
            }
        }
    }

    public void removeAllWorksForAppIdentifier(String appIdentifier)
    {
        if (mIdentifier == null) {
            synchronized (mWorkDAO) {
                mWorkDAO.removeAllWorksForAppIdentifier(appIdentifier);
            }
        }
    }

    public WorkItem getWorkForSubView(String subView)
    {
        if (mIdentifier != null) {
            return mMainManager.getWorkForAppIdentifier(mIdentifier, subView);
        }
        else {
            synchronized (mWorkDAO) {
                return mWorkDAO.getWorkForAppIdentifier("__MAIN__", subView);
            }
        }
    }

    public WorkItem getWorkForAppIdentifier(String appIdentifier, String subView)
    {
        if (mIdentifier == null) {
            synchronized (mWorkDAO) {
                return mWorkDAO.getWorkForAppIdentifier(appIdentifier, subView);
            }
        }
        return null;
    }

    public boolean containsWorkForSubView(String subView)
    {
        if (mIdentifier != null) {
            return mMainManager.containsWorkForAppIdentifier(mIdentifier, subView);
        }
        else {
            synchronized (mWorkDAO) {
                return mWorkDAO.containsWorkForAppIdentifier("__MAIN__", subView);
            }
        }
    }

    public boolean containsWorkForAppIdentifier(String appIdentifier, String subView)
    {
        if (mIdentifier == null) {
            synchronized (mWorkDAO) {
                return mWorkDAO.containsWorkForAppIdentifier(appIdentifier, subView);
            }
        }
        return false;
    }

    /**
     * Counts only the caller's own group. For the main manager that means rows under "__MAIN__",
     * not all rows, which getNumberOfAllWorks gives instead. A DAO failure comes back as
     * Integer.MAX_VALUE - 1.
     */
    public int getNumberOfWorks()
    {
        if (mIdentifier != null) {
            return mMainManager.getNumberOfWorksForAppIdentifier(mIdentifier);
        }
        else {
            synchronized (mWorkDAO) {
                return mWorkDAO.getNumberOfWorksForAppIdentifier("__MAIN__");
            }
        }
    }

    public int getNumberOfWorksForAppIdentifier(String appIdentifier)
    {
        if (mIdentifier == null) {
            synchronized (mWorkDAO) {
                return mWorkDAO.getNumberOfWorksForAppIdentifier(appIdentifier);
            }
        }
        return 0;
    }

    public WorkItem getWorkAtIndex(int index)
    {
        if (mIdentifier != null) {
            return mMainManager.getWorkAtIndexForAppIdentifier(index, mIdentifier);
        }
        else {
            synchronized (mWorkDAO) {
                return mWorkDAO.getWorkAtIndexForAppIdentifier(index, "__MAIN__");
            }
        }
    }

    public WorkItem getWorkAtIndexForAppIdentifier(int index, String appIdentifier)
    {
        if (mIdentifier == null) {
            synchronized (mWorkDAO) {
                return mWorkDAO.getWorkAtIndexForAppIdentifier(index, appIdentifier);
            }
        }
        return null;
    }

    /**
     * On the main manager this counts the rows of every group; a named group gets 0.
     */
    public int getNumberOfAllWorks()
    {
        if (mIdentifier == null) {
            synchronized (mWorkDAO) {
                return mWorkDAO.getNumberOfWorks();
            }
        }
        return 0;
    }

    /**
     * On the main manager this indexes across every group's rows in the table's scan order.
     */
    public WorkItem getWorkAtIndexForAllWorks(int index)
    {
        if (mIdentifier == null) {
            synchronized (mWorkDAO) {
                return mWorkDAO.getWorkAtIndex(index);
            }
        }
        return null;
    }

    public void setPausedForSubView(String subView, boolean paused)
    {
        if (mIdentifier != null) {
            mMainManager.setPausedForAppIdentifier(mIdentifier, subView, paused);
        }
        else {
            synchronized (mWorkDAO) {
                mWorkDAO.setPausedForAppIdentifier("__MAIN__", subView, paused);
            }
        }
    }

    public void setPausedForAppIdentifier(String appIdentifier, String subView, boolean paused)
    {
        if (mIdentifier == null) {
            synchronized (mWorkDAO) {
                mWorkDAO.setPausedForAppIdentifier(appIdentifier, subView, paused);
            }
        }
    }

    public boolean isPausedForSubView(String subView)
    {
        if (mIdentifier != null) {
            return mMainManager.isPausedForAppIdentifier(mIdentifier, subView);
        }
        else {
            synchronized (mWorkDAO) {
                return mWorkDAO.isPausedForAppIdentifier("__MAIN__", subView);
            }
        }
    }

    public boolean isPausedForAppIdentifier(String appIdentifier, String subView)
    {
        if (mIdentifier == null) {
            synchronized (mWorkDAO) {
                return mWorkDAO.isPausedForAppIdentifier(appIdentifier, subView);
            }
        }
        return false;
    }

    /**
     * If the file is missing, the file at Papyrus/works.sqlite is copied in through BKAssetManager
     * first, because WorkDAO only opens files that already exist. If opening fails, mWorkDAO stays
     * null.
     */
    protected void loadDatabase()
    {
        String databasePath = NSString.getStringByAppendingPathComponent(mBasePath, "works.sqlite");
        if (!BKFileManager.fileExistsAtPath(databasePath)) {
            BKAssetManager.copyItemAtPath("Papyrus/works.sqlite", databasePath);
        }
        mWorkDAO = WorkDAO.initWithResourcePath(databasePath);
    }

    /**
     * Deletes the database file if present, so a later loadDatabase copies the asset file again
     * and starts from its contents.
     */
    protected void discardDatabase()
    {
        String databasePath = NSString.getStringByAppendingPathComponent(mBasePath, "works.sqlite");
        if (BKFileManager.fileExistsAtPath(databasePath)) {
            BKFileManager.removeItemAtPath(databasePath);
        }
    }

    @Override
    public void didRelease()
    {
        super.didRelease();

        // Under the registry lock, this gives back a named group's reference on the main manager
        // and drops this group's registry entry, so it cannot interleave with a lookup.
        synchronized (sWorkManagers) {
            String workGroupIdentifier = (mIdentifier != null) ? mIdentifier : "__MAIN__";
            if (mMainManager != null) {
                WorkManager.releaseWorkManager(mMainManager);
            }
            sWorkManagers.remove(workGroupIdentifier);
        }
    }

    //
    // Exports
    //

    static public interface Export
    {
    }

    /**
     * Script-facing wrapper that passes WorkManager.Export.class to JSObject and keeps the manager
     * it was built for; Export declares no methods.
     */
    static public class Bridge extends JSObject implements Export
    {
        private WorkManager mWorkManager;

        public Bridge(BKScriptContext scriptContext, WorkManager workManager)
        {
            super(scriptContext, WorkManager.Export.class);
            mWorkManager = workManager;
        }
    }
}
