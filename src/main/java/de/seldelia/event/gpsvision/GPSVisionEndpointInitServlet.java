/*
 * Starts a TCP endpoint for GPSVision devices when the configuration enables it. In init, it opens
 * the server socket, reads pool size and socket timeout, fetches the monitoring beans and traffic
 * monitor, and starts a worker pool whose workers each get a freshly wired connection handler. The
 * event interface starts disabled and is enabled once the application server reports it has
 * started, either during init or later through appplicationServerStarted. The pool is also
 * registered with EndpointStatus so status snapshots can read it, and destroy stops the pool
 * before closing the socket.
 */
package de.seldelia.event.gpsvision;

import de.seldelia.event.util.raw.AbstractRawEndpointInitServlet;
import de.seldelia.event.util.raw.Worker;
import de.seldelia.event.util.raw.WorkerPool;
import de.seldelia.event.util.raw.tcp.StreamWorker;
import de.seldelia.rts.configuration.interfaces.event.EventInterfaceMBean;
import de.seldelia.rts.configuration.monitor.MonitoringMBean;
import de.seldelia.util.service.ServiceFactory;
import de.seldelia.wwt.logic.ejb.dataIn.event.traffic.TrafficMonitoringLocal;
import de.seldelia.wwt.logic.ejb.general.config.ConfigurationClient;
import de.seldelia.wwt.logic.ejb.general.server.ServerStartedUtil;

import java.io.IOException;
import java.net.ServerSocket;

