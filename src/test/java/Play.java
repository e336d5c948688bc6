/*
 * Freezes the game once a level is running and hands its frames to the test: takeOver ends
 * GameCore's loop and waits for its thread to exit, after which step and stepUntil call nextFrame
 * on the current GameLoop. field and set reach GameLoop's private static fields by reflection.
 */
import java.lang.reflect.Field;

import org.microemu.MIDletBridge;

import app.ui.Layer;
import engine.GameCore;

/**
 * Stops the game's own thread and runs its frames one by one, so that what a frame does can be
 * read off the game's state: the hero, the sprites and the screen.
 */
final class Play {
    static GameLoop game;

    /** From the menu: a new game, the intro skipped, the first level under way, then paused. */
    static void newGame() throws Exception {
        Phone.choose(0);
        Phone.waitFor(61);
        Phone.press("RIGHT");
        Phone.waitFor(2);
        takeOver();
    }

    /** Ends the frame loop; frames run from here on only through step. */
    static void takeOver() throws Exception {
        game = (GameLoop) MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
        GameCore.stop();
        // Waits with no limit until no thread runs GameCore.run, so step never runs alongside the
        // old loop.
        while (Phone.gameThreadRuns()) {
            Thread.sleep(20);
        }
        GameCore.playing = true;
    }

    static void step(int frames) {
        while (--frames >= 0) {
            game.nextFrame();
        }
    }

    /** Steps until the screen is state, at most frames times. */
    static void stepUntil(int state, int frames) {
        // The state is checked before each frame, so a screen already reached costs no frame.
        while (GameCore.state != state && --frames >= 0) {
            game.nextFrame();
        }
        if (GameCore.state != state) {
            throw new AssertionError("screen " + GameCore.state + ", stepped for " + state);
        }
    }

    static Hero hero() throws Exception {
        return (Hero) field("hero");
    }

    static Layer sprites() {
        return GameLoop.sprites;
    }

    static Object field(String name) throws Exception {
        Field field = GameLoop.class.getDeclaredField(name);
        field.setAccessible(true);
        // get(null) needs a static field; an instance field throws NullPointerException.
        return field.get(null);
    }

    static void set(String name, Object value) throws Exception {
        Field field = GameLoop.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
