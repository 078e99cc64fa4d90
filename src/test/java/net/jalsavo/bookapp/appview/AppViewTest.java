package net.jalsavo.bookapp.appview;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;

import java.io.InputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import kr.co.fennenia.yulhyulgangho.AppStart;
import net.jalsavo.bookapp.mainview.MainViewController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** A mini app installed from the debug console (a debuggable build) opens on its own screen from its link and, closed, leaves its screenshot. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppViewTest {
    @Test
    public void anInstalledMiniAppOpensOnItsScreen() throws Exception {
        AppStart app = AppStart.launch();
        String meta = Base64.encodeToString("{\"id\": \"demo.notes\", \"title\": \"Notes\"}".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        console("app install data:application/json;base64," + meta);
        app.open("yulhyulgangho://app/demo.notes");
        app.screenshot("miniapp");
        assertTrue(app.top() instanceof kr.co.fennenia.yulhyulgangho.appview.AppViewController);

        // Back closes it; its last screen is kept for the launcher of mini apps.
        app.back();
        assertTrue(app.top() instanceof MainViewController);
        assertNotNull(((MainViewController) app.top()).getPackageStorage().getScreenshotForIdentifier("demo.notes", false, false));
    }

    /** A developer's line on the debug console (127.0.0.1:8888), which answers from the main looper. */
    private static void console(String line) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", 8888)) {
            socket.setSoTimeout(50);
            awaitPrompt(socket.getInputStream());
            socket.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
            awaitPrompt(socket.getInputStream());
        }
    }

    private static void awaitPrompt(InputStream in) throws Exception {
        StringBuilder text = new StringBuilder();
        byte[] buffer = new byte[4096];
        for (int i = 0; i < 200 && !text.toString().endsWith("$ "); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                int length = in.read(buffer);
                if (length > 0) {
                    text.append(new String(buffer, 0, length, StandardCharsets.UTF_8));
                }
            } catch (SocketTimeoutException nothingYet) {
                // not answered yet
            }
        }
    }
}
