/*
 * Drives the whole game through the Phone and Play helpers: newGame goes to the menu, picks the
 * first entry, waits, and then Play takes over stepping frames. The tests run in name order and
 * share one game, so each starts where the last one stopped; i_ expects the state 58 that h_ ends
 * in. Helpers load a level by setting state 54 and stepping 40 frames, find sprites by kind,
 * remove enemies of kinds below 3 and read the game's fields by name.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import engine.GameCore;

/** The game from "new game" on, its frames stepped one by one once the intro has begun. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {

    /**
     * Runs once, before all the tests; every test then shares the game it starts.
     */
    @BeforeClass
    public static void newGame() throws Exception {
        Phone.toMenu();
        Phone.choose(0);
        Phone.waitFor(61);
        Play.takeOver();
    }

    /** Loads level of world as the game does between levels, and waits out the level title. */
    static Hero load(int world, int level) throws Exception {
        GameCore.setWorld(world);
        GameCore.setLevel(level);
        // Forty frames are enough for play, state 2, to begin, as c_ asserts for every level.
        GameCore.state = 54;
        Play.step(40);
        return Play.hero();
    }

    static Enemy sprite(int kind) {
        return sprite(kind, -1);
    }

    /** The first sprite of that kind, at x unless x is -1. */
    static Enemy sprite(int kind, int x) {
        for (int i = 0; i < Play.sprites().count; i++) {
            Enemy enemy = (Enemy) Play.sprites().items[i];
            // An x of -1 matches a sprite at any position.
            if (enemy != null && enemy.kind == kind && (x < 0 || enemy.pixelX == x)) {
                return enemy;
            }
        }
        return null;
    }

    @Test
    public void a_job2_introTellsMessagesFourToEightThenTheLevelBegins() throws Exception {
        Set<Object> messages = new HashSet<Object>();
        int laterPages = 0;
        // Steps until state 2, capped at 20000 frames so a stuck intro fails the assertion instead
        // of looping forever.
        for (int i = 0; i < 20000 && GameCore.state != 2; i++) {
            messages.add(Play.field("introMessage"));
            // Counts the frames in which TextLayout.canPop() holds; at least 48 are required.
            laterPages += app.ui.TextLayout.canPop() ? 1 : 0;
            Play.step(1);
        }
        assertEquals(2, GameCore.state);
        assertTrue(laterPages >= 48);
        for (int id = 4; id <= 8; id++) {
            assertTrue("message " + id, messages.contains(Integer.valueOf(id)));
        }
        assertEquals(GameCore.loadText("/loc_uk", 11), ScrollText.lines[0].toString());
        assertEquals(0, GameCore.getLevel());
        assertEquals(32, Play.hero().pixelX);
    }

    @Test
    public void b_job2_softKeyLeavesForTheMenuAndContinueResumesTheLevel() throws Exception {
        Play.step(40);
        Hero hero = Play.hero();
        Phone.down("SOFT1");
        Play.step(1);
        Phone.up("SOFT1");
        assertEquals(1, GameCore.state);
        // The hero's x is taken while the menu shows and must be the same after Continue, so the
        // round trip neither moves nor restarts the level.
        int x = hero.pixelX;
        assertEquals(GameCore.loadText("/mnu_uk", 6), ScrollText.lines[0].toString());
        Play.step(2);
        Phone.down("SELECT");
        Play.step(1);
        Phone.up("SELECT");
        assertEquals(2, GameCore.state);
        assertEquals(x, hero.pixelX);
    }

    @Test
    public void c_job1_everyLevelHasStartGemsAndExitAndEveryObjectIsPlaced() throws Exception {
        Set<Integer> kinds = new HashSet<Integer>();
        for (int world = 1; world <= 3; world++) {
            for (int level = 0; level <= 4; level++) {
                Hero hero = load(world, level);
                assertEquals(2, GameCore.state);
                assertEquals(32, hero.pixelX);
                assertTrue(((Integer) Play.field("collectedCount")).intValue() > 0);
                assertTrue(sprite(16) != null);
                for (int i = 0; i < Play.sprites().count; i++) {
                    Enemy enemy = (Enemy) Play.sprites().items[i];
                    if (enemy != null) {
                        // Packs the kind and, for kind 0 only, the variant into one number: kind 0
                        // variant 2 gives 2, kind 16 gives 160.
                        kinds.add(Integer.valueOf(enemy.kind * 10 + (enemy.kind == 0 ? enemy.variant : 0)));
                    }
                }
            }
        }
        // Each code must appear in at least one of the fifteen levels: 0 to 2 are kind 0 variants,
        // the rest are kind times ten.
        int[] expected = {0, 1, 2, 10, 20, 160, 170, 190, 200, 210, 230, 240, 250, 260, 270};
        for (int i = 0; i < expected.length; i++) {
            assertTrue("kind*10+variant " + expected[i], kinds.contains(Integer.valueOf(expected[i])));
        }
    }

    /** A level with a hero as a new game has it: three hearts, no gems, no longer blinking. */
    static Hero fresh(int world, int level) throws Exception {
        Play.hero().reset();
        Play.hero().lockTimer = 0;
        Hero hero = load(world, level);
        Play.step(40);
        return hero;
    }

    /** Takes the enemies out, for rules that are not about them. */
    static void calm() {
        for (int i = 0; i < Play.sprites().count; i++) {
            Enemy enemy = (Enemy) Play.sprites().items[i];
            // Only kinds 0 to 2 are removed; kinds 16 and up, such as the exit, stay.
            if (enemy != null && enemy.kind < 3) {
                Play.sprites().items[i] = null;
            }
        }
    }

    static void hold(String button, int frames) throws Exception {
        Phone.down(button);
        Play.step(frames);
        Phone.up(button);
    }

    static int count(int kind) {
        int n = 0;
        for (int i = 0; i < Play.sprites().count; i++) {
            Enemy enemy = (Enemy) Play.sprites().items[i];
            n += enemy != null && enemy.kind == kind ? 1 : 0;
        }
        return n;
    }

    static String message() throws Exception {
        // The first entry of the game's texts array, read by name.
        return ((StringBuffer[]) Play.field("texts"))[0].toString();
    }

    static int needed() throws Exception {
        return ((Integer) Play.field("collectedCount")).intValue();
    }

    @Test
    public void d_job3_heroWalksPicksUpGemsAndJumps() throws Exception {
        Hero hero = load(1, 0);
        assertEquals(255, game.map.WorldMap.getTile(10, 26));
        calm();
        int x = hero.pixelX;
        int need = needed();
        int gems = hero.score;
        hold("RIGHT", 30);
        // Thirty frames of RIGHT must carry the hero more than 80 pixels.
        assertTrue(hero.pixelX > x + 80);
        Play.step(50);
        assertTrue(hero.score > gems);
        // Each gem picked up lowers collectedCount by one.
        assertEquals(need - (hero.score - gems), needed());
        hold("UP", 8);
        // The hero stands at y 432 here, so eight frames of UP must lift it more than 32 pixels.
        assertTrue(hero.pixelY < 432 - 32);
        Play.step(40);
        assertEquals(432, hero.pixelY);
        assertTrue(hero.onGround);
    }

    @Test
    public void e_job4_exitWantsGemsThenResultsCountUpAndTheNextLevelFollows() throws Exception {
        Hero hero = load(1, 0);
        hero.spawn(960, 432, null);
        Play.step(2);
        assertEquals(GameCore.loadText("/rpg_uk", 10), message());
        assertEquals(2, GameCore.state);
        // Tile positions of the nine gems; << 4 turns them into pixels at 16 per tile, so 6,27
        // becomes 96,432.
        int[][] gems = {{6, 27}, {8, 27}, {10, 27}, {12, 27}, {14, 27}, {16, 27}, {32, 22}, {34, 22}, {36, 22}};
        for (int i = 0; i < gems.length; i++) {
            hero.spawn(gems[i][0] << 4, gems[i][1] << 4, null);
            Play.step(3);
        }
        Play.step(60);
        assertTrue(needed() <= 0);
        hero.updateValue();
        int total = hero.value;
        int gemsTaken = hero.score;
        hero.spawn(960, 432, null);
        Play.stepUntil(60, 200);
        // The results count adds 5 per gem and 100 per heart to the total; 9 gems and 3 hearts add
        // 345.
        assertEquals(total + gemsTaken * 5 + hero.hearts * 100, hero.value);
        // Three SELECT presses, a frame apart, lead to state 54, and one frame later play resumes
        // in level 1.
        hold("SELECT", 1);
        Play.step(1);
        hold("SELECT", 1);
        Play.step(1);
        hold("SELECT", 1);
        assertEquals(54, GameCore.state);
        Play.step(1);
        assertEquals(2, GameCore.state);
        assertEquals(1, GameCore.getLevel());

        load(1, 4);
        // Forcing levelComplete skips gem collecting in the world's last level.
        Play.set("levelComplete", Boolean.TRUE);
        Play.stepUntil(60, 200);
        // From world 1's last level, three RIGHT presses lead on to world 2, level 0.
        for (int i = 0; i < 3; i++) {
            hold("RIGHT", 1);
            Play.step(1);
        }
        assertEquals(2, GameCore.getWorld());
        assertEquals(0, GameCore.getLevel());
    }

    @Test
    public void f_job4_castleShowsTheBossBarAndBeatingTheBossShowsTheExit() throws Exception {
        Hero hero = load(1, 4);
        assertEquals(64, ((Integer) Play.field("bossHealth")).intValue());
        // Reads one pixel of GameCore's private off-screen buffer, 18 pixels from the right edge
        // and 30 below the middle, where the bar must show 0xbe0000; & 0xffffff drops the alpha
        // bits that getRGB returns.
        java.lang.reflect.Field buffer = GameCore.class.getDeclaredField("buffer");
        buffer.setAccessible(true);
        int[] pixel = new int[1];
        ((javax.microedition.lcdui.Image) buffer.get(Play.game)).getRGB(pixel, 0, 1, GameCore.screenWidth - 18, (GameCore.screenHeight >> 1) + 30, 1, 1);
        assertEquals(0xbe0000, pixel[0] & 0xffffff);
        Enemy boss = sprite(2);
        // With health 1, one contact from 20 pixels above brings bossHealth to 0 and shows the
        // exit, kind 16.
        boss.health = 1;
        hero.spawn(boss.pixelX, boss.pixelY - 20, null);
        Play.step(3);
        assertEquals(0, ((Integer) Play.field("bossHealth")).intValue());
        Enemy exit = sprite(16);
        assertTrue(exit.visible);
        assertTrue(exit.state == 0 || exit.state == 6);
    }

    @Test
    public void g_job5_lastHeartLostShowsGameOverLeftPlaysAgainRightEntersScore() throws Exception {
        Hero hero = load(1, 0);
        hero.hearts = 1;
        // takeHit with one heart left ends the game, and the helper steps until state 55.
        hero.takeHit(255, 1);
        Play.stepUntil(55, 200);
        assertEquals(GameCore.loadText("/loc_uk", 18), ScrollText.lines[0].toString());
        hold("LEFT", 1);
        assertEquals(54, GameCore.state);
        Play.step(40);
        assertEquals(2, GameCore.state);
        assertEquals(3, hero.hearts);

        // A score of 100 lets the second game over qualify for the table, so RIGHT leads to state
        // 58, while o_ shows that a score of 0 does not.
        hero.add(100);
        hero.hearts = 1;
        hero.takeHit(255, 1);
        Play.stepUntil(55, 200);
        hold("RIGHT", 1);
        assertEquals(58, GameCore.state);
    }

    @Test
    public void h_job6_world3CastleLeadsToTheEndingThenNameEntry() throws Exception {
        load(3, 4);
        Play.set("levelComplete", Boolean.TRUE);
        Play.stepUntil(60, 200);
        for (int i = 0; i < 3; i++) {
            hold("SELECT", 1);
            Play.step(1);
        }
        assertEquals(55, GameCore.state);
        // After world 3's last level the world counter reads 4 while state 55 shows.
        assertEquals(4, GameCore.getWorld());
        assertEquals(GameCore.loadText("/loc_uk", 21), ScrollText.lines[0].toString());
        hold("RIGHT", 1);
        assertEquals(58, GameCore.state);
    }

    @Test
    public void i_job7_nameIsTypedCorrectedAndSavedIntoTheTable() throws Exception {
        assertEquals(58, GameCore.state);
        int slot = ((Integer) Play.field("highScoreSlot")).intValue();
        // The x is typed last so that SOFT2 can delete it; SOFT1 then saves the name and leads to
        // state 59.
        for (char c : "bobx".toCharArray()) {
            Phone.type(c);
            Play.step(1);
        }
        assertEquals("bobx", app.ui.TextInput.buffer.toString());
        hold("SOFT2", 1);
        Play.step(1);
        assertEquals("bob", app.ui.TextInput.buffer.toString());
        hold("SOFT1", 1);
        assertEquals(59, GameCore.state);
        assertEquals("bob", ((String[]) Play.field("highScoreNames"))[slot]);
        java.io.DataInputStream record = Phone.record();
        // The record holds an int score and a UTF name per slot, in order, so the earlier slots
        // are read past to reach this one.
        for (int i = 0; i < slot; i++) {
            record.readInt();
            record.readUTF();
        }
        assertEquals(((int[]) Play.field("highScores"))[slot], record.readInt());
        assertEquals("bob", record.readUTF());
    }

    @Test
    public void j_heroLandsStopsAtWallsAndCeilingsAndDropsThroughPlatforms() throws Exception {
        Hero hero = fresh(1, 1);
        hero.spawn(12 << 4, 20 << 4, null);
        Play.step(30);
        // The hero dropped at 192,320 lands on a platform that leaves its y at (25 << 4) - 16 =
        // 384.
        assertEquals((25 << 4) - 16, hero.pixelY);
        assertTrue(hero.onGround);
        // Holding DOWN on the platform drops the hero through to the floor at 432.
        GameCore.keyDown = true;
        Play.step(20);
        GameCore.keyDown = false;
        assertEquals(432, hero.pixelY);

        hero.spawn(23 << 4, 432, null);
        Play.step(5);
        GameCore.keyUp = true;
        int top = 432;
        for (int i = 0; i < 20; i++) {
            Play.step(1);
            top = Math.min(top, hero.pixelY);
        }
        GameCore.keyUp = false;
        // (24 << 4) + 17 = 401 is the highest point the jump may reach, where a ceiling stops it.
        assertEquals((24 << 4) + 17, top);

        hero.spawn(45 << 4, 432, null);
        Play.step(5);
        GameCore.keyRight = true;
        Play.step(30);
        GameCore.keyRight = false;
        // (48 << 4) - 16 = 752: the hero stops 16 pixels short of tile 48's left edge at 768.
        assertEquals((48 << 4) - 16, hero.pixelX);
    }

    @Test
    public void k_hitsTakeHalfTheGemsOrAHeartAndHazardsAndFallsCostAHeart() throws Exception {
        Hero hero = fresh(1, 1);
        int hearts = hero.hearts;
        int dropped = count(19);
        hero.score = 10;
        // With gems in hand, a hit halves them (10 to 5), adds two kind-19 sprites and takes no
        // heart.
        hero.takeHit(32, 1);
        assertEquals(5, hero.score);
        assertEquals(hearts, hero.hearts);
        assertEquals(dropped + 2, count(19));
        // A second hit at once changes nothing; clearing invulnerable lets the third one through.
        hero.takeHit(32, 1);
        assertEquals(5, hero.score);
        hero.invulnerable = false;
        hero.takeHit(32, 1);
        // The third hit leaves the score at 0, takes a heart and sets lockTimer to 32.
        assertEquals(0, hero.score);
        assertEquals(hearts - 1, hero.hearts);
        assertEquals(32, hero.lockTimer);
        int y = hero.pixelY;
        Play.step(3);
        // The hero first rises, and 40 frames after the hit it is back at checkpointX >> 4.
        assertTrue(hero.pixelY < y);
        Play.step(37);
        assertEquals(hero.checkpointX >> 4, hero.pixelX);

        hero.spawn(30 << 4, 432, null);
        Play.step(40);
        // Tile 30 and tile 41 each cost one more heart.
        assertEquals(hearts - 2, hero.hearts);
        Play.step(40);
        hero.spawn(41 << 4, 432, null);
        Play.step(60);
        assertEquals(hearts - 3, hero.hearts);
    }

    @Test
    public void l_gemsAndHeartsFlyToTheCounters() throws Exception {
        Hero hero = fresh(1, 0);
        calm();
        int gems = hero.score;
        int need = needed();
        hero.spawn(6 << 4, 432, null);
        Play.step(60);
        assertEquals(gems + 1, hero.score);
        // scoreDigits[2] holds the ones digit of the gem count.
        assertEquals(hero.score % 10, hero.scoreDigits[2]);
        assertEquals(need - 1, needed());
        int hearts = hero.hearts;
        hero.spawn(45 << 4, 432, null);
        Play.step(3);
        assertEquals(hearts + 1, hero.hearts);
    }

    @Test
    public void m_springsLiftsBlocksSpikesSignsAndShotsActOnTheHero() throws Exception {
        Hero hero = fresh(1, 0);
        hero.spawn(10 << 4, 432, null);
        Play.step(2);
        assertEquals(GameCore.loadText("/rpg_uk", 1), message());
        hero.spawn(30 << 4, 432, null);
        Play.step(2);
        // The spot at tile 30 sets fallSpeed below -156, moving the hero up.
        assertTrue(hero.fallSpeed < -156);

        hero = fresh(1, 2);
        calm();
        // The lift at x 320 stays in state 0 while the hero stands 40 pixels away; once the hero
        // stands on it, it must carry the hero above y 300, within 2 pixels of lift.pixelY - 15.
        Enemy lift = sprite(17, 20 << 4);
        hero.spawn((20 << 4) + 40, 432, null);
        Play.step(90);
        assertEquals(0, lift.state);
        hero.spawn(20 << 4, 400, null);
        Play.step(120);
        assertTrue(hero.pixelY < 300);
        assertTrue(Math.abs(lift.pixelY - 15 - hero.pixelY) <= 2);

        int hearts = hero.hearts;
        hero.spawn(740, 432, null);
        Play.step(40);
        GameCore.keyRight = true;
        Play.step(15);
        GameCore.keyRight = false;
        Play.step(30);
        assertEquals(hearts - 1, hero.hearts);

        hero = fresh(1, 1);
        hero.spawn(46 << 4, 432, null);
        Play.step(35);
        GameCore.keyUp = true;
        GameCore.keyLeft = true;
        Play.step(8);
        GameCore.keyLeft = false;
        Play.step(2);
        GameCore.keyUp = false;
        boolean stood = false;
        for (int i = 0; i < 40; i++) {
            Play.step(1);
            // stood records any frame in which the hero is on the ground at y 384.
            stood |= hero.pixelY == 384 && hero.onGround;
        }
        assertTrue(stood);
        Enemy block = sprite(25);
        assertTrue(block.state >= 2);
        assertEquals(432, hero.pixelY);
        hero.takeHit(255, 1);
        Play.step(40);
        assertEquals(0, block.state);
        // Once a heart is lost and 40 frames pass, the block is back in state 0 and its tile reads
        // 16 again.
        assertEquals(16, game.map.WorldMap.getTile(block.tileX >> 4, block.tileY >> 4));

        Play.step(40);
        hearts = hero.hearts;
        // bullets is a private static field of GameLoop, so it is read with a null instance.
        java.lang.reflect.Field shots = GameLoop.class.getDeclaredField("bullets");
        shots.setAccessible(true);
        ((app.ui.Layer) shots.get(null)).add(new Bullet(hero.pixelX - 24, hero.pixelY, 8));
        // A shot 24 pixels left of the hero at speed 8 must cost a heart within four frames.
        Play.step(4);
        assertEquals(hearts - 1, hero.hearts);
    }

    @Test
    public void n_sixDigitTotalCarriesAndDropsPastTheTop() {
        game.map.DigitCounter total = new game.map.DigitCounter(0);
        // 98 + 57 = 155.
        total.add(98);
        total.add(57);
        total.updateValue();
        assertEquals(155, total.value);
        // 155 + 999999 = 1000154, and only six digits are kept, so 154 remains.
        total.add(999999);
        total.updateValue();
        assertEquals(154, total.value);
    }

    @Test
    public void o_aQualifyingScoreIsInsertedAboveLowerOnesAndZeroNeverEnters() throws Exception {
        Hero hero = load(1, 0);
        // A full table of five scores, sorted from high to low.
        Play.set("highScores", new int[] {500, 400, 300, 200, 100});
        Play.set("highScoreNames", new String[] {"a", "b", "c", "d", "e"});
        hero.reset();
        hero.add(300);
        GameCore.state = 55;
        hold("RIGHT", 1);
        assertEquals(58, GameCore.state);
        assertEquals(2, ((Integer) Play.field("highScoreSlot")).intValue());
        // 300 enters at slot 2, above the existing 300; the lowest score, 100, drops off, and the
        // new name starts empty.
        assertArrayEquals(new int[] {500, 400, 300, 300, 200}, (int[]) Play.field("highScores"));
        assertArrayEquals(new String[] {"a", "b", "", "c", "d"}, (String[]) Play.field("highScoreNames"));

        hero.reset();
        GameCore.state = 55;
        hold("RIGHT", 1);
        // A score of 0 skips name entry and goes to state 1.
        assertEquals(1, GameCore.state);
    }
}
