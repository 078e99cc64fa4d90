/*
 * Declares the script-facing operations of a bookcase list, each given the script context: count,
 * item at index, sort by key, read or set a value, and save.
 */
package net.jalsavo.papyrus.mybooks;

import net.jalsavo.papyrus.basekit.BKScriptContext;

public interface MyBooksItemListExport {
    int scriptNumberOfItems(BKScriptContext ctx);

    Object scriptItemAtIndex(BKScriptContext ctx, int index);

    void scriptSortItemsBySortKey(BKScriptContext ctx, String sortKey, boolean ascending);

    Object scriptValueForKey(BKScriptContext ctx, String valueKey, Object value);

    void scriptSynchronize(BKScriptContext ctx);
}
