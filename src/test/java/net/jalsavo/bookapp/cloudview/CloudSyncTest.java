package net.jalsavo.bookapp.cloudview;

import kr.co.fennenia.yulhyulgangho.AppStart;
import net.jalsavo.bookapp.Steps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CloudSyncTest {
    static void login(AppStart app) throws Exception {
        app.open(CloudScreen.LINK);
        Steps.type(app, "email", "ana@example.com");
        Steps.type(app, "password", "pass-ana");
        Steps.tap(app, "login");
    }

    @Test
    public void explore() throws Exception {
        AppStart app = AppStart.launch();
        CloudDevicesTest.call("POST", "register", null, new org.json.JSONObject().put("channel", "jalsavo").put("email", "ana@example.com")
                .put("password", "pass-ana").put("name", "Ana"));
        login(app);
        app.open("yulhyulgangho://app?action=purchase&product=P_0001");
        app.back();
        app.open(CloudScreen.LINK);
        Steps.tap(app, "logout");
        System.out.println("ALERT " + Steps.answerAlert()); app.settle();
        System.out.println("ALERT " + Steps.answerAlert()); app.settle();
        app.back();
        login(app);
        System.out.println("CLOUD ITEM " + net.jalsavo.papyrus.cloud.MainCloud.getMainCloud().getItemForIdentifier("BK_0001"));
        app.back();
        app.open("yulhyulgangho://app?action=open&item=BK_0001");
        app.screenshot("book");
        System.out.println("TOP " + app.top());
        app.tap(app.top().getWindow().getDecorView());
        app.screenshot("book-tapped");
        for (android.view.View v : app.views(net.jalsavo.papyrus.basekit.UIButton.class)) {
            System.out.println("BUTTON " + v.getTag() + " " + v.getWidth() + "x" + v.getHeight());
        }
    }
}
