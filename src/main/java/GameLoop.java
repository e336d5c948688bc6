import app.ui.Controls;
import app.ui.Dialogs;
import app.ui.GradientPainter;
import app.ui.Layer;
import app.ui.RecordBuffer;
import app.ui.TextLayout;
import content.Catalog;
import content.Registry;
import content.Tables;
import engine.GameCore;
import game.map.WorldMap;
import javax.microedition.lcdui.Image;
import media.sound.SoundPlayer;

public final class GameLoop
        extends GameCore
        implements Runnable {
    private static WorldMap map;
    private static Hero gameEngine;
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
    private static String label;
    private static int selectedIndex = -1;
    private static boolean fromMenu;
    private static Image logoImage;
    private static Image fontImage;
    private static Image[] images;
    private static Layer effects;
    static Layer sprites;
    private static Layer effectList;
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
    private static int volume = 0x50;
    private static int musicState = -1;

    public GameLoop(Startup startup) {
        GameLoop.startup = startup;
        fromMenu = false;
    }

    public final void initialize() {
        int i = 0;
        music = new SoundPlayer();
        RecordBuffer recordBuffer = new RecordBuffer("jansheep");
        highScores = new int[5];
        highScoreNames = new String[5];
        highScoreCount = 0;
        try {
            if (recordBuffer.readRecord()) {
                // The read order must match the stored layout: five score/name pairs, then player
                // name, music flag, volume and selected index. Names are lowercased on load.
                for (i = 0; i < 5; ++i) {
                    highScores[i] = recordBuffer.reader.readInt();
                    highScoreNames[i] = recordBuffer.reader.readUTF().toLowerCase();
                }
                playerName = recordBuffer.reader.readUTF();
                musicEnabled = recordBuffer.reader.readBoolean();
                volume = recordBuffer.reader.readInt();
                selectedIndex = recordBuffer.reader.readInt();
            } else {
                // No saved data yet: write default high scores and store them
                for (i = 0; i < 5; ++i) {
                    highScores[i] = 0;
                    highScoreNames[i] = "zndr";
                    recordBuffer.writer.writeInt(0);
                    recordBuffer.writer.writeUTF("zndr");
                }
                playerName = "";
                GameLoop.saveRecords();
                musicEnabled = false;
                volume = 60;
            }
        } catch (Exception exception) {
        }
        // The buffer, writer and reader are released once the record is loaded, since they are not
        // used again.
        recordBuffer.buffer = null;
        recordBuffer.writer = null;
        recordBuffer.reader = null;
        // Seventeen slots are allocated, but only slots 0 and 1 are filled here.
        images = new Image[17];
        // Instantiated for their side effects on shared state
        new Controls();
        new Registry();
        new Catalog();
        new ScrollText();
        new Dialogs();
        new Tables();
        // The reserved strip at the bottom is at least 16 pixels high. For example, with a
        // 208-pixel screen, a 14-pixel font gives 192 and an 18-pixel font gives 190.
        i = GameCore.font.getHeight() > 15 ? GameCore.screenHeight - GameCore.font.getHeight() : GameCore.screenHeight - 16;
        levelCounter = i;
        new TextLayout();
        new GradientPainter();
        gameEngine = new Hero();
        gameEngine.reset();
        map = new WorldMap(GameCore.screenWidth, GameCore.screenHeight);
        // The tile cache and range settings are static and shared by all maps. They are assigned
        // before any tile image is loaded.
        WorldMap.cacheLeft = 11;
        WorldMap.cacheTop = 16;
        WorldMap.tileShift = 6;
        WorldMap.minTile = 25;
        WorldMap.maxTile = 28;
        WorldMap.tileTypeLimit = 32;
        WorldMap.viewWidth = 999;
        WorldMap.viewHeight = 999;
        GameLoop.setPalette(1);
        WorldMap.loadTileImage(0, "/t10", GameCore.resources);
        WorldMap.loadTileImage(1, "/t11", GameCore.resources);
        WorldMap.loadTileImage(2, "/t12", GameCore.resources);
        WorldMap.loadTileImage(4, "/p10", GameCore.resources);
        WorldMap.loadTileImage(5, "/p11", GameCore.resources);
        logoImage = GameCore.resources.loadImage("/tit");
        GameCore.uiImage = GameCore.resources.loadImage("/ui");
        GameCore.borderImage = GameCore.resources.loadImage("/brdr");
        fontImage = GameCore.resources.loadImage("/abc");
        images[0] = GameCore.resources.loadImage("/jan");
        images[1] = GameCore.resources.loadImage("/jan2");
        sprites = new Layer();
        effectList = new Layer();
        effects = new Layer();
        GameCore.changeState(0);
        GameCore.frameDelay = 50;
        GameLoop.layoutMenu();
        // This is reassigned after layoutMenu so the delay is 50 whatever layoutMenu leaves it at.
        GameCore.frameDelay = 50;
    }
}
