package game;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import z.playw.brain.Mid;

/**
 * One canvas for a 176x208 screen. All game state lives in static fields, and render draws
 * according to state and subState.
 */
public final class GameCanvas extends Canvas {
    public static byte state = 0;
    public static byte subState = 0;
    public static byte gameIndex;
    public static byte level;
    public static short[] bonusScores;
    public static boolean firstRun;
    public static byte menuType = 0;
    public static boolean primaryOption = true;
    public static byte[] stateBytes;
    public static boolean secondaryOption = true;
    public static boolean freshTransition = true;
    public static Image splashImage;
    public static int splashX;
    public static int splashY;
    public static boolean splashDone = false;
    public static int splashStep = 0;
    public static String[] texts;
    public static BitmapFont font;
    public static Image[] images;
    public static Sprite[] sprites;
    public static int loadProgress = 0;
    public static int loadTotal = 0;
    public static boolean loading = false;
    public static int loadStyle = 0;
    public static int loadStyleSplash = 0;
    /**
     * Kept one above loadStyleSplash, so the two styles never compare equal.
     */
    public static int loadStyleBar = loadStyleSplash + 1;
    public static short[] scoreBuffer;
    public static short[] timeRecords;
    public static boolean[] unlocked;
    public static short[] scoreTable;
    public static byte[] levelByGame;
    public static byte[] gameStats;
    /**
     * Offsets of the three columns inside each triple of scoreTable.
     */
    public static int firstCol = 0;
    public static int secondCol = 1;
    public static int thirdCol = 2;
    public static String recordName = "cm";
    public static int spareCounter;
    public static int spareValue;
    public static int gameTime;
    public static int clockX;
    public static int clockY;
    public static boolean playerAnswer;
    public static boolean expectedAnswer = true;
    public static boolean answerShown = true;
    public static long now = 0L;
    public static boolean visible = false;
    public static long lastMusicTime = 0L;
    public static int stateTime;
    public static RankEntry[] rankEntries;
    public static int playerRank;
    public static int cellSize = 16;
    public Popup popup = null;
    public short[] menuItems;
    public boolean painted = false;
    private int arrowMargin = 0;
    private int listMode;
    private int listX;
    private int listY;
    private int listWidth;
    private int listHeight;
    private int[] rowHeights;
    private int listContentHeight;
    private int rowGap;
    private short[] sectionTitles;
    private int scrollMode;
    private int scrollDirection = -1;
    private long lastScrollTime;
    private boolean highlightSelection;
    private int selectedRow;
    private int firstVisibleRow;
    private int lastVisibleRow;
    private int listTop = -1;
    public boolean debugMark = false;
    public static byte currentMusic = -1;
    public static boolean musicRepeat = false;
    public static boolean musicForce = false;
    public static byte[] musicIds = {-1, -1, -1, -1, -1, -1};
    /**
     * Lengths in milliseconds, in the same order as musicIds and the files loaded in loadMusic.
     */
    public static int[] musicDurations = {31000, 2000, 1000, 4000, 3000, 3000};

    private void loadMenuResources() {
        loadStyle = loadStyleBar;
        prepareLoading();
        loading = true;
        loadTotal = 5;
        loadProgress = 0;
        advanceLoading();
        (new String[1])[0] = "fondo.png";
        ResourceLoader.getInstance();
        advanceLoading();
        advanceLoading();
        Image[] logoImages = images;
        ResourceLoader.getInstance();
        logoImages[17] = ResourceLoader.loadImage("logo.png");
        sprites[12] = new Sprite(ResourceLoader.getInstance().loadData("nene.ajo"), 0);
        Image[] menuImages = images;
        ResourceLoader.getInstance();
        menuImages[14] = ResourceLoader.loadImage("menu.png");
        sprites[6] = new Sprite(ResourceLoader.getInstance().loadData("esquinas.ajo"), 0);
        font = BitmapFont.load(ResourceLoader.getInstance().loadData("f1.pifont"));
        ResourceLoader.getInstance();
        sprites[8] = new Sprite(ResourceLoader.getInstance().loadData("littlemedalla.ajo"), 0);
        // Progress is forced to the total before the last step, so the bar ends full.
        loadProgress = loadTotal;
        advanceLoading();
        loading = false;
    }

