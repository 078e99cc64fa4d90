package net.jalsavo.papyrus.basekit;

import static org.junit.Assume.assumeTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * For the script tests: J2V8's desktop jar holds V8 for x86-64 Linux only, and the lab page
 * (MainApp's catalog_lab.sbml with catalog_lab.js) answers on a local HTTP server once its script
 * has run.
 */
public final class ScriptLab {
    public static final String OPEN = "yulhyulgangho://app?action=subview&subview=lab";

    private ScriptLab() {
    }

    /** Skips a test that needs V8 where J2V8 has no engine to load. */
    public static void assumeV8() {
        String arch = System.getProperty("os.arch");
        assumeTrue("J2V8 4.8.0's desktop jar runs V8 on x86-64 Linux only; this machine is " + arch,
                System.getProperty("os.name").startsWith("Linux") && (arch.equals("amd64") || arch.equals("x86_64")));
    }

    /** What the lab's script answers to a request with this query. */
    public static JSONObject ask(String query) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:8897/?" + query).openConnection();
        connection.setReadTimeout(10000);
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
