/*
 * Checks that what a logged-in user does is synced to the cloud and comes back on a fresh install.
 * The first test signs up, logs in, saves a profile, buys a product, bookmarks a book and turns a
 * page, then reads the bookmark and place back from the server as another phone. It then runs
 * FreshInstall in a separate JVM that shares the stub server's state folder and passes only if
 * that process exits with 0. The second test stops the server before a profile save and expects an
 * error alert.
 */
package net.jalsavo.bookapp.cloudview;

import static net.jalsavo.bookapp.cloudview.CloudScreen.call;
import static net.jalsavo.bookapp.cloudview.CloudScreen.shows;
import static net.jalsavo.bookapp.cloudview.CloudScreen.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import kr.co.fennenia.yulhyulgangho.AppStart;
import net.jalsavo.bookapp.Steps;
import net.jalsavo.papyrus.PapyrusBookViewController;
import net.jalsavo.papyrus.R;
import net.jalsavo.papyrus.basekit.UIButton;
import net.jalsavo.papyrus.store.MainStore;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StubServer;

/**
 * While logged in, a bookmark and the place in a book, a purchase and the profile data go
 * to the cloud; a fresh install (another process, with no app data, against the same server data)
 * gets them back after logging in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CloudSyncTest {
    /**
     * Both processes log in with these constants, so the fresh install reaches the account the
     * first test made.
     */
    static final String EMAIL = "ana@example.com";
    static final String PASSWORD = "pass-ana";
    /**
     * The folder where the stub server keeps its state for the second process to read.
     */
    static final File STATE = new File("target/cloud-sync-state");

    @Test
    public void theAccountsDataComeBackOnAFreshInstall() throws Exception {
        // Dropping an earlier run's state file keeps old data out of this run; a missing file is
        // simply left alone.
        new File(STATE, "state.ser").delete();
        // This is the same folder the fresh install's command passes as -Dstubs.server.state.
        System.setProperty("stubs.server.state", STATE.getPath());
        AppStart app = AppStart.launch();
        JSONObject elsewhere = CloudScreen.signUpElsewhere(EMAIL, PASSWORD, "Ana");
        CloudScreen.login(app, EMAIL, PASSWORD);

        Steps.tap(app, "to-profile");
        Steps.type(app, "nickname", "Reader Ana");
        Steps.tap(app, "save-profile");
        // A successful profile save is confirmed by a toast, not an alert.
        assertEquals(string(R.string.msg_cloud_034), ShadowToast.getTextOfLatestToast());
        // The bought book joins the account's books at once (no new login), and syncs.
        app.open("yulhyulgangho://app?action=purchase&product=P_0001");
        // Back closes the purchase screen before the book is opened.
        app.back();

        app.open("yulhyulgangho://app?action=open&item=BK_0001");
        // The book is tapped at its center first, and then only the first UIButton tagged
        // "bookmarkButton" is tapped; if none is found the bookmark check on the server fails.
        tapAt(app, 0.5f, 0.5f);
        for (UIButton button : app.views(UIButton.class)) {
            if ("bookmarkButton".equals(button.getTag())) {
                app.tap(button);
                break;
            }
        }
        // A tap at 90% of the width moves on in the book, and the screen must then show "Two".
        tapAt(app, 0.9f, 0.5f);
        assertTrue(shows(app, "Two"));
        app.back();

        String uid = elsewhere.getString("user_id");
        String key = elsewhere.getString("session_key");
        // The first mark of BK_0001 on the server must be a bookmark, and the saved place must be
        // past 0.
        assertEquals("bookmark", call("GET", uid + "/marks/BK_0001", key, null).getJSONArray("marks").getJSONObject(0).getString("type"));
        assertTrue(call("GET", uid + "/location/BK_0001", key, null).getLong("location") > 0);

        // This phone's stand-in stops; its data stay in the state folder for the fresh install.
        StubServer.start(Integer.getInteger("stubs.server.port", StubServer.DEFAULT_PORT), new File("stubs/server/data")).stop();
        // The command starts the same java binary with this JVM's arguments, the server port and
        // state folder, and this classpath, and runs JUnitCore on FreshInstall only.
        List<String> command = new ArrayList<>();
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
        command.add("-Dstubs.server.port=" + Integer.getInteger("stubs.server.port", StubServer.DEFAULT_PORT));
        command.add("-Dstubs.server.state=" + STATE.getPath());
        command.addAll(List.of("-cp", System.getProperty("java.class.path"), JUnitCore.class.getName(), FreshInstall.class.getName()));
        // Merging stderr into stdout lets one read drain all output, so the child cannot stall on
        // a full pipe before waitFor.
        Process install = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(install.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println(output);
        // The message is at most the last 3000 characters of the output (Math.max keeps the start
        // at 0 for shorter output); JUnitCore's exit code 0 means every FreshInstall test passed.
        assertEquals(output.substring(Math.max(0, output.length() - 3000)), 0, install.waitFor());
    }

    @Test
    public void aProfileThatCannotBeSavedSaysSo() throws Exception {
        // An account signed up from outside, so only the save itself is under test.
        AppStart app = AppStart.launch();
        CloudScreen.signUpElsewhere("eva@example.com", "pass-eva", "Eva");
        CloudScreen.login(app, "eva@example.com", "pass-eva");
        Steps.tap(app, "to-profile");
        Steps.type(app, "nickname", "Reader Eva");
        // The server goes out of reach before the save.
        StubServer.start(Integer.getInteger("stubs.server.port", StubServer.DEFAULT_PORT), new File("stubs/server/data")).stop();
        Steps.tap(app, "save-profile");
        String alert = CloudScreen.alert(app);
        // A null alert fails with the message "null"; the alert only has to start with
        // msg_cloud_999, so anything appended after it still passes.
        assertTrue(alert, alert != null && alert.startsWith(string(R.string.msg_cloud_999)));
    }

    /** The fresh install, run in its own process by the test above. */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class FreshInstall {
        /**
         * This test is run by the first test in its own process.
         */
        @Test
        public void loggingInBringsTheAccountsDataBack() throws Exception {
            // The phone is online: its network reaches the internet (the sync queue waits for that).
            ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
            NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
            Shadows.shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            // The capabilities must be set before the app launches, since the sync queue waits for
            // an internet network.
            Shadows.shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), internet);
            AppStart app = AppStart.launch();
            CloudScreen.login(app, EMAIL, PASSWORD);
            assertTrue(shows(app, "Ana ana@example.com"));
            // A purchase record for P_0001 proves the purchase came back from the cloud.
            assertNotNull(MainStore.getMainStore().getPurchaseInfoForProduct(MainStore.getMainStore().getProductForIdentifier("P_0001")));

            Steps.tap(app, "to-profile");
            Steps.tap(app, "show-profile");
            app.screenshot("profile-back");
            assertTrue(shows(app, "Nickname: Reader Ana"));
            app.back();
            // Two backs close the profile page and the profile screen it was shown from.
            app.back();

            app.open("yulhyulgangho://app?action=open&item=BK_0001");
            app.screenshot("place-back");
            // The book reopens at the synced place, not at its start.
            assertTrue(app.shownText().toString(), shows(app, "By noon the reader had come back."));
            // The bookmark was made before the page turn, so it sits on page index 0.
            assertTrue(((PapyrusBookViewController) app.top()).getBook().hasBookmarkInPageAtIndex(0));
        }
    }

    /** A finger's tap at a point of the screen on top, in fractions of its width and height. */
    static void tapAt(AppStart app, float fx, float fy) throws Exception {
        // Touches go to the decor view of the top controller's window; for example a
        // 1080-pixel-wide root and fx 0.9 give x = 972.
        View root = app.top().getWindow().getDecorView();
        float x = root.getWidth() * fx;
        float y = root.getHeight() * fy;
        long now = SystemClock.uptimeMillis();
        // Down and up share the down time now; the up is stamped 50 ms later, matching the 50 ms
        // the main looper is idled in between.
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        app.settle();
    }
}
