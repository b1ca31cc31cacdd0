public final class ProfileCounters {

	// Labels of the profiled phases and their accumulators.
	static final String[] labels = {
            "ai:",
            "CE draw:",
            "BTM draw",
            "chk acti draw",
            "HERO draw",
            "coll:",
            "all ",
            };
    /**
     * These are indexed in step with labels, so all three arrays must keep the same length, 7.
     */
    static final long[] sums = new long[7];
    static final long[] counts = new long[7];

	/** Resets the performance profiling counters. */
	public static void resetCounters() {
        for (int i = 0; i < 7; ++i) {
            counts[i] = 0;
            sums[i] = 0;
		}
	}
}
