/*
 * Implements BKScriptCryptoExport with a no-argument constructor and no members of its own.
 */
package net.jalsavo.papyrus.basekit;

public class BKScriptCrypto implements BKScriptCryptoExport {

    public BKScriptCrypto() {
    }

}
