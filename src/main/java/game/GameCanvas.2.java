package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Part of the GameCanvas class: the screen drawing helpers for the results, header, gauge,
// panel and play screens, plus the round setup and scoring logic. The members it uses
// that are declared elsewhere in the class are:
//   thresholds, animFrame, drawDial, drawSoftKeys, getCellTime, scaleAngle,
//   toHalfAngle, sinLookup, formatTime, hsvToRgb, drawRow
public final class GameCanvas extends Canvas {
    public static byte subState = 0;
    public static byte world;
    public static byte difficulty2;
    public static short lastChoice = -1;
    public static short[] counters;
    public static short[] stats;
    public static boolean dataReady;
    public static byte keyState = 0;
    public static boolean boardPending = true;
    public static Image background;
    public static long lastTick;
    public static String[] labels;
    public static BitmapFont font;
    public static Image[] images;
    public static Sprite[] sprites;
    public static BitmapFont[] fonts;
    public static int currentIndex = 0;
    public static int frameBase = ((GameCanvas) null).animFrame + 1;
    /**
     * Screens share this array with different sizes: 6 after computeResults and 12 after
     * initRound, while drawResults reads up to index 14.
     */
    public static short[] board2;
    public static String[] labels2;
    public static short[] chainData;
    public static short[] offsets;
    public static int depth = 0;
    public static final int[] baseBonus = {20, 40, 80};
    public static final int[] offsetSteps = {-15, -30, -50};
    public static int blockX;
    public static int blockY;
    public static int attempts;
    public static int blockCol;
    public static int blockCount;
    public static long baseTime = 0L;
    public static int actionCount;
    public static final int[] pointValues = {200, 175, 156, 400, 350, 315, 800, 725, 655};
    public static int cellWidth;
    public static int lastIndex;
    public int focus = -1;
    private int cursorX;

    private static void drawResults(Graphics graphics) {
        graphics.drawImage(images[0], 0, 0, 20);
        graphics.drawImage(images[2], 88, 0, 17);
        blockCol = 89;
        blockCount = 25;
        drawDial(graphics);
        fonts[0].setStyle(0);
        sprites[1].drawFrame(graphics, 2, 23, 160, (byte) 0);
        fonts[0].drawText(graphics, new StringBuffer().append(blockX).append("").toString(), 23, 185, 3);
        sprites[1].drawFrame(graphics, 3, 153, 160, (byte) 0);
        fonts[0].drawText(graphics, new StringBuffer().append(blockY).append("").toString(), 153, 185, 3);
        // board2 holds two 4-short records here, at 0 and 4: two angle inputs, then x and y.
        // Entries 8..14 are also read below, so board2 must have at least 15 entries when this
        // runs.
        for (int slot = 0; slot < 8; slot += 4) {
            sprites[0].setAnimation(0);
            int px = board2[slot + 2];
            if (subState == 5) {
                int span = board2[6] - 88;
                // The slide offset shrinks from the full span to 0 as actionCount goes 0..1000 and
                // stays 0 after that. At actionCount 250 it is 750 * span / 1000. Slot 0 moves
                // right by it and slot 4 moves left, so both settle at their stored x.
                int shift = (1000 - (actionCount > 1000 ? 1000 : actionCount)) * span / 1000;
                px -= slot == 0 ? -shift : shift;
            }
            short sel = 0;
            byte flag = 0;
            if ((7 == subState || 8 == subState) && slot == 0) {
                sel = board2[14];
                flag = (byte) board2[13];
            }
            // When playAnimation returns -1, the frame in board2[14] restarts at 0 and the flag in
            // board2[13] toggles between 0 and 1.
            if (-1 == sprites[0].playAnimation(graphics, 1, sel, px, board2[slot + 3], flag, false)) {
                board2[14] = 0;
                board2[13] = (short) (byte) (flag == 0 ? 1 : 0);
            }
            sprites[0].drawFrame(graphics, 0, px, board2[slot + 3], (byte) 0);
            sprites[0].drawAnimationFrame(graphics, 2, sel, px, board2[slot + 3], flag);
            graphics.setColor(7218726);
            // The lookups return values with 10 fraction bits, so a result of 1024 puts the end
            // point 10 pixels out on this line and 23 pixels out on the second. The added term
            // scales board2[slot] by 30/59, so 59 adds 30.
            int step = scaleAngle(board2[slot + 1]) + 30 * board2[slot + 0] / 59;
            int endX = (int) (px + (getCellTime(step) * 10L >> 10));
            int endY = (int) (board2[slot + 3] + (sinLookup(step) * 10L >> 10));
            drawThickLine(graphics, px, board2[slot + 3], endX, endY);
            int half = toHalfAngle(board2[slot + 0]);
            int endX2 = (int) (px + (getCellTime(half) * 23L >> 10));
            int endY2 = (int) (board2[slot + 3] + (sinLookup(half) * 23L >> 10));
            drawThickLine(graphics, px, board2[slot + 3], endX2, endY2);
            if (7 == subState || 8 == subState) {
                fonts[0].setStyle(1);
                fonts[0].drawText(graphics, formatTime(board2[11]), 88, 41, 17);
            }
        }
        graphics.drawImage(images[1], board2[8], 208, 33);
        fonts[0].setStyle(1);
        if (subState == 6 && baseTime % 400L >= 200L) {
            // For half of every 400-unit period of baseTime, the character at index board2[10] is
            // shown as '#'. labels2[0] must have at least 5 characters and board2[10] must be in
            // 0..4; for example, "12345" at index 2 shows "12#45".
            String left = labels2[0].substring(0, board2[10]);
            String right = labels2[0].substring(board2[10] + 1, 5);
            fonts[0].drawText(graphics, new StringBuffer().append(left).append("#").append(right).toString(), board2[8] + 3, board2[9], 3);
            return;
        }
        fonts[0].drawText(graphics, labels2[0], board2[8] + 3, board2[9], 3);
    }

