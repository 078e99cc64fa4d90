/*
 * Runs as a foreground service whose notification shows the info held by MPNowPlayingInfoCenter.
 * On creation it attaches to the center, which pushes the latest info back through
 * setNowPlayingInfo; each start command and each later info change rebuilds the notification and
 * posts it again with startForeground under one fixed id. On destruction it detaches and removes
 * the notification.
 */
package net.jalsavo.papyrus.basekit;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import java.util.HashMap;

/**
 * Keeps audio playing while the app is in the background, showing what plays in an ongoing
 * notification. Started and stopped by UIApplication.startMediaService/stopMediaService (from
 * AVAudioSession); the info comes from MPNowPlayingInfoCenter. The media counterpart of
 * WorkerService.
 */
public class MediaService extends Service {

    private static final String CHANNEL_ID = "net.jalsavo.papyrus.media";
    private static final int NOTIFICATION_ID = 0x6d656469;

    public class Binder extends android.os.Binder {
    }

    private final IBinder mBinder = new MediaService.Binder();

    @Override
    public void onCreate() {
        // After attaching, the center calls setNowPlayingInfo at once if it already holds info.
        MPNowPlayingInfoCenter.getDefaultCenter().attachMediaService(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        HashMap<String, Object> info = MPNowPlayingInfoCenter.getDefaultCenter().getNowPlayingInfo();
        // With no info yet, an empty map still gets a notification posted.
        this.startNotification(this, (info != null) ? info : new HashMap<String, Object>());
        // START_STICKY asks the system to recreate the service after killing it.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Detaching first stops the center from calling into this service after it is destroyed.
        MPNowPlayingInfoCenter.getDefaultCenter().detachMediaService();
        stopForeground(true);
    }

    public void setNowPlayingInfo(HashMap<String, Object> nowPlayingInfo) {
        this.startNotification(this, (nowPlayingInfo != null) ? nowPlayingInfo : new HashMap<String, Object>());
    }

    /**
     * Shows title, artist or album and artwork; a tap opens the app. Subclasses may build their
     * own notification.
     */
    protected void startNotification(Context context, HashMap<String, Object> nowPlayingInfo) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist from API 26; the lookup means the channel is created only once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(CHANNEL_ID) == null) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Media", NotificationManager.IMPORTANCE_LOW);
            manager.createNotificationChannel(channel);
        }

        int icon = context.getApplicationInfo().icon;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID);
        // A zero icon means the app declares none, so the platform play icon is used.
        builder.setSmallIcon((icon != 0) ? icon : android.R.drawable.ic_media_play);
        builder.setContentTitle(NSDictionary.getStringForKey(nowPlayingInfo, "Title"));
        String artist = NSDictionary.getStringForKey(nowPlayingInfo, "Artist");
        // The album title stands in when there is no artist.
        builder.setContentText((artist != null) ? artist : NSDictionary.getStringForKey(nowPlayingInfo, "AlbumTitle"));
        Object artwork = nowPlayingInfo.get("Artwork");
        if (artwork instanceof MPMediaItemArtwork) {
            Bitmap bitmap = ((MPMediaItemArtwork) artwork).getBitmap();
            if (bitmap != null) {
                builder.setLargeIcon(bitmap);
            }
        }
        builder.setOngoing(true);
        // The notification is posted again on every info change; this keeps those updates silent.
        builder.setOnlyAlertOnce(true);
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launchIntent != null) {
            // FLAG_IMMUTABLE exists only from API 23, so older versions get no flags.
            int flags = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? PendingIntent.FLAG_IMMUTABLE : 0;
            builder.setContentIntent(PendingIntent.getActivity(context, 0, launchIntent, flags));
        }

        Notification notification = builder.build();
        // Reusing one id replaces the shown notification instead of adding another.
        startForeground(NOTIFICATION_ID, notification);
    }
}
