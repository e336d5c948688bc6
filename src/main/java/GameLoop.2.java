import app.ui.Layer;
import app.ui.ProgressBar;
import app.ui.TextInput;
import app.ui.TextLayout;
import core.GameCore;
import game.map.WorldMap;
import media.sound.SoundPlayer;
import widgets.HudPanel;
import widgets.MenuList;
import widgets.TextRenderer;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen state machine: runFrame draws one frame of the screen chosen by state and handles its
 * input, with game-wide values kept in static fields.
 */
public final class GameLoop extends GameCore implements Runnable {

    private static Hero gameEngine;
    /**
     * Target state for the closing-squares transition (state 56); set to 55 once the last world is
     * finished.
     */
    private static int mode;
    private static Startup startup;
    private static StringBuffer[] texts = new StringBuffer[21];
    private static StringBuffer[] hints = new StringBuffer[8];
    private static int levelCounter;
    private static boolean compactLayout;
    private static boolean dirty;
    private static int arrowOffset;
    private static int markIndex;
    private static int levelIndex;
    private static int lives;
    private static int spawnTimer;
    private static boolean levelComplete;
    private static String langCode;
    /**
     * Stays -1 until a language has been chosen; the second splash opens the language menu while
     * it is negative.
     */
    private static int selectedIndex = -1;
    private static boolean fromMenu;
    private static Image logoImage, fontImage;
    private static Image[] images;
    private static Layer effects;
    static Layer sprites;
    private static int lastMessageId;
    private static int displayTimer;
    private static int boxStyle;
    private static int bonusCount;
    private static int boxY;
    private static int bossHealth;
    private static int delay;
    private static int collectedCount;
    private int frameCounter;
    private static int[] highScores;
    private static int highScoreCount;
    private static String[] highScoreNames;
    private static StringBuffer nameBuffer;
    private static String playerName;
    private static SoundPlayer music;
    private static boolean musicEnabled = true;
    private static int volume = 80;

