/*
 * Receives each accepted event with its unit ids, parsed parameters and meta info.
 */
package de.seldelia.wwt.logic.ejb.general.monitoring;

import java.util.List;
import java.util.Map;

public interface EFMMonitoringFacadeLocal {
  void processEvent(List<Long> unitIds, Map<String, Object> parsedEventParameters, Map<String, Object> metaInfo);
}
