package game;

import static game.Phone.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The daily brain test: four games of the four pairs, then the chart; a second test moves it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BrainTestChartTest {
    @BeforeClass
    public static void startToMenu() {
        Phone.startToMenu("memory");
    }

    @Test
    public void a_theTestPlaysFourPairsAndChartsTheirResults() {
        short[] results = playTest("3737");
        until("the chart", () -> GameCanvas.phase == 5 && GameCanvas.subState == 4);
        assertArrayEquals(results, GameCanvas.counters);
        assertArrayEquals("the first test is copied", results, GameCanvas.stats);
        assertArrayEquals(results, chart());
        leaveChart();
    }

    @Test
    public void b_aSecondTestMovesTheChart() {
        short[] before = GameCanvas.stats.clone();
        short[] results = playTest("3333");
        // after the wipe (sub-state 1) the chart comes back to sub-state 2
        until("the chart of this test", () -> GameCanvas.phase == 5 && GameCanvas.subState == 2 && GameCanvas.savedSubState == 2);
        assertArrayEquals(results, GameCanvas.counters);
        short[] moved = new short[4];
        for (int i = 0; i < 4; i++) {
            moved[i] = (short) ((before[i] + results[i]) / 2);
        }
        assertArrayEquals(moved, GameCanvas.stats);
        assertArrayEquals(moved, chart());
        press(LEFT_SOFT);
        until("the chart moving", () -> GameCanvas.subState == 3);
        until("the chart moved", () -> GameCanvas.subState == 4);
        leaveChart();
    }

    /** Brain test, Brain test; each game ends with a cheat key and its result is kept. */
    private static short[] playTest(String cheats) {
        choose(27);
        choose(27);
        short[] results = new short[4];
        for (int game = 0; game < 4; game++) {
            closePagesUntil("game " + game, () -> GameCanvas.phase == 2 && GameCanvas.subState >= 5);
            assertEquals("a game of pair " + game, game, GameCanvas.world >> 1);
            assertEquals("its level", GameCanvas.levelByGame[GameCanvas.world], GameCanvas.difficulty);
            cheat(cheats.charAt(game));
            results[game] = GameCanvas.board[3];
        }
        closePagesUntil("the chart", () -> GameCanvas.phase == 5);
        return results;
    }

    /** The kept values as the chart holds them (board[8..11]). */
    private static short[] chart() {
        short[] chart = new short[4];
        System.arraycopy(GameCanvas.board, 8, chart, 0, 4);
        return chart;
    }

    /** 5 leaves the chart; no to sending the score online; the main menu. */
    private static void leaveChart() {
        press('5');
        assertEquals(GameCanvas.onlineTexts[0], text(closePage(RIGHT_SOFT)));
        until("the main menu", () -> GameCanvas.phase == 1 && GameCanvas.currentScreen == 0 && canvas().alert == null);
    }
}
