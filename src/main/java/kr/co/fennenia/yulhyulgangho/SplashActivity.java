package kr.co.fennenia.yulhyulgangho;

import android.content.Intent;
import android.os.Bundle;

import net.jalsavo.bookapp.mainview.MainViewController;

import net.jalsavo.papyrus.basekit.BaseActivity;

public class SplashActivity extends BaseActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Intent intent = new Intent(this, MainViewController.class);
    if (getIntent() != null) {
      String notificationData = getIntent().getStringExtra("NotificationData");
      if (notificationData != null) {
        // Only the "NotificationData" extra and the data URI are passed on; other extras are
        // dropped.
        intent.putExtra("NotificationData", notificationData);
      }
      intent.setData(getIntent().getData());
    }
    startActivity(intent);
    // Finishing keeps the splash off the back stack.
    finish();
  }

}
