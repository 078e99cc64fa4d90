/*
 * Request to the "exchanges" path that sends the token's code as token and the given type as type,
 * and keeps both for getToken and getType. The token must be non-null, because the constructor
 * reads its code.
 */
package net.jalsavo.papyrus.payment;

import net.jalsavo.papyrus.store.StoreToken;

public class JalsavoPaymentTokenExchangeRequest extends JalsavoPaymentDataRequest {

    private StoreToken mToken;
    private String     mType;

    public JalsavoPaymentTokenExchangeRequest(StoreToken token, String type) {
        super();
        mToken = token;
        mType  = type;
        setValueForKey("token", token.getCode());
        setValueForKey("type", mType);
    }

    public StoreToken getToken() {
        return mToken;
    }

    public String getType() {
        return mType;
    }

    @Override
    public String getPathForURL() {
        return "exchanges";
    }
}
