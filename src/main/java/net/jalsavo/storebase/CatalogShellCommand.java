/*
 * Implements a "catalog" console command that drives the root main-view controller from a list of
 * arguments, where index 0 is the command word, index 1 the action and index 2 an optional APP_ID.
 * The reset, reload and update actions act on the root controller when no APP_ID is given. With an
 * APP_ID they act on the currently presented controller, and only when its identifier matches. The
 * path action builds a directory string from the main catalog's resource, asset or data path.
 * Actions that act return null. An unknown action or path option, or no action at all, returns the
 * help text.
 */
package net.jalsavo.storebase;

import java.util.ArrayList;

import net.jalsavo.papyrus.PapyrusCatalog;
import net.jalsavo.papyrus.PapyrusPackage;
import net.jalsavo.papyrus.basekit.BKAppDelegate;
import net.jalsavo.papyrus.basekit.NSArray;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.console.ShellCommand;
import net.jalsavo.papyrus.store.StoreCatalog;

public class CatalogShellCommand extends ShellCommand {
    protected MainViewBaseController mMainController;

    public CatalogShellCommand() {
        // The root controller is captured once, when the command is constructed. The cast requires
        // the root controller to be a MainViewBaseController, otherwise a ClassCastException is
        // thrown here.
        mMainController = (MainViewBaseController) BKAppDelegate.getRootController();
    }

    @Override
    public String getCommand() {
        return "catalog";
    }

    @Override
    public String getHelp() {
        return "Usage: catalog reset [APP_ID]\n" + "       catalog reload [APP_ID]\n" + "       catalog update [APP_ID]\n"
                + "       catalog path resource [APP_ID]\n" + "       catalog path bundle [APP_ID]\n"
                + "       catalog path data [APP_ID]\n";
    }

    @Override
    public String executeWithArgs(ArrayList<String> args) {
        if (args.size() > 1) {
            // Index 0 holds the command word itself, so the action is read from index 1.
            String action = NSArray.getStringAtIndex(args, 1);
            if (action.equals("reset")) {
                if (args.size() > 2) {
                    MainViewBaseController targetController = (MainViewBaseController) mMainController.getPresentedViewController();
                    String packageIdentifier = NSArray.getStringAtIndex(args, 2);
                    // The app ID combines the given package identifier with "MainApp". The catalog
                    // and package looked up from it are only used when a new controller has to be
                    // presented.
                    String appID = PapyrusCatalog.getIdentifierForAppID(packageIdentifier, "MainApp");
                    StoreCatalog storeCatalog = mMainController.getMainStore().getCatalogForIdentifier(appID);
                    PapyrusPackage appPackage = mMainController.getPackageStorage().getPackageForIdentifier(packageIdentifier);
                    // If the presented controller already shows this package, it is reset in
                    // place. Otherwise a new app controller is presented for the package, which
                    // also covers the case where nothing is presented.
                    if (targetController != null && targetController.getIdentifier().equals(packageIdentifier)) {
                        targetController.resetMainApp();
                    } else {
                        mMainController.presentAppViewController(packageIdentifier, storeCatalog.getStoragePath(), appPackage);
                    }
                } else {
                    mMainController.resetMainApp();
                }
                return null;
            } else if (action.equals("reload")) {
                if (args.size() > 2) {
                    MainViewBaseController targetController = (MainViewBaseController) mMainController.getPresentedViewController();
                    if (targetController != null) {
                        String packageIdentifier = NSArray.getStringAtIndex(args, 2);
                        // A non-matching or absent presented controller makes reload do nothing,
                        // and it still returns null rather than the help text.
                        if (targetController.getIdentifier().equals(packageIdentifier)) {
                            targetController.reloadCatalogResources();
                            targetController.reloadCatalogView();
                        }
                    }
                } else {
                    mMainController.reloadCatalogResources();
                    mMainController.reloadCatalogView();
                }
                return null;
            } else if (action.equals("update")) {
                if (args.size() > 2) {
                    MainViewBaseController targetController = (MainViewBaseController) mMainController.getPresentedViewController();
                    if (targetController != null) {
                        String packageIdentifier = NSArray.getStringAtIndex(args, 2);
                        if (targetController.getIdentifier().equals(packageIdentifier)) {
                            targetController.updateCatalogView();
                        }
                    }
                } else {
                    mMainController.updateCatalogView();
                }
                return null;
            } else if (action.equals("path")) {
                // The path action always reads the "MainApp" catalog; an APP_ID in args only
                // changes the final path component.
                StoreCatalog storeCatalog = mMainController.getMainStore().getCatalogForIdentifier("MainApp");
                // A missing option becomes an empty string, which matches no branch below and so
                // returns the help text.
                String option = (args.size() > 2) ? NSArray.getStringAtIndex(args, 2) : "";
                String path;
                if (option.equals("resource")) {
                    path = NSString.getStringByDeletingLastPathComponent(storeCatalog.getCatalog().getResourcePath());
                } else if (option.equals("bundle")) {
                    path = NSString.getStringByDeletingLastPathComponent(storeCatalog.getCatalog().getAssetPath());
                } else if (option.equals("data")) {
                    path = NSString.getStringByDeletingLastPathComponent(storeCatalog.getCatalog().getDataPath());
                } else {
                    return getHelp();
                }

                // With an APP_ID, one more component is dropped when the main controller has an
                // identifier, then APP_ID is appended. For example, "/x/res/main" with APP_ID
                // "shop" becomes "/x/res/shop"; without an identifier it becomes
                // "/x/res/main/shop".
                if (args.size() > 3) {
                    if (mMainController.getIdentifier() != null) {
                        path = NSString.getStringByDeletingLastPathComponent(path);
                    }
                    path = NSString.getStringByAppendingPathComponent(path, NSArray.getStringAtIndex(args, 3));
                }
                // Only the bundle path is passed once more through the append helper, with an
                // empty base; resource and data paths are returned as built.
                if (option.equals("bundle")) {
                    return NSString.getStringByAppendingPathComponent("", path);
                }
                return path;
            }
        }
        return getHelp();
    }
}
