/*
 * Copies the non-empty property values of an object's view into a map at construction, then
 * answers lookups from that copy. The inherited extra dictionary takes precedence over the copy.
 * Property names come from the object's box, while the values are read from its view.
 */
package net.jalsavo.papyrus;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.NSDictionary;

public class PapyrusObjectActionParams extends PapyrusActionParams {
    protected HashMap<String, Object> mDataDict;

    /**
     * object.getView() must already be set to a PapyrusObjectView; otherwise the cast throws, or a
     * null view fails on first use. Empty values are left out, so they later read as absent.
     */
    public PapyrusObjectActionParams(PapyrusObject object) {
        HashMap<String, Object> hashMap = new HashMap<>();
        PapyrusObjectView objectView = (PapyrusObjectView) object.getView();
        for (String propertyName : object.getProperties()) {
            String value = objectView.valueForProperty(propertyName);
            if (value.length() > 0) {
                hashMap.put(propertyName, value);
            }
        }
        mDataDict = new HashMap<>(hashMap);
    }

    @Override
    public ArrayList<String> getProperties() {
        // With a prefix set, only keys that begin with it are returned; for example, prefix
        // "item." keeps "item.title" but not "title".
        String prefix = getPrefix();

        if (prefix != null) {
            ArrayList<String> list = new ArrayList<>();
            for (String key : mDataDict.keySet()) {
                int pos = key.indexOf(getPrefix());
                if (pos == 0) {
                    list.add(key);
                }
            }
            return list;
        } else {
            return new ArrayList<>(mDataDict.keySet());
        }
    }

    @Override
    public String valueForProperty(String property) {
        String name = getActualProperty(property);

        // mExtraDict is checked first, so a key present there hides the value copied in the
        // constructor.
        String value = NSDictionary.getStringForKey(mExtraDict, name);
        if (value != null) return value;

        return NSDictionary.getStringForKey(mDataDict, name);
    }
}
