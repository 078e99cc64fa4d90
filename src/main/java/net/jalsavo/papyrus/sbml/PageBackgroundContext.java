/*
 * Holds a page's background as a color value plus an image name and type, returned by
 * Page.getBackgroundContext; all fields are final.
 */
package net.jalsavo.papyrus.sbml;

public class PageBackgroundContext {

    public final int color;
    public final String imageName;
    public final String imageType;

    public PageBackgroundContext(int color, String imageName, String imageType) {
        this.color = color;
        this.imageName = imageName;
        this.imageType = imageType;
    }

}
