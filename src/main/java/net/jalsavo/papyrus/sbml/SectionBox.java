/*
 * The Box subtype that Page.getBoxAt creates for type code 's'; it adds nothing to Box.
 */
package net.jalsavo.papyrus.sbml;

public class SectionBox
    extends Box {

    protected SectionBox(long nativeBox) {
        super(nativeBox);
    }
}
