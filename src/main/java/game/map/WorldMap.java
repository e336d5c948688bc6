/*
 * Holds a 64 by 32 tile grid in a flat static array and draws its visible part from tile sheets.
 * loadMap fills the grid from a byte resource. scrollTo centres the view on a world point, clamps
 * it to the map and computes the offsets that drawMap uses, so it should run before each drawMap.
 * Tile values count from 1 into sheets of eight 16-pixel frames. Tiles in the minTile..maxTile
 * range are advanced in place to animate.
 */
package game.map;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import ui.ImageLoader;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class WorldMap {
    /**
     * tileBits is log2 of tileSize, so shifting by it converts between tiles and pixels.
     */
    private static int tileBits = 4;
    private static int tileSize = 16;
    public static int mapWidth;
    public static int mapHeight;
    private static int tiles[];
    public static int risingSlopeTile = 999;
    public static int fallingSlopeTile = 999;
    public static int tilesAcross;
    public static int tilesDown;
    public static int nearLayerX;
    public static int lastSolidTile = 999;
    public static int farLayerX;
    public static int lastFloorTile = 999;
    private static int shakeY;
    private static int shakeX;
    private static int animFrame;
    private static int scrollX;
    public static int tileRow;
    public static int drawX;
    public static int drawY;
    public static int tileColumn;
    private static int scrollY;
    private static int emptyTile = 999;
    private static int pixelOffsetX;
    private static int pixelOffsetY;
    private static int screenWidth;
    private static int screenHeight;
    /**
     * Grid cells are indexed as x + (y << tileShift).
     */
    public static int tileShift = 5;
    private static int shakeTimer;
    public static int minTile = 999;
    public static int maxTile = 999;
    /**
     * Only tile values from 1 to 40 are drawn.
     */
    public static int tileTypeLimit = 41;
    public static Image tileImages[];
    private static Random random;

    public WorldMap(int screenW, int screenH) {
        mapWidth = 64;
        mapHeight = 32;
        screenWidth = screenW;
        screenHeight = screenH;
        tiles = new int[mapWidth * mapHeight];
        tileImages = new Image[7];
        random = new Random(System.currentTimeMillis());
        recalcView();
    }

    private static void recalcView() {
        // A 240-pixel screen gives (256 >> 4) + 1 = 17 columns, enough to cover partial tiles at
        // both edges.
        tilesAcross = (screenWidth + tileSize >> tileBits) + 1;
        tilesDown = (screenHeight + tileSize >> tileBits) + 1;
        // Clears the shake and the animation counter along with the offsets.
        shakeTimer = 0;
        shakeY = 0;
        shakeX = 0;
        pixelOffsetX = -(scrollX & tileBits - 1);
        farLayerX = -(scrollX & (tileBits << 1) - 1);
        nearLayerX = -(scrollX & (tileBits << 2) - 1);
        pixelOffsetY = -(scrollY & tileBits - 1);
        animFrame = 0;
    }

    public static final void loadTileImage(int tileIndex, String filename, ImageLoader imgLoader) {
        Image sheet = imgLoader.load(filename);
        tileImages[tileIndex] = sheet;
    }


    // Reads up to 32 rows of width bytes each and keeps mapWidth columns starting at originX.
    public static final void loadMap(MIDlet midlet, String mapName, int originX, int offsetX,
                                     int offsetY, int offsetTY, int width, int height) {
        int writeX = 0;
        int readY = 0;
        int writeY = 0;
        int readX = 0;

        try {
            // Each byte of the resource is one tile value.
            InputStream in = midlet.getClass().getResourceAsStream(mapName);
            int input;
            while ((input = in.read()) >= 0) {
                // Only columns originX to originX + 63 are stored. With width 100 and originX 10,
                // columns 10 to 73 are kept.
                if (readX >= originX && readX < originX + mapWidth && readY >= 0 && readY < mapHeight) {
                    tiles[writeX + (writeY << tileShift)] = input;
                    writeX++;
                    if (writeX == mapWidth) {
                        writeX = 0;
                    }
                }
                readX++;
                // After width bytes the next source row starts, and the write position moves to
                // the next grid row.
                if (readX == width) {
                    writeX = 0;
                    writeY++;
                    readX = 0;
                    readY++;
                }
                if (readY >= 32) {
                    break;
                }
            }
            in.close();
        } catch (IOException e) {
            System.out.println(":ERR: OP_World_loadMapScreen(): " + e);
        }
        // Resets the shake, the animation counter and the view offsets for the new map.
        recalcView();
    }

    public static final int getTile(int x, int y) {
        return tiles[x + (y << tileShift)];
    }

    public static final void setTile(int tx, int ty, int value) {
        tiles[tx + (ty << tileShift)] = value;
    }

    public static final void scrollTo(int worldX, int worldY) {
        // Centres the view. A 240-pixel screen and worldX 100 give -20, which is clamped to 0. The
        // right limit is 1024 - 240 = 784.
        scrollX = worldX - (screenWidth >> 1);
        scrollY = worldY - (screenHeight >> 1);
        if (scrollX > (mapWidth << tileBits) - screenWidth) {
            scrollX = (mapWidth << tileBits) - screenWidth;
        }
        if (scrollY > (mapHeight << tileBits) - screenHeight) {
            scrollY = (mapHeight << tileBits) - screenHeight;
        }
        if (scrollX < 0) {
            scrollX = 0;
        }
        if (scrollY < 0) {
            scrollY = 0;
        }
        tileColumn = scrollX >> 4;
        tileRow = scrollY >> 4;
        pixelOffsetX = -(scrollX & tileSize - 1);
        // Parallax: the far layer moves at a quarter and the near layer at half the scroll speed,
        // each wrapped to 0..-63.
        farLayerX = -((scrollX >> 2 & 127) % 64);
        nearLayerX = -((scrollX >> 1 & 255) % 64);
        pixelOffsetY = -(scrollY & tileSize - 1);
        shakeY = 0;
        shakeX = 0;
        if (shakeTimer > 0) {
            // Shifting left then unsigned right clears the sign bit, so each shake offset is 0 to
            // 7.
            shakeX = (random.nextInt() << 1 >>> 1) % 8;
            shakeY = (random.nextInt() << 1 >>> 1) % 8;
        }
        // Since pixelOffsetX is -(scrollX & 15), drawX works out to scrollX - shakeX.
        drawX = (tileColumn << tileBits) - pixelOffsetX - shakeX;
        drawY = (tileRow << tileBits) - pixelOffsetY - shakeY;
    }

    public static final void drawMap(Graphics g) {
        try {
            // Starts one tile below the last row and steps up, so rows draw bottom to top and
            // columns right to left.
            int screenY = pixelOffsetY + (tilesDown << tileBits) + shakeY;
            for (int row = tilesDown; --row >= 0; ) {
                int mapRow = row + tileRow;
                screenY -= tileSize;
                if (mapRow >= 0 && mapRow < mapHeight) {
                    int screenX = pixelOffsetX + (tilesAcross << tileBits) + shakeX;
                    for (int col = tilesAcross; --col >= 0; ) {
                        screenX -= tileSize;
                        int mapCol = col + tileColumn;
                        if (mapCol < mapWidth && mapCol >= 0) {
                            int tile = tiles[mapCol + (mapRow << tileShift)];
                            // empty cells show an edge tile facing a neighbouring 255 cell
                            if (tile == emptyTile) {
                                // Checks the cells below, to the right and to the left in that
                                // order, and falls back to tile 5.
                                if (tiles[mapCol + (mapRow + 1 << tileShift)] == 255) {
                                    tile = 8;
                                } else if (tiles[mapCol + 1 + (mapRow << tileShift)] == 255) {
                                    tile = 6;
                                } else if (tiles[mapCol - 1 + (mapRow << tileShift)] == 255) {
                                    tile = 4;
                                } else
                                    tile = 5;
                            }
                            // Advances animated tiles when animFrame is a multiple of 3, wrapping
                            // maxTile back to minTile. The new value is written into the grid, so
                            // the change persists.
                            if (tile >= minTile && tile <= maxTile && animFrame % 3 == 0) {
                                tile++;
                                if (tile > maxTile) {
                                    tile = minTile;
                                }
                                tiles[mapCol + (mapRow << tileShift)] = tile;
                            }
                            // Tile 0 is blank. Tile 12 becomes index 11, which is sheet 1, frame
                            // 3, drawn 48 pixels left so the clip shows just that frame.
                            if (tile != 0 && tile < tileTypeLimit) {
                                --tile;
                                g.setClip(screenX, screenY, tileSize, tileSize);
                                g.drawImage(tileImages[tile >> 3], screenX - ((tile & 7) << tileBits), screenY, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    }
                }
            }
            if (shakeTimer > 0) {
                shakeTimer--;
            }
            // animFrame counts down from 99 to 0 and then restarts.
            if (animFrame > 0) {
                --animFrame;
            } else {
                animFrame = 99;
            }
        } catch (Exception e) {
            System.out.println(e);
        }
    }

}
