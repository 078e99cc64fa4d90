/*
 * Customises the app's base view controller. It binds the throbber view after loading and removes
 * that view once the initial layout has run. It resolves classes from the running package before
 * this library's package, and picks a tablet or phone layout name.
 */
package net.jalsavo.bookapp.appview;

import android.os.Bundle;

import net.jalsavo.bookapp.BuildConfig;
import net.jalsavo.bookapp.R;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.storebase.AppViewBaseController;
import net.jalsavo.storebase.SubViewThrobberView;

public class AppViewController extends AppViewBaseController {

    @Override
    protected void loadView(Bundle savedInstanceState) {
        super.loadView(savedInstanceState);
        mThrobberView = (SubViewThrobberView) findViewById(R.id.throbberView);
    }

    @Override
    protected void onInitialLayout() {
        // Relies on mThrobberView having been set in loadView, since it is removed here without a
        // null check.
        super.onInitialLayout();

        // Remove Views
        mThrobberView.removeFromSuperview();
    }

    @Override
    protected Class getClassForName(String module, String name) {
        // Lookup falls back to BuildConfig.LIBRARY_PACKAGE_NAME only when the app package yields
        // null.
        Class clazz = BaseKit.getClassFromString(getPackageName(), module, name);
        if (clazz != null) return clazz;
        return BaseKit.getClassFromString(BuildConfig.LIBRARY_PACKAGE_NAME, module, name);
    }

    @Override
    protected String getXmlName() {
        // The name is decided on each call, giving appview_tablet on tablets and appview_phone on
        // other devices.
        return (BaseKit.isTablet() ? "appview_tablet" : "appview_phone");
    }

}
