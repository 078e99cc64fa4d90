/*
 * Showcase cell subclass that adds no behaviour; both constructors only hand their arguments to
 * ShowcaseViewCell.
 */
package net.jalsavo.storebase;

import android.content.Context;

import net.jalsavo.papyrus.sbml.Rect;

public class PackagesViewCell extends ShowcaseViewCell {
    public PackagesViewCell(Context context) {
        super(context);
    }

    public PackagesViewCell(Context context, Rect rect) {
        super(context, rect);
    }
}