    /**
     * Record layout, read in this order: 16 shorts of timeRecords, 24 shorts of scoreTable in
     * triples, 4 shorts of bonusScores, 8 byte pairs alternating levelByGame and gameStats, 24
     * booleans of unlocked, then firstRun. That is 129 bytes.
     */
    private void loadRecords() {
        DataInputStream stream = Mid.openRecordStream(recordName);
        scoreTable = new short[24];
        timeRecords = new short[16];
        levelByGame = new byte[8];
        gameStats = new byte[8];
        unlocked = new boolean[24];
        bonusScores = new short[4];
        // With no stored record every value starts at zero, entries 0, 6, 12 and 18 start
        // unlocked, firstRun is set, and the defaults are saved at once.
        if (stream == null) {
            for (int index = 0; index < 16; index += 2) {
                timeRecords[index] = 0;
                timeRecords[index + 1] = 0;
            }
            for (int index = 0; index < 24; index += 3) {
                scoreTable[index + firstCol] = 0;
                scoreTable[index + secondCol] = 0;
                scoreTable[index + thirdCol] = 0;
            }
            for (int index = 0; index < 4; index++) {
                bonusScores[index] = 0;
            }
            for (int index = 0; index < 8; index++) {
                levelByGame[index] = 0;
                gameStats[index] = 0;
            }
            // the first entry of every group of six starts unlocked
            for (int index = 0; index < 24; index += 6) {
                unlocked[index] = true;
            }
            firstRun = true;
            storeRecords();
            return;
        }
        try {
            for (int index = 0; index < 16; index += 2) {
                timeRecords[index] = stream.readShort();
                timeRecords[index + 1] = stream.readShort();
            }
            for (int index = 0; index < 24; index += 3) {
                scoreTable[index + firstCol] = stream.readShort();
                scoreTable[index + secondCol] = stream.readShort();
                scoreTable[index + thirdCol] = stream.readShort();
            }
            for (int index = 0; index < 4; index++) {
                bonusScores[index] = stream.readShort();
            }
            for (int index = 0; index < 8; index++) {
                levelByGame[index] = stream.readByte();
                gameStats[index] = stream.readByte();
            }
            for (int index = 0; index < 24; index++) {
                unlocked[index] = stream.readBoolean();
            }
            firstRun = stream.readBoolean();
            return;
        } catch (Exception e1) {
            storeRecords();
            return;
        }
    }

    /**
     * Returns the distance from the list's top to the bottom of row. It counts the gap after each
     * earlier row, and also after row itself when includeLastGap is set, so rowOffset(r - 1, true)
     * is the top of row r. The final row never gets a trailing gap, and row -1 yields 0. With
     * heights {10, 10, 10} and gap 2: rowOffset(1, false) = 22, rowOffset(1, true) = 24,
     * rowOffset(2, true) = 34.
     */
    private int rowOffset(int row, boolean includeLastGap) {
        int offset = 0;
        for (int index = 0; index <= row && index < rowHeights.length; index++) {
            offset += rowHeights[index];
            if (index < rowHeights.length - 1 && (index < row || includeLastGap)) {
                offset += rowGap;
            }
        }
        return offset;
    }

    /**
     * firstVisibleRow becomes the first row whose bottom lies below listY. lastVisibleRow becomes
     * the row before the first one starting at or past the bottom edge, or the last row if none
     * does.
     */
    private void updateVisibleRows() {
        firstVisibleRow = -1;
        lastVisibleRow = rowHeights.length - 1;
        int y = listTop;
        for (int index = 0; index < rowHeights.length; index++) {
            if (firstVisibleRow == -1 && y + rowHeights[index] > listY) {
                firstVisibleRow = index;
            }
            if (y >= listY + listHeight) {
                lastVisibleRow = index - 1;
                return;
            }
            y += rowHeights[index] + rowGap;
        }
    }

