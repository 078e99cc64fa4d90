package net.jalsavo.storebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewParent;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kr.co.fennenia.yulhyulgangho.AppStart;

import net.jalsavo.papyrus.PapyrusBookViewController;
import net.jalsavo.papyrus.basekit.BKWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWebView;

/**
 * Reading a book makes a reading track that the books storage sends to the tracker
 * stand-in (every 15 seconds); the stats page's showcase and chart show the time that the stand-in
 * sums for today. The chart's web page has no engine under Robolectric: this test goes to
 * chart://initialize as its page does, and reads the chart data the view hands to the script.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReadingStatsTest {
    @Test
    public void readingTimeReachesTheStatsShowcaseAndChart() throws Exception {
        AppStart app = AppStart.launch();
        app.open("yulhyulgangho://app/?action=open&item=BK_0001");
        assertTrue(String.valueOf(app.top()), app.top() instanceof PapyrusBookViewController);
        app.settle().settle();
        app.back();
        for (long end = System.currentTimeMillis() + 16000; System.currentTimeMillis() < end; ) {
            app.settle();
        }

        app.open("yulhyulgangho://app/?action=subcatalog&subcatalog=stats&subview=store&switch-subview=yes");
        app.screenshot("stats");
        String shown = String.join(" | ", app.shownText());
        Matcher total = Pattern.compile("Total 0:0([1-9]), daily 0:0\\1 \\| since \\d{4}-\\d\\d-\\d\\d").matcher(shown);
        assertTrue(shown, total.find());

        BKWebView chart = webViewIn(app, StatisticsChartView.class);
        ShadowWebView engine = shadowOf(chart);
        assertTrue(engine.getLastLoadDataWithBaseURL().data.contains("chart://initialize"));
        engine.getWebViewClient().shouldOverrideUrlLoading(chart, "chart://initialize");
        Matcher data = Pattern.compile("^initialize\\('bar', .*\"data\":\\[0\\.0,0\\.0,0\\.0,0\\.0,0\\.0,0\\.0,([0-9.]+)\\]").matcher(engine.getLastEvaluatedJavascript());
        assertTrue(engine.getLastEvaluatedJavascript(), data.find());
        assertEquals(Integer.parseInt(total.group(1)) / 60.0, Double.parseDouble(data.group(1)), 0.001);
    }

    private static BKWebView webViewIn(AppStart app, Class<?> owner) {
        for (BKWebView view : app.views(BKWebView.class)) {
            for (ViewParent parent = view.getParent(); parent != null; parent = parent.getParent()) {
                if (owner.isInstance(parent)) {
                    return view;
                }
            }
        }
        throw new AssertionError("no web view in a " + owner.getSimpleName());
    }
}
