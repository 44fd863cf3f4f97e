/*
 * Turns one accepted TCP connection into parsed events: handleConnection wraps the socket input in
 * a byte-counting stream and calls the subclass's processData, which reads it and hands each raw
 * event to handleRawEvent. That method stamps an event time into the meta info, runs the Groovy
 * parser script named by the entry point, lets the subclass add unit ids, then forwards accepted
 * events to the EFM monitoring facade. Collaborators and counters arrive through setters and must
 * all be set before the first connection. One handler object serves successive connections, so
 * per-connection state is reset at the start of each.
 */
package de.seldelia.event.util.raw.tcp;

import de.seldelia.event.util.RawEventResponse;
import de.seldelia.event.util.efm.groovy.EventParser;
import de.seldelia.rts.configuration.interfaces.event.EventInterfaceMBean;
import de.seldelia.rts.configuration.monitor.MonitoringMBean;
import de.seldelia.wwt.logic.ejb.dataIn.event.traffic.TrafficMonitoringLocal;
import de.seldelia.wwt.logic.ejb.general.custom.CustomScriptFacadeLocal;
import de.seldelia.wwt.logic.ejb.general.custom.ScriptLoader;
import de.seldelia.wwt.logic.ejb.general.monitoring.EFMMonitoringFacadeLocal;
import de.seldelia.wwt.logic.ejb.general.unit.UnitFacadeLocal;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;

public abstract class AbstractTCPConnectionHandler {
  private final Log log;
  /**
   * Volatile because the worker's shutdown reads it from another thread to close the current
   * connection; after a connection ends it still holds the closed socket.
   */
  protected volatile Socket socket;
  protected InputStream in;
  /**
   * Bytes read on the current connection, reset per connection and reported to traffic monitoring
   * when it closes.
   */
  private long bytesRX;
  /**
   * Identification under which traffic is reported; null unless processData calls
   * setIdentification during the connection.
   */
  private String identification;

  private Map<String, String> eventMapping;
  private Map<String, List<Long>> unitSerialNumberCache;
  private UnitFacadeLocal unitFacade;
  private CustomScriptFacadeLocal customScriptFacade;
  private EFMMonitoringFacadeLocal efmMonitoringFacade;
  private TrafficMonitoringLocal trafficMonitoring;
  private MonitoringMBean tcpBeginConnectionMonitoringMBean;
  private MonitoringMBean tcpEndConnectionMonitoringMBean;
  private MonitoringMBean efmEventmonitoringMBean;
  private MonitoringMBean rawEventmonitoringMBean;
  private MonitoringMBean groovyFailuresMontoringMBean;
  private EventInterfaceMBean eventInterfaceMBean;
  private long transmissionDelay;

  public AbstractTCPConnectionHandler(Socket socket, Log log) {
    this.socket = socket;
    this.log = log;
  }

  protected abstract String getParseEntryPoint();

  protected abstract ScriptLoader<EventParser> getParseEntryPointLoader();

  protected abstract void processData() throws IOException;

  protected abstract void lookupUnitId(Object event, Map<String, Object> parsedEventParameters,
      Map<String, Object> metaInfo);

