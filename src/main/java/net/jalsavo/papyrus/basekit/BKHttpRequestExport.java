/*
 * Empty marker interface, implemented by BKHttpRequest.
 */
package net.jalsavo.papyrus.basekit;

public interface BKHttpRequestExport {
}