    /**
     * Four offset copies give a 2x2-pixel pen.
     */
    private static void drawThickLine(Graphics graphics, int x0, int y0, int x1, int y1) {
        graphics.drawLine(x0, y0, x1, y1);
        graphics.drawLine(x0 + 1, y0, x1 + 1, y1);
        graphics.drawLine(x0, y0 + 1, x1, y1 + 1);
        graphics.drawLine(x0 + 1, y0 + 1, x1 + 1, y1 + 1);
    }

    /**
     * The bar starts cap pixels down and stops above the bottom cap frame, so the caps drawn
     * afterwards do not cover it.
     */
    private static void drawCappedGauge(Graphics graphics, int x, int y, int w, int h, int hue, int sat, int val, int satStep, int segments, int color, int border, int cap) {
        drawGradientBar(graphics, x, y + cap, w, h - cap - sprites[6].getFrameHeight(7), hue, sat, val, satStep, segments, color, border);
    }

    private static void drawGauge(Graphics graphics, int x, int y, int w, int h, int hue, int sat, int val, int satStep, int segments, int color, int border) {
        drawGradientBar(graphics, x, y, w, h, hue, sat, val, satStep, segments, color, border);
    }

    private static void drawGradientBar(Graphics graphics, int x, int y, int w, int h, int hue, int sat, int val, int satStep, int segments, int color, int border) {
        int rowY = y;
        graphics.setClip(x, rowY, w + border, h);
        graphics.setColor(color);
        graphics.fillRect(x, rowY, border, h);
        graphics.fillRect(x + w - border, rowY, border, h);
        // With segments 0 this divides by zero. When h is less than segments, segmentH is 0 and
        // the remainder loop below fills the whole bar.
        int segmentH = h / segments;
        int segment = 0;
        // Each segment raises saturation by satStep. For example, h 55 with 10 segments gives 10
        // rows of 5 pixels with 5 pixels left over.
        while (segment <= segments - 1) {
            graphics.setColor(hsvToRgb(hue, sat, val));
            graphics.fillRect(x + border, rowY, w - (border << 1), segmentH);
            sat += satStep;
            segment++;
            rowY += segmentH;
        }
        // Fill whatever the integer division left below the last segment
        for (; rowY < y + h; rowY += h) {
            // The leftover rows keep the last segment's colour. Stepping by h makes this loop run
            // at most once.
            graphics.fillRect(x + border, rowY, w - (border << 1), h + y - rowY);
        }
        // The clip is reset to the full 176x208 screen for the callers that follow.
        graphics.setClip(0, 0, 176, 208);
    }

