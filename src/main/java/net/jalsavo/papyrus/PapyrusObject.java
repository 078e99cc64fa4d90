/*
 * Wraps one sbml Object box together with the index of the page it sits on, and exposes the box's
 * type, frame, offset, element ID and string properties. A missing property reads as the empty
 * string, and the boolean getters and isEqualToObject rely on that. Display mode comes from the
 * box's shouldDisplay flag and from whether its node is a TextNode. A set of static helpers turns
 * property strings into geometry values, bitmasks, enums, URLs, colors and Android settings
 * actions. Most of them fall back to a fixed default on unknown input, and a few return null
 * instead.
 */
package net.jalsavo.papyrus;

import android.net.Uri;

import java.util.ArrayList;

import net.jalsavo.papyrus.basekit.BKAudioSession;
import net.jalsavo.papyrus.basekit.BKGeometry;
import net.jalsavo.papyrus.basekit.BKMediaTime;
import net.jalsavo.papyrus.basekit.NSParagraphStyle;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.NSText;
import net.jalsavo.papyrus.basekit.NSURL;
import net.jalsavo.papyrus.basekit.UIApplication;
import net.jalsavo.papyrus.basekit.UIColor;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.basekit.UIVisualEffect;
import net.jalsavo.papyrus.sbml.TextNode;

public class PapyrusObject {
    /**
     * Nearly every instance getter reads this box without a null check, so it must be non-null.
     */
    private final net.jalsavo.papyrus.sbml.Object mObjectBox;
    private final int mPageIndex;
    /**
     * Null until setView is called. PapyrusObjectActionParams casts this view to
     * PapyrusObjectView, so it must be set before those params are built.
     */
    private UIView mView;

    public enum Display {
        None,
        Block,
        Inline
    }

    public enum PapyrusSelectMode {
        Single,
        Multiple,
        None
    }

    public enum PapyrusGutterAlignment {
        Left,
        Right,
        None
    }

    public enum PapyrusFollowAction {
        Move,
        Show,
        Hide
    }

    public PapyrusObject(net.jalsavo.papyrus.sbml.Object objectBox, int pageIndex) {
        mObjectBox = objectBox;
        mPageIndex = pageIndex;
    }

    public net.jalsavo.papyrus.sbml.Object getObjectBox() { return mObjectBox; }

    public String getType() { return mObjectBox.getType(); }
    public net.jalsavo.papyrus.sbml.Rect getFrame() { return mObjectBox.getRect(); }

    public long getLocation() { return mObjectBox.getOffset(); }
    public int getPageIndex() { return mPageIndex; }

    public void setView(UIView view) { mView = view; }
    public UIView getView() { return mView; }

    /**
     * A box that should not display gives None whatever its node type. A displayed box is Inline
     * when its node is a TextNode and Block otherwise.
     */
    public Display getDisplay() {
        Display display = Display.None;
        if (mObjectBox.shouldDisplay()) {
            display = isInlineObject() ? Display.Inline : Display.Block;
        }
        return display;
    }

    public String getElementID() { return mObjectBox.getElementID(); }
    public boolean isBlockObject() { return !isInlineObject(); }

    public boolean isInlineObject() {
        if (mObjectBox.getNode() instanceof TextNode) {
            return true;
        }
        return false;
    }

    /**
     * Always true; it is getDisplay, not this method, that reflects the box's shouldDisplay flag.
     */
    public boolean isVisible() { return true; }

    public ArrayList<String> getProperties() { return mObjectBox.getProperties(); }

    public String getIdentifier() { return valueForProperty("id"); }
    public String getOwner() { return valueForProperty("owner"); }
    public String getGroup() { return valueForProperty("group"); }
    public String getPair() { return valueForProperty("pair"); }
    public String getValue() { return valueForProperty("value"); }
    /**
     * Only the exact lowercase string "yes" counts as true, so "Yes", "true" or "1" read as false.
     * The null test never fires, because valueForProperty never returns null.
     */
    public boolean isLazyLoading() {
        String value = valueForProperty("lazy-loading");
        return (value != null && value.equals("yes"));
    }
    public boolean isRandom() {
        String value = valueForProperty("random");
        return (value != null && value.equals("yes"));
    }

    /**
     * Returns "" rather than null for a missing key, so callers can call length() or equals on the
     * result directly. As a result, an empty stored value and a missing one look the same.
     */
    public String valueForProperty(String property) {
        String value = mObjectBox.getProps().get(property);
        return value != null ? value : "";
    }

    /**
     * Looks up "property@suffix" first, e.g. "width@landscape", and falls back to plain "width"
     * when that is missing or empty. An explicitly empty modified value therefore cannot override
     * the base value.
     */
    public String valueForPropertyWithModifier(String property, String suffix) {
        String name = String.format("%s@%s", property, suffix);
        String value = valueForProperty(name);
        if (value.length() == 0) {
            value = valueForProperty(property);
        }
        return value;
    }

