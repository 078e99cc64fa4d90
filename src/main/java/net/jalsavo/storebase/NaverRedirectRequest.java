/*
 * Describes a cloud GET request whose path is "auth/naver/" followed by the shared app info's app
 * ID; everything else about the request comes from CloudRequest.
 */
package net.jalsavo.storebase;

import net.jalsavo.papyrus.PapyrusAppInfo;
import net.jalsavo.papyrus.cloud.CloudRequest;

//-----------------------------------------------------------------------------------------------------------------
// NaverRedirectRequest
//-----------------------------------------------------------------------------------------------------------------
public class NaverRedirectRequest extends CloudRequest {
    @Override
    public String getPathForURL() {
        return String.format("auth/naver/%s", PapyrusAppInfo.getSharedInfo().getAppID());
    }

    @Override
    public String getHttpMethod() {
        return "GET";
    }
}
