/*
 * Calls private static rule methods of GameCanvas by reflection through Phone.call, without
 * starting the MIDlet, after setting the static fields those methods read, such as world,
 * difficulty, the answer counts and playTime. Results come back in static arrays, mostly board, so
 * each helper sets its inputs, makes the call and reads the array. Because all of this state is
 * static and shared, each test sets the fields it depends on before calling.
 */
package game;

import static game.Phone.call;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules the games rest on, called on GameCanvas without the MIDlet. */
public class RulesTest {
    @Test
    public void resultIsRightMinusWrongTimesTheTimePercent() {
        GameCanvas.world = 0;
        GameCanvas.difficulty = 0;
        // 95 s at 100 %, then down to 0 % over 90 s more
        assertArrayEquals(new short[] {50, 200, -45, 77, 38, 0}, results(10, 3, 95000 + 45000));
        assertArrayEquals(new short[] {100, 200, -45, 155, 77, 0}, results(10, 3, 60000));
        assertArrayEquals(new short[] {0, 200, 0, 0, 0, 0}, results(10, 0, 95000 + 90000 + 80));
        // Here 20-75 is -55, so board[3] is held at 0.
        assertArrayEquals("a negative total shows 0", new short[] {100, 20, -75, 0, -27, 0}, results(1, 5, 0));
        // another game and level: its own times (260 s, 255 s) and bonus (40, -30)
        GameCanvas.world = 3;
        GameCanvas.difficulty = 1;
        // 311 s is 51 s past the 260 s at full value, and 51 s is one fifth of the 255 s decline,
        // giving 80 %; with 8×40 = 320 and 2×-30 = -60, (320-60)×80 % = 208.
        assertArrayEquals(new short[] {80, 320, -60, 208, 52, 0}, results(8, 2, 260000 + 51000));
    }

    @Test
    public void medalsFollowTheLevelsThresholdsAndTenRightInTimeWinGold() {
        // For each level, these are the lowest points that give medal 0, 1 and 2.
        int[][] thresholds = {{200, 175, 156}, {400, 350, 315}, {800, 725, 655}};
        for (byte level = 0; level < 3; level++) {
            GameCanvas.difficulty = level;
            int[] t = thresholds[level];
            assertEquals(0, rank(t[0]));
            assertEquals(1, rank(t[0] - 1));
            assertEquals(1, rank(t[1]));
            assertEquals(2, rank(t[1] - 1));
            assertEquals(2, rank(t[2]));
            // One point under the third threshold returns -1, no medal.
            assertEquals(-1, rank(t[2] - 1));
            for (byte world = 0; world < 8; world++) {
                GameCanvas.world = world;
                // Ten right with no wrong answers at full time must reach the level's first
                // threshold in all eight games.
                assertEquals("gold in game " + world + " at level " + level, 0, rank(results(10, 0, 1000)[3]));
            }
        }
    }

