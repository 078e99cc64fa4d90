package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.UIImage;
import net.jalsavo.papyrus.basekit.UISlider;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

/**
 * 슬라이더(슬라이드 바)를 제공하는 컨트롤입니다.
 * 변경 콜백으로 지정된 액션이나 스크립트를 호출할 수 있습니다.
 * @property          min-value : 최소값을 나타냅니다. default = 0
 * @property          max-value : 최대값을 나타냅니다. default = 1
 * @property           progress : Single, 현재 값을 나타냅니다. default = 0
 * @property               step : Single, 단계별 증가값을 나타냅니다. default = 0.1
 * @property      vertical-mode : Boolean, 세로 방향 모드 여부를 나타냅니다. default = NO
 * @property        track-color : Integer, 트랙 색상을 나타냅니다.
 * @property        track-image : Image, 트랙에 사용할 이미지 입니다.
 * @property       scroll-color : Integer, 스크롤된 구간의 색상을 나타냅니다.
 * @property       scroll-image : Image, 스크롤된 구간에 사용할 이미지 입니다.
 * @property scroll-thumb-color : Integer, 스크롤 인디케이터(썸)의 색상을 나타냅니다.
 * @property scroll-thumb-image : Image, 스크롤 인디케이터(썸)에 사용할 이미지 입니다.
 *
 * @property 미지원 min-value-image : Image, 최소값 쪽 끝에 표시될 이미지 입니다.
 * @property 미지원 max-value-image : Image, 최대값 쪽 끝에 표시될 이미지 입니다.
 *
 * @property action-when-touched-down : ActionName, 슬라이더가 처음으로 터치 되었을 때 수행할 액션을 지정합니다.
 * @property params-when-touched-down : Params, 슬라이더가 처음으로 터치 되었을 때 액션의 파라미터입니다.
 * @property script-when-touched-down : Script, 슬라이더가 처음으로 터치 되었을 때 수행될 스크립트입니다.
 * @property form-when-touched-down   : Script, script form 설정입니다.
 *
 * @property action-when-touched-up   : ActionName, 슬라이더가 터치 해제 될 때 수행할 액션을 지정합니다.
 * @property params-when-touched-up   : Params, 슬라이더가 터치 해제 될 때 액션의 파라미터입니다.
 * @property script-when-touched-up   : Script, 슬라이더가 터치 해제 될 때 수행될 스크립트입니다.
 * @property form-when-touched-up     : Script, script form 설정입니다.
 *
 * @property action-when-changed   : ActionName, 슬라이더 값이 변경 될 때 수행할 액션을 지정합니다.
 * @property params-when-changed   : Params, 슬라이더 값이 변경 될 때 액션의 파라미터입니다.
 * @property script-when-changed   : Script, 슬라이더 값이 변경 될 때 수행될 스크립트입니다.
 * @property form-when-changed     : Script, script form 설정입니다.
 *
 * <pre><object type="slider" id="mySlider"
 *            l="0" t="0" w="400" h="20"
 *            min-value="0"
 *            max-value="1"
 *            progress="0"
 *            step="0.1"
 *            scroll-color="#800000"
  *           track-color="#EEEEEE" />
 * </pre>
 * 위는 400x20 pt 사이즈의 슬라이더를 나타냅니다.
 *
 */
public class PapyrusSlider extends PapyrusInputControl implements UISlider.Delegate {

    public interface Observer {
        public void sliderDidTouchedDown(PapyrusSlider slider);
        public void sliderDidTouchedUp(PapyrusSlider slider);
    }

