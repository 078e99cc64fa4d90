/*
 * Shows a settings form from the settings subcatalog of the MainApp catalog and writes the chosen
 * values back when the view disappears. Only checkbox objects are built here, and each is
 * preselected when isSelectedObject finds that it matches the current user settings for its group.
 * On disappearing, saveUserSettings reads the form data for settings. For each of
 * RemoteNotificationEnabled, MaximumStorageSize and ScreenLockerEnabled that is present, it stores
 * the value in the user settings and passes it to the main view controller.
 */
package net.jalsavo.storebase;

import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusCheckBox;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.store.StoreCatalog;

public class SettingsViewBaseController extends StoreViewBaseController
{
    public SettingsViewBaseController(MainViewBaseController mainViewController)
    {
        super(mainViewController);
    }

    protected String getXmlName()
    {
        return BaseKit.isTablet() ? "settingsview_controller_tablet" : "settingsview_controller_phone";
    }

    public void viewDidDisappear()
    {
        super.viewDidDisappear();

        // Saving runs after the superclass handling, each time the view disappears; no separate
        // save action exists here.
        this.saveUserSettings();
    }

    protected StoreCatalog getDefaultCatalog()
    {
        return getMainStore().getCatalogForIdentifier("MainApp");
    }

    protected String getDefaultSubcatalog()
    {
        return "settings";
    }

    protected void saveUserSettings()
    {
        // Null form data saves nothing, and a key missing from the form leaves its setting
        // unchanged.
        HashMap<String, Object> formData = getCatalogView().getFormDataForIdentifier("settings");

        if (formData != null) {
            if (formData.get("RemoteNotificationEnabled") != null) {
                // Each value goes both to the stored user settings and to the main view
                // controller.
                boolean enabled = NSDictionary.getBoolForKey(formData, "RemoteNotificationEnabled");
                this.getUserSettings().setRemoteNotificationEnabled(enabled);
                this.getMainViewController().setRemoteNotificationEnabled(enabled);
            }

            if (formData.get("MaximumStorageSize") != null) {
                // Read as a number and truncated to int.
                int size = NSDictionary.getNumberForKey(formData, "MaximumStorageSize").intValue();
                this.getUserSettings().setMaximumStorageSize(size);
                this.getMainViewController().setMaximumStorageSize(size);
            }

            if (formData.get("ScreenLockerEnabled") != null) {
                boolean enabled = NSDictionary.getBoolForKey(formData, "ScreenLockerEnabled");
                this.getUserSettings().setScreenLockerEnabled(enabled);
                this.getMainViewController().setScreenLockerEnabled(enabled);
            }
        }
    }

    //========================================================================================
    // Form Object
    //========================================================================================

    protected boolean isSelectedObject(PapyrusObject object)
    {
        // In yes/no groups an object is selected when its value matches the stored flag, e.g. with
        // notifications enabled the "yes" box is selected and the "no" box is not.
        if (object.getGroup().equals("RemoteNotificationEnabled")) {
            boolean enabled = this.getUserSettings().isRemoteNotificationEnabled();
            if (enabled && object.getValue().equals("yes")) {
                return true;
            } else if (!enabled && object.getValue().equals("no")) {
                return true;
            } else {
                return false;
            }

        } else if (object.getGroup().equals("MaximumStorageSize")) {
            int size = this.getUserSettings().getMaximumStorageSize();
            // Storage size boxes compare their value as an integer, e.g. value "500" is selected
            // when the stored size is 500.
            return (NSString.integerValue(object.getValue()) == size) ? true : false;

        } else if (object.getGroup().equals("ScreenLockerEnabled")) {
            boolean enabled = this.getUserSettings().isScreenLockerEnabled();
            if (enabled && object.getValue().equals("yes")) {
                return true;
            } else if (!enabled && object.getValue().equals("no")) {
                return true;
            } else {
                return false;
            }
        }

        // Objects of any other group are never preselected.
        return false;
    }

    //========================================================================================
    // StoreViewControllerDelegate
    //========================================================================================

    public PapyrusObjectView storeViewCreateViewForObject(StoreBaseView storeView,
                                                          PapyrusObject object,
                                                          PapyrusSbmlView sbmlView,
                                                          PapyrusObjectHelper objectHelper)
    {
        if (object.getType().equals("checkbox")) {
            PapyrusCheckBox checkBox;
            // The stock view for a checkbox object is cast to PapyrusCheckBox; for non-checkbox
            // objects this method returns null.
            checkBox = (PapyrusCheckBox)sbmlView.createViewForStockObject(object, storeView, objectHelper);
            if (this.isSelectedObject(object)) {
                checkBox.setSelected(true);
            }
            return checkBox;
        } else {
            return null;
        }
    }

    public void release()
    {
        super.release();
    }

}
