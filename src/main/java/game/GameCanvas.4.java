package game;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import z.playw.brain.Mid;

/**
 * Canvas holding the game state in static fields. It also handles menu screens with a back
 * history, the online code requests and per-screen resource loading.
 */
public final class GameCanvas extends Canvas {
    public static byte subState = 0;
    public static byte estadoActual = 0;
    public static byte gameId;
    public static byte gameLevel;
    public static byte estadoSlots = 0;
    public static int selectedOption = 0;
    public static boolean soundEnabled = true;
    public static boolean vibrationEnabled = true;
    public static boolean paused = false;
    public static Image logoImage;
    public static int logoX;
    public static int logoY;
    public static int logoHeight;
    public static int logoWidth;
    public static long lastTime;
    public static int gameTime = 0;
    public static String[] texts;
    /**
     * Twelve '^'-separated groups, one per key 0-9, * and #, with the digit last in each group.
     */
    public static KeyInput keyInput = new KeyInput("0^1^ABC2^DEF3^GHI4^JKL5^MNO\u00d16^PQRS7^TUV8^WXYZ9^*^#");
    public static BitmapFont font;
    public static Image[] imgs;
    public static Sprite[] sprites;
    public static BitmapFont[] fonts;
    public static int loadStep = 0;
    public static int loadTotalSteps = 0;
    public static boolean isLoading = false;
    public static int loadingScreenType = 0;
    public static int loadingTypeGame = 0;
    /**
     * Evaluates to 1.
     */
    public static int loadingTypeMenu = loadingTypeGame + 1;
    public static byte menuFlags = 0;
    public static boolean[] options;
    public static int lives = 2;
    public static int hits;
    public static int misses;
    public static int playTime;
    public static long currentTime = 0L;
    public static int stateTimer;
    public static String[] onlineTexts;
    public static int selectedRow;
    public static int rowCount;
    /**
     * Powers of 16, from 16^0 to 16^3.
     */
    public static int weight1 = 1;
    public static int weight16 = 16;
    public static int weight256 = 256;
    public static int weight4096 = 4096;
    public short[] currentFrames;
    /**
     * 100 bytes hold 10 history entries of 10 bytes each. historyIndex -1 means the history is
     * empty.
     */
    public byte[] saveData = new byte[100];
    public int historyIndex = -1;
    public int[] menuBox = new int[4];
    private int fixedInset = 0;
    private int listId;
    private int boxX;
    private int boxY;
    private int boxW;
    private int boxH;
    private int[] fixedItemsH;
    private int fixedContentH;
    private int fixedSpacing;
    private short[] fixedFrameIndexes;
    private int fixedScrollType;
    private boolean fixedWrap;
    private int fixedStartingItem;
    private int selectedItem;
    private int scrollY = -1;
    public int cheatIndex = 0;
    public boolean cheatEnabled = false;
    public char[] cheatCode = {'9', '7', '1', '0', '3'};

    // Sine from a quarter-wave table, angle in degrees
    public static long sin(int angle) {
        int sign = 1;
        int a;
        // Java's % keeps the sign of the dividend, so -30 % 360 is -30; adding 360 maps it to 330.
        // After this, a is always in 0..359.
        if ((a = angle % 360) < 0) {
            a = 360 + a;
        }
        // Folds the angle into 0..90 so one quarter-wave table serves every quadrant. The second
        // quadrant mirrors around 90 and stays positive; the third and fourth mirror and flip the
        // sign. For example, 135 reads entry 45, 210 reads minus entry 30, and 330 reads minus
        // entry 30.
        if (a > 90 && a <= 180) {
            sign = 1;
            a = 180 - a;
        } else if (a > 180 && a <= 270) {
            sign = -1;
            a -= 180;
        } else if (a > 270 && a <= 360) {
            a = 360 - a;
            sign = -1;
        }
        // The index is always 0..90, so sinTable needs at least 91 entries.
        return sign * sinTable[a];
    }

