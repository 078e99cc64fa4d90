/*
 * Opens the lab page and waits for its serving message, then sends one request with text=hi. The
 * JSON answer must carry the Base64 form and two hashes of that text, the OS name, the same
 * document directory that BaseKit reports, and the text itself under last.
 */
package net.jalsavo.papyrus.basekit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import kr.co.fennenia.yulhyulgangho.AppStart;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A catalog page's script runs with the runtime's globals (encode, hash, device, directory, storage, require). */
@RunWith(RobolectricTestRunner.class)
public class ScriptRuntimeTest {
    @Test
    public void thePageScriptComputesWithTheRuntimeGlobals() throws Exception {
        // Skips where J2V8 cannot load V8, since the page's script would never run.
        ScriptLab.assumeV8();
        AppStart app = AppStart.launch().open(ScriptLab.OPEN);
        // The serving line shows the script got as far as listening on the port that ScriptLab.ask
        // uses.
        assertTrue(app.shownText().toString(), app.shownText().contains("Serving on port 8897"));
        JSONObject answer = ScriptLab.ask("text=hi");
        // This is the Base64 form of the two bytes of "hi".
        assertEquals("aGk=", answer.getString("base64"));
        assertEquals("49f68a5c8493ec2c0bf489821c21fc3b", answer.getString("md5"));
        assertEquals("8f434346648f6b96df89dda901c5176b10a6d83961dd3c1ac88b59b2dc327aa4", answer.getString("sha256"));
        assertEquals("Android", answer.getString("os"));
        // The script's documents path must equal the directory BaseKit reports to Java code.
        assertEquals(BaseKit.getPathForDocumentDirectory(), answer.getString("documents"));
        assertEquals("hi", answer.getString("last"));
    }
}
