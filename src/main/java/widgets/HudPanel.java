/*
 * Draws the framed box that the screens lay out against. Only the constructor allocates bounds, so
 * an instance must exist before setBounds. draw leaves the clip on the last corner, so later
 * drawing must set its own clip.
 */
package widgets;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The one panel every screen lays out against: bounds is x, y, width, height. draw fills it with
 * backColor, outlines it in textColor and puts the four 8x8 corners of the border sheet on it.
 */
public final class HudPanel {
    public static int[] bounds;
    public static int backColor = 0xffffff;
    public static int textColor = 0x303030;

    public HudPanel() {
        bounds = new int[4];
    }

    public static void setBounds(int x, int y, int width, int height) {
        bounds[0] = x;
        bounds[1] = y;
        bounds[2] = width;
        bounds[3] = height;
    }

    public static void draw(Graphics g, Image border) {
        int x = bounds[0];
        int y = bounds[1];
        g.setClip(x, y, bounds[2], bounds[3]);
        g.setColor(backColor);
        g.fillRect(x, y, bounds[2], bounds[3]);
        g.setColor(textColor);
        // Width and height minus one keep the outline's right and bottom edges inside the clip.
        g.drawRect(x, y, bounds[2] - 1, bounds[3] - 1);
        // Corner i (top-left, top-right, bottom-left, bottom-right) is the sheet's cell at 8*i.
        for (int i = 0; i < 4; i++) {
            int cornerX = (i & 1) == 0 ? x : x + bounds[2] - 8;
            int cornerY = i < 2 ? y : y + bounds[3] - 8;
            g.setClip(cornerX, cornerY, 8, 8);
            // Shifting the sheet left by 8*i puts cell i under the corner clip: for a panel at x
            // 10 with width 100, corner 3 sits at x 102 and the sheet is drawn at x 78.
            g.drawImage(border, cornerX - (i << 3), cornerY, Graphics.TOP | Graphics.LEFT);
        }
    }
}
