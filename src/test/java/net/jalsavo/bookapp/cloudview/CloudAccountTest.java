/*
 * Walks one account through the cloud screen against the stub server: sign-up and verification,
 * refused logins, a successful login, a name change, an email change, a password reset, logout and
 * a login with the new email. Each step types into or taps a view by its tag through Steps, then
 * CloudScreen.alert reads the alert on screen, answers it and settles the app, so every alert must
 * be consumed in the order it appears. The static MainCloud state shows whether a login took hold.
 */
package net.jalsavo.bookapp.cloudview;

import static net.jalsavo.bookapp.cloudview.CloudScreen.alert;
import static net.jalsavo.bookapp.cloudview.CloudScreen.shows;
import static net.jalsavo.bookapp.cloudview.CloudScreen.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import kr.co.fennenia.yulhyulgangho.AppStart;
import net.jalsavo.bookapp.Steps;
import net.jalsavo.papyrus.R;
import net.jalsavo.papyrus.cloud.MainCloud;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** An account's life on the cloud screen, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CloudAccountTest {
    @Test
    public void anAccountIsMadeVerifiedUsedAndLeft() throws Exception {
        AppStart app = AppStart.launch();
        // The cloud screen opens from the app's link, the same way CloudScreen.login reaches it
        // later.
        app.open(CloudScreen.LINK);

        // Sign up (email, password, name), then verify the account.
        Steps.tap(app, "to-register");
        Steps.type(app, "email", "mina@example.com");
        Steps.type(app, "password", "secret1");
        Steps.type(app, "name", "Mina");
        Steps.tap(app, "register");
        // Registering alone does not log in; the alert is answered here so the verify fields can
        // be filled.
        assertEquals(string(R.string.msg_cloud_010), alert(app));
        Steps.type(app, "verify-email", "mina@example.com");
        Steps.type(app, "verify-password", "secret1");
        Steps.tap(app, "verify");
        // A null alert means verification raised no alert at all, not even a success message.
        assertNull(alert(app));
        assertTrue("verified, back on the account page", shows(app, "Log in"));

        // A wrong password is refused; an empty field is caught before any request.
        Steps.type(app, "email", "mina@example.com");
        Steps.type(app, "password", "secret2");
        Steps.tap(app, "login");
        // The right email with the wrong password gets the cloud's refusal message as an alert.
        assertEquals(string(R.string.msg_cloud_011), alert(app));
        Steps.type(app, "password", "");
        Steps.tap(app, "login");
        assertEquals("Enter your password.", alert(app));
        // Neither refused attempt may leave a session behind.
        assertFalse(MainCloud.getMainCloud().isLoggedIn());

        Steps.type(app, "password", "secret1");
        Steps.tap(app, "login");
        assertNull(alert(app));
        assertTrue(MainCloud.getMainCloud().isLoggedIn());
        // The assertion message is the whole shown text, so a failure prints what the screen
        // actually held.
        assertTrue(app.shownText().toString(), shows(app, "Mina mina@example.com"));

        Steps.tap(app, "to-name");
        Steps.type(app, "name", "Mina Kim");
        Steps.tap(app, "update-name");
        // The new name must appear on the account line with the unchanged email.
        assertEquals(string(R.string.msg_cloud_033), alert(app));
        assertTrue(shows(app, "Mina Kim mina@example.com"));

        // A new email takes the old one's place: the reset and the next login go by it.
        Steps.tap(app, "to-name");
        Steps.type(app, "email", "mina.kim@example.com");
        Steps.tap(app, "register-email");
        assertEquals(string(R.string.msg_cloud_032), alert(app));
        // The account line now pairs the changed name with the new email.
        assertTrue(app.shownText().toString(), shows(app, "Mina Kim mina.kim@example.com"));

        Steps.tap(app, "to-reset");
        Steps.type(app, "email", "mina.kim@example.com");
        Steps.tap(app, "reset");
        assertEquals(string(R.string.msg_cloud_012), alert(app));

        // Logging out raises two alerts in a row; each alert call answers one of them, so the two
        // checks must stay in this order.
        Steps.tap(app, "logout");
        assertEquals(string(R.string.msg_cloud_030), alert(app));
        assertEquals(string(R.string.msg_cloud_015), alert(app));
        app.screenshot("logged-out");
        assertFalse(MainCloud.getMainCloud().isLoggedIn());
        assertFalse(shows(app, "Mina Kim mina.kim@example.com"));

        // Logging in again with the new email, through the same link, shows that the server now
        // holds it in place of the old one.
        CloudScreen.login(app, "mina.kim@example.com", "secret1");
        assertNull(alert(app));
        assertTrue(MainCloud.getMainCloud().isLoggedIn());
    }
}
