/*
 * Wraps a numeric fetch failure code in a script object for completion handlers.
 */
package net.jalsavo.papyrus.basekit;

public class BKFetchError extends JSObject implements BKFetchErrorExport {

    private int mError;

    public BKFetchError(BKScriptContext context, int error) {
        super(context, BKFetchErrorExport.class);
        mError = error;
    }
}
