/*
 * Base screen controller that adds orientation, status bar, audio session, alert and dismissal
 * handling on top of UIMainViewController. Orientation masks are bit sets with one bit per
 * UIInterfaceOrientation ordinal. handleOrientation runs after each layout pass: it compares the
 * device orientation with the last one applied, checks it against the mask, and calls the will/did
 * rotate callbacks 200 ms apart. Presenting goes to the topmost controller, while dismissing walks
 * down to the deepest presented BKViewController, then re-shows the presenter and releases the
 * audio session and window notifications. Subclasses customize through empty hook methods called
 * from the constructor, from viewDidLoad, from dismissal and from prompt buttons.
 */
package net.jalsavo.papyrus.basekit;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import net.jalsavo.papyrus.R;
import net.jalsavo.papyrus.basekit.BKAudioSession.BKAudioSessionType;
import net.jalsavo.papyrus.basekit.UIApplication.UIInterfaceOrientation;
import net.jalsavo.papyrus.basekit.UIApplication.UIStatusBarAnimation;
import net.jalsavo.papyrus.basekit.UIApplication.UIStatusBarStyle;

public class BKViewController extends UIMainViewController implements BKJobHandler, BKAudioSession.Control {
    static public final int BKInterfaceOrientationMaskNone = 0;
    /**
     * Each mask bit is 1 shifted left by the orientation's ordinal, so the values depend on the
     * enum's declaration order and stay valid only while it has fewer than 32 constants.
     */
    static public final int BKInterfaceOrientationMaskPortrait = 1<<UIInterfaceOrientation.Portrait.ordinal();
    static public final int BKInterfaceOrientationMaskPortraitUpsideDown = 1<<UIInterfaceOrientation.PortraitUpsideDown.ordinal();
    static public final int BKInterfaceOrientationMaskPortraitAll = BKInterfaceOrientationMaskPortraitUpsideDown | BKInterfaceOrientationMaskPortrait;
    static public final int BKInterfaceOrientationMaskLandscapeLeft = 1<<UIInterfaceOrientation.LandscapeLeft.ordinal();
    static public final int BKInterfaceOrientationMaskLandscapeRight = 1<<UIInterfaceOrientation.LandscapeRight.ordinal();
    static public final int BKInterfaceOrientationMaskLandscapeAll = BKInterfaceOrientationMaskLandscapeRight | BKInterfaceOrientationMaskLandscapeLeft;
    static public final int BKInterfaceOrientationMaskAll = BKInterfaceOrientationMaskPortraitAll | BKInterfaceOrientationMaskLandscapeAll;
    /**
     * Same as the full mask with only the PortraitUpsideDown bit left out.
     */
    static public final int BKInterfaceOrientationMaskAllButUpsideDown = BKInterfaceOrientationMaskPortrait | BKInterfaceOrientationMaskLandscapeAll;

    /**
     * Read by the dismissal completions to skip didDismissViewController; both dismiss methods set
     * it back to false after calling the superclass dismissal.
     */
    protected boolean mDismissCancelled;
    protected boolean mDismissInProgress;
    protected boolean mStatusBarHidden;
    /**
     * Orientation last applied by handleOrientation. Unknown means none has been applied since
     * construction or resetOrientation, which makes getInterfaceOrientation fall back to the
     * status bar orientation.
     */
    protected UIInterfaceOrientation mLastStatusBarOrientation = UIInterfaceOrientation.Unknown;
    protected UIStatusBarAnimation mStatusBarAnimation = UIStatusBarAnimation.None;

    /**
     * Type stored by setNeedsAudioSessionTypeUpdate; viewDidUnload deactivates it unless it is
     * None.
     */
    protected BKAudioSessionType mAudioSessionType = BKAudioSessionType.None;

    /**
     * The hooks run inside the superclass-chain constructor, so a subclass override executes
     * before that subclass's own field initializers and constructor body.
     */
    public BKViewController() {
        super();
        initAttributes();
        initTransition();
    }

    @Override
    protected void viewDidLoad() {
        // Window notifications registered here are removed again in viewDidUnload.
        super.viewDidLoad();
        addWindowNotifications();
        trackScreenView();
    }

    @Override
    protected void viewDidLayoutSubviews() {
        super.viewDidLayoutSubviews();
        // Runs on every layout pass; handleOrientation returns early when nothing has changed, so
        // repeated layouts cost no rotation.
        handleOrientation();
    }

