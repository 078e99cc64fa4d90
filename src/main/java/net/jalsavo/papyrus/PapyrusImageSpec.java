/*
 * Copies the file name and scale of a selected image spec into public mutable fields.
 */
package net.jalsavo.papyrus;

import net.jalsavo.papyrus.sbml.ImageSpec;

public class PapyrusImageSpec {
    public String fileName;
    public float scale;

    public PapyrusImageSpec(ImageSpec sbmlImageSpec) {
        fileName = sbmlImageSpec.fileName;
        scale = sbmlImageSpec.scale;
    }
}