    /**
     * Uses the "content-size" property; when that is 0x0 and "track-image" names an image, the
     * track image's size is used instead. With no content size and an empty track-image name, the
     * result stays 0x0.
     */
    public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect basisBounds) {
        Size sizeFromDefinition = helper.resolveSizeForProperty("content-size");

        if (sizeFromDefinition.equals(new Size(0, 0))) {
            String trackImageName = helper.valueForProperty("track-image");
            if (trackImageName.length() > 0) {
                sizeFromDefinition = PapyrusObjectView.getSizeForImageNamed(trackImageName, helper);
            }
        }

        return sizeFromDefinition;
    }

    protected UISlider mSlider;
    private UIImage mTrackImage;
    private UIImage mScrollImage;
    private UIImage mScrollThumbImage;
    protected ArrayList<Observer> mObservers;
    private float mStep;
    private boolean mVerticalMode;
    private boolean mSliding;

    public PapyrusSlider(Context context, Rect bounds) {
        super(context, bounds);
    }

    @Override
    public void initAttributes() {
        super.initAttributes();

        mObservers = new ArrayList<Observer>();
    }

    @Override
    public void initSubviews() {
        super.initSubviews();

        mSlider = new UISlider(getContext(), getBounds());
        // flexible width and height
        mSlider.setAutoresizingMask(UIView.UIViewAutoresizingFlexibleSize);
        mSlider.setBackgroundColor(Color.TRANSPARENT);
        mSlider.setDelegate(this);
        addView(mSlider);
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.setObject(object, helper);

        // Min and max are applied before progress, so progress is set against the final range.
        setMinValue(floatValueForProperty("min-value", 0));
        setMaxValue(floatValueForProperty("max-value", 1));
        setProgress(floatValueForProperty("progress", 0));
        setStep(floatValueForProperty("step", 0.1f));
        setVerticalMode(boolValueForProperty("vertical-mode", false));
        setTrackColor(colorForProperty("track-color", Color.TRANSPARENT));
        setScrollColor(colorForProperty("scroll-color", Color.TRANSPARENT));
        setScrollThumbColor(colorForProperty("scroll-thumb-color", Color.TRANSPARENT));
        setTrackImage(imageForProperty("track-image", false));
        setScrollImage(imageForProperty("scroll-image", false));
        setScrollThumbImage(imageForProperty("scroll-thumb-image", false));
        setMinValueImage(imageForProperty("min-value-image", false));
        setMaxValueImage(imageForProperty("max-value-image", false));
    }

    public void setMinValue(float value) {
        // While a drag is in progress (mSliding), values set from scripts or property updates are
        // dropped, so they cannot move the thumb out from under the user's finger. The same
        // applies to setMaxValue and setProgress.
        if (!mSliding) {
            mSlider.setMinimumValue(value);
        }
    }

    public float getMinValue() {
        return mSlider.getMinimumValue();
    }

    public void setMaxValue(float value) {
        if (!mSliding) {
            mSlider.setMaximumValue(value);
        }
    }

    public float getMaxValue() {
        return mSlider.getMaximumValue();
    }

    public void setProgress(float value) {
        if (!mSliding) {
            mSlider.setValue(value);
        }
    }

    public float getProgress() {
        return mSlider.getValue();
    }

    public void setStep(float step) {
        mStep = step;
    }

    public float getStep() {
        return mStep;
    }

    public void setVerticalMode(boolean verticalMode) {
        mVerticalMode = verticalMode;
    }

    public boolean isVerticalMode() {
        return mVerticalMode;
    }

    public void setTrackColor(int color) {
        // The "track" is the slider's maximum-side track. The "scroll" colour and image map to the
        // minimum side, the part before the thumb.
        mSlider.setMaximumTrackTintColor(color);
    }

    public int getTrackColor() {
        return mSlider.getMaximumTrackTintColor();
    }

    public void setTrackImage(UIImage image) {
        // The old image is released before the new one is retained. A null image only drops the
        // held reference; the image already on mSlider is left as it was.
        releaseImage(mTrackImage);
        mTrackImage = retainImage(image);

        if (mTrackImage != null) {
            mSlider.setMaximumTrackImage(mTrackImage, 0);
        }
    }

    public UIImage getTrackImage() {
        return mTrackImage;
    }

    public void setScrollColor(int color) {
        mSlider.setMinimumTrackTintColor(color);
    }

    public int getScrollColor() {
        return mSlider.getMinimumTrackTintColor();
    }

    public void setScrollImage(UIImage image) {
        releaseImage(mScrollImage);
        mScrollImage = retainImage(image);

        if (mScrollImage != null) {
            mSlider.setMinimumTrackImage(mScrollImage, 0);
        }
    }

    public UIImage getScrollImage() {
        return mScrollImage;
    }

    public void setScrollThumbColor(int color) {
        mSlider.setThumbTintColor(color);
    }

    public int getScrollThumbColor() {
        return mSlider.getThumbTintColor();
    }

    public void setScrollThumbImage(UIImage image) {
        releaseImage(mScrollThumbImage);
        mScrollThumbImage = retainImage(image);

        if (mScrollThumbImage != null) {
            // Half the thumb width is used as left and right padding so the thumb can travel to
            // both ends of the track. For example, a 30-wide image gives 15 on each side, and a
            // 25-wide image gives 12 because the cast truncates.
            float halfImageWidth = mScrollThumbImage.getSize().width / 2;
            mSlider.setThumbImage(mScrollThumbImage, 0);
            mSlider.setPadding((int)halfImageWidth, 0, (int)halfImageWidth, 0);
        }
    }

    public void setMinValueImage(UIImage image) {
    }

    public void setMaxValueImage(UIImage image) {
    }

    public void addObserver(Observer observer) {
        // Adding the same observer twice registers it once.
        if (!mObservers.contains(observer)) {
            mObservers.add(observer);
        }
    }

    public void removeObserver(Observer observer) {
        mObservers.remove(observer);
    }

    @Override
    public String getValue() {
        // The value is formatted as text from the slider's current value, which is what scripts
        // receive under "value".
        return NSString.getStringWithDouble(mSlider.getValue());
    }

    @Override
    public void setProperties(HashMap<String, Object> props) {
        super.setProperties(props);

        Iterator<String> itr = props.keySet().iterator();

        while (itr.hasNext()) {
            String key = itr.next();
            String value = NSDictionary.getStringForKey(props, key);

            if (key.equals("progress")) {
                setProgress(NSString.floatValue(value));

                // The change action and script run whenever "progress" is in props, even when
                // setProgress dropped the value because of a drag.
                performActionWhenChanged();
                performScriptWhenChanged();
            }
        }
    }

    // Events
    // ------

    protected void performActionWhenTouchedDown() {
        // When the property is absent this is null and no action fires. The other five callbacks
        // follow the same rule.
        String actionName = valueForProperty("action-when-touched-down", null);

        if (actionName != null) {
            HashMap<String, Object> params = paramsForProperty("params-when-touched-down");
            PapyrusDataActionParams actionParams = new PapyrusDataActionParams(params);

            getDelegate().objectViewDidFireAction(this, actionName, actionParams);
        }
    }

    protected void performScriptWhenTouchedDown() {
        String scriptData = valueForProperty("script-when-touched-down", null);

        if (scriptData != null) {
            String formData = valueForProperty("form-when-touched-down", null);

            // A form-when-... value is passed through as given. Without one, the script gets a map
            // whose "value" is the current value as a string.
            if (formData != null) {
                getDelegate().objectViewDidRequestToPerformScript(this, scriptData, formData);

            } else {
                getDelegate().objectViewDidRequestToPerformScript(this, scriptData, new HashMap<String, Object>() {
                    {
                        put("value", getValue());
                    }
                });

            }
        }
    }

    protected void performActionWhenTouchedUp() {
        String actionName = valueForProperty("action-when-touched-up", null);

        if (actionName != null) {
            HashMap<String, Object> params = paramsForProperty("params-when-touched-up");
            PapyrusDataActionParams actionParams = new PapyrusDataActionParams(params);

            getDelegate().objectViewDidFireAction(this, actionName, actionParams);
        }
    }

    protected void performScriptWhenTouchedUp() {
        String scriptData = valueForProperty("script-when-touched-up", null);

        if (scriptData != null) {
            String formData = valueForProperty("form-when-touched-up", null);

            if (formData != null) {
                getDelegate().objectViewDidRequestToPerformScript(this, scriptData, formData);

            } else {
                getDelegate().objectViewDidRequestToPerformScript(this, scriptData, new HashMap<String, Object>() {
                    {
                        put("value", getValue());
                    }
                });

            }
        }
    }

    protected void performActionWhenChanged() {
        String actionName = valueForProperty("action-when-changed", null);

        if (actionName != null) {
            HashMap<String, Object> params = paramsForProperty("params-when-changed");
            PapyrusDataActionParams actionParams = new PapyrusDataActionParams(params);

            getDelegate().objectViewDidFireAction(this, actionName, actionParams);
        }
    }

    protected void performScriptWhenChanged() {
        String scriptData = valueForProperty("script-when-changed", null);

        if (scriptData != null) {
            String formData = valueForProperty("form-when-changed", null);

            if (formData != null) {
                getDelegate().objectViewDidRequestToPerformScript(this, scriptData, formData);

            } else {
                getDelegate().objectViewDidRequestToPerformScript(this, scriptData, new HashMap<String, Object>() {
                    {
                        put("value", getValue());
                    }
                });

            }
        }
    }

    @Override
    public void sliderDidChangeValue(UISlider slider, float value) {
        // Called by UISlider as the value changes during a drag, so these handlers may run many
        // times per gesture.
        performActionWhenChanged();
        performScriptWhenChanged();
    }

    @Override
    public void sliderTouchDown(UISlider slider) {
        performActionWhenTouchedDown();
        performScriptWhenTouchedDown();

        // Iterates over a copy so an observer may add or remove observers during the callback
        // without a ConcurrentModificationException. Observers are told only about touch down and
        // up, not about value changes.
        for (Observer observer : new ArrayList<Observer>(mObservers)) {
            observer.sliderDidTouchedDown(this);
        }

        // Set only after the touch-down action, script and observers have run, so a setProgress,
        // setMinValue or setMaxValue call made from those handlers still takes effect.
        mSliding = true;
    }

    @Override
    public void sliderTouchUp(UISlider slider) {
        performActionWhenTouchedUp();
        performScriptWhenTouchedUp();
        // Runs after the touch-up action and script and before observers are notified.
        invokeAction();

        for (Observer observer : new ArrayList<Observer>(mObservers)) {
            observer.sliderDidTouchedUp(this);
        }

        // The sliding flag stays set for 100 ms after release. Any value set by the touch-up
        // action, script or observers, or that arrives just after release, is still dropped.
        BaseKit.performBlockAfterDelay(100L, new Runnable() {
            @Override
            public void run() {
                mSliding = false;
            }
        });
    }

    @Override
    public void release() {
        super.release();

        // Each field is nulled after release so a later setter does not release the same image a
        // second time.
        releaseImage(mTrackImage);
        mTrackImage = null;

        releaseImage(mScrollImage);
        mScrollImage = null;

        releaseImage(mScrollThumbImage);
        mScrollThumbImage = null;
    }

}
