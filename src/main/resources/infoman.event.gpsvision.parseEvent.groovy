import de.seldelia.event.util.efm.groovy.EventParser

class GPSVisionEventParser implements EventParser {

  Map<String, Object> parseEvent(Object event, Map<String, Object> metaInfo) {
    List<String> fields = event.toString().split(';')
    if (fields.size() < 2) {
      throw new IllegalArgumentException("not a GPSVision event: '$event'")
    }
    metaInfo.hwsn = fields[0]
    metaInfo.hwType = fields[1]
    fields.drop(2).collectEntries { it.split('=', 2) as List }
  }
}
