/*
 * Connects the book app's launch, analytics and upgrade hooks to this app. Launch obtains the
 * Firebase Analytics instance that the event and screen logging overrides write to, so those
 * overrides rely on launch having run first. On an upgrade, the previous version string decides
 * which cleanup steps run on the MainApp and Default catalogs. Each step borrows the main store
 * and releases it afterwards.
 */
package kr.co.fennenia.yulhyulgangho;

import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import net.jalsavo.bookapp.BookAppDelegate;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.UIApplication;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreCatalog;

public class MainAppDelegate extends BookAppDelegate {

  /**
   * Set during launch and read by both logging methods.
   */
  private FirebaseAnalytics mFirebaseAnalytics;

  @Override
  public boolean applicationDidFinishLaunching(UIApplication application, Intent intent) {
    // 1. Firebase Analytics 관련 초기화
    mFirebaseAnalytics = FirebaseAnalytics.getInstance(application);
    // 2. 부모 클래스의 초기화 메소드를 호출합니다.
    if (super.applicationDidFinishLaunching(application, intent))
      return true;
    return false;
  }

  @Override
  public void sendEventLogForCategory(String category, String action, String label, Number value) {
    // Firebase Analytics SDK로 로그를 전송합니다.
    String event = String.format("%s_%s", NSString.safeString(category), NSString.safeString(action));
    Bundle bundle = new Bundle();
    // Label and value are optional: a null one is left out of the bundle. Value is sent as a
    // double, so an Integer 3 becomes 3.0.
    if (label != null)
      bundle.putString("label", label);
    if (value != null)
      bundle.putDouble("value", value.doubleValue());
    mFirebaseAnalytics.logEvent(event, bundle);
  }

  @Override
  public void trackScreenForName(String screenName) {
    // 1. Firebase Analytics SDK로 로그를 전송합니다.
    Bundle bundle = new Bundle();
    bundle.putString("screen_name", screenName);
    mFirebaseAnalytics.logEvent("screen_view", bundle);
  }

  @Override
  public void applicationDidChangeFromBundleVersion(UIApplication application, String fromVersion) {
    // 1. 부모 클래스의 메소드를 호출합니다.
    super.applicationDidChangeFromBundleVersion(application, fromVersion);
    // 2. 3.4.0 이하 버전에서 업데이트한 경우에는 보조 데이터베이스를 삭제합니다.
    if (NSString.compareVersion(fromVersion, "3.4.0") <= 0) {
      MainStore mainStore = MainStore.getMainStore();
      removeAuxiliaryDatabaseForCatalogNamed(mainStore, "MainApp");
      removeAuxiliaryDatabaseForCatalogNamed(mainStore, "Default");
      MainStore.releaseMainStore(mainStore);
    }
    // 3. 3.7.0 이하 버전에서 업데이트한 경우에는 카탈로그 데이터 경로를 비우고 다시 생성합니다.
    if (NSString.compareVersion(fromVersion, "3.7.0") <= 0) {
      MainStore mainStore = MainStore.getMainStore();
      removeDataPathForCatalogNamed(mainStore, "MainApp");
      removeDataPathForCatalogNamed(mainStore, "Default");
      MainStore.releaseMainStore(mainStore);
    }
  }

  private void removeAuxiliaryDatabaseForCatalogNamed(MainStore mainStore, String catalogName) {
    StoreCatalog catalog = mainStore.getCatalogForIdentifier(catalogName);
    // The auxiliary.sqlite file sits inside the catalog's data path and is removed only if
    // present. The catalog then reloads its data either way.
    String path = NSString.getStringByAppendingPathComponent(catalog.getDataPath(), "auxiliary.sqlite");
    if (BKFileManager.fileExistsAtPath(path))
      BKFileManager.removeItemAtPath(path);
    catalog.reloadData();
  }

  private void removeDataPathForCatalogNamed(MainStore mainStore, String catalogName) {
    StoreCatalog catalog = mainStore.getCatalogForIdentifier(catalogName);
    String path = catalog.getDataPath();
    // The whole data directory is deleted and then created again, empty, at the same path.
    BKFileManager.removeItemAtPath(path);
    BKFileManager.createDirectoryAtPath(path, true);
  }

}
