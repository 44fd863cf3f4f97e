/*
 * Management interface for the event switches; ServiceFactory resolves it to EventInterface by
 * dropping the trailing MBean from the name.
 */
package de.seldelia.rts.configuration.interfaces.event;

public interface EventInterfaceMBean {
  boolean isEventInterfaceDisabled();

  void setEventInterfaceDisabled(boolean eventInterfaceDisabled);

  boolean isAcceptFaultyEvents();

  void setAcceptFaultyEventsPersistent(boolean acceptFaultyEvents);

  boolean isReportFailuresToMonitoring();

  void setReportFailuresToMonitoring(boolean reportFailuresToMonitoring);
}
