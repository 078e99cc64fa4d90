/*
 * Lazily created shared helper that hands a purchase request, with its completion block, to a
 * delegate. setDelegate must be called before purchaseProduct, which otherwise calls through a
 * null delegate.
 */
package net.jalsavo.papyrus.payment;

import net.jalsavo.papyrus.basekit.RunBlock;

public class JalsavoIabHelper {

    public interface Delegate {
        public void jalsavoIabHelperDidRequestToPurchaseProduct(JalsavoIabHelper helper, String identifier, RunBlock completion);
    }

    private static JalsavoIabHelper sInstance;
    private Delegate mDelegate;

    public static JalsavoIabHelper getInstance()
    {
        if (sInstance == null) {
            sInstance = new JalsavoIabHelper();
        }
        return sInstance;
    }

    public JalsavoIabHelper()
    {
        super();
    }

    public void setDelegate(Delegate delegate)
    {
        mDelegate = delegate;
    }

    public void purchaseProduct(String identifier, RunBlock completion)
    {
        mDelegate.jalsavoIabHelperDidRequestToPurchaseProduct(this, identifier, completion);
    }
}