    // Empty parts come back as null
    public static String[] split(String text, char separator) {
        Vector parts = new Vector();
        int start = 0;
        int end = text.indexOf(separator);
        while (end >= 0) {
            String part;
            if ((part = text.substring(start, end)).equals("")) {
                part = null;
            }
            parts.addElement(part);
            start = end + 1;
            end = text.indexOf(separator, start);
        }
        String part;
        if ((part = text.substring(start, text.length())).equals("")) {
            part = null;
        }
        parts.addElement(part);
        String[] result = new String[parts.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = (String) parts.elementAt(i);
        }
        return result;
    }

    public GameCanvas() {
        setupScreen(true);
        gameTime = 0;
        estadoActual = 0;
        subState = 0;
        estadoSlots = 0;
    }

    private void fixedLayout(int listId, int[] box, int itemCount, int itemHeight, int spacing, boolean fitRows, int scrollType, int startingItem, int scrollY, short[] frameIndexes) {
        // itemCount must be at least 1, because the layout reads itemHeights[0].
        int[] tmpItemH = new int[itemCount];
        for (int i = 0; i < tmpItemH.length; i++) {
            tmpItemH[i] = itemHeight;
        }
        fixedLayout(listId, box, tmpItemH, spacing, fitRows, scrollType, startingItem, scrollY, frameIndexes);
    }

    private void fixedLayout(int listId, int[] box, int[] itemHeights, int spacing, boolean fitRows, int scrollType, int startingItem, int scrollY, short[] frameIndexes) {
        this.listId = listId;
        fixedItemsH = itemHeights;
        fixedSpacing = spacing;
        // An 8-pixel inset at top and bottom is used only when the content is taller than the box.
        // This test uses the box height before the frame-index margins are taken off.
        fixedInset = box[3] < contentHeight(itemHeights.length - 1, true) ? 8 : 0;
        boxX = box[0];
        boxY = box[1] + fixedInset;
        boxW = box[2];
        boxH = box[3] - (fixedInset << 1);
        fixedFrameIndexes = frameIndexes;
        if (fixedFrameIndexes != null) {
            // Frame indexes reserve 12 pixels at both the top and the bottom of the box.
            boxY += 12;
            boxH -= 24;
        }
        fixedScrollType = scrollType;
        fixedWrap = true;
        if (fixedScrollType == 1) {
            fixedWrap = false;
        }
        fixedStartingItem = startingItem;
        selectedItem = 0;
        this.scrollY = scrollY;
        fixedContentH = contentHeight(itemHeights.length - 1, true);
        boolean allItemsAreSameHeight = true;
        int firstHeight = itemHeights[0];
        for (int i = 1; i < itemHeights.length && allItemsAreSameHeight; i++) {
            if (firstHeight != itemHeights[i]) {
                allItemsAreSameHeight = false;
            }
        }
        if (fixedContentH <= boxH) {
            // Everything fits: center the list in the box
            this.scrollY = boxY + (boxH - fixedContentH >> 1);
        } else {
            // Rows are snapped only when every item has the same height. Otherwise the box keeps
            // its full height.
            if (fitRows && allItemsAreSameHeight) {
                // Shrink the box to a whole number of rows and center it
                int rows = boxH / (itemHeights[0] + spacing);
                int rowsHeight = rows * (itemHeights[0] + spacing);
                // Keeps the largest run of whole items that fits, dropping the trailing gap. For
                // example, with item 20, spacing 10 and box 110: rows = 3, rowsHeight = 90, and 90
                // + 20 <= 110 gives 110 (four items). With item 20, spacing 4 and box 114: rows =
                // 4, 96 + 20 > 114, so the height becomes 96 - 4 = 92 and the box moves down 11.
                int fittedHeight = rowsHeight + itemHeights[0] <= boxH ? rowsHeight + itemHeights[0] : rowsHeight - spacing;
                boxY += boxH - fittedHeight >> 1;
                boxH = fittedHeight;
            }
            // -1 means no saved position, so the list starts from the first item. popScreen passes
            // a saved value to restore the old scroll.
            if (this.scrollY == -1) {
                this.scrollY = boxY - contentHeight(selectedItem - 1, true);
            }
        }
        fixedParcialInit();
    }

    private static void advanceTime(int ticks) {
        lastTime = currentTime;
        gameTime += ticks;
    }

