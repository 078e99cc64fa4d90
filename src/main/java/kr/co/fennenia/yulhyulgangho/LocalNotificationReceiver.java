package kr.co.fennenia.yulhyulgangho;

/**
 * Posts the local notifications that UNUserNotificationCenter broadcasts when their trigger fires
 * (actions "notify" and "notify-cancel"), on the general channel; a tap opens the app as for a push.
 */
public class LocalNotificationReceiver extends RemoteNotificationReceiver {
}
