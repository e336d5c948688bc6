import app.ui.GradientPainter;
import app.ui.TextLayout;
import game.map.WorldMap;
import menu.ItemList;
import menu.Panel;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.control.VolumeControl;
import media.sound.SoundPlayer;

public final class GameLoop extends core.GameCore implements Runnable {

    // Textos de mensajes, cargados del recurso "/rpg_" del idioma actual
    private static StringBuffer[] texts            = new StringBuffer[21];

    private static boolean        musicEnabled     = true;
    /**
     * -1 until playMusic first starts music, then 0.
     */
    private static int            musicState       = -1;
    /**
     * -1 until a language is chosen.
     */
    private static int            selectedIndex    = -1;
    private static int            displayTimer;
    private static int            lastMessageId;
    private static int            markIndex;

    private static int            boxY;
    private static int            boxStyle;
    private static int            spawnTimer;
    private static int            bonusCount;

    private static String         langCode;
    private static SoundPlayer    music;
    private static int            volume            = 80;

    private static Image          fontImage;
    private static Image[]        images;

    /**
     * Background by level theme: two rows of 64 px tiles (tileImages 4 and 5) shift with a half
     * and a quarter of WorldMap.drawY, each with a solid fill below. Rows are skipped unless 112 -
     * drawY/2 is above the screen bottom.
     */
    private static void drawBackground2() {
        switch (getLevelTheme()) {
            case 1:
                graphics.setClip(0, 0, screenWidth, screenHeight);
                int rem = screenHeight - 128 + ((128 - WorldMap.drawY) >> 1) + 16;
                GradientPainter.drawGradient(graphics, rem, screenWidth, 64 + ((WorldMap.drawY) >> 1));
                int centerY = WorldMap.drawY >> 1;
                if (112 - centerY < screenHeight) {
                    int startY1  = screenHeight - 128 + ((128 - WorldMap.drawY) >> 1);
                    int offsetX = screenWidth;
                    offsetX += WorldMap.offsetX;
                    // Draws screenWidth/64 plus two tiles, leftward from screenWidth plus the
                    // scroll offset. A 176 px screen draws four.
                    int tiles1 = (screenWidth >> 6) + 2;
                    while (--tiles1 >= 0) {
                        // Anchor 20 is TOP | LEFT.
                        graphics.drawImage(WorldMap.tileImages[4], offsetX, startY1, 20);
                        offsetX -= 64;
                    }
                    graphics.setColor(255, 255, 255);
                    startY1 += 64;
                    int y = screenHeight - 64 + ((64 - WorldMap.drawY) >> 2);
                    // startY1 is now the first row's bottom. The fill runs only when the second
                    // row starts lower than 16 px above it.
                    if (y > startY1 - 16) {
                        graphics.fillRect(0, startY1, screenWidth, screenHeight - startY1);
                    }
                    int startY2 = screenHeight - 64 + ((64 - WorldMap.drawY) >> 2);
                    offsetX = screenWidth;
                    offsetX += WorldMap.offsetY;
                    int tiles2 = (screenWidth >> 6) + 2;
                    while (--tiles2 >= 0) {
                        graphics.drawImage(WorldMap.tileImages[5], offsetX, startY2, 20);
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
                    offsetX += WorldMap.offsetX;
                    int tiles1 = (screenWidth >> 6) + 2;
                    while (--tiles1 >= 0) {
                        graphics.drawImage(WorldMap.tileImages[4], offsetX, startY1, 20);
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
                    offsetX += WorldMap.offsetY;
                    int tiles2 = (screenWidth >> 6) + 2;
                    while (--tiles2 >= 0) {
                        graphics.drawImage(WorldMap.tileImages[5], offsetX, startY2, 20);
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
                    offsetX += WorldMap.offsetX;
                    int tiles1 = (screenWidth >> 6) + 2;
                    while (--tiles1 >= 0) {
                        graphics.drawImage(WorldMap.tileImages[4], offsetX, startY1, 20);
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
                    offsetX += WorldMap.offsetY;
                    int tiles2 = (screenWidth >> 6) + 2;
                    while (--tiles2 >= 0) {
                        graphics.drawImage(WorldMap.tileImages[5], offsetX, startY2, 20);
                        offsetX -= 64;
                    }
                    graphics.setColor(239, 156, 49);
                    startY2 += 64;
                    graphics.fillRect(0, startY2, screenWidth, screenHeight - startY2);
                }
                break;
        }
    }

    private boolean showMessage(int id) {
        texts[0] = new StringBuffer(loadText(new StringBuffer().append("/rpg_").append(langCode).toString(), id));
        // Asking again for the message already shown restarts its 24-tick timer and returns false,
        // so the message is extended rather than shown anew. texts[0] is still replaced.
        if (lastMessageId == id) {
            displayTimer = 24;
        }
        if (displayTimer != 0) {
            return false;
        }
        // Box height grows with the line count. Text wider than three screen widths gets four
        // lines, wider than two gets three, and anything else gets two, plus 20 px of padding.
        // With a 12 px font, two lines give 44.
        if (font.stringWidth(texts[0].toString()) > screenWidth << 1) {
            if (font.stringWidth(texts[0].toString()) > (screenWidth << 1) + screenWidth) {
                bonusCount = (font.getHeight() << 1) + (font.getHeight() << 1) + 20;
            } else {
                bonusCount = (font.getHeight() << 1) + font.getHeight() + 20;
            }
        } else {
            bonusCount = (font.getHeight() << 1) + 20;
        }
        // The box sits at the bottom while drawY is in the upper half of the screen, and at the
        // top otherwise.
        if (WorldMap.drawY < screenHeight >> 1) {
            boxY = screenHeight - ((font.getHeight() << 1) + 20);
        } else {
            boxY = 0;
        }

        lastMessageId = id;
        // Ids above 34 use style 1 and last 8 ticks. The rest last 24.
        if (id > 34) {
            boxStyle = 1;
            displayTimer = 8;
        } else {
            boxStyle = 0;
            displayTimer = 24;
        }
        return true;
    }

    private void loadMessage(int id) {
        texts[0] = null;
        texts[0] = new StringBuffer(loadText(new StringBuffer().append("/rpg_").append(langCode).toString(), id));
        // A leading '&' followed by one digit sets markIndex to that digit, and both characters
        // are removed. Any other text gives -1. The text must not be empty, and an '&' needs a
        // following character, or charAt throws.
        if (texts[0].charAt(0) == '&') {
            texts[0].deleteCharAt(0);
            markIndex = texts[0].charAt(0) - '0';
            texts[0].deleteCharAt(0);
        } else {
            markIndex = -1;
        }
        // Four ticks per character with a floor of 48. For example, 20 characters give 80 and 10
        // give 48.
        spawnTimer = texts[0].length() << 2;
        if (spawnTimer < 48) {
            spawnTimer = 48;
        }
        changeState(22);
        Panel.setBounds((screenWidth >> 1) - 64, 16, 128, font.getHeight() << 2);
        TextLayout.initViewport();
    }

    private static void setPalette(int mode) {
        switch (mode) {
            case 1:
                // Runs i from 98 down to 0, filling 99 RGB triples at palette[i*3], [i*3+1] and
                // [i*3+2]. Modes other than 1, 3 and 99 leave the palette unchanged.
                for (int i = 99; --i >= 0;) {
                    int g = 255 - i;
                    // Red stays within 80..104 and green within 157..255 here, so the clamps below
                    // never change a value.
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
                int r = 234;
                int g = 249;
                int b = 179;
                // Colours fade from entry 98 down to entry 0. A clamped channel is written back,
                // so it stays at 0 once reached. Red reaches 0 seventeen entries below the top
                // (234 - 17*14 < 0), green after 36, and blue ends at 81 in entry 0.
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
                // These reuse the r, g and b declared under case 3, since all cases share the
                // switch block's scope. Red reaches 0 after 48 steps and green after 57, while
                // blue ends at 239 - 2*98 = 43.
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
     * Draws x with 8x16 glyphs from the digit strip. Values above 99999 show only their last five
     * digits. With isRight, partLen is the right edge the digits end at.
     */
    private static void drawNumber(int x, int y, int partLen, boolean isRight) {
        int number = x;
        int[] partLenArray = new int[5];
        int y1 = 5;
        while (--y1 >= 0) {
            partLenArray[y1] = 0;
        }
        if (x > 9999) {
            y1 = 4;
        } else if (x > 999) {
            y1 = 3;
        } else if (x > 99) {
            y1 = 2;
        } else if (x > 9) {
            y1 = 1;
        } else {
            y1 = 0;
        }
        if (isRight) {
            partLen -= (y1 << 3) + 8;
        }
        // The least significant digit fills the highest used slot, so slot 0 holds the leading
        // digit.
        while (y1 >= 0) {
            partLenArray[y1] = x % 10;
            y1--;
            x /= 10;
        }
        if (number > 9999) {
            y1 = 4;
        } else if (number > 999) {
            y1 = 3;
        } else if (number > 99) {
            y1 = 2;
        } else if (number > 9) {
            y1 = 1;
        } else {
            y1 = 0;
        }
        y1++;
        // Moves from the left edge to the rightmost digit, except when partLen equals screenWidth.
        // For example, 347 right-aligned at 100 gets left edge 76, then 92, and 7, 4, 3 land at
        // 92, 84, 76.
        if (partLen != screenWidth) {
            partLen += (y1 << 3) - 8;
        }
        // Cada cifra ocupa 8 px en la tira de dígitos
        while (--y1 >= 0) {
            graphics.setClip(partLen, y, 8, 16);
            graphics.drawImage(digitImage, partLen - (partLenArray[y1] << 3), y, 20);
            partLen -= 8;
        }
    }

    /**
     * Frames are 24x15. A negative offset selects the second 24 px column of the sheet, and the
     * lower part is taken bonusCount px down in images[1].
     */
    private static void drawPointer(int x, int y, int offset) {
        int x1;
        if (offset < 0) {
            x1 = 24;
        } else {
            x1 = 0;
        }
        graphics.setClip(x, y, 24, 15);
        graphics.drawImage(images[1], x - x1, y - bonusCount, 20);
        y -= 15;
        graphics.setClip(x, y, 24, 15);
        graphics.drawImage(images[0], x - x1, y, 20);
        int offsetY;
        if (offset > 0) {
            x += 11;
            offsetY = y + 2;
        } else {
            x += 4;
            offsetY = y + 2;
        }
        graphics.setClip(x, offsetY, 9, 7);
        // The 9x7 overlay shows the first frame on every 16th tick and the second frame otherwise.
        // In state 61 nothing is drawn between those ticks.
        if (getTickCount() % 16 == 0) {
            graphics.drawImage(images[0], x, offsetY - 30, 20);
        } else if (gameState != 61) {
            graphics.drawImage(images[0], x - 9, offsetY - 30, 20);
        }
    }

    private static void drawText(StringBuffer text, int x, int y) {
        int i;
        char c;
        // A negative x centres the text, counting 16 px per character.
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
                // A space becomes 0, so nothing is drawn but the cursor still moves 16 px. Ö, Ü
                // and ß sit in columns 2 to 4 of the fourth row.
                case ' ':
                    c = 0;
                    break;
                case '\u00d6':
                    graphics.drawImage(fontImage, x1 - 32, y - 48, 20);
                    break;
                case '\u00dc':
                    graphics.drawImage(fontImage, x1 - 48, y - 48, 20);
                    break;
                case '\u00df':
                    graphics.drawImage(fontImage, x1 - 64, y - 48, 20);
                    break;
            }
            // Digits come from the 8 px digit strip. The += 8 cancels half the 16 px step, so a
            // digit advances only 8 px, even though centring counted 16.
            if (c > '/' && c < ':') {
                graphics.setClip(x1, y, 8, 16);
                graphics.drawImage(digitImage, x1 - (c - 48 << 3), y, 20);
                x1 += 8;
            } else if (c > '@' && c < 'I') {
                graphics.drawImage(fontImage, x1 - (c - 65 << 4), y, 20);
            } else if (c > 'H' && c < 'Q') {
                graphics.drawImage(fontImage, x1 - (c - 73 << 4), y - 16, 20);
            } else if (c > 'P' && c < 'Y') {
                graphics.drawImage(fontImage, x1 - (c - 81 << 4), y - 32, 20);
            } else if (c != 0) {
                graphics.drawImage(fontImage, x1 - (c - 89 << 4), y - 48, 20);
            }

            x1 -= 16;
        }
    }

    private static void playMusic(int track, boolean loop) {
        // musicState is 0 once music has been started, so later calls with loop false do nothing.
        if (0 == musicState && !loop) {
            return;
        }
        if (music != null) {
            music.stopPlayback();
        }
        if (musicEnabled && music.isIdle()) {
            SoundPlayer sound = music;
            String path = "/holiday";
            if (sound.player != null) {
                try {
                    if (sound.player != null) {
                        sound.stopPlayback();
                        while (sound.player.getState() == 400) ;
                        sound.player.close();
                        sound.player = null;
                    }
                } catch (Exception e) {
                }
            }
            try {
                if (!sound.volumeSet) {
                    sound.volume = 80;
                }
                sound.player = Manager.createPlayer(sound.getClass().getResourceAsStream(path), "Audio/midi");
                sound.player.realize();
                sound.volumeControl = (VolumeControl) ((Controllable) sound.player).getControl("VolumeControl");
            } catch (MediaException mediaException) {
                sound.enabled = false;
            } catch (Exception exception) {
                sound.enabled = false;
            }
            // This is set even when creation failed, so non-looping calls return early afterwards.
            musicState = 0;
            while (!music.isIdle()) ;
            music.setVolume(volume);
            sound = music;
            if (sound.enabled && sound.player != null) {
                try {
                    if (sound.volumeControl != null) {
                        sound.volumeControl.setLevel(sound.volume);
                    }
                    // 300 is PREFETCHED. Prefetch happens only if the player is not there yet, and
                    // start happens only once it is.
                    if (sound.player.getState() != 300) {
                        sound.player.prefetch();
                    }
                    if (sound.player.getState() == 300) {
                        // A loop count of -1 repeats indefinitely.
                        sound.player.setLoopCount(-1);
                        sound.player.start();
                    }
                } catch (MediaException mediaException) {
                } catch (Exception exception) {
                }
            }
        }
    }

    /**
     * Cases follow the item order in initLanguageMenu. Index 0 and the unset -1 both map to "uk",
     * which gives the resource "/rpg_uk".
     */
    private static void setLangCode() {
        switch (selectedIndex) {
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

    private static void initLanguageMenu() {
        Panel.setBounds(0, 8, screenWidth, screenHeight - 48);
        ItemList.clear();
        ItemList.reset();
        // This order must match the cases in setLangCode.
        ItemList.addItem(new StringBuffer("English"));
        ItemList.addItem(new StringBuffer("French"));
        ItemList.addItem(new StringBuffer("German"));
        ItemList.addItem(new StringBuffer("Italian"));
        ItemList.addItem(new StringBuffer("Polish"));
        ItemList.addItem(new StringBuffer("Russian"));
        ItemList.addItem(new StringBuffer("Spanish"));
        ItemList.addItem(new StringBuffer("Czech"));
        menuActive = true;
        gameState = 53;
    }
}