    @Test
    public void aRecordNeedsAHigherScoreOrTheSameInLessTime() {
        GameCanvas.world = 2;
        // Each game has a pair of slots, score then seconds; world 2 uses slots 4 and 5.
        GameCanvas.timeRecords = new short[16];
        GameCanvas.timeRecords[4] = 500;
        GameCanvas.timeRecords[5] = 90;
        // 80500 ms truncates to 80 s, under the stored 90, so an equal score of 500 wins on time
        // and 80 is stored.
        GameCanvas.playTime = 80500;
        assertFalse(record(499));
        assertTrue(record(500));
        assertEquals(80, GameCanvas.timeRecords[5]);
        GameCanvas.playTime = 80999;
        // 80999 ms is still 80 s, the same as the stored time, so a tie in both score and time is
        // not a record.
        assertFalse("the same score in the same second", record(500));
        GameCanvas.playTime = 95000;
        assertTrue(record(501));
        // 501 beats 500 even though 95 s is slower, and only world 2's pair changes.
        assertArrayEquals(new short[] {0, 0, 0, 0, 501, 95, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, GameCanvas.timeRecords);
    }

    @Test
    public void romanNumeralIsTheValueToType() {
        for (byte level = 0; level < 3; level++) {
            GameCanvas.difficulty = level;
            for (int i = 0; i < 300; i++) {
                // generateRoman puts the value in board[2] and the numeral and answer blanks in
                // roundTexts; 300 tries per level cover many random values.
                call(null, "generateRoman");
                int value = GameCanvas.board[2];
                assertEquals(roman(value), GameCanvas.roundTexts[0]);
                // Levels 0, 1 and 2 give one, two and three digits, matching "___".substring(2 -
                // level).
                assertEquals("digits to type", level + 1, String.valueOf(value).length());
                assertEquals("___".substring(2 - level), GameCanvas.roundTexts[1]);
            }
        }
    }

    @Test
    public void clocksCountTheTimeFromTheFirstToTheSecond() {
        int[][] minutes = {{0}, {0, 15, 30, 45}, {0, 5, 10, 15}};
        for (int level = 0; level < 3; level++) {
            GameCanvas.difficulty = (byte) level;
            // Both times step through 12 hours (720 minutes) in 5-minute steps, and only pairs
            // whose minutes are on the level's list are tested, quarter hours at level 1.
            for (int from = 0; from < 720; from += 5) {
                for (int to = 0; to < 720; to += 5) {
                    if (from != to && contains(minutes[level], from % 60) && contains(minutes[level], to % 60)) {
                        // Adding 720 handles a pair that crosses 12:00: from 660 to 60 gives
                        // (60-660+720)%720 = 120.
                        int difference = (to - from + 720) % 720;
                        String where = "from " + from + " to " + to + " at level " + level;
                        assertEquals("right " + where, 1, clockAnswer(from, to, difference)[0]);
                        // An answer 5 minutes off must count as one wrong.
                        assertEquals("wrong " + where, 1, clockAnswer(from, to, (difference + 5) % 720)[1]);
                    }
                }
            }
        }
        clockAnswer(660, 60, 120);
        // board still holds the state left by the 660-to-60 run above.
        assertEquals("11:00 to 1:00 goes by in twenty steps", 6, GameCanvas.board[12]);
    }

    @Test
    public void cashierChangeIsWhatIsPaidLessThePrices() {
        // At levels 0 to 2, every price must be a multiple of 100, 50 or 5 cents.
        int[] step = {100, 50, 5};
        for (byte level = 0; level < 3; level++) {
            GameCanvas.difficulty = level;
            for (int i = 0; i < 200; i++) {
                call(null, "generateSums");
                short[] board = GameCanvas.board;
                int total = 0;
                int items = 0;
                for (int slot = 0; slot < 6; slot++) {
                    // board holds six price and quantity pairs in even and odd slots, the total in
                    // slot 13 and the amount paid in slot 14.
                    assertEquals("price " + board[slot * 2], 0, board[slot * 2] % step[level]);
                    assertTrue(board[slot * 2 + 1] >= 0 && board[slot * 2 + 1] <= 3);
                    total += board[slot * 2] * board[slot * 2 + 1];
                    items += board[slot * 2 + 1] > 0 ? 1 : 0;
                }
                assertEquals(3, items);
                assertEquals(total, board[13]);
                int change = board[14] - board[13];
                assertTrue(change > 0 && change < 10000);
                GameCanvas.rightCount = 0;
                // The change is typed as four digits, units then cents, so 1234 is typed as
                // "1234"; the 10000 bound above keeps it within four digits.
                typeAll("inputChangeDigit", String.format("%02d%02d", change / 100, change % 100));
                assertEquals("change " + change, 1, GameCanvas.rightCount);
            }
        }
    }

    @Test
    public void squaresAreCountedOnKnownMazes() {
        // A size-4 square at 0,0 draws only the outer frame, which is one square.
        assertEquals("the frame", 1, squares(square(new short[18], 0, 0, 4)));
        short[] grid = new short[18];
        for (int cell = 0; cell < 16; cell++) {
            square(grid, cell % 4, cell / 4, 1);
        }
        // A fully drawn 4×4 grid holds 16+9+4+1 = 30 squares of sizes 1 to 4.
        assertEquals("the full grid", 30, squares(grid));
        short[] cross = square(new short[18], 0, 0, 4);
        for (int cell = 0; cell < 4; cell++) {
            square(cross, cell % 2 * 2, cell / 2 * 2, 2);
        }
        // The frame and four 2×2 quarters close no 1×1 cell, so the count is 5.
        assertEquals("four quarters", 5, squares(cross));
        assertEquals("one inside", 2, squares(square(square(new short[18], 0, 0, 4), 1, 1, 1)));
        assertEquals("one in the corner", 2, squares(square(square(new short[18], 0, 0, 4), 3, 3, 1)));
        short[] open = square(new short[18], 0, 0, 4);
        // Cell 5 (column 1, row 1) gets its top and left sides, and cell 9's top is its bottom;
        // with no left side on cell 6 there is no right side, so only the frame counts.
        open[5] |= 1 | 16;
        open[9] |= 1;
        assertEquals("a square without its right side", 1, squares(open));
    }

    @Test
    public void cubeCountIsTheCubesOfTheStack() {
        int[] layers = {1, 2, 4};
        for (byte level = 0; level < 3; level++) {
            GameCanvas.difficulty = level;
            for (int i = 0; i < 200; i++) {
                call(null, "generateBlocks");
                int cubes = 0;
                for (int x = 0; x < 4; x++) {
                    for (int z = 0; z < 4; z++) {
                        for (int layer = 0; layer < 4; layer++) {
                            // blockGrid is indexed by x, z and layer, and the level allows 1, 2 or
                            // 4 layers.
                            if (GameCanvas.blockGrid[x][z][layer]) {
                                cubes++;
                                assertTrue("a cube above a gap", layer == 0 || GameCanvas.blockGrid[x][z][layer - 1]);
                                assertTrue(layer < layers[level]);
                            }
                        }
                    }
                }
                assertEquals(cubes, GameCanvas.board[1]);
                // board[1] holds the count to answer, which is at most 4×4×4 = 64 cubes.
                assertTrue(cubes > 0 && cubes < 100);
            }
        }
    }

    @Test
    public void textLinesLoseTheirCrlfAndCaretBreaksALine() {
        // loadLines must drop the CR, turn ^ into a newline, keep non-ASCII characters and keep an
        // empty line as "".
        assertArrayEquals(new String[] {"first", "second\nline", "\u00d1and\u00fa", "", "last"}, (String[]) call(null, "loadLines", "lines.dat"));
        String[] lang = (String[]) call(null, "loadLines", "lang.dat");
        assertTrue(lang.length >= 105);
        for (String line : lang) {
            assertFalse(line, line.contains("\r") || line.contains("^"));
        }
        assertTrue(((String[]) call(null, "loadLines", "highscores.dat")).length >= 15);
    }

    @Test
    public void timesAndAmountsAreFormattedAndParsed() {
        assertEquals("00:00", call(null, "formatTime", 0));
        assertEquals("02:05", call(null, "formatTime", 125));
        assertEquals("59:59", call(null, "formatTime", 3599));
        for (int seconds = 0; seconds < 6000; seconds++) {
            // The round trip runs over every second below 6000, past the 59:59 checked above.
            assertEquals(seconds, call(null, "parseTime", call(null, "formatTime", seconds)));
        }
        assertEquals("12,34", call(null, "formatCents", 1234));
        assertEquals("5,05", call(null, "formatCents", 505));
        assertEquals("0,05", call(null, "formatCents", 5));
        assertEquals("30,00", call(null, "formatCents", 3000));
        assertEquals(1234, call(null, "parseCents", "12,34"));
        // parseCents accepts a dot as well as the comma that formatCents writes, and also leading
        // zeros.
        assertEquals(350, call(null, "parseCents", "03.50"));
        assertEquals(5, call(null, "parseCents", "00.05"));
    }

    /**
     * This sets the three inputs that computeResults reads and returns GameCanvas.board as the
     * call leaves it.
     */
    private static short[] results(int right, int wrong, int playTime) {
        GameCanvas.rightCount = right;
        GameCanvas.wrongCount = wrong;
        GameCanvas.playTime = playTime;
        call(null, "computeResults");
        return GameCanvas.board;
    }

    private static int rank(int points) {
        // getMedal returns a byte, which comes back boxed from the reflective call.
        return (Byte) call(null, "getMedal", points);
    }

    private static boolean record(int points) {
        return (Boolean) call(null, "recordScore", points);
    }

    /**
     * Builds the numeral greedily from the largest value down, so 14 becomes X then IV.
     */
    private static String roman(int value) {
        int[] values = {1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1};
        String[] letters = {"M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I"};
        StringBuilder numeral = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            for (; value >= values[i]; value -= values[i]) {
                numeral.append(letters[i]);
            }
        }
        return numeral.toString();
    }

