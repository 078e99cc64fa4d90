/*
 * Hosts a UITabBar that fills this view, builds its items from the delegate and styles their
 * titles from object properties. setObject reads the title font, the colors and the hidden flag,
 * then loadItems converts the delegate's PapyrusTabBarItem list into UITabBarItems, keeping both
 * lists in the same order. When the bar reports a selection, the item's index maps back to mItems.
 * Its identifier then goes to the delegate and picks per-identifier action, script and sound
 * properties, each falling back to a generic property.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.basekit.UIControl;
import net.jalsavo.papyrus.basekit.UIFont;
import net.jalsavo.papyrus.basekit.UIImage;
import net.jalsavo.papyrus.basekit.UITabBar;
import net.jalsavo.papyrus.basekit.UITabBarItem;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Side;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusTabBarView extends PapyrusObjectView implements UITabBar.Delegate {
    /**
     * Ignores both arguments and returns a zero size.
     */
    static public Size getSizeWithHelper(PapyrusObjectHelper helper, Rect rect) {
        return new Size(0f, 0f);
    }

    public interface Delegate extends PapyrusObjectView.Delegate {
        void tabBarViewDidSelectItemForIdentifier(PapyrusTabBarView tabBarView, String identifier);
        ArrayList<PapyrusTabBarItem> getTabBarItemsForTabBarView(PapyrusTabBarView tabBarView);
    }

    protected UITabBar mTabBar;
    /**
     * Holds the same entries, in the same order, as the tab bar's items, because selection is
     * translated by index between the two lists; it stays null until loadItems receives a non-null
     * list.
     */
    protected ArrayList<PapyrusTabBarItem> mItems;
    private UIFont mTitleFont;
    /**
     * Color.TRANSPARENT here and in mSelectedTitleColor means "not set", so updateAppearance
     * leaves that color out.
     */
    private int mTitleColor;
    private int mSelectedTitleColor;
    /**
     * Read only while loadItems builds items, so it must be set before loadItems runs.
     */
    private boolean mTitleHidden;

    public PapyrusTabBarView(Context context, Rect frame) {
        super(context, frame);
    }

    @Override
    public void initSubviews() {
        super.initSubviews();

        // Sized to the bounds with a flexible autoresizing mask so the bar follows this view's
        // size; this view receives its selection callbacks.
        mTabBar = new UITabBar(getContext(), getBounds());
        mTabBar.setAutoresizingMask(UIView.UIViewAutoresizingFlexibleSize);
        mTabBar.setBackgroundColor(Color.TRANSPARENT);
        mTabBar.setDelegate(this);
        addView(mTabBar);
    }

    public void setDelegate(Delegate delegate) {
        super.setDelegate(delegate);
    }

    @Override
    public Delegate getDelegate() {
        return (Delegate) super.getDelegate();
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.setObject(object, helper);

        // The font is resolved only when the property exists, so an object without "title-font"
        // keeps any earlier mTitleFont.
        if (this.valueForProperty("title-font", null) != null) {
            setTitleFont(helper.resolveFontForProperty("title-font", "1"));
        }

        // Transparent is the default so that a missing color property reads as unset.
        setTitleColor(this.colorForProperty("title-color", Color.TRANSPARENT));
        setSelectedTitleColor(this.colorForProperty("selected-title-color", Color.TRANSPARENT));

        setTitleHidden(this.boolValueForProperty("title-hidden", false));

        // loadItems must come after setTitleHidden because it reads mTitleHidden. It also calls
        // getDelegate() without a null check, so a delegate must be set before setObject.
        loadItems();
        updateAppearance();
    }

    public void setTitleFont(UIFont font) {
        mTitleFont = font;
    }

    public void setTitleColor(int color) {
        mTitleColor = color;
    }

    public void setSelectedTitleColor(int color) {
        mSelectedTitleColor = color;
    }

    public void setTitleHidden(boolean hidden) {
        mTitleHidden = hidden;
    }

    @Override
    protected void didActivate() {
        super.didActivate();
        // Reattaches the bar that didDeactivate detached, so selections reach tabBarDidSelectItem
        // again.
        mTabBar.setDelegate(this);
    }

    @Override
    protected void didDeactivate() {
        super.didDeactivate();

        // While detached, taps on the bar do not fire delegate calls, actions, scripts or sounds.
        mTabBar.setDelegate(null);
    }

    /**
     * Finds the first item whose identifier equals the argument and selects the tab bar item at
     * the same index; with no match the selection is left unchanged.
     */
    public void selectItemForIdentifier(String identifier) {
        for (int i = 0; i < mItems.size(); i++) {
            if (mItems.get(i).getIdentifier().equals(identifier)) {
                mTabBar.setSelectedItem(mTabBar.getItemAtIndex(i));
                break;
            }
        }
    }

    protected void loadItems() {
        // When the delegate returns null, the tab bar and mItems both keep their current items.
        ArrayList<PapyrusTabBarItem> items = getDelegate().getTabBarItemsForTabBarView(this);
        if (items != null) {
            ArrayList<UITabBarItem> tabBarItems = new ArrayList<>();

            for (PapyrusTabBarItem item : items) {
                UIImage image = getTabBarImageNamed(item.getImage());
                UIImage selectedImage = getTabBarImageNamed(item.getSelectedImage());

                UITabBarItem tabBarItem;
                tabBarItem = new UITabBarItem(item.getTitle(), image, selectedImage);

                if (mTitleHidden) {
                    // With titles hidden, the image is inset 6 dp on one edge and -6 dp on the
                    // opposite edge, and the title is offset 30000 dp vertically, far outside the
                    // bar.
                    tabBarItem.setImageInsets(new Side(DisplayUtils.DP2PX(6.0f), 0.0f, -DisplayUtils.DP2PX(6.0f), 0.0f));
                    tabBarItem.setTitlePositionAdjustment(new Point(0.0f, DisplayUtils.DP2PX(30000.0f)));
                }

                tabBarItems.add(tabBarItem);
            }

            // mItems is replaced only after the bar has the new items, keeping both lists the same
            // length and order.
            mTabBar.setItems(tabBarItems, false);
            mItems = items;
        }
    }

    /**
     * A null name yields null without an image lookup.
     */
    protected UIImage getTabBarImageNamed(String imageName) {
        UIImage image = (imageName != null ? getImageNamed(imageName, false) : null);
        if (image != null) {
            return image;
        }

        return null;
    }

    /**
     * Builds one attribute map for the normal state (font and title color) and one for the
     * selected state (font and selected color). Each map is applied only if it has an entry; with
     * a null font and a red title color, only the normal state gets foreground red. The attributes
     * are set on the UITabBarItem class, not on this bar's items.
     */
    protected void updateAppearance() {
        HashMap<String, Object> props = new HashMap<>();

        UIFont titleFont = mTitleFont;
        if (titleFont != null) {
            props.put("font", titleFont);
        }

        int textColor = mTitleColor;
        if (textColor != Color.TRANSPARENT) {
            props.put("foreground-color", textColor);
        }

        if (props.size() > 0) {
            UITabBarItem.setTitleTextAttributes(UIControl.StateNormal, props);
        }

        // A fresh map so the selected-state attributes are not mixed with the normal-state ones.
        props = new HashMap<>();

        titleFont = mTitleFont;
        if (titleFont != null) {
            props.put("font", titleFont);
        }

        textColor = mSelectedTitleColor;
        if (textColor != Color.TRANSPARENT) {
            props.put("foreground-color", textColor);
        }

        if (props.size() > 0) {
            UITabBarItem.setTitleTextAttributes(UIControl.StateSelected, props);
        }
    }

    protected void performActionWhenSelectedForIdentifier(String identifier) {
        // For identifier "home" this first reads "action-when-selected@home", then the generic
        // "action-when-selected".
        String action = valueForProperty(String.format("action-when-selected@%s", identifier), null);
        if (action == null) {
            action = valueForProperty("action-when-selected", null);
        }

        if (action != null) {
            HashMap<String, Object> params = paramsForProperty(String.format("params-when-selected@%s", identifier));
            // An empty per-identifier map counts as missing, so the generic params are used even
            // when the action itself came from the identifier-specific property.
            if (params == null || params.size() == 0) {
                params = paramsForProperty("params-when-selected");
            }

            PapyrusDataActionParams dataActionParams = new PapyrusDataActionParams(params);
            getDelegate().objectViewDidFireAction(this, action, dataActionParams);
        }
    }

    protected void performScriptWhenSelectedForIdentifier(String identifier) {
        String script = valueForProperty(String.format("script-when-selected@%s", identifier), null);
        if (script == null) {
            script = valueForProperty("script-when-selected", null);
        }

        if (script != null) {
            // The form is looked up separately from the script, so a per-identifier script can
            // pair with the generic form.
            String scriptForm = valueForProperty(String.format("form-when-selected@%s", identifier), null);
            if (scriptForm == null) {
                scriptForm = valueForProperty("form-when-selected", null);
            }

            getDelegate().objectViewDidRequestToPerformScript(this, script, scriptForm);
        }
    }

    protected void playSoundWhenSelectedForIdentifier(String identifier) {
        String propertyName = String.format("sound-when-selected@%s", identifier);
        // Falls back to the generic name when no per-identifier sound is set; the generic property
        // is passed on even if it is also absent.
        if (valueForProperty(propertyName, null) == null) {
            propertyName = "sound-when-selected";
        }

        playSoundForProperty(propertyName);
    }

    // delegate for UITabBar

    @Override
    public void tabBarDidSelectItem(UITabBar tabBar, UITabBarItem item) {
        // The item's position in the bar indexes mItems, relying on loadItems keeping the two
        // lists aligned.
        int index = mTabBar.getItems().indexOf(item);
        PapyrusTabBarItem papyrusItem = mItems.get(index);

        if (getDelegate() != null) {
            getDelegate().tabBarViewDidSelectItemForIdentifier(this, papyrusItem.getIdentifier());
        }

        // The delegate is notified first, then the action, the script and the sound run in that
        // order.
        performActionWhenSelectedForIdentifier(papyrusItem.getIdentifier());
        performScriptWhenSelectedForIdentifier(papyrusItem.getIdentifier());
        playSoundWhenSelectedForIdentifier(papyrusItem.getIdentifier());
    }
}
