/*
 * Wraps a section to expose its table-of-contents entry: the "toc" property as identifier and
 * value, the section offset as location, and a hidden flag.
 */
package net.jalsavo.papyrus;

import net.jalsavo.papyrus.sbml.Section;

public class PapyrusTocSection {

    public PapyrusTocSection(Section targetSection) {
        mSection = targetSection;
    }

    /**
     * An absent or empty toc property yields null.
     */
    public String getIdentifier() {
        String value = mSection.getProperty("toc");
        if(value != null && value.length() > 0) {
            return value;
        } else {
            return null;
        }
    }

    /**
     * Returns the same string as getIdentifier.
     */
    public String getValue() {
        String value = mSection.getProperty("toc");
        if(value != null && value.length() > 0) {
            return value;
        } else {
            return null;
        }
    }

    public long getLocation() {
        return mSection.getOffset();
    }

    /**
     * Only a display of exactly "none" hides the entry; any other value, or no value, leaves it
     * shown.
     */
    public boolean isHidden() {
        boolean isHidden = false;
        String propertyValue = mSection.getProperty("display");
        if(propertyValue != null) {
            if(propertyValue.equals("none")) {
                isHidden = true;
            }
        } else {
            isHidden = false;
        }

        return isHidden;
    }

    private net.jalsavo.papyrus.sbml.Section mSection;
}
