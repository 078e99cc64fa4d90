/*
 * Stores an action's parameters as string key/value pairs and reads them back as typed values. An
 * optional prefix scopes every lookup: names are prefixed before they reach the map, and
 * getProperties lists only the keys that begin with the prefix. Each typed getter reads the raw
 * string through valueForProperty and then converts it with a PapyrusObject, NSString, NSURL,
 * NSLocale or NSTimeZone helper. When a key is missing, each typed getter returns its own
 * fallback: null, zero, an empty map or a caller default.
 */
package net.jalsavo.papyrus;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.NSDateFormatter;
import net.jalsavo.papyrus.basekit.NSLocale;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.NSTimeZone;
import net.jalsavo.papyrus.basekit.NSURL;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.store.DisplayUnit;

public class PapyrusActionParams
{
    private String mPrefix;
    private DisplayUnit mDisplayUnit;
    /**
     * Keys are the full stored names. setValueForProperty stores its key exactly as given, while
     * the getters add the prefix, so a caller with a prefix set must store keys that already carry
     * it.
     */
    protected HashMap<String, String> mExtraDict = new HashMap<String, String>();

    public void setPrefix(String prefix)
    {
        mPrefix = prefix;
    }

    public String getPrefix()
    {
        return mPrefix;
    }

    public void setDisplayUnit(DisplayUnit displayUnit)
    {
        mDisplayUnit = displayUnit;
    }

    public DisplayUnit getDisplayUnit()
    {
        return mDisplayUnit;
    }

    /////////////////////////////////////////////////////////////////////////////////////

    public ArrayList<String> getProperties()
    {
        if (mPrefix != null) {
            ArrayList<String> properties = new ArrayList<String>();
            for (String key : mExtraDict.keySet()) {
                // Only keys that start with the prefix are kept. With prefix "btn-", the key
                // "btn-title" is listed but "title" is not.
                if (key.indexOf(mPrefix) == 0) {
                    properties.add(key);
                }
            }
            return properties;
        }
        else {
            // The result is a copy of the key set, in HashMap order, which is unspecified.
            return new ArrayList<String>(mExtraDict.keySet());
        }
    }

    public HashMap<String, Object> getAllValues()
    {
        HashMap<String, Object> allValues = new HashMap<String, Object>();
        ArrayList<String> properties = getProperties();
        for (String property : properties) {
            // The listed keys carry the prefix and valueForProperty adds it, so it is cut first.
            Object value = valueForProperty((mPrefix != null) ? property.substring(mPrefix.length()) : property);
            // Results are keyed by the full stored key. With prefix "ad-", the key "ad-unit" is
            // looked up as "unit", which is prefixed back to "ad-unit".
            allValues.put(property, value);
        }
        return allValues;
    }

    public String valueForProperty(String property)
    {
        property = getActualProperty(property);
        String value = mExtraDict.get(property);
        if (value != null) {
            return value;
        }
        else {
            return null;
        }
    }

    public String getActualProperty(String property)
    {
        if (mPrefix != null) {
            // For example, prefix "btn-" with property "title" looks up "btn-title".
            return String.format("%s%s", mPrefix, property);
        }
        else {
            return property;
        }
    }

    public void setValueForProperty(String property, String value)
    {
        mExtraDict.put(property, value);
    }

    public String valueForProperty(String property, String defaultValue)
    {
        String value = valueForProperty(property);
        return value != null ? value : defaultValue;
    }

    public int intValueForProperty(String property, int defaultValue)
    {
        String value = valueForProperty(property);
        // The default is used only when the key is absent. A present value is always converted by
        // intForValue, whatever its text.
        if (value != null) {
            int ret = PapyrusObject.intForValue(value);
            return ret;
        }
        return defaultValue;
    }

    public float floatValueForProperty(String property, float defaultValue)
    {
        String value = valueForProperty(property);
        if (value != null) {
            float ret = PapyrusObject.floatForValue(value);
            return ret;
        }
        return defaultValue;
    }

    public boolean boolValueForProperty(String property, boolean defaultValue)
    {
        String value = valueForProperty(property);
        if (value != null) {
            boolean ret = PapyrusObject.boolForValue(value);
            return ret;
        }
        return defaultValue;
    }

