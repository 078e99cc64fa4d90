/*
 * Static helpers over ArrayList and Collection. They load and save lists through Java
 * serialization, build, sort, filter and reverse copies, and read elements by index with
 * conversion or a fallback instead of failing. Other helpers change a list in place. Most
 * non-mutating methods first copy the input into a new ArrayList, so the caller's collection is
 * left as it was. Every typed getter goes through getObjectAtIndex, which accepts a null list but
 * not an out-of-range index. getSortedArray and getReverseSortedArray rely on the reflective
 * comparator in getSortedArrayUsingSelector.
 */
package net.jalsavo.papyrus.basekit;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;

public class NSArray {

    /**
     * Both safeArray overloads fall back to this list for null, so every null input yields this
     * same list instance.
     */
    public final static Collection<?> EMPTY = new ArrayList<Object>();

    //
    // Class methods
    //

    public static <T> ArrayList<T> getArrayWithContentsOfFile(String path) {
        // Expects a file written by writeToFile holding one serialized ArrayList. Any failure is
        // swallowed and ends in a new empty list, just like a null object; failures include a
        // missing file, a bad stream, or an object that is not an ArrayList.
        try {
            FileInputStream fis = new FileInputStream(path);
            try {
                ObjectInputStream ois = new ObjectInputStream(fis);
                ArrayList<T> object =(ArrayList<T>) ois.readObject();
                ois.close();
                if (object != null) {
                    return object;
                }
            } finally {
                // Closes the file stream even when readObject throws; the exception still reaches
                // the outer catch.
                fis.close();
            }
        } catch (Exception exception) {
        }
        return new ArrayList<T>();
    }

    public static boolean writeToFile(ArrayList<?> array, String path, boolean atomically) {
        try {
            // With atomically set, the list is written to path plus ".tmp" and moved onto path
            // only after both streams close, e.g. "a/list.dat" is first written as
            // "a/list.dat.tmp", so a partly written stream stays in the temporary file.
            String tmpPath = atomically ? String.format("%s.tmp", path) : path;

            // The parent directory is created only when the target file is missing, since an
            // existing file implies its directory exists.
            if (! BKFileManager.fileExistsAtPath(path)) {
                String directoryPath = NSString.getStringByDeletingLastPathComponent(path);
                BKFileManager.createDirectoryAtPath(directoryPath, true);
            }

            FileOutputStream fos = new FileOutputStream(tmpPath);
            try {
                ObjectOutputStream oos = new ObjectOutputStream(fos);
                oos.writeObject(array);
                oos.flush();
                oos.close();
            } finally {
                fos.close();
            }

            if (atomically) {
                // Runs only after the streams are closed, so the file being moved is complete.
                BKFileManager.moveItemAtPath(tmpPath, path);
            }
            return true;
        } catch (Exception exception) {
        }
        // Any exception from creating the directory, writing or moving lands in the catch and
        // gives false.
        return false;
    }

    public static <T> ArrayList<T> getArrayWithObjects(T... objects) {
        return new ArrayList<T>(Arrays.asList(objects));
    }

    /**
     * Fills a new list with count references to the same object, e.g. ("x", 3) gives [x, x, x]. A
     * negative count throws from the ArrayList constructor.
     */
    public static <T> ArrayList<T> getArrayWithObjectForCount(T object, int count) {
        ArrayList<T> array = new ArrayList<T>(count);
        setObjectForCount(array, object, count);
        return array;
    }

    public static <T> ArrayList<T> getSortedArrayUsingSelector(Collection<T> collection, final String selectorName) {
        ArrayList<T> array = new ArrayList<T>(collection);
        Collections.sort(array, new Comparator<T>() {
            @Override
            public int compare(T object1, T object2) {
                // Looks up a public method named selectorName that takes object1's runtime class,
                // then calls it on object1 with object2 and uses its Integer result as the order.
                // Any failure leaves 0, so that pair counts as equal; failures include a missing
                // method or a null element.
                int result = 0;
                try {
                    Class executorClass = object1.getClass();
                    Method method = executorClass.getMethod(selectorName, object1.getClass());
                    result =(Integer) method.invoke(object1, object2);
                } catch (Exception exception) { }
                return result;
            }
        });
        return array;
    }

    public static <T> ArrayList<T> getSortedArrayUsingComparator(Collection<T> collection, Comparator<? super T> comparator) {
        ArrayList<T> array = new ArrayList<T>(collection);
        Collections.sort(array, comparator);
        return array;
    }

    public static <T> int getIndexOfObjectInSortedArrayUsingComparator(ArrayList<T> sortedArray, T object, Comparator<T> comparator) {
        // binarySearch returns the index when the object is found, otherwise -(insertion point) -
        // 1, and ~ turns that back into the insertion point. For example, searching 4 in [1, 3, 5]
        // returns -3, and ~(-3) is 2. The list must already be sorted by the same comparator.
        int index = Collections.binarySearch(sortedArray, object, comparator);
        if (index < 0) {
            index = ~index;
        }

        return index;
    }

