/*
 * Shows a short toast from the application context, first cancelling the previous toast from any
 * BKToast, so only the latest message stays on screen.
 */
package net.jalsavo.papyrus.basekit;

import android.widget.Toast;

public class BKToast
{
    private static Toast sToast;
    private String mMessage;

    public BKToast(String message)
    {
        mMessage = message;
    }

    public void show()
    {
        if (sToast != null)
            sToast.cancel();
        sToast = Toast.makeText(BaseKit.getApplication(), mMessage, Toast.LENGTH_SHORT);
        sToast.show();
    }
}
