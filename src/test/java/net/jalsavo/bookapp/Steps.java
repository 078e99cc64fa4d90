package net.jalsavo.bookapp;

import static org.junit.Assert.fail;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import kr.co.fennenia.yulhyulgangho.AppStart;

import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.storebase.MainViewBaseController;
import net.jalsavo.storebase.SubViewController;

import org.robolectric.shadows.ShadowAlertDialog;

/** A user's steps on the main app's screens: a link to a sub view, an object tapped or typed into by its id, an alert answered. */
public final class Steps {
    private Steps() {
    }

    /** The link that switches the main screen to a sub view of the MainApp catalog. */
    public static AppStart subview(AppStart app, String subView) throws Exception {
        return app.open("yulhyulgangho://app/?action=subview&subview=" + subView);
    }

    /** The controller the main screen made for a sub view. */
    public static SubViewController controller(AppStart app, String subView) {
        return ((MainViewBaseController) app.top()).getSubViewControllerForSubView(subView);
    }

    /** The shown object view whose id is given; the topmost when several are. */
    public static <T extends PapyrusObjectView> T object(AppStart app, Class<T> cls, String id) {
        T hit = null;
        for (T view : app.views(cls)) {
            if (id.equals(view.valueForProperty("id", null))) {
                hit = view;
            }
        }
        if (hit == null) {
            fail("no " + cls.getSimpleName() + " " + id + " on " + app.shownText());
        }
        return hit;
    }

    public static AppStart tap(AppStart app, String id) throws Exception {
        return app.tap(object(app, PapyrusObjectView.class, id));
    }

    public static AppStart type(AppStart app, String id, String text) throws Exception {
        PapyrusObjectView field = object(app, PapyrusObjectView.class, id);
        EditText edit = null;
        for (EditText shown : app.views(EditText.class)) {
            for (android.view.ViewParent p = shown.getParent(); p != null && edit == null; p = p.getParent()) {
                edit = (p == field) ? shown : null;
            }
        }
        edit.setText(text);
        return app.settle();
    }

    /** The message of the alert on screen, answered with its positive button; null when none shows. */
    public static String answerAlert() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return message;
    }
}