    public static final void drawFramedGauge(Graphics graphics, int x, int y, int w, int h, int hue, int sat, int val, int satStep, int segments, int color, int border, int cap) {
        drawCappedGauge(graphics, x, y, w, h, hue, sat, val, satStep, segments, color, border, cap);
        graphics.setClip(x, y, w, h);
        graphics.setClip(0, 0, 176, 208);
        drawBottomCappedBar(graphics, x, y, w, h, border, color);
        drawFrameBottom(graphics, x, y, w, cap);
    }

    private void drawScreenHeader(Graphics graphics, int x, int y, int w, int h, int hue, int sat, int val, int satStep, int segments, int color, int border, int cap) {
        drawGauge(graphics, x, y, w, h, hue, sat, val, satStep, segments, color, border);
        graphics.setClip(0, 0, 176, 208);
        drawTopCappedBar(graphics, 3, y, w, h, border, color);
        drawFrameTop(graphics, 3, y, w, 30);
        sprites[6].drawFrame(graphics, 0, 88, y - 30, (byte) 0);
        // cursorX 1, 2 and 3 pick the header content. Any other value draws only the frame.
        if (this.cursorX == 2) {
            sprites[8].drawFrame(graphics, 3, 145, y - 15, (byte) 0);
            font.drawText(graphics, "PTS", 90, y - 15, 3);
            font.drawText(graphics, labels[79], 10, y - 15, 6);
            return;
        }
        if (this.cursorX == 1) {
            font.drawText(graphics, labels[78], 10, y - 15, 6);
            int dotX = 101;
            int dot = 0;
            while (dot < 3) {
                sprites[8].drawFrame(graphics, dot, dotX, y - 15, (byte) 0);
                dot++;
                dotX += 26;
            }
            return;
        }
        if (this.cursorX == 3) {
            font.drawText(graphics, labels[19], 10, y - 15, 6);
        }
    }

    private static void drawFramedPanel(Graphics graphics, int x, int y, int w, int h, int hue, int sat, int val, int satStep, int segments, int headerBack, int accent, int border) {
        // The bar is inset by the cap height at both top and bottom.
        drawGradientBar(graphics, x, y + getCapHeight(), w, h - (getCapHeight() << 1), hue, sat, val, satStep, segments, accent, border);
        graphics.setClip(x, y, w, h);
        drawBottomCappedBar(graphics, x, y, w, h, border, accent);
        drawHeaderBar(graphics, x, y, w, border, headerBack, accent);
    }

    private static int getCapHeight() {
        return sprites[6].getFrameHeight(7);
    }

    private static void drawBottomCappedBar(Graphics graphics, int x, int y, int w, int h, int barH, int barColor) {
        graphics.setClip(0, 0, 176, 208);
        int capWidth = sprites[6].getFrameWidth(7);
        int capHeight = sprites[6].getFrameHeight(7);
        sprites[6].drawFrame(graphics, 7, x, (y + h) - capHeight, (byte) 0);
        sprites[6].drawFrame(graphics, 8, (x + w) - capWidth, (y + h) - capHeight, (byte) 0);
        // This fill uses whatever colour is current on entry. Only the barH strip below it is
        // drawn in barColor.
        graphics.fillRect(x + capWidth, (y + h) - capHeight, w - (2 * capWidth), capHeight);
        graphics.setColor(barColor);
        graphics.fillRect(x + capWidth, (y + h) - barH, w - (2 * capWidth), barH);
    }

