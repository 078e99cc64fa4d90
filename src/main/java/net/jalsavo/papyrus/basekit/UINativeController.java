/*
 * An Intent that can launch itself as an activity from a given context, with empty result and
 * permission callbacks for subclasses to override.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.content.Intent;

public class UINativeController extends Intent {
    //----------------------------------------------------------------------------------------------
    // Constructors

    public UINativeController() {
    }

    //----------------------------------------------------------------------------------------------
    // Public Routines

    public void startActivity(Context context) {
        // This object is itself the intent passed, so any extras set on it travel with the launch.
        context.startActivity(this);
    }

    //----------------------------------------------------------------------------------------------
    // Delegate Routines

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Does nothing by default.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
