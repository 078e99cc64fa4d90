/*
 * Posts an event action to events/<action>, passing the event's identifier as event_id and its
 * submit dictionary as meta when one is set.
 */
package net.jalsavo.papyrus.store;

public class StoreEventRequest extends StoreDataRequest {

    private StoreEvent mEvent;
    private String mAction;

    public StoreEventRequest(StoreEvent event, String action) {
        super();

        mEvent = event;
        mAction = action;

        // event must be non-null because it is read immediately.
        setValueForKey("event_id", mEvent.getIdentifier());
        // The submit dict is read once here, so a later setSubmitDict on the event does not change
        // the value already passed.
        if (mEvent.getSubmitDict() != null) {
            setValueForKey("meta", mEvent.getSubmitDict());
        }
    }

    public StoreEvent getEvent() {
        return mEvent;
    }

    public String getAction() {
        return mAction;
    }

    //
    // StoreRequest overrides
    //


    public String getPathForURL() {
        return String.format("events/%s", mAction);
    }


    public String getHttpMethod() {
        return "POST";
    }

}
