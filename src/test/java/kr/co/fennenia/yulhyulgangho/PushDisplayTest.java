package kr.co.fennenia.yulhyulgangho;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Notification;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A received push is shown on the general channel with its title, subtitle, body and images. */
@RunWith(RobolectricTestRunner.class)
public class PushDisplayTest {
    @Test
    public void pushShowsItsTextAndImagesWithDataOverridingTheNotification() throws Exception {
        AppStart app = AppStart.launch();
        // The notification's tag is its subtitle; data "t" and "s" override title and subtitle, "m" (absent) the body;
        // "i" names the large icon and "b" the big picture.
        Pushes.deliver("gcm.n.e", "1", "gcm.n.title", "Sale", "gcm.n.tag", "Store", "gcm.n.body", "Half price on every comic",
                "t", "Big sale", "s", "Comics", "i", image(48, 48), "b", image(200, 100));
        app.settle();

        List<Notification> posted = Pushes.posted();
        assertEquals(1, posted.size());
        Notification shown = posted.get(0);
        assertEquals("01_general_notifications_channel_id", shown.getChannelId());
        assertEquals("Big sale", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Comics", shown.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
        assertEquals("Half price on every comic", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Drawable largeIcon = shown.getLargeIcon().loadDrawable(RuntimeEnvironment.getApplication());
        assertEquals(48, largeIcon.getIntrinsicWidth());
        Bitmap bigPicture = shown.extras.getParcelable(Notification.EXTRA_PICTURE);
        assertNotNull(bigPicture);
        assertEquals(200, bigPicture.getWidth());
    }

    /** The file URL of a PNG of that size. */
    private static String image(int width, int height) throws Exception {
        File file = File.createTempFile("push", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return "file://" + file.getPath();
    }
}
