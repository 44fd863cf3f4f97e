/*
 * Runs one pool thread that repeatedly accepts a connection on a shared server socket and passes
 * it to its own connection handler, blocking until that connection ends. Its status moves from
 * WAITING to CONNECTED and back, and becomes DISCONNECTED only when accept fails on a closed
 * server socket, the one way run returns.
 */
package de.seldelia.event.util.raw.tcp;

import de.seldelia.event.util.raw.Worker;
import de.seldelia.event.util.raw.WorkerStatusInfo;
import de.seldelia.event.util.raw.WorkerStatusInfo.Status;
import de.seldelia.rts.configuration.interfaces.event.EventInterfaceMBean;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StreamWorker extends Worker {
  private static final Log log = LogFactory.getLog(StreamWorker.class);

  private final ServerSocket serverSocket;
  private int socketTimeout;
  private EventInterfaceMBean eventInterfaceMBean;
  private AbstractTCPConnectionHandler connectionHandler;
  /**
   * Volatile so monitoring threads see the latest value written by the worker thread.
   */
  private volatile Status status = Status.WAITING;

  public StreamWorker(ThreadGroup group, String name, ServerSocket serverSocket) {
    super(group, name);
    this.serverSocket = serverSocket;
  }

  public void setSocketTimeout(int socketTimeout) {
    this.socketTimeout = socketTimeout;
  }

  public void setEventInterfaceMBean(EventInterfaceMBean eventInterfaceMBean) {
    this.eventInterfaceMBean = eventInterfaceMBean;
  }

  public void setConnectionHandler(AbstractTCPConnectionHandler connectionHandler) {
    this.connectionHandler = connectionHandler;
  }

  @Override
  public void run() {
    while (true) {
      status = Status.WAITING;
      Socket socket;
      try {
        socket = serverSocket.accept();
      } catch (IOException ex) {
        // Any accept error while the server socket is still open is logged and the loop tries
        // again.
        if (serverSocket.isClosed()) {
          status = Status.DISCONNECTED;
          return;
        }
        log.warn("accept()", ex);
        continue;
      }
      status = Status.CONNECTED;
      try {
        // While disabled, connections are accepted and closed at once, so no counters or traffic
        // are recorded for them.
        if (eventInterfaceMBean.isEventInterfaceDisabled()) {
          socket.close();
        } else {
          // Zero means reads never time out; a positive timeout makes a stalled read throw, which
          // ends the connection through the catch below.
          socket.setSoTimeout(socketTimeout);
          connectionHandler.handleConnection(socket);
        }
      } catch (Exception ex) {
        log.warn(socket, ex);
      }
    }
  }

  @Override
  public void shutdown() {
    // Closes only the connection being handled, making its blocked read fail, while the accept
    // loop keeps running; closing an already finished socket again has no effect.
    Socket socket = connectionHandler.socket;
    if (socket != null) {
      try {
        socket.close();
      } catch (IOException ex) {
        log.warn("close()", ex);
      }
    }
  }

  @Override
  public WorkerStatusInfo getWorkerStatusInfo() {
    return new WorkerStatusInfo(status);
  }
}
