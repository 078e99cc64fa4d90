package kr.co.fennenia.yulhyulgangho;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKWorkItem;
import net.jalsavo.papyrus.basekit.NSDictionary;

/**
 * The app's worker service (UIApplication.startWorkerService finds it by name in the app's
 * package): while background works run, an ongoing notification shows the now-working info that a
 * work sets (title, description, owner); a tap opens the app.
 */
public class WorkerService extends net.jalsavo.papyrus.basekit.WorkerService {

  private static final String NOTIFICATION_CHANNEL_ID = "02_works_notifications_channel_id";
  private static final int NOTIFICATION_ID = 2;

  private HashMap<String, Object> mNowWorkingInfo;

  /**
   * A start without info (the base class's onStartCommand) keeps the info that a work has already
   * given, whichever of the two comes first.
   */
  @Override
  protected void startNotification(Context context, HashMap<String, Object> nowWorkingInfo) {
    if (nowWorkingInfo != null && !nowWorkingInfo.isEmpty()) {
      mNowWorkingInfo = nowWorkingInfo;
    }
    HashMap<String, Object> info = (mNowWorkingInfo != null) ? mNowWorkingInfo : new HashMap<String, Object>();
    NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(NOTIFICATION_CHANNEL_ID) == null) {
      manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
    }
    String title = NSDictionary.getStringForKey(info, BKWorkItem.BKWorkItemPropertyTitle);
    Intent intent = new Intent(context, SplashActivity.class);
    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
        .setSmallIcon(R.drawable.icon_logo)
        .setContentTitle((title != null) ? title : context.getString(R.string.app_name))
        .setContentText(NSDictionary.getStringForKey(info, BKWorkItem.BKWorkItemPropertyDescription))
        .setSubText(NSDictionary.getStringForKey(info, BKWorkItem.BKWorkItemPropertyOwner))
        .setOngoing(true)
        .setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE));
    startForeground(NOTIFICATION_ID, builder.build());
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    stopForeground(true);
  }

}
