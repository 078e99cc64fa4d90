/*
 * Drives the lab page's script through its local HTTP endpoint, with Robolectric shadows standing
 * in for the speech engine and the speech recognizer. The test feeds the shadows the engine-ready
 * signal and a recognition result. It then asks the script for what it spoke, heard, added to IPFS
 * and loaded as tensorflow. Each test is skipped where V8 cannot run, and each one launches the
 * app and opens the lab page before sending any request.
 */
package net.jalsavo.papyrus.basekit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;

import java.util.ArrayList;
import java.util.Arrays;

import kr.co.fennenia.yulhyulgangho.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * The modules that require() gives a page script: http-server (the lab answers through
 * it), text-to-speech, speech-to-text, ipfs-gateway and tensorflow.
 */
@RunWith(RobolectricTestRunner.class)
public class ScriptModulesTest {
    @Test
    public void thePageScriptSpeaksListensAndAddsToIpfs() throws Exception {
        ScriptLab.assumeV8();
        // Microphone permission is granted before launch so the page is allowed to listen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        AppStart app = AppStart.launch().open(ScriptLab.OPEN);

        ScriptLab.ask("say=Hello");
        // The say request creates a TextToSpeech whose shadow never reports ready on its own, so
        // onInit is called by hand and settle lets the queued text be spoken.
        ShadowTextToSpeech speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        speech.getOnInitListener().onInit(TextToSpeech.SUCCESS); // the speech engine is ready
        app.settle();
        assertEquals("Hello", speech.getLastSpokenText());

        // A listen request starts a recognizer; settle lets it be created before the latest one is
        // taken below.
        ScriptLab.ask("listen=en");
        app.settle();
        Bundle results = new Bundle();
        // The recognizer's result bundle holds one candidate, "good morning", under
        // RESULTS_RECOGNITION.
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("good morning")));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
        app.settle();
        // An empty text query only reads back the script's state, and its heard field must carry
        // the injected result.
        assertEquals("good morning", ScriptLab.ask("text=").getString("heard"));

        // A hash starting with Qm has the form of a version-0 IPFS content identifier.
        assertTrue(ScriptLab.ask("ipfs=a note").getString("hash").startsWith("Qm"));
        // The tensorflow field must read "function", the type the script reports for what require
        // gave it.
        assertEquals("function", ScriptLab.ask("text=").getString("tensorflow"));
    }

    /** After the recognizer fails before speech began, the page's next listen starts a new one. */
    @Test
    public void thePageListensAgainAfterAFailure() throws Exception {
        ScriptLab.assumeV8();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        AppStart app = AppStart.launch().open(ScriptLab.OPEN);
        ScriptLab.ask("listen=en");
        app.settle();
        SpeechRecognizer failed = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        // A network error ends the first recognizer before any speech, and the second listen must
        // then build a new one, which assertNotSame checks by identity.
        shadowOf(failed).triggerOnError(SpeechRecognizer.ERROR_NETWORK);
        app.settle();
        ScriptLab.ask("listen=en");
        app.settle();
        assertNotSame("a new recognizer listens", failed, ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }
}
