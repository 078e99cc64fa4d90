/*
 * Exposes a CVImageBuffer to script through Bridge. image(format) returns a promise that converts
 * the buffer's raw data, width, height and pixel format into a UIImage. free() releases the
 * buffer's data.
 */
package net.jalsavo.papyrus.basekit;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import net.jalsavo.papyrus.sbml.Size;

public class BKImageBuffer {
    public interface Export {
        void free();
        Object image(String format);
    }

    public static class Bridge extends JSObject implements Export {
        @Override
        public Object image(String format) {
            return mImageBuffer.scriptImage((BKScriptContext)getContext(), format);
        }

        @Override
        public void free() {
            mImageBuffer.scriptFree((BKScriptContext)getContext());
        }

        private BKImageBuffer mImageBuffer;

        public Bridge(BKScriptContext context, BKImageBuffer imageBuffer) {
            super(context, Export.class);

            mImageBuffer = imageBuffer;
        }
    }


    private CVImageBuffer mSampleBuffer;

    public BKImageBuffer(CVImageBuffer sampleBuffer) {
        mSampleBuffer = sampleBuffer;
    }

    protected UIImage convertToImage(String ext) {
        Size size = new Size(mSampleBuffer.getWidth(), mSampleBuffer.getHeight());
        // getBitmapConfigForValue returns ARGB_8888 whatever value it is given, so ext does not
        // change the bitmap config used.
        Bitmap.Config bitmapConfig = getBitmapConfigForValue(ext);
        Drawable drawable = ImageUtils.convertImage(mSampleBuffer.getData(), mSampleBuffer.getFormat(), size, bitmapConfig);
        if (drawable != null) {
            return new UIImage(drawable, 1);
        } else {
            return null;
        }
    }

    protected Bitmap.Config getBitmapConfigForValue(String value) {
        return Bitmap.Config.ARGB_8888;
    }

    public Object scriptImage(final BKScriptContext context, final String ext) {
        JSFunction function = new JSFunction(context, "function") {
            public void function(Object resolve, Object reject) {
                UIImage image = BKImageBuffer.this.convertToImage(ext);
                // A null drawable from ImageUtils rejects the promise with no arguments, while
                // success resolves with the image as the single argument. Both functions are
                // released after either outcome.
                if (image != null) {
                    context.callWithArguments(resolve, NSArray.getArrayWithObjects(new Object[]{image}));

                } else {
                    context.callWithArguments(reject, null);
                }

                releaseValue(resolve);
                releaseValue(reject);
            }
        };
        return context.createPromiseWithExecutor(function);
    }

    /**
     * Frees the same data that convertToImage hands to ImageUtils, so it should follow any image
     * conversion that is still pending.
     */
    public void scriptFree(BKScriptContext context) {
        mSampleBuffer.freeData();
    }
}
