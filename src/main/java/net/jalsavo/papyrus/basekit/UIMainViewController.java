/*
 * Maps Android activity lifecycle callbacks onto the shared application delegate's launch,
 * foreground, background and terminate calls. Only a subclass whose isMainActivity returns true
 * registers as main activity, runs the launch sequence, and forwards intents, permission results
 * and termination. Every instance registers as topmost in onPreCreate and again in onResume. A
 * non-main activity finishes itself when no main activity is registered, and its view is prepared
 * only once one exists. Foreground and background calls are skipped in multi-window mode and while
 * isStarted is false.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Intent;
import android.os.Bundle;

public class UIMainViewController extends UIViewController {
    //----------------------------------------------------------------------------------------------
    // Lifecycle

    @Override
    protected void onPreCreate() {
        super.onPreCreate();

        // Registering here is what later lets BaseKit.getMainActivity return non-null for other
        // activities' checks.
        if (this.isMainActivity()) {
            BaseKit.setMainActivity(this);
        }
        BaseKit.setTopmostActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (this.isMainActivity()) {
            UIApplication application = UIApplication.getSharedApplication();
            UIApplicationDelegate delegate = application.getDelegate();
            Intent intent = this.getIntent();

            // The delegate gets will-finish, did-finish and did-become-active in this order,
            // before any launch URL or notification is handled.
            delegate.applicationWillFinishLaunching(application, intent);
            delegate.applicationDidFinishLaunching(application, intent);
            delegate.applicationDidBecomeActive(application);

            if (intent != null) {
                if (intent.getData() != null) {
                    application.handleIntentURL(intent, intent.getData());
                }
                // The flag is read from the boolean extra named Notification, and a missing extra
                // counts as false.
                if (intent.getBooleanExtra("Notification", false) == true) {
                    application.handleNotifyIntent(intent);
                }
                // Clearing the data means a later read of this same intent finds no URL to handle
                // again.
                intent.setData(null);
            }
        } else {
            if (BaseKit.getMainActivity() == null) {
                // Without a running main activity this one cannot work, so close it.
                finish();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // A new intent sent to a running main activity gets the same URL and notification handling
        // as the launch intent, without the launch delegate calls.
        if (this.isMainActivity()) {
            UIApplication application = UIApplication.getSharedApplication();

            if (intent.getData() != null) {
                application.handleIntentURL(intent, intent.getData());
            }
            if (intent.getBooleanExtra("Notification", false) == true) {
                application.handleNotifyIntent(intent);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // One that comes back on top, when the one it presented closes, is the topmost again.
        BaseKit.setTopmostActivity(this);

        if (this.isStarted()) {
            UIApplication application = UIApplication.getSharedApplication();
            UIApplicationDelegate delegate = application.getDelegate();

            // In multi-window mode resume sends no foreground call, and pause below sends no
            // background call.
            if (this.isInMultiWindowMode() == false) {
                delegate.applicationWillEnterForeground(application);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (this.isStarted()) {
            UIApplication application = UIApplication.getSharedApplication();
            UIApplicationDelegate delegate = application.getDelegate();

            if (this.isInMultiWindowMode() == false) {
                delegate.applicationDidEnterBackground(application);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the main activity passes permission results on to BaseKit; other activities stop
        // after the base handling.
        if (this.isMainActivity()) {
            BaseKit.didReceivePermissions(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // applicationWillTerminate follows the main activity's destruction only, not any other
        // activity's.
        if (this.isMainActivity()) {
            UIApplication application = UIApplication.getSharedApplication();
            UIApplicationDelegate delegate = application.getDelegate();

            delegate.applicationWillTerminate(application);
        }
    }

    //----------------------------------------------------------------------------------------------
    // Others

    @Override
    protected void onPrepareView() {
        //
        // Prepare the view only for the main activity or once a main activity exists.
        //
        if (this.isMainActivity() || BaseKit.getMainActivity() != null) {
            super.onPrepareView();
        }
    }

    /**
     * Goes through onPrepareView, so the view is prepared only if its main-activity check passes.
     */
    public void didFinishLaunching() {
        this.onPrepareView();
    }

    /**
     * Defaults to false; a subclass returns true to switch on the launch, intent, permission and
     * termination handling above.
     */
    protected boolean isMainActivity() {
        return false;
    }
}
