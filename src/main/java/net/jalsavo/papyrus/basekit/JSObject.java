/*
 * Builds a V8 object whose properties are the public methods of a given class. Each is bound so
 * that a JavaScript call runs that method on this instance, with converted arguments and a
 * converted result. Conversions are delegated to the context, which must be a BKScriptContext.
 */
package net.jalsavo.papyrus.basekit;

import com.eclipsesource.v8.JavaCallback;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Object;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;

public class JSObject extends V8Object {

    private BKScriptContext mContext;

    public JSObject(JSContext context, Class<?> cls) {
        super(context.getRuntime());
        // getMethods also returns inherited public methods, such as those of Object. cls must be
        // this object's class or a superclass; otherwise m.invoke fails and the error is rethrown
        // as a RuntimeException.
        for (final Method m : cls.getMethods()) {
            this.registerJavaMethod(new JavaCallback() {
                @Override
                public Object invoke(V8Object receiver, V8Array parameters) {
                    // mContext is assigned after registration, but these callbacks run only later,
                    // when script code calls them.
                    Object[] arguments = toArguments(parameters, m.getParameterTypes());
                    try {
                        Object result = m.invoke(JSObject.this, arguments);
                        return JSObject.this.toValue(result);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        throw new RuntimeException(ex);
                    }
                }
            }, m.getName());
        }
        // A context of any other type throws ClassCastException here, after the object has already
        // been created in the runtime.
        this.mContext = (BKScriptContext)context;
    }

    public JSContext getContext() {
        return this.mContext;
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

    protected Object[] toArguments(Object object, Class<?>[] types) {
        return this.mContext.toArguments(object, types);
    }

    protected Rect toRect(Object object) {
        return this.mContext.toRect(object);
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
