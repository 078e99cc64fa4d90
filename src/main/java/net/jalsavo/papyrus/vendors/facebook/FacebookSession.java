/*
 * Holds no state; stores hand instances to the agent's requests as their session.
 */
package net.jalsavo.papyrus.vendors.facebook;

public class FacebookSession {

    public FacebookSession() {
    }

}
