package unnamed;

/**
 * Times the play of the demo. limitMillis is the time limit that the MIDlet reads from its
 * properties (0 means none); only the frames of a level in play are counted.
 */
public final class DemoTimer {
	public static int limitMillis = 0;
	public static long playedMillis = 0;

	/**
	 * Adds the time of one frame and tells whether the limit has passed.
	 */
	public static final boolean addTime(long delta) {
		playedMillis += delta;
		return limitMillis > 0 && playedMillis >= limitMillis;
	}
}
