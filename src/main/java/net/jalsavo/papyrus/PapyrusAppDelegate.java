/*
 * Application delegate that plugs the Papyrus reader into the BaseKit application lifecycle. At
 * launch it compares the stored system and bundle versions with the current ones, records any
 * change in the default preferences and wipes in-memory and on-disk caches when either changed.
 * configureApplication registers a view class for each object type name. It holds at most one
 * pending auth request and one pending payment request, which applicationOpenURL consults in that
 * order and which clear themselves after their handler runs, plus one object view whose play
 * method is invoked on lifecycle transitions. openURL routes links by scheme.
 */
package net.jalsavo.papyrus;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.lang.reflect.Method;

import net.jalsavo.papyrus.basekit.BKAppDelegate;
import net.jalsavo.papyrus.basekit.BKJukebox;
import net.jalsavo.papyrus.basekit.BKNetwork;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.NSArray;
import net.jalsavo.papyrus.basekit.NSBundle;
import net.jalsavo.papyrus.basekit.NSURL;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.UIApplication;
import net.jalsavo.papyrus.basekit.UIDevice;
import net.jalsavo.papyrus.basekit.UIViewController;
import net.jalsavo.papyrus.basekit.UIWebViewController;
import net.jalsavo.papyrus.cloud.AuthRequest;
import net.jalsavo.papyrus.payment.PaymentRequest;

public class PapyrusAppDelegate extends BKAppDelegate {

    /**
     * Object view whose public no-argument play method is called reflectively on background and
     * foreground transitions; null means nothing is scheduled.
     */
    private PapyrusObjectView mPlayerForBackground;
    /**
     * Pending sign-in handler; non-null only between registerAuthRequest and the run of its
     * completion.
     */
    private PapyrusAuthRequest mAuthRequest;
    /**
     * Pending payment handler, set by registerPaymentRequest and cleared by its own completion
     * after the caller's handler returns.
     */
    private PapyrusPaymentRequest mPaymentRequest;

    static {
        // Both native libraries are loaded once, when the class is first initialized; if either
        // cannot be found, class initialization fails with UnsatisfiedLinkError.
        System.loadLibrary("sbml");
        System.loadLibrary("errs");
    }

    @Override
    public boolean applicationWillFinishLaunching(UIApplication application, Intent launchIntent) {
        // Version tracking runs only if the base class resolved the launch; otherwise false is
        // returned and no preference is touched.
        boolean resolved = super.applicationWillFinishLaunching(application, launchIntent);

        if (resolved) {
            final SharedPreferences preferences = BaseKit.getDefaultPreferences();
            SharedPreferences.Editor editor = preferences.edit();

            boolean dataChanged = false;

            String systemVersion = UIDevice.getCurrentDevice().getSystemVersion();
            String lastSystemVersion = preferences.getString("SystemVersion", null);
            // On the first launch the stored value is null, so the current version is saved and
            // caches are discarded but the change hook is skipped; going from a stored "1.0" to
            // "1.1" also calls the hook with "1.0".
            if (!systemVersion.equals(lastSystemVersion)) {
                editor.putString("SystemVersion", systemVersion);
                dataChanged = true;
                if (lastSystemVersion != null) {
                    this.applicationDidChangeFromSystemVersion(application, lastSystemVersion);
                }
            }

            // Same rule as for the system version, keyed on the main bundle's version string.
            String bundleVersion = NSBundle.getMainBundle().getBundleVersion();
            String lastBundleVersion = preferences.getString("BundleVersion", null);
            if (!bundleVersion.equals(lastBundleVersion)) {
                editor.putString("BundleVersion", bundleVersion);
                dataChanged = true;
                if (lastBundleVersion != null) {
                    this.applicationDidChangeFromBundleVersion(application, lastBundleVersion);
                }
            }

            // Runs even when nothing was staged; any change hooks above have already run by this
            // point, before the new versions are committed.
            editor.apply();

            // Any version change, including the very first launch, throws away every cache so
            // content written under an earlier version is not reused.
            if (dataChanged) {
                this.discardAllCache();
            }

            return true;
        }

        return false;
    }

