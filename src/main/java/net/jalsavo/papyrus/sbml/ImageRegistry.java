/*
 * Holds a native registry of image file names and picks an image for a label. The handle is
 * created in the constructor and disposed in finalize, and every method forwards it to native
 * code.
 */
package net.jalsavo.papyrus.sbml;

public class ImageRegistry {
	private final long mNativeImageRegistry;
	
	public ImageRegistry(String[] fileNames) {
		mNativeImageRegistry = nativeCreateImageRegistry(fileNames);
	}
	
	private native long nativeCreateImageRegistry(String[] fileNames);
	private native void nativeDisposeImageRegistry(long nativeImageRegistry);
	private native void nativeAddFileName(long nativeImageRegistry, String path);
	private native ImageSpec nativeSelectImage(long nativeImageRegistry, String baseLabel, char[] ppiLabels);
	
	public void addFileName(String path) {
		nativeAddFileName(mNativeImageRegistry, path);
	}
	
	@Override
	protected void finalize() throws Throwable {
		nativeDisposeImageRegistry(mNativeImageRegistry);
	}
	
	/**
	 * Selection happens entirely in native code over the registered names, including any added
	 * later through addFileName.
	 */
	public ImageSpec selectImage(String baseLabel, char[] ppiLabels) {
		return nativeSelectImage(mNativeImageRegistry, baseLabel, ppiLabels);
	}
}
