/*
 * Each getter converts one system property; the integer and address getters throw
 * NullPointerException carrying the key when it is unset.
 */
package de.seldelia.wwt.logic.ejb.general.config;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Objects;

/** Reads the configuration from the system properties. */
public class ConfigurationClient {

  /**
   * True only for the value "true" in any letter case; a missing key gives false.
   */
  public boolean getBoolean(String key) {
    return Boolean.getBoolean(key);
  }

  public int getInteger(String key) {
    return Integer.parseInt(Objects.requireNonNull(System.getProperty(key), key));
  }

  public InetAddress getInetAddress(String key) throws UnknownHostException {
    return InetAddress.getByName(Objects.requireNonNull(System.getProperty(key), key));
  }
}
