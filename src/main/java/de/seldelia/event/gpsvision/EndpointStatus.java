/*
 * Takes a snapshot of the workers in a shared static pool when constructed, counting how many are
 * waiting, connected or disconnected and keeping each worker's status object. The pool must be
 * registered through setWorkerPool before construction, otherwise the snapshot is empty and every
 * count stays zero. The counts are computed once and do not follow later state changes.
 */
package de.seldelia.event.gpsvision;

import de.seldelia.event.util.raw.WorkerMonitoring;
import de.seldelia.event.util.raw.WorkerPool;
import de.seldelia.event.util.raw.WorkerStatusInfo;

import java.util.ArrayList;
import java.util.Collection;

public class EndpointStatus {

  private static WorkerPool workerPool;
  private final Collection<WorkerStatusInfo> workerStatus = new ArrayList<WorkerStatusInfo>();
  private int poolSize;
  private int stateWaiting;
  private int stateConnected;
  private int stateDisconnected;

  public static void setWorkerPool(WorkerPool pool) {
    EndpointStatus.workerPool = pool;
  }

  public EndpointStatus() {
    if (workerPool != null) {
      for (WorkerMonitoring monitor : workerPool.getWorkerMonitoring()) {
        WorkerStatusInfo status = monitor.getWorkerStatusInfo();
        // A status other than the three listed cases still adds to poolSize but to no state count.
        poolSize++;
        switch (status.getStatus()) {
        case WAITING:
          stateWaiting++;
          break;
        case CONNECTED:
          stateConnected++;
          break;
        case DISCONNECTED:
          stateDisconnected++;
          break;
        }
        workerStatus.add(status);
      }
    }
  }

  /**
   * True only when a pool was registered and it reported at least one worker.
   */
  public boolean isStatusAvailable() {
    return !workerStatus.isEmpty();
  }

  public int getPoolSize() {
    return poolSize;
  }

  public int getStateConnected() {
    return stateConnected;
  }

  public int getStateDisconnected() {
    return stateDisconnected;
  }

  public int getStateWaiting() {
    return stateWaiting;
  }

  public Collection<WorkerStatusInfo> getWorkerStatus() {
    return workerStatus;
  }
}
