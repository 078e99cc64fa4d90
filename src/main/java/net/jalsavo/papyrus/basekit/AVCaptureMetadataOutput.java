/*
 * Turns a decoded code string into a machine-readable metadata object and hands it to the delegate
 * as a one-element list. The requested object types are stored as given. The available types are a
 * fixed set of four.
 */
package net.jalsavo.papyrus.basekit;

import java.util.ArrayList;

public class AVCaptureMetadataOutput extends AVCaptureOutput {

    private AVCaptureMetadataOutputObjectsDelegate mMetadataObjectsDelegate;
    private ArrayList<AVMetadataObject.AVMetadataObjectType> mMetadataObjectTypes;

    // Delegate 인터페이스

    public interface AVCaptureMetadataOutputObjectsDelegate {
        void captureOutputDidOutputMetadataObjectsFromConnection(AVCaptureOutput output, ArrayList<AVMetadataObject> objects);
    }

    public void setMetadataObjectsDelegate(AVCaptureMetadataOutputObjectsDelegate delegate) {
        mMetadataObjectsDelegate = delegate;
    }

    public AVCaptureMetadataOutputObjectsDelegate getMetadataObjectsDelegate() {
        return mMetadataObjectsDelegate;
    }

    public void setMetadataObjectTypes(ArrayList<AVMetadataObject.AVMetadataObjectType> types) {
        mMetadataObjectTypes = types;
    }

    public ArrayList<AVMetadataObject.AVMetadataObjectType> getMetadataObjectTypes() {
        return mMetadataObjectTypes;
    }

    /**
     * Builds a new list on each call, always QR, EAN-8, EAN-13 and Aztec in that order, through an
     * anonymous subclass initializer.
     */
    public ArrayList<AVMetadataObject.AVMetadataObjectType> getAvailableMetadataObjectTypes() {
        ArrayList<AVMetadataObject.AVMetadataObjectType> types =
                new ArrayList<AVMetadataObject.AVMetadataObjectType>() {
            {
                add(AVMetadataObject.AVMetadataObjectType.QRCode);
                add(AVMetadataObject.AVMetadataObjectType.EAN8Code);
                add(AVMetadataObject.AVMetadataObjectType.EAN13Code);
                add(AVMetadataObject.AVMetadataObjectType.AztecCode);
            }
        };

        return types;
    }

    /**
     * Wraps the decoded string in a new object for every call. Without a delegate, the object is
     * dropped.
     */
    public void onDecodeReadableCode(String value) {
        AVMetadataMachineReadableCodeObject codeObj = new AVMetadataMachineReadableCodeObject(value);

        if (mMetadataObjectsDelegate != null) {
            mMetadataObjectsDelegate.captureOutputDidOutputMetadataObjectsFromConnection(this, NSArray.getArrayWithObjects(new AVMetadataObject[] { codeObj }));
        }
    }

}
