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
      // The extras of a tapped notification ("Notification", "Identifier", ...) are passed on
      // with the data URI.
      intent.putExtras(getIntent());
      intent.setData(getIntent().getData());
    }
    startActivity(intent);
    // Finishing keeps the splash off the back stack.
    finish();
  }

}
