package game;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas {
	private static final byte PLAY_GAME = 6, SHOW_TIMES = 7, NEXT_BLOCK = 8;

	public static byte subState = 0;
	public static byte currentState;
	public static byte difficulty;
	public static short lastChoice = -1;
	public static short[] extraData;
	public static byte menuIndex = 0;
	public static int currentIndex = 0;

	public static String[] labels;

	public static BitmapFont font;
	public static Image[] images;
	public static Sprite[] sprites;
	public static BitmapFont[] fonts;

	public static int loadTotal = 0;
	public static int animFrame = 0;
	public static int loadStep = 0;
	public static int loadCount = 0;

	public static short[] board2;
	public static int[] entries;
	public static boolean[][][] blockGrid;
	public static String[] labels2;

	public static int stage = 1;

	public static int blockX;
	public static int blockY;
	public static int blockCol;
	public static int blockCount;

	public static boolean lastAnswer;
	public static boolean answerYes = true, answerNo = false;

	public static long baseTime = 0L;
	public static int timer;

	// wall bits of a maze cell
	public static int flagTop = 1;
	public static int cellSize = 16;
	public static int bottomWall = 256;
	public static int flagRight = 4096;

	public PageView alert = null;

	private static void drawBoard2(Graphics _g) {
		_g.setClip(0, 0, 176, 208);

		// A background shorter than the 208-pixel screen is tiled downward so that no gap is left.
		if (images[0].getHeight() < 208) {
			_g.setClip(0, 0, 176, 208);
			for (int y = 0; y < 208; y += images[0].getHeight())
				_g.drawImage(images[0], 88, y, Graphics.TOP | Graphics.HCENTER);
		} else {
			_g.drawImage(images[0], 88, 0, Graphics.TOP | Graphics.HCENTER);
		}

		_g.drawImage(images[2], 88, 71, Graphics.VCENTER | Graphics.HCENTER);
		_g.drawImage(images[1], 88, 179, Graphics.VCENTER | Graphics.HCENTER);

		final int COLUNM = 3;

		// board2 holds six pairs of (value, count) in indices 0 to 11. Pair i / 2 goes to column
		// row / 3 and row row % 3. For example i = 8 is pair 4, drawn at column 1, row 1, with its
		// text centred at x 134, y 79.
		for (int i = 0; i < 4 * 3; i += 2) {
			int row = i / 2;
			final int column = row / COLUNM;
			final int _row = row % COLUNM;

			if (board2[i + 1] != 0) {
				font.drawString(_g, "X " + board2[i + 1], 72 + column * 62, 45 + _row * 34,
						Graphics.VCENTER | Graphics.HCENTER);
				font.drawString(_g, getScoreString(board2[i + 0]), 72 + column * 62, 28 + _row * 34,
						Graphics.VCENTER | Graphics.HCENTER);
				sprites[3].setPalette(0);
			} else {
				sprites[3].setPalette(1);
			}

			sprites[3].drawFrame(_g, i / 2, 41 + column * 62, 37 + _row * 34, (byte) 0);
		}

		sprites[3].drawFrame(_g, 6, 88, 145, (byte) 0);

		if (NEXT_BLOCK == subState && lastAnswer == answerNo) {
			// The difference is shown as two two-digit groups, so 1234 prints as "12.34" and 305
			// as "03.05".
			final int dif = board2[14] - board2[13];
			final String sumString = twoDigits(dif / 100) + "." + twoDigits(dif % 100);

			fonts[0].measure(sumString.toCharArray());
			int height = fonts[0].height;
			int y = 52 - height;

			fonts[0].measure(sumString.toCharArray());
			fonts[0].drawString(_g, sumString, 88, y + (height >> 1) + 1, Graphics.VCENTER | Graphics.HCENTER);
		}

		font.setStyle(1);
		font.drawString(_g, labels[60], 88, 140, Graphics.VCENTER | Graphics.HCENTER);
		font.drawString(_g, getScoreString(board2[14]), 88, 150, Graphics.VCENTER | Graphics.HCENTER);
		font.setStyle(0);

		fonts[0].drawString(_g, labels2[0], 91, 179, Graphics.VCENTER | Graphics.HCENTER);

		sprites[1].drawFrame(_g, 2, 18, 162, (byte) 0); // left
		fonts[0].setStyle(1);
		fonts[0].drawString(_g, blockX + "", 18, 187, Graphics.VCENTER | Graphics.HCENTER);
		sprites[1].drawFrame(_g, 3, 158, 162, (byte) 0); // right
		fonts[0].drawString(_g, blockY + "", 158, 187, Graphics.VCENTER | Graphics.HCENTER);

		// Each screen sets these two values when it finishes drawing.
		blockCol = 15;
		blockCount = 18;
	}

	/**
	 * Values under 10 get a leading zero, and zero itself gives "00".
	 */
	private static String twoDigits(int _c) {
		if (_c == 0)
			return "00";

		return (_c < 10 ? ("0" + _c) : ((_c + "")));
	}

	private final static int BOARD_OFFSET = 36;

	// each cell holds 4 values
	private final static int W_INDEX = 0, TYPE_INDEX = 2, X_INDEX = 3, DATA_LENGTH = 4;

	private static void drawPlayfield(Graphics _g) {
		_g.setClip(0, 0, 176, 208);
		_g.drawImage(images[20], 0, 0, Graphics.TOP | Graphics.LEFT);
		_g.drawImage(images[7], 28, 208, Graphics.BOTTOM | Graphics.HCENTER); // left
		_g.drawImage(images[8], 148, 208, Graphics.BOTTOM | Graphics.HCENTER); // right
		_g.drawImage(images[6], 88, 0, Graphics.TOP | Graphics.HCENTER);

		// Each cell keeps DATA_LENGTH shorts starting at i * 4, three cells per row, so the
		// highest difficulty of 2 fills indices 0 to 35. Cell data must stay below BOARD_OFFSET,
		// where the layout values begin.
		for (int i = 0; i < (difficulty + 1) * 3; i++) {
			final int idx = i * DATA_LENGTH;
			final int c = i % 3;
			final int r = i / 3;
			// Gaps come from board2[37] and board2[38]. For example, column 1 lands at 22 + 2 *
			// gap + frame width.
			final int x = 22 + (c + 1) * board2[BOARD_OFFSET + 1]
					+ c * sprites[4].getFrameWidth(0);
			final int y = 8 + (r + 1) * board2[BOARD_OFFSET + 2]
					+ r * sprites[4].getFrameHeight(0);

			switch (board2[idx + TYPE_INDEX]) {
			case 1:
				sprites[4].drawFrame(_g, 0, x, y, (byte) 0);
				sprites[4].drawFrame(_g, 3 + board2[idx + W_INDEX], x, y, (byte) 0);
				break;
			case 2:
				sprites[4].drawFrame(_g, 3, x, y, (byte) 0);
				sprites[4].drawFrame(_g, 3 + board2[idx + W_INDEX], x, y, (byte) 0);
				break;
			case 3:
				sprites[4].drawFrame(_g, 2, x, y, (byte) 0);
				sprites[4].drawFrame(_g, 3 + board2[idx + W_INDEX], x, y, (byte) 0);
				break;
			// Cell state advances here, during painting. When the reveal animation returns -1, the
			// cell becomes type 2. Once board2[43] equals the cell count and no cell is still in
			// state 5 or 6, the round counts as won.
			case 5:
				if (-1 == sprites[4].drawAnimation(_g, 2, board2[idx + X_INDEX], x,
						y, (byte) 0, false)) {
					board2[idx + TYPE_INDEX] = 2;
					board2[idx + X_INDEX] = -1;

					boolean flag = true;

					if (board2[43] == (difficulty + 1) * 3) {
						for (int j = 0; j < (difficulty + 1) * 3; j++) {
							final int cub = j * DATA_LENGTH;

							if (board2[cub + TYPE_INDEX] == 5 || board2[cub + TYPE_INDEX] == 6) {
								flag = false;
								break;
							}
						}

						if (true == flag) {
							lastAnswer = answerYes;
							blockX += 1;
							subState = NEXT_BLOCK;
							timer = 0;
						}
					}
				}
				break;
			// A finished state 6 animation leaves the cell at type 3. The round counts as lost
			// only when no other cell is still type 3.
			case 6:
				if (-1 == sprites[4].drawAnimation(_g, 2, board2[idx + X_INDEX], x,
						y, (byte) 0, false)) {
					board2[idx + TYPE_INDEX] = 3;

					boolean flag = true;

					for (int j = 0; j < (difficulty + 1) * 3; j++) {
						if (j == i)
							continue;

						final int cub = j * DATA_LENGTH;

						if (board2[cub + TYPE_INDEX] == 3) {
							flag = false;
							break;
						}
					}

					if (true == flag) {
						timer = 0;
						subState = NEXT_BLOCK;
						board2[idx + X_INDEX] = -1;
						lastAnswer = answerNo;

						blockY += 1;
					}
				}
				break;
			// State 7 plays once, then returns the cell to type 0 and the game to PLAY_GAME.
			case 7:
				if (-1 == sprites[4].drawAnimation(_g, 1, board2[idx + X_INDEX],
						x, y, (byte) 0, false)) {
					board2[idx + TYPE_INDEX] = 0;
					board2[idx + X_INDEX] = -1;
					subState = PLAY_GAME;
				}
				break;
			case 0:
				sprites[4].drawFrame(_g, 1, x, y, (byte) 0);
				break;
			}
		}

		// The cursor column and row are stored right after the two gap values.
		final int c = board2[BOARD_OFFSET + 3]; // cursor
		final int r = board2[BOARD_OFFSET + 4]; // cursor

		final int x = 22 + (c + 1) * board2[BOARD_OFFSET + 1] + c
				* sprites[4].getFrameWidth(0);
		final int y = 8 + (r + 1) * board2[BOARD_OFFSET + 2] + r
				* sprites[4].getFrameHeight(0);

		_g.setColor(0x09A2DB);
		drawSelectionFrame(_g, x, y,
				sprites[4].getFrameWidth(0), sprites[4].getFrameHeight(0),
				8, 1, 1);

		fonts[0].setStyle(1);
		sprites[1].drawFrame(_g, 2, 15, 187, (byte) 0); // left
		fonts[0].drawString(_g, blockX + "", 37, 187, Graphics.VCENTER | Graphics.HCENTER);
		sprites[1].drawFrame(_g, 3, 161, 187, (byte) 0); // right
		fonts[0].drawString(_g, blockY + "", 139, 187, Graphics.VCENTER | Graphics.HCENTER);

		blockCol = 89;
		blockCount = 180;
	}

	private static final int I_OP = 2;

	private static void drawNumeralPicker(Graphics _g) {
		_g.drawImage(images[20], 0, 0, Graphics.TOP | Graphics.LEFT);

		_g.drawImage(images[6], 88, 0, Graphics.TOP | Graphics.HCENTER);
		_g.drawImage(images[7], 25, 208, Graphics.BOTTOM | Graphics.HCENTER); // left
		_g.drawImage(images[8], 151, 208, Graphics.BOTTOM | Graphics.HCENTER); // right

		fonts[1].drawTable(_g, new String[] { "I", "V", "X", "L", "C", "D", "M" }, 15,
				new String[] {  "1","5", "10", "50", "100", "500", "1000" }, 9 + fonts[1].height, 150,
				88);

		fonts[1].drawTable(_g, new String[] { "I", "V", "X", "L", "C", "D", "M" }, 15,
				new String[] { "1","5", "10", "50", "100", "500", "1000" }, 9 + fonts[1].height, 150,
				88);

		fonts[1].drawString(_g, labels2[0], 88, 80, Graphics.VCENTER | Graphics.HCENTER);
		// The digits are drawn in colour 0, and the previous font colour is put back afterwards.
		final int color = fonts[0].color;
		fonts[0].color = 0;

		// The blink shows '#' in place of the character at board2[1] during the second half of
		// every 400-tick period. This needs board2[1] <= difficulty and labels2[1] at least
		// difficulty + 1 characters long, or substring throws.
		if (subState == PLAY_GAME && baseTime % 400 >= 200) {
			final String s1 = labels2[1].substring(0, board2[1]);
			final String s2 = labels2[1].substring(board2[1] + 1, difficulty + 1);
			fonts[0].drawString(_g, s1 + "#" + s2, 91, 90 + fonts[1].height,
					Graphics.VCENTER | Graphics.HCENTER);
		} else {
			fonts[0].drawString(_g, labels2[1], 91, 90 + fonts[1].height,
					Graphics.VCENTER | Graphics.HCENTER);
		}
		fonts[0].color = color;

		fonts[0].setStyle(1);
		sprites[1].drawFrame(_g, 2, 15, 187, (byte) 0); // left
		fonts[0].drawString(_g, blockX + "", 37, 187, Graphics.VCENTER | Graphics.HCENTER);
		sprites[1].drawFrame(_g, 3, 161, 187, (byte) 0); // right
		fonts[0].drawString(_g, blockY + "", 139, 187, Graphics.VCENTER | Graphics.HCENTER);

		if (NEXT_BLOCK == subState && lastAnswer == answerNo) {
			final String sumString = "" + board2[I_OP + 0];
			fonts[0].measure(sumString.toCharArray());
			int height = 0;
			height = fonts[0].height;
			int y = 52 - height;

			fonts[0].measure(sumString.toCharArray());
			fonts[0].drawString(_g, sumString, 88, y + (height >> 1) + 1, Graphics.VCENTER | Graphics.HCENTER);
		}

		blockCol = 89;
		blockCount = 180;
	}

	private static void drawSlots(Graphics _g) {
		_g.drawImage(images[5], 0, 0, Graphics.TOP | Graphics.LEFT);

		_g.drawImage(images[1], 18, 208, Graphics.BOTTOM | Graphics.HCENTER); // left
		_g.drawImage(images[1], 158, 208, Graphics.BOTTOM | Graphics.HCENTER); // right

		_g.drawImage(images[3], 88, 0, Graphics.TOP | Graphics.HCENTER); // top

		if (subState == PLAY_GAME || subState == SHOW_TIMES) {
			final int Y_START = 22;

			// This uses the same base x as initBoard2, so the frame's 43-pixel column and 35-pixel
			// row steps line up with the slot positions.
			final int x = 27 + ((176 - images[3].getWidth()) >> 1);

			_g.setColor(0x6B032D);
			drawSelectionFrame(_g, x + board2[60] * 43 - 2 - (sprites[2].getFrameWidth(0) >> 1) + 1,
					Y_START - sprites[2].getFrameHeight(0) + board2[61] * 35 - 2,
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

			switch (board2[i + 1]) {
			case 0:
				// Multiplication binds before the shift, so the product is divided by 1024. dY
				// divides the rotation by 500 rather than 1000, so it swings at twice the rate of
				// dX.
				dX = (int) (43 * sinLookup(board2[i + 0]
						* DELTA_ROTATION / 1000) >> 10);
				dY = (int) (20 * sinLookup(board2[i + 0]
						* DELTA_ROTATION / 500) >> 10);
				break;
			case 1:
				dX = (int) -(43 * sinLookup(board2[i + 0]
						* DELTA_ROTATION / 1000) >> 10);
				dY = (int) -(20 * sinLookup(board2[i + 0]
						* DELTA_ROTATION / 500) >> 10);
				break;
			case 2:
				dX = (int) (20 * sinLookup(board2[i + 0]
						* DELTA_ROTATION / 500) >> 10);
				dY = (int) (35 * sinLookup(board2[i + 0]
						* DELTA_ROTATION / 1000) >> 10);
				break;
			case 3:
				dX = (int) -(20 * sinLookup(board2[i + 0]
						* DELTA_ROTATION / 500) >> 10);
				dY = (int) -(35 * sinLookup(board2[i + 0]
						* DELTA_ROTATION / 1000) >> 10);
				break;
			case 4:
				drawMarker(_g, i);
				dY = (int) (20 * sinLookup(board2[i + 0]
						* DELTA_ROTATION / 500) >> 10);
				break;
			case 7:
				drawMarker(_g, i);
				dY = (int) (20 * sinLookup(board2[i + 0]
						* DELTA_ROTATION / 1000) >> 10);
				break;
			}

			if (board2[i + 1] != 6) {
				sprites[2].drawFrame(_g, 0, board2[i + 2] - dX, board2[i + 3] - dY, (byte) 0);
			}
		}

		// Animations for states 7 and 6 are played after every plain slot is drawn, all on the
		// shared time in board2[64].
		for (int i = 0; i < 60; i += 5) {
			if (board2[i + 1] == 7) {
				sprites[2].playAnimation(_g, 0, board2[64], board2[i + 2],
						board2[i + 3], false);
			} else if (board2[i + 1] == 6) {
				sprites[2].playAnimation(_g, 2, board2[64], board2[i + 2],
						board2[i + 3], false);
			}
		}

		// Slots in state 6 are drawn last, so they end up on top of the animations.
		for (int i = 0; i < 60; i += 5) {
			if (board2[i + 1] == 6) {
				drawMarker(_g, i);
				dY = (int) (20 * sinLookup(board2[i + 0]
						* DELTA_ROTATION / 1000) >> 10);
				sprites[2].drawFrame(_g, 0, board2[i + 2] - dX, board2[i + 3] - dY, (byte) 0);
			}
		}

		fonts[0].setStyle(0);
		sprites[1].drawFrame(_g, 2, 18, 181, (byte) 0); // left
		fonts[0].drawString(_g, blockX + "", 44, 181, Graphics.VCENTER | Graphics.HCENTER);
		sprites[1].drawFrame(_g, 3, 158, 181, (byte) 0); // right
		fonts[0].drawString(_g, blockY + "", 132, 181, Graphics.VCENTER | Graphics.HCENTER);

		blockCol = 89;
		blockCount = 180;
	}

	private static void drawMarker(Graphics _g, int _i) {
		if (board2[_i + 4] == 1) {
			sprites[2].drawFrame(_g, 4, board2[_i + 2], board2[_i + 3], (byte) 0);
		}
	}

	private static void drawMaze(Graphics _g) {
		_g.drawImage(images[4], 0, 0, Graphics.TOP | Graphics.LEFT);

		paintHud(_g);
		_g.setColor(0x9AB58B);
		drawGradientBar(_g, 28, 5, 121, 120, 100, 33, 65, 5, 10, 0, 1);
		_g.setColor(0);

		// The grid is 4 by 4 with 30-pixel cells. Cell 5 has its top-left corner at (58, 35).
		// Walls are 31 pixels long, so neighbouring walls meet at the corners.
		for (int i = 0; i < 16; ++i) {
			if ((board2[i] & flagTop) == flagTop)
				_g.fillRect(28 + (i % 4) * 30,
						5 + (i / 4) * 30, 31, 1);

			// Bit 16 draws the cell's left wall.
			if ((board2[i] & cellSize) == cellSize)
				_g.fillRect(28 + (i % 4) * 30,
						5 + (i / 4) * 30, 1, 31);

			if ((board2[i] & bottomWall) == bottomWall)
				_g.fillRect(28 + (i % 4) * 30,
						5 + (i / 4) * 30 + 30, 31, 1);

			if ((board2[i] & flagRight) == flagRight)
				_g.fillRect(28 + (i % 4) * 30
						+ 30, 5 + (i / 4) * 30, 1, 31);
		}

		if (NEXT_BLOCK == subState && lastAnswer == answerNo) {
			String sumString = countPlacements() + "";
			fonts[0].measure(sumString.toCharArray());
			int height = 0;
			height = fonts[0].height;
			int y = 52 - height;

			fonts[0].measure(sumString.toCharArray());
			fonts[0].drawString(_g, sumString, 88, y + (height >> 1) + 1, Graphics.VCENTER | Graphics.HCENTER);
		}

		blockCol = 89;
		blockCount = 195;
	}

	private static final int CPOS_ROTATION = 2;

	private static void drawCube(Graphics _g) {
		_g.drawImage(images[4], 0, 0, Graphics.TOP | Graphics.LEFT);

		_g.drawImage(images[1], 88, 155, Graphics.VCENTER | Graphics.HCENTER);

		if (subState == PLAY_GAME && baseTime % 400 >= 200) {
			// board2[2] must be 0 or 1, and labels2[0] at least two characters long, for both
			// substrings to be valid.
			final String s1 = labels2[0].substring(0, board2[CPOS_ROTATION]);
			final String s2 = labels2[0].substring(board2[CPOS_ROTATION] + 1, 2);
			fonts[0].drawString(_g, s1 + "#" + s2, 91, 155, Graphics.VCENTER | Graphics.HCENTER);
		} else {
			fonts[0].drawString(_g, labels2[0], 91, 155, Graphics.VCENTER | Graphics.HCENTER);
		}

		_g.drawImage(images[7], 28, 208, Graphics.BOTTOM | Graphics.HCENTER); // left
		_g.drawImage(images[8], 148, 208, Graphics.BOTTOM | Graphics.HCENTER); // right

		fonts[0].setStyle(1);
		sprites[1].drawFrame(_g, 2, 15, 187, (byte) 0); // left
		fonts[0].drawString(_g, blockX + "", 37, 187, Graphics.VCENTER | Graphics.HCENTER);
		sprites[1].drawFrame(_g, 3, 161, 187, (byte) 0); // right
		fonts[0].drawString(_g, blockY + "", 139, 187, Graphics.VCENTER | Graphics.HCENTER);

		sprites[10].drawFrame(_g, 0, 88, 65, (byte) 0);

		int x = 0;
		int y = 0;

		// isometric stack of 4x4x4 cubes, layer by layer
		for (int i = 0; i < 4; ++i) {
			for (int j = 0; j < 4; ++j) {
				x = 88 - j * 12;
				y = 65 - i * 13 + j * 6;

				for (int k = 0; k < 4; ++k) {
					if (blockGrid[j][k][i]) {
						sprites[9].drawFrame(_g, j % 2, x, y, (byte) 0);
						x += 12;
						y += 6;
					}
				}
			}

		}

		if (NEXT_BLOCK == subState && lastAnswer == answerNo) {
			// CPOS_ROTATION - 1 reads board2[1].
			final String sumString = board2[CPOS_ROTATION - 1] + "";
			fonts[0].measure(sumString.toCharArray());
			int height = 0;
			height = fonts[0].height;
			int y2 = 52 - height;

			fonts[0].measure(sumString.toCharArray());
			fonts[0].drawString(_g, sumString, 88, y2 + (height >> 1) + 1, Graphics.VCENTER | Graphics.HCENTER);
		}

		blockCol = 89;
		blockCount = 195;
	}

	private static void initBoard2() {
		board2 = new short[66];

		final int x = 27 + ((176 - images[3].getWidth()) >> 1);
		int select = 0;

		// 12 slots of 5 values: rotation, state, x, y, marker flag
		for (int i = 0; i < 60; i += 5) {
			board2[i + 0] = 0;
			board2[i + 2] = (short) (x + select % 3 * 43);
			board2[i + 3] = (short) (22 + select / 3 * 35);
			select += 1;
			board2[i + 1] = 5;
		}

		// A slot that is already marked is drawn again without counting. The loop ends only after
		// difficulty + 1 distinct slots are marked, so difficulty + 1 must not exceed the number
		// of slots randomRange can return.
		for (int i = 0; i <= difficulty;) {
			final int marked = randomRange(0, 11) * 5;

			if (board2[marked + 1] != 4) {
				board2[marked + 1] = 4;
				board2[marked + 4] = 1;

				++i;
			}
		}

		board2[65] = 0;
	}

	private static void drawPanel(Graphics _g) {
		_g.drawImage(images[5], 0, 0, Graphics.TOP | Graphics.LEFT);

		_g.drawImage(images[1], 23, 208, Graphics.BOTTOM | Graphics.HCENTER); // left
		_g.drawImage(images[1], 153, 208, Graphics.BOTTOM | Graphics.HCENTER); // right

		_g.drawImage(images[18], 88, 0, Graphics.TOP | Graphics.HCENTER); // top

		final int Y_START = 25;

		sprites[11].drawFrame(_g, 0, 88, Y_START, (byte) 0);

		sprites[11].drawFrame(_g, 2, 88, Y_START, (byte) 0);

		for (int i = 0; i < 3; ++i) {
			// entries holds five records of four ints. A record is drawn only in pass i when its
			// first value equals i, and a last value of -1 hides it.
			for (int j = 0; j < 20; j += 4) {
				if (entries[j + 0] != i || entries[j + 3] == -1) {
					continue;
				}

				int sgn = (entries[j + 3] == 0) ? 1 : 2;
				final short room = sprites[11].frameOffsets[sgn];
				final int wide = sprites[11].readValue(sprites[11].frameData, room
						+ 1);

				// A last value of 0 clips the record to the left of 88 + wide. Any other value
				// clips it to the right.
				if (entries[j + 3] == 0) {
					_g.setClip(0, 0, 88 + wide, 208);
				} else {
					_g.setClip(88 + wide, 0, 176, 208);
				}

				sprites[11].playAnimation(_g, i, baseTime,
						entries[j + 1] >> 10, Y_START
								+ sprites[11].getFrameHeight(0), true);
				font.drawString(_g, "" + "" + j % 4, entries[j + 1], 104,
						Graphics.VCENTER | Graphics.HCENTER);
			}

		}

		// The full clip is restored before frame 1 is drawn over the entries.
		_g.setClip(0, 0, 176, 208);
		sprites[11].drawFrame(_g, 1, 88, Y_START, (byte) 0);

		if (subState == PLAY_GAME || subState == NEXT_BLOCK) {
			int y = Y_START;

			for (int i = 0; i < 3; i++) {
				String str = "_";

				// board2[7] counts the characters already entered. The next position blinks blank
				// for part of every 200-tick period, and later positions show "_". labels2 needs
				// at least board2[7] entries.
				if (i < board2[7]) {
					str = labels2[i] + "";
				} else if (i == board2[7] && (baseTime % 200) <= 100) {
					str = " ";
				}

				sprites[11].drawFrame(_g, 9 + i, 38, y, (byte) 0);
				final int y2 = y + sprites[11].getFrameHeight(9 + i);
				fonts[0].drawString(_g, str, 38, y2, (Graphics.TOP | Graphics.HCENTER));
				y = y2 + fonts[0].height;
			}
		}

		if (subState == NEXT_BLOCK) {
			_g.setClip(0, 0, 176, 208);
			int y = Y_START;

			for (int i = 0; i < 3; i++) {
				sprites[11].drawFrame(_g, 9 + i, 88 + 50, y, (byte) 0);
				final int y2 = y + sprites[11].getFrameHeight(9 + i);

				fonts[0].drawString(_g, board2[0 + i] + "", 88 + 50,
						y2, (Graphics.TOP | Graphics.HCENTER));
				y = y2 + fonts[0].height;
			}
		}

		fonts[0].setStyle(0);
		sprites[1].drawFrame(_g, 2, 18, 181, (byte) 0); // left
		fonts[0].drawString(_g, blockX + "", 44, 181, Graphics.VCENTER | Graphics.HCENTER);
		sprites[1].drawFrame(_g, 3, 158, 181, (byte) 0); // right
		fonts[0].drawString(_g, blockY + "", 132, 181, Graphics.VCENTER | Graphics.HCENTER);

		blockCol = 89;
		blockCount = 180;
	}

}
