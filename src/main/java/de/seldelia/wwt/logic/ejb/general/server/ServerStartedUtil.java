/*
 * Process-wide signal that runs registered callbacks when serverStarted is called, synchronously
 * on the calling thread and in registration order.
 */
package de.seldelia.wwt.logic.ejb.general.server;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ServerStartedUtil {
  private static final ServerStartedUtil instance = new ServerStartedUtil();
  private final List<Runnable> listeners = new CopyOnWriteArrayList<Runnable>();
  private volatile boolean serverStarted;

  public static ServerStartedUtil getInstance() {
    return instance;
  }

  public boolean isServerStarted() {
    return serverStarted;
  }

  /**
   * A listener added after serverStarted does not run unless serverStarted is called again; an
   * exception in one listener stops the ones after it.
   */
  public void addListener(Runnable listener) {
    listeners.add(listener);
  }

  public void serverStarted() {
    serverStarted = true;
    for (Runnable listener : listeners) {
      listener.run();
    }
  }
}
