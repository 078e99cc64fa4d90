/*
 * Empties a NotificationCompat.Builder's action list by replacing its private mActions field
 * through reflection.
 */
package net.jalsavo.papyrus.basekit;

import androidx.core.app.NotificationCompat;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class NotificationBuilderUtils {
    public static void clearActions(NotificationCompat.Builder builder) {
        try {
            Field actionsField = builder.getClass().getDeclaredField("mActions");
            actionsField.setAccessible(true);
            // If the field is missing or cannot be set, the exception is swallowed and the builder
            // is left as it was.
            actionsField.set(builder, new ArrayList<>());
        } catch (Exception ignored) {}
    }
}
