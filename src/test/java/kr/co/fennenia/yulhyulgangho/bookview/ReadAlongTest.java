package kr.co.fennenia.yulhyulgangho.bookview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioTrack;
import android.os.Looper;
import android.os.SystemClock;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import kr.co.fennenia.yulhyulgangho.AppStart;
import net.jalsavo.papyrus.PapyrusBook;
import net.jalsavo.papyrus.PapyrusBookViewAudioBar;
import net.jalsavo.papyrus.PapyrusBookViewController;
import net.jalsavo.papyrus.PapyrusButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Sync: the read-along page's button plays the book's tone, and the block that the audio is
 * in is highlighted, first the first line, then the second.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ReadAlongTest.ClockedAudioTrack.class)
public class ReadAlongTest {
    private static final int ACTIVE = 0xffffd54f; // the page's active-color

    @Test
    public void theToneIsReadAlongLineByLine() throws Exception {
        AppStart app = AppStart.launch();
        app.open("yulhyulgangho://app?action=open&item=BK_0003");
        PapyrusButton read = Reader.pageTo(app, "Read to me");
        PapyrusBook book = ((PapyrusBookViewController) app.top()).getBook();

        Reader.press(read);
        PapyrusBookViewAudioBar bar = app.views(PapyrusBookViewAudioBar.class).get(0);
        until(() -> book.getValueForProperty("highlight-color", "line1") != null);
        assertTrue(bar.getAudioPlayer().getURL().toString().endsWith("BK_0003/Audios/tone.wav"));
        assertEquals(null, book.getValueForProperty("highlight-color", "line2"));
        int first = highlightTop(app.screenshot("read-along-1"));

        until(() -> book.getValueForProperty("highlight-color", "line2") != null);
        assertTrue(bar.getCurrentTime() >= 600);
        assertEquals(null, book.getValueForProperty("highlight-color", "line1"));
        int second = highlightTop(app.screenshot("read-along-2"));
        assertTrue("the highlight moved down to the second line: " + first + " -> " + second, first >= 0 && second > first);
    }

    /** Runs the app in small steps, the audio and the sync timer with it, until done. */
    private static void until(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(40);
        }
        assertTrue(done.getAsBoolean());
    }

    /** The first row of the screen drawn in the highlight's colour, or -1. */
    private static int highlightTop(File png) throws Exception {
        BufferedImage shot = ImageIO.read(png);
        for (int y = 0; y < shot.getHeight(); y++) {
            for (int x = 0; x < shot.getWidth(); x++) {
                if (shot.getRGB(x, y) == ACTIVE) {
                    return y;
                }
            }
        }
        return -1;
    }

    /**
     * Robolectric's audio track has played all that it is given at once; this one plays it in the
     * clock's time, as a phone's does, so the player's position moves with the time that passes.
     */
    @Implements(AudioTrack.class)
    public static final class ClockedAudioTrack extends ShadowAudioTrack {
        @RealObject private AudioTrack track;
        private long started = -1;

        @Implementation
        @Override
        protected void play() {
            super.play();
            if (started < 0) {
                started = SystemClock.uptimeMillis();
            }
        }

        @Implementation
        @Override
        protected int getPlaybackHeadPosition() {
            long played = started < 0 ? 0 : (SystemClock.uptimeMillis() - started) * track.getSampleRate() / 1000;
            return (int) Math.min(played, super.getPlaybackHeadPosition());
        }
    }
}