    private static void drawTopCappedBar(Graphics graphics, int x, int y, int w, int h, int barH, int barColor) {
        graphics.setClip(0, 0, 176, 208);
        graphics.setClip(0, 0, 176, 208);
        int capWidth = sprites[6].getFrameWidth(7);
        int capHeight = sprites[6].getFrameHeight(7);
        sprites[6].drawFrame(graphics, 7, x, y + h, (byte) 0);
        sprites[6].drawFrame(graphics, 8, (x + w) - capWidth, y + h, (byte) 0);
        graphics.fillRect(x + capWidth, y + h, w - (2 * capWidth), capHeight);
        graphics.setColor(barColor);
        graphics.fillRect(x + capWidth, (y + h) + capHeight - barH, w - (2 * capWidth), barH);
    }

    private static void drawHeaderBar(Graphics graphics, int x, int y, int w, int h, int backColor, int barColor) {
        graphics.setClip(0, 0, 176, 208);
        int capWidth = sprites[6].getFrameWidth(5);
        int capHeight = sprites[6].getFrameHeight(5);
        sprites[6].drawFrame(graphics, 5, x, y, (byte) 0);
        sprites[6].drawFrame(graphics, 6, (x + w) - capWidth, y, (byte) 0);
        graphics.setColor(backColor);
        graphics.fillRect(x + capWidth, y, w - (2 * capWidth), capHeight);
        graphics.setColor(barColor);
        graphics.fillRect(x + capWidth, y, w - (2 * capWidth), h);
    }

    private static void drawFrameBottom(Graphics graphics, int x, int y, int w, int h) {
        int capWidth = sprites[6].getFrameWidth(3);
        int capHeight = sprites[6].getFrameHeight(3);
        sprites[6].drawFrame(graphics, 1, x, y, (byte) 0);
        sprites[6].drawFrame(graphics, 2, (x + w) - sprites[6].getFrameWidth(2), y, (byte) 0);
        graphics.fillRect(x + capWidth, y, w - (2 * capWidth), h);
        graphics.fillRect(x, y + capHeight, capWidth, h - capHeight);
        graphics.fillRect((x + w) - capWidth, y + capHeight, capWidth, h - capHeight);
    }

    private static void drawFrameTop(Graphics graphics, int x, int y, int w, int h) {
        graphics.setClip(0, 0, 176, 208);
        int capWidth = sprites[6].getFrameWidth(3);
        int capHeight = sprites[6].getFrameHeight(3);
        sprites[6].drawFrame(graphics, 1, x, y - h, (byte) 0);
        sprites[6].drawFrame(graphics, 2, (x + w) - sprites[6].getFrameWidth(2), y - h, (byte) 0);
        graphics.fillRect(x + capWidth, y - h, w - (2 * capWidth), h);
        graphics.fillRect(x, (y - h) + capHeight, capWidth, h - capHeight);
        graphics.fillRect((x + w) - capWidth, (y - h) + capHeight, capWidth, h - capHeight);
    }

    private static byte getRank(int value) {
        // pointValues holds three descending thresholds per difficulty, so difficulty2 must be
        // 0..2. At difficulty 1, 400 and up gives 0, 350 and up gives 1, 315 and up gives 2, and
        // anything lower gives -1.
        if (value >= pointValues[(difficulty2 * 3) + 0]) {
            return (byte) 0;
        }
        if (value >= pointValues[(difficulty2 * 3) + 1]) {
            return (byte) 1;
        }
        if (value >= pointValues[(difficulty2 * 3) + 2]) {
            return (byte) 2;
        }
        return (byte) -1;
    }

    private static void countPlay() {
        // offsets holds three counters per world, so board2[5] must be 0..2.
        offsets[(world * 3) + board2[5]] = (short) (offsets[(world * 3) + board2[5]] + 1);
    }

    private static boolean recordScore(int value) {
        // chainData holds two shorts per world: the best value and its time in whole seconds
        // (attempts / 1000). A higher value always replaces the record. An equal value replaces it
        // only with a smaller time, so 500 at 80 s beats a stored 500 at 90 s.
        if (value > chainData[world * 2]) {
            chainData[world * 2] = (short) value;
            chainData[(world * 2) + 1] = (short) (attempts / 1000);
            return true;
        }
        if (value != chainData[world * 2] || attempts / 1000 >= chainData[(world * 2) + 1]) {
            return false;
        }
        chainData[world * 2] = (short) value;
        chainData[(world * 2) + 1] = (short) (attempts / 1000);
        return true;
    }

