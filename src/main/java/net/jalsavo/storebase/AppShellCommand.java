/*
 * Console command "app" that works on the root main controller: it reports or switches the current
 * app identifier and installs or uninstalls packages in that controller's package storage.
 * Argument 1 chooses the action and argument 2 carries its operand; an unknown or missing action
 * returns the usage text.
 */
package net.jalsavo.storebase;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusAppInfo;
import net.jalsavo.papyrus.PapyrusPackage;
import net.jalsavo.papyrus.app.PackageStorage;
import net.jalsavo.papyrus.basekit.BKAppDelegate;
import net.jalsavo.papyrus.basekit.BKJsonParser;
import net.jalsavo.papyrus.basekit.NSArray;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.console.ShellCommand;

public class AppShellCommand extends ShellCommand
{
    /**
     * Taken from the app delegate's root controller when the command object is created, so that
     * root must be a MainViewBaseController or null, or the cast throws ClassCastException.
     */
    protected MainViewBaseController mMainController = (MainViewBaseController) BKAppDelegate.getRootController();
    
    @Override
    public String getCommand()
    {
        return "app";
    }
    
    @Override
    public String getHelp()
    {
        String help = "Usage: app id [APP_ID]\n"
                    + "       app install {DATA_URL}\n"
                    + "       app uninstall {APP_ID}\n";
        return help;
    }

    @Override
    public String executeWithArgs(ArrayList<String> argsList)
    {
        if (argsList.size() > 1)
        {
            String type = NSArray.getStringAtIndex(argsList, 1);
            if (type.equals("id"))
            {
                if (argsList.size() == 2)
                {
                    // With no operand, the controller's own identifier is preferred and the shared
                    // app info's ID is only a fallback when it is null.
                    if (mMainController.getIdentifier() != null)
                    {
                        return mMainController.getIdentifier();
                    }
                    else
                    {
                        return PapyrusAppInfo.getSharedInfo().getAppID();
                    }
                }
                else
                {
                    String identifier = NSArray.getStringAtIndex(argsList, 2);
                    PackageStorage packageStorage = mMainController.getPackageStorage();
                    PapyrusPackage pkg = packageStorage.getPackageForIdentifier(identifier);
                    // Switches the controller to the given identifier with no storage path and
                    // whatever package storage returns for it.
                    mMainController.setIdentifier(identifier, null, pkg);
                    return null;
                }
            }
            else if (type.equals("install"))
            {
                if (argsList.size() > 2)
                {
                    String dataURL = NSArray.getStringAtIndex(argsList, 2);
                    // The data URL decodes to a JSON object whose "id" key names the package; a
                    // null parse result skips the install.
                    HashMap meta = (HashMap) BKJsonParser.parseDataURL(dataURL);
                    if (meta != null) {
                        String identifier = NSDictionary.getStringForKey(meta, "id");
                        PapyrusPackage pkg = new PapyrusPackage(identifier, meta);
                        PackageStorage packageStorage = mMainController.getPackageStorage();
                        packageStorage.installPackage(pkg, false);
                    }
                }
                // Install and uninstall both return the usage text whether or not they did
                // anything.
                return getHelp();
            }
            else if (type.equals("uninstall"))
            {
                if (argsList.size() > 2)
                {
                    String identifier = NSArray.getStringAtIndex(argsList, 2);
                    // Uninstall needs only the identifier, so the package is built with null
                    // metadata.
                    PapyrusPackage pkg = new PapyrusPackage(identifier, null);
                    PackageStorage packageStorage = mMainController.getPackageStorage();
                    packageStorage.uninstallPackage(pkg);
                }
                return getHelp();
            }
        }
        
        return getHelp();
    }
}
