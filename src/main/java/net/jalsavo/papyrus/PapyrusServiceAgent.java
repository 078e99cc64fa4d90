/*
 * Shows messages to the user on behalf of the reader: a toast for short notices, and alert dialogs
 * built on the topmost view controller for notices, error notices, notices that signal a Handler
 * when confirmed, and multi-button prompts. Every message string first has its escaped newlines
 * turned into real ones. Prompt button presses are reported through the empty
 * didClickButtonAtIndex hook with a button index and the caller's identifying number, so a
 * subclass overrides it to act on the choice.
 */
package net.jalsavo.papyrus;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import net.jalsavo.papyrus.basekit.BKToast;
import net.jalsavo.papyrus.basekit.NSString;
import net.jalsavo.papyrus.basekit.UIViewController;

public class PapyrusServiceAgent {

    public PapyrusServiceAgent() {
    }

    //====================================================================================================
    // region Public Methods
    //====================================================================================================

    /**
     * 간단한 메시지창(토스트)을 보여준다.
     *
     * @param message          메시지를 지정합니다.
     */

    public void showMessage(String message) {
        // Unlike the alerts, this needs no view controller; the toast is shown through BKToast.
        new BKToast(NSString.getStringByUnescapingNewline(message)).show();
    }

    /**
     * 알림창으로 메시지를 보여준다.
     *
     * @param message          메시지를 지정합니다.
     */

    public void alertMessage(String message) {
        // The topmost view controller serves as the dialog's context, so the alert appears over
        // whatever screen is in front.
        UIViewController topViewController = UIViewController.getTopmostViewController();
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(topViewController);
        alertBuilder.setTitle(R.string.alert_notify);
        alertBuilder.setMessage(NSString.getStringByUnescapingNewline(message));
        alertBuilder.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = alertBuilder.create();
        // Cancelable: the back key or a tap outside dismisses the dialog the same way as OK.
        alert.setCancelable(true);
        alert.show();
    }

    /**
     * 알림창으로 메시지를 보여준다.
     *
     * @param message          메시지를 지정합니다.
     * @param errorCode        에러코드를 지정합니다.
     */

    public void alertMessageWithError(String message, int errorCode) {
        UIViewController topViewController = UIViewController.getTopmostViewController();
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(topViewController);
        // The code is appended after formatting, for example message "Load failed" with 404 gives
        // "Load failed (ERROR=404)", before newline unescaping.
        String finalMessage = String.format("%s (ERROR=%d)", message, errorCode);
        alertBuilder.setTitle(R.string.alert_notify);
        alertBuilder.setMessage(NSString.getStringByUnescapingNewline(finalMessage));
        alertBuilder.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = alertBuilder.create();
        alert.setCancelable(true);
        alert.show();
    }

    /**
     * 알림창으로 메시지를 보여준다.
     *
     * @param message          메시지를 지정합니다.
     * @param handler          버튼을 눌렀을 때 실행할 핸들러를 지정합니다.
     */

    public void alertMessageWithHandler(String message, final Handler handler) {
        UIViewController topViewController = UIViewController.getTopmostViewController();
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(topViewController);
        alertBuilder.setTitle(R.string.alert_notify);
        alertBuilder.setMessage(NSString.getStringByUnescapingNewline(message));
        alertBuilder.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                // The handler gets what = 0 only from the OK button; since the dialog is
                // cancelable, dismissing it another way sends nothing.
                handler.sendEmptyMessage(0);
            }
        });

        AlertDialog alert = alertBuilder.create();
        alert.setCancelable(true);
        alert.show();
    }

    /**
     * 다수의 버튼을 가진 알림창으로 메시지를 보여준다.
     *
     * @param number           알림창을 식별하기 위한 영구 상수를 지정합니다.
     * @param title            창의 제목을 지정합니다.
     * @param message          메시지를 지정합니다.
     * @param cancelButtonTitle 취소 버튼의 타이틀을 지정합니다.
     * @param otherButtonTitles 다른 버튼들의 타이틀을 지정합니다.
     */

    public void promptMessageWithNumber(final int number, final String title, String message, final String cancelButtonTitle, final String... otherButtonTitles) {
        UIViewController topViewController = UIViewController.getTopmostViewController();
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(topViewController);
        alertBuilder.setTitle(title);
        alertBuilder.setMessage(NSString.getStringByUnescapingNewline(message));

        // Button indexes follow one scheme: cancel is 0 and other titles count on from it. With
        // cancel "No" and others "A", "B", "C", "D": No=0, A=1, B=2, C=3, D=4; without a cancel
        // title A=0, B=1, C=2, D=3.
        if (otherButtonTitles!=null && otherButtonTitles.length>0) {
            alertBuilder.setPositiveButton(otherButtonTitles[0], new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                    didClickButtonAtIndex((cancelButtonTitle!=null)? 1 : 0, number);
                }
            });
        }

        if (cancelButtonTitle!=null) {
            alertBuilder.setNegativeButton(cancelButtonTitle, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                    didClickButtonAtIndex(0, number);
                }
            });
        }

        if (otherButtonTitles!=null) {
            // The i < 2 bound means this loop runs at most once, for the title at index 1.
            for (int i=1; i<otherButtonTitles.length && i<2; i++) {
                // Later titles continue the same numbering: i + 1 with a cancel button, i without.
                // AlertDialog has one neutral slot; further titles get buttons in the dialog's view.
                final int buttonIndex = i + ((cancelButtonTitle!=null)? 1 : 0);
                alertBuilder.setNeutralButton(otherButtonTitles[i], new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        didClickButtonAtIndex(buttonIndex, number);
                    }
                });
            }
        }

        final AlertDialog alert = alertBuilder.create();
        // Titles from index 2 on become plain buttons stacked vertically in the dialog's own view,
        // stopping at the first null title; if index 2 itself is null no extra buttons appear.
        if (otherButtonTitles!=null && otherButtonTitles.length>2 && otherButtonTitles[2]!=null) {
            LinearLayout layout = new LinearLayout(topViewController);
            layout.setOrientation(LinearLayout.VERTICAL);
            for (int i=2; i<otherButtonTitles.length && otherButtonTitles[i]!=null; i++) {
                final int buttonIndex = i + ((cancelButtonTitle!=null)? 1 : 0);
                Button button = new Button(topViewController);
                button.setText(otherButtonTitles[i]);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // These buttons are not dialog buttons, so they dismiss the dialog
                        // themselves before reporting the press.
                        alert.dismiss();
                        didClickButtonAtIndex(buttonIndex, number);
                    }
                });
                layout.addView(button);
            }
            alert.setView(layout);
        }
        // Not cancelable, so the prompt closes only through one of its buttons and each close
        // reports an index.
        alert.setCancelable(false);
        alert.show();
    }
// endregion

    //====================================================================================================
    // region Internal Methods
    //====================================================================================================

    protected void didClickButtonAtIndex(int buttonIndex, int number) {
    }
// endregion
}
