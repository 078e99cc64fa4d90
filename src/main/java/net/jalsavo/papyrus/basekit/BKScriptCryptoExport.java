/*
 * Interface with no methods, implemented by BKScriptCrypto, which adds none either.
 */
package net.jalsavo.papyrus.basekit;

public interface BKScriptCryptoExport {

}
