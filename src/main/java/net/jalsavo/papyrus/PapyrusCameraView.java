/*
 * Embeds a camera preview as a book object view, configures it from the object's properties and
 * reports what it captures through the view delegate. Nearly every setter and getter forwards to a
 * BKCameraView built in initSubviews, so initSubviews must run before setObject pushes properties
 * into it. Activation, deactivation, suspension and resumption drive start, stop and pause of the
 * camera, with a flag carried from suspend to resume. When the camera outputs image data or a
 * metadata string, the view may pause and vibrate at once, then fires the configured action and
 * script on the main thread. Flash buttons owned by this view's identifier are collected on
 * activation and kept selected in step with the flash state.
 */
package net.jalsavo.papyrus;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.AVCaptureDevice;
import net.jalsavo.papyrus.basekit.BKCameraView;
import net.jalsavo.papyrus.basekit.BKGeometry;
import net.jalsavo.papyrus.basekit.BKImageBuffer;
import net.jalsavo.papyrus.basekit.BKSystemSound;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.NSArray;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.UIImage;
import net.jalsavo.papyrus.basekit.UIImageView;
import net.jalsavo.papyrus.basekit.UIView;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Size;

public class PapyrusCameraView extends PapyrusObjectView implements BKCameraView.Delegate {

    /**
     * The wrapped camera holds the capture state, so the getters here read it back from the camera
     * instead of from fields of this class.
     */
    protected BKCameraView mCameraView;
    /**
     * Overlay image, hidden at creation; setObject gives it an image only when face detection is
     * on.
     */
    protected UIImageView mFaceMask;
    /**
     * Last metadata value the camera output; it is null before any output and after an image
     * output, and getValue prefers it over the inherited value.
     */
    protected String mOutputValue;
    /**
     * Buttons of type flash owned by this view; configureControlsForObjectViews fills the list,
     * resetControls empties it, and updateControls syncs their selected state.
     */
    protected ArrayList<PapyrusButton> mFlashButtons;
    /**
     * Set in didSuspend and read in didResume to decide whether to restart the camera.
     */
    protected boolean mShouldStartWhenResume;

    //region Size

