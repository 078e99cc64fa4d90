/*
 * Composite slider control made of a UISlider plus min/max icons and buttons, all supplied through
 * setters rather than built here. Value, range, continuity and thumb/track image calls are
 * forwarded to the slider. The slider's delegate events and the min/max button presses are relayed
 * to this control's own Delegate, with this control as the sender.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import net.jalsavo.papyrus.sbml.Rect;

public class BKMenuSlider extends BKView implements UISlider.Delegate {

    /* interface definitions */

    public interface Delegate {
        /**
         * Receives the value, touch and button events relayed by the menu slider; the button
         * callbacks also get the pressed view.
         */
        void menuSliderDidChangeValue(BKMenuSlider menuSlider, float value);
        void menuSliderDidPressMinButton(BKMenuSlider menuSlider, View button);
        void menuSliderDidPressMaxButton(BKMenuSlider menuSlider, View button);
        void menuSliderTouchDown(BKMenuSlider menuSlider);
        void menuSliderTouchUp(BKMenuSlider menuSlider);
    }

    /* data members */

    private Delegate mDelegate;
    private UISlider mSlider;
    private UIImageView mMinIcon;
    private UIImageView mMaxIcon;
    private UIButton mMinButton;
    private UIButton mMaxButton;

    /* constructors */

    public BKMenuSlider(Context context) {
        super(context);
    }

    public BKMenuSlider(Context context, Rect frame) {
        super(context, frame);
    }

    public BKMenuSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BKMenuSlider(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    /* public methods */

    public void setSlider(UISlider slider) {
        // The slider is only stored and isn't added as a subview here. The value, range and image
        // methods below all need it set first, or they fail on the null field.
        mSlider = slider;
    }

    public UISlider getSlider() {
        return mSlider;
    }

    public void setMinIcon(UIImageView minIcon) {
        // Icons and buttons are only stored and returned by these accessors.
        mMinIcon = minIcon;
    }

    public UIImageView getMinIcon() {
        return mMinIcon;
    }

    public void setMaxIcon(UIImageView maxIcon) {
        mMaxIcon = maxIcon;
    }

    public UIImageView getMaxIcon() {
        return mMaxIcon;
    }

    public void setMinButton(UIButton minButton) {
        mMinButton = minButton;
    }

    public UIButton getMinButton() {
        return mMinButton;
    }

    public void setMaxButton(UIButton maxButton) {
        mMaxButton = maxButton;
    }

    public UIButton getMaxButton() {
        return mMaxButton;
    }

    public void setValue(float value) {
        mSlider.setValue(value);
    }

    public float getValue() {
        return mSlider.getValue();
    }

    public void setMinimumValue(float minimumValue) {
        // Nothing is cached here; the getters read each value back from the slider.
        mSlider.setMinimumValue(minimumValue);
    }

    public float getMinimumValue() {
        return mSlider.getMinimumValue();
    }

    public void setMaximumValue(float maximumValue) {
        mSlider.setMaximumValue(maximumValue);
    }

    public float getMaximumValue() {
        return mSlider.getMaximumValue();
    }

    public void setContinuous(boolean continuous) {
        mSlider.setContinuous(continuous);
    }

    public boolean isContinuous() {
        return mSlider.isContinuous();
    }

    public void setThumbImage(UIImage thumbImage, int controlState) {
        mSlider.setThumbImage(thumbImage, controlState);
    }

    public UIImage getThumbImage(int controlState) {
        return mSlider.getThumbImage(controlState);
    }

    public void setMinimumTrackImage(UIImage minimumTrackImage, int controlState) {
        mSlider.setMinimumTrackImage(minimumTrackImage, controlState);
    }

    public UIImage getMinimumTrackImage(int controlState) {
        return mSlider.getMinimumTrackImage(controlState);
    }

    public void setMaximumTrackImage(UIImage maximumTrackImage, int controlState) {
        mSlider.setMaximumTrackImage(maximumTrackImage, controlState);
    }

    public UIImage getMaximumTrackImage(int controlState) {
        return mSlider.getMaximumTrackImage(controlState);
    }

    /**
     * Entry point for a min button press; the pressed view is passed to the delegate unchanged.
     */
    public void minButtonPressed(View button) {
        if (mDelegate != null) {
            mDelegate.menuSliderDidPressMinButton(this, button);
        }
    }

    public void maxButtonPressed(View button) {
        if (mDelegate != null) {
            mDelegate.menuSliderDidPressMaxButton(this, button);
        }
    }

    /* UISlider.Delegate methods */

    public void sliderDidChangeValue(UISlider slider, float value) {
        if (mDelegate != null) {
            mDelegate.menuSliderDidChangeValue(this, value);
        }
    }

    /**
     * Touch down and up are relayed as they come from the slider, with this control as the sender.
     */
    public void sliderTouchDown(UISlider slider) {
        if (mDelegate != null) {
            mDelegate.menuSliderTouchDown(this);
        }
    }

    public void sliderTouchUp(UISlider slider) {
        if (mDelegate != null) {
            mDelegate.menuSliderTouchUp(this);
        }
    }
};