    private boolean drawList(Graphics graphics, boolean checkOverlap) {
        int y = listTop;
        boolean overlaps = false;
        for (int index = 0; index < firstVisibleRow; index++) {
            y += rowHeights[index] + rowGap;
        }
        if (listMode != 1 && listMode != 2 && listMode != 3) {
            drawPanel(graphics, 46, 26, 126, 160, 198, 33, 78, 6, 10, 29117, 3, 30);
        } else {
            drawBoxedPanel(graphics, listX, 55, listWidth, 130, 198, 33, 78, 6, 10, 29117, 3, 30);
        }
        graphics.setColor(65280);
        // Text rows are clipped to the whole 176x208 screen; other modes are clipped to the list
        // box.
        for (int index = firstVisibleRow; index <= lastVisibleRow; index++) {
            if (listMode == 0) {
                graphics.setClip(0, 0, 176, 208);
            } else {
                graphics.setClip(listX, listY, listWidth, listHeight);
            }
            int rowLeft;
            // Menu types 6 and 16 draw rows at their own y; the others draw 5 px lower.
            switch (menuType) {
                case 6:
                case 16:
                    rowLeft = drawRow(graphics, index, y, highlightSelection ? index == selectedRow : false);
                    break;
                default:
                    rowLeft = drawRow(graphics, index, y + 5, highlightSelection ? index == selectedRow : false);
                    break;
            }
            // Only text rows report a left edge. Record and ranking rows return 0, so with
            // checkOverlap set they always count as overlapping.
            if (checkOverlap && rowLeft < 46 + sprites[12].frameWidth(0)) {
                overlaps = true;
            }
            y += rowHeights[index] + rowGap;
        }
        // The clip is reset so the arrows and section titles outside the box can be drawn.
        graphics.setClip(0, 0, 176, 208);
        // scroll arrows with the titles of the hidden sections
        if (listTop < listY) {
            drawArrow(graphics, listX + (listWidth >> 1), listY - arrowMargin + 2, 4, true, -16777216);
            // Shows the title belonging to the row just above the visible range; sectionTitles is
            // indexed per row.
            if (sectionTitles != null && firstVisibleRow > 0) {
                font.drawString(graphics, texts[sectionTitles[firstVisibleRow - 1]], listX + (listWidth >> 1),
                        listY - arrowMargin - 6, 3);
            }
        }
        if (listTop + listContentHeight > listY + listHeight) {
            drawArrow(graphics, listX + (listWidth >> 1), listY + listHeight + 2, 4, false, -16777216);
            if (sectionTitles != null && lastVisibleRow < sectionTitles.length - 1) {
                font.drawString(graphics, texts[sectionTitles[lastVisibleRow + 1]], listX + (listWidth >> 1),
                        listY + listHeight + arrowMargin + 6, 3);
            }
        }
        graphics.setColor(-16777216);
        return overlaps;
    }

    private int drawRow(Graphics graphics, int row, int y, boolean selected) {
        int left = 0;
        switch (listMode) {
            case 0:
                left = drawTextRow(graphics, row, y, selected);
                break;
            case 1:
            case 2:
                drawRecordRow(graphics, listMode, row, y);
                break;
            case 3:
                drawRankingRow(graphics, row, y);
                break;
            default:
                break;
        }
        return left;
    }

    private int drawTextRow(Graphics graphics, int row, int y, boolean selected) {
        font.setStyle(1);
        String text = (menuType == 3 ? Mid.altTexts : texts)[menuItems[row]];
        if (selected) {
            // The value returned by the font call is halved and taken from the centre x 109 to
            // give the row's left edge.
            return 109 - (font.drawChars(graphics, text.toCharArray(), 109, y, 17) >> 1);
        }
        return 109 - (font.drawString(graphics, text, 109, y, 17) >> 1);
    }

    private static void drawRecordRow(Graphics graphics, int mode, int row, int y) {
        font.setStyle(0);
        font.drawString(graphics, texts[12 + row], 88, y + 2, 17);
        font.setStyle(1);
        graphics.setColor(29117);
        graphics.drawRect(3, y + font.height + 4, 170, font.height * 2 + 6);
        // Each of the four record rows holds two lines. In mode 2 a line shows a number and a time
        // from timeRecords[row * 4 + line * 2 ...]; otherwise it shows three scores from
        // scoreTable[row * 6 + line * 3 + column]. Row 2, line 1 reads timeRecords 10 and 11, or
        // scoreTable 15 to 17.
        for (int line = 0; line < 2; line++) {
            font.drawString(graphics, texts[49 + 2 * row + line], 13, y + font.height * (line + 1) + 2 * (2 + line) + 2, 20);
            if (mode == 2) {
                font.drawString(graphics, new StringBuffer().append("").append(timeRecords[row * 4 + line * 2 + 0]).toString(), 90,
                        y + font.height * (line + 1) + 2 * (2 + line) + 2, 17);
                font.drawString(graphics, formatTime(timeRecords[row * 4 + line * 2 + 1]), 145, y + font.height * (line + 1) + 2 * (2 + line) + 2, 17);
            } else {
                for (int column = 0; column < 3; column++) {
                    font.drawString(graphics, new StringBuffer().append("").append(scoreTable[row * 6 + line * 3 + column]).toString(),
                            101 + column * 26, y + font.height * (line + 1) + 2 * (2 + line) + 2, 17);
                }
            }
        }
    }

