/*
 * At process start, installs MainAppDelegate as the application delegate and ensures the
 * notification channel exists.
 */
package kr.co.fennenia.yulhyulgangho;

import net.jalsavo.papyrus.basekit.UIApplication;

public class MainApplication extends UIApplication {

  @Override
  public void onCreate() {
    super.onCreate();
    // 1. 대리자를 설정합니다.
    setDelegate(new MainAppDelegate());
    // 2. 알림 채널을 생성합니다.
    RemoteNotificationReceiver.createNotificationChannel(this);
  }

}
