/*
 * Holds three runtime switches: whether new connections are dropped, whether events without units
 * are still forwarded, and whether parser failures are counted.
 */
package de.seldelia.rts.configuration.interfaces.event;

public class EventInterface implements EventInterfaceMBean {
  /**
   * All flags start false, so by default connections are handled, unit-less events rejected and
   * parser failures not counted; volatile makes changes visible to worker threads at once.
   */
  private volatile boolean eventInterfaceDisabled;
  private volatile boolean acceptFaultyEvents;
  private volatile boolean reportFailuresToMonitoring;

  @Override
  public boolean isEventInterfaceDisabled() {
    return eventInterfaceDisabled;
  }

  @Override
  public void setEventInterfaceDisabled(boolean eventInterfaceDisabled) {
    this.eventInterfaceDisabled = eventInterfaceDisabled;
  }

  @Override
  public boolean isAcceptFaultyEvents() {
    return acceptFaultyEvents;
  }

  @Override
  public void setAcceptFaultyEventsPersistent(boolean acceptFaultyEvents) {
    this.acceptFaultyEvents = acceptFaultyEvents;
  }

  @Override
  public boolean isReportFailuresToMonitoring() {
    return reportFailuresToMonitoring;
  }

  @Override
  public void setReportFailuresToMonitoring(boolean reportFailuresToMonitoring) {
    this.reportFailuresToMonitoring = reportFailuresToMonitoring;
  }
}
