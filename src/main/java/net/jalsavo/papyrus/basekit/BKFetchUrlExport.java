/*
 * Declares the query-parameter lookup a script can call on a URL.
 */
package net.jalsavo.papyrus.basekit;

public interface BKFetchUrlExport {
    Object params(String name);
}