    private static void computeResults() {
        // board2 is reallocated at 6 entries, which drops the previous screen's data.
        // drawResultPanel reads entries 0..5.
        board2 = new short[6];
        int raw;
        // The percentage falls linearly from 100 as attempts passes the world's first threshold,
        // and the second threshold is the time span that takes it to 0. The result is clamped to
        // 0..100. Thresholds hold 16 entries per difficulty and 2 per world. For example, with
        // thresholds 60000 and 30000 and attempts 75000, the result is 100 - 15000*100/30000 = 50.
        // A zero second threshold throws ArithmeticException.
        int pct = (raw = 100 - (((attempts - thresholds[(world * 2) + (difficulty2 * 16)]) * 100) / thresholds[((world * 2) + (difficulty2 * 16)) + 1])) > 100 ? 100 : raw < 0 ? 0 : raw;
        int baseA = blockX * baseBonus[difficulty2];
        int baseB = blockY * offsetSteps[difficulty2];
        // offsetSteps are negative, so each blockY subtracts. For example, at difficulty 0 with
        // blockX 10, blockY 3 and pct 50: (200 - 45) * 50 / 100 = 77.
        int total = ((baseA + baseB) * pct) / 100;
        board2[0] = (short) pct;
        board2[1] = (short) baseA;
        board2[2] = (short) baseB;
        board2[3] = (short) (total < 0 ? 0 : total);
        int unit = 10 * baseBonus[difficulty2];
        // This uses the unclamped total, so it can be negative even when board2[3] is 0.
        // Continuing the example, 77 * 100 / 200 gives 38.
        board2[4] = (short) ((total * 100) / unit);
    }

    public static void drawResultPanel(Graphics graphics) {
        // An image shorter than the screen is tiled downward until it covers all 208 rows.
        if (images[21].getHeight() < 208) {
            graphics.setClip(0, 0, 176, 208);
            int rowY = 0;
            while (true) {
                int curRow = rowY;
                if (rowY >= 208) {
                    break;
                }
                graphics.drawImage(images[21], 88, curRow, 17);
                rowY = curRow + images[21].getHeight();
            }
        } else {
            graphics.drawImage(images[21], 88, 0, 17);
        }
        graphics.drawImage(images[2], 88, 0, 17);
        if (board2[5] != -1) {
            sprites[7].setAnimation(board2[5]);
            graphics.drawImage(images[11], 88, 40, 3);
            sprites[7].drawFrame(graphics, 0, 88, 40, (byte) 0);
            font.drawText(graphics, labels[95 + board2[5]], 88, 10, 17);
        } else {
            font.drawText(graphics, labels[100], 88, 10, 17);
        }
        drawFramedPanel(graphics, 0, 65, 176, 55, 198, 33, 78, 6, 10, Palette.frame, 29117, 3);
        // This spreads four text rows with five equal gaps over the 55-pixel panel. A lineHeight
        // of 10 gives gaps of 3.
        int gap = ((55 - (4 * font.lineHeight)) / 5);
        int rowTop = 65 + gap;
        font.drawText(graphics, new StringBuffer().append(labels[101]).append(": ").append(blockX).append("  X ").append(baseBonus[difficulty2]).append("=").append(board2[1]).toString(), 88, rowTop, 17);
        int row2 = rowTop + (gap + font.lineHeight);
        font.drawText(graphics, new StringBuffer().append(labels[102]).append(": ").append(blockY).append("  X ").append(offsetSteps[difficulty2]).append("=").append(board2[2]).toString(), 88, row2, 17);
        int row3 = row2 + (gap + font.lineHeight);
        font.drawText(graphics, new StringBuffer().append(labels[103]).append(": ").append(formatTime(attempts / 1000)).append(" ").append(board2[0]).append("%").toString(), 88, row3, 17);
        int row4 = row3 + (gap + font.lineHeight);
        font.drawText(graphics, new StringBuffer().append(labels[99]).append(": ").append(board2[3]).toString(), 88, row4, 17);
        drawFramedPanel(graphics, 0, 122, 110, 70, 198, 33, 78, 6, 10, Palette.frame, 29117, 3);
        graphics.setClip(0, 0, 176, 208);
        graphics.drawImage(images[12], 176, 208, 40);
    }

