/*
 * Management view of a counter that can be incremented and read.
 */
package de.seldelia.rts.configuration.monitor;

public interface MonitoringMBean {
  void increment();

  long getCount();
}
