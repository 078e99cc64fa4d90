/*
 * GET request to infos, with response parsing inherited from the base class.
 */
package net.jalsavo.papyrus.payment;

public class JalsavoPaymentDateRequest extends JalsavoPaymentDataRequest {

    @Override
    public String getPathForURL() {
        return "infos";
    }

    @Override
    public String getHttpMethod() {
        return "GET";
    }
}
