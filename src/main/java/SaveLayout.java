// Layout of the "SampleApp" record: settings, owned flags, scores, player stats, then slot data for each level.
public interface SaveLayout {
    int scoresOffset = 5 + 12;                      // after the 5 settings bytes and the 12 owned flags
    int statsOffset = SaveLayout.scoresOffset + 12 * 2;
    int slotsOffset = SaveLayout.statsOffset + 5;
    /**
     * Twelve 2-byte scores put stats at 17 + 24 = 41 and slots at 46; the record is 46 + 12 * 13 =
     * 202 bytes.
     */
    int recordSize = SaveLayout.slotsOffset + 12 * 13;
    int extraSize = 8;
}
