/*
 * Reads the styling properties of one object as strings through the Impl callbacks and turns them
 * into numbers, geometry, colours, enums, URLs and fonts. Each typed getter falls back to its
 * default when the raw string is empty. The resolve methods for points, sizes and sides first
 * split a shorthand value and then let per-component properties such as "-x" or "-top" override
 * each part. They hand every final length string to Impl.resolveLengthValueForProperty. Font
 * resolution writes the family, size and no-scale flag into the FontSpec supplied by Impl before
 * asking the font factory for a font.
 */
package net.jalsavo.papyrus;

import android.net.Uri;

import java.util.ArrayList;

import net.jalsavo.papyrus.basekit.BKGeometry;
import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.basekit.NSArray;
import net.jalsavo.papyrus.basekit.NSParagraphStyle;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.NSText;
import net.jalsavo.papyrus.basekit.NSURL;
import net.jalsavo.papyrus.basekit.UIFont;
import net.jalsavo.papyrus.basekit.UIImage;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.sbml.Font;
import net.jalsavo.papyrus.sbml.FontSpec;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Side;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusObjectHelper {

    // --------------------------------------------------------------------------------------------

    public interface Impl {
        String getValueForProperty(String propertyName);
        FontSpec getFontSpec();
        PapyrusFontFactory getFontFactory();
        Rect getBoundary();
        UIImage getCachedImageNamed(String imageName);
        Size getSizeForImageNamed(String imageName);
        /**
         * Converts a length string to a float; the resolve methods call it with an empty property
         * name once the component value is chosen.
         */
        float resolveLengthValueForProperty(String propertyName, String value);
    }

    // --------------------------------------------------------------------------------------------

    protected final Impl mImpl;

    // --------------------------------------------------------------------------------------------

    PapyrusObjectHelper(Impl impl) {
        mImpl = impl;
    }

    public void release() {
    }

    // --------------------------------------------------------------------------------------------

    public Rect getBoundary() {
        return mImpl.getBoundary();
    }

    /**
     * Prefers the size of an already cached image and asks the implementation only when none is
     * cached, so a cached image's own size wins over whatever Impl would report.
     */
    public Size getSizeForImageNamed(String imageName) {
        // 1. attempt to obtain a size from the cached image
        UIImage image = mImpl.getCachedImageNamed(imageName);
        if (image != null)
            return image.getSize();

        // 2. defer work to implementation
        return mImpl.getSizeForImageNamed(imageName);
    }

    /**
     * Builds a cache key from the MD5 of the absolute URL string, prefixed with "~/", keeping the
     * URL's path extension. A URL without an extension gets "jpg", so it yields "~/<md5>.jpg".
     */
    public String getImageCacheNameForURL(Uri url) {
        String URLString = NSURL.getAbsoluteString(url);
        String path = NSString.md5String(URLString);
        String extension = NSURL.getPathExtension(url);

        if (extension == null || extension.length() == 0) {
            extension = "jpg";
        }
        path = String.format("~/%s", path);
        path = NSString.getStringByAppendingPathExtension(path, extension);
        return path;
    }


    // --------------------------------------------------------------------------------------------
    // Convenient Accessors
    // --------------------------------------------------------------------------------------------

    public float getParagraphSpacing() {
        // Fixed spacing of 7 density-independent pixels, converted to pixels for the current
        // display.
        return DisplayUtils.DP2PX(7.0f);
    }

    // --------------------------------------------------------------------------------------------

    public String valueForProperty(String propertyName) {
        return mImpl.getValueForProperty(propertyName);
    }

    public String valueForProperty(String propertyName, String defaultValue) {
        String value = valueForProperty(propertyName);
        return (value.length()>0 ? value : defaultValue);
    }

    /**
     * Unlike its siblings, this getter also treats a null value as unset and returns the default.
     */
    public int intValueForProperty(String propertyName, int defaultValue) {
        String value = valueForProperty(propertyName);
        int result = (value != null && value.length() > 0) ? PapyrusObject.intForValue(value) : defaultValue;
        return result;
    }

    public float floatValueForProperty(String propertyName, float defaultValue) {
        String value = valueForProperty(propertyName);
        float v = (value.length() > 0 ? PapyrusObject.floatForValue(value) : defaultValue);
        return v;
    }

    public double doubleValueForProperty(String propertyName, double defaultValue) {
        String value = valueForProperty(propertyName);
        double v = (value.length() > 0 ? PapyrusObject.doubleForValue(value) : defaultValue);
        return v;
    }

    public float resolveLengthForProperty(String propertyName) {
        String value = valueForProperty(propertyName);
        // An unset property resolves to 0 rather than going through the implementation.
        float length = (value.length() > 0 ? mImpl.resolveLengthValueForProperty(propertyName, value) : 0);
        return length;
    }

    public boolean boolValueForProperty(String propertyName, boolean defaultValue) {
        String value = valueForProperty(propertyName);
        boolean v = (value.length() > 0 ? PapyrusObject.boolForValue(value) : defaultValue);
        return v;
    }

    /**
     * Tries the modified name first, e.g. "color@pressed", and falls back to the plain "color"
     * when that is empty.
     */
    public String valueForPropertyWithModifier(String propertyName, String modifier) {
        String value = valueForProperty(String.format("%s@%s", propertyName, modifier));
        if (value.length() == 0) {
            value = valueForProperty(propertyName);
        }
        return value;
    }

    // --------------------------------------------------------------------------------------------

    public Rect rectForProperty(String propertyName, Rect defaultValue) {
        String value = valueForProperty(propertyName);
        Rect rect = (value.length() > 0 ? PapyrusObject.rectForValue(value) : defaultValue);
        return rect;
    }

    public Point pointForProperty(String propertyName, Point defaultValue) {
        String value = valueForProperty(propertyName);
        Point point = (value.length() > 0 ? PapyrusObject.pointForValue(value) : defaultValue);
        return point;
    }

    /**
     * Resolves a point from a shorthand such as "10,20" or "10 20", where commas become spaces. A
     * single value like "5" is used for both x and y. An empty property starts from "0 0".
     */
    public Point resolvePointForProperty(String propertyName) {
        String value = valueForProperty(propertyName);
        if (value.length() > 0) {
            value = value.replace(",", " ");
        } else {
            value = "0 0";
        }

        ArrayList<String> xy = NSString.getNonEmptyComponentsSeparatedByString(value, " ");
        String[] _xy = new String[2];
        if (xy.size() < 2) {
            _xy[0] = xy.get(0);
            _xy[1] = xy.get(0);
        } else {
            _xy[0] = xy.get(0);
            _xy[1] = xy.get(1);
        }

        // Splits "name@modifier" so overrides keep the modifier: for "origin@landscape" the
        // lookups are "origin-x@landscape" and "origin-y@landscape". The modifier is reattached
        // only when there is exactly one '@'.
        ArrayList<String> comps = NSString.getComponentsSeparatedByString(propertyName, "@");
        ArrayList<String> suffixNames = NSArray.getArrayWithObjects(new String[]{"-x", "-y"});
        for (int i = 0 ; i < suffixNames.size() ; i++) {
            String suffixName = suffixNames.get(i);
            String _propertyName = String.format("%s%s", comps.get(0), suffixName);
            if (comps.size() == 2)
                _propertyName = String.format("%s@%s", _propertyName, comps.get(1));
            // A set "-x"/"-y" property replaces the shorthand component; otherwise the shorthand
            // string is kept.
            String _value = valueForProperty(_propertyName, _xy[i]);
            _xy[i] = _value;
        }

        // Both components are still strings here, so units are resolved by the implementation only
        // after overrides are applied.
        float _x = mImpl.resolveLengthValueForProperty("", _xy[0]);
        float _y = mImpl.resolveLengthValueForProperty("", _xy[1]);
        Point point = new Point(_x, _y);
        return point;
    }

    public Size sizeForProperty(String propertyName, Size defaultValue) {
        String value = valueForProperty(propertyName);
        Size size = (value.length() > 0 ? PapyrusObject.sizeForValue(value) : defaultValue);
        return size;
    }

    /**
     * Same scheme as resolvePointForProperty, with "-width" and "-height" overrides. For "8" with
     * "size-height" set to "20", the width resolves from "8" and the height from "20".
     */
    public Size resolveSizeForProperty(String propertyName) {
        String value = valueForProperty(propertyName);
        if (value.length() > 0) {
            value = value.replace(",", " ");
        } else {
            value = "0 0";
        }

        ArrayList<String> wh = NSString.getNonEmptyComponentsSeparatedByString(value, " ");
        String[] _wh = new String[2];
        if (wh.size() < 2) {
            _wh[0] = wh.get(0);
            _wh[1] = wh.get(0);
        } else {
            _wh[0] = wh.get(0);
            _wh[1] = wh.get(1);
        }

        ArrayList<String> comps = NSString.getComponentsSeparatedByString(propertyName, "@");
        ArrayList<String> suffixNames = NSArray.getArrayWithObjects(new String[]{"-width", "-height"});
        for (int i = 0 ; i < suffixNames.size() ; i++) {
            String suffixName = suffixNames.get(i);
            String _propertyName = String.format("%s%s", comps.get(0), suffixName);
            if (comps.size() == 2)
                _propertyName = String.format("%s@%s", _propertyName, comps.get(1));
            String _value = valueForProperty(_propertyName, _wh[i]);
            _wh[i] = _value;
        }

        float _width = mImpl.resolveLengthValueForProperty("", _wh[0]);
        float _height = mImpl.resolveLengthValueForProperty("", _wh[1]);
        Size size = new Size(_width, _height);
        return size;
    }

    // --------------------------------------------------------------------------------------------

    public UIFont resolveFontForProperty(String propertyName, String superviewSize) {
        // determine font parameters
        String family = fontFamilyForProperty(propertyName);
        String size = fontSizeForProperty(propertyName, superviewSize);

        // determine noScale flag
        String noScale = valueForProperty("font-no-scale");

        // set font parameters
        Font font;
        PapyrusFontFactory fontFactory = mImpl.getFontFactory();
        FontSpec fontSpec = mImpl.getFontSpec();

        // These assignments change the FontSpec object Impl returned, so its previous size is the
        // base for relative "em" sizes.
        fontSpec.family = family;
        if ( size.endsWith("em") ) {
            // Relative size: with a current spec size of 16 and "1.5em", atof reads 1.5 and the
            // new size is 24.
            fontSpec.size = fontSpec.size * atof(size);
        }
        else {
            fontSpec.size = atof(size);
        }
        // The flag is written only when the property is set, so otherwise the spec keeps its
        // current noScale value.
        if ( noScale != null && noScale.length() > 0 ) {
            fontSpec.noScale = PapyrusObject.boolForValue(noScale);
        }

        font = fontFactory.createFont(fontSpec);
        // Only a PapyrusFont carries a UIFont; any other Font from the factory yields null.
        if (font instanceof PapyrusFont) {
            return ((PapyrusFont) font).getUIFont();
        }
        return null;
    }

    /**
     * Expands a 1, 2 or 4+ value shorthand into top, right, bottom and left, then applies per-side
     * overrides and resolves each length.
     */
    public Side resolveSideForProperty(String propertyName) {
        String value = valueForProperty(propertyName);
        if (value.length() > 0) {
            value = value.replace(",", " ");
        } else {
            value = "0 0 0 0";
        }

        ArrayList<String> sides = NSString.getNonEmptyComponentsSeparatedByString(value, " ");
        String[] _sides = new String[4];
        // One value, e.g. "4", applies to all four sides.
        if (sides.size() < 2) {
            _sides[0] = sides.get(0);
            _sides[1] = sides.get(0);
            _sides[2] = sides.get(0);
            _sides[3] = sides.get(0);
        }
        else if (sides.size() < 4) {
            _sides[0] = sides.get(0);
            _sides[1] = sides.get(1);
            _sides[2] = sides.get(0);
            _sides[3] = sides.get(1);
        }
        else {
            _sides[0] = sides.get(0);
            _sides[1] = sides.get(1);
            _sides[2] = sides.get(2);
            _sides[3] = sides.get(3);
        }

        ArrayList<String> comps = NSString.getComponentsSeparatedByString(propertyName, "@");
        // The suffix order matches the _sides indices, top, right, bottom, left, so "padding-left"
        // overrides _sides[3].
        ArrayList<String> suffixNames = NSArray.getArrayWithObjects(new String[]{"-top", "-right", "-bottom", "-left"});
        for (int i = 0 ; i < suffixNames.size() ; i++) {
            String suffixName = suffixNames.get(i);
            String _propertyName = String.format("%s%s", comps.get(0), suffixName);
            if (comps.size() == 2)
                _propertyName = String.format("%s@%s", _propertyName, comps.get(1));
            String _value = valueForProperty(_propertyName, _sides[i]);
            _sides[i] = _value;
        }

        float _top = mImpl.resolveLengthValueForProperty("", _sides[0]);
        float _right = mImpl.resolveLengthValueForProperty("", _sides[1]);
        float _bottom = mImpl.resolveLengthValueForProperty("", _sides[2]);
        float _left = mImpl.resolveLengthValueForProperty("", _sides[3]);
        Side side = new Side(_top, _right, _bottom, _left);
        return side;
    }

    public UIView.UIViewContentMode contentModeForProperty(String propertyName, UIView.UIViewContentMode defaultValue) {
        String value = valueForProperty(propertyName);
        UIView.UIViewContentMode contentMode = (value.length() > 0 ? PapyrusObject.contentModeForValue(value) : defaultValue);
        return contentMode;
    }

    public NSText.NSTextAlignment textAlignmentForProperty(String propertyName, NSText.NSTextAlignment defaultValue) {
        String value = valueForProperty(propertyName);
        NSText.NSTextAlignment textAlignment = (value.length() > 0 ? PapyrusObject.textAlignmentForValue(value) : defaultValue);
        return textAlignment;
    }

    public NSParagraphStyle.NSLineBreakMode lineBreakModeForProperty(String propertyName, NSParagraphStyle.NSLineBreakMode defaultValue) {
        String value = valueForProperty(propertyName);
        NSParagraphStyle.NSLineBreakMode lineBreakMode = (value.length() > 0 ? PapyrusObject.lineBreakModeForValue(value) : defaultValue);
        return lineBreakMode;
    }

    public int colorForProperty(String propertyName, int defaultValue) {
        String value = valueForProperty(propertyName);
        int color = (value.length() > 0 ? PapyrusObject.colorForValue(value) : defaultValue);
        return color;
    }

    public BKGeometry.BKGravity gravityForProperty(String propertyName, BKGeometry.BKGravity defaultValue) {
        String value = valueForProperty(propertyName);
        BKGeometry.BKGravity gravity = (value.length() > 0 ? PapyrusObject.gravityForValue(value) : defaultValue);
        return gravity;
    }

    public Uri URLForProperty(String propertyName) {
        String value = valueForProperty(propertyName);
        // An empty value gives null, not a default.
        Uri url = (value.length() > 0 ? PapyrusObject.URLForValue(value) : null);
        return url;
    }

    // --------------------------------------------------------------------------------------------

    protected String fontFamilyForProperty(String propertyName) {
        String value = String.format("%s-family", propertyName);
        value = valueForProperty(value);
        value = (value.length() > 0 ? value : "sans-serif");
        return value;
    }

    /**
     * The superviewSize default lets an unset size inherit the enclosing view's size string before
     * the final "1".
     */
    protected String fontSizeForProperty(String propertyName, String superviewSize) {
        String value = String.format("%s-size", propertyName);
        value = valueForProperty(value, superviewSize);
        value = (value.length() > 0 ? value : "1");
        return value;
    }

    // --------------------------------------------------------------------------------------------

    protected static float atof(String s) {
        float v = 0.0f;
        float exp = 1.0f;
        int m = 0;
        for (int i = 0; i < s.length(); i++) {
            int c = s.charAt(i);
            if (c == '-' || c == '+') {
                if (i != 0) break;
                m = (c == '-') ? 1 : 0;
                c = '0'; // a leading sign is taken as a zero digit
            } else if (c == '.') {
                // Moving past the point switches to fractional mode. Each later digit is divided
                // by the current power of ten, so in "2.25" the digits add 0.2 and then 0.05.
                exp *= 10.0f;
                continue;
            } else if (c < '0' || c > '9') {
                break;
            }
            if (exp == 1.0f) {
                c -= '0';
                v = v*10 + c;
            } else {
                c -= '0';
                v += (c/exp);
                exp *= 10.0f;
            }
        }
        if (m==1) {
            v = -v;
        }
        return v;
    }

    // --------------------------------------------------------------------------------------------
}
// ------------------------------------------------------------------------------------------------
