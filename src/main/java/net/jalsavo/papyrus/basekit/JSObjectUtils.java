/*
 * Reads and writes named properties of J2V8 objects, converting Java values into JavaScript ones
 * on the way in and mapping undefined to null on the way out.
 */
package net.jalsavo.papyrus.basekit;

import com.eclipsesource.v8.JavaCallback;
import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Object;
import com.eclipsesource.v8.V8Value;

public class JSObjectUtils {

    public static void setValueForKey(JSContext context, Object object, String key, Object value) {
        V8Object receiver = (V8Object)object;
        // A JavaCallback becomes a callable method under the key rather than a stored value.
        if (value instanceof JavaCallback) {
            receiver.registerJavaMethod((JavaCallback)value, key);
        } else {
            Object valueInstance = JSValueUtils.toValue(context, value);
            // Types are tested in order. Null becomes an explicit null property, while any other
            // unlisted type, such as Short or Character, is not set at all.
            if (valueInstance instanceof V8Value) {
                receiver.add(key, (V8Value)valueInstance);
                // Only a value created by the conversion, such as a V8Object built from a HashMap,
                // is released here. A V8 value passed in by the caller keeps its handle.
                if (valueInstance != value) {
                    ((V8Value)valueInstance).release();
                }
            } else if (valueInstance instanceof java.lang.String) {
                receiver.add(key, (java.lang.String)valueInstance);
            } else if (valueInstance instanceof Integer) {
                receiver.add(key, (Integer)valueInstance);
            } else if (valueInstance instanceof Long) {
                receiver.add(key, (Long)valueInstance);
            } else if (valueInstance instanceof Double) {
                receiver.add(key, (Double)valueInstance);
            } else if (valueInstance instanceof Float) {
                receiver.add(key, (Float)valueInstance);
            } else if (valueInstance instanceof Boolean) {
                receiver.add(key, (Boolean)valueInstance);
            } else if (valueInstance == null) {
                receiver.addNull(key);
            }
        }
    }

    public static Object getValueForKey(JSContext context, Object object, String key) {
        V8Object receiver = (V8Object)object;
        Object value = receiver.get(key);
        // Other values come back as J2V8 returns them; a V8 object is a handle the caller must
        // release.
        if (value != null && value.equals(V8.getUndefined())) {
            value = null;
        }
        return value;
    }

    public static boolean isUndefined(JSContext context, Object object) {
        V8Object receiver = (V8Object)object;
        return receiver.equals(V8.getUndefined());
    }

}
