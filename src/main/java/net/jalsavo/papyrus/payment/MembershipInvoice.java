/*
 * A payment invoice that pairs a product identifier with its subscription details, which
 * getSubscriptionInfo returns exactly as they were stored.
 */
package net.jalsavo.papyrus.payment;

import net.jalsavo.papyrus.store.SubscriptionInfo;

public class MembershipInvoice extends net.jalsavo.papyrus.payment.PaymentInvoice {

    private SubscriptionInfo mSubscriptionInfo;

    public MembershipInvoice(String productIdentifier, SubscriptionInfo subscriptionInfo) {
        super(productIdentifier);
        mSubscriptionInfo = subscriptionInfo;
    }

    public SubscriptionInfo getSubscriptionInfo() {
        return mSubscriptionInfo;
    }

} // MembershipInvoice
