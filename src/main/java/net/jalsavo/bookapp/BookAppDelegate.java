/*
 * Resolves a class by group and name, first under the package BaseKit reports, then under this
 * library's package when the first lookup returns null.
 */
package net.jalsavo.bookapp;

import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.storebase.BookAppBaseDelegate;

public class BookAppDelegate extends BookAppBaseDelegate {

    @Override
    protected Class getClassForName(String group, String name) {
        Class clazz = BaseKit.getClassFromString(BaseKit.getPackageName(), group, name);
        if (clazz != null) return clazz;
        return BaseKit.getClassFromString(BuildConfig.LIBRARY_PACKAGE_NAME, group, name);
    }

}
