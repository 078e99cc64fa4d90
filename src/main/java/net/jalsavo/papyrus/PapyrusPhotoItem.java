/*
 * Holds one photo's filename, caption and subcaption, and builds a list of these from an object's
 * numbered photo-N properties.
 */
package net.jalsavo.papyrus;

import java.util.ArrayList;

import net.jalsavo.papyrus.basekit.NSString;

public class PapyrusPhotoItem {

    private String mFilename;
    private String mCaption;
    private String mSubcaption;

    public static ArrayList<PapyrusPhotoItem> getPhotoItemsWithHelper(PapyrusObjectHelper helper) {
        ArrayList<PapyrusPhotoItem> photoItems = new ArrayList<PapyrusPhotoItem>();

        int index = 1;

        // Scans photo-1, photo-2 and onward, stopping at the first empty value, so any numbers
        // after a gap are never read.
        while (true) {
            String name = String.format("photo-%d", index);
            String value = helper.valueForProperty(name);
            if (value.length() == 0)
                break;

            ArrayList<String> components = NSString.getComponentsSeparatedByString(value, ";");
            // Only values with exactly three ;-separated parts become items, read in the order
            // filename;caption;subcaption and each trimmed. For example "a.jpg; Bay ; Dusk" gives
            // a.jpg, Bay and Dusk. Values with any other part count are skipped, but the index
            // still advances.
            if (components.size() == 3) {
                PapyrusPhotoItem item = new PapyrusPhotoItem();
                item.setFilename(components.get(0).trim());
                item.setCaption(components.get(1).trim());
                item.setSubcaption(components.get(2).trim());
                photoItems.add(item);
            }

            ++index;
        }

        return (photoItems);
    }

    public void setFilename(String value) {
        mFilename = value;
    }

    public String getFilename() {
        return (mFilename);
    }

    public void setCaption(String value) {
        mCaption = value;
    }

    public String getCaption() {
        return (mCaption);
    }

    public void setSubcaption(String value) {
        mSubcaption = value;
    }

    public String getSubcaption() {
        return (mSubcaption);
    }

}
