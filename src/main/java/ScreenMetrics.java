/**
 * Display size constants for a 128x160 base screen, plus fixed-point copies shifted left by
 * shiftBits (8), so one pixel equals shiftUnit, 256 units.
 */
public interface ScreenMetrics {
    int shiftBits = 8;
    int baseWidth = 128;
    int baseHeight = 160;
    int scaledWidth = ScreenMetrics.baseWidth << ScreenMetrics.shiftBits;
    /**
     * Subtraction binds before the shift, so this is (160 - 24) << 8 = 34816, the fixed-point
     * panelHeight.
     */
    int scaledHeight = ScreenMetrics.baseHeight - 24 << ScreenMetrics.shiftBits;
    int baseHalfWidth = 8 << ScreenMetrics.shiftBits;
    int baseHalfHeight = 8 << ScreenMetrics.shiftBits;
    /**
     * 8 << 8 is 2048, halved to 1024.
     */
    int halfFrameWidth = ScreenMetrics.baseHalfWidth / 2;
    int halfFrameHeight = ScreenMetrics.baseHalfHeight / 2;
    int halfBaseWidth = ScreenMetrics.baseWidth / 2;
    int halfBaseHeight = ScreenMetrics.baseHeight / 2;
    int width = ScreenMetrics.baseWidth;
    int panelHeight = ScreenMetrics.baseHeight - 24;        // 136 for 160h
    int gridWidth = ScreenMetrics.scaledWidth;
    int gridHeight = ScreenMetrics.scaledHeight;
    /**
     * 32768 >> 1 gives 16384.
     */
    int halfGridWidth = ScreenMetrics.scaledWidth >> 1;
    int halfGridHeight = ScreenMetrics.scaledHeight >> 1;
    int quarterWidth = ScreenMetrics.baseWidth / 2;
    int shiftUnit = 1 << ScreenMetrics.shiftBits;
    int screenWidth = ScreenMetrics.baseWidth;
    int screenHeight = ScreenMetrics.baseHeight;
    int centerX = ScreenMetrics.halfBaseWidth;
}