    /** The clocks from one time to another (minutes after 0:00), the answer typed: right and wrong counts. */
    private static int[] clockAnswer(int from, int to, int answer) {
        // board[1] and board[0] hold the first clock's hours and minutes, board[5] and board[4]
        // the second's; roundTexts[0] is the answer template.
        GameCanvas.board = new short[15];
        GameCanvas.board[1] = (short) (from / 60);
        GameCanvas.board[0] = (short) (from % 60);
        GameCanvas.board[5] = (short) (to / 60);
        GameCanvas.board[4] = (short) (to % 60);
        GameCanvas.roundTexts = new String[] {"__:__"};
        GameCanvas.rightCount = 0;
        GameCanvas.wrongCount = 0;
        // "9*" goes first and the four digits follow as hours and minutes, so 120 is typed as
        // 9*0200.
        typeAll("inputTimeOfDay", "9*" + String.format("%02d%02d", answer / 60, answer % 60));
        // subState 7 means the answer is in; checkTimeReached is then ticked up to 100 times until
        // it returns true, and only then are the counts read.
        assertEquals(7, GameCanvas.subState);
        for (int tick = 0; tick < 100 && !(Boolean) call(null, "checkTimeReached"); tick++) {
        }
        return new int[] {GameCanvas.rightCount, GameCanvas.wrongCount};
    }

