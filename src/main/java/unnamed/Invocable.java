package unnamed;

/**
 * Marker interface for callable types; declares no members.
 */
public interface Invocable {
}
