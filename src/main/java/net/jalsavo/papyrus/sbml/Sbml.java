/*
 * Reports the supported SBML version; getSbmlVersion always returns "2.0".
 */
package net.jalsavo.papyrus.sbml;

public class Sbml {

    public static String getSbmlVersion() {
        return "2.0";
    }
}
