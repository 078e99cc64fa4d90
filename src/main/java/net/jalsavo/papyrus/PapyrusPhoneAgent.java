/*
 * Asks the user to confirm a phone call and, on confirmation, opens the system dialer with the
 * number filled in. The number waits in mNumberToPrompt between callTo and the alert's button
 * callback, which is matched by alert ID 9001.
 */
package net.jalsavo.papyrus;

import android.content.Intent;
import android.net.Uri;

import net.jalsavo.papyrus.basekit.BKResources;
import net.jalsavo.papyrus.basekit.BaseKit;

public class PapyrusPhoneAgent extends PapyrusServiceAgent {

    private String mNumberToPrompt;

    public void callTo(String number) {
        promptMessageWithNumber(9001,
                BKResources.getLocalizedString(R.string.alert_notify, "알림"),
                BKResources.getLocalizedString(R.string.msg_phone_001, "전화를 거시겠습니까?"),
                BKResources.getLocalizedString(R.string.label_cancel, "취소"),
                BKResources.getLocalizedString(R.string.label_call, "전화 걸기"),
                null);
        // Only one number is held, so a second callTo before the first alert is answered replaces
        // the number that will be dialed.
        mNumberToPrompt = number;
    }

    @Override
    protected void didClickButtonAtIndex(int buttonIndex, int alertID) {
        if (alertID == 9001) {
            // Index 1 is the call button; any other index dismisses the prompt with no action.
            // ACTION_DIAL only opens the dialer and does not place the call.
            if (buttonIndex == 1) {
                Intent intent = new Intent(
                        Intent.ACTION_DIAL,
                        Uri.fromParts("tel", mNumberToPrompt, null));
                // Required because the activity is started from the application context rather
                // than from an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                BaseKit.getApplication().startActivity(intent);
            }
            return;
        }
        // Alerts with other IDs are left to the base agent.
        super.didClickButtonAtIndex(buttonIndex, alertID);
    }

}
