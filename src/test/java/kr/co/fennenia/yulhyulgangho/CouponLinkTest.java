/*
 * Launches the app as a guest, opens a coupon deep link, and compares the newest alert dialog's
 * message with the app's msg_cloud_014 string.
 */
package kr.co.fennenia.yulhyulgangho;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import net.jalsavo.papyrus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** A coupon link reaches the coupon action, which asks a guest to log in first. */
@RunWith(RobolectricTestRunner.class)
public class CouponLinkTest {
    @Test
    public void couponLinkAsksAGuestToLogIn() throws Exception {
        AppStart app = AppStart.launch();
        app.open("yulhyulgangho://coupon/WELCOME10");
        // The expected text comes from the app's resources, so the check follows whatever that
        // string holds.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.msg_cloud_014),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
