/*
 * Checks the menu cursor of both list layouts through their static calls: ScrollText for the
 * bitmap font and MenuList for the system font. moveUp and moveDown return whether more lines lie
 * beyond the new position, not whether the cursor moved, and the cursor never leaves the list.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

import widgets.HudPanel;
import widgets.MenuList;

/** The menu cursor of both layouts: it stops at either end and says whether more lies beyond. */
public class ListRulesTest {

    @Test
    public void bitmapListCursorStopsAtBothEnds() {
        // ScrollText keeps its lines in static state, so each test resets it before adding its own
        // three.
        ScrollText.resetIndex();
        ScrollText.addLine(new StringBuffer("A"));
        ScrollText.addLine(new StringBuffer("B"));
        ScrollText.addLine(new StringBuffer("C"));
        assertFalse(ScrollText.moveUp());
        assertEquals(0, ScrollText.getCursor());
        assertTrue(ScrollText.moveDown());
        assertFalse(ScrollText.moveDown());
        assertFalse(ScrollText.moveDown());
        assertEquals(2, ScrollText.getCursor());
        assertTrue(ScrollText.moveUp());
        assertEquals(1, ScrollText.getCursor());
    }

    @Test
    public void bitmapListCursorSkipsAMarkedLineBothWays() throws Exception {
        ScrollText.resetIndex();
        ScrollText.addLine(new StringBuffer("A"));
        ScrollText.addLine(new StringBuffer("B"));
        ScrollText.addLine(new StringBuffer("C"));
        // Writing 1 into the private lineWidths entry for line B marks it, so the cursor jumps
        // from 0 to 2 and back from 2 to 0.
        Field widths = ScrollText.class.getDeclaredField("lineWidths");
        widths.setAccessible(true);
        ((int[]) widths.get(null))[1] = 1;
        ScrollText.moveDown();
        assertEquals(2, ScrollText.getCursor());
        ScrollText.moveUp();
        assertEquals(0, ScrollText.getCursor());
    }

    @Test
    public void systemFontListCursorStopsAtBothEndsAndScrolls() {
        new HudPanel();
        new MenuList();
        HudPanel.setBounds(0, 0, 100, 16);
        MenuList.initLayout();
        MenuList.addLine(new StringBuffer("a"));
        MenuList.addLine(new StringBuffer("b"));
        MenuList.addLine(new StringBuffer("c"));
        assertFalse(MenuList.moveUp());
        assertTrue(MenuList.moveDown());
        assertFalse(MenuList.moveDown());
        assertFalse(MenuList.moveDown());
        assertEquals(2, MenuList.getCursor());
        assertEquals(2, MenuList.getLastIndex());
    }
}
