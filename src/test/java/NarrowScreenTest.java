/*
 * Starts the phone as a 128 by 160 resizable device and checks that the main menu then lives in
 * MenuList.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import engine.GameCore;
import widgets.MenuList;

/** A phone 128 pixels wide gets the list layout in the system font. */
public class NarrowScreenTest {

    @Test
    public void menuUsesTheSystemFontList() throws Exception {
        Phone.toMenu("--resizableDevice", "128", "160");
        assertEquals(128, GameCore.screenWidth);
        assertEquals(GameCore.loadText("/mnu_uk", 1), MenuList.lines[0].toString());
        Phone.press("DOWN");
        assertEquals(1, MenuList.getCursor());
        Play.set("volume", Integer.valueOf(80));
        Phone.choose(5);
        Phone.choose(1);
        Phone.waitFor(4);
        Phone.press("RIGHT");
        Phone.waitFor(1);
        assertEquals(GameCore.loadText("/mnu_uk", 7) + "||||", MenuList.lines[5].toString());
    }
}
