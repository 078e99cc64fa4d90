/*
 * Makes each screen an activity that behaves like a presentable view controller. A presenting
 * controller stores itself in a static handoff field and starts the child activity, and the
 * child's onCreate links the two. onCreate loads the content view, then waits for the first global
 * layout pass to run the load, layout and appear hooks and the present completion. Later activity
 * callbacks become viewWillAppear and viewDidDisappear, chosen by mStarted, multi-window mode and
 * whether a child is shown. The class also drives system UI flags for the status bar, locked
 * visibility, keyboard notifications and one-shot result callbacks keyed by request code.
 */
package net.jalsavo.papyrus.basekit;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import java.util.HashMap;

import net.jalsavo.papyrus.basekit.UIApplication.UIInterfaceOrientation;
import net.jalsavo.papyrus.basekit.UIApplication.UIStatusBarAnimation;
import net.jalsavo.papyrus.basekit.UIApplication.UIStatusBarStyle;
import net.jalsavo.papyrus.sbml.Rect;

public class UIViewController extends BaseActivity implements View.OnSystemUiVisibilityChangeListener {

    /**
     * Set by presentViewController just before a child starts, then read and cleared by the next
     * controller's onCreate.
     */
    private static UIViewController sPresentingController;
    private UIViewController mPresentingController;
    /**
     * Set by the child's onCreate, and cleared by the child's dismissViewController or onDestroy.
     */
    private UIViewController mPresentedController;
    /**
     * Kept on the presenter and run by the child's onPresentComplete after the child's first
     * layout pass.
     */
    private Runnable mPresentCompletion;
    private Runnable mDismissCompletion;
    private UIInterfaceOrientation mInterfaceOrientation;
    private boolean mKeyboardVisible;
    private boolean mEditing;
    private boolean mStatusBarHidden;
    private UIStatusBarStyle mStatusBarStyle;
    private boolean mViewLoaded;
    private boolean mDismissing;
    /**
     * Set on a presenter when its child goes away, so that its next onResume calls viewWillAppear
     * even in multi-window mode; onResume resets it.
     */
    private boolean mDismissingPresentedController;
    /**
     * False until the first global layout pass has run onPrepareView, so lifecycle callbacks
     * before then don't call viewWillAppear a second time.
     */
    private boolean mStarted;
    /**
     * OR-ed into every setSystemUiVisibility call made by the status bar setters.
     */
    private int mLayoutOptions;
    /**
     * Integer.MAX_VALUE - 1 means unlocked; any other value is reapplied by
     * onSystemUiVisibilityChange.
     */
    private int mLockedVisibility;
    private Handler mVisibilityHandler;
    /**
     * Request code to one-shot callback; an entry is removed once its result has arrived.
     */
    private HashMap<Integer, RunBlock> mResultHandlers;
    private UINativeController mNativeController;

    /**
     * Follows presented links down from the root; returns null when there is no root.
     */
    public static UIViewController getTopmostViewController() {
        UIViewController controller = UIViewController.getRootViewController();
        while (controller != null && controller.getPresentedViewController() != null) {
            controller = controller.getPresentedViewController();
        }
        return controller;
    }

