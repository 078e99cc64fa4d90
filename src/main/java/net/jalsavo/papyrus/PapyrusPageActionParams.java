/*
 * Action parameters that read each property value from one named style of a page, after
 * getActualProperty has mapped the requested property name.
 */
package net.jalsavo.papyrus;

public class PapyrusPageActionParams extends PapyrusActionParams {

    public PapyrusPageActionParams(PapyrusPage page, String style) {
        mPage = page;
        mStyle = style;
    }

    @Override
    public String valueForProperty(String property) {
        String actualProperty = getActualProperty(property);
        return mPage.getValueForProperty(actualProperty, mStyle);
    }

    private PapyrusPage mPage;
    private String mStyle;
}
