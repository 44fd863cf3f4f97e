/*
 * Thread-safe counter: the AtomicLong lets many worker threads increment it without locking.
 */
package de.seldelia.rts.configuration.monitor;

import java.util.concurrent.atomic.AtomicLong;

public class Monitoring implements MonitoringMBean {
  private final AtomicLong count = new AtomicLong();

  @Override
  public void increment() {
    count.incrementAndGet();
  }

  @Override
  public long getCount() {
    return count.get();
  }
}