    /**
     * Equality needs a non-empty value on this object, so if both sides lack the property the
     * result is false, not true. object must be non-null.
     */
    public boolean isEqualToObject(PapyrusObject object, String property) {
        String value1 = this.valueForProperty(property);
        String value2 = object.valueForProperty(property);
        if (value1.length() > 0) {
            return value1.equals(value2);
        }
        return false;
    }

    static public int intForValue(String value) {
        return NSString.integerValue(value);
    }

    static public float floatForValue(String value) {
        return NSString.floatValue(value);
    }

    static public double doubleForValue(String value) {
        return NSString.doubleValue(value);
    }

    static public boolean boolForValue(String value) {
        return (value != null && value.equals("yes"));
    }

    /**
     * Expects exactly four comma-separated numbers. "10, 20, 300, 40" splits into four tokens,
     * each trimmed, giving Rect(10, 20, 300, 40). Any other token count, such as three, gives an
     * all-zero rect rather than an error.
     */
    static public net.jalsavo.papyrus.sbml.Rect rectForValue(String value) {
        ArrayList<String> tokens = NSString.getComponentsSeparatedByString(value, ",");
        if (tokens.size() != 4) return new net.jalsavo.papyrus.sbml.Rect(0, 0, 0, 0);

        float x = NSString.floatValue(tokens.get(0).trim());
        float y = NSString.floatValue(tokens.get(1).trim());
        float width = NSString.floatValue(tokens.get(2).trim());
        float height = NSString.floatValue(tokens.get(3).trim());

        return new net.jalsavo.papyrus.sbml.Rect(x, y, width, height);
    }

    /**
     * Same scheme with exactly two tokens: "5,8" gives Point(5, 8), while one or three tokens give
     * (0, 0).
     */
    static public net.jalsavo.papyrus.sbml.Point pointForValue(String value) {
        ArrayList<String> tokens = NSString.getComponentsSeparatedByString(value, ",");
        if (tokens.size() != 2) return new net.jalsavo.papyrus.sbml.Point(0, 0);

        float x = NSString.floatValue(tokens.get(0).trim());
        float y = NSString.floatValue(tokens.get(1).trim());

        return new net.jalsavo.papyrus.sbml.Point(x, y);
    }

    /**
     * Two tokens are read as width then height, so "320, 480" gives Size(320, 480); any other
     * count gives a zero size.
     */
    static public net.jalsavo.papyrus.sbml.Size sizeForValue(String value) {
        ArrayList<String> tokens = NSString.getComponentsSeparatedByString(value, ",");
        if (tokens.size() != 2) return new net.jalsavo.papyrus.sbml.Size(0, 0);

        float width = NSString.floatValue(tokens.get(0).trim());
        float height = NSString.floatValue(tokens.get(1).trim());

        return new net.jalsavo.papyrus.sbml.Size(width, height);
    }

    /**
     * Both tokens are read as integers for location and length, so "3,7" gives a range that starts
     * at 3 with length 7. A wrong token count gives a zero range.
     */
    static public net.jalsavo.papyrus.basekit.NSRange rangeForValue(String value) {
        ArrayList<String> tokens = NSString.getComponentsSeparatedByString(value, ",");
        if (tokens.size() != 2) return new net.jalsavo.papyrus.basekit.NSRange(0L, 0L);

        int location = NSString.integerValue(tokens.get(0).trim());
        int length = NSString.integerValue(tokens.get(1).trim());

        return new net.jalsavo.papyrus.basekit.NSRange(location, length);
    }

    /**
     * ORs together the mask of each keyword, so ["width", "height"] combines FlexibleWidth and
     * FlexibleHeight. An empty list gives 0, and every entry must be non-null because equals is
     * called on it.
     */
    static public int autoresizingForValues(ArrayList<String> values) {
        int autoresizing = 0;

        for (String value: values) {
            autoresizing |= autoresizingForValue(value);
        }

        return autoresizing;
    }