    public static <T> ArrayList<T> getArrayByRemovingObjectsInArray(Collection<T> collection1, Collection<T> collection2) {
        ArrayList<T> array = new ArrayList<T>(collection1);
        // removeAll drops every element equal to any element of collection2, duplicates included.
        array.removeAll(collection2);
        return array;
    }

    @SuppressWarnings("unchecked")
    public static <T> ArrayList<T> getArrayKindOfClass(ArrayList<?> array, Class theClass) {
        ArrayList<T> result = new ArrayList<T>();
        for (Object object : array) {
            // Keeps elements whose runtime class is theClass or one of its subclasses or
            // implementers. A null element throws NullPointerException at getClass.
            if (theClass.isAssignableFrom(object.getClass())) {
                result.add((T) object);
            }
        }
        return result;
    }

    public static <T> ArrayList<T> getArrayBySortingRandomly(Collection<T> collection) {
        // A fresh clock-based seed is used for each call, and the copy leaves the input untouched.
        long seed = System.nanoTime();
        ArrayList<T> array = new ArrayList<T>(collection);
        Collections.shuffle(array, new Random(seed));
        return array;
    }

    public static <T> ArrayList<T> getSortedArray(Collection<T> collection) {
        // Sorts by calling each element's compareTo with the other element, through the reflective
        // comparator above.
        return NSArray.getSortedArrayUsingSelector(collection, "compareTo");
    }

    public static <T> ArrayList<T> getReversedArray(Collection<T> collection) {
        ArrayList<T> array = new ArrayList<T>(collection);
        Collections.reverse(array);
        return array;
    }

    public static <T> ArrayList<T> getReverseSortedArray(Collection<T> collection) {
        // Sorts ascending, then reverses the sorted copy, giving descending order.
        return NSArray.getReversedArray(NSArray.<T>getSortedArray(collection));
    }

    public static boolean hasKindOfClass(ArrayList<?> array, Class theClass) {
        for (Object object : array) {
            if (theClass.isAssignableFrom(object.getClass())) {
                return true;
            }
        }
        return false;
    }

    public static <T> Object getObjectAtIndex(ArrayList<?> array, int index) {
        if (array != null) {
            // A null list gives null, but an index outside 0..size-1 still throws from
            // ArrayList.get.
            return array.get(index);
        }
        return null;
    }

    public static <T> int getIndexOfObject(ArrayList<?> array, T object) {
        if (array != null) {
            // Matching uses equals. Both a null list and an absent object end in BaseKit.NotFound.
            int index = array.indexOf(object);
            if (index >= 0) {
                return index;
            }
        }
        // Not found
        return BaseKit.NotFound;
    }

    public static <T> ArrayList<T> getArrayAtIndex(ArrayList<?> array, int index) {
        Object object = getObjectAtIndex(array, index);
        // The element is returned only when it has the expected type; any other type, or null,
        // gives null. The same holds for the dictionary and string getters below.
        if (object instanceof ArrayList) {
            return (ArrayList<T>) object;
        }
        return null;
    }

    public static <T> HashMap<String,T> getDictionaryAtIndex(ArrayList<?> array, int index) {
        Object object = getObjectAtIndex(array, index);
        if (object instanceof HashMap) {
            return (HashMap<String,T>) object;
        }
        return null;
    }

    public static String getStringAtIndex(ArrayList<?> array, int index) {
        Object object = getObjectAtIndex(array, index);
        if (object instanceof String) {
            return (String) object;
        }
        return null;
    }

    public static Number getNumberAtIndex(ArrayList<?> array, int index) {
        Object object = getObjectAtIndex(array, index);
        // Numbers pass through unchanged. Strings are parsed as Double, so "12" comes back as
        // 12.0, and text that does not parse gives null.
        if (object != null) {
            if (object instanceof Number) {
                return (Number) object;
            } else if (object instanceof String) {
                try {
                    String string = (String) object;
                    return Double.valueOf(string);
                } catch (Exception exception) {
                }
            }
        }
        return null;
    }

    public static int getIntegerAtIndex(ArrayList<?> array, int index) {
        int integer = 0;
        Object object = getObjectAtIndex(array, index);
        if (object != null) {
            // Numbers are truncated by intValue, so 3.9 gives 3. Strings must hold integer text,
            // so "3.9" fails to parse and leaves 0, as do null and other types.
            if (object instanceof Number) {
                integer = ((Number) object).intValue();
            } else if (object instanceof String) {
                try {
                    String string = (String) object;
                    integer = Integer.valueOf(string);
                } catch (Exception exception) {
                }
            }
        }
        return integer;
    }

