/*
 * Base servlet that, during init, looks up the unit and custom-script facades over JNDI and reads
 * an optional transmissionDelay init parameter. It also registers a callback that calls
 * appplicationServerStarted once the application server reports that it has started. It owns a
 * configuration client and two concurrent maps that it hands out through getters, so whatever is
 * stored in them is shared by everything that receives them.
 */
package de.seldelia.event.util.raw;

import de.seldelia.wwt.logic.ejb.general.config.ConfigurationClient;
import de.seldelia.wwt.logic.ejb.general.custom.CustomScriptFacadeLocal;
import de.seldelia.wwt.logic.ejb.general.server.ServerStartedUtil;
import de.seldelia.wwt.logic.ejb.general.unit.UnitFacadeLocal;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import org.apache.commons.logging.Log;

public abstract class AbstractRawEndpointInitServlet extends HttpServlet {
  private final ConfigurationClient configuration = new ConfigurationClient();
  private final Map<String, String> eventMapping = new ConcurrentHashMap<String, String>();
  private final Map<String, List<Long>> unitSerialNumberCache = new ConcurrentHashMap<String, List<Long>>();
  private UnitFacadeLocal unitFacade;
  private CustomScriptFacadeLocal customScriptFacade;
  /**
   * Stays 0 when the init parameter is absent; a value that is not a whole number makes
   * Long.parseLong throw NumberFormatException out of init.
   */
  protected long transmissionDelay;

  public AbstractRawEndpointInitServlet(Log log) {
  }

  @Override
  public void init(ServletConfig config) throws ServletException {
    super.init(config);
    try {
      InitialContext context = new InitialContext();
      unitFacade = (UnitFacadeLocal) context.lookup("rts/UnitFacade/local");
      customScriptFacade = (CustomScriptFacadeLocal) context.lookup("rts/CustomScriptFacade/local");
    } catch (NamingException ex) {
      throw new ServletException(ex);
    }
    String delay = config.getInitParameter("transmissionDelay");
    if (delay != null) {
      transmissionDelay = Long.parseLong(delay);
    }
    // The callback runs on the thread that calls ServerStartedUtil.serverStarted, and only if init
    // ran before that call, because addListener does not replay an earlier start.
    ServerStartedUtil.getInstance().addListener(new Runnable() {
      @Override
      public void run() {
        appplicationServerStarted();
      }
    });
  }

  protected abstract void appplicationServerStarted();

  public String getThreadNamePrefix() {
    return getServletName();
  }

  public ConfigurationClient getConfiguration() {
    return configuration;
  }

  public Map<String, String> getEventMapping() {
    return eventMapping;
  }

  public Map<String, List<Long>> getUnitSerialNumberCache() {
    return unitSerialNumberCache;
  }

  public UnitFacadeLocal getUnitFacade() {
    return unitFacade;
  }

  public CustomScriptFacadeLocal getCustomScriptFacade() {
    return customScriptFacade;
  }
}
