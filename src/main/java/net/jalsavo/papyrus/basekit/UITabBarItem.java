/*
 * Holds one tab entry: a title, a normal image, a selected image, insets for the image and an
 * offset for the title. These values are read by the tab bar when it builds and lays out item
 * views. Title text attributes are per control state and shared by all items and all bars, not
 * stored per item.
 */
package net.jalsavo.papyrus.basekit;

import java.util.HashMap;

import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Side;

public class UITabBarItem {

    private String mTitle;
    private UIImage mImage;
    private UIImage mSelectedImage;
    private Point mTitlePositionAdjustment;
    private Side mImageInsets;

    /**
     * Maps a control state to its attribute map; a state with no entry makes the tab bar keep the
     * label's current font and color.
     */
    private static HashMap<Integer, HashMap<String, Object>> sTitleTextAttributes = new HashMap<>();

    public UITabBarItem(String title, UIImage image, UIImage selectedImage) {
        mTitle = title;
        mImage = image;
        mSelectedImage = selectedImage;
        // Zero insets and zero offset by default, so the layout starts from the plain margins.
        mImageInsets = new Side(0, 0, 0, 0);
        mTitlePositionAdjustment = new Point(0, 0);
    }

    public String getTitle() {
        return mTitle;
    }

    public UIImage getImage() {
        return mImage;
    }

    public UIImage getSelectedImage() {
        return mSelectedImage;
    }

    public void setImageInsets(Side imageInsets) {
        mImageInsets = imageInsets;
    }

    public Side getImageInsets() {
        return mImageInsets;
    }

    public void setTitlePositionAdjustment(Point adjustment) {
        mTitlePositionAdjustment = adjustment;
    }

    public Point getTitlePositionAdjustment() {
        return mTitlePositionAdjustment;
    }

    public static void setTitleTextAttributes(int controlState, HashMap<String, Object> attributes) {
        // Storing before calling updateAppearance is needed, because the restyle reads the map
        // back through getTitleTextAttributes.
        sTitleTextAttributes.put(controlState, attributes);
        UITabBar.updateAppearance();
    }

    public static HashMap<String, Object> getTitleTextAttributes(int controlState) {
        return sTitleTextAttributes.get(controlState);
    }

}
