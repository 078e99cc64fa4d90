/*
 * Empty type that requests store and return through setSession and getSession.
 */
package net.jalsavo.papyrus.vendors.youtube;

public class YouTubeSession {
}