    public static UIViewController getRootViewController() {
        return UIApplication.getSharedApplication().getRootViewController();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Takes the handoff and links both ways, so the presenter's later callbacks see that a
        // child is shown.
        if (sPresentingController != null) {
            mPresentingController = sPresentingController;
            mPresentingController.mPresentedController = this;
            sPresentingController = null;
        }

        mInterfaceOrientation = UIApplication.getSharedApplication().getStatusBarOrientation();
        mLayoutOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        mLockedVisibility = Integer.MAX_VALUE - 1;
        mVisibilityHandler = new Handler();
        mResultHandlers = new HashMap<Integer, RunBlock>();

        this.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(this);
        // Runs before any style is stored, so setStatusBarHidden finds mStatusBarStyle null and
        // adds no light-bar flag; setStatusBarStyle(Default) then adds it on API 23 and up.
        this.setNeedsStatusBarAppearanceUpdate();
        this.onPreCreate();

        // loadView must leave a child in the content frame: getContentView returns null otherwise,
        // and the listener registration below would throw.
        this.loadView(savedInstanceState);

        this.getContentView().getViewTreeObserver().addOnGlobalLayoutListener(mKeyboardVisibilityListener);
        this.registerSystemSettingsObserver(Settings.System.ACCELEROMETER_ROTATION, true, mRotationObserver);

        // Deferred to the first layout pass, so the hooks run with measured views.
        this.runOnGlobalLayout(new RunBlock() {
            @Override
            public void run(Object param) {
                UIViewController.this.onInitialLayout();
                UIViewController.this.onPrepareView();  // viewDidLayoutSubviews & viewWillAppear will also be called here.

                // Only a presented controller has a presenter whose completion must run.
                if (UIViewController.this.mPresentingController != null) {
                    UIViewController.this.onPresentComplete();
                }

                UIViewController.this.mStarted = true;
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (mStarted) {
            // In multi-window mode a paused activity can stay visible, so appear and disappear
            // follow start and stop there, and resume and pause otherwise.
            if (mPresentedController == null && this.isInMultiWindowMode()) {
                this.viewWillAppear(true);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mStarted) {
            // Returning from a dismissed child forces viewWillAppear even when onStart's
            // multi-window rule would apply.
            if ((mPresentedController == null && !this.isInMultiWindowMode()) || mDismissingPresentedController) {
                this.viewWillAppear(true);
            }
            mDismissingPresentedController = false;
        }
        // Reapplied on every resume, including before mStarted is set.
        this.setNeedsStatusBarAppearanceUpdate();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mStarted) {
            // isFinishing makes disappear fire on close even when a child is shown or the window
            // is split.
            if ((mPresentedController == null && !this.isInMultiWindowMode()) || this.isFinishing()) {
                this.viewDidDisappear(true);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mStarted) {
            if (mPresentedController == null && this.isInMultiWindowMode()) {
                this.viewDidDisappear(true);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        UIDevice.getCurrentDevice().didChangeRotation();
        BaseKit.configureDisplayMetrics();

        // The new configuration has not been laid out yet, so the layout hook and the stored
        // orientation wait for the next pass.
        this.runOnGlobalLayout(new RunBlock() {
            @Override
            public void run(Object param) {
                UIViewController.this.viewDidLayoutSubviews();
                UIViewController.this.mInterfaceOrientation = UIApplication.getSharedApplication().getStatusBarOrientation();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // A registered callback takes the result and is removed, so it runs once; the native
        // controller gets only results with no callback.
        if (mResultHandlers.containsKey(requestCode)) {
            RunBlock callback = mResultHandlers.get(requestCode);
            // Only the result code is passed on, boxed as the parameter; the returned intent is
            // not.
            callback.run(resultCode);
            mResultHandlers.remove(requestCode);
        }

        else if (mNativeController != null) {
            mNativeController.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (mNativeController != null) {
            mNativeController.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        this.didReceiveMemoryWarning();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Same unlinking as dismissViewController, for activities finished some other way.
        if (mPresentingController != null) {
            mPresentingController.mDismissingPresentedController = true;
            mPresentingController.mPresentedController = null;
        }

        // dismissViewController sets mDismissing, so this hook fires here only when the activity
        // ended another way. On the back-button path the completion below calls it.
        if (!mDismissing) {
            this.didDismissViewController();
        }

        mPresentingController = null;
        mDismissing = false;

        // The dismiss completion runs after super.onDestroy.
        if (mDismissCompletion != null) {
            mDismissCompletion.run();
        }

        this.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(null);
        this.getContentView().getViewTreeObserver().removeOnGlobalLayoutListener(mKeyboardVisibilityListener);
        this.unregisterSystemSettingsObserver(mRotationObserver);
        this.release();
    }

    //	----------------------------------------------------------------
    //	MARK: -

    protected void onLoadView() {
        mViewLoaded = true;
        this.viewDidLoad();
    }

    /**
     * Default inflates the XML named by getXmlName, which returns null unless a subclass overrides
     * it.
     */
    protected void loadView(Bundle savedInstanceState) {
        String xmlName = this.getXmlName();
        this.setContentView(BaseKit.loadFromXml(xmlName));
    }

    protected String getXmlName() {
        return null;
    }

    /**
     * Order is load once, then layout, then appear; mViewLoaded keeps viewDidLoad from running
     * twice when getView already loaded it.
     */
    protected void onPrepareView() {
        if (!mViewLoaded) {
            this.onLoadView();
        }

        this.viewDidLayoutSubviews();
        this.viewWillAppear(true);
    }

    protected void onPreCreate() {
    }

    protected void onInitialLayout() {
    }

    /**
     * Called only when mPresentingController is non-null; it runs the completion stored on the
     * presenter, not on this controller.
     */
    protected void onPresentComplete() {
        UIViewController presentingController = mPresentingController;
        if (presentingController.mPresentCompletion != null) {
            presentingController.mPresentCompletion.run();
        }
    }

    //	----------------------------------------------------------------
    //	MARK: - Public Methods

    public boolean isStarted() {
        return mStarted;
    }

    public void runOnGlobalLayout(final RunBlock handler) {
        // The listener removes itself before calling the handler, so the handler runs once, on the
        // next layout pass, with a null parameter.
        this.getContentView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                UIViewController.this.getContentView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                handler.run(null);
            }
        });
    }

    /**
     * The first access loads the view early, running viewDidLoad before the deferred onPrepareView
     * would.
     */
    public UIView getView() {
        if (!mViewLoaded) {
            this.onLoadView();
        }
        return this.getContentView();
    }

    protected UIView getContentView() {
        // Returns the first child of the activity's content frame, cast to UIView; null before a
        // content view is set.
        ViewGroup parent = (ViewGroup)this.findViewById(android.R.id.content);
        if (parent != null && parent.getChildCount() > 0) {
            return (UIView)parent.getChildAt(0);
        }
        return null;
    }

    public UIViewController getPresentingViewController() {
        return mPresentingController;
    }

    public UIViewController getPresentedViewController() {
        return mPresentedController;
    }

    public void setEditing(boolean editing) {
        mEditing = editing;
    }

    public boolean isEditing() {
        return mEditing;
    }

    public boolean isStatusBarHidden() {
        return false;
    }

    public boolean isBeingDismissed() {
        return mDismissing;
    }

    public UIInterfaceOrientation getInterfaceOrientation() {
        return mInterfaceOrientation;
    }

    public boolean shouldAutorotate() {
        return !BaseKit.isRotationLocked();
    }

    /**
     * Hidden state goes first because each setter writes the whole flag set, and the style setter
     * rebuilds it from the stored mStatusBarHidden.
     */
    public void setNeedsStatusBarAppearanceUpdate() {
        this.setStatusBarHidden(this.prefersStatusBarHidden(), this.getPreferredStatusBarUpdateAnimation());
        this.setStatusBarStyle(this.getPreferredStatusBarStyle());
    }

    protected UIStatusBarAnimation getPreferredStatusBarUpdateAnimation() {
        return UIStatusBarAnimation.None;
    }

    protected boolean prefersStatusBarHidden() {
        return false;
    }

    protected UIStatusBarStyle getPreferredStatusBarStyle() {
        return UIStatusBarStyle.Default;
    }

    public void setNeedsIdleTimerStatusUpdate() {
        UIApplication.getSharedApplication().setIdleTimerDisabled(this.prefersIdleTimerDisabled());
    }

    protected boolean prefersIdleTimerDisabled() {
        return false;
    }

    public void setNeedsScreenCaptureStatusUpdate() {
        UIApplication.getSharedApplication().setScreenCaptureDisabled(this.prefersScreenCaptureDisabled());
    }

    protected boolean prefersScreenCaptureDisabled() {
        return false;
    }

    public UIInterfaceOrientation getPreferredInterfaceOrientationForPresentation() {
        return UIInterfaceOrientation.Unknown;
    }

    public int getSupportedInterfaceOrientations() {
        return UIApplication.UIInterfaceOrientationMaskAll;
    }

    public void presentViewController(Intent intent, boolean animated, final Runnable completion) {
        // Set on both paths, so the next controller created picks this one as presenter.
        sPresentingController = this;

        // A UINativeController starts itself. Its completion runs after a 10 ms delay instead of
        // waiting for a child layout, and it is kept so results and permission replies reach it.
        if (intent instanceof UINativeController) {
            UINativeController nativeController = (UINativeController)intent;
            nativeController.startActivity(this);

            if (completion != null) {
                BaseKit.performBlockAfterDelay(10L, new Runnable() {
                    @Override
                    public void run() {
                        completion.run();
                    }
                });
            }

            mNativeController = nativeController;
        }

        else {
            // The child's onPresentComplete runs this after its first layout pass.
            mPresentCompletion = completion;
            this.startActivity(intent);
        }

        if (!animated) {
            // Called after the start request, to turn off that transition's animation.
            this.overridePendingTransition(0, 0);
        }
    }

    /**
     * A controller made with new is not yet an activity: it is started from the intent it set for
     * itself.
     */
    public void presentViewController(UIViewController viewController, boolean animated, Runnable completion) {
        presentViewController(viewController.getIntent(), animated, completion);
    }

    public void willDismissViewControllerAnimated(boolean animated) {
    }

    public void dismissViewController(boolean animated, Runnable completion) {
        // Dismissal is passed down the chain: if A presents B and B presents C,
        // A.dismissViewController reaches C, and only C finishes.
        if (mPresentedController != null) {
            mPresentedController.dismissViewController(animated, completion);
            return;
        }

        if (mPresentingController != null) {
            mPresentingController.mDismissingPresentedController = true;
            mPresentingController.mPresentedController = null;
        }

        mPresentingController = null;
        // Tells onDestroy that the dismiss path is handling this, and keeps the completion for the
        // end of onDestroy.
        mDismissing = true;
        mDismissCompletion = completion;

        this.finish();

        if (!animated) {
            this.overridePendingTransition(0, 0);
        }
    }

    public void didDismissViewController() {
    }

    public void setLayoutOptions(int layoutOptions) {
        mLayoutOptions = layoutOptions;
        this.setNeedsStatusBarAppearanceUpdate();
    }

    public void lockSystemUIVisibility() {
        // Snapshots the current flags; every later visibility change is forced back to them until
        // unlock.
        mLockedVisibility = this.getWindow().getDecorView().getSystemUiVisibility();
    }

    public void unlockSystemUIVisibility() {
        mLockedVisibility = Integer.MAX_VALUE - 1;
    }

    public void handleOrientation() {
    }

    public void setStatusBarHidden(boolean hidden, boolean animated) {
    }

    public void resetOrientation() {
    }

    public void configureOrientation() {
    }

    public boolean shouldAutorotateToInterfaceOrientation(UIInterfaceOrientation toInterfaceOrientation) {
        return true;
    }

    public void willRotateToInterfaceOrientation(UIInterfaceOrientation toInterfaceOrientation, int duration) {
    }

    public void didRotateFromInterfaceOrientation(UIInterfaceOrientation fromInterfaceOrientation) {
    }

    protected void didReceiveMemoryWarning() {
    }

    public void release() {
    }

    //	----------------------------------------------------------------
    //	MARK: - App Lifecycle

    protected void viewWillAppear(boolean animated) {
    }

    protected void viewDidLayoutSubviews() {
    }

    protected void viewDidLoad() {
    }

    protected void viewDidDisappear(boolean animated) {
    }

    //	----------------------------------------------------------------
    //	MARK: -

    public void requestOverlayPermission(final RunBlock handler) {
        // Below API 23 there is no runtime overlay check, so the handler gets true at once.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {

            final Context context = BaseKit.getApplication();

            if (!Settings.canDrawOverlays(context)) {
                Uri uri = Uri.fromParts("package", BaseKit.getPackageName(), null);
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, uri);
                // Random request code in 0 to 1023, used as the key for the callback map.
                int requestCode = (int)(Math.random() * 1024);
                this.startActivityForResult(intent, requestCode, new RunBlock() {
                    @Override
                    public void run(Object param) {
                        // The settings screen's result code is ignored; the permission is checked
                        // again when control returns.
                        boolean granted = Settings.canDrawOverlays(context);
                        handler.run(granted);
                    }
                });
            }
            else {
                handler.run(true);
            }
        }
        else {
            handler.run(true);
        }
    }

    public void startActivityForResult(Intent intent, int requestCode, RunBlock runBlock) {
        // The callback fires once, from onActivityResult, and is then removed.
        this.startActivityForResult(intent, requestCode);
        mResultHandlers.put(requestCode, runBlock);
    }

    protected void setStatusBarHidden(boolean hidden, UIStatusBarAnimation animation) {
        // Hidden adds fullscreen, hide-navigation and sticky immersive. For example, shown with
        // style Default on API 23 and up gives LIGHT_STATUS_BAR plus LAYOUT_STABLE and
        // LAYOUT_FULLSCREEN.
        int visibility = hidden ? View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY : 0;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (mStatusBarStyle == UIStatusBarStyle.Default) {
                visibility |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
        }

        this.getWindow().getDecorView().setSystemUiVisibility(visibility | mLayoutOptions);
        mStatusBarHidden = hidden;
    }

    protected void setStatusBarStyle(UIStatusBarStyle style) {
        // Mirrors setStatusBarHidden, but takes the new style and the stored hidden state.
        int visibility = mStatusBarHidden ? View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY : 0;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (style == UIStatusBarStyle.Default) {
                visibility |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
        }

        this.getWindow().getDecorView().setSystemUiVisibility(visibility | mLayoutOptions);
        mStatusBarStyle = style;
    }

    protected void registerSystemSettingsObserver(String name, boolean notifyForDescendants, ContentObserver observer) {
        ContentResolver resolver = this.getContentResolver();
        resolver.registerContentObserver(Settings.System.getUriFor(name), notifyForDescendants, observer);
    }

    protected void unregisterSystemSettingsObserver(ContentObserver observer) {
        ContentResolver resolver = this.getContentResolver();
        resolver.unregisterContentObserver(observer);
    }

    protected void onKeyboardVisibilityChanged(boolean opened) {
        NSNotificationCenter notificationCenter = NSNotificationCenter.getDefaultCenter();
        HashMap<String, Object> userInfo = new HashMap<String, Object>();
        // Only the fourth Rect argument is set, to the keyboard height measured from the content
        // view.
        userInfo.put("KeyboardFrameEnd", new Rect(0, 0, 0, KeyboardUtils.getKeyboardHeight(this.getContentView())));

        if (opened) {
            notificationCenter.fireNotification("KeyboardWillShow", userInfo);
        } else {
            notificationCenter.fireNotification("KeyboardWillHide", userInfo);
        }
    }

    @Override
    public ComponentName startForegroundService(Intent service) {
        // Before API 26, startForegroundService falls back to startService.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return this.startService(service);
        }
        return super.startForegroundService(service);
    }

    @Override
    public boolean isInMultiWindowMode() {
        // Before API 24 this always reports false, so callers can use the full-screen branches.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return super.isInMultiWindowMode();
        }
        return false;
    }

    /**
     * Calls configureOrientation whenever the system auto-rotate setting changes; registered in
     * onCreate and unregistered in onDestroy.
     */
    private ContentObserver mRotationObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            UIViewController.this.configureOrientation();
        }
    };

    private ViewTreeObserver.OnGlobalLayoutListener mKeyboardVisibilityListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // Ignored in multi-window mode. The flag flips only when the measured state differs
            // from it, so repeated layout passes with no change send nothing.
            if (!UIViewController.this.isInMultiWindowMode()) {
                if (mKeyboardVisible != KeyboardUtils.isKeyboardVisible(UIViewController.this.getContentView())) {
                    // The assignment flips the flag first and then passes the new value on.
                    UIViewController.this.onKeyboardVisibilityChanged(mKeyboardVisible = !mKeyboardVisible);
                }
            }
        }
    };

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        // Reapplies the locked flags at once and again from a posted message.
        if (mLockedVisibility != Integer.MAX_VALUE - 1) {
            this.getWindow().getDecorView().setSystemUiVisibility(mLockedVisibility);

            //  Message queue를 이용해서(Post or Delay) visibility를 다시 설정해야함
            //  즉시 설정하면 복원되지 않음

            mVisibilityHandler.post(new Runnable() {
                @Override
                public void run() {
                    UIViewController.this.getWindow().getDecorView().setSystemUiVisibility(mLockedVisibility);
                }
            });
        }
        else {
            // With no lock, the content is laid out again against the new bars.
            this.getContentView().requestLayout();
        }

        // Passes the change on to the topmost controller; the call stops there because the topmost
        // controller is itself.
        UIViewController topmostController = UIViewController.getTopmostViewController();
        if (topmostController != this) {
            topmostController.onSystemUiVisibilityChange(visibility);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (this.handleKeyDown(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (this.handleKeyUp(keyCode, event)) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // If the subclass doesn't handle back, the chain is dismissed, and onDestroy's completion
        // calls didDismissViewController.
        if (!this.handleBackPressed(true)) {
            this.willDismissViewControllerAnimated(true);
            this.dismissViewController(true, new Runnable() {
                @Override
                public void run() {
                    UIViewController.this.didDismissViewController();
                }
            });
        }
    }

    /**
     * Subclasses return true to consume the event and skip the default handling.
     */
    protected boolean handleKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    protected boolean handleKeyUp(int keyCode, KeyEvent event) {
        return false;
    }

    protected boolean handleBackPressed(boolean animated) {
        return false;
    }
}
