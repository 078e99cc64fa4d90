/*
 * Keeps separate registries of callbacks, one per kind of store data, and each registry maps an
 * identifier string to the handlers waiting on it. Every kind offers the same four operations: set
 * appends a handler, has reports whether the identifier is present, get returns a copy of its
 * list, and reset drops the identifier with all its handlers. Each operation locks only that
 * kind's own map, so different kinds never block one another. A caller would typically check has
 * before calling get, because get on an absent identifier throws.
 */
package net.jalsavo.papyrus.store;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.RunBlock;

public class StoreDataHandler {

    /**
     * Maps each identifier to its handlers in registration order. A key is created only by
     * setProductHandler together with its first handler, so a present key always has a non-empty
     * list.
     */
    private HashMap<String, ArrayList<RunBlock>> mProductHandlers = new HashMap<String, ArrayList<RunBlock>>();
    /**
     * Series registry, same shape and rules as the product map.
     */
    private HashMap<String, ArrayList<RunBlock>> mSeriesHandler = new HashMap<String, ArrayList<RunBlock>>();
    /**
     * Item registry. The map objects themselves also serve as the locks, so they are never
     * reassigned.
     */
    private HashMap<String, ArrayList<RunBlock>> mItemHandlers = new HashMap<String, ArrayList<RunBlock>>();
    private HashMap<String, ArrayList<RunBlock>> mMembershipHandlers = new HashMap<String, ArrayList<RunBlock>>();
    private HashMap<String, ArrayList<RunBlock>> mPointsHandlers = new HashMap<String, ArrayList<RunBlock>>();
    private HashMap<String, ArrayList<RunBlock>> mEventHandlers = new HashMap<String, ArrayList<RunBlock>>();
    private HashMap<String, ArrayList<RunBlock>> mAppHandlers = new HashMap<String, ArrayList<RunBlock>>();
    private HashMap<String, ArrayList<RunBlock>> mAdHandlers = new HashMap<String, ArrayList<RunBlock>>();
    private HashMap<String, ArrayList<RunBlock>> mNotificationHandlers = new HashMap<String, ArrayList<RunBlock>>();
    private HashMap<String, ArrayList<RunBlock>> mSubscriptionInfoHandlers = new HashMap<String, ArrayList<RunBlock>>();
    private HashMap<String, ArrayList<RunBlock>> mPointsInfoHandlers = new HashMap<String, ArrayList<RunBlock>>();

    //
    // Product Handlers
    //

    public void setProductHandler(RunBlock handler, String identifier) {
        // Locking the map makes the lookup, creation of the list and append one atomic step, so
        // two threads registering the same new identifier share one list.
        synchronized (mProductHandlers) {
            ArrayList<RunBlock> handlers = mProductHandlers.get(identifier);
            // The first handler for an identifier creates its list; later ones append. Registering
            // the same handler twice stores it twice.
            if (handlers == null) {
                handlers = new ArrayList<RunBlock>();
                mProductHandlers.put(identifier, handlers);
            }
            handlers.add(handler);
        }
    }


    public ArrayList<RunBlock> getProductHandlersForIdentifier(String identifier) {
        synchronized (mProductHandlers) {
            // Returns a new list, so the caller can iterate it while other threads add or reset.
            // An absent identifier yields null from get, and the ArrayList copy constructor then
            // throws NullPointerException, so check hasProductHandlersForIdentifier first.
            return new ArrayList<RunBlock>(mProductHandlers.get(identifier));
        }
    }


    public boolean hasProductHandlersForIdentifier(String identifier) {
        synchronized (mProductHandlers) {
            // Presence of the key is the test, so this is true from the first set until the next
            // reset.
            if (mProductHandlers.containsKey(identifier)) {
                return true;
            } else {
                return false;
            }
        }
    }


    public void resetProductHandlersForIdentifier(String identifier) {
        synchronized (mProductHandlers) {
            // Removes every handler for the identifier at once. A later set starts a fresh list,
            // and lists already copied out by get are unaffected.
            mProductHandlers.remove(identifier);
        }
    }


    //
    // Series Handlers
    //

    public void setSeriesHandler(RunBlock handler, String identifier) {
        // Same pattern as products, locked on the series map only.
        synchronized (mSeriesHandler) {
            ArrayList<RunBlock> handlers = mSeriesHandler.get(identifier);
            if (handlers == null) {
                handlers = new ArrayList<RunBlock>();
                mSeriesHandler.put(identifier, handlers);
            }
            handlers.add(handler);
        }
    }


