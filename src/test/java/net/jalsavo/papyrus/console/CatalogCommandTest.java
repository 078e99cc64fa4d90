/*
 * Each test writes a catalog_main.sbml into the Default folder of the data path that the console
 * reports, then runs catalog reload and settles. It then checks the rendered result: edited text,
 * sprites that take a drag, a timer label, a repeating timer's toasts or a stretched photo. The
 * page file stays after the test, so the tests that go through showPage delete it in a finally
 * block.
 */
package net.jalsavo.papyrus.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.NinePatchDrawable;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import kr.co.fennenia.yulhyulgangho.AppStart;
import net.jalsavo.papyrus.PapyrusSpriteView;
import net.jalsavo.papyrus.basekit.UIImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** A page pushed into the catalogs' data path shows after "catalog reload". */
@RunWith(RobolectricTestRunner.class)
public class CatalogCommandTest {
    @Test
    public void reloadShowsAPagePushedToTheDataPath() throws Exception {
        AppStart app = AppStart.launch();
        try (ConsoleClient console = new ConsoleClient()) {
            // The console answers with the data directory's path, which must exist before a page
            // is written into it.
            File data = new File(console.run("catalog path data"));
            assertTrue(data.getPath(), data.isDirectory());
            File page = new File(data, "Default/catalog_main.sbml");
            // mkdirs creates the Default folder when the data path does not have it yet.
            page.getParentFile().mkdirs();
            Files.write(page.toPath(), "<sbml background-color=\"#ffffff\"><section padding-top=\"10dp\" font-size=\"1.2\" color=\"#202020\">Edited Shelf</section></sbml>".getBytes(StandardCharsets.UTF_8));
            // The text is absent before the reload, so its later presence comes from catalog
            // reload and not from writing the file alone.
            assertFalse(app.shownText().contains("Edited Shelf"));
            console.run("catalog reload");
            app.settle();
            assertTrue(app.shownText().toString(), app.shownText().contains("Edited Shelf"));
        }
    }

    /** A frame sprite whose frames are not there yet shows, and a rotatable sprite takes a drag. */
    @Test
    public void aPageWithSpritesOpensAndARotatableSpriteTakesADrag() throws Exception {
        AppStart app = AppStart.launch();
        // The page holds two sprites, and the wheel comes second in it, so it is taken as the
        // second sprite view below.
        File page = showPage(app, "<sbml><sprite id=\"walker\" filename=\"walk.png\" frame-count=\"3\" width=\"80dp\" height=\"80dp\"/>"
                + "<sprite id=\"wheel\" filename=\"BK_0001_cover.png\" rotatable=\"yes\" width=\"120dp\" height=\"120dp\"/></sbml>");
        try {
            assertEquals(2, app.views(PapyrusSpriteView.class).size());
            View wheel = app.views(PapyrusSpriteView.class).get(1);
            int[] at = new int[2];
            wheel.getLocationInWindow(at);
            // These coordinates are the centre of the wheel in window terms, where the drag
            // starts.
            float x = at[0] + wheel.getWidth() / 2f;
            float y = at[1] + wheel.getHeight() / 2f;
            long now = android.os.SystemClock.uptimeMillis();
            // A down at the centre, a move 30 pixels right after 20 ms and an up there after 40 ms
            // are sent through the root view, as a real touch would be.
            for (MotionEvent event : new MotionEvent[] {MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0),
                    MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, x + 30, y, 0),
                    MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, x + 30, y, 0)}) {
                wheel.getRootView().dispatchTouchEvent(event);
            }
            app.settle();
            // Both sprite views still being there after the drag is the pass condition.
            assertEquals(2, app.views(PapyrusSpriteView.class).size());
        } finally {
            page.delete();
        }
    }

    /** A one-second timer's time label counts down to 0:00 when it expires. */
    @Test
    public void anExpiredTimerLabelReadsZero() throws Exception {
        AppStart app = AppStart.launch();
        // A one-second timer with a time label owned by it; the label starts as "-".
        File page = showPage(app, "<sbml><timer id=\"clock\" time=\"1\" width=\"10dp\" height=\"10dp\"/><label owner=\"clock\" type=\"time\" text=\"-\" width=\"100dp\" height=\"30dp\"/></sbml>");
        try {
            // Settling runs the timer out, after which the label must read 0:00.
            app.settle();
            assertTrue(app.shownText().toString(), app.shownText().contains("0:00"));
        } finally {
            page.delete();
        }
    }

    /** A timer marked repeats fires its expiry action again after the first time. */
    @Test
    public void aRepeatingTimerFiresMoreThanOnce() throws Exception {
        AppStart app = AppStart.launch();
        File page = showPage(app, "<sbml><timer id=\"beat\" time=\"0.2\" repeats=\"yes\" action-when-expired=\"toast\" params-when-expired=\"message=Beat\" width=\"10dp\" height=\"10dp\"/></sbml>");
        try {
            // The first expiry has already shown its toast by the time showPage returns from its
            // own settle.
            assertEquals("Beat", ShadowToast.getTextOfLatestToast());
            int shown = ShadowToast.shownToastCount();
            // A further settle gives the 0.2 s timer time to fire again, and any rise in the toast
            // count passes.
            app.settle();
            assertTrue(shown + " then " + ShadowToast.shownToastCount(), ShadowToast.shownToastCount() > shown);
        } finally {
            page.delete();
        }
    }

    /** A stretched photo shows only the stretched image, not also the plain one laid out before it. */
    @Test
    public void aStretchedPhotoDrawsNoPlainImageOverIt() throws Exception {
        AppStart app = AppStart.launch();
        File page = showPage(app, "<sbml><photo id=\"cover\" filename=\"BK_0001_cover.png\" scale-mode=\"stretch\" width=\"120dp\" height=\"200dp\"/></sbml>");
        try {
            List<UIImageView> images = app.views(UIImageView.class);
            UIImageView stretched = null;
            for (UIImageView image : images) {
                // The stretched image is the view with a nine-patch background; when more than one
                // matches, the loop keeps the last.
                if (image.getBackground() instanceof NinePatchDrawable) {
                    stretched = image;
                }
            }
            assertNotNull(stretched);
            // A null drawable on that view means no plain copy of the image is drawn over the
            // stretched background.
            assertNull(stretched.getDrawable());
        } finally {
            page.delete();
        }
    }

    /** Pushes a main page into the data path and reloads; the caller deletes it, as the data path outlives the test. */
    private static File showPage(AppStart app, String sbml) throws Exception {
        // The console is closed once the page is written and reloaded; the returned file is left
        // for the caller to delete.
        try (ConsoleClient console = new ConsoleClient()) {
            File page = new File(new File(console.run("catalog path data")), "Default/catalog_main.sbml");
            page.getParentFile().mkdirs();
            Files.write(page.toPath(), sbml.getBytes(StandardCharsets.UTF_8));
            console.run("catalog reload");
            app.settle();
            return page;
        }
    }
}