    private boolean isURLAvailable() {
        // A stored text skips the network entirely.
        if (!Mid.dinamicText.equals("")) {
            return true;
        }
        // When the prompt returns 2, no request is made.
        if (getTextValueOf(onlineTexts[2]) == 2) {
            return false;
        }
        Recorder sc = null;
        try {
            boolean stop = false;
            while (true) {
                // Each attempt gets a new Recorder and thread. The previous one was closed at the
                // end of its iteration.
                sc = new Recorder(3, new ByteArrayOutputStream());
                Thread scThread = new Thread(sc);
                scThread.start();
                // The flag is set only while the wait screen runs.
                Menu.DO_SHOW_CONTENIDO_URL = true;
                waitScreenCreate(onlineTexts[8], scThread);
                Menu.DO_SHOW_CONTENIDO_URL = false;
                if (sc.status == 0) {
                    closeConnection(sc);
                    return acceptTerms();
                }
                stop = errorCallBack(sc);
                closeConnection(sc);
                // A status 4 response fills the text during errorCallBack. That counts as success
                // even though the status was not 0.
                if (!Mid.dinamicText.equals("")) {
                    Mid.save();
                    return true;
                }
                if (stop) {
                    break;
                }
            }
        } catch (Exception e) {
            // Any exception ends the flow with error -1 and false.
            showErrorPage("-1: " + onlineTexts[7]);
            closeConnection(sc);
            return false;
        }
        closeConnection(sc);
        return false;
    }

    // Toggles the cheat mode once the whole key sequence has been typed
    private void checkCheatCode(char key) {
        // A wrong key restarts the sequence and is not itself counted as a first key. Completing
        // the sequence toggles the mode and starts over.
        if (key == cheatCode[cheatIndex]) {
            cheatIndex++;
            if (cheatIndex != cheatCode.length) {
                return;
            }
            cheatEnabled = !cheatEnabled;
        }
        cheatIndex = 0;
    }

    // Returns true when the request loop should stop
    private boolean errorCallBack(Recorder sc) throws Exception {
        // A true result ends the request loop and false repeats the request. Statuses 3, 6 and the
        // default fall through to false and retry unless the prompt returns 2.
        switch (sc.status) {
            case 1:
                showErrorPage(onlineTexts[9]);
                return true;
            case 2:
                showErrorPage(onlineTexts[10]);
                if (!acceptTerms()) {
                    return true;
                }
                return false;
            case 3:
                // The text read from the response is stored in upper case.
                Mid.pendingText = Mid.readString(sc.input).toUpperCase();
                if (getTextValueOf(onlineTexts[11] + " " + Mid.pendingText) == 2) {
                    if (!acceptTerms()) {
                        return true;
                    }
                    return false;
                }
                break;
            case 4:
                // Stores and saves the received text. The caller then sees it as non-empty and
                // returns true.
                Mid.dinamicText = Mid.readString(sc.input).toUpperCase();
                Mid.save();
                showErrorPage(onlineTexts[13] + " " + Mid.dinamicText);
                return true;
            case 5:
                showErrorPage(onlineTexts[12]);
                // The pending text is cleared so it is not sent again.
                Mid.pendingText = "";
                return true;
            case 6:
                // read() returns 0..255 or -1, and the byte cast shows values above 127 as
                // negative. For example, 200 is shown as -56.
                if (getTextValueOf(String.valueOf((byte) sc.input.read()) + ": " + onlineTexts[7] + ". " + onlineTexts[14]) == 2) {
                    return true;
                }
                break;
            default:
                if (getTextValueOf(onlineTexts[7] + ". " + onlineTexts[14]) == 2) {
                    return true;
                }
                break;
        }
        return false;
    }

    private static boolean isRoundComplete() {
        // True only when the total is exactly 10, not when it is above 10.
        if (hits + misses == 10) {
            return true;
        }
        return false;
    }

    private void checkTimeUp() {
        // Each call adds 80 to the play time.
        playTime += 80;
        // Two duration entries per game and 16 per level, and the limit is the sum of the pair.
        // For example, game 3 at level 1 uses entries 22 and 23. Time is up only when playTime
        // strictly exceeds that sum.
        if (playTime > gameDurations[gameId * 2 + gameLevel * 16] + gameDurations[gameId * 2 + gameLevel * 16 + 1]) {
            estadoActual = 11;
            stateTimer = 0;
            showScreen((byte) 3, false, true);
        }
    }

