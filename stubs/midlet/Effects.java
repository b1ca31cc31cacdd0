import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// Declaration only, until the stand-in is written.
public final class Effects {
    static void init(MIDlet midlet, Canvas canvas, int width, int height) { }
    static boolean isFeatureAEnabled() { return false; }
    static boolean isFeatureBEnabled() { return false; }
    static void drawIcon(Graphics g, Image image, int x, int y, int anchor) { }
    static void drawIconAlt(Graphics g, Image image, int x, int y, int anchor) { }
    static void launch(String url, int option) { }
    static void launchAlt(String url, int option) { }
    static void select(int key) { }
    static void paint(Graphics g) { }
}
