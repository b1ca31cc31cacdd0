/**
 * Derives a chain of constants from GameCanvas.baseOffset, each building on earlier ones.
 */
interface MClosure {
    final int first = 5 + GameCanvas.baseOffset;
    final int second = first + 2 * GameCanvas.baseOffset;
    final int third = second + 5;
    final int fourth = 13 * GameCanvas.baseOffset;
    final int fifth = third + fourth;
}
