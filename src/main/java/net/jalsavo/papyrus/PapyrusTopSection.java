/*
 * Reads a section's string properties and resolves them into lengths, points, sizes and four-sided
 * insets through a LengthResolver that calls back into this class for units. Composite properties
 * take values separated by commas or spaces. Per-part properties such as name-width or name-top
 * then override single parts, and they keep any "@" suffix of the name. dp and px are converted
 * here, and every other unit is left to the owning page.
 */
package net.jalsavo.papyrus;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.DisplayUtils;
import net.jalsavo.papyrus.basekit.NSArray;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.sbml.LengthResolver;
import net.jalsavo.papyrus.sbml.Node;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Section;
import net.jalsavo.papyrus.sbml.Side;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusTopSection implements LengthResolver.Delegate  {

    public PapyrusTopSection(Section targetSection, PapyrusPage owner) {
        mSection = targetSection;
        mOwner = owner;
        mLengthResolver = new LengthResolver(this);
    }

    /**
     * E.g. size = "10dp,20" gives width "10dp" and height "20", while a single value sets both.
     * Then size-width and size-height, or size-width@x for a property named size@x, override each
     * part when present and non-empty, before the lengths are resolved.
     */
    public Size resolveSizeForProperty(String propertyName) {
        Size size;

        String defaultValue = valueForProperty(propertyName);
        if(defaultValue != null && defaultValue.length() > 0) {
            defaultValue = defaultValue.replace(",", " ");
        } else {
            // An absent or empty property is treated as "0 0".
            defaultValue = "0 0";
        }
        ArrayList<String> components = NSString.getNonEmptyComponentsSeparatedByString(defaultValue, " ");
        String widthValue;
        String heightValue;
        if(components.size() < 2) {
            widthValue = components.get(0);
            heightValue = components.get(0);
        } else {
            widthValue = components.get(0);
            heightValue = components.get(1);
        }

        // A suffix is kept only when the name splits into exactly two parts at "@", and the part
        // name goes before it.
        ArrayList<String> componentsWithToken = NSString.getComponentsSeparatedByString(propertyName, "@");
        ArrayList<String> subComponents = NSArray.getArrayWithObjects(new String[]{"-width", "-height"});
        for (String token : subComponents) {
            String key = String.format("%s%s", componentsWithToken.get(0), token);
            if (componentsWithToken.size() == 2) {
                key = String.format("%s@%s", key, componentsWithToken.get(1));
            }
            switch(token) {
                case "-width":
                    widthValue = valueForProperty(key, widthValue);
                    break;
                case "-height":
                    heightValue = valueForProperty(key, heightValue);
                    break;
                default:
                    // Not reached, since only the two listed tokens are iterated.
                    throw new RuntimeException("Unsupported token found.");
            }
        }

        // Composite parts pass an empty property name to the resolver, unlike
        // resolveLengthForProperty.
        float width = getLengthResolver().resolveLength(mSection, "", widthValue);
        float height = getLengthResolver().resolveLength(mSection, "", heightValue);
        size = new Size(width, height);
        return size;
    }

    /**
     * Uses the same scheme as resolveSizeForProperty with -x and -y parts; e.g. "5 8" gives x 5
     * and y 8 before unit resolution.
     */
    public Point resolvePointForProperty(String propertyName) {
        Point point;

        String defaultValue = valueForProperty(propertyName);
        if(defaultValue != null && defaultValue.length() > 0) {
            defaultValue = defaultValue.replace(",", " ");
        } else {
            defaultValue = "0 0";
        }
        ArrayList<String> components = NSString.getNonEmptyComponentsSeparatedByString(defaultValue, " ");
        String xValue;
        String yValue;
        if(components.size() < 2) {
            xValue = components.get(0);
            yValue = components.get(0);
        } else {
            xValue = components.get(0);
            yValue = components.get(1);
        }

        ArrayList<String> componentsWithToken = NSString.getComponentsSeparatedByString(propertyName, "@");
        ArrayList<String> subComponents = NSArray.getArrayWithObjects(new String[]{"-x", "-y"});
        for (String token : subComponents) {
            String key = String.format("%s%s", componentsWithToken.get(0), token);
            if (componentsWithToken.size() == 2) {
                key = String.format("%s@%s", key, componentsWithToken.get(1));
            }
            switch(token) {
                case "-x":
                    xValue = valueForProperty(key, xValue);
                    break;
                case "-y":
                    yValue = valueForProperty(key, yValue);
                    break;
                default:
                    throw new RuntimeException("Unsupported token found.");
            }
        }

        float x = getLengthResolver().resolveLength(mSection, "", xValue);
        float y = getLengthResolver().resolveLength(mSection, "", yValue);
        point = new Point(x, y);
        return point;
    }

    public Side resolveSideForProperty(String propertyName) {
        Side side;

        String defaultValue = valueForProperty(propertyName);
        if(defaultValue != null && defaultValue.length() > 0) {
            defaultValue = defaultValue.replace(",", " ");
        } else {
            defaultValue = "0 0 0 0";
        }
        ArrayList<String> components = NSString.getNonEmptyComponentsSeparatedByString(defaultValue, " ");
        String topValue;
        String rightValue;
        String bottomValue;
        String leftValue;
        // One value sets all four sides. Two or three values take top and bottom from the first
        // and right and left from the second, ignoring a third. Four or more map in top, right,
        // bottom, left order. E.g. "4 8" gives top 4, right 8, bottom 4 and left 8.
        if(components.size() < 2) {
            topValue = components.get(0);
            rightValue = components.get(0);
            bottomValue = components.get(0);
            leftValue = components.get(0);
        } else if(components.size() < 4) {
            topValue = components.get(0);
            rightValue = components.get(1);
            bottomValue = components.get(0);
            leftValue = components.get(1);
        } else {
            topValue = components.get(0);
            rightValue = components.get(1);
            bottomValue = components.get(2);
            leftValue = components.get(3);
        }

        // Per-side overrides use -top, -right, -bottom and -left, with the same "@" suffix
        // handling as sizes.
        ArrayList<String> componentsWithToken = NSString.getComponentsSeparatedByString(propertyName, "@");
        ArrayList<String> subComponents = NSArray.getArrayWithObjects(new String[]{"-top", "-right", "-bottom", "-left"});
        for (String token : subComponents) {
            String key = String.format("%s%s", componentsWithToken.get(0), token);
            if (componentsWithToken.size() == 2) {
                key = String.format("%s@%s", key, componentsWithToken.get(1));
            }
            switch(token) {
                case "-top":
                    topValue = valueForProperty(key, topValue);
                    break;
                case "-right":
                    rightValue = valueForProperty(key, rightValue);
                    break;
                case "-bottom":
                    bottomValue = valueForProperty(key, bottomValue);
                    break;
                case "-left":
                    leftValue = valueForProperty(key, leftValue);
                    break;
                default:
                    throw new RuntimeException("Unsupported token found.");
            }
        }

        float top = getLengthResolver().resolveLength(mSection, "", topValue);
        float right = getLengthResolver().resolveLength(mSection, "", rightValue);
        float bottom = getLengthResolver().resolveLength(mSection, "", bottomValue);
        float left = getLengthResolver().resolveLength(mSection, "", leftValue);
        side = new Side(top, right, bottom, left);
        return side;
    }

    /**
     * An absent or empty property resolves to 0 without calling the resolver.
     */
    public float resolveLengthForProperty(String propertyName) {
        String value = valueForProperty(propertyName);
        if(value != null && value.length() > 0) {
            return getLengthResolver().resolveLength(mSection, propertyName, value);
        } else {
            return 0;
        }
    }

    public String valueForProperty(String propertyName) {
        return mSection.getProperty(propertyName);
    }

    /**
     * Empty strings count as absent, so the default is returned for them too.
     */
    public String valueForProperty(String propertyName, String defaultValue) {
        String value = valueForProperty(propertyName);
        return (value != null && value.length() > 0) ? value : defaultValue;
    }

    /**
     * An empty string counts as absent and yields the default.
     */
    public boolean boolValueForProperty(String propertyName, boolean defaultValue) {
        String value = valueForProperty(propertyName);
        return (value != null && value.length() > 0) ? PapyrusObject.boolForValue(value) : defaultValue;
    }

    /**
     * Splits on commas, trims each part and drops the empty ones; e.g. "a, ,b" gives [a, b].
     * Returns null only when the property is absent, and an empty list when every part is blank.
     */
    public ArrayList<String> valuesForProperty(String propertyName) {
        ArrayList<String> result;

        String value = valueForProperty(propertyName);
        if(value != null) {
            result = new ArrayList<String>();
            ArrayList<String> components = NSString.getComponentsSeparatedByString(value, ",");
            for(String component : components) {
                String trimmed = NSString.getStringByTrimmingWhitespaces(component);
                if(trimmed.length() > 0) {
                    result.add(trimmed);
                }
            }
        } else {
            result = null;
        }

        return result;
    }

    /**
     * An absent property yields an empty map rather than null.
     */
    public HashMap<String, Object> paramsForProperty(String propertyName) {
        String value = this.mSection.getProperty(propertyName);
        HashMap<String, Object> params;
        if(value != null) {
            params = NSString.params(value);
        } else {
            params = new HashMap<String, Object>();
        }
        return params;
    }

    /**
     * Creates the resolver if the field is null; the constructor already sets one.
     */
    protected LengthResolver getLengthResolver() {
        if(mLengthResolver == null) {
            mLengthResolver = new LengthResolver(this);
        }
        return mLengthResolver;
    }

    @Override
    public float resolveLengthUnit(LengthResolver resolver, Node node, String propertyName, String unitName) {
        float result;

        if(unitName.equals("dp")) {
            result = DisplayUtils.DP2PX(1);
        } else if(unitName.equals("px")) {
            result = 1;
        } else {
            result = mOwner.resolveLayoutUnit(unitName);
        }

        return result;
    }

    private LengthResolver mLengthResolver;

    private Section mSection;
    private PapyrusPage mOwner;
}
