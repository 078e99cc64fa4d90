package net.jalsavo.papyrus.basekit;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Process-wide registry of observers. An observer names the method to be called, which takes one
 * NSNotification and may have any access. Notifications are delivered at once, on the thread that
 * fires them.
 */
public class NSNotificationCenter {

    private static NSNotificationCenter sDefaultCenter;
    private static DispatchOnce sDefaultCenterOnce = new DispatchOnce();

    private static class Observation {
        final Object observer;
        final String selector;
        final String name;
        final Object object;

        Observation(Object observer, String selector, String name, Object object) {
            this.observer = observer;
            this.selector = selector;
            this.name = name;
            this.object = object;
        }
    }

    private final ArrayList<Observation> mObservations = new ArrayList<Observation>();

    public static NSNotificationCenter getDefaultCenter() {
        sDefaultCenterOnce.dispatchOnce(new RunBlock() {
            @Override
            public void run(Object param) {
                sDefaultCenter = new NSNotificationCenter();
            }
        });
        return sDefaultCenter;
    }

    /**
     * A null name observes every notification; a null object accepts any poster.
     */
    public void addObserver(Object observer, String selector, String name, Object object) {
        synchronized (mObservations) {
            mObservations.add(new Observation(observer, selector, name, object));
        }
    }

    /**
     * Removes the observer's registrations for that name (every name when null) and object (any
     * when null).
     */
    public void removeObserver(Object observer, String name, Object object) {
        synchronized (mObservations) {
            for (int index = mObservations.size() - 1; index >= 0; index--) {
                Observation observation = mObservations.get(index);
                if (observation.observer == observer
                        && (name == null || name.equals(observation.name))
                        && (object == null || object == observation.object)) {
                    mObservations.remove(index);
                }
            }
        }
    }

    public void removeObserver(Object observer) {
        removeObserver(observer, null, null);
    }

    public void fireNotification(String name, HashMap<String, Object> userInfo) {
        fireNotification(name, null, userInfo);
    }

    /**
     * Observers are called in the order they were added. An observer added or removed by another
     * observer takes effect from the next notification.
     */
    public void fireNotification(String name, Object object, HashMap<String, Object> userInfo) {
        NSNotification notification = new NSNotification(name, object, userInfo);
        ArrayList<Observation> observations;
        synchronized (mObservations) {
            observations = new ArrayList<Observation>(mObservations);
        }
        for (Observation observation : observations) {
            if ((observation.name == null || observation.name.equals(name))
                    && (observation.object == null || observation.object == object)) {
                invoke(observation, notification);
            }
        }
    }

    private static void invoke(Observation observation, NSNotification notification) {
        Method method = findMethod(observation.observer.getClass(), observation.selector);
        if (method == null) {
            throw new IllegalArgumentException(String.format("%s has no method %s(NSNotification)",
                    observation.observer.getClass().getName(), observation.selector));
        }
        try {
            method.setAccessible(true);
            method.invoke(observation.observer, notification);
        } catch (Exception exception) {
            throw new RuntimeException(exception);
        }
    }

    private static Method findMethod(Class<?> clazz, String selector) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredMethod(selector, NSNotification.class);
            } catch (NoSuchMethodException ignored) {
            }
        }
        return null;
    }
}
