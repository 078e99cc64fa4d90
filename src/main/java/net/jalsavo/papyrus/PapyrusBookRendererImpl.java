/*
 * Adds nothing; passes the theme straight to PapyrusPageRendererImpl.
 */
package net.jalsavo.papyrus;

public class PapyrusBookRendererImpl extends PapyrusPageRendererImpl {

    public PapyrusBookRendererImpl(String theme) {
        super(theme);
    }
}