    public Point pointForProperty(String property)
    {
        String value = valueForProperty(property);
        if (value != null) {
            Point ret = PapyrusObject.pointForValue(value);
            return ret;
        }
        else {
            // A missing key gives (0, 0) rather than null, so callers can't tell it apart from a
            // stored zero point.
            return new Point(0, 0);
        }
    }

    public Number numberForProperty(String property)
    {
        String value = valueForProperty(property);
        if (value != null) {
            // The int from intForValue is autoboxed to an Integer. A missing key gives null
            // instead of a number.
            Number number = PapyrusObject.intForValue(value);
            return number;
        }
        else {
            return null;
        }
    }

    public Uri URLForProperty(String property)
    {
        String value = valueForProperty(property);
        if (value != null) {
            Uri url = NSURL.getURLWithString(value);
            return url;
        }
        else {
            return null;
        }
    }

    public Date dateForProperty(String property)
    {
        String value = valueForProperty(property);
        if (value != null) {
            String className = this.getClass().getName();
            
            // Formatters are shared per runtime class name, so each subclass gets its own. The
            // lock stops another thread from changing the format or locale between the set and the
            // parse.
            NSDateFormatter formatter = NSDateFormatter.getSharedFormatterForIdentifier(className);
            // The format and locale keys also go through the prefix. Without a "date-format"
            // value, the pattern "yyyy-MM-dd HH:mm:ss" is used.
            String format = valueForProperty("date-format", "yyyy-MM-dd HH:mm:ss");
            NSLocale locale = localeForProperty("date-locale");
            synchronized (formatter) {
                formatter.setDateFormat(format);
                // With no locale given, the shared formatter keeps whatever locale an earlier call
                // set on it.
                if (locale != null) {
                    formatter.setLocale(locale);
                }
                Date date = formatter.getDateFromString(value);
                return date;
            }
        }
        else {
            return null;
        }
    }

    public long timeIntervalForProperty(String property)
    {
        String value = valueForProperty(property);
        if (value != null) {
            long time = NSString.timeInterval(value);
            return time;
        }
        else {
            // A missing key returns 0, which looks the same as a stored zero interval.
            return 0;
        }
    }

    public NSLocale localeForProperty(String property)
    {
        String value = valueForProperty(property);
        if (value != null) {
            NSLocale locale = NSLocale.getLocaleWithIdentifier(value);
            return locale;
        }
        else {
            return null;
        }
    }

    public NSTimeZone timeZoneForProperty(String property)
    {
        String value = valueForProperty(property);
        if (value != null) {
            NSTimeZone timeZone = NSTimeZone.getTimeZoneWithAbbreviation(value);
            return timeZone;
        }
        else {
            return null;
        }
    }

    public ArrayList<String> valuesForProperty(String property)
    {
        String value = valueForProperty(property);
        if (value != null) {
            ArrayList<String> values = NSString.values(value);
            return values;
        }
        else {
            return null;
        }
    }

    public ArrayList<String> optionsForProperty(String property)
    {
        String value = valueForProperty(property);
        if (value != null) {
            ArrayList<String> options = NSString.options(value);
            return options;
        }
        else {
            return null;
        }
    }

    public HashMap<String, Object> paramsForProperty(String property)
    {
        // Starts with an empty map, so a missing key gives an empty map rather than the null that
        // valuesForProperty and optionsForProperty return.
        HashMap<String, Object> params = new HashMap<String, Object>();
        String value = valueForProperty(property);
        if (value != null) {
            params = NSString.params(value);
        }
        return params;
    }

    public String intentForProperty(String property)
    {
        String value = valueForProperty(property);
        if (value != null) {
            String ret = PapyrusObject.intentForValue(value);
            return ret;
        }
        return null;
    }

    /////////////////////////////////////////////////////////////////////////////////////

    public boolean hasValueForProperties(ArrayList<String> properties)
    {
        // Returns true at the first name that has a value. An empty list returns false, and each
        // name is prefixed before lookup.
        for (String property : properties) {
            if (valueForProperty(property) != null) {
                return true;
            }
        }
        return false;
    }
}
