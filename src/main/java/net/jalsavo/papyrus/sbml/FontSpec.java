package net.jalsavo.papyrus.sbml;

/**
 * What a node's font properties ask for. FontFactory.createFont(FontSpec) turns it into a Font.
 * weight is a CSS weight (400 regular, 700 bold); noScale keeps the size from the user's text
 * scaling.
 */
public class FontSpec {

	public String family;
	public float size;
	public int weight;
	public int style;
	public boolean noScale;

	public FontSpec(String family, float size, int weight, int style, boolean noScale) {
		this.family = family;
		this.size = size;
		this.weight = weight;
		this.style = style;
		this.noScale = noScale;
	}
}
