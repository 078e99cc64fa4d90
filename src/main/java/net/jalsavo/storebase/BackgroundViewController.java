/*
 * Runs the main view controller with no activity behind it. getView inflates the content view from
 * XML through BaseKit on first use, and getContentView hands that same view to the base class.
 * Starting activities, the application context and the package name are all routed to BaseKit's
 * application. The orientation, background and freeze hooks do nothing.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.UIView;

/**
 * Main view controller that runs without an activity, using the application context.
 */
@SuppressWarnings("EmptyMethod")
public class BackgroundViewController extends MainViewBaseController {

  /**
   * Null until the first getView call loads it.
   */
  protected UIView mContentView;

  @Override
  public UIView getView() {
    if (mContentView == null) {
      // The view loads only on the first call, and later calls reuse the same view.
      loadView(null);
    }

    return super.getView();
  }

  protected void loadView(Bundle savedInstanceState) {
    // The saved state argument is not used. The layout comes solely from getXmlName.
    mContentView = (UIView)BaseKit.loadFromXml(this.getXmlName());
  }

  @Override
  protected void initMainApp() {
    super.initMainApp();
    // The catalog view is reloaded once the base initialisation is done.
    mMainController.reloadCatalogView();
  }

  @Override
  protected void didLoadMainApp() {
    // The superclass is not called here. This method sets up remote commands, drops the queued
    // initial handlers and marks initialisation as done.
    this.configureRemoteCommands();
    mInitialHandlers.clear();
    mInitializeDone = true;
  }

  @Override
  public void startActivity(Intent intent) {
    // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from the application
    // context rather than from an activity.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    BaseKit.getApplication().startActivity(intent);
  }

  @Override
  public Context getApplicationContext() {
    return BaseKit.getApplication();
  }

  @Override
  public String getPackageName() {
    return BaseKit.getPackageName();
  }

  //-------------------------------------------------------------------------
  // MainViewBaseController
  //-------------------------------------------------------------------------

  @Override
  protected UIView getContentView() {
    return mContentView;
  }

  //-------------------------------------------------------------------------
  // API
  //-------------------------------------------------------------------------

  @Override
  public void handleOrientation() {
  }

  @Override
  public void didEnterBackground() {
  }

  @Override
  public void didEnterForeground() {
  }

  @Override
  public void freezeWithMessage(String message) {
  }

  @Override
  public void freezeWithProgressMessage(String message) {
  }

  @Override
  public void unfreeze() {
  }

  @Override
  public void configureOrientation() {
  }

  @Override
  public void resetOrientation() {
  }

}
