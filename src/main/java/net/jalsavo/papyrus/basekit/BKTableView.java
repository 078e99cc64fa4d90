/*
 * UITableView subclass whose four constructors pass their arguments unchanged to the matching
 * parent constructors, giving this package its own table view type.
 */
package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.papyrus.sbml.Rect;

public class BKTableView extends UITableView {
    public BKTableView(Context context) {
        super(context);
    }

    public BKTableView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BKTableView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BKTableView(Context context, Rect frame) {
        super(context, frame);
    }
}