    // Returns an autoresizing bitmask for the given keyword, 0 if unknown.
    static public int autoresizingForValue(String value) {
        // Compound keywords accept both word orders, so "top-left" and "left-top" map to the same
        // mask. Matching is exact and case-sensitive.
        if (value.equals("flexible-size"))
            return UIView.UIViewAutoresizingFlexibleSize;
        if (value.equals("flexible-margins"))
            return UIView.UIViewAutoresizingFlexibleMargins;
        if (value.equals("width"))
            return UIView.UIViewAutoresizingFlexibleWidth;
        if (value.equals("height"))
            return UIView.UIViewAutoresizingFlexibleHeight;
        if (value.equals("top-left") || value.equals("left-top"))
            return UIView.UIViewAutoresizingFixedTopLeft;
        if (value.equals("top-right") || value.equals("right-top"))
            return UIView.UIViewAutoresizingFixedTopRight;
        if (value.equals("bottom-left") || value.equals("left-bottom"))
            return UIView.UIViewAutoresizingFixedBottomLeft;
        if (value.equals("bottom-right") || value.equals("right-bottom"))
            return UIView.UIViewAutoresizingFixedBottomRight;
        if (value.equals("top"))
            return UIView.UIViewAutoresizingFixedTop;
        if (value.equals("bottom"))
            return UIView.UIViewAutoresizingFixedBottom;
        if (value.equals("left"))
            return UIView.UIViewAutoresizingFixedLeft;
        if (value.equals("right"))
            return UIView.UIViewAutoresizingFixedRight;

        return UIView.UIViewAutoresizingNone;
    }

    /**
     * Any value other than the five keywords, including "center" itself, falls through to CENTER.
     */
    static public UIView.UIViewContentMode contentModeForValue(String value) {
        if (value.equals("fit"))
            return UIView.UIViewContentMode.FIT;
        if (value.equals("fill"))
            return UIView.UIViewContentMode.FILL;
        if (value.equals("scale"))
            return UIView.UIViewContentMode.SCALE;
        if (value.equals("stretch"))
            return UIView.UIViewContentMode.STRETCH;
        if (value.equals("auto"))
            return UIView.UIViewContentMode.AUTOMATIC;

        return UIView.UIViewContentMode.CENTER;
    }

    /**
     * Accepts both the hyphenated and the camel-case spelling; every other value gives Default.
     */
    static public UIApplication.UIStatusBarStyle statusBarStyleForValue(String value) {
        if (value.equals("light-content") || value.equals("LightContent")) {
            return UIApplication.UIStatusBarStyle.LightContent;
        }
        return UIApplication.UIStatusBarStyle.Default;
    }

    /**
     * Only "gray" selects the plain progress bar style; "white" and any unknown value both get the
     * inverse style.
     */
    static public int indicatorStyleForValue(String value) {
        if (value.equals("white")) {
            return android.R.attr.progressBarStyleInverse;
        } else if (value.equals("gray")) {
            return android.R.attr.progressBarStyle;
        } else {
            return android.R.attr.progressBarStyleInverse;
        }
    }

    /**
     * An unknown value and "center" both end as Center, so a misspelled "lefft" centers the text.
     */
    static public NSText.NSTextAlignment textAlignmentForValue(String value) {
        if (value.equals("left"))
            return NSText.NSTextAlignment.Left;
        if (value.equals("right"))
            return NSText.NSTextAlignment.Right;
        if (value.equals("center"))
            return NSText.NSTextAlignment.Center;

        return NSText.NSTextAlignment.Center;
    }

    /**
     * Unknown values fall back to CharWrapping, the same as "character-wrap", not to word
     * wrapping.
     */
    static public NSParagraphStyle.NSLineBreakMode lineBreakModeForValue(String value) {
        if (value.equals("word-wrap"))
            return NSParagraphStyle.NSLineBreakMode.WordWrapping;
        if (value.equals("character-wrap"))
            return NSParagraphStyle.NSLineBreakMode.CharWrapping;
        if (value.equals("tail-truncation"))
            return NSParagraphStyle.NSLineBreakMode.TruncatingTail;
        if (value.equals("middle-truncation"))
            return NSParagraphStyle.NSLineBreakMode.TruncatingMiddle;
        if (value.equals("head-truncation"))
            return NSParagraphStyle.NSLineBreakMode.TruncatingHead;

        return NSParagraphStyle.NSLineBreakMode.CharWrapping;
    }

    /**
     * Uses the same keywords and word-order pairs as autoresizingForValue, but here unknown text
     * defaults to Center.
     */
    static public BKGeometry.BKGravity gravityForValue(String value) {
        if (value.equals("center") )
            return BKGeometry.BKGravity.Center;
        if (value.equals("top"))
            return BKGeometry.BKGravity.Top;
        if (value.equals("bottom"))
            return BKGeometry.BKGravity.Bottom;
        if (value.equals("left"))
            return BKGeometry.BKGravity.Left;
        if (value.equals("right"))
            return BKGeometry.BKGravity.Right;
        if (value.equals("top-left") || value.equals("left-top"))
            return BKGeometry.BKGravity.TopLeft;
        if (value.equals("bottom-left") || value.equals("left-bottom"))
            return BKGeometry.BKGravity.BottomLeft;
        if (value.equals("top-right") || value.equals("right-top"))
            return BKGeometry.BKGravity.TopRight;
        if (value.equals("bottom-right") || value.equals("right-bottom"))
            return BKGeometry.BKGravity.BottomRight;

        return BKGeometry.BKGravity.Center;
    }