    /**
     * Called with the previously stored system version when it differs from the current one; does
     * nothing in this class.
     */
    public void applicationDidChangeFromSystemVersion(UIApplication application, String lastSystemVersion) {
    }

    /**
     * Called with the previously stored bundle version when it differs from the current one; does
     * nothing in this class.
     */
    public void applicationDidChangeFromBundleVersion(UIApplication application, String lastBundleVersion) {
    }

    /**
     * Looks up play() by reflection, so any object view class declaring a public play() works
     * without a shared interface; a missing method or an error inside play is caught and only
     * printed.
     */
    public void applicationDidEnterBackground(UIApplication application) {
        if (mPlayerForBackground != null) {
            try {
                Class<?> requiredClass = mPlayerForBackground.getClass();
                Method playMethod = requiredClass.getMethod("play");
                playMethod.invoke(mPlayerForBackground);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same reflective play call as on entering the background, so the scheduled view is also told
     * to play on return to the foreground.
     */
    public void applicationWillEnterForeground(UIApplication application) {
        if (mPlayerForBackground != null) {
            try {
                Class<?> requiredClass = mPlayerForBackground.getClass();
                Method playMethod = requiredClass.getMethod("play");
                playMethod.invoke(mPlayerForBackground);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void applicationDidBecomeActive(UIApplication application) {
        // Every activation turns cellular networking off in BKNetwork, whatever it was set to
        // before.
        BKNetwork.setAllowCellularNetwork(false);
    }

    /**
     * Drops the in-memory image and text caches and the URL cache, but unlike discardAllCache
     * leaves book and article files on disk.
     */
    public void applicationDidReceiveMemoryWarning(UIApplication application) {
        super.applicationDidReceiveMemoryWarning(application);

        PapyrusImageCache.getSharedCache().clear();
        PapyrusTextCache.getSharedCache().clear();

        this.clearURLCache();
    }

    public void applicationWillTerminate(UIApplication application) {
        super.applicationWillTerminate(application);

        // Stops the shared jukebox after the base class has handled termination.
        BKJukebox.getSharedInstance().stop();
    }

    public boolean applicationOpenURL(UIApplication application, Uri url, Intent data) {
        // The auth request gets the first chance at the URL; the payment request sees it only if
        // auth is absent or declines it, and false means neither claimed it.
        if (mAuthRequest != null) {
            boolean handled = mAuthRequest.handleOpenURL(url);
            if (handled) {
                return true;
            }
        }
        if (mPaymentRequest != null) {
            boolean handled = mPaymentRequest.handleOpenURL(url);
            if (handled) {
                return true;
            }
        }
        return false;
    }

    /**
     * PapyrusBook is the book type this delegate reports; PapyrusArticle extends it.
     */
    public Class getClassForBook() {
        return PapyrusBook.class;
    }

    /**
     * Replaces any previously scheduled view, so the earlier one is no longer played on lifecycle
     * changes.
     */
    public void schedulePlayingForBackground(PapyrusObjectView object) {
        /* Only one item can be played in the background at a time. */
        if (mPlayerForBackground != object) {
            mPlayerForBackground = object;
        }
    }

    public void cancelPlayingForBackground(PapyrusObjectView object) {
        // Clears only if the caller is the view currently scheduled, so a late cancel from a
        // replaced view does not drop a newer one.
        if (mPlayerForBackground == object) {
            mPlayerForBackground = null;
        }
    }

    public void registerAuthRequest(AuthRequest request, final RunBlock handler) {
        // Wraps the caller's handler so the pending request is cleared after the handler returns;
        // until then applicationOpenURL keeps offering URLs to it.
        RunBlock completion = new RunBlock() {
            @Override
            public void run(Object param) {
                // The completion's parameter must be a Uri, or the cast throws before the handler
                // runs.
                Uri url = (Uri)param;
                handler.run(url);
                mAuthRequest = null;
            }
        };

        // Registering again replaces any auth request still pending.
        mAuthRequest = new PapyrusAuthRequest(request, completion);
    }

    public void registerPaymentRequest(PaymentRequest request, final RunBlock handler) {
        RunBlock completion = new RunBlock() {
            @Override
            public void run(Object param) {
                // The parameter is unboxed as an Integer status; a null or non-Integer value
                // throws before the handler runs and the request stays pending.
                int paymentStatus = (Integer)param;
                handler.run(paymentStatus);
                mPaymentRequest = null;
            }
        };

        mPaymentRequest = new PapyrusPaymentRequest(request, completion);
    }

    public void openURL(Uri url) {
        // http and https links open in an in-app web view presented, animated, over the topmost
        // view controller.
        if (NSURL.isEqualToScheme(url, "http") || NSURL.isEqualToScheme(url, "https")) {
            UIViewController popupController = new UIWebViewController(url);
            UIViewController parentController = UIViewController.getTopmostViewController();
            parentController.presentViewController(popupController, true, null);
        }
        else if (NSURL.isEqualToScheme(url, "tel")) {
            PapyrusPhoneAgent phoneAgent = new PapyrusPhoneAgent();
            String phoneNumber = NSURL.getAbsoluteString(url);
            // Drops the four-character "tel:" prefix, so "tel:0123" dials "0123".
            phoneNumber = phoneNumber.substring(4);
            phoneAgent.callTo(phoneNumber);
        }
        else if (NSURL.isEqualToScheme(url, "mailto")) {
            PapyrusMailAgent mailAgent = new PapyrusMailAgent();
            String mailAddress = NSURL.getAbsoluteString(url);
            // Drops the seven-character "mailto:" prefix; everything after it, query included,
            // becomes the single recipient, so "mailto:x?subject=y" yields "x?subject=y".
            mailAddress = mailAddress.substring(7);
            mailAgent.sendTo(NSArray.getArrayWithObjects(new String[]{mailAddress}));
        }
        else {
            // Any other scheme is handed to the shared application.
            UIApplication sharedApplication = UIApplication.getSharedApplication();
            sharedApplication.openURL(url);
        }
    }

    /**
     * Answers from the shared application alone; the scheme routing in openURL is not consulted.
     */
    public boolean canOpenURL(Uri url) {
        UIApplication sharedApplication = UIApplication.getSharedApplication();
        return sharedApplication.canOpenURL(url);
    }

    /**
     * Clears the in-memory image and text caches and the on-disk caches of books and articles;
     * called at launch when the system or bundle version changed.
     */
    protected void discardAllCache() {
        PapyrusImageCache.getSharedCache().clear();
        PapyrusTextCache.getSharedCache().clear();

        PapyrusBook.discardAllCache();
        PapyrusArticle.discardAllCache();
    }

    protected void configureApplication() {
        // Base configuration runs first, then object view registration, then URL cache setup.
        super.configureApplication();

        this.registerObjectClasses();
        this.configureURLCache();
    }

    protected void registerObjectClasses() {
        // Maps each object type name to the view class that renders it; "image.qrcode" is a
        // separate dotted name, distinct from "image".
        PapyrusObjectView.registerObjectClassForType(PapyrusTabBarView.class, "tabbar");
        PapyrusObjectView.registerObjectClassForType(PapyrusSectionView.class, "section");
        PapyrusObjectView.registerObjectClassForType(PapyrusSbmlFileView.class, "sbml");
        PapyrusObjectView.registerObjectClassForType(PapyrusSbmlListView.class, "sbmls");
        PapyrusObjectView.registerObjectClassForType(PapyrusImageView.class, "image");
        PapyrusObjectView.registerObjectClassForType(PapyrusLabel.class, "label");
        PapyrusObjectView.registerObjectClassForType(PapyrusButton.class, "button");
        PapyrusObjectView.registerObjectClassForType(PapyrusTextField.class, "textfield");
        PapyrusObjectView.registerObjectClassForType(PapyrusTextView.class, "text");
        PapyrusObjectView.registerObjectClassForType(PapyrusCheckBox.class, "checkbox");
        PapyrusObjectView.registerObjectClassForType(PapyrusChoicesView.class, "choices");
        PapyrusObjectView.registerObjectClassForType(PapyrusProgressView.class, "progress");
        PapyrusObjectView.registerObjectClassForType(PapyrusSlider.class, "slider");
        PapyrusObjectView.registerObjectClassForType(PapyrusTimer.class, "timer");
        PapyrusObjectView.registerObjectClassForType(PapyrusInputControl.class, "input");
        PapyrusObjectView.registerObjectClassForType(PapyrusNodeView.class, "node");
        PapyrusObjectView.registerObjectClassForType(PapyrusPhotoView.class, "photo");
        PapyrusObjectView.registerObjectClassForType(PapyrusPhotoZoomView.class, "photozoom");
        PapyrusObjectView.registerObjectClassForType(PapyrusPhotoPlusView.class, "photoplus");
        PapyrusObjectView.registerObjectClassForType(PapyrusPhotoRollView.class, "photoroll");
        PapyrusObjectView.registerObjectClassForType(PapyrusPhotoScrollView.class, "photoscroll");
        PapyrusObjectView.registerObjectClassForType(PapyrusMultiPhotoView.class, "multiphoto");
        PapyrusObjectView.registerObjectClassForType(PapyrusMapView.class, "map");
        PapyrusObjectView.registerObjectClassForType(PapyrusMiniMapView.class, "minimap");
        PapyrusObjectView.registerObjectClassForType(PapyrusAudioView.class, "audio");
        PapyrusObjectView.registerObjectClassForType(PapyrusVideoView.class, "video");
        PapyrusObjectView.registerObjectClassForType(PapyrusWebVideoView.class, "webvideo");
        PapyrusObjectView.registerObjectClassForType(PapyrusYouTubeView.class, "youtube");
        PapyrusObjectView.registerObjectClassForType(PapyrusVimeoView.class, "vimeo");
        PapyrusObjectView.registerObjectClassForType(PapyrusWebtoonView.class, "webtoon");
        PapyrusObjectView.registerObjectClassForType(PapyrusWebView.class, "web");
        PapyrusObjectView.registerObjectClassForType(PapyrusAdView.class, "ad");
        PapyrusObjectView.registerObjectClassForType(PapyrusComicView.class, "comic");
        PapyrusObjectView.registerObjectClassForType(PapyrusPdfPageView.class, "pdf");
        PapyrusObjectView.registerObjectClassForType(PapyrusSpriteView.class, "sprite");
        PapyrusObjectView.registerObjectClassForType(PapyrusEffectView.class, "effect");
        PapyrusObjectView.registerObjectClassForType(PapyrusAnimationView.class, "animation");
        PapyrusObjectView.registerObjectClassForType(PapyrusChartView.class, "chart");
        PapyrusObjectView.registerObjectClassForType(PapyrusCameraView.class, "camera");
        PapyrusObjectView.registerObjectClassForType(PapyrusBlankView.class, "blank");
        PapyrusObjectView.registerObjectClassForType(PapyrusEditorView.class, "editor");
        PapyrusObjectView.registerObjectClassForType(PapyrusQrCodeView.class, "image.qrcode");
    }

    /**
     * Does nothing in this class; configureApplication calls it once, after view registration.
     */
    protected void configureURLCache() {
    }

    /**
     * Does nothing in this class; called on memory warnings after the image and text caches are
     * cleared.
     */
    protected void clearURLCache() {
    }

}