    public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect parentFrame) {
        Size size = new Size(0.0f, 0.0f);

        return size;
    }

    //endregion

    //region Constructor

    public PapyrusCameraView(Context context, Rect frame) {
        super(context, frame);
    }

    public void initAttributes() {
        super.initAttributes();

        // The list must exist before updateControls iterates it, which happens on every status
        // update and flash change.
        mFlashButtons = new ArrayList<>();
    }

    //region UIViewController

    public void initSubviews() {
        super.initSubviews();

        // Takes this view's bounds and resizes with it; the face mask below is added after it,
        // with the same bounds.
        mCameraView = new BKCameraView(this.getContext(), this.getBounds());
        mCameraView.setAutoresizingMask(UIView.UIViewAutoresizingFlexibleSize);
        mCameraView.setBackgroundColor(0);
        mCameraView.setDelegate(this);
        this.addView(mCameraView);

        mFaceMask = new UIImageView(this.getContext(), this.getBounds());
        mFaceMask.setBackgroundColor(0);
        mFaceMask.setHidden(true);
        this.addView(mFaceMask);
    }

    //endregion

    //endregion

    //region Accessor

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        // Property defaults are the back camera, autofocus on, continuous autofocus off, a
        // centered point of interest and close focus on, with image data, metadata and face
        // detection off.
        super.setObject(object, helper);

        this.setPosition(this.positionForProperty("position", AVCaptureDevice.AVCaptureDevicePosition.Back));
        this.setAutofocus(this.boolValueForProperty("autofocus", true));
        this.setContinuousAutofocus(this.boolValueForProperty("continuous-autofocus", false));
        this.setPointOfInterest(this.gravityForProperty("point-of-interest", BKGeometry.BKGravity.Center));
        this.setFocusClosely(this.boolValueForProperty("focus-closely", true));
        this.setImageDataEnabled(this.boolValueForProperty("image-data-enabled", false));
        this.setMetadataEnabled(this.boolValueForProperty("metadata-enabled", false));
        this.setDetectsFaces(this.boolValueForProperty("detects-faces", false));

        // Metadata types are read only after metadata output has been enabled above; otherwise the
        // metadata-object-types property is ignored.
        if (this.isMetadataEnabled()) {
            this.setMetadataObjectTypes(this.metadataObjectTypesForProperty("metadata-object-types"));
        }

        // The face-mask image is loaded only when face detection is on; the mask view itself stays
        // hidden either way.
        if (this.detectsFaces()) {
            mFaceMask.setImage(this.imageForProperty("face-mask", false));
        }
    }

    public void setPosition(AVCaptureDevice.AVCaptureDevicePosition position) {
        mCameraView.setPosition(position);
    }

    public AVCaptureDevice.AVCaptureDevicePosition getPosition() {
        return mCameraView.getPosition();
    }

    public void setAutofocus(boolean autofocus) {
        mCameraView.setAutofocus(autofocus);
    }

    public boolean isAutofocus() {
        return mCameraView.isAutofocus();
    }

    public void setContinuousAutofocus(boolean continuousAutofocus) {
        mCameraView.setContinuousAutofocus(continuousAutofocus);
    }

    public boolean isContinuousAutofocus() {
        return mCameraView.isContinuousAutofocus();
    }

    public void setPointOfInterest(BKGeometry.BKGravity gravity) {
        mCameraView.setPointOfInterest(gravity);
    }

    public BKGeometry.BKGravity getPointOfInterest() {
        return mCameraView.getPointOfInterest();
    }

    public void setFocusClosely(boolean focusClosely) {
        mCameraView.setFocusClosely(focusClosely);
    }

    public boolean isFocusClosely() {
        return mCameraView.isFocusClosely();
    }

    public void setImageDataEnabled(boolean imageDataEnabled) {
        mCameraView.setImageDataEnabled(imageDataEnabled);
    }

    public boolean isImageDataEnabled() {
        return mCameraView.isImageDataEnabled();
    }

    public void setMetadataEnabled(boolean metadataEnabled) {
        mCameraView.setMetadataEnabled(metadataEnabled);
    }

    public boolean isMetadataEnabled() {
        return mCameraView.isMetadataEnabled();
    }

    public void setMetadataObjectTypes(ArrayList<BKCameraView.BKCameraMetadataObjectType> metadataObjectTypes) {
        mCameraView.setMetadataObjectTypes(metadataObjectTypes);
    }

    public ArrayList<BKCameraView.BKCameraMetadataObjectType> getMetadataObjectTypes() {
        return mCameraView.getMetadataObjectTypes();
    }

    public void setDetectsFaces(boolean detectsFaces) {
        mCameraView.setDetectsFaces(detectsFaces);
    }

    public boolean detectsFaces() {
        return mCameraView.detectsFaces();
    }

    public void updateStatus() {
        super.updateStatus();

        // Keeps the flash buttons in step whenever the object refreshes its status.
        this.updateControls();
    }

    //endregion

    //region Playback

    protected void didActivate() {
        super.didActivate();

        // autostart defaults to true; configureControls still runs when the camera is not started.
        if (this.boolValueForProperty("autostart", true)) {
            mCameraView.start();
        }

        this.configureControls();
    }

    protected void didDeactivate() {
        super.didDeactivate();

        // Stops only a camera that is not already stopped.
        if (!mCameraView.isStopped()) {
            mCameraView.stop();
        }
    }

    protected void didSuspend() {
        super.didSuspend();

        // Computed before the pause below, so the default for starts-when-resume reflects whether
        // the camera was running just before suspension.
        mShouldStartWhenResume = PapyrusCameraView.this.shouldStartWhenResume();

        if (mCameraView.isRunning()) {
            mCameraView.pause();
        }
    }

    protected void didResume() {
        super.didResume();

        // Restarts only if the camera is still paused; a camera stopped while suspended stays
        // stopped.
        if (mShouldStartWhenResume && mCameraView.isPaused()) {
            mCameraView.start();
        }
    }

    public void start() {
        mCameraView.start();
    }

    public void pause() {
        mCameraView.pause();
    }

    public void stop() {
        mCameraView.stop();
    }

    public boolean isRunning() {
        return mCameraView.isRunning();
    }

    public boolean isPaused() {
        return mCameraView.isPaused();
    }

    public boolean isStopped() {
        return mCameraView.isStopped();
    }

    public void togglePosition() {
        mCameraView.togglePosition();
    }

    /**
     * Each flash change refreshes the flash buttons right away.
     */
    public void turnFlashOn() {
        mCameraView.turnFlashOn();
        this.updateControls();
    }

    public void turnFlashOff() {
        mCameraView.turnFlashOff();
        this.updateControls();
    }

    public boolean isFlashOn() {
        return mCameraView.isFlashOn();
    }

    /**
     * An explicit starts-when-resume property decides; without it the result is the current
     * running state. For example, a running camera with no property gives true, and the property
     * set to false gives false even while running.
     */
    protected boolean shouldStartWhenResume() {
        if (this.boolValueForProperty("starts-when-resume", this.isRunning())) {
            return true;
        }
        return false;
    }

    //endregion

    //region Data Source

    public String getValue() {
        // A metadata output takes priority; once an image output clears it, the inherited value
        // shows again.
        if (mOutputValue != null) {
            return mOutputValue;
        } else {
            return super.getValue();
        }
    }

    //endregion

    //region Action

    @Override
    public void performAction(String name, PapyrusActionParams params) {

        // With toggle true, start works as a play/pause switch: a running camera pauses and any
        // other state starts. Without toggle it always starts.
        if (name.equals("start")) {
            boolean toggle = params.boolValueForProperty("toggle", false);

            if (toggle && this.isRunning()) {
                this.pause();
            } else {
                this.start();
            }
        } else if (name.equals("pause")) {
            this.pause();
        } else if (name.equals("stop")) {
            this.stop();
        } else if (name.equals("toggle-position")) {
            this.togglePosition();
        } else if (name.equals("flash-on")) {
            // Same toggle pattern for the flash: with toggle true and the flash on, it turns off;
            // otherwise it turns on.
            boolean toggle = params.boolValueForProperty("toggle", false);

            if (toggle && this.isFlashOn()) {
                this.turnFlashOff();
            } else {
                this.turnFlashOn();
            }
        } else if (name.equals("flash-off")) {
            this.turnFlashOff();
        } else {
            // Names not handled here go to the superclass.
            super.performAction(name, params);
        }
    }

    //endregion

    //region Control

    protected void configureControls() {
        // With an empty identifier there is no lookup, and the flash list is left as it is.
        String identifier = this.getIdentifier();

        if (identifier.length() > 0) {
            // Asks the delegate for the views owned by this one under its identifier, so
            // getDelegate must be non-null at activation.
            ArrayList<PapyrusObjectView> objectViews = this.getDelegate().objectViewGetObjectViewsForOwner(this, identifier);

            if (objectViews.size() > 0) {
                this.configureControlsForObjectViews(objectViews);
            }
        }
    }

    /**
     * Keeps only PapyrusButton instances whose type property equals flash. It appends without
     * checking for duplicates, so a button passed in twice is listed twice.
     */
    protected void configureControlsForObjectViews(ArrayList<PapyrusObjectView> objectViews) {

        for (PapyrusObjectView objectView : objectViews) {

            if (objectView instanceof PapyrusButton) {
                PapyrusButton buttonView = (PapyrusButton)objectView;

                if (buttonView.valueForProperty("type", "").equals("flash")) {
                    mFlashButtons.add(buttonView);
                }
            }
        }
    }

    protected void resetControls() {
        mFlashButtons.clear();
    }

    protected void updateControls() {

        // The selected state mirrors the flash state, and buttons already destroyed are skipped.
        for (PapyrusButton button : mFlashButtons) {
            if (mCameraView.isFlashOn()) {
                if (!button.destroyed()) {
                    button.setSelected(true);
                }
            } else {
                if (!button.destroyed()) {
                    button.setSelected(false);
                }
            }
        }
    }

    //endregion

    //region Helper Method

    protected AVCaptureDevice.AVCaptureDevicePosition positionForProperty(String property, AVCaptureDevice.AVCaptureDevicePosition defaultPosition) {
        // Matches front and back exactly, case included; any other value, such as FRONT, gives the
        // default.
        String value = this.valueForProperty(property);

        if (value.equals("front")) {
            return AVCaptureDevice.AVCaptureDevicePosition.Front;
        } else if (value.equals("back")) {
            return AVCaptureDevice.AVCaptureDevicePosition.Back;
        } else {
            return defaultPosition;
        }
    }

    /**
     * Maps each listed value in order and keeps duplicates; for example, barcode and ean give
     * BarCode then QrCode, because unknown values map to QrCode.
     */
    protected ArrayList<BKCameraView.BKCameraMetadataObjectType> metadataObjectTypesForProperty(String property) {
        ArrayList<BKCameraView.BKCameraMetadataObjectType> metadataObjectTypes = new ArrayList<>();

        ArrayList<String> values = NSArray.safeArray(this.valuesForProperty(property));
        for (String value : values) {
            metadataObjectTypes.add(this.metadataObjectTypeForValue(value));
        }

        // An empty result falls back to QR only, so enabling metadata without listing types scans
        // for QR codes.
        if (metadataObjectTypes.size() == 0) {
            metadataObjectTypes.add(BKCameraView.BKCameraMetadataObjectType.QrCode);
        }

        return metadataObjectTypes;
    }

    protected BKCameraView.BKCameraMetadataObjectType metadataObjectTypeForValue(String value) {

        if (NSString.isEqualToString(value, "qrcode")) {
            return BKCameraView.BKCameraMetadataObjectType.QrCode;
        } else if (NSString.isEqualToString(value, "barcode")) {
            return BKCameraView.BKCameraMetadataObjectType.BarCode;
        } else {
            return BKCameraView.BKCameraMetadataObjectType.QrCode;   // fallback value
        }
    }

    //endregion

    //region Perform

    protected void performActionWhenOutputWithImageData(final BKImageBuffer imageData) {

        // action-when-output

        String actionName = this.valueForProperty("action-when-output@image", null);
        // The image-specific action name wins; the generic action-when-output is used only when it
        // is absent.
        if (actionName == null) {
            actionName = this.valueForProperty("action-when-output", null);
        }

        if (actionName != null) {
            HashMap<String, Object> paramProps = this.paramsForProperty("params-when-output@image");
            // Image-specific params are used only when present and non-empty; otherwise the
            // generic params are used.
            if (paramProps == null || paramProps.size() == 0) {
                paramProps = this.paramsForProperty("params-when-output");
            }

            PapyrusDataActionParams params = new PapyrusDataActionParams(paramProps);
            // The output key defaults to image and is set with an empty string value in the action
            // params; the buffer itself reaches only the script path.
            String outputKey = this.valueForProperty("output-key@image", "image");
            params.setValueForProperty(outputKey, "");

            this.getDelegate().objectViewDidFireAction(this, actionName, params);
        }
    }

    protected void performScriptWhenOutputWithImageData(final BKImageBuffer imageData) {

        // script-when-output

        String scriptName = this.valueForProperty("script-when-output@image", null);
        if (scriptName == null) {
            scriptName = this.valueForProperty("script-when-output", null);
        }

        if (scriptName != null) {
            HashMap<String, Object> props = new HashMap<>();
            String outputKey = this.valueForProperty("output-key@image", "image");
            // The script receives the raw image buffer under the output key.
            props.put(outputKey, imageData);

            this.getDelegate().objectViewDidRequestToPerformScript(this, scriptName, props);
        }
    }

    protected void performActionWhenOutputWithMetadataValue(final String value) {

        // action-when-output

        String actionName = this.valueForProperty("action-when-output@metadata", null);
        if (actionName == null) {
            actionName = this.valueForProperty("action-when-output", null);
        }

        if (actionName != null) {
            HashMap<String, Object> paramProps = this.paramsForProperty("params-when-output@metadata");
            if (paramProps == null || paramProps.size() == 0) {
                paramProps = this.paramsForProperty("params-when-output");
            }

            PapyrusDataActionParams params = new PapyrusDataActionParams(paramProps);
            // For metadata the output key defaults to text and carries the decoded value.
            String outputKey = this.valueForProperty("output-key@metadata", "text");
            params.setValueForProperty(outputKey, value);

            this.getDelegate().objectViewDidFireAction(this, actionName, params);
        }
    }

    protected void performScriptWhenOutputWithMetadataValue(final String value) {

        // script-when-output

        String scriptName = this.valueForProperty("script-when-output@metadata", null);
        if (scriptName == null) {
            scriptName = this.valueForProperty("script-when-output", null);
        }

        if (scriptName != null) {

            // form-when-output

            String formID = this.valueForProperty("form-when-output@metadata", null);
            if (formID == null) {
                formID = this.valueForProperty("form-when-output", null);
            }

            // perform

            if (formID == null) {
                HashMap<String, Object> props = new HashMap<>();
                String outputKey = this.valueForProperty("output-key@metadata", "text");
                props.put(outputKey, value);

                this.getDelegate().objectViewDidRequestToPerformScript(this, scriptName, props);
            }
            else {
                this.getDelegate().objectViewDidRequestToPerformScript(this, scriptName, formID);
            }
        }
    }

    /**
     * A typed property can only turn pausing on: typed true returns true, while typed false falls
     * through to the generic property with defaultPause. For example, pause-when-output@metadata
     * false with no generic property and a default of true still returns true.
     */
    protected boolean pausesWhenOutputForType(String type, boolean defaultPause) {

        if (this.boolValueForProperty(String.format("pause-when-output@%s", type), false)) {
            return true;
        }

        if (this.boolValueForProperty("pause-when-output", defaultPause)) {
            return true;
        }

        return false;
    }

    /**
     * Same rule as for pausing: a typed true forces vibration, and anything else defers to
     * vibrate-when-output with defaultVibrate.
     */
    protected boolean vibratesWhenOutputForType(String type, boolean defaultVibrate) {

        if (this.boolValueForProperty(String.format("vibrate-when-output@%s", type), false)) {
            return true;
        }

        if (this.boolValueForProperty("vibrate-when-output", defaultVibrate)) {
            return true;
        }

        return false;
    }

    //endregion

    //region BKCameraView.Delegate

    @Override
    public void cameraViewDidOutputImageData(BKCameraView cameraView, final BKImageBuffer imageData) {
        // Clears the last metadata value, so getValue falls back to the inherited value after an
        // image output.
        mOutputValue = null;

        // By default an image output neither pauses nor vibrates.
        if (this.pausesWhenOutputForType("image", false)) {
            mCameraView.pause();    // 자동으로 멈추기 설정한 경우, 이미지 데이터 출력시 멈춥니다.
        }

        if (this.vibratesWhenOutputForType("image", false)) {
            BKSystemSound.getSharedInstance().vibrate();
        }

        // Pause and vibration happen on the calling thread. The action and script are deferred to
        // the main thread and skipped if this view has been destroyed by the time the block runs.
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (!PapyrusCameraView.this.destroyed()) {
                    PapyrusCameraView.this.performActionWhenOutputWithImageData(imageData);
                    PapyrusCameraView.this.performScriptWhenOutputWithImageData(imageData);
                }
            }
        });
    }

    @Override
    public void cameraViewDidOutputMetadataWithValue(BKCameraView cameraView, final String metadataValue) {
        // Stored before dispatch, so getValue already returns it while the action and script run.
        mOutputValue = metadataValue;

        // By default a metadata output both pauses and vibrates, so scanning stops after the first
        // result unless the properties say otherwise.
        if (this.pausesWhenOutputForType("metadata", true)) {
            mCameraView.pause();    // 자동으로 멈추기 설정한 경우, 메타 데이터 출력시 멈춥니다.
        }

        if (this.vibratesWhenOutputForType("metadata", true)) {
            BKSystemSound.getSharedInstance().vibrate();
        }

        // As for images, the action and script run on the main thread only while this view is not
        // destroyed.
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (!PapyrusCameraView.this.destroyed()) {
                    PapyrusCameraView.this.performActionWhenOutputWithMetadataValue(metadataValue);
                    PapyrusCameraView.this.performScriptWhenOutputWithMetadataValue(metadataValue);
                }
            }
        });
    }

    @Override
    public void cameraViewDidCaptureImage(BKCameraView cameraView, UIImage image) {

    }

    @Override
    public void cameraViewDidDetectFaces(BKCameraView cameraView) {

    }

    //endregion
}
