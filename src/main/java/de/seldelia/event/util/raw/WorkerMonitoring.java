/*
 * Lets callers read a worker's current status as a snapshot object.
 */
package de.seldelia.event.util.raw;

public interface WorkerMonitoring {
  WorkerStatusInfo getWorkerStatusInfo();
}
