/*
 * Main controller for a running app that takes its identifier, storage path and package through a
 * static handoff: setInitialParams must be called before the constructor, which consumes and
 * clears them. While shown it can be frozen under an owner that gets first say on back presses;
 * when it disappears it saves a full screenshot and a thumbnail, and on dismissal it tells the
 * shared main controller that the app closed.
 */
package net.jalsavo.storebase;

import net.jalsavo.papyrus.PapyrusPackage;
import net.jalsavo.papyrus.app.PackageStorage;
import net.jalsavo.papyrus.basekit.BKAppDelegate;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.UIImage;
import net.jalsavo.papyrus.sbml.Size;

public class AppViewBaseController extends MainViewBaseController
{
    protected MainViewBaseController mFreezeOwner;

    private static class InitialParams
    {
        public String identifier;
        public String storagePath;
        public PapyrusPackage appPackage;
    }

    private static InitialParams sInitialParams;

    public static void setInitialParams(String identifier, String storagePath, PapyrusPackage appPackage)
    {
        InitialParams initialParams = new InitialParams();
        initialParams.identifier = identifier;
        initialParams.storagePath = storagePath;
        initialParams.appPackage = appPackage;
        sInitialParams = initialParams;
    }

    public AppViewBaseController()
    {
        if (sInitialParams != null)
        {
            setIdentifier(sInitialParams.identifier, sInitialParams.storagePath, sInitialParams.appPackage);
        }
        // Cleared even when it was null, so a later instance never picks up stale parameters.
        sInitialParams = null;
    }

    public void freezeForOwner(MainViewBaseController owner) {
        mFreezeOwner = owner;
    }

    public void unfreezeForOwner(MainViewBaseController owner) {
        mFreezeOwner = null;
    }

    @Override
    protected void viewDidDisappear(boolean animated)
    {
        super.viewDidDisappear(animated);
        // Captured on every disappearance, keyed by the identifier current at that moment.
        saveScreenshotForIdentifier(mIdentifier);
    }

    @Override
    public void didDismissViewController()
    {
        BookAppBaseDelegate delegate = (BookAppBaseDelegate) BKAppDelegate.getSharedDelegate();
        MainViewBaseController mainController = (delegate != null ? delegate.getMainController() : null);
        if (mainController != null)
        {
            // Notifies the delegate's main controller, if there is one, before the base dismissal
            // runs.
            mainController.didCloseAppForIdentifier(mIdentifier);
        }
        super.didDismissViewController();
    }

    protected void saveScreenshotForIdentifier(final String identifier)
    {
        captureScreenshotWithHandler(new RunBlock() {
            @Override
            public void run(Object object)
            {
                UIImage image = (UIImage) object;
                if (image != null)
                {
                    PackageStorage packageStorage = PackageStorage.getMainStorage();
                    packageStorage.saveScreenshotForIdentifier(identifier, false, image);
                    // The full image (flag false) and its thumbnail (flag true) are stored under
                    // the same identifier, and the storage handle is released afterwards.
                    packageStorage.saveScreenshotForIdentifier(identifier, true, getThumbnailForScreenshot(image));
                    PackageStorage.releaseMainStorage(packageStorage);
                }
            }
        });
    }

    protected UIImage getThumbnailForScreenshot(UIImage screenshot)
    {
        // The shorter side is scaled to 320 with the aspect ratio kept: 640x960 becomes 320x480,
        // 1024x768 becomes about 426.7x320, and a square goes to the else branch as 320x320.
        final float kThumbnailSize = 320;

        Size orgSize = screenshot.getSize();
        Size size;

        if (orgSize.width < orgSize.height)
        {
            size = new Size(kThumbnailSize,
                            kThumbnailSize * orgSize.height / orgSize.width);
        }
        else
        {
            size = new Size(kThumbnailSize * orgSize.width / orgSize.height,
                            kThumbnailSize);
        }

        return screenshot.getResizedImageWithSize(size, true);
    }

    @Override
    protected boolean handleBackPressed(boolean animated)
    {
        // A frozen owner handles the back press first; only if it returns false does this
        // controller's own handling run.
        if (mFreezeOwner != null && mFreezeOwner.handleBackPressed(animated)) {
            return true;
        }
        return super.handleBackPressed(animated);
    }

    @Override
    public void release()
    {
        super.release();
    }
}
