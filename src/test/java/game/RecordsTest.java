/*
 * Plays one cheated game over a file record store in a new temporary user.home and checks the
 * result board, the pages that follow and the saved records. It then starts a second JVM on this
 * class's main over the same home and compares the records line that JVM prints with the one this
 * JVM builds. Both runs build that line with records(), so any value lost across the restart makes
 * the two lines differ. The temporary home is deleted after the test.
 */
package game;

import static game.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Test;

/**
 * A game's result, medal, unlock and record, then the same records after a restart: the second
 * run is a new JVM (main below) over the same file record store, under one user.home.
 */
public class RecordsTest {
    private File home;

    @After
    public void deleteHome() throws Exception {
        try (Stream<Path> files = Files.walk(home.toPath())) {
            // Reverse order deletes each child before its parent directory.
            files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        }
    }

    @Test
    public void resultMedalUnlockAndRecordsAreKeptAcrossARestart() throws Exception {
        home = Files.createTempDirectory("brain-home").toFile();
        // The property is set before the game starts, so the file record store is created under
        // the temporary home.
        System.setProperty("user.home", home.getPath());
        startToMenu("file");
        play(0, 0);
        awaitRounds();
        cheat('3');
        // 10 right x 20, no wrong, in time: 100 %, 200 points, gold
        assertEquals(100, GameCanvas.board[0]);
        assertEquals(200, GameCanvas.board[1]);
        assertEquals(0, GameCanvas.board[2]);
        assertEquals(200, GameCanvas.board[3]);
        assertEquals(0, GameCanvas.board[5]);
        // Three pages follow the game and are closed in order; only the first text is compared
        // whole.
        assertEquals(GameCanvas.labels[69], text(closePage(LEFT_SOFT)));
        assertTrue(text(closePage(LEFT_SOFT)).startsWith(GameCanvas.labels[93]));
        assertTrue(text(closePage(LEFT_SOFT)).startsWith(GameCanvas.labels[75]));
        until("the main menu", () -> GameCanvas.phase == 1 && canvas().alert == null);
        assertEquals("a gold medal counted", 1, GameCanvas.medalCounts[0]);
        assertTrue("the second level unlocked", GameCanvas.unlocked[1]);
        assertEquals("the best score", 200, GameCanvas.timeRecords[0]);
        // The record keeps whole seconds, so playTime in milliseconds is divided by 1000.
        assertEquals("its time", GameCanvas.playTime / 1000, GameCanvas.timeRecords[1]);

        String java = System.getProperty("java.home") + "/bin/java";
        // Surefire can run tests with a class path that java.class.path does not show, so its
        // property is preferred.
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        Process second = new ProcessBuilder(java, "-Djava.awt.headless=true", "-Duser.home=" + home, "-cp", classPath,
                RecordsTest.class.getName()).redirectErrorStream(true).start();
        String records = null;
        try (BufferedReader out = new BufferedReader(new InputStreamReader(second.getInputStream()))) {
            // Output is read to the end before waiting, so the child cannot block on a full pipe;
            // only the last line starting with "records " is kept, and other output such as a
            // stack trace is skipped.
            for (String line; (line = out.readLine()) != null;) {
                if (line.startsWith("records ")) {
                    records = line;
                }
            }
        }
        assertTrue("the second run ends", second.waitFor(60, TimeUnit.SECONDS));
        // records stays null if the child fails before printing, and then the comparison fails.
        assertEquals(records(), records);
    }

    /** The second run: starts the MIDlet over the file record store and prints what it loaded. */
    public static void main(String[] args) {
        try {
            startToMenu("file");
            System.out.println(records());
            // Exit codes 0 and 1 report the outcome, and exiting ends the JVM while the game loop
            // is still running.
            System.exit(0);
        } catch (Throwable e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    private static String records() {
        // Arrays.toString writes every element, so equal lines mean equal array contents.
        return "records " + Arrays.toString(GameCanvas.medalCounts) + Arrays.toString(GameCanvas.timeRecords)
                + Arrays.toString(GameCanvas.unlocked) + Arrays.toString(GameCanvas.levelByGame)
                + Arrays.toString(GameCanvas.levelTrend) + Arrays.toString(GameCanvas.stats) + GameCanvas.firstRun;
    }
}