    private static void typeAll(String method, String keys) {
        for (int i = 0; i < keys.length(); i++) {
            call(null, method, keys.charAt(i));
        }
    }

    private static boolean contains(int[] values, int value) {
        for (int v : values) {
            if (v == value) {
                return true;
            }
        }
        return false;
    }

    private static int squares(short[] maze) {
        GameCanvas.board = maze;
        // countSquares reads the maze from board.
        return (Integer) call(null, "countSquares");
    }

    /** Draws the four sides of a square: top 1 and left 16 of a cell, bottom 256 of row 3, right 4096 of column 3. */
    private static short[] square(short[] maze, int col, int row, int size) {
        for (int k = 0; k < size; k++) {
            maze[col + k + row * 4] |= 1;
            // A bottom side on the grid's lower edge has no cell below it, so Math.min keeps row 3
            // and bit 256 is set instead of the next row's top bit 1; a size-4 square at row 0
            // takes that path.
            maze[col + k + Math.min(row + size, 3) * 4] |= row + size == 4 ? 256 : 1;
            maze[col + (row + k) * 4] |= 16;
            // In the same way, a right side on column 3 sets bit 4096 there instead of the next
            // cell's left bit 16.
            maze[Math.min(col + size, 3) + (row + k) * 4] |= col + size == 4 ? 4096 : 16;
        }
        return maze;
    }
}
