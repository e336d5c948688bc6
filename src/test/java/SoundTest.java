/*
 * Answers yes to sound on a first start, then checks the music's Player as the menu's sound item
 * toggles it and as the MIDlet exits. Method names set the order, since b exits the MIDlet and a
 * needs it running.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import media.sound.SoundPlayer;

/** The music of /holiday, as the sound answer and the menu's sound item turn it on and off. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundTest {

    @BeforeClass
    public static void answerYes() throws Exception {
        Phone.start();
        Phone.waitFor(53);
        Phone.press("SELECT");
        Phone.waitFor(52);
        Phone.press("SOFT1");
        Phone.waitFor(1);
    }

    static Player player() throws Exception {
        return ((SoundPlayer) Play.field("music")).player;
    }

    @Test
    public void a_soundOnStartsTheLoopingPlayerAndSoundOffStopsIt() throws Exception {
        assertNotNull(player());
        assertEquals(Player.STARTED, player().getState());
        assertFalse(((SoundPlayer) Play.field("music")).isIdle());
        Phone.choose(5);
        // Sound off stops the player without releasing it, leaving PREFETCHED; the second choice
        // starts it again at volume 60.
        assertEquals(Player.PREFETCHED, player().getState());
        Phone.choose(5);
        assertEquals(Player.STARTED, player().getState());
        assertEquals(60, ((SoundPlayer) Play.field("music")).volume);
    }

    @Test
    public void b_exitStopsTheMusic() throws Exception {
        // Taken before exit so the same Player is checked afterwards.
        Player player = player();
        Phone.choose(6);
        for (int i = 0; i < 100 && Phone.gameThreadRuns(); i++) {
            Thread.sleep(50);
        }
        assertTrue(player.getState() != Player.STARTED);
    }
}
