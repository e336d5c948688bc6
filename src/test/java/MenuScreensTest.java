/*
 * Drives the emulated phone from its main menu to the help, high-score, sound and language
 * screens, checking the text each shows. All tests share one phone, brought to the menu once in
 * toMenu, so each must end back on screen 1 for the next to start from the menu in any order. The
 * last test calls TextLayout directly on an image's Graphics.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import app.ui.TextLayout;
import engine.GameCore;
import widgets.HudPanel;
import widgets.MenuList;

/** The screens the main menu leads to, on the default 176x220 phone. */
public class MenuScreensTest {

    @BeforeClass
    public static void toMenu() throws Exception {
        Phone.toMenu();
    }

    @Test
    public void helpTurnsPagesBothWaysAndReturns() throws Exception {
        Phone.choose(1);
        Phone.waitFor(4);
        assertTrue(TextLayout.hasNextBreak());
        assertFalse(TextLayout.canPop());
        // DOWN pushes the start of the next page, giving depth 1 and a page to pop back to; UP
        // pops it, back to position 0.
        Phone.press("DOWN");
        assertEquals(1, TextLayout.stackDepth);
        assertTrue(TextLayout.canPop());
        Phone.press("UP");
        assertEquals(0, TextLayout.stackDepth);
        assertEquals(0, TextLayout.position);
        // LEFT also turns forward, so two presses reach the last page at depth 2, where a third
        // LEFT leaves for the menu.
        Phone.press("LEFT");
        Phone.press("LEFT");
        assertEquals(2, TextLayout.stackDepth);
        assertFalse(TextLayout.hasNextBreak());
        Phone.press("LEFT");
        Phone.waitFor(1);

        Phone.choose(3);
        Phone.waitFor(4);
        Phone.press("RIGHT");
        Phone.waitFor(1);
    }

    @Test
    public void highScoresShowTheirTitleAndReturn() throws Exception {
        Phone.choose(2);
        Phone.waitFor(59);
        assertEquals(GameCore.loadText("/loc_uk", 5), ScrollText.lines[0].toString());
        Phone.press("RIGHT");
        Phone.waitFor(1);
    }

    @Test
    public void soundItemSwitchesItsLabel() throws Exception {
        Phone.choose(5);
        assertEquals("SOUND ON", ScrollText.lines[5].toString());
        Phone.choose(5);
        assertEquals("SOUND OFF", ScrollText.lines[5].toString());
    }

    @Test
    public void everyLanguageRenamesTheMenuAndIsSaved() throws Exception {
        String[] codes = {"fr", "de", "it", "po", "ru", "es", "cz", "uk"};
        for (int n = 0; n < codes.length; n++) {
            // fr is list entry 1 and uk, last in codes, wraps to 0, so the loop ends with the menu
            // in English again.
            int index = (n + 1) % 8;
            Phone.choose(4);
            Phone.waitFor(53);
            for (int i = 0; i < 8; i++) {
                Phone.press("UP");
            }
            for (int i = 0; i < index; i++) {
                Phone.press("DOWN");
            }
            Phone.press("SELECT");
            Phone.waitFor(1);
            // ru, po and cz show the menu in MenuList, the other languages in ScrollText.
            boolean list = codes[n].equals("ru") || codes[n].equals("po") || codes[n].equals("cz");
            StringBuffer first = list ? MenuList.lines[0] : ScrollText.lines[0];
            assertEquals(codes[n], GameCore.loadText("/mnu_" + codes[n], 1), first.toString());
            assertEquals(index, Phone.savedLanguage());
        }
    }

    @Test
    public void pagesBreakAtPercentAndStackTheirStarts() {
        new TextLayout();
        HudPanel.setBounds(0, 0, 176, 200);
        TextLayout.resetViewport();
        StringBuffer text = new StringBuffer("one two%three;four%five ");
        javax.microedition.lcdui.Graphics g = Image.createImage(176, 200).getGraphics();
        TextLayout.drawWrapped(text, g);
        assertTrue(TextLayout.hasNextBreak());
        TextLayout.push();
        // The first '%' is at index 7, so the second page starts at 8; the next '%' at 18 starts
        // the third at 19, and stack[1] keeps 8 for popping back.
        assertEquals(8, TextLayout.position);
        TextLayout.drawWrapped(text, g);
        TextLayout.push();
        assertEquals(19, TextLayout.position);
        assertEquals(8, TextLayout.stack[1]);
        TextLayout.drawWrapped(text, g);
        // No '%' follows index 19, so the third page is the last.
        assertFalse(TextLayout.hasNextBreak());
    }
}
