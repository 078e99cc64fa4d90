/*
 * Wraps a UIImage for scripts and exposes resize and bytes, each of which returns a promise. Each
 * builds an executor that computes the result and calls onsuccess with it, or onerror with no
 * arguments, then releases both callbacks. createPromiseWithExecutor turns that executor into a
 * script promise.
 */
package net.jalsavo.papyrus.basekit;

import java.nio.ByteBuffer;

import net.jalsavo.papyrus.sbml.Size;

public class BKScriptImage extends JSObject implements BKScriptImageExport {

    private UIImage mImage;

    public BKScriptImage(BKScriptContext context, UIImage image) {
        super(context, BKScriptImageExport.class);
        mImage = image;
    }

    public UIImage getImage() {
        return mImage;
    }

    public Object resize(final int width, final int height) {
        final BKScriptContext context = (BKScriptContext) getContext();
        JSFunction executor = new JSFunction(context, "function") {
            public void function(Object onsuccess, Object onerror) {
                UIImage image = mImage.getResizedImageWithSize(new Size(width, height), true);
                // A null resized image rejects the promise instead of resolving it.
                if (image != null) {
                    context.callWithArguments(onsuccess, NSArray.getArrayWithObjects(new Object[]{image}));
                }
                else {
                    context.callWithArguments(onerror, null);
                }
                // Both callbacks are released on either path, whichever one was called.
                releaseValue(onsuccess);
                releaseValue(onerror);
            }
        };
        return context.createPromiseWithExecutor(executor);
    }

    public Object bytes() {
        final BKScriptContext context = (BKScriptContext) getContext();
        JSFunction executor = new JSFunction(context, "function") {
            public void function(Object onsuccess, Object onerror) {
                ByteBuffer bytes = mImage.getBitmapBytes();
                // The raw bitmap bytes reach scripts as a ByteBuffer; a null buffer rejects the
                // promise.
                if (bytes != null) {
                    context.callWithArguments(onsuccess, NSArray.getArrayWithObjects(new Object[]{bytes}));
                }
                else {
                    context.callWithArguments(onerror, null);
                }
                releaseValue(onsuccess);
                releaseValue(onerror);
            }
        };
        return context.createPromiseWithExecutor(executor);
    }

}
