/*
 * Two JUnit tests call static GameCanvas routines by name through Phone's call helper, with a null
 * receiver and no instance. They run after a one-time setup that waits for canvas().alert to be
 * set. Each test first fills the static fields those routines read, such as sprites, images,
 * fonts, random, difficulty and subState. It then checks static results: board against a tally of
 * finished farm entries, or the pixels drawCube paints. All of this is static state shared by both
 * tests.
 */
package game;

import static game.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Random;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Rules that need the running MIDlet (its canvas, its sprites). A help page
 * holds the game loop meanwhile, so nothing else touches the state these calls set up.
 */
public class RunningRulesTest {
    @BeforeClass
    public static void startAndHoldOnAPage() {
        startToMenu("memory");
        choose(21);
        choose(31);
        // The tests must not start before the alert exists, or they could run while the loop still
        // updates the same statics.
        until("the help page", () -> canvas().alert != null);
    }

    @Test
    public void farmLanesCountTheAnimalsInLessTheAnimalsOut() throws Exception {
        // The farm routines are called directly here, so the sprite in slot 11 is loaded first.
        GameCanvas.sprites[11] = new Sprite(ResourceLoader.loadData("farm.ajo"), 0);
        // random is a private static field. A new Random(seed) makes each of the 50 seeds per
        // level a repeatable run.
        Field random = GameCanvas.class.getDeclaredField("random");
        random.setAccessible(true);
        for (byte level = 0; level < 3; level++) {
            GameCanvas.difficulty = level;
            for (int seed = 0; seed < 50; seed++) {
                random.set(null, new Random(seed));
                call(null, "initFarm");
                // The watch loop runs while subState is 5 and ends when updateAnimals moves it
                // elsewhere. The 1000-tick bound fails the test if that never happens.
                GameCanvas.subState = 5;
                int[] lanes = new int[3];
                // The reference is taken once, so it only sees changes updateAnimals makes to this
                // array in place.
                int[] entries = GameCanvas.entries;
                for (int tick = 0; GameCanvas.subState == 5; tick++) {
                    assertTrue("the watch ends", tick < 1000);
                    int[] before = entries.clone();
                    call(null, "updateAnimals");
                    // entries is read as five records of four ints: slot i is the lane and slot
                    // i+3 a state, with -1 meaning none. A record whose state turns to -1 this
                    // tick has finished. From 0 it counts +1 (in), from any other value -1 (out).
                    // Example: state 0 becoming -1 in a record whose lane is 2 raises lanes[2] by
                    // 1.
                    for (int i = 0; i < 20; i += 4) {
                        if (before[i + 3] != -1 && entries[i + 3] == -1) {
                            lanes[entries[i]] += before[i + 3] == 0 ? 1 : -1;
                        }
                    }
                }
                for (int lane = 0; lane < 3; lane++) {
                    // Each lane's tally must equal board, and board must stay a single digit from
                    // 0 to 9.
                    assertEquals("lane " + lane + ", seed " + seed + ", level " + level, lanes[lane], GameCanvas.board[lane]);
                    assertTrue("one digit in lane " + lane + ", seed " + seed + ", level " + level,
                            GameCanvas.board[lane] >= 0 && GameCanvas.board[lane] <= 9);
                }
            }
        }
    }

    @Test
    public void aCubeBehindAnEmptyCellKeepsItsPlace() {
        // drawCube runs without the game's normal loading, so every image, sprite, font and round
        // text it may read is set here first.
        GameCanvas.imgs[1] = GameCanvas.imgs[4] = GameCanvas.imgs[7] = GameCanvas.imgs[8] = Image.createImage(1, 1);
        GameCanvas.sprites[1] = new Sprite(ResourceLoader.loadData("interfaz.ajo"), 0);
        GameCanvas.sprites[9] = new Sprite(ResourceLoader.loadData("definicubes.ajo"), 0);
        GameCanvas.sprites[10] = new Sprite(ResourceLoader.loadData("cubogrande.ajo"), 0);
        GameCanvas.fonts[0] = BitmapFont.load(ResourceLoader.loadData("fgnumerica.pifont"));
        GameCanvas.roundTexts = new String[] {""};
        GameCanvas.subState = 5;
        // One cube is drawn at place 0, then alone at place 1. Equal screens would mean the cube
        // at place 1 was painted where place 0 puts it, as if it had moved into the empty cell.
        assertTrue("the second cube of a row is not drawn where the first would be", !Arrays.equals(cubes(0), cubes(1)));
    }

    /** Draws one cube in the first row at this place and returns the screen. */
    private static int[] cubes(int place) {
        // A fresh 4x4x4 grid with only [0][place][0] set leaves exactly one cube to draw.
        GameCanvas.blockGrid = new boolean[4][4][4];
        GameCanvas.blockGrid[0][place][0] = true;
        Image screen = Image.createImage(176, 208);
        call(null, "drawCube", screen.getGraphics());
        int[] pixels = new int[176 * 208];
        // The whole 176x208 screen is read row by row, with a scan length of 176 from offset 0.
        screen.getRGB(pixels, 0, 176, 0, 0, 176, 208);
        return pixels;
    }
}
