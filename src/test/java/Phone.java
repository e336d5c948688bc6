import java.util.Enumeration;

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
    private static boolean started;

    static void start() throws Exception {
        if (!started) {
            started = true;
            Headless.main(new String[] {"--appclassloader", "system", "Startup"});
        }
    }

    /** UP, DOWN, LEFT, RIGHT, SELECT (fire), SOFT1 and SOFT2, as the device names its buttons. */
    static void press(String name) throws Exception {
        J2SEButton button = button(name);
        input().buttonPressed(button, '\0');
        Thread.sleep(200);
        input().buttonReleased(button, '\0');
        Thread.sleep(150);
    }

    /** A letter typed on the computer's keyboard: the phone gets its character code. */
    static void type(char c) throws Exception {
        input().buttonPressed(null, c);
        Thread.sleep(200);
        input().buttonReleased(null, c);
        Thread.sleep(150);
    }

    static void waitFor(int state) throws Exception {
        for (int i = 0; i < 300 && GameCore.state != state; i++) {
            Thread.sleep(50);
        }
        if (GameCore.state != state) {
            throw new AssertionError("screen " + GameCore.state + ", waited for " + state);
        }
    }

    /** From a first start to the main menu: English, then sound off. */
    static void toMenu() throws Exception {
        start();
        waitFor(53);
        press("SELECT");
        waitFor(52);
        press("SOFT2");
        waitFor(1);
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
