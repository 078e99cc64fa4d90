/*
 * Script-callable operations of the IPFS gateway, each returning a promise object.
 */
package net.jalsavo.papyrus.basekit;

public interface BKIpfsGatewayExport {
    Object scriptBindAddress(BKScriptContext context, String addr);
    Object scriptAddFileAtPath(BKScriptContext context, String path);
}
