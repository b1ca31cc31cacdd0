/**
 * Layout positions and sizes derived from ScreenMetrics dimensions and GameBase.scale, fixed when
 * the interface initializes.
 */
public interface LayoutConstants {
    int popupX = (ScreenMetrics.width >> 1) - 30;   // 34 for a width of 128
    /**
     * 136 - 5 gives 131 with a panelHeight of 136.
     */
    int popupY = ScreenMetrics.panelHeight - 5;
    /**
     * Subtraction binds before the shift, so (128 - 128) >> 1 gives 0 for a 128 width.
     */
    short loadBarX = (short)(ScreenMetrics.baseWidth - 128 >> 1);
    short loadBarY = (short)(ScreenMetrics.baseHeight - 19);  // 141 for 160h
    int[] resultColumns = { 22, 32, 49, 58, 77, 109 };
    int helpWrapWidth = 148;
    int titleY = GameBase.scale(15);
    int buttonY = GameBase.scale(20);
    int footerY = GameBase.scale(10);
    int helpPageY = ScreenMetrics.baseHeight - 15;           // 145 for 160h
    int listWidth = ScreenMetrics.width - 30;                // 98 for 128
    int backdropWidth = 102;
    int iconGap = ScreenMetrics.baseHeight - 188;            // -28 for 160h
    int promptY = ScreenMetrics.baseHeight - 12;             // 148 for 160h
}
