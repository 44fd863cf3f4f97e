/*
 * Turns one raw event and its meta info into named event parameters.
 */
package de.seldelia.event.util.efm.groovy;

import java.util.Map;

public interface EventParser {
  Map<String, Object> parseEvent(Object event, Map<String, Object> metaInfo);
}
