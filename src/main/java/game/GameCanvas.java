package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import z.playw.brain.Mid;

/**
 * Canvas holding the game state in static fields. It also handles menu screens with a back
 * history, the online code requests and per-screen resource loading.
 *
 * One canvas for a 176x208 screen. All game state lives in static fields, and render draws
 * according to phase and subState.
 */
public final class GameCanvas extends Canvas {
	public static byte phase = 0;
	public static byte subState = 0;
	public static byte savedSubState = 0;
	// game painted underneath the tile transition
	public static byte world;
	public static byte difficulty;
	public static short lastChoice = -1;
	public static short[] counters;
	public static short[] stats;
	public static boolean firstRun;
	public static byte currentScreen = 0;

	// tile transition state
	public static boolean tilesNeedInit = true;
	public static boolean tilesActive = false;
	public static byte tilePhase = 0;
	// 11x13 tile sizes, the last entry flags a finished pass
	public static byte[] tileSizes;
	public static boolean tilesGrowing = true;

	// stripe transition state
	public static int stripeWidth = 0;
	public static boolean stripesNeedInit = true;
	public static boolean stripesOpening = true;
	public static boolean stripesDone = false;

	// closing curtain state
	public static int curtainWidth = 0;
	public static int curtainHeight = 0;
	public static int curtainFrames = 0;

	public static Image logoImage;
	public static int logoX;
	public static int logoY;
	public static int logoHeight;
	public static int logoWidth;
	public static boolean splashDone = false;
	public static long lastTime;
	public static int splashStep = 0;
	public static String[] labels;
	public static KeyInput keyInput = new KeyInput("0^1^ABC2^DEF3^GHI4^JKL5^MNO\u00d16^PQRS7^TUV8^WXYZ9^*^#");
	public static BitmapFont font;
	public static Image[] imgs;
	public static Sprite[] sprites;
	public static BitmapFont[] fonts;
	public static int loadProgress = 0;
	public static int loadTotal = 0;
	public static boolean isLoading = false;
	public static int loadingScreenType = 0;
	public static int loadingTypeGame = 0;
	/**
	 * This is computed once at class load and does not follow later changes to loadingTypeGame.
	 */
	public static int loadingTypeMenu = loadingTypeGame + 1;
	public static byte menuFlags = 0;
	public static short[][] screenItems = { { 17, 27, 16, 19, 20, 21, 22, 23 }, { 25, 24 }, { 27, 28 }, Mid.extrasItems, { 29, 30 }, { 33, 34 },
			{ 31, 32 }, { 76, 77 }, { 57, 58, 59 }, { 39, 104, 40 }, { 39, 40 }, { 12, 13, 14, 15 }, { 49, 50 }, { 51, 52 }, { 53, 54 },
			{ 55, 56 }, { 78, 89, 79 }, { 49, 50, 51, 52, 53, 54, 55, 56 } };
	public static short[] board;
	public static int[] entries;
	public static boolean[][][] blockGrid;
	public static String[] roundTexts;
	public static short[] timeRecords;
	public static boolean[] unlocked;
	public static short[] medalCounts;
	public static byte[] levelByGame;
	public static byte[] levelTrend;
	public static int firstCol = 0;
	public static int secondCol = 1;
	public static int thirdCol = 2;
	public static String recordName = "cm";
	public static final int[] rightPoints = { 20, 40, 80 };
	public static final int[] wrongPoints = { -15, -30, -50 };
	public static int rightCount;
	public static int wrongCount;
	public static int playTime;
	public static int timerX;
	public static int timerY;
	public static boolean lastAnswer;
	public static boolean answerYes = true;
	public static boolean answerNo = false;
	public static boolean answerShown = true;
	/**
	 * There are 48 values in 24 pairs, and the second of each pair is 5000 below the first.
	 */
	public static final int[] thresholds = { 95000, 90000, 55000, 50000, 135000, 130000, 180000, 175000, 165000, 160000, 235000,
			230000, 65000, 60000, 50000, 45000, 120000, 115000, 70000, 65000, 205000, 200000, 260000, 255000, 175000,
			170000, 270000, 265000, 90000, 85000, 50000, 45000, 160000, 155000, 110000, 105000, 280000, 275000, 320000,
			315000, 190000, 185000, 290000, 285000, 120000, 115000, 60000, 55000 };
	private static Random random = new Random();
	public static long baseTime = 0L;
	public static boolean running = false;
	public static boolean dirty = false;
	public static long lastMusicTime = 0L;
	public static long totalTime = 0L;
	public static long lastFrameTime;
	public static int accumulatedTime;
	public static int actionCount;
	// quarter-wave sine table, one entry per degree from 0 to 90, scaled to 1024
	public static final long[] sinTable = { 0L, 17L, 35L, 53L, 71L, 89L, 107L, 124L, 142L, 160L, 177L, 195L, 212L, 230L,
			247L, 265L, 282L, 299L, 316L, 333L, 350L, 366L, 383L, 400L, 416L, 432L, 448L, 464L, 480L, 496L, 511L, 527L,
			542L, 557L, 572L, 587L, 601L, 616L, 630L, 644L, 658L, 671L, 685L, 698L, 711L, 724L, 736L, 748L, 760L, 772L,
			784L, 795L, 806L, 817L, 828L, 838L, 848L, 858L, 868L, 877L, 886L, 895L, 904L, 912L, 920L, 928L, 935L, 942L,
			949L, 955L, 962L, 968L, 973L, 979L, 984L, 989L, 993L, 997L, 1001L, 1005L, 1008L, 1011L, 1014L, 1016L, 1018L,
			1020L, 1021L, 1022L, 1023L, 1023L, 1024L };
	public static String[] onlineTexts;
	public static RankEntry[] rankEntries;
	public static int playerRank;
	public static final int[] medalScores = { 200, 175, 156, 400, 350, 315, 800, 725, 655 };
	public static int rowHeight;
	public static int lastIndex;
	public static int wallTop = 1;
	public static int wallLeft = 16;
	public static int wallBottom = 256;
	public static int wallRight = 4096;
	public PageView alert = null;
	public short[] currentItems;
	public byte[] history = new byte[100];
	public int historyTop = -1;
	public int[] menuBox = new int[4];
	public boolean painted = false;
	private int fixedInset = 0;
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
	public int cheatIndex = 0;
	public boolean cheatEnabled = false;
	public char[] cheatCode = { '9', '7', '1', '0', '3' };
	public static byte currentMusic = -1;
	public static boolean musicRepeat = false;
	public static boolean musicForce = false;
	public static byte[] musicIds = { -1, -1, -1, -1, -1, -1 };
	public static int[] musicDurations = { 31000, 2000, 1000, 4000, 3000, 3000 };

	private static final byte PLAY_GAME = 6, SHOW_TIMES = 7, NEXT_BLOCK = 8;

	private static void drawCashier(Graphics graphics) {
		graphics.setClip(0, 0, 176, 208);

		// A background shorter than the 208-pixel screen is tiled downward so that no gap is left.
		if (imgs[0].getHeight() < 208) {
			graphics.setClip(0, 0, 176, 208);
			for (int y = 0; y < 208; y += imgs[0].getHeight())
				graphics.drawImage(imgs[0], 88, y, Graphics.TOP | Graphics.HCENTER);
		} else {
			graphics.drawImage(imgs[0], 88, 0, Graphics.TOP | Graphics.HCENTER);
		}

		graphics.drawImage(imgs[2], 88, 71, Graphics.VCENTER | Graphics.HCENTER);
		graphics.drawImage(imgs[1], 88, 179, Graphics.VCENTER | Graphics.HCENTER);

		final int ROWS = 3;

		// board holds six pairs of (value, count) in indices 0 to 11. Pair i / 2 goes to column
		// pair / 3 and row pair % 3. For example i = 8 is pair 4, drawn at column 1, row 1, with its
		// text centred at x 134, y 79.
		for (int i = 0; i < 4 * 3; i += 2) {
			int pair = i / 2;
			final int column = pair / ROWS;
			final int row = pair % ROWS;

			if (board[i + 1] != 0) {
				font.drawString(graphics, "X " + board[i + 1], 72 + column * 62, 45 + row * 34,
						Graphics.VCENTER | Graphics.HCENTER);
				font.drawString(graphics, formatCents(board[i + 0]), 72 + column * 62, 28 + row * 34,
						Graphics.VCENTER | Graphics.HCENTER);
				sprites[3].setPalette(0);
			} else {
				sprites[3].setPalette(1);
			}

			sprites[3].drawFrame(graphics, i / 2, 41 + column * 62, 37 + row * 34, (byte) 0);
		}

		sprites[3].drawFrame(graphics, 6, 88, 145, (byte) 0);

		if (NEXT_BLOCK == subState && lastAnswer == answerNo) {
			// The difference is shown as two two-digit groups, so 1234 prints as "12.34" and 305
			// as "03.05".
			final int dif = board[14] - board[13];
			final String answerText = twoDigits(dif / 100) + "." + twoDigits(dif % 100);

			fonts[0].charsWidth(answerText.toCharArray());
			int height = fonts[0].height;
			int y = 52 - height;

			fonts[0].charsWidth(answerText.toCharArray());
			fonts[0].drawString(graphics, answerText, 88, y + (height >> 1) + 1, Graphics.VCENTER | Graphics.HCENTER);
		}

		font.setStyle(1);
		font.drawString(graphics, labels[60], 88, 140, Graphics.VCENTER | Graphics.HCENTER);
		font.drawString(graphics, formatCents(board[14]), 88, 150, Graphics.VCENTER | Graphics.HCENTER);
		font.setStyle(0);

		fonts[0].drawString(graphics, roundTexts[0], 91, 179, Graphics.VCENTER | Graphics.HCENTER);

		sprites[1].drawFrame(graphics, 2, 18, 162, (byte) 0); // left
		fonts[0].setStyle(1);
		fonts[0].drawString(graphics, rightCount + "", 18, 187, Graphics.VCENTER | Graphics.HCENTER);
		sprites[1].drawFrame(graphics, 3, 158, 162, (byte) 0); // right
		fonts[0].drawString(graphics, wrongCount + "", 158, 187, Graphics.VCENTER | Graphics.HCENTER);

		// Each screen sets these two values when it finishes drawing.
		timerX = 15;
		timerY = 18;
	}

	/**
	 * Values under 10 get a leading zero, and zero itself gives "00".
	 */
	private static String twoDigits(int value) {
		if (value == 0)
			return "00";

		return (value < 10 ? ("0" + value) : ((value + "")));
	}

	private final static int BOARD_OFFSET = 36;

	// each cell holds 4 values
	private final static int VALUE_INDEX = 0, TYPE_INDEX = 2, TIME_INDEX = 3, DATA_LENGTH = 4;

	private static void drawPlayfield(Graphics graphics) {
		graphics.setClip(0, 0, 176, 208);
		graphics.drawImage(imgs[20], 0, 0, Graphics.TOP | Graphics.LEFT);
		graphics.drawImage(imgs[7], 28, 208, Graphics.BOTTOM | Graphics.HCENTER); // left
		graphics.drawImage(imgs[8], 148, 208, Graphics.BOTTOM | Graphics.HCENTER); // right
		graphics.drawImage(imgs[6], 88, 0, Graphics.TOP | Graphics.HCENTER);

		// Each cell keeps DATA_LENGTH shorts starting at i * 4, three cells per row, so the
		// highest difficulty of 2 fills indices 0 to 35. Cell data must stay below BOARD_OFFSET,
		// where the layout values begin.
		for (int i = 0; i < (difficulty + 1) * 3; i++) {
			final int idx = i * DATA_LENGTH;
			final int c = i % 3;
			final int r = i / 3;
			// Gaps come from board[37] and board[38]. For example, column 1 lands at 22 + 2 *
			// gap + frame width.
			final int x = 22 + (c + 1) * board[BOARD_OFFSET + 1]
					+ c * sprites[4].getFrameWidth(0);
			final int y = 8 + (r + 1) * board[BOARD_OFFSET + 2]
					+ r * sprites[4].getFrameHeight(0);

			switch (board[idx + TYPE_INDEX]) {
			case 1:
				sprites[4].drawFrame(graphics, 0, x, y, (byte) 0);
				sprites[4].drawFrame(graphics, 3 + board[idx + VALUE_INDEX], x, y, (byte) 0);
				break;
			case 2:
				sprites[4].drawFrame(graphics, 3, x, y, (byte) 0);
				sprites[4].drawFrame(graphics, 3 + board[idx + VALUE_INDEX], x, y, (byte) 0);
				break;
			case 3:
				sprites[4].drawFrame(graphics, 2, x, y, (byte) 0);
				sprites[4].drawFrame(graphics, 3 + board[idx + VALUE_INDEX], x, y, (byte) 0);
				break;
			// Cell state advances here, during painting. When the reveal animation returns -1, the
			// cell becomes type 2. Once board[43] equals the cell count and no cell is still in
			// state 5 or 6, the round counts as won.
			case 5:
				if (-1 == sprites[4].drawAnimation(graphics, 2, board[idx + TIME_INDEX], x,
						y, (byte) 0, false)) {
					board[idx + TYPE_INDEX] = 2;
					board[idx + TIME_INDEX] = -1;

					boolean flag = true;

					if (board[43] == (difficulty + 1) * 3) {
						for (int j = 0; j < (difficulty + 1) * 3; j++) {
							final int other = j * DATA_LENGTH;

							if (board[other + TYPE_INDEX] == 5 || board[other + TYPE_INDEX] == 6) {
								flag = false;
								break;
							}
						}

						if (true == flag) {
							lastAnswer = answerYes;
							rightCount += 1;
							subState = NEXT_BLOCK;
							actionCount = 0;
						}
					}
				}
				break;
			// A finished state 6 animation leaves the cell at type 3. The round counts as lost
			// only when no other cell is still type 3.
			case 6:
				if (-1 == sprites[4].drawAnimation(graphics, 2, board[idx + TIME_INDEX], x,
						y, (byte) 0, false)) {
					board[idx + TYPE_INDEX] = 3;

					boolean flag = true;

					for (int j = 0; j < (difficulty + 1) * 3; j++) {
						if (j == i)
							continue;

						final int other = j * DATA_LENGTH;

						if (board[other + TYPE_INDEX] == 3) {
							flag = false;
							break;
						}
					}

					if (true == flag) {
						actionCount = 0;
						subState = NEXT_BLOCK;
						board[idx + TIME_INDEX] = -1;
						lastAnswer = answerNo;

						wrongCount += 1;
					}
				}
				break;
			// State 7 plays once, then returns the cell to type 0 and the game to PLAY_GAME.
			case 7:
				if (-1 == sprites[4].drawAnimation(graphics, 1, board[idx + TIME_INDEX],
						x, y, (byte) 0, false)) {
					board[idx + TYPE_INDEX] = 0;
					board[idx + TIME_INDEX] = -1;
					subState = PLAY_GAME;
				}
				break;
			case 0:
				sprites[4].drawFrame(graphics, 1, x, y, (byte) 0);
				break;
			}
		}

		// The cursor column and row are stored right after the two gap values.
		final int c = board[BOARD_OFFSET + 3]; // cursor
		final int r = board[BOARD_OFFSET + 4]; // cursor

		final int x = 22 + (c + 1) * board[BOARD_OFFSET + 1] + c
				* sprites[4].getFrameWidth(0);
		final int y = 8 + (r + 1) * board[BOARD_OFFSET + 2] + r
				* sprites[4].getFrameHeight(0);

		graphics.setColor(0x09A2DB);
		drawBlinkingBorder(graphics, x, y,
				sprites[4].getFrameWidth(0), sprites[4].getFrameHeight(0),
				8, 1, 1);

		fonts[0].setStyle(1);
		sprites[1].drawFrame(graphics, 2, 15, 187, (byte) 0); // left
		fonts[0].drawString(graphics, rightCount + "", 37, 187, Graphics.VCENTER | Graphics.HCENTER);
		sprites[1].drawFrame(graphics, 3, 161, 187, (byte) 0); // right
		fonts[0].drawString(graphics, wrongCount + "", 139, 187, Graphics.VCENTER | Graphics.HCENTER);

		timerX = 89;
		timerY = 180;
	}

	private static final int NUMBER_INDEX = 2;

	private static void drawNumeralPicker(Graphics graphics) {
		graphics.drawImage(imgs[20], 0, 0, Graphics.TOP | Graphics.LEFT);

		graphics.drawImage(imgs[6], 88, 0, Graphics.TOP | Graphics.HCENTER);
		graphics.drawImage(imgs[7], 25, 208, Graphics.BOTTOM | Graphics.HCENTER); // left
		graphics.drawImage(imgs[8], 151, 208, Graphics.BOTTOM | Graphics.HCENTER); // right

		fonts[1].drawTable(graphics, new String[] { "I", "V", "X", "L", "C", "D", "M" }, 15,
				new String[] {  "1","5", "10", "50", "100", "500", "1000" }, 9 + fonts[1].height, 150,
				88);

		fonts[1].drawTable(graphics, new String[] { "I", "V", "X", "L", "C", "D", "M" }, 15,
				new String[] { "1","5", "10", "50", "100", "500", "1000" }, 9 + fonts[1].height, 150,
				88);

		fonts[1].drawString(graphics, roundTexts[0], 88, 80, Graphics.VCENTER | Graphics.HCENTER);
		// The digits are drawn in colour 0, and the previous font colour is put back afterwards.
		final int color = fonts[0].color;
		fonts[0].color = 0;

		// The blink shows '#' in place of the character at board[1] during the second half of
		// every 400-tick period. This needs board[1] <= difficulty and roundTexts[1] at least
		// difficulty + 1 characters long, or substring throws.
		if (subState == PLAY_GAME && baseTime % 400 >= 200) {
			final String s1 = roundTexts[1].substring(0, board[1]);
			final String s2 = roundTexts[1].substring(board[1] + 1, difficulty + 1);
			fonts[0].drawString(graphics, s1 + "#" + s2, 91, 90 + fonts[1].height,
					Graphics.VCENTER | Graphics.HCENTER);
		} else {
			fonts[0].drawString(graphics, roundTexts[1], 91, 90 + fonts[1].height,
					Graphics.VCENTER | Graphics.HCENTER);
		}
		fonts[0].color = color;

		fonts[0].setStyle(1);
		sprites[1].drawFrame(graphics, 2, 15, 187, (byte) 0); // left
		fonts[0].drawString(graphics, rightCount + "", 37, 187, Graphics.VCENTER | Graphics.HCENTER);
		sprites[1].drawFrame(graphics, 3, 161, 187, (byte) 0); // right
		fonts[0].drawString(graphics, wrongCount + "", 139, 187, Graphics.VCENTER | Graphics.HCENTER);

		if (NEXT_BLOCK == subState && lastAnswer == answerNo) {
			final String answerText = "" + board[NUMBER_INDEX + 0];
			fonts[0].charsWidth(answerText.toCharArray());
			int height = fonts[0].height;
			int y = 52 - height;

			fonts[0].charsWidth(answerText.toCharArray());
			fonts[0].drawString(graphics, answerText, 88, y + (height >> 1) + 1, Graphics.VCENTER | Graphics.HCENTER);
		}

		timerX = 89;
		timerY = 180;
	}

