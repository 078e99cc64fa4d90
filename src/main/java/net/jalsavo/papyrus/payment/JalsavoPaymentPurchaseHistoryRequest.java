/*
 * GET request to logs/purchases with a filter and optional paging by an NSRange.
 */
package net.jalsavo.papyrus.payment;

import net.jalsavo.papyrus.basekit.NSRange;

public class JalsavoPaymentPurchaseHistoryRequest extends JalsavoPaymentDataRequest {

    private String mFilter;
    private NSRange mRange;

    public JalsavoPaymentPurchaseHistoryRequest(String filter, NSRange range)
    {
        super();

        mFilter = filter;
        mRange = range;

        // filter is set as passed, including null.
        this.setValueForKey("filter", filter);

        // Paging values are added only for a positive length.
        if (range.length > 0) {
            this.setValueForKey("location", range.location);
            this.setValueForKey("length", range.length);
        }
    }

    public String getFilter()
    {
        return mFilter;
    }

    public NSRange getRange()
    {
        return mRange;
    }

    /* Overrides */

    @Override
    public String getHttpMethod() {
        return "GET";
    }

    @Override
    public String getPathForURL() {
        return "logs/purchases";
    }
}
