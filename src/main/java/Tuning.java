public interface Tuning {
    /**
     * 1024 alpha per second before the shift into the fixed-point scale of
     * ScreenMetrics.shiftBits.
     */
    int fadeSpeed = 1024 << ScreenMetrics.shiftBits;  // alpha per second, fixed point: a fade lasts about a third of a second
}
