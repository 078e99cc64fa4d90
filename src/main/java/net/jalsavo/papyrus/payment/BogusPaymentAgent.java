package net.jalsavo.papyrus.payment;

import java.util.ArrayList;

import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.store.StorePoints;

/**
 * Payment agent that does nothing. It never reports pending purchases, and it ignores query,
 * purchase and complete calls without calling back. A restore ends at once with nothing restored.
 */
public class BogusPaymentAgent extends PaymentAgent {

    public BogusPaymentAgent(String username, String email)
    {
        super(username, email);
    }

    /**
     * Returns a new empty list on every call, never null.
     */
    @Override
    public ArrayList<ProductInvoice> getProcessingPurchases() {
        ArrayList<ProductInvoice> invoiceList = new ArrayList<ProductInvoice>();
        return invoiceList;
    }

    @Override
    public boolean hasProcessingPurchases() {
        return false;
    }

    @Override
    public void completePurchase(ProductInvoice invoice) {}

    @Override
    public void queryProductsForIdentifiers(ArrayList<String> identifiers) {}

    @Override
    public void purchaseProduct(PaymentProduct product, StorePoints points) {}

    @Override
    public void restorePurchases() {
        BaseKit.performBlockAfterDelay(0, new Runnable() {
            @Override
            public void run() {
                getDelegate().paymentAgentDidRestoreProducts(BogusPaymentAgent.this, new ArrayList<ProductInvoice>());
            }
        });
    }
}