    private void initRound() {
        Image[] imagesA = images;
        ResourceLoader.getInstance();
        imagesA[5] = ResourceLoader.loadImage("fondomemoria.png");
        Image[] imagesB = images;
        ResourceLoader.getInstance();
        imagesB[16] = ResourceLoader.loadImage("cabezon.png");
        board2 = new short[12];
        byte state;
        // A set focus snapshots stats into new counters. dataReady copies counters into stats and
        // is consumed here. Otherwise stats move halfway toward counters. Both later branches need
        // counters to exist.
        if (focus != -1) {
            counters = new short[4];
            counters[0] = stats[0];
            counters[1] = stats[1];
            counters[2] = stats[2];
            counters[3] = stats[3];
            state = 3;
            subState = state;
        } else if (dataReady) {
            stats[0] = counters[0];
            stats[1] = counters[1];
            stats[2] = counters[2];
            stats[3] = counters[3];
            subState = 3;
            dataReady = false;
        } else {
            // The shift applies to the sum, because + binds tighter than >>, so this averages the
            // two values: 100 and 60 give 80.
            stats[0] = (short) (stats[0] + counters[0] >> 1);
            stats[1] = (short) (stats[1] + counters[1] >> 1);
            stats[2] = (short) (stats[2] + counters[2] >> 1);
            stats[3] = (short) (stats[3] + counters[3] >> 1);
            state = 2;
            subState = state;
        }
        board2[8] = stats[0];
        board2[9] = stats[1];
        board2[10] = stats[2];
        board2[11] = stats[3];
        // Every span is 10 * 800, so a value of 800 reaches the full 37-pixel horizontal or
        // 45-pixel vertical radius around (88, 104); 400 lands 18 pixels out. Points 0..3 come
        // from counters and points 4..7 from stats.
        int spanX0 = 10 * baseBonus[2];
        int spanY0 = 10 * baseBonus[2];
        int spanX1 = 10 * baseBonus[2];
        int spanY1 = 10 * baseBonus[2];
        board2[0] = (short) (88 - ((37 * counters[0]) / spanX0));
        board2[1] = (short) (104 - ((45 * counters[1]) / spanY0));
        board2[2] = (short) (88 + ((37 * counters[2]) / spanX1));
        board2[3] = (short) (104 + ((45 * counters[3]) / spanY1));
        board2[4] = (short) (88 - ((37 * board2[8]) / spanX0));
        board2[5] = (short) (104 - ((45 * board2[9]) / spanY0));
        board2[6] = (short) (88 + ((37 * board2[10]) / spanX1));
        board2[7] = (short) (104 + ((45 * board2[11]) / spanY1));
    }

    private void layoutMenu() {
        cellWidth = (font.lineHeight * 3) + 12;
        lastIndex = cellWidth * 4;
        drawRow(subState == 1 ? 1 : 2, new int[]{3, 55, 170, 130}, 4, cellWidth, 0, false, 1, null);
    }

    /**
     * This returns only the change, which callers add to the start value. For example, 60 to 100
     * at t 250 of 1000 gives 10.
     */
    private static int interpolate(int from, int to, int t, int duration) {
        return ((to - from) * t) / duration;
    }

