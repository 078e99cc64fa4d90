/*
 * Wraps the Android camera2 API in an AV-style capture session: inputs choose the single video
 * camera, and outputs decide whether frames are copied for video-data consumers, decoded as
 * barcodes with ZXing, or both. Opening starts in startRunning, commitConfiguration or
 * setPreviewLayer and goes through openCameraCaptureSession, a camera permission check and
 * CameraManager.openCamera. Then onCameraDeviceOpened builds a preview request over the preview
 * surface and image-reader surface, and onCaptureSessionConfigured starts it repeating. Every
 * camera and image callback runs on one static handler thread shared by all sessions. After a
 * close, mCameraClosing stays true for 500 ms, and opens requested in that window are postponed by
 * 500 ms.
 */
package net.jalsavo.papyrus.basekit;

import android.Manifest;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.view.Surface;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.jalsavo.papyrus.sbml.Rect;

public class AVCaptureSession {

    /**
     * Device callbacks. onOpened moves request building off the capture thread via BaseKit.
     * Disconnect and error only close the device, leaving mCameraCaptureSession and the other
     * fields as they were.
     */
    private CameraDevice.StateCallback mCameraDeviceStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(final CameraDevice cameraDevice) {
            BaseKit.performBlockInBackground(new Runnable() {
                @Override
                public void run() {
                    onCameraDeviceOpened(cameraDevice);
                }
            });
        }

        @Override
        public void onDisconnected(CameraDevice cameraDevice) {
            cameraDevice.close();
        }

