/*
 * Runs a tile-based platform game with MIDP graphics. runFrame drives every non-play screen as a
 * switch on GameCore.state: splashes, language choice, loading, menu, text pages, story intro,
 * results, end screen, name entry and high scores. renderFrame acts while GameCore.playing is set:
 * it turns keys into hero input, steps hero physics against WorldMap tiles, updates and draws each
 * sprite, bullet and particle, and paints the HUD. Many static fields are shared between screens
 * and change meaning with the state, among them texts, hints, the three Layer lists,
 * collectedCount, bossHealth, boxY, boxStyle and bonusCount. initialize must run before either
 * frame method, because it creates the hero, map, layers and image slots. Settings and scores go
 * to a RecordStore through saveRecords, in the same field order that initialize reads them back.
 */
import app.ui.GradientPainter;
import app.ui.Layer;
import app.ui.ProgressBar;
import app.ui.RecordBuffer;
import app.ui.TextInput;
import app.ui.TextLayout;
import engine.GameCore;
import game.map.WorldMap;
import java.io.IOException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import media.sound.SoundPlayer;
import widgets.HudPanel;
import widgets.MenuList;
import widgets.TextRenderer;

public final class GameLoop
        extends GameCore
        implements Runnable {
    /**
     * WorldMap object sized to the screen. Nearly all map access goes through WorldMap's static
     * members; this instance is only handed to Enemy.moveOnMap by the walking sprite kinds.
     */
    private static WorldMap map;
    /**
     * The single player object. renderFrame rebuilds its input flags every frame and keeps its
     * position twice: fixedX and fixedY in 1/16-pixel sub-units, and pixelX and pixelY derived
     * from them by shifting right 4.
     */
    private static Hero hero;
    /**
     * State that the closing-squares transition (state 56) switches to once its frame count passes
     * 48. It is set to 55 when the last heart runs out and to 60 when a level is completed.
     */
    private static int targetState;
    /**
     * Passed to WorldMap.loadMap during level load, and asked to destroy and notify destruction
     * when the last menu entry is chosen.
     */
    private static Startup startup;
    /**
     * Shared text slots. Slot 0 is scratch for whatever page, message, placeholder or menu line is
     * current. Slots 1 to 10 are refilled from the localized table each time a language is set,
     * and slot 9 is then overwritten with level titles during play.
     */
    private static StringBuffer[] texts = new StringBuffer[21];
    /**
     * Results-screen strings. Slots 0 and 1 are filled when a level is completed, slot 2 holds the
     * level tag, and slots 4 and 5 are rewritten when a key press skips the tally.
     */
    private static StringBuffer[] hints = new StringBuffer[8];
    /**
     * Top edge of the white strip at the bottom of text screens. It is screenHeight minus the font
     * height, or minus 16 when the font is 15 px tall or less, so the strip is never under 16 px.
     */
    private static int bottomBarY;
    /**
     * True when menus and titles use ScrollText with the 16-px bitmap font, and false for MenuList
     * with the system font. layoutMenu sets it only on screens wider than 160 px, clears it for
     * the ru, po and cz codes, and clears it again whenever a menu line does not fit.
     */
    private static boolean compactLayout;
    /**
     * Decides whether the level title and the out-of-hearts panel use ScrollText. It is cleared
     * when the text is wider than the screen at 16 px per character, or when the language code is
     * ru, po, it or cz.
     */
    private static boolean bitmapText;
    /**
     * Horizontal sheet offset of the two animated markers beside the selected compact menu line.
     * It cycles 0, 12, 24, 36.
     */
    private static int arrowOffset;
    /**
     * Decides which intro figure gets a kind-6 effect every 23 frames: 0 for the first figure, 1
     * for the second, -1 for neither. loadMessage takes it from a digit after a leading '&'.
     */
    private static int markIndex;
    /**
     * Id of the story message now on screen. It runs from 4 up to lastIntroMessage, and the
     * walking figures start moving above 5 and 7.
     */
    private static int introMessage;
    private static int lastIntroMessage;
    /**
     * Frames left before the intro moves to its next page or message. loadMessage sets it from the
     * message length, and each further page gets 48.
     */
    private static int pageTimer;
    /**
     * Set when a kind-16 sprite is removed while in state 1. The end of renderFrame then starts
     * the transition to the results screen, and the next level load clears it.
     */
    private static boolean levelComplete;
    /**
     * Resource-name suffix for the localized tables. It is assigned only from the string literals
     * in setLangCode. The == comparisons with "ru", "po", "it" and "cz" elsewhere depend on that:
     * equal literals are one interned object, but a code built at runtime would never match.
     */
    private static String langCode;
    /**
     * Chosen language, saved with the records. -1 means no choice has been made, and then the
     * second splash opens the language menu before loading.
     */
    private static int languageIndex = -1;
    /**
     * False until loading has finished once. After that the language menu returns to the main menu
     * instead of continuing to the loading screen.
     */
    private static boolean fromMenu;
    /**
     * Title logo, centred at the top of the main menu as a 128-px-wide image.
     */
    private static Image logoImage;
    /**
     * Sheet of 16x16 letter glyphs read by drawText and handed to ScrollText.draw.
     */
    private static Image fontImage;
    /**
     * Sprite sheets, indexed by Enemy.imageIndex, Bullet.imageIndex and Effect.imageIndex and by
     * fixed uses. Slots 0 and 1 hold the hero's head and body parts, 4 holds markers and icons, 9
     * the HUD panel and 11 the intro walkers. The loading screen fills most slots in stages.
     */
    private static Image[] images;
    /**
     * Particles. updateParticles steps and draws them, and a hidden particle's slot is set to null
     * rather than removed.
     */
    private static Layer effects;
    /**
     * Every level object: enemies, pickups, lifts, springs, signs and triggers are all Enemy
     * instances, told apart by kind. Dead sprites leave null slots that the update loop skips. The
     * field is package-visible, and spawning from inside the sprite loop goes through
     * GameLoop.sprites.
     */
    static Layer sprites;
    /**
     * Bullets fired by walking sprites. renderFrame moves, tests and draws them after the hero.
     */
    private static Layer bullets;
    /**
     * Id passed to the last successful showMessage. A repeat of the same id refreshes the timer
     * instead of laying out the box again; the results screen resets it to -1.
     */
    private static int lastMessageId;
    /**
     * Frames the in-play message box stays visible. It only counts down once titleTimer is 0, and
     * while it is nonzero showMessage refuses new text.
     */
    private static int displayTimer;
    /**
     * Set to 0 or 1 by showMessage. The story intro reuses it as the sheet offset of the walking
     * group, cycling 0, 24, 48.
     */
    private static int boxStyle;
    /**
     * Height of the in-play message box, as set by showMessage. drawFigure also reads it as the
     * vertical offset into the body sheet, so standing figures are drawn with it at 0 and the
     * intro steps it as a walk frame.
     */
    private static int bonusCount;
    /**
     * Top of the in-play message box. During the intro it is the x position of the first figure
     * instead.
     */
    private static int boxY;
    /**
     * Mirrors the kind-2 sprite's health each frame and is drawn as the HUD bar, 64 px at full.
     * Kind-16 states 6 and 7 wait for it to reach 0. During the intro it holds the x position of
     * the walking group instead.
     */
    private static int bossHealth;
    /**
     * Frames the level title overlay stays up; each level load sets it to 32. Message boxes wait
     * until it reaches 0.
     */
    private static int titleTimer;
    /**
     * In play, the number of kind-19 pickups still needed: 80 percent of those placed, lowered as
     * they are removed with health 0. A kind-16 goal only finishes the level once it is 0 or less.
     * On the results screen the same field is the score tally that counts up.
     */
    private static int collectedCount;
    /**
     * Hearts counted so far on the results screen. It is reset to 0 when a level completes, then
     * counted up to hero.hearts.
     */
    private int heartTally;
    /**
     * Five scores kept in descending order by insertHighScore, with names at the same indices in
     * highScoreNames.
     */
    private static int[] highScores;
    /**
     * Table slot being named on the entry screen. insertHighScore sets it to 10 when no slot
     * qualifies.
     */
    private static int highScoreSlot;
    private static String[] highScoreNames;
    /**
     * Scratch buffer holding one score of the table while it is drawn.
     */
    private static StringBuffer scoreText;
    /**
     * Last name entered. It is saved with the records and offered again as the starting text in
     * name entry.
     */
    private static String playerName;
    private static SoundPlayer music;
    /**
     * Whether music should play. It is toggled from the menu and the sound prompt, and saved with
     * the records.
     */
    private static boolean musicEnabled = true;
    /**
     * Music level handed to SoundPlayer.setVolume. buildMenu shows 20, 40, 60 as one to three
     * bars, and 80 or 100 as four.
     */
    private static int volume = 80;
    /**
     * -1 until playMusic has created a player, 0 afterwards. Once it is 0, calls with loop false
     * return at once, so rebuilding the menu does not restart the track.
     */
    private static int musicState = -1;

    /**
     * Keeps the startup object for map loading and exit. fromMenu starts false so the first
     * language choice leads on to loading.
     */
    public GameLoop(Startup startup) {
        GameLoop.startup = startup;
        fromMenu = false;
    }

    /**
     * Loads saved scores and settings, or stores defaults when there are none, then builds the UI
     * helpers, hero, map, layers and first images, and ends in the main menu through layoutMenu.
     * runFrame and renderFrame dereference hero, the layers and images, so this must run first.
     */
    public final void initialize() {
        int i = 0;
        music = new SoundPlayer();
        RecordBuffer recordBuffer = new RecordBuffer("jansheep");
        highScores = new int[5];
        highScoreNames = new String[5];
        highScoreSlot = 0;
        try {
            // Read order must match saveRecords exactly: five int/UTF score pairs, the player
            // name, the music flag, the volume and the language index. Names are lower-cased on
            // the way in. An exception partway through is swallowed, and fields not yet read keep
            // the values they had.
            if (recordBuffer.readRecord()) {
                for (i = 0; i < 5; ++i) {
                    highScores[i] = recordBuffer.reader.readInt();
                    highScoreNames[i] = recordBuffer.reader.readUTF().toLowerCase();
                }
                playerName = recordBuffer.reader.readUTF();
                musicEnabled = recordBuffer.reader.readBoolean();
                volume = recordBuffer.reader.readInt();
                languageIndex = recordBuffer.reader.readInt();
            } else {
                // No saved data yet: write default high scores and store them
                for (i = 0; i < 5; ++i) {
                    highScores[i] = 0;
                    highScoreNames[i] = "zndr";
                    recordBuffer.writer.writeInt(0);
                    recordBuffer.writer.writeUTF("zndr");
                }
                playerName = "";
                // saveRecords serializes the current fields into a fresh buffer of its own. The
                // musicEnabled and volume values assigned just after this reach the store at the
                // next save.
                GameLoop.saveRecords();
                musicEnabled = false;
                volume = 60;
            }
        } catch (Exception exception) {
        }
        // The reader, writer and buffer are not used again, so the references are dropped and the
        // memory can be reclaimed.
        recordBuffer.buffer = null;
        recordBuffer.writer = null;
        recordBuffer.reader = null;
        // Seventeen slots; the indices used come from the loading stages, the sprite and bullet
        // constructors, and the fixed HUD and hero uses.
        images = new Image[17];
        // Instantiated for their side effects on shared state
        new HudPanel();
        new MenuList();
        new TextRenderer();
        new ScrollText();
        new TextInput();
        new ProgressBar();
        // Example: a 12-px font on a 208-px screen puts the strip at 192, and an 18-px font puts
        // it at 190.
        i = GameCore.font.getHeight() > 15 ? GameCore.screenHeight - GameCore.font.getHeight() : GameCore.screenHeight - 16;
        bottomBarY = i;
        new TextLayout();
        new GradientPainter();
        hero = new Hero();
        hero.reset();
        map = new WorldMap(GameCore.screenWidth, GameCore.screenHeight);
        // Thresholds read by the collision code. Ids up to lastSolidTile block heads, walls and
        // bouncing pickups. Ids up to lastFloorTile can be landed on unless down is held. Empty
        // cells hold 255, which is above both thresholds.
        WorldMap.lastSolidTile = 11;
        WorldMap.lastFloorTile = 16;
        WorldMap.tileShift = 6;
        WorldMap.minTile = 25;
        WorldMap.maxTile = 28;
        WorldMap.tileTypeLimit = 32;
        WorldMap.risingSlopeTile = 999;
        WorldMap.fallingSlopeTile = 999;
        // Palette mode 1 fills the gradient for the menu backdrop before any world has chosen its
        // own.
        GameLoop.setPalette(1);
        // Tile slots 0 to 2 hold terrain and slots 4 and 5 the far and near background strips.
        // They are loaded here for the menu backdrop and reloaded per world by the level load.
        WorldMap.loadTileImage(0, "/t10", GameCore.resources);
        WorldMap.loadTileImage(1, "/t11", GameCore.resources);
        WorldMap.loadTileImage(2, "/t12", GameCore.resources);
        WorldMap.loadTileImage(4, "/p10", GameCore.resources);
        WorldMap.loadTileImage(5, "/p11", GameCore.resources);
        logoImage = GameCore.resources.load("/tit");
        GameCore.uiImage = GameCore.resources.load("/ui");
        GameCore.borderImage = GameCore.resources.load("/brdr");
        fontImage = GameCore.resources.load("/abc");
        images[0] = GameCore.resources.load("/jan");
        images[1] = GameCore.resources.load("/jan2");
        sprites = new Layer();
        bullets = new Layer();
        effects = new Layer();
        GameCore.setTimer(0);
        GameCore.frameDelay = 50;
        // layoutMenu builds the menu lines and ends by setting state to 1.
        layoutMenu();
        GameCore.frameDelay = 50;
    }

    /**
     * Advances the current non-play screen by one frame: it draws it and acts on key presses. Keys
     * act on the press edge: an action runs when a key flag is set and its prev flag is not, then
     * sets the prev flag, which is cleared once the key is released. Holding a key therefore acts
     * only once.
     */
    public final void runFrame() {
        switch (state) {

            case 1: {
                // Main menu
                int i = 0;
                graphics.setClip(0, 0, screenWidth, screenHeight);

                // The menu is drawn only when redraw is set; the cursor keys below set it again
                // after each move.
                if (redraw) {
                    drawBackground();
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    // Centres a 128-pixel-wide logo.
                    graphics.drawImage(logoImage, (screenWidth >> 1) - (128 >> 1), 2, Graphics.TOP | Graphics.LEFT);
                    // Compact layout: up and down arrows from uiImage appear when there are lines
                    // above or below the cursor. Two animated markers from images[4] flank the
                    // selected line, whose width is taken as 16 px per character minus 8.
                    if (compactLayout) {
                        int arrowX;

                        if (ScrollText.getCursor() > 0) {
                            arrowX = (screenWidth >> 1) - 7;
                            i = HudPanel.bounds[1] - 4;
                            graphics.setClip(arrowX, i, 14, 8);
                            graphics.drawImage(uiImage, arrowX, i - 28, Graphics.TOP | Graphics.LEFT);
                        }

                        if (ScrollText.getCursor() < ScrollText.getLastIndex()) {
                            arrowX = (screenWidth >> 1) - 7;
                            i = (HudPanel.bounds[1] + HudPanel.bounds[3]) + 4;
                            graphics.setClip(arrowX, i, 14, 8);
                            graphics.drawImage(uiImage, arrowX - 14, i - 28, Graphics.TOP | Graphics.LEFT);
                        }

                        // Example: a 6-character line gives 88 px, so the left marker's clip
                        // starts 62 px left of centre (44 + 18) and the right one 52 px right of
                        // it (44 + 8).
                        int boxWidth = (ScrollText.lines[ScrollText.getCursor()].toString().length() << 4) - 8;
                        int rowY = ScrollText.getCursorY();
                        graphics.setClip((screenWidth >> 1) - (boxWidth >> 1) - 18, rowY, 12, 12);
                        graphics.drawImage(images[4], ((screenWidth >> 1) - (boxWidth >> 1) - 18) - arrowOffset, rowY - 36, Graphics.TOP | Graphics.LEFT);
                        graphics.setClip((screenWidth >> 1) + (boxWidth >> 1) + 8, rowY, 12, 12);
                        graphics.drawImage(images[4], ((screenWidth >> 1) + (boxWidth >> 1) + 8) - arrowOffset, rowY - 36, Graphics.TOP | Graphics.LEFT);
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        graphics.setColor(0, 0, 0);

                        // The && evaluates the increment only on every third frame. The markers
                        // step 12 px through the sheet and wrap to 0 when the sum passes 36.
                        if (getFrame() % 3 == 0 && (arrowOffset = arrowOffset + 12) > 36) {
                            arrowOffset = 0;
                        }

                        ScrollText.draw(graphics, fontImage);
                    } else {
                        // System-font layout: the same arrows, with both markers taken from
                        // uiImage and placed from the font width of the selected line.
                        int arrowX;

                        if (MenuList.getCursor() > 0) {
                            arrowX = (screenWidth >> 1) - 7;
                            i = HudPanel.bounds[1] - 4;
                            graphics.setClip(arrowX, i, 14, 8);
                            graphics.drawImage(uiImage, arrowX, i - 28, Graphics.TOP | Graphics.LEFT);
                        }

                        if (MenuList.getCursor() < MenuList.getLastIndex()) {
                            arrowX = (screenWidth >> 1) - 7;
                            i = (HudPanel.bounds[1] + HudPanel.bounds[3]) + 4;
                            graphics.setClip(arrowX, i, 14, 8);
                            graphics.drawImage(uiImage, arrowX - 14, i - 28, Graphics.TOP | Graphics.LEFT);
                        }

                        int stringWidth = font.stringWidth(MenuList.lines[MenuList.getCursor()].toString());
                        int rowY = MenuList.getCursorY();
                        // Example: for a 60-px label the left marker's clip starts 44 px left of
                        // centre (30 + 14) and the right one 32 px right of it (30 + 2).
                        graphics.setClip((screenWidth >> 1) - ((stringWidth >> 1) + 14), rowY, 12, 12);
                        graphics.drawImage(uiImage, ((screenWidth >> 1) - ((stringWidth >> 1) + 14)) - 12, rowY - 16, Graphics.TOP | Graphics.LEFT);
                        graphics.setClip((screenWidth >> 1) + ((stringWidth >> 1) + 2), rowY, 12, 12);
                        graphics.drawImage(uiImage, (screenWidth >> 1) + ((stringWidth >> 1) + 2), rowY - 16, Graphics.TOP | Graphics.LEFT);
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        graphics.setColor(0, 0, 0);
                        MenuList.draw(graphics);
                    }
                }

                // Up and down move the cursor of whichever list the current layout filled, and
                // redraw the menu.
                if (keyUp && !prevUp) {
                    prevUp = true;
                    if (compactLayout) {
                        ScrollText.moveUp();
                    } else {
                        MenuList.moveUp();
                    }

                    redraw = true;
                } else if (!keyUp) {
                    prevUp = false;
                }

                if (keyDown && !prevDown) {
                    prevDown = true;
                    if (compactLayout) {
                        ScrollText.moveDown();
                    } else {
                        MenuList.moveDown();
                    }

                    redraw = true;
                } else if (!keyDown) {
                    prevDown = false;
                }

                // fireLatched is set so the press that picks an entry is not taken as a shot by
                // renderFrame, which reacts to fire only while the latch is clear.
                if (keyFire && !prevFire) {
                    if (keyFire) {
                        fireLatched = true;
                    }

                    prevFire = true;
                    int choice;
                    // choice indexes the lines in the order buildMenu adds them: 0 start or
                    // resume, 1 to 4 the next four entries, 5 the music line, and 6 the last
                    // entry, which falls to default and quits.
                    if (compactLayout) {
                        choice = ScrollText.getCursor();
                    } else {
                        choice = MenuList.getCursor();
                    }

                    switch (choice) {
                        // Entry 0 reloads both hero sheets. It starts a new game when quickStart
                        // is clear; when an earlier level load has set quickStart, it goes
                        // straight back to play in state 2.
                        case 0:
                            images[0] = resources.load("/jan");
                            images[1] = resources.load("/jan2");
                            // New game from world 1, level 0, with a reset hero. state 54 would
                            // load the level directly, but the branch below replaces it with the
                            // intro in state 61 after loading world 1's tiles for the intro
                            // backdrop.
                            if (!quickStart) {
                                setLevel(0);
                                setWorld(1);
                                if (getLevel() > 3) {
                                    images[5] = resources.load("/a07");
                                }

                                hero.reset();
                                setTimer(0);
                                state = 54;

                                // A new game starts with the story intro
                                if (getWorld() == 1 && getLevel() == 0) {
                                    clearLists();
                                    setPalette(getWorld());
                                    WorldMap.scrollTo(0, 200);
                                    WorldMap.loadTileImage(0, "/t" + getWorld() + "0", resources);
                                    WorldMap.loadTileImage(1, "/t" + getWorld() + "1", resources);
                                    WorldMap.loadTileImage(2, "/t" + getWorld() + "2", resources);
                                    WorldMap.loadTileImage(4, "/p" + getWorld() + "0", resources);
                                    WorldMap.loadTileImage(5, "/p" + getWorld() + "1", resources);
                                    state = 61;
                                    // The intro shows messages introMessage through
                                    // lastIntroMessage, here 4 to 8, then loads the level.
                                    introMessage = 4;
                                    lastIntroMessage = 8;
                                    loadMessage(introMessage);
                                    // The walking group starts at x = -32, off the left edge. It
                                    // moves in 4 px per frame once the message id passes 5.
                                    bossHealth = -32;
                                    boxStyle = 0;
                                    // In the intro boxY is the x position of the first figure.
                                    boxY = (screenWidth >> 1) - 12;
                                    bonusCount = 0;
                                }
                            } else {
                                state = 2;
                            }

                            redraw = true;
                            return;
                        case 1:
                            // Text page from string 19. The panel is 66 px shorter than the screen
                            // when the screen is at most 128 px tall, and 88 px shorter otherwise;
                            // TextLayout restarts at the first page.
                            if (screenHeight < 129) {
                                HudPanel.setBounds(2, 2, screenWidth - 4, screenHeight - 66);
                            } else {
                                HudPanel.setBounds(2, 2, screenWidth - 4, screenHeight - 88);
                            }

                            TextLayout.resetViewport();
                            texts[0] = new StringBuffer(loadText("/loc_" + langCode, 19));
                            state = 4;
                            redraw = true;
                            return;
                        // High-score table (state 59). The list holds only its heading line,
                        // string 5, drawn by the table screen.
                        case 2:
                            HudPanel.setBounds(0, 2, screenWidth, screenHeight);
                            if (compactLayout) {
                                ScrollText.initLayout();
                                ScrollText.resetIndex();
                                ScrollText.addLine(new StringBuffer(loadText("/loc_" + langCode, 5)));
                            } else {
                                MenuList.initLayout();
                                MenuList.resetIndex();
                                MenuList.addLine(new StringBuffer(loadText("/loc_" + langCode, 5)));
                            }

                            state = 59;
                            redraw = true;
                            return;
                        // A second text page, from string 8, with the same panel sizes as entry 1
                        // (88 - 22 gives the 66-px margin on small screens).
                        case 3:
                            if (screenHeight < 129) {
                                HudPanel.setBounds(2, 2, screenWidth - 4, screenHeight - 88 + 22);
                            } else {
                                HudPanel.setBounds(2, 2, screenWidth - 4, screenHeight - 88);
                            }

                            TextLayout.resetViewport();
                            texts[0] = new StringBuffer(loadText("/loc_" + langCode, 8));
                            state = 4;
                            redraw = true;
                            return;
                        case 4:
                            initLanguageMenu();
                            return;
                        case 5:
                            texts[0] = new StringBuffer(loadText("/mnu_" + langCode, 7));
                            musicEnabled = !musicEnabled;
                            if (!musicEnabled) {
                                music.stopPlayback();
                                musicEnabled = false;
                                texts[0].append(loadText("/mnu_" + langCode, 8));
                            } else {
                                playMusic(0, true);
                                texts[0].append(loadText("/mnu_" + langCode, 9));
                            }

                            if (compactLayout) {
                                ScrollText.lines[5] = texts[0];
                            } else {
                                MenuList.lines[5] = texts[0];
                            }

                            redraw = true;
                            // break instead of return, so only this entry reaches the setVolume
                            // call after the switch.
                            break;
                        // Any other index, which in buildMenu's order is the last line, stops the
                        // music, saves and closes the application through startup.
                        default:
                            if (music != null) {
                                music.stopPlayback();
                            }

                            saveRecords();
                            startup.destroyApp(true);
                            startup.notifyDestroyed();
                            return;
                    }

                    music.setVolume(volume);
                }
                break;
            }

            // Loading screen. While ProgressBar reports loading, each frame draws the bar and
            // loads the image group named by ProgressBar.stage into fixed slots of images. When
            // loading ends it moves on to the sound prompt.
            case 3: {
                // Resource loading with progress bar
                drawBackground();
                // The bar outline is 64 px wide, centred and 18 px above the bottom.
                // ProgressBar.barWidth sets the filled length, drawn as two overlapping 3-px bands
                // in two oranges.
                int barX = (screenWidth >> 1) - 32;
                int barY = screenHeight - 18;

                if (ProgressBar.isLoading()) {
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.setColor(255, 128, 0);
                    graphics.fillRect(barX, barY + 1, ProgressBar.barWidth, 3);
                    graphics.setColor(215, 78, 0);
                    graphics.fillRect(barX, barY + 3, ProgressBar.barWidth, 3);
                    graphics.setColor(0, 0, 0);
                    graphics.drawRect(barX, barY, 64, 6); // Progress bar outline
                    switch (ProgressBar.stage) {
                        case 1:
                            images[0] = resources.load("/jan");
                            images[1] = resources.load("/jan2");
                            images[4] = resources.load("/a01");
                            break;
                        case 2:
                            images[5] = resources.load("/a02");
                            images[6] = resources.load("/a03");
                            break;
                        case 3:
                            images[7] = resources.load("/bs");
                            images[8] = resources.load("/fx");
                            break;
                        case 4:
                            images[9] = resources.load("/status");
                            images[10] = resources.load("/a04");
                            break;
                        case 5:
                            images[11] = resources.load("/a05");
                            images[12] = resources.load("/a06");
                            break;
                        case 6:
                            images[13] = resources.load("/a08");
                    }
                } else {
                    // Loading done: prevFire copies keyFire so a fire key still held is not read
                    // later as a fresh press. The sound question (string 23) is set up for state
                    // 52, and fromMenu turns true, so later language changes return to the main
                    // menu.
                    redraw = true;
                    if (keyFire) {
                        prevFire = true;
                    } else {
                        prevFire = false;
                    }

                    HudPanel.setBounds(0, (screenHeight >> 1) - (16), screenWidth, screenHeight);
                    MenuList.resetIndex();
                    ScrollText.resetIndex();
                    MenuList.initLayout();
                    ScrollText.initLayout();
                    // In compact layout both lists get the line, because state 52 falls back to
                    // drawing MenuList when the ScrollText line is wider than the screen.
                    if (compactLayout) {
                        ScrollText.addLine(new StringBuffer(loadText("/loc_" + langCode, 23)));
                        MenuList.addLine(new StringBuffer(loadText("/loc_" + langCode, 23)));
                    } else {
                        MenuList.addLine(new StringBuffer(loadText("/loc_" + langCode, 23)));
                    }

                    fromMenu = true;
                    state = 52;
                }

                break;
            }

            // Paged text. Up returns to the page start saved by the last TextLayout.push, down or
            // left moves to the next page, and left on the last page or right at any time returns
            // to the main menu.
            case 4: {
                // Paged text screen
                if (redraw) {
                    drawBackground();
                    HudPanel.draw(graphics, GameCore.borderImage);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    TextLayout.drawWrapped(texts[0], graphics);
                    // bottomBarY is the top of the bottom bar: white below it and a 3-pixel
                    // border strip, 16 px per tile.
                    int y = bottomBarY;
                    graphics.setColor(255, 255, 255);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.fillRect(0, y, screenWidth, screenHeight - y);
                    // Example: on a 176-px screen x runs from 11 down to 0, drawing 12 border
                    // pieces that cover 192 px.
                    int x = (screenWidth >> 4) + 1;
                    while (--x >= 0) {
                        graphics.setClip(x << 4, y, 16, 3);
                        graphics.drawImage(uiImage, (x << 4) - 60, y - 28, Graphics.TOP | Graphics.LEFT);
                    }

                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    TextRenderer.drawLabel(graphics, uiImage, 4, 0, texts[3], texts[2], -1, 0, TextLayout.canPop(), TextLayout.hasNextBreak());
                    redraw = false;
                }

                // Up only acts while TextLayout.canPop(). It takes the saved position from the top
                // of the stack and shrinks the stack by one.
                if (keyUp && !prevUp && TextLayout.canPop()) {
                    prevUp = true;
                    if (TextLayout.stackDepth > 0) {
                        --TextLayout.stackDepth;
                        TextLayout.position = TextLayout.stack[TextLayout.stackDepth];
                    }

                    redraw = true;
                } else if (!keyUp) {
                    prevUp = false;
                }

                if (keyDown && !prevDown && TextLayout.hasNextBreak()) {
                    prevDown = true;
                    TextLayout.push();
                    redraw = true;
                } else if (!keyDown) {
                    prevDown = false;
                }

                if (keyLeft && !prevLeft) {
                    prevLeft = true;
                    if (TextLayout.hasNextBreak()) {
                        TextLayout.push();
                        redraw = true;
                    } else {
                        layoutMenu();
                    }
                }

                // Right leaves the text at once, whatever page is showing.
                if (keyRight && !prevRight) {
                    prevRight = true;
                    redraw = true;
                    layoutMenu();
                    return;
                }
                break;
            }

            // First splash, drawn on white and read from the resources on each redraw; a missing
            // image only leaves the screen blank. After 40 frames the timer restarts and the
            // second splash follows.
            case 50:
                if (redraw) {
                    graphics.setColor(255, 255, 255);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    graphics.setColor(0, 0, 0);

                    try {
                        graphics.drawImage(Image.createImage("/spl0"), (screenWidth >> 1) - (128 >> 1), (screenHeight >> 1) - (32 >> 1), Graphics.TOP | Graphics.LEFT);
                    } catch (IOException e) {
                    }

                    redraw = false;
                }

                if (getFrame() > 40) {
                    setTimer(0);
                    redraw = true;
                    state = 51;
                    return;
                }
                break;

            // Second splash. Screens up to 128 px wide draw only the top two images, clipped to
            // 102 rows. Wider screens place four images at 90- and 110-px offsets around the
            // centre. After 40 frames it opens the language menu if none is saved, or loads
            // strings 1 to 10 and starts loading.
            case 51:
                if (redraw) {
                    graphics.setColor(198, 239, 247);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    graphics.setColor(0, 0, 0);

                    try {
                        if (screenWidth < 129) {
                            graphics.clipRect(0, 0, screenWidth, 102);
                            int x = (screenWidth >> 1) - 90;
                            graphics.drawImage(Image.createImage("/sp2a.png"), x, 0, Graphics.TOP | Graphics.LEFT);
                            x += 90;
                            graphics.drawImage(Image.createImage("/sp2b.png"), x, 0, Graphics.TOP | Graphics.LEFT);
                        } else {
                            int x = (screenWidth >> 1) - 90;
                            int y = (screenHeight >> 1) - 110;
                            graphics.drawImage(Image.createImage("/sp2a.png"), x, y, Graphics.TOP | Graphics.LEFT);
                            x += 90;
                            graphics.drawImage(Image.createImage("/sp2b.png"), x, y, Graphics.TOP | Graphics.LEFT);
                            x -= 90;
                            y += 110;
                            graphics.drawImage(Image.createImage("/sp2c.png"), x, y, Graphics.TOP | Graphics.LEFT);
                            x += 90;
                            graphics.drawImage(Image.createImage("/sp2d.png"), x, y, Graphics.TOP | Graphics.LEFT);
                        }
                    } catch (IOException e) {
                    }

                    redraw = false;
                }

                if (getFrame() > 40) {
                    if (languageIndex < 0) {
                        initLanguageMenu();
                        return;
                    }

                    setLangCode();

                    for (int i = 1; i < 11; ++i) {
                        texts[i] = new StringBuffer(loadText("/loc_" + langCode, i));
                    }

                    state = 3;
                    return;
                }
                break;

            // Sound prompt, drawn every frame: the question line, soft-key icons from uiImage in
            // both bottom corners, texts[6] beside the left one and texts[7] right-aligned against
            // the right one. Left turns music on and right turns it off; both rebuild the main
            // menu.
            case 52: {
                // Sound on/off prompt
                drawBackground();
                graphics.setColor(0, 0, 0);
                if (compactLayout) {
                    // Compact layout uses ScrollText only if the line fits at 16 px per character;
                    // otherwise it uses MenuList, which received the same line when loading ended.
                    if (ScrollText.lines[0].length() << 4 < screenWidth) {
                        ScrollText.draw(graphics, fontImage);
                    } else {
                        MenuList.draw(graphics);
                    }
                } else {
                    MenuList.draw(graphics);
                }

                graphics.setClip(0, 0, screenWidth, screenHeight);
                // Soft key labels
                if (TextRenderer.font == null) {
                    TextRenderer.font = Font.getDefaultFont();
                }

                // The labels treat the clip size as the screen size, so these are read after the
                // full-screen clip set above.
                int clipH = graphics.getClipHeight();
                int clipW = graphics.getClipWidth();

                graphics.setColor(0, 0, 0);

                int y = clipH - 13;
                graphics.setClip(0, y, 12, 12);
                graphics.drawImage(uiImage, TextRenderer.offset(4), y - 16, Graphics.TOP | Graphics.LEFT);
                if (texts[6] != null) {
                    graphics.setClip(0, 0, clipW, clipH);
                    graphics.drawString(texts[6].toString(), 14, clipH - TextRenderer.font.getHeight(), Graphics.TOP | Graphics.LEFT);
                }

                int x = clipW - 13 + 1;
                graphics.setClip(x, y, 12, 12);
                graphics.drawImage(uiImage, x + TextRenderer.offset(5), y - 16, Graphics.TOP | Graphics.LEFT);
                x -= 2;
                if (texts[7] != null) {
                    graphics.setClip(0, 0, clipW, clipH);
                    graphics.drawString(texts[7].toString(), x - TextRenderer.font.stringWidth(texts[7].toString()), clipH - TextRenderer.font.getHeight(), Graphics.TOP | Graphics.LEFT);
                }

                if (keyLeft && !prevLeft) {
                    prevLeft = true;
                    redraw = true;
                    musicEnabled = true;
                    layoutMenu();
                }

                if (keyRight && !prevRight) {
                    prevRight = true;
                    redraw = true;
                    musicEnabled = false;
                    layoutMenu();
                    return;
                }
            }
            break;

            // Language menu. The cursor index becomes languageIndex, which setLangCode turns into
            // a code, so the order of lines in initLanguageMenu must match setLangCode's cases.
            // Strings 1 to 10 are reloaded and the choice is saved at once.
            case 53: {
                // Language selection
                if (redraw) {
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    drawBackground();
                    int stringWidth = font.stringWidth(MenuList.lines[MenuList.getCursor()].toString());
                    int rowY = MenuList.getCursorY();
                    graphics.setClip((screenWidth >> 1) - ((stringWidth >> 1) + 14), rowY, 12, 12);
                    graphics.drawImage(uiImage, ((screenWidth >> 1) - ((stringWidth >> 1) + 14)) - 12, rowY - 16, Graphics.TOP | Graphics.LEFT);
                    graphics.setClip((screenWidth >> 1) + ((stringWidth >> 1) + 2), rowY, 12, 12);
                    graphics.drawImage(uiImage, (screenWidth >> 1) + ((stringWidth >> 1) + 2), rowY - 16, Graphics.TOP | Graphics.LEFT);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.setColor(0, 0, 0);
                    MenuList.draw(graphics);
                    redraw = false;
                }

                if (keyUp && !prevUp) {
                    prevUp = true;
                    MenuList.moveUp();
                    redraw = true;
                } else if (!keyUp) {
                    prevUp = false;
                }

                if (keyDown && !prevDown) {
                    prevDown = true;
                    MenuList.moveDown();
                    redraw = true;
                } else if (!keyDown) {
                    prevDown = false;
                }

                if (keyFire && !prevFire) {
                    if (keyFire) {
                        fireLatched = true;
                    }

                    prevFire = true;
                    languageIndex = MenuList.getCursor();
                    setLangCode();

                    for (int i = 1; i < 11; ++i) {
                        texts[i] = new StringBuffer(loadText("/loc_" + langCode, i));
                    }

                    redraw = true;
                    saveRecords();
                    if (fromMenu) {
                        layoutMenu();
                        return;
                    }

                    state = 3;
                    return;
                }
            }
            break;

            case 54: {
                // Level loading
                clearLists();
                System.gc();
                // quickStart makes the main menu's first entry show the resume text (string 6) and
                // return straight to play.
                quickStart = true;
                setTimer(99);
                bitmapText = true;

                // bitmapText starts true and is cleared when this title, at 16 pixels per character, is
                // wider than the screen, e.g. 12 characters (192 px) on a 176-pixel screen.
                texts[9] = new StringBuffer(loadText("/loc_" + langCode, 11));
                if (texts[9].length() << 4 > screenWidth) {
                    bitmapText = false;
                }

                // setPalette only defines modes 1, 3 and 99, so world 2 keeps the gradient already
                // in place. Its backdrop in drawWorldBackground is a flat colour and does not use
                // the gradient.
                setPalette(getWorld());
                WorldMap.loadTileImage(0, "/t" + getWorld() + "0", resources);
                WorldMap.loadTileImage(1, "/t" + getWorld() + "1", resources);
                WorldMap.loadTileImage(2, "/t" + getWorld() + "2", resources);
                // Only world 1 loads tile slot 3.
                if (getWorld() == 1) {
                    WorldMap.loadTileImage(3, "/t13", resources);
                }

                WorldMap.loadTileImage(4, "/p" + getWorld() + "0", resources);
                WorldMap.loadTileImage(5, "/p" + getWorld() + "1", resources);
                // Level 4 uses its own 64x32 map, and its title is the world number followed by
                // string 22. The other levels load the world's shared map file with getLevel() <<
                // 6 (0, 64, 128 or 192) as the third argument and 256 and 32 as the last two.
                if (getLevel() == 4) {
                    WorldMap.loadMap(startup, "/m40", 0, 0, 0, 0, 64, 32);
                    texts[9] = new StringBuffer(loadText("/loc_" + langCode, 22));
                    texts[9].insert(0, Integer.toString(getWorld()));
                } else {
                    WorldMap.loadMap(startup, "/m" + getWorld() + "0", getLevel() << 6, 0, 0, 0, 256, 32);
                }

                // Empty tiles become 255
                int y = WorldMap.mapHeight;

                // Scans every cell from the bottom-right. After this pass 0 appears only where
                // code later writes it, as kind-22 sprites do, and 0 blocks in every collision
                // threshold while 255 passes.
                while (--y >= 0) {
                    int columnIndex = WorldMap.mapWidth;
                    while (--columnIndex >= 0) {
                        if (WorldMap.getTile(columnIndex, y) == 0) {
                            WorldMap.setTile(columnIndex, y, 255);
                        }
                    }
                }

                // Marker tiles spawn the level's objects
                collectedCount = 0;
                y = WorldMap.mapHeight;

                while (--y >= 0) {
                    int column = WorldMap.mapWidth;
                    while (--column >= 0) {
                        int tileId;
                        // tileId is read once per cell and compared against each marker id in
                        // turn. Marker 33 places the hero at the cell's pixel position and adds an
                        // Enemy one row above it. Each cleared marker becomes 255, so the cell no
                        // longer blocks movement.
                        if ((tileId = WorldMap.getTile(column, y)) == 33) {
                            hero.spawn(column << 4, y << 4, null);
                            sprites.add(new Enemy(column, y - 1, 16, 99, 12));
                            WorldMap.setTile(column, y, 255);
                        }

                        if (tileId == 34) {
                            sprites.add(new Enemy(column, y, 16, 0, 12));
                            WorldMap.setTile(column, y, 255);
                        }

                        if (tileId == 39) {
                            sprites.add(new Enemy(column, y, 16, 1, 12));
                            WorldMap.setTile(column, y, 255);
                        }

                        if (tileId == 41) {
                            sprites.add(new Enemy(column, y, 20, 0, 4));
                            WorldMap.setTile(column, y, 255);
                        }

                        if (tileId == 42) {
                            sprites.add(new Enemy(column, y, 21, 0, 4));
                            WorldMap.setTile(column, y, 255);
                        }

                        // Each 43 marker is counted, and the total is scaled below to the number
                        // the level requires.
                        if (tileId == 43) {
                            sprites.add(new Enemy(column, y, 19, 0, 4));
                            WorldMap.setTile(column, y, 255);
                            ++collectedCount;
                        }

                        if (tileId == 44) {
                            sprites.add(new Enemy(column, y, 17, 0, 4));
                            WorldMap.setTile(column, y, 255);
                        }

                        if (tileId == 45) {
                            sprites.add(new Enemy(column, y, 23, 0, 13));
                            WorldMap.setTile(column, y, 255);
                        }

                        if (tileId == 46) {
                            sprites.add(new Enemy(column, y, 24, 0, 9));
                            WorldMap.setTile(column, y, 255);
                        }

                        // Markers 49 to 52 only spawn a sprite on levels 0 to 3 or in world 3;
                        // elsewhere the marker is just cleared.
                        if (tileId == 49) {
                            if (getLevel() < 4 || getWorld() == 3) {
                                sprites.add(new Enemy(column, y, 0, 0, 5));
                            }

                            WorldMap.setTile(column, y, 255);
                        }

                        if (tileId == 50) {
                            if (getLevel() < 4 || getWorld() == 3) {
                                sprites.add(new Enemy(column, y, 0, 1, 6));
                            }

                            WorldMap.setTile(column, y, 255);
                        }

                        if (tileId == 51) {
                            if (getLevel() < 4 || getWorld() == 3) {
                                sprites.add(new Enemy(column, y, 1, 1, 10));
                            }

                            WorldMap.setTile(column, y, 255);
                        }

                        if (tileId == 52) {
                            if (getLevel() < 4 || getWorld() == 3) {
                                sprites.add(new Enemy(column, y, 0, 2, 11));
                            }

                            WorldMap.setTile(column, y, 255);
                        }

                        // Marker 53 also fills the boss bar: 64 is its full height in pixels.
                        if (tileId == 53) {
                            sprites.add(new Enemy(column, y, 2, 2, 5));
                            bossHealth = 64;
                            WorldMap.setTile(column, y, 255);
                        }

                        // Markers 54, 55 and 56 stay in the map here. renderFrame turns ids 39 to
                        // 254 into 255 once they come near the view.
                        if (tileId == 54) {
                            sprites.add(new Enemy(column, y, 25, 0, 4));
                        }

                        if (tileId == 55) {
                            sprites.add(new Enemy(column, y, 26, 0, 4));
                        }

                        if (tileId == 56) {
                            sprites.add(new Enemy(column, y, 27, 0, 8));
                        }
                    }
                }

                // Keeps 80 percent, truncating at each step. For example, 10 markers give 1280 /
                // 100 = 12, 12 * 80 = 960 and 960 >> 7 = 7.
                collectedCount = (collectedCount << 7) / 100 * 80 >> 7;
                HudPanel.setBounds(0, (screenHeight >> 1) - 60, screenWidth, screenHeight);
                ScrollText.resetIndex();
                MenuList.resetIndex();
                // When the code is none of ru, po, it, cz and bitmapText was cleared, string 11
                // goes into the list that matches the layout. In every other case ScrollText
                // receives string 11 from the loc_uk table.
                if (langCode != "ru" && langCode != "po" && langCode != "it" && langCode != "cz" && !bitmapText) {
                    if (compactLayout) {
                        ScrollText.initLayout();
                        ScrollText.addLine(new StringBuffer(loadText("/loc_" + langCode, 11)));
                    } else {
                        MenuList.initLayout();
                        MenuList.addLine(new StringBuffer(loadText("/loc_" + langCode, 11)));
                    }
                } else {
                    ScrollText.initLayout();
                    ScrollText.addLine(new StringBuffer(loadText("/loc_uk", 11)));
                }

                // updateParticles treats effect positions as world coordinates only in state 2,
                // the state play runs in.
                state = 2;
                redraw = true;
                // Each level load saves the records. titleTimer 32 shows the title, and message
                // boxes stay closed until it reaches 0.
                saveRecords();
                displayTimer = 0;
                levelComplete = false;
                titleTimer = 32;
                return;
            }

            // End screen shared by running out of hearts and by finishing the last world;
            // getWorld() > 3 tells them apart. In the first case left retries the current level
            // through state 54 and right goes to high-score entry. In the second only right is
            // offered, and two figures stand together with effects rising between them.
            case 55: {
                // Game completed
                drawWorldBackground();
                int y = screenHeight - 32;

                // Two rows of 16-px ground tiles from tile slot 0. Starting at width / 16 + 2
                // leaves a spare column, so a partial tile at the right edge is still filled.
                int x = (screenWidth >> 4) + 2;

                while (--x >= 0) {
                    graphics.setClip(x << 4, y, 16, 16);
                    graphics.drawImage(WorldMap.tileImages[0], (x << 4) - 16, y, Graphics.TOP | Graphics.LEFT);
                    graphics.setClip(x << 4, y + 16, 16, 16);
                    graphics.drawImage(WorldMap.tileImages[0], (x << 4) - 64, y + 16, Graphics.TOP | Graphics.LEFT);
                }

                if (getFrame() % 3 == 0) {
                    effects.add(new Effect(randomBetween(0, screenWidth), randomBetween(0, screenHeight - 52), 0, 5));
                }

                updateParticles();
                HudPanel.setBounds(0, (screenHeight >> 1) - 32, screenWidth, screenHeight);
                graphics.setColor(0, 0, 0);
                if (compactLayout) {
                    ScrollText.initLayout();
                    ScrollText.draw(graphics, fontImage);
                } else {
                    MenuList.initLayout();
                    MenuList.draw(graphics);
                }

                graphics.setClip(0, 0, screenWidth, screenHeight);

                // The effect spawn is guarded by introMessage, which keeps the last value the
                // intro gave it.
                if (getWorld() > 3) {
                    if (getFrame() % 8 == 0 && introMessage < 40) {
                        effects.add(new Effect((screenWidth >> 1) + randomBetween(-16, 32), screenHeight - 64, 0, 3));
                    }

                    bonusCount = 0;
                    drawFigure((screenWidth >> 1) - 16, screenHeight - 46, 1);
                    drawFigure((screenWidth >> 1) + 12, screenHeight - 46, -1);
                }

                y = bottomBarY;
                graphics.setColor(255, 255, 255);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.fillRect(0, y, screenWidth, screenHeight - y);
                x = (screenWidth >> 4) + 1;

                while (--x >= 0) {
                    graphics.setClip(x << 4, y, 16, 3);
                    graphics.drawImage(uiImage, (x << 4) - 60, y - 28, Graphics.TOP | Graphics.LEFT);
                }

                graphics.setClip(0, 0, screenWidth, screenHeight);
                if (getWorld() < 4) {
                    TextRenderer.drawLabel(graphics, uiImage, 4, 5, texts[6], texts[7], 0xffffff, 0, false, false);
                } else {
                    TextRenderer.drawLabel(graphics, uiImage, -1, 1, null, texts[1], 0xffffff, 0, false, false);
                }

                redraw = false;
                setTimer(66);

                if (getWorld() < 4) {
                    if (keyLeft && !prevLeft) {
                        prevLeft = true;
                        redraw = true;
                        hero.reset();
                        state = 54;
                    }

                    if (keyRight && !prevRight) {
                        prevRight = true;
                        redraw = true;
                        insertHighScore();
                        return;
                    }
                } else if (keyRight && !prevRight) {
                    prevRight = true;
                    redraw = true;
                    insertHighScore();
                    return;
                }
            }
            break;

            // Example with 32-px cells: on frame 20 the squares in row 0 are 40 px and those in
            // row 2 are 24 px (40 - 16), each centred in its cell. Row r starts after frame 4r;
            // before that its size is negative, and fillRect draws nothing for a non-positive
            // size.
            case 56: {
                // Closing-squares transition, then switches to targetState
                int y = 0;
                graphics.setColor(0, 0, 0);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                int yIndex = (screenHeight >> 5) + 1;
                while (--yIndex >= 0) {
                    int xIndex = (screenWidth >> 5) + 1;
                    while (--xIndex >= 0) {
                        y = (getFrame() << 1) - (yIndex << 3);
                        graphics.fillRect((xIndex << 5) + 16 - (y >> 1), (yIndex << 5) + 16 - (y >> 1), y, y);
                    }
                }

                // On frame 49 a square is 98 - 8r px. That covers its 32-px cell for rows 0 to 8,
                // so screens up to 288 px tall are fully black when the state switches.
                if (getFrame() > 48) {
                    state = targetState;
                    return;
                }
            }
            break;

            // Name entry. The dotted placeholder from insertHighScore sits in a framed panel, with
            // a 128-px white field beneath holding TextInput's buffer centred. A grey block the
            // width of 'w' marks the cursor. Typed characters go to TextInput; left confirms and
            // right deletes.
            case 58: {
                // Player name entry
                drawBackground();
                graphics.setColor(0, 0, 0);
                drawCenteredText(texts[10].toString(), -1, 24);
                if (compactLayout) {
                    ScrollText.draw(graphics, fontImage);
                } else {
                    MenuList.draw(graphics);
                }

                HudPanel.setBounds(2, (screenHeight >> 1) - (font.getHeight() << 1), screenWidth - 4, font.getHeight() + 8);
                HudPanel.draw(graphics, GameCore.borderImage);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(0, 0, 0);
                int textX = (screenWidth >> 1) - (font.stringWidth(texts[0].toString()) >> 1);
                int textY = HudPanel.bounds[1] + 4;
                graphics.drawString(texts[0].toString(), textX, textY, Graphics.TOP | Graphics.LEFT);
                textX = (screenWidth >> 1) - 64;
                graphics.setColor(255, 255, 255);
                graphics.fillRect(textX, textY - 1, 128, font.getHeight() + 2);

                graphics.setColor(90, 90, 90);
                // Cursor x is the left edge of the centred buffer plus the width of the text
                // before cursorPos. Example: a 50-px buffer on a 176-px screen with 20 px before
                // the cursor gives 88 - 25 + 20 = 83.
                textX = (screenWidth >> 1) - (font.stringWidth(TextInput.buffer.toString()) >> 1) + font.stringWidth(TextInput.buffer.toString().substring(0, TextInput.cursorPos()));
                graphics.fillRect(textX, textY, font.charWidth('w'), font.getHeight());

                graphics.setColor(0, 0, 0);
                drawCenteredText(TextInput.buffer.toString(), -1, textY);

                int y = bottomBarY;
                graphics.setColor(255, 255, 255);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.fillRect(0, y, screenWidth, screenHeight - y);
                int x = (screenWidth >> 4) + 1;

                while (--x >= 0) {
                    graphics.setClip(x << 4, y, 16, 3);
                    graphics.drawImage(uiImage, (x << 4) - 60, y - 28, Graphics.TOP | Graphics.LEFT);
                }

                graphics.setClip(0, 0, screenWidth, screenHeight);

                if (TextInput.buffer.length() > 0) {
                    TextRenderer.drawLabel(graphics, uiImage, 4, 0, texts[3], texts[2], 0xffffff, 0, false, false);
                }

                if (charPressed) {
                    redraw = true;
                    TextInput.typeChar(charCode);
                }

                if (keyLeft && !prevLeft) {
                    prevLeft = true;
                    // An empty buffer keeps the empty name that insertHighScore put in the slot
                    // and skips saving; the table is shown either way.
                    if (TextInput.buffer.length() > 0) {
                        playerName = TextInput.buffer.toString();
                        highScoreNames[highScoreSlot] = playerName;
                        saveRecords();
                    }

                    // layoutMenu rebuilds the menu and sets state 1. The list and panel are then
                    // overwritten for the high-score table, and state moves on to 59.
                    layoutMenu();
                    HudPanel.setBounds(0, 2, screenWidth, screenHeight);
                    if (compactLayout) {
                        ScrollText.initLayout();
                        ScrollText.resetIndex();
                        ScrollText.addLine(new StringBuffer(loadText("/loc_" + langCode, 5)));
                    } else {
                        MenuList.initLayout();
                        MenuList.resetIndex();
                        MenuList.addLine(new StringBuffer(loadText("/loc_" + langCode, 5)));
                    }

                    state = 59;
                    redraw = true;
                }

                // Right deletes the character before the cursor.
                if (keyRight && !prevRight) {
                    prevRight = true;
                    if (TextInput.buffer.length() > 0) {
                        TextInput.deleteChar();
                        return;
                    }
                }
            }
            break;

            // High-score table, redrawn every frame with drifting sparkles. Names are drawn on the
            // left and scores right-aligned inside HudPanel, in 16-px rows of bitmap glyphs in
            // compact layout or font-height rows otherwise. Right returns to the menu.
            case 59: {
                // High score table
                drawBackground();
                int lineHeight = font.getHeight();
                HudPanel.setBounds(4, lineHeight << 1, screenWidth - 8, font.getHeight() * 6);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(0, 0, 0);
                if (compactLayout) {
                    ScrollText.draw(graphics, fontImage);
                } else {
                    MenuList.draw(graphics);
                }

                if (getFrame() % 3 == 0) {
                    effects.add(new Effect(randomBetween(0, screenWidth), randomBetween(0, screenHeight - 52), 0, 5));
                }

                updateParticles();
                graphics.setClip(0, 0, screenWidth, screenHeight);
                int lineY = (font.getHeight() << 1) + 8;

                for (int scoreIndex = 0; scoreIndex < 5; ++scoreIndex) {
                    scoreText = new StringBuffer(Integer.toString(highScores[scoreIndex]));
                    int textX;
                    if (compactLayout) {
                        textX = HudPanel.bounds[0] + 2;
                        // drawText only maps upper-case letters to glyph cells, and names are
                        // stored lower-case, so they are upper-cased first.
                        texts[0] = new StringBuffer(highScoreNames[scoreIndex].toUpperCase());
                        drawText(texts[0], textX, lineY);
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                    } else {
                        textX = HudPanel.bounds[0] + 8;
                        graphics.drawString(highScoreNames[scoreIndex], textX, lineY, Graphics.TOP | Graphics.LEFT);
                    }

                    if (compactLayout) {
                        textX = HudPanel.bounds[0] + HudPanel.bounds[2] - (scoreText.toString().length() << 4);
                        drawText(scoreText, textX, lineY);
                    } else {
                        textX = HudPanel.bounds[0] + HudPanel.bounds[2] - (font.stringWidth(scoreText.toString()) + 8);
                        graphics.drawString(scoreText.toString(), textX, lineY, Graphics.TOP | Graphics.LEFT);
                    }

                    if (compactLayout) {
                        lineY += 16;
                    } else {
                        lineY += font.getHeight();
                    }
                }

                graphics.setClip(0, 0, screenWidth, screenHeight);
                TextRenderer.drawLabel(graphics, uiImage, -1, 0, null, texts[2], -1, 0, false, false);
                if (keyRight && !prevRight) {
                    prevRight = true;
                    redraw = true;
                    layoutMenu();
                    return;
                }
            }
            break;

            // Results screen. The score and heart tallies count up, and each row shows the count,
            // an icon, its multiplier (5 or 100) and the running product. hero.value appears once
            // both tallies are complete. The first fire or right press completes them; the next
            // press moves on to the next level, the next world after level 4, or the end screen
            // after world 3.
            case 60: {
                // Level results
                drawWorldBackground();
                int y = screenHeight - 32;

                int x = (screenWidth >> 4) + 2;

                while (--x >= 0) {
                    graphics.setClip(x << 4, y, 16, 16);
                    graphics.drawImage(WorldMap.tileImages[0], (x << 4) - 16, y, Graphics.TOP | Graphics.LEFT);
                    graphics.setClip(x << 4, y + 16, 16, 16);
                    graphics.drawImage(WorldMap.tileImages[0], (x << 4) - 64, y + 16, Graphics.TOP | Graphics.LEFT);
                }

                if (getFrame() % 3 == 0) {
                    effects.add(new Effect(randomBetween(0, screenWidth), randomBetween(0, screenHeight - 52), 0, 5));
                }

                // On level 4 of world 3 a second figure faces the first, and kind-3 effects rise
                // near them every 8 frames.
                if (getWorld() == 3 && getLevel() == 4 && (getFrame() % 8 == 0)) {
                    effects.add(new Effect((screenWidth >> 1) + randomBetween(0, 24), screenHeight - 46, 0, 3));
                }
                updateParticles();

                bonusCount = 0;
                drawFigure((screenWidth >> 1) - 16, screenHeight - 46, 1);
                if (getWorld() == 3 && getLevel() == 4) {
                    drawFigure((screenWidth >> 1) + 12, screenHeight - 46, -1);
                }
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(24, 24, 48);
                y = 2;
                // Screens wider than 128 px get hints[0] as a heading and push the rest 18 px
                // down.
                if (screenWidth > 128) {
                    drawText(hints[0], -1, y);
                    y += 18;
                }

                // Before the last world is passed, the tag shows the world digit, a separator and
                // the level as 1-based, all cut from the 8-px uiImage strip.
                if (getWorld() < 4) {
                    x = (screenWidth >> 1) - 24;
                    graphics.setClip(x, y, 8, 16);
                    graphics.drawImage(uiImage, x - (getWorld() << 3), y, Graphics.TOP | Graphics.LEFT);
                    x += 8;
                    graphics.setClip(x, y, 16, 8);
                    graphics.drawImage(uiImage, x - 32, y - 28, Graphics.TOP | Graphics.LEFT);
                    x += 16;
                    graphics.setClip(x, y, 8, 16);
                    graphics.drawImage(uiImage, x - (getLevel() + 1 << 3), y, Graphics.TOP | Graphics.LEFT);
                }

                graphics.setClip(0, 0, screenWidth, screenHeight);

                // Count the tallies up towards their final values
                if (getFrame() % 3 == 0) {
                    if (collectedCount < hero.score) {
                        // The score tally rises 4 on every third frame and is clamped. For a score
                        // of 10 it shows 4, 8 and then 10.
                        collectedCount += 4;
                        if (collectedCount > hero.score) {
                            collectedCount = hero.score;
                        }
                    }

                    // heartTally is not reset on this screen, so the bonus tally starts from
                    // whatever value it holds.
                    if (heartTally < hero.hearts) {
                        ++heartTally;
                        if (heartTally > hero.hearts) {
                            heartTally = hero.hearts;
                        }
                    }
                }

                x = HudPanel.bounds[0] + 2;
                y = HudPanel.bounds[1] + 2;
                // Row one is the score, the panel icon, the constant 5 and collectedCount * 5
                // right-aligned. Row two, 30 px lower, gives the same for hearts with 100.
                drawNumber(hero.score, x, y, false);
                y -= 2;
                x += 24;
                graphics.setClip(x, y, 35, 20);
                graphics.drawImage(images[9], x, y - 24, Graphics.TOP | Graphics.LEFT);
                y += 2;
                x += 37;
                drawNumber(5, x, y, false);
                y -= 2;
                x = HudPanel.bounds[0] + HudPanel.bounds[2] - 2;
                drawNumber(collectedCount * 5, x, y, true);
                y += 26;
                x = HudPanel.bounds[0] + 2;
                y += 4;
                drawNumber(hero.hearts, x, y, false);
                y -= 4;
                x += 24;
                graphics.setClip(x, y, 35, 24);
                graphics.drawImage(images[9], x, y, Graphics.TOP | Graphics.LEFT);
                y += 4;
                x += 37;
                drawNumber(100, x, y, false);
                x = HudPanel.bounds[0] + HudPanel.bounds[2] - 2;
                drawNumber(heartTally * 100, x, y, true);
                // The total line appears only after both tallies have reached their targets.
                if (collectedCount == hero.score) {
                    if (heartTally == hero.hearts) {
                        drawText(hints[1], HudPanel.bounds[0] + 2, HudPanel.bounds[1] + HudPanel.bounds[3]);
                        drawNumber(hero.value, HudPanel.bounds[0] + HudPanel.bounds[2] - 2, HudPanel.bounds[1] + HudPanel.bounds[3], true);
                    }
                }

                if (screenHeight > 128) {
                    y = bottomBarY;
                    graphics.setColor(255, 255, 255);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.fillRect(0, y, screenWidth, screenHeight - y);
                    x = (screenWidth >> 4) + 1;

                    while (--x >= 0) {
                        graphics.setClip(x << 4, y, 16, 3);
                        graphics.drawImage(uiImage, (x << 4) - 60, y - 28, Graphics.TOP | Graphics.LEFT);
                    }

                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    TextRenderer.drawLabel(graphics, uiImage, -1, 3, null, texts[3], 0xffffff, 0, false, false);
                } else {
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    TextRenderer.drawLabel(graphics, uiImage, -1, 3, null, texts[3], -1, 0xffffff, false, false);
                }

                // Fire and right both advance; whichever was pressed gets its prev flag set, and
                // fire is latched so it does not carry into play.
                if (keyFire && !prevFire || keyRight && !prevRight) {
                    if (keyRight) {
                        prevRight = true;
                    } else {
                        if (keyFire) {
                            fireLatched = true;
                        }

                        prevFire = true;
                    }

                    // First press finishes the counting, the next one moves on
                    if (collectedCount < hero.score) {
                        collectedCount = hero.score;
                        hints[4] = new StringBuffer("     ");
                        hints[4].append(collectedCount * 5);
                        return;
                    }

                    if (heartTally < hero.hearts) {
                        heartTally = hero.hearts;
                        hints[5] = new StringBuffer("     ");
                        hints[5].append(heartTally * 100);
                        return;
                    }

                    redraw = true;
                    // Level 4 is the last of each world: passing it goes to level 0 of the next
                    // world. Passing world 3 switches to palette 99 and the closing string 21,
                    // clears quickStart so the menu offers a new game, and sets targetState to 55.
                    setLevel(getLevel() + 1);
                    if (getLevel() > 4) {
                        setLevel(0);
                        setWorld(getWorld() + 1);
                        if (getWorld() > 3) {
                            setPalette(99);
                            if (compactLayout) {
                                ScrollText.resetIndex();
                                ScrollText.addLine(new StringBuffer(loadText("/loc_" + langCode, 21)));
                            } else {
                                MenuList.resetIndex();
                                MenuList.addLine(new StringBuffer(loadText("/loc_" + langCode, 21)));
                            }

                            quickStart = false;
                            redraw = true;
                            targetState = 55;
                        }
                    }

                    // Level 4 needs images[5] replaced by the /a07 sheet before its sprites are
                    // built.
                    if (getLevel() == 4) {
                        images[5] = resources.load("/a07");
                    }

                    lastMessageId = -1;
                    boxStyle = 1;
                    displayTimer = 8;
                    // Past world 3 the end screen follows at once; otherwise the next level is
                    // loaded.
                    if (getWorld() > 3) {
                        state = 55;
                        return;
                    }

                    state = 54;
                    return;
                }
                break;
            }

            // Story intro. The first message pages appear in a 128-px panel while two figures
            // stand on the ground. From message 6 a group of four sprites walks in from the left,
            // and from message 8 the first figure walks off with it. Pages advance on a timer, and
            // right skips straight to the level.
            case 61: {
                // Story intro
                drawWorldBackground();
                int y = screenHeight - 32;

                int x = (screenWidth >> 4) + 2;

                while (--x >= 0) {
                    graphics.setClip(x << 4, y, 16, 16);
                    graphics.drawImage(WorldMap.tileImages[0], (x << 4) - 16, y, Graphics.TOP | Graphics.LEFT);
                    graphics.setClip(x << 4, y + 16, 16, 16);
                    graphics.drawImage(WorldMap.tileImages[0], (x << 4) - 64, y + 16, Graphics.TOP | Graphics.LEFT);
                }

                if (getFrame() % 8 == 0 && introMessage < 6) {
                    effects.add(new Effect((screenWidth >> 1) + randomBetween(-16, 32), screenHeight - 64, 0, 3));
                }

                updateParticles();
                drawFigure(boxY, screenHeight - 46, 1);
                // The second figure is drawn only until the walkers pass width/2+16.
                if (bossHealth < (screenWidth >> 1) + 16) {
                    drawFigure((screenWidth >> 1) + 16, screenHeight - 46, -1);
                }

                if (introMessage > 5) {
                    if (bossHealth < screenWidth + 128) {
                        bossHealth += 4;
                    }

                    // Draws four copies 8 px apart, trailing the group's x. Each copy takes the
                    // next of three 24-px frames in images[11], so the frames rotate along the
                    // group from one frame to the next.
                    int i = 4;
                    while (--i >= 0) {
                        x = bossHealth - (i << 3);
                        y = screenHeight - 62;
                        graphics.setClip(x, y, 24, 30);
                        graphics.drawImage(images[11], x - boxStyle, y, Graphics.TOP | Graphics.LEFT);
                        boxStyle += 24;
                        if (boxStyle > 48) {
                            boxStyle = 0;
                        }
                    }

                    if (getFrame() % 2 == 0) {
                        effects.add(new Effect(bossHealth - 24, screenHeight - 44, 0, 1));
                    }
                }

                // After message 7 the first figure moves right as well.
                if (introMessage > 7) {
                    if (boxY < screenWidth + 128) {
                        boxY += 4;
                    }

                    if (getFrame() % 2 == 0) {
                        // bonusCount steps 15 to 75 every second frame, and drawFigure reads it as
                        // the body-frame offset, so the first figure shows a walk cycle.
                        bonusCount += 15;
                        if (bonusCount > 75) {
                            bonusCount = 15;
                        }
                    }
                }

                // Every 23rd frame markIndex picks which figure gets a kind-6 effect above it; the
                // second figure only gets one while it is still drawn.
                if (getFrame() % 23 == 0) {
                    switch (markIndex) {
                        case 0:
                            effects.add(new Effect(boxY, screenHeight - 80, 0, 6));
                            break;
                        case 1:
                            if (bossHealth < (screenWidth >> 1) + 16) {
                                effects.add(new Effect((screenWidth >> 1) + 16, screenHeight - 80, 0, 6));
                            }
                            break;
                    }
                }

                HudPanel.draw(graphics, GameCore.borderImage);
                graphics.setColor(0, 0, 0);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                TextLayout.drawWrapped(texts[0], graphics);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                TextRenderer.drawLabel(graphics, uiImage, -1, 1, null, texts[4], 0xffffff, 0, TextLayout.canPop(), TextLayout.hasNextBreak());
                if (pageTimer > 0) {
                    --pageTimer;
                }

                if (keyRight && !prevRight) {
                    prevRight = true;
                    state = 54;
                }

                // When pageTimer reaches 0 the next page is shown for 48 ticks, then the next
                // message; after message lastIntroMessage the level is loaded.
                if (pageTimer == 0) {
                    // Effects are cleared at every page or message change.
                    effects.clear();
                    if (TextLayout.hasNextBreak()) {
                        TextLayout.push();
                        pageTimer = 48;
                        return;
                    }

                    ++introMessage;
                    if (introMessage > lastIntroMessage) {
                        state = 54;
                        return;
                    }

                    loadMessage(introMessage);
                }
            }
            break;
        }
    }

    /**
     * Orange backdrop with two images from the resources; a missing image is skipped.
     */
    public final void drawSplash() {
        graphics.setColor(255, 132, 41);
        graphics.fillRect(0, 0, screenWidth, screenHeight);

        try {
            graphics.drawImage(Image.createImage("/spl"), (screenWidth >> 1) - 32, (screenHeight >> 1) - 55, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(Image.createImage("/spl2"), (screenWidth >> 1) - 64, (screenHeight >> 1) + 25, Graphics.TOP | Graphics.LEFT);
        } catch (IOException e) {
        }
    }



	/**
	 * One play frame. A soft key opens the menu. While GameCore.playing is set, the hero's input
	 * and physics run, each sprite and bullet is updated and drawn, then the particles and HUD are
	 * drawn. Finishing a level or running out of hearts starts the transition. An exception inside
	 * the drawing block is printed and ends the frame.
	 */
	public final void renderFrame()
	{
		// A fresh press of either soft key marks the menu dirty, and layoutMenu then rebuilds it
		// and switches to state 1.
		if(GameCore.softLeftPressed && !GameCore.softLeftHeld)
			GameCore.menuDirty = true;
		if(GameCore.softRightPressed && !GameCore.softRightHeld)
			GameCore.menuDirty = true;
		if(GameCore.menuDirty)
			layoutMenu();
		if(GameCore.playing)
		{
			// Held flags are rebuilt from the keys every frame. fireHeld is true only on the frame
			// a new fire press is latched, and the latch keeps a held key from firing again.
			hero.upHeld = false;
			hero.leftHeld = false;
			hero.rightHeld = false;
			hero.downHeld = false;
			hero.fireHeld = false;
			if(GameCore.keyFire && !GameCore.fireLatched)
			{
				GameCore.fireLatched = true;
				hero.fireHeld = true;
			}
			hero.upHeld = GameCore.keyUp;
			hero.downHeld = GameCore.keyDown;
			hero.leftHeld = GameCore.keyLeft;
			hero.rightHeld = GameCore.keyRight;
			// While invulnerableTimer runs, horizontal speed decays by one sub-unit per frame instead
			// of stopping dead. At 0 the invulnerable flag is dropped.
			if(hero.invulnerableTimer > 0)
				hero.invulnerableTimer--;
			else
				hero.invulnerable = false;
			// While lockTimer runs, input does nothing except clear the sideways flags. The locked
			// branch further down moves the hero without any tile tests.
			if(hero.lockTimer == 0)
			{
				if(hero.upHeld)
				{
					if((hero.onGround || hero.onLift) && !hero.falling)
					{
						// Positions are in 1/16-pixel sub-units. -156 is 9.75 px per frame upward.
						// gravity is added to fallSpeed each frame. With 12 while up is held, the jump
						// peaks after 13 frames (156 / 12).
						hero.fallSpeed = -156;
						hero.gravity = 12;
						hero.jumpPhase = 1;
					}
					hero.upFrames++;
				} else
				{
					// Releasing up ends the held phase. Releasing within the first 10 frames
					// raises gravity to 26 for a short hop. Example: after 5 held frames the speed
					// is -156 + 60 = -96, and adding 26 a frame stops the rise about 4 frames
					// later.
					if(hero.jumpPhase == 1)
						hero.jumpPhase = 2;
					if(hero.upFrames < 10)
						hero.gravity = 26;
				}
				// A fresh fire press with no cooldown running sets fireCooldown to 6; it counts
				// down by one per frame below.
				if(hero.fireHeld && hero.fireCooldown == 0)
					hero.fireCooldown = 6;
				if(hero.leftHeld)
				{
					// 48 sub-units is 3 px per frame. facing follows the last direction pressed,
					// and the wall test later checks the side the hero faces.
					hero.xSpeed = -48;
					hero.facing = -1;
				} else
				if(hero.rightHeld)
				{
					hero.xSpeed = 48;
					hero.facing = 1;
				} else
				if(hero.invulnerableTimer > 0)
				{
					if(hero.xSpeed < 0)
						hero.xSpeed++;
					else
					if(hero.xSpeed > 0)
						hero.xSpeed--;
				} else
				{
					// With no direction held and no invulnerability, the hero stops at once.
					hero.xSpeed = 0;
				}
			} else
			{
				hero.leftHeld = false;
				hero.rightHeld = false;
			}
			// The sprite-row animation advances once every three frames, with animDelay counting 2,
			// 1, 0.
			if(hero.animDelay > 0)
				hero.animDelay--;
			else
			{
				hero.animDelay = 2;
				if(hero.onGround || hero.onLift)
				{
					if(hero.xSpeed != 0)
					{
						// Walk rows advance by rowStep and wrap from above 75 back to 15.
						// For example, a step of 15 cycles 15, 30, 45, 60, 75. Row 0 is standing
						// still, 90 is rising and 105 is falling.
						hero.spriteRow += hero.rowStep;
						if(hero.spriteRow > 75)
							hero.spriteRow = 15;
					} else
					if(hero.onGround)
						hero.spriteRow = 0;
				} else
				if(hero.fallSpeed < 0)
					hero.spriteRow = 90;
				else
					hero.spriteRow = 105;
			}
			if(hero.fireCooldown > 0)
				hero.fireCooldown--;
			// Locked movement applies gravity and both speeds with no tile tests, so a hero that
			// took a fatal hit can fall through the map. When the lock ends with hearts left, the
			// hero respawns at the checkpoint, whose sub-unit position is shifted to pixels.
			if(hero.lockTimer > 0)
			{
				hero.lockTimer--;
				if(hero.fallSpeed < 156)
					hero.fallSpeed += hero.gravity;
				hero.fixedX += hero.xSpeed;
				hero.fixedY += hero.fallSpeed;
				hero.pixelX = hero.fixedX >> 4;
				hero.pixelY = hero.fixedY >> 4;
				// respawn at the last checkpoint once the lock runs out
				if(hero.lockTimer == 0 && hero.hearts >= 0)
					hero.spawn(hero.checkpointX >> 4, hero.checkpointY >> 4, null);
			} else
			{
				// The tile probes use the position one step ahead: fixed position plus speed,
				// shifted right 4 into pixels. The left edge is clamped at 0.
				hero.pixelX = hero.fixedX + hero.xSpeed >> 4;
				hero.pixelY = hero.fixedY + hero.fallSpeed >> 4;
				if(hero.pixelX < 0)
					hero.pixelX = 0;
				// Probes the cell under the feet centre (x + 8, y + 15). Tile 15 there calls
				// takeHit with 255 and the hero's facing reversed. Every probe stays inside the
				// 64x32 map before reading a tile.
				int probeX = hero.pixelX + 8 >> 4;
				int probeY = hero.pixelY + 15 >> 4;
				if(probeX >= 0 && probeY >= 0 && probeX <= 63 && probeY <= 31 && WorldMap.getTile(probeX, probeY) == 15)
					hero.takeHit(255, -hero.facing);
				// Rising: the head row is probed at x + 4 and x + 12, and both tiles must be above
				// lastSolidTile to keep rising. Otherwise the speed is zeroed and the hero is
				// placed 1 px below that row. Example: a head in row 5 gives pixelY 97.
				if(hero.fallSpeed < 0)
				{
					int leftX = hero.pixelX + 4 >> 4;
					int rightX = hero.pixelX + 12 >> 4;
					int rowY;
					if((rowY = hero.pixelY >> 4) >= 0 && rowY < 31 && leftX >= 0 && rightX < 63)
					{
						if(WorldMap.getTile(leftX, rowY) > WorldMap.lastSolidTile && WorldMap.getTile(rightX, rowY) > WorldMap.lastSolidTile)
						{
							hero.onGround = false;
							if(hero.fallSpeed < 156)
								hero.fallSpeed += hero.gravity;
						} else
						{
							hero.fallSpeed = 0;
							hero.pixelY = (rowY << 4) + 16 + 1;
							hero.fixedY = hero.pixelY << 4;
						}
					} else
					{
						hero.onGround = false;
						if(hero.fallSpeed < 156)
							hero.fallSpeed += hero.gravity;
					}
				} else
				{
					// Falling or standing: the probes look at the row just below the feet, at the
					// same two columns.
					int leftX = hero.pixelX + 4 >> 4;
					int rightX = hero.pixelX + 12 >> 4;
					int rowY;
					if((rowY = hero.pixelY + 16 >> 4) >= 0 && rowY < 31 && leftX >= 0 && leftX < 64)
					{
						// Holding down (downHeld) swaps the landing threshold from lastFloorTile
						// to lastSolidTile. Tile values between those two thresholds are therefore
						// standable in one case and passable in the other. Tile 15 is never landed
						// on.
						int threshold;
						if(hero.downHeld)
							threshold = WorldMap.lastSolidTile;
						else
							threshold = WorldMap.lastFloorTile;
						if((WorldMap.getTile(leftX, rowY) > threshold && WorldMap.getTile(rightX, rowY) > threshold) || WorldMap.getTile(leftX, rowY) == 15)
						{
							hero.onGround = false;
							// Holding down over a tile above lastSolidTile also moves the hero 48
							// sub-units (3 px) lower, so the feet pass below the tile's top.
							if(WorldMap.getTile(leftX, rowY) > WorldMap.lastSolidTile && hero.downHeld)
								hero.fixedY += 48;
							if(hero.fallSpeed < 156)
								hero.fallSpeed += hero.gravity;
						} else
						{
							// Landing adds a dust effect on the first frame of contact, resets
							// kills, upFrames and the fall, sets gravity to 1, and snaps the feet
							// onto the tile row. Example: feet in row 12 give pixelY 176.
							if(!hero.onGround)
								effects.add(new Effect(hero.pixelX, hero.pixelY + 4, 0, 1));
							hero.onGround = true;
							hero.kills = 0;
							hero.falling = false;
							hero.upFrames = 0;
							hero.fallSpeed = 0;
							hero.gravity = 1;
							hero.pixelY = (rowY << 4) - 16;
							hero.fixedY = hero.pixelY << 4;
							// standing on a checkpoint tile stores the respawn position
							if(WorldMap.getTile(leftX, rowY) != 0 && WorldMap.getTile(leftX, rowY) < 15)
							{
								hero.checkpointX = hero.fixedX;
								hero.checkpointY = hero.fixedY;
								hero.respawned = false;
							}
						}
					} else
					if(leftX > 62 && rowY >= 0)
					{
						if(!hero.onGround)
							effects.add(new Effect(hero.pixelX, hero.pixelY + 4, 0, 1));
						hero.onGround = true;
						hero.kills = 0;
						hero.falling = false;
						hero.pixelY = (rowY << 4) - 16;
					} else
					{
						hero.onGround = false;
						if(hero.fallSpeed < 156)
							hero.fallSpeed += hero.gravity;
					}
				}
				// Wall test at half height on the side the hero faces, not the side it moves
				// toward. A blocking tile zeroes xSpeed and places the hero flush against it.
				int midRow = hero.pixelY + (hero.height >> 1) >> 4;
				if(hero.facing < 0)
				{
					int wallX = hero.pixelX >> 4;
					hero.spriteColumn = 24;
					if(midRow >= 0 && midRow < 31 && wallX >= 0 && wallX <= 63 && WorldMap.getTile(wallX, midRow) <= WorldMap.lastSolidTile)
					{
						hero.xSpeed = 0;
						hero.pixelX = (wallX << 4) + 16;
						hero.fixedX = hero.pixelX << 4;
					}
				} else
				if(hero.facing > 0)
				{
					int wallX = hero.pixelX + 16 >> 4;
					hero.spriteColumn = 0;
					if(midRow >= 0 && midRow < 31 && wallX >= 0 && wallX <= 63 && WorldMap.getTile(wallX, midRow) <= WorldMap.lastSolidTile)
					{
						hero.xSpeed = 0;
						hero.pixelX = (wallX << 4) - 16;
						hero.fixedX = hero.pixelX << 4;
					}
				}
				// The final move applies whatever speeds the tests above left; the earlier probe
				// positions were only predictions.
				hero.fixedX += hero.xSpeed;
				hero.fixedY += hero.fallSpeed;
				hero.pixelX = hero.fixedX >> 4;
				hero.pixelY = hero.fixedY >> 4;
				// The top is clamped at 8 px. Below 496 px, one tile above the 512-px bottom of a
				// 32-row map, the hero takes a 255 hit.
				if(hero.pixelY < 8)
				{
					hero.pixelY = 8;
					hero.fixedY = hero.pixelY << 4;
				}
				if(hero.pixelY > 496)
					hero.takeHit(255, -hero.facing);
				hero.onLift = false;
			}
			GameCore.graphics.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
			try
			{
				// The camera follows only while the hero is not locked, so a locked hero falls out
				// of view.
				if(hero.lockTimer == 0)
					WorldMap.scrollTo(hero.pixelX, hero.pixelY);
				// Clears marker ids 39 to 254 from one tile before the view to two tiles past it,
				// so markers the level load kept are wiped as they come near.
				int startY = WorldMap.tileRow + WorldMap.tilesDown + 2;
				int rowCount = WorldMap.tilesDown + 4;
				while(--rowCount >= 0)
				{
					int startX = WorldMap.tileColumn + WorldMap.tilesAcross + 2;
					int colCount = WorldMap.tilesAcross + 4;
					while(--colCount >= 0)
					{
						int tile;
						if(startX >= 0 && startY >= 0 && startX < WorldMap.mapWidth && startY < WorldMap.mapHeight && (tile = WorldMap.getTile(startX, startY)) > 38 && tile < 255)
							WorldMap.setTile(startX, startY, 255);
						startX--;
					}
					startY--;
				}
				drawWorldBackground();
				WorldMap.drawMap(GameCore.graphics);
				// Sprites are walked from the top index down. Removed sprites leave null slots, so
				// removing one during the walk does not shift the indices still to come.
				int spriteIndex = sprites.count;
				while(--spriteIndex >= 0)
				{
					Enemy enemy;
					if((enemy = (Enemy)sprites.items[spriteIndex]) != null)
					{
						boolean inRange = false;
						boolean nearRange = false;
						// inRange means the hero's box (x to x + 21, y - 8 to y + 24) overlaps the
						// sprite, and never holds while the hero is locked. nearRange uses a wider
						// margin: 48 px left of and above the sprite, 64 px right of its x and
						// below its bottom.
						if(hero.lockTimer == 0 && hero.pixelX <= enemy.pixelX + enemy.width && hero.pixelX + 21 >= enemy.pixelX && hero.pixelY - 8 <= enemy.pixelY + enemy.height && hero.pixelY + 24 >= enemy.pixelY)
							inRange = true;
						if(hero.pixelX <= enemy.pixelX + 64 && hero.pixelX + 21 >= enemy.pixelX - 48 && hero.pixelY <= enemy.pixelY + enemy.height + 64 && hero.pixelY + 16 >= enemy.pixelY - 48)
							nearRange = true;
						int tileRowE = enemy.pixelY >> 4;
						int tileColE = enemy.pixelX >> 4;
						enemyDone:
						{
							// A sprite whose top-left leaves the 64x32 tile grid is removed.
							if(tileRowE <= 31 && tileColE <= 63 && tileColE >= 0 && tileRowE >= 0)
							{
								// Inside this switch, break enemyDone keeps the sprite, while
								// break kindSwitch reaches the line after the switch that marks it
								// dying. Unknown kinds keep their sprite and skip updating.
								kindSwitch:
								switch(enemy.kind)
								{
								// Kind 0 walks with moveOnMap, its y lowered by 14 px only for
								// that call. When its pause ends, it checks its variant's attack
								// box in the direction it faces: variant 0 lunges (state 5), 1
								// fires a bullet and pauses (state 6), 2 hops (state 7). State 98
								// starts a fall, and 99 falls until past 512 px and is removed.
								case 0:
									switch(enemy.state)
									{
									case 0:
										enemy.pixelY += 14;
										enemy.moveOnMap(map);
										enemy.pixelY -= 14;
										if(enemy.xSpeed < 0)
											enemy.pose = 30;
										else
											enemy.pose = 0;
										enemy.animate();
										// In the air the frame jumps to width * 4; standing still
										// uses frame 0.
										if(!enemy.onGround)
											enemy.animFrame = enemy.width << 2;
										else
										if(enemy.xSpeed == 0)
											enemy.animFrame = 0;
										enemy.pixelX += enemy.xSpeed;
										enemy.pixelY += enemy.ySpeed;
										if(enemy.substate > 0)
										{
											enemy.substate--;
											break;
										}
										switch(enemy.variant)
										{
										case 0:
											// Attack boxes: within roughly a body height
											// vertically, and on the facing side either up to 32
											// px left of x or 30 to 62 px right of it.
											if(hero.pixelY + 16 > enemy.pixelY && hero.pixelY < enemy.pixelY + 24 && hero.pixelY > enemy.pixelY - 8 && ((hero.pixelX < enemy.pixelX && hero.pixelX > enemy.pixelX - 32 && enemy.direction < 0) || (hero.pixelX > enemy.pixelX + 30 && hero.pixelX < enemy.pixelX + 62 && enemy.direction > 0)))
											{
												// The lunge widens the box to 48 px for its wider
												// frame, adds a small upward push, and stores in
												// homeY the ground height it lands back on.
												enemy.state = 5;
												enemy.width = 48;
												enemy.animFrame = 72;
												enemy.ySpeed = -4;
												if(hero.pixelX < enemy.pixelX)
													enemy.xSpeed = -4;
												else
													enemy.xSpeed = 4;
												enemy.homeY = enemy.pixelY;
											}
											break;

										case 1:
											if(hero.pixelY + 16 > enemy.pixelY - 8 && hero.pixelY < enemy.pixelY + 24 && hero.pixelY > enemy.pixelY - 8 && ((hero.pixelX < enemy.pixelX && hero.pixelX > enemy.pixelX - 32 && enemy.direction < 0) || (hero.pixelX > enemy.pixelX + 32 && hero.pixelX < enemy.pixelX + 62 && enemy.direction > 0)))
											{
												enemy.state = 6;
												enemy.substate = 12;
												enemy.animFrame = 72;
												bullets.add(new Bullet(enemy.pixelX, enemy.pixelY, enemy.direction << 3));
											}
											break;

										case 2:
											if(hero.pixelY + 16 > enemy.pixelY - 8 && hero.pixelY < enemy.pixelY + 24 && hero.pixelY > enemy.pixelY - 8 && ((hero.pixelX < enemy.pixelX && hero.pixelX > enemy.pixelX - 32 && enemy.direction < 0) || (hero.pixelX > enemy.pixelX + 30 && hero.pixelX < enemy.pixelX + 62 && enemy.direction > 0)))
											{
												enemy.state = 7;
												enemy.animFrame = 72;
												enemy.ySpeed = -4;
												if(hero.pixelX < enemy.pixelX)
													enemy.xSpeed = -4;
												else
													enemy.xSpeed = 4;
												enemy.homeY = enemy.pixelY;
											}
											break;

										default:
											break;
										}
										break;

									// Lunge and hop arcs use gravity 1 up to 6 and end once y
									// passes homeY. They restore width 24, a walk speed of 2 and a
									// 12-frame pause.
									case 5:
										if(enemy.ySpeed < 6)
											enemy.ySpeed++;
										enemy.pixelX += enemy.xSpeed;
										enemy.pixelY += enemy.ySpeed;
										if(enemy.pixelY > enemy.homeY)
										{
											enemy.pixelY = enemy.homeY;
											enemy.width = 24;
											enemy.animFrame = 0;
											enemy.frameStep = 24;
											enemy.state = 0;
											enemy.substate = 12;
											if(enemy.direction < 0)
												enemy.xSpeed = -2;
											else
												enemy.xSpeed = 2;
											enemy.ySpeed = 0;
										}
										break;

									case 6:
										if(enemy.substate > 0)
										{
											enemy.substate--;
											break;
										}
										enemy.state = 0;
										enemy.substate = 14;
										enemy.animFrame = 0;
										enemy.frameStep = 24;
										if(enemy.direction < 0)
										{
											enemy.xSpeed = -2;
											break;
										}
										enemy.xSpeed = 2;
										break;

									case 7:
										if(enemy.ySpeed < 6)
											enemy.ySpeed++;
										enemy.pixelX += enemy.xSpeed;
										enemy.pixelY += enemy.ySpeed;
										if(enemy.pixelY > enemy.homeY)
										{
											enemy.pixelY = enemy.homeY;
											enemy.animFrame = 0;
											enemy.frameStep = 24;
											enemy.state = 0;
											enemy.substate = 12;
											if(enemy.direction < 0)
												enemy.xSpeed = -2;
											else
												enemy.xSpeed = 2;
											enemy.ySpeed = 0;
										}
										break;

									// State 98 sets up the fall once: upward speed 4, a 24x30 box
									// and a frame chosen by variant. State 99 then falls with
									// gravity up to 13 and flips pose between 0 and 30 every four
									// frames.
									case 98:
										enemy.frameCounter = 3;
										enemy.ySpeed = -4;
										enemy.width = 24;
										enemy.height = 30;
										if(enemy.direction < 0)
											enemy.xSpeed = -2;
										else
											enemy.xSpeed = 2;
										switch(enemy.variant)
										{
										case 0:
											enemy.animFrame = 120;
											break;

										default:
											enemy.animFrame = 96;
											break;
										}
										enemy.state = 99;
										break;

									case 99:
										if(enemy.ySpeed < 13)
											enemy.ySpeed++;
										if(enemy.frameCounter > 0)
										{
											enemy.frameCounter--;
										} else
										{
											enemy.pose = 30 - enemy.pose;
											enemy.frameCounter = 3;
										}
										enemy.pixelY += enemy.ySpeed;
										if(enemy.pixelY > 512)
											enemy.dying = true;
										break;

									default:
										break;
									}
									// Touching the hero only counts before the fall states.
									if(inRange && enemy.state < 98)
										enemy.collidePlayer(effects, hero);
									break enemyDone;

								// Kind 1 turns to face the hero and waits out substate. It then
								// jumps at -8, gains 1 per frame up to 12, lands back on homeY and
								// waits 24 frames.
								case 1:
									switch(enemy.state)
									{
									case 0:
										if(hero.pixelX < enemy.pixelX)
										{
											enemy.direction = -1;
											enemy.pose = 30;
										} else
										{
											enemy.direction = 1;
											enemy.pose = 0;
										}
										if(enemy.substate > 0)
										{
											enemy.substate--;
											break;
										}
										enemy.state = 1;
										enemy.animFrame = 24;
										enemy.ySpeed = -8;
										break;

									case 1:
										// Example: from -8 it rises 36 px and is back on homeY
										// after 17 frames.
										enemy.pixelY += enemy.ySpeed;
										if(enemy.ySpeed < 12)
											enemy.ySpeed++;
										if(enemy.pixelY >= enemy.homeY)
										{
											enemy.pixelY = enemy.homeY;
											enemy.substate = 24;
											enemy.state = 0;
											enemy.animFrame = 0;
										}
										break;

									case 98:
										enemy.frameCounter = 3;
										enemy.ySpeed = -4;
										enemy.width = 24;
										enemy.height = 30;
										if(enemy.direction < 0)
											enemy.xSpeed = -2;
										else
											enemy.xSpeed = 2;
										enemy.animFrame = 48;
										enemy.state = 99;
										break;

									case 99:
										if(enemy.ySpeed < 13)
											enemy.ySpeed++;
										if(enemy.frameCounter > 0)
										{
											enemy.frameCounter--;
										} else
										{
											enemy.pose = 30 - enemy.pose;
											enemy.frameCounter = 3;
										}
										enemy.pixelY += enemy.ySpeed;
										if(enemy.pixelY > 512)
											enemy.dying = true;
										break;

									default:
										break;
									}
									if(inRange && enemy.state < 99)
										enemy.collidePlayer(effects, hero);
									break enemyDone;

								// Kind 2 walks like kind 0 but faster while the hero's kills
								// exceed 3, turns to follow the hero, and picks a random attack
								// each time its pause ends. The bar shown in the HUD reads its
								// health.
								case 2:
									attackSwitch:
									switch(enemy.state)
									{
									case 0:
										enemy.pixelY += 14;
										enemy.moveOnMap(map);
										enemy.pixelY -= 14;
										if(enemy.xSpeed < 0)
											enemy.pose = 30;
										else
											enemy.pose = 0;
										enemy.animate();
										if(enemy.delay > 0)
											enemy.delay--;
										else
											GameCore.randomBetween(22, 4);
										if(!enemy.onGround)
											enemy.animFrame = enemy.width << 2;
										else
										if(enemy.xSpeed == 0)
											enemy.animFrame = 0;
										enemy.pixelX += enemy.xSpeed;
										enemy.pixelY += enemy.ySpeed;
										// The sprite chases at 6 px per frame when the hero's
										// kills are above 3, and at 2 otherwise. It turns when
										// the hero is more than 48 px behind on the left or 32 px
										// on the right.
										if(hero.kills > 3)
										{
											enemy.turnSpeed = 6;
											if(enemy.xSpeed < 0)
												enemy.xSpeed = -enemy.turnSpeed;
											else
												enemy.xSpeed = enemy.turnSpeed;
										} else
										{
											enemy.turnSpeed = 2;
											if(enemy.xSpeed < 0)
												enemy.xSpeed = -enemy.turnSpeed;
											else
												enemy.xSpeed = enemy.turnSpeed;
										}
										if(hero.pixelX < enemy.pixelX - 48 && enemy.xSpeed > 0)
											enemy.xSpeed = -enemy.xSpeed;
										else
										if(hero.pixelX > enemy.pixelX + 32 && enemy.xSpeed < 0)
											enemy.xSpeed = -enemy.xSpeed;
										// When the pause ends, the random variant picks an attack.
										// If its box does not hold the hero, break attackSwitch
										// skips the homeY line; if it does, the inner break
										// reaches homeY = pixelY below.
										if(enemy.substate > 0)
										{
											enemy.substate--;
											break;
										}
										enemy.variant = GameCore.randomBetween(0, 3);
										switch(enemy.variant)
										{
										case 0:
											if(hero.pixelY + 24 > enemy.pixelY - 8 && hero.pixelY < enemy.pixelY + 24 && ((hero.pixelX < enemy.pixelX && hero.pixelX > enemy.pixelX - 32 && enemy.direction < 0) || (hero.pixelX > enemy.pixelX + 30 && hero.pixelX < enemy.pixelX + 62 && enemy.direction > 0)))
											{
												enemy.state = 5;
												enemy.width = 48;
												enemy.ySpeed = -4;
												if(hero.pixelX < enemy.pixelX)
												{
													enemy.xSpeed = -4;
													enemy.animFrame = 46;
												} else
												{
													enemy.xSpeed = 4;
													enemy.animFrame = 0;
												}
												enemy.pose = 60;
												break;
											}
											break attackSwitch;

										case 1:
											if(hero.pixelY + 24 > enemy.pixelY - 8 && hero.pixelY < enemy.pixelY + 24 && ((hero.pixelX < enemy.pixelX && hero.pixelX > enemy.pixelX - 32 && enemy.direction < 0) || (hero.pixelX > enemy.pixelX + 32 && hero.pixelX < enemy.pixelX + 62 && enemy.direction > 0)))
											{
												enemy.state = 6;
												enemy.substate = 12;
												enemy.animFrame = 96;
												bullets.add(new Bullet(enemy.pixelX, enemy.pixelY, enemy.direction << 3));
											}
											break attackSwitch;

										case 2:
											if(hero.pixelY + 24 > enemy.pixelY - 8 && hero.pixelY < enemy.pixelY + 24 && ((hero.pixelX < enemy.pixelX && hero.pixelX > enemy.pixelX - 32 && enemy.direction < 0) || (hero.pixelX > enemy.pixelX + 30 && hero.pixelX < enemy.pixelX + 62 && enemy.direction > 0)))
											{
												enemy.state = 7;
												enemy.animFrame = 72;
												enemy.ySpeed = -4;
												if(hero.pixelX < enemy.pixelX)
												{
													enemy.xSpeed = -4;
													break;
												}
												enemy.xSpeed = 4;
												break;
											}
											break attackSwitch;

										default:
											break attackSwitch;
										}
										enemy.homeY = enemy.pixelY;
										break;

									case 5:
										if(enemy.ySpeed < 6)
											enemy.ySpeed++;
										enemy.pixelX += enemy.xSpeed;
										enemy.pixelY += enemy.ySpeed;
										if(enemy.pixelY > enemy.homeY)
										{
											enemy.pixelY = enemy.homeY;
											enemy.width = 24;
											enemy.animFrame = 0;
											enemy.frameStep = 24;
											enemy.state = 0;
											enemy.substate = 12;
											if(enemy.direction < 0)
												enemy.xSpeed = -2;
											else
												enemy.xSpeed = 2;
											enemy.ySpeed = 0;
										}
										// After an attack, delay becomes 24 while the hero is
										// near, and the walking state counts it down.
										if(nearRange && enemy.delay == 0)
											enemy.delay = 24;
										break;

									case 6:
										if(enemy.substate > 0)
											enemy.substate--;
										else
										{
											enemy.state = 0;
											enemy.substate = 14;
											enemy.animFrame = 0;
											enemy.frameStep = 24;
											if(enemy.direction < 0)
												enemy.xSpeed = -2;
											else
												enemy.xSpeed = 2;
										}
										if(nearRange && enemy.delay == 0)
											enemy.delay = 24;
										break;

									case 7:
										if(enemy.ySpeed < 6)
											enemy.ySpeed++;
										enemy.pixelX += enemy.xSpeed;
										enemy.pixelY += enemy.ySpeed;
										if(enemy.pixelY > enemy.homeY)
										{
											enemy.pixelY = enemy.homeY;
											enemy.animFrame = 0;
											enemy.frameStep = 24;
											enemy.state = 0;
											enemy.substate = 12;
											if(enemy.direction < 0)
												enemy.xSpeed = -2;
											else
												enemy.xSpeed = 2;
											enemy.ySpeed = 0;
										}
										if(nearRange && enemy.delay == 0)
											enemy.delay = 24;
										break;

									case 98:
										enemy.frameCounter = 3;
										enemy.ySpeed = -4;
										enemy.width = 24;
										enemy.height = 30;
										if(enemy.direction < 0)
											enemy.xSpeed = -2;
										else
											enemy.xSpeed = 2;
										switch(enemy.variant)
										{
										case 0:
											enemy.animFrame = 120;
											break;

										default:
											enemy.animFrame = 96;
											break;
										}
										enemy.state = 99;
										break;

									case 99:
										if(enemy.ySpeed < 13)
											enemy.ySpeed++;
										if(enemy.frameCounter > 0)
										{
											enemy.frameCounter--;
										} else
										{
											enemy.pose = 30 - enemy.pose;
											enemy.frameCounter = 3;
										}
										enemy.pixelY += enemy.ySpeed;
										if(enemy.pixelY > 512)
											enemy.dying = true;
										break;

									default:
										break;
									}
									if(inRange && enemy.state < 99)
										enemy.collidePlayer(effects, hero);
									break enemyDone;

								// Kind 16 is the goal. With the hero standing inside it and
								// collectedCount at 0 or less, it holds the hero for 24 frames and
								// is then removed, which completes the level. Otherwise it enters
								// state 2, and the drawing code shows message 10 once and resets
								// it. States 6 and 7 wait for bossHealth to reach 0.
								case 16:
									switch(enemy.state)
									{
									case 0:
										if(hero.pixelX > enemy.pixelX + 8 && hero.pixelX + 24 < enemy.pixelX + 40 && hero.pixelY >= enemy.pixelY && hero.pixelY < enemy.pixelY + 43 && hero.onGround)
										{
											if(collectedCount <= 0)
											{
												enemy.state = 1;
												enemy.substate = 24;
												hero.invulnerable = true;
												enemy.heldX = hero.pixelX;
											} else
											{
												enemy.state = 2;
											}
										}
										break;

									case 1:
										if(enemy.substate > 0)
										{
											enemy.substate--;
											if(enemy.substate % 6 == 0)
												effects.add(new Effect(enemy.pixelX + 18, enemy.pixelY - 10, 0, 3));
											hero.invulnerable = true;
											// During the hold the hero is pinned at heldX with no
											// speed and kept invulnerable, while an effect rises
											// every 6 frames.
											hero.pixelX = enemy.heldX;
											hero.fixedX = hero.pixelX << 4;
											hero.xSpeed = 0;
											break;
										}
										enemy.dying = true;
										break;

									case 5:
										if(enemy.substate > 0)
										{
											enemy.substate--;
											break;
										}
										enemy.dying = true;
										for(int c = 4; --c >= 0;)
											effects.add(new Effect(enemy.pixelX, enemy.pixelY + (c << 3), 0, 1));

										break;

									case 6:
										if(inRange && bossHealth == 0)
										{
											enemy.state = 1;
											enemy.substate = 24;
											hero.invulnerable = true;
											enemy.heldX = hero.pixelX;
											enemy.animFrame = 72;
											enemy.width = 24;
											enemy.height = 30;
											// State 6 becomes a 24x30 sprite 13 px lower and moves
											// straight to the hold when the hero touches it after
											// bossHealth has reached 0.
											enemy.pixelY += 13;
											for(int c = 6; --c >= 0;)
												effects.add(new Effect(enemy.pixelX + 20, enemy.pixelY + 16, 0, 7));

											effects.add(new Effect(enemy.pixelX, enemy.pixelY + 16, 0, 1));
											effects.add(new Effect(enemy.pixelX + 24, enemy.pixelY + 16, 0, 1));
										}
										break;

									case 7:
										if(bossHealth == 0)
										{
											enemy.visible = true;
											enemy.state = 0;
										}
										break;

									default:
										break;
									}
									break enemyDone;

								// Kind 17 is a lift that reads stop tiles at its own position. It
								// travels up 2 px a frame until tile 38 (state 1) and down until
								// 36 (state 3). Sideways it travels left until 37 is one tile
								// right (state 5) and right until 35 is two tiles right (state 7),
								// with 24-frame pauses between legs.
								case 17:
									switch(enemy.state)
									{
									case 0:
										// At a stop, a hero in the column band more than 32 px
										// above calls the lift up, and one more than 24 px below
										// calls it down. Standing on it for 16 frames sends it the
										// other way; stepping off restarts that count.
										if(hero.pixelX > enemy.pixelX - 32 && hero.pixelX < enemy.pixelX + 56)
										{
											if(hero.pixelY < enemy.pixelY - 32)
												enemy.state = 1;
											else
											if(hero.pixelY > enemy.pixelY + 24)
												enemy.state = 3;
										}
										enemy.ySpeed = 0;
										enemy.xSpeed = 0;
										if(inRange)
										{
											if(enemy.substate > 0)
												enemy.substate--;
											else
												enemy.state = 1;
										} else
										{
											enemy.substate = 16;
										}
										break;

									case 1:
										if(WorldMap.getTile(enemy.pixelX >> 4, enemy.pixelY >> 4) == 38)
										{
											enemy.state = 2;
											enemy.substate = 24;
											enemy.ySpeed = 0;
											break;
										}
										enemy.ySpeed = -2;
										break;

									case 2:
										enemy.ySpeed = 0;
										if(hero.pixelX > enemy.pixelX - 32 && hero.pixelX < enemy.pixelX + 56)
										{
											if(hero.pixelY < enemy.pixelY - 32)
												enemy.state = 1;
											else
											if(hero.pixelY > enemy.pixelY + 24)
												enemy.state = 3;
										}
										if(inRange)
										{
											if(enemy.substate > 0)
												enemy.substate--;
											else
												enemy.state = 3;
										} else
										{
											enemy.substate = 16;
										}
										break;

									case 3:
										if(WorldMap.getTile(enemy.pixelX >> 4, enemy.pixelY >> 4) == 36)
										{
											enemy.ySpeed = 0;
											enemy.state = 0;
											enemy.substate = 24;
											break;
										}
										enemy.ySpeed = 2;
										break;

									case 4:
										enemy.xSpeed = 0;
										if(enemy.substate > 0)
										{
											enemy.substate--;
											break;
										}
										enemy.state = 5;
										break;

									case 5:
										if(WorldMap.getTile((enemy.pixelX >> 4) + 1, enemy.pixelY >> 4) == 37)
										{
											enemy.state = 6;
											enemy.substate = 24;
											enemy.xSpeed = 2;
											break;
										}
										enemy.xSpeed = -2;
										break;

									case 6:
										enemy.xSpeed = 0;
										if(enemy.substate > 0)
										{
											enemy.substate--;
											break;
										}
										enemy.state = 7;
										break;

									case 7:
										if(WorldMap.getTile((enemy.pixelX >> 4) + 2, enemy.pixelY >> 4) == 35)
										{
											enemy.xSpeed = -2;
											enemy.state = 4;
											enemy.substate = 24;
											break;
										}
										enemy.xSpeed = 2;
										break;

									default:
										break;
									}
									enemy.pixelX += enemy.xSpeed;
									enemy.pixelY += enemy.ySpeed;
									// the hero rides along on the platform
									if(inRange && hero.fallSpeed >= 0 && hero.pixelY < enemy.pixelY && !hero.onGround)
									{
										// The rider's feet are placed 15 px above the lift's top,
										// plus this frame's vertical step, and the lift's sideways
										// step is added to the hero's x.
										hero.pixelY = enemy.pixelY - 15 + enemy.ySpeed;
										hero.pixelX += enemy.xSpeed;
										hero.fixedY = hero.pixelY << 4;
										hero.fixedX = hero.pixelX << 4;
										hero.fallSpeed = 0;
										hero.onGround = true;
										// onLift lets the next frame's jump test treat the
										// platform as ground. The hero physics clears it only at
										// the end of that step, after the jump test has already
										// read it.
										hero.onLift = true;
										hero.falling = false;
									}
									break enemyDone;

								// Kind 19 is a pickup. Touching it converts it to screen
								// coordinates and it flies to the score area, where it adds 1 to
								// the score and 4 fuel, capped at 64. State 2 bounces around the
								// map after being spawned, and state 3 lies still for 64 frames,
								// blinking before it disappears.
								case 19:
									switch(enemy.state)
									{
									case 0:
										enemy.updatePhysics();
										enemy.animate();
										if(inRange)
										{
											effects.add(new Effect(enemy.pixelX, enemy.pixelY, 0, 5));
											// From here on its position is in screen pixels, and
											// the drawing code uses it unchanged while the state
											// is 1.
											enemy.pixelX -= WorldMap.drawX;
											enemy.pixelY -= WorldMap.drawY;
											enemy.xSpeed = 0;
											enemy.ySpeed = -4;
											enemy.substate = 12;
											enemy.state = 1;
										}
										break;

									case 1:
										enemy.animate();
										// Steers toward x = screenWidth - 48 at up to 4 px per
										// frame while rising 4 px per frame. It is removed once y
										// is between 1 and 15.
										if(enemy.pixelX < GameCore.screenWidth - 48 && enemy.xSpeed < 4)
											enemy.xSpeed++;
										else
										if(enemy.pixelX > GameCore.screenWidth - 48 && enemy.xSpeed > -4)
											enemy.xSpeed--;
										enemy.pixelX += enemy.xSpeed;
										enemy.pixelY += enemy.ySpeed;
										if(enemy.substate > 0)
										{
											enemy.substate--;
										} else
										{
											effects.add(new Effect(enemy.pixelX + WorldMap.drawX, enemy.pixelY + WorldMap.drawY, 0, 5));
											enemy.substate = 12;
										}
										if(enemy.pixelY > 0 && enemy.pixelY < 16)
										{
											enemy.state = 99;
											enemy.dying = true;
											hero.add(1);
											hero.fuel += 4;
											// clamp the score to three digits
											if(hero.score + 1 > 999)
											{
												hero.score = 999;
												hero.scoreDigits[0] = 9;
												hero.scoreDigits[1] = 9;
												hero.scoreDigits[2] = 9;
											} else
											{
												// The rightmost digit is raised by one.
												hero.scoreDigits[2]++;

												// Carry from right to left. Example 199: the digits
												// 1, 9, 10 become 1, 10, 0 and then 2, 0, 0, and the
												// score is rebuilt as 200.
												int digit = 3;
												while(--digit >= 0)
												{
													while(hero.scoreDigits[digit] > 9)
													{
														hero.scoreDigits[digit] -= 10;
														if(digit > 0)
														{
															hero.scoreDigits[digit - 1]++;
															continue;
														}
														hero.scoreDigits[digit] = 0;
													}
												}
												int factor = 1;
												hero.score = 0;
												for(int d = 2; d >= 0; d--)
												{
													hero.score += hero.scoreDigits[d] * factor;
													factor *= 10;
												}
											}
											if(hero.fuel > 64)
												hero.fuel = 64;
										}
										break;

									// State 2 uses gravity 1 up to 10, and a ceiling reverses the
									// vertical speed. On a floor, a negative enemy.gravity becomes
									// the bounce speed and rises by 1 per bounce. Once it is no
									// longer negative, the pickup settles into state 3 for 64
									// frames. Each landing also slows the sideways speed by 1.
									case 2:
										if(enemy.substate > 0)
											enemy.substate--;
										enemy.animate();
										if(enemy.ySpeed < 10)
											enemy.ySpeed++;
										if(enemy.ySpeed < 0)
										{
											int tx = enemy.pixelX + 8 + enemy.xSpeed >> 4;
											int ty = enemy.pixelY + enemy.ySpeed >> 4;
											if(tx >= 0 && ty >= 0 && tx <= 63 && ty <= 31 && WorldMap.getTile(tx, ty) <= WorldMap.lastSolidTile)
											{
												enemy.ySpeed = -enemy.ySpeed;
												enemy.pixelY = (ty << 4) + 17;
											}
										} else
										{
											int tx = enemy.pixelX + 8 + enemy.xSpeed >> 4;
											int ty = enemy.pixelY + 16 + enemy.ySpeed >> 4;
											if(tx >= 0 && ty >= 0 && tx <= 63 && ty <= 31 && WorldMap.getTile(tx, ty) <= WorldMap.lastFloorTile)
											{
												if(enemy.gravity < 0)
												{
													enemy.gravity++;
												} else
												{
													enemy.state = 3;
													enemy.substate = 64;
												}
												enemy.ySpeed = enemy.gravity;
												enemy.pixelY = (ty << 4) - 16;
												if(enemy.xSpeed < 0)
													enemy.xSpeed++;
												else
												if(enemy.xSpeed > 0)
													enemy.xSpeed--;
											}
										}
										// Sideways bounces reverse xSpeed at the map edges and at
										// solid tiles, and step the pickup back clear of the tile.
										if(enemy.xSpeed < 0)
										{
											int tx = enemy.pixelX + enemy.xSpeed >> 4;
											int ty;
											if((ty = enemy.pixelY + 8 + enemy.ySpeed >> 4) >= 0 && ty <= 31)
											{
												if(tx < 0)
												{
													enemy.pixelX = 0;
													enemy.xSpeed = -enemy.xSpeed;
												} else
												if(tx > 63)
												{
													// 1008 is the left edge of column 63, so the sprite
													// is placed flush with the right edge of the map.
													enemy.pixelX = 1008 - enemy.width;
													enemy.xSpeed = -enemy.xSpeed;
												} else
												if(WorldMap.getTile(tx, ty) <= WorldMap.lastSolidTile)
												{
													enemy.xSpeed = -enemy.xSpeed;
													enemy.pixelX = (tx << 4) + (17 - enemy.xSpeed);
												}
											}
										} else
										{
											int tx = enemy.pixelX + 16 + enemy.xSpeed >> 4;
											int ty;
											if((ty = enemy.pixelY + 8 + enemy.ySpeed >> 4) >= 0 && ty <= 31)
											{
												if(tx < 0)
												{
													enemy.pixelX = 0;
													enemy.xSpeed = -enemy.xSpeed;
												} else
												if(tx > 63)
												{
													enemy.pixelX = 1008 - enemy.width;
													enemy.xSpeed = -enemy.xSpeed;
												} else
												if(WorldMap.getTile(tx, ty) <= WorldMap.lastSolidTile)
												{
													enemy.xSpeed = -enemy.xSpeed;
													enemy.pixelX = (tx << 4) - (9 + enemy.xSpeed);
												}
											}
										}
										enemy.pixelX += enemy.xSpeed;
										enemy.pixelY += enemy.ySpeed;
										// A bouncing pickup can only be collected once substate
										// has run out.
										if(inRange && enemy.substate == 0)
										{
											enemy.pixelX -= WorldMap.drawX;
											enemy.pixelY -= WorldMap.drawY;
											enemy.xSpeed = 0;
											enemy.ySpeed = -4;
											enemy.state = 1;
										}
										break;

									case 3:
										enemy.animate();
										if(enemy.substate > 0)
											enemy.substate--;
										else
											enemy.dying = true;
										// blink faster as the pickup is about to vanish
										if(enemy.substate < 16)
											enemy.visible = enemy.substate % 2 == 0;
										else
										if(enemy.substate < 32)
											enemy.visible = enemy.substate % 8 < 4;
										else
											enemy.visible = true;
										if(inRange)
										{
											enemy.pixelX -= WorldMap.drawX;
											enemy.pixelY -= WorldMap.drawY;
											enemy.xSpeed = 0;
											enemy.ySpeed = -4;
											enemy.state = 1;
										}
										break;

									default:
										break;
									}
									break enemyDone;

								// Kind 20 is a spring. Touching it throws the hero up at -homeY
								// with gravity 26, and the sprite is squashed 7 px for 16 frames
								// before springing back.
								case 20:
									switch(enemy.state)
									{
									case 0:
										if(inRange)
										{
											if(hero.xSpeed == 0)
												enemy.substate++;
											else
												enemy.substate = 0;
											hero.fallSpeed = -enemy.homeY;
											hero.onGround = false;
											hero.falling = true;
											hero.gravity = 26;
											enemy.substate = 16;
											enemy.state = 1;
											enemy.pixelY += 7;
											enemy.height -= 7;
										}
										break;

									case 1:
										if(enemy.substate > 0)
										{
											enemy.substate--;
											break;
										}
										enemy.state = 0;
										enemy.pixelY -= 7;
										enemy.height += 7;
										break;

									default:
										break;
									}
									break enemyDone;

								// Kind 21: touching it starts 10 frames, each adding a new Enemy
								// at its cell with arguments (19, 20, 4) and a kind-5 effect. When
								// they run out, break kindSwitch removes it.
								case 21:
									if(enemy.state == 0)
									{
										enemy.updatePhysics();
										if(inRange)
										{
											enemy.substate = 10;
											enemy.state = 1;
										}
										break enemyDone;
									}
									if(enemy.state == 1)
									{
										if(enemy.substate <= 0)
										{
											enemy.state = 99;
											break kindSwitch;
										}
										enemy.substate--;
										GameLoop.sprites.add(new Enemy(enemy.pixelX >> 4, enemy.pixelY >> 4, 19, 20, 4));
										effects.add(new Effect(enemy.pixelX, enemy.pixelY, 0, 5));
									}
									break enemyDone;

								// Kind 22 keeps tile 0 in its cell while idle, and 0 blocks in
								// every collision test. A hero inside the box below it turns the
								// cell to 255 for 12 frames. The cell closes early once the hero
								// is more than 24 px above it and falling, and it reopens while
								// the hero stays in the box.
								case 22:
									if(enemy.state == 0)
									{
										enemy.animFrame = 0;
										WorldMap.setTile(enemy.pixelX >> 4, enemy.pixelY >> 4, 0);
										if(hero.pixelX < enemy.pixelX + 40 && hero.pixelX > enemy.pixelX - 32 && hero.pixelY > enemy.pixelY && hero.pixelY < enemy.pixelY + 48)
										{
											enemy.state = 1;
											enemy.substate = 12;
											enemy.animFrame = 16;
											WorldMap.setTile(enemy.pixelX >> 4, enemy.pixelY >> 4, 255);
										}
										break enemyDone;
									}
									if(enemy.state == 1)
									{
										if(enemy.substate > 0)
											enemy.substate--;
										else
											enemy.state = 0;
										if(hero.pixelY < enemy.pixelY - 24 && hero.fallSpeed > 0)
											enemy.state = 0;
										enemy.animFrame = 16;
										WorldMap.setTile(enemy.pixelX >> 4, enemy.pixelY >> 4, 255);
									}
									break enemyDone;

								// Kind 23 is a sign; only variant 4 acts. health 99 marks the hero
								// as in range, and the drawing code then calls showMessage with
								// the sign's state as the message id on every frame. Leaving the
								// range resets health to 0.
								case 23:
									if(enemy.variant == 4)
									{
										if(inRange)
										{
											if(enemy.health == 0)
												enemy.health = 99;
										} else
										{
											enemy.health = 0;
										}
									}
									break enemyDone;

								// Kind 24 is a heart. Touching it adds a heart, then it flies in
								// screen coordinates toward the top-left and is removed through
								// break kindSwitch near the top.
								case 24:
									if(enemy.state == 0)
									{
										enemy.updatePhysics();
										if(inRange)
										{
											enemy.pixelX -= WorldMap.drawX;
											enemy.pixelY -= WorldMap.drawY;
											enemy.xSpeed = 0;
											enemy.ySpeed = -4;
											hero.hearts++;
											enemy.state = 1;
											enemy.substate = 12;
										}
										break enemyDone;
									}
									if(enemy.state == 1)
									{
										// The heart steers toward x 2..32 at up to 4 px per frame.
										if(enemy.pixelX < 32 && enemy.xSpeed < 4)
											enemy.xSpeed++;
										else
										if(enemy.pixelX > 2 && enemy.xSpeed > -4)
											enemy.xSpeed--;
										enemy.pixelX += enemy.xSpeed;
										enemy.pixelY += enemy.ySpeed;
										if(enemy.substate > 0)
										{
											enemy.substate--;
										} else
										{
											effects.add(new Effect(enemy.pixelX + WorldMap.drawX, enemy.pixelY + WorldMap.drawY, 0, 5));
											enemy.substate = 12;
										}
										if(enemy.pixelY > 0 && enemy.pixelY < 16)
										{
											enemy.state = 99;
											break kindSwitch;
										}
									}
									break enemyDone;

								// Kind 25 is a falling block. A hero standing on it starts 8
								// frames of shaking, then the block's cell takes the value of the
								// tile below and the block falls, hiding past 496 px. When the
								// hero respawns, state 4 puts it back at tileX and tileY and
								// writes tile 16 into its cell.
								case 25:
									// a respawn puts the falling block back in place
									if(hero.respawned && enemy.state != 0)
										enemy.state = 4;
									switch(enemy.state)
									{
									case 0:
										if(inRange && hero.pixelY < enemy.pixelY && hero.onGround)
										{
											enemy.state = 1;
											enemy.substate = 8;
										}
										break;

									case 1:
										if(enemy.substate > 0)
											enemy.substate--;
										else
										{
											enemy.state = 2;
											enemy.ySpeed = 0;
											// setTile copies the tile from the cell below into the
											// block's own cell.
											WorldMap.setTile(enemy.tileX >> 4, enemy.pixelY >> 4, WorldMap.getTile(enemy.tileX >> 4, (enemy.pixelY >> 4) + 1));
										}
										enemy.pixelX = enemy.tileX + GameCore.randomBetween(-2, 4);
										break;

									case 2:
										if(enemy.ySpeed < 12)
											enemy.ySpeed++;
										enemy.pixelY += enemy.ySpeed;
										if(enemy.pixelY > 496)
											enemy.state = 3;
										break;

									case 3:
										enemy.visible = false;
										break;

									case 4:
										enemy.state = 0;
										enemy.pixelX = enemy.tileX;
										enemy.pixelY = enemy.tileY;
										enemy.visible = true;
										WorldMap.setTile(enemy.tileX >> 4, enemy.tileY >> 4, 16);
										break;

									default:
										break;
									}
									break enemyDone;

								// Kind 26 is a dropper. A hero in the column below it, within 64
								// px, starts 8 frames of shaking. It then falls with gravity up to
								// 12 and breaks on a tile below lastSolidTile or past 496 px. On
								// the way, touching a hero more than 4 px below its top does 32
								// damage.
								case 26:
									switch(enemy.state)
									{
									case 0:
										if(hero.pixelX > enemy.pixelX - 32 && hero.pixelX + 24 < enemy.pixelX + 48 && hero.pixelY > enemy.pixelY && hero.pixelY < enemy.pixelY + 64)
										{
											enemy.state = 1;
											enemy.substate = 8;
										}
										break;

									case 1:
										enemy.pixelX = enemy.tileX + GameCore.randomBetween(-2, 4);
										if(enemy.substate > 0)
										{
											enemy.substate--;
											break;
										}
										enemy.pixelX = enemy.tileX;
										enemy.state = 2;
										break;

									case 2:
										if(enemy.ySpeed < 12)
											enemy.ySpeed++;
										enemy.pixelY += enemy.ySpeed;
										if(enemy.pixelY > 496)
											enemy.dying = true;
										else
										if(WorldMap.getTile(enemy.pixelX >> 4, enemy.pixelY >> 4) < WorldMap.lastSolidTile)
										{
											enemy.dying = true;
											effects.add(new Effect(enemy.pixelX, enemy.pixelY - 16, 0, 1));
										}
										if(inRange && enemy.state < 99 && enemy.pixelY < hero.pixelY - 4)
											hero.takeHit(32, enemy.direction);
										break;

									default:
										break;
									}
									break enemyDone;

								// Kind 27 wanders. When its timer ends, a roll below 2 of
								// randomBetween(0, 8) makes it stand still for 16 frames or more;
								// otherwise it walks at turnSpeed in a random direction for 128
								// frames or more. State 98 removes it.
								case 27:
									switch(enemy.state)
									{
									case 0:
										enemy.pixelY -= 8;
										enemy.moveOnMap(map);
										enemy.pixelY += 8;
										if(enemy.xSpeed < 0)
											enemy.pose = 72;
										else
											enemy.pose = 64;
										enemy.animFrame = 32;
										enemy.pixelX += enemy.xSpeed;
										enemy.pixelY += enemy.ySpeed;
										if(enemy.substate > 0)
										{
											enemy.substate--;
											break;
										}
										enemy.substate = GameCore.randomBetween(0, 8);
										if(enemy.substate < 2)
										{
											enemy.xSpeed = 0;
											enemy.substate = 16 + GameCore.randomBetween(0, 16);
											break;
										}
										if(GameCore.randomBetween(0, 16) < 8)
											enemy.xSpeed = -enemy.turnSpeed;
										else
											enemy.xSpeed = enemy.turnSpeed;
										enemy.substate = 128 + GameCore.randomBetween(0, 64);
										break;

									case 98:
										enemy.dying = true;
										break;

									case 99:
										break kindSwitch;

									default:
										break;
									}
									break enemyDone;

								default:
									break enemyDone;
								}
								enemy.dying = true;
							} else
							{
								enemy.dying = true;
							}
						}
						// The kind-2 sprite's health is copied after its update each frame, so the
						// HUD bar and kind-16 states 6 and 7 follow it.
						if(enemy.kind == 2)
							bossHealth = enemy.health;
						// On removal, a kind-16 sprite that was holding the hero completes the
						// level, and a kind-19 sprite with health 0 lowers the number of pickups
						// still needed.
						if(enemy.dying)
						{
							if(enemy.kind == 16 && enemy.state == 1)
								levelComplete = true;
							if(enemy.kind == 19 && enemy.health == 0 && collectedCount > 0)
								collectedCount--;
							GameLoop.sprites.items[spriteIndex] = null;
							continue;
						}
						int screenX;
						int screenY;
						// carried pickups already hold screen coordinates
						if((enemy.kind == 19 && enemy.state == 1) || (enemy.kind == 24 && enemy.state == 1))
						{
							screenX = enemy.pixelX;
							screenY = enemy.pixelY;
						} else
						{
							screenX = enemy.pixelX - WorldMap.drawX;
							screenY = enemy.pixelY - WorldMap.drawY;
						}
						// Skips off-screen and hidden sprites, allowing 32 px of margin above and
						// to the left.
						if(screenY < -32 || screenY >= GameCore.screenHeight || screenX < -32 || screenX >= GameCore.screenWidth || !enemy.visible)
							continue;
						// The clip is set to the frame box and then the whole sheet is offset by
						// (animFrame, pose).
						GameCore.graphics.setClip(screenX, screenY, enemy.width, enemy.height);
						GameCore.graphics.drawImage(images[enemy.imageIndex], screenX - enemy.animFrame, screenY - enemy.pose, Graphics.TOP | Graphics.LEFT);
						// Kind 1 gets a 24x16 overlay from images[4], raised 12 px while jumping
						// and taken from the second sheet row when facing left (pose 30).
						if(enemy.kind == 1)
						{
							if(enemy.state == 1)
								screenY -= 12;
							GameCore.graphics.setClip(screenX, screenY, 24, 16);
							if(enemy.pose == 30)
								GameCore.graphics.drawImage(images[4], screenX - 36, screenY - 16, Graphics.TOP | Graphics.LEFT);
							else
								GameCore.graphics.drawImage(images[4], screenX - 36, screenY, Graphics.TOP | Graphics.LEFT);
						}
						// Kind 23 draws a 16-px icon inset 8 and 6 px into the sprite, taken from
						// a sheet position chosen by variant.
						if(enemy.kind == 23)
						{
							screenX += 8;
							screenY += 6;
							GameCore.graphics.setClip(screenX, screenY, 16, 16);
							switch(enemy.variant)
							{
							case 0:
								GameCore.graphics.drawImage(images[enemy.imageIndex], screenX - 48, screenY - 16, Graphics.TOP | Graphics.LEFT);
								break;

							case 1:
								GameCore.graphics.drawImage(images[enemy.imageIndex], screenX - 32, screenY, Graphics.TOP | Graphics.LEFT);
								break;

							case 2:
								GameCore.graphics.drawImage(images[enemy.imageIndex], screenX - 48, screenY, Graphics.TOP | Graphics.LEFT);
								break;

							case 3:
								GameCore.graphics.drawImage(images[enemy.imageIndex], screenX - 32, screenY - 16, Graphics.TOP | Graphics.LEFT);
								break;

							case 4:
								GameCore.graphics.drawImage(images[enemy.imageIndex], screenX - 64, screenY, Graphics.TOP | Graphics.LEFT);
								if(enemy.health == 99)
								{
									displayTimer = 0;
									showMessage(enemy.state);
								}
								break;

							default:
								break;
							}
						}
						// A goal reached before collectedCount has run out shows message 10 once
						// and returns to waiting.
						if(enemy.kind == 16 && enemy.state == 2)
						{
							enemy.state = 0;
							displayTimer = 0;
							showMessage(10);
						}
					}
				}
				// the hero blinks while invulnerable
				if(hero.invulnerableTimer % 4 < 2)
				{
					// The body comes from images[1] at spriteRow, with the head 15 px above it
					// from images[0]. The head bobs 1 px for half of every 8 frames while idle on
					// the ground, and row 45 uses the head frame 15 px further down the sheet.
					int faceX = hero.pixelX - WorldMap.drawX - 4;
					int faceY = hero.pixelY - WorldMap.drawY + 1;
					GameCore.graphics.setClip(faceX, faceY, 24, 15);
					GameCore.graphics.drawImage(images[1], faceX - hero.spriteColumn, faceY - hero.spriteRow, Graphics.TOP | Graphics.LEFT);
					faceY -= 15;
					if(hero.xSpeed == 0 && GameCore.getFrame() % 8 < 4 && hero.onGround)
						faceY++;
					GameCore.graphics.setClip(faceX, faceY, 24, 15);
					if(hero.spriteRow == 45)
						GameCore.graphics.drawImage(images[0], faceX - hero.spriteColumn, faceY - 15, Graphics.TOP | Graphics.LEFT);
					else
						GameCore.graphics.drawImage(images[0], faceX - hero.spriteColumn, faceY, Graphics.TOP | Graphics.LEFT);
					if(hero.facing > 0)
					{
						faceX += 11;
						faceY += 2;
					} else
					{
						faceX += 4;
						faceY += 2;
					}
					// Eye overlay, 9x7: one frame while rising, another while falling, and a blink
					// every 16th frame at rest; at other times the head frame's own eyes show.
					GameCore.graphics.setClip(faceX, faceY, 9, 7);
					if(hero.fallSpeed < 0)
						GameCore.graphics.drawImage(images[0], faceX - 9, faceY - 30, Graphics.TOP | Graphics.LEFT);
					else
					if(hero.fallSpeed > 0)
						GameCore.graphics.drawImage(images[0], faceX - 18, faceY - 30, Graphics.TOP | Graphics.LEFT);
					else
					if(GameCore.getFrame() % 16 == 0)
						GameCore.graphics.drawImage(images[0], faceX, faceY - 30, Graphics.TOP | Graphics.LEFT);
				}
				// Only kind-1 bullets can hit, using a 24x30 box around the hero. A hit costs 48
				// on level 3 of world 3 and 8 elsewhere, and pushes the hero the bullet's way.
				int bulletIndex = bullets.count;
				while(--bulletIndex >= 0)
				{
					Bullet bullet;
					if((bullet = (Bullet)bullets.items[bulletIndex]) != null)
					{
						int hx = hero.pixelX - 4;
						int hy = hero.pixelY - 14;
						boolean touched;
						if(bullet.kind == 1)
						{
							int right = bullet.posX + bullet.width;
							int bottom = bullet.posY + bullet.height;
							if(hx <= right && hx + 24 >= bullet.posX && hy <= bottom && hy + 30 >= bullet.posY)
							{
								bullet.dead = true;
								touched = true;
							} else
							{
								touched = false;
							}
						} else
						{
							touched = false;
						}
						if(touched)
						{
							if(GameCore.getWorld() == 3 && GameCore.getLevel() == 3)
								hero.takeHit(48, bullet.facing);
							else
								hero.takeHit(8, bullet.facing);
							bullet.dead = true;
						}
						if(bullet.speedX < 0)
							bullet.facing = -1;
						else
							bullet.facing = 1;
						bullet.posX += bullet.speedX;
						int centreCol = bullet.posX + (bullet.width >> 1) >> 4;
						int centreRow = bullet.posY + (bullet.height >> 1) >> 4;
						// Bullets outside -16 to 1024 horizontally or -16 to 496 vertically are
						// removed.
						if(bullet.posY <= 496 && bullet.posX >= -16 && bullet.posX <= 1024 && bullet.posY >= -16)
						{
							// A bullet lives while its centre tile value is at least lastSolidTile and
							// its column is below 61. Its frame toggles between 0 and 14 every 4
							// frames until its lifeFrames runs out.
							if(centreCol < 0 || centreCol >= 61 || centreRow < 0 || centreRow >= 31 || WorldMap.getTile(centreCol, centreRow) >= WorldMap.lastSolidTile)
							{
								if(bullet.frameTimer > 0)
									bullet.frameTimer--;
								else
								{
									bullet.frameTimer = 3;
									bullet.imageOffset += 14;
									if(bullet.imageOffset > 14)
										bullet.imageOffset = 0;
								}
								if(bullet.lifeFrames > 0)
									bullet.lifeFrames--;
								else
									bullet.dead = true;
							} else
							{
								bullet.dead = true;
							}
						} else
						{
							bullet.dead = true;
						}
						if(bullet.dead)
						{
							GameLoop.bullets.items[bulletIndex] = null;
							continue;
						}
						int screenX = bullet.posX - WorldMap.drawX;
						int screenY;
						if((screenY = bullet.posY - WorldMap.drawY) >= -24 && screenY < GameCore.screenHeight && screenX >= -24 && screenX < GameCore.screenWidth)
						{
							GameCore.graphics.setClip(screenX, screenY, bullet.width, bullet.height);
							GameCore.graphics.drawImage(images[bullet.imageIndex], screenX - bullet.imageOffset, screenY, Graphics.TOP | Graphics.LEFT);
						}
					}
				}
				updateParticles();
				// Screens up to 128 px wide get a 12-px heart icon; wider ones use the images[9]
				// panel. Both show the hearts with a tens glyph from 10 on, the last two digits of
				// collectedCount and the three score digits. From level 4 on, while bossHealth is
				// positive, the 64-px bar is also drawn.
				if(GameCore.screenWidth < 129)
				{
					GameCore.graphics.setClip(2, 2, 12, 12);
					GameCore.graphics.drawImage(images[4], -22, -10, Graphics.TOP | Graphics.LEFT);
					if(hero.hearts < 10)
					{
						GameCore.graphics.setClip(14, 2, 8, 16);
						// uiImage holds a strip of 8-pixel glyphs, and digit d is drawn by
						// shifting the strip left by d * 8. For hearts 10 to 19 the tens glyph is
						// fixed at 1 (offset 14 - 8). For 13, the 3 is drawn at 22 - 24.
						GameCore.graphics.drawImage(GameCore.uiImage, 14 - (hero.hearts << 3), 2, Graphics.TOP | Graphics.LEFT);
					} else
					{
						GameCore.graphics.setClip(22, 2, 8, 16);
						GameCore.graphics.drawImage(GameCore.uiImage, 22 - ((hero.hearts - 10) << 3), 2, Graphics.TOP | Graphics.LEFT);
						GameCore.graphics.setClip(14, 2, 8, 16);
						GameCore.graphics.drawImage(GameCore.uiImage, 6, 2, Graphics.TOP | Graphics.LEFT);
					}
					int centerX = (GameCore.screenWidth >> 1) - 24;
					GameCore.graphics.setClip(centerX, 2, 12, 12);
					GameCore.graphics.drawImage(images[4], centerX - 24, 2, Graphics.TOP | Graphics.LEFT);
					centerX += 14;
					GameCore.graphics.setClip(centerX, 2, 8, 16);
					if(collectedCount < 10)
					{
						GameCore.graphics.drawImage(GameCore.uiImage, centerX - (collectedCount << 3), 2, Graphics.TOP | Graphics.LEFT);
					} else
					{
						centerX += 8;
						int ones = collectedCount % 10;
						GameCore.graphics.setClip(centerX, 2, 8, 16);
						GameCore.graphics.drawImage(GameCore.uiImage, centerX - (ones << 3), 2, Graphics.TOP | Graphics.LEFT);
						centerX -= 8;
						int tens = (collectedCount / 10) % 10;
						GameCore.graphics.setClip(centerX, 2, 8, 16);
						GameCore.graphics.drawImage(GameCore.uiImage, centerX - (tens << 3), 2, Graphics.TOP | Graphics.LEFT);
					}
					int digitX = GameCore.screenWidth - 10;
					int digitIdx = 3;
					while(--digitIdx >= 0)
					{
						GameCore.graphics.setClip(digitX, 2, 8, 16);
						GameCore.graphics.drawImage(GameCore.uiImage, digitX - (hero.scoreDigits[digitIdx] << 3), 2, Graphics.TOP | Graphics.LEFT);
						digitX -= 8;
					}
					digitX -= 12;
					GameCore.graphics.setClip(digitX, 2, 12, 12);
					GameCore.graphics.drawImage(images[4], digitX - 24, 2, Graphics.TOP | Graphics.LEFT);
					if(GameCore.getLevel() > 3 && bossHealth > 0)
					{
						int barX = GameCore.screenWidth - 20;
						int barY = (GameCore.screenHeight >> 1) - 30;
						GameCore.graphics.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
						GameCore.graphics.setColor(190, 0, 0);
						// The bar fills from the bottom. Example: bossHealth 40 fills the lower 40
						// px, starting at barY + 24.
						GameCore.graphics.fillRect(barX, barY + 64 - bossHealth, 8, bossHealth);
						GameCore.graphics.setColor(0, 0, 0);
						GameCore.graphics.drawRect(barX, barY, 8, 64);
					}
				} else
				{
					GameCore.graphics.setClip(2, 2, 35, 24);
					GameCore.graphics.drawImage(images[9], 2, 2, Graphics.TOP | Graphics.LEFT);
					if(hero.hearts < 10)
					{
						GameCore.graphics.setClip(42, 4, 8, 16);
						GameCore.graphics.drawImage(GameCore.uiImage, 42 - (hero.hearts << 3), 4, Graphics.TOP | Graphics.LEFT);
					} else
					{
						GameCore.graphics.setClip(50, 4, 8, 16);
						GameCore.graphics.drawImage(GameCore.uiImage, 50 - ((hero.hearts - 10) << 3), 4, Graphics.TOP | Graphics.LEFT);
						GameCore.graphics.setClip(42, 4, 8, 16);
						GameCore.graphics.drawImage(GameCore.uiImage, 34, 4, Graphics.TOP | Graphics.LEFT);
					}
					int centerX = (GameCore.screenWidth >> 1) - 24;
					GameCore.graphics.setClip(centerX, 2, 12, 12);
					GameCore.graphics.drawImage(images[4], centerX - 24, 2, Graphics.TOP | Graphics.LEFT);
					centerX += 14;
					GameCore.graphics.setClip(centerX, 2, 8, 16);
					if(collectedCount < 10)
					{
						GameCore.graphics.drawImage(GameCore.uiImage, centerX - (collectedCount << 3), 2, Graphics.TOP | Graphics.LEFT);
					} else
					{
						centerX += 8;
						int ones = collectedCount % 10;
						GameCore.graphics.setClip(centerX, 2, 8, 16);
						GameCore.graphics.drawImage(GameCore.uiImage, centerX - (ones << 3), 2, Graphics.TOP | Graphics.LEFT);
						centerX -= 8;
						int tens = (collectedCount / 10) % 10;
						GameCore.graphics.setClip(centerX, 2, 8, 16);
						GameCore.graphics.drawImage(GameCore.uiImage, centerX - (tens << 3), 2, Graphics.TOP | Graphics.LEFT);
					}
					int digitX = GameCore.screenWidth - 10;
					int digitIdx = 3;
					while(--digitIdx >= 0)
					{
						GameCore.graphics.setClip(digitX, 2, 8, 16);
						GameCore.graphics.drawImage(GameCore.uiImage, digitX - (hero.scoreDigits[digitIdx] << 3), 2, Graphics.TOP | Graphics.LEFT);
						digitX -= 8;
					}
					digitX -= 32;
					GameCore.graphics.setClip(digitX, 0, 33, 20);
					GameCore.graphics.drawImage(images[9], digitX, -24, Graphics.TOP | Graphics.LEFT);
					if(GameCore.getLevel() > 3 && bossHealth > 0)
					{
						int barX = GameCore.screenWidth - 20;
						int barY = (GameCore.screenHeight >> 1) - 30;
						GameCore.graphics.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
						GameCore.graphics.setColor(190, 0, 0);
						GameCore.graphics.fillRect(barX, barY + 64 - bossHealth, 8, bossHealth);
						GameCore.graphics.setColor(0, 0, 0);
						GameCore.graphics.drawRect(barX, barY, 8, 64);
						barY -= 34;
						barX -= 6;
						GameCore.graphics.setClip(barX, barY, 24, 34);
						GameCore.graphics.drawImage(images[9], barX - 35, barY, Graphics.TOP | Graphics.LEFT);
					}
				}
				// Message box at boxY with height bonusCount, as showMessage set them, drawn only
				// after the title has gone.
				if(displayTimer > 0 && titleTimer == 0)
				{
					displayTimer--;
					HudPanel.setBounds(4, boxY, GameCore.screenWidth - 8, bonusCount);
					TextLayout.initViewport();
					HudPanel.draw(GameCore.graphics, GameCore.borderImage);
					GameCore.graphics.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
					GameCore.graphics.setColor(0, 0, 0);
					TextLayout.drawWrapped(texts[0], GameCore.graphics);
				}
				// Level title: the line placed in the list at load time. Level 4 adds texts[9];
				// other levels add digits cut from uiImage.
				if(titleTimer > 0)
				{
					titleTimer--;
					int msgX = (GameCore.screenWidth >> 1) - 16;
					int msgY = (GameCore.screenHeight >> 1) - 32;
					GameCore.graphics.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
					GameCore.graphics.setColor(0, 0, 0);
					if(langCode == "ru" || langCode == "po" || langCode == "it" || langCode == "cz")
					{
						ScrollText.draw(GameCore.graphics, fontImage);
					} else
					if(compactLayout || bitmapText)
					{
						ScrollText.draw(GameCore.graphics, fontImage);
					} else
					{
						MenuList.draw(GameCore.graphics);
					}
					if(GameCore.getLevel() == 4)
					{
						msgY += 8;
						if(compactLayout)
						{
							int textX = (GameCore.screenWidth >> 1) - ((texts[9].toString().length() << 4) >> 1);
							GameCore.graphics.setClip(textX, msgY, 8, 16);
							GameCore.graphics.drawImage(GameCore.uiImage, textX - (GameCore.getLevel() << 3), msgY, Graphics.TOP | Graphics.LEFT);
							drawText(texts[9], -1, msgY);
						} else
						{
							drawCenteredText(texts[9].toString(), -1, msgY);
						}
					} else
					{
						// Digit order is getLevel(), a separator, then getWorld() + 1.
						GameCore.graphics.setClip(msgX, msgY, 8, 16);
						GameCore.graphics.drawImage(GameCore.uiImage, msgX - (GameCore.getLevel() << 3), msgY, Graphics.TOP | Graphics.LEFT);
						msgX += 8;
						GameCore.graphics.setClip(msgX, msgY, 16, 8);
						GameCore.graphics.drawImage(GameCore.uiImage, msgX - 32, msgY - 28, Graphics.TOP | Graphics.LEFT);
						msgX += 16;
						GameCore.graphics.setClip(msgX, msgY, 8, 16);
						GameCore.graphics.drawImage(GameCore.uiImage, msgX - ((GameCore.getWorld() + 1) << 3), msgY, Graphics.TOP | Graphics.LEFT);
					}
					if(titleTimer == 0)
					{
						bitmapText = true;
						// When the intro ends, string 17 is loaded. ScrollText is used when length
						// * 16 fits the screen and the language is not in the list. Otherwise
						// MenuList is used. bitmapText records which one is in use.
						texts[9] = new StringBuffer(loadText("/loc_" + langCode, 17));
						if(texts[9].length() << 4 > GameCore.screenWidth)
							bitmapText = false;
						if(langCode == "ru" || langCode == "po" || langCode == "it" || langCode == "cz")
							bitmapText = false;
						if(bitmapText)
						{
							ScrollText.resetIndex();
							ScrollText.addLine(new StringBuffer(loadText("/loc_" + langCode, 17)));
						} else
						{
							MenuList.resetIndex();
							MenuList.addLine(new StringBuffer(loadText("/loc_" + langCode, 17)));
						}
					}
				}
				// Out of hearts: the panel shows string 17, prepared when the title ended. On the
				// last locked frame, string 18 replaces it and the transition toward state 55
				// begins.
				if(hero.lockTimer > 0 && hero.hearts == 0)
				{
					HudPanel.setBounds(0, (GameCore.screenHeight >> 1) - 24, GameCore.screenWidth, (GameCore.font.getHeight() << 1) + 16);
					HudPanel.draw(GameCore.graphics, GameCore.borderImage);
					GameCore.graphics.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
					GameCore.graphics.setColor(0, 0, 0);
					if(bitmapText)
					{
						ScrollText.initLayout();
						ScrollText.draw(GameCore.graphics, fontImage);
					} else
					{
						MenuList.initLayout();
						MenuList.draw(GameCore.graphics);
					}
					// After the physics decrement, this runs on the last locked frame. It switches
					// to screen 0 with nextScreen 56 and targetState 55.
					if(hero.lockTimer == 1)
					{
						if(compactLayout)
						{
							ScrollText.resetIndex();
							ScrollText.addLine(new StringBuffer(loadText("/loc_" + langCode, 18)));
						} else
						{
							MenuList.resetIndex();
							MenuList.addLine(new StringBuffer(loadText("/loc_" + langCode, 18)));
						}
						GameCore.inMenu = false;
						GameCore.playing = true;
						targetState = 55;
						GameCore.nextScreen = 56;
						GameCore.state = 0;
					}
				}
				// Level done: the transition goes to the results (targetState 60), and both
				// tallies restart at 0 so they count up from nothing. hints[2] becomes level, '.',
				// world + 1; for example, level 2 of world 2 gives "2.3".
				if(levelComplete)
				{
					GameCore.state = 0;
					GameCore.nextScreen = 56;
					WorldMap.scrollTo(0, 256);
					hints[0] = new StringBuffer(loadText("/loc_uk", 12));
					if(langCode == "ru" || langCode == "it" || langCode == "po" || langCode == "cz")
						hints[1] = new StringBuffer(loadText("/loc_uk", 16));
					else
						hints[1] = new StringBuffer(loadText("/loc_" + langCode, 16));
					// Bonus is added as score * 5 plus hearts * 100. Score 40 and 3 hearts add 200
					// and 300.
					if(hero.score < 0)
						hero.score = 0;
					collectedCount = 0;
					heartTally = 0;
					hero.add(hero.score * 5);
					hero.add(hero.hearts * 100);
					hero.updateValue();
					hints[2] = new StringBuffer(".");
					hints[2].insert(0, GameCore.getLevel());
					hints[2].append(GameCore.getWorld() + 1);
					// A centred 128x64 panel, 40 px down on screens wider than 128 px and 20 px
					// down otherwise.
					if(GameCore.screenWidth > 128)
						HudPanel.setBounds((GameCore.screenWidth >> 1) - 64, 40, 128, 64);
					else
						HudPanel.setBounds((GameCore.screenWidth >> 1) - 64, 20, 128, 64);
					targetState = 60;
				}
			}
			catch(Exception ex)
			{
				System.out.println("GAMELOOP_ERROR_RENDERING: " + ex);
			}
		}
	}

	/**
	 * Stops the core loop and empties the three layers.
	 */
	public static void shutdown() {
		GameCore.stop();
		clearLists();
	}

	/**
	 * Empties the particle, sprite and bullet layers and requests a garbage collection. It runs
	 * before each level load, at the start of the intro and on shutdown.
	 */
	private static void clearLists() {
		effects.clear();
		sprites.clear();
		bullets.clear();
		System.gc();
	}

	/**
	 * Draws text horizontally centred at y in the system font, with a full-screen clip.
	 */
	private static void drawCenteredText(String text, int x, int y) {
		int textWidth = GameCore.font.stringWidth( text);
		int startX = (GameCore.screenWidth >> 1) - (textWidth >> 1);

		GameCore.graphics.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
		GameCore.graphics.drawString(text, startX, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Writes the table and settings in the order initialize reads them, as record 1. If the store
	 * opens without being created, setRecord replaces record 1. Otherwise a new store is created
	 * and addRecord adds the data, and the first record in a new store gets id 1. Any failure is
	 * swallowed, and the streams are closed in both cases.
	 */
	private static void saveRecords() {
		RecordBuffer recordBuffer = new RecordBuffer("jansheep");


		try {
			for (int i = 0; i < 5; i++) {
				recordBuffer.writer.writeInt(highScores[i]);
				recordBuffer.writer.writeUTF(highScoreNames[i]);
			}

			recordBuffer.writer.writeUTF(playerName);
			recordBuffer.writer.writeBoolean(musicEnabled);
			recordBuffer.writer.writeInt(volume);
			recordBuffer.writer.writeInt(languageIndex);

			try {
				try {
					byte recordData[] = recordBuffer.buffer.toByteArray();
					RecordStore recordStore = RecordStore.openRecordStore(recordBuffer.storeName,
							false);
					recordStore.setRecord(1, recordData, 0, recordData.length);
					recordStore.closeRecordStore();
				} catch (Exception openEx) {
					byte recordData[] = recordBuffer.buffer.toByteArray();
					RecordStore recordStore = RecordStore.openRecordStore(recordBuffer.storeName, true);
					recordStore.addRecord(recordData, 0, recordData.length);
					recordStore.closeRecordStore();
				}
			} catch (Exception addEx) {

			} finally {
				try {
					recordBuffer.writer.close();
					recordBuffer.buffer.close();
				} catch (Exception ioEx) {
				}

			}
		} catch (Exception ioEx) {
		}
	}

	/**
	 * Rebuilds the main menu and returns to state 1. It recomputes bottomBarY, sets the panel
	 * colours and bounds, and chooses the compact layout only for screens wider than 160 px whose
	 * code is not ru, po or cz. It falls back to MenuList when a compact line does not fit, and
	 * restarts music unless the first splash (state 50) is showing.
	 */
	private void layoutMenu() {
		System.gc();
		if (GameCore.font.getHeight() > 15) {
			bottomBarY = GameCore.screenHeight - GameCore.font.getHeight();
		} else {
			bottomBarY = GameCore.screenHeight - 16;
		}

		GameCore.setDelay(300);
		System.gc();
		HudPanel.backColor = 0xffffff;
		HudPanel.textColor = 0x303030;
		if (GameCore.screenHeight < 200) {
			HudPanel.setBounds(0, 64, GameCore.screenWidth, GameCore.screenHeight - 88);
		} else {
			HudPanel.setBounds(0, 64, GameCore.screenWidth, GameCore.screenHeight - 172);
		}
		setLangCode();
		if (GameCore.screenWidth > 128 && GameCore.screenWidth > 160) {
			compactLayout = true;
		} else {
			compactLayout = false;
		}
		if (langCode == "ru" || langCode == "po" || langCode == "cz") {
			compactLayout = false;
		}
		// fall back to the plain menu when a line is too wide for the screen
		if (!buildMenu()) {
			compactLayout = false;
			buildMenu();
		}
		arrowOffset = 0;
		if (musicEnabled && GameCore.state != 50) {
			playMusic(0, false);
		}
		GameCore.paused = false;
		GameCore.setDelay(0);
		GameCore.state = 1;
	}

	/**
	 * Fills whichever list the layout uses with seven lines, in the order runFrame's menu switch
	 * expects. It reports whether every compact line fits at 16 px per character; the MenuList
	 * path always reports true.
	 */
	private boolean buildMenu() {
		GameCore.redraw = true;
		boolean fits = true;

		if (compactLayout) {
			ScrollText.resetIndex();
			ScrollText.initLayout();
			if (GameCore.quickStart) {
				ScrollText.addLine(new StringBuffer(loadText("/mnu_" + langCode, 6)));
			} else {
				ScrollText.addLine(new StringBuffer(loadText("/mnu_" + langCode, 1)));
			}
			if (ScrollText.lines[ScrollText.getLastIndex()].length() << 4 > GameCore.screenWidth) {
				fits = false;
			}
			ScrollText.addLine(new StringBuffer(loadText("/mnu_" + langCode, 2)));
			if (ScrollText.lines[ScrollText.getLastIndex()].length() << 4 > GameCore.screenWidth) {
				fits = false;
			}
			ScrollText.addLine(new StringBuffer(loadText("/mnu_" + langCode, 3)));
			if (ScrollText.lines[ScrollText.getLastIndex()].length() << 4 > GameCore.screenWidth) {
				fits = false;
			}
			ScrollText.addLine(new StringBuffer(loadText("/mnu_" + langCode, 4)));
			if (ScrollText.lines[ScrollText.getLastIndex()].length() << 4 > GameCore.screenWidth) {
				fits = false;
			}
			ScrollText.addLine(new StringBuffer(loadText("/mnu_" + langCode, 10)));
			if (ScrollText.lines[ScrollText.getLastIndex()].length() << 4 > GameCore.screenWidth) {
				fits = false;
			}
		} else {
			MenuList.resetIndex();
			MenuList.initLayout();
			if (GameCore.quickStart) {
				MenuList.addLine(new StringBuffer(loadText("/mnu_" + langCode, 6)));
			} else {
				MenuList.addLine(new StringBuffer(loadText("/mnu_" + langCode, 1)));
			}
			MenuList.addLine(new StringBuffer(loadText("/mnu_" + langCode, 2)));
			MenuList.addLine(new StringBuffer(loadText("/mnu_" + langCode, 3)));
			MenuList.addLine(new StringBuffer(loadText("/mnu_" + langCode, 4)));
			MenuList.addLine(new StringBuffer(loadText("/mnu_" + langCode, 10)));
		}
		// Music line: label 7 followed by string 9 in compact layout, or one bar per 20 of volume
		// in MenuList, while music is on, and by string 8 when it is off.
		texts[0] = new StringBuffer(loadText("/mnu_" + langCode, 7));
		if (musicEnabled) {
			if (compactLayout) {
				texts[0].append(loadText("/mnu_" + langCode, 9));
			} else {
				// volume shown as a row of bars
				switch (volume) {
					case 20:
						texts[0].append("|");
						break;
					case 40:
						texts[0].append("||");
						break;
					case 60:
						texts[0].append("|||");
						break;
					case 80:
					case 100:
						texts[0].append("||||");
						break;
					default:
						break;
				}
			}
		} else {
			texts[0].append(loadText("/mnu_" + langCode, 8));
		}
		if (compactLayout) {
			ScrollText.addLine(texts[0]);
			if (ScrollText.lines[ScrollText.getLastIndex()].length() << 4 > GameCore.screenWidth) {
				fits = false;
			}
			ScrollText.addLine(new StringBuffer(loadText("/mnu_" + langCode, 5)));
			if (ScrollText.lines[ScrollText.getLastIndex()].length() << 4 > GameCore.screenWidth) {
				fits = false;
			}
		} else {
			MenuList.addLine(texts[0]);
			MenuList.addLine(new StringBuffer(loadText("/mnu_" + langCode, 5)));
		}
		return fits;
	}

	/**
	 * Steps and draws every live particle once. Its countdown reloads from period and advances the
	 * frame, each kind then adjusts its velocity, and the position moves. Hidden particles leave a
	 * null slot. Play and several screens call this, and positions are world coordinates only in
	 * state 2.
	 */
	private static void updateParticles() {
		for (int i = effects.count; --i >= 0;) {
			Effect effect;
			if ((effect = (Effect) effects.items[i]) != null) {
				// countdown counts down ticks. When it reaches 0 it is reloaded from period and
				// the frame advances by frameStep.
				effect.countdown--;

				if (effect.countdown == 0) {
					effect.countdown = effect.period;
					effect.frameIndex += effect.frameStep;
					// When the countdown runs out: kind 5 moves 16 px down the sheet and hides
					// once frameY passes 48. Kind 1 moves 12 px and hides past 60. Kind 6 hides
					// once frameIndex passes 72. Kind 0 starts its rise, and any other kind hides.
					switch (effect.kind) {
						case 5:
							effect.frameIndex = 40;
							effect.frameY += 16;
							if (effect.frameY > 48) {
								effect.hidden = true;
							}
							break;
						case 1:
							effect.frameIndex = 0;
							effect.frameY += 12;
							if (effect.frameY > 60) {
								effect.hidden = true;
							}
							break;
						case 6:
							if (effect.frameIndex > 72) {
								effect.hidden = true;
							}
							break;
						case 0:
							if (effect.phase == 0) {
								effect.phase = 1;
								effect.velocityY = 4;
								effect.countdown = 8;

							}
							break;
						default:
							effect.hidden = true;
					}
				}
				switch (effect.kind) {
					case 2:
						// Kind 2 slows toward rest on even countdown values. Once both speeds are
						// 0, countdown 1 makes the next tick expire, which hides it through the
						// default case.
						if (effect.countdown % 2 == 0) {
							if (effect.velocityX > 0) {
								effect.velocityX--;
							} else if (effect.velocityX < 0) {
								effect.velocityX++;
							}
							if (effect.velocityY < 0) {
								effect.velocityY++;
							}
							if (effect.velocityX == 0 && effect.velocityY == 0)
								effect.countdown = 1;
						}
						break;
					case 4:
						// Kind 4 falls with gravity up to 12. It bounces at -6 off tiles below
						// lastFloorTile, with y snapped to the top of that tile row.
						if (effect.velocityY < 12) {
							effect.velocityY++;
						}
						int mapX = (effect.posX + effect.velocityX) >> 4;
						int mapY = (effect.posY + effect.velocityY) >> 4;
						if (mapX >= 0 && mapY >= 0 && mapX < 63 && mapY < 31 &&
								WorldMap.getTile(mapX, mapY) < WorldMap.lastFloorTile) {
							effect.posY = mapY << 4;
							effect.velocityY = -6;
						}
						break;
					case 3:
						// Kind 3 sways: velocityX moves by swingStep and the step reverses when it
						// reaches 2 or -2.
						effect.velocityX += effect.swingStep;
						if (effect.velocityX == 2 || effect.velocityX == -2) {
							effect.swingStep = -effect.swingStep;
						}
						break;
					case 0:
						// Phase 1 resets the countdown to 8 every frame, so it never expires, and
						// velocityY drops 1 per frame from 4 to -3. Phase 2 brings it back up to 0
						// and then hides the particle.
						if (effect.phase == 1) {
							effect.countdown = 8;
							if (effect.velocityY > -3) {
								effect.velocityY--;
							} else {
								effect.phase = 2;
							}
						} else if (effect.phase == 2) {
							if (effect.velocityY < 0) {
								effect.velocityY++;
							} else {
								effect.hidden = true;
							}
						}
						break;
				}
				effect.posX += effect.velocityX;
				effect.posY += effect.velocityY;
				if (effect.hidden) {
					effects.items[i] = null;
				} else {
					int screenX, screenY;
					// Screens other than play place particles directly in screen pixels.
					if (GameCore.state == 2) {
						screenX = effect.posX - WorldMap.drawX;
						screenY = effect.posY - WorldMap.drawY;
					} else {
						screenX = effect.posX;
						screenY = effect.posY;
					}
					if (screenY >= -24 && screenY < GameCore.screenHeight &&
							screenX >= -24 && screenX < GameCore.screenWidth) {
						// Clips to one frame, then shifts the sheet by frameIndex and frameY so
						// only that frame shows. A negative imageIndex selects the spark sheet.
						GameCore.graphics.setClip(screenX, screenY, effect.frameWidth, effect.frameHeight);
						if (effect.imageIndex < 0) {
							GameCore.graphics.drawImage(GameCore.uiImage, screenX -
									effect.frameIndex, screenY - effect.frameY, Graphics.TOP |
									Graphics.LEFT);
						} else {
							GameCore.graphics.drawImage(images[effect.imageIndex], screenX -
									effect.frameIndex, screenY - effect.frameY,
									Graphics.TOP | Graphics.LEFT);
						}
					}
				}
			}
		}
	}

	/**
	 * Enters hero.value into the table if it beats or ties an entry, then opens name entry in
	 * state 58; otherwise it returns to the menu. quickStart is cleared either way, so the menu
	 * offers a new game rather than a resume.
	 */
	private void insertHighScore() {
		highScoreSlot = 10;

		boolean isNewRecord = false;
		GameCore.quickStart = false;
		hero.updateValue();
		// Scanning from slot 4 down to 0 leaves highScoreSlot at the best slot the score
		// qualifies for. A score of 0 never enters, and 10 means no entry.
		for (int i = 4; i >= 0; i--) {
			if (hero.value >= highScores[i] && hero.value > 0) {
				isNewRecord = true;
				highScoreSlot = i;
			}
		}
		if (isNewRecord) {
			// Example: with 500, 300, 200, 100, 50 and a value of 250, the slot is 2. 200 and 100
			// move to slots 3 and 4, and 50 drops off the table.
			for (int i = 3; i >= highScoreSlot; i--) {
				highScores[i + 1] = highScores[i];
				highScoreNames[i + 1] = highScoreNames[i];
			}

			highScores[highScoreSlot] = hero.value;
			highScoreNames[highScoreSlot] = "";
			// Placeholder shown above the field: the previous name padded with dots to 9
			// characters.
			texts[0] = new StringBuffer(playerName);
			while (texts[0].length() < 9) {
				texts[0].append(".");
			}
			TextInput.clear();
			TextInput.buffer = new StringBuffer(playerName);
			TextInput.open();
			HudPanel.setBounds(0, 2, GameCore.screenWidth, GameCore.screenHeight);
			if (compactLayout) {
				ScrollText.initLayout();
				ScrollText.resetIndex();
				ScrollText.addLine(new StringBuffer(loadText("/loc_" + langCode, 5)));
			} else {
				MenuList.initLayout();
				MenuList.resetIndex();
				MenuList.addLine(new StringBuffer(loadText("/loc_" + langCode, 5)));
			}
			// The entry screen's panel starts two font lines down, and eight font lines are taken
			// off its height.
			HudPanel.setBounds(4, GameCore.font.getHeight() << 1, GameCore.screenWidth -
					8, GameCore.screenHeight - (GameCore.font.getHeight() << 2) - (GameCore.font.getHeight() << 2));
			TextLayout.initViewport();
			GameCore.redraw = true;
			GameCore.state = 58;
		} else {
			layoutMenu();
		}
	}

	/**
	 * Menu backdrop: the gradient, the far and near strips at fixed heights scrolled by farLayerX
	 * and nearLayerX, white and mauve fills below them, two ground rows and a standing figure in
	 * the middle.
	 */
	private static void drawBackground() {
		GameCore.graphics.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
		GradientPainter.drawGradient(GameCore.graphics, GameCore.screenHeight, GameCore.screenWidth, 200);

		int groundY = GameCore.screenHeight - 128;
		int tileX = WorldMap.farLayerX + GameCore.screenWidth;
		for (int i = (GameCore.screenWidth >> 6) + 2; --i >= 0;) {
			GameCore.graphics.drawImage(WorldMap.tileImages[4], tileX, groundY, Graphics.TOP | Graphics.LEFT);
			tileX -= 64;
		}
		GameCore.graphics.setColor(0xffffff);
		groundY += 64;

		if ((GameCore.screenHeight - 64) + ((64 - WorldMap.drawY) >> 2) > groundY - 16) {
			GameCore.graphics.fillRect(0, groundY, GameCore.screenWidth, GameCore.screenHeight - groundY);
		}
		groundY = GameCore.screenHeight - 64;
		tileX = WorldMap.nearLayerX + GameCore.screenWidth;
		for (int i = (GameCore.screenWidth >> 6) + 2; --i >= 0;) {
			GameCore.graphics.drawImage(WorldMap.tileImages[5], tileX, groundY, Graphics.TOP | Graphics.LEFT);
			tileX -= 64;
		}
		GameCore.graphics.setColor(0xb5849c);
		groundY += 64;
		GameCore.graphics.fillRect(0, groundY, GameCore.screenWidth, GameCore.screenHeight - groundY);
		groundY = GameCore.screenHeight - 32;

		for (int i = (GameCore.screenWidth >> 4) + 2; --i >= 0;) {
			GameCore.graphics.setClip(i << 4, groundY, 16, 16);
			GameCore.graphics.drawImage(WorldMap.tileImages[0], (i << 4) - 16, groundY, Graphics.TOP | Graphics.LEFT);
			GameCore.graphics.setClip(i << 4, groundY + 16, 16, 16);
			GameCore.graphics.drawImage(WorldMap.tileImages[0], (i << 4) - 64, groundY + 16, Graphics.TOP | Graphics.LEFT);
		}

		// drawFigure reads bonusCount as the body-frame offset, so it is zeroed for the standing
		// frame and restored afterwards, because play uses it as the message box height.
		int savedBonus = bonusCount;
		bonusCount = 0;
		drawFigure((GameCore.screenWidth >> 1) - 11, GameCore.screenHeight - 46, 1);
		bonusCount = savedBonus;
	}

    /**
     * Parallax backdrop for the current world: a sky gradient for world 1 and worlds from 3 on, or
     * a flat colour for world 2. The far strip then follows half of the camera's vertical scroll
     * and the near strip a quarter, each with a fill colour below it. Both strips are skipped once
     * 112 - drawY / 2 reaches screenHeight.
     */
    private static void drawWorldBackground() {
        switch (getWorld()) {
            case 1:
                graphics.setClip(0, 0, screenWidth, screenHeight);
                // Example: with drawY 0 on a 208-px screen the far strip starts at 144 and the
                // near one at 160. Scrolling down 32 px moves them up 16 and 8 px. The default
                // case places its far strip 32 px higher.
                int rem = screenHeight - 128 + ((128 - WorldMap.drawY) >> 1) + 16;
                GradientPainter.drawGradient(graphics, rem, screenWidth, 64 + ((WorldMap.drawY) >> 1));
                int centerY = WorldMap.drawY >> 1;
                if (112 - centerY < screenHeight) {
                    int startY1  = screenHeight - 128 + ((128 - WorldMap.drawY) >> 1);
                    int offsetX = screenWidth;
                    offsetX += WorldMap.farLayerX;
                    int tiles1 = (screenWidth >> 6) + 2;
                    while (--tiles1 >= 0) {
                        graphics.drawImage(WorldMap.tileImages[4], offsetX, startY1, Graphics.TOP | Graphics.LEFT);
                        offsetX -= 64;
                    }
                    graphics.setColor(255, 255, 255);
                    startY1 += 64;
                    int y = screenHeight - 64 + ((64 - WorldMap.drawY) >> 2);
                    if (y > startY1 - 16) {
                        graphics.fillRect(0, startY1, screenWidth, screenHeight - startY1);
                    }
                    int startY2 = screenHeight - 64 + ((64 - WorldMap.drawY) >> 2);
                    offsetX = screenWidth;
                    offsetX += WorldMap.nearLayerX;
                    int tiles2 = (screenWidth >> 6) + 2;
                    while (--tiles2 >= 0) {
                        graphics.drawImage(WorldMap.tileImages[5], offsetX, startY2, Graphics.TOP | Graphics.LEFT);
                        offsetX -= 64;
                    }
                    graphics.setColor(181, 132, 156);
                    startY2 += 64;
                    graphics.fillRect(0, startY2, screenWidth, screenHeight - startY2);
                }
                break;
            case 2:
                int startY = screenHeight - 128 + ((128 - WorldMap.drawY) >> 1) + 16;
                graphics.setColor(247, 206, 181);
                graphics.fillRect(0, 0, screenWidth, startY);
                if (112 - (WorldMap.drawY >> 1) < screenHeight) {
                    int startY1 = screenHeight - 128 + ((128 - WorldMap.drawY) >> 1);
                    int offsetX = screenWidth;
                    offsetX += WorldMap.farLayerX;
                    int tiles1 = (screenWidth >> 6) + 2;
                    while (--tiles1 >= 0) {
                        graphics.drawImage(WorldMap.tileImages[4], offsetX, startY1, Graphics.TOP | Graphics.LEFT);
                        offsetX -= 64;
                    }
                    graphics.setColor(189, 156, 148);
                    startY1 += 64;
                    int y = screenHeight - 64 + ((64 - WorldMap.drawY) >> 2);
                    if (y > startY1 - 16) {
                        graphics.fillRect(0, startY1, screenWidth, screenHeight - startY1);
                    }
                    int startY2 = screenHeight - 64 + ((64 - WorldMap.drawY) >> 2);
                    offsetX = screenWidth;
                    offsetX += WorldMap.nearLayerX;
                    int tiles2 = (screenWidth >> 6) + 2;
                    while (--tiles2 >= 0) {
                        graphics.drawImage(WorldMap.tileImages[5], offsetX, startY2, Graphics.TOP | Graphics.LEFT);
                        offsetX -= 64;
                    }
                    graphics.setColor(57, 49, 49);
                    startY2 += 64;
                    graphics.fillRect(0, startY2, screenWidth, screenHeight - startY2);
                }
                break;
            default:
                int rem2 = screenHeight - 128 + ((128 - WorldMap.drawY) >> 1) + 16;
                GradientPainter.drawGradient(graphics, rem2, screenWidth, 96);
                int centerY1 = WorldMap.drawY >> 1;
                if (112 - centerY1 < screenHeight) {
                    int startY1 = screenHeight - 128 + ((64 - WorldMap.drawY) >> 1);
                    int offsetX = screenWidth;
                    offsetX += WorldMap.farLayerX;
                    int tiles1 = (screenWidth >> 6) + 2;
                    while (--tiles1 >= 0) {
                        graphics.drawImage(WorldMap.tileImages[4], offsetX, startY1, Graphics.TOP | Graphics.LEFT);
                        offsetX -= 64;
                    }
                    graphics.setColor(79, 53, 87);
                    startY1 += 64;
                    int y1 = screenHeight - 64 + ((64 - WorldMap.drawY) >> 2);
                    if (y1 > startY1 - 16) {
                        graphics.fillRect(0, startY1, screenWidth, screenHeight - startY1);
                    }
                    int startY2 = screenHeight - 64 + ((64 - WorldMap.drawY) >> 2);
                    offsetX = screenWidth;
                    offsetX += WorldMap.nearLayerX;
                    int tiles2 = (screenWidth >> 6) + 2;
                    while (--tiles2 >= 0) {
                        graphics.drawImage(WorldMap.tileImages[5], offsetX, startY2, Graphics.TOP | Graphics.LEFT);
                        offsetX -= 64;
                    }
                    graphics.setColor(239, 156, 49);
                    startY2 += 64;
                    graphics.fillRect(0, startY2, screenWidth, screenHeight - startY2);
                }
                break;
        }
    }

    /**
     * Loads message id into texts[0] and sizes the box for renderFrame: 2 lines when the text is
     * at most twice the screen width, 3 lines up to three times, otherwise 4, plus 20 px. It
     * returns false without laying out when the same id is current, refreshing its timer to 24, or
     * when another message is still showing.
     */
    private boolean showMessage(int id) {
        texts[0] = new StringBuffer(loadText("/rpg_" + langCode, id));
        if (lastMessageId == id) {
            displayTimer = 24;
        }
        if (displayTimer != 0) {
            return false;
        }
        // Example: on a 176-px screen with a 12-px font, a 400-px text takes 3 lines, giving 36 +
        // 20 = 56 px.
        if (font.stringWidth(texts[0].toString()) > screenWidth << 1) {
            if (font.stringWidth(texts[0].toString()) > (screenWidth << 1) + screenWidth) {
                bonusCount = (font.getHeight() << 1) + (font.getHeight() << 1) + 20;
            } else {
                bonusCount = (font.getHeight() << 1) + font.getHeight() + 20;
            }
        } else {
            bonusCount = (font.getHeight() << 1) + 20;
        }
        // The box goes to the bottom while drawY is less than half the screen height, and to the
        // top otherwise. Its bottom position always leaves room for a 2-line box.
        if (WorldMap.drawY < screenHeight >> 1) {
            boxY = screenHeight - ((font.getHeight() << 1) + 20);
        } else {
            boxY = 0;
        }

        lastMessageId = id;
        // Ids above 34 get a short 8-frame box with style 1; others stay up for 24 frames.
        if (id > 34) {
            boxStyle = 1;
            displayTimer = 8;
        } else {
            boxStyle = 0;
            displayTimer = 24;
        }
        return true;
    }

    /**
     * Loads an intro message. A leading '&' and digit set markIndex and are removed, and charAt(0)
     * is read at once, so a message must not be empty. Example: "&1Look" gives markIndex 1 and the
     * text "Look". It also places a centred 128-px panel four font lines tall.
     */
    private void loadMessage(int id) {
        texts[0] = new StringBuffer(loadText("/rpg_" + langCode, id));
        if (texts[0].charAt(0) == '&') {
            texts[0].deleteCharAt(0);
            markIndex = texts[0].charAt(0) - '0';
            texts[0].deleteCharAt(0);
        } else {
            markIndex = -1;
        }
        // 4 frames per character, at least 48: a 30-character message stays 120 frames and a
        // 10-character one 48.
        pageTimer = texts[0].length() << 2;
        if (pageTimer < 48) {
            pageTimer = 48;
        }
        setTimer(22);
        HudPanel.setBounds((screenWidth >> 1) - 64, 16, 128, font.getHeight() << 2);
        TextLayout.initViewport();
    }

    /**
     * Fills GradientPainter.palette with 99 red, green, blue triples at index i * 3. Modes other
     * than 1, 3 and 99 leave it unchanged.
     */
    private static void setPalette(int mode) {
        switch (mode) {
            case 1:
                // i runs from 98 down to 0, so red stays within 80 to 104 and green within 157 to
                // 255. For example, i = 40 gives 90, 215, 255.
                for (int i = 99; --i >= 0;) {
                    int g = 255 - i;
                    int r = 80 + (i >> 2);
                    if (r > 200) {
                        r = 20;
                    } else if (r < 0) {
                        r = 0;
                    }
                    if (g > 255) {
                        g = 255;
                    } else if (g < 0) {
                        g = 0;
                    }
                    GradientPainter.palette[i * 3] = r;
                    GradientPainter.palette[i * 3 + 1] = g;
                    GradientPainter.palette[i * 3 + 2] = 255;
                }
                break;
            case 3:
                // Entry 98 gets 234, 249, 179, and each lower entry is 14, 7 and 1 less, clamped
                // at 0. Entry 97 is 220, 242, 178, and red is 0 from entry 81 down.
                int r = 234;
                int g = 249;
                int b = 179;
                for (int i = 99; --i >= 0;) {
                    if (r > 255) {
                        r = 255;
                    } else if (r < 0) {
                        r = 0;
                    }
                    if (g > 255) {
                        g = 255;
                    } else if (g < 0) {
                        g = 0;
                    }
                    if (b > 255) {
                        b = 255;
                    } else if (b < 0) {
                        b = 0;
                    }
                    GradientPainter.palette[i * 3] = r;
                    GradientPainter.palette[i * 3 + 1] = g;
                    GradientPainter.palette[i * 3 + 2] = b;
                    r -= 14;
                    g -= 7;
                    b--;
                }
                break;
            case 99:
                // Entry 98 gets 48, 227, 239, and each lower entry is 1, 4 and 2 less. Red is
                // clamped to 0 from entry 49 down and green from entry 41 down.
                r = 48;
                g = 227;
                b = 239;
                for (int i = 99; --i >= 0;) {
                    if (r > 255) {
                        r = 255;
                    } else if (r < 0) {
                        r = 0;
                    }
                    if (g > 255) {
                        g = 255;
                    } else if (g < 0) {
                        g = 0;
                    }
                    if (b > 255) {
                        b = 255;
                    } else if (b < 0) {
                        b = 0;
                    }
                    GradientPainter.palette[i * 3] = r;
                    GradientPainter.palette[i * 3 + 1] = g;
                    GradientPainter.palette[i * 3 + 2] = b;
                    r--;
                    g -= 4;
                    b -= 2;
                }
                break;
        }
    }

    /**
     * Draws value with 8x16 glyphs from the digit strip. Values above 99999 show only their last five
     * digits. With isRight, x is the right edge the digits end at.
     */
    private static void drawNumber(int value, int x, int y, boolean isRight) {
        // Digits are filled from the right end of the count. For 347, digit starts at 2 and 7, 4
        // and 3 land in digits[2], [1] and [0].
        int number = value;
        int[] digits = new int[5];
        int digit = 5;
        while (--digit >= 0) {
            digits[digit] = 0;
        }
        if (value > 9999) {
            digit = 4;
        } else if (value > 999) {
            digit = 3;
        } else if (value > 99) {
            digit = 2;
        } else if (value > 9) {
            digit = 1;
        } else {
            digit = 0;
        }
        if (isRight) {
            x -= (digit << 3) + 8;
        }
        while (digit >= 0) {
            digits[digit] = value % 10;
            digit--;
            value /= 10;
        }
        if (number > 9999) {
            digit = 4;
        } else if (number > 999) {
            digit = 3;
        } else if (number > 99) {
            digit = 2;
        } else if (number > 9) {
            digit = 1;
        } else {
            digit = 0;
        }
        digit++;
        // Moves from the left edge to the rightmost digit, except when x equals screenWidth.
        // For example, 347 right-aligned at 100 gets left edge 76, then 92, and 7, 4, 3 land at
        // 92, 84, 76.
        if (x != screenWidth) {
            x += (digit << 3) - 8;
        }
        // Cada cifra ocupa 8 px en la tira de dígitos
        while (--digit >= 0) {
            graphics.setClip(x, y, 8, 16);
            graphics.drawImage(uiImage, x - (digits[digit] << 3), y, Graphics.TOP | Graphics.LEFT);
            x -= 8;
        }
    }

    /**
     * Draws a figure from the hero's sheets: body, head and eyes in 24x15 frames. A negative facing
     * selects the second 24 px column of the sheet, and the lower part is taken bonusCount px down
     * in images[1].
     */
    private static void drawFigure(int x, int y, int facing) {
        int column;
        if (facing < 0) {
            column = 24;
        } else {
            column = 0;
        }
        graphics.setClip(x, y, 24, 15);
        graphics.drawImage(images[1], x - column, y - bonusCount, Graphics.TOP | Graphics.LEFT);
        y -= 15;
        graphics.setClip(x, y, 24, 15);
        graphics.drawImage(images[0], x - column, y, Graphics.TOP | Graphics.LEFT);
        int eyeY;
        if (facing > 0) {
            x += 11;
            eyeY = y + 2;
        } else {
            x += 4;
            eyeY = y + 2;
        }
        graphics.setClip(x, eyeY, 9, 7);
        // Eye overlay: the blink frame on every 16th frame, otherwise the open-eye frame. In the
        // intro (state 61) only the blink frame is drawn.
        if (getFrame() % 16 == 0) {
            graphics.drawImage(images[0], x, eyeY - 30, Graphics.TOP | Graphics.LEFT);
        } else if (state != 61) {
            graphics.drawImage(images[0], x - 9, eyeY - 30, Graphics.TOP | Graphics.LEFT);
        }
    }

    private static void drawText(StringBuffer text, int x, int y) {
        int i;
        char c;
        // A negative x centres the text at 16 px per character.
        if (x < 0) {
            x = (screenWidth >> 1) - (text.toString().length() << 4 >> 1);
        }
        int x1 = x;
        x1 += (text.toString().length() << 4) - 16;
        // Se dibuja de derecha a izquierda; cada glifo ocupa 16x16 en la fuente
        for (i = text.toString().length(); --i >= 0;) {
            c = text.charAt(i);
            graphics.setClip(x1, y, 16, 16);
            switch (c) {
                case ' ':
                    c = 0;
                    break;
                case '\u00d6':
                    graphics.drawImage(fontImage, x1 - 32, y - 48, Graphics.TOP | Graphics.LEFT);
                    break;
                case '\u00dc':
                    graphics.drawImage(fontImage, x1 - 48, y - 48, Graphics.TOP | Graphics.LEFT);
                    break;
                case '\u00df':
                    graphics.drawImage(fontImage, x1 - 64, y - 48, Graphics.TOP | Graphics.LEFT);
                    break;
            }
            // Digits come from the 8-px uiImage strip. x1 += 8 before the shared -16 makes the
            // next slot start 8 px to the left, so a run of digits sits 8 px apart.
            if (c > '/' && c < ':') {
                graphics.setClip(x1, y, 8, 16);
                graphics.drawImage(uiImage, x1 - (c - 48 << 3), y, Graphics.TOP | Graphics.LEFT);
                x1 += 8;
            } else if (c > '@' && c < 'I') {
                graphics.drawImage(fontImage, x1 - (c - 65 << 4), y, Graphics.TOP | Graphics.LEFT);
            } else if (c > 'H' && c < 'Q') {
                graphics.drawImage(fontImage, x1 - (c - 73 << 4), y - 16, Graphics.TOP | Graphics.LEFT);
            } else if (c > 'P' && c < 'Y') {
                graphics.drawImage(fontImage, x1 - (c - 81 << 4), y - 32, Graphics.TOP | Graphics.LEFT);
            } else if (c != 0) {
                graphics.drawImage(fontImage, x1 - (c - 89 << 4), y - 48, Graphics.TOP | Graphics.LEFT);
            }

            x1 -= 16;
        }
    }

    /**
     * Starts the looping MIDI track when music is on. Calls with loop false do nothing once a
     * player exists (musicState 0), while loop true forces a restart. Any old player is stopped
     * and closed, and a new one is created from the resource and realized. A failure clears
     * music.enabled, so nothing is started.
     */
    private static void playMusic(int track, boolean loop) {
        if (0 == musicState && !loop) {
            return;
        }
        if (music != null) {
            music.stopPlayback();
        }
        if (musicEnabled && music.isIdle()) {
            String path = "/holiday";
            if (music.player != null) {
                try {
                    if (music.player != null) {
                        music.stopPlayback();
                        while (music.player.getState() == Player.STARTED) ;
                        music.player.close();
                        music.player = null;
                    }
                } catch (Exception e) {
                }
            }
            try {
                if (!music.volumeSet) {
                    music.volume = 80;
                }
                music.player = Manager.createPlayer(music.getClass().getResourceAsStream(path), "audio/midi");
                music.player.realize();
                music.volumeControl = (VolumeControl) music.player.getControl("VolumeControl");
            } catch (MediaException mediaException) {
                music.enabled = false;
            } catch (Exception exception) {
                music.enabled = false;
            }
            musicState = 0;
            while (!music.isIdle()) ;
            music.setVolume(volume);
            if (music.enabled && music.player != null) {
                try {
                    if (music.volumeControl != null) {
                        music.volumeControl.setLevel(music.volume);
                    }
                    // Prefetch happens only if the player is not PREFETCHED yet, and start happens
                    // only once it is.
                    if (music.player.getState() != Player.PREFETCHED) {
                        music.player.prefetch();
                    }
                    if (music.player.getState() == Player.PREFETCHED) {
                        // A loop count of -1 makes the player repeat indefinitely.
                        music.player.setLoopCount(-1);
                        music.player.start();
                    }
                } catch (MediaException mediaException) {
                } catch (Exception exception) {
                }
            }
        }
    }

    /**
     * Maps languageIndex to the resource suffix; -1, 0 and any unlisted value give the default.
     */
    private static void setLangCode() {
        switch (languageIndex) {
            case 1:
                langCode = "fr";
                break;
            case 2:
                langCode = "de";
                break;
            case 3:
                langCode = "it";
                break;
            case 4:
                langCode = "po";
                break;
            case 5:
                langCode = "ru";
                break;
            case 6:
                langCode = "es";
                break;
            case 7:
                langCode = "cz";
                break;
            default:
                langCode = "uk";
        }
    }

    /**
     * Shows the eight language names in setLangCode's index order, from English at 0 to Czech at
     * 7, and switches to state 53.
     */
    private static void initLanguageMenu() {
        HudPanel.setBounds(0, 8, screenWidth, screenHeight - 48);
        MenuList.initLayout();
        MenuList.resetIndex();
        MenuList.addLine(new StringBuffer("English"));
        MenuList.addLine(new StringBuffer("French"));
        MenuList.addLine(new StringBuffer("German"));
        MenuList.addLine(new StringBuffer("Italian"));
        MenuList.addLine(new StringBuffer("Polish"));
        MenuList.addLine(new StringBuffer("Russian"));
        MenuList.addLine(new StringBuffer("Spanish"));
        MenuList.addLine(new StringBuffer("Czech"));
        redraw = true;
        state = 53;
    }
}
