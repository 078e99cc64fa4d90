/*
 * ElementNode subtype for object nodes, with a public constructor taking a native handle.
 */
package net.jalsavo.papyrus.sbml;

public class ObjectNode extends ElementNode {
	public ObjectNode(long nativeObjectNode) {
		super(nativeObjectNode);
	}
}
