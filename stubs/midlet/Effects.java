import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// Stand-in for the in-game promotion service the game links with: it offers its two pages and
// shows a plain screen naming the one opened; nothing is fetched.
public final class Effects {
    static MIDlet midlet;
    static Canvas canvas;
    static int width;
    static int height;
    static String page;

    static void init(MIDlet midlet, Canvas canvas, int width, int height) {
        Effects.midlet = midlet;
        Effects.canvas = canvas;
        Effects.width = width;
        Effects.height = height;
    }

    static boolean isFeatureAEnabled() {
        return true;
    }

    static boolean isFeatureBEnabled() {
        return true;
    }

    static void drawIcon(Graphics g, Image image, int x, int y, int anchor) {
        g.drawImage(image, x, y, anchor);
    }

    static void drawIconAlt(Graphics g, Image image, int x, int y, int anchor) {
        g.drawImage(image, x, y, anchor);
    }

    static void launch(String url, int option) {
        page = "MORE GAMES";
    }

    static void launchAlt(String url, int option) {
        page = "EXTRAS";
    }

    // The keys of the page: 21 up, 32 down, 23 left, 24 right, 25 select, 26 back.
    static void select(int key) {
        if (key == 26) {
            page = null;
        }
    }

    static void paint(Graphics g) {
        g.setClip(0, 0, width, height);
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        if (page != null) {
            g.setColor(16777215);
            g.setFont(Font.getDefaultFont());
            g.drawString(page, width / 2, height / 2, Graphics.HCENTER | Graphics.BASELINE);
            g.drawString("BACK", width - 1, height - 1, Graphics.RIGHT | Graphics.BOTTOM);
        }
    }
}
