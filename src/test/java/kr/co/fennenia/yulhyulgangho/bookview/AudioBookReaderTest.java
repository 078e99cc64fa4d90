package kr.co.fennenia.yulhyulgangho.bookview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import kr.co.fennenia.yulhyulgangho.AppStart;
import net.jalsavo.bookapp.mainview.MainViewController;
import net.jalsavo.papyrus.PapyrusAudioMarksView;
import net.jalsavo.papyrus.PapyrusBookSettings;
import net.jalsavo.papyrus.PapyrusBookViewAudioBar;
import net.jalsavo.papyrus.PapyrusBookViewTitleBar;
import net.jalsavo.papyrus.PapyrusBookViewToolbar;
import net.jalsavo.papyrus.basekit.BKBookView;
import net.jalsavo.papyrus.basekit.UITextField;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The audiobook plays its episodes' WAVs with ExoPlayer and turns to each episode's page;
 * the player bar goes back and pauses, the rate view sets the player's speed, and a mark is added
 * and listed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AudioBookReaderTest {
    @Test
    public void listensToTwoTonesFromTheStore() throws Exception {
        AppStart app = AppStart.launch();
        Reader.openFromStore(app, "AU_0001");
        assertTrue(app.top() instanceof AudioBookViewController);
        PapyrusBookViewAudioBar bar = app.views(PapyrusBookViewAudioBar.class).get(0);
        BKBookView pages = app.views(BKBookView.class).get(0);
        // The first episode played to its end, and the player went on to the last one's page.
        assertTrue(bar.getAudioPlayer().getURL().toString().endsWith("AU_0001/Audios/tone2.wav"));
        assertEquals(600, bar.getDuration());
        assertEquals(1, pages.getCurrentPage());
        assertTrue(app.shownText().contains("High tone"));

        Reader.press(bar.getPrevButton());
        assertEquals(0, pages.getCurrentPage());
        assertTrue(bar.getAudioPlayer().getURL().toString().endsWith("tone1.wav"));
        assertTrue(app.shownText().contains("Low tone"));
        app.screenshot("audiobook");
        Reader.settle(app); // played to its end, it turns to the next episode again
        assertEquals(1, pages.getCurrentPage());
        assertTrue(bar.getAudioPlayer().getURL().toString().endsWith("tone2.wav"));

        app.tap(bar.getMuteButton());
        assertTrue(bar.getAudioPlayer().isMuted());
        assertTrue(bar.getUnmuteButton().getVisibility() == View.VISIBLE);

        app.tap(bar.getRateButton());
        app.tap(app.top().getWindow().getDecorView().findViewWithTag("rate15Button"));
        assertEquals(1.5f, bar.getAudioPlayer().getRate(), 0.001f);
        assertEquals(1.5f, PapyrusBookSettings.getSharedSettings().getAudioRate(), 0.001f); // kept for the next book
        app.back();

        Reader.tapAt(app, pages, 0.5f, 0.5f); // the bars come up
        app.tap(app.views(PapyrusBookViewToolbar.class).get(0).getBookmarkButton());
        UITextField note = app.top().getWindow().getDecorView().findViewWithTag("noteTextField");
        note.setText("kept at the high tone");
        app.tap(app.top().getWindow().getDecorView().findViewWithTag("doneButton"));
        Reader.tapAt(app, pages, 0.5f, 0.5f);
        app.tap(app.views(PapyrusBookViewTitleBar.class).get(0).getMarksButton());
        PapyrusAudioMarksView marks = app.views(PapyrusAudioMarksView.class).get(0);
        assertEquals(1, marks.getAudioMarks().size());
        assertEquals("kept at the high tone", marks.getAudioMarks().get(0).getNoteText());
        assertTrue(app.shownText().contains("kept at the high tone"));
        app.screenshot("audiobook-marks");

        app.back();
        app.back();
        assertTrue(app.top() instanceof MainViewController);
    }
}
