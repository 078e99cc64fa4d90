/*
 * Reads and writes plain text on the system clipboard through the ClipboardManager from BaseKit.
 * setString replaces the primary clip with an unlabelled plain-text clip. getString returns the
 * first item's text, or an empty string when there is no clip, it is not plain text, it has no
 * items, or coercion gives null.
 */
package net.jalsavo.papyrus.basekit;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;

public class UIPasteboard {
    public static void setString(String string) {
        ClipboardManager clipboardManager = (ClipboardManager) BaseKit.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = ClipData.newPlainText(null, string);
        clipboardManager.setPrimaryClip(clipData);
    }

    public static String getString() {
        ClipboardManager clipboardManager = (ClipboardManager) BaseKit.getSystemService(Context.CLIPBOARD_SERVICE);
        // The do/while(false) lets each failed check break out to the single empty-string return.
        do {
            if (clipboardManager.hasPrimaryClip() == false) {
                break;
            }
            if (clipboardManager.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN) == false) {
                break;
            }
            ClipData clipData = clipboardManager.getPrimaryClip();
            if (clipData.getItemCount() <= 0) {
                break;
            }
            ClipData.Item item = clipData.getItemAt(0);
            // coerceToText turns the item into text using the application context.
            CharSequence charSequence = item.coerceToText(BaseKit.getApplication());
            if (charSequence == null) {
                break;
            }
            return charSequence.toString();
        } while (false);

        return "";
    }
}
