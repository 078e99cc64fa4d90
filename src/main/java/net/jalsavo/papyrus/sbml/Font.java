/*
 * Abstract font metrics implemented by subclasses, with lineHeight derived from ascent and
 * descent.
 */
package net.jalsavo.papyrus.sbml;

public abstract class Font {
	public static int STYLE_ITALIC = 1;
	public static int WEIGHT_NORMAL = 400;
	public static int WEIGHT_BOLD = 700;
	
	public float lineHeight() {
		// For ascent 12 and descent -4 this yields 16.
		return ascent() - descent();
	}
	
	public abstract float ascent();
	public abstract float descent();
	public abstract float measureText(String str);
}
