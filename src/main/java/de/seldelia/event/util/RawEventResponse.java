/*
 * Result of handleRawEvent: accepted, rejected for lacking units, or parse failure.
 */
package de.seldelia.event.util;

public enum RawEventResponse {
  ACCEPTED, REJECTED, FAILED
}
