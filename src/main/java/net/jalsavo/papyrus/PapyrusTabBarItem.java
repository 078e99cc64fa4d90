/*
 * Holds the identifier, title and two image names for a tab bar item. The images are kept as name
 * strings, not loaded images. The plain setters and getters add no checks.
 */
package net.jalsavo.papyrus;

public class PapyrusTabBarItem {
    private String mIdentifier;
    private String mTitle;
    private String mImage;
    private String mSelectedImage;

    public void setIdentifier(String identifier) {
        mIdentifier = identifier;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setImage(String image) {
        mImage = image;
    }

    public String getImage() {
        return mImage;
    }

    public void setSelectedImage(String selectedImage) {
        mSelectedImage = selectedImage;
    }

    public String getSelectedImage() {
        return mSelectedImage;
    }
}