    public ArrayList<RunBlock> getSeriesHandlersForIdentifier(String identifier) {
        synchronized (mSeriesHandler) {
            // Throws NullPointerException for an identifier with no series handlers, so call
            // hasSeriesHandlersForIdentifier first.
            return new ArrayList<RunBlock>(mSeriesHandler.get(identifier));
        }
    }


    public boolean hasSeriesHandlersForIdentifier(String identifier) {
        synchronized (mSeriesHandler) {
            // True from the first setSeriesHandler until resetSeriesHandlersForIdentifier.
            if (mSeriesHandler.containsKey(identifier)) {
                return true;
            } else {
                return false;
            }
        }
    }


    public void resetSeriesHandlersForIdentifier(String identifier) {
        synchronized (mSeriesHandler) {
            // Drops the whole list, so handlers added before the reset never appear in a later
            // get.
            mSeriesHandler.remove(identifier);
        }
    }


    //
    // Item Handlers
    //

    public void setItemHandler(RunBlock handler, String identifier) {
        // Append under the item map's lock, so creation and append cannot interleave with another
        // thread.
        synchronized (mItemHandlers) {
            ArrayList<RunBlock> handlers = mItemHandlers.get(identifier);
            if (handlers == null) {
                handlers = new ArrayList<RunBlock>();
                mItemHandlers.put(identifier, handlers);
            }
            handlers.add(handler);
        }
    }


    public ArrayList<RunBlock> getItemHandlersForIdentifier(String identifier) {
        synchronized (mItemHandlers) {
            // A copy is returned, so changes the caller makes do not reach the registry; an absent
            // identifier throws NullPointerException.
            return new ArrayList<RunBlock>(mItemHandlers.get(identifier));
        }
    }


    public boolean hasItemHandlersForIdentifier(String identifier) {
        synchronized (mItemHandlers) {
            // Key presence alone decides this, and a present key always holds at least one
            // handler.
            if (mItemHandlers.containsKey(identifier)) {
                return true;
            } else {
                return false;
            }
        }
    }


    public void resetItemHandlersForIdentifier(String identifier) {
        synchronized (mItemHandlers) {
            // Removing an unknown identifier is harmless; HashMap.remove simply returns null.
            mItemHandlers.remove(identifier);
        }
    }


    //
    // Membership Handlers
    //

    public void setMembershipHandler(RunBlock handler, String identifier) {
        // Membership handlers are guarded by their own map, independent of the other kinds.
        synchronized (mMembershipHandlers) {
            ArrayList<RunBlock> handlers = mMembershipHandlers.get(identifier);
            // The list is created lazily, so an identifier never registered has no entry at all.
            if (handlers == null) {
                handlers = new ArrayList<RunBlock>();
                mMembershipHandlers.put(identifier, handlers);
            }
            handlers.add(handler);
        }
    }


    public ArrayList<RunBlock> getMembershipHandlersForIdentifier(String identifier) {
        synchronized (mMembershipHandlers) {
            // Fails with NullPointerException when no membership handler was set for the
            // identifier.
            return new ArrayList<RunBlock>(mMembershipHandlers.get(identifier));
        }
    }


    public boolean hasMembershipHandlersForIdentifier(String identifier) {
        synchronized (mMembershipHandlers) {
            // True only between the first set and the next reset for that identifier.
            if (mMembershipHandlers.containsKey(identifier)) {
                return true;
            } else {
                return false;
            }
        }
    }


    public void resetMembershipHandlersForIdentifier(String identifier) {
        synchronized (mMembershipHandlers) {
            // Clears the identifier entirely rather than emptying its list.
            mMembershipHandlers.remove(identifier);
        }
    }


    //
    // Points Handlers
    //

    public void setPointsHandler(RunBlock handler, String identifier) {
        // Points handlers, same append-on-demand pattern under the points map's lock.
        synchronized (mPointsHandlers) {
            ArrayList<RunBlock> handlers = mPointsHandlers.get(identifier);
            if (handlers == null) {
                handlers = new ArrayList<RunBlock>();
                mPointsHandlers.put(identifier, handlers);
            }
            handlers.add(handler);
        }
    }