    private static void drawRankingRow(Graphics graphics, int row, int y) {
        font.drawString(graphics, rankEntries[row].name, 8, y + 2, 20);
        font.drawString(graphics, rankEntries[row].detail, 168, y + 2, 24);
        font.drawString(graphics, new StringBuffer().append(rankEntries[row].rank).append("").toString(), 8, y + 4 + font.height, 20);
        font.drawString(graphics, new StringBuffer().append(rankEntries[row].points).append("").toString(), 165, y + 4 + font.height, 24);
        // the player's own entry blinks
        if (playerRank == rankEntries[row].rank && now % 1000L > 250L) {
            // White for 750 ms of every second, whenever now % 1000 is above 250.
            graphics.setColor(16777215);
        } else {
            graphics.setColor(29117);
        }
        // The top rule is skipped when the row above is the player's, so that row's bottom rule
        // keeps its blink colour. Otherwise it is drawn in the colour just chosen.
        if (row != 0 && (row - 1 < 0 || playerRank == rankEntries[row - 1].rank)) {
            if (row == 0 && playerRank == rankEntries[row].rank && now % 1000L > 250L) {
                graphics.setColor(16777215);
                graphics.fillRect(6, y, 164, 1);
            }
        } else {
            graphics.fillRect(6, y, 164, 1);
        }
        graphics.fillRect(6, y + 6 + font.height * 2, 164, 1);
    }

    private void repeatScroll() {
        if (scrollDirection == -1) {
            return;
        }
        // Row stepping repeats a held key every 400 ms; pixel scrolling moves on every call. A
        // direction of -1 means no key is held.
        if (scrollMode == 0 && now - lastScrollTime > 400L || scrollMode == 1) {
            scroll(scrollDirection);
        }
    }

    private void scroll(int direction) {
        lastScrollTime = now;
        scrollDirection = direction;
        if (scrollMode == 0) {
            if (scrollDirection == 0) {
                if (selectedRow < rowHeights.length - 1) {
                    selectedRow++;
                }
                if (listContentHeight > listHeight && selectedRow >= lastVisibleRow) {
                    // One row past the selection is brought into view, so the next choice shows
                    // before it is reached.
                    lastVisibleRow = selectedRow + 1;
                    if (lastVisibleRow > rowHeights.length - 1) {
                        lastVisibleRow = rowHeights.length - 1;
                    }
                } else if (selectedRow < lastVisibleRow - 1 || listTop + rowOffset(lastVisibleRow, false) <= listY + listHeight) {
                    return;
                }
                // Aligns the bottom of the last visible row with the bottom edge of the box. The
                // two checks below then keep the top of the selected row in view and never leave a
                // blank band above the first row.
                listTop = listY + listHeight - rowOffset(lastVisibleRow, false);
                int offset = rowOffset(selectedRow - 1, true);
                if (listTop + offset < listY) {
                    listTop = listY - offset;
                }
                if (listTop > listY) {
                    listTop = listY;
                }
            } else if (scrollDirection == 1) {
                if (selectedRow > 0) {
                    selectedRow--;
                }
                if (listContentHeight > listHeight && selectedRow <= firstVisibleRow) {
                    // Keeps one row above the selection visible, clamped at the first row.
                    firstVisibleRow = selectedRow - 1;
                    if (firstVisibleRow < 0) {
                        firstVisibleRow = 0;
                    }
                } else if (selectedRow != firstVisibleRow + 1 || listTop + rowOffset(firstVisibleRow - 1, false) >= listY) {
                    return;
                }
                // Puts the top of firstVisibleRow at listY. The list is pulled back if the
                // selected row would end below the box, and a list that would leave space under
                // its last row snaps back to listY.
                listTop = listY - rowOffset(firstVisibleRow - 1, true);
                int offset = rowOffset(selectedRow, false);
                if (listTop + offset > listY + listHeight) {
                    listTop = listY + listHeight - offset;
                }
                if (listTop + listContentHeight < listY + listHeight) {
                    listTop = listY;
                }
            }
        } else if (scrollMode == 1 && listContentHeight > listHeight) {
            if (scrollDirection == 0) {
                listTop -= 2;
                if (listTop + listContentHeight < listY + listHeight) {
                    listTop = listY + listHeight - listContentHeight;
                }
            } else if (scrollDirection == 1) {
                listTop += 2;
                if (listTop > listY) {
                    listTop = listY;
                }
            }
        }
        // Recomputes both visible bounds from listTop, replacing the provisional values set above.
        updateVisibleRows();
    }

