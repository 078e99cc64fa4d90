/*
 * Receives Firebase Cloud Messaging callbacks and hands them to the base kit. New tokens go to the
 * shared application, and each incoming message becomes a payload shaped like an APNs dictionary,
 * with an aps map holding an alert map. Title, subtitle and body start from the message's
 * notification part, or empty strings without one. They are then looked up under the data keys t,
 * s and m when the data map is non-empty, with the notification value as the default. The data map
 * itself is also merged into the payload's top level.
 */
package kr.co.fennenia.yulhyulgangho;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import net.jalsavo.papyrus.basekit.NSDictionary;
import net.jalsavo.papyrus.basekit.UIApplication;
import net.jalsavo.papyrus.basekit.UNUserNotificationCenter;

public class MessagingService extends FirebaseMessagingService {

  @Override
  public void onMessageReceived(RemoteMessage message) {
    //
    // 1. 데이터를 파싱합니다.
    //   1-1. 기본 형식으로 받은 경우는 message.Notification 이 있어야 합니다.
    //   1-2. data 형식으로 받은 경우에는 message.data에 대한 항목을 개별적으로 파싱해야 합니다.
    //
    UNUserNotificationCenter defaultCenter = UNUserNotificationCenter.getCurrentCenter();
    // Null when the message carries no data entries. In that case each getter keeps the value from
    // the notification part, or an empty string when there is no notification part.
    HashMap<String, Object> notificationData = getNotificationDataForRemoteMessage(message);
    String title = getTitleForRemoteMessage(message, notificationData);
    String subtitle = getSubtitleForRemoteMessage(message, notificationData);
    String description = getMessageForRemoteMessage(message, notificationData);
    defaultCenter.didReceiveRemoteNotification(getNotificationPayload(title, subtitle, description, notificationData));
  }

  @Override
  public void onNewToken(String token) {
    // Passes a refreshed registration token on to the shared application.
    UIApplication.getSharedApplication().didReceiveDeviceToken(token);
  }

  private HashMap<String, Object> getNotificationDataForRemoteMessage(RemoteMessage message) {
    Map<String, String> messageData = message.getData();
    // An empty data map yields null rather than an empty map, which is what the callers' null
    // checks test for. Values are copied as they are into an Object-valued map.
    if (messageData.size() > 0) {
      HashMap<String, Object> notificationData = new HashMap<>();
      for (String key : messageData.keySet()) {
        notificationData.put(key, messageData.get(key));
      }
      return notificationData;
    }
    return null;
  }

  private String getTitleForRemoteMessage(RemoteMessage message, HashMap<String, Object> notificationData) {
    RemoteMessage.Notification notification = message.getNotification();
    String title = notification != null ? notification.getTitle() : "";
    if (notificationData != null)
      title = NSDictionary.getStringForKey(notificationData, "t", title);
    return title;
  }

  private String getSubtitleForRemoteMessage(RemoteMessage message, HashMap<String, Object> notificationData) {
    RemoteMessage.Notification notification = message.getNotification();
    String subtitle = notification != null ? notification.getTag() : "";
    if (notificationData != null)
      subtitle = NSDictionary.getStringForKey(notificationData, "s", subtitle);
    return subtitle;
  }

  private String getMessageForRemoteMessage(RemoteMessage message, HashMap<String, Object> notificationData) {
    RemoteMessage.Notification notification = message.getNotification();
    String description = notification != null ? notification.getBody() : "";
    if (notificationData != null)
      description = NSDictionary.getStringForKey(notificationData, "m", description);
    return description;
  }

  private HashMap<String, Object> getNotificationPayload(String title, String subtitle, String message, HashMap<String, Object> notificationData) {
    HashMap<String, Object> payload = new HashMap<>();
    payload.put("aps",  new HashMap<String, Object>() {{
      put("alert", new HashMap<String, Object>() {{
        put("title", title);
        put("subtitle", subtitle);
        put("body", message);
      }});
    }});
    // Data entries are merged after aps, at the top level. So data {t, m, id} adds keys t, m and
    // id beside aps, and a data key named aps would replace the alert map.
    if (notificationData != null)
      payload.putAll(notificationData);
    return payload;
  }

}
