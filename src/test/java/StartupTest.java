/*
 * Brings a first start to the main menu and checks that DOWN and UP move its ScrollText cursor
 * while the screen stays 1.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import engine.GameCore;

public class StartupTest {

    @Test
    public void firstStartReachesTheMainMenuAndItsCursorMoves() throws Exception {
        Phone.toMenu();
        assertEquals(0, ScrollText.getCursor());
        Phone.press("DOWN");
        Phone.press("DOWN");
        assertEquals(2, ScrollText.getCursor());
        Phone.press("UP");
        assertEquals(1, ScrollText.getCursor());
        assertEquals(1, GameCore.state);
    }
}
