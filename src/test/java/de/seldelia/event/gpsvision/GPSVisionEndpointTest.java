/*
 * Starts the web application with processEvent overridden to queue each event as a string, writes
 * GPSVision lines to port 5050 and checks the unit ids and parameters that come out, the worker
 * statuses and shutdown. The tests share the static queue and server and must run in name order,
 * since b relies on the server started before a and c stops it.
 */
package de.seldelia.event.gpsvision;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;

import appserver.ApplicationServer;
import de.seldelia.rts.configuration.monitor.MonitoringMBean;
import de.seldelia.util.service.ServiceFactory;

import java.net.ConnectException;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import org.eclipse.jetty.server.Server;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GPSVisionEndpointTest {
  private static final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<String>();
  private static Server server;

  @BeforeClass
  public static void start() throws Exception {
    server = new ApplicationServer() {
      @Override
      public void processEvent(List<Long> unitIds, Map<String, Object> parameters, Map<String, Object> metaInfo) {
        events.add(unitIds + " " + parameters + " " + metaInfo.get("hwsn"));
      }
    }.start();
  }

  private static Socket send(String lines) throws Exception {
    Socket socket = new Socket("127.0.0.1", 5050);
    socket.getOutputStream().write(lines.getBytes());
    return socket;
  }

  @Test
  public void a_receivesEvents() throws Exception {
    send("4712;GPSVision;alarm=1\n\n9999;GPSVision\n4711;GPSVision;lat=52.5\n").close();
    assertEquals("[2, 3] {alarm=1} 4712", events.poll(30, SECONDS));
    assertEquals("[1] {lat=52.5} 4711", events.poll(5, SECONDS));
    // Exactly one of the lines sent is expected to fail in the parser script.
    assertEquals(1, ServiceFactory.getInstance().getService(MonitoringMBean.class, "GPSVisionGroovyFailures")
        .getCount());
  }

  @Test
  public void b_status() throws Exception {
    Socket socket = send("4711;GPSVision\n");
    events.poll(5, SECONDS);
    // Pauses so the statuses reflect the open connection; expects four workers, one connected and
    // three waiting.
    Thread.sleep(500);
    EndpointStatus status = new EndpointStatus();
    socket.close();
    assertEquals("4 1 3", status.getPoolSize() + " " + status.getStateConnected() + " " + status.getStateWaiting());
  }

  @Test(expected = ConnectException.class)
  public void c_shutdown() throws Exception {
    server.stop();
    Thread.sleep(500);
    assertEquals(4, new EndpointStatus().getStateDisconnected());
    // After stop nothing listens on the port, so opening the socket throws the expected
    // ConnectException.
    send("");
  }
}
