package net.jalsavo.papyrus.basekit;

import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Static helpers over plain HashMap values, the companion of NSArray. Every getter accepts a null
 * dictionary and then answers as for a missing key.
 *
 * Typed getters convert what they can: numbers and numeric strings read as numbers, booleans are
 * Boolean values or the strings "yes" and "no", dates are Date values or seconds since the epoch,
 * and numbers read as strings in their shortest form (3.0 gives "3").
 */
@SuppressWarnings("unchecked")
public class NSDictionary {

    //
    // Files
    //

    /**
     * Reads a dictionary stored by writeToFile. Any failure, such as a missing file, gives a new
     * empty dictionary rather than null.
     */
    public static HashMap<String, Object> getDictionaryWithContentsOfFile(String path) {
        try {
            FileInputStream fis = new FileInputStream(path);
            ObjectInputStream ois;
            try {
                ois = new ObjectInputStream(fis);
            } catch (Exception exception) {
                fis.close();
                throw exception;
            }
            try {
                Object object = ois.readObject();
                if (object instanceof HashMap) {
                    return (HashMap<String, Object>) object;
                }
            } finally {
                ois.close();
            }
        } catch (Exception exception) {
        }
        return new HashMap<String, Object>();
    }

    /**
     * When atomically is set, the data goes to a temporary file beside path that is moved onto path
     * only once complete, so a failed write leaves the old file as it was. Missing parent
     * directories are created.
     */
    public static boolean writeToFile(Map<?, ?> dict, String path, boolean atomically) {
        File tmpFile = null;
        try {
            File file = new File(path);
            File directory = file.getAbsoluteFile().getParentFile();
            if (directory != null && !directory.isDirectory()) {
                directory.mkdirs();
            }
            // A temporary name of its own lets two writes of the same path run at once.
            tmpFile = atomically ? File.createTempFile(file.getName(), ".tmp", directory) : file;

            ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(tmpFile));
            try {
                oos.writeObject((dict instanceof HashMap) ? dict : new HashMap<Object, Object>(dict));
                oos.flush();
            } finally {
                oos.close();
            }

            if (atomically && !tmpFile.renameTo(file)) {
                tmpFile.delete();
                return false;
            }
            return true;
        } catch (Exception exception) {
            if (atomically && tmpFile != null) {
                tmpFile.delete();
            }
        }
        return false;
    }

    //
    // Getters
    //

    public static Object getObjectForKey(Map<?, ?> dict, String key) {
        return (dict != null) ? dict.get(key) : null;
    }

    /**
     * Walks nested dictionaries along a path of keys separated by "/", such as "Book/usesCache".
     * Null when a step is missing or is not a dictionary.
     */
    public static Object getObjectAtPath(Map<?, ?> dict, String path) {
        Object object = dict;
        for (String key : path.split("/")) {
            if (!(object instanceof Map)) {
                return null;
            }
            object = ((Map<?, ?>) object).get(key);
        }
        return object;
    }

    /**
     * Strings as they are; numbers in their shortest form; Boolean as "yes" or "no"; a Uri as its
     * text. Null for a missing key or any other value.
     */
    public static String getStringForKey(Map<?, ?> dict, String key) {
        return stringValue(getObjectForKey(dict, key));
    }

    public static String getStringForKey(Map<?, ?> dict, String key, String defaultValue) {
        String value = getStringForKey(dict, key);
        return (value != null) ? value : defaultValue;
    }

    /**
     * The string with every character that is not a digit removed, so "12,000원" gives "12000".
     * Null when the key holds no string or number.
     */
    public static String getDigitsForKey(Map<?, ?> dict, String key) {
        Object object = getObjectForKey(dict, key);
        if (object instanceof Number) {
            return String.valueOf(((Number) object).longValue());
        }
        String value = stringValue(object);
        return (value != null) ? value.replaceAll("[^0-9]", "") : null;
    }

    /**
     * Looks first for the key in the "localization" dictionary of the language (also in the
     * flattened form "localization.<language>.<key>" that toVariables makes), then for the key
     * itself.
     */
    public static String getLocalizedStringForKey(Map<?, ?> dict, String key, String language) {
        if (dict == null) {
            return null;
        }
        if (language != null) {
            Object localization = dict.get("localization");
            if (localization instanceof Map) {
                Object localizedDict = ((Map<?, ?>) localization).get(language);
                if (localizedDict instanceof Map) {
                    String value = getStringForKey((Map<?, ?>) localizedDict, key);
                    if (value != null) {
                        return value;
                    }
                }
            }
            String value = getStringForKey(dict, String.format("localization.%s.%s", language, key));
            if (value != null) {
                return value;
            }
        }
        return getStringForKey(dict, key);
    }

    /**
     * Numbers as they are; numeric strings as Long when integral, otherwise as Double; Boolean as
     * 1 or 0. Null for anything else.
     */
    public static Number getNumberForKey(Map<?, ?> dict, String key) {
        return numberValue(getObjectForKey(dict, key));
    }

    public static Number getNumberForKey(Map<?, ?> dict, String key, Number defaultValue) {
        Number value = getNumberForKey(dict, key);
        return (value != null) ? value : defaultValue;
    }

    /**
     * Numbers are truncated, so 3.7 gives 3. Missing or unreadable values give defaultValue.
     */
    public static int getIntegerForKey(Map<?, ?> dict, String key, int defaultValue) {
        Number value = getNumberForKey(dict, key);
        return (value != null) ? value.intValue() : defaultValue;
    }

    public static int getIntegerForKey(Map<?, ?> dict, String key) {
        return getIntegerForKey(dict, key, 0);
    }

    /**
     * Missing or unreadable values give 0.
     */
    public static float getFloatForKey(Map<?, ?> dict, String key) {
        Number value = getNumberForKey(dict, key);
        return (value != null) ? value.floatValue() : 0;
    }

    /**
     * True for Boolean true, the exact string "yes" and any non-zero number. Everything else,
     * "YES" and "true" included, is false.
     */
    public static boolean getBoolForKey(Map<?, ?> dict, String key) {
        return getBoolForKey(dict, key, false);
    }

    /**
     * Only a Boolean, a number or the strings "yes" and "no" decide; anything else gives
     * defaultValue.
     */
    public static boolean getBoolForKey(Map<?, ?> dict, String key, boolean defaultValue) {
        Object object = getObjectForKey(dict, key);
        if (object instanceof Boolean) {
            return (Boolean) object;
        } else if (object instanceof Number) {
            return ((Number) object).doubleValue() != 0;
        } else if (object instanceof String) {
            if (object.equals("yes")) {
                return true;
            } else if (object.equals("no")) {
                return false;
            }
        }
        return defaultValue;
    }

    /**
     * A Date as it is; a number, or a numeric string, as whole seconds since the epoch. Null otherwise.
     */
    public static Date getDateForKey(Map<?, ?> dict, String key) {
        Object object = getObjectForKey(dict, key);
        if (object instanceof Date) {
            return (Date) object;
        } else if (object instanceof Number) {
            return NSDate.getDateWithLong(((Number) object).longValue());
        } else if (object instanceof String) {
            Number seconds = numberValue(object);
            if (seconds != null) {
                return NSDate.getDateWithLong(seconds.longValue());
            }
        }
        return null;
    }

    public static Date getDateForKey(Map<?, ?> dict, String key, Date defaultValue) {
        Date value = getDateForKey(dict, key);
        return (value != null) ? value : defaultValue;
    }

    /**
     * A Uri as it is, or a non-empty string parsed as one. Null otherwise.
     */
    public static Uri getURLForKey(Map<?, ?> dict, String key) {
        Object object = getObjectForKey(dict, key);
        if (object instanceof Uri) {
            return (Uri) object;
        } else if (object instanceof String && ((String) object).length() > 0) {
            return Uri.parse((String) object);
        }
        return null;
    }

    /**
     * Null when the key holds no list. The element type is not checked.
     */
    public static <T> ArrayList<T> getArrayForKey(Map<?, ?> dict, String key) {
        Object object = getObjectForKey(dict, key);
        if (object instanceof ArrayList) {
            return (ArrayList<T>) object;
        } else if (object instanceof Collection) {
            return new ArrayList<T>((Collection<T>) object);
        }
        return null;
    }

    /**
     * Like getArrayForKey, but a new empty list instead of null.
     */
    public static <T> ArrayList<T> getSafeArrayForKey(Map<?, ?> dict, String key) {
        ArrayList<T> array = getArrayForKey(dict, key);
        return (array != null) ? array : new ArrayList<T>();
    }

    /**
     * Null when the key holds no dictionary. The value type is not checked.
     */
    public static <T> HashMap<String, T> getDictionaryForKey(Map<?, ?> dict, String key) {
        Object object = getObjectForKey(dict, key);
        if (object instanceof HashMap) {
            return (HashMap<String, T>) object;
        } else if (object instanceof Map) {
            return new HashMap<String, T>((Map<String, T>) object);
        }
        return null;
    }

    /**
     * Like getDictionaryForKey, but a new empty dictionary instead of null.
     */
    public static <T> HashMap<String, T> getSafeDictionaryForKey(Map<?, ?> dict, String key) {
        HashMap<String, T> value = getDictionaryForKey(dict, key);
        return (value != null) ? value : new HashMap<String, T>();
    }

    /**
     * A dictionary as it is, or a string of comma-separated key=value pairs as NSString.params
     * reads it. Never null: anything else gives an empty dictionary.
     */
    public static HashMap<String, Object> getParamsForKey(Map<?, ?> dict, String key) {
        Object object = getObjectForKey(dict, key);
        if (object instanceof Map) {
            return new HashMap<String, Object>((Map<String, ?>) object);
        } else if (object instanceof String) {
            return NSString.params((String) object);
        }
        return new HashMap<String, Object>();
    }

    /**
     * A string of comma-separated values split as NSString.values does: "a, b" gives [a, b]. Null
     * when the key holds no string.
     */
    public static ArrayList<String> getValuesForKey(Map<?, ?> dict, String key) {
        Object object = getObjectForKey(dict, key);
        if (object instanceof String) {
            return NSString.values((String) object);
        }
        return null;
    }

    //
    // Copies
    //

    /**
     * The dictionary itself, or a new empty one for null.
     */
    public static <K, V> HashMap<K, V> safeDictionary(HashMap<K, V> dict) {
        return (dict != null) ? dict : new HashMap<K, V>();
    }

    /**
     * A new dictionary with the entries of dict, then those of otherDict, which win on a shared
     * key. Either may be null.
     */
    public static HashMap<String, Object> getDictionaryByAddingEntriesFromDictionary(Map<?, ?> dict, Map<?, ?> otherDict) {
        HashMap<String, Object> result = new HashMap<String, Object>();
        if (dict != null) {
            result.putAll((Map<String, ?>) dict);
        }
        if (otherDict != null) {
            result.putAll((Map<String, ?>) otherDict);
        }
        return result;
    }

    /**
     * Turns a dictionary into template variables: every value as getStringForKey reads it, with
     * nested dictionaries flattened into dotted keys ({"a":{"b":1}} gives "a.b" = "1"). Null values
     * and lists are left out.
     */
    public static HashMap<String, String> toVariables(Map<?, ?> dict) {
        HashMap<String, String> variables = new HashMap<String, String>();
        addEntriesFromDictionary(variables, dict, "");
        return variables;
    }

    /**
     * Adds the entries of otherDict to dict under prefix + key, as toVariables converts them.
     * Example: prefix "product." and {"title":"A"} adds "product.title" = "A".
     */
    public static void addEntriesFromDictionary(Map<String, ?> dict, Map<?, ?> otherDict, String prefix) {
        if (otherDict == null) {
            return;
        }
        Map<String, Object> target = (Map<String, Object>) dict;
        for (Map.Entry<?, ?> entry : otherDict.entrySet()) {
            String key = prefix + entry.getKey();
            Object value = entry.getValue();
            if (value instanceof Map) {
                addEntriesFromDictionary(dict, (Map<String, ?>) value, key + ".");
            } else {
                String string = stringValue(value);
                if (string != null) {
                    target.put(key, string);
                }
            }
        }
    }

    //
    // Mutation methods
    //

    /**
     * Puts value under prefix + key; a null value removes that key.
     */
    public static void setValueForKey(Map<String, ? super String> dict, String value, String key, String prefix) {
        String fullKey = (prefix != null) ? prefix + key : key;
        if (value != null) {
            dict.put(fullKey, value);
        } else {
            dict.remove(fullKey);
        }
    }

    /**
     * Replaces the entries of dict with those of otherDict (none when null).
     */
    public static <V> void setDictionary(Map<String, V> dict, Map<String, ? extends V> otherDict) {
        if (dict == otherDict) {
            return;
        }
        dict.clear();
        if (otherDict != null) {
            dict.putAll(otherDict);
        }
    }

    public static void removeAllObjects(Map<?, ?> dict) {
        dict.clear();
    }

    public static void removeObjectsForKeys(Map<?, ?> dict, Collection<String> keys) {
        // A copy, because keys may be a view of dict itself, such as its keySet().
        for (String key : new ArrayList<String>(keys)) {
            dict.remove(key);
        }
    }

    //
    // Conversions
    //

    static String stringValue(Object object) {
        if (object instanceof String) {
            return (String) object;
        } else if (object instanceof Number) {
            return numberString((Number) object);
        } else if (object instanceof Boolean) {
            return ((Boolean) object) ? "yes" : "no";
        } else if (object instanceof Uri) {
            return object.toString();
        }
        return null;
    }

    static Number numberValue(Object object) {
        if (object instanceof Number) {
            return (Number) object;
        } else if (object instanceof Boolean) {
            return ((Boolean) object) ? 1 : 0;
        } else if (object instanceof String) {
            String string = ((String) object).trim();
            try {
                return Long.valueOf(string);
            } catch (NumberFormatException ignored) {
            }
            try {
                return Double.valueOf(string);
            } catch (NumberFormatException ignored) {
            }
        }
        return null;
    }

    private static String numberString(Number number) {
        if (number instanceof Double || number instanceof Float) {
            double value = number.doubleValue();
            if (value == Math.rint(value) && !Double.isInfinite(value) && Math.abs(value) < 1e15) {
                return String.valueOf((long) value);
            }
            return (number instanceof Float) ? String.valueOf(number.floatValue()) : String.valueOf(value);
        }
        return number.toString();
    }
}