    /**
     * Sets one bit per orientation at its enum ordinal, so the result depends on the declaration
     * order of BKOrientation. An unknown keyword sets the Unknown bit instead of being skipped, so
     * only an empty list gives 0.
     */
    static public int orientationsForValues(ArrayList<String> values) {
        int orientations = 0;

        for (String value: values) {
            BKGeometry.BKOrientation orientation = orientationForValue(value);
            orientations |= 1 << orientation.ordinal();
        }

        return orientations;
    }

    static public BKGeometry.BKOrientation orientationForValue(String value) {
        if (value.equals("portrait"))
            return BKGeometry.BKOrientation.Portrait;
        if (value.equals("landscape"))
            return BKGeometry.BKOrientation.Landscape;

        return BKGeometry.BKOrientation.Unknown;
    }

    /**
     * Any value other than the four session keywords, including an empty string, gives None.
     */
    static public BKAudioSession.BKAudioSessionType audioSessionTypeForValue(String value) {
        if (value.equals("transient"))
            return BKAudioSession.BKAudioSessionType.Transient;
        if (value.equals("playback"))
            return BKAudioSession.BKAudioSessionType.Playback;
        if (value.equals("record"))
            return BKAudioSession.BKAudioSessionType.Record;
        if (value.equals("play-and-record"))
            return BKAudioSession.BKAudioSessionType.PlayAndRecord;

        return BKAudioSession.BKAudioSessionType.None;
    }

    /**
     * Any value other than "single" or "multiple" gives None.
     */
    static public PapyrusSelectMode selectModeForValue(String value) {
        if (value.equals("single"))
            return PapyrusSelectMode.Single;
        if (value.equals("multiple"))
            return PapyrusSelectMode.Multiple;

        return PapyrusSelectMode.None;
    }

    static public PapyrusGutterAlignment gutterAlignmentForValue(String value) {
        if (value.equals("left"))
            return PapyrusGutterAlignment.Left;
        if (value.equals("right"))
            return PapyrusGutterAlignment.Right;

        return PapyrusGutterAlignment.None;
    }

    /**
     * Unknown values and the empty string give Move, so only "show" and "hide" change the action.
     */
    static public PapyrusFollowAction followActionForValue(String value) {
        if (value.equals("show"))
            return PapyrusFollowAction.Show;
        if (value.equals("hide"))
            return PapyrusFollowAction.Hide;

        return PapyrusFollowAction.Move;
    }

    /**
     * Conversion is left entirely to NSURL, UIColor and UIVisualEffect; these three helpers add no
     * defaults of their own.
     */
    static public Uri URLForValue(String value) {
        return NSURL.getURLWithString(value);
    }

    static public int colorForValue(String value) {
        return UIColor.getColorFromString(value);
    }

    static public UIVisualEffect visualEffectForValue(String value) {
        return UIVisualEffect.getVisualEffectFromString(value);
    }

    /**
     * Returns null instead of a default when the value does not split into exactly two comma
     * parts, so callers must check for null. Each part is trimmed and read as a time interval, the
     * first for the begin time and the second for the end time.
     */
    static public BKMediaTime mediaTimeForValue(String value) {
        ArrayList<String> tokens = NSString.getComponentsSeparatedByString(value, ",");
        if (tokens.size() != 2) return null;

        BKMediaTime mediaTime = new BKMediaTime();
        mediaTime.setBeginTime(NSString.timeInterval(tokens.get(0).trim()));
        mediaTime.setEndTime(NSString.timeInterval(tokens.get(1).trim()));
        return mediaTime;
    }

    /**
     * Requires exactly one colon. "Accept: text/html" gives ["Accept", " text/html"], where the
     * second element is everything after the first colon, leading space included. A value with a
     * second colon, such as a host with a port, splits into three tokens and returns null.
     */
    static public ArrayList<Object> httpHeaderFieldForValue(String value) {
        final ArrayList<String> tokens = NSString.getComponentsSeparatedByString(value, ":");
        if (tokens.size() != 2) return null;

        return new ArrayList<Object>() {{
            add(tokens.get(0));
            add(NSString.getSubstringFromIndex(value, tokens.get(0).length() + 1));
        }};
    }

    /**
     * Maps four keywords to Android settings intent action strings. Any other value returns null,
     * so callers must check before building an intent.
     */
    static public String intentForValue(String value) {
        if (value.equals("settings")) return "android.settings.SETTINGS";
        if (value.equals("memory-card-settings")) return "android.settings.MEMORY_CARD_SETTINGS";
        if (value.equals("locale-settings")) return "android.settings.LOCALE_SETTINGS";
        if (value.equals("date-settings")) return "android.settings.DATE_SETTINGS";

        return null;
    }
}
