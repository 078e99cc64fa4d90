// Stand-in for Firebase Analytics (com.google.firebase.analytics.FirebaseAnalytics), which no
// registry here serves. It keeps the events it is given, in order, and sends nothing anywhere.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseAnalytics {

    /** One logged event: its name and a copy of its parameters. */
    public static final class Event {
        public final String name;
        public final Bundle params;

        Event(String name, Bundle params) {
            this.name = name;
            this.params = params;
        }
    }

    private static FirebaseAnalytics sInstance;
    private final List<Event> mEvents = new ArrayList<>();

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FirebaseAnalytics();
        }
        return sInstance;
    }

    public void logEvent(String name, Bundle params) {
        synchronized (mEvents) {
            mEvents.add(new Event(name, params != null ? new Bundle(params) : null));
        }
    }

    /** The events kept so far, oldest first (none before getInstance was first called). */
    public static List<Event> getLoggedEvents() {
        FirebaseAnalytics instance;
        synchronized (FirebaseAnalytics.class) {
            instance = sInstance;
        }
        if (instance == null) {
            return new ArrayList<>();
        }
        synchronized (instance.mEvents) {
            return new ArrayList<>(instance.mEvents);
        }
    }
}
