/*
 * Lets a Java object act as a callable JavaScript function. J2V8 calls invoke, which uses
 * reflection to find the subclass method named at construction, converts the JavaScript arguments
 * to Java values, calls the method and converts the result back. The helper methods forward
 * conversions to the owning JSContext.
 */
package net.jalsavo.papyrus.basekit;

import com.eclipsesource.v8.JavaCallback;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Object;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.sbml.Point;

public class JSFunction implements JavaCallback {

    private JSContext mContext;
    private String mMethodName;

    public JSFunction(JSContext context, String methodName) {
        this.mContext = context;
        this.mMethodName = methodName;
    }

    public JSContext getContext() {
        return this.mContext;
    }

    /**
     * Looks up a global function by name, calls it, then releases the looked-up handle. The result
     * is passed back unconverted.
     */
    public Object callWithArguments(JSContext context, String functionName, ArrayList<Object> argumentsArray) {
        Object function = context.getObjectForKeyedSubscript(functionName);
        Object result = context.callWithArguments(function, argumentsArray);
        this.releaseValue(function);
        return result;
    }

    @Override
    public Object invoke(V8Object receiver, V8Array parameters) {
        // Only methods declared directly on the runtime class are searched, so inherited ones are
        // not found. Among same-named overloads, the first in reflection order is used. If nothing
        // matches, null is returned to JavaScript.
        for (Method m : this.getClass().getDeclaredMethods()) {
            if (m.getName().equals(this.mMethodName)) {
                // The arguments array is sized to the method's parameter count: missing arguments
                // become null and extra ones are dropped. A null reaching a primitive parameter
                // makes m.invoke throw.
                Object[] arguments = this.toArguments(parameters, m.getParameterTypes());
                try {
                    // Subclasses are mostly anonymous, so not public: Android invokes their public
                    // method anyway, while the JVM wants the access check lifted.
                    m.setAccessible(true);
                    Object result = m.invoke(this, arguments);
                    return this.toValue(result);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    throw new RuntimeException(ex);
                }
            }
        }
        return null;
    }

    protected Object toNative(Object object) {
        return this.mContext.toNative(object);
    }

    protected HashMap<String, Object> toDictionary(Object object) {
        return this.mContext.toDictionary(object);
    }

    protected ArrayList<Object> toArray(Object object) {
        return this.mContext.toArray(object);
    }

    protected ArrayList<Integer> toByteArray(Object object) {
        return this.mContext.toByteArray(object);
    }

    protected Object[] toArguments(Object object, Class<?>[] types) {
        return this.mContext.toArguments(object, types);
    }

    protected boolean toBoolean(Object object) {
        return this.mContext.toBoolean(object);
    }

    protected Point toPoint(Object object) {
        return this.mContext.toPoint(object);
    }

    protected Object toValue(Object object) {
        return this.mContext.toValue(object);
    }

    protected void releaseValue(Object object) {
        this.mContext.releaseValue(object);
    }

}