    /**
     * Allowed only when autorotation is on and the orientation's bit is set in the available mask;
     * for example, LandscapeLeft against a portrait-only mask finds its bit clear and gives false.
     */
    @Override
    public boolean shouldAutorotateToInterfaceOrientation(UIInterfaceOrientation interfaceOrientation) {
        if (shouldAutorotate()) {
            int availableInterfaceOrientations = getAvailableInterfaceOrientations();
            if ((availableInterfaceOrientations & (1<<interfaceOrientation.ordinal())) != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public UIInterfaceOrientation getInterfaceOrientation() {
        // Until an orientation has been applied, the application's status bar orientation is
        // reported instead.
        return (mLastStatusBarOrientation == UIInterfaceOrientation.Unknown ? UIApplication.getSharedApplication().getStatusBarOrientation() : mLastStatusBarOrientation);
    }

    @Override
    public void configureOrientation() {
        // Requests the device's current orientation when the mask allows it, and the orientation
        // chosen by getPreferredInterfaceOrientation otherwise.
        UIInterfaceOrientation requestedOrientation = UIDevice.getCurrentDevice().getDeviceOrientation();
        int availableInterfaceOrientations = getAvailableInterfaceOrientations();
        if ((availableInterfaceOrientations & (1<<requestedOrientation.ordinal())) == 0) {
            requestedOrientation = getPreferredInterfaceOrientation();
        }

        UIDevice.getCurrentDevice().setInterfaceOrientation(requestedOrientation);
    }

    /**
     * Does nothing while another controller is presented. It also skips when the device already
     * matches the last applied orientation, or when one was applied and the device orientation is
     * not allowed. With Unknown state it proceeds, so the first pass always settles an
     * orientation. Example: last applied Portrait and device LandscapeLeft allowed by the mask:
     * willRotate to LandscapeLeft now, then didRotate from Portrait 200 ms later.
     */
    @Override
    public void handleOrientation() {
        UIInterfaceOrientation interfaceOrientation = mLastStatusBarOrientation;
        UIInterfaceOrientation deviceOrientation = UIDevice.getCurrentDevice().getDeviceOrientation();

        if (getPresentedViewController() == null) {
            // Prevent duplication
            if (deviceOrientation == interfaceOrientation
                    || interfaceOrientation != UIInterfaceOrientation.Unknown && !shouldAutorotateToInterfaceOrientation(deviceOrientation)) {
                return;
            }
        }
        else {
            return;
        }

        // A device orientation that cannot be used, such as one outside the mask on the first
        // pass, is replaced by the preferred orientation.
        UIInterfaceOrientation preferredOrientation = deviceOrientation;
        if (!shouldAutorotateToInterfaceOrientation(preferredOrientation)) {
            preferredOrientation = getPreferredInterfaceOrientation();
        }

        // The 200 ms duration given to willRotate matches the delay before didRotate, which
        // receives the orientation captured before the update below.
        willRotateToInterfaceOrientation(preferredOrientation, 200);
        final UIInterfaceOrientation fromOrientation = interfaceOrientation;
        BaseKit.performBlockAfterDelay(200, new Runnable() {
            @Override
            public void run() {
                didRotateFromInterfaceOrientation(fromOrientation);
            }
        });

        // Stored at once rather than in the delayed block, so layout passes during the 200 ms
        // return early unless the device turns again.
        mLastStatusBarOrientation = preferredOrientation;
    }

    @Override
    public void resetOrientation() {
        // Makes the next handleOrientation apply an orientation afresh and getInterfaceOrientation
        // read the status bar again.
        mLastStatusBarOrientation = UIInterfaceOrientation.Unknown;
    }

    /**
     * Landscape is preferred when any landscape bit is allowed. The current interface orientation
     * is taken before the device orientation, portrait matches are tried only if a portrait bit is
     * also allowed, and LandscapeRight is the last resort. Without landscape bits the same order
     * is used for portrait, with Portrait as the fallback. Example: landscape-only mask, interface
     * Portrait, device LandscapeLeft gives LandscapeLeft.
     */
    public UIInterfaceOrientation getPreferredInterfaceOrientation() {
        int availableInterfaceOrientations = getAvailableInterfaceOrientations();
        UIInterfaceOrientation interfaceOrientation = UIDevice.getCurrentDevice().getInterfaceOrientation();
        UIInterfaceOrientation deviceOrientation = UIDevice.getCurrentDevice().getDeviceOrientation();

        if ((availableInterfaceOrientations & BKInterfaceOrientationMaskLandscapeAll) != 0) {
            if (UIInterfaceOrientation.isLandscape(interfaceOrientation)) {
                return interfaceOrientation;
            }
            else if (UIInterfaceOrientation.isLandscape(deviceOrientation)) {
                return deviceOrientation;
            }

            if ((availableInterfaceOrientations & BKInterfaceOrientationMaskPortraitAll) != 0) {
                if (UIInterfaceOrientation.isPortrait(interfaceOrientation)) {
                    return interfaceOrientation;
                }
                else if (UIInterfaceOrientation.isPortrait(deviceOrientation)) {
                    return deviceOrientation;
                }
            }

            return UIInterfaceOrientation.LandscapeRight;
        }
        else {
            if ((availableInterfaceOrientations & BKInterfaceOrientationMaskPortraitAll) != 0) {
                if (UIInterfaceOrientation.isPortrait(interfaceOrientation)) {
                    return interfaceOrientation;
                }
                else if (UIInterfaceOrientation.isPortrait(deviceOrientation)) {
                    return deviceOrientation;
                }
            }

            return UIInterfaceOrientation.Portrait;
        }
    }

    /**
     * Reads the superclass mask directly, bypassing the override below that defers to a controller
     * being dismissed.
     */
    public int getAvailableInterfaceOrientations() {
        return super.getSupportedInterfaceOrientations();
    }

    @Override
    public UIInterfaceOrientation getPreferredInterfaceOrientationForPresentation() {
        // While a presented controller is being dismissed, its preference is returned instead of
        // this controller's own.
        UIViewController viewController = getPresentedViewController();
        if (viewController != null && viewController.isBeingDismissed()) {
            return viewController.getPreferredInterfaceOrientationForPresentation();
        }
        else {
            return getPreferredInterfaceOrientation();
        }
    }

    @Override
    public int getSupportedInterfaceOrientations() {
        // Same deferral to a controller being dismissed, applied to the supported mask.
        UIViewController viewController = getPresentedViewController();
        if (viewController != null && viewController.isBeingDismissed()) {
            return viewController.getSupportedInterfaceOrientations();
        }
        else {
            return getAvailableInterfaceOrientations();
        }
    }

    public void updateStatusBarAppearance() {
        setNeedsStatusBarAppearanceUpdate();
    }

    @Override
    public void setStatusBarHidden(boolean statusBarHidden, boolean animated) {
        // Animated changes use Slide; prefersStatusBarHidden and
        // getPreferredStatusBarUpdateAnimation report these stored values when the update is
        // processed.
        mStatusBarHidden = statusBarHidden;
        mStatusBarAnimation = (animated ? UIStatusBarAnimation.Slide : UIStatusBarAnimation.None);
        setNeedsStatusBarAppearanceUpdate();
    }

    @Override
    public boolean isStatusBarHidden() {
        return mStatusBarHidden;
    }

    @Override
    protected boolean prefersStatusBarHidden() {
        return mStatusBarHidden;
    }

    @Override
    protected UIStatusBarAnimation getPreferredStatusBarUpdateAnimation() {
        return mStatusBarAnimation;
    }

    @Override
    protected UIStatusBarStyle getPreferredStatusBarStyle() {
        return UIStatusBarStyle.LightContent;
    }

    public void updateIdleTimerStatus() {
        setNeedsIdleTimerStatusUpdate();
    }
    @Override
    protected boolean prefersIdleTimerDisabled() {
        return false;
    }

    public void updateScreenCaptureStatus() {
        setNeedsScreenCaptureStatusUpdate();
    }
    @Override
    protected boolean prefersScreenCaptureDisabled() {
        return false;
    }

    /**
     * Activates the subclass's preferred type unless it is None, passing this controller as the
     * audio control and an empty completion. The type is stored in every case, and
     * audioSessionGetCurrentSessionType and viewDidUnload read that stored type.
     */
    public void setNeedsAudioSessionTypeUpdate() {
        BKAudioSessionType audioSessionType = getPreferredAudioSessionType();

        if (audioSessionType != BKAudioSessionType.None) {
            BKAudioSession.activateWithSessionType(audioSessionType, false, this, new RunBlock() {
                @Override
                public void run(Object object) {
                }
            });
        }

        mAudioSessionType = audioSessionType;
    }

    public void updateAudioSessionType() {
        setNeedsAudioSessionTypeUpdate();
    }

    protected BKAudioSessionType getPreferredAudioSessionType() {
        return BKAudioSessionType.None;
    }

    @Override
    public void presentViewController(Intent viewController, boolean animated, final Runnable completion) {
        // If another controller is on top and is not being dismissed, the request is forwarded to
        // it so the new screen stacks above everything; otherwise this controller presents. In
        // both paths the caller's completion may be null and is then skipped.
        UIViewController topmostViewController = UIViewController.getTopmostViewController();
        if (topmostViewController != this && !topmostViewController.isBeingDismissed()) {
            topmostViewController.presentViewController(viewController, animated, new Runnable() {
                @Override
                public void run() {
                    if (completion != null) {
                        completion.run();
                    }
                }
            });
        }
        else {
            super.presentViewController(viewController, animated, new Runnable() {
                @Override
                public void run() {
                    if (completion != null) {
                        completion.run();
                    }
                }
            });
        }
    }

    /**
     * Recurses through presented BKViewControllers, so only the deepest one performs the
     * dismissal; for example, A presenting B presenting C means A.dismissViewController runs the
     * dismissal on C. Otherwise this controller calls the superclass dismissal and, unless
     * cancelled, runs didDismissViewController when it completes.
     */
    public void dismissViewController(boolean animated) {
        if (getPresentedViewController() instanceof BKViewController) {
            BKViewController presentedViewController = (BKViewController)getPresentedViewController();
            presentedViewController.dismissViewController(animated);
        }
        else {
            super.dismissViewController(animated, new Runnable() {
                @Override
                public void run() {
                    if (!mDismissCancelled) {
                        didDismissViewController();
                    }
                }
            });
            mDismissCancelled = false;
        }
    }

    /**
     * Unlike the one-argument form, this does not recurse and always runs completion, which
     * therefore must not be null.
     */
    @Override
    public void dismissViewController(boolean animated, final Runnable completion) {
        super.dismissViewController(animated, new Runnable() {
            @Override
            public void run() {
                if (!mDismissCancelled) {
                    didDismissViewController();
                }
                completion.run();
            }
        });
        mDismissCancelled = false;
    }

    public UIView getRootView() {
        return getView();
    }

    public void showMessage(String message) {
        BKToast toast = new BKToast(NSString.getStringByUnescapingNewline(message));
        toast.show();
    }

    public void alertMessage(String message) {
        // Built on the topmost controller so the dialog appears above any presented screen; OK
        // only closes it, and since it is cancelable the back key also closes it.
        AlertDialog.Builder builder = new AlertDialog.Builder(getTopmostViewController());
        builder.setTitle(R.string.alert_notify);
        builder.setMessage(NSString.getStringByUnescapingNewline(message));
        builder.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.setCancelable(true);
        alertDialog.show();
    }

    public void alertMessageWithError(String message, int error) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getTopmostViewController());
        // For example, message "Save failed" with error 5 becomes "Save failed (ERROR=5)" before
        // newline unescaping.
        String alertMessage = String.format("%s (ERROR=%d)", message, error);
        builder.setTitle(R.string.alert_notify);
        builder.setMessage(NSString.getStringByUnescapingNewline(alertMessage));
        builder.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.setCancelable(true);
        alertDialog.show();
    }

    public void alertMessageWithHandler(String message, final RunBlock handler) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getTopmostViewController());
        builder.setTitle(R.string.alert_notify);
        builder.setMessage(NSString.getStringByUnescapingNewline(message));
        builder.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The handler runs with null only after OK, and not when the dialog is cancelled;
                // it must not be null.
                handler.run(null);
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.setCancelable(true);
        alertDialog.show();
    }

    /**
     * Shows a non-cancelable dialog and reports the tapped button to didClickButtonAtIndex
     * together with number. Indices give 0 to the cancel button when there is one, then follow
     * buttonTitles in order. Example: cancel plus {A, B, C} gives cancel 0, A 1, B 2, C 3; without
     * cancel, A 0, B 1, C 2.
     */
    public void promptMessageWithNumber(final int number, String title, String message, final String cancelButtonTitle, final String ... buttonTitles) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getTopmostViewController());
        builder.setTitle(title);
        builder.setMessage(NSString.getStringByUnescapingNewline(message));
        if (buttonTitles != null && buttonTitles.length > 0) {
            builder.setPositiveButton(buttonTitles[0], new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                    int buttonIndex = 0;
                    if (cancelButtonTitle != null) {
                        buttonIndex++;
                    }
                    didClickButtonAtIndex(buttonIndex, number);
                }
            });
        }

        if (cancelButtonTitle != null) {
            builder.setNegativeButton(cancelButtonTitle, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                    int buttonIndex = 0;
                    didClickButtonAtIndex(buttonIndex, number);
                }
            });
        }

        if (buttonTitles != null) {
            // The i < 2 bound means only buttonTitles[1] reaches the neutral slot.
            for (int i = 1; i < buttonTitles.length && i < 2; i++) {
                int buttonIndex = i;
                if (cancelButtonTitle != null) {
                    buttonIndex++;
                }

                final int finalButtonIndex = buttonIndex;
                // AlertDialog has one neutral slot; further titles get buttons in the dialog's view.
                builder.setNeutralButton(buttonTitles[i], new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        didClickButtonAtIndex(finalButtonIndex, number);
                    }
                });
            }
        }
        AlertDialog alertDialog = builder.create();
        // Titles from index 2 become plain buttons stacked vertically in the dialog's content; the
        // loop stops at the first null title, and no later titles are added.
        if (buttonTitles != null && buttonTitles.length > 2 && buttonTitles[2] != null) {
            final AlertDialog promptDialog = alertDialog;
            LinearLayout layout = new LinearLayout(getTopmostViewController());
            layout.setOrientation(LinearLayout.VERTICAL);
            for (int i = 2; i < buttonTitles.length && buttonTitles[i] != null; i++) {
                final int buttonIndex = (cancelButtonTitle != null) ? i + 1 : i;
                Button button = new Button(getTopmostViewController());
                button.setText(buttonTitles[i]);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // These are not dialog buttons, so each one has to dismiss the dialog
                        // itself.
                        promptDialog.dismiss();
                        didClickButtonAtIndex(buttonIndex, number);
                    }
                });
                layout.addView(button);
            }
            alertDialog.setView(layout);
        }
        // Not cancelable, so the back key does not close the prompt.
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    @Override
    public void willDismissViewControllerAnimated(boolean animated) {
        UIViewController parentViewController = getPresentingViewController();
    }

    /**
     * Makes the presenting controller appear again and re-applies its orientation, then runs this
     * controller's background hook and viewDidUnload, which releases the audio session and window
     * notifications.
     */
    @Override
    public void didDismissViewController() {
        UIViewController prevViewController = getPresentingViewController();
        if (prevViewController != null) {
            prevViewController.viewWillAppear(true);
            prevViewController.configureOrientation();
        }

        didEnterBackground();
        viewDidUnload();
    }

    /**
     * Screens whose getScreenName returns null are not reported.
     */
    protected void trackScreenView() {
        BKAppDelegate appDelegate = BKAppDelegate.getSharedDelegate();
        String screenName = getScreenName();
        if (screenName != null) {
            appDelegate.trackScreenForName(screenName);
        }
    }

    protected String getScreenName() {
        return null;
    }

    @Override
    public boolean handleJob(BKJob job) {
        return false;
    }

    /**
     * Re-requests an orientation this controller allows once a window hides.
     */
    protected void windowDidBecomeHidden() {
        configureOrientation();
    }

    @Override
    public void audioSessionDidActivateWithSessionType(BKAudioSessionType sessionType, boolean forcePlaybackIfRequired) {
    }

    @Override
    public void audioSessionDidDeactivateWithSessionType(BKAudioSessionType sessionType) {
    }

    @Override
    public BKAudioSessionType audioSessionGetCurrentSessionType() {
        // None until setNeedsAudioSessionTypeUpdate stores a type.
        return mAudioSessionType;
    }

    public void initAttributes() {

    }

    protected void initTransition() {

    }

    protected void addWindowNotifications() {

    }

    /**
     * Deactivates using the same type that was stored when the session was activated.
     */
    public void viewDidUnload() {
        if (mAudioSessionType != BKAudioSessionType.None) {
            BKAudioSession.deactivateWithSessionType(mAudioSessionType, this);
        }
        removeWindowNotifications();
    }

    protected void removeWindowNotifications() {

    }

    @Override
    public void release() {
        super.release();
    }

    /**
     * Receives indices numbered as described in promptMessageWithNumber.
     */
    protected void didClickButtonAtIndex(int buttonIndex, int number) {

    }

    public void didEnterBackground() {

    }

    public void didEnterForeground() {

    }

}
