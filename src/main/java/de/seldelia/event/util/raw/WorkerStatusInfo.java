/*
 * Immutable snapshot of one worker's connection status, taken when requested.
 */
package de.seldelia.event.util.raw;

public class WorkerStatusInfo {
  public enum Status {
    WAITING, CONNECTED, DISCONNECTED
  }

  private final Status status;

  public WorkerStatusInfo(Status status) {
    this.status = status;
  }

  public Status getStatus() {
    return status;
  }
}
