/*
 * Base payment agent: it holds a store name and an identifier, a Delegate that receives every
 * asynchronous outcome, and overridable request methods whose defaults do nothing or report
 * success. Subclasses override startSetup, queryProductsForIdentifiers, purchaseProduct,
 * purchaseProductList and restorePurchases, and report results only through the delegate. That
 * delegate must be set with setDelegate before any result arrives. The alert helpers build dialogs
 * on the topmost view controller, and promptMessageWithNumber sends button taps back to
 * didClickButtonAtIndex for subclasses to handle.
 */
package net.jalsavo.papyrus.payment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;

import net.jalsavo.papyrus.R;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.UIViewController;
import net.jalsavo.papyrus.store.StorePoints;

public class PaymentAgent {
    /**
     * Callbacks for each outcome an agent reports; every method receives the reporting agent as
     * its first argument.
     */
    public interface Delegate {
        void paymentAgentDidFailToPurchaseProductForIdentifierWithError(PaymentAgent paymentAgent, String productId, StorePoints points, int error);

        void paymentAgentDidPurchaseProductForIdentifier(PaymentAgent paymentAgent, String productId, StorePoints points, ArrayList<PaymentInvoice> invoices);

        void paymentAgentDidFailToPurchaseProductListForIdentifiersWithError(PaymentAgent paymentAgent, ArrayList<String> productIds, StorePoints points, int error);

        void paymentAgentDidPurchaseProductListForIdentifiers(PaymentAgent paymentAgent, ArrayList<String> productIds, StorePoints points, ArrayList<PaymentInvoice> invoices);

        void paymentAgentDidFailToReceiveProductsForIdentifiersWithError(PaymentAgent paymentAgent, ArrayList<String> productIds, int error);

        void paymentAgentDidFailToRestoreProductsWithError(PaymentAgent paymentAgent, int error);

        void paymentAgentDidReceiveProducts(PaymentAgent paymentAgent, ArrayList<PaymentProduct> products, ArrayList<String> invalidProductIds);

        void paymentAgentDidRestoreProducts(PaymentAgent paymentAgent, ArrayList<ProductInvoice> invoices);

        void paymentAgentDidRequestToCompletePurchasesWithInvoices(PaymentAgent paymentAgent, ArrayList<ProductInvoice> invoices);
    }

    private String mIdentifier;
    private String mStore;

    private Delegate mDelegate;

    public PaymentAgent(String store, String identifier) {
        mStore = store;
        mIdentifier = identifier;
    }

    /**
     * Default setup reports success, calling handler.run(true) through
     * BaseKit.performBlockAfterDelay with a delay of 10 rather than calling it directly.
     */
    public void startSetup(final RunBlock handler) {
        // override it
        // calls handler.run(true) if successful
        // calls handler.run(false) if fails

        BaseKit.performBlockAfterDelay(10, new Runnable() {
            @Override
            public void run() {
                handler.run(true);
            }
        });
    }

    public void queryProductsForIdentifiers(ArrayList<String> identifiers) {
        // override it
    }

    public void purchaseProduct(PaymentProduct product, StorePoints points) {
        // override it
    }

    public void purchaseProductList(ArrayList<PaymentProduct> productList, StorePoints points) {
        // override it
    }

    public void restorePurchases() {
        // override it
    }

