package game;

import static game.Phone.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;

import z.playw.brain.Mid;

/**
 * Rules that need the running MIDlet (its record store, its canvas, its sprites). A help page
 * holds the game loop meanwhile, so nothing else touches the state these calls set up.
 */
public class RunningRulesTest {
    @BeforeClass
    public static void startAndHoldOnAPage() {
        startToMenu("memory");
        choose(21);
        choose(31);
        until("the help page", () -> canvas().alert != null);
    }

    @Test
    public void recordsReadBackAsStored() throws Exception {
        short[] times = new short[16];
        short[] medals = new short[24];
        boolean[] unlocked = new boolean[24];
        for (int i = 0; i < 24; i++) {
            medals[i] = (short) (300 * i - 1);
            unlocked[i] = i % 3 == 1;
        }
        for (int i = 0; i < 16; i++) {
            times[i] = (short) (1000 * i + 7);
        }
        short[] stats = {400, -1, 256, 799};
        byte[] levels = {0, 1, 2, 2, 1, 0, 1, 2};
        byte[] keys = {0, 1, -1, 0, 1, -1, 0, 1};
        GameCanvas.timeRecords = times.clone();
        GameCanvas.scoreTable = medals.clone();
        GameCanvas.unlocked = unlocked.clone();
        GameCanvas.stats = stats.clone();
        GameCanvas.levelByGame = levels.clone();
        GameCanvas.keyBytes = keys.clone();
        GameCanvas.firstRun = false;
        call(null, "storeRecords");
        DataInputStream stored = Mid.openRecordStream("cm");
        assertEquals(129, stored.available());
        GameCanvas.firstRun = true;
        call(canvas(), "loadRecords");
        assertArrayEquals(times, GameCanvas.timeRecords);
        assertArrayEquals(medals, GameCanvas.scoreTable);
        assertArrayEquals(unlocked, GameCanvas.unlocked);
        assertArrayEquals(stats, GameCanvas.stats);
        assertArrayEquals(levels, GameCanvas.levelByGame);
        assertArrayEquals(keys, GameCanvas.keyBytes);
        assertEquals(false, GameCanvas.firstRun);
    }

    @Test
    public void menuHistoryComesBackInReverseOrder() {
        GameCanvas c = canvas();
        c.focus = -1;
        screen(0, 1, 2, 300);
        call(c, "clearInput");
        screen(17, 5, 7, -37);
        call(c, "clearInput");
        screen(8, 5, 1, 60);
        assertEquals(1, c.focus);
        call(c, "popScreen");
        assertEquals(17, GameCanvas.estadoSlots);
        assertEquals(5, GameCanvas.menuFlags);
        assertEquals(7, get(c, "selectedRow"));
        assertEquals(-37, get(c, "listTop"));
        assertArrayEquals(GameCanvas.frames[17], c.currentFrames);
        call(c, "popScreen");
        assertEquals(0, GameCanvas.estadoSlots);
        assertEquals(1, GameCanvas.menuFlags);
        assertEquals(2, get(c, "selectedRow"));
        assertEquals(-1, c.focus);
        assertArrayEquals(GameCanvas.frames[0], c.currentFrames);
    }

    @Test
    public void farmLanesCountTheAnimalsInLessTheAnimalsOut() throws Exception {
        GameCanvas.sprites[11] = new Sprite(ResourceLoader.loadData("farm.ajo"), 0);
        Field random = GameCanvas.class.getDeclaredField("random");
        random.setAccessible(true);
        for (byte level = 0; level < 3; level++) {
            GameCanvas.difficulty2 = level;
            for (int seed = 0; seed < 50; seed++) {
                random.set(null, new Random(seed));
                call(null, "initBoard3");
                GameCanvas.subState = 5;
                int[] lanes = new int[3];
                int[] entries = GameCanvas.entries;
                for (int tick = 0; GameCanvas.subState == 5; tick++) {
                    assertTrue("the watch ends", tick < 1000);
                    int[] before = entries.clone();
                    call(null, "updateEnemies");
                    for (int i = 0; i < 20; i += 4) {
                        // lanes 3 and 4 (board2[6] plus up to 2) are neither drawn nor counted
                        if (before[i + 3] != -1 && entries[i + 3] == -1 && entries[i] < 3) {
                            lanes[entries[i]] += before[i + 3] == 0 ? 1 : -1;
                        }
                    }
                }
                for (int lane = 0; lane < 3; lane++) {
                    assertEquals("lane " + lane + ", seed " + seed + ", level " + level, lanes[lane], GameCanvas.board2[lane]);
                    assertTrue("one digit in lane " + lane + ", seed " + seed + ", level " + level,
                            GameCanvas.board2[lane] >= 0 && GameCanvas.board2[lane] <= 9);
                }
            }
        }
    }

    private static void screen(int slot, int flags, int row, int listTop) {
        GameCanvas.estadoSlots = (byte) slot;
        GameCanvas.menuFlags = (byte) flags;
        set("selectedRow", row);
        set("listTop", listTop);
    }

    private static void set(String name, int value) {
        try {
            Field field = GameCanvas.class.getDeclaredField(name);
            field.setAccessible(true);
            field.setInt(canvas(), value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
