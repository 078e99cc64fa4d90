package kr.co.fennenia.yulhyulgangho.store;

import static kr.co.fennenia.yulhyulgangho.store.Screen.answer;
import static kr.co.fennenia.yulhyulgangho.store.Screen.tap;
import static org.junit.Assert.assertEquals;

import com.google.android.gms.ads.AdView;

import kr.co.fennenia.yulhyulgangho.AppStart;

import net.jalsavo.storebase.StoreAdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The page's banner (an "ad" object) and a rewarded ad of each vendor (AdMob, Unity Ads,
 * AdColony, set up from Settings.json); the ad stand-ins fill none, and the code says so.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdsTest {
    @Test
    public void noAdFillsTheBannerOrTheReward() throws Exception {
        AppStart app = AppStart.launch();
        tap(app, "More");
        tap(app, "Events and coupons");
        StoreAdView banner = Screen.object(app, StoreAdView.class, "banner");
        AdView bannerAd = (AdView) banner.getChildAt(banner.getChildCount() - 1);
        assertEquals("the banner holds its vendor's ad view, with no ad in it", 0, bannerAd.getChildCount());
        tap(app, "Watch an ad for coins");
        app.screenshot("no-ad");
        assertEquals("요청을 완료할 수 없습니다.", answer(app));
        app.open("yulhyulgangho://app?action=ad&ad=AD_0002");
        assertEquals("the Unity ad", "요청을 완료할 수 없습니다.", answer(app));
        app.open("yulhyulgangho://app?action=ad&ad=AD_0003");
        assertEquals("the AdColony ad", "요청을 완료할 수 없습니다.", answer(app));
    }
}
