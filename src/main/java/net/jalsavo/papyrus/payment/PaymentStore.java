/*
 * Integer codes that differ per store, derived from BASE_REQUEST_CODE 0x8000: GOOGLE_REQUEST_CODE
 * is 0x8001 and ONESTORE_REQUEST_CODE is 0x8002.
 */
package net.jalsavo.papyrus.payment;

public class PaymentStore {
    public static final int BASE_REQUEST_CODE = 0x8000;
    public static final int GOOGLE_REQUEST_CODE = BASE_REQUEST_CODE + 1;
    public static final int ONESTORE_REQUEST_CODE = BASE_REQUEST_CODE + 2;
}
