/*
 * Splits a text buffer into pages inside a rectangle inset from HudPanel.bounds, with all state
 * held in shared static fields. drawWrapped draws from position and stores in nextBreak where
 * drawing stopped, or -1 once the text is used up. push moves position to that break and records
 * it in stack, so stack holds the start offsets of the pages visited. canPop reports whether an
 * earlier page exists. resetViewport or initViewport has to run before drawing so the clip
 * rectangle is set.
 */
package app.ui;

import widgets.HudPanel;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextLayout {
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    public static int position;
    public static int[] stack;
    public static int stackDepth;
    private static int nextBreak;

    public TextLayout() {
        nextBreak = -1;
        stack = new int[100];
        // Entry 0 is the start of the first page; depth 0 means the first page is showing.
        stack[0] = 0;
        stackDepth = 0;
    }

    public static final void resetViewport() {
        position = 0;
        stackDepth = 0;
        // Insets the text area 8 pixels from each edge of HudPanel.bounds; a bounds width of 240
        // gives clipWidth 224.
        clipX = HudPanel.bounds[0] + 8;
        clipY = HudPanel.bounds[1] + 8;
        clipWidth = HudPanel.bounds[2] - 16;
        clipHeight = HudPanel.bounds[3] - 16;
    }

    public static final void initViewport() {
        position = 0;
        stackDepth = 0;
        clipX = HudPanel.bounds[0] + 8;
        clipY = HudPanel.bounds[1] + 8;
        clipWidth = HudPanel.bounds[2] - 16;
        clipHeight = HudPanel.bounds[3] - 16;
    }

    public static final boolean hasNextBreak() {
        return nextBreak >= 0;
    }

    public static final boolean canPop() {
        return stackDepth > 0;
    }

    /**
     * Does nothing on the last page. With depth 0 and nextBreak 57, stack[1] becomes 57 and
     * drawing resumes at offset 57.
     */
    public static final void push() {
        if (nextBreak >= 0) {
            stackDepth++;
            stack[stackDepth] = nextBreak;
            position = stack[stackDepth];
        }
    }

    // Draws text word by word from position; ';' breaks the line, '%' ends the page,
    // words starting with '#' are skipped. Remembers where the next page starts.
    public static final void drawWrapped(StringBuffer text, Graphics g) {
        int y = clipY;
        int x = clipX;
        Font font = Font.getDefaultFont();
        // end is the last valid index, so the scans below never pass the buffer.
        int end = text.length() - 1;
        char[] buf = new char[32];
        int wordStart = position;
        int wordEnd = position;
        boolean done;
        for (done = false; !done; wordStart = wordEnd) {
            while (wordEnd < end && text.charAt(wordEnd) != ' ' && text.charAt(wordEnd) != ';' &&
                    text.charAt(wordEnd) != '%') {
                wordEnd++;
            }
            // A trailing space is taken into the word so its width moves x on; a ';' or '%' is
            // left for the checks below.
            if (!(text.charAt(wordEnd) == ';' || text.charAt(wordEnd) == '%') && wordEnd <= end) {
                wordEnd++;
            }
            text.getChars(wordStart, wordEnd, buf, 0);
            // Words beginning with '#' are still consumed, so the scan moves past them.
            if (buf[0] != '#') {
                // The whole word moves to a new line when it would cross the right edge.
                if (x + font.charsWidth(buf, 0, wordEnd - wordStart) > clipX + clipWidth) {
                    x = clipX;
                    y += font.getHeight();
                }
                if (y + font.getHeight() > clipY + clipHeight) {
                    // The next page starts at the delimiter just before the word that did not fit,
                    // so that word is drawn again there.
                    wordEnd = wordStart - 1;
                    done = true;
                } else {
                    g.drawChars(buf, 0, wordEnd - wordStart, x, y, Graphics.TOP | Graphics.LEFT);
                    x += font.charsWidth(buf, 0, wordEnd - wordStart);
                }
            }
            if (wordEnd < end && text.charAt(wordEnd) == ';') {
                x = clipX;
                y += font.getHeight();
                if (wordEnd < end) {
                    wordEnd++;
                }
            }
            if (wordEnd < end && text.charAt(wordEnd) == '%') {
                if (wordEnd < end) {
                    wordEnd++;
                }
                done = true;
            }
            // Also stops when another line would not fit or the text is used up.
            if (y + font.getHeight() > clipY + clipHeight || wordEnd >= end) {
                done = true;
            }
        }
        // A negative nextBreak makes hasNextBreak false, which marks the last page.
        if (wordEnd >= end) {
            nextBreak = -1;
        } else {
            nextBreak = wordEnd;
        }
    }
}
