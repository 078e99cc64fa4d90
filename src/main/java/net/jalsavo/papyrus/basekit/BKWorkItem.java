/*
 * Holds the string key names of work item properties.
 */
package net.jalsavo.papyrus.basekit;

public class BKWorkItem {
    public static final String BKWorkItemPropertyTitle = "Title";
    public static final String BKWorkItemPropertyDescription = "Description";
    public static final String BKWorkItemPropertyOwner = "Owner";
}