	private static void drawMonkeys(Graphics graphics) {
		graphics.drawImage(imgs[5], 0, 0, Graphics.TOP | Graphics.LEFT);

		graphics.drawImage(imgs[1], 18, 208, Graphics.BOTTOM | Graphics.HCENTER); // left
		graphics.drawImage(imgs[1], 158, 208, Graphics.BOTTOM | Graphics.HCENTER); // right

		graphics.drawImage(imgs[3], 88, 0, Graphics.TOP | Graphics.HCENTER); // top

		if (subState == PLAY_GAME || subState == SHOW_TIMES) {
			final int Y_START = 22;

			// This uses the same base x as initMonkeys, so the frame's 43-pixel column and 35-pixel
			// row steps line up with the slot positions.
			final int x = 27 + ((176 - imgs[3].getWidth()) >> 1);

			graphics.setColor(0x6B032D);
			drawBlinkingBorder(graphics, x + board[60] * 43 - 2 - (sprites[2].getFrameWidth(0) >> 1) + 1,
					Y_START - sprites[2].getFrameHeight(0) + board[61] * 35 - 2,
					sprites[2].getFrameWidth(0) + 4 - 4, sprites[2].getFrameHeight(0) + 4 - 2, 10, 2, 1);
		}

		// the horizontal offset of the last slot is reused by the third pass
		int dX = 0;
		int dY = 0;
		final int DELTA_ROTATION = 90;

		// 12 slots of 5 values: rotation, state, x, y, marker flag
		for (int i = 0; i < 60; i += 5) {
			dX = 0;
			dY = 0;

			switch (board[i + 1]) {
			case 0:
				// Multiplication binds before the shift, so the product is divided by 1024. dY
				// divides the rotation by 500 rather than 1000, so it swings at twice the rate of
				// dX.
				dX = (int) (43 * sin(board[i + 0]
						* DELTA_ROTATION / 1000) >> 10);
				dY = (int) (20 * sin(board[i + 0]
						* DELTA_ROTATION / 500) >> 10);
				break;
			case 1:
				dX = (int) -(43 * sin(board[i + 0]
						* DELTA_ROTATION / 1000) >> 10);
				dY = (int) -(20 * sin(board[i + 0]
						* DELTA_ROTATION / 500) >> 10);
				break;
			case 2:
				dX = (int) (20 * sin(board[i + 0]
						* DELTA_ROTATION / 500) >> 10);
				dY = (int) (35 * sin(board[i + 0]
						* DELTA_ROTATION / 1000) >> 10);
				break;
			case 3:
				dX = (int) -(20 * sin(board[i + 0]
						* DELTA_ROTATION / 500) >> 10);
				dY = (int) -(35 * sin(board[i + 0]
						* DELTA_ROTATION / 1000) >> 10);
				break;
			case 4:
				drawMarker(graphics, i);
				dY = (int) (20 * sin(board[i + 0]
						* DELTA_ROTATION / 500) >> 10);
				break;
			case 7:
				drawMarker(graphics, i);
				dY = (int) (20 * sin(board[i + 0]
						* DELTA_ROTATION / 1000) >> 10);
				break;
			}

			if (board[i + 1] != 6) {
				sprites[2].drawFrame(graphics, 0, board[i + 2] - dX, board[i + 3] - dY, (byte) 0);
			}
		}

		// Animations for states 7 and 6 are played after every plain slot is drawn, all on the
		// shared time in board[64].
		for (int i = 0; i < 60; i += 5) {
			if (board[i + 1] == 7) {
				sprites[2].drawAnimation(graphics, 0, board[64], board[i + 2],
						board[i + 3], false);
			} else if (board[i + 1] == 6) {
				sprites[2].drawAnimation(graphics, 2, board[64], board[i + 2],
						board[i + 3], false);
			}
		}

		// Slots in state 6 are drawn last, so they end up on top of the animations.
		for (int i = 0; i < 60; i += 5) {
			if (board[i + 1] == 6) {
				drawMarker(graphics, i);
				dY = (int) (20 * sin(board[i + 0]
						* DELTA_ROTATION / 1000) >> 10);
				sprites[2].drawFrame(graphics, 0, board[i + 2] - dX, board[i + 3] - dY, (byte) 0);
			}
		}

		fonts[0].setStyle(0);
		sprites[1].drawFrame(graphics, 2, 18, 181, (byte) 0); // left
		fonts[0].drawString(graphics, rightCount + "", 44, 181, Graphics.VCENTER | Graphics.HCENTER);
		sprites[1].drawFrame(graphics, 3, 158, 181, (byte) 0); // right
		fonts[0].drawString(graphics, wrongCount + "", 132, 181, Graphics.VCENTER | Graphics.HCENTER);

		timerX = 89;
		timerY = 180;
	}

	private static void drawMarker(Graphics graphics, int slot) {
		if (board[slot + 4] == 1) {
			sprites[2].drawFrame(graphics, 4, board[slot + 2], board[slot + 3], (byte) 0);
		}
	}

	private static void drawSquares(Graphics graphics) {
		graphics.drawImage(imgs[4], 0, 0, Graphics.TOP | Graphics.LEFT);

		paintHud(graphics);
		graphics.setColor(0x9AB58B);
		drawGradientBar(graphics, 28, 5, 121, 120, 100, 33, 65, 5, 10, 0, 1);
		graphics.setColor(0);

		// The grid is 4 by 4 with 30-pixel cells. Cell 5 has its top-left corner at (58, 35).
		// Walls are 31 pixels long, so neighbouring walls meet at the corners.
		for (int i = 0; i < 16; ++i) {
			if ((board[i] & wallTop) == wallTop)
				graphics.fillRect(28 + (i % 4) * 30,
						5 + (i / 4) * 30, 31, 1);

			// Bit 16 draws the cell's left wall.
			if ((board[i] & wallLeft) == wallLeft)
				graphics.fillRect(28 + (i % 4) * 30,
						5 + (i / 4) * 30, 1, 31);

			if ((board[i] & wallBottom) == wallBottom)
				graphics.fillRect(28 + (i % 4) * 30,
						5 + (i / 4) * 30 + 30, 31, 1);

			if ((board[i] & wallRight) == wallRight)
				graphics.fillRect(28 + (i % 4) * 30
						+ 30, 5 + (i / 4) * 30, 1, 31);
		}

		if (NEXT_BLOCK == subState && lastAnswer == answerNo) {
			String answerText = countSquares() + "";
			fonts[0].charsWidth(answerText.toCharArray());
			int height = fonts[0].height;
			int y = 52 - height;

			fonts[0].charsWidth(answerText.toCharArray());
			fonts[0].drawString(graphics, answerText, 88, y + (height >> 1) + 1, Graphics.VCENTER | Graphics.HCENTER);
		}

		timerX = 89;
		timerY = 195;
	}

	private static final int CURSOR_INDEX = 2;

	private static void drawCube(Graphics graphics) {
		graphics.drawImage(imgs[4], 0, 0, Graphics.TOP | Graphics.LEFT);

		graphics.drawImage(imgs[1], 88, 155, Graphics.VCENTER | Graphics.HCENTER);

		if (subState == PLAY_GAME && baseTime % 400 >= 200) {
			// board[2] must be 0 or 1, and roundTexts[0] at least two characters long, for both
			// substrings to be valid.
			final String s1 = roundTexts[0].substring(0, board[CURSOR_INDEX]);
			final String s2 = roundTexts[0].substring(board[CURSOR_INDEX] + 1, 2);
			fonts[0].drawString(graphics, s1 + "#" + s2, 91, 155, Graphics.VCENTER | Graphics.HCENTER);
		} else {
			fonts[0].drawString(graphics, roundTexts[0], 91, 155, Graphics.VCENTER | Graphics.HCENTER);
		}

		graphics.drawImage(imgs[7], 28, 208, Graphics.BOTTOM | Graphics.HCENTER); // left
		graphics.drawImage(imgs[8], 148, 208, Graphics.BOTTOM | Graphics.HCENTER); // right

		fonts[0].setStyle(1);
		sprites[1].drawFrame(graphics, 2, 15, 187, (byte) 0); // left
		fonts[0].drawString(graphics, rightCount + "", 37, 187, Graphics.VCENTER | Graphics.HCENTER);
		sprites[1].drawFrame(graphics, 3, 161, 187, (byte) 0); // right
		fonts[0].drawString(graphics, wrongCount + "", 139, 187, Graphics.VCENTER | Graphics.HCENTER);

		sprites[10].drawFrame(graphics, 0, 88, 65, (byte) 0);

		int x = 0;
		int y = 0;

		// isometric stack of 4x4x4 cubes, layer by layer
		for (int i = 0; i < 4; ++i) {
			for (int j = 0; j < 4; ++j) {
				x = 88 - j * 12;
				y = 65 - i * 13 + j * 6;

				for (int k = 0; k < 4; ++k) {
					if (blockGrid[j][k][i]) {
						sprites[9].drawFrame(graphics, j % 2, x, y, (byte) 0);
					}
					x += 12;
					y += 6;
				}
			}

		}

		if (NEXT_BLOCK == subState && lastAnswer == answerNo) {
			// CURSOR_INDEX - 1 reads board[1].
			final String answerText = board[CURSOR_INDEX - 1] + "";
			fonts[0].charsWidth(answerText.toCharArray());
			int height = fonts[0].height;
			int y2 = 52 - height;

			fonts[0].charsWidth(answerText.toCharArray());
			fonts[0].drawString(graphics, answerText, 88, y2 + (height >> 1) + 1, Graphics.VCENTER | Graphics.HCENTER);
		}

		timerX = 89;
		timerY = 195;
	}

	private static void initMonkeys() {
		board = new short[66];

		final int x = 27 + ((176 - imgs[3].getWidth()) >> 1);
		int select = 0;

		// 12 slots of 5 values: rotation, state, x, y, marker flag
		for (int i = 0; i < 60; i += 5) {
			board[i + 0] = 0;
			board[i + 2] = (short) (x + select % 3 * 43);
			board[i + 3] = (short) (22 + select / 3 * 35);
			select += 1;
			board[i + 1] = 5;
		}

		// A slot that is already marked is drawn again without counting. The loop ends only after
		// difficulty + 1 distinct slots are marked, so difficulty + 1 must not exceed the number
		// of slots randomRange can return.
		for (int i = 0; i <= difficulty;) {
			final int marked = randomRange(0, 11) * 5;

			if (board[marked + 1] != 4) {
				board[marked + 1] = 4;
				board[marked + 4] = 1;

				++i;
			}
		}

		board[65] = 0;
	}

	private static void drawFarm(Graphics graphics) {
		graphics.drawImage(imgs[5], 0, 0, Graphics.TOP | Graphics.LEFT);

		graphics.drawImage(imgs[1], 23, 208, Graphics.BOTTOM | Graphics.HCENTER); // left
		graphics.drawImage(imgs[1], 153, 208, Graphics.BOTTOM | Graphics.HCENTER); // right

		graphics.drawImage(imgs[18], 88, 0, Graphics.TOP | Graphics.HCENTER); // top

		final int Y_START = 25;

		sprites[11].drawFrame(graphics, 0, 88, Y_START, (byte) 0);

		sprites[11].drawFrame(graphics, 2, 88, Y_START, (byte) 0);

		for (int i = 0; i < 3; ++i) {
			// entries holds five records of four ints. A record is drawn only in pass i when its
			// first value equals i, and a last value of -1 hides it.
			for (int j = 0; j < 20; j += 4) {
				if (entries[j + 0] != i || entries[j + 3] == -1) {
					continue;
				}

				int frame = (entries[j + 3] == 0) ? 1 : 2;
				final short frameOffset = sprites[11].frameOffsets[frame];
				final int wide = sprites[11].readValue(sprites[11].frameData, frameOffset
						+ 1);

				// A last value of 0 clips the record to the left of 88 + wide. Any other value
				// clips it to the right.
				if (entries[j + 3] == 0) {
					graphics.setClip(0, 0, 88 + wide, 208);
				} else {
					graphics.setClip(88 + wide, 0, 176, 208);
				}

				sprites[11].drawAnimation(graphics, i, baseTime,
						entries[j + 1] >> 10, Y_START
								+ sprites[11].getFrameHeight(0), true);
				font.drawString(graphics, "" + "" + j % 4, entries[j + 1], 104,
						Graphics.VCENTER | Graphics.HCENTER);
			}

		}

		// The full clip is restored before frame 1 is drawn over the entries.
		graphics.setClip(0, 0, 176, 208);
		sprites[11].drawFrame(graphics, 1, 88, Y_START, (byte) 0);

		if (subState == PLAY_GAME || subState == NEXT_BLOCK) {
			int y = Y_START;

			for (int i = 0; i < 3; i++) {
				String str = "_";

				// board[7] counts the characters already entered. The next position blinks blank
				// for part of every 200-tick period, and later positions show "_". roundTexts needs
				// at least board[7] entries.
				if (i < board[7]) {
					str = roundTexts[i] + "";
				} else if (i == board[7] && (baseTime % 200) <= 100) {
					str = " ";
				}

				sprites[11].drawFrame(graphics, 9 + i, 38, y, (byte) 0);
				final int y2 = y + sprites[11].getFrameHeight(9 + i);
				fonts[0].drawString(graphics, str, 38, y2, (Graphics.TOP | Graphics.HCENTER));
				y = y2 + fonts[0].height;
			}
		}

		if (subState == NEXT_BLOCK) {
			graphics.setClip(0, 0, 176, 208);
			int y = Y_START;

			for (int i = 0; i < 3; i++) {
				sprites[11].drawFrame(graphics, 9 + i, 88 + 50, y, (byte) 0);
				final int y2 = y + sprites[11].getFrameHeight(9 + i);

				fonts[0].drawString(graphics, board[0 + i] + "", 88 + 50,
						y2, (Graphics.TOP | Graphics.HCENTER));
				y = y2 + fonts[0].height;
			}
		}

		fonts[0].setStyle(0);
		sprites[1].drawFrame(graphics, 2, 18, 181, (byte) 0); // left
		fonts[0].drawString(graphics, rightCount + "", 44, 181, Graphics.VCENTER | Graphics.HCENTER);
		sprites[1].drawFrame(graphics, 3, 158, 181, (byte) 0); // right
		fonts[0].drawString(graphics, wrongCount + "", 132, 181, Graphics.VCENTER | Graphics.HCENTER);

		timerX = 89;
		timerY = 180;
	}


