/*
 * Loads and holds a puzzle game's shared assets and persistent data as static state read by
 * PuzzleCanvas. drawSprite cuts one frame out of an atlas using geometry that loadSprites places
 * in MapData. For that reason loadSprites, and then loadImages (which supplies images[11]), must
 * run before buildBackground or createFrame. buildBackground also sets the board margins, the
 * side-panel placement and the grid dimensions that the canvas uses later. Settings and any
 * unfinished game go into one record of the "gamesettings" store, and high scores go into one
 * record per mode in a store named by initScores. Sounds are preloaded players 0 to 18, and
 * playSound tracks one current track and uses per-track priorities to decide whether a new request
 * replaces it.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

final class GameAssets {
    // board geometry
    public static int leftMargin = 0;
    /**
     * topMargin is the height of the layer-2 top strip, and leftMargin is the width of the layer-4
     * side tile. Both are set by buildBackground, and drawSprite clips layer-19 sprites against
     * topMargin.
     */
    public static int topMargin = 0;
    /**
     * Board size in pixels is the screen minus the margins, the layer-8 panel width and the
     * layer-6 bottom strip height. PuzzleCanvas grid rows and columns are derived from it.
     */
    public static int boardWidth = 0;
    public static int boardHeight = 0;

    // letter set (index 0-36)
    public static final char[] alphabet = new char[]{
        '_', 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P',
        'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9'
    };

    // ui images
    public static Image[] images;           // item and ui images
    public static String[] texts;           // localized strings
    public static Image sideBar;            // side decoration
    public static Image bottomBar;          // horizontal decoration strip
    public static Image overlayImage;
    public static Image[] symbols;          // special symbols
    /**
     * The panel fields hold their initial values only until buildBackground recomputes them from
     * sprite sizes.
     */
    public static short panelX = 150;       // side panel x
    public static short panelTextX = 0;     // text anchor
    public static short panelY = 10;        // side panel y
    public static short panelTextY = 10;    // text anchor y
    public static short rowHeight = 10;     // row height for hud rows
    /**
     * buildBackground counts the layer-8 rows it draws into this field. The save format also
     * writes this field as the number of sprite bytes, and loadSettings replaces it with the saved
     * value.
     */
    public static byte rowCount = 0;        // rows in side panel
    /**
     * Both bars are built by createFrame at the end of buildBackground, which is why images[11]
     * must already be loaded by then.
     */
    public static Image headerBar;          // framed box, a third of the screen high
    public static Image scratchImage;       // copy of sprite 23
    public static Image cursorImage;
    public static Image footerBar;          // small framed box, one text line high

    // scores
    public static int[][] scores;
    public static String[][] scoreNames;
    private static RecordStore store;
    /**
     * entryCount is the number of entries per mode table, fixed by the first initScores call.
     * Every save and load loops over exactly this many pairs.
     */
    private static byte entryCount;
    private static String storeName;
    /**
     * maxRecords is used both as the number of modes and as the number of records the score store
     * must hold. Mode m lives in record m + 1.
     */
    public static byte maxRecords = 5;
    public static boolean initialized = false;

    // audio
    public static boolean musicOn = true;
    public static boolean sfxOn = true;
    /**
     * currentTrack is -1 when no track is known to be playing. Otherwise it is the player index
     * last started by playSound.
     */
    public static int currentTrack = -1;
    private static Player[] players;
    private static String[] trackNames;
    /**
     * Each track has a pair of values: volumes[2i] is its default level, and volumes[2i+1] is a
     * priority that playSound compares. Tracks 0 to 3 have priority 30, and every other track is
     * 20 or below.
     */
    private static byte[] volumes = new byte[]{
        100, 30, 100, 30, 100, 30, 100, 30, 80, 2,
        80, 11, 80, 10, 80, 9, 80, 10, 90, 11, 90, 11, 80, 10, 80, 20, 80, 20,
        80, 1, 80, 10, 80, 10, 80, 11, 80, 10
    };

    /**
     * Each sprite record stores six values: atlas x and y (fields 0 and 1), width and height (2
     * and 3), and a draw offset (4 and 5). The clip window at the offset position shows just that
     * frame, because the whole atlas is drawn shifted so that the frame's corner falls on the
     * window.
     */
    public static final void drawSprite(Graphics g, Image atlas, byte layer, byte index, int x, int y, int anchor) {
        int clipWidth = MapData.getTile(layer, index, 2);
        int clipHeight = MapData.getTile(layer, index, 3);
        int anchorX = MapData.getTile(layer, index, 0);
        int anchorY = MapData.getTile(layer, index, 1);
        int offsetX = MapData.getTile(layer, index, 4);
        int offsetY = MapData.getTile(layer, index, 5);
        int drawY = y + offsetY;
        int drawX = x + offsetX;
        // For layer 19, the part above the board is trimmed. Example: with topMargin 20, drawY 15
        // and height 12, the clip becomes 7 pixels high starting at y 20. The image itself is
        // still placed at the unclamped y, so the visible pixels do not move.
        if(layer == 19 && drawY < topMargin) {
            clipHeight -= topMargin - drawY;
            drawY = topMargin;
        }

        g.setClip(drawX, drawY, clipWidth, clipHeight);
        g.drawImage(atlas, drawX - anchorX, y - anchorY + offsetY, anchor);
        // The clip is reset to the full screen so later drawing on the same Graphics is not cut by
        // this frame's window.
        g.setClip(0, 0, PuzzleCanvas.screenWidth, PuzzleCanvas.screenHeight);
    }

    /**
     * Composes the full-screen static backdrop from atlas "/g" + (mode + 2), so mode 0 loads
     * /g2.png. The steps, in order, are: layer-12 fill, layer-2 top strip, layer 1 top-left,
     * layers 3 and 7 top-right, stacked layer-8 panel rows, layer 9 down to the bottom, layer-6
     * bottom strip, and layer 10 bottom-right. Later pieces overdraw earlier ones.
     */
    public static final Image buildBackground(int mode) throws IOException {
        Image atlas = Image.createImage("/g" + (mode + 2) + ".png");
        // scratchImage gets a standalone copy of layer-23 frame 0, drawn before the main compose.
        scratchImage = Image.createImage(MapData.getTile(23, 0, 2), MapData.getTile(23, 0, 3));
        Graphics tmpG = scratchImage.getGraphics();
        drawSprite(tmpG, atlas, (byte)23, (byte)0, 0, 0, Graphics.LEFT | Graphics.TOP);
        Image outImg = Image.createImage(PuzzleCanvas.screenWidth, PuzzleCanvas.screenHeight);
        Graphics g = outImg.getGraphics();
        short tileWidth = MapData.getTile(12, 0, 2);
        short tileHeight = MapData.getTile(12, 0, 3);

        for(int x = 0; x < PuzzleCanvas.screenWidth; x += tileWidth) {
            for(int y = 0; y < PuzzleCanvas.screenHeight; y += tileHeight) {
                drawSprite(g, atlas, (byte)12, (byte)0, x, y, Graphics.LEFT | Graphics.TOP);
            }
        }

        tileWidth = MapData.getTile(2, 0, 2);

        for(int x = 0; x < PuzzleCanvas.screenWidth; x += tileWidth) {
            drawSprite(g, atlas, (byte)2, (byte)0, x, 0, Graphics.LEFT | Graphics.TOP);
        }

        drawSprite(g, atlas, (byte)1, (byte)0, 0, 0, Graphics.LEFT | Graphics.TOP);
        tileWidth = MapData.getTile(3, 0, 2);
        tileHeight = MapData.getTile(3, 0, 3);
        // The right panel column starts one layer-3 width from the screen edge. Every later panel
        // piece and panelX use this x.
        short rightX = (short)(PuzzleCanvas.screenWidth - tileWidth);
        drawSprite(g, atlas, (byte)3, (byte)0, rightX, 0, Graphics.LEFT | Graphics.TOP);
        drawSprite(g, atlas, (byte)7, (byte)0, rightX, tileHeight, Graphics.LEFT | Graphics.TOP);
        tileHeight = (short)(tileHeight + MapData.getTile(7, 0, 3));
        rowHeight = MapData.getTile(8, 0, 3);
        panelY = tileHeight;
        panelX = rightX;
        panelTextX = (short)(panelX - (MapData.getTile(15, 0, 2) >> 1));
        panelTextY = (short)(panelY + (MapData.getTile(15, 0, 3) >> 1));
        int footerY = PuzzleCanvas.screenHeight - MapData.getTile(10, 0, 3) - MapData.getTile(9, 0, 3);
        rowCount = 0;

        // The loop always draws at least one panel row, and it stops when another row would reach
        // footerY. Example: with start 40, row height 20 and footerY 130, rows are drawn at 40,
        // 60, 80 and 100. That leaves rowCount 4 and tileHeight 120.
        do {
            drawSprite(g, atlas, (byte)8, (byte)0, rightX, tileHeight, Graphics.LEFT | Graphics.TOP);
            ++rowCount;
        } while((tileHeight += MapData.getTile(8, 0, 3)) + MapData.getTile(8, 0, 3) < footerY);

        // Layer 9 is drawn at every pixel row, not at every tile height, from the end of the panel
        // rows down to the bottom of the screen.
        for(int y = tileHeight; y < PuzzleCanvas.screenHeight; ++y) {
            drawSprite(g, atlas, (byte)9, (byte)0, rightX, y, Graphics.LEFT | Graphics.TOP);
        }

        tileWidth = MapData.getTile(6, 0, 2);
        tileHeight = MapData.getTile(6, 0, 3);

        for(int x = 0; x < PuzzleCanvas.screenWidth; x += tileWidth) {
            drawSprite(g, atlas, (byte)6, (byte)0, x, PuzzleCanvas.screenHeight - tileHeight, Graphics.LEFT | Graphics.TOP);
        }

        tileWidth = MapData.getTile(10, 0, 2);
        tileHeight = MapData.getTile(10, 0, 3);
        drawSprite(g, atlas, (byte)10, (byte)0, PuzzleCanvas.screenWidth - tileWidth, PuzzleCanvas.screenHeight - tileHeight, Graphics.LEFT | Graphics.TOP);
        tileWidth = MapData.getTile(4, 0, 2);
        tileHeight = MapData.getTile(4, 0, 3);
        // The side bar is a separate image five layer-4 tiles tall, kept for the canvas to draw on
        // its own.
        sideBar = Image.createImage(tileWidth, tileHeight * 5);
        Graphics sideG = sideBar.getGraphics();

        for(int y = 0; y < sideBar.getHeight(); y += tileHeight) {
            drawSprite(sideG, atlas, (byte)4, (byte)0, 0, y, Graphics.LEFT | Graphics.TOP);
        }

        topMargin = MapData.getTile(2, 0, 3);
        leftMargin = MapData.getTile(4, 0, 2);
        boardWidth = PuzzleCanvas.screenWidth - leftMargin - MapData.getTile(8, 0, 2);
        boardHeight = PuzzleCanvas.screenHeight - topMargin - MapData.getTile(6, 0, 3);
        // The extra pixel gives each grid cell a one-pixel gap. Example: boardHeight 200 with a
        // 12-pixel tile gives cellHeight 13, gridRows 15 and lastRow 14. Any remainder pixels are
        // left unused.
        PuzzleCanvas.cellHeight = MapData.getTile(25, 0, 3) + 1;
        PuzzleCanvas.cellWidth = MapData.getTile(25, 0, 2) + 1;
        PuzzleCanvas.gridRows = (byte)(boardHeight / PuzzleCanvas.cellHeight);
        PuzzleCanvas.gridCols = (byte)(boardWidth / PuzzleCanvas.cellWidth);
        PuzzleCanvas.lastRow = (byte)(PuzzleCanvas.gridRows - 1);
        PuzzleCanvas.lastCol = (byte)(PuzzleCanvas.gridCols - 1);
        short spriteWidth = MapData.getTile(14, 0, 2);
        short spriteHeight = MapData.getTile(14, 0, 3);
        bottomBar = Image.createImage(PuzzleCanvas.screenWidth, spriteHeight);
        Graphics bottomG = bottomBar.getGraphics();

        for(int x = 0; x < PuzzleCanvas.screenWidth; x += spriteWidth) {
            drawSprite(bottomG, atlas, (byte)14, (byte)0, x, 0, Graphics.LEFT | Graphics.TOP);
        }

        // headerBar is a frame a third of the screen high plus 10. footerBar is one font line plus
        // 5, so PuzzleCanvas.font must be set before this call.
        headerBar = createFrame(PuzzleCanvas.screenHeight / 3 + 10);
        footerBar = createFrame(PuzzleCanvas.font.getHeight() + 5);
        return outImg;
    }

    /**
     * Builds a half-screen-wide box filled with dark blue and bordered with frames of layer 24
     * from images[11]. Frames 3 and 4 tile the left and right edges, and frames 1 and 6 tile the
     * top and bottom. The corner frames 0, 2, 5 and 7 are drawn last so that they cover the edge
     * tiles' ends.
     */
    public static final Image createFrame(int height) {
        int frameWidth = PuzzleCanvas.screenWidth >> 1;
        Image img = Image.createImage(frameWidth, height);
        Graphics g = img.getGraphics();
        g.setColor(0x0D0D4D);
        g.fillRect(0, 0, frameWidth, height);

        int y;
        for(y = 0; y < height; y += MapData.getTile(24, 3, 3)) {
            drawSprite(g, images[11], (byte)24, (byte)3, 0, y, Graphics.LEFT | Graphics.TOP);
        }

        // The right edge is aligned so that frame 4's right side touches the box's right border.
        // Tiles that overrun the height or width are simply cut by the image bounds.
        int rightEdgeX = frameWidth - MapData.getTile(24, 4, 2);

        for(y = 0; y < height; y += MapData.getTile(24, 4, 3)) {
            drawSprite(g, images[11], (byte)24, (byte)4, rightEdgeX, y, Graphics.LEFT | Graphics.TOP);
        }

        for(int x = 0; x < frameWidth; x += MapData.getTile(24, 1, 2)) {
            drawSprite(g, images[11], (byte)24, (byte)1, x, 0, Graphics.LEFT | Graphics.TOP);
        }

        y = height - MapData.getTile(24, 6, 3);

        int x;
        for(x = 0; x < frameWidth; x += MapData.getTile(24, 6, 2)) {
            drawSprite(g, images[11], (byte)24, (byte)6, x, y, Graphics.LEFT | Graphics.TOP);
        }

        drawSprite(g, images[11], (byte)24, (byte)0, 0, 0, Graphics.LEFT | Graphics.TOP);
        int rightX = frameWidth - MapData.getTile(24, 2, 2);
        drawSprite(g, images[11], (byte)24, (byte)2, rightX, 0, Graphics.LEFT | Graphics.TOP);
        y = height - MapData.getTile(24, 5, 3);
        drawSprite(g, images[11], (byte)24, (byte)5, 0, y, Graphics.LEFT | Graphics.TOP);
        x = frameWidth - MapData.getTile(24, 7, 2);
        int cornerY = height - MapData.getTile(24, 7, 3);
        drawSprite(g, images[11], (byte)24, (byte)7, x, cornerY, Graphics.LEFT | Graphics.TOP);
        return img;
    }

    /**
     * Each createImage throws IOException if its resource is absent, which aborts the remaining
     * loads.
     */
    public static final void loadImages() throws IOException {
        images = new Image[15];
        images[0] = Image.createImage("/q-blue.png");
        images[1] = Image.createImage("/q-red.png");
        images[2] = Image.createImage("/q-yellow.png");
        images[3] = Image.createImage("/q-green.png");
        images[4] = Image.createImage("/q-violet.png");
        images[5] = Image.createImage("/q-cyan.png");
        images[7] = Image.createImage("/b.png");
        images[11] = Image.createImage("/g1.png");
        images[12] = Image.createImage("/p.png");
        images[13] = Image.createImage("/menu.png");
        overlayImage = Image.createImage("/n.png");
        symbols = new Image[6];
        symbols[0] = Image.createImage("/s-blue.png");
        symbols[1] = Image.createImage("/s-red.png");
        symbols[2] = Image.createImage("/s-yellow.png");
        symbols[3] = Image.createImage("/s-green.png");
        symbols[4] = Image.createImage("/s-violet.png");
        symbols[5] = Image.createImage("/s-cyan.png");
        images[14] = Image.createImage("/intro.png");
        cursorImage = Image.createImage("/c.png");
    }

    /**
     * Restores record 1 of "gamesettings", whose layout must match saveSettings byte for byte.
     * First come four flag bytes. If startup is false, these follow: mode, level, rows, columns,
     * an int score, a points byte and a paused flag. Then comes either the paused block or the
     * grid, and finally a count byte followed by that many sprite bytes.
     */
    public static final void loadSettings(PuzzleCanvas canvas) throws Exception {
        RecordStore rs = RecordStore.openRecordStore("gamesettings", true);
        try {
            if (rs.getNumRecords() > 0) {
                byte[] data = rs.getRecord(1);
                ByteArrayInputStream bin = new ByteArrayInputStream(data);
                DataInputStream din = new DataInputStream(bin);
                PuzzleCanvas.soundEnabled = din.readByte() == 1;
                PuzzleCanvas.startup = din.readByte() == 1;
                sfxOn = din.readByte() == 1;
                musicOn = din.readByte() == 1;
                if(!PuzzleCanvas.startup) {
                    PuzzleCanvas.gameMode = din.readByte();
                    PuzzleCanvas.level = din.readByte();
                    PuzzleCanvas.gridRows = din.readByte();
                    PuzzleCanvas.gridCols = din.readByte();
                    // The level is started from the restored mode and level before score, points
                    // and board contents are read. As a result, the saved values are written over
                    // whatever startLevel sets up.
                    canvas.startLevel(PuzzleCanvas.gameMode, PuzzleCanvas.level);
                    PuzzleCanvas.score = din.readInt();
                    PuzzleCanvas.points = din.readByte();
                    PuzzleCanvas.paused = din.readByte() == 1;
                    int j;
                    int i;
                    if(PuzzleCanvas.paused) {
                        PuzzleCanvas.cursorRow = din.readByte();
                        PuzzleCanvas.cursorCol = din.readByte();
                        PuzzleCanvas.shuffleCount = din.readByte();
                        // The paused block is rowCount rows of 11 shorts each. It is read using
                        // rowCount as it stands before the count byte further on.
                        PuzzleCanvas.items = new short[rowCount][11];

                        for(i = 0; i < rowCount; ++i) {
                            for(j = 0; j < 11; ++j) {
                                PuzzleCanvas.items[i][j] = din.readShort();
                            }
                        }
                    } else {
                        // The grid is stored column by column: gridCols outer and gridRows inner,
                        // with one byte per cell.
                        for(i = 0; i < PuzzleCanvas.gridCols; ++i) {
                            for(j = 0; j < PuzzleCanvas.gridRows; ++j) {
                                PuzzleCanvas.grid[i][j] = din.readByte();
                            }
                        }
                    }

                    rowCount = din.readByte();
                    // Sprites are reset first, and then each saved byte is handed to placeSprite
                    // in saved order.
                    canvas.initAllSprites();
                    for(j = 0; j < rowCount; ++j) {
                        canvas.placeSprite(din.readByte());
                    }
                }

                din.close();
                bin.close();
            }
        } finally {
            // The finally block closes the store even when a read throws, and the exception still
            // propagates to the caller.
            rs.closeRecordStore();
        }
    }

    /**
     * Writes the same layout that loadSettings reads. Only the four flag bytes are written when
     * startup is true, so a finished or new session stores no board.
     */
    public static final void saveSettings() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("gamesettings", true);
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream dout = new DataOutputStream(bout);
        dout.writeByte(PuzzleCanvas.soundEnabled ? 1 : 0);
        dout.writeByte(PuzzleCanvas.startup ? 1 : 0);
        dout.writeByte(sfxOn ? 1 : 0);
        dout.writeByte(musicOn ? 1 : 0);
        if(!PuzzleCanvas.startup) {
            dout.writeByte(PuzzleCanvas.gameMode);
            dout.writeByte(PuzzleCanvas.level);
            dout.writeByte(PuzzleCanvas.gridRows);
            dout.writeByte(PuzzleCanvas.gridCols);
            dout.writeInt(PuzzleCanvas.score);
            dout.writeByte(PuzzleCanvas.points);
            dout.writeByte(PuzzleCanvas.paused ? 1 : 0);
            int j;
            int i;
            if(PuzzleCanvas.paused) {
                dout.writeByte(PuzzleCanvas.cursorRow);
                dout.writeByte(PuzzleCanvas.cursorCol);
                dout.writeByte(PuzzleCanvas.shuffleCount);

                for(i = 0; i < rowCount; ++i) {
                    for(j = 0; j < 11; ++j) {
                        dout.writeShort(PuzzleCanvas.items[i][j]);
                    }
                }
            } else {
                for(i = 0; i < PuzzleCanvas.gridCols; ++i) {
                    for(j = 0; j < PuzzleCanvas.gridRows; ++j) {
                        dout.writeByte(PuzzleCanvas.grid[i][j]);
                    }
                }
            }

            dout.writeByte(rowCount);

            for(j = 0; j < rowCount; ++j) {
                // Only column 2 of each spriteGrid row is saved, and it is narrowed to a byte.
                // loadSettings passes this value back to placeSprite.
                dout.writeByte((byte)PuzzleCanvas.spriteGrid[j][2]);
            }
        }

        byte[] data = bout.toByteArray();
        // The first record added to a new store gets id 1, and later saves overwrite that same
        // record.
        if(rs.getNumRecords() == 0) {
            rs.addRecord(data, 0, data.length);
        } else {
            rs.setRecord(1, data, 0, data.length);
        }

        dout.close();
        bout.close();
        rs.closeRecordStore();
    }

    /**
     * The language is the first two letters of the lowercased microedition.locale, or "en" when
     * the property is absent. Example: "de-DE" loads /textResources.de. If that resource is
     * absent, /textResources.dat is used, and if neither exists an Exception is thrown.
     */
    public static final void loadTexts() throws Exception {
        String locale = System.getProperty("microedition.locale");
        String lang;
        if(locale == null) {
            lang = "en";
        } else {
            locale = locale.toLowerCase();
            lang = locale.substring(0, 2);
        }

        String file = "/textResources." + lang;
        InputStream is = (new Object()).getClass().getResourceAsStream(file);
        if (is == null) {
            is = (new Object()).getClass().getResourceAsStream("/textResources.dat");
            if (is == null) {
                throw new Exception();
            }
        }

        // The resource format is an int count followed by that many modified-UTF-8 strings read
        // with readUTF.
        DataInputStream dis = new DataInputStream(is);
        int count = dis.readInt();
        texts = new String[count];

        for(int i = 0; i < count; ++i) {
            texts[i] = dis.readUTF();
        }

        dis.close();
    }

    /**
     * Because id is a byte, only entries 0 to 127 can be reached, and a negative id throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final String getText(byte id) {
        return texts[id];
    }

    /**
     * Rewrites record mode + 1 as entryCount pairs, each an int score followed by a UTF name. Any
     * failure is swallowed, so the in-memory table can differ from storage.
     */
    private static void saveScores(byte mode) {
        try {
            store = RecordStore.openRecordStore(storeName, true);
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream dout = new DataOutputStream(bout);

            for(byte i = 0; i < entryCount; ++i) {
                dout.writeInt(scores[mode][i]);
                dout.writeUTF(scoreNames[mode][i]);
            }

            byte[] data = bout.toByteArray();
            store.setRecord(mode + 1, data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Inserts a score into the descending table for a mode and returns its rank, or -1 if it is
     * below every entry. A tie goes above the existing entry. Example: with 200, 160, 120, 80, 40
     * and a new score of 120, i is 2. The old 120 and 80 shift down, 40 drops off, and 2 is
     * returned.
     */
    public static final byte addScore(int score, String name, byte mode) {
        for(byte i = 0; i < entryCount; ++i) {
            if(score >= scores[mode][i]) {
                // The shift runs from the bottom up, so each entry is copied before it is
                // overwritten. The last entry is lost.
                for(byte j = (byte)(entryCount - 1); j > i; --j) {
                    scores[mode][j] = scores[mode][j - 1];
                    scoreNames[mode][j] = scoreNames[mode][j - 1];
                }

                scores[mode][i] = score;
                scoreNames[mode][i] = name;
                saveScores(mode);
                return i;
            }
        }

        return -1;
    }

    /**
     * Only the record store is removed. The scores and scoreNames arrays keep their current
     * contents.
     */
    public static final void deleteStore() {
        try {
            RecordStore.deleteRecordStore(storeName);
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Reads every mode table from the store. If the store does not hold exactly maxRecords
     * records, maxRecords copies of a default table are first added.
     */
    public static final void loadScores() {
        try {
            store = RecordStore.openRecordStore(storeName, true);
            ByteArrayInputStream bin = null;
            DataInputStream din = null;
            int i;
            byte[] data;
            if(store.getNumRecords() != maxRecords) {
                String[] names = new String[]{"ALPHA", "BRAVO", "CHARLIE", "DELTA", "ECHO"};
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                DataOutputStream dout = new DataOutputStream(bout);

                for(i = 0; i < entryCount; ++i) {
                    // The default scores step down by 40 from 200. For five entries that gives
                    // 200, 160, 120, 80, 40, paired with the names in order.
                    dout.writeInt(200 - 40 * i);
                    dout.writeUTF(names[i]);
                }

                data = bout.toByteArray();

                for(i = 0; i < maxRecords; ++i) {
                    store.addRecord(data, 0, data.length);
                }
            }

            // Record ids start at 1, so mode m reads record m + 1.
            for(byte mode = 0; mode < maxRecords; ++mode) {
                data = store.getRecord(mode + 1);
                bin = new ByteArrayInputStream(data);
                din = new DataInputStream(bin);

                for(i = 0; i < entryCount; ++i) {
                    scores[mode][i] = din.readInt();
                    scoreNames[mode][i] = din.readUTF();
                }
            }

            din.close();
            bin.close();
            store.closeRecordStore();
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Only the first call takes effect. The store name and the entry count are fixed then, and the
     * arrays are allocated before loadScores fills them.
     */
    public static final void initScores(String name, byte count) {
        if(!initialized) {
            storeName = name;
            entryCount = count;
            scores = new int[maxRecords][entryCount];
            scoreNames = new String[maxRecords][entryCount];
            loadScores();
            initialized = true;
        }
    }

    /**
     * Returns one line per entry, each ending in a newline, so that its lines align with nameText
     * for the same mode.
     */
    public static final String scoreText(byte mode) {
        String out = "";

        for(byte i = 0; i < entryCount; ++i) {
            out = out + scores[mode][i] + "\n";
        }

        return out;
    }

    public static final String nameText(byte mode) {
        String out = "";

        for(byte i = 0; i < entryCount; ++i) {
            out = out + scoreNames[mode][i] + "\n";
        }

        return out;
    }

    /**
     * Uses the same tie rule as addScore but changes nothing. Example: 120 against 200, 160, 120,
     * 80, 40 gives 2.
     */
    public static final int findRank(int score, byte mode) {
        for(byte i = 0; i < entryCount; ++i) {
            if(scores[mode][i] <= score) {
                return i;
            }
        }

        return -1;
    }

    // loads sprite layer definitions and tiles from /sprites.dat
    public static final void loadSprites() throws Exception {
        // The stream is read in two passes. The first pass reads the frame table: a layer count,
        // then for each layer a group count, and for each group a frame count followed by that
        // many frame bytes. Negative frame bytes are not stored, so their slots keep the default
        // 0.
        Object loader = new Object();
        InputStream is = loader.getClass().getResourceAsStream("/sprites.dat");
        DataInputStream dis = new DataInputStream(is);
        byte layerCount = dis.readByte();

        MapData.layers = new byte[layerCount][][];
        for(short i = 0; i < layerCount; ++i) {
            byte groupCount = dis.readByte();
            MapData.layers[i] = new byte[groupCount][];

            for(short j = 0; j < groupCount; ++j) {
                byte frameCount = dis.readByte();
                MapData.layers[i][j] = new byte[frameCount];

                for(short k = 0; k < frameCount; ++k) {
                    byte value = dis.readByte();
                    if (value > -1) {
                        MapData.layers[i][j][k] = value;
                    }
                }
            }
        }

        // The short count covers one group-count short per layer plus six shorts per group, which
        // is why layerCount is subtracted. Example: layers with 2 and 3 groups give a count of 32,
        // a tiles array of length 30, and offsets 0 and 12.
        short tileCount = dis.readShort();
        MapData.tiles = new short[tileCount - layerCount];
        MapData.offsets = new short[layerCount];
        short offset = 0;
        int idx = 0;

        for(short i = 0; i < layerCount; ++i) {
            MapData.offsets[i] = offset;
            // The group count is read as a short but narrowed to a byte. offsets[i] records where
            // layer i's six-short records begin in MapData.tiles.
            byte groupCount = (byte)dis.readShort();
            offset = (short)(offset + (groupCount * 6));

            for(int j = 0; j < groupCount; ++j) {
                MapData.tiles[idx] = dis.readShort();
                ++idx;
                MapData.tiles[idx] = dis.readShort();
                ++idx;
                MapData.tiles[idx] = dis.readShort();
                ++idx;
                MapData.tiles[idx] = dis.readShort();
                ++idx;
                MapData.tiles[idx] = dis.readShort();
                ++idx;
                MapData.tiles[idx] = dis.readShort();
                ++idx;
            }
        }

        dis.close();
    }

    /**
     * Track slots 0 to 3 hold MIDI music and 4 to 18 hold sound effects. Each player is realized
     * and prefetched up front so that start has less work to do later. A failure on any track
     * leaves the remaining players unbuilt, and the exception is ignored.
     */
    public static final void loadSounds(PuzzleCanvas canvas) {
        trackNames = new String[19];
        trackNames[5] = "SFX_-_bomb_explode.amr";
        trackNames[6] = "SFX_-_bomb_set.amr";
        trackNames[7] = "SFX_-_bonus_pick.amr";
        trackNames[4] = "SFX_-_break.amr";
        trackNames[8] = "SFX_-_color_bomb.amr";
        trackNames[9] = "SFX_-_color_bomb_catch.amr";
        trackNames[10] = "SFX_-_color_bomb_miss.amr";
        trackNames[11] = "SFX_-_color_change.amr";
        trackNames[12] = "SFX_-_game_lose.mid";
        trackNames[13] = "SFX_-_game_win.mid";
        trackNames[14] = "SFX_-_move.amr";
        trackNames[15] = "SFX_-_move_column.amr";
        trackNames[16] = "SFX_-_push.amr";
        trackNames[17] = "SFX_-_surge.amr";
        trackNames[18] = "SFX_-_surge_set.amr";
        trackNames[0] = "Quarks2_-_Music_inGame_0.mid";
        trackNames[1] = "Quarks2_-_Music_inGame_1.mid";
        trackNames[2] = "Quarks2_-_Music_inGame_2.mid";
        trackNames[3] = "Quarks2_-_Music_Theme_0.mid";

        try {
            Object loader = new Object();
            String[] contentTypes = new String[]{"audio/midi", "audio/amr", "audio/mp3", ".mid", ".amr", ".mp3"};
            byte contentType = 0;
            players = new Player[19];
            for(int i = 0; i < 19; ++i) {
                // The content type is chosen by file extension: ".mid" maps to "audio/midi",
                // ".amr" to "audio/amr", and any other extension to "audio/mp3".
                if (trackNames[i].endsWith(".mid")) {
                    contentType = 0;
                } else if (trackNames[i].endsWith(".amr")) {
                    contentType = 1;
                } else {
                    contentType = 2;
                }

                InputStream is = loader.getClass().getResourceAsStream("/" + trackNames[i]);
                players[i] = Manager.createPlayer(is, contentTypes[contentType]);
                players[i].realize();
                players[i].prefetch();
                players[i].setLoopCount(1);
                // Only the music players report events to the canvas.
                if (i < 4) {
                    players[i].addPlayerListener(canvas);
                }
            }
            // A delta of 0 sets every player to its default level from the volumes table.
            adjustVolume(0);
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Indexes 0 to 3 and 20 count as music, gated by musicOn, and all others count as effects,
     * gated by sfxOn. A value of 20 asks for a random music track.
     */
    public static final void playSound(int trackIndex) {
        boolean isMusic = false;
        if(trackIndex < 4 || trackIndex == 20) {
            isMusic = true;
        }

        try {
            if(isMusic && musicOn || !isMusic && sfxOn) {
                if(isMusic && trackIndex == 20) {
                    // A random-music request is ignored while a music track is playing.
                    if(currentTrack < 4 && currentTrack != -1 && players[currentTrack].getState() == Player.STARTED) {
                        return;
                    }

                    int attempts = 0;

                    do {
                        ++attempts;
                        // Math.abs of nextInt() % 4 yields 0 to 3. Redraws avoid repeating
                        // currentTrack, but after the fifth draw the result is accepted even if it
                        // repeats.
                        trackIndex = Math.abs(PuzzleCanvas.random.nextInt() % 4);
                    } while(trackIndex == currentTrack && attempts <= 4);
                }

                // control volume
                VolumeControl vc = (VolumeControl)players[trackIndex].getControl("javax.microedition.media.control.VolumeControl");
                // If nothing is playing, the request always starts, and its default level is
                // applied after start.
                if(currentTrack == -1 || players[currentTrack].getState() != Player.STARTED) {
                    players[trackIndex].start();
                    currentTrack = trackIndex;
                    vc.setLevel(volumes[2 * trackIndex]);
                } else {
                    // Tracks 14, 6 and 15 are dropped whenever another track is still playing.
                    if(trackIndex == 14 || trackIndex == 6 || trackIndex == 15) {
                        return;
                    }

                    // The request replaces the playing track only if its priority is at least the
                    // current one's. Example: while effect 5 (priority 11) plays, effect 4
                    // (priority 2) is ignored, but track 12 (priority 20) stops it and starts.
                    // Music at priority 30 is never interrupted by an effect.
                    if(volumes[2 * currentTrack + 1] <= volumes[2 * trackIndex + 1]) {
                        players[currentTrack].stop();
                        players[trackIndex].start();
                        currentTrack = trackIndex;
                        vc.setLevel(volumes[2 * trackIndex]);
                    }
                }
            }
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Each started player is faded out in steps of 5 every 10 ms, held for 100 ms and then
     * stopped. The caller's thread blocks meanwhile: a level of 80 takes 16 steps, or about 260 ms
     * in all. Each player's default level is restored after it stops, so it plays at full level on
     * the next start.
     */
    public static final void stopSounds() {
        try {
            for(int i = 0; i < 19; ++i) {
                if(players[i].getState() == Player.STARTED) {
                    if(i >= 0) {
                        VolumeControl vc = (VolumeControl)players[i].getControl("javax.microedition.media.control.VolumeControl");
                        while(vc.getLevel() > 0) {
                            vc.setLevel(vc.getLevel() - 5);
                            Thread.sleep(10L);
                        }

                        Thread.sleep(100L);
                        players[i].stop();
                        vc.setLevel(volumes[2 * i]);
                    } else {
                        players[i].stop();
                        players[i].setMediaTime(-1L);
                    }
                }
            }

            // currentTrack is cleared only if every player was handled without an exception.
            currentTrack = -1;
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * A nonzero delta shifts each player's current level by that amount. VolumeControl keeps
     * levels within 0 to 100, so repeated calls saturate rather than wrap.
     */
    public static final void adjustVolume(int delta) {
        try {
            for(int i = 0; i < 19; ++i) {
                VolumeControl vc = (VolumeControl)players[i].getControl("javax.microedition.media.control.VolumeControl");
                if(delta == 0) {
                    vc.setLevel(volumes[2 * i]);
                } else {
                    vc.setLevel(vc.getLevel() + delta);
                }
            }
        } catch (Exception e) {
            // ignore
        }
    }
}
