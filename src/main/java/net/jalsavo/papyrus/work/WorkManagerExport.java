/*
 * Declares an empty interface that WorkManager implements, adding no methods.
 */
package net.jalsavo.papyrus.work;

public interface WorkManagerExport
{
}
