/*
 * String-keyed map of BonValue built on a HashMap, whose typed getters read string values and
 * convert them. Booleans are the strings yes or no, dates are seconds since the epoch, and ints
 * are decimal text; a missing or non-string value gives null, false, 0 or the given default.
 */
package net.jalsavo.papyrus.bon;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public final class BonMap {
	private final HashMap<String, BonValue> mValueMap = new HashMap<String, BonValue>();

	public BonMap() {
		super();
	}

	public BonMap(HashMap<String, BonValue> map) {
		super();
		mValueMap.putAll(map);
	}

	public void clear() {
		mValueMap.clear();
	}

	public BonValue get(String key) {
		return mValueMap.get(key);
	}

	public BonArray getArrayForKey(String key) {
		BonValue value = mValueMap.get(key);
		if(value != null) {
			return value.toArray();
		}
		return null;
	}

	public boolean getBoolForKey(String key) {
		String value = getStringForKey(key);
		// Only the exact string "yes" gives true; "YES", "1" or a missing key give false.
		return value != null && value.equals("yes");
	}

	public boolean getBoolForKey(String key, boolean def) {
		String value = getStringForKey(key);
		if(value != null) {
			if (value.equals("yes")) {
				return true;
			} else if (value.equals("no")) {
                return false;
            }
        }
		return def;
	}

	public Date getDateForKey(String key) {
		String value = getStringForKey(key);
		if(value != null) {
			long timeMillis = 0;
			if(value.length() > 0) {
				// The string holds seconds, so "1500" becomes 1,500,000 ms; an empty string gives
				// the epoch, and non-numeric text throws NumberFormatException.
				timeMillis = Long.parseLong(value) * 1000;
			}
			return new Date(timeMillis);
		}
		return null;
	}

	public int getIntForKey(String key) {
		String value = getStringForKey(key);
		if(value != null) {
			// Non-numeric text throws NumberFormatException; only a missing or non-string value
			// returns 0.
			return Integer.parseInt(value);
		}
		return 0;
	}

	public BonMap getMapForKey(String key) {
		BonValue value = mValueMap.get(key);
		if(value != null) {
			return value.toMap();
		}
		return null;
	}

	public String getStringForKey(String key) {
		BonValue value = mValueMap.get(key);
		if(value != null) {
			return value.toString();
		}
		return null;
	}

	public boolean hasKey(String key) {
		// A key stored with a null value counts as absent here, though it still appears in keySet
		// and size.
		return mValueMap.get(key) != null;
	}

	public Iterator<String> keyIterator() {
		return mValueMap.keySet().iterator();
	}

	public Set<String> keySet() {
		return mValueMap.keySet();
	}

	public void put(String key, BonValue value) {
		mValueMap.put(key, value);
	}

	public void remove(String key) {
		mValueMap.remove(key);
	}

	public int size() {
		return mValueMap.size();
	}

	public HashMap<String, BonValue> toMap() {
		// Returns the live map, so changes made through it change this BonMap.
		return mValueMap;
	}
}
