/*
 * Ordered list of BonValue elements backed by an ArrayList, with typed getters that return null
 * when an element is of another kind. Lists are shared, not copied: addAll and setValues add the
 * same BonValue objects, and values returns the live list.
 */
package net.jalsavo.papyrus.bon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public final class BonArray {
	private final ArrayList<BonValue> mValues = new ArrayList<BonValue>();

	public void add(BonValue value) {
		// A null value is dropped, so add never stores null.
		if(value != null) {
			mValues.add(value);
		}
	}

	public void addAll(BonArray bonArray) {
		mValues.addAll(bonArray.mValues);
	}

	public void clear() {
		mValues.clear();
	}

	public BonValue get(int index) {
		// Throws IndexOutOfBoundsException for an index outside 0 to size() - 1.
		return mValues.get(index);
	}

	public BonArray getArray(int index) {
		BonValue value = mValues.get(index);
		if(value != null) {
			return value.toArray();
		}
		return null;
	}

	public BonMap getMap(int index) {
		BonValue value = mValues.get(index);
		if(value != null) {
			return value.toMap();
		}
		return null;
	}

	public String getString(int index) {
		BonValue value = mValues.get(index);
		if(value != null) {
			return value.toString();
		}
		return null;
	}

	public void setValues(ArrayList<BonValue> values) {
		// Appends to the existing values rather than replacing them; a null list is ignored.
		if(values == null) return;
		mValues.addAll(values);
	}

	public int size() {
		return mValues.size();
	}

	public void sort(Comparator<BonValue> comparator) {
		Collections.sort(mValues, comparator);
	}

	public ArrayList<String> stringValues() {
		ArrayList<String> stringValues = new ArrayList<String>();
		for(BonValue value : mValues) {
			// Maps and arrays are skipped, so the result can be shorter than size().
			if(value.isString()) {
				stringValues.add(value.toString());
			}
		}
		return stringValues;
	}

	public ArrayList<BonValue> values() {
		return mValues;
	}
}
