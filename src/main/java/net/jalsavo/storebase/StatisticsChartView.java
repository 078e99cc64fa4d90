/*
 * Shows per-period usage statistics from the tracker as a chart, dividing each value by a
 * unit-dependent radix before it goes into the chart data. setObject reads period (default
 * "days"), unit (default none) and data-count (default 20) from the object's properties.
 * reloadData runs on each activation, and on each period or unit change while activated. It
 * recomputes mBaseRadix, asks the tracker for entries 0 to mDataCount, keeps the answer in
 * mStatsData and then reloads the chart on the main thread. loadChartDataForURL reads mStatsData
 * and mBaseRadix to fill every dataset of the base chart data with the same scaled values.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.NSArray;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.NSRange;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.sbml.Rect;

public class StatisticsChartView extends StoreChartView
{
    private String mPeriod;
    private String mUnit;

    /**
     * Length of the range requested from the tracker; the range always starts at 0.
     */
    private int mDataCount;

    /**
     * Latest tracker answer, null until the first query returns; loadChartDataForURL reads only
     * its "stats" map.
     */
    protected HashMap<String, Object> mStatsData;
    /**
     * Divisor applied to every raw value, either 60 or 3600, set from the unit and period by
     * reloadData before each query.
     */
    protected int mBaseRadix;

    public StatisticsChartView(Context context, Rect rect)
    {
        super(context, rect);
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper)
    {
        super.setObject(object, helper);

        mPeriod = valueForProperty("period", "days");
        mUnit = valueForProperty("unit", null);
        mDataCount = intValueForProperty("data-count", 20);
    }

    //
    // properties
    //

    public void setPeriod(String period)
    {
        mPeriod = period;

        // While inactive only the field changes; the next didActivate reloads with the new period.
        if (activated())
            reloadData();
    }

    public String getPeriod()
    {
        return mPeriod;
    }

    public void setUnit(String unit)
    {
        mUnit = unit;

        if (activated())
            reloadData();
    }

    public String getUnit()
    {
        return mUnit;
    }

    //
    // reloading data
    //

    @Override
    public void reloadData()
    {
        //
        // update the base radix from unit
        //

        mBaseRadix = getBaseRadixForUnit(mUnit, mPeriod);

        //
        // load stats for period
        //

        getMainTracker().queryUserStatsForPeriod(mPeriod, new NSRange(0L, mDataCount), new RunBlock() {
            @Override
            public void run(Object object)
            {
                HashMap<String, Object> statsDict = (HashMap<String, Object>) object;

                // Stored before the main-thread hop so the chart load queued below can read it
                // through loadChartDataForURL.
                mStatsData = statsDict;

                // The tracker answers on its worker thread; the chart's web view is driven from
                // the main one.
                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        // The view may be destroyed while the query is pending; the chart is then
                        // not loaded.
                        if (!destroyed())
                        {
                            loadChartForURL(getURL());
                        }
                    }
                });
            }
        });
    }

    //
    // activation
    //

    @Override
    protected void didActivate()
    {
        super.didActivate();
        // Each activation issues a fresh query, so data changed while inactive is picked up.
        reloadData();
    }

    //
    // chart data
    //

    @Override
    public HashMap<String, Object> loadChartDataForURL(Uri url)
    {
        // The base chart data comes from the superclass; only the "data" of each entry in its
        // "datasets" list is replaced here.
        HashMap<String, Object> chartDataDict = super.loadChartDataForURL(url);
        HashMap<String, Object> statsDict = null;

        if (mStatsData != null)
        {
            statsDict = NSDictionary.getDictionaryForKey(mStatsData, "stats");
        }

        // Returns null when either part is missing, for example before the first query has
        // answered or when the answer has no "stats" map.
        if ((chartDataDict != null) && (statsDict != null))
        {
            ArrayList<Double> values = new ArrayList<Double>();

            // Values follow the sorted key order, e.g. stats {"b": 120, "a": 60} with radix 60
            // gives [1.0, 2.0].
            for (Object key: NSArray.getSortedArray(statsDict.keySet()))
            {
                Number value = NSDictionary.getNumberForKey(statsDict, (String) key);
                double adjustedValue = value.doubleValue() / mBaseRadix;

                values.add(adjustedValue);
            }

            // Every dataset receives the same list instance, so all of them plot identical values.
            for (Object datasetDict: NSDictionary.getArrayForKey(chartDataDict, "datasets"))
            {
                ((HashMap<String, Object>) datasetDict).put("data", values);
            }

            return chartDataDict;
        }

        return null;
    }

    private static final int BASE_RADIX_SECONDS = 60;
    private static final int BASE_RADIX_HOURS = 60 * 60;

    public int getBaseRadixForUnit(String unit, String period)
    {
        // A null unit falls back to the period's default, e.g. period "days" gives "minutes" and
        // thus 60, while any other period gives "hours" and thus 3600.
        if (unit == null)
            unit = getDefaultUnitForPeriod(period);

        // Only "hours" selects 3600; every other unit, including "minutes", selects 60, so 7200
        // raw in hours charts as 2.0.
        if (unit.equals("hours"))
            return BASE_RADIX_HOURS;

        return BASE_RADIX_SECONDS;
    }

    public String getDefaultUnitForPeriod(String period)
    {
        // period must be non-null here, since calling equals on null throws.
        if (period.equals("days"))
            return "minutes";

        return "hours";
    }
}
