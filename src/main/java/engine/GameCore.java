/*
 * Owns the game loop on one thread: run draws the splash, calls initialize, then repeats nextFrame
 * and flush, sleeping so each frame takes about frameDelay milliseconds. All drawing goes through
 * the static graphics into an off-screen image that paint copies to the screen. Key events only
 * set static flags, which the frame code reads, and nextFrame clears the one-frame flags after
 * every frame. Subclasses supply the four abstract hooks.
 */
package engine;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ui.ImageLoader;

/**
 * The canvas and its frame loop: state 2 is play (renderFrame), every other state a screen of
 * runFrame. State 0 hands over to nextScreen with the frame counter at 0. Game-wide values are
 * static, as GameLoop keeps its own.
 */
public abstract class GameCore extends Canvas implements Runnable {
    public static int screenWidth;
    public static int screenHeight;
    public static Graphics graphics;
    public static Font font;
    public static ImageLoader resources = new ImageLoader();
    public static Image uiImage;
    public static Image borderImage;

    /**
     * run sets state 0 before the first frame, so the loop never runs this starting value as a
     * screen.
     */
    public static int state = 50;
    public static int nextScreen;
    public static boolean redraw = true;
    public static boolean quickStart;
    public static boolean playing;
    public static boolean menuDirty;
    public static boolean inMenu;
    public static boolean paused;
    /**
     * Milliseconds each frame aims to take; 50 gives about 20 frames a second.
     */
    public static int frameDelay = 50;

    public static boolean keyUp, keyDown, keyLeft, keyRight, keyFire;
    /**
     * setKey only ever clears these, when their key is released; a press leaves them as they were.
     */
    public static boolean prevUp, prevDown, prevLeft, prevRight, prevFire;
    /**
     * Cleared when fire is released, like the prev flags.
     */
    public static boolean fireLatched;
    public static boolean charPressed;
    public static int charCode;
    public static boolean softLeftPressed, softLeftHeld, softRightPressed, softRightHeld;

    private static int frame;
    private static int extraDelay;
    private static int world = 1;
    private static int level;
    private static Random random = new Random();
    private static Thread thread;
    private static boolean running;
    /**
     * Screen-sized off-screen image; every frame is drawn here and paint copies it whole.
     */
    private Image buffer;

    protected GameCore() {
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        // Created after full-screen mode is on, so the buffer has the full-screen size.
        buffer = Image.createImage(screenWidth, screenHeight);
        graphics = buffer.getGraphics();
        font = Font.getDefaultFont();
    }

    public abstract void initialize();

    public abstract void drawSplash();

    public abstract void runFrame();

    public abstract void renderFrame();

    /** Starts the frame loop once; later calls (every startApp) leave the running thread alone. */
    public final void start() {
        playing = true;
        // thread is null before the first start and again after run ends, so a stopped loop can be
        // started again.
        if (thread == null) {
            running = true;
            thread = new Thread(this);
            thread.start();
        }
    }

    /** Stops the frame loop; the thread ends after the frame it is in. */
    public static void stop() {
        running = false;
        playing = false;
    }

    public void run() {
        drawSplash();
        flush();
        // initialize runs on the loop thread after the splash is flushed, so the splash stays on
        // screen while it works.
        initialize();
        nextScreen = 50;
        // State 0 makes the first nextFrame switch to screen 50 with the frame counter at 0.
        state = 0;
        while (running) {
            long begin = System.currentTimeMillis();
            nextFrame();
            flush();
            // With frameDelay 50 and no extra delay, a frame that took 30 ms sleeps 20 ms; one
            // that took 60 ms gives -10, and the sleep is held to at least 1 ms.
            long wait = frameDelay + extraDelay - (System.currentTimeMillis() - begin);
            // extraDelay applies to one frame only.
            extraDelay = 0;
            try {
                Thread.sleep(wait > 1 ? wait : 1);
            } catch (InterruptedException e) {
            }
        }
        thread = null;
    }

