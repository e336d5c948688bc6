/*
 * Paints a vertical colour gradient whose colours come from a shared static table of RGB triples,
 * indexed by a level from 0 to 99.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;

public final class GradientPainter {
    public static int[] palette;

    public GradientPainter() {
        // Replaces the shared static palette with a zero-filled table of 101 RGB triples, so every
        // band draws black until entries are written.
        palette = new int[303];
    }

    // Fills the screen in 8-pixel bands from the bottom up, stepping down the palette per band.
    public static final void drawGradient(Graphics g, int screenHeight, int screenWidth, int charge) {
        // Clamps the level so the highest index read, 99 * 3 + 2 = 299, stays inside the table.
        if (charge > 99) {
            charge = 99;
        }
        if (charge < 0) {
            charge = 0;
        }
        // A screen 320 pixels high gives 42 bands, rows 41 down to 0, so the bottom band uses the
        // starting level.
        for (int row = (screenHeight >> 3) + 2; --row >= 0; ) {
            g.setColor(palette[charge * 3], palette[charge * 3 + 1], palette[charge * 3 + 2]);
            g.fillRect(0, row << 3, screenWidth, 8);
            g.drawLine(0, (row << 3) + 10, screenWidth, (row << 3) + 10);
            // Once the level reaches 0, every band above reuses entry 0.
            if (--charge < 0) {
                charge = 0;
            }
        }
    }
}
