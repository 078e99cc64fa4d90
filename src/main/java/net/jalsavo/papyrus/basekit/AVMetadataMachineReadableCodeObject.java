/*
 * Metadata object carrying the string value of a read code, fixed at construction.
 */
package net.jalsavo.papyrus.basekit;

public class AVMetadataMachineReadableCodeObject extends AVMetadataObject {

    private String mValue;

    public AVMetadataMachineReadableCodeObject(String value) {
        mValue = value;
    }

    public String getStringValue() {
        return mValue;
    }
}
