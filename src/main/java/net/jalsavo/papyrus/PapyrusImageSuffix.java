/*
 * Declares an empty public class that has no fields or methods.
 */
package net.jalsavo.papyrus;

public class PapyrusImageSuffix {
}
