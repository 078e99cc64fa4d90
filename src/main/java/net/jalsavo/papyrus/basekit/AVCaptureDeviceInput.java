/*
 * Wraps one capture device as a capture input; instances come only from getDeviceInputWithDevice,
 * because the constructor is private.
 */
package net.jalsavo.papyrus.basekit;

public class AVCaptureDeviceInput extends AVCaptureInput {

    private AVCaptureDevice mDevice;

    // 생성 및 초기화

    private AVCaptureDeviceInput(AVCaptureDevice device) {
        super();
        mDevice = device;
    }

    public AVCaptureDevice getDevice() {
        return mDevice;
    }

    // 기타 메서드

    public static AVCaptureDeviceInput getDeviceInputWithDevice(AVCaptureDevice device) {
        return new AVCaptureDeviceInput(device);
    }
}
