/*
 * Pairs a PapyrusObject with a z-order number, both fixed at construction and exposed only through
 * getters.
 */
package net.jalsavo.papyrus;

public class PapyrusDeferredObject {

    private PapyrusObject mObject;
    private int mZOrder;

    public PapyrusDeferredObject(PapyrusObject object, int zOrder) {
        mObject = object;
        mZOrder = zOrder;
    }

    public PapyrusObject getObject() {
        return mObject;
    }

    public int getZOrder() {
        return mZOrder;
    }

}
