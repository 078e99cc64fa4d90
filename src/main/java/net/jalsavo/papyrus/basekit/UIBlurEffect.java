package net.jalsavo.papyrus.basekit;

/**
 * A blur of what lies behind a UIVisualEffectView, lightened or darkened by its style.
 */
public class UIBlurEffect extends UIVisualEffect {

    public enum Style {
        Light,
        Dark,
        Regular
    }

    private final Style mStyle;

    private UIBlurEffect(Style style) {
        mStyle = style;
    }

    public static UIVisualEffect getEffectWithStyle(Style style) {
        return new UIBlurEffect(style);
    }

    public Style getStyle() {
        return mStyle;
    }

    /**
     * The colour laid over the blur: white for Light, black for Dark, a faint white for Regular.
     */
    public int getTintColor() {
        switch (mStyle) {
            case Light:
                return 0x99ffffff;
            case Dark:
                return 0x99000000;
            default:
                return 0x40ffffff;
        }
    }
}
