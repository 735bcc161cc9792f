package z;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import z.playw.brain.Mid;

public final class MainCanvas extends Canvas {
	public static byte screen = 0;
	public static byte subScreen = 0;
	public static byte menuIndex = 0;
	public static byte subMenuIndex = 0;
	// screen painted underneath the tile transition
	public static byte fadeScreen;
	public static byte fadeSubScreen;
	public static short selectedId = -1;
	public static short[] idList;
	public static short[] altIdList;
	public static boolean listDirty;
	public static byte stepIndex = 0;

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

	public static Image bufferImage;
	public static int originX;
	public static int originY;
	public static int areaWidth;
	public static int areaHeight;
	public static boolean loaded = false;
	public static long startTime;
	public static int loadStep = 0;
	public static String[] texts;
	public static KeyInput keyInput = new KeyInput("0^1^ABC2^DEF3^GHI4^JKL5^MNO\u00d16^PQRS7^TUV8^WXYZ9^*^#");
	public static BitmapFont font;
	public static Image[] images;
	public static Sprite[] sprites;
	public static BitmapFont[] fonts;
	public static int scrollPos = 0;
	public static int scrollTarget = 0;
	public static boolean scrolling = false;
	public static int rowCount = 0;
	public static int pageStart = 0;
	/**
	 * This is computed once at class load and does not follow later changes to pageStart.
	 */
	public static int pageEnd = pageStart + 1;
	public static byte volumeLevel = 0;
	public static short[][] idGroups = { { 17, 27, 16, 19, 20, 21, 22, 23 }, { 25, 24 }, { 27, 28 }, Mid.extraIds, { 29, 30 }, { 33, 34 },
			{ 31, 32 }, { 76, 77 }, { 57, 58, 59 }, { 39, 104, 40 }, { 39, 40 }, { 12, 13, 14, 15 }, { 49, 50 }, { 51, 52 }, { 53, 54 },
			{ 55, 56 }, { 78, 89, 79 }, { 49, 50, 51, 52, 53, 54, 55, 56 } };
	public static short[] groupIds;
	public static int[] values;
	public static boolean[][][] unlocked;
	public static String[] names;
	public static short[] amounts;
	public static boolean[] enabled;
	public static short[] counts;
	public static byte[] levels;
	public static byte[] states;
	public static int slotLeft = 0;
	public static int slotCenter = 1;
	public static int slotRight = 2;
	public static String channelId = "cm";
	public static final int[] bonusSteps = { 20, 40, 80 };
	public static final int[] penaltySteps = { -15, -30, -50 };
	public static int posX;
	public static int posY;
	public static int speed;
	public static int angle;
	public static int distance;
	public static boolean running;
	public static boolean soundOn = true;
	public static boolean vibrationOn = false;
	public static boolean firstRun = true;
	/**
	 * There are 48 values in 24 pairs, and the second of each pair is 5000 below the first.
	 */
	public static final int[] targetScores = { 95000, 90000, 55000, 50000, 135000, 130000, 180000, 175000, 165000, 160000, 235000,
			230000, 65000, 60000, 50000, 45000, 120000, 115000, 70000, 65000, 205000, 200000, 260000, 255000, 175000,
			170000, 270000, 265000, 90000, 85000, 50000, 45000, 160000, 155000, 110000, 105000, 280000, 275000, 320000,
			315000, 190000, 185000, 290000, 285000, 120000, 115000, 60000, 55000 };
	/**
	 * The fixed seed gives the same random sequence on every run.
	 */
	private static Random random = new Random(5L);
	public static long elapsed = 0L;
	public static boolean timerRunning = false;
	public static boolean timerPaused = false;
	public static long timerStart = 0L;
	public static long totalTime = 0L;
	public static long lastFrameTime;
	public static int pointerX;
	public static int pointerY;
	// quarter-wave sine table, one entry per degree from 0 to 90, scaled to 1024
	public static final long[] sineTable = { 0L, 17L, 35L, 53L, 71L, 89L, 107L, 124L, 142L, 160L, 177L, 195L, 212L, 230L,
			247L, 265L, 282L, 299L, 316L, 333L, 350L, 366L, 383L, 400L, 416L, 432L, 448L, 464L, 480L, 496L, 511L, 527L,
			542L, 557L, 572L, 587L, 601L, 616L, 630L, 644L, 658L, 671L, 685L, 698L, 711L, 724L, 736L, 748L, 760L, 772L,
			784L, 795L, 806L, 817L, 828L, 838L, 848L, 858L, 868L, 877L, 886L, 895L, 904L, 912L, 920L, 928L, 935L, 942L,
			949L, 955L, 962L, 968L, 973L, 979L, 984L, 989L, 993L, 997L, 1001L, 1005L, 1008L, 1011L, 1014L, 1016L, 1018L,
			1020L, 1021L, 1022L, 1023L, 1023L, 1024L };
	public static String[] lines;
	public static Slot[] slots;
	public static int slotCount;
	public static final int[] speedTable = { 200, 175, 156, 400, 350, 315, 800, 725, 655 };
	public static int bestTime;
	public static int bestScore;
	public static int placeOne = 1;
	public static int placeSixteen = 16;
	public static int placeTwoFiftySix = 256;
	public static int placeFourThousand = 4096;
	public Scene scene = null;
	public short[] itemIds;
	public byte[] buffer = new byte[100];
	public int selected = -1;
	public int[] bounds = new int[4];
	public boolean dirty = false;
	private int cursorX = 0;
	private int itemY;
	private int cursorY;
	private int boardWidth;
	private int boardHeight;
	private int itemSpacing;
	private int[] itemHeights;
	private int contentHeight;
	private int gap;
	private short[] letterIds;
	private int scrollMode;
	private int lastKey = -1;
	private long deltaSum;
	private boolean animating;
	private int visibleCount;
	private int firstVisible;
	private int lastVisible;
	private int cachedCursor = -1;
	public int inputCount = 0;
	public boolean codeEntered = false;
	public char[] secretCode = { '9', '7', '1', '0', '3' };
	public static byte pendingSound = -1;
	public static boolean soundPlaying = false;
	public static boolean musicPlaying = false;
	public static byte[] channelSounds = { -1, -1, -1, -1, -1, -1 };
	public static int[] soundLengths = { 31000, 2000, 1000, 4000, 3000, 3000 };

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
				switch (fadeScreen) {
				case 0:
					drawMainMenu(graphics);
					drawOverlay(graphics);
					break;
				case 1:
					drawSubMenu(graphics);
					drawOverlay(graphics);
					break;
				case 2:
					drawSplash(graphics);
					break;
				case 3:
					drawGameScreen(graphics);
					drawOverlay(graphics);
					break;
				case 4:
					drawInfoScreen(graphics);
					drawOverlay(graphics);
					break;
				case 5:
					drawScoreScreen(graphics);
					drawOverlay(graphics);
					break;
				case 6:
					drawOptionsScreen(graphics);
					drawOverlay(graphics);
					break;
				case 7:
					drawHelpScreen(graphics);
					drawOverlay(graphics);
					break;
				default:
					break;
				}
				drawNumber(graphics, 165, 202, 6, false, 0);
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
		font.setPalette(0);
		// The right-hand labels are exclusive: bit 2 wins over bit 4, and bit 4 wins over bit 8.
		if ((keys & 1) == 1) {
			font.drawString(graphics, texts[42], 2, 199, 6);
		}
		if ((keys & 2) == 2) {
			font.drawString(graphics, texts[43], 174, 199, 10);
			return;
		}
		if ((keys & 4) == 4) {
			font.drawString(graphics, texts[44], 174, 199, 10);
			return;
		}
		if ((keys & 8) == 8) {
			font.drawString(graphics, texts[45], 174, 199, 10);
		}
	}

	public static void drawBackground(Graphics graphics) {
		if (screen == 1 && subScreen == 1 || screen == 5) {
			graphics.drawImage(images[21], 88, 0, 17);
		} else if (images[14] != null) {
			graphics.drawImage(images[14], 0, 0, 20);
		}
		if (screen != 7 && screen != 6) {
			graphics.drawImage(images[17], 88, 0, 17);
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
		short amount = 0;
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
			return amount;
		}
		amount = (short) total;
		return amount;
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
			byte[] data = ResourceLoader.getInstance().readBytes(name);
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
}