    private void drawPlayScreen(Graphics graphics) {
        graphics.setColor(15709920);
        graphics.drawImage(images[5], 0, 0, 20);
        graphics.drawImage(images[16], 88, 109, 3);
        // From state 4 on, the chart shows the end values. In state 3 it follows actionCount.
        int progress = subState > 3 ? 1000 : actionCount;
        int w0 = counters[0];
        int w1 = counters[1];
        int w2 = counters[2];
        int w3 = counters[3];
        int p0 = board2[0];
        int p1 = board2[1];
        int p2 = board2[2];
        int p3 = board2[3];
        if (subState >= 3) {
            w0 += interpolate(counters[0], stats[0], progress, 1000);
            w1 += interpolate(counters[1], stats[1], progress, 1000);
            w2 += interpolate(counters[2], stats[2], progress, 1000);
            w3 += interpolate(counters[3], stats[3], progress, 1000);
            p0 += interpolate(board2[0], board2[4], progress, 1000);
            p1 += interpolate(board2[1], board2[5], progress, 1000);
            p2 += interpolate(board2[2], board2[6], progress, 1000);
            p3 += interpolate(board2[3], board2[7], progress, 1000);
        }
        // Each triangle joins two neighbouring points with the centre, so together they fill the
        // diamond.
        drawTriangle(graphics, p0, 104, 88, p1, 88, 104);
        drawTriangle(graphics, p2, 104, 88, p1, 88, 104);
        drawTriangle(graphics, p2, 104, 88, p3, 88, 104);
        drawTriangle(graphics, p0, 104, 88, p3, 88, 104);
        graphics.drawLine(p0, 104, 88, p1);
        graphics.drawLine(88, p1, p2, 104);
        graphics.drawLine(p2, 104, 88, p3);
        graphics.drawLine(88, p3, p0, 104);
        graphics.setColor(7343959);
        // 51, 125, 59 and 149 are the chart edges at the full radii 37 and 45 from (88, 104).
        // These lines draw the axis outside the filled shape.
        graphics.fillRect(51, 104, p0 - 51, 1);
        graphics.fillRect(p2, 104, 125 - p2, 1);
        graphics.fillRect(88, 59, 1, p1 - 59);
        graphics.fillRect(88, p3, 1, 149 - p3);
        font.drawChars(graphics, new StringBuffer().append(w0).append("").toString().toCharArray(), 49, 104, 10);
        font.drawChars(graphics, new StringBuffer().append(w1).append("").toString().toCharArray(), 88, 59, 33);
        font.drawChars(graphics, new StringBuffer().append(w2).append("").toString().toCharArray(), 127, 104, 6);
        font.drawChars(graphics, new StringBuffer().append(w3).append("").toString().toCharArray(), 88, 149, 17);
        font.drawCharsAt(graphics, labels[12].toCharArray(), 8, 104);
        font.drawChars(graphics, labels[13].toCharArray(), 88, 29, 3);
        font.drawCharsAt(graphics, labels[14].toCharArray(), 168, 104);
        font.drawChars(graphics, labels[15].toCharArray(), 88, 184, 3);
        if (subState == 2) {
            font.drawChars(graphics, labels[98].toCharArray(), 88, 12, 3);
        } else {
            font.drawChars(graphics, labels[99].toCharArray(), 88, 12, 3);
        }
        drawSoftKeys(graphics, focus == -1 ? 1 : 4);
    }

    private static void drawTriangle(Graphics graphics, int x1, int y1, int x2, int y2, int x3, int y3) {
        graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    private static void drawBlinkingBorder(Graphics graphics, int x, int y, int w, int h, int len, int thick, int gap) {
        // For 800 of every 1000 units of baseTime, the box grows by one pixel on each side.
        if (baseTime % 1000 >= 200) {
            x--;
            y--;
            w += 2;
            h += 2;
        }
        // These eight rectangles draw corner brackets of length len and thickness thick, set gap
        // pixels outside the box.
        graphics.fillRect((x - thick) - gap, (y - thick) - gap, len, thick);
        graphics.fillRect((x - thick) - gap, (y - thick) - gap, thick, len);
        graphics.fillRect((x - thick) - gap, y + h + gap, len, thick);
        graphics.fillRect((x - thick) - gap, ((y + h) - len) + thick + gap, thick, len);
        graphics.fillRect((x + gap + w) - len + thick, (y - thick) - gap, len, thick);
        graphics.fillRect((x + w) + gap, (y - thick) - gap, thick, len);
        graphics.fillRect((x + gap + w) - len + thick, y + h + gap, len, thick);
        graphics.fillRect((x + w) + gap, (((y + h) + thick) + gap) - len, thick, len);
    }
}