    private void setupList(int mode, int[] heights, int x, int y, int height, boolean highlight, int gap, short[] titles) {
        initList(mode, heights, x, y, height, highlight, gap, 0, -1, titles);
    }

    /**
     * After 500 ms in sub-state 8, frame 0 marks a matching answer and frame 1 a different one.
     * Only the different one sets answerShown.
     */
    private static void drawAnswerMark(Graphics graphics) {
        if (stateTime > 500 && 8 == subState) {
            if (playerAnswer == expectedAnswer) {
                sprites[1].drawFrame(graphics, 0, 88, 104, (byte) 0);
                return;
            }
            sprites[1].drawFrame(graphics, 1, 88, 104, (byte) 0);
            answerShown = true;
        }
    }

    private static void drawTimer(Graphics graphics) {
        int shakeX = 0;
        int shakeY = 0;
        // the clock shakes during the last ten seconds
        boolean nearEnd = gameTime + 10000 > thresholds[gameIndex * 2 + level * 16] + thresholds[gameIndex * 2 + level * 16 + 1];
        if (nearEnd && subState != 12) {
            shakeX = randomRange(-3, 3);
            shakeY = randomRange(-3, 3);
        }
        int angle;
        // thresholds holds two durations per game and 16 entries per level. The hand sweeps 0 to
        // 180 degrees over the first duration and 180 to 360 over the second, then 90 is
        // subtracted. With a first duration of 20000 and gameTime 10000 the angle is 90 - 90 = 0.
        if (gameTime < thresholds[gameIndex * 2 + level * 16]) {
            angle = gameTime * 180 / thresholds[gameIndex * 2 + level * 16];
        } else {
            int overTime;
            angle = (overTime = gameTime - thresholds[gameIndex * 2 + level * 16]) * 180 / thresholds[gameIndex * 2 + level * 16 + 1];
            angle += 180;
        }
        angle -= 90;
        // The shift by 10 scales the fixed-point result down to a 7-pixel hand.
        int handX = (int) (clockX + shakeX + (cosFixed(angle) * 7L >> 10));
        int handY = (int) (clockY + shakeY + (sinFixed(angle) * 7L >> 10));
        // Between 170 and 190 after the offset, i.e. midway through the second duration, animation
        // 1 replaces the dial and hand, without shaking. A second duration of 10000 ms with 5000
        // ms over gives 180. Game 3 draws it at 16, 28.
        if (angle > 170 && angle < 190) {
            if (gameIndex == 3) {
                sprites[13].drawAnimation(graphics, 1, now, 16, 28, true);
                return;
            }
            sprites[13].drawAnimation(graphics, 1, now, clockX, clockY, true);
            return;
        }
        sprites[13].drawAnimation(graphics, 0, now, clockX + shakeX, clockY + shakeY, true);
        graphics.setColor(2390942);
        drawHand(graphics, clockX + shakeX, clockY + shakeY, handX, handY);
    }

    public final void paint(Graphics graphics) {
        render(graphics);
    }

