/*
 * Supplies the notification channel and the notify-intent class used by the base
 * NotificationReceiver. createNotificationChannel runs its work once per install, guarded by a
 * flag in the default preferences. The constructor names the same channel ID, so posted
 * notifications go to that channel. The notify-intent class is that of the current main activity,
 * or SplashActivity when there is none.
 */
package kr.co.fennenia.yulhyulgangho;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;

import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.NotificationReceiver;
import net.jalsavo.storebase.MainViewBaseController;

public class RemoteNotificationReceiver extends NotificationReceiver {

  /**
   * Shared by channel creation, the preference flag key and the constructor. A new value changes
   * the flag key, so a new channel would be created on the next start.
   */
  private static final String NOTIFICATION_CHANNEL_ID = "01_general_notifications_channel_id";

  public static void createNotificationChannel(Context context) {
    // 1. SharedPreferences를 가져옵니다.
    SharedPreferences sharedPreferences = BaseKit.getDefaultPreferences();
    // 2. 알림 채널의 생성 여부를 확인합니다.
    if (sharedPreferences.getBoolean(String.format("NotificationChannel:%s:created", NOTIFICATION_CHANNEL_ID), false)) {
      return;
    }
    // 3. NotificationManager 인스턴스를 가져옵니다.
    NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
    // Channels exist only from API 26. On older devices nothing is created, yet the flag is still
    // written below, so the check is not repeated.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // 4. 알림 채널을 생성합니다.
      NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, context.getString(R.string.notification_channel_general), NotificationManager.IMPORTANCE_HIGH);
      channel.setDescription(context.getString(R.string.notification_channel_general_description));
      channel.enableLights(true);
      channel.setLightColor(Color.GREEN);
      channel.enableVibration(true);
      // Starts vibrating after 0 ms and vibrates for 300 ms.
      channel.setVibrationPattern(new long[]{0, 300});
      // Lock screens show that a notification arrived but hide its content.
      channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
      notificationManager.createNotificationChannel(channel);
    }
    // 5. 알림 채널이 생성 되었음을 표시합니다.
    SharedPreferences.Editor editor = sharedPreferences.edit();
    editor.putBoolean(String.format("NotificationChannel:%s:created", NOTIFICATION_CHANNEL_ID), true);
    editor.apply();
  }

  public RemoteNotificationReceiver() {
    //
    // super(String channelId, int smallIconResId)
    //  - channelId: 채널 아이디 명시
    //  - smallIconResId: 알림에서 사용할 작은 아이콘
    //
    super(NOTIFICATION_CHANNEL_ID, R.drawable.icon_logo);
  }

  @Override
  protected Class getClassForNotifyIntent() {
    // 1. 현재 화면을 가지고 있는 메인 액티비티를 가져옵니다.
    MainViewBaseController mainActivity = (MainViewBaseController)BaseKit.getMainActivity();
    if (mainActivity != null) {
      return mainActivity.getClass();
    }
    return SplashActivity.class;
  }

}
