package kr.co.fennenia.yulhyulgangho.store;

import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;

import kr.co.fennenia.yulhyulgangho.AppStart;

import net.jalsavo.papyrus.PapyrusButton;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.storebase.ShowcaseViewCell;

import org.robolectric.shadows.ShadowDialog;

/** Steps a user takes on the store's screen: tap a button by its label, a showcase cell by its item or product. */
final class Screen {
    private Screen() {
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

    static AppStart tap(AppStart app, String label) throws Exception {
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

    static AppStart tapCell(AppStart app, String id) throws Exception {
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
