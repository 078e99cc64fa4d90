package net.jalsavo.bookapp.cloudview;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

import kr.co.fennenia.yulhyulgangho.AppStart;
import net.jalsavo.papyrus.PapyrusInputControl;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** What a user does on the cloud screen: reach it by the app's link, fill its fields, press its buttons, answer its alerts. */
final class CloudScreen {
    static final String LINK = "yulhyulgangho://app?action=subview&subview=cloud&target=popup";

    private CloudScreen() {
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static boolean shows(AppStart app, String text) {
        List<String> shown = app.shownText();
        return shown.contains(text);
    }

    /** The input control (text field, button) of the page on screen with that id. */
    static View control(AppStart app, String id) {
        View view = find(app.top().getWindow().getDecorView(), PapyrusInputControl.class, id);
        if (view == null) {
            throw new AssertionError("no control " + id + " on " + app.shownText());
        }
        return view;
    }

    static void type(AppStart app, String id, String text) throws Exception {
        ((EditText) find(control(app, id), EditText.class, null)).setText(text);
        app.settle();
    }

    static void press(AppStart app, String id) throws Exception {
        app.tap(control(app, id));
    }

    /** The message of the alert on screen (null if none), answered with its first button. */
    static String alert(AppStart app) throws Exception {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.settle();
        return message;
    }

    static <T extends View> T find(View view, Class<T> cls, String id) {
        if (cls.isInstance(view) && (id == null || id.equals(((PapyrusInputControl) view).getIdentifier()))) {
            return cls.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), cls, id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
