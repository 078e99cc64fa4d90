package kr.co.fennenia.yulhyulgangho.store;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import kr.co.fennenia.yulhyulgangho.AppStart;

import net.jalsavo.papyrus.PapyrusButton;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.storebase.ShowcaseObjectView;
import net.jalsavo.storebase.ShowcaseViewCell;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.StubServer;

/** Steps a user takes on the store's screen: tap a button by its label, a showcase cell by its item or product. */
public final class Screen {
    private Screen() {
    }

    /** The message of the alert on screen, answered with its positive button; null when none shows. */
    static String answer(AppStart app) throws Exception {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        String message = String.valueOf(((TextView) dialog.findViewById(android.R.id.message)).getText());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.settle();
        return message;
    }

    /** Types into the text field whose id is given. */
    static AppStart type(AppStart app, String id, String text) throws Exception {
        PapyrusObjectView field = object(app, PapyrusObjectView.class, id);
        for (EditText edit : views(app, EditText.class)) {
            for (ViewParent parent = edit.getParent(); parent != null; parent = parent.getParent()) {
                if (parent == field) {
                    edit.setText(text);
                    return app.settle();
                }
            }
        }
        fail("no text field " + id);
        return app;
    }

    /**
     * Logs in on the account screen (the app's link to it) with an account made on another phone
     * (the cloud stand-in's register and nothing else), then goes back to the store.
     */
    static AppStart signIn(AppStart app, String email) throws Exception {
        return logIn(app, email).back();
    }

    /** As signIn, but stays on the account screen. */
    static AppStart logIn(AppStart app, String email) throws Exception {
        int port = Integer.getInteger("stubs.server.port", StubServer.DEFAULT_PORT);
        HttpURLConnection http = (HttpURLConnection) new URL("https://127.0.0.1:" + port + "/cloud/v1/register").openConnection();
        http.setRequestMethod("POST");
        http.setRequestProperty("Content-Type", "application/json");
        http.setDoOutput(true);
        http.getOutputStream().write(("{\"channel\":\"jalsavo\",\"email\":\"" + email + "\",\"password\":\"secret\",\"name\":\"Reader\"}").getBytes(StandardCharsets.UTF_8));
        if (http.getResponseCode() != 200) {
            fail("register: " + http.getResponseCode());
        }
        app.open("yulhyulgangho://app?action=subview&subview=cloud&target=popup");
        type(app, "email", email);
        type(app, "password", "secret");
        return app.tap(object(app, PapyrusButton.class, "login"));
    }

    /** Whether a button with this label shows. */
    static boolean has(AppStart app, String label) {
        for (PapyrusButton button : views(app, PapyrusButton.class)) {
            if (label.equals(button.getLabel())) {
                return true;
            }
        }
        return false;
    }

    public static AppStart tap(AppStart app, String label) throws Exception {
        List<PapyrusButton> found = new ArrayList<>();
        for (PapyrusButton button : views(app, PapyrusButton.class)) {
            if (label.equals(button.getLabel())) {
                found.add(button);
            }
        }
        if (found.isEmpty()) {
            fail("no button \"" + label + "\" on " + app.shownText());
        }
        // The topmost (last drawn) one: a popup or sheet covers the page under it.
        return app.tap(found.get(found.size() - 1));
    }

    /** The shown views of a class on the screen on top and, over it, in a dialog (a bottom sheet) that shows. */
    static <T extends View> List<T> views(AppStart app, Class<T> cls) {
        List<T> found = new ArrayList<>(app.views(cls));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            collect(dialog.getWindow().getDecorView(), cls, found);
        }
        return found;
    }

    private static <T extends View> void collect(View view, Class<T> cls, List<T> found) {
        if (view.getVisibility() == View.VISIBLE) {
            if (cls.isInstance(view)) {
                found.add(cls.cast(view));
            }
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), cls, found);
            }
        }
    }

    /** A tap that lets the action run but, unlike AppStart.tap, leaves what it starts for another app (a chooser) to be seen. */
    static void press(AppStart app, String label) {
        PapyrusButton hit = null;
        for (PapyrusButton button : views(app, PapyrusButton.class)) {
            hit = label.equals(button.getLabel()) ? button : hit;
        }
        int[] at = new int[2];
        hit.getLocationInWindow(at);
        float x = at[0] + hit.getWidth() / 2f;
        float y = at[1] + hit.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        hit.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        hit.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * The values under the key of the cells that a list (a showcase, by its id) shows, in order,
     * once it has scrolled and loaded (Robolectric draws only on demand).
     */
    static List<String> cells(AppStart app, String id, String key) throws Exception {
        app.shownText();
        app.settle();
        app.shownText();
        ShowcaseObjectView list = object(app, ShowcaseObjectView.class, id);
        List<String> values = new ArrayList<>();
        for (int i = 0; i < list.getNumberOfCells(); i++) {
            ShowcaseViewCell cell = list.getViewForCellAtIndex(i);
            Object value = (cell != null && cell.getDisplayUnit() != null) ? cell.getDisplayUnit().getDataDict().get(key) : null;
            if (value != null) {
                values.add(String.valueOf(value));
            }
        }
        return values;
    }

    /** Taps the topmost showing cell whose data holds the id (an item, a product), once the lists have loaded. */
    public static AppStart tapCell(AppStart app, String id) throws Exception {
        app.shownText();
        app.settle();
        ShowcaseViewCell hit = null;
        for (ShowcaseViewCell cell : views(app, ShowcaseViewCell.class)) {
            if (cell.getDisplayUnit() != null && cell.getDisplayUnit().getDataDict().containsValue(id)) {
                hit = cell;
            }
        }
        if (hit == null) {
            fail("no cell for " + id + " on " + app.shownText());
        }
        return app.tap(hit);
    }

    /** The cell of a list (a showcase, by its id) whose data holds the id, once the lists have loaded. */
    static ShowcaseViewCell cell(AppStart app, String id, String item) throws Exception {
        app.shownText();
        app.settle();
        ShowcaseObjectView list = object(app, ShowcaseObjectView.class, id);
        for (int i = 0; i < list.getNumberOfCells(); i++) {
            ShowcaseViewCell cell = list.getViewForCellAtIndex(i);
            if (cell != null && cell.getDisplayUnit() != null && cell.getDisplayUnit().getDataDict().containsValue(item)) {
                return cell;
            }
        }
        fail("no cell for " + item + " in " + id);
        return null;
    }

    /** The shown object view whose id property is the given one. */
    static <T extends PapyrusObjectView> T object(AppStart app, Class<T> cls, String id) {
        T hit = null;
        for (T view : views(app, cls)) {
            if (id.equals(view.valueForProperty("id", null))) {
                hit = view;
            }
        }
        if (hit == null) {
            fail("no " + cls.getSimpleName() + " " + id + " on " + app.shownText());
        }
        return hit;
    }
}
