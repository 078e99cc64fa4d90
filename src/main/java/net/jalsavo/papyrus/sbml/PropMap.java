/*
 * A string-to-string property map whose getters return a default instead of null for missing keys.
 * The default is an empty string, 0 or a value the caller supplies.
 */
package net.jalsavo.papyrus.sbml;

import java.util.HashMap;
import java.util.Iterator;

public class PropMap {

    private final HashMap<String, String> mMap = new HashMap<String, String>();

    public PropMap() {}

    public PropMap(HashMap<String, String> hashMap) {
        // Entries are copied, so later changes to hashMap do not reach this map.
        this.mMap.putAll(hashMap);
    }

    public String get(String key) {
        String value = this.mMap.get(key);

        // A key that was put with a null value also returns the empty string, just like a missing
        // key.
        return value != null ? value : "";
    }

    public String get(String key, String defaultValue) {
        String value = this.mMap.get(key);

        return value != null ? value : defaultValue;
    }

    public float getFloat(String key) {
        String value = this.mMap.get(key);

        // The default applies only to a missing key. A stored value that is not a number makes
        // Float.parseFloat throw NumberFormatException: "1.5" gives 1.5f, while "abc" throws.
        return value != null ? Float.parseFloat(value) : 0;
    }

    public float getFloat(String key, float defaultValue) {
        String value = this.mMap.get(key);

        return value != null ? Float.parseFloat(value) : defaultValue;
    }

    public Iterator<String> keyIterator() {
        // Iterates the live key set; changing the map other than through this iterator's remove()
        // during iteration throws ConcurrentModificationException.
        return this.mMap.keySet().iterator();
    }

    public void put(String key, String value) {
        this.mMap.put(key, value);
    }

    public void putAll(HashMap<String, String> hashMap) {
        this.mMap.putAll(hashMap);
    }
}
