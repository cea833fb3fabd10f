package unnamed;

/**
 * Resource holder type passed to GameEngine. The MIDlet always passes null.
 */
public class ResourceHolder {
}