    private void loadFrames() {
        // Slot 3 takes its items from Mid.customFrames instead of the frames table.
        if (estadoSlots == 3) {
            currentFrames = Mid.customFrames;
        } else {
            currentFrames = frames[estadoSlots];
        }
        // The box is given as x, y, width, height, spanning 46..172 by 56..186 on the 176 by 208
        // screen.
        menuBox[0] = 46;
        menuBox[1] = 56;
        menuBox[2] = 126;
        menuBox[3] = 130;
    }

    private boolean confirmCode() {
        Recorder sc = null;
        try {
            boolean done = false;
            while (!done) {
                sc = new Recorder(2, new ByteArrayOutputStream());
                Thread scThread = new Thread(sc);
                // The request body is written before the thread starts, so it is complete when the
                // request runs.
                sc.output.write(Mid.pendingText.getBytes());
                scThread.start();
                Menu.DO_SHOW_CONTENIDO_URL = true;
                waitScreenCreate(onlineTexts[6], scThread);
                Menu.DO_SHOW_CONTENIDO_URL = false;
                if (sc.status == 0) {
                    // Only a status 0 reply promotes the pending text to the stored text.
                    Mid.dinamicText = Mid.pendingText;
                    Mid.save();
                    closeConnection(sc);
                    return true;
                }
                done = errorCallBack(sc);
                closeConnection(sc);
            }
        } catch (Exception e) {
            // Any exception ends the flow with error -2 and false.
            showErrorPage("-2: " + onlineTexts[7]);
            closeConnection(sc);
            return false;
        }
        closeConnection(sc);
        return false;
    }

    // Filled triangle: pointing up grows downwards, pointing down shrinks
    private static void drawArrow(Graphics graphics, int x, int y, int size, boolean up, int color) {
        graphics.setColor(color);
        int halfWidth = 0;
        if (!up) {
            halfWidth = size - 1;
        }
        for (int row = 0; row < size; row++) {
            // Row r spans x - r to x + r when pointing up. For example, with size 4 the widths are
            // 1, 3, 5 and 7 pixels. Pointing down reverses the order.
            graphics.drawLine(x - (halfWidth - row), y + row, x + halfWidth - row, y + row);
        }
    }

    private void paintMenuScreen(Graphics graphics) {
        paintBackground(graphics);
        graphics.setClip(0, 0, 176, 208);
        int frame = paintHeader(graphics, true) ? 1 : 0;
        if (estadoSlots == 3) {
            font.drawString(graphics, Mid.customTitles[Mid.customTitleIndex], 109, 41, 3);
        } else if (estadoSlots == 17) {
            font.drawString(graphics, texts[33], 109, 42, 3);
        } else {
            // For other slots the title index equals the slot number.
            font.drawString(graphics, texts[estadoSlots], 109, 42, 3);
        }
        paintMenu(graphics, menuFlags);
        // Sprite 12 is painted only when it is loaded, with its bottom edge at y 191.
        if (sprites[12] != null) {
            sprites[12].paint(graphics, frame, 46, 191 - sprites[12].getFrameHeight(0), (byte) 0);
        }
    }

