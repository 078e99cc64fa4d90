/*
 * Lists cameras through the camera2 CameraManager as capture devices and caches the list per media
 * type in a static map. Video is the only media type handled. Each device holds a focus mode and a
 * flash mode. While a device is running, it sends flash changes to its AVCaptureSession, and a
 * flash already set to On is applied when running starts. The point-of-interest and
 * range-restriction features report that they are unsupported, and their setters do nothing.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.sbml.Point;

public class AVCaptureDevice {

    public enum AVCaptureAutoFocusRangeRestriction {
        None, Near, Far
    }

    public enum AVCaptureDevicePosition {
        Unspecified, Back, Front
    }

    public enum AVCaptureFlashMode {
        Off, On
    }

    public enum AVCaptureFocusMode {
        Locked, AutoFocus, ContinuousAutoFocus
    }

    /**
     * Cache of device lists shared by all lookups and guarded by synchronizing on the map itself.
     * A failed enumeration stores null, so the next lookup tries again.
     */
    private static HashMap<AVMediaFormat.AVMediaType, ArrayList<AVCaptureDevice>> sDevices = new HashMap<AVMediaFormat.AVMediaType, ArrayList<AVCaptureDevice>>();

    private String mIdentifier;
    private AVMediaFormat.AVMediaType mMediaType;
    private AVCaptureSession mSession;
    private StreamConfigurationMap mStreamConfigs;
    private int mFacing;
    private AVCaptureFocusMode mFocusMode;
    private AVCaptureFlashMode mFlashMode;

    // 생성 및 초기화

    private AVCaptureDevice(String identifier, AVMediaFormat.AVMediaType mediaType, StreamConfigurationMap streamConfigs, int facing) {
        mIdentifier = identifier;
        mMediaType = mediaType;
        mStreamConfigs = streamConfigs;
        mFacing = facing;
    }

    public String getIdentifier() { return mIdentifier; }
    public AVMediaFormat.AVMediaType getMediaType() { return mMediaType; }
    public StreamConfigurationMap getStreamConfigs() { return mStreamConfigs; }
    /**
     * Maps the camera2 LENS_FACING value; any other value, such as LENS_FACING_EXTERNAL, gives
     * Unspecified.
     */
    public AVCaptureDevicePosition getPosition() {
        if (mFacing == CameraCharacteristics.LENS_FACING_FRONT) {
            return AVCaptureDevicePosition.Front;
        }
        else if (mFacing == CameraCharacteristics.LENS_FACING_BACK) {
            return AVCaptureDevicePosition.Back;
        }

        return AVCaptureDevicePosition.Unspecified;
    }

    public boolean hasMediaType(AVMediaFormat.AVMediaType mediaType) {
        return (mMediaType == mediaType);
    }

    /**
     * The session is kept so later setFlashMode calls reach it. The flash turns on here only if On
     * was chosen before running; the initial null mode leaves it alone.
     */
    public void startRunning(AVCaptureSession session) {
        mSession = session;

        if (mFlashMode == AVCaptureFlashMode.On) {
            mSession.turnFlashOn();
        }
    }

    /**
     * Once the session is cleared, setFlashMode only records the mode until the next startRunning.
     */
    public void stopRunning() {
        mSession = null;
    }

    public void setFocusMode(AVCaptureFocusMode mode) {
        mFocusMode = mode;
    }

    public AVCaptureFocusMode getFocusMode() {
        return mFocusMode;
    }

    public void setFlashMode(AVCaptureFlashMode mode) {
        mFlashMode = mode;

        if (mSession != null) {
            if (mode == AVCaptureFlashMode.On) {
                mSession.turnFlashOn();
            }

            else {
                mSession.turnFlashOff();
            }
        }
    }

    public AVCaptureFlashMode getFlashMode() {
        return mFlashMode;
    }

    // 기타 메서드

    public static ArrayList<AVCaptureDevice> getDevicesWithMediaType(AVMediaFormat.AVMediaType mediaType) {
        // Any media type other than Video returns null, not an empty list. For Video, the cached
        // list object itself is returned, so changes made to it are seen by later callers.
        ArrayList<AVCaptureDevice> devices = null;

        if (mediaType == AVMediaFormat.AVMediaType.Video) {
            synchronized(sDevices) {
                devices = sDevices.get(AVMediaFormat.AVMediaType.Video);
                if (devices == null) {
                    devices = getDevicesForVideo();
                    sDevices.put(AVMediaFormat.AVMediaType.Video, devices);
                }
            }
        }

        return devices;
    }

    /**
     * Gives the first camera in CameraManager's id order. Returns null for non-Video types, when
     * no camera qualifies, or when enumeration failed.
     */
    public static AVCaptureDevice getDefaultDeviceWithMediaType(AVMediaFormat.AVMediaType mediaType) {
        ArrayList<AVCaptureDevice> devices = null;

        if (mediaType == AVMediaFormat.AVMediaType.Video) {
            synchronized(sDevices) {
                devices = sDevices.get(AVMediaFormat.AVMediaType.Video);
                if (devices == null) {
                    devices = getDevicesForVideo();
                    sDevices.put(AVMediaFormat.AVMediaType.Video, devices);
                }

                if (devices != null && devices.size() > 0) {
                    return devices.get(0);
                }
            }
        }

        return null;
    }

    /**
     * Builds one Video device per camera id, in CameraManager order. Example: ids "0" and "1" both
     * with stream configurations give two devices; a camera without a configuration map is
     * skipped. Any exception during enumeration returns null.
     */
    private static ArrayList<AVCaptureDevice> getDevicesForVideo() {
        try {
            CameraManager cameraManager = (CameraManager) BaseKit.getSystemService(Context.CAMERA_SERVICE);
            ArrayList<AVCaptureDevice> devices = new ArrayList<>();

            for (String camId : cameraManager.getCameraIdList()) {
                CameraCharacteristics camChars = cameraManager.getCameraCharacteristics(camId);
                StreamConfigurationMap configs = camChars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                Integer facing = camChars.get(CameraCharacteristics.LENS_FACING);

                if (configs != null) {
                    AVCaptureDevice device = new AVCaptureDevice(camId, AVMediaFormat.AVMediaType.Video, configs, facing);
                    devices.add(device);
                }
            }

            return devices;
        }

        catch(Exception e) {
            return null;
        }
    }

    public boolean isAutoFocusRangeRestrictionSupported() {
        return false;
    }

    public boolean isExposurePointOfInterestSupported() {
        return false;
    }

    public boolean isFocusPointOfInterestSupported() {
        return false;
    }

    /**
     * No lock is taken; this always reports success, and unlockForConfiguration does nothing.
     */
    public boolean lockForConfiguration() {
        return true;
    }

    public void setAutoFocusRangeRestriction(AVCaptureAutoFocusRangeRestriction restriction) {}
    public void setExposurePointOfInterest(Point point) {}
    public void setFocusPointOfInterest(Point point) {}
    public void unlockForConfiguration() {}

}
