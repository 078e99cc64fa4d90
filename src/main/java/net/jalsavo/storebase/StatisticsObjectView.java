/*
 * Lists per-date usage statistics from the tracker as showcase cells, one display unit per date,
 * plus a summary unit built from the totals. updateDisplayUnitsForRange asks the tracker for one
 * page of the period. On the first page (location 0) it schedules a summary update after a delay
 * and clears the stored data. On the main thread it then merges the page's "stats" map into
 * mStatsDict, appends its keys to mStatsDates and calls the handler if still activated. The count
 * and index accessors read those two collections, so they reflect only pages merged so far. Units
 * are cached by a "STATISTICS:" identifier, so a unit is built once per identifier and reused
 * afterwards.
 */
package net.jalsavo.storebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.BooleanPtr;
import net.jalsavo.papyrus.basekit.IndexSet;
import net.jalsavo.papyrus.basekit.NSDate;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.NSRange;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.tracker.MainTracker;

public class StatisticsObjectView extends ShowcaseObjectView
{
    private String mPeriod;
    /**
     * Kept in a field so the query in updateDisplayUnitsForRange does not go through the owner
     * each time.
     */
    protected MainTracker mMainTracker;

    /**
     * Dates in the order their keys were appended page by page; index i here is display unit i.
     * The keys come straight from a key set and are not sorted here.
     */
    protected ArrayList<String> mStatsDates;
    /**
     * Date to time value, merged across all pages received since the last first-page query.
     */
    protected HashMap<String, Object> mStatsDict;

    public StatisticsObjectView(Context context, Rect rect)
    {
        super(context, rect);
    }

    @Override
    public void initAttributes()
    {
        super.initAttributes();

        // Created here so the accessors below work, returning zero units, before any query has
        // answered.
        mStatsDict = new HashMap<String, Object>();
        mStatsDates = new ArrayList<String>();
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper)
    {
        super.setObject(object, helper);

        mPeriod = valueForProperty("period", "days");
    }

    @Override
    public void setOwner(UIView owner)
    {
        super.setOwner(owner);

        // A null owner keeps the tracker obtained earlier instead of replacing it.
        mMainTracker = (owner != null) ? getMainTracker() : mMainTracker;
    }

    //
    // properties
    //

    public void setPeriod(String period)
    {
        mPeriod = period;

        if (activated())
        {
            // Current subviews are put away before the data for the new period is requested.
            disappearSubviews();
            reloadData();
        }
    }

