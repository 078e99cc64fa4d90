/*
 * Creates fonts from individual attributes; the FontSpec overload unpacks its fields into the
 * abstract method.
 */
package net.jalsavo.papyrus.sbml;

public abstract class FontFactory {
	public Font createFont(FontSpec spec) {
		return createFont(spec.family, spec.size, spec.weight, spec.style, spec.noScale);
	}
	public abstract Font createFont(String family, float size, int weight, int style, boolean noScale);
}
