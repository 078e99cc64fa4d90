/*
 * Bundles the inputs to Compiler.compileBook: source files, page layout, properties, density and a
 * spacing scale. load delegates entirely to native code, which returns the populated instance from
 * basePath, the file list and the screen spec.
 */
package net.jalsavo.papyrus.sbml;

import java.util.ArrayList;

public class BookCompileParams {
	public ArrayList<String> files;
	public Book.Layout layout;
	public PropMap props;
	public float density;
	public float spacingScale;
	
	@SuppressWarnings("unused")
	private BookCompileParams(ArrayList<String> files, Book.Layout layout, PropMap props, float density) {
		this.files = files;
		this.layout = layout;
		this.props = props;
		this.density = density;
		// spacingScale is not a constructor argument and starts at 1.0.
		this.spacingScale = 1.0f;
	}
	
	private static native BookCompileParams nativeLoad(String basePath, ArrayList<String> fileList, ScreenSpec screenSpec);
	
	public static BookCompileParams load(String basePath, ArrayList<String> fileList, ScreenSpec screenSpec) {
		return nativeLoad(basePath, fileList, screenSpec);
	}
}
