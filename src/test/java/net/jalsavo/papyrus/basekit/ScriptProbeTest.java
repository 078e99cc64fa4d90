package net.jalsavo.papyrus.basekit;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import kr.co.fennenia.yulhyulgangho.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScriptProbeTest {
    @Test
    public void probe() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        AppStart app = AppStart.launch();
        System.out.println("PROBE ---- lab");
        app.open("yulhyulgangho://app?action=subview&subview=lab");
        System.out.println("PROBE shown " + app.shownText());
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8897/?text=hi").openConnection();
        c.setReadTimeout(5000);
        try (InputStream in = c.getInputStream()) {
            System.out.println("PROBE body " + new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        app.settle();
        System.out.println("PROBE shown " + app.shownText());
    }
}