    @Override
    public void updateDisplayUnitsForRange(NSRange range, final RunBlock handler)
    {
        mMainTracker.queryUserStatsForPeriod(mPeriod, range, new RunBlock() {
            @Override
            public void run(Object object)
            {
                HashMap<String, Object> statsDict = (HashMap<String,Object>) object;
                HashMap<String, Object> statsSubdict = NSDictionary.getDictionaryForKey(statsDict, "stats");

                // Only the first page drives the summary subviews, scheduled via
                // performBlockAfterDelay with 10; later pages only add cells.
                if (range.location == 0)
                {
                    BaseKit.performBlockAfterDelay(10, new Runnable() {
                        @Override
                        public void run()
                        {
                            updateSubviewsWithStatsData(statsDict);
                        }
                    });
                }

                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        // A first page replaces all stored data while later pages append, e.g.
                        // range (0, 20) clears and loads, then range (20, 20) extends the list to
                        // 40 dates.
                        if (range.location == 0)
                        {
                            mStatsDict.clear();
                            mStatsDates.clear();
                        }

                        if (statsSubdict != null)
                        {
                            mStatsDict.putAll(statsSubdict);
                            mStatsDates.addAll(statsSubdict.keySet());
                        }

                        // The handler is not called once the view is no longer activated, although the
                        // data above is still stored. The tracker answers on its worker thread; the cells
                        // are made on the main one.
                        if (activated())
                            handler.run(null);
                    }
                });
            }
        });
    }

    @Override
    protected int getNumberOfDisplayUnits()
    {
        // Grows as pages arrive and drops to zero at the next first page.
        return mStatsDates.size();
    }

    @Override
    protected DisplayUnit getDisplayUnitAtIndex(int index)
    {
        String date = mStatsDates.get(index);
        // The stored value is passed on as an int of seconds and turned into milliseconds by
        // getDisplayUnitForDate.
        Number value = NSDictionary.getNumberForKey(mStatsDict, date);

        return getDisplayUnitForDate(date, value.intValue());
    }

    @Override
    protected ArrayList<DisplayUnit> getDisplayUnitsAtRange(NSRange range)
    {
        // Each index in the range must be below mStatsDates.size(), or get throws.
        IndexSet indexes = IndexSet.getIndexSetWithIndexesInRange(range);
        final ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();

        indexes.enumerateIndexesUsingBlock(new IndexSet.EnumerateHandler() {
            @Override
            public void run(int index, BooleanPtr stop)
            {
                String date = mStatsDates.get(index);
                Number value = NSDictionary.getNumberForKey(mStatsDict, date);

                displayUnits.add(getDisplayUnitForDate(date, value.intValue()));
            }
        });

        return displayUnits;
    }

    protected void updateSubviewsWithStatsData(HashMap<String, Object> statsDict)
    {
        DisplayUnit statisticsDisplayUnit = getDisplayUnitForStatsData(statsDict);

        if (statisticsDisplayUnit != null)
            updateSubviewsWithDisplayUnit(statisticsDisplayUnit);
    }

    public DisplayUnit getDisplayUnitForStatsData(HashMap<String, Object> statsDict)
    {
        HashMap<String, Object> fields = new HashMap<String, Object>();

        // The identifier is built from the current date's string value, so later calls giving the
        // same string return the cached unit and its totals are not rebuilt.
        String displayID = String.format("STATISTICS:%s", NSDate.getStringValue(new Date()));
        DisplayUnit cachedDisplayUnit = getCachedDisplayUnitForIdentifier(displayID);

        if (cachedDisplayUnit != null)
            return cachedDisplayUnit;

        Number totalTime = NSDictionary.getNumberForKey(statsDict, "total-time");
        Number dailyAverage = NSDictionary.getNumberForKey(statsDict, "average-time");

        fields.put("id", displayID);
        // The tracker's times are seconds; the formatter takes milliseconds.
        fields.put("first-date", NSDictionary.getStringForKey(statsDict, "first-date"));
        // For example, a total of 90 becomes 90000 before formatting.
        fields.put("total-time", getStringFromTime(totalTime.longValue() * 1000));
        fields.put("average-time", getStringFromTime(dailyAverage.longValue() * 1000));

        DisplayUnit statisticsDisplayUnit = new DisplayUnit(displayID, "showcase", "statistics", fields);
        cacheDisplayUnit(statisticsDisplayUnit);

        return statisticsDisplayUnit;
    }

    public DisplayUnit getDisplayUnitForDate(String date, int time)
    {
        HashMap<String, Object> fields = new HashMap<String, Object>();

        // Cached per date, so repeated scrolling over the same date reuses one unit.
        String displayID = String.format("STATISTICS:%s", date);
        DisplayUnit cachedDisplayUnit = getCachedDisplayUnitForIdentifier(displayID);

        if (cachedDisplayUnit != null)
            return cachedDisplayUnit;

        fields.put("id", displayID);
        fields.put("date", date);

        // Multiplying by the long 1000L keeps large values from overflowing int, e.g. 3,000,000
        // seconds gives 3,000,000,000 ms, above the int maximum of 2,147,483,647.
        fields.put("time", getStringFromTime(time * 1000L));

        DisplayUnit statisticsDisplayUnit = new DisplayUnit(displayID, "showcase", "statistics", fields);
        cacheDisplayUnit(statisticsDisplayUnit);

        return statisticsDisplayUnit;
    }
}
