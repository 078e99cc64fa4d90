/*
 * Callback that receives a job and returns a boolean result.
 */
package net.jalsavo.papyrus.basekit;

public interface BKJobHandler {
	boolean handleJob(BKJob job);
}
