package unnamed;

/**
 * Marks the classes of the playback service (StreamService, IntentReceiver).
 */
public interface ServiceMarker {
}
