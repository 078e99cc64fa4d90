/*
 * Turns a broadcast carrying "Identifier", "Title", "Subtitle", "Body" and an optional "UserInfo"
 * dictionary into a posted system notification. When the dictionary is present, its "i" and "b"
 * URLs go through the shared image loader, and the notification is sent only once a two-entry list
 * holds the large icon at index 0 and the big picture at index 1. Without a dictionary it is sent
 * at once, with sound. Tapping it opens the activity class a subclass supplies, carrying the same
 * extras plus a "Notification" flag.
 */
package net.jalsavo.papyrus.basekit;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class NotificationReceiver extends BroadcastReceiver {

    private String mChannelID;
    private int mIconResID;

    /**
     * Protected, so a subclass fixes the channel and small-icon resource used for every
     * notification it posts.
     */
    protected NotificationReceiver(String channelID, int iconResID) {
        mChannelID = channelID;
        mIconResID = iconResID;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        handleIntent(context, intent);
    }

    protected void handleIntent(final Context context, Intent intent) {

        final String identifier = intent.getStringExtra("Identifier");
        final String title = intent.getStringExtra("Title");
        final String subtitle = intent.getStringExtra("Subtitle");
        final String message = intent.getStringExtra("Body");
        final HashMap<String, Object> userInfo = IntentUtils.getDictionaryExtra(intent, "UserInfo");

        if (userInfo != null) {
            Uri largeIconUrl = NSDictionary.getURLForKey(userInfo, "i");
            Uri bigPictureUrl = NSDictionary.getURLForKey(userInfo, "b");
            // Sound stays on unless "r" says false; a missing entry counts as true.
            boolean playSound = NSDictionary.getBoolForKey(userInfo, "r", true);

            // Because of the loader, the callback and sendNotification may run after onReceive has
            // returned, which is why context, the strings and userInfo are captured as finals.
            this.loadImagesWithHandler(largeIconUrl, bigPictureUrl, new RunBlock() {
                @Override
                public void run(Object param) {

                    @SuppressWarnings("rawtypes") ArrayList images = (ArrayList)param;

                    // Either slot may hold null when its URL was missing or no image came back; a
                    // null bitmap leaves that part out of the notification.
                    BitmapDrawable largeIconDrawable =(BitmapDrawable) images.get(0);
                    Bitmap largeIcon = (largeIconDrawable != null ? largeIconDrawable.getBitmap() : null);

                    BitmapDrawable bitPictureDrawable =(BitmapDrawable) images.get(1);
                    Bitmap bigPicture = (bitPictureDrawable != null ? bitPictureDrawable.getBitmap() : null);

                    sendNotification(context, identifier, title, subtitle, message,
                            userInfo, largeIcon, bigPicture, playSound);
                }
            });

        } else {
            sendNotification(context, identifier, title, subtitle, message,
                    null, null, null, true);
        }
    }

    private void sendNotification(Context context, String identifier, String title, String subtitle, String message,
                                  HashMap<String, Object> userInfo, Bitmap largeIcon,
                                  Bitmap bigPicture,
                                  boolean playSound) {

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        PendingIntent pendingIntent = this.getPendingNotifyIntent(context, identifier, title, subtitle, message, userInfo);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, mChannelID);

        // A random ID from 10000 to 99998 makes each notification appear beside earlier ones
        // instead of replacing them, unless two draws match.
        int id = 10000 + (new Random()).nextInt(89999);

        builder.setSmallIcon(mIconResID);
        builder.setLargeIcon(largeIcon);

        builder.setContentTitle(title);
        builder.setContentText(message);
        builder.setSubText(subtitle);
        builder.setContentIntent(pendingIntent);

        builder.setAutoCancel(true);

        if (playSound) {
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }

        // With a big picture, the expanded view shows it with the message as its summary;
        // otherwise it shows the whole message as big text.
        if (bigPicture != null) {
            NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
            style.bigPicture(bigPicture);
            style.setBigContentTitle(title);
            style.setSummaryText(message);
            style.bigLargeIcon(largeIcon);
            builder.setStyle(style);
        } else {
            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
            style.bigText(message);
            style.setBigContentTitle(title);
            builder.setStyle(style);
        }

        nm.notify(id, builder.build());
    }

    /**
     * Sets the tap action: an activity intent repeating the broadcast's extras, with userInfo
     * written back as JSON text under the "UserInfo" key that handleIntent reads.
     */
    private PendingIntent getPendingNotifyIntent(Context context, String identifier, String title, String subtitle,
                                                 String message, HashMap<String, Object> userInfo) {
        Intent intent = new Intent(context, getClassForNotifyIntent());
        // A random request code keeps pending intents of different notifications apart; a matching
        // one would, with FLAG_UPDATE_CURRENT, get its extras replaced by the newest ones.
        int id = 10000 + (new Random()).nextInt(89999);
        intent.putExtra("Notification", true);
        intent.putExtra("Identifier", identifier);
        intent.putExtra("Title", title);
        intent.putExtra("Subtitle", subtitle);
        intent.putExtra("Body", message);
        if (userInfo != null) {
            intent.putExtra("UserInfo", BKJsonWriter.stringWithDict(userInfo));
        }

        PendingIntent pendingIntent =  PendingIntent.getActivity(
                context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        return pendingIntent;
    }


    /**
     * Calls handler once with a two-entry list; a missing URL fills its slot with null at once.
     * With only bigPictureUrl set, null is added first and the loaded picture is appended as entry
     * 1.
     */
    private void loadImagesWithHandler(Uri largeIconUrl, Uri bigPictureUrl, RunBlock handler) {

        BKImageLoader loader = BKImageLoader.getSharedLoader();
        @SuppressWarnings("rawtypes") ArrayList images = new ArrayList();

        // The loader answers on its own threads, so the list is filled and checked under its lock.
        synchronized (images) {
            if (largeIconUrl != null) {
                // The large icon takes index 0 whenever it arrives.
                loader.loadImageAtURL(largeIconUrl, getImageHandler(images, 0, handler));
            } else {
                images.add(null);
            }

            if (bigPictureUrl != null) {
                // Index -1 appends; if the picture arrives before the icon, the icon's later
                // insert at 0 pushes it to index 1.
                loader.loadImageAtURL(bigPictureUrl, getImageHandler(images, -1, handler));
            } else {
                images.add(null);
            }

            // 로딩할 이미지가 없는 경우 바로 핸들러를 호출
            if (images.size() == 2) {
                handler.run(images);
            }
        }
    }

    /**
     * Puts the loaded image's drawable (the loader hands on a UIImage, or null) at the index, or at
     * the end for -1, and calls handler once the list holds two entries.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private RunBlock getImageHandler(final ArrayList images, final int index, final RunBlock handler) {
        return new RunBlock() {
            @Override
            public void run(Object param) {
                UIImage image = (UIImage) param;
                synchronized (images) {
                    images.add(index < 0 ? images.size() : index, image != null ? image.getDrawable() : null);
                    if (images.size() == 2) {
                        handler.run(images);
                    }
                }
            }
        };
    }

    /**
     * Subclasses return the activity class a tapped notification opens; the notify intent targets
     * whatever this returns.
     */
    protected Class getClassForNotifyIntent() {
        return null;
    }

}
