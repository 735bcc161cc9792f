/*
 * Drives the running MIDlet through Phone's key presses, from the start sequence to the main menu
 * and then through each menu screen, the back history, the records tables, a help page, the cheat
 * toggle and exit. Both tests share one game, so name ordering makes a_ start it and leave it on
 * the main menu for b_. Each step presses keys and then polls GameCanvas state with until, because
 * the game loop changes that state on its own thread.
 */
package game;

import static game.Phone.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The start up to the main menu, then the menus: their screens, the history, the cheat, exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {
    @Test
    public void a_startShowsLogoSplashWelcomeAndTheMainMenu() {
        start("memory");
        // start() skips nothing, so the logo has to appear by itself with its image loaded.
        until("the logo", () -> GameCanvas.splashStep == 1 && GameCanvas.logoImage != null);
        // The longer timeout covers the logo and loading, which are not skipped here; baseTime is
        // read only after that.
        until("the splash screen", () -> GameCanvas.phase == 4 && GameCanvas.subState == 1, 10000);
        assertTrue("the logo stays two seconds", GameCanvas.baseTime >= 2000);
        assertTrue(GameCanvas.labels.length >= 105);
        assertEquals("the loading bar ends full", GameCanvas.loadTotal, GameCanvas.loadProgress);
        assertNotNull("the records", GameCanvas.unlocked);
        // FIRE leaves the splash screen, and the welcome page that follows closes with the left
        // softkey.
        press(FIRE);
        PageView welcome = closePage(LEFT_SOFT);
        assertEquals(GameCanvas.labels[73], text(welcome));
        assertEquals(GameCanvas.labels[72], new String(welcome.title));
        until("the main menu", () -> GameCanvas.phase == 1 && canvas().alert == null && canvas().currentItems != null);
        assertEquals(0, GameCanvas.currentScreen);
        // The items are lang.dat line numbers, the same numbers choose() searches for; with this
        // order, DOWN DOWN lands on row 2 (item 16).
        assertArrayEquals(new short[] {17, 27, 16, 19, 20, 21, 22, 23}, canvas().currentItems);
        assertEquals(0, row());
        press(DOWN, DOWN);
        until("the selection down", () -> row() == 2);
        press(UP);
        until("the selection up", () -> row() == 1);
    }

    @Test
    public void b_menusOpenTheirScreensGoBackAndExit() {
        GameCanvas c = canvas();
        // every main item opens its screen; back returns to the main menu
        int[][] itemScreens = {{17, 5}, {27, 2}, {16, 16}, {19, 7}, {20, 4}, {21, 6}, {22, 3}, {23, 9}};
        // Each pair is a main item and the screen number it must open.
        for (int[] itemScreen : itemScreens) {
            choose(itemScreen[0]);
            until("screen " + itemScreen[1], () -> GameCanvas.currentScreen == itemScreen[1]);
            press(RIGHT_SOFT);
            until("the main menu", () -> GameCanvas.currentScreen == 0);
        }
        // down four screens, then back along the history with each selection kept
        choose(17);
        choose(34);
        choose(13);
        choose(52);
        // These four choices leave a history of screens 13, 11, 5 and 0, which the loop below
        // walks back.
        until("the levels of the cashier", () -> GameCanvas.currentScreen == 8 && GameCanvas.world == 3);
        // a locked level answers with a page and does not start
        choose(57);
        // The locked page has to be closed before the menu takes keys again; phase 1 afterwards
        // shows that no game began.
        PageView locked = closePage(LEFT_SOFT);
        assertEquals(GameCanvas.labels[35], text(locked));
        assertEquals(1, GameCanvas.phase);
        // Each pair is a screen and the row expected on return: row 1 is where each item chosen on
        // the way down sat, and row 0 holds item 17 on the main menu.
        int[][] back = {{13, 1}, {11, 1}, {5, 1}, {0, 0}};
        for (int[] screenRow : back) {
            press(RIGHT_SOFT);
            until("back to screen " + screenRow[0], () -> GameCanvas.currentScreen == screenRow[0]);
            assertEquals(screenRow[1], row());
        }
        // -1 means the history stack is empty once the main menu is reached.
        assertEquals(-1, c.historyTop);
        // the records tables: medals, then best scores, then back
        choose(16);
        choose(78);
        until("the medals table", () -> GameCanvas.phase == 6 && GameCanvas.subState == 3);
        // listMode is private and read by reflection; RIGHT moves it from 1 to 2.
        assertEquals(1, get(c, "listMode"));
        press(RIGHT);
        until("the best scores table", () -> GameCanvas.subState == 3 && (Integer) get(c, "listMode") == 2);
        // FIRE on the tables returns to the records menu (screen 16), not to the main menu.
        press(FIRE);
        until("the records menu", () -> GameCanvas.phase == 1 && GameCanvas.currentScreen == 16);
        // a help item shows its page
        press(RIGHT_SOFT);
        choose(21);
        choose(31);
        assertEquals(GameCanvas.labels[37], text(closePage(LEFT_SOFT)));
        press(RIGHT_SOFT);
        until("the main menu", () -> GameCanvas.currentScreen == 0);
        // the cheat code toggles the cheat mode
        type("97103");
        until("the cheat mode on", () -> c.cheatEnabled);
        type("97103");
        until("the cheat mode off", () -> !c.cheatEnabled);
        // exit: no stays, yes runs the curtain and ends the loop
        choose(23);
        // After 40 the menu is rebuilt on screen 0, and choose(23) waits for that before it looks
        // for the item again.
        choose(40);
        until("the main menu", () -> GameCanvas.currentScreen == 0);
        choose(23);
        choose(39);
        until("the end of the game loop", () -> !GameCanvas.running);
        assertEquals(8, GameCanvas.phase);
        assertEquals(30, GameCanvas.curtainFrames);
        long time = GameCanvas.baseTime;
        // If the loop were still running, baseTime would move during these 300 ms.
        pause(300);
        assertEquals("the loop has stopped", time, GameCanvas.baseTime);
        assertFalse(c.cheatEnabled);
    }

    /**
     * selectedRow is private, so it is read through Phone.get.
     */
    private static int row() {
        return (Integer) get(canvas(), "selectedRow");
    }
}
