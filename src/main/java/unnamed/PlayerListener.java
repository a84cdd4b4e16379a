package unnamed;

/**
 * Marks a screen that follows the player's broadcasts.
 */
public interface PlayerListener {
}
