/*
 * Empty export interface, so a fetch error exposes no callable methods to scripts.
 */
package net.jalsavo.papyrus.basekit;

public interface BKFetchErrorExport {
}