        @Override
        public void onError(CameraDevice cameraDevice, int error) {
            cameraDevice.close();
        }
    };

    /**
     * A configured session is handed to the background path that starts the repeating request. A
     * failed one is still stored so a later beginConfiguration, stopRunning or removeInput closes
     * it.
     */
    private CameraCaptureSession.StateCallback mCaptureSessionStateCallback = new CameraCaptureSession.StateCallback() {
        @Override
        public void onConfigured(final CameraCaptureSession cameraCaptureSession) {
            BaseKit.performBlockInBackground(new Runnable() {
                @Override
                public void run() {
                    onCaptureSessionConfigured(cameraCaptureSession);
                }
            });
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
            mCameraCaptureSession = cameraCaptureSession;
        }
    };

    /**
     * Partial and total results both go to the single overridable hook onCaptureRequestProgressed.
     */
    private CameraCaptureSession.CaptureCallback mCaptureSessionCaptureCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {
            super.onCaptureProgressed(session, request, partialResult);
            onCaptureRequestProgressed(partialResult);
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            super.onCaptureCompleted(session, request, result);
            onCaptureRequestProgressed(result);
        }
    };

    /**
     * Registered on sCaptureHandler by createCameraImageReader, so every frame is processed on the
     * shared capture thread.
     */
    private ImageReader.OnImageAvailableListener mCameraImageAvailableListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader imageReader) {
            CVImageBuffer imageBuffer = null;

            if (mVideoDataEnabled || mMetadataEnabled) {
                imageBuffer = acquireLatestImage(imageReader);
            }

            // Frames that arrive before startRunning or after stopRunning are not delivered or
            // decoded.
            if (imageBuffer != null && mStarted) {
                String readableCode = null;
                // Decoding runs before the video-data hand-off, so it reads the buffer before any
                // consumer can free it.
                if (mMetadataEnabled) {
                    LuminanceSource source = getLuminanceSource(imageBuffer, BaseKit.getRotation());
                    readableCode = decodeReadableCode(source);
                    if (readableCode != null) {
                        onDecodeReadableCode(readableCode);
                    }
                }
                if (mVideoDataEnabled) {
                    // Keeps at most one buffer out at a time: the free listener removes the buffer
                    // from mAcquiredImages. For example, while a consumer still holds frame 1,
                    // frame 2 goes to onDropLatestImage; once frame 1 is freed, frame 3 is
                    // delivered.
                    if (mAcquiredImages.size() == 0) {
                        imageBuffer.setOnFreeDataListener(new CVImageBuffer.OnFreeDataListener() {
                            @Override
                            public void onFreeData(CVImageBuffer imageBuffer) {
                                mAcquiredImages.remove(imageBuffer);
                            }
                        });
                        mAcquiredImages.add(imageBuffer);
                        onAcquireLatestImage(imageBuffer);
                    } else {
                        onDropLatestImage(imageBuffer);
                    }
                } else {
                    // With only metadata enabled, the copy is needed just for decoding and is
                    // released right away.
                    imageBuffer.freeData();
                }
            }
        }

        // Copies the newest Image into a CVImageBuffer and closes the Image at once, returning its
        // slot to the two-image reader. Any exception makes the caller skip the frame.
        private CVImageBuffer acquireLatestImage(ImageReader imageReader) {
            CVImageBuffer imageBuffer = null;

            try {
                imageBuffer = new CVImageBuffer();
                Image image = imageReader.acquireLatestImage();
                imageBuffer.copyImage(image);
                image.close();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

            return imageBuffer;
        }

        // Uses the hints that createFormatReader set on mFormatReader. The reader is reset on
        // success and on failure, so no state carries into the next frame; a frame with no code,
        // or any error, gives null.
        private String decodeReadableCode(LuminanceSource source) {
            String string = null;

            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
            try {
                Result result = mFormatReader.decodeWithState(bitmap);
                string = result.getText();
                mFormatReader.reset();
            } catch (Exception e) {
                mFormatReader.reset();
            }

            return string;
        }

        private LuminanceSource getLuminanceSource(CVImageBuffer imageBuffer, int rotation) {
            return getLuminanceSource(imageBuffer.getData(), imageBuffer.getWidth(), imageBuffer.getHeight(), rotation);
        }

        // Treats the first width×height bytes as a luminance plane. For rotations 0 and 180 the
        // plane is turned 90° clockwise so the decoder sees it upright: pixel (x, y) moves to row
        // x, column height−1−y of a buffer height pixels wide. For example, with width 4 and
        // height 3, pixel (0, 0) lands at index 0·3+2 = 2.
        private LuminanceSource getLuminanceSource(byte[] data, int width, int height, int rotation) {
            LuminanceSource source = null;

            if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
                // Get a rotated 'data'.
                byte[] rotatedData = new byte[data.length];
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        rotatedData[x * height + (height - y - 1)] = data[x + y * width]; // transpose and flip
                    }
                }
                // The rotated buffer is height pixels wide and width pixels tall, so the dimension
                // arguments are swapped.
                source = new PlanarYUVLuminanceSource(rotatedData, height, width, 0, 0, height, width, false);
            } else {
                source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
            }

            return source;
        }
    };

    /**
     * Non-null only after the repeating request has started or configuration failed; the close
     * paths use it to decide whether there is anything to tear down.
     */
    private CameraCaptureSession mCameraCaptureSession;
    /**
     * Recreated by each createCameraPreviewSurface call; read only when onCameraDeviceOpened
     * collects surfaces.
     */
    private Surface mCameraPreviewSurface;
    /**
     * The widest SurfaceTexture size of the video device. It sizes the preview buffer and sets the
     * aspect of the image reader and the layout.
     */
    private Size mCameraOutputSize;
    /**
     * Frame of the layer recorded in setPreviewLayer, before layoutCameraPreviewLayer moves and
     * resizes the layer, so every relayout starts from the same rectangle.
     */
    private Rect mCameraPreviewRect;
    private ImageReader mCameraImageReader;
    private AVCaptureDevice mActiveDevice;
    private AVCaptureVideoPreviewLayer mCameraPreviewLayer;
    /**
     * Built in onCameraDeviceOpened and set to null on close; the flash methods change it and
     * resend it.
     */
    private CaptureRequest.Builder mCaptureRequestBuilder;
    private ArrayList<AVCaptureInput> mInputs = new ArrayList<>();
    private ArrayList<AVCaptureOutput> mOutputs = new ArrayList<>();
    private HashMap<AVMediaFormat.AVMediaType, AVCaptureDevice> mDevices = new HashMap<>();
    private MultiFormatReader mFormatReader;
    /**
     * Buffers handed to video-data outputs and not yet freed; onImageAvailable uses its size to
     * drop frames.
     */
    private ArrayList<CVImageBuffer> mAcquiredImages = new ArrayList<>();
    /**
     * Created once for the whole process and shared by all sessions.
     */
    private static HandlerThread sCaptureThread;
    private static Handler sCaptureHandler;
    /**
     * Once the camera permission is denied, later opens skip the prompt and call openCamera
     * directly.
     */
    private static boolean sPermissionRejected;

    /**
     * While true, addInput and setPreviewLayer do not build the preview surface;
     * commitConfiguration builds it.
     */
    private boolean mConfigurationBegan;
    private boolean mMetadataEnabled;
    private boolean mVideoDataEnabled;
    /**
     * True for 500 ms after a close, so opens in that window are postponed by 500 ms.
     */
    private boolean mCameraClosing;
    private boolean mStarted;

    /**
     * Creating the thread under the class lock ensures concurrent constructors start only one
     * capture thread.
     */
    public AVCaptureSession() {
        super();

        synchronized (AVCaptureSession.class) {
            if (sCaptureThread == null) {
                sCaptureThread = new HandlerThread("AVCaptureSession");
                sCaptureThread.start();
                sCaptureHandler = new Handler(sCaptureThread.getLooper());
            }
        }
    }

    /**
     * Returns a copy made under the lock, so callers can iterate while inputs change.
     */
    public ArrayList<AVCaptureInput> getInputs() {
        synchronized (mInputs) {
            return new ArrayList<>(mInputs);
        }
    }

    public ArrayList<AVCaptureOutput> getOutputs() {
        synchronized (mOutputs) {
            return new ArrayList<>(mOutputs);
        }
    }

    /**
     * The flag is set right after scheduling its reset; the reset runs 500 ms later, so any open
     * requested during that time is postponed.
     */
    public void beginConfiguration() {
        if (mCameraCaptureSession != null) {
            closeCameraCaptureSession();
            BaseKit.performBlockAfterDelay(500, new Runnable() {
                @Override
                public void run() {
                    mCameraClosing = false;
                }
            });
            mCameraClosing = true;
        }
        mConfigurationBegan = true;
    }

    /**
     * Reopens only when running with a video device and a preview layer, and waits 500 ms if a
     * close is still recent. Surfaces are collected later, in onCameraDeviceOpened, so the surface
     * rebuilt below can still be among them.
     */
    public void commitConfiguration() {
        if (mStarted && mDevices.containsKey(AVMediaFormat.AVMediaType.Video) && mCameraPreviewLayer != null) {
            if (mCameraClosing) {
                BaseKit.performBlockAfterDelay(500, new Runnable() {
                    @Override
                    public void run() {
                        openCameraCaptureSession(mDevices.get(AVMediaFormat.AVMediaType.Video));
                    }
                });
            } else {
                openCameraCaptureSession(mDevices.get(AVMediaFormat.AVMediaType.Video));
            }
        }

        if (mCameraPreviewLayer != null && mCameraOutputSize != null) {
            createCameraPreviewSurface(mCameraPreviewLayer, mCameraPreviewRect, mCameraOutputSize);
        }

        mConfigurationBegan = false;
    }

    /**
     * Accepts only a device input whose device supports video, and only while no video device is
     * registered.
     */
    public boolean canAddInput(AVCaptureInput input) {
        return (input instanceof AVCaptureDeviceInput &&
                ((AVCaptureDeviceInput)input).getDevice().hasMediaType(AVMediaFormat.AVMediaType.Video) &&
                !mDevices.containsKey(AVMediaFormat.AVMediaType.Video));
    }

    public void addInput(AVCaptureInput input) {
        if (input instanceof AVCaptureDeviceInput) {
            AVCaptureDevice device = ((AVCaptureDeviceInput)input).getDevice();
            // The first video device wins. A later video input, or a non-video device input, is
            // still listed in mInputs but never opened.
            if (device.hasMediaType(AVMediaFormat.AVMediaType.Video) && !mDevices.containsKey(AVMediaFormat.AVMediaType.Video)) {
                // Determine camera output size
                mCameraOutputSize = getCameraOutputSize(device);
                // Add the device
                mDevices.put(AVMediaFormat.AVMediaType.Video, device);
                // Create a preview surface if needed
                if (!mConfigurationBegan && mCameraPreviewLayer != null) {
                    createCameraPreviewSurface(mCameraPreviewLayer, mCameraPreviewRect, mCameraOutputSize);
                }
            }
            synchronized (mInputs) {
                mInputs.add(input);
            }
        }
    }

    /**
     * The session is closed only when the removed input's device is the registered video device.
     */
    public void removeInput(AVCaptureInput input) {
        if (input instanceof AVCaptureDeviceInput) {
            AVCaptureDevice device = ((AVCaptureDeviceInput)input).getDevice();
            if (device.hasMediaType(AVMediaFormat.AVMediaType.Video) && device == mDevices.get(AVMediaFormat.AVMediaType.Video)) {
                // Close the camera capture session if needed
                if (mCameraCaptureSession != null) {
                    closeCameraCaptureSession();
                }
                // Remove the device
                mDevices.remove(AVMediaFormat.AVMediaType.Video);
            }
            synchronized (mInputs) {
                mInputs.remove(input);
            }
        }
    }

    /**
     * Iterates a copy because removeInput edits mInputs. The monitor is reentrant, so
     * removeInput's own synchronized block does not block here.
     */
    public void removeAllInputs() {
        synchronized (mInputs) {
            ArrayList<AVCaptureInput> inputs = new ArrayList<>(mInputs);
            for (AVCaptureInput input: inputs) {
                removeInput(input);
            }
        }
    }

    public void removeAllOutputs() {
        synchronized (mOutputs) {
            ArrayList<AVCaptureOutput> outputs = new ArrayList<>(mOutputs);
            for (AVCaptureOutput output: outputs) {
                removeOutput(output);
            }
        }
    }

    /**
     * Every output is accepted; addOutput only looks at the output's type.
     */
    public boolean canAddOutput(AVCaptureOutput output) {
        return true;
    }

    /**
     * The flags are read when a session opens and for each frame; they decide whether an image
     * reader exists and what each frame goes through.
     */
    public void addOutput(AVCaptureOutput output) {
        if (output instanceof AVCaptureVideoDataOutput) {
            mVideoDataEnabled = true;
        }
        if (output instanceof AVCaptureMetadataOutput) {
            mMetadataEnabled = true;
        }
        synchronized (mOutputs) {
            mOutputs.add(output);
        }
    }

    /**
     * The video-data flag is recomputed from the outputs that remain, so removing one of two video
     * outputs leaves it set.
     */
    public void removeOutput(AVCaptureOutput output) {
        synchronized (mOutputs) {
            mOutputs.remove(output);
            if (output instanceof AVCaptureVideoDataOutput) {
                boolean videoDataEnabled = false;
                for (AVCaptureOutput remaining: mOutputs) {
                    if (remaining instanceof AVCaptureVideoDataOutput) {
                        videoDataEnabled = true;
                    }
                }
                mVideoDataEnabled = videoDataEnabled;
            }
        }
    }

    /**
     * Without a video device or a preview layer this only sets mStarted; a later setPreviewLayer
     * or commitConfiguration does the open.
     */
    public void startRunning() {
        if (mDevices.containsKey(AVMediaFormat.AVMediaType.Video) && mCameraPreviewLayer != null) {
            if (mCameraClosing) {
                BaseKit.performBlockAfterDelay(500, new Runnable() {
                    @Override
                    public void run() {
                        openCameraCaptureSession(mDevices.get(AVMediaFormat.AVMediaType.Video));
                    }
                });
            } else {
                openCameraCaptureSession(mDevices.get(AVMediaFormat.AVMediaType.Video));
            }
        }
        mStarted = true;
    }

    /**
     * Closing here raises mCameraClosing for 500 ms, just as beginConfiguration does.
     */
    public void stopRunning() {
        if (mCameraCaptureSession != null) {
            closeCameraCaptureSession();
            BaseKit.performBlockAfterDelay(500, new Runnable() {
                @Override
                public void run() {
                    mCameraClosing = false;
                }
            });
            mCameraClosing = true;
        }
        mStarted = false;
    }

    public boolean isRunning() {
        return mStarted ? true : false;
    }

    /**
     * The frame is read before any layout, because layoutCameraPreviewLayer changes the layer's
     * frame. When running, the session is closed and reopened in the background without the 500 ms
     * wait.
     */
    public void setPreviewLayer(AVCaptureVideoPreviewLayer previewLayer) {
        mCameraPreviewLayer = previewLayer;
        mCameraPreviewRect = UIView.getFrame(previewLayer);

        if (!mConfigurationBegan && mCameraOutputSize != null) {
            createCameraPreviewSurface(mCameraPreviewLayer, mCameraPreviewRect, mCameraOutputSize);
        }

        if (mStarted && mDevices.containsKey(AVMediaFormat.AVMediaType.Video)) {
            if (mCameraCaptureSession != null) {
                closeCameraCaptureSession();
            }
            BaseKit.performBlockInBackground(new Runnable() {
                @Override
                public void run() {
                    openCameraCaptureSession(mDevices.get(AVMediaFormat.AVMediaType.Video));
                }
            });
        }
    }

    /**
     * Needs a configured session and a request builder; before onCaptureSessionConfigured, or
     * after a close, the null dereference is caught and printed. A reopen builds a fresh request
     * from the preview template, so the torch setting is not carried over.
     */
    public void turnFlashOn() {
        try {
            mCaptureRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
            mCameraCaptureSession.setRepeatingRequest(mCaptureRequestBuilder.build(), mCaptureSessionCaptureCallback, sCaptureHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void turnFlashOff() {
        try {
            mCaptureRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
            mCameraCaptureSession.setRepeatingRequest(mCaptureRequestBuilder.build(), mCaptureSessionCaptureCallback, sCaptureHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The reader is set to null on close, so each open makes a new one. The format reader is
     * rebuilt from the current outputs. Both happen before the camera opens, so
     * onCameraDeviceOpened finds them ready.
     */
    private void openCameraCaptureSession(final AVCaptureDevice cameraDevice) {
        if (mCameraImageReader == null && (mVideoDataEnabled || mMetadataEnabled)) {
            createCameraImageReader(mCameraOutputSize);
        }

        if (mMetadataEnabled) {
            mFormatReader = createFormatReader(mOutputs);
        }

        if (!BaseKit.checkPermission(Manifest.permission.CAMERA) && !sPermissionRejected) {
            BaseKit.requestPermissions(new String[] { Manifest.permission.CAMERA }, new RunBlock() {
                @Override
                public void run(Object parameter) {
                    String[] permissions = (String[])parameter;
                    // The callback receives the granted permissions; an empty array counts as a
                    // refusal and is remembered in sPermissionRejected.
                    if (permissions.length > 0) {
                        openCameraForIdentifier(cameraDevice.getIdentifier(), mCameraDeviceStateCallback, sCaptureHandler);
                    } else {
                        sPermissionRejected = true;
                    }
                }
            });
        } else {
            openCameraForIdentifier(cameraDevice.getIdentifier(), mCameraDeviceStateCallback, sCaptureHandler);
        }

        // Runs right away, before the asynchronous open finishes; closeCameraCaptureSession
        // depends on mActiveDevice being set here.
        cameraDevice.startRunning(this);
        mActiveDevice = cameraDevice;
    }

    /**
     * On a security or access error, the state callback never fires, so no session is created.
     */
    private void openCameraForIdentifier(String cameraID, CameraDevice.StateCallback callback, Handler handler) {
        CameraManager manager = (CameraManager)BaseKit.getSystemService(Context.CAMERA_SERVICE);
        try {
            manager.openCamera(cameraID, callback, handler);
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * stopRepeating comes first; its IllegalStateException is caught so the device, session and
     * reader still get closed.
     */
    private void closeCameraCaptureSession() {
        try {
            try {
                mCameraCaptureSession.stopRepeating();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            mCameraCaptureSession.getDevice().close();
            mCameraCaptureSession.close();
            if (mCameraImageReader != null) {
                // The listener is removed before the reader closes, so no frame is handled on a
                // closed reader.
                mCameraImageReader.setOnImageAvailableListener(null, null);
                mCameraImageReader.close();
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }

        // Only tracking is cleared; buffers already handed to outputs stay with their consumers.
        mAcquiredImages.clear();
        mActiveDevice.stopRunning();
        mActiveDevice = null;
        mCameraCaptureSession = null;
        mCameraImageReader = null;
        mCaptureRequestBuilder = null;
    }

    /**
     * The texture's buffer is set to the camera output size so frames fill it without scaling. If
     * the texture does not exist yet, the layer is still laid out, but mCameraPreviewSurface keeps
     * its old value.
     */
    private void createCameraPreviewSurface(AVCaptureVideoPreviewLayer previewLayer, Rect frame, Size size) {
        SurfaceTexture surfaceTexture = previewLayer.getSurfaceTexture();
        if (surfaceTexture != null) {
            surfaceTexture.setDefaultBufferSize(size.getWidth(), size.getHeight());
        }

        int rotation = BaseKit.getRotation();

        layoutCameraPreviewLayer(previewLayer, frame, size, rotation);

        if (surfaceTexture != null) {
            mCameraPreviewSurface = new Surface(surfaceTexture);
        }
    }

    /**
     * Aspect-fill: the preview is scaled to cover the frame, centered, and cropped. For rotation 0
     * with a 1200×1920 frame and 1920×1080 output (ratio 0.5625): height 1920 gives width 1080,
     * which is under 1200, so width becomes 1200, height 2133.3, and y = (1920−2133.3)/2 ≈ −106.7.
     */
    private void layoutCameraPreviewLayer(AVCaptureVideoPreviewLayer layer, Rect frame, Size size, int rotation) {
        float aspectRatio = getCameraAspectRatio(size);

        switch (rotation) {
            default:
            case Surface.ROTATION_0:
            case Surface.ROTATION_180:
            {
                float height = frame.height;
                float width = height * aspectRatio;
                if (width < frame.width) {
                    width = frame.width;
                    height = width / aspectRatio;
                }
                float x = frame.x + (frame.width - width) / 2;
                float y = frame.y + (frame.height - height) / 2;
                UIView.setFrame(layer, new Rect(x, y, width, height));
            }
                break;
            // The layer is laid out in sensor orientation, then rotated about its center. For a
            // 1920×1080 frame: height 1920, width 1080, x = 420, y = −420, and turning that
            // 1080×1920 rectangle by 90° covers the frame exactly.
            case Surface.ROTATION_90:
            case Surface.ROTATION_270:
            {
                float height = frame.width;
                float width = height * aspectRatio;
                if (width < frame.height) {
                    width = frame.height;
                    height = width / aspectRatio;
                }
                float x = frame.x + (frame.width - width) / 2;
                float y = frame.y + (frame.height - height) / 2;
                layer.setPivotX(width / 2);
                layer.setPivotY(height / 2);
                layer.setRotation(rotation == Surface.ROTATION_90 ? 270 : 90);
                UIView.setFrame(layer, new Rect(x, y, width, height));
            }
                break;
        }
    }

    /**
     * Short side over long side, so the ratio is at most 1 whatever the orientation; 1920×1080
     * gives 0.5625.
     */
    private float getCameraAspectRatio(Size size) {
        return size.getWidth() > size.getHeight() ?
            (float)size.getHeight() / size.getWidth() :
            (float)size.getWidth() / size.getHeight();
    }

    /**
     * The reader is 640 pixels wide, with height set by the camera aspect; 1920×1080 gives
     * 640·1080/1920 = 360. Two images are enough because the listener closes each Image right
     * after copying it.
     */
    private void createCameraImageReader(Size cameraSize) {
        final int maxImages = 2;
        final int width = 640;
        final int height = (int)(width  * (cameraSize.getHeight() / (float)cameraSize.getWidth()));
        ImageReader reader = ImageReader.newInstance(width, height, ImageFormat.YUV_420_888, maxImages);
        if (reader != null) {
            reader.setOnImageAvailableListener(mCameraImageAvailableListener, sCaptureHandler);
        }
        mCameraImageReader = reader;
    }

    /**
     * The preview surface, when present, is first. The same list serves as request targets and as
     * session outputs.
     */
    private ArrayList<Surface> getCameraOutputSurfaces() {
        ArrayList<Surface> surfaces = new ArrayList<>();
        if (mCameraPreviewSurface != null) {
            surfaces.add(mCameraPreviewSurface);
        }
        if (mCameraImageReader != null) {
            surfaces.add(mCameraImageReader.getSurface());
        }
        return surfaces;
    }

    /**
     * Picks the widest SurfaceTexture size; on equal widths the earlier entry stays. An empty
     * array makes outputSizes[0] throw ArrayIndexOutOfBoundsException.
     */
    private Size getCameraOutputSize(AVCaptureDevice device) {
        Size cameraSize = null;

        StreamConfigurationMap map = device.getStreamConfigs();
        Size[] outputSizes = map.getOutputSizes(SurfaceTexture.class);
        cameraSize = outputSizes[0];
        for (Size outputSize: outputSizes) {
            if (outputSize.getWidth() > cameraSize.getWidth()) {
                cameraSize = outputSize;
            }
        }

        return cameraSize;
    }

    /**
     * Gathers the distinct barcode formats requested by every metadata output. If there are none,
     * no hints are set and the reader runs without a format restriction.
     */
    private MultiFormatReader createFormatReader(ArrayList<AVCaptureOutput> outputs) {
        MultiFormatReader reader = new MultiFormatReader();

        Map<DecodeHintType, Object> hints = new HashMap<>();
        ArrayList<BarcodeFormat> possibleFormats = new ArrayList<>();

        for (AVCaptureOutput output : NSArray.safeArray(outputs)) {
            if (!(output instanceof AVCaptureMetadataOutput)) {
                continue;
            }
            AVCaptureMetadataOutput metadataOutput = (AVCaptureMetadataOutput) output;
            for (AVMetadataObject.AVMetadataObjectType objectType : NSArray.safeArray(metadataOutput.getMetadataObjectTypes())) {
                BarcodeFormat barcodeFormat = getBarcodeFormatForObjectType(objectType);
                if (!possibleFormats.contains(barcodeFormat)) {
                    possibleFormats.add(barcodeFormat);
                }
            }
        }

        if (possibleFormats.size() > 0) {
            hints.put(DecodeHintType.POSSIBLE_FORMATS, possibleFormats);
        }

        if (hints.size() > 0) {
            reader.setHints(hints);
        }

        return reader;
    }

    /**
     * A type not listed here maps to QR_CODE.
     */
    private BarcodeFormat getBarcodeFormatForObjectType(AVMetadataObject.AVMetadataObjectType objectType) {
        if (objectType == AVMetadataObject.AVMetadataObjectType.EAN8Code) {
            return BarcodeFormat.EAN_8;
        }
        if (objectType == AVMetadataObject.AVMetadataObjectType.EAN13Code) {
            return BarcodeFormat.EAN_13;
        }
        if (objectType == AVMetadataObject.AVMetadataObjectType.AztecCode) {
            return BarcodeFormat.AZTEC;
        }
        if (objectType == AVMetadataObject.AVMetadataObjectType.QRCode) {
            return BarcodeFormat.QR_CODE;
        }
        return BarcodeFormat.QR_CODE;
    }

    /**
     * Runs on a background thread. Continuous-picture autofocus is set; each output surface is
     * both a request target and a session output, and session setup reports through
     * mCaptureSessionStateCallback.
     */
    protected void onCameraDeviceOpened(CameraDevice cameraDevice) {
        try {
            ArrayList<Surface> surfaces = getCameraOutputSurfaces();
            mCaptureRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            mCaptureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            for (Surface surface: surfaces) {
                mCaptureRequestBuilder.addTarget(surface);
            }
            cameraDevice.createCaptureSession(surfaces, mCaptureSessionStateCallback, sCaptureHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * The session is stored only after the repeating request starts, so if that fails, the flash
     * and close paths never see this session.
     */
    protected void onCaptureSessionConfigured(CameraCaptureSession cameraCaptureSession) {
        try {
            cameraCaptureSession.setRepeatingRequest(mCaptureRequestBuilder.build(), mCaptureSessionCaptureCallback, sCaptureHandler);
            mCameraCaptureSession = cameraCaptureSession;
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Empty hook for subclasses, called on the capture thread for partial and total results.
     */
    protected void onCaptureRequestProgressed(CaptureResult result) {

    }

    /**
     * Every video-data output gets the same buffer; the loop works on a copy made under the lock.
     */
    protected void onAcquireLatestImage(CVImageBuffer imageBuffer) {
        synchronized (mOutputs) {
            ArrayList<AVCaptureOutput> outputs = new ArrayList<>(mOutputs);
            for (AVCaptureOutput output: outputs) {
                if (output instanceof AVCaptureVideoDataOutput) {
                    AVCaptureVideoDataOutput videoOutput = (AVCaptureVideoDataOutput)output;
                    videoOutput.onAcquireLatestImage(imageBuffer);
                }
            }
        }
    }

    /**
     * Every video-data output is told that this frame was dropped because an earlier buffer is
     * still held.
     */
    protected void onDropLatestImage(CVImageBuffer imageBuffer) {
        synchronized (mOutputs) {
            ArrayList<AVCaptureOutput> outputs = new ArrayList<>(mOutputs);
            for (AVCaptureOutput output: outputs) {
                if (output instanceof AVCaptureVideoDataOutput) {
                    AVCaptureVideoDataOutput videoOutput = (AVCaptureVideoDataOutput)output;
                    videoOutput.onDropLatestImage(imageBuffer);
                }
            }
        }
    }

    /**
     * Every metadata output gets the decoded text; a frame is decoded once even with several
     * metadata outputs.
     */
    protected void onDecodeReadableCode(String readableCode) {
        synchronized (mOutputs) {
            ArrayList<AVCaptureOutput> outputs = new ArrayList<>(mOutputs);
            for (AVCaptureOutput output: outputs) {
                if (output instanceof AVCaptureMetadataOutput) {
                    AVCaptureMetadataOutput metadataOutput = (AVCaptureMetadataOutput)output;
                    metadataOutput.onDecodeReadableCode(readableCode);
                }
            }
        }
    }
}
