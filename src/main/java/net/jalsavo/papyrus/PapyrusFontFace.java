/*
 * Plain data for one declared font face: family, weight, style and the resource name of its font
 * file.
 */
package net.jalsavo.papyrus;

public class PapyrusFontFace
{
    public String family;
    public int weight;
    public int style;
    public String src;

    public PapyrusFontFace(String family, int weight, int style, String src) {
        this.family = family;
        this.weight = weight;
        this.style = style;
        this.src = src;
    }
}
