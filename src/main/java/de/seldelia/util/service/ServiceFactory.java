package de.seldelia.util.service;

import java.util.HashMap;
import java.util.Map;

public class ServiceFactory {
  private static final ServiceFactory instance = new ServiceFactory();
  private final Map<String, Object> services = new HashMap<String, Object>();

  public static ServiceFactory getInstance() {
    return instance;
  }

  /** The first call for a name creates an instance of the interface's name less "MBean". */
  public synchronized <T> T getService(Class<T> type, String name) throws Exception {
    Object service = services.get(name);
    if (service == null) {
      service = Class.forName(type.getName().replaceFirst("MBean$", ""), true, type.getClassLoader()).newInstance();
      services.put(name, service);
    }
    return type.cast(service);
  }
}