    public ArrayList<RunBlock> getPointsHandlersForIdentifier(String identifier) {
        synchronized (mPointsHandlers) {
            // Snapshot copy; check hasPointsHandlersForIdentifier first to avoid the
            // NullPointerException for an absent key.
            return new ArrayList<RunBlock>(mPointsHandlers.get(identifier));
        }
    }


    public boolean hasPointsHandlersForIdentifier(String identifier) {
        synchronized (mPointsHandlers) {
            // Reports key presence, which implies at least one stored handler.
            if (mPointsHandlers.containsKey(identifier)) {
                return true;
            } else {
                return false;
            }
        }
    }


    public void resetPointsHandlersForIdentifier(String identifier) {
        synchronized (mPointsHandlers) {
            // After this, has returns false until another handler is set.
            mPointsHandlers.remove(identifier);
        }
    }


    //
    // Event Handlers
    //

    public void setEventHandler(RunBlock handler, String identifier) {
        // Event handlers are kept per event identifier, locked on the event map.
        synchronized (mEventHandlers) {
            ArrayList<RunBlock> handlers = mEventHandlers.get(identifier);
            // First registration creates the list, and duplicates are kept in order.
            if (handlers == null) {
                handlers = new ArrayList<RunBlock>();
                mEventHandlers.put(identifier, handlers);
            }
            handlers.add(handler);
        }
    }


    public ArrayList<RunBlock> getEventHandlersForIdentifier(String identifier) {
        synchronized (mEventHandlers) {
            // Returns a copy in registration order; an absent identifier throws
            // NullPointerException.
            return new ArrayList<RunBlock>(mEventHandlers.get(identifier));
        }
    }


    public boolean hasEventHandlersForIdentifier(String identifier) {
        synchronized (mEventHandlers) {
            // True from the first setEventHandler call for the identifier.
            if (mEventHandlers.containsKey(identifier)) {
                return true;
            } else {
                return false;
            }
        }
    }


    public void resetEventHandlersForIdentifier(String identifier) {
        synchronized (mEventHandlers) {
            // Removes all event handlers for the identifier in one step.
            mEventHandlers.remove(identifier);
        }
    }


    //
    // App Handlers
    //

    public void setAppHandler(RunBlock handler, String identifier) {
        // App handlers, same lock-then-append steps as the other kinds.
        synchronized (mAppHandlers) {
            ArrayList<RunBlock> handlers = mAppHandlers.get(identifier);
            if (handlers == null) {
                handlers = new ArrayList<RunBlock>();
                mAppHandlers.put(identifier, handlers);
            }
            handlers.add(handler);
        }
    }


    public ArrayList<RunBlock> getAppHandlersForIdentifier(String identifier) {
        synchronized (mAppHandlers) {
            // A copy, safe to iterate while other threads register; throws for an unknown
            // identifier.
            return new ArrayList<RunBlock>(mAppHandlers.get(identifier));
        }
    }


    public boolean hasAppHandlersForIdentifier(String identifier) {
        synchronized (mAppHandlers) {
            // Key presence only, with no count check needed since lists are never emptied in
            // place.
            if (mAppHandlers.containsKey(identifier)) {
                return true;
            } else {
                return false;
            }
        }
    }


    public void resetAppHandlersForIdentifier(String identifier) {
        synchronized (mAppHandlers) {
            // Drops the entry, and later sets start over.
            mAppHandlers.remove(identifier);
        }
    }


    //
    // Ad Handlers
    //

    public void setAdHandler(RunBlock handler, String identifier) {
        // Ad handlers under their own lock, appended in call order.
        synchronized (mAdHandlers) {
            ArrayList<RunBlock> handlers = mAdHandlers.get(identifier);
            if (handlers == null) {
                handlers = new ArrayList<RunBlock>();
                mAdHandlers.put(identifier, handlers);
            }
            handlers.add(handler);
        }
    }


    public ArrayList<RunBlock> getAdHandlersForIdentifier(String identifier) {
        synchronized (mAdHandlers) {
            // Snapshot of the ad handlers; requires the identifier to be present.
            return new ArrayList<RunBlock>(mAdHandlers.get(identifier));
        }
    }


    public boolean hasAdHandlersForIdentifier(String identifier) {
        synchronized (mAdHandlers) {
            // True while the identifier has any stored ad handler.
            if (mAdHandlers.containsKey(identifier)) {
                return true;
            } else {
                return false;
            }
        }
    }