    private static void drawClocks(Graphics graphics) {
        graphics.drawImage(imgs[0], 0, 0, 20);
        graphics.drawImage(imgs[2], 88, 0, 17);
        timerX = 89;
        timerY = 25;
        drawTimer(graphics);
        fonts[0].setStyle(0);
        sprites[1].drawFrame(graphics, 2, 23, 160, (byte) 0);
        fonts[0].drawString(graphics, new StringBuffer().append(rightCount).append("").toString(), 23, 185, 3);
        sprites[1].drawFrame(graphics, 3, 153, 160, (byte) 0);
        fonts[0].drawString(graphics, new StringBuffer().append(wrongCount).append("").toString(), 153, 185, 3);
        // board holds two 4-short records here, at 0 and 4: two angle inputs, then x and y.
        // Entries 8..14 are also read below, so board must have at least 15 entries when this
        // runs.
        for (int slot = 0; slot < 8; slot += 4) {
            sprites[0].setPalette(0);
            int px = board[slot + 2];
            if (subState == 5) {
                int span = board[6] - 88;
                // The slide offset shrinks from the full span to 0 as actionCount goes 0..1000 and
                // stays 0 after that. At actionCount 250 it is 750 * span / 1000. Slot 0 moves
                // right by it and slot 4 moves left, so both settle at their stored x.
                int shift = (1000 - (actionCount > 1000 ? 1000 : actionCount)) * span / 1000;
                px -= slot == 0 ? -shift : shift;
            }
            short animTime = 0;
            byte transform = 0;
            if ((SHOW_TIMES == subState || NEXT_BLOCK == subState) && slot == 0) {
                animTime = board[14];
                transform = (byte) board[13];
            }
            // When drawAnimation returns -1, the frame in board[14] restarts at 0 and the transform in
            // board[13] toggles between 0 and 1.
            if (-1 == sprites[0].drawAnimation(graphics, 1, animTime, px, board[slot + 3], transform, false)) {
                board[14] = 0;
                board[13] = (short) (transform == 0 ? 1 : 0);
            }
            sprites[0].drawFrame(graphics, 0, px, board[slot + 3], (byte) 0);
            sprites[0].drawAnimation(graphics, 2, animTime, px, board[slot + 3], transform, false);
            graphics.setColor(7218726);
            // The lookups return values with 10 fraction bits, so a result of 1024 puts the end
            // point 10 pixels out on this line and 23 pixels out on the second. The added term
            // scales board[slot] by 30/59, so 59 adds 30.
            int hourAngle = angleFromSmall(board[slot + 1]) + 30 * board[slot + 0] / 59;
            int hourX = (int) (px + (cos(hourAngle) * 10L >> 10));
            int hourY = (int) (board[slot + 3] + (sin(hourAngle) * 10L >> 10));
            drawThickLine(graphics, px, board[slot + 3], hourX, hourY);
            int minuteAngle = angleFromLarge(board[slot + 0]);
            int minuteX = (int) (px + (cos(minuteAngle) * 23L >> 10));
            int minuteY = (int) (board[slot + 3] + (sin(minuteAngle) * 23L >> 10));
            drawThickLine(graphics, px, board[slot + 3], minuteX, minuteY);
            if (SHOW_TIMES == subState || NEXT_BLOCK == subState) {
                fonts[0].setStyle(1);
                fonts[0].drawString(graphics, formatTime(board[11]), 88, 41, 17);
            }
        }
        graphics.drawImage(imgs[1], board[8], 208, 33);
        fonts[0].setStyle(1);
        if (subState == PLAY_GAME && baseTime % 400L >= 200L) {
            // For half of every 400-unit period of baseTime, the character at index board[10] is
            // shown as '#'. roundTexts[0] must have at least 5 characters and board[10] must be in
            // 0..4; for example, "12345" at index 2 shows "12#45".
            String left = roundTexts[0].substring(0, board[10]);
            String right = roundTexts[0].substring(board[10] + 1, 5);
            fonts[0].drawString(graphics, new StringBuffer().append(left).append("#").append(right).toString(), board[8] + 3, board[9], 3);
            return;
        }
        fonts[0].drawString(graphics, roundTexts[0], board[8] + 3, board[9], 3);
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
        // listMode 1, 2 and 3 pick the header content. Any other value draws only the frame.
        if (this.listMode == 2) {
            sprites[8].drawFrame(graphics, 3, 145, y - 15, (byte) 0);
            font.drawString(graphics, "PTS", 90, y - 15, 3);
            font.drawString(graphics, labels[79], 10, y - 15, 6);
            return;
        }
        if (this.listMode == 1) {
            font.drawString(graphics, labels[78], 10, y - 15, 6);
            int dotX = 101;
            int dot = 0;
            while (dot < 3) {
                sprites[8].drawFrame(graphics, dot, dotX, y - 15, (byte) 0);
                dot++;
                dotX += 26;
            }
            return;
        }
        if (this.listMode == 3) {
            font.drawString(graphics, labels[19], 10, y - 15, 6);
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

    private static byte getMedal(int value) {
        // medalScores holds three descending thresholds per difficulty, so difficulty must be
        // 0..2. At difficulty 1, 400 and up gives 0, 350 and up gives 1, 315 and up gives 2, and
        // anything lower gives -1.
        if (value >= medalScores[(difficulty * 3) + 0]) {
            return 0;
        }
        if (value >= medalScores[(difficulty * 3) + 1]) {
            return 1;
        }
        if (value >= medalScores[(difficulty * 3) + 2]) {
            return 2;
        }
        return -1;
    }

    private static void countMedal() {
        // medalCounts holds three counters per world, so board[5] must be 0..2.
        medalCounts[(world * 3) + board[5]] = (short) (medalCounts[(world * 3) + board[5]] + 1);
    }

    private static boolean recordScore(int value) {
        // timeRecords holds two shorts per world: the best value and its time in whole seconds
        // (playTime / 1000). A higher value always replaces the record. An equal value replaces it
        // only with a smaller time, so 500 at 80 s beats a stored 500 at 90 s.
        if (value > timeRecords[world * 2]) {
            timeRecords[world * 2] = (short) value;
            timeRecords[(world * 2) + 1] = (short) (playTime / 1000);
            return true;
        }
        if (value != timeRecords[world * 2] || playTime / 1000 >= timeRecords[(world * 2) + 1]) {
            return false;
        }
        timeRecords[world * 2] = (short) value;
        timeRecords[(world * 2) + 1] = (short) (playTime / 1000);
        return true;
    }

    private static void computeResults() {
        // board is reallocated at 6 entries, which drops the previous screen's data.
        // drawResultPanel reads entries 0..5.
        board = new short[6];
        // The percentage falls linearly from 100 as playTime passes the world's first threshold,
        // and the second threshold is the time span that takes it to 0. The result is clamped to
        // 0..100. Thresholds hold 16 entries per difficulty and 2 per world. For example, with
        // thresholds 60000 and 30000 and playTime 75000, the result is 100 - 15000*100/30000 = 50.
        // A zero second threshold throws ArithmeticException.
        int raw = 100 - (((playTime - thresholds[(world * 2) + (difficulty * 16)]) * 100) / thresholds[((world * 2) + (difficulty * 16)) + 1]);
        int pct = raw > 100 ? 100 : raw < 0 ? 0 : raw;
        int baseA = rightCount * rightPoints[difficulty];
        int baseB = wrongCount * wrongPoints[difficulty];
        // wrongPoints are negative, so each wrongCount subtracts. For example, at difficulty 0 with
        // rightCount 10, wrongCount 3 and pct 50: (200 - 45) * 50 / 100 = 77.
        int total = ((baseA + baseB) * pct) / 100;
        board[0] = (short) pct;
        board[1] = (short) baseA;
        board[2] = (short) baseB;
        board[3] = (short) (total < 0 ? 0 : total);
        int unit = 10 * rightPoints[difficulty];
        // This uses the unclamped total, so it can be negative even when board[3] is 0.
        // Continuing the example, 77 * 100 / 200 gives 38.
        board[4] = (short) ((total * 100) / unit);
    }

    public static void drawResultPanel(Graphics graphics) {
        // An image shorter than the screen is tiled downward until it covers all 208 rows.
        if (imgs[21].getHeight() < 208) {
            graphics.setClip(0, 0, 176, 208);
            int rowY = 0;
            while (true) {
                if (rowY >= 208) {
                    break;
                }
                graphics.drawImage(imgs[21], 88, rowY, 17);
                rowY = rowY + imgs[21].getHeight();
            }
        } else {
            graphics.drawImage(imgs[21], 88, 0, 17);
        }
        graphics.drawImage(imgs[2], 88, 0, 17);
        if (board[5] != -1) {
            sprites[7].setPalette(board[5]);
            graphics.drawImage(imgs[11], 88, 40, 3);
            sprites[7].drawFrame(graphics, 0, 88, 40, (byte) 0);
            font.drawString(graphics, labels[95 + board[5]], 88, 10, 17);
        } else {
            font.drawString(graphics, labels[100], 88, 10, 17);
        }
        drawFramedPanel(graphics, 0, 65, 176, 55, 198, 33, 78, 6, 10, Palette.frame, 29117, 3);
        // This spreads four text rows with five equal gaps over the 55-pixel panel. A lineHeight
        // of 10 gives gaps of 3.
        int gap = ((55 - (4 * font.height)) / 5);
        int rowTop = 65 + gap;
        font.drawString(graphics, new StringBuffer().append(labels[101]).append(": ").append(rightCount).append("  X ").append(rightPoints[difficulty]).append("=").append(board[1]).toString(), 88, rowTop, 17);
        int row2 = rowTop + (gap + font.height);
        font.drawString(graphics, new StringBuffer().append(labels[102]).append(": ").append(wrongCount).append("  X ").append(wrongPoints[difficulty]).append("=").append(board[2]).toString(), 88, row2, 17);
        int row3 = row2 + (gap + font.height);
        font.drawString(graphics, new StringBuffer().append(labels[103]).append(": ").append(formatTime(playTime / 1000)).append(" ").append(board[0]).append("%").toString(), 88, row3, 17);
        int row4 = row3 + (gap + font.height);
        font.drawString(graphics, new StringBuffer().append(labels[99]).append(": ").append(board[3]).toString(), 88, row4, 17);
        drawFramedPanel(graphics, 0, 122, 110, 70, 198, 33, 78, 6, 10, Palette.frame, 29117, 3);
        graphics.setClip(0, 0, 176, 208);
        graphics.drawImage(imgs[12], 176, 208, 40);
    }

    private void initBrainChart() {
        imgs[5] = ResourceLoader.loadImage("fondomemoria.png");
        imgs[16] = ResourceLoader.loadImage("cabezon.png");
        board = new short[12];
        // A non-empty history snapshots stats into new counters. firstRun copies counters into stats and
        // is consumed here. Otherwise stats move halfway toward counters. Both later branches need
        // counters to exist.
        if (historyTop != -1) {
            counters = new short[4];
            counters[0] = stats[0];
            counters[1] = stats[1];
            counters[2] = stats[2];
            counters[3] = stats[3];
            subState = 3;
        } else if (firstRun) {
            stats[0] = counters[0];
            stats[1] = counters[1];
            stats[2] = counters[2];
            stats[3] = counters[3];
            subState = 3;
            firstRun = false;
        } else {
            // The shift applies to the sum, because + binds tighter than >>, so this averages the
            // two values: 100 and 60 give 80.
            stats[0] = (short) (stats[0] + counters[0] >> 1);
            stats[1] = (short) (stats[1] + counters[1] >> 1);
            stats[2] = (short) (stats[2] + counters[2] >> 1);
            stats[3] = (short) (stats[3] + counters[3] >> 1);
            subState = 2;
        }
        board[8] = stats[0];
        board[9] = stats[1];
        board[10] = stats[2];
        board[11] = stats[3];
        // The span is 10 * 80, so a value of 800 reaches the full 37-pixel horizontal or
        // 45-pixel vertical radius around (88, 104); 400 lands 18 pixels out. Points 0..3 come
        // from counters and points 4..7 from stats.
        int span = 10 * rightPoints[2];
        board[0] = (short) (88 - ((37 * counters[0]) / span));
        board[1] = (short) (104 - ((45 * counters[1]) / span));
        board[2] = (short) (88 + ((37 * counters[2]) / span));
        board[3] = (short) (104 + ((45 * counters[3]) / span));
        board[4] = (short) (88 - ((37 * board[8]) / span));
        board[5] = (short) (104 - ((45 * board[9]) / span));
        board[6] = (short) (88 + ((37 * board[10]) / span));
        board[7] = (short) (104 + ((45 * board[11]) / span));
    }

    private void layoutRecords() {
        rowHeight = (font.height * 3) + 12;
        lastIndex = rowHeight * 4;
        setupList(subState == 1 ? 1 : 2, new int[]{3, 55, 170, 130}, 4, rowHeight, 0, false, 1, null);
    }

    /**
     * This returns only the change, which callers add to the start value. For example, 60 to 100
     * at t 250 of 1000 gives 10.
     */
    private static int interpolate(int from, int to, int t, int duration) {
        return ((to - from) * t) / duration;
    }

    private void drawBrainChart(Graphics graphics) {
        graphics.setColor(15709920);
        graphics.drawImage(imgs[5], 0, 0, 20);
        graphics.drawImage(imgs[16], 88, 109, 3);
        // From state 4 on, the chart shows the end values. In state 3 it follows actionCount.
        int progress = subState > 3 ? 1000 : actionCount;
        int w0 = counters[0];
        int w1 = counters[1];
        int w2 = counters[2];
        int w3 = counters[3];
        int p0 = board[0];
        int p1 = board[1];
        int p2 = board[2];
        int p3 = board[3];
        if (subState >= 3) {
            w0 += interpolate(counters[0], stats[0], progress, 1000);
            w1 += interpolate(counters[1], stats[1], progress, 1000);
            w2 += interpolate(counters[2], stats[2], progress, 1000);
            w3 += interpolate(counters[3], stats[3], progress, 1000);
            p0 += interpolate(board[0], board[4], progress, 1000);
            p1 += interpolate(board[1], board[5], progress, 1000);
            p2 += interpolate(board[2], board[6], progress, 1000);
            p3 += interpolate(board[3], board[7], progress, 1000);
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
        drawSoftKeys(graphics, historyTop == -1 ? 1 : 4);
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


  private static void generatePuzzle()
  {
    short previous;

    switch(world)
    {
      default:
        break;
        case 0:
        {
          generatePermutation();
        } break;
        case 1:
        {
          // Read before generateRoman replaces board; it is 0 when there is no board yet.
          previous=0;
          if(board!=null)
          {
            previous=board[2];
          }
          do
          {
            generateRoman();
          }
          while((previous==board[2])||(fonts[1].charsWidth(roundTexts[0].toCharArray())>156));// regenerate until the value changes and the numeral fits
        } break;
        case 2:
        {
          generateTime();
        } break;
        case 3:
        {
          generateSums();
        } break;
        case 4:
        {
          initMonkeys();
        } break;
        case 5:
        {
          initFarm();
        } break;
        case 6:
        {
          generateLayout();
        } break;
        case 7:
        {
          generateBlocks();
        } break;
    }
  }

  /**
   * Worlds 0, 2, 4 and 5 start in sub-state 5, the others in 6; any other world changes nothing.
   */
  private static void initTimerForMode()
  {
    byte mode=0;

    switch(world)
    {
      default:
        return;
      case 0:
      {
        mode=5;
      } break;
      case 1:
      {
        mode=6;
      } break;
      case 2:
      {
        mode=5;
      } break;
      case 3:
      {
        mode=6;
      } break;
      case 4:
      {
        mode=5;
      } break;
      case 5:
      {
        mode=5;
      } break;
      case 6:
      {
        mode=6;
      } break;
      case 7:
      {
        mode=6;
      } break;
    }

    subState=mode;
    actionCount=0;
  }

  private static void initLimitForMode()
  {
    byte mode=0;

    switch(world)
    {
      default:
        return;
      case 0:
      {
        mode=5;
      } break;
      case 1:
      {
        mode=6;
      } break;
      case 2:
      {
        mode=5;
      } break;
      case 3:
      {
        mode=6;
      } break;
      case 4:
      {
        mode=5;
      } break;
      case 5:
      {
        mode=5;
      } break;
      case 6:
      {
        mode=6;
      } break;
      case 7:
      {
        mode=6;
      } break;
    }

    subState=mode;
    actionCount=0;
  }

  private static boolean checkTimeReached()
  {
    boolean result=false;

    // Fires once the running total in board[11] covers the way from the start to the target (the
    // start is the time shown less the total, modulo 12 hours), so a step that jumps past the
    // target still stops there. The overshoot is taken back from the minute and from the total. For
    // example, 30 minutes needed and a total of 35 give delta 5, and the minute returns 5 earlier.
    int    needed=((board[(4)+1]-board[ 1])*60+board[(4)]-board[0]+board[11]+1440)%720;
    if(board[11]>=needed)
    {
      int    delta=board[11]-needed;

      board[11]-=delta;
      board[ 0]-=delta;
      if(board[0]<0)
      {
        board[ 0]+=60;
        board[ 1]-=1;
        if(board[ 1]<12)
        {
          board[ 1]+=12;
        }
      }

      // rightCount counts answers matching the running total and wrongCount the others; paintHud draws
      // them left and right.
      if(board[11]==parseTime(roundTexts[0]))
      {
        lastAnswer=answerYes;
        rightCount++;
      }
      else
      {
        lastAnswer=answerNo;
        wrongCount++;
      }

      result=true;
      subState=NEXT_BLOCK;
      actionCount=0;
    }
    else
    {
      // Carries into the hour modulo 12: minute 55 plus a step of 10 becomes minute 5 of the next
      // hour.
      board[ 0]+=board[12];
      if(board[0]>=60)
      {
        board[ 0]-=60;
        board[ 1]+=1;
        if(board[1]>=12)
        {
          board[1]-=12;
        }
      }
      board[11]+=board[12];
    }

    return(result);
  }

  private static void initFarm()
  {
    board   =new short[(3*3)];
    // Five records of four ints: lane, position, speed, state. State -1 is free, 0 moves in and
    // adds to its lane count, 1 moves out and takes from it.
    entries=new int[ 20];
    roundTexts   =new String[3];
    for(int i=0;(i<3);i++)
    {
      roundTexts[i]=new String(new char[]
       { '_' });
    }
    board
     [6]=(short)randomRange(0,2);
    for(int i=0;(i<20);i+=4)
    {
      entries[i+3]=-1;
    }

    board
     [4]=4100;
    board
     [8]=0;
  }

  /**
   * Speed is in 1/1024-pixel units per update. Lane 1 at difficulty 2 gives 2*733+366 = 1832,
   * about 1.8 pixels.
   */
  private static short scaleSpeed(int lane)
  {
    return(short)((lane+1)*733+((difficulty==2)?(1):(0))*366);
  }

  /**
   * Scans the three lane counts cyclically from a random start. Returns the first lane above 0, or
   * -1 when all are empty.
   */
  private static int findOccupiedLane()
  {
    int result=-1;

    int start=randomRange(0,2);

    for(int i=0;(i<3);i++)
    {
      if(board[0+(start+i)%3]>0)
      {
        result=(start+i)%3;
        break;
      }
    }

    return(result);
  }

  private static void updateAnimals()
  {
    boolean allFree=true;

    board[8]+=80;
    board[3]-=80;

    // Spawning stops once elapsed time reaches 10000 plus 5000 per difficulty level.
    if(board[8]<10000+difficulty*5000)
    {
      if(board[3]<=0)
      {
        board[3]=(short)randomRange(499,1000-difficulty*250);
        for(int i=0;(i<20);i+=4)
        {
          if((entries[i+3]==-1)&&(board[0+i%4]<9))
          {
            entries[i+0]=(short)((board[6]+randomRange(0,(difficulty==0)?(1):(2)))%3);
            entries[i+2]=scaleSpeed(entries[i+0]);
            // -102400 is -100 pixels and 59392 is 58 pixels in the 10-bit fixed point below.
            entries[i+1]=-102400;
            entries[i+3]= 0;
            break;
          }
        }
      }
      board[4]-=80;
      if(board[4]<=0)
      {
        board[4]=(short)randomRange(500,700);
        for(int i=0;(i<20);i+=4)
        {
          int lane=findOccupiedLane();
          if((entries[i+3]==-1)&&(lane!=-1))
          {
            entries[i+3]=1;
            entries[i+0]=lane;
            // counted out as it leaves, so findOccupiedLane sends no more animals out than a lane holds
            board[0+lane]-=1;
            entries[i+2]=scaleSpeed(entries[i+0]);
            entries[i+1]=59392;
            break;
          }
        }
      }
    }

    for(int i=0;(i<20);i+=4)
    {
      if(entries[i+3]!=-1)
      {
        allFree=false;
        entries[i+1]+=entries[i+2];
        int frame=(entries[i+3]==0)?(1):(2);
        short frameOffset=sprites[11].frameOffsets[frame];
        int limit=88+sprites[11].readValue
         (sprites[11].frameData,frameOffset+1);
        if(entries[i+3]==0)
        {
          // positions are fixed-point with 10 fractional bits
          if((entries[i+1]>>10)<=limit)
          {
            continue;
          }
          board[0+entries[i+0]]+=1;
        } else
        {
          if((entries[i+1]>>10)<=176)
          {
            continue;
          }
        }
        entries[i+3]=-1;
      }
    }

    // Ends only after 15000 and with every record free, so entries in flight always finish.
    if((board[8]>15000)&&(allFree==true))
    {
      subState=PLAY_GAME;
    }
  }

  private static void paintHud(Graphics graphics)
  {
    graphics.drawImage(imgs[1],88,160,3);

    int slot;

    slot=17;
    if(GameCanvas.world==7)
    {
      slot=2;
    }

    // show '#' at the cursor position during every other 200-unit period
    if( (GameCanvas.subState==PLAY_GAME)&&(baseTime%400L>=200L) )
    {
      // The label is taken as two characters, so the cursor must be 0 or 1.
      String before=roundTexts[0].substring(0,board[slot]);
      String after =roundTexts[0].substring(  board[slot]+1,2);
      fonts[0].drawString(graphics,new StringBuffer().append(before).append("#").append(after).toString(),91,160,3);
    } else
    {
      fonts[0].drawString(graphics,roundTexts[0],91,160,3);
    }

    graphics.drawImage(imgs[7],28,208,33);
    graphics.drawImage(imgs[8],148,208,33);

    GameCanvas.fonts[0].setStyle(1);
    GameCanvas.sprites[1].drawFrame(graphics,2,15,187,(byte)0);
    GameCanvas.fonts[0].drawString(graphics,new StringBuffer().append(rightCount).append("").toString(),37,187,3);
    GameCanvas.sprites[1].drawFrame(graphics,3,161,187,(byte)0);
    GameCanvas.fonts[0].drawString(graphics,new StringBuffer().append(wrongCount).append("").toString(),139,187,3);
  }

  private static void setTopBit(int column,int row)
  {
    int cell=column+(row*4);
    board[cell]|=wallTop;
  }

  /**
   * Bottom edge of a cell: the top of the cell below, or wallBottom on row 3.
   */
  private static void setBottomBit(int column,int row)
  {
    int cell=column+(row*4);

    if(row==3)
    {
      board[cell]|=wallBottom;
    } else
    {
      board[cell+4]|=wallTop;
    }
  }

  /**
   * Right edge of a cell: the left of the next cell, or wallRight in column 3.
   */
  private static void setRightBit(int column,int row)
  {
    int cell=column+(row*4);

    if(column==3)
    {
      board[cell]|=wallRight;
    } else
    {
      board[cell+1]|=wallLeft;
    }
  }

  private static void setLeftBit(int column,int row)
  {
    int cell=column+(row*4);
    board[cell]|=wallLeft;
  }

  /**
   * Draws only the outline: one cell each of the top row, bottom row, left column and right column
   * per step.
   */
  private static void outlineSquare(int column,int row,int size)
  {
    for(int k=0;k<size;k++)
    {
      setTopBit(column+k,row);

      setBottomBit(column+k,row+size-1);
      setLeftBit(column,row+k);
      setRightBit(column+size-1,row+k);
    }
  }

  /**
   * Checks the edge below a square's bottom row. An index of 16 to 19 means the square touches the
   * bottom border, so the edge is read as wallBottom on the row-3 cell above. Returns true when the
   * edge is missing.
   */
  private static boolean hasBottomOpening(int cell)
  {
    if((cell/4)==4)
    {
      if((board[cell-4]&wallBottom)!=wallBottom)
      {
        return true;
      } else
      {
        return false;
      }
    } else
    {
      if((board[cell]&wallTop)!=wallTop)
      {
        return true;
      } else
      {
        return false;
      }
    }
  }

  /**
   * Checks the edge right of a square's last column. When the index wraps to column 0, the square
   * touches the right border, so the edge is read as wallRight on the column-3 cell just before
   * it.
   */
  private static boolean hasRightOpening(int cell)
  {
    if((cell%4)==0)
    {
      if((board[cell-1]&wallRight)!=wallRight)
      {
        return true;
      } else
      {
        return false;
      }
    } else
    {
      if((board[cell]&wallLeft)!=wallLeft)
      {
        return true;
      } else
      {
        return false;
      }
    }
  }

  /**
   * True only when all four sides of the square are fully drawn; lines crossing its inside do not
   * matter. Squares sticking out of the 4x4 grid are rejected before any cell is read.
   */
  private static boolean isClosedSquare(int column,int row,int size)
  {
    int cell=column+(row*4);

    if((column+size>4)
     ||(row+size>4))
    {
      return false;
    }

    for(int k=0;k<size;k++)
    {
      if((board[cell+k]&wallTop)!=wallTop)
      {
        return false;
      }
      if(hasBottomOpening(cell+k+size*4))
      {
        return false;
      }
      if((board[cell+k*4]&wallLeft)!=wallLeft)
      {
        return false;
      }
      if(hasRightOpening(cell+size+k*4))
      {
        return false;
      }
    }

    return true;
  }

  private static int countSquares()
  {
    int result=0;

    for(int size=1;size<5;size++)
    {
      for(int r=0;r<4;r++)
      {
        for(int c=0;c<4;c++)
        {
          if(isClosedSquare(c,r,size))
          {
            result++;
          }
        }
      }
    }

    return(result);
  }

  private static void generateLayout()
  {
    roundTexts  =new String[1];
    roundTexts[0]=new String(new char[]
     {
      '_', '_'
     });

    board   =new short[18];

    // The outer frame is always drawn, so countSquares finds at least one square. Pieces of
    // side 1 to 3 lie wholly inside the grid.
    outlineSquare(0,0,4);

    int pieces=randomRange(1,(difficulty+1)*3);

    for(int i=0;i<pieces;i++)
    {
      int size=randomRange(1,3);
      int col =randomRange(0,4-size);
      int row =randomRange(0,4-size);
      outlineSquare(col,row,size);
    }
  }

  private static void generateSums()
  {
    roundTexts  =new String[1];
    roundTexts[0]=new String(new char[]
    { '_', '_', '.', '_','_' });

    board   =new short[16];

    for(int i=0;(i<12);i+=2)
    {
      board[i+0]=randomAmount(difficulty);
    }

    board[15]=0;

    int total=0;

    for(int i=0;i<3;i++)
    {
      int slot;

      // A non-zero factor marks a slot as taken, so the three slots differ; with six slots this
      // always ends.
      do
      {
        slot=randomRange(0,5);
      }
      while(board[slot*2+1]!=0);

      short factor=(short)randomRange(1,3);
      total+=factor*board[slot*2+0];
      board[slot*2+1]=factor;
    }

    board[13]=(short)total;

    // board[14] adds a further random multiple of points on top of the exact sum in board[13].
    board[14]=
     (short)(randomAmount(difficulty)*randomRange(1,3)+board[13]);
  }

  private static void generateTime()
  {
    roundTexts  =new String[1];
    roundTexts[0]=new String(new char[]
     { '_','_',':','_','_' } );

    // Start hour and minute sit in [1] and [0], the target hour and minute in [5] and [4], as
    // checkTimeReached compares them.
    board   =new short[15];

    board[2]=44;
    board[3]=80;
    board[6]=132;
    board[7]=80;
    board[8]=88;
    board[9]=180;

    // pick a start and a target time until they differ
    do
      switch(difficulty)
      {
        // Difficulty 0 uses whole hours, 1 multiples of 15 minutes and 2 multiples of 5.
        // difficulty must be 0, 1 or 2 for this loop to end.
        case 0:
        {
          board[1]=(short)randomRange(0,11);
          board[0]=0;

          board[5]=(short)randomRange(0,11);
          board[4]=0;
        } break;
        case 1:
        {
          board[1]=(short)randomRange(0,11);
          board[0]=(short)(randomRange(0,3)*15);

          board[5]=(short)randomRange(0,11);
          board[4]=(short)(randomRange(0,3)*15);
        } break;
        case 2:
        {
          board[1]=(short)randomRange(0,11);
          board[0]=(short)(randomRange(0,3)*5);

          board[5]=(short)randomRange(0,11);
          board[4]=(short)(randomRange(0,3)*5);
        } break;
      }
    while(
     (board[1]==board[5])
      &&
      (board[4]==board[0])
       );
  }

  private static void generatePermutation()
  {
    board   =new short[44];

    int count=0;
    // (difficulty+1)*3 distinct values are drawn from 1 to 9, so difficulty above 2 would need
    // more than nine.
    int[] values=new int[(difficulty+1)*3];

    while(count<values.length)
    {
      boolean done=false;
      while(done==false)
      {
        int candidate=randomRange(1,9);
        if(-1==indexOf(values,candidate))
        {
          values[count]=candidate;
          count++;
          done=true;
        }
      }
    }

    int[] sorted=new int[(difficulty+1)*3];
    for(int i=0;(i<values.length);i++)
    {
      sorted[i]=values[i];
    }
    for(int i = 0;i<sorted.length;i++)
    {
      for(int j = i;j<sorted.length;j++)
      {
        if(sorted[i]>sorted[j])
        {
          int swap=sorted[i];
          sorted[i]=sorted[j];
          sorted[j]=swap;
        }
      }
    }

    int[] ranks=new int[(difficulty+1)*3];

    for(int i=0;(i<ranks.length);i++)
    {
      ranks[i]=-1;
    }

    // A rank is the value's index in the ascending copy. Values are distinct, so the ranks run 0
    // to n-1 without repeats.
    for(int i=0;(i<ranks.length);i++)
    {
      if(-1==ranks[i])
      {
        ranks[i]=indexOf(sorted,values[i]);
      }
    }

    for(int i=0;(i<ranks.length);i++)
    {
      board[i*DATA_LENGTH+VALUE_INDEX]=(short)values[i];
      board[i*DATA_LENGTH+1]=(short)ranks[i];
      board[i*DATA_LENGTH+TYPE_INDEX]=1;
    }

    // Centres three sprites in 132 pixels: width 30 gives (132-90)/4 = 10 before, between and
    // after each. The vertical gap spreads difficulty+1 rows over 136 pixels the same way.
    board[37]=
     (short)((132-(sprites[4].getFrameWidth(0)*3))/4);
    board[38]=
     (short)((136-(sprites[4].getFrameHeight(0)*(difficulty+1)))/(difficulty+2));

    board[41]=3;
    board[42]=difficulty;
  }

  /**
   * Builds difficulty+1 digit places, units first, prepending each so the highest place leads.
   * Every place is non-zero: 1 to 3 ones, a five plus 0 to 3 ones, a four, or a nine. For example,
   * units VII and tens XC give "XCVII", 97.
   */
  private static void generateRoman()
  {
    board  =new short[3];
    roundTexts=new String[2];

    int[][] bankVal=
     {
      { 1, 5,  4, 9 },
      { 10, 50,40,90 },
      { 100,500,400,900 },
     };

    String[][] bankRom={
     { "I", "V","IV","IX",},
     { "X", "L", "XL","XC"},
     { "C", "D", "CD","CM"},
    };

    short value=0;
    String item="";
    for(int i=0;i<difficulty+1;i++)
    {
      switch(randomRange(0,3))
      {
        case 0:
        {
          int count=randomRange(1,3);
          value+=count*bankVal[i][0];
          item=new StringBuffer().append(repeat(bankRom[i][0],count)).append(item).toString();
        } break;
        case 1:
        {
          int count=randomRange(0,3);
          value+=bankVal[i][1]+count*bankVal[i][0];
          item=new StringBuffer().append(bankRom[i][1]).append(repeat(bankRom[i][0],count)).append(item).toString();
        } break;
        case 2:
        {
          value+=bankVal[i][2];
          item=new StringBuffer().append(bankRom[i][2]).append(item).toString();
        } break;
        case 3:
        {
          value+=bankVal[i][3];
          item=new StringBuffer().append(bankRom[i][3]).append(item).toString();
        } break;
      }
    }

    board[2] =value;
    roundTexts[0]=item;
    // One underscore per digit; since no place is zero, the value always has exactly that many
    // digits.
    roundTexts[1]=new String();
    for(int i=0;i<difficulty+1;i++)
    {
      roundTexts[1]=new
       StringBuffer().append(roundTexts[1]).append("_").toString();
    }
  }

  /**
   * A block above layer 0 needs a block directly beneath it.
   */
  private static boolean isSupported(int column,int row,int layer)
  {
    if((layer!=0)&&(blockGrid[column][row][layer-1]==false))
    {
      return false;
    }

    return true;
  }

  private static int fillLayer(int layer,int size,int max)
  {
    int result=0;

    for(int x=0;x<size;x++)
    {
      for(int y=0;y<size;y++)
      {
        if(isSupported(x,y,layer))
        {
          blockGrid[x][y][layer]=true;
          if((++result)>=max)
          {
            return(result);
          }
        }
      }
    }

    return(result);
  }

  private static void generateBlocks()
  {
    board   =new short[3];
    blockGrid=new boolean[4][4][4];

    int width=randomRange(1,4);
    int depth=randomRange(1,4);

    int layers=randomRange(1,(difficulty==0)?1:
     ((difficulty==1)?2:4));
    int total=0;

    for(int layer=0;layer<layers;layer++)
    {
      int area=randomRange(1,width*depth);
      total+=fillLayer(layer,difficulty+2,randomRange(1,(difficulty+2)*(2)));

      for(int x=0;x<width;x++)
      {
        for(int z=0;z<depth;z++)
        {
          if(((((x)*(z)))<area)&&
           (randomRange(0,1)==1))
          {
            // Skipping cells already set keeps total equal to the number of true cells in
            // blockGrid.
            if((blockGrid[x][z][layer]!=true)&&(isSupported(x,z,layer)))
            {
              blockGrid[x][z][layer]=true;
              total++;
            }
          }
        }
      }
    }

    roundTexts  =new String[1];
    roundTexts[0]=new String(new char[]
    { '_','_' }
    );
    board[1]=(short)total;
  }

  /**
   * Twelve pieces on a 3-wide, 4-high grid, five shorts each: [0] progress, [1] direction or 5
   * when resting, [4] content. board[65] is elapsed time.
   */
  private static void updatePieces()
  {
    boolean moveEnded=false;
    board[65]+=80;

    for(int i=0;(i<60);i+=5)
    {
      if(board[(i)+1]!=5)
      {
        // A move lasts 20 updates: 50 per update until progress passes 1000.
        board[(i)+0]+=10*5;
        if(board[(i)+0]>10*100)
        {
          moveEnded=true;
          board[  (i)+0]=0;
          board[(i)+1]=5;
        }
      }
    }

    if((board[65]>10000)&&(moveEnded==true))
    {
      subState=PLAY_GAME;
      return;
    }

    if(moveEnded)
    {
      // Three swaps after a move completes. The retry loop relies on some resting piece having a
      // resting neighbour.
      for(int step=0;step<=2;step++)
      {
        boolean searching=true;

        while(searching)
        {
          searching=true;

          int pieceIndex=randomRange(0,11);
          int newPiece  =pieceIndex;
          short dir=(short)randomRange(0,3);
          int next =-1;
          if(board[pieceIndex*5+1]
           ==5)
          {
            for(int i=0;i<4;i++)
            {
              boolean possible=false;
              // 0 is left, 1 right, 2 the previous row, 3 the next row; the neighbour gets the
              // opposite direction.
              switch((dir+i)%4)
              {
                case 0:
                {
                  possible=((pieceIndex%3>0))
                   &&(board[(pieceIndex-1)*5+1]
                   ==5);
                  newPiece=pieceIndex-1;
                  next    =1;
                } break;
                case 1:
                {
                  possible=((pieceIndex%3)<2)
                   &&(board[(pieceIndex+1)*5+1]
                   ==5);
                  newPiece=pieceIndex+1;
                  next    =0;
                } break;
                case 2:
                {
                  possible=((pieceIndex/3)>0)
                   &&(board[(pieceIndex-3)*5+1]
                   ==5);
                  newPiece=pieceIndex-3;
                  next    =3;
                } break;
                case 3:
                {
                  possible=((pieceIndex/3)<3)
                   &&(board[(pieceIndex+3)*5+1]
                   ==5);
                  newPiece=pieceIndex+3;
                  next    =2;
                } break;
                default:
                  break;
              }

              if(possible)
              {
                dir=(short)((dir+i)%4);
                searching=false;
                break;
              }
            }
          }

          if(searching==false)
          {
            board[pieceIndex*5+1]=dir;
            board[newPiece  *5+1]=(short)next;
            short tmp=board[pieceIndex*5+4];
            board[pieceIndex*5+4]=board[newPiece*5+4];
            board[newPiece*5+4]=tmp;
          }
        }
      }
    }
  }

  private static void advanceTimers()
  {
    for(int i=0;(i<BOARD_OFFSET);i+=DATA_LENGTH)
    {
      if(board[i+TIME_INDEX]>=0)
      {
        board[i+TIME_INDEX]+=10*8;
      }
    }
  }

  /**
   * Returns s unchanged when s or from is empty. replaceAll("a-b-c","-","+") gives "a+b+c"; the
   * substring end reduces to index.
   */
  private static String replaceAll(String s,String from,String to)
  {
    if(s.length() == 0)
    {
      return(s);
    }

    int fromLength=from.length();
    if(fromLength==0)
    {
      return(s);
    }

    StringBuffer buffer=new StringBuffer();
    int index;
    while((index=s.indexOf(from))!=-1)
    {
      if(index!=0)
      {
        buffer.append
         (new StringBuffer().append(s.substring(0,index-fromLength+from.length())).append(to).toString());
      } else
      {
        buffer.append(to);
      }
      s=s.substring(index+fromLength);
    }
    buffer.append(s);
    return buffer.toString();
  }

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
        setFullScreenMode(true);
        splashStep = 0;
        subState = 0;
        phase = 0;
        currentScreen = 0;
    }

    private void fixedLayout(int listMode, int[] box, int itemCount, int itemHeight, int spacing, boolean fitRows, int scrollType, int startingItem, int listTop, short[] titles) {
        // itemCount must be at least 1, because the layout reads itemHeights[0].
        int[] tmpItemH = new int[itemCount];
        for (int i = 0; i < tmpItemH.length; i++) {
            tmpItemH[i] = itemHeight;
        }
        fixedLayout(listMode, box, tmpItemH, spacing, fitRows, scrollType, startingItem, listTop, titles);
    }

    private void fixedLayout(int listMode, int[] box, int[] itemHeights, int spacing, boolean fitRows, int scrollType, int startingItem, int listTop, short[] titles) {
        this.listMode = listMode;
        rowHeights = itemHeights;
        rowGap = spacing;
        // An 8-pixel inset at top and bottom is used only when the content is taller than the box.
        // This test uses the box height before the frame-index margins are taken off.
        fixedInset = box[3] < rowOffset(itemHeights.length - 1, true) ? 8 : 0;
        listX = box[0];
        listY = box[1] + fixedInset;
        listWidth = box[2];
        listHeight = box[3] - (fixedInset << 1);
        sectionTitles = titles;
        if (sectionTitles != null) {
            // Section titles reserve 12 pixels at both the top and the bottom of the box.
            listY += 12;
            listHeight -= 24;
        }
        scrollMode = scrollType;
        highlightSelection = true;
        if (scrollMode == 1) {
            highlightSelection = false;
        }
        selectedRow = startingItem;
        firstVisibleRow = 0;
        this.listTop = listTop;
        listContentHeight = rowOffset(itemHeights.length - 1, true);
        boolean allItemsAreSameHeight = true;
        int firstHeight = itemHeights[0];
        for (int i = 1; i < itemHeights.length && allItemsAreSameHeight; i++) {
            if (firstHeight != itemHeights[i]) {
                allItemsAreSameHeight = false;
            }
        }
        if (listContentHeight <= listHeight) {
            // Everything fits: center the list in the box
            this.listTop = listY + (listHeight - listContentHeight >> 1);
        } else {
            // Rows are snapped only when every item has the same height. Otherwise the box keeps
            // its full height.
            if (fitRows && allItemsAreSameHeight) {
                // Shrink the box to a whole number of rows and center it
                int rows = listHeight / (itemHeights[0] + spacing);
                int rowsHeight = rows * (itemHeights[0] + spacing);
                // Keeps the largest run of whole items that fits, dropping the trailing gap. For
                // example, with item 20, spacing 10 and box 110: rows = 3, rowsHeight = 90, and 90
                // + 20 <= 110 gives 110 (four items). With item 20, spacing 4 and box 114: rows =
                // 4, 96 + 20 > 114, so the height becomes 96 - 4 = 92 and the box moves down 11.
                int fittedHeight = rowsHeight + itemHeights[0] <= listHeight ? rowsHeight + itemHeights[0] : rowsHeight - spacing;
                listY += listHeight - fittedHeight >> 1;
                listHeight = fittedHeight;
            }
            // -1 means no saved position, so the list starts from the first item. popScreen passes
            // a saved value to restore the old scroll.
            if (this.listTop == -1) {
                this.listTop = listY - rowOffset(firstVisibleRow - 1, true);
            }
        }
        updateVisibleRows();
    }

    private static void advanceSplash(int steps) {
        lastTime = baseTime;
        splashStep += steps;
    }

    private boolean ensureNickname() {
        // A stored nickname skips the network entirely.
        if (!Mid.nickname.equals("")) {
            return true;
        }
        // When the prompt returns 2, no request is made.
        if (askYesNo(onlineTexts[2]) == 2) {
            return false;
        }
        Recorder request = null;
        try {
            boolean stop = false;
            while (true) {
                // Each attempt gets a new Recorder and thread. The previous one was closed at the
                // end of its iteration.
                request = new Recorder(3, new ByteArrayOutputStream());
                Thread requestThread = new Thread(request);
                requestThread.start();
                // The flag is set only while the wait screen runs.
                Menu.waitScreenShown = true;
                showWaitPage(onlineTexts[8], requestThread);
                Menu.waitScreenShown = false;
                if (request.status == 0) {
                    closeConnection(request);
                    return enterNickname();
                }
                stop = handleStatus(request);
                closeConnection(request);
                // A status 4 response fills the nickname during handleStatus. That counts as success
                // even though the status was not 0.
                if (!Mid.nickname.equals("")) {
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
            closeConnection(request);
            return false;
        }
        closeConnection(request);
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
    private boolean handleStatus(Recorder request) throws Exception {
        // A true result ends the request loop and false repeats the request. Statuses 3, 6 and the
        // default fall through to false and retry unless the prompt returns 2.
        switch (request.status) {
            case 1:
                showErrorPage(onlineTexts[9]);
                return true;
            case 2:
                showErrorPage(onlineTexts[10]);
                if (!enterNickname()) {
                    return true;
                }
                return false;
            case 3:
                // The text read from the response is stored in upper case.
                Mid.pendingNickname = Mid.readString(request.input).toUpperCase();
                if (askYesNo(onlineTexts[11] + " " + Mid.pendingNickname) == 2) {
                    if (!enterNickname()) {
                        return true;
                    }
                    return false;
                }
                break;
            case 4:
                // Stores and saves the received text. The caller then sees it as non-empty and
                // returns true.
                Mid.nickname = Mid.readString(request.input).toUpperCase();
                Mid.save();
                showErrorPage(onlineTexts[13] + " " + Mid.nickname);
                return true;
            case 5:
                showErrorPage(onlineTexts[12]);
                // The pending text is cleared so it is not sent again.
                Mid.pendingNickname = "";
                return true;
            case 6:
                // read() returns 0..255 or -1, and the byte cast shows values above 127 as
                // negative. For example, 200 is shown as -56.
                if (askYesNo(String.valueOf((byte) request.input.read()) + ": " + onlineTexts[7] + ". " + onlineTexts[14]) == 2) {
                    return true;
                }
                break;
            default:
                if (askYesNo(onlineTexts[7] + ". " + onlineTexts[14]) == 2) {
                    return true;
                }
                break;
        }
        return false;
    }

    private static boolean isRoundComplete() {
        // True only when the total is exactly 10, not when it is above 10.
        if (rightCount + wrongCount == 10) {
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
        if (playTime > thresholds[world * 2 + difficulty * 16] + thresholds[world * 2 + difficulty * 16 + 1]) {
            subState = 11;
            actionCount = 0;
            setMusic((byte) 3, false, true);
        }
    }

    private void loadItems() {
        // Slot 3 takes its items from Mid.extrasItems instead of the screenItems table.
        if (currentScreen == 3) {
            currentItems = Mid.extrasItems;
        } else {
            currentItems = screenItems[currentScreen];
        }
        // The box is given as x, y, width, height, spanning 46..172 by 56..186 on the 176 by 208
        // screen.
        menuBox[0] = 46;
        menuBox[1] = 56;
        menuBox[2] = 126;
        menuBox[3] = 130;
    }

    private boolean registerNickname() {
        Recorder request = null;
        try {
            boolean done = false;
            while (!done) {
                request = new Recorder(2, new ByteArrayOutputStream());
                Thread requestThread = new Thread(request);
                // The request body is written before the thread starts, so it is complete when the
                // request runs.
                request.output.write(Mid.pendingNickname.getBytes());
                requestThread.start();
                Menu.waitScreenShown = true;
                showWaitPage(onlineTexts[6], requestThread);
                Menu.waitScreenShown = false;
                if (request.status == 0) {
                    // Only a status 0 reply promotes the pending nickname to the stored one.
                    Mid.nickname = Mid.pendingNickname;
                    Mid.save();
                    closeConnection(request);
                    return true;
                }
                done = handleStatus(request);
                closeConnection(request);
                // A name registered by the entry that handleStatus asked for ends this request too.
                if (Mid.nickname.equals(Mid.pendingNickname)) {
                    return true;
                }
            }
        } catch (Exception e) {
            // Any exception ends the flow with error -2 and false.
            showErrorPage("-2: " + onlineTexts[7]);
            closeConnection(request);
            return false;
        }
        closeConnection(request);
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
        drawBackground(graphics);
        graphics.setClip(0, 0, 176, 208);
        int frame = drawList(graphics, true) ? 1 : 0;
        if (currentScreen == 3) {
            font.drawString(graphics, Mid.customTitles[Mid.customTitleIndex], 109, 41, 3);
        } else if (currentScreen == 17) {
            font.drawString(graphics, labels[33], 109, 42, 3);
        } else {
            // For other slots the title index equals the slot number.
            font.drawString(graphics, labels[currentScreen], 109, 42, 3);
        }
        drawSoftKeys(graphics, menuFlags);
        // Sprite 12 is painted only when it is loaded, with its bottom edge at y 191.
        if (sprites[12] != null) {
            sprites[12].drawFrame(graphics, frame, 46, 191 - sprites[12].getFrameHeight(0), (byte) 0);
        }
    }

    private static void closeConnection(Recorder request) {
        // Accepts null or partly opened recorders. A close failure is logged and not rethrown, so
        // the connection close still runs.
        if (request != null && request.input != null) {
            try {
                request.input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (request != null && request.connection != null) {
            try {
                ((Connection) request.connection).close();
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
        // scroll (4 bytes). Entry 2 occupies bytes 20..29. historyTop must be 0 or more here; at
        // -1 the address is -10.
        int address = historyTop * 10;
        currentScreen = history[address];
        address++;
        menuFlags = history[address];
        address++;
        selectedRow = readInt(history, address);
        listTop = readInt(history, address + 4);
        historyTop--;
        loadItems();
        fixedLayout(0, menuBox, currentItems.length, font.height + 5 + 5, 0, true, 0, selectedRow, listTop, null);
    }

    public final void setScreen(byte slot, byte flags) {
        // Slot 0 empties the history.
        if (slot == 0) {
            historyTop = -1;
        }
        // Flag bit 4 pushes the screen on the history only when the slot actually changes.
        if (slot != currentScreen && (flags & 4) == 4) {
            pushScreen();
        }
        currentScreen = slot;
        menuFlags = flags;
        // Items must be loaded before layout, because the layout uses currentItems.length.
        loadItems();
        setupList(0, menuBox, currentItems.length, font.height + 5 + 5, 0, true, 0, null);
    }

    private void refreshLayout() {
        loadItems();
        setupList(0, menuBox, currentItems.length, font.height + 5 + 5, 0, true, 0, null);
    }

    public final void hideNotify() {
        Mid.closeMedia();
        // Resets key state so keys held while hidden are not left pressed.
        keyInput.reset();
    }

    public final void keyPressed(int key) {
        keyInput.press(key);
    }

    public final void keyReleased(int key) {
        keyInput.release(key);
    }

    private static void loadStrings() {
        labels = loadLines("lang.dat");
        onlineTexts = loadLines("highscores.dat");
    }

    private static void initResourceArrays() {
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
        loadTotal = 6;
        loadProgress = 0;
        updateLoading();
        // Drops references before loading so the old resources can be collected first.
        sprites[5] = null;
        imgs[6] = null;
        imgs[2] = ResourceLoader.getInstance().loadImage("bigcloud.png");
        imgs[11] = ResourceLoader.getInstance().loadImage("brillomedalla.png");
        imgs[12] = ResourceLoader.getInstance().loadImage("zedstein.png");
        updateLoading();
        sprites[7] = new Sprite(ResourceLoader.getInstance().loadData("medalla.aej"), -1, false);
        updateLoading();
        sprites[6] = new Sprite(ResourceLoader.getInstance().loadData("esquinas.ajo"), 0);
        updateLoading();
        isLoading = false;
    }

    private void loadMemoryResources() {
        loadingScreenType = loadingTypeMenu;
        isLoading = true;
        loadTotal = 5;
        loadProgress = 0;
        updateLoading();
        imgs[14] = null;
        imgs[5] = ResourceLoader.getInstance().loadImage("fondomemoria.png");
        updateLoading();
        imgs[6] = ResourceLoader.getInstance().loadImage("octogoncloudclean.png");
        updateLoading();
        updateLoading();
        sprites[12] = new Sprite(ResourceLoader.getInstance().loadData("nene.ajo"), 0);
        updateLoading();
        isLoading = false;
    }

    public static void paintMemoryBackground(Graphics graphics) {
        // Needs loadMemoryResources first. Anchors 20 and 17 are TOP|LEFT and TOP|HCENTER, and 88
        // is the screen's horizontal centre.
        graphics.drawImage(imgs[5], 0, 0, 20);
        graphics.drawImage(imgs[6], 88, 0, 17);
        sprites[12].drawFrame(graphics, 2, 88, 142, (byte) 0);
    }

    // Loads the resources of the selected minigame
    private void loadGameResources() {
        loadingScreenType = loadingTypeGame;
        isLoading = true;
        loadTotal = 7;
        loadProgress = 0;
        // This sprite is held only during loading and released at the end.
        sprites[14] = new Sprite(ResourceLoader.getInstance().loadData("chargebrain.ajo"), 0);
        updateLoading();
        sprites[12] = new Sprite(ResourceLoader.getInstance().loadData("nene.ajo"), 0);
        updateLoading();
        imgs[17] = ResourceLoader.getInstance().loadImage("logo.png");
        updateLoading();
        sprites[5] = new Sprite(ResourceLoader.getInstance().loadData("roboton.ajo"), 0);
        sprites[6] = new Sprite(ResourceLoader.getInstance().loadData("esquinas.ajo"), 0);
        updateLoading();
        switch (world) {
            case 0:
                updateLoading();
                imgs[6] = ResourceLoader.getInstance().loadImage("octogoncloudclean.png");
                imgs[20] = ResourceLoader.getInstance().loadImage("fondoanalisis.png");
                // Image 21 always aliases the selected game's background.
                imgs[21] = imgs[20];
                imgs[7] = ResourceLoader.getInstance().loadImage("greencloud.png");
                imgs[8] = ResourceLoader.getInstance().loadImage("greencloud01.png");
                updateLoading();
                sprites[4] = new Sprite(ResourceLoader.getInstance().loadData("mayoramenor.ajo"), 0);
                updateLoading();
                sprites[1] = new Sprite(ResourceLoader.getInstance().loadData("interfaz.ajo"), 0);
                fonts[0] = BitmapFont.load(ResourceLoader.getInstance().loadData("fgnumerica.pifont"));
                fonts[0].spacing = -3;
                updateLoading();
                break;
            case 1:
                updateLoading();
                imgs[6] = ResourceLoader.getInstance().loadImage("octogoncloudclean.png");
                imgs[20] = ResourceLoader.getInstance().loadImage("fondoanalisis.png");
                imgs[21] = imgs[20];
                imgs[7] = ResourceLoader.getInstance().loadImage("greencloud.png");
                imgs[8] = ResourceLoader.getInstance().loadImage("greencloud01.png");
                updateLoading();
                sprites[1] = new Sprite(ResourceLoader.getInstance().loadData("interfaz.ajo"), 0);
                updateLoading();
                fonts[1] = BitmapFont.loadSprite(ResourceLoader.getInstance().loadData("numerosromanos.ajofont"));
                sprites[4] = new Sprite(ResourceLoader.getInstance().loadData("mayoramenor.ajo"), 0);
                fonts[0] = BitmapFont.load(ResourceLoader.getInstance().loadData("fgnumerica.pifont"));
                fonts[0].spacing = -3;
                updateLoading();
                break;
            case 2:
                updateLoading();
                imgs[0] = ResourceLoader.getInstance().loadImage("fondo.png");
                imgs[21] = imgs[0];
                sprites[0] = new Sprite(ResourceLoader.getInstance().loadData("clock.aej"), -1, false);
                updateLoading();
                sprites[1] = new Sprite(ResourceLoader.getInstance().loadData("interfaz.ajo"), 0);
                fonts[0] = BitmapFont.load(ResourceLoader.getInstance().loadData("fgnumerica.pifont"));
                fonts[0].spacing = -3;
                updateLoading();
                imgs[2] = ResourceLoader.getInstance().loadImage("bigcloud.png");
                imgs[1] = ResourceLoader.getInstance().loadImage("smallcloud.png");
                updateLoading();
                break;
            case 3:
                updateLoading();
                imgs[0] = ResourceLoader.getInstance().loadImage("fondo.png");
                imgs[21] = imgs[0];
                imgs[0] = ResourceLoader.getInstance().loadImage("fondo.png");
                imgs[21] = imgs[0];
                imgs[2] = ResourceLoader.getInstance().loadImage("bigcloud.png");
                imgs[1] = ResourceLoader.getInstance().loadImage("smallcloud.png");
                updateLoading();
                sprites[3] = new Sprite(ResourceLoader.getInstance().loadData("objetoscajero.aej"), -1, false);
                updateLoading();
                sprites[1] = new Sprite(ResourceLoader.getInstance().loadData("interfaz.ajo"), 0);
                fonts[0] = BitmapFont.load(ResourceLoader.getInstance().loadData("fgnumerica.pifont"));
                fonts[0].spacing = -3;
                updateLoading();
                break;
            case 4:
                updateLoading();
                imgs[5] = ResourceLoader.getInstance().loadImage("fondomemoria.png");
                imgs[21] = imgs[5];
                imgs[1] = ResourceLoader.getInstance().loadImage("smallcloud.png");
                imgs[3] = ResourceLoader.getInstance().loadImage("ballmonkeys.png");
                sprites[2] = new Sprite(ResourceLoader.getInstance().loadData("monkeychic.ajo"), 0);
                updateLoading();
                sprites[1] = new Sprite(ResourceLoader.getInstance().loadData("interfaz.ajo"), 0);
                updateLoading();
                fonts[0] = BitmapFont.load(ResourceLoader.getInstance().loadData("fgnumerica.pifont"));
                fonts[0].spacing = -3;
                updateLoading();
                break;
            case 5:
                updateLoading();
                imgs[5] = ResourceLoader.getInstance().loadImage("fondomemoria.png");
                imgs[21] = imgs[5];
                imgs[1] = ResourceLoader.getInstance().loadImage("smallcloud.png");
                imgs[18] = ResourceLoader.getInstance().loadImage("cajapruebagranja.png");
                updateLoading();
                sprites[1] = new Sprite(ResourceLoader.getInstance().loadData("interfaz.ajo"), 0);
                updateLoading();
                sprites[11] = new Sprite(ResourceLoader.getInstance().loadData("farm.ajo"), 0);
                fonts[0] = BitmapFont.load(ResourceLoader.getInstance().loadData("fgnumerica.pifont"));
                fonts[0].spacing = -3;
                updateLoading();
                break;
            case 6:
                updateLoading();
                sprites[10] = new Sprite(ResourceLoader.getInstance().loadData("cubogrande.ajo"), 0);
                imgs[4] = ResourceLoader.getInstance().loadImage("fondovisual.png");
                imgs[21] = imgs[4];
                imgs[1] = ResourceLoader.getInstance().loadImage("smallcloud.png");
                imgs[7] = ResourceLoader.getInstance().loadImage("greencloud.png");
                imgs[8] = ResourceLoader.getInstance().loadImage("greencloud01.png");
                updateLoading();
                updateLoading();
                sprites[1] = new Sprite(ResourceLoader.getInstance().loadData("interfaz.ajo"), 0);
                fonts[0] = BitmapFont.load(ResourceLoader.getInstance().loadData("fgnumerica.pifont"));
                fonts[0].spacing = -3;
                updateLoading();
                break;
            case 7:
                updateLoading();
                imgs[4] = ResourceLoader.getInstance().loadImage("fondovisual.png");
                imgs[21] = imgs[4];
                imgs[1] = ResourceLoader.getInstance().loadImage("smallcloud.png");
                imgs[7] = ResourceLoader.getInstance().loadImage("greencloud.png");
                imgs[8] = ResourceLoader.getInstance().loadImage("greencloud01.png");
                updateLoading();
                sprites[9] = new Sprite(ResourceLoader.getInstance().loadData("definicubes.ajo"), 0);
                updateLoading();
                sprites[1] = new Sprite(ResourceLoader.getInstance().loadData("interfaz.ajo"), 0);
                sprites[10] = new Sprite(ResourceLoader.getInstance().loadData("cubogrande.ajo"), 0);
                fonts[0] = BitmapFont.load(ResourceLoader.getInstance().loadData("fgnumerica.pifont"));
                fonts[0].spacing = -3;
                updateLoading();
                break;
            // An unknown world loads only the shared resources.
            default:
                break;
        }
        sprites[13] = new Sprite(ResourceLoader.getInstance().loadData("relojyrobot.ajo"), 0);
        updateLoading();
        sprites[14] = null;
        isLoading = false;
    }

    private void loadLogo() {
        loadingScreenType = loadingTypeMenu;
        isLoading = true;
        loadTotal = 1;
        loadProgress = 0;
        updateLoading();
        logoImage = ResourceLoader.getInstance().loadImage("zed.png");
        logoHeight = logoImage.getHeight();
        logoWidth = logoImage.getWidth();
        // Centres the logo on the 176 by 208 screen. For example, a width of 100 gives logoX 38.
        logoX = 88 - (logoWidth >> 1);
        logoY = 104 - (logoHeight >> 1);
        updateLoading();
        isLoading = false;
    }

    private void loadMenuResources() {
        loadingScreenType = loadingTypeMenu;
        initResourceArrays();
        isLoading = true;
        loadTotal = 5;
        loadProgress = 0;
        updateLoading();
        updateLoading();
        updateLoading();
        imgs[17] = ResourceLoader.loadImage("logo.png");
        sprites[12] = new Sprite(ResourceLoader.getInstance().loadData("nene.ajo"), 0);
        imgs[14] = ResourceLoader.loadImage("menu.png");
        sprites[6] = new Sprite(ResourceLoader.getInstance().loadData("esquinas.ajo"), 0);
        font = BitmapFont.load(ResourceLoader.getInstance().loadData("f1.pifont"));
        sprites[8] = new Sprite(ResourceLoader.getInstance().loadData("littlemedalla.ajo"), 0);
        // Progress is forced to the total before the last step, so the bar ends full.
        loadProgress = loadTotal;
        updateLoading();
        isLoading = false;
    }

    /**
     * Record layout, read in this order: 16 shorts of timeRecords, 24 shorts of medalCounts in
     * triples, 4 shorts of stats, 8 byte pairs alternating levelByGame and levelTrend, 24
     * booleans of unlocked, then firstRun. That is 129 bytes.
     */
    private void loadRecords() {
        DataInputStream stream = Mid.openRecordStream(recordName);
        medalCounts = new short[24];
        timeRecords = new short[16];
        levelByGame = new byte[8];
        levelTrend = new byte[8];
        unlocked = new boolean[24];
        stats = new short[4];
        // With no stored record every value starts at zero, entries 0, 6, 12 and 18 start
        // unlocked, firstRun is set, and the defaults are saved at once.
        if (stream == null) {
            for (int index = 0; index < 16; index += 2) {
                timeRecords[index] = 0;
                timeRecords[index + 1] = 0;
            }
            for (int index = 0; index < 24; index += 3) {
                medalCounts[index + firstCol] = 0;
                medalCounts[index + secondCol] = 0;
                medalCounts[index + thirdCol] = 0;
            }
            for (int index = 0; index < 4; index++) {
                stats[index] = 0;
            }
            for (int index = 0; index < 8; index++) {
                levelByGame[index] = 0;
                levelTrend[index] = 0;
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
                medalCounts[index + firstCol] = stream.readShort();
                medalCounts[index + secondCol] = stream.readShort();
                medalCounts[index + thirdCol] = stream.readShort();
            }
            for (int index = 0; index < 4; index++) {
                stats[index] = stream.readShort();
            }
            for (int index = 0; index < 8; index++) {
                levelByGame[index] = stream.readByte();
                levelTrend[index] = stream.readByte();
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
            drawFramedGauge(graphics, 46, 26, 126, 160, 198, 33, 78, 6, 10, 29117, 3, 30);
        } else {
            drawScreenHeader(graphics, listX, 55, listWidth, 130, 198, 33, 78, 6, 10, 29117, 3, 30);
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
            switch (currentScreen) {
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
            if (checkOverlap && rowLeft < 46 + sprites[12].getFrameWidth(0)) {
                overlaps = true;
            }
            y += rowHeights[index] + rowGap;
        }
        // The clip is reset so the arrows and section titles outside the box can be drawn.
        graphics.setClip(0, 0, 176, 208);
        // scroll arrows with the titles of the hidden sections
        if (listTop < listY) {
            drawArrow(graphics, listX + (listWidth >> 1), listY - fixedInset + 2, 4, true, -16777216);
            // Shows the title belonging to the row just above the visible range; sectionTitles is
            // indexed per row.
            if (sectionTitles != null && firstVisibleRow > 0) {
                font.drawString(graphics, labels[sectionTitles[firstVisibleRow - 1]], listX + (listWidth >> 1),
                        listY - fixedInset - 6, 3);
            }
        }
        if (listTop + listContentHeight > listY + listHeight) {
            drawArrow(graphics, listX + (listWidth >> 1), listY + listHeight + 2, 4, false, -16777216);
            if (sectionTitles != null && lastVisibleRow < sectionTitles.length - 1) {
                font.drawString(graphics, labels[sectionTitles[lastVisibleRow + 1]], listX + (listWidth >> 1),
                        listY + listHeight + fixedInset + 6, 3);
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
        String text = (currentScreen == 3 ? Mid.altTexts : labels)[currentItems[row]];
        if (selected) {
            // The value returned by the font call is halved and taken from the centre x 109 to
            // give the row's left edge.
            return 109 - (font.drawChars(graphics, text.toCharArray(), 109, y, 17) >> 1);
        }
        return 109 - (font.drawString(graphics, text, 109, y, 17) >> 1);
    }

    private static void drawRecordRow(Graphics graphics, int mode, int row, int y) {
        font.setStyle(0);
        font.drawString(graphics, labels[12 + row], 88, y + 2, 17);
        font.setStyle(1);
        graphics.setColor(29117);
        graphics.drawRect(3, y + font.height + 4, 170, font.height * 2 + 6);
        // Each of the four record rows holds two lines. In mode 2 a line shows a number and a time
        // from timeRecords[row * 4 + line * 2 ...]; otherwise it shows three scores from
        // medalCounts[row * 6 + line * 3 + column]. Row 2, line 1 reads timeRecords 10 and 11, or
        // medalCounts 15 to 17.
        for (int line = 0; line < 2; line++) {
            font.drawString(graphics, labels[49 + 2 * row + line], 13, y + font.height * (line + 1) + 2 * (2 + line) + 2, 20);
            if (mode == 2) {
                font.drawString(graphics, new StringBuffer().append("").append(timeRecords[row * 4 + line * 2 + 0]).toString(), 90,
                        y + font.height * (line + 1) + 2 * (2 + line) + 2, 17);
                font.drawString(graphics, formatTime(timeRecords[row * 4 + line * 2 + 1]), 145, y + font.height * (line + 1) + 2 * (2 + line) + 2, 17);
            } else {
                for (int column = 0; column < 3; column++) {
                    font.drawString(graphics, new StringBuffer().append("").append(medalCounts[row * 6 + line * 3 + column]).toString(),
                            101 + column * 26, y + font.height * (line + 1) + 2 * (2 + line) + 2, 17);
                }
            }
        }
    }

    private static void drawRankingRow(Graphics graphics, int row, int y) {
        font.drawString(graphics, rankEntries[row].name, 8, y + 2, 20);
        font.drawString(graphics, rankEntries[row].date, 168, y + 2, 24);
        font.drawString(graphics, new StringBuffer().append(rankEntries[row].rank).append("").toString(), 8, y + 4 + font.height, 20);
        font.drawString(graphics, new StringBuffer().append(rankEntries[row].points).append("").toString(), 165, y + 4 + font.height, 24);
        // the player's own entry blinks
        if (playerRank == rankEntries[row].rank && baseTime % 1000L > 250L) {
            // White for 750 ms of every second, whenever baseTime % 1000 is above 250.
            graphics.setColor(16777215);
        } else {
            graphics.setColor(29117);
        }
        // The top rule is skipped when the row above is the player's, so that row's bottom rule
        // keeps its blink colour. Otherwise it is drawn in the colour just chosen.
        if (row != 0 && (row - 1 < 0 || playerRank == rankEntries[row - 1].rank)) {
            if (row == 0 && playerRank == rankEntries[row].rank && baseTime % 1000L > 250L) {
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
        if (scrollMode == 0 && baseTime - lastScrollTime > 400L || scrollMode == 1) {
            scroll(scrollDirection);
        }
    }

    private void scroll(int direction) {
        lastScrollTime = baseTime;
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

    private void setupList(int listMode, int[] box, int itemCount, int itemHeight, int spacing, boolean fitRows, int scrollType, short[] titles) {
        fixedLayout(listMode, box, itemCount, itemHeight, spacing, fitRows, scrollType, 0, -1, titles);
    }

    /**
     * After 500 ms in sub-state 8, frame 0 marks a matching answer and frame 1 a different one.
     * Only the different one sets answerShown.
     */
    private static void drawAnswerMark(Graphics graphics) {
        if (actionCount > 500 && NEXT_BLOCK == subState) {
            if (lastAnswer == answerYes) {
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
        boolean nearEnd = playTime + 10000 > thresholds[world * 2 + difficulty * 16] + thresholds[world * 2 + difficulty * 16 + 1];
        if (nearEnd && subState != 12) {
            shakeX = randomRange(-3, 3);
            shakeY = randomRange(-3, 3);
        }
        int angle;
        // thresholds holds two durations per game and 16 entries per level. The hand sweeps 0 to
        // 180 degrees over the first duration and 180 to 360 over the second, then 90 is
        // subtracted. With a first duration of 20000 and playTime 10000 the angle is 90 - 90 = 0.
        if (playTime < thresholds[world * 2 + difficulty * 16]) {
            angle = playTime * 180 / thresholds[world * 2 + difficulty * 16];
        } else {
            angle = (playTime - thresholds[world * 2 + difficulty * 16]) * 180 / thresholds[world * 2 + difficulty * 16 + 1];
            angle += 180;
        }
        angle -= 90;
        // The shift by 10 scales the fixed-point result down to a 7-pixel hand.
        int handX = (int) (timerX + shakeX + (cos(angle) * 7L >> 10));
        int handY = (int) (timerY + shakeY + (sin(angle) * 7L >> 10));
        // Between 170 and 190 after the offset, i.e. midway through the second duration, animation
        // 1 replaces the dial and hand, without shaking. A second duration of 10000 ms with 5000
        // ms over gives 180. Game 3 draws it at 16, 28.
        if (angle > 170 && angle < 190) {
            if (world == 3) {
                sprites[13].drawAnimation(graphics, 1, baseTime, 16, 28, true);
                return;
            }
            sprites[13].drawAnimation(graphics, 1, baseTime, timerX, timerY, true);
            return;
        }
        sprites[13].drawAnimation(graphics, 0, baseTime, timerX + shakeX, timerY + shakeY, true);
        graphics.setColor(2390942);
        drawThickLine(graphics, timerX + shakeX, timerY + shakeY, handX, handY);
    }

    public final void paint(Graphics graphics) {
        render(graphics);
    }

    /**
     * Order matters: a hidden canvas, the loading screen and a popup each take the whole frame and
     * stop everything after them.
     */
    private void render(Graphics graphics) {
        if (!running) {
            graphics.setColor(-16777216);
            graphics.fillRect(0, 0, 176, 208);
            return;
        }
        if (isLoading) {
            drawLoading(graphics);
            return;
        }
        if (alert != null) {
            alert.paint(graphics);
            return;
        }
        switch (phase) {
            case 0:
                drawSplash(graphics);
                break;
            case 1:
                paintMenuScreen(graphics);
                break;
            case 2:
                // Sub-states up to 3 draw no game; of those, only 1 shows the intro. Game 2 has no
                // timer.
                if (subState > 3) {
                    switch (world) {
                        case 0:
                            drawPlayfield(graphics);
                            drawTimer(graphics);
                            drawAnswerMark(graphics);
                            break;
                        case 1:
                            drawNumeralPicker(graphics);
                            drawTimer(graphics);
                            drawAnswerMark(graphics);
                            break;
                        case 2:
                            drawClocks(graphics);
                            drawAnswerMark(graphics);
                            break;
                        case 3:
                            drawCashier(graphics);
                            drawTimer(graphics);
                            drawAnswerMark(graphics);
                            break;
                        case 4:
                            drawMonkeys(graphics);
                            drawTimer(graphics);
                            drawAnswerMark(graphics);
                            break;
                        case 5:
                            drawFarm(graphics);
                            drawTimer(graphics);
                            drawAnswerMark(graphics);
                            break;
                        case 6:
                            drawSquares(graphics);
                            drawTimer(graphics);
                            drawAnswerMark(graphics);
                            break;
                        case 7:
                            drawCube(graphics);
                            drawTimer(graphics);
                            drawAnswerMark(graphics);
                            break;
                        default:
                            break;
                    }
                    if (subState == 12) {
                        // Animation 2 stops advancing after 300 ms.
                        int frameTime = actionCount > 300 ? 300 : actionCount;
                        sprites[13].drawAnimation(graphics, 2, frameTime, 88, 104, true);
                    }
                    if (subState == 4) {
                        // During the first second the sprite rises from the bottom edge by half
                        // its frame height; a frame height of 80 gives top 188 at 500 ms. Its
                        // animation then starts at time 0, and once it reports -1 the intro ends.
                        int top = 208 - (sprites[5].getFrameHeight(0) >> 1);
                        if (actionCount < 1000) {
                            top = 208 - actionCount * (sprites[5].getFrameHeight(0) >> 1) / 1000;
                        }
                        if (-1 == sprites[5].drawAnimation(graphics, 0, actionCount - 1000, 88, top, (byte) 0, false)) {
                            initTimerForMode();
                        }
                    }
                    drawArrow(graphics, 165, 202, 6, false, 0);
                    break;
                }
                if (subState == 1) {
                    drawTiles(graphics);
                }
                break;
            case 4:
                if (subState > 0) {
                    graphics.drawImage(imgs[15], 0, 0, 20);
                    graphics.setClip(0, 0, 176, 208);
                    // The text scrolls from the right edge until fully past the left over 5000 ms.
                    // A width of 100 at 2500 ms gives x = 176 - 2500 * 276 / 5000 = 38.
                    font.drawString(graphics, labels[74], 176 - actionCount * (176 + font.charsWidth(labels[74].toCharArray())) / 5000, 15, 20);
                }
                break;
            case 5:
                if (subState == 1) {
                    // While stripesOpening is set the transition is drawn alone, with nothing
                    // behind it.
                    if (!stripesOpening) {
                        drawBrainChart(graphics);
                    }
                    drawStripes(graphics);
                    break;
                }
                if (subState > 0) {
                    drawBrainChart(graphics);
                }
                break;
            case 6:
                if (subState == 0) {
                    if (!stripesOpening) {
                        drawBackground(graphics);
                        drawList(graphics, false);
                        drawSoftKeys(graphics, 4);
                    }
                    drawStripes(graphics);
                    break;
                }
                if (subState > 2) {
                    drawBackground(graphics);
                    drawList(graphics, false);
                    drawSoftKeys(graphics, 4);
                }
                break;
            case 7:
                if (subState > 0) {
                    drawBackground(graphics);
                    drawList(graphics, false);
                    drawSoftKeys(graphics, 1);
                }
                break;
            case 8:
                drawCurtain(graphics);
                break;
            default:
                break;
        }
        if (cheatEnabled) {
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
                graphics.drawImage(logoImage, logoX, logoY, 20);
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
        if (loadingScreenType == loadingTypeGame) {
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
        byte[] codeBytes = hexToBytes(Mid.productCode.substring(3));
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(stream);
        output.writeShort(prefix);
        output.write(codeBytes);
        output.write(132);
        output.write(1);
        output.writeInt(1001);
        String data = Mid.encode(Mid.pack(stream.toByteArray()), false);
        Mid.instance.platformRequest(new StringBuffer().append(Mid.serverUrl).append("?dat=").append(data).toString());
        // Hiding the canvas makes render fill the screen black.
        running = false;
    }

    /**
     * Seven progress steps for six tunes.
     */
    private void loadMusic() {
        isLoading = true;
        loadTotal = 7;
        loadProgress = 0;
        updateLoading();
        musicIds[0] = SoundPlayer.getInstance().load("menu.mid");
        updateLoading();
        musicIds[1] = SoundPlayer.getInstance().load("loose.mid");
        updateLoading();
        musicIds[2] = SoundPlayer.getInstance().load("newrecord.mid");
        updateLoading();
        musicIds[3] = SoundPlayer.getInstance().load("timeout.mid");
        updateLoading();
        musicIds[4] = SoundPlayer.getInstance().load("unblock.mid");
        updateLoading();
        musicIds[5] = SoundPlayer.getInstance().load("win.mid");
        updateLoading();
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
        int pair = world >> 1;
        int nextPair = pair < 0 ? 0 : pair + 1;
        world = (byte) (unlocked[(nextPair * 2 + 1) * 3] ? (nextPair << 1) + randomRange(0, 1) : nextPair << 1);
        difficulty = levelByGame[world];
        phase = 2;
        subState = 0;
    }

    // -----------------------------------------------------------------
    // Per-frame update, advancing the clocks by 80 ms
    // -----------------------------------------------------------------

    private void update() {
        baseTime += 80L;
        actionCount += 80;
        advanceFrame();
        playMusic(currentMusic);
        phaseSwitch: switch (phase) {
            case 0:
                updateStartup();
                return;
            case 1:
                updateMenu();
                return;
            case 2:
                switch (subState) {
                    case 0: {
                        historyTop = -1;
                        playTime = 0;
                        rightCount = 0;
                        wrongCount = 0;
                        releaseLevelData();
                        loadMemoryResources();
                        PageView.showPage(0, 4, labels[61 + world].toCharArray(), labels[49 + world].toCharArray(), font, this, 1);
                        releaseLevelData();
                        loadGameResources();
                        generatePuzzle();
                        subState = 1;
                        break phaseSwitch;
                    }
                    case 1:
                        if (updateTiles()) {
                            initTimerForMode();
                            subState = 4;
                            if (lastChoice == 1) {
                                difficulty = levelByGame[world];
                            }
                            actionCount = 0;
                            PlayQP.advance();
                            PlayQP.advance();
                            PlayQP.apply(PlayQP.current());
                            setMusic((byte) 0, false, false);
                            break phaseSwitch;
                        }
                        return;
                    case 3:
                        generatePuzzle();
                        initTimerForMode();
                        break phaseSwitch;
                    case 5: {
                        checkTimeUp();
                        byte next;
                        switch (world) {
                            case 0:
                                if (actionCount > 2000 + difficulty * 1000) {
                                    for (int i = 0; i < BOARD_OFFSET; i += DATA_LENGTH) {
                                        board[i + TYPE_INDEX] = 7;
                                    }
                                    next = 10;
                                    break;
                                }
                                break phaseSwitch;
                            case 2:
                                if (actionCount > 2000) {
                                    next = 6;
                                    break;
                                }
                                break phaseSwitch;
                            case 4:
                                updatePieces();
                                return;
                            case 5:
                                updateAnimals();
                                return;
                            default:
                                break phaseSwitch;
                        }
                        subState = next;
                        break phaseSwitch;
                    }
                    case PLAY_GAME:
                        checkTimeUp();
                        switch (world) {
                            case 0:
                                advanceTimers();
                                return;
                            default:
                                return;
                        }
                    case 7:
                    case 9:
                        checkTimeUp();
                        switch (world) {
                            case 2:
                                if (subState == SHOW_TIMES) {
                                    checkTimeReached();
                                } else {
                                    while (!checkTimeReached()) {}
                                }
                                board[14] += 80;
                                break;
                            case 4: {
                                boolean allOver = true;
                                if (board[64] >= 0) {
                                    board[64] += 80;
                                }
                                for (int i = 0; i < 60; i += 5) {
                                    if (board[i + 1] == 6 || board[i + 1] == 7) {
                                        board[i + 0] += 50;
                                        if (board[i + 0] > 1000) {
                                            board[i + 0] = 1000;
                                        } else {
                                            allOver = false;
                                        }
                                    }
                                }
                                if (allOver) {
                                    if (board[63] == 1) {
                                        if (board[62] - 1 != difficulty) {
                                            subState = PLAY_GAME;
                                            break;
                                        }
                                        actionCount = 0;
                                        subState = NEXT_BLOCK;
                                        lastAnswer = answerYes;
                                        rightCount++;
                                        break;
                                    }
                                    actionCount = 0;
                                    subState = NEXT_BLOCK;
                                    lastAnswer = answerNo;
                                    wrongCount++;
                                }
                                return;
                            }
                            default:
                                break;
                        }
                        break phaseSwitch;
                    case NEXT_BLOCK:
                        checkTimeUp();
                        switch (world) {
                            case 0:
                                advanceTimers();
                                break;
                            default:
                                break;
                        }
                        if (actionCount > 2500) {
                            if (!isRoundComplete()) {
                                subState = 3;
                                break phaseSwitch;
                            }
                            subState = 0;
                            phase = 3;
                            break phaseSwitch;
                        }
                        return;
                    case 10:
                        checkTimeUp();
                        break;
                    case 11:
                        if (actionCount > 5000) {
                            actionCount = 0;
                            subState = 12;
                            break phaseSwitch;
                        }
                        return;
                    case 12:
                        if (actionCount > 2000) {
                            subState = 0;
                            phase = 3;
                            break phaseSwitch;
                        }
                        return;
                    default:
                        return;
                }
                advanceTimers();
                return;
            case 3:
                if (subState == 0) {
                    loadMedalResources();
                    computeResults();
                    board[5] = getMedal(board[3]);
                    int code;
                    byte sound;
                    if (board[5] != -1) {
                        code = 69 + board[5];
                        sound = 5;
                    } else {
                        if (wrongCount <= 2 && rightCount >= 8 && board[0] < 75)
                            code = 84;
                        else if (wrongCount <= 3 && rightCount >= 7 && board[0] == 100)
                            code = 85;
                        else
                            code = wrongCount > 5 ? 86 : 87;
                        sound = 1;
                    }
                    setMusic(sound, false, true);
                    PageView.showPage(0, 3, labels[code].toCharArray(), labels[49 + world].toCharArray(), font, this, 1);
                    if (board[5] != -1) {
                        countMedal();
                    }
                    // levelTrend per level: 0 = normal, 1 = completed, -1 = warned
                    if (lastChoice == 1) {
                        int message = 0;
                        if (board[5] != 0 && (board[5] != 1 || levelTrend[world] != 1 || difficulty == 2)) {
                            if (board[5] == 1 && difficulty != 2) {
                                levelTrend[world] = 1;
                                message = 81;
                            } else if (board[4] < 20 && levelTrend[world] != -1 && difficulty != 0) {
                                levelTrend[world] = -1;
                                message = 82;
                            } else if (board[4] < 20 && levelTrend[world] == -1 && difficulty != 0) {
                                levelTrend[world] = 0;
                                message = 83;
                                lowerLevel(world);
                            }
                        } else {
                            levelTrend[world] = 0;
                            message = 80;
                            raiseLevel(world);
                        }
                        if (message != 0) {
                            PageView.showPage(0, 3, labels[message].toCharArray(), labels[49 + world].toCharArray(), font, this, 1);
                        }
                        if (board[5] == 0 && !isUnlocked(3 * (1 + world / 2 * 2))) {
                            unlock(3 * (1 + world / 2 * 2));
                            PageView.showPage(0, 3,
                                    (labels[92] + labels[49 + (1 + world / 2 * 2)]).toCharArray(),
                                    labels[49 + (1 + world / 2 * 2)].toCharArray(), font, this, 1);
                        }
                    } else if ((board[5] == 1 || board[5] == 0) && difficulty < 2 && !isUnlocked(world * 3 + difficulty + 1)) {
                        // Unlock the next difficulty of the current stage.
                        unlock(world * 3 + difficulty + 1);
                        setMusic((byte) 4, false, true);
                        PageView.showPage(0, 3,
                                (labels[93] + " " + labels[49 + world]).toCharArray(),
                                labels[49 + world].toCharArray(), font, this, 1);
                    }
                    if (recordScore(board[3])) {
                        setMusic((byte) 2, false, true);
                        PageView.showPage(0, 3,
                                (labels[75] + " " + formatTime(timeRecords[world * 2 + 1]) + " " + timeRecords[world * 2]).toCharArray(),
                                labels[49 + world].toCharArray(), font, this, 1);
                    }
                    storeRecords();
                    if (lastChoice == 1) {
                        counters[world >> 1] = board[3];
                        if (world < 6) {
                            nextGame();
                            break;
                        }
                        phase = 5;
                        subState = 0;
                    } else {
                        releaseLevelData();
                        loadMenuResources();
                        phase = 1;
                        setScreen((byte) 0, (byte) 1);
                    }
                    return;
                }
                break;
            case 4:
                if (subState == 0) {
                    imgs[15] = ResourceLoader.loadImage("splashscreen.png");
                    actionCount = 0;
                    subState = 1;
                    return;
                }
                if (actionCount > 5000) {
                    phase = 1;
                    subState = 0;
                    PageView.showPage(0, 1, String.valueOf(labels[73]).toCharArray(), labels[72].toCharArray(), font, this, 1);
                    setScreen((byte) 0, (byte) 1);
                    return;
                }
                break;
            case 5:
                if (subState == 1) {
                    if (updateStripes()) {
                        subState = savedSubState;
                        return;
                    }
                    break;
                }
                if (subState == 0) {
                    releaseLevelData();
                    initBrainChart();
                    savedSubState = subState;
                    subState = 1;
                    actionCount = 0;
                    return;
                }
                if (subState == 3 && actionCount > 1000) {
                    subState++;
                    return;
                }
                break;
            case 6:
                if (subState != 1 && subState != 2) {
                    if (subState == 0 && updateStripes()) {
                        subState = 3;
                    }
                    repeatScroll();
                    return;
                }
                layoutRecords();
                subState = 0;
                return;
            case 7:
                if (subState == 0) {
                    showRanking();
                    subState = 1;
                    return;
                }
                repeatScroll();
                return;
            case 8:
                if (isCurtainDone()) {
                    running = false;
                }
                break;
            default:
                break;
        }
    }

    /** Hands over the accumulated time and prepares the entry list shown in phase 7. */
    private void showRanking() {
        Tracker.record(baseTime, 0, 1, 0);
        baseTime = 0L;
        rowHeight = 6 + font.height * 2;
        lastIndex = rowHeight * rankEntries.length;
        setupList(3, new int[] {3, 55, 170, 130}, rankEntries.length, rowHeight, 0, false, 1, null);
    }

    private void handleKey(char key) {
        phaseSwitch: switch (phase) {
            case 0:
                skipSplash();
                return;
            case 1:
                scrollDirection = -1;
                handleMenuKey(key);
                return;
            case 2:
                if (key == '\u0001') {
                    Mid.pauseGame();
                }
                if (cheatEnabled) {
                    if (key == '1') {
                        rightCount = 0;
                        wrongCount = 10;
                        playTime = 414000;
                        subState = NEXT_BLOCK;
                    } else if (key == '3') {
                        rightCount = 10;
                        wrongCount = 0;
                        subState = NEXT_BLOCK;
                    } else if (key == '7') {
                        rightCount = 5;
                        wrongCount = 5;
                        subState = NEXT_BLOCK;
                    } else if (key == '9') {
                        playTime = (thresholds[world * 2 + difficulty * 16] << 2) / 3;
                    }
                }
                switch (world) {
                    case 0:
                        if (subState == PLAY_GAME) {
                            handleGridKey(key);
                        }
                        break;
                    case 1:
                        if (subState != PLAY_GAME && subState != 7) {
                            break;
                        }
                        inputNumberDigit(key);
                        return;
                    case 2:
                        if (subState == PLAY_GAME) {
                            inputTimeOfDay(key);
                            return;
                        }
                        if (subState == SHOW_TIMES) {
                            return;
                        }
                        break;
                    case 3:
                        if (subState == PLAY_GAME) {
                            inputChangeDigit(key);
                            return;
                        }
                        break;
                    case 4:
                        if (subState != PLAY_GAME && subState != 7) {
                            break;
                        }
                        moveCursor(key);
                        return;
                    case 5:
                        if (subState != PLAY_GAME && subState != 7) {
                            break;
                        }
                        inputSequence(key);
                        return;
                    case 6:
                    case 7:
                        if (subState != PLAY_GAME && subState != 7) {
                            break;
                        }
                        inputAnswerDigit(key);
                        return;
                    default:
                        break;
                }
                break;
            case 4: {
                phase = 1;
                subState = 0;
                PageView.showPage(0, 1, String.valueOf(labels[73]).toCharArray(), labels[72].toCharArray(), font, this, 1);
                setScreen((byte) 0, (byte) 1);
                return;
            }
            case 5:
                if (historyTop != -1 && key == '\u0001' || historyTop == -1 && (key == '\0' || key == '5')) {
                    if (subState == 2) {
                        subState = 3;
                        actionCount = 0;
                        return;
                    }
                    if (subState >= 3) {
                        if (historyTop == -1) {
                            storeRecords();
                            releaseLevelData();
                            loadMenuResources();
                            phase = 1;
                            subState = 0;
                            if (Mid.extrasEnabled
                                    && PageView.showPage(1, 1, onlineTexts[0].toCharArray(), labels[19].toCharArray(), font, this, 3) == 1
                                    && sendRequest((byte) 1)) {
                                phase = 7;
                                subState = 0;
                            }
                            Mid.sendEvent(recordName);
                            setScreen((byte) 0, (byte) 1);
                            break;
                        }
                        releaseLevelData();
                        loadMenuResources();
                        phase = 1;
                        subState = 0;
                        return;
                    }
                }
                break;
            case 6:
                scrollDirection = -1;
                handleRecordsKey(key);
                return;
            case 7:
                switch (key) {
                    case '\0':
                    case '\u0002':
                    case '5':
                        phase = 1;
                        subState = 0;
                        refreshLayout();
                        break;
                    case '\u0005':
                    case '2':
                        scroll(1);
                        break phaseSwitch;
                    case '\u0006':
                    case '8':
                        scroll(0);
                        break phaseSwitch;
                    default:
                        break;
                }
                return;
            default:
                break;
        }
    }

    // -----------------------------------------------------------------
    // Input handlers
    // -----------------------------------------------------------------

    /** Digit entry of the change as "12.34"; '*' or '\t' deletes. */
    private static void inputChangeDigit(char key) {
        if (key >= '0' && key <= '9') {
            String a = roundTexts[0].substring(0, board[15]);
            String b = roundTexts[0].substring(board[15] + 1, 5);
            roundTexts[0] = a + String.valueOf(key) + b;
            board[15]++;
            if (board[15] == 2)
                board[15]++;
            if (board[15] == 5) {
                if (parseCents(roundTexts[0]) == board[14] - board[13]) {
                    lastAnswer = answerYes;
                    rightCount++;
                } else {
                    lastAnswer = answerNo;
                    wrongCount++;
                }
                actionCount = 0;
                subState = NEXT_BLOCK;
            }
            return;
        }
        if (key == '\t' || key == '*') {
            if (board[15] == 3)
                board[15]--;
            if (board[15] > 0) {
                String a = roundTexts[0].substring(0, board[15] - 1);
                String b = roundTexts[0].substring(board[15], 5);
                roundTexts[0] = a + "_" + b;
                board[15]--;
            }
        }
    }

    private static void inputNumberDigit(char key) {
        if (key >= '0' && key <= '9') {
            String a = roundTexts[1].substring(0, board[1]);
            String b = roundTexts[1].substring(board[1] + 1, difficulty + 1);
            roundTexts[1] = a + String.valueOf(key) + b;
            board[1]++;
            if (board[1] == difficulty + 1) {
                if (toInt(roundTexts[1]) == board[NUMBER_INDEX]) {
                    lastAnswer = answerYes;
                    rightCount++;
                } else {
                    lastAnswer = answerNo;
                    wrongCount++;
                }
                actionCount = 0;
                subState = NEXT_BLOCK;
            }
            return;
        }
        if ((key == '\t' || key == '*') && board[1] > 0) {
            String a = roundTexts[1].substring(0, board[1] - 1);
            String b = roundTexts[1].substring(board[1], difficulty + 1);
            roundTexts[1] = a + "_" + b;
            board[1]--;
        }
    }

    private static void inputSequence(char key) {
        if (key >= '0' && key <= '9') {
            roundTexts[board[7]] = String.valueOf(key);
            board[7]++;
            if (board[7] == 3) {
                if (roundTexts[0].equals(String.valueOf(board[0])) &&
                    roundTexts[1].equals(String.valueOf(board[1])) &&
                    roundTexts[2].equals(String.valueOf(board[2]))) {
                    lastAnswer = answerYes;
                    rightCount++;
                } else {
                    lastAnswer = answerNo;
                    wrongCount++;
                }
                actionCount = 0;
                subState = NEXT_BLOCK;
                return;
            }
        } else if ((key == '\t' || key == '*') && board[7] > 0) {
            roundTexts[board[7] - 1] = "_";
            board[7]--;
        }
    }

    private static boolean isExpected(int count) {
        if (world == 7 && board[1] == count ||
            world == 6 && countSquares() == count)
                return true;
        return false;
    }

    private void inputAnswerDigit(char key) {
        // board slot holding the entry position
        int slot = 17;
        if (world == 7)
            slot = CURSOR_INDEX;
        if (key >= '0' && key <= '9') {
            String a = roundTexts[0].substring(0, board[slot]);
            String b = roundTexts[0].substring(board[slot] + 1, 2);
            roundTexts[0] = a + String.valueOf(key) + b;
            board[slot]++;
            if (board[slot] == 2) {
                if (isExpected(toInt(roundTexts[0]))) {
                    lastAnswer = answerYes;
                    rightCount++;
                } else {
                    lastAnswer = answerNo;
                    wrongCount++;
                }
                actionCount = 0;
                subState = NEXT_BLOCK;
            }
            return;
        }
        if ((key == '\t' || key == '*') && board[slot] > 0) {
            String a = roundTexts[0].substring(0, board[slot] - 1);
            String b = roundTexts[0].substring(board[slot], 2);
            roundTexts[0] = a + "_" + b;
            board[slot]--;
        }
    }

    private static void inputTimeOfDay(char key) {
        if (key >= '0' && key <= '9') {
            String a = roundTexts[0].substring(0, board[10]);
            String b = roundTexts[0].substring(board[10] + 1, 5);
            roundTexts[0] = a + String.valueOf(key) + b;
            board[10]++;
            if (board[10] == 2)
                board[10]++;
            if (board[10] == 5) {
                int time1 = board[4] + board[5] * 60;
                int time2 = board[0] + board[1] * 60;
                if (time1 - time2 < 0) {
                    short diff = (short) ((720 + (time1 - time2)) / 20);
                    if (diff > 10)
                        diff = 10;
                    board[12] = diff;
                } else {
                    board[12] = (short) ((time1 - time2) / 20);
                }
                if (board[12] == 0)
                    board[12] = 1;
                subState = 7;
            }
            return;
        }
        if (key == '\t' || key == '*') {
            if (board[10] == 3)
                board[10]--;
            if (board[10] > 0) {
                String a = roundTexts[0].substring(0, board[10] - 1);
                String b = roundTexts[0].substring(board[10], 5);
                roundTexts[0] = a + "_" + b;
                board[10]--;
            }
        }
    }

    /** Moves over the 3x4 grid (columns in board[60], rows in board[61]) and picks a cell. */
    private static void moveCursor(char key) {
        switch (key) {
            case '\0':
            case '\u0002':
            case '5': {
                if (board[62] - 1 != difficulty) {
                    int index = (board[61] * 3 + board[60]) * 5;
                    if (board[index + 1] != 6 && board[index + 1] != 7) {
                        boolean hit = board[index + 4] == 1;
                        board[64] = (short) (hit ? 0 : -1);
                        board[index + 1] = (short) (hit ? 6 : 7);
                        board[63] = (short) (hit ? 1 : 0);
                        board[64] = 0;
                        board[62]++;
                        subState = hit ? (byte) 7 : (byte) 9;
                    }
                }
                break;
            }
            case '\u0003':
            case '4': {
                if (board[60] == 0)
                    board[60] = 2;
                else
                    board[60]--;
                return;
            }
            case '\u0004':
            case '6': {
                if (board[60] == 2)
                    board[60] = 0;
                else
                    board[60]++;
                return;
            }
            case '\u0005':
            case '2': {
                if (board[61] == 0)
                    board[61] = 3;
                else
                    board[61]--;
                return;
            }
            case '\u0006':
            case '8': {
                if (board[61] == 3)
                    board[61] = 0;
                else
                    board[61]++;
                return;
            }
            default:
                break;
        }
    }

    // -----------------------------------------------------------------
    // Menu helpers
    // -----------------------------------------------------------------

    private static void skipSplash() {
        splashStep = 3;
    }

	// seeds the tile grid with negative delays, spreading diagonally from the four corners
	private static void initTiles() {
		// 143 cells hold an 11 by 13 grid of 17-pixel tiles, and the extra last entry is the
		// finished flag that drawTiles sets and updateTiles reads.
		tileSizes = new byte[144];
		tileSizes[tileSizes.length - 1] = 0;
		// A negative cell counts up one per frame before it starts to grow, so its delay is a
		// frame lag. The covering pass gives the corners delay 0 and each later diagonal one more
		// frame. The uncovering pass starts at 12 and counts down, so it begins at the centre.
		byte delay = tilesGrowing ? (byte) 0 : (byte) 12;
		for (int diagonal = 0; diagonal < 12; diagonal++) {
			for (int col = diagonal >= 7 ? diagonal - 7 + 1 : 0; diagonal - col >= 0 && col < 6; col++) {
				// Each step writes the four cells mirrored across both axes, so all four corners
				// follow the same schedule. When col is 5, 10 - col is also 5, so the middle
				// column is written twice with the same value.
				tileSizes[(12 - (diagonal - col)) * 11 + col] = (byte) (-1 * delay);
				tileSizes[(diagonal - col) * 11 + col] = (byte) (-1 * delay);
				tileSizes[(12 - (diagonal - col)) * 11 + 10 - col] = (byte) (-1 * delay);
				tileSizes[(diagonal - col) * 11 + 10 - col] = (byte) (-1 * delay);
			}
			delay += tilesGrowing ? 1 : -1;
		}
		tilesActive = true;
	}

	// advances the tile transition; true once both the covering and the uncovering pass are over
	private static boolean updateTiles() {
		if (tilesNeedInit) {
			initTiles();
			tilesNeedInit = false;
		}
		// Cells at or below zero are still waiting. Positive cells grow by one per frame and are
		// clamped at 17, the full tile size.
		for (int i = 0; i < tileSizes.length - 1; i++) {
			if (tileSizes[i] > 0) {
				if (tileSizes[i] >= 17) {
					continue;
				}
				tileSizes[i]++;
				if (tileSizes[i] <= 17) {
					continue;
				}
				tileSizes[i] = 17;
			} else {
				tileSizes[i]++;
			}
		}
		// Once the flag is set, the next call rebuilds the grid for the uncovering pass. It
		// returns true only when the second pass finishes, and it then leaves the state ready for
		// a new covering pass.
		if (tileSizes[tileSizes.length - 1] == 1) {
			tilePhase++;
			tilesNeedInit = true;
			tilesGrowing = false;
			tilesActive = false;
		}
		if (tilePhase == 2) {
			tilePhase = 0;
			tilesNeedInit = true;
			tilesGrowing = true;
			tilesActive = false;
			return true;
		}
		return false;
	}

	private static void drawTiles(Graphics graphics) {
		if (tilesActive) {
			graphics.setClip(0, 0, 176, 208);
			// During the uncovering pass, the target screen is painted first so that it shows
			// through the shrinking tiles.
			if (tilePhase == 1) {
				switch (world) {
				case 0:
					drawPlayfield(graphics);
					drawTimer(graphics);
					break;
				case 1:
					drawNumeralPicker(graphics);
					drawTimer(graphics);
					break;
				case 2:
					drawClocks(graphics);
					break;
				case 3:
					drawCashier(graphics);
					drawTimer(graphics);
					break;
				case 4:
					drawMonkeys(graphics);
					drawTimer(graphics);
					break;
				case 5:
					drawFarm(graphics);
					drawTimer(graphics);
					break;
				case 6:
					drawSquares(graphics);
					drawTimer(graphics);
					break;
				case 7:
					drawCube(graphics);
					drawTimer(graphics);
					break;
				default:
					break;
				}
				drawArrow(graphics, 165, 202, 6, false, 0);
			}
			int y = 0;
			graphics.setColor(15391736);
			boolean complete = true;
			// 11 by 17 is 187 and 13 by 17 is 221, so the grid overhangs the 176 by 208 clip on
			// the right and bottom edges.
			for (int row = 0; row < tileSizes.length - 1; row += 11) {
				int x = 0;
				for (int col = 0; col < 11; col++) {
					byte size = tileSizes[row + col];
					if (size > 0) {
						if (tilesGrowing) {
							// The shift binds looser than the minus, so this is (17 - size) / 2.
							// It centres the square: size 5 gives an inset of 6.
							int inset = 17 - size >> 1;
							graphics.fillRect(x + inset, y + inset, size, size);
							if (size < 17) {
								complete = false;
							}
						} else {
							// When uncovering, the drawn square is 17 - size, so the tile
							// disappears as size reaches 17.
							graphics.fillRect(x + (size >> 1), y + (size >> 1), 17 - size, 17 - size);
						}
					} else {
						complete = false;
						if (!tilesGrowing) {
							graphics.fillRect(x, y, 17, 17);
						}
					}
					x += 17;
				}
				y += 17;
			}
			// When covering, the pass is complete when every tile is full size. When uncovering,
			// it is complete as soon as every cell has started shrinking.
			if (complete) {
				tileSizes[tileSizes.length - 1] = 1;
			}
		}
	}

	private static boolean updateStripes() {
		// This returns true on the call after drawStripes has seen the width drop below zero, so
		// it lags the drawing by one frame.
		if (stripesDone) {
			stripesDone = false;
			return true;
		}
		if (stripesNeedInit) {
			stripeWidth = 0;
			stripesNeedInit = false;
			stripesOpening = true;
		}
		stripeWidth = stripesOpening ? stripeWidth + 20 : stripeWidth - 20;
		return stripesDone;
	}

	// horizontal stripes sliding in alternately from the left and the right edge
	private static void drawStripes(Graphics graphics) {
		boolean fromLeft = true;
		int y = 0;
		graphics.setClip(0, 0, 176, 208);
		graphics.setColor(12279464);
		// 22 stripes of 10 pixels cover 220 rows, which is more than the 208-pixel height.
		for (int i = 0; i < 22; i++) {
			graphics.fillRect(fromLeft ? 0 : 176 - stripeWidth, y, stripeWidth, 10);
			fromLeft = !fromLeft;
			y += 10;
		}
		// The width grows by 20 per frame until it passes 176 (9 frames, reaching 180), then
		// shrinks by 20 until it is negative.
		if (stripeWidth > 176) {
			stripesOpening = false;
		} else if (stripeWidth < 0) {
			stripeWidth = 0;
			stripesDone = true;
			stripesNeedInit = true;
			stripesOpening = true;
		}
	}

	private static void drawCurtain(Graphics graphics) {
		// After 30 frames, the side bands are 60 wide and the top and bottom bands 90 high.
		curtainWidth += 2;
		curtainHeight += 3;
		curtainFrames++;
		graphics.setColor(0);
		graphics.fillRect(0, 0, curtainWidth, 208);
		graphics.fillRect(176 - curtainWidth, 0, curtainWidth, 208);
		graphics.fillRect(curtainWidth, 0, 176 - curtainWidth, curtainHeight);
		graphics.fillRect(curtainWidth, 208 - curtainHeight, 176 - curtainWidth, curtainHeight);
	}

	private static boolean isCurtainDone() {
		// This is true only at exactly 30 frames, and the curtain counters are not reset here.
		if (curtainFrames == 30) {
			return true;
		}
		return false;
	}

	// hue in degrees, saturation and value in percent; returns 0xRRGGBB
	public static final int hsvToRgb(int hue, int saturation, int value) {
		int[] rgb = new int[3];
		if (saturation == 0) {
			rgb[0] = value * 255 / 100;
			rgb[1] = value * 255 / 100;
			rgb[2] = value * 255 / 100;
		} else {
			if (hue == 360) {
				hue = 0;
			}
			// The fraction is the position within the 60-degree sector in percent. For hue 90,
			// saturation 100 and value 100: sector 1, fraction 50, q 50, giving 0x7FFF00.
			int scaled = hue * 100 / 60;
			int sector = hue / 60 * 100;
			int fraction = scaled - sector;
			int p = value * (100 - saturation) / 100;
			int q = (100 - saturation * fraction / 100) * value / 100;
			int t = (100 - saturation * (100 - fraction) / 100) * value / 100;
			// A hue below 0 or above 360 falls to the default branch and returns 0, black.
			switch (sector / 100) {
			case 0:
				rgb[0] = value * 255 / 100;
				rgb[1] = t * 255 / 100;
				rgb[2] = p * 255 / 100;
				break;
			case 1:
				rgb[0] = q * 255 / 100;
				rgb[1] = value * 255 / 100;
				rgb[2] = p * 255 / 100;
				break;
			case 2:
				rgb[0] = p * 255 / 100;
				rgb[1] = value * 255 / 100;
				rgb[2] = t * 255 / 100;
				break;
			case 3:
				rgb[0] = p * 255 / 100;
				rgb[1] = q * 255 / 100;
				rgb[2] = value * 255 / 100;
				break;
			case 4:
				rgb[0] = t * 255 / 100;
				rgb[1] = p * 255 / 100;
				rgb[2] = value * 255 / 100;
				break;
			case 5:
				rgb[0] = value * 255 / 100;
				rgb[1] = p * 255 / 100;
				rgb[2] = q * 255 / 100;
				break;
			default:
				break;
			}
		}
		return rgb[0] << 16 | rgb[1] << 8 | rgb[2];
	}

	// cosine through the sine lookup
	private static long cos(int degrees) {
		// This relies on sin accepting angles past 90.
		return sin(degrees + 90);
	}

	// bit 1 draws the left label, bits 2, 4 and 8 pick the right label
	public static void drawSoftKeys(Graphics graphics, int keys) {
		font.setStyle(0);
		// The right-hand labels are exclusive: bit 2 wins over bit 4, and bit 4 wins over bit 8.
		if ((keys & 1) == 1) {
			font.drawString(graphics, labels[42], 2, 199, 6);
		}
		if ((keys & 2) == 2) {
			font.drawString(graphics, labels[43], 174, 199, 10);
			return;
		}
		if ((keys & 4) == 4) {
			font.drawString(graphics, labels[44], 174, 199, 10);
			return;
		}
		if ((keys & 8) == 8) {
			font.drawString(graphics, labels[45], 174, 199, 10);
		}
	}

	public static void drawBackground(Graphics graphics) {
		if (phase == 1 && subState == 1 || phase == 5) {
			graphics.drawImage(imgs[21], 88, 0, 17);
		} else if (imgs[14] != null) {
			graphics.drawImage(imgs[14], 0, 0, 20);
		}
		if (phase != 7 && phase != 6) {
			graphics.drawImage(imgs[17], 88, 0, 17);
		}
	}

	private static int angleFromSmall(int value) {
		// This maps 0..6 onto -90..90 degrees, with 3 giving 0.
		return (value - 3) * 180 / 6;
	}

	private static int angleFromLarge(int value) {
		// This maps 0..30 onto -90..90 degrees, with 15 giving 0.
		return (value - 15) * 180 / 30;
	}

	private static short randomAmount(int kind) {
		int total;
		switch (kind) {
		case 0:
			// Kind 0 gives 100 to 1000 in steps of 100. Kind 1 may add 50. Kind 2 adds one of 50,
			// 20, 10, 5 or 0. Any other kind returns 0.
			total = randomRange(1, 10) * 100;
			break;
		case 1:
			total = randomRange(1, 10) * 100 + randomRange(0, 1) * 50;
			break;
		case 2: {
			short base = (short) (randomRange(1, 10) * 100 + randomRange(0, 1) * 50);
			int extra = 0;
			switch (randomRange(0, 4)) {
			case 0:
				extra = 50;
				break;
			case 1:
				extra = 20;
				break;
			case 2:
				extra = 10;
				break;
			case 3:
				extra = 5;
				break;
			default:
				break;
			}
			total = base + extra;
			break;
		}
		default:
			return 0;
		}
		return (short) total;
	}

	// "12,34" -> 1234
	private static int parseCents(String text) {
		// This is fixed width: exactly two digits, a separator whose character is not checked,
		// then two digits.
		return Integer.valueOf(text.substring(0, 2)).intValue() * 100 + Integer.valueOf(text.substring(3, 5)).intValue();
	}

	private static int toInt(String text) {
		return Integer.valueOf(text).intValue();
	}

	private static int randomRange(int min, int max) {
		return Math.abs(random.nextInt()) % (max - min + 1) + min;
	}

	// 1234 -> "12,34"
	private static String formatCents(int amount) {
		// Only the cents are zero-padded: 505 becomes "5,05".
		int cents = amount % 100;
		StringBuffer buffer = new StringBuffer().append(amount / 100).append(",");
		return buffer.append(new StringBuffer().append(cents < 10 ? "0" : "").append(cents).toString()).toString();
	}

	// seconds -> "mm:ss"
	private static String formatTime(int seconds) {
		// 125 becomes "02:05". Minutes of 100 or more give three digits.
		int minutes = seconds / 60;
		int rest = seconds % 60;
		StringBuffer buffer = new StringBuffer();
		buffer.append(new StringBuffer().append(minutes < 10 ? "0" : "").append(minutes).toString()).append(":");
		return buffer.append(new StringBuffer().append(rest < 10 ? "0" : "").append(rest).toString()).toString();
	}

	// milliseconds since the previous call, capped at 160
	public static long frameDelta() {
		long now = System.currentTimeMillis();
		long delta = now - lastFrameTime;
		lastFrameTime = now;
		// The total accumulates the uncapped delta, while callers get at most 160 ms.
		totalTime += delta;
		if (delta < 160L) {
			return delta;
		}
		return 160L;
	}

	// "mm:ss" -> seconds
	private static int parseTime(String text) {
		// This is fixed width like parseCents: "02:05" gives 125.
		return Integer.valueOf(text.substring(0, 2)).intValue() * 60 + Integer.valueOf(text.substring(3, 5)).intValue();
	}

	private static String repeat(String text, int times) {
		String result = "";
		// A count of zero or less returns an empty string.
		for (int i = 0; i < times; i++) {
			result = new StringBuffer().append(result).append(text).toString();
		}
		return result;
	}

	private static byte[] hexToBytes(String hex) {
		// An odd trailing character is ignored. "0aff" gives {10, -1}.
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			int offset = i * 2;
			bytes[i] = (byte) Integer.parseInt(hex.substring(offset, offset + 2), 16);
		}
		return bytes;
	}

	private static int indexOf(int[] array, int value) {
		for (int i = 0; i < array.length; i++) {
			if (array[i] == value) {
				return i;
			}
		}
		return -1;
	}

	// reads a UTF-8 resource line by line; '^' in a line stands for a line break
	private static String[] loadLines(String name) {
		try {
			byte[] data = ResourceLoader.getInstance().loadData(name);
			Vector collected = new Vector();
			ByteArrayInputStream input = new ByteArrayInputStream(data);
			ByteArrayOutputStream line = new ByteArrayOutputStream();
			int read;
			// Only lines ending in a newline are collected, and each keeps its newline bytes until
			// trimmed below.
			while ((read = input.read()) != -1) {
				line.write(read);
				if (read == 10) {
					collected.addElement(new String(line.toByteArray(), "UTF-8"));
					line.reset();
				}
			}
			String[] result = new String[collected.size()];
			for (int i = 0; i < collected.size(); i++) {
				result[i] = (String) collected.elementAt(i);
				// Only a CRLF ending is stripped. A line ending in a bare LF keeps it.
				if (result[i].endsWith("\r\n")) {
					result[i] = result[i].substring(0, result[i].length() - 2);
				}
				result[i] = replaceAll(result[i], "^", "\n");
			}
			return result;
		} catch (Exception e) {
			return null;
		}
	}

    // -----------------------------------------------------------------
    // Game loop, start-up and loading
    // -----------------------------------------------------------------

    /** The game loop, in the form of PageView.runLoop; it returns when running is cleared. */
    public void run() {
        keyInput.reset();
        lastFrameTime = System.currentTimeMillis();
        accumulatedTime = 0;
        running = true;
        while (running) {
            dirty = false;
            accumulatedTime += frameDelta();
            // advance in fixed 80 ms steps
            while (accumulatedTime > 80 && running) {
                dirty = true;
                update();
                accumulatedTime -= 80;
            }
            if (dirty) {
                repaint();
                serviceRepaints();
            }
            try {
                Thread.sleep(5L);
            } catch (InterruptedException interruptedException) {
                interruptedException.printStackTrace();
            }
            while (keyInput.hasEvents && running) {
                char key = keyInput.nextKey();
                if (keyInput.eventType == 0) {
                    handleKey(key);
                } else {
                    scrollDirection = -1;
                }
            }
            keyInput.eventType = -100;
        }
    }

    /** Runs the menu font's text effects, as PageView.update does for its own font. */
    private static void advanceFrame() {
        if (font != null) {
            font.effectTimer += 3;
            font.loopTimer += 3;
        }
    }

    /** Phase 0: strings and the zed logo, the logo for two seconds, then records, music and menu. */
    private void updateStartup() {
        switch (splashStep) {
            case 0:
                initResourceArrays();
                loadStrings();
                loadLogo();
                advanceSplash(1);
                break;
            case 1:
                if (baseTime - lastTime > 2000L) {
                    advanceSplash(1);
                }
                break;
            case 2:
                if (splashDone) {
                    advanceSplash(1);
                }
                break;
            case 3:
                loadRecords();
                loadMusic();
                loadMenuResources();
                phase = 4;
                subState = 0;
                break;
            default:
                break;
        }
    }

    /** Phase 1: the menu tune starts again after a game and keeps looping; a held key scrolls. */
    private void updateMenu() {
        if (!musicRepeat) {
            setMusic((byte) 0, true, true);
        }
        repeatScroll();
    }

    /** Drops every image and sprite of the screen left; the fonts and texts stay. */
    private static void releaseLevelData() {
        for (int i = 0; i < imgs.length; i++) {
            imgs[i] = null;
        }
        for (int i = 0; i < sprites.length; i++) {
            sprites[i] = null;
        }
        System.gc();
    }

    /** Shows the loading screen at the current step, then counts the step. */
    private void updateLoading() {
        repaint();
        serviceRepaints();
        if (loadProgress < loadTotal) {
            loadProgress++;
        }
    }

    /** Writes the records in the order loadRecords reads them, 129 bytes. */
    private static void storeRecords() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(bytes);
        try {
            for (int index = 0; index < 16; index++) {
                output.writeShort(timeRecords[index]);
            }
            for (int index = 0; index < 24; index++) {
                output.writeShort(medalCounts[index]);
            }
            for (int index = 0; index < 4; index++) {
                output.writeShort(stats[index]);
            }
            for (int index = 0; index < 8; index++) {
                output.writeByte(levelByGame[index]);
                output.writeByte(levelTrend[index]);
            }
            for (int index = 0; index < 24; index++) {
                output.writeBoolean(unlocked[index]);
            }
            output.writeBoolean(firstRun);
        } catch (IOException e) {
            e.printStackTrace();
        }
        Mid.writeRecordStream(recordName, bytes.toByteArray());
    }

    // -----------------------------------------------------------------
    // Menus
    // -----------------------------------------------------------------

    /** Pushes the current screen on the history that popScreen reads back (10 bytes per entry). */
    private void pushScreen() {
        historyTop++;
        int address = historyTop * 10;
        history[address] = currentScreen;
        history[address + 1] = menuFlags;
        writeInt(history, address + 2, selectedRow);
        writeInt(history, address + 6, listTop);
    }

    private static void writeInt(byte[] buffer, int offset, int value) {
        buffer[offset] = (byte) (value >> 24);
        buffer[offset + 1] = (byte) (value >> 16);
        buffer[offset + 2] = (byte) (value >> 8);
        buffer[offset + 3] = (byte) value;
    }

    /** A page with the text of one lang.dat line under the title of another. */
    private void showInfo(int text, int title) {
        PageView.showPage(0, 1, labels[text].toCharArray(), labels[title].toCharArray(), font, this, 1);
    }

    /** Phase 1. An item is a lang.dat line number: it opens a menu screen or starts what it names. */
    private void handleMenuKey(char key) {
        checkCheatCode(key);
        switch (key) {
            case '\u0005':
            case '2':
                scroll(1);
                return;
            case '\u0006':
            case '8':
                scroll(0);
                return;
            case '\u0001':
                if (historyTop != -1) {
                    popScreen();
                }
                return;
            case '\0':
            case '\u0002':
            case '5':
                break;
            default:
                return;
        }
        if (currentScreen == 3) {
            try {
                sendOnlineRequest();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        short item = currentItems[selectedRow];
        switch (item) {
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
                setScreen((byte) item, (byte) 5);
                break;
            case 17:
                setScreen((byte) 5, (byte) 5);
                break;
            case 19:
                setScreen((byte) 7, (byte) 5);
                break;
            case 20:
                setScreen((byte) 4, (byte) 5);
                break;
            case 21:
                setScreen((byte) 6, (byte) 5);
                break;
            case 22:
            case 104:
                setScreen((byte) 3, (byte) 5);
                break;
            case 23:
                setScreen(Mid.extrasEnabled ? (byte) 9 : (byte) 10, (byte) 5);
                break;
            case 29:
                setScreen((byte) 1, (byte) 5);
                break;
            case 33:
                setScreen((byte) 17, (byte) 5);
                break;
            case 34:
                setScreen((byte) 11, (byte) 5);
                break;
            case 27:
                if (currentScreen == 0) {
                    setScreen((byte) 2, (byte) 5);
                    break;
                }
                // the daily test: nextGame takes pair 0 first
                lastChoice = 1;
                counters = new short[4];
                world = -1;
                nextGame();
                break;
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
                world = (byte) (item - 49);
                setScreen((byte) 8, (byte) 5);
                break;
            case 57:
            case 58:
            case 59:
                if (!isUnlocked(world * 3 + item - 57)) {
                    showInfo(35, 49 + world);
                    break;
                }
                difficulty = (byte) (item - 57);
                lastChoice = 0;
                phase = 2;
                subState = 0;
                break;
            case 28:
                showInfo(36, item);
                break;
            case 31:
                showInfo(37, item);
                break;
            case 32:
                showInfo(38, item);
                break;
            case 77:
                showInfo(41, item);
                break;
            case 24:
            case 25:
                Mid.soundEnabled = item == 25;
                if (Mid.soundEnabled) {
                    setMusic((byte) 0, true, true);
                } else {
                    Mid.closeMedia();
                }
                popScreen();
                break;
            case 30:
                if (enterNickname()) {
                    showErrorPage(onlineTexts[13] + " " + Mid.nickname);
                }
                break;
            case 76:
                if (sendRequest((byte) 0)) {
                    phase = 7;
                    subState = 0;
                }
                break;
            case 78:
            case 79:
                phase = 6;
                subState = (byte) (item == 78 ? 1 : 2);
                break;
            case 89:
                phase = 5;
                subState = 0;
                break;
            case 39:
                phase = 8;
                break;
            case 40:
                popScreen();
                break;
            default:
                break;
        }
    }

    /** Phase 6, the records tables: 2/8 scroll, left/right switch the table, fire or back leave. */
    private void handleRecordsKey(char key) {
        switch (key) {
            case '\u0005':
            case '2':
                scroll(1);
                return;
            case '\u0006':
            case '8':
                scroll(0);
                return;
            case '\u0003':
            case '4':
            case '\u0004':
            case '6':
                // listMode 1 is the medals table and 2 the best scores; update lays out the other one
                subState = (byte) (3 - listMode);
                return;
            case '\0':
            case '\u0001':
            case '\u0002':
            case '5':
                phase = 1;
                subState = 0;
                refreshLayout();
                return;
            default:
                return;
        }
    }

    /** Moves over the cards (column board[39], row board[40]) and turns the one chosen. */
    private static void handleGridKey(char key) {
        switch (key) {
            case '\0':
            case '\u0002':
            case '5': {
                int index = (board[40] * board[41] + board[39]) * DATA_LENGTH;
                if (board[index + TYPE_INDEX] == 0) {
                    // from the greatest to the smallest: the next right card has the highest rank left
                    boolean right = board[index + 1] == (difficulty + 1) * 3 - 1 - board[43];
                    board[index + TYPE_INDEX] = (short) (right ? 5 : 6);
                    board[index + TIME_INDEX] = 0;
                    if (right) {
                        board[43]++;
                    }
                }
                break;
            }
            case '\u0003':
            case '4': {
                if (board[39] == 0)
                    board[39] = (short) (board[41] - 1);
                else
                    board[39]--;
                return;
            }
            case '\u0004':
            case '6': {
                if (board[39] == board[41] - 1)
                    board[39] = 0;
                else
                    board[39]++;
                return;
            }
            case '\u0005':
            case '2': {
                if (board[40] == 0)
                    board[40] = board[42];
                else
                    board[40]--;
                return;
            }
            case '\u0006':
            case '8': {
                if (board[40] == board[42])
                    board[40] = 0;
                else
                    board[40]++;
                return;
            }
            default:
                break;
        }
    }

    // -----------------------------------------------------------------
    // Online: nickname, dialogs and the ranking
    // -----------------------------------------------------------------

    /** Asks for a nickname of 3 letters or more and registers it; false when cancelled or refused. */
    private boolean enterNickname() {
        String name = PageView.showText(onlineTexts[1].toCharArray(), labels[19].toCharArray(), font, this, 0, 0);
        if (name.length() < 3) {
            return false;
        }
        Mid.pendingNickname = name;
        return registerNickname();
    }

    /** A yes/no page: 1 for yes, 2 for no. */
    private int askYesNo(String text) {
        return PageView.showPage(1, 1, text.toCharArray(), labels[19].toCharArray(), font, this, 3);
    }

    private void showErrorPage(String text) {
        PageView.showPage(0, 1, text.toCharArray(), labels[19].toCharArray(), font, this, 1);
    }

    /** Shows the wait page until the request thread ends. */
    private void showWaitPage(String text, Thread thread) throws Exception {
        PageView.showAndWait(text.toCharArray(), labels[19].toCharArray(), font, thread, this);
    }

    /**
     * Sends the nickname, with type 1 also the test's four area scores, and reads the ranking:
     * the player's rank, then name;date;rank;points per row.
     */
    private boolean sendRequest(byte type) {
        if (!ensureNickname()) {
            return false;
        }
        Recorder request = null;
        try {
            while (true) {
                request = new Recorder(type, new ByteArrayOutputStream());
                Thread requestThread = new Thread(request);
                DataOutputStream output = new DataOutputStream(request.output);
                output.writeUTF(Mid.nickname);
                for (int i = 0; type == 1 && i < 4; i++) {
                    output.writeShort(counters[i]);
                }
                requestThread.start();
                Menu.waitScreenShown = true;
                showWaitPage(onlineTexts[8], requestThread);
                Menu.waitScreenShown = false;
                if (request.status == 0) {
                    String[] fields = split(Mid.readString(request.input), ';');
                    playerRank = toInt(fields[0]);
                    rankEntries = new RankEntry[(fields.length - 1) / 4];
                    for (int i = 0; i < rankEntries.length; i++) {
                        rankEntries[i] = new RankEntry(fields[i * 4 + 1], fields[i * 4 + 2], toInt(fields[i * 4 + 3]), toInt(fields[i * 4 + 4]));
                    }
                    closeConnection(request);
                    return true;
                }
                boolean stop = handleStatus(request);
                closeConnection(request);
                if (stop) {
                    return false;
                }
            }
        } catch (Exception e) {
            // Any exception ends the flow with error -3 and false.
            showErrorPage("-3: " + onlineTexts[7]);
            closeConnection(request);
            return false;
        }
    }
}
