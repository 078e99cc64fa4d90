/*
 * Shows a live camera preview and relays frames and scanned machine-readable codes to a delegate.
 * `start`, `pause` and `stop` move the view through three states, all read from `mSession` and
 * `mSessionRunning`. The capture setup is read only when a session is built: the options, device
 * position and focus settings are applied at that point. `loadSession` builds the device input,
 * the optional video and metadata outputs and the preview layer in one pass. Start and stop run in
 * the background, and the output callbacks drop anything that arrives while the view is not marked
 * running.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.media.FaceDetector;
import android.util.AttributeSet;

import java.util.ArrayList;

import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;

public class BKCameraView extends BKView implements
        AVCaptureVideoDataOutput.AVCaptureVideoDataOutputSampleBufferDelegate,
        AVCaptureMetadataOutput.AVCaptureMetadataOutputObjectsDelegate {

    /**
     * Gets frame buffers when image data or face detection is enabled, and the string value of
     * each code when metadata is enabled. With face detection on, it also gets a face notice for
     * every frame.
     */
    public interface Delegate {
        void cameraViewDidOutputImageData(BKCameraView view, BKImageBuffer imageBuffer);
        void cameraViewDidOutputMetadataWithValue(BKCameraView view, String value);
        void cameraViewDidDetectFaces(BKCameraView view);
        void cameraViewDidCaptureImage(BKCameraView view, UIImage image);
    }

    /**
     * BarCode asks for seven linear, EAN and UPC symbologies. QrCode asks for QR, PDF417 and
     * Aztec, and only the types the metadata output lists as available are requested.
     */
    public static enum BKCameraMetadataObjectType {
        QrCode,
        BarCode,
    }

    /**
     * Null means stopped; `stop` clears it and `start` builds it again.
     */
    protected AVCaptureSession mSession;
    protected AVCaptureVideoPreviewLayer mPreviewLayer;
    /**
     * Set on the calling thread as soon as start or stop is queued, so it can lead the real
     * session state for a short time.
     */
    protected boolean mSessionRunning;
    protected FaceDetector mFaceDetector;
    /**
     * Records the last flash request, not the device state. It survives stop, so `startSession`
     * can apply the flash again.
     */
    protected boolean mFlashOn;

    private Delegate mDelegate;
    private AVCaptureDevice.AVCaptureDevicePosition mPosition;
    private boolean mAutofocus;
    private boolean mContinuousAutofocus;
    private BKGeometry.BKGravity mPointOfInterest;
    private boolean mFocusClosely;
    private boolean mImageDataEnabled;
    private boolean mMetadataEnabled;
    /**
     * Keeps the caller's list itself, which is read only when `loadSession` configures the
     * metadata output.
     */
    private ArrayList<BKCameraMetadataObjectType> mMetadataObjectTypes;
    private boolean mDetectsFaces;

    public BKCameraView(Context context) {
        super(context);
    }

    public BKCameraView(Context context, Rect frame) {
        super(context, frame);
    }

    public BKCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BKCameraView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // Overriding Initializers

    @Override
    public void initAttributes() {
        super.initAttributes();
        // With Center as the default, `configureDevice` sets no focus or exposure point unless the
        // caller picks another gravity.
        mPosition = AVCaptureDevice.AVCaptureDevicePosition.Back;
        mPointOfInterest = BKGeometry.BKGravity.Center;
    }

    @Override
    public void initSubviews() {
        super.initSubviews();
    }

    // Accessor Methods

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    public void setPosition(AVCaptureDevice.AVCaptureDevicePosition position) {
        mPosition = position;
    }

    public AVCaptureDevice.AVCaptureDevicePosition getPosition() {
        return mPosition;
    }

    public void setAutofocus(boolean autofocus) {
        mAutofocus = autofocus;
    }

    public boolean isAutofocus() {
        return mAutofocus;
    }

    public void setContinuousAutofocus(boolean continuousAutofocus) {
        mContinuousAutofocus = continuousAutofocus;
    }

    public boolean isContinuousAutofocus() {
        return mContinuousAutofocus;
    }

    public void setPointOfInterest(BKGeometry.BKGravity pointOfInterest) {
        mPointOfInterest = pointOfInterest;
    }

    public BKGeometry.BKGravity getPointOfInterest() {
        return mPointOfInterest;
    }

    public void setFocusClosely(boolean focusClosely) {
        mFocusClosely = focusClosely;
    }

    public boolean isFocusClosely() {
        return mFocusClosely;
    }

    public void setImageDataEnabled(boolean enabled) {
        mImageDataEnabled = enabled;
    }

    public boolean isImageDataEnabled() {
        return mImageDataEnabled;
    }

    public void setMetadataEnabled(boolean enabled) {
        mMetadataEnabled = enabled;
    }

    public boolean isMetadataEnabled() {
        return mMetadataEnabled;
    }

    /**
     * Takes effect only on the next session build, so a running session must be stopped and
     * started to pick up a new list.
     */
    public void setMetadataObjectTypes(ArrayList<BKCameraMetadataObjectType> metadataObjectTypes) {
        mMetadataObjectTypes = metadataObjectTypes;
    }

    public ArrayList<BKCameraMetadataObjectType> getMetadataObjectTypes() {
        return mMetadataObjectTypes;
    }

    public void setDetectsFaces(boolean detectsFaces) {
        mDetectsFaces = detectsFaces;
    }

    public boolean detectsFaces() {
        return mDetectsFaces;
    }

    // Controlling Viewing and Capturing

    public void start() {
        // Reuses a paused session; a stopped view gets a new one, built from the current settings.
        if (mSession == null) loadSession();
        startSession();
    }

    public void pause() {
        if (mSession != null) stopSession();
    }

    public void stop() {
        if (mSession != null) stopSession();
        // `stopSession` copies `mSession` into a local before this clears the field, so the
        // background `stopRunning` still has the session to act on.
        unloadSession();
    }

    /**
     * Running and paused both need a live session; they differ only in the flag.
     */
    public boolean isRunning() {
        return mSession != null && mSessionRunning;
    }

    public boolean isPaused() {
        return mSession != null && !mSessionRunning;
    }

    public boolean isStopped() {
        return mSession == null;
    }

    public void togglePosition() {
        // Any position other than Front, Back included, switches to Front.
        AVCaptureDevice.AVCaptureDevicePosition position = AVCaptureDevice.AVCaptureDevicePosition.Front;
        if (mPosition == AVCaptureDevice.AVCaptureDevicePosition.Front)
            position = AVCaptureDevice.AVCaptureDevicePosition.Back;
        // Rebuilds the input on the current session, with focus settings applied again through
        // `getDeviceInputWithPosition`.
        changeDeviceInputWithPosition(position);
        mPosition = position;
    }

    public void turnFlashOn() {
        // Acts on the device at the current position right away, and the recorded flag lets a
        // later start turn the flash on again.
        setFlashModeForDeviceWithPosition(AVCaptureDevice.AVCaptureFlashMode.On, mPosition);
        mFlashOn = true;
    }

    public void turnFlashOff() {
        setFlashModeForDeviceWithPosition(AVCaptureDevice.AVCaptureFlashMode.Off, mPosition);
        mFlashOn = false;
    }

    public boolean isFlashOn() {
        return mFlashOn;
    }

    protected void loadSession() {
        AVCaptureSession session = new AVCaptureSession();
        // Resolving the device also applies the focus and point-of-interest settings before the
        // input joins the session.
        AVCaptureDeviceInput deviceInput = getDeviceInputWithPosition(mPosition);
        session.beginConfiguration();
        if (deviceInput != null && session.canAddInput(deviceInput))
            session.addInput(deviceInput);
        // Face detection needs frames too, so the video output is added when either flag is set.
        if (mImageDataEnabled || mDetectsFaces) {
            AVCaptureVideoDataOutput dataOutput = getVideoDataOutputWithPixelFormat();
            if (dataOutput != null && session.canAddOutput(dataOutput))
                session.addOutput(dataOutput);
        }
        if (mMetadataEnabled) {
            AVCaptureMetadataOutput metadataOutput = getMetadataOutput();
            if (metadataOutput != null && session.canAddOutput(metadataOutput)) {
                session.addOutput(metadataOutput);
                // Types are chosen only after the output joins the session, which is the order
                // `configureMetadataOutput` relies on when it reads the available types.
                configureMetadataOutput(metadataOutput);
            }
        }
        if (mDetectsFaces) {
            // The detector is sized from the view's bounds at the moment the session is built.
            mFaceDetector = getFaceDetectorWithAccuracy();
        }
        session.commitConfiguration();
        // The preview is attached before the session is stored, so a stored session always has its
        // layer.
        loadPreviewLayerWithSession(session);
        mSession = session;
    }

    protected void unloadSession() {
        unloadPreviewLayer();
        mFaceDetector = null;
        mSession = null;
    }

    protected void startSession() {
        // Copied to a final local so the background block keeps this session even if `mSession` is
        // changed or cleared meanwhile.
        final AVCaptureSession session = mSession;
        BaseKit.performBlockInBackground(new Runnable() {
            @Override
            public void run() {
                session.startRunning();
                // After the session starts running, the flash is set again 500 ms later on the
                // device at the position current at that time.
                if (mFlashOn) {
                    BaseKit.performBlockAfterDelay(500, new Runnable() {
                        @Override
                        public void run() {
                            setFlashModeForDeviceWithPosition(
                                    AVCaptureDevice.AVCaptureFlashMode.On, mPosition);
                        }
                    });
                }
            }
        });
        // Set without waiting for `startRunning`, so `isRunning` is true at once and early frames
        // pass the callback guard.
        mSessionRunning = true;
    }

    protected void stopSession() {
        final AVCaptureSession session = mSession;
        BaseKit.performBlockInBackground(new Runnable() {
            @Override
            public void run() {
                // Frames may still arrive until this completes; the false flag below makes the
                // callbacks ignore them.
                session.stopRunning();
            }
        });
        mSessionRunning = false;
    }

    protected void loadPreviewLayerWithSession(AVCaptureSession session) {
        AVCaptureVideoPreviewLayer previewLayer = new AVCaptureVideoPreviewLayer(getContext(), session);
        // The preview fills the view and resizes with it.
        UIView.setFrame(previewLayer, getBounds());
        UIView.setAutoresizingMask(previewLayer, UIView.UIViewAutoresizingFlexibleSize);
        addView(previewLayer);
        mPreviewLayer = previewLayer;
    }

    protected void unloadPreviewLayer() {
        if (mPreviewLayer != null)
            UIView.removeFromSuperview(mPreviewLayer);
        mPreviewLayer = null;
    }

    protected void changeDeviceInputWithPosition(AVCaptureDevice.AVCaptureDevicePosition position) {
        AVCaptureDeviceInput deviceInput = getDeviceInputWithPosition(position);
        mSession.beginConfiguration();
        // Every input is removed before the new one is added, so the session never holds both
        // cameras.
        mSession.removeAllInputs();
        if (deviceInput != null && mSession.canAddInput(deviceInput))
            mSession.addInput(deviceInput);
        mSession.commitConfiguration();
    }

    protected void setFlashModeForDeviceWithPosition(AVCaptureDevice.AVCaptureFlashMode flashMode, AVCaptureDevice.AVCaptureDevicePosition position) {
        AVCaptureDevice device = getDeviceWithPosition(position);
        if (device != null) {
            device.lockForConfiguration();
            device.setFlashMode(flashMode);
            device.unlockForConfiguration();
        }
    }

    /**
     * Runs for each delivered frame while face detection is on. The delegate is called with the
     * view alone, so no face data comes with the call.
     */
    protected void detectFacesWithSampleBuffer(CVImageBuffer sampleBuffer) {
        if (mDelegate != null)
            mDelegate.cameraViewDidDetectFaces(this);
    }

    protected AVCaptureDeviceInput getDeviceInputWithPosition(AVCaptureDevice.AVCaptureDevicePosition position) {
        AVCaptureDevice device = getDeviceWithPosition(position);
        if (device != null) configureDevice(device);
        return AVCaptureDeviceInput.getDeviceInputWithDevice(device);
    }

    protected AVCaptureDevice getDeviceWithPosition(AVCaptureDevice.AVCaptureDevicePosition position) {
        // The first video device at the requested position wins. If none matches, the system
        // default video device is used, which may face the other way.
        for (AVCaptureDevice device : AVCaptureDevice.getDevicesWithMediaType(AVMediaFormat.AVMediaType.Video)) {
            if (device.getPosition() == position)
                return device;
        }
        return AVCaptureDevice.getDefaultDeviceWithMediaType(AVMediaFormat.AVMediaType.Video);
    }

    protected AVCaptureVideoDataOutput getVideoDataOutputWithPixelFormat() {
        AVCaptureVideoDataOutput dataOutput = new AVCaptureVideoDataOutput();
        // Frames go to this view through its own operation queue, set to single operation mode.
        NSOperationQueue queue = new NSOperationQueue();
        queue.setSingleOperationMode(true);
        dataOutput.setSampleBufferDelegate(this, queue);
        return dataOutput;
    }

    protected AVCaptureMetadataOutput getMetadataOutput() {
        AVCaptureMetadataOutput metadataOutput = new AVCaptureMetadataOutput();
        metadataOutput.setMetadataObjectsDelegate(this);
        return metadataOutput;
    }

    protected FaceDetector getFaceDetectorWithAccuracy() {
        int width = (int)getBounds().width;
        int height = (int)getBounds().height;
        // The Android detector takes the bitmap width, height and maximum face count, so at most 5
        // faces per image.
        return new FaceDetector(width, height, 5);
    }

    protected void configureDevice(AVCaptureDevice device) {
        // Settings are applied only when the device lock succeeds; otherwise the device keeps its
        // current configuration.
        if (device.lockForConfiguration()) {
            if (mPointOfInterest != BKGeometry.BKGravity.Center) {
                Point pointOfInterest = getPointForPointOfInterest(mPointOfInterest);
                if (device.isFocusPointOfInterestSupported())
                    device.setFocusPointOfInterest(pointOfInterest);
                if (device.isExposurePointOfInterestSupported())
                    device.setExposurePointOfInterest(pointOfInterest);
            }
            // Near range is asked for only where the device supports range restriction.
            if (mFocusClosely && device.isAutoFocusRangeRestrictionSupported())
                device.setAutoFocusRangeRestriction(AVCaptureDevice.AVCaptureAutoFocusRangeRestriction.Near);
            // Without autofocus the focus mode is left as the device has it; the continuous flag
            // matters only when autofocus is on.
            if (mAutofocus) {
                if (mContinuousAutofocus) {
                    device.setFocusMode(AVCaptureDevice.AVCaptureFocusMode.ContinuousAutoFocus);
                } else {
                    device.setFocusMode(AVCaptureDevice.AVCaptureFocusMode.AutoFocus);
                }
            }
            device.unlockForConfiguration();
        }
    }

    protected Point getPointForPointOfInterest(BKGeometry.BKGravity pointOfInterest) {
        // Each axis steps a quarter from the middle. For example, a top-left gravity gives (0.25,
        // 0.25), bottom alone gives (0.5, 0.75), and Center keeps (0.5, 0.5).
        Point point = new Point(0.5f, 0.5f);
        if (BKGeometry.BKGravity.isLeft(pointOfInterest))
            point.x = 0.25f;
        if (BKGeometry.BKGravity.isRight(pointOfInterest))
            point.x = 0.75f;
        if (BKGeometry.BKGravity.isTop(pointOfInterest))
            point.y = 0.25f;
        if (BKGeometry.BKGravity.isBottom(pointOfInterest))
            point.y = 0.75f;
        return point;
    }

    protected void configureMetadataOutput(AVCaptureMetadataOutput metadataOutput) {
        ArrayList<AVMetadataObject.AVMetadataObjectType> availableTypes = metadataOutput.getAvailableMetadataObjectTypes();
        ArrayList<AVMetadataObject.AVMetadataObjectType> metadataObjectTypes =
                new ArrayList<AVMetadataObject.AVMetadataObjectType>();
        // A null or empty type list leaves the request empty, so no codes are reported. Barcode
        // types come before the QR group in the list sent to the output.
        if (mMetadataObjectTypes != null && mMetadataObjectTypes.contains(BKCameraMetadataObjectType.BarCode))
            metadataObjectTypes.addAll(getBarcodeObjectTypesInAvailableObjectTypes(availableTypes));
        if (mMetadataObjectTypes != null && mMetadataObjectTypes.contains(BKCameraMetadataObjectType.QrCode))
            metadataObjectTypes.addAll(getQrCodeObjectTypesInAvailableObjectTypes(availableTypes));
        metadataOutput.setMetadataObjectTypes(metadataObjectTypes);
    }

    protected ArrayList<AVMetadataObject.AVMetadataObjectType>
    getBarcodeObjectTypesInAvailableObjectTypes(ArrayList<AVMetadataObject.AVMetadataObjectType> availableTypes) {
        ArrayList<AVMetadataObject.AVMetadataObjectType> objectTypes =
                new ArrayList<AVMetadataObject.AVMetadataObjectType>();
        ArrayList<AVMetadataObject.AVMetadataObjectType> array = NSArray.getArrayWithObjects(
                new AVMetadataObject.AVMetadataObjectType[]{
                AVMetadataObject.AVMetadataObjectType.Code128Code,
                AVMetadataObject.AVMetadataObjectType.Code39Code,
                AVMetadataObject.AVMetadataObjectType.Code39Mod43Code,
                AVMetadataObject.AVMetadataObjectType.Code93Code,
                AVMetadataObject.AVMetadataObjectType.EAN13Code,
                AVMetadataObject.AVMetadataObjectType.EAN8Code,
                AVMetadataObject.AVMetadataObjectType.UPCECode});
        // The fixed list is kept in its own order, with entries dropped that the output does not
        // offer.
        for (AVMetadataObject.AVMetadataObjectType object : array) {
            if (availableTypes.contains(object))
                objectTypes.add(object);
        }
        return objectTypes;
    }

    protected ArrayList<AVMetadataObject.AVMetadataObjectType>
    getQrCodeObjectTypesInAvailableObjectTypes(ArrayList<AVMetadataObject.AVMetadataObjectType> availableTypes) {
        ArrayList<AVMetadataObject.AVMetadataObjectType> objectTypes =
                new ArrayList<AVMetadataObject.AVMetadataObjectType>();
        ArrayList<AVMetadataObject.AVMetadataObjectType> array = NSArray.getArrayWithObjects(
                new AVMetadataObject.AVMetadataObjectType[]{
                AVMetadataObject.AVMetadataObjectType.QRCode,
                AVMetadataObject.AVMetadataObjectType.PDF417Code,
                AVMetadataObject.AVMetadataObjectType.AztecCode});
        // Same filtering as the barcode case: QR, PDF417 and Aztec in that order, each kept only
        // if available.
        for (AVMetadataObject.AVMetadataObjectType object : array) {
            if (availableTypes.contains(object))
                objectTypes.add(object);
        }
        return objectTypes;
    }

    // AVCaptureVideoDataOutputSampleBufferDelegate Methods

    @Override
    public void captureOutputDidDropSampleBufferFromConnection(AVCaptureOutput captureOutput, CVImageBuffer sampleBuffer) {
        // Do nothing
    }

    @Override
    public void captureOutputDidOutputSampleBufferFromConnection(AVCaptureOutput captureOutput, CVImageBuffer sampleBuffer) {
        // Drops frames that arrive while paused or stopped. This matters because `stopRunning`
        // completes in the background after the flag is already false.
        if (mSession != null && mSessionRunning)
            didOutputSampleBufferFromConnection(captureOutput, sampleBuffer);
    }

    private void didOutputSampleBufferFromConnection(AVCaptureOutput captureOutput, CVImageBuffer sampleBuffer) {
        // A buffer wrapper is made for every frame, even with no delegate set.
        BKImageBuffer imageData = new BKImageBuffer(sampleBuffer);
        if (mDelegate != null)
            mDelegate.cameraViewDidOutputImageData(this, imageData);
        // The delegate sees the frame before the face notice for the same frame.
        if (mDetectsFaces)
            detectFacesWithSampleBuffer(sampleBuffer);
    }

    // AVCaptureMetadataOutputObjectsDelegate Methods

    @Override
    public void captureOutputDidOutputMetadataObjectsFromConnection(AVCaptureOutput captureOutput, ArrayList<AVMetadataObject> metadataObjects) {
        // Same guard as for frames: codes reported while paused or stopped are ignored.
        if (mSession != null && mSessionRunning)
            didOutputMetadataObjectsFromConnection(captureOutput, metadataObjects);
    }

    private void didOutputMetadataObjectsFromConnection(AVCaptureOutput captureOutput, ArrayList<AVMetadataObject> metadataObjects) {
        for (AVMetadataObject metadataObject : metadataObjects) {
            // Each machine-readable code gets its own delegate call, in the order received. Other
            // metadata objects are skipped, and repeated codes are reported each time.
            if (metadataObject instanceof AVMetadataMachineReadableCodeObject) {
                AVMetadataMachineReadableCodeObject readableCodeObject = (AVMetadataMachineReadableCodeObject)metadataObject;
                if (mDelegate != null)
                    mDelegate.cameraViewDidOutputMetadataWithValue(this, readableCodeObject.getStringValue());
            }
        }
    }
}
