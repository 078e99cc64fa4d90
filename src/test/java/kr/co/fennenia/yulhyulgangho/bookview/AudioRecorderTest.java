/*
 * Drives the recorder of the audiobook AU_0001 with PhoneMediaRecorder installed as the
 * MediaRecorder shadow, so recorder calls out of a phone's order throw. The first test records,
 * closes mid-recording and goes on, then finishes and plays the result. Because the shadow writes
 * no audio, the test plants tone1.wav's bytes in the .tmp file beside the target itself and checks
 * that Done left them at the target. The second test makes start fail as if another app held the
 * microphone. PhoneMediaRecorder shares two static fields with the tests: last, the recorder
 * prepared most recently, and micHeld, which makes start throw.
 */
package kr.co.fennenia.yulhyulgangho.bookview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.media.MediaRecorder;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import kr.co.fennenia.yulhyulgangho.AppStart;
import net.jalsavo.papyrus.PapyrusAudioRecorderView;
import net.jalsavo.papyrus.PapyrusBookViewAudioBar;
import net.jalsavo.papyrus.PapyrusButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

/**
 * The recorder: the audiobook page's Record button opens the recorder, which records from
 * the microphone into the book's Records data; Done keeps the recording, and Play it plays it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AudioRecorderTest.PhoneMediaRecorder.class)
public class AudioRecorderTest {
    @Test
    public void recordsAHummingAndPlaysItBack() throws Exception {
        AppStart app = AppStart.launch();
        // RECORD_AUDIO is granted before the book opens, so the recorder finds the permission
        // already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        app.open("yulhyulgangho://app?action=open&item=AU_0001");
        AudioBookViewController reader = (AudioBookViewController) app.top();
        // Buttons are taken by position: index 0 is Record and index 1 is Play it, so the test
        // depends on that view order.
        List<PapyrusButton> buttons = app.views(PapyrusButton.class); // Record, Play it
        assertFalse("nothing recorded yet", buttons.get(1).isEnabled());

        app.tap(buttons.get(0));
        assertEquals(1, app.views(PapyrusAudioRecorderView.class).size());
        app.screenshot("recorder");
        // MediaRecorder writes nothing under Robolectric: the bytes the microphone gives go where it records.
        File recording = new File(reader.getBook().getDataPathWithName("humming.m4a", "Records"));
        byte[] sound = Files.readAllBytes(new File("src/main/assets/books/AU_0001/Audios/tone1.wav").toPath());
        Files.write(new File(recording.getPath() + ".tmp").toPath(), sound);
        // Closing while recording pauses the microphone and asks; 계속하기 (continue) records on.
        app.tap(app.views(PapyrusAudioRecorderView.class).get(0).findViewWithTag("closeButton"));
        // last is the recorder prepared most recently, here the one that tapping Record started.
        assertTrue("the microphone is paused", PhoneMediaRecorder.last.paused);
        // The negative button continues recording, and settle lets the app's response run before
        // the recorder is checked.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        app.settle();
        assertFalse("the microphone records on", PhoneMediaRecorder.last.paused);
        // The state stays STATE_RECORDING throughout, because the shadow's pause and resume change
        // only the paused flag.
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, PhoneMediaRecorder.last.getState());
        app.tap(app.top().getWindow().getDecorView().findViewWithTag("doneButton"));

        assertTrue("the recording is kept", recording.exists());
        assertArrayEquals(sound, Files.readAllBytes(recording.toPath()));
        assertFalse(new File(recording.getPath() + ".tmp").exists());
        assertEquals("녹음 파일을 저장하였습니다.", ShadowToast.getTextOfLatestToast());
        assertTrue(app.views(PapyrusAudioRecorderView.class).isEmpty());
        assertTrue(buttons.get(1).isEnabled());

        app.tap(buttons.get(1));
        PapyrusBookViewAudioBar bar = app.views(PapyrusBookViewAudioBar.class).get(0);
        // Comparing URI paths ties the player to exactly the kept recording file.
        assertEquals(recording.toURI().getPath(), bar.getAudioPlayer().getURL().getPath());
    }

    @Test
    public void aMicrophoneHeldByAnotherAppRecordsNothing() throws Exception {
        AppStart app = AppStart.launch();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        app.open("yulhyulgangho://app?action=open&item=AU_0001");
        List<PapyrusButton> buttons = app.views(PapyrusButton.class); // Record, Play it

        // micHeld is static and read by every recorder shadow, so it is reset in finally; left
        // true, start would throw in later tests.
        PhoneMediaRecorder.micHeld = true;
        try {
            app.tap(buttons.get(0));
        } finally {
            PhoneMediaRecorder.micHeld = false;
        }
        // With start throwing, the recorder view must be gone and Play it must stay disabled.
        assertTrue("the recorder closes", app.views(PapyrusAudioRecorderView.class).isEmpty());
        assertFalse("nothing recorded", buttons.get(1).isEnabled());
    }

    /**
     * Robolectric's recorder takes any call in any state; this one keeps to a phone's: start only
     * once prepared and while no other app holds the microphone, and after a pause recording goes
     * on only through resume.
     */
    @Implements(MediaRecorder.class)
    public static final class PhoneMediaRecorder extends ShadowMediaRecorder {
        /**
         * While true, every start throws a RuntimeException, as a phone's recorder fails when the
         * microphone is taken.
         */
        static boolean micHeld;
        /**
         * Set in prepare, this gives tests the recorder instance the app created.
         */
        static PhoneMediaRecorder last;
        /**
         * Pause is tracked here because the inherited state stays STATE_RECORDING across pause and
         * resume.
         */
        boolean paused;

        @Implementation
        @Override
        protected void prepare() {
            // The super call runs first, so the state is already prepared before the instance is
            // exposed through last.
            super.prepare();
            last = this;
        }

        @Implementation
        @Override
        protected void start() {
            // Start is allowed only from STATE_PREPARED; for example, a start without prepare or a
            // second start while recording throws IllegalStateException.
            if (getState() != STATE_PREPARED) {
                throw new IllegalStateException("start called in an invalid state: " + getState());
            }
            // The state check comes first, so an unprepared recorder reports its invalid state
            // even while micHeld is set.
            if (micHeld) {
                throw new RuntimeException("start failed.");
            }
            super.start();
        }

        @Implementation
        protected void pause() {
            // Pause needs STATE_RECORDING; a second pause also passes here, since the state never
            // leaves recording, and paused stays true.
            if (getState() != STATE_RECORDING) {
                throw new IllegalStateException("pause called in an invalid state: " + getState());
            }
            paused = true;
        }

        @Implementation
        protected void resume() {
            // A resume without an earlier pause throws, so recording can restart only after a
            // pause.
            if (!paused) {
                throw new IllegalStateException("resume called while not paused");
            }
            paused = false;
        }
    }
}
