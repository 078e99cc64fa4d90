package net.jalsavo.papyrus.store;

import android.net.Uri;

import net.jalsavo.papyrus.basekit.NSURL;

public class StoreItemFileRequest extends StoreFileRequest {

    private final StoreItem mItem;

    /**
     * itemType is sent under item_type.
     */
    public StoreItemFileRequest(StoreItem item, String itemType) {
        mItem = item;
        setValueForKey("item", item.getIdentifier());
        // The type comes from the caller, not from item.getType, so the two can differ.
        setValueForKey("item_type", itemType);

        // Deliver URL to download external item.
        Uri downloadURL = item.getDownloadURL();
        if (downloadURL != null) {
            setValueForKey("url", NSURL.getAbsoluteString(downloadURL));
        }
    }

    public StoreItem getItem() {
        return mItem;
    }

    @Override
    public String getPathForURL() {
        return String.format("items/%s/download", mItem.getIdentifier());
    }

    @Override
    public String getHttpMethod() {
        return "POST";
    }

    /**
     * Overridden as a no-op, so the path set through setPath stays as it is. The parent would have
     * replaced its last component.
     */
    @Override
    public void setFilename(String filename) {
        // ignore argument
    }

}