    /**
     * Order matters: a hidden canvas, the loading screen and a popup each take the whole frame and
     * stop everything after them.
     */
    private void render(Graphics graphics) {
        if (!visible) {
            graphics.setColor(-16777216);
            graphics.fillRect(0, 0, 176, 208);
            return;
        }
        if (loading) {
            drawLoading(graphics);
            return;
        }
        if (popup != null) {
            popup.draw(graphics);
            return;
        }
        switch (state) {
            case 0:
                drawSplash(graphics);
                break;
            case 1:
                drawMainMenu(graphics);
                break;
            case 2:
                // Sub-states up to 3 draw no game; of those, only 1 shows the intro. Game 2 has no
                // timer.
                if (subState > 3) {
                    switch (gameIndex) {
                        case 0:
                            drawGame0(graphics);
                            drawTimer(graphics);
                            drawAnswerMark(graphics);
                            break;
                        case 1:
                            drawGame1(graphics);
                            drawTimer(graphics);
                            drawAnswerMark(graphics);
                            break;
                        case 2:
                            drawGame2(graphics);
                            drawAnswerMark(graphics);
                            break;
                        case 3:
                            drawGame3(graphics);
                            drawTimer(graphics);
                            drawAnswerMark(graphics);
                            break;
                        case 4:
                            drawGame4(graphics);
                            drawTimer(graphics);
                            drawAnswerMark(graphics);
                            break;
                        case 5:
                            drawGame5(graphics);
                            drawTimer(graphics);
                            drawAnswerMark(graphics);
                            break;
                        case 6:
                            drawGame6(graphics);
                            drawTimer(graphics);
                            drawAnswerMark(graphics);
                            break;
                        case 7:
                            drawGame7(graphics);
                            drawTimer(graphics);
                            drawAnswerMark(graphics);
                            break;
                        default:
                            break;
                    }
                    if (subState == 12) {
                        // Animation 2 stops advancing after 300 ms.
                        int frameTime = stateTime > 300 ? 300 : stateTime;
                        sprites[13].drawAnimation(graphics, 2, frameTime, 88, 104, true);
                    }
                    if (subState == 4) {
                        // During the first second the sprite rises from the bottom edge by half
                        // its frame height; a frame height of 80 gives top 188 at 500 ms. Its
                        // animation then starts at time 0, and once it reports -1 the intro ends.
                        int top = 208 - (sprites[5].frameHeight(0) >> 1);
                        if (stateTime < 1000) {
                            top = 208 - stateTime * (sprites[5].frameHeight(0) >> 1) / 1000;
                        }
                        if (-1 == sprites[5].drawAnimationOnce(graphics, 0, stateTime - 1000, 88, top, (byte) 0, false)) {
                            onIntroAnimationEnd();
                        }
                    }
                    drawArrow(graphics, 165, 202, 6, false, 0);
                    break;
                }
                if (subState == 1) {
                    drawGameIntro(graphics);
                }
                break;
            case 4:
                if (subState > 0) {
                    graphics.drawImage(images[15], 0, 0, 20);
                    graphics.setClip(0, 0, 176, 208);
                    // The text scrolls from the right edge until fully past the left over 5000 ms.
                    // A width of 100 at 2500 ms gives x = 176 - 2500 * 276 / 5000 = 38.
                    font.drawString(graphics, texts[74], 176 - stateTime * (176 + font.charsWidth(texts[74].toCharArray())) / 5000, 15, 20);
                }
                break;
            case 5:
                if (subState == 1) {
                    // While freshTransition is set the transition is drawn alone, with nothing
                    // behind it.
                    if (!freshTransition) {
                        drawResults(graphics);
                    }
                    drawTransition(graphics);
                    break;
                }
                if (subState > 0) {
                    drawResults(graphics);
                }
                break;
            case 6:
                if (subState == 0) {
                    if (!freshTransition) {
                        drawMenuBackground(graphics);
                        drawList(graphics, false);
                        drawSoftKeys(graphics, 4);
                    }
                    drawTransition(graphics);
                    break;
                }
                if (subState > 2) {
                    drawMenuBackground(graphics);
                    drawList(graphics, false);
                    drawSoftKeys(graphics, 4);
                }
                break;
            case 7:
                if (subState > 0) {
                    drawMenuBackground(graphics);
                    drawList(graphics, false);
                    drawSoftKeys(graphics, 1);
                }
                break;
            case 8:
                drawInfoScreen(graphics);
                break;
            default:
                break;
        }
        if (debugMark) {
            graphics.setColor(16711680);
            graphics.fillRect(0, 0, 5, 5);
        }
    }

