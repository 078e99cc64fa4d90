/*
 * Maps a style string to a blur effect: "blur-light", "blur-dark" and "blur" give Light, Dark and
 * Regular, and any other string gives null.
 */
package net.jalsavo.papyrus.basekit;

public class UIVisualEffect {

    public UIVisualEffect() {
    }

    /**
     * style must be non-null, because equals is called on it.
     */
    public static UIVisualEffect getVisualEffectFromString(String style) {
        if (style.equals("blur-light")) {
            return UIBlurEffect.getEffectWithStyle(UIBlurEffect.Style.Light);
        }
        if (style.equals("blur-dark")) {
            return UIBlurEffect.getEffectWithStyle(UIBlurEffect.Style.Dark);
        }
        if (style.equals("blur")) {
            return UIBlurEffect.getEffectWithStyle(UIBlurEffect.Style.Regular);
        }
        return null;
    }
}
