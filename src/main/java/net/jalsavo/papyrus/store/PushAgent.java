/*
 * Keeps the push dictionary given at construction; start delegates to the private reloadParams
 * step.
 */
package net.jalsavo.papyrus.store;

import java.util.HashMap;

public class PushAgent {

    private HashMap<String, Object> mPushDict;
    private String mAction;
    private HashMap<String, Object> mParams;

    public PushAgent(HashMap<String, Object> pushDict) {
        mPushDict = pushDict;
    }

    public void start() {
        reloadParams();
    }

    private void reloadParams() {
    }

}
