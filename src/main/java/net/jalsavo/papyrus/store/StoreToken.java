/*
 * Immutable holder that pairs a token code and type with an arbitrary owner object, all fixed at
 * construction.
 */
package net.jalsavo.papyrus.store;

public class StoreToken {
    private String mCode;
    private String mType;
    private Object mOwner;

    public StoreToken(String code, String type, Object owner) {
        mCode = code;
        mType = type;
        mOwner = owner;
    }

    public String getCode() {
        return mCode;
    }

    public String getType() {
        return mType;
    }

    public Object getOwner() {
        return mOwner;
    }

}
