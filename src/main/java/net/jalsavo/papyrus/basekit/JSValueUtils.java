/*
 * Converts values between J2V8 and Java. The to* readers turn arrays and objects into ArrayList,
 * HashMap, Date and primitives, converting nested values through toNative and releasing the outer
 * value when release is true. The toValue overloads build new V8 values from Java maps, lists,
 * byte buffers, callbacks and dates. twinValue and releaseValue manage handle lifetimes and never
 * touch the runtime, which is the global object.
 */
package net.jalsavo.papyrus.basekit;

import com.eclipsesource.v8.JavaCallback;
import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8ArrayBuffer;
import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;
import com.eclipsesource.v8.V8Value;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class JSValueUtils {

    public static Object toNative(JSContext context, Object object, boolean release) {
        Object result = null;
        if (object == null) {
            result = null;
        } else if (object.equals(V8.getUndefined())) {
            result = null;
        } else {
            // Functions are returned unconverted and unreleased, so the caller keeps the handle.
            if (object instanceof V8Function) {
                result = object;
            } else if (object instanceof V8Array) {
                result = JSValueUtils.toArray(context, object, release);
            } else if (object instanceof V8Object) {
                Object getTime = ((V8Object)object).get("getTime");
                boolean isDate = (getTime instanceof V8Function);
                JSValueUtils.releaseValue(context, getTime);
                if (isDate) {
                    result = JSValueUtils.toDate(context, object, release);
                } else {
                    result = JSValueUtils.toDictionary(context, object, release);
                }
            } else {
                // Primitives such as Integer, Double, String and Boolean pass through;
                // releaseValue ignores them.
                result = object;
                if (release) {
                    JSValueUtils.releaseValue(context, object);
                }
            }
        }
        return result;
    }

    public static HashMap<String, Object> toDictionary(JSContext context, Object object, boolean release) {
        HashMap<String, Object> result = new HashMap<String, Object>();
        V8Object receiver = (V8Object)object;
        for (String key: receiver.getKeys()) {
            Object value = receiver.get(key);
            // Each child goes through context.toNative with release on, so {a: {b: 1}} yields a
            // map holding another map, and no child handles stay open.
            result.put(key, context.toNative(value));
        }
        if (release) {
            JSValueUtils.releaseValue(context, object);
        }
        return result;
    }

    public static ArrayList<Object> toArray(JSContext context, Object object, boolean release) {
        ArrayList<Object> result = new ArrayList<Object>();
        V8Array receiver = (V8Array)object;
        for (int i = 0; i < receiver.length(); i++) {
            Object item = receiver.get(i);
            result.add(context.toNative(item));
        }
        if (release) {
            JSValueUtils.releaseValue(context, object);
        }
        return result;
    }

    public static ArrayList<Integer> toByteArray(JSContext context, Object object, boolean release) {
        ArrayList<Integer> result = new ArrayList<Integer>();
        V8Array receiver = (V8Array)object;
        for (int i = 0; i < receiver.length(); i++) {
            // Elements are read with getInteger rather than converted, so they must be JavaScript
            // integers.
            int item = receiver.getInteger(i);
            result.add(item);
        }
        if (release) {
            JSValueUtils.releaseValue(context, object);
        }
        return result;
    }

    public static Date toDate(JSContext context, Object object, boolean release) {
        V8Object receiver = (V8Object)object;
        V8Function function = (V8Function)receiver.get("getTime");
        // getTime gives milliseconds since the epoch as a double, and the cast to long truncates
        // it, so 1.9 becomes 1 ms. The function handle is always released.
        double result = (double)function.call(receiver, null);
        JSValueUtils.releaseValue(context, function);
        if (release) {
            JSValueUtils.releaseValue(context, object);
        }
        return new Date((long)result);
    }

    public static Object[] toArguments(JSContext context, Object object, Class<?>[] types, boolean release) {
        // types is used only for its count. With three parameter types and one JavaScript
        // argument, the result is [converted argument, null, null], and arguments beyond
        // types.length are ignored.
        Object[] result = new Object[types.length];
        V8Array receiver = (V8Array)object;
        for (int i = 0; i < types.length; i++) {
            if (i < receiver.length()) {
                Object item = receiver.get(i);
                result[i] = context.toNative(item);
            } else {
                result[i] = null;
            }
        }
        if (release) {
            JSValueUtils.releaseValue(context, object);
        }
        return result;
    }

    /**
     * Dispatch is on the runtime type. Anything else, including existing V8 values, primitives and
     * null, is returned unchanged.
     */
    public static Object toValue(JSContext context, Object object) {
        Object result = null;
        if (object instanceof HashMap) {
            result = JSValueUtils.toValue(context, (HashMap<String, Object>)object);
        } else if (object instanceof ArrayList) {
            result = JSValueUtils.toValue(context, (ArrayList<Object>)object);
        } else if (object instanceof ByteBuffer) {
            result = JSValueUtils.toValue(context, (ByteBuffer)object);
        } else if (object instanceof JavaCallback) {
            result = JSValueUtils.toValue(context, (JavaCallback)object);
        } else if (object instanceof Date) {
            result = JSValueUtils.toValue(context, (Date)object);
        } else {
            result = object;
        }
        return result;
    }

    public static Object toValue(JSContext context, HashMap<String, Object> dictionary) {
        V8Object result = new V8Object(context.getRuntime());
        for (String key : dictionary.keySet()) {
            // Each value is converted, added, then released, so a V8 value already in the map is
            // released too and its handle passes to this call. The new object belongs to the
            // caller.
            Object value = context.toValue(dictionary.get(key));
            JSObjectUtils.setValueForKey(context, result, key, value);
            JSValueUtils.releaseValue(context, value);
        }
        return result;
    }

    public static Object toValue(JSContext context, ArrayList<Object> array) {
        V8Array result = new V8Array(context.getRuntime());
        for (Object object : array) {
            Object value = context.toValue(object);
            result.push(value);
            JSValueUtils.releaseValue(context, value);
        }
        return result;
    }

    public static Object toValue(JSContext context, ByteBuffer byteBuffer) {
        V8ArrayBuffer result = new V8ArrayBuffer(context.getRuntime(), byteBuffer);
        return result;
    }

    public static Object toValue(JSContext context, JavaCallback function) {
        V8Function result = new V8Function(context.getRuntime(), function);
        return result;
    }

    public static Object toValue(JSContext context, Date date) {
        long timestamp = date.getTime();
        // A date is rebuilt by running a script; 0 ms, for example, gives the source new Date(0).
        // The object returned is a new handle owned by the caller.
        return context.getRuntime().executeScript("new Date(" + timestamp + ")");
    }

    public static Object twinValue(JSContext context, Object object) {
        if (object instanceof V8Value) {
            V8Value receiver = (V8Value)object;
            // The runtime is skipped because it is the global object returned by
            // JSContext.getGlobalObject, so null is returned for it as well as for non-V8 values.
            if (receiver != context.getRuntime()) {
                return receiver.twin();
            }
        }
        return null;
    }

    public static void releaseValue(JSContext context, Object object) {
        if (object instanceof V8Value) {
            V8Value receiver = (V8Value)object;
            // Releasing the runtime would tear down the whole context, so only other V8 values are
            // released; non-V8 values are ignored.
            if (receiver != context.getRuntime()) {
                receiver.release();
            }
        }
    }

}
