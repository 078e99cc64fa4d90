/*
 * Points the request at the "restore" path and switches its method to GET.
 */
package net.jalsavo.papyrus.payment;

public class JalsavoPaymentRestoreRequest extends JalsavoPaymentDataRequest {

    @Override
    public String getPathForURL() {
        return "restore";
    }

    @Override
    public String getHttpMethod() {
        return "GET";
    }
}
