/*
 * A progress bar element. It holds a value range (min, max, progress and an optional inversion)
 * and pushes a 0..1 fraction to an inner BKProgressView. setObject reads every setting from the
 * object's properties, with defaults of min 0, max 1 and progress 0. setProperties can later
 * change the three numbers. Each of the four value setters calls updateStatus, so the bar is
 * redrawn from the current state. Track and progress each take a solid color or an image. Images
 * are retained while held and released when replaced and in release(). initSubviews must create
 * mProgressView before any color, image or status update reaches it.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import java.util.HashMap;
import java.util.Locale;

import net.jalsavo.papyrus.basekit.BKProgressView;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.UIImage;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusProgressView extends PapyrusObjectView {
    //====================================================================================================
    // Helpers
    //====================================================================================================

    public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect bounds) {
        Size size = helper.resolveSizeForProperty("content-size");

        if (size.equals(new Size(0, 0))) {
            String imageName = helper.valueForProperty("track-image");
            if (imageName.length() > 0) {
                size = PapyrusObjectView.getSizeForImageNamed(imageName, helper);
            }
        }

        return size;
    }

    //====================================================================================================
    // Progress
    //====================================================================================================

    private float mMinValue;
    /**
     * Every value setter re-runs updateStatus, so setting min, max and progress in turn redraws
     * three times; a passing state such as max not above min is tolerated because updateStatus
     * then skips the push.
     */
    public void setMinValue(float minValue) {
        mMinValue = minValue;
        updateStatus();
    }
    public float getMinValue() {
        return mMinValue;
    }

    private float mMaxValue;
    public void setMaxValue(float maxValue) {
        mMaxValue = maxValue;
        updateStatus();
    }
    public float getMaxValue() {
        return mMaxValue;
    }

    private float mProgress;
    public void setProgress(float progress) {
        mProgress = progress;
        updateStatus();
    }
    public float getProgress() {
        return mProgress;
    }

    /**
     * When set, updateStatus mirrors progress inside the range, so the bar fills from the other
     * end.
     */
    private boolean mInvertsValue;
    public void setInvertsValue(boolean invertsValue) {
        mInvertsValue = invertsValue;
        updateStatus();
    }
    public boolean invertsValue() {
        return mInvertsValue;
    }

    //====================================================================================================
    // Instance Variables (Private)
    //====================================================================================================

    protected BKProgressView mProgressView;

    //====================================================================================================
    // Image
    //====================================================================================================

    private UIImage mTrackImage;
    /**
     * The old image is released before the new one is retained; when the retained result is null,
     * nothing is pushed and the inner view keeps the drawable it already had.
     */
    public void setTrackImage(UIImage image) {
        releaseImage(mTrackImage);
        mTrackImage = retainImage(image);

        if (mTrackImage != null) {
            mProgressView.setTrackImageDrawable(mTrackImage.getDrawable());
        }
    }
    public UIImage getTrackImage() {
        return mTrackImage;
    }

    private UIImage mProgressImage;
    public void setProgressImage(UIImage image) {
        releaseImage(mProgressImage);
        mProgressImage = retainImage(image);

        if (mProgressImage != null) {
            mProgressView.setProgressImageDrawable(mProgressImage.getDrawable());
        }
    }
    public UIImage getProgressImage() {
        return mProgressImage;
    }

    //====================================================================================================
    // Color
    //====================================================================================================

    private int mTrackColor;
    /**
     * Transparent stands for no color: the value is stored, but the inner view's track drawable is
     * left as it was.
     */
    public void setTrackColor(int color) {
        mTrackColor = color;

        if (mTrackColor != Color.TRANSPARENT) {
            mProgressView.setTrackImageDrawable(new ColorDrawable(mTrackColor));
        }
    }
    public int getTrackColor() {
        return mTrackColor;
    }

    private int mProgressColor;
    public void setProgressColor(int color) {
        mProgressColor = color;

        if (mProgressColor != Color.TRANSPARENT) {
            mProgressView.setProgressImageDrawable(new ColorDrawable(mProgressColor));
        }
    }
    public int getProgressColor() {
        return mProgressColor;
    }

    //====================================================================================================
    // Value
    //====================================================================================================

    @Override
    public String getValue() {
        // The US locale makes the decimal separator a dot on every device; %f gives six places, so
        // 0.5 becomes "0.500000".
        return String.format(Locale.US, "%f", mProgress);
    }

    //====================================================================================================
    // Property
    //====================================================================================================

    @Override
    public void setProperties(HashMap<String,Object> properties) {
        super.setProperties(properties);

        // Only the three numeric keys are handled here, and the superclass call above sees all
        // keys first; the map's key order does not matter, since each setter stores its value and
        // redraws.
        for (String name : properties.keySet()) {
            String value = NSDictionary.getStringForKey(properties, name);

            if (name.equals("min-value")) {
                setMinValue(NSString.floatValue(value));
            } else if (name.equals("max-value")) {
                setMaxValue(NSString.floatValue(value));
            } else if (name.equals("progress")) {
                setProgress(NSString.floatValue(value));
            }
        }
    }

    @Override
    public String valueForProperty(String name) {
        // These three values are reported only while max is positive; with max 0 or below, every
        // name, including these three, goes to the superclass lookup.
        if (mMaxValue > 0) {
            if (name.equals("min-value")) {
                return NSString.getStringWithDouble(mMinValue);
            } else if (name.equals("max-value")) {
                return NSString.getStringWithDouble(mMaxValue);
            } else if (name.equals("progress")) {
                return NSString.getStringWithDouble(mProgress);
            }
        }

        return super.valueForProperty(name);
    }

    //====================================================================================================
    // Object (Private)
    //====================================================================================================

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.setObject(object, helper);

        // The defaults give a 0..1 range with nothing filled. Colors are applied before images, so
        // when a part has both, the image drawable is the one left on the inner view.
        setMinValue(floatValueForProperty("min-value", 0));
        setMaxValue(floatValueForProperty("max-value", 1));
        setProgress(floatValueForProperty("progress", 0));
        setInvertsValue(boolValueForProperty("inverts-value", false));
        setTrackColor(colorForProperty("track-color", Color.TRANSPARENT));
        setProgressColor(colorForProperty("progress-color", Color.TRANSPARENT));
        setTrackImage(imageForProperty("track-image", false));
        setProgressImage(imageForProperty("progress-image", false));
    }

    @Override
    public void updateStatus() {
        super.updateStatus();

        // Inverting mirrors progress within min..max, then the result is clamped to min..max. For
        // example, with min 0, max 10 and progress 3 inverted, the value is 7 and the fraction is
        // 0.7. A non-inverted progress of 12 clamps to 10, giving 1.0.
        float progress = Math.min(Math.max(mInvertsValue ? mMinValue + mMaxValue - mProgress : mProgress, mMinValue), mMaxValue);

        // With max equal to or below min the division would be by zero or a negative span, so
        // nothing is pushed and the bar keeps its previous fraction.
        if (mMaxValue > mMinValue) {
            mProgressView.setProgressValue((progress - mMinValue) / (mMaxValue - mMinValue));
        }
    }

    //====================================================================================================
    // Layout (Private)
    //====================================================================================================

    @Override
    public void initSubviews() {
        super.initSubviews();

        // Created at the current bounds and set to resize with this view; every setter that
        // touches mProgressView depends on this having run.
        mProgressView = new BKProgressView(getContext(), getBounds());
        // flexible width | flexible height
        mProgressView.setAutoresizingMask(UIView.UIViewAutoresizingFlexibleSize);
        // A transparent background leaves only the track and progress drawables visible.
        mProgressView.setBackgroundColor(Color.TRANSPARENT);
        addView(mProgressView);
    }

    //====================================================================================================
    // Constructor/Destructor
    //====================================================================================================

    public PapyrusProgressView(Context context, Rect frame) {
        super(context, frame);
    }

    @Override
    public void release() {
        // Releases both held images, matching the retains made in their setters, and clears the
        // fields so they are not released a second time.
        super.release();

        releaseImage(mTrackImage);
        mTrackImage = null;

        releaseImage(mProgressImage);
        mProgressImage = null;
    }
}
