/*
 * Draws the bottom bar to the size of the current clip, taking its width and height as the
 * screen's from 0,0, and leaves the clip there when done. The constructor must run before
 * drawLabel, since it sets the static font.
 */
package widgets;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The soft-key bar along the bottom of the clip: a 12x12 icon from row 16 of the ui sheet in each
 * corner (icon i at x = 12*i, -1 for none), the two labels beside them, and the page arrows
 * (14x8 at row 28: up at x 0, down at x 14) in the middle when there is a page to go to.
 */
public final class TextRenderer {
    public static Font font;

    public TextRenderer() {
        font = Font.getDefaultFont();
    }

    public static int offset(int icon) {
        // Icon 2 draws the sheet at x -24, so the sheet's x 24 falls at the left edge of a
        // 12-pixel clip.
        return -12 * icon;
    }

    /** fill is the colour behind the labels (-1 none), color the colour of their text. */
    public static void drawLabel(Graphics g, Image img, int leftIcon, int rightIcon, StringBuffer leftText,
                                 StringBuffer rightText, int fill, int color, boolean up, boolean down) {
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        // Drawing the sheet at iconY - 16 puts its row 16 inside the clip at iconY; with a clip
        // height of 320, iconY is 307 and the sheet goes at 291.
        int iconY = clipH - 13;
        int textY = clipH - font.getHeight();
        if (leftIcon >= 0) {
            g.setClip(0, iconY, 12, 12);
            g.drawImage(img, offset(leftIcon), iconY - 16, Graphics.TOP | Graphics.LEFT);
        }
        int x = clipW - 12;
        if (rightIcon >= 0) {
            g.setClip(x, iconY, 12, 12);
            g.drawImage(img, x + offset(rightIcon), iconY - 16, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0, 0, clipW, clipH);
        if (leftText != null) {
            drawText(g, leftText.toString(), 14, textY, fill, color);
        }
        if (rightText != null) {
            // The right label ends 2 pixels left of the right icon, just as the left label starts
            // 2 pixels past the left icon.
            drawText(g, rightText.toString(), x - 2 - font.stringWidth(rightText.toString()), textY, fill, color);
        }
        if (up) {
            g.setClip((clipW >> 1) - 16, clipH - 10, 14, 8);
            // Drawing the sheet at clipH - 38 puts its row 28 at clipH - 10, inside the arrow
            // clip.
            g.drawImage(img, (clipW >> 1) - 16, clipH - 38, Graphics.TOP | Graphics.LEFT);
        }
        if (down) {
            g.setClip((clipW >> 1) + 2, clipH - 10, 14, 8);
            // The sheet is drawn 14 pixels left of the clip, so its x 14, the down arrow, shows.
            g.drawImage(img, (clipW >> 1) - 12, clipH - 38, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0, 0, clipW, clipH);
    }

    private static void drawText(Graphics g, String text, int x, int y, int fill, int color) {
        if (fill != -1) {
            g.setColor(fill);
            // The fill reaches 1 pixel past the text on each side.
            g.fillRect(x - 1, y, font.stringWidth(text) + 2, font.getHeight());
        }
        g.setColor(color);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
