package kr.co.fennenia.yulhyulgangho.bookview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;

import java.util.Arrays;

import kr.co.fennenia.yulhyulgangho.AppStart;
import net.jalsavo.papyrus.PapyrusBookViewToolbar;
import net.jalsavo.papyrus.basekit.BKBookView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * Speech: the toolbar's speech button reads the book aloud line by line from the page
 * shown, and its stop button stops it mid-way.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SpeechTest {
    @Test
    public void readsAloudFromTheCurrentPageAndStops() throws Exception {
        AppStart app = AppStart.launch();
        app.open("yulhyulgangho://app?action=open&item=BK_0001");
        ShadowTextToSpeech speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        speech.getOnInitListener().onInit(TextToSpeech.SUCCESS); // the speech engine is ready
        BKBookView pages = app.views(BKBookView.class).get(0);
        Reader.tapAt(app, pages, 0.9f, 0.5f); // to the second page
        Reader.tapAt(app, pages, 0.5f, 0.5f); // the bars come up
        PapyrusBookViewToolbar toolbar = app.views(PapyrusBookViewToolbar.class).get(0);

        // Quick taps, with no time run between them: the engine has said only the first line.
        quickTap(toolbar.getSpeechStartButton());
        for (int i = 0; i < 250 && speech.getLastSpokenText() == null; i++) {
            Thread.sleep(20);
        }
        assertEquals("Two", speech.getLastSpokenText());
        assertEquals(View.VISIBLE, toolbar.getSpeechStopButton().getVisibility());
        app.screenshot("speech");
        quickTap(toolbar.getSpeechStopButton());
        app.settle();

        assertTrue(speech.isStopped());
        assertEquals("nothing more after the stop", Arrays.asList("Two"), speech.getSpokenTextList());
        assertEquals(View.VISIBLE, toolbar.getSpeechStartButton().getVisibility());
    }

    /** A touch down and up at the middle of the view, with the main looper left as it is. */
    private static void quickTap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
            view.getRootView().dispatchTouchEvent(event);
            event.recycle();
        }
    }
}
