/*
 * Showcase view that only passes its context and frame to ShowcaseObjectView.
 */
package net.jalsavo.storebase;

import android.content.Context;

import net.jalsavo.papyrus.sbml.Rect;

public class ContactsObjectView extends ShowcaseObjectView {
    public ContactsObjectView(Context context, Rect frame) {
        super(context, frame);
    }
}
