/*
 * Launches the app and checks the process-wide state the start leaves behind: the type of the
 * shared delegate, the general notification channel, and the main store's catalogs, including the
 * MainApp catalog's display unit for the settings sub view.
 */
package net.jalsavo.storebase;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;

import kr.co.fennenia.yulhyulgangho.AppStart;
import kr.co.fennenia.yulhyulgangho.MainAppDelegate;
import net.jalsavo.papyrus.basekit.BKAppDelegate;
import net.jalsavo.papyrus.store.MainStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The application sets its delegate and notification channel, and the launch registers the bundled catalogs. */
@RunWith(RobolectricTestRunner.class)
public class AppBootstrapTest {
    @Test
    public void launchRegistersTheDelegateChannelAndCatalogs() throws Exception {
        AppStart.launch();
        assertTrue(BKAppDelegate.getSharedDelegate() instanceof MainAppDelegate);
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(notifications.getNotificationChannel("01_general_notifications_channel_id"));
        MainStore store = MainStore.getMainStore();
        // containsAll lets other catalogs be registered too; the key set is the failure message,
        // so a failing run shows what was registered.
        assertTrue(store.getCatalogs().keySet().toString(), store.getCatalogs().keySet().containsAll(java.util.List.of("MainApp", "Default")));
        assertNotNull(store.getCatalogForIdentifier("MainApp").getDisplayUnitForSubView("settings"));
        // The store taken from getMainStore is handed back through releaseMainStore.
        MainStore.releaseMainStore(store);
    }
}
