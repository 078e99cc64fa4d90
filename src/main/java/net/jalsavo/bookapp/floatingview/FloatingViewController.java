/*
 * Hosts a floating screen built on the store's floating base controller. After the base load, it
 * calls onLoadView. It resolves classes by module and name, first in the running app's package and
 * then in the bookapp package, and it picks the tablet or phone main view layout name by device
 * type.
 */
package net.jalsavo.bookapp.floatingview;

import android.os.Bundle;

import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.storebase.FloatingViewBaseController;

public class FloatingViewController extends FloatingViewBaseController {
    @Override
    protected void loadView(Bundle savedInstanceState) {
        super.loadView(savedInstanceState);
        onLoadView();
    }

    @Override
    protected Class getClassForName(String module, String name) {
        // If neither package yields a class, null is returned.
        Class classObj = BaseKit.getClassFromString(getPackageName(), module, name);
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
}
