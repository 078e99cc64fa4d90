/*
 * Holds one node of a JSON-like tree whose data is a String, a BonArray or a BonMap. fromNative
 * and toNative convert recursively between this tree and plain ArrayList, HashMap and String
 * objects, and toJSON serializes it through the inner JSONBuilder. Typed accessors return null
 * when the data is of another kind.
 */
package net.jalsavo.papyrus.bon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class BonValue {
	/**
	 * Any object given to the constructor is kept, but only String, BonArray and BonMap are
	 * recognised by the is and to methods.
	 */
	private Object mData = null;

	public BonValue(Object data) {
		mData = data;
	}

	public static BonValue fromNative(Object value) {
		if(value instanceof String) {
			return new BonValue(value);
		} else if(value instanceof ArrayList) {
			BonArray array = new BonArray();
			ArrayList<Object> objects = (ArrayList<Object>)value;
			for(Object object : objects) {
				BonValue bonValue = fromNative(object);
				array.add(bonValue);
			}
			return new BonValue(array);
		} else if(value instanceof HashMap) {
			BonMap map = new BonMap();
			HashMap objectMap = (HashMap)value;
			Set<Map.Entry<Object, Object>> entrySet = objectMap.entrySet();
			Iterator<Map.Entry<Object, Object>> entrySetIterator = entrySet.iterator();
			while(entrySetIterator.hasNext()) {
				Map.Entry<Object, Object> entry = entrySetIterator.next();
				// Entries whose keys are not Strings are dropped.
				if(entry.getKey() instanceof String) {
					BonValue bonValue = fromNative(entry.getValue());
					String key = (String)entry.getKey();
					map.put(key, bonValue);
				}
			}
			return new BonValue(map);
		}
		// Any other input, including null, numbers and booleans, becomes an empty string value.
		return new BonValue("");
	}

	public Object getData() {
		return mData;
	}

	public boolean isArray() {
		return (mData instanceof BonArray);
	}

	public boolean isMap() {
		return (mData instanceof BonMap);
	}

	public boolean isString() {
		return (mData instanceof String);
	}

	public BonArray toArray() {
		if(isArray()) {
			return (BonArray)mData;
		}
		return null;
	}

	public String toJSON() {
		JSONBuilder sb = new JSONBuilder();
		sb.appendValue(this);
		return sb.toString();
	}

	public BonMap toMap() {
		if(isMap()) {
			return (BonMap)mData;
		}
		return null;
	}

	public Object toNative() {
		if(isString()) {
			return mData;
		} else if(isArray()) {
			ArrayList<Object> nativeArray = new ArrayList<Object>();
			ArrayList<BonValue> bonValues = this.toArray().values();
			for (int i = 0; i < bonValues.size(); i++) {
				BonValue value = bonValues.get(i);
				Object nativeValue = value.toNative();
				nativeArray.add(nativeValue);
			}
			return nativeArray;
		} else if(isMap()) {
			HashMap<String, Object> nativeMap = new HashMap<String, Object>();
			BonMap bonMap = this.toMap();
			Iterator<String> keys = bonMap.keyIterator();
			while(keys.hasNext()) {
				String key = keys.next();
				BonValue value = bonMap.get(key);
				Object nativeValue = value.toNative();
				nativeMap.put(key, nativeValue);
			}
			return nativeMap;
		}
		// Data that is not a String, BonArray or BonMap converts to null.
		return null;
	}

	public String toString() {
		if(isString()) {
			return (String)mData;
		}
		// Returns null, not a description, for arrays and maps, so callers check isString first.
		return null;
	}

	/**
	 * Collects the JSON in one StringBuilder; toJSON makes a new builder for each call.
	 */
	private class JSONBuilder {
		private StringBuilder sb = new StringBuilder();

		private JSONBuilder() {
		}

		private void appendRaw(char chr) {
			sb.append(chr);
		}

		private void appendRaw(String str) {
			sb.append(str);
		}

		public void appendText(String text) {
			appendRaw("\"");
			for(int i = 0; i < text.length(); i++) {
				char c = text.charAt(i);
				String s = null;
				// Only these seven characters are escaped: a"b is written as "a\"b", and other
				// control characters are copied as they are.
				switch(c) {
					case '\b':
						s = "\\b";
						break;
					case '\f':
						s = "\\f";
						break;
					case '\n':
						s = "\\n";
						break;
					case '\r':
						s = "\\r";
						break;
					case '\t':
						s = "\\t";
						break;
					case '\"':
						s = "\\\"";
						break;
					case '\\':
						s = "\\\\";
						break;
				}
				if(s != null) {
					appendRaw(s);
				} else {
					appendRaw(c);
				}
			}
			appendRaw("\"");
		}

		public void appendValue(BonValue value) {
			if(value.isMap()) {
				appendRaw("{");
				BonMap map = value.toMap();
				Iterator<String> keys = map.keyIterator();
				// Members come out in HashMap iteration order, so their order is not fixed.
				while(keys.hasNext()) {
					String key = keys.next();
					appendText(key);
					appendRaw(":");
					appendValue(map.get(key));
					// A comma goes only between members: keys a and b give {"a":"1","b":"2"}.
					if(keys.hasNext()) {
						appendRaw(",");
					}
				}
				appendRaw("}");
			} else if(value.isArray()) {
				appendRaw("[");
				BonArray array = value.toArray();
				for(int i = 0; i < array.size(); i++) {
					appendValue(array.get(i));
					if(i < (array.size() - 1)) {
						appendRaw(",");
					}
				}
				appendRaw("]");
			} else if(value.isString()) {
				appendText(value.toString());
			} else {
				// Data of any other kind, such as an object passed straight to the constructor, is
				// written as null.
				appendRaw("null");
			}
		}

		public String toString() {
			return sb.toString();
		}
	}
}
