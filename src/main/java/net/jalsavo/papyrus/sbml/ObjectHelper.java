/*
 * Native helper that derives a FontSpec from a node and its properties.
 */
package net.jalsavo.papyrus.sbml;

public class ObjectHelper {
	public static native FontSpec makeFontSpec(Node node, PropMap props);
}
