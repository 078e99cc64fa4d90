/*
 * Empty base type for capture outputs such as AVCaptureMetadataOutput.
 */
package net.jalsavo.papyrus.basekit;

public class AVCaptureOutput {
}