    public String getStore() {
        return mStore;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    /**
     * Hook for promptMessageWithNumber. buttonIndex is 0 for the cancel button when one exists,
     * and the other buttons follow in title order; number is the value passed to the prompt. It
     * does nothing here.
     */
    protected void didClickButtonAtIndex(int buttonIndex, int number) {
    }

    /**
     * The processing-purchase defaults report that there are none: both query methods return
     * false, and restoreProcessingPurchases reports success the same way startSetup does.
     */
    public boolean canQueryProcessingPurchases() {
        // override it
        return false;
    }

    public void restoreProcessingPurchases(RunBlock handler) {
        // override it

        BaseKit.performBlockAfterDelay(10, new Runnable() {
            @Override
            public void run() {
                handler.run(true);
            }
        });
    }

    public boolean hasProcessingPurchases() {
        // override it
        return false;
    }

    /**
     * Returns null rather than an empty list, so callers must check before iterating.
     */
    public ArrayList<ProductInvoice> getProcessingPurchases() {
        // override it
        return null;
    }

    public void completePurchase(ProductInvoice invoice) {
        // override it
    }

    /**
     * Shows a dialog over the topmost view controller that can only be dismissed. Like any Android
     * dialog, it has to be created and shown on the main thread.
     */
    public void alertMessage(String message) {
        UIViewController topViewController = UIViewController.getTopmostViewController();
        AlertDialog.Builder builder = new AlertDialog.Builder(topViewController);
        builder.setTitle(R.string.alert_notify);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Same as alertMessage, except that tapping OK also runs handler with null; cancelling the
     * dialog, for example with Back, closes it without calling handler.
     */
    public void alertMessageWithHandler(String message, final RunBlock handler) {
        UIViewController topViewController = UIViewController.getTopmostViewController();
        AlertDialog.Builder builder = new AlertDialog.Builder(topViewController);
        builder.setTitle(R.string.alert_notify);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                handler.run(null);
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * The first other title becomes the positive button and the second the neutral button; any
     * further titles become plain Buttons in a vertical LinearLayout set as the dialog's view.
     * Example: with cancel "No" and others "A", "B", "C", the indexes are No 0, A 1, B 2, C 3.
     * Without a cancel title they are A 0, B 1, C 2.
     */
    public void promptMessageWithNumber(final int number, String title, String message, final String cancelButtonTitle, final String... otherButtonTitles) {
        UIViewController topViewController = UIViewController.getTopmostViewController();
        AlertDialog.Builder builder = new AlertDialog.Builder(topViewController);
        builder.setTitle(title);
        builder.setMessage(NSString.getStringByUnescapingNewline(message));
        if (otherButtonTitles != null && otherButtonTitles.length > 0) {
            builder.setPositiveButton(otherButtonTitles[0], new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    didClickButtonAtIndex(cancelButtonTitle != null ? 1 : 0, number);
                }
            });
        }
        if (cancelButtonTitle != null) {
            builder.setNegativeButton(cancelButtonTitle, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    didClickButtonAtIndex(0, number);
                }
            });
        }
        // One-element holder so the custom Buttons' listeners, created before the dialog exists,
        // can dismiss it; unlike standard dialog buttons, these do not dismiss on their own. It is
        // filled right after create().
        final AlertDialog[] shownDialog = new AlertDialog[1];
        if (otherButtonTitles != null) {
            LinearLayout extraButtons = null;
            for (int index = 1; index < otherButtonTitles.length; index++) {
                // Same offset rule as the positive button: one is added when a cancel button
                // exists.
                final int buttonIndex = (cancelButtonTitle != null ? 1 : 0) + index;
                if (index == 1) {
                    builder.setNeutralButton(otherButtonTitles[index], new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            didClickButtonAtIndex(buttonIndex, number);
                        }
                    });
                    continue;
                }
                if (extraButtons == null) {
                    extraButtons = new LinearLayout(topViewController);
                    extraButtons.setOrientation(LinearLayout.VERTICAL);
                    builder.setView(extraButtons);
                }
                Button button = new Button(topViewController);
                button.setText(otherButtonTitles[index]);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        shownDialog[0].dismiss();
                        didClickButtonAtIndex(buttonIndex, number);
                    }
                });
                extraButtons.addView(button);
            }
        }
        AlertDialog dialog = builder.create();
        shownDialog[0] = dialog;
        // Not cancellable, so Back cannot close the prompt without a button being chosen.
        dialog.setCancelable(false);
        dialog.show();
    }
}
