package net.jalsavo.papyrus.sbml;

/**
 * The image that ImageRegistry.selectImage picks: its file name as registered, and the scale of
 * its pixels to points.
 */
public class ImageSpec {

	public String fileName;
	public float scale;

	public ImageSpec(String fileName, float scale) {
		this.fileName = fileName;
		this.scale = scale;
	}
}
