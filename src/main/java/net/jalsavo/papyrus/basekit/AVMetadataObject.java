/*
 * Base metadata class whose nested enum names the barcode and two-dimensional code symbologies.
 */
package net.jalsavo.papyrus.basekit;

public class AVMetadataObject {
    public enum AVMetadataObjectType {
        Code128Code,
        Code39Code,
        Code39Mod43Code,
        Code93Code,
        EAN13Code,
        EAN8Code,
        UPCECode,
        ITF14Code,
        QRCode,
        PDF417Code,
        AztecCode,
    }
}
