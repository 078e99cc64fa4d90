/*
 * Collects the display units shown together on one page and flattens their data dictionaries into
 * one map. setDisplayUnits replaces the units and rebuilds that map, and the identifier and owner
 * come from the first unit.
 */
package net.jalsavo.papyrus.store;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class DisplayGroup {

    //
    // private
    //

    protected int mCountPerPage;
    protected ArrayList<DisplayUnit> mDisplayUnits = new ArrayList<>();
    private HashMap<String, Object> mDataDict;

    //
    // properties
    //

    @Nullable
    public String getIdentifier() {
        // Null when the group has no units.
        return (this.mDisplayUnits.size() > 0) ? this.mDisplayUnits.get(0).getIdentifier() : null;
    }

    @Nullable
    public String getOwner() {
        return (this.mDisplayUnits.size() > 0) ? this.mDisplayUnits.get(0).getOwner() : null;
    }

    /**
     * Null until setDisplayUnits has run once.
     */
    @Nullable
    public HashMap<String, Object> getDataDict() {
        return this.mDataDict;
    }

    //
    // methods
    //

    public void setDisplayUnits(@NonNull ArrayList<DisplayUnit> displayUnits) {
        // The caller's list is copied, so later changes to it do not reach this group until
        // setDisplayUnits is called again.
        this.mDisplayUnits.clear();
        this.mDisplayUnits.addAll(displayUnits);
        this.buildDataDict();
    }

    //
    // private methods
    //

    private void buildDataDict() {
        HashMap<String, Object> tempDict = new HashMap<>();
        int index = 0;
        for (DisplayUnit displayUnit : this.mDisplayUnits) {
            HashMap<String, Object> subDict = displayUnit.getDataDict();
            Set<String> keys = subDict.keySet();
            for (String key : keys) {
                Object value = subDict.get(key);
                // with several units per page, keys get a 1-based index suffix
                if (this.mCountPerPage > 1)
                    key = String.format("%s[%d]", key, index + 1);
                // Example: count 2 with units {title=A} and {title=B} gives {title[1]=A,
                // title[2]=B}; with count 1 both write title, and the later unit wins. The suffix
                // follows the unit's position, not the page size, so a third unit would get [3].
                tempDict.put(key, value);
            }
            index ++;
        }
        this.mDataDict = new HashMap<>(tempDict);
    }

    //
    // constructor
    //

    public DisplayGroup(int countPerPage) {
        super();
        this.mCountPerPage = countPerPage;
    }
}
