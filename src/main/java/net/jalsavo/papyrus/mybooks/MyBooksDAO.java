/*
 * Declares MyBooksDAO, a public class with no members.
 */
package net.jalsavo.papyrus.mybooks;

public class MyBooksDAO {
}
