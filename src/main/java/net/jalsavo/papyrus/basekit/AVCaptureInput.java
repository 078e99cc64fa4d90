/*
 * Empty base type for capture inputs such as AVCaptureDeviceInput.
 */
package net.jalsavo.papyrus.basekit;

public class AVCaptureInput {
}
