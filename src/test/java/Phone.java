/*
 * Launches the Startup MIDlet in MicroEmulator's headless device and drives it by its buttons,
 * polling GameCore's static fields to know when a key or a screen has arrived. start runs once per
 * JVM, so every test class shares one phone and must leave it where the next expects it. Keys
 * travel through the emulator's event thread while the game runs its own frame loop, hence the
 * sleeps.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Enumeration;

import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

import engine.GameCore;

/**
 * Runs Startup inside MicroEmulator's headless phone and presses its buttons the way its window
 * does, one key at a time, held for a few frames.
 */
final class Phone {
    /**
     * Set before launching, so later start calls from any test class in this JVM do nothing,
     * whatever arguments they pass.
     */
    private static boolean started;

    /** Starts the MIDlet once a test JVM; extra arguments go to MicroEmulator. */
    static void start(String... args) throws Exception {
        if (!started) {
            started = true;
            launch(args);
        }
    }

    /** Starts the MIDlet again, as a user does from the phone's menu. */
    static void launch(String... args) {
        // Two slots for the class-loader option and one for the MIDlet class, which goes last:
        // three size arguments give six entries.
        String[] all = new String[args.length + 3];
        all[0] = "--appclassloader";
        all[1] = "system";
        System.arraycopy(args, 0, all, 2, args.length);
        all[all.length - 1] = "Startup";
        Headless.main(all);
    }

    /** UP, DOWN, LEFT, RIGHT, SELECT (fire), SOFT1 and SOFT2, as the device names its buttons. */
    static void press(String name) throws Exception {
        J2SEButton button = button(name);
        input().buttonPressed(button, '\0');
        // Held 150 ms so the frame loop sees the key down, then 100 ms up so the next press counts
        // as a new one.
        Thread.sleep(150);
        input().buttonReleased(button, '\0');
        Thread.sleep(100);
    }

    /** Holds a button down until up is called; frames stepped meanwhile see it held. */
    static void down(String name) throws Exception {
        input().buttonPressed(button(name), '\0');
        arrive(name, true);
    }

    static void up(String name) throws Exception {
        input().buttonReleased(button(name), '\0');
        arrive(name, false);
    }

    // Keys reach the canvas through the phone's event thread: waits until this one has.
    private static void arrive(String name, boolean down) throws Exception {
        // Polls every 10 ms for at most 200 rounds, about 2 s, and returns quietly if the flag
        // never changes.
        for (int i = 0; i < 200 && held(name) != down; i++) {
            Thread.sleep(10);
        }
    }

    /**
     * SOFT1 and SOFT2 read the same flags as LEFT and RIGHT; any other name, SELECT included,
     * reads keyFire.
     */
    private static boolean held(String name) {
        if (name.equals("UP")) {
            return GameCore.keyUp;
        } else if (name.equals("DOWN")) {
            return GameCore.keyDown;
        } else if (name.equals("LEFT") || name.equals("SOFT1")) {
            return GameCore.keyLeft;
        } else if (name.equals("RIGHT") || name.equals("SOFT2")) {
            return GameCore.keyRight;
        }
        return GameCore.keyFire;
    }

    /** A letter typed on the computer's keyboard: the phone gets its character code. */
    static void type(char c) throws Exception {
        // No button, only the character; waits up to about 1 s for GameCore to report that very
        // code.
        input().buttonPressed(null, c);
        for (int i = 0; i < 200 && !(GameCore.charPressed && GameCore.charCode == c); i++) {
            Thread.sleep(5);
        }
        Thread.sleep(150);
        input().buttonReleased(null, c);
        Thread.sleep(100);
    }

    static void waitFor(int state) throws Exception {
        // Up to 300 polls of 50 ms, about 15 s, then fails naming the screen reached and the one
        // expected.
        for (int i = 0; i < 300 && GameCore.state != state; i++) {
            Thread.sleep(50);
        }
        if (GameCore.state != state) {
            throw new AssertionError("screen " + GameCore.state + ", waited for " + state);
        }
    }

    /** From a first start to the main menu: English, then sound off. */
    static void toMenu(String... args) throws Exception {
        start(args);
        // Screen 53 is the first-start language list, where SELECT keeps English on top; 52 is the
        // sound question, which SOFT2 answers no.
        waitFor(53);
        press("SELECT");
        waitFor(52);
        press("SOFT2");
        waitFor(1);
    }

    /** Chooses main-menu line n (0 new game .. 6 exit). */
    static void choose(int n) throws Exception {
        for (int i = 0; i < 7; i++) {
            press("UP");
        }
        for (int i = 0; i < n; i++) {
            press("DOWN");
        }
        press("SELECT");
    }

    /** The saved record of "jansheep", opened in its layout. */
    static DataInputStream record() throws Exception {
        // The store is not created here, so it must already exist; record 1 holds everything.
        RecordStore store = RecordStore.openRecordStore("jansheep", false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    /** The record's language index: the last of five score/name pairs, name, sound and volume. */
    static int savedLanguage() throws Exception {
        // Skips five int/UTF score pairs, the player's name, the sound flag and the volume; the
        // language index comes last.
        DataInputStream in = record();
        for (int i = 0; i < 5; i++) {
            in.readInt();
            in.readUTF();
        }
        in.readUTF();
        in.readBoolean();
        in.readInt();
        return in.readInt();
    }

    static boolean gameThreadRuns() {
        // Matches any live thread whose stack holds GameCore.run, so the loop is seen even while
        // inside a frame.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals("engine.GameCore") && frame.getMethodName().equals("run")) {
                    return true;
                }
            }
        }
        return false;
    }

    private static J2SEInputMethod input() {
        return (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
    }

    private static J2SEButton button(String name) {
        for (Enumeration e = DeviceFactory.getDevice().getButtons().elements(); e.hasMoreElements();) {
            J2SEButton button = (J2SEButton) e.nextElement();
            if (button.getName().equals(name)) {
                return button;
            }
        }
        throw new IllegalArgumentException(name);
    }
}
