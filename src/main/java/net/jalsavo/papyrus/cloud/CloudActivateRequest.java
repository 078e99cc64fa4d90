/*
 * Sends a POST to "<user id>/activate" and sets no parameters of its own; CloudDataRequest holds
 * the reply.
 */
package net.jalsavo.papyrus.cloud;

public class CloudActivateRequest extends CloudDataRequest {
    public CloudActivateRequest() {
        super();
    }

    // override

    @Override
    public String getPathForURL() {
        return String.format("%s/activate", getUserID());
    }

    @Override
    public String getHttpMethod() {
        return "POST";
    }
}
