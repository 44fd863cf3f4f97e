/*
 * Receives the bytes received and sent on one identified connection.
 */
package de.seldelia.wwt.logic.ejb.dataIn.event.traffic;

public interface TrafficMonitoringLocal {
  void addTraffic(String identification, long bytesRX, long bytesTX);
}
