/*
 * Lays out and draws up to sixteen text rows, each centred in HudPanel's box, and scrolls them so
 * the cursor row is always shown. Callers run initLayout after HudPanel.setBounds, then resetIndex
 * and one addLine per row. moveUp and moveDown move the cursor, and getCursorY gives the y at
 * which that row is drawn. An empty list has lastIndex -1 and draws nothing.
 */
package widgets;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The list drawn in the system font, for screens too narrow for the bitmap font and for languages
 * it lacks. It keeps ScrollText's names: resetIndex before the first addLine, initLayout reads
 * HudPanel.bounds, and the rows scroll so the cursor stays in view.
 */
public final class MenuList {
    public static final StringBuffer[] lines = new StringBuffer[16];

    private static int cursor;
    private static int lastIndex;
    private static int textY;
    private static int textHeight;

    public MenuList() {
        lastIndex = -1;
    }

    public static void initLayout() {
        // Eight pixels of margin at the top and at the bottom.
        textY = HudPanel.bounds[1] + 8;
        textHeight = HudPanel.bounds[3] - 16;
    }

    public static void resetIndex() {
        lastIndex = -1;
    }

    public static void addLine(StringBuffer buffer) {
        // Every added line puts the cursor back on row 0.
        lines[++lastIndex] = buffer;
        cursor = 0;
    }

    public static int getCursor() {
        return cursor;
    }

    public static int getLastIndex() {
        return lastIndex;
    }

    public static boolean moveUp() {
        if (cursor > 0) {
            cursor--;
        }
        // Returns whether rows remain above the cursor after the move; moveDown returns the same
        // for rows below.
        return cursor > 0;
    }

    public static boolean moveDown() {
        if (cursor < lastIndex) {
            cursor++;
        }
        return cursor < lastIndex;
    }

    // Rows after the first that fit the panel; at least the cursor row shows.
    private static int rowsBelow() {
        // With a font height of 12 and textHeight 64, (64 - 12) / 12 gives 4 rows below the first,
        // so 5 rows show.
        int rows = (textHeight - Font.getDefaultFont().getHeight()) / Font.getDefaultFont().getHeight();
        return rows < 0 ? 0 : rows;
    }

    private static int firstVisible() {
        // With 4 rows below and the cursor on 6, rows 2 to 6 show, and getCursorY gives textY +
        // 48.
        return cursor < rowsBelow() ? 0 : cursor - rowsBelow();
    }

    /** The y of the cursor row. */
    public static int getCursorY() {
        return textY + (cursor - firstVisible()) * Font.getDefaultFont().getHeight();
    }

    public static void draw(Graphics g) {
        Font font = Font.getDefaultFont();
        int centre = HudPanel.bounds[0] + (HudPanel.bounds[2] >> 1);
        int y = textY;
        g.setClip(HudPanel.bounds[0], HudPanel.bounds[1], HudPanel.bounds[2], HudPanel.bounds[3]);
        for (int i = firstVisible(); i <= lastIndex && i <= firstVisible() + rowsBelow(); i++) {
            g.drawString(lines[i].toString(), centre - (font.stringWidth(lines[i].toString()) >> 1), y, Graphics.TOP | Graphics.LEFT);
            y += font.getHeight();
        }
    }
}
