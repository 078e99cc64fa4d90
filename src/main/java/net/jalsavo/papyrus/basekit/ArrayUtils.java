/*
 * Static helpers for arrays: reversed and sorted copies that leave the input unchanged,
 * list-to-array conversion with a runtime element type, identity search and a null fallback.
 */
package net.jalsavo.papyrus.basekit;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class ArrayUtils {
    
    public static <T> T[] getReverseArray(T[] array) {

        T[] targetArray = Arrays.copyOf(array, array.length);
        // The two indices swap toward the middle, so an odd-length array keeps its middle element
        // in place.
        for (int i = 0, j = targetArray.length - 1; i < j; i++, j--) {
            T temp = targetArray[i];
            targetArray[i] = targetArray[j];
            targetArray[j] = temp;
        }
        return targetArray;
    }
    
    public static <T> T[] getSortedArray(T[] array, Comparator<T> comparator) {

        T[] targetArray = Arrays.copyOf(array, array.length);
        // A null comparator returns an unsorted copy.
        if (comparator != null) {
            Arrays.sort(targetArray, comparator);
        }
        return targetArray;
    }

    public static <T> T[] toArray(ArrayList<T> list, Class<T> type) {

        // The array is made of the given element type, so the result can be assigned to String[].
        T[] array = (T[])Array.newInstance(type, list.size());
        for (int i = 0; i < list.size(); i++) {
            array[i] = list.get(i);
        }

        return array;
    }

    public static <T> int getIndexOfObject(T[] array, T object) {
        
        for (int i = 0; i < array.length; i++) {
            // Compares by identity, so an equal but distinct object is not found and
            // BaseKit.NotFound is returned.
            if (array[i] == object) {
                return i;
            }
        }
        
        return BaseKit.NotFound;
    }

    public static <T> T[] safeArray(T[] array, T[] defaultValue) {

        return (array != null ? array : defaultValue);
    }
}
