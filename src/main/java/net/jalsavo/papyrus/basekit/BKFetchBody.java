/*
 * Script-side fetch body over a buffered byte list. text, json and xml each return a promise whose
 * executor flattens the bytes to an array, decodes them with the given charset name or the
 * platform default, optionally parses the string and then settles. A missing buffer, a failed
 * decode or a null parse result rejects with no arguments; success resolves with one argument.
 * Resolve and reject are released after either outcome.
 */
package net.jalsavo.papyrus.basekit;

import java.util.ArrayList;
import java.util.HashMap;

public class BKFetchBody extends JSObject implements BKFetchBodyExport {

    /**
     * Body bytes as boxed values; null means no body, which makes every reader reject.
     */
    protected ArrayList<Byte> mData;

    public BKFetchBody(BKScriptContext context, Class<?> exportClass, ArrayList<Byte> data) {
        // A null export class falls back to the body interface, so subclasses can pass their own
        // wider export type.
        super(context, exportClass != null ? exportClass : BKFetchBodyExport.class);
        mData = data;
    }

    @Override
    public Object text(final Object charsetValue) {
        final BKScriptContext context = (BKScriptContext)getContext();
        return context.createPromiseWithExecutor(new JSFunction(context, "function") {
            public void function(Object resolve, Object reject) {
                byte[] data = mData != null ? DataUtils.getDataWithArray(mData) : null;
                String text = data != null ? toStringWithCharset(data, charsetValue) : null;
                if (text != null) {
                    context.callWithArguments(resolve, NSArray.getArrayWithObjects(text));
                }
                else {
                    context.callWithArguments(reject, null);
                }
                // Both callbacks are released whether the promise resolved or rejected.
                releaseValue(resolve);
                releaseValue(reject);
            }
        });
    }

    @Override
    public Object json(final Object charsetValue) {
        final BKScriptContext context = (BKScriptContext)getContext();
        return context.createPromiseWithExecutor(new JSFunction(context, "function") {
            public void function(Object resolve, Object reject) {
                byte[] data = mData != null ? DataUtils.getDataWithArray(mData) : null;
                String text = data != null ? toStringWithCharset(data, charsetValue) : null;
                // A null result from BKJsonParser becomes a rejection, the same as a missing body.
                Object object = text != null ? BKJsonParser.parseText(text) : null;
                if (object != null) {
                    context.callWithArguments(resolve, NSArray.getArrayWithObjects(object));
                }
                else {
                    context.callWithArguments(reject, null);
                }
                releaseValue(resolve);
                releaseValue(reject);
            }
        });
    }

    @Override
    public Object xml(final Object namespacesValue, final Object charsetValue) {
        final BKScriptContext context = (BKScriptContext)getContext();
        return context.createPromiseWithExecutor(new JSFunction(context, "function") {
            public void function(Object resolve, Object reject) {
                byte[] data = mData != null ? DataUtils.getDataWithArray(mData) : null;
                String text = data != null ? toStringWithCharset(data, charsetValue) : null;
                // Namespaces arrive as a HashMap and are turned into variables for the XML parser;
                // without them the parser gets null.
                HashMap namespaces = namespacesValue != null ? (HashMap)namespacesValue : null;
                Object object = text != null ? BKXmlParser.parseText(text, namespaces != null ? NSDictionary.toVariables(namespaces) : null) : null;
                if (object != null) {
                    context.callWithArguments(resolve, NSArray.getArrayWithObjects(object));
                }
                else {
                    context.callWithArguments(reject, null);
                }
                releaseValue(resolve);
                releaseValue(reject);
            }
        });
    }

    /**
     * A charset name that String doesn't support, or a value that isn't a String, throws inside
     * the try and yields null, which the callers treat as failure. With no charset, the bytes
     * decode in the platform default charset.
     */
    private String toStringWithCharset(byte[] data, Object charsetValue) {
        String text = null;
        if (charsetValue != null) {
            try {
                text = new String(data, 0, data.length, (String)charsetValue);
            }
            catch (Exception e) {
            }
        }
        else {
            text = new String(data, 0, data.length);
        }
        return text;
    }
}
