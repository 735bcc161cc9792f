package game;

import static game.Phone.*;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each of the eight games from its menu item to its result, at the first level: one round
 * answered right and one wrong with the keys (the round's data tells the right answer), then the
 * cheat key 3 ends the game, or, for the roman numerals, the clock runs out.
 */
public class GamesTest {
    @BeforeClass
    public static void startToMenu() {
        Phone.startToMenu("memory");
    }

    @Test
    public void orderNumbers() {
        open(0);
        answer(() -> pickCards(true));
        answer(() -> pickCards(false));
        finishWithCheat();
    }

    @Test
    public void romanNumeralsUntilTimeUp() {
        open(1);
        answer(() -> type(String.valueOf(GameCanvas.board[2])));
        answer(() -> type(String.valueOf(GameCanvas.board[2] % 9 + 1)));
        awaitQuestion();
        int limit = GameCanvas.thresholds[2] + GameCanvas.thresholds[3];
        until("time up", () -> {
            if (GameCanvas.playTime < limit - 800) {
                GameCanvas.playTime = limit - 800;
            }
            return GameCanvas.subState == 11;
        });
        assertEquals("the time-out tune", 3, GameCanvas.currentMusic);
        until("the time-up animation", () -> GameCanvas.subState == 12);
        PageView result = closePage(LEFT_SOFT);
        assertEquals(3, GameCanvas.phase);
        assertEquals("no points once the clock ran out", 0, GameCanvas.board[3]);
        assertEquals("no medal", GameCanvas.labels[87], text(result));
        closePagesUntil("the main menu", () -> GameCanvas.phase == 1);
    }

    @Test
    public void clocks() {
        open(2);
        answer(() -> type(clockDifference(0)));
        answer(() -> type(clockDifference(60)));
        finishWithCheat();
    }

    @Test
    public void cashier() {
        open(3);
        answer(() -> type(cents(0)));
        answer(() -> type(cents(1)));
        finishWithCheat();
    }

    @Test
    public void monkeysAndBalls() {
        open(4);
        answer(() -> pickMonkey(true));
        answer(() -> pickMonkey(false));
        finishWithCheat();
    }

    @Test
    public void farmAnimals() {
        open(5);
        answer(() -> type("" + GameCanvas.board[0] + GameCanvas.board[1] + GameCanvas.board[2]));
        answer(() -> type("" + (GameCanvas.board[0] + 1) % 10 + GameCanvas.board[1] + GameCanvas.board[2]));
        finishWithCheat();
    }

    @Test
    public void countSquares() {
        open(6);
        answer(() -> type(String.format("%02d", (Integer) call(null, "countSquares"))));
        answer(() -> type(String.format("%02d", (Integer) call(null, "countSquares") + 1)));
        finishWithCheat();
    }

    @Test
    public void countCubes() {
        open(7);
        answer(() -> type(String.format("%02d", GameCanvas.board[1])));
        answer(() -> type(String.format("%02d", GameCanvas.board[1] + 1)));
        finishWithCheat();
    }

    /** The level is opened first where it is locked. */
    private static void open(int world) {
        GameCanvas.unlocked[world * 3] = true;
        PageView instructions = play(world, 0);
        assertEquals(GameCanvas.labels[61 + world], text(instructions));
        assertEquals(GameCanvas.labels[49 + world], new String(instructions.title));
    }

    /** The first answer is right and the second wrong: each is counted on its side. */
    private static void answer(Runnable keys) {
        int right = GameCanvas.rightCount;
        int wrong = GameCanvas.wrongCount;
        boolean first = right + wrong == 0;
        awaitQuestion();
        keys.run();
        until(first ? "a right answer counted" : "a wrong answer counted", () -> GameCanvas.subState == 8);
        assertEquals("right answers", first ? right + 1 : right, GameCanvas.rightCount);
        assertEquals("wrong answers", first ? wrong : wrong + 1, GameCanvas.wrongCount);
        assertEquals("the mark", first, GameCanvas.lastAnswer);
        // the answer stays on screen for 2.5 s: the wait is cut short
        until("the next round", () -> {
            if (GameCanvas.subState == 8 && GameCanvas.actionCount < 2400) {
                GameCanvas.actionCount = 2400;
            }
            return GameCanvas.subState != 8;
        });
    }

    /**
     * Waits for the question. The long watches are cut short: the monkeys swap for 2 s instead of
     * 10, the animals come for 2 s instead of 10 and then reach their ends at once.
     */
    private static void awaitQuestion() {
        until("the question", () -> {
            short[] board = GameCanvas.board;
            if (GameCanvas.phase == 2 && GameCanvas.subState == 5 && board != null) {
                if (GameCanvas.world == 4 && board.length == 66 && board[65] > 2000 && board[65] < 9600) {
                    board[65] = 9600;
                } else if (GameCanvas.world == 5 && board.length == 9 && board[8] > 2000) {
                    if (board[8] < 14600) {
                        board[8] = 14600;
                    }
                    for (int i = 0; i < 20; i += 4) {
                        if (GameCanvas.entries[i + 3] != -1 && GameCanvas.entries[i + 1] < 200 << 10) {
                            GameCanvas.entries[i + 1] = 200 << 10;
                        }
                    }
                }
            }
            return GameCanvas.phase == 2 && GameCanvas.subState == 6 && canvas().alert == null
                    && (GameCanvas.world != 0 || allCardsHidden());
        });
    }

    private static boolean allCardsHidden() {
        for (int i = 0; i < 3 * (GameCanvas.difficulty + 1); i++) {
            if (GameCanvas.board[i * 4 + 2] != 0) {
                return false;
            }
        }
        return true;
    }

    /** Ten right answers with the cheat key 3: the result with a gold medal, then the menu. */
    private static void finishWithCheat() {
        awaitQuestion();
        PageView result = cheat('3');
        assertEquals(3, PageView.layout);
        assertEquals(10, GameCanvas.rightCount);
        assertEquals(0, GameCanvas.wrongCount);
        assertEquals(GameCanvas.labels[69], text(result));
        closePagesUntil("the main menu", () -> GameCanvas.phase == 1);
    }

    /** Order numbers: the cards from the greatest to the smallest, or the smallest first. */
    private static void pickCards(boolean right) {
        short[] board = GameCanvas.board;
        int cards = 3 * (GameCanvas.difficulty + 1);
        int col = board[39];
        int row = board[40];
        for (int rank = cards - 1; rank >= 0; rank--) {
            int target = right ? rank : 0;
            int cell = 0;
            while (board[cell * 4 + 1] != target) {
                cell++;
            }
            for (; col != cell % 3; col = (col + 1) % 3) {
                press(RIGHT);
            }
            for (; row != cell / 3; row = (row + 1) % (board[42] + 1)) {
                press(DOWN);
            }
            press(FIRE);
            if (!right) {
                return;
            }
        }
    }

    /** Monkeys: the one that holds the ball, or one that does not. */
    private static void pickMonkey(boolean right) {
        short[] board = GameCanvas.board;
        int cell = 0;
        while ((board[cell * 5 + 4] == 1) != right) {
            cell++;
        }
        for (int col = board[60]; col != cell % 3; col = (col + 1) % 3) {
            press(RIGHT);
        }
        for (int row = board[61]; row != cell / 3; row = (row + 1) % 4) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** Clocks: the time from the first clock to the second as hhmm, plus some minutes. */
    private static String clockDifference(int plus) {
        short[] board = GameCanvas.board;
        int minutes = ((board[5] * 60 + board[4]) - (board[1] * 60 + board[0]) + 720 + plus) % 720;
        return String.format("%02d%02d", minutes / 60, minutes % 60);
    }

    /** Cashier: the change as four digits, plus some cents. */
    private static String cents(int plus) {
        int change = GameCanvas.board[14] - GameCanvas.board[13] + plus;
        return String.format("%02d%02d", change / 100, change % 100);
    }
}
