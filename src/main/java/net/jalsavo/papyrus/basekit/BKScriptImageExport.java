/*
 * Script-visible methods of BKScriptImage, each of which returns a promise.
 */
package net.jalsavo.papyrus.basekit;

public interface BKScriptImageExport {

    Object resize(int width, int height);
    Object bytes();

}
