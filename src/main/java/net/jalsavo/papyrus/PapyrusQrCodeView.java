/*
 * An image view that shows a QR code for its "text" property. setObject reads "text" and also
 * "scale", which defaults to 1. setProperties can replace the text later. Both paths call
 * loadImageForText, which encodes on a background thread and hands the image to setImage on the
 * main thread. The bitmap size is the view's bounds times the scale, so the bounds should be set
 * before the text arrives.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.UIImage;
import net.jalsavo.papyrus.sbml.Rect;

public class PapyrusQrCodeView extends PapyrusImageView {
    //====================================================================================================
    // Object (Private)
    //====================================================================================================

    private String mText;
    /**
     * Multiplies the bounds to give the encoded pixel size and is passed to UIImage as its scale;
     * bounds of 100×100 at scale 2 ask for a 200×200 code.
     */
    private float mScale;

    //====================================================================================================
    // Constructor
    //====================================================================================================

    public PapyrusQrCodeView(Context context, Rect frame) {
        super(context, frame);
    }

    //====================================================================================================
    // Property
    //====================================================================================================

    @Override
    public void setProperties(HashMap<String,Object> properties) {
        super.setProperties(properties);

        for (String name : properties.keySet()) {
            String value = NSDictionary.getStringForKey(properties, name);

            if (name.equals("text")) {
                // Only the text can be updated this way; the scale stays as setObject read it.
                mText = value;
                loadImageForText(value);
            }
        }
    }

    //====================================================================================================
    // Object (Private)
    //====================================================================================================

    @Override
    public void setObject(final PapyrusObject object, PapyrusObjectHelper helper) {
        super.setObject(object, helper);

        // The null default means that when "text" is absent, no code is generated.
        mText = valueForProperty("text", null);
        mScale = floatValueForProperty("scale", 1);

        if (mText != null) {
            loadImageForText(mText);
        }
    }

    //====================================================================================================
    // Image
    //====================================================================================================

    protected void loadImageForText(final String text) {
        // Each call starts its own background job and nothing cancels an earlier one, so when
        // calls overlap, the image shown comes from whichever job finishes last.
        BaseKit.performBlockInBackground(new Runnable() {
            @Override
            public void run() {
                final UIImage image = generateQrCodeWithText(text);

                // A null image means encoding failed; the destroyed check keeps a view torn down
                // during encoding from getting an image.
                if (image != null && !destroyed()) {
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            setImage(image);
                        }
                    });
                }
            }
        });
    }

    protected UIImage generateQrCodeWithText(String text) {
        try {
            MultiFormatWriter encoder = new MultiFormatWriter();
            // Passing null hints uses the encoder's default options; the matrix it returns can be
            // larger than requested, so the real size is read back below.
            BitMatrix result = encoder.encode(text, BarcodeFormat.QR_CODE, (int)(getBounds().width * mScale), (int)(getBounds().height * mScale), null);

            int width = result.getWidth();
            int height = result.getHeight();
            // Row-major layout: pixel (x, y) sits at y*width + x, matching the stride of width
            // given to setPixels.
            int[] pixels = new int[width * height];

            for (int y = 0; y < height; y++) {
                int offset = y * width;

                for (int x = 0; x < width; x++) {
                    pixels[offset + x] = result.get(x, y) ? Color.BLACK: Color.WHITE;
                }
            }

            Bitmap bits = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bits.setPixels(pixels, 0, width, 0, 0, width, height);

            BitmapDrawable drawable = new BitmapDrawable(BaseKit.getResources(), bits);

            return new UIImage(drawable, mScale);
        } catch (Exception e) {
            return null;
        }
    }
}
