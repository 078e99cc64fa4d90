/*
 * Runs the Media page's device actions in turn, checking each by its latest toast, with the audio
 * permission granted before recording. The picture chooser and the share action are seen as
 * started intents. The chooser's result is fed back by hand with a PNG written to the cache, and
 * the page's follow-up toast must appear once the looper settles. Copying the address is checked
 * on the system clipboard.
 */
package kr.co.fennenia.yulhyulgangho.store;

import static kr.co.fennenia.yulhyulgangho.store.Screen.tap;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;

import kr.co.fennenia.yulhyulgangho.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** A memo recorded and stopped, a chime played, a picture chosen, the store shared and its address copied. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaActionsTest {
    @Test
    public void theDeviceMediaActionsRun() throws Exception {
        AppStart app = AppStart.launch();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        tap(app, "More");
        tap(app, "Media");
        app.screenshot("media");
        tap(app, "Record a memo");
        assertEquals("Recording", ShadowToast.getTextOfLatestToast());
        tap(app, "Stop");
        assertEquals("the recorder was running", "Stopped", ShadowToast.getTextOfLatestToast());
        tap(app, "Play the chime");
        assertEquals("Playing", ShadowToast.getTextOfLatestToast());

        Screen.press(app, "Choose a picture");
        // The picture request is taken as an activity started for a result; its intent wraps the
        // actual GET_CONTENT request under EXTRA_INTENT, as a chooser intent does.
        ShadowActivity.IntentForResult pick = shadowOf(app.top()).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) pick.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // An 8 by 8 ARGB bitmap gives the returned file real PNG content.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The result is delivered against the same intent, so the activity's result handling runs
        // as if the picker had answered.
        shadowOf(app.top()).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        app.settle();
        assertEquals("the page's own follow-up runs once a picture comes back", "Picture chosen", ShadowToast.getTextOfLatestToast());

        Screen.press(app, "Share the store");
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("Fennenia store: books, comics and stories", ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        app.settle();
        tap(app, "Copy the address");
        assertEquals("클립보드에 복사되었습니다.", ShadowToast.getTextOfLatestToast());
        assertEquals("https://fennenia.example/store", RuntimeEnvironment.getApplication().getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
    }
}
