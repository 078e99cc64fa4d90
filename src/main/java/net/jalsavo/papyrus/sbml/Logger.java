/*
 * Holds only a callback interface for receiving tagged log messages from a sender.
 */
package net.jalsavo.papyrus.sbml;

public class Logger {
	public interface Delegate {
		void writeLogMessage(java.lang.Object sender, String tag, String message);
	}
}