    public static float getFloatAtIndex(ArrayList<?> array, int index) {
        float value = 0;
        Object object = getObjectAtIndex(array, index);
        if (object != null) {
            // Same conversion as getIntegerAtIndex but with float parsing; the result is 0 when
            // nothing converts.
            if (object instanceof Number) {
                value = ((Number) object).floatValue();
            } else if (object instanceof String) {
                try {
                    String string = (String) object;
                    value = Float.valueOf(string);
                } catch (Exception exception) {
                }
            }
        }
        return value;
    }

    public static boolean getBoolAtIndex(ArrayList<?> array, int index) {
        boolean theBool = false;
        Object object = getObjectAtIndex(array, index);
        if (object != null) {
            // Only the exact string "yes" is true. "YES", "true" and every non-Boolean, non-string
            // value give false.
            if (object instanceof Boolean) {
                theBool = (Boolean) object;
            } else if (object instanceof String) {
                String string = (String) object;
                theBool = string.equals("yes");
            }
        }
        return theBool;
    }

    public static Date getDateAtIndex(ArrayList<?> array, int index) {
        Object object = getObjectAtIndex(array, index);
        if (object != null) {
            if (object instanceof Date) {
                return (Date) object;
            } else if (object instanceof Number) {
                return NSDate.getDateWithLong(((Number)object).longValue());
            } else if (object instanceof String) {
                try {
                    long timestamp = Long.valueOf((String)object);
                    return NSDate.getDateWithLong(timestamp);
                } catch (Exception ignored) { }
            }
        }
        return null;
    }

    public static <T> ArrayList<T> getObjectsAtIndexes(ArrayList<?> array, IndexSet indexSet) {
        ArrayList<T> result = new ArrayList<T>();
        // Results follow the index set's iteration order, and each index must lie within the list.
        for (int index : indexSet) {
            result.add((T) array.get(index));
        }
        return result;
    }

    //
    // Mutation methods
    //

    public static <T> void replaceObjectAtIndex(ArrayList<T> array, int index, Object object) {
        // Removing and then inserting at the same position replaces the element. The index must be
        // below size, or remove throws.
        array.remove(index);
        array.add(index, (T)object);
    }

    public static void removeObjectsInRange(ArrayList<?> array, NSRange range) {
        // Walks from the range's end down to its start so that each removal leaves the indexes
        // still to be removed in place. For example, location 2 with getMax() 5 removes 4, then 3,
        // then 2.
        for (int index = (int)range.getMax() - 1; index >= range.location; index --) {
            array.remove(index);
        }
    }

    public static void removeObjectsAtIndexes(ArrayList<?> array, IndexSet indexSet) {
        // Removes the highest index first so earlier removals do not shift the indexes still to
        // come. The int loop variable makes remove take a position rather than an object.
        for (int index : NSArray.getReverseSortedArray(indexSet)) {
            array.remove(index);
        }
    }

    public static void removeObjectsInArray(ArrayList<?> array1, ArrayList<?> array2) {
        array1.removeAll(array2);
    }

    public static void removeAllObjects(ArrayList<?> array) {
        array.clear();
    }

    public static <T> T getFirstObject(ArrayList<?> array) {
        // An empty list gives null instead of throwing; getLastObject does the same.
        if (array.size() > 0) {
            return (T)array.get(0);
        }
        return null;
    }

    public static <T> T getLastObject(ArrayList<?> array) {
        if (array.size() > 0) {
            return (T)array.get(array.size()-1);
        }
        return null;
    }

    @SuppressWarnings("unused")
    public static void removeLastObject(ArrayList<?> array) {
        if (array.size() > 0) {
            array.remove(array.size()-1);
        }
    }

    public static <T> void setArray(ArrayList<T> array, ArrayList<T> otherArray) {
        // The list is cleared first, so passing the same list as both arguments leaves it empty.
        array.clear();
        array.addAll(otherArray);
    }

    public static <T> void setObjectForCount(ArrayList<T> array, T object, int count) {
        // Replaces all content with count references to the object; addObjectForCount below
        // appends without clearing.
        array.clear();
        for (int index = 0; index < count; index ++) {
            array.add(object);
        }
    }

    public static <T> void addObjectForCount(ArrayList<T> array, T object, int count) {
        for (int index = 0; index < count; index ++) {
            array.add(object);
        }
    }

    public static <T> Collection<T> safeArray(Collection<T> collection) {
        // Every null input returns the shared EMPTY list, cast unchecked to the requested element
        // type.
        return collection != null ? collection : (Collection<T>)EMPTY;
    }

    public static <T> ArrayList<T> safeArray(ArrayList<T> array) {
        return array != null ? array : (ArrayList<T>)EMPTY;
    }
}
