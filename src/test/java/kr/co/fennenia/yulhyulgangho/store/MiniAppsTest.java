package kr.co.fennenia.yulhyulgangho.store;

import static kr.co.fennenia.yulhyulgangho.store.Screen.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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

import net.jalsavo.papyrus.app.PackageStorage;
import net.jalsavo.storebase.AppViewBaseController;
import net.jalsavo.storebase.MainViewBaseController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Job 74: an installed mini app listed by the store's packages showcase, pinned, opened and removed. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MiniAppsTest {
    @Test
    public void anInstalledMiniAppIsPinnedOpenedAndRemoved() throws Exception {
        AppStart app = AppStart.launch();
        String meta = Base64.encodeToString("{\"id\": \"demo.corner\", \"title\": \"Story Corner\"}".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        console("app install data:application/json;base64," + meta);
        tap(app, "More");
        tap(app, "Apps");
        app.screenshot("apps");
        assertTrue(app.shownText().contains("Story Corner"));
        tap(app, "Pin");
        PackageStorage packages = ((MainViewBaseController) app.top()).getPackageStorage();
        assertTrue(packages.getPackageForIdentifier("demo.corner").isPinning());
        assertTrue(app.shownText().contains("Pinned: yes"));

        tap(app, "Open");
        assertTrue(app.top() instanceof AppViewBaseController);
        app.back();
        tap(app, "Back");
        tap(app, "More");
        tap(app, "Apps");
        tap(app, "Remove");
        assertNull(packages.getPackageForIdentifier("demo.corner"));
        assertEquals(false, app.shownText().contains("Story Corner"));
    }

    /** A developer's line on the debug console (127.0.0.1:8888), where mini apps are installed. */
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
            } catch (SocketTimeoutException notYet) {
                // no answer yet
            }
        }
    }
}
