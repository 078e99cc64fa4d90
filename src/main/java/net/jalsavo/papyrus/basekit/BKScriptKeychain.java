/*
 * Lets scripts read and store passwords, scoped by the identifier given at construction. The
 * Bridge's password(identifier, password) stores when a password is given and reads otherwise.
 */
package net.jalsavo.papyrus.basekit;

public class BKScriptKeychain implements BKScriptKeychainExport {

    /**
     * Passed first to each KeychainItem call, ahead of the per-call identifier.
     */
    protected String mIdentifier;

    public BKScriptKeychain(String identifier) {
        mIdentifier = identifier;
    }

    public Object scriptPasswordForIdentifier(BKScriptContext context, String identifier, String password) {
        // A set returns null; with a null password, the stored password is read and returned
        // instead.
        if (password != null) {
            KeychainItem.setPasswordForIdentifier(mIdentifier, identifier, password);
            return null;
        }
        return KeychainItem.getPasswordForIdentifier(mIdentifier, identifier);
    }

    public static class Bridge extends JSObject implements Export {

        private BKScriptKeychain mKeychain;

        public Bridge(BKScriptContext context, BKScriptKeychain keychain) {
            super(context, Export.class);
            mKeychain = keychain;
        }

        public Object password(String identifier, Object password) {
            BKScriptContext context = (BKScriptContext) getContext();
            // A password argument that isn't a String makes this cast throw ClassCastException.
            return toValue(mKeychain.scriptPasswordForIdentifier(context, identifier, (String) password));
        }
    }

    public interface Export {
        Object password(String identifier, Object password);
    }

}
