/*
 * Loads images from URIs away from the caller's thread. Each request is queued on the loader's
 * NSOperationQueue, the stream is decoded into a bitmap, and the handler receives a UIImage, or
 * null when opening or decoding fails. getSharedLoader hands out one shared instance.
 */
package net.jalsavo.papyrus.basekit;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;

import java.io.InputStream;

public class BKImageLoader {
    private static DispatchOnce sSharedLoaderOnce = new DispatchOnce();
    private static BKImageLoader sSharedLoader;

    public static BKImageLoader getSharedLoader() {
        // The block that creates the instance is passed through dispatchOnce, so repeated calls
        // return the same loader rather than building a new one.
        sSharedLoaderOnce.dispatchOnce(new RunBlock() {
            @Override
            public void run(Object results) {
                sSharedLoader = new BKImageLoader();
            }
        });

        return sSharedLoader;
    }


    private NSOperationQueue mQueue;

    public BKImageLoader() {
        mQueue = new NSOperationQueue();
    }

    public void loadImageAtURL(final Uri url, final RunBlock handler) {
        Runnable operation = new Runnable() {
            @Override
            public void run() {
                BitmapDrawable drawable = loadDrawableAtURL(url);
                UIImage image = null;
                if (drawable != null) {
                    image = new UIImage(drawable, 1);
                }
                // The handler runs inside the queued operation rather than on the caller's thread,
                // and it is also called with null, so it must handle both outcomes.
                handler.run(image);
            }
        };

        mQueue.addOperation(operation);
    }

    private BitmapDrawable loadDrawableAtURL(Uri url) {
        BitmapDrawable drawable = null;

        try {
            InputStream inputStream = URLUtils.getInputStream(url);
            FlushedInputStream fis = new FlushedInputStream(inputStream);
            Bitmap bitmap = BitmapFactory.decodeStream(fis);
            if (bitmap != null) {
                drawable = new BitmapDrawable(BaseKit.getResources(), bitmap);
            }
            fis.close();
            inputStream.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return drawable;
    }
}
