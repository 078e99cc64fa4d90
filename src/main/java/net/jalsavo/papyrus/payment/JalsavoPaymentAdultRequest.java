/*
 * GET request to verify/adult, with response parsing inherited from JalsavoPaymentDataRequest.
 */
package net.jalsavo.papyrus.payment;

public class JalsavoPaymentAdultRequest extends JalsavoPaymentDataRequest {

    @Override
    public String getPathForURL() {
        return "verify/adult";
    }

    @Override
    public String getHttpMethod() {
        return "GET";
    }
}
