/*
 * Declares the promise-returning body readers a script can call.
 */
package net.jalsavo.papyrus.basekit;

public interface BKFetchBodyExport {
    Object text(Object charset);
    Object json(Object charset);
    Object xml(Object namespaces, Object charset);
}