    public void resetAdHandlersForIdentifier(String identifier) {
        synchronized (mAdHandlers) {
            // Removes the identifier's whole ad handler list.
            mAdHandlers.remove(identifier);
        }
    }


    //
    // Notification Handlers
    //

    public void setNotificationHandler(RunBlock handler, String identifier) {
        // Notification handlers, created on first use and appended after that.
        synchronized (mNotificationHandlers) {
            ArrayList<RunBlock> handlers = mNotificationHandlers.get(identifier);
            if (handlers == null) {
                handlers = new ArrayList<RunBlock>();
                mNotificationHandlers.put(identifier, handlers);
            }
            handlers.add(handler);
        }
    }


    public ArrayList<RunBlock> getNotificationHandlersForIdentifier(String identifier) {
        synchronized (mNotificationHandlers) {
            // Copy of the list; NullPointerException if nothing was registered.
            return new ArrayList<RunBlock>(mNotificationHandlers.get(identifier));
        }
    }


    public boolean hasNotificationHandlersForIdentifier(String identifier) {
        synchronized (mNotificationHandlers) {
            // True between first registration and reset.
            if (mNotificationHandlers.containsKey(identifier)) {
                return true;
            } else {
                return false;
            }
        }
    }


    public void resetNotificationHandlersForIdentifier(String identifier) {
        synchronized (mNotificationHandlers) {
            // Removes every notification handler for the identifier.
            mNotificationHandlers.remove(identifier);
        }
    }


    //
    // Subscription Info Handlers
    //

    public void setSubscriptionInfoHandler(RunBlock handler, String identifier) {
        // Subscription info handlers, locked on their own map.
        synchronized (mSubscriptionInfoHandlers) {
            ArrayList<RunBlock> handlers = mSubscriptionInfoHandlers.get(identifier);
            if (handlers == null) {
                handlers = new ArrayList<RunBlock>();
                mSubscriptionInfoHandlers.put(identifier, handlers);
            }
            handlers.add(handler);
        }
    }


    public ArrayList<RunBlock> getSubscriptionInfoHandlersForIdentifier(String identifier) {
        synchronized (mSubscriptionInfoHandlers) {
            // Returns a copy; check the has method first for an unknown identifier.
            return new ArrayList<RunBlock>(mSubscriptionInfoHandlers.get(identifier));
        }
    }


    public boolean hasSubscriptionInfoHandlersForIdentifier(String identifier) {
        synchronized (mSubscriptionInfoHandlers) {
            // True whenever the identifier has an entry.
            if (mSubscriptionInfoHandlers.containsKey(identifier)) {
                return true;
            } else {
                return false;
            }
        }
    }


    public void resetSubscriptionInfoHandlersForIdentifier(String identifier) {
        synchronized (mSubscriptionInfoHandlers) {
            // Clears the identifier's subscription info handlers.
            mSubscriptionInfoHandlers.remove(identifier);
        }
    }


    //
    // Points Info Handlers
    //

    public void setPointsInfoHandler(RunBlock handler, String identifier) {
        // Points info handlers, kept apart from the plain points map above.
        synchronized (mPointsInfoHandlers) {
            ArrayList<RunBlock> handlers = mPointsInfoHandlers.get(identifier);
            if (handlers == null) {
                handlers = new ArrayList<RunBlock>();
                mPointsInfoHandlers.put(identifier, handlers);
            }
            handlers.add(handler);
        }
    }


    public ArrayList<RunBlock> getPointsInfoHandlersForIdentifier(String identifier) {
        synchronized (mPointsInfoHandlers) {
            // Copy of the list; throws for an absent identifier.
            return new ArrayList<RunBlock>(mPointsInfoHandlers.get(identifier));
        }
    }


    public boolean hasPointsInfoHandlersForIdentifier(String identifier) {
        synchronized (mPointsInfoHandlers) {
            // Key presence, as in the other kinds.
            if (mPointsInfoHandlers.containsKey(identifier)) {
                return true;
            } else {
                return false;
            }
        }
    }


    public void resetPointsInfoHandlersForIdentifier(String identifier) {
        synchronized (mPointsInfoHandlers) {
            // Removes the identifier's points info handlers entirely.
            mPointsInfoHandlers.remove(identifier);
        }
    }

}
