/*
 * Opens a floating-start link, then a floating-stop link, and inspects the windows that
 * Robolectric's window manager holds. After the start, exactly one FloatingContentView window must
 * exist, with the application-overlay type and the page's size; after the stop, none may remain.
 */
package net.jalsavo.storebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.WindowManager;

import java.util.List;

import kr.co.fennenia.yulhyulgangho.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Floating-start shows a sub view in an overlay window framed by its page; floating-stop removes it. */
@RunWith(RobolectricTestRunner.class)
public class FloatingTest {
    @Test
    public void floatingStartShowsTheOverlayAndFloatingStopRemovesIt() throws Exception {
        AppStart app = AppStart.launch();
        // Set before the start link is opened, so the overlay permission already holds when that
        // link is handled.
        ShadowSettings.setCanDrawOverlays(true); // the user has allowed the app to draw over others
        app.open("yulhyulgangho://app?action=floating-start&subview=floater");
        List<View> floating = floatingWindows();
        assertEquals(1, floating.size());
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) floating.get(0).getLayoutParams();
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, params.type);
        assertEquals(200, params.width);  // the page's floating-size, 200dp x 120dp at mdpi
        assertEquals(120, params.height);

        app.open("yulhyulgangho://app?action=floating-stop&subview=floater");
        assertTrue(floatingWindows().isEmpty());
    }

    /**
     * Copies the shadow's view list before filtering, so removeIf leaves the window manager's own
     * list alone; only FloatingContentView windows stay, so other windows, such as the activity's
     * own, are not counted.
     */
    private static List<View> floatingWindows() {
        ShadowWindowManagerImpl windows = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(WindowManager.class));
        List<View> views = new java.util.ArrayList<>(windows.getViews());
        views.removeIf(view -> !(view instanceof FloatingContentView));
        return views;
    }
}
