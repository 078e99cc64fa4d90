/*
 * Script export type for responses, adding nothing to the body readers.
 */
package net.jalsavo.papyrus.basekit;

public interface BKFetchResponseExport extends BKFetchBodyExport {
}
