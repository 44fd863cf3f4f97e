/*
 * Finds the unit ids matching a serial number and device type.
 */
package de.seldelia.wwt.logic.ejb.general.unit;

import java.util.List;

public interface UnitFacadeLocal {
  List<Long> findBySerialNumberAndDeviceType(String serialNumber, String deviceType);
}
