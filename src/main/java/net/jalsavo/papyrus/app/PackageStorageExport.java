/*
 * Declares a package count and an index lookup that take a script context, extra arguments and the
 * allowScript flag.
 */
package net.jalsavo.papyrus.app;

import java.util.ArrayList;

import net.jalsavo.papyrus.basekit.BKScriptContext;

public interface PackageStorageExport {
    int scriptNumberOfPackages(BKScriptContext packageContext, boolean allowScript);
    Object scriptPackageAtIndex(BKScriptContext packageContext, int index, ArrayList<Object> args, boolean allowScript);
}