  /**
   * Blocks until processData returns or throws; the finally block always closes the socket, counts
   * the end and reports traffic, so begin and end counters stay paired even when getInputStream or
   * processData throws.
   */
  void handleConnection(Socket socket) throws IOException {
    this.socket = socket;
    bytesRX = 0;
    identification = null;
    tcpBeginConnectionMonitoringMBean.increment();
    try {
      in = new FilterInputStream(socket.getInputStream()) {
        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
          int count = super.read(buffer, offset, length);
          // Math.max drops the -1 returned at end of stream, so reading 200 bytes and then hitting
          // EOF leaves bytesRX at 200, not 199.
          bytesRX += Math.max(count, 0);
          return count;
        }
      };
      processData();
    } finally {
      socket.close();
      tcpEndConnectionMonitoringMBean.increment();
      trafficMonitoring.addTraffic(identification, bytesRX, getBytesTX());
    }
  }

  /**
   * Exceptions from lookupUnitId, the cast below or afterParsing are not caught and reach the
   * caller.
   */
  protected RawEventResponse handleRawEvent(Object event, long eventReceiveTime, Map<String, Object> metaInfo) {
    // Counts every call, including ones that later fail or are rejected.
    rawEventmonitoringMBean.increment();
    // A caller-supplied map is written to directly, so the caller sees efm.eventTime and whatever
    // the parser and lookupUnitId add.
    if (metaInfo == null) {
      metaInfo = new HashMap<String, Object>();
    }
    // For example, a receive time of 10000 with a transmission delay of 500 stores 9500.
    metaInfo.put("efm.eventTime", eventReceiveTime - transmissionDelay);
    Map<String, Object> parsedEventParameters;
    try {
      // The script text is fetched on every event, but ScriptLoader recompiles only when the text
      // differs from the last, so an edited script takes effect on the next event; any exception
      // from fetching, compiling or parsing ends in FAILED.
      parsedEventParameters = getParseEntryPointLoader().load(customScriptFacade.getScript(getParseEntryPoint()))
          .parseEvent(event, metaInfo);
    } catch (Exception ex) {
      log.warn("parseEvent('" + event + "')", ex);
      // The warning is always logged; the failure counter moves only when the interface is set to
      // report failures.
      if (eventInterfaceMBean.isReportFailuresToMonitoring()) {
        groovyFailuresMontoringMBean.increment();
      }
      return RawEventResponse.FAILED;
    }
    // The subclass is expected to store the unit ids as a List<Long> under efm.unitIds in
    // metaInfo; any other non-null type makes the cast below throw ClassCastException.
    lookupUnitId(event, parsedEventParameters, metaInfo);
    @SuppressWarnings("unchecked")
    List<Long> unitIds = (List<Long>) metaInfo.get("efm.unitIds");
    // With acceptFaultyEvents on, events without units still reach afterParsing with a null or
    // empty list.
    if ((unitIds == null || unitIds.isEmpty()) && !eventInterfaceMBean.isAcceptFaultyEvents()) {
      log.warn("no unit for '" + event + "'");
      return RawEventResponse.REJECTED;
    }
    afterParsing(unitIds, event, parsedEventParameters, metaInfo);
    return RawEventResponse.ACCEPTED;
  }

  protected void afterParsing(List<Long> unitIds, Object event, Map<String, Object> parsedEventParameters,
      Map<String, Object> metaInfo) {
    // processEvent runs before the counter, so an exception from the facade leaves
    // efmEventmonitoringMBean unchanged and propagates out of handleRawEvent.
    efmMonitoringFacade.processEvent(unitIds, parsedEventParameters, metaInfo);
    efmEventmonitoringMBean.increment();
  }

  public long getBytesRX() {
    return bytesRX;
  }

  public long getBytesTX() {
    return 0;
  }

  public void setIdentification(String identification) {
    this.identification = identification;
  }

  public UnitFacadeLocal getUnitFacade() {
    return unitFacade;
  }

  public void setEventMapping(Map<String, String> eventMapping) {
    this.eventMapping = eventMapping;
  }

  public void setUnitSerialNumberCache(Map<String, List<Long>> unitSerialNumberCache) {
    this.unitSerialNumberCache = unitSerialNumberCache;
  }

  public void setUnitFacade(UnitFacadeLocal unitFacade) {
    this.unitFacade = unitFacade;
  }

  public void setCustomScriptFacade(CustomScriptFacadeLocal customScriptFacade) {
    this.customScriptFacade = customScriptFacade;
  }

  public void setEFMMonitoringFacade(EFMMonitoringFacadeLocal efmMonitoringFacade) {
    this.efmMonitoringFacade = efmMonitoringFacade;
  }

  public void setTrafficMonitoring(TrafficMonitoringLocal trafficMonitoring) {
    this.trafficMonitoring = trafficMonitoring;
  }

  public void setTcpBeginConnectionMonitoringMBean(MonitoringMBean tcpBeginConnectionMonitoringMBean) {
    this.tcpBeginConnectionMonitoringMBean = tcpBeginConnectionMonitoringMBean;
  }

  public void setTcpEndConnectionMonitoringMBean(MonitoringMBean tcpEndConnectionMonitoringMBean) {
    this.tcpEndConnectionMonitoringMBean = tcpEndConnectionMonitoringMBean;
  }

  public void setEfmEventmonitoringMBean(MonitoringMBean efmEventmonitoringMBean) {
    this.efmEventmonitoringMBean = efmEventmonitoringMBean;
  }

  public void setRawEventmonitoringMBean(MonitoringMBean rawEventmonitoringMBean) {
    this.rawEventmonitoringMBean = rawEventmonitoringMBean;
  }

  public void setGroovyFailuresMontoringMBean(MonitoringMBean groovyFailuresMontoringMBean) {
    this.groovyFailuresMontoringMBean = groovyFailuresMontoringMBean;
  }

  public void setEventInterfaceMBean(EventInterfaceMBean eventInterfaceMBean) {
    this.eventInterfaceMBean = eventInterfaceMBean;
  }

  /**
   * Defaults to 0, which makes efm.eventTime equal to the receive time.
   */
  public void setTransmissionDelay(long transmissionDelay) {
    this.transmissionDelay = transmissionDelay;
  }
}
