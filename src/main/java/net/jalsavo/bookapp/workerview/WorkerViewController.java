/*
 * Sets up the worker screen. It chooses a phone or tablet layout name, resolves classes by module
 * and name with a fallback package, and runs onLoadView once the base load is done.
 */
package net.jalsavo.bookapp.workerview;

import android.os.Bundle;

import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.storebase.WorkerViewBaseController;

public class WorkerViewController extends WorkerViewBaseController
{
    @Override
    protected void loadView(Bundle savedInstanceState)
    {
        super.loadView(savedInstanceState);
        // This runs only after the base loadView has returned.
        onLoadView();
    }

    @Override
    protected Class getClassForName(String module, String name)
    {
        // 앱 패키지에서 먼저 찾고, 없으면 기본 bookapp 패키지에서 찾음
        Class klass = BaseKit.getClassFromString(getPackageName(), module, name);
        // A null result makes the search fall back. If both lookups fail, null is returned to the
        // caller.
        if (klass == null) {
            klass = BaseKit.getClassFromString("net.jalsavo.bookapp", module, name);
        }
        return klass;
    }

    @Override
    protected String getXmlName()
    {
        return BaseKit.isTablet() ? "mainview_tablet" : "mainview_phone";
    }
}
