/*
 * Handles one TCP connection from a device, reading newline-terminated text and passing each line,
 * with its receive time, to the inherited raw-event handling. It supplies the parse entry point
 * name and a shared script loader to the base class. It resolves unit ids from the hardware serial
 * number and type found in the parsed meta information, and then records that serial number as the
 * connection's identification. The monitoring facade is looked up over JNDI at construction, so
 * creating a handler fails where that name is not bound.
 */
package de.seldelia.event.gpsvision;

import de.seldelia.event.util.RawEventResponse;
import de.seldelia.event.util.efm.groovy.EventParser;
import de.seldelia.event.util.raw.tcp.AbstractTCPConnectionHandler;
import de.seldelia.wwt.logic.ejb.general.custom.ScriptLoader;
import de.seldelia.wwt.logic.ejb.general.monitoring.EFMMonitoringFacadeLocal;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Map;

import javax.naming.InitialContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Reads events from GPSVision devices, one event per line.
 */
public class GPSVisionConnectionHandler extends AbstractTCPConnectionHandler {
  private static final Log log = LogFactory.getLog(GPSVisionConnectionHandler.class);

  private static final String PARSE_ENTRY_POINT = "infoman.event.gpsvision.parseEvent";

  private final EFMMonitoringFacadeLocal efmMonitoringFacade;

  @Override
  protected String getParseEntryPoint() {
    return PARSE_ENTRY_POINT;
  }
  
  /**
   * Static, so every handler instance shares this one loader.
   */
  private static final ScriptLoader<EventParser> eventParserScriptLoader = new ScriptLoader<EventParser>("GPSVisionConnectionHandler", GPSVisionConnectionHandler.class.getClassLoader());
  
  @Override
  protected ScriptLoader<EventParser> getParseEntryPointLoader() {
    return eventParserScriptLoader;
  }
  
  
  public GPSVisionConnectionHandler() {
    super(null, log);
    try {
      InitialContext context = new InitialContext();
      this.efmMonitoringFacade = (EFMMonitoringFacadeLocal) context.lookup("rts/EFMMonitoringFacade/local");
      super.setEFMMonitoringFacade(efmMonitoringFacade);
    } catch (Exception ex) {
      // Any lookup failure, including a missing binding or a facade of the wrong type, is rethrown
      // unchecked, so no handler exists without the facade.
      throw new IllegalStateException(ex);
    }
  }

  @Override
  protected void processData() throws IOException {
    // Decodes with the platform default charset; the loop ends when readLine returns null at end
    // of stream, and read errors such as timeouts propagate as IOException.
    BufferedReader reader = new BufferedReader(new InputStreamReader(this.in));
    String event;
    do {
      event = reader.readLine();
      if (event != null) {
        // The time is taken as soon as the line arrives, before trace logging, so logging cost
        // does not shift it.
        long eventReceiveTime = System.currentTimeMillis();

        if (log.isTraceEnabled()) {
          log.trace(this.socket + ": '" + event + "' l:" + event.length() + " RX:" + this.getBytesRX() + " TX:"
              + this.getBytesTX());
        }

        RawEventResponse eventResponse = this.handleRawEvent(event, eventReceiveTime, null);

        this.writeDataAcceptResponse(event, eventResponse);
      }
    } while (event != null);

  }

  private void writeDataAcceptResponse(String event, RawEventResponse eventResponse) {
  }

  @Override
  protected void lookupUnitId(Object event, Map<String, Object> parsedEventParameters, Map<String, Object> metaInfo) {
    // get device serial number and type
    String deviceId = (String) metaInfo.get("hwsn");
    // Both keys come from the meta information filled during parsing; the ids found are stored
    // under "efm.unitIds" for the later steps.
    List<Long> unitIds = this.getUnitFacade().findBySerialNumberAndDeviceType(deviceId,
        (String) metaInfo.get("hwType"));
    metaInfo.put("efm.unitIds", unitIds);
  }

  /**
   * Add the serial number used for identifying clients
   */
  @Override
  protected void afterParsing(List<Long> unitIds, Object event, Map<String, Object> parsedEventParameters,
      Map<String, Object> metaInfo) {
    super.afterParsing(unitIds, event, parsedEventParameters, metaInfo);
    // Runs after the base processing and uses the same "hwsn" key as the unit lookup.
    this.setIdentification((String) metaInfo.get("hwsn"));
  }
}