    private void drawSplash(Graphics graphics) {
        // painted stays false while the splash frame is drawn and becomes true when it is done.
        painted = false;
        switch (splashStep) {
            case 1:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 208);
                graphics.drawImage(splashImage, splashX, splashY, 20);
                break;
            // Falls through: splashDone is set and the screen cleared in the same frame.
            case 2:
                splashDone = true;
            case 3:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 208);
                break;
            default:
                break;
        }
        painted = true;
    }

    private static void drawLoading(Graphics graphics) {
        if (loadStyle == loadStyleSplash) {
            graphics.setColor(15391736);
            graphics.fillRect(0, 0, 176, 208);
            // In splash style loadProgress selects the frame of sprite 14. In bar style it fills
            // loadProgress * 166 / loadTotal pixels, so loadTotal must not be 0; 3 of 5 gives 99.
            sprites[14].drawFrame(graphics, loadProgress, 88, 104, (byte) 0);
            return;
        }
        graphics.setColor(9643149);
        graphics.fillRect(4, 202, 168, 4);
        graphics.setColor(-16777216);
        graphics.fillRect(5, 203, 166, 2);
        graphics.setColor(15391736);
        graphics.fillRect(5, 203, loadProgress * 166 / loadTotal, 2);
    }

    /**
     * The first three characters of productCode must be digits and are written as a short. The
     * rest is decoded to bytes and followed by the bytes 132 and 1 and the int 1001, then packed,
     * encoded and sent as the dat parameter. n decoded bytes give n + 8 bytes before packing.
     */
    private static void sendOnlineRequest() throws Exception {
        int prefix = Integer.parseInt(Mid.productCode.substring(0, 3));
        byte[] codeBytes = decodeBytes(Mid.productCode.substring(3));
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream output;
        (output = new DataOutputStream(stream)).writeShort(prefix);
        output.write(codeBytes);
        output.write(132);
        output.write(1);
        output.writeInt(1001);
        String data = Mid.encode(Mid.pack(stream.toByteArray()), false);
        ((MIDlet) Mid.instance).platformRequest(new StringBuffer().append(Mid.serverUrl).append("?dat=").append(data).toString());
        // Hiding the canvas makes render fill the screen black.
        visible = false;
    }

    /**
     * Seven progress steps for six tunes.
     */
    private void loadMusic() {
        loading = true;
        loadTotal = 7;
        loadProgress = 0;
        advanceLoading();
        musicIds[0] = SoundPlayer.getInstance().load("menu.mid");
        advanceLoading();
        musicIds[1] = SoundPlayer.getInstance().load("loose.mid");
        advanceLoading();
        musicIds[2] = SoundPlayer.getInstance().load("newrecord.mid");
        advanceLoading();
        musicIds[3] = SoundPlayer.getInstance().load("timeout.mid");
        advanceLoading();
        musicIds[4] = SoundPlayer.getInstance().load("unblock.mid");
        advanceLoading();
        musicIds[5] = SoundPlayer.getInstance().load("win.mid");
        advanceLoading();
    }

    /**
     * Sound must be enabled. A forced request plays at once and clears the flag; without repeat or
     * force nothing plays. music indexes musicDurations, so it must be 0 to 5.
     */
    public static void playMusic(byte music) {
        // a repeated tune restarts only after its length has passed
        if (Mid.soundEnabled && (musicForce || musicRepeat && System.currentTimeMillis() - lastMusicTime > musicDurations[music])) {
            SoundPlayer.getInstance().stop();
            SoundPlayer.getInstance().play(music);
            lastMusicTime = System.currentTimeMillis();
            musicForce = false;
        }
    }

    /**
     * Only records the request; playMusic acts on it.
     */
    private static void setMusic(byte music, boolean repeat, boolean force) {
        currentMusic = music;
        musicRepeat = repeat;
        musicForce = force;
    }

    /**
     * Levels stay within 0 to 2.
     */
    private static void raiseLevel(int game) {
        if (levelByGame[game] < 2) {
            levelByGame[game]++;
        }
    }

    private static void lowerLevel(int game) {
        if (levelByGame[game] > 0) {
            levelByGame[game]--;
        }
    }

    private static void unlock(int index) {
        unlocked[index] = true;
    }

    private static boolean isUnlocked(int index) {
        return unlocked[index];
    }

    /**
     * Games come in pairs (0,1), (2,3), and so on, and play moves to the next pair. It adds
     * randomRange(0, 1) once unlocked[(nextPair * 2 + 1) * 3] is set, otherwise it takes the
     * pair's first game. From game 3 it moves to pair 2, checks unlocked[15], and picks game 4 or
     * 5.
     */
    private static void nextGame() {
        int pair;
        int nextPair = (pair = gameIndex >> 1) < 0 ? 0 : pair + 1;
        gameIndex = (byte) (unlocked[(nextPair * 2 + 1) * 3] ? (nextPair << 1) + randomRange(0, 1) : nextPair << 1);
        level = levelByGame[gameIndex];
        state = 2;
        subState = 0;
    }
}
