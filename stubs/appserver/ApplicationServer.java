/*
 * Loads stubs/server.properties into the system properties, binds this object under four
 * rts/<name>/local JNDI names, starts Jetty serving src/main/webapp, then fires ServerStartedUtil;
 * unit ids come from comma-separated unit.<serial>/<type> properties and scripts from .groovy
 * classpath resources.
 */
package appserver;

import de.seldelia.wwt.logic.ejb.dataIn.event.traffic.TrafficMonitoringLocal;
import de.seldelia.wwt.logic.ejb.general.custom.CustomScriptFacadeLocal;
import de.seldelia.wwt.logic.ejb.general.monitoring.EFMMonitoringFacadeLocal;
import de.seldelia.wwt.logic.ejb.general.server.ServerStartedUtil;
import de.seldelia.wwt.logic.ejb.general.unit.UnitFacadeLocal;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import javax.naming.InitialContext;

import org.eclipse.jetty.jndi.NamingUtil;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;

/** Stand-in for the application server: Jetty runs the web application; its EJBs print what they get. */
public class ApplicationServer implements EFMMonitoringFacadeLocal, TrafficMonitoringLocal, UnitFacadeLocal,
    CustomScriptFacadeLocal {

  public static void main(String[] args) throws Exception {
    new ApplicationServer().start().join();
  }

  public Server start() throws Exception {
    try (InputStream in = new FileInputStream("stubs/server.properties")) {
      System.getProperties().load(in);
    }
    for (String name : new String[] {"EFMMonitoringFacade", "TrafficMonitoring", "UnitFacade", "CustomScriptFacade"}) {
      NamingUtil.bind(new InitialContext(), "rts/" + name + "/local", this);
    }
    Server server = new Server();
    WebAppContext webApp = new WebAppContext("src/main/webapp", "/");
    webApp.setParentLoaderPriority(true);
    server.setHandler(webApp);
    server.setStopAtShutdown(true);
    server.start();
    ServerStartedUtil.getInstance().serverStarted();
    return server;
  }

  @Override
  public void processEvent(List<Long> unitIds, Map<String, Object> parsedEventParameters,
      Map<String, Object> metaInfo) {
    System.out.println("EFM event for units " + unitIds + ": " + parsedEventParameters + " " + metaInfo);
  }

  @Override
  public void addTraffic(String identification, long bytesRX, long bytesTX) {
    System.out.println("traffic of " + identification + ": RX " + bytesRX + " TX " + bytesTX);
  }

  @Override
  public List<Long> findBySerialNumberAndDeviceType(String serialNumber, String deviceType) {
    List<Long> unitIds = new ArrayList<Long>();
    String units = System.getProperty("unit." + serialNumber + "/" + deviceType);
    if (units != null) {
      for (String unitId : units.split(",")) {
        unitIds.add(Long.valueOf(unitId));
      }
    }
    return unitIds;
  }

  @Override
  public String getScript(String entryPoint) {
    try (Scanner scanner = new Scanner(getClass().getResourceAsStream("/" + entryPoint + ".groovy"), "UTF-8")) {
      return scanner.useDelimiter("\\A").next();
    }
  }
}
