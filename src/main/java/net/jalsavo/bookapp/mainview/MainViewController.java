/*
 * Acts as the top-level store controller and is marked as the main activity. After the base load,
 * it keeps a throbber view, then removes that view once the initial layout finishes. It resolves
 * classes from the app package with a fallback to the bookapp package, and it chooses the tablet
 * or phone main view layout.
 */
package net.jalsavo.bookapp.mainview;

import android.os.Bundle;

import net.jalsavo.bookapp.R;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.storebase.MainViewBaseController;
import net.jalsavo.storebase.SubViewThrobberView;

public class MainViewController extends MainViewBaseController {

    @Override
    protected void loadView(Bundle savedInstanceState) {
        super.loadView(savedInstanceState);
        // The field must be set here, because onInitialLayout removes it later.
        mThrobberView = (SubViewThrobberView) findViewById(R.id.throbberView);
    }

    @Override
    protected void onInitialLayout() {
        super.onInitialLayout();
        // The throbber stays visible only until the first layout pass completes.
        mThrobberView.removeFromSuperview();
    }

    @Override
    protected Class getClassForName(String module, String name) {
        Class classObj = BaseKit.getClassFromString(getPackageName(), module, name);
        // A lookup that fails in both packages returns null.
        if (classObj == null) {
            // Fall back to the bookapp package
            classObj = BaseKit.getClassFromString("net.jalsavo.bookapp", module, name);
        }
        return classObj;
    }

    @Override
    protected String getXmlName() {
        if (BaseKit.isTablet()) {
            return "mainview_tablet";
        } else {
            return "mainview_phone";
        }
    }

    @Override
    protected boolean isMainActivity() {
        return true;
    }
}