    private static void closeConnection(Recorder sc) {
        // Accepts null or partly opened recorders. A close failure is logged and not rethrown, so
        // the connection close still runs.
        if (sc != null && sc.input != null) {
            try {
                sc.input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (sc != null && sc.connection != null) {
            try {
                ((Connection) sc.connection).close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        System.gc();
    }

    private static int readInt(byte[] buffer, int offset) {
        // Big-endian. Masking with 0xFF stops each byte from sign-extending. For example, 00 00 01
        // 2C gives 300 and FF FF FF FF gives -1, so a saved scroll of -1 survives the round trip.
        return ((buffer[offset] & 0xFF) << 24)
                | ((buffer[offset + 1] & 0xFF) << 16)
                | ((buffer[offset + 2] & 0xFF) << 8)
                | (buffer[offset + 3] & 0xFF);
    }

    // Restores the last screen saved in the history buffer (10 bytes per entry)
    private void popScreen() {
        // Each history entry is 10 bytes: slot, flags, starting item (4 bytes, big-endian), then
        // scroll (4 bytes). Entry 2 occupies bytes 20..29. historyIndex must be 0 or more here; at
        // -1 the address is -10.
        int address = historyIndex * 10;
        estadoSlots = saveData[address];
        address++;
        menuFlags = saveData[address];
        address++;
        fixedStartingItem = readInt(saveData, address);
        scrollY = readInt(saveData, address + 4);
        historyIndex--;
        loadFrames();
        fixedLayout(0, menuBox, currentFrames.length, font.height + 5 + 5, 0, true, 0, fixedStartingItem, scrollY, null);
    }

    public final void setScreen(byte slot, byte flags) {
        // Slot 0 empties the history.
        if (slot == 0) {
            historyIndex = -1;
        }
        // Flag bit 4 clears input only when the slot actually changes.
        if (slot != estadoSlots && (flags & 4) == 4) {
            clearInput();
        }
        estadoSlots = slot;
        menuFlags = flags;
        // Frames must be loaded before layout, because the layout uses currentFrames.length.
        loadFrames();
        fixedLayout(0, menuBox, currentFrames.length, font.height + 5 + 5, 0, true, 0, null);
    }

    private void refreshLayout() {
        loadFrames();
        fixedLayout(0, menuBox, currentFrames.length, font.height + 5 + 5, 0, true, 0, null);
    }

    public final void hideNotify() {
        Mid.closeMedia();
        // Resets key state so keys held while hidden are not left pressed.
        keyInput.reset();
    }

    public final void keyPressed(int key) {
        keyInput.insert(key);
    }

    public final void keyReleased(int key) {
        keyInput.extract(key);
    }

    private static void loadStrings() {
        texts = loadLines("lang.dat");
        onlineTexts = loadLines("highscores.dat");
    }

    private static void lineStart() {
        // Arrays are created only once, so calling this again keeps loaded resources. The sizes
        // cover the highest indexes used: sprite 14, image 21 and font 1.
        if (sprites == null) {
            sprites = new Sprite[15];
        }
        if (fonts == null) {
            fonts = new BitmapFont[3];
        }
        if (imgs == null) {
            imgs = new Image[22];
        }
    }

    private void loadMedalResources() {
        loadingScreenType = loadingTypeMenu;
        isLoading = true;
        loadTotalSteps = 6;
        loadStep = 0;
        updateLoading();
        // Drops references before loading so the old resources can be collected first.
        sprites[5] = null;
        imgs[6] = null;
        imgs[2] = Resources.getInstance().loadImage("bigcloud.png");
        imgs[11] = Resources.getInstance().loadImage("brillomedalla.png");
        imgs[12] = Resources.getInstance().loadImage("zedstein.png");
        updateLoading();
        sprites[7] = new Sprite(Resources.getInstance().loadData("medalla.aej"), -1, false);
        updateLoading();
        sprites[6] = new Sprite(Resources.getInstance().loadData("esquinas.ajo"), 0);
        updateLoading();
        isLoading = false;
    }

    private void loadMemoryResources() {
        loadingScreenType = loadingTypeMenu;
        isLoading = true;
        loadTotalSteps = 5;
        loadStep = 0;
        updateLoading();
        imgs[14] = null;
        imgs[5] = Resources.getInstance().loadImage("fondomemoria.png");
        updateLoading();
        imgs[6] = Resources.getInstance().loadImage("octogoncloudclean.png");
        updateLoading();
        updateLoading();
        sprites[12] = new Sprite(Resources.getInstance().loadData("nene.ajo"), 0);
        updateLoading();
        isLoading = false;
    }

    public static void paintMemoryBackground(Graphics graphics) {
        // Needs loadMemoryResources first. Anchors 20 and 17 are TOP|LEFT and TOP|HCENTER, and 88
        // is the screen's horizontal centre.
        graphics.drawImage(imgs[5], 0, 0, 20);
        graphics.drawImage(imgs[6], 88, 0, 17);
        sprites[12].paint(graphics, 2, 88, 142, (byte) 0);
    }

    // Loads the resources of the selected minigame
    private void loadGameResources() {
        loadingScreenType = loadingTypeGame;
        isLoading = true;
        loadTotalSteps = 7;
        loadStep = 0;
        // This sprite is held only during loading and released at the end.
        sprites[14] = new Sprite(Resources.getInstance().loadData("chargebrain.ajo"), 0);
        updateLoading();
        sprites[12] = new Sprite(Resources.getInstance().loadData("nene.ajo"), 0);
        updateLoading();
        imgs[17] = Resources.getInstance().loadImage("logo.png");
        updateLoading();
        sprites[5] = new Sprite(Resources.getInstance().loadData("roboton.ajo"), 0);
        sprites[6] = new Sprite(Resources.getInstance().loadData("esquinas.ajo"), 0);
        updateLoading();
        switch (gameId) {
            case 0:
                Resources.getInstance();
                updateLoading();
                imgs[6] = Resources.getInstance().loadImage("octogoncloudclean.png");
                imgs[20] = Resources.getInstance().loadImage("fondoanalisis.png");
                // Image 21 always aliases the selected game's background.
                imgs[21] = imgs[20];
                imgs[7] = Resources.getInstance().loadImage("greencloud.png");
                imgs[8] = Resources.getInstance().loadImage("greencloud01.png");
                updateLoading();
                sprites[4] = new Sprite(Resources.getInstance().loadData("mayoramenor.ajo"), 0);
                updateLoading();
                sprites[1] = new Sprite(Resources.getInstance().loadData("interfaz.ajo"), 0);
                fonts[0] = BitmapFont.load(Resources.getInstance().loadData("fgnumerica.pifont"));
                fonts[0].spacing = -3;
                updateLoading();
                Resources.getInstance();
                break;
            case 1:
                Resources.getInstance();
                updateLoading();
                imgs[6] = Resources.getInstance().loadImage("octogoncloudclean.png");
                imgs[20] = Resources.getInstance().loadImage("fondoanalisis.png");
                imgs[21] = imgs[20];
                imgs[7] = Resources.getInstance().loadImage("greencloud.png");
                imgs[8] = Resources.getInstance().loadImage("greencloud01.png");
                updateLoading();
                sprites[1] = new Sprite(Resources.getInstance().loadData("interfaz.ajo"), 0);
                updateLoading();
                fonts[1] = BitmapFont.loadSprite(Resources.getInstance().loadData("numerosromanos.ajofont"));
                sprites[4] = new Sprite(Resources.getInstance().loadData("mayoramenor.ajo"), 0);
                fonts[0] = BitmapFont.load(Resources.getInstance().loadData("fgnumerica.pifont"));
                fonts[0].spacing = -3;
                updateLoading();
                Resources.getInstance();
                break;
            case 2:
                Resources.getInstance();
                updateLoading();
                imgs[0] = Resources.getInstance().loadImage("fondo.png");
                imgs[21] = imgs[0];
                sprites[0] = new Sprite(Resources.getInstance().loadData("clock.aej"), -1, false);
                updateLoading();
                sprites[1] = new Sprite(Resources.getInstance().loadData("interfaz.ajo"), 0);
                fonts[0] = BitmapFont.load(Resources.getInstance().loadData("fgnumerica.pifont"));
                fonts[0].spacing = -3;
                updateLoading();
                imgs[2] = Resources.getInstance().loadImage("bigcloud.png");
                imgs[1] = Resources.getInstance().loadImage("smallcloud.png");
                updateLoading();
                Resources.getInstance();
                break;
            case 3:
                Resources.getInstance();
                updateLoading();
                imgs[0] = Resources.getInstance().loadImage("fondo.png");
                imgs[21] = imgs[0];
                imgs[0] = Resources.getInstance().loadImage("fondo.png");
                imgs[21] = imgs[0];
                imgs[2] = Resources.getInstance().loadImage("bigcloud.png");
                imgs[1] = Resources.getInstance().loadImage("smallcloud.png");
                updateLoading();
                sprites[3] = new Sprite(Resources.getInstance().loadData("objetoscajero.aej"), -1, false);
                updateLoading();
                sprites[1] = new Sprite(Resources.getInstance().loadData("interfaz.ajo"), 0);
                fonts[0] = BitmapFont.load(Resources.getInstance().loadData("fgnumerica.pifont"));
                fonts[0].spacing = -3;
                updateLoading();
                Resources.getInstance();
                break;
            case 4:
                Resources.getInstance();
                updateLoading();
                imgs[5] = Resources.getInstance().loadImage("fondomemoria.png");
                imgs[21] = imgs[5];
                imgs[1] = Resources.getInstance().loadImage("smallcloud.png");
                imgs[3] = Resources.getInstance().loadImage("ballmonkeys.png");
                sprites[2] = new Sprite(Resources.getInstance().loadData("monkeychic.ajo"), 0);
                updateLoading();
                sprites[1] = new Sprite(Resources.getInstance().loadData("interfaz.ajo"), 0);
                updateLoading();
                fonts[0] = BitmapFont.load(Resources.getInstance().loadData("fgnumerica.pifont"));
                fonts[0].spacing = -3;
                updateLoading();
                Resources.getInstance();
                break;
            case 5:
                Resources.getInstance();
                updateLoading();
                imgs[5] = Resources.getInstance().loadImage("fondomemoria.png");
                imgs[21] = imgs[5];
                imgs[1] = Resources.getInstance().loadImage("smallcloud.png");
                imgs[18] = Resources.getInstance().loadImage("cajapruebagranja.png");
                updateLoading();
                sprites[1] = new Sprite(Resources.getInstance().loadData("interfaz.ajo"), 0);
                updateLoading();
                sprites[11] = new Sprite(Resources.getInstance().loadData("farm.ajo"), 0);
                fonts[0] = BitmapFont.load(Resources.getInstance().loadData("fgnumerica.pifont"));
                updateLoading();
                break;
            case 6:
                Resources.getInstance();
                updateLoading();
                sprites[10] = new Sprite(Resources.getInstance().loadData("cubogrande.ajo"), 0);
                imgs[4] = Resources.getInstance().loadImage("fondovisual.png");
                imgs[21] = imgs[4];
                imgs[1] = Resources.getInstance().loadImage("smallcloud.png");
                imgs[7] = Resources.getInstance().loadImage("greencloud.png");
                imgs[8] = Resources.getInstance().loadImage("greencloud01.png");
                updateLoading();
                updateLoading();
                sprites[1] = new Sprite(Resources.getInstance().loadData("interfaz.ajo"), 0);
                fonts[0] = BitmapFont.load(Resources.getInstance().loadData("fgnumerica.pifont"));
                fonts[0].spacing = -3;
                updateLoading();
                Resources.getInstance();
                break;
            case 7:
                Resources.getInstance();
                updateLoading();
                imgs[4] = Resources.getInstance().loadImage("fondovisual.png");
                imgs[21] = imgs[4];
                imgs[1] = Resources.getInstance().loadImage("smallcloud.png");
                imgs[7] = Resources.getInstance().loadImage("greencloud.png");
                imgs[8] = Resources.getInstance().loadImage("greencloud01.png");
                updateLoading();
                sprites[9] = new Sprite(Resources.getInstance().loadData("definicubes.ajo"), 0);
                updateLoading();
                sprites[1] = new Sprite(Resources.getInstance().loadData("interfaz.ajo"), 0);
                sprites[10] = new Sprite(Resources.getInstance().loadData("cubogrande.ajo"), 0);
                fonts[0] = BitmapFont.load(Resources.getInstance().loadData("fgnumerica.pifont"));
                fonts[0].spacing = -3;
                updateLoading();
                Resources.getInstance();
                break;
            // An unknown gameId loads only the shared resources.
            default:
                break;
        }
        sprites[13] = new Sprite(Resources.getInstance().loadData("relojyrobot.ajo"), 0);
        updateLoading();
        sprites[14] = null;
        isLoading = false;
    }

    private void loadLogo() {
        loadingScreenType = loadingTypeMenu;
        isLoading = true;
        loadTotalSteps = 1;
        loadStep = 0;
        updateLoading();
        logoImage = Resources.getInstance().loadImage("zed.png");
        logoHeight = logoImage.getHeight();
        logoWidth = logoImage.getWidth();
        // Centres the logo on the 176 by 208 screen. For example, a width of 100 gives logoX 38.
        logoX = 88 - (logoWidth >> 1);
        logoY = 104 - (logoHeight >> 1);
        updateLoading();
        isLoading = false;
    }
}