import javax.naming.InitialContext;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GPSVisionEndpointInitServlet extends AbstractRawEndpointInitServlet {
  private static final Log log = LogFactory.getLog(GPSVisionEndpointInitServlet.class);

  public GPSVisionEndpointInitServlet() {
    super(log);
  }

  private MonitoringMBean tcpBeginConnectionMonitoringMBean;
  private MonitoringMBean tcpEndConnectionMonitoringMBean;
  private MonitoringMBean rawEventMonitoringMBean;
  private MonitoringMBean efmEventMonitoringMBean;

  /**
   * Volatile so the value set in init is visible to code on other threads that reads it.
   */
  private volatile EventInterfaceMBean eventInterfaceMBean;
  private MonitoringMBean groovyFailuresMontoringMBean;

  private TrafficMonitoringLocal trafficMonitoring;

  private ThreadGroup threadGroup;

  /**
   * createWorker copies the servlet's fields at call time, so a worker created before init fills
   * them would get nulls; init starts the pool only after all of them are set.
   */
  private final WorkerPool workerPool = new WorkerPool(log) {
    // Suffix for thread names, giving prefix-0, prefix-1 and so on in creation order.
    int index;

    @Override
    protected Worker createWorker() {
      StreamWorker worker = new StreamWorker(GPSVisionEndpointInitServlet.this.threadGroup,
          GPSVisionEndpointInitServlet.this.getThreadNamePrefix() + "-" + (this.index++),
          GPSVisionEndpointInitServlet.this.serverSocket);
      worker.setSocketTimeout(GPSVisionEndpointInitServlet.this.socketTimeout);
      worker.setEventInterfaceMBean(GPSVisionEndpointInitServlet.this.eventInterfaceMBean);
      // Each worker gets its own handler and its own monitoring facade lookup; only the static
      // script loader is shared.
      GPSVisionConnectionHandler handler = new GPSVisionConnectionHandler();
      handler.setEventMapping(GPSVisionEndpointInitServlet.this.getEventMapping());
      handler.setUnitFacade(GPSVisionEndpointInitServlet.this.getUnitFacade());
      handler.setUnitSerialNumberCache(GPSVisionEndpointInitServlet.this.getUnitSerialNumberCache());
      handler.setCustomScriptFacade(GPSVisionEndpointInitServlet.this.getCustomScriptFacade());

      handler
          .setTcpBeginConnectionMonitoringMBean(GPSVisionEndpointInitServlet.this.tcpBeginConnectionMonitoringMBean);
      handler.setTcpEndConnectionMonitoringMBean(GPSVisionEndpointInitServlet.this.tcpEndConnectionMonitoringMBean);
      handler.setEfmEventmonitoringMBean(GPSVisionEndpointInitServlet.this.efmEventMonitoringMBean);
      handler.setRawEventmonitoringMBean(GPSVisionEndpointInitServlet.this.rawEventMonitoringMBean);
      handler.setEventInterfaceMBean(GPSVisionEndpointInitServlet.this.eventInterfaceMBean);
      handler.setGroovyFailuresMontoringMBean(GPSVisionEndpointInitServlet.this.groovyFailuresMontoringMBean);
      handler.setTransmissionDelay(GPSVisionEndpointInitServlet.this.transmissionDelay);
      handler.setTrafficMonitoring(GPSVisionEndpointInitServlet.this.trafficMonitoring);

      worker.setConnectionHandler(handler);
      return worker;
    }
  };

  /**
   * Every worker is constructed with this same socket.
   */
  ServerSocket serverSocket;

  private int socketTimeout;

  private boolean reportFailuresToMonitoring;

  @Override
  public void init(ServletConfig config) throws ServletException {
    super.init(config);

    ConfigurationClient configClient = new ConfigurationClient();
    try {
      // When this flag is false, nothing is opened or started, and EndpointStatus gets no pool, so
      // its snapshots stay empty.
      if (configClient.getBoolean("infoman.event.gpsvision")) {
        // Port, backlog and bind address come from configuration; if binding fails, for example
        // because the port is in use, init ends with a ServletException.
        this.serverSocket = new ServerSocket(
            configClient.getInteger("infoman.event.gpsvision.port"),
            configClient.getInteger("infoman.event.gpsvision.backLog"),
            configClient.getInetAddress("infoman.event.gpsvision.bindAddr"));

        this.threadGroup = new ThreadGroup(this.getServletName());
        this.workerPool.setPoolSize(configClient.getInteger("infoman.event.gpsvision.threadCount"));
        this.socketTimeout = configClient.getInteger("infoman.event.gpsvision.socketTimeout");

        this.reportFailuresToMonitoring = configClient
            .getBoolean("infoman.event.gpsvision.reportFailuresToMonitoring");

        // Monitoring
        this.tcpBeginConnectionMonitoringMBean = ServiceFactory.getInstance().getService(MonitoringMBean.class,
            "GPSVisionBeginTCPConnections");
        this.tcpEndConnectionMonitoringMBean = ServiceFactory.getInstance().getService(MonitoringMBean.class,
            "GPSVisionEndTCPConnections");
        this.rawEventMonitoringMBean = ServiceFactory.getInstance().getService(MonitoringMBean.class,
            "GPSVisionEvents");
        this.efmEventMonitoringMBean = ServiceFactory.getInstance().getService(MonitoringMBean.class,
            "GPSVisionEFMEvents");
        this.eventInterfaceMBean = ServiceFactory.getInstance().getService(EventInterfaceMBean.class,
            "GPSVisionEventInterface");
        this.groovyFailuresMontoringMBean = ServiceFactory.getInstance().getService(MonitoringMBean.class,
            "GPSVisionGroovyFailures");

        // This setting is read through the base class configuration rather than configClient.
        this.eventInterfaceMBean.setAcceptFaultyEventsPersistent(getConfiguration().getBoolean(
            "infoman.event.gpsvision.acceptFaultyEvents"));

        InitialContext context = new InitialContext();
        this.trafficMonitoring = (TrafficMonitoringLocal) context.lookup("rts/TrafficMonitoring/local");

        // Status
        EndpointStatus.setWorkerPool(this.workerPool);

        // The interface starts disabled and is enabled at once if the server is already up;
        // otherwise it stays disabled until the server-started callback runs.
        this.eventInterfaceMBean.setEventInterfaceDisabled(true);
        this.eventInterfaceMBean.setReportFailuresToMonitoring(this.reportFailuresToMonitoring);
        if (ServerStartedUtil.getInstance().isServerStarted()) {
          appplicationServerStarted();
        }
        // Started last, after every field that createWorker reads has been set.
        this.workerPool.start();
      }
    } catch (Exception ex) {
      // Any failure in the steps above closes a socket that was already opened, so the port is
      // released before init fails.
      closeServerSocketSiletly();
      throw new ServletException(ex);
    }
  }

  /**
   * Close errors are logged rather than thrown, so the error path in init and the shutdown in
   * destroy both continue.
   */
  void closeServerSocketSiletly() {
    if (this.serverSocket != null) {
      try {
        this.serverSocket.close();
      } catch (IOException ex) {
        log.error("close()", ex);
      }
    }
  }

  @Override
  public void destroy() {
    // Workers are stopped before their shared socket is closed.
    this.workerPool.stop();
    closeServerSocketSiletly();
    super.destroy();
  }

  @Override
  protected void appplicationServerStarted() {
    // Null when the endpoint is disabled in configuration, because init then never fetches the
    // bean.
    if (this.eventInterfaceMBean != null) {
      this.eventInterfaceMBean.setEventInterfaceDisabled(false);
    }
  }

}
