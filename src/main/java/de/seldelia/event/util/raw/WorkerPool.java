/*
 * Creates poolSize workers from the subclass's factory method, starts each at once, and later asks
 * all of them to shut down; the copy-on-write list lets monitoring iterate the workers while start
 * or stop runs.
 */
package de.seldelia.event.util.raw;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.logging.Log;

public abstract class WorkerPool {
  private final Log log;
  private final List<Worker> workers = new CopyOnWriteArrayList<Worker>();
  private int poolSize;

  public WorkerPool(Log log) {
    this.log = log;
  }

  protected abstract Worker createWorker();

  /**
   * Must be set before start; with 0, start creates no workers.
   */
  public void setPoolSize(int poolSize) {
    this.poolSize = poolSize;
  }

  public void start() {
    for (int i = 0; i < poolSize; i++) {
      Worker worker = createWorker();
      workers.add(worker);
      worker.start();
    }
    log.info(poolSize + " workers started");
  }

  public void stop() {
    for (Worker worker : workers) {
      worker.shutdown();
    }
  }

  public List<? extends WorkerMonitoring> getWorkerMonitoring() {
    return workers;
  }
}
