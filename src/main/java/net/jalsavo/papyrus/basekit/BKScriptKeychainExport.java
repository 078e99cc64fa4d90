/*
 * Declares the get-or-set password entry point that BKScriptKeychain implements for scripts.
 */
package net.jalsavo.papyrus.basekit;

public interface BKScriptKeychainExport {

    Object scriptPasswordForIdentifier(BKScriptContext context, String identifier, String password);

}
