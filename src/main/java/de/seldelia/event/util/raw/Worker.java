/*
 * Pool thread that reports its status and can be told to stop.
 */
package de.seldelia.event.util.raw;

public abstract class Worker extends Thread implements WorkerMonitoring {

  public Worker(ThreadGroup group, String name) {
    super(group, name);
  }

  public abstract void shutdown();
}
