/*
 * Wraps one J2V8 runtime: it evaluates scripts, reads and writes global properties, calls script
 * functions and converts values both ways through JSValueUtils and JSObjectUtils. JSObjects set as
 * globals are also kept in a map, so lookups return the same Java instance and release() can free
 * them. Errors from calls and scripts go to an optional handler. V8 handles returned to callers
 * are theirs to release, and release() must come last.
 */
package net.jalsavo.papyrus.basekit;

import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8ResultUndefined;
import com.eclipsesource.v8.V8Value;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;

public class JSContext {

    /**
     * Receives exceptions caught by callWithArguments and evaluateScript; when none is set they
     * are printed instead.
     */
    public interface ExceptionHandler {
        public void handle(Exception ex);
    }

    private JSVirtualMachine mVirtualMachine;
    private V8 mRuntime;
    private HashMap<String, JSObject> mObjects;
    private JSContext.ExceptionHandler mExceptionHandler;

    public JSContext(JSVirtualMachine virtualMachine) {
        this.mVirtualMachine = virtualMachine;
        this.mRuntime = V8.createV8Runtime();
        this.mObjects = new HashMap<String, JSObject>();
    }

    public JSVirtualMachine getVirtualMachine() {
        return this.mVirtualMachine;
    }

    public V8 getRuntime() {
        return this.mRuntime;
    }

    /**
     * In J2V8 the runtime is the global object itself, which is why releaseValue and twinValue
     * skip it.
     */
    public V8Value getGlobalObject() {
        return this.getRuntime();
    }

    public void setExceptionHandler(ExceptionHandler exceptionHandler) {
        this.mExceptionHandler = exceptionHandler;
    }

    /**
     * After the value is added, releaseValue frees it if it is a V8 value, so the caller hands
     * over that handle. A JSObject is also recorded under the key, replacing any earlier entry.
     */
    public void setObjectForKeyedSubscript(String key, Object object) {
        if (object instanceof JSObject) {
            this.mObjects.put(key, (JSObject)object);
        }
        JSObjectUtils.setValueForKey(this, this.mRuntime, key, object);
        this.releaseValue(object);
    }

    /**
     * A recorded JSObject comes back as the same Java instance. Otherwise the global property is
     * read, undefined becomes null, and any V8 handle returned must be released by the caller.
     */
    public Object getObjectForKeyedSubscript(String key) {
        if (this.mObjects.containsKey(key)) {
            return this.mObjects.get(key);
        }
        return JSObjectUtils.getValueForKey(this, this.mRuntime, key);
    }

    public void setObjectForKeyedSubscript(Object object, String key, Object value) {
        JSObjectUtils.setValueForKey(this, object, key, value);
    }

    public Object getObjectForKeyedSubscript(Object object, String key) {
        return JSObjectUtils.getValueForKey(this, object, key);
    }

    /**
     * The list becomes a new V8Array, which the finally block releases even when the call throws.
     * Exceptions go to handleException and give null. The result is returned unconverted.
     */
    public Object callWithArguments(Object function, ArrayList<Object> argumentsArray) {
        V8Function functionInstance = (V8Function)function;
        V8Array arguments = null;
        try {
            arguments = (V8Array)this.toValue(argumentsArray);
            Object result = functionInstance.call(null, arguments);
            return result;
        } catch (Exception ex) {
            this.handleException(ex);
        } finally {
            this.releaseValue(arguments);
        }
        return null;
    }

    public Object evaluateScript(String script) {
        try {
            // executeObjectScript throws V8ResultUndefined when the script's result is not an
            // object; that case returns null without calling the handler.
            return this.mRuntime.executeObjectScript(script);
        } catch (V8ResultUndefined ex) {
            // NOOP
        } catch (Exception ex) {
            this.handleException(ex);
        }
        return null;
    }

    /**
     * These readers return null for null without converting. Otherwise they pass release=true, so
     * the given V8 value is released by the conversion, except a function handed to toNative,
     * which is returned as is.
     */
    public Object toNative(Object object) {
        Object result = null;
        if (object != null) {
            result = JSValueUtils.toNative(this, object, true);
        }
        return result;
    }

    public HashMap<String, Object> toDictionary(Object object) {
        HashMap<String, Object> result = null;
        if (object != null) {
            result = JSValueUtils.toDictionary(this, object, true);
        }
        return result;
    }

    public ArrayList<Object> toArray(Object object) {
        ArrayList<Object> result = null;
        if (object != null) {
            result = JSValueUtils.toArray(this, object, true);
        }
        return result;
    }

    public ArrayList<Integer> toByteArray(Object object) {
        ArrayList<Integer> result = null;
        if (object != null) {
            result = JSValueUtils.toByteArray(this, object, true);
        }
        return result;
    }

    public Date toDate(Object object) {
        Date result = null;
        if (object != null) {
            result = JSValueUtils.toDate(this, object, true);
        }
        return result;
    }

    public Object[] toArguments(Object object, Class<?>[] types) {
        Object[] result = null;
        if (object != null) {
            result = JSValueUtils.toArguments(this, object, types, true);
        }
        return result;
    }

    /**
     * Only a Boolean counts; null or any other type, even the number 1, gives false.
     */
    public boolean toBoolean(Object object) {
        boolean result = false;
        if (object instanceof Boolean) {
            result = ((Boolean)object);
        }
        return result;
    }

    /**
     * Expects a map such as toDictionary produces; any other input, null included, gives null.
     */
    public Rect toRect(Object object) {
        Rect result = null;
        if (object instanceof HashMap) {
            HashMap<String, Object> dictionary = (HashMap<String, Object>)object;
            float x = NSDictionary.getFloatForKey(dictionary, "x");
            float y = NSDictionary.getFloatForKey(dictionary, "y");
            float width = NSDictionary.getFloatForKey(dictionary, "width");
            float height = NSDictionary.getFloatForKey(dictionary, "height");
            result = new Rect(x, y, width, height);
        }
        return result;
    }

    public Point toPoint(Object object) {
        Point result = null;
        if (object instanceof HashMap) {
            HashMap<String, Object> dictionary = (HashMap<String, Object>)object;
            float x = NSDictionary.getFloatForKey(dictionary, "x");
            float y = NSDictionary.getFloatForKey(dictionary, "y");
            result = new Point(x, y);
        }
        return result;
    }

    public Object toValue(Object object) {
        Object result = null;
        if (object != null) {
            result = JSValueUtils.toValue(this, object);
        }
        return result;
    }

    /**
     * Gives a second handle to the same value, which must be released on its own. Null is returned
     * for null, for non-V8 values and for the runtime.
     */
    public Object twinValue(Object object) {
        Object result = null;
        if (object != null) {
            result = JSValueUtils.twinValue(this, object);
        }
        return result;
    }

    public void releaseValue(Object object) {
        if (object != null) {
            JSValueUtils.releaseValue(this, object);
        }
    }

    protected void handleException(Exception ex) {
        if (this.mExceptionHandler != null) {
            this.mExceptionHandler.handle(ex);
        } else {
            ex.printStackTrace();
        }
    }

    /**
     * Registered JSObjects are released first, then the runtime. release(true) also checks for
     * handles left open, and any exception it throws is swallowed.
     */
    public void release() {
        for (JSObject object : this.mObjects.values()) {
            object.release();
        }
        try {
            this.mRuntime.release(true);
        } catch (Exception ex) {
            // NOOP
        }
    }

}
