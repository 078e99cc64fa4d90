/*
 * Shows a chart loaded from a JSON resource inside a child BKChartView. setObject takes the source
 * from the url property or, failing that, from a filename under Texts, and reads the lazy-loading
 * flag. Lazy views load on didActivate and unload on didDeactivate, while eager views load at
 * once. Loading fetches text through the delegate's resource loader, parses it, and hands labels,
 * datasets, type and options to the chart view.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKChartView;
import net.jalsavo.papyrus.basekit.BKJsonParser;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusChartView extends PapyrusObjectView {
    private Uri mURL;
    private boolean mLoadsImmediately;

    protected BKChartView mChartView;

    public PapyrusChartView(Context context, Rect frame) {
        super(context, frame);
    }

    /**
     * Reports a zero size whatever the helper or parent bounds hold.
     */
    public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect parentBound) {
        return new Size(0.0f, 0.0f);
    }

    @Override
    public void initSubviews() {
        super.initSubviews();

        // The chart view fills this view's bounds and resizes with it; colour 0 leaves its
        // background transparent.
        mChartView = new BKChartView(getContext(), getBounds());
        mChartView.setAutoresizingMask(UIView.UIViewAutoresizingFlexibleSize);
        mChartView.setBackgroundColor(0);
        addView(mChartView);
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.setObject(object, helper);

        // An explicit url property wins; filename is consulted only when no url resolves.
        Uri uri = URLForProperty("url");
        if (uri == null) {
            final String filename = valueForProperty("filename", null);
            if (filename != null) {
                uri = getResourceURLWithName(filename, "Texts");
            }
        }

        mURL = uri;
        // lazy-loading defaults to true, so without the property the chart waits for activation.
        mLoadsImmediately = !boolValueForProperty("lazy-loading", true);

        if (mLoadsImmediately && mURL != null) {
            loadChartForURL(mURL);
        }
    }

    /**
     * Loads at once regardless of the lazy-loading setting, but only while the view is not
     * destroyed; a null URL just clears the stored source.
     */
    public void setURL(Uri URL) {
        mURL = URL;
        if (destroyed() == false) {
            if (mURL != null) {
                loadChartForURL(mURL);
            }
        }
    }

    public Uri getURL() {
        return mURL;
    }

    @Override
    protected void didActivate() {
        super.didActivate();

        // Lazy views load on each activation and drop the chart on each deactivation, so the data
        // is held only while the view is active.
        if (mLoadsImmediately == false && mURL != null) {
            loadChartForURL(mURL);
        }
    }

    @Override
    protected void didDeactivate() {
        super.didDeactivate();

        if (mLoadsImmediately == false) {
            unloadChart();
        }
    }

    public void loadChartForURL(Uri URL) {
        HashMap<String, Object> chartData = loadChartDataForURL(URL);
        // Missing or empty JSON leaves the current chart untouched.
        if (chartData != null && chartData.size() > 0) {
            ArrayList labels = NSDictionary.getArrayForKey(chartData, "labels");
            ArrayList datasets = NSDictionary.getArrayForKey(chartData, "datasets");

            // labels and datasets go to the chart together as its data, while type and options are
            // passed separately.
            HashMap<String, Object> data = new HashMap<>();
            data.put("labels", labels);
            data.put("datasets", datasets);

            String type = NSDictionary.getStringForKey(chartData, "type");
            HashMap<String, Object> options = NSDictionary.getDictionaryForKey(chartData, "options");

            mChartView.loadWithData(data, type, options);
        }
    }

    public HashMap<String, Object> loadChartDataForURL(Uri URL) {
        // Returns null when the loader yields no text; otherwise the parsed JSON root is cast to a
        // map.
        String text = getDelegate().getResourceLoaderForObjectView(this).getStringWithContentsOfURL(URL);
        if (text != null) {
            return (HashMap<String, Object>) BKJsonParser.parseText(text);
        }
        return null;
    }

    public void unloadChart() {
        mChartView.unload();
    }

}
