/*
 * Plain holder for an events int, a target object and an action string.
 */
package net.jalsavo.papyrus.basekit;

public class ActionTarget {
    public int events;
    public Object target;
    public String action;
}
