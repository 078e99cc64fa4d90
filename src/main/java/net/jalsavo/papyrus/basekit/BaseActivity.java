package net.jalsavo.papyrus.basekit;

import android.app.Activity;

/**
 * The Activity under every screen of the app: the launcher's splash screen and, through
 * UIViewController, every view controller. Keeps the plain framework Activity, so the screens need
 * no AppCompat theme.
 */
public class BaseActivity extends Activity {
}