    /** One frame of the current screen; state 0 hands over to nextScreen instead. */
    public final void nextFrame() {
        if (state == 0) {
            state = nextScreen;
            // The hand-over frame runs no screen code, so the new screen's first frame sees
            // getFrame() == 0.
            frame = 0;
        } else {
            if (state == 2) {
                renderFrame();
            } else {
                runFrame();
            }
            frame++;
        }
        // Typed characters and menuDirty last one frame; they are cleared after every frame, the
        // hand-over included.
        charPressed = false;
        menuDirty = false;
        // Held takes the value Pressed had at the end of this frame, so in the next frame Pressed
        // true with Held false means the soft key went down in between.
        softLeftHeld = softLeftPressed;
        softRightHeld = softRightPressed;
    }

    // Once the MIDlet has ended its canvas is never painted again, so nothing is waited for then.
    private void flush() {
        if (running) {
            repaint();
            serviceRepaints();
        }
    }

    protected void paint(Graphics g) {
        // paint runs from the repaint in flush, and serviceRepaints waits until it is done.
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    protected void keyPressed(int keyCode) {
        setKey(keyCode, true);
        // Positive key codes are characters; negative ones, such as the soft keys, set only the
        // direction flags.
        if (keyCode > 0) {
            charCode = keyCode;
            charPressed = true;
        }
    }

    protected void keyReleased(int keyCode) {
        setKey(keyCode, false);
    }

    // The soft keys (-6 left, -7 right) also count as left and right.
    private void setKey(int keyCode, boolean down) {
        int action = 0;
        if (keyCode == -6) {
            softLeftPressed = down;
            action = LEFT;
        } else if (keyCode == -7) {
            softRightPressed = down;
            action = RIGHT;
        } else {
            try {
                // Codes the device cannot map throw IllegalArgumentException; action then stays 0
                // and no flag changes.
                action = getGameAction(keyCode);
            } catch (IllegalArgumentException e) {
            }
        }
        switch (action) {
            case UP:
                keyUp = down;
                prevUp &= down;
                break;
            case DOWN:
                keyDown = down;
                prevDown &= down;
                break;
            case LEFT:
                keyLeft = down;
                prevLeft &= down;
                break;
            case RIGHT:
                keyRight = down;
                prevRight &= down;
                break;
            case FIRE:
                keyFire = down;
                prevFire &= down;
                fireLatched &= down;
                break;
        }
        // On release the soft held flags drop as well, because the pressed flag set just above is
        // now false.
        if (!down) {
            softLeftHeld &= softLeftPressed;
            softRightHeld &= softRightPressed;
        }
    }

    public static int getFrame() {
        return frame;
    }

    public static void setTimer(int value) {
        frame = value;
    }

    /** Adds this many milliseconds once to the wait after the current frame. */
    public static void setDelay(int millis) {
        extraDelay = millis;
    }

    public static int getWorld() {
        return world;
    }

    public static void setWorld(int value) {
        world = value;
    }

    public static int getLevel() {
        return level;
    }

    public static void setLevel(int value) {
        level = value;
    }

    /** base plus a random whole number from 0 to span - 1. */
    public static int randomBetween(int base, int span) {
        // >>> 1 makes the int non-negative before %, so the result runs from base to base + span -
        // 1; for example, randomBetween(1, 3) gives 1, 2 or 3. A span of 0 throws
        // ArithmeticException.
        return base + (random.nextInt() >>> 1) % span;
    }

    /** A small random value, 1 to 3. */
    public static int nextRandom() {
        return randomBetween(1, 3);
    }

    /** Entry n (counted from 1) of a UTF-8 text resource that holds one entry a line. */
    public static String loadText(String file, int n) {
        try {
            // A missing resource gives null here; the read then throws, and the catch returns an
            // empty string.
            InputStream in = GameCore.class.getResourceAsStream(file);
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) >= 0) {
                data.write(b);
            }
            in.close();
            String text = new String(data.toByteArray(), "UTF-8");
            int start = 0;
            // Skips n - 1 newlines: for n 3, start moves past the first two.
            while (--n > 0) {
                start = text.indexOf('\n', start) + 1;
            }
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            // Drops a trailing carriage return so files with CRLF endings give the same text.
            if (end > start && text.charAt(end - 1) == '\r') {
                end--;
            }
            return text.substring(start, end);
        } catch (Exception e) {
            return "";
        }
    }
}