    public final void runFrame() {
        switch (state) {

            case 1: {
                // Main menu
                int i = 0;
                graphics.setClip(0, 0, width, height);

                if (redraw) {
                    drawBackground();
                    graphics.setClip(0, 0, width, height);
                    // Centres a 128-pixel-wide logo; anchor 20 is TOP|LEFT, used for every image
                    // in this class.
                    graphics.drawImage(logoImage, (width >> 1) - (128 >> 1), 2, 20);
                    if (compactLayout) {
                        int arrowX;

                        // The up arrow appears only when the cursor is not on the first item, the
                        // down arrow only when it is not on the last.
                        if (ScrollText.getCursor() > 0) {
                            arrowX = (width >> 1) - 7;
                            i = HudPanel.bounds[1] - 4;
                            graphics.setClip(arrowX, i, 14, 8);
                            // The 14x8 clip cuts one arrow out of the sprite sheet; the down arrow
                            // is the next one, 14 px to the right.
                            graphics.drawImage(spriteSheet, arrowX, i - 28, 20);
                        }

                        if (ScrollText.getCursor() < ScrollText.getLastIndex()) {
                            arrowX = (width >> 1) - 7;
                            i = (HudPanel.bounds[1] + HudPanel.bounds[3]) + 4;
                            graphics.setClip(arrowX, i, 14, 8);
                            graphics.drawImage(spriteSheet, arrowX - 14, i - 28, 20);
                        }

                        // The compact font is 16 pixels per character, so 6 characters give a box
                        // 6*16-8=88 px wide; the markers sit 18 px outside its edges.
                        int boxWidth = (ScrollText.lines[ScrollText.getCursor()].toString().length() << 4) - 8;
                        int rowY = ScrollText.getScrollX();
                        graphics.setClip((width >> 1) - (boxWidth >> 1) - 18, rowY, 12, 12);
                        // arrowOffset selects the 12-pixel animation frame in images[4].
                        graphics.drawImage(images[4], ((width >> 1) - (boxWidth >> 1) - 18) - arrowOffset, rowY - 36, 20);
                        graphics.setClip((width >> 1) + (boxWidth >> 1) + 8, rowY, 12, 12);
                        graphics.drawImage(images[4], ((width >> 1) + (boxWidth >> 1) + 8) - arrowOffset, rowY - 36, 20);
                        graphics.setClip(0, 0, width, height);
                        graphics.setColor(0, 0, 0);

                        // Every third frame the marker frame advances by 12: 0, 12, 24, 36, then
                        // back to 0.
                        if (getFrame() % 3 == 0 && (arrowOffset = arrowOffset + 12) > 36) {
                            arrowOffset = 0;
                        }

                        ScrollText.draw(graphics, fontImage);
                    } else {
                        int arrowX;

                        if (MenuList.getCursor() > 0) {
                            arrowX = (width >> 1) - 7;
                            i = HudPanel.bounds[1] - 4;
                            graphics.setClip(arrowX, i, 14, 8);
                            graphics.drawImage(spriteSheet, arrowX, i - 28, 20);
                        }

                        if (MenuList.getCursor() < MenuList.getLastIndex()) {
                            arrowX = (width >> 1) - 7;
                            i = (HudPanel.bounds[1] + HudPanel.bounds[3]) + 4;
                            graphics.setClip(arrowX, i, 14, 8);
                            graphics.drawImage(spriteSheet, arrowX - 14, i - 28, 20);
                        }

                        int stringWidth = font.stringWidth(MenuList.lines[MenuList.getCursor()].toString());
                        int rowY = MenuList.getScrollX();
                        graphics.setClip((width >> 1) - ((stringWidth >> 1) + 14), rowY, 12, 12);
                        graphics.drawImage(spriteSheet, ((width >> 1) - ((stringWidth >> 1) + 14)) - 12, rowY - 16, 20);
                        graphics.setClip((width >> 1) + ((stringWidth >> 1) + 2), rowY, 12, 12);
                        graphics.drawImage(spriteSheet, (width >> 1) + ((stringWidth >> 1) + 2), rowY - 16, 20);
                        graphics.setClip(0, 0, width, height);
                        graphics.setColor(0, 0, 0);
                        MenuList.draw(graphics);
                    }
                }

                // Edge-triggered: holding the key moves the cursor once; releasing it clears the
                // latch.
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

                if (keyFire && !prevFire) {
                    if (keyHeld[5]) {
                        keyLatched[5] = true;
                    }

                    prevFire = true;
                    int choice;
                    if (compactLayout) {
                        choice = ScrollText.getCursor();
                    } else {
                        choice = MenuList.getCursor();
                    }

                    switch (choice) {
                        case 0:
                            images[0] = imageLoader.load("/jan");
                            images[1] = imageLoader.load("/jan2");
                            // With quickStart set this choice resumes at state 2 without resetting
                            // the game.
                            if (!quickStart) {
                                setLevel(0);
                                setWorld(1);
                                if (getLevel() > 3) {
                                    images[5] = imageLoader.load("/a07");
                                }

                                gameEngine.reset();
                                setTimer(0);
                                // State 54 loads the level; the block below replaces it with the
                                // story intro (state 61) for world 1, level 0.
                                state = 54;

                                // A new game starts with the story intro
                                if (getWorld() == 1 && getLevel() == 0) {
                                    clearLists();
                                    setPalette(getWorld());
                                    WorldMap.scrollTo(0, 200);
                                    WorldMap.loadTileImage(0, "/t" + getWorld() + "0", imageLoader);
                                    WorldMap.loadTileImage(1, "/t" + getWorld() + "1", imageLoader);
                                    WorldMap.loadTileImage(2, "/t" + getWorld() + "2", imageLoader);
                                    WorldMap.loadTileImage(4, "/p" + getWorld() + "0", imageLoader);
                                    WorldMap.loadTileImage(5, "/p" + getWorld() + "1", imageLoader);
                                    state = 61;
                                    // The intro shows messages levelIndex through lives, here 4 to
                                    // 8, then loads the level.
                                    levelIndex = 4;
                                    lives = 8;
                                    loadMessage(levelIndex);
                                    // In the intro bossHealth is the x position of the four
                                    // walking sprites, starting 32 pixels left of the screen.
                                    bossHealth = -32;
                                    boxStyle = 0;
                                    // In the intro boxY is the x position of the first pointer.
                                    boxY = (width >> 1) - 12;
                                    bonusCount = 0;
                                }
                            } else {
                                state = 2;
                            }

                            redraw = true;
                            return;
                        case 1:
                            // On screens under 129 pixels tall the panel leaves 66 rows for the
                            // bottom bar instead of 88.
                            if (height < 129) {
                                HudPanel.setBounds(2, 2, width - 4, height - 66);
                            } else {
                                HudPanel.setBounds(2, 2, width - 4, height - 88);
                            }

                            TextLayout.resetViewport();
                            texts[0] = new StringBuffer(loadText("/loc_" + langCode, 19));
                            state = 4;
                            redraw = true;
                            return;
                        case 2:
                            HudPanel.setBounds(0, 2, width, height);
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
                        case 3:
                            if (height < 129) {
                                HudPanel.setBounds(2, 2, width - 4, height - 88 + 22);
                            } else {
                                HudPanel.setBounds(2, 2, width - 4, height - 88);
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
                            // The menu label is rebuilt as text 7 followed by the on (9) or off
                            // (8) text and replaces menu line 5 so the item shows the new setting.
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
                            break;
                        default:
                            // Quitting stops any music and saves records before the MIDlet
                            // destroys itself and notifies the platform.
                            if (music != null) {
                                music.stopPlayback();
                            }

                            saveRecords();
                            startup.destroyApp(true);
                            startup.notifyDestroyed();
                            return;
                    }

                    // Only the sound toggle (choice 5) reaches this line; every other choice
                    // returns before it.
                    music.setVolume(volume);
                }
                break;
            }

            case 3: {
                // Resource loading with progress bar
                drawBackground();
                int barX = (width >> 1) - 32;
                int barY = height - 18;

                // Each frame in which a stage is current loads that stage's image group, so the
                // bar is redrawn between groups.
                if (ProgressBar.isLoading()) {
                    graphics.setClip(0, 0, width, height);
                    graphics.setColor(255, 128, 0);
                    graphics.fillRect(barX, barY + 1, ProgressBar.barWidth, 3);
                    graphics.setColor(215, 78, 0);
                    graphics.fillRect(barX, barY + 3, ProgressBar.barWidth, 3);
                    graphics.setColor(0, 0, 0);
                    // The outline is fixed at 64 px; the two filled bands, 3 px each, overlap by
                    // one row.
                    graphics.drawRect(barX, barY, 64, 6); // Progress bar outline
                    switch (ProgressBar.stage) {
                        case 1:
                            images[0] = imageLoader.load("/jan");
                            images[1] = imageLoader.load("/jan2");
                            images[4] = imageLoader.load("/a01");
                            break;
                        case 2:
                            images[5] = imageLoader.load("/a02");
                            images[6] = imageLoader.load("/a03");
                            break;
                        case 3:
                            images[7] = imageLoader.load("/bs");
                            images[8] = imageLoader.load("/fx");
                            break;
                        case 4:
                            images[9] = imageLoader.load("/status");
                            images[10] = imageLoader.load("/a04");
                            break;
                        case 5:
                            images[11] = imageLoader.load("/a05");
                            images[12] = imageLoader.load("/a06");
                            break;
                        case 6:
                            images[13] = imageLoader.load("/a08");
                    }
                } else {
                    redraw = true;
                    // prevFire copies keyFire so a fire key still held from loading does not count
                    // as a new press on the next screen.
                    if (keyFire) {
                        prevFire = true;
                    } else {
                        prevFire = false;
                    }

                    HudPanel.setBounds(0, (height >> 1) - (16), width, height);
                    MenuList.resetIndex();
                    ScrollText.resetIndex();
                    MenuList.initLayout();
                    ScrollText.initLayout();
                    // In compact layout both lists get the line because the sound prompt (state
                    // 52) falls back to MenuList when the line is too wide for the 16-pixel font.
                    if (compactLayout) {
                        ScrollText.addLine(new StringBuffer(loadText("/loc_" + langCode, 23)));
                        MenuList.addLine(new StringBuffer(loadText("/loc_" + langCode, 23)));
                    } else {
                        MenuList.addLine(new StringBuffer(loadText("/loc_" + langCode, 23)));
                    }

                    // From here on, confirming a language returns to the menu through layoutMenu
                    // instead of going back to loading.
                    fromMenu = true;
                    state = 52;
                }

                break;
            }

            case 4: {
                // Paged text screen
                if (redraw) {
                    drawBackground();
                    HudPanel.draw(graphics, GameCore.background);
                    graphics.setClip(0, 0, width, height);
                    TextLayout.drawWrapped(texts[0], graphics);
                    // levelCounter is the top of the bottom bar: white below it and a 3-pixel
                    // border strip, 16 px per tile.
                    int y = levelCounter;
                    graphics.setColor(255, 255, 255);
                    graphics.setClip(0, 0, width, height);
                    graphics.fillRect(0, y, width, height - y);
                    // width/16+1 tiles cover a partial tile at the right edge, e.g. 12 tiles (192
                    // px) for 176 pixels.
                    int x = (width >> 4) + 1;
                    while (--x >= 0) {
                        graphics.setClip(x << 4, y, 16, 3);
                        graphics.drawImage(spriteSheet, (x << 4) - 60, y - 28, 20);
                    }

                    graphics.setClip(0, 0, width, height);
                    TextRenderer.drawLabel(graphics, spriteSheet, 4, 0, texts[3], texts[2], -1, 0, TextLayout.canPop(), TextLayout.hasNextBreak());
                    redraw = false;
                }

                if (keyUp && !prevUp && TextLayout.canPop()) {
                    prevUp = true;
                    // Going back restores the previous page start from the stack; a depth of 0
                    // leaves the position unchanged.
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

                // Left turns to the next page, or leaves to the menu on the last page; right
                // always leaves.
                if (keyLeft && !prevLeft) {
                    prevLeft = true;
                    if (TextLayout.hasNextBreak()) {
                        TextLayout.push();
                        redraw = true;
                    } else {
                        layoutMenu();
                    }
                }

                if (keyRight && !prevRight) {
                    prevRight = true;
                    redraw = true;
                    layoutMenu();
                    return;
                }
                break;
            }

            case 50:
                if (redraw) {
                    graphics.setColor(255, 255, 255);
                    graphics.fillRect(0, 0, width, height);
                    graphics.setColor(0, 0, 0);

                    // A missing splash image is ignored; the white screen still moves on after 40
                    // frames.
                    try {
                        graphics.drawImage(Image.createImage("/spl0"), (width >> 1) - (128 >> 1), (height >> 1) - (32 >> 1), 20);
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

            case 51:
                if (redraw) {
                    graphics.setColor(198, 239, 247);
                    graphics.fillRect(0, 0, width, height);
                    graphics.setColor(0, 0, 0);

                    try {
                        // Screens under 129 pixels wide show only the top two 90-pixel pieces,
                        // clipped to 102 rows; wider ones show a 2x2 grid centred on the screen.
                        if (width < 129) {
                            graphics.clipRect(0, 0, width, 102);
                            int x = (width >> 1) - 90;
                            graphics.drawImage(Image.createImage("/sp2a.png"), x, 0, 20);
                            x += 90;
                            graphics.drawImage(Image.createImage("/sp2b.png"), x, 0, 20);
                        } else {
                            int x = (width >> 1) - 90;
                            int y = (height >> 1) - 110;
                            graphics.drawImage(Image.createImage("/sp2a.png"), x, y, 20);
                            x += 90;
                            graphics.drawImage(Image.createImage("/sp2b.png"), x, y, 20);
                            x -= 90;
                            y += 110;
                            graphics.drawImage(Image.createImage("/sp2c.png"), x, y, 20);
                            x += 90;
                            graphics.drawImage(Image.createImage("/sp2d.png"), x, y, 20);
                        }
                    } catch (IOException e) {
                    }

                    redraw = false;
                }

                if (getFrame() > 40) {
                    // On first run the language is asked for; otherwise the stored choice reloads
                    // texts 1 to 10 and loading starts.
                    if (selectedIndex < 0) {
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

            case 52: {
                // Sound on/off prompt
                drawBackground();
                graphics.setColor(0, 0, 0);
                if (compactLayout) {
                    // The 16-pixel compact font is used only when the line fits the screen width;
                    // otherwise the MenuList font draws it.
                    if (ScrollText.lines[0].length() << 4 < width) {
                        ScrollText.draw(graphics, fontImage);
                    } else {
                        MenuList.draw(graphics);
                    }
                } else {
                    MenuList.draw(graphics);
                }

                graphics.setClip(0, 0, width, height);
                // Soft key labels
                Graphics g = graphics;
                Image img = spriteSheet;
                StringBuffer txtLeft = texts[6];
                StringBuffer txtRight = texts[7];
                if (TextRenderer.font == null) {
                    TextRenderer.font = Font.getDefaultFont();
                }

                // Read before any clip is narrowed below, while the clip still covers the whole
                // screen.
                int clipH = g.getClipHeight();
                int clipW = g.getClipWidth();

                g.setColor(0, 0, 0);
                int y = 0;

                // Soft-key icons are 12x12 in the bottom row, left at x=0 and right at the right
                // edge, each label beside it.
                y = clipH - 13;
                g.setClip(0, y, 12, 12);
                g.drawImage(img, 0 + TextRenderer.offset(4), y - 16, 20);
                if (txtLeft != null) {
                    g.setClip(0, 0, clipW, clipH);
                    g.drawString(txtLeft.toString(), 14, clipH - TextRenderer.font.getHeight(), 20);
                }

                int x = clipW - 13 + 1;
                g.setClip(x, y, 12, 12);
                g.drawImage(img, x + TextRenderer.offset(5), y - 16, 20);
                x -= 2;
                if (txtRight != null) {
                    g.setClip(0, 0, clipW, clipH);
                    g.drawString(txtRight.toString(), x - TextRenderer.font.stringWidth(txtRight.toString()), clipH - TextRenderer.font.getHeight(), 20);
                }

                // Left answers yes to sound and right answers no; both continue to the menu.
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

            case 53: {
                // Language selection
                if (redraw) {
                    graphics.setClip(0, 0, width, height);
                    drawBackground();
                    int stringWidth = font.stringWidth(MenuList.lines[MenuList.getCursor()].toString());
                    int rowY = MenuList.getScrollX();
                    graphics.setClip((width >> 1) - ((stringWidth >> 1) + 14), rowY, 12, 12);
                    graphics.drawImage(spriteSheet, ((width >> 1) - ((stringWidth >> 1) + 14)) - 12, rowY - 16, 20);
                    graphics.setClip((width >> 1) + ((stringWidth >> 1) + 2), rowY, 12, 12);
                    graphics.drawImage(spriteSheet, (width >> 1) + ((stringWidth >> 1) + 2), rowY - 16, 20);
                    graphics.setClip(0, 0, width, height);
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
                    if (keyHeld[5]) {
                        keyLatched[5] = true;
                    }

                    prevFire = true;
                    // The cursor index is kept as the language choice, texts 1 to 10 are reloaded
                    // and the records saved.
                    selectedIndex = MenuList.getCursor();
                    setLangCode();

                    for (int i = 1; i < 11; ++i) {
                        texts[i] = new StringBuffer(loadText("/loc_" + langCode, i));
                    }

                    redraw = true;
                    saveRecords();
                    // Only the first run, before loading has finished, goes on to loading; later
                    // visits return to the menu.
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
                // Once a level has been loaded, the menu's first choice skips the reset and goes
                // straight to state 2.
                quickStart = true;
                setTimer(99);
                dirty = true;

                // dirty starts true and is cleared when this title, at 16 pixels per character, is
                // wider than the screen, e.g. 12 characters (192 px) on a 176-pixel screen.
                texts[9] = new StringBuffer(loadText("/loc_" + langCode, 11));
                if (texts[9].length() << 4 > width) {
                    dirty = false;
                }

                setPalette(getWorld());
                WorldMap.loadTileImage(0, "/t" + getWorld() + "0", imageLoader);
                WorldMap.loadTileImage(1, "/t" + getWorld() + "1", imageLoader);
                WorldMap.loadTileImage(2, "/t" + getWorld() + "2", imageLoader);
                // Only world 1 fills tile slot 3.
                if (getWorld() == 1) {
                    WorldMap.loadTileImage(3, "/t13", imageLoader);
                }

                WorldMap.loadTileImage(4, "/p" + getWorld() + "0", imageLoader);
                WorldMap.loadTileImage(5, "/p" + getWorld() + "1", imageLoader);
                if (getLevel() == 4) {
                    WorldMap.loadMap(startup, "/m40", 0, 0, 0, 0, 64, 32);
                    texts[9] = new StringBuffer(loadText("/loc_" + langCode, 22));
                    // The world number is put in front of text 22, e.g. world 2 gives "2" followed
                    // by that text.
                    texts[9].insert(0, Integer.toString(getWorld()));
                } else {
                    // Level 4 uses its own 64x32 map; other levels pass level*64 as the offset,
                    // e.g. 128 for level 2, with a 256x32 size.
                    WorldMap.loadMap(startup, "/m" + getWorld() + "0", getLevel() << 6, 0, 0, 0, 256, 32);
                }

                // Empty tiles become 255
                int y = WorldMap.mapHeight;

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
                        // Tile 33 also places the hero at pixel coordinates (column*16, y*16) and
                        // adds an Enemy one row above it.
                        if ((tileId = WorldMap.getTile(column, y)) == 33) {
                            gameEngine.spawn(column << 4, y << 4, null);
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

                        // Markers 49 to 52 spawn only before level 4 or in world 3, but the tile
                        // is cleared either way.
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

                        if (tileId == 53) {
                            sprites.add(new Enemy(column, y, 2, 2, 5));
                            // bossHealth is set only by a 53 marker; otherwise it keeps its
                            // previous value.
                            bossHealth = 64;
                            WorldMap.setTile(column, y, 255);
                        }

                        // Markers 54 to 56 spawn an Enemy but stay in the map.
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

                // Integer arithmetic that keeps about 80% of the marker-43 count, rounded down: 10
                // markers give 1280/100=12, 12*80=960, 960>>7=7; 3 give 384/100=3, 240>>7=1; 0
                // gives 0.
                collectedCount = (collectedCount << 7) / 100 * 80 >> 7;
                HudPanel.setBounds(0, (height >> 1) - 60, width, height);
                ScrollText.resetIndex();
                MenuList.resetIndex();
                // The level title comes from the current language only when the title is wider
                // than the screen in 16-pixel glyphs and the language is not one of the four
                // listed; every other case shows the /loc_uk text through ScrollText.
                if (langCode != "ru" && langCode != "po" && langCode != "it" && langCode != "cz" && !dirty) {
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

                state = 2;
                redraw = true;
                saveRecords();
                displayTimer = 0;
                levelComplete = false;
                delay = 32;
                return;
            }

            case 55: {
                // Game completed
                drawBackground2();
                int y = height - 32;

                int x = (width >> 4) + 2;

                while (--x >= 0) {
                    graphics.setClip(x << 4, y, 16, 16);
                    // Two ground rows are drawn from tile image 0, the top row from its x=16 piece
                    // and the bottom row from x=64.
                    graphics.drawImage(WorldMap.tileImages[0], (x << 4) - 16, y, 20);
                    graphics.setClip(x << 4, y + 16, 16, 16);
                    graphics.drawImage(WorldMap.tileImages[0], (x << 4) - 64, y + 16, 20);
                }

                if (getFrame() % 3 == 0) {
                    // Every third frame an effect appears at a random spot above the bottom 52
                    // rows.
                    effects.add(new Effect(randomRange(0, width), randomRange(0, height - 52), 0, 5));
                }

                updateParticles();
                HudPanel.setBounds(0, (height >> 1) - 32, width, height);
                graphics.setColor(0, 0, 0);
                if (compactLayout) {
                    ScrollText.initLayout();
                    ScrollText.draw(graphics, fontImage);
                } else {
                    MenuList.initLayout();
                    MenuList.draw(graphics);
                }

                graphics.setClip(0, 0, width, height);

                if (getWorld() > 3) {
                    if (getFrame() % 8 == 0 && levelIndex < 40) {
                        effects.add(new Effect((width >> 1) + randomRange(-16, 32), height - 64, 0, 3));
                    }

                    bonusCount = 0;
                    drawPointer((width >> 1) - 16, height - 46, 1);
                    drawPointer((width >> 1) + 12, height - 46, -1);
                }

                y = levelCounter;
                graphics.setColor(255, 255, 255);
                graphics.setClip(0, 0, width, height);
                graphics.fillRect(0, y, width, height - y);
                x = (width >> 4) + 1;

                while (--x >= 0) {
                    graphics.setClip(x << 4, y, 16, 3);
                    graphics.drawImage(spriteSheet, (x << 4) - 60, y - 28, 20);
                }

                graphics.setClip(0, 0, width, height);
                if (getWorld() < 4) {
                    TextRenderer.drawLabel(graphics, spriteSheet, 4, 5, texts[6], texts[7], 16777215, 0, false, false);
                } else {
                    TextRenderer.drawLabel(graphics, spriteSheet, -1, 1, null, texts[1], 16777215, 0, false, false);
                }

                redraw = false;
                setTimer(66);

                if (getWorld() < 4) {
                    // Before the last world left replays via level loading; right always goes to
                    // high-score entry.
                    if (keyLeft && !prevLeft) {
                        prevLeft = true;
                        redraw = true;
                        gameEngine.reset();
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

            case 56: {
                // Closing-squares transition, then switches to the stored mode
                int y = 0;
                graphics.setColor(0, 0, 0);
                graphics.setClip(0, 0, width, height);
                // One extra row and column cover a partial cell at the screen edge.
                int yIndex = (height >> 5) + 1;
                while (--yIndex >= 0) {
                    int xIndex = (width >> 5) + 1;
                    while (--xIndex >= 0) {
                        // Square size grows 2 px per frame, and each row starts 8 px (4 frames)
                        // later than the one above; a negative or zero size draws nothing.
                        y = (getFrame() << 1) - (yIndex << 3);
                        // Each square is centred in its 32x32 cell, e.g. at frame 20 a row-2
                        // square is 40-16=24 px wide, drawn from cell origin +4.
                        graphics.fillRect((xIndex << 5) + 16 - (y >> 1), (yIndex << 5) + 16 - (y >> 1), y, y);
                    }
                }

                // After 48 frames the stored target state takes over.
                if (getFrame() > 48) {
                    state = mode;
                    return;
                }
            }
            break;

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

                HudPanel.setBounds(2, (height >> 1) - (font.getHeight() << 1), width - 4, font.getHeight() + 8);
                HudPanel.draw(graphics, GameCore.background);
                graphics.setClip(0, 0, width, height);
                graphics.setColor(0, 0, 0);
                int textX = (width >> 1) - (font.stringWidth(texts[0].toString()) >> 1);
                int textY = HudPanel.bounds[1] + 4;
                graphics.drawString(texts[0].toString(), textX, textY, 20);
                textX = (width >> 1) - 64;
                graphics.setColor(255, 255, 255);
                graphics.fillRect(textX, textY - 1, 128, font.getHeight() + 2);

                graphics.setColor(90, 90, 90);
                // The cursor sits after the characters before cursorPos, measured from the left
                // edge of the centred text.
                textX = (width >> 1) - (font.stringWidth(TextInput.buffer.toString()) >> 1) + font.stringWidth(TextInput.buffer.toString().substring(0, TextInput.cursorPos()));
                // The cursor box is as wide as a 'w'.
                graphics.fillRect(textX, textY, font.charWidth('w'), font.getHeight());

                graphics.setColor(0, 0, 0);
                drawCenteredText(TextInput.buffer.toString(), -1, textY);

                int y = levelCounter;
                graphics.setColor(255, 255, 255);
                graphics.setClip(0, 0, width, height);
                graphics.fillRect(0, y, width, height - y);
                int x = (width >> 4) + 1;

                while (--x >= 0) {
                    graphics.setClip(x << 4, y, 16, 3);
                    graphics.drawImage(spriteSheet, (x << 4) - 60, y - 28, 20);
                }

                graphics.setClip(0, 0, width, height);

                // Soft-key labels appear only once a name has been typed.
                if (TextInput.buffer.length() > 0) {
                    TextRenderer.drawLabel(graphics, spriteSheet, 4, 0, texts[3], texts[2], 16777215, 0, false, false);
                }

                if (charPressed) {
                    redraw = true;
                    TextInput.typeChar(charCode);
                }

                if (keyLeft && !prevLeft) {
                    prevLeft = true;
                    // An empty name leaves the high-score table unchanged, but left still opens
                    // it.
                    if (TextInput.buffer.length() > 0) {
                        playerName = TextInput.buffer.toString();
                        highScoreNames[highScoreCount] = playerName;
                        saveRecords();
                    }

                    layoutMenu();
                    HudPanel.setBounds(0, 2, width, height);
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

                // Right submits only a non-empty name.
                if (keyRight && !prevRight) {
                    prevRight = true;
                    if (TextInput.buffer.length() > 0) {
                        TextInput.submit();
                        return;
                    }
                }
            }
            break;

            case 59: {
                // High score table
                drawBackground();
                int lineHeight = font.getHeight();
                HudPanel.setBounds(4, lineHeight << 1, width - 8, font.getHeight() * 6);
                graphics.setClip(0, 0, width, height);
                graphics.setColor(0, 0, 0);
                if (compactLayout) {
                    ScrollText.draw(graphics, fontImage);
                } else {
                    MenuList.draw(graphics);
                }

                if (getFrame() % 3 == 0) {
                    effects.add(new Effect(randomRange(0, width), randomRange(0, height - 52), 0, 5));
                }

                updateParticles();
                graphics.setClip(0, 0, width, height);
                int lineY = (font.getHeight() << 1) + 8;

                // Shows the first five entries; highScores and highScoreNames need at least five,
                // with no null names.
                for (int scoreIndex = 0; scoreIndex < 5; ++scoreIndex) {
                    nameBuffer = new StringBuffer(Integer.toString(highScores[scoreIndex]));
                    int textX;
                    if (compactLayout) {
                        textX = HudPanel.bounds[0] + 2;
                        // The compact path draws names in upper case with the 16-pixel font.
                        texts[0] = new StringBuffer(highScoreNames[scoreIndex].toUpperCase());
                        drawText(texts[0], textX, lineY);
                        graphics.setClip(0, 0, width, height);
                    } else {
                        textX = HudPanel.bounds[0] + 8;
                        graphics.drawString(highScoreNames[scoreIndex], textX, lineY, 20);
                    }

                    if (compactLayout) {
                        // Scores are right-aligned at 16 px per digit, e.g. 1200 starts 64 px left
                        // of the panel's right edge.
                        textX = HudPanel.bounds[0] + HudPanel.bounds[2] - (nameBuffer.toString().length() << 4);
                        drawText(nameBuffer, textX, lineY);
                    } else {
                        textX = HudPanel.bounds[0] + HudPanel.bounds[2] - (font.stringWidth(nameBuffer.toString()) + 8);
                        graphics.drawString(nameBuffer.toString(), textX, lineY, 20);
                    }

                    if (compactLayout) {
                        lineY += 16;
                    } else {
                        lineY += font.getHeight();
                    }
                }

                graphics.setClip(0, 0, width, height);
                TextRenderer.drawLabel(graphics, spriteSheet, -1, 0, null, texts[2], -1, 0, false, false);
                if (keyRight && !prevRight) {
                    prevRight = true;
                    redraw = true;
                    layoutMenu();
                    return;
                }
            }
            break;

            case 60: {
                // Level results
                drawBackground2();
                int y = height - 32;

                int x = (width >> 4) + 2;

                while (--x >= 0) {
                    graphics.setClip(x << 4, y, 16, 16);
                    graphics.drawImage(WorldMap.tileImages[0], (x << 4) - 16, y, 20);
                    graphics.setClip(x << 4, y + 16, 16, 16);
                    graphics.drawImage(WorldMap.tileImages[0], (x << 4) - 64, y + 16, 20);
                }

                if (getFrame() % 3 == 0) {
                    effects.add(new Effect(randomRange(0, width), randomRange(0, height - 52), 0, 5));
                }

                if (getWorld() == 3 && getLevel() == 4 && (getFrame() % 8 == 0)) {
                    effects.add(new Effect((width >> 1) + randomRange(0, 24), height - 46, 0, 3));
                }
                updateParticles();

                bonusCount = 0;
                drawPointer((width >> 1) - 16, height - 46, 1);
                if (getWorld() == 3 && getLevel() == 4) {
                    drawPointer((width >> 1) + 12, height - 46, -1);
                }
                graphics.setClip(0, 0, width, height);
                graphics.setColor(24, 24, 48);
                y = 2;
                // The header line is drawn only on screens wider than 128 pixels and pushes the
                // rest down by 18.
                if (width > 128) {
                    drawText(hints[0], -1, y);
                    y += 18;
                }

                if (getWorld() < 4) {
                    x = (width >> 1) - 24;
                    graphics.setClip(x, y, 8, 16);
                    graphics.drawImage(spriteSheet, x - (getWorld() << 3), y, 20);
                    x += 8;
                    graphics.setClip(x, y, 16, 8);
                    graphics.drawImage(spriteSheet, x - 32, y - 28, 20);
                    x += 16;
                    graphics.setClip(x, y, 8, 16);
                    // The world and level+1 digits are taken from 8-pixel columns of the sprite
                    // sheet, e.g. level 2 uses the column at x=24.
                    graphics.drawImage(spriteSheet, x - (getLevel() + 1 << 3), y, 20);
                }

                graphics.setClip(0, 0, width, height);

                // Count the tallies up towards their final values
                if (getFrame() % 3 == 0) {
                    // Every third frame the collected tally rises by 4 and the bonus tally by 1,
                    // each capped at its final value.
                    if (collectedCount < gameEngine.score) {
                        collectedCount += 4;
                        if (collectedCount > gameEngine.score) {
                            collectedCount = gameEngine.score;
                        }
                    }

                    // frameCounter is not reset on this screen, so the bonus tally starts from
                    // whatever value it holds.
                    if (frameCounter < gameEngine.bonusMax) {
                        ++frameCounter;
                        if (frameCounter > gameEngine.bonusMax) {
                            frameCounter = gameEngine.bonusMax;
                        }
                    }
                }

                x = HudPanel.bounds[0] + 2;
                y = HudPanel.bounds[1] + 2;
                drawNumber(gameEngine.score, x, y, false);
                y -= 2;
                x += 24;
                graphics.setClip(x, y, 35, 20);
                graphics.drawImage(images[9], x, y - 24, 20);
                y += 2;
                x += 37;
                drawNumber(5, x, y, false);
                y -= 2;
                x = HudPanel.bounds[0] + HudPanel.bounds[2] - 2;
                // The collected tally is shown times 5 and the bonus tally times 100,
                // right-aligned at the panel's right edge.
                drawNumber(collectedCount * 5, x, y, true);
                y += 26;
                x = HudPanel.bounds[0] + 2;
                y += 4;
                drawNumber(gameEngine.bonusMax, x, y, false);
                y -= 4;
                x += 24;
                graphics.setClip(x, y, 35, 24);
                graphics.drawImage(images[9], x, y, 20);
                y += 4;
                x += 37;
                drawNumber(100, x, y, false);
                x = HudPanel.bounds[0] + HudPanel.bounds[2] - 2;
                drawNumber(frameCounter * 100, x, y, true);
                // The total row appears only after both tallies have reached their final values.
                if (collectedCount == gameEngine.score) {
                    if (frameCounter == gameEngine.bonusMax) {
                        drawText(hints[1], HudPanel.bounds[0] + 2, HudPanel.bounds[1] + HudPanel.bounds[3]);
                        drawNumber(gameEngine.bonusTotal, HudPanel.bounds[0] + HudPanel.bounds[2] - 2, HudPanel.bounds[1] + HudPanel.bounds[3], true);
                    }
                }

                // Screens up to 128 pixels tall skip the bottom bar and draw the label with
                // different colours.
                if (height > 128) {
                    y = levelCounter;
                    graphics.setColor(255, 255, 255);
                    graphics.setClip(0, 0, width, height);
                    graphics.fillRect(0, y, width, height - y);
                    x = (width >> 4) + 1;

                    while (--x >= 0) {
                        graphics.setClip(x << 4, y, 16, 3);
                        graphics.drawImage(spriteSheet, (x << 4) - 60, y - 28, 20);
                    }

                    graphics.setClip(0, 0, width, height);
                    TextRenderer.drawLabel(graphics, spriteSheet, -1, 3, null, texts[3], 16777215, 0, false, false);
                } else {
                    graphics.setClip(0, 0, width, height);
                    TextRenderer.drawLabel(graphics, spriteSheet, -1, 3, null, texts[3], -1, 16777215, false, false);
                }

                if (keyFire && !prevFire || keyRight && !prevRight) {
                    if (keyRight) {
                        prevRight = true;
                    } else {
                        if (keyHeld[5]) {
                            keyLatched[5] = true;
                        }

                        prevFire = true;
                    }

                    // First press finishes the counting, the next one moves on
                    if (collectedCount < gameEngine.score) {
                        collectedCount = gameEngine.score;
                        hints[4] = new StringBuffer("     ");
                        hints[4].append(collectedCount * 5);
                        return;
                    }

                    if (frameCounter < gameEngine.bonusMax) {
                        frameCounter = gameEngine.bonusMax;
                        hints[5] = new StringBuffer("     ");
                        hints[5].append(frameCounter * 100);
                        return;
                    }

                    redraw = true;
                    setLevel(getLevel() + 1);
                    // Levels run 0 to 4; past 4 the next world starts, and past world 3 the ending
                    // screen (state 55) follows.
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

                            // Clearing quickStart makes the menu's first choice start a new game
                            // after the ending.
                            quickStart = false;
                            redraw = true;
                            mode = 55;
                        }
                    }

                    if (getLevel() == 4) {
                        images[5] = imageLoader.load("/a07");
                    }

                    lastMessageId = -1;
                    boxStyle = 1;
                    displayTimer = 8;
                    if (getWorld() > 3) {
                        state = 55;
                        return;
                    }

                    state = 54;
                    return;
                }
                break;
            }

            case 61: {
                // Story intro
                drawBackground2();
                int y = height - 32;

                int x = (width >> 4) + 2;

                while (--x >= 0) {
                    graphics.setClip(x << 4, y, 16, 16);
                    graphics.drawImage(WorldMap.tileImages[0], (x << 4) - 16, y, 20);
                    graphics.setClip(x << 4, y + 16, 16, 16);
                    graphics.drawImage(WorldMap.tileImages[0], (x << 4) - 64, y + 16, 20);
                }

                if (getFrame() % 8 == 0 && levelIndex < 6) {
                    effects.add(new Effect((width >> 1) + randomRange(-16, 32), height - 64, 0, 3));
                }

                updateParticles();
                drawPointer(boxY, height - 46, 1);
                // The second pointer is drawn only until the walkers pass width/2+16.
                if (bossHealth < (width >> 1) + 16) {
                    drawPointer((width >> 1) + 16, height - 46, -1);
                }

                if (levelIndex > 5) {
                    // After message 5 the walkers move right 4 px per frame until they are 128 px
                    // past the right edge.
                    if (bossHealth < width + 128) {
                        bossHealth += 4;
                    }

                    int i = 4;
                    while (--i >= 0) {
                        x = bossHealth - (i << 3);
                        y = height - 62;
                        graphics.setClip(x, y, 24, 30);
                        graphics.drawImage(images[11], x - boxStyle, y, 20);
                        // boxStyle advances for each of the four sprites, cycling the frame offset
                        // 0, 24, 48.
                        boxStyle += 24;
                        if (boxStyle > 48) {
                            boxStyle = 0;
                        }
                    }

                    if (getFrame() % 2 == 0) {
                        effects.add(new Effect(bossHealth - 24, height - 44, 0, 1));
                    }
                }

                // After message 7 the first pointer moves right as well.
                if (levelIndex > 7) {
                    if (boxY < width + 128) {
                        boxY += 4;
                    }

                    if (getFrame() % 2 == 0) {
                        // Every second frame bonusCount steps 15, 30 ... 75, then returns to 15.
                        bonusCount += 15;
                        if (bonusCount > 75) {
                            bonusCount = 15;
                        }
                    }
                }

                if (getFrame() % 23 == 0) {
                    switch (markIndex) {
                        case 0:
                            effects.add(new Effect(boxY, height - 80, 0, 6));
                            break;
                        case 1:
                            if (bossHealth < (width >> 1) + 16) {
                                effects.add(new Effect((width >> 1) + 16, height - 80, 0, 6));
                            }
                            break;
                    }
                }

                HudPanel.draw(graphics, GameCore.background);
                graphics.setColor(0, 0, 0);
                graphics.setClip(0, 0, width, height);
                TextLayout.drawWrapped(texts[0], graphics);
                graphics.setClip(0, 0, width, height);
                TextRenderer.drawLabel(graphics, spriteSheet, -1, 1, null, texts[4], 16777215, 0, TextLayout.canPop(), TextLayout.hasNextBreak());
                if (spawnTimer > 0) {
                    --spawnTimer;
                }

                // Right skips the rest of the intro and goes to level loading.
                if (keyRight && !prevRight) {
                    prevRight = true;
                    state = 54;
                }

                // When spawnTimer reaches 0 the next page is shown, then the next message; after
                // message lives the level is loaded.
                if (spawnTimer == 0) {
                    effects.clear();
                    if (TextLayout.hasNextBreak()) {
                        TextLayout.push();
                        return;
                    }

                    ++levelIndex;
                    if (levelIndex > lives) {
                        state = 54;
                        return;
                    }

                    loadMessage(levelIndex);
                }
            }
            break;
        }
    }

    /**
     * Draws the first splash on an orange fill; if an image is missing only the fill remains.
     */
    public final void drawSplash() {
        graphics.setColor(255, 132, 41);
        graphics.fillRect(0, 0, width, height);

        try {
            graphics.drawImage(Image.createImage("/spl"), (width >> 1) - 32, (height >> 1) - 55, 20);
            graphics.drawImage(Image.createImage("/spl2"), (width >> 1) - 64, (height >> 1) + 25, 20);
        } catch (IOException e) {
        }
    }

}
