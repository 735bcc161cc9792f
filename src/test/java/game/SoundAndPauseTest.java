/*
 * Three JUnit tests run in name order against one MIDlet started once, and each begins where the
 * last one stopped. a_ switches sound off and then back on before returning to the main menu. b_
 * relies on that state for the win tune. c_ destroys the MIDlet, so it has to come last. player()
 * reads the private player field of the SoundPlayer singleton through Phone's get helper, and a
 * non-null value counts as a tune playing.
 */
package game;

import static game.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import z.playw.brain.Mid;

/**
 * The sound option and the tunes (a tune plays when SoundPlayer creates a MIDI player for it), and
 * the pause that stops the game's clock, then the phone closing the MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundAndPauseTest {
    @BeforeClass
    public static void startToMenu() {
        Phone.startToMenu("memory");
    }

    @Test
    public void a_soundOffPlaysNoTuneAndSoundOnPlaysTheMenuTune() {
        // The sound-off check starts from a menu tune (currentMusic 0) that really has a player.
        until("the menu tune", () -> player() != null && GameCanvas.currentMusic == 0);
        choose(20);
        choose(29);
        choose(24);
        // Sound off must clear soundEnabled, reach screen 4 and leave no player.
        until("sound off", () -> !Mid.soundEnabled && GameCanvas.currentScreen == 4);
        assertNull(player());
        press(RIGHT_SOFT);
        play(0, 0);
        awaitRounds();
        cheat('3');
        // cheat('3') must set currentMusic to 5. After 400 ms musicForce is still set while
        // player() is null, so the request is kept but not played with sound off.
        assertEquals("the win tune is asked for", 5, GameCanvas.currentMusic);
        pause(400);
        assertTrue("and stays asked for", GameCanvas.musicForce);
        assertNull("but none plays", player());
        closePagesUntil("the main menu", () -> GameCanvas.phase == 1);
        pause(300);
        assertNull(player());
        choose(20);
        choose(29);
        choose(25);
        // Turning sound back on must create a player for the menu tune again.
        until("the menu tune again", () -> Mid.soundEnabled && player() != null && GameCanvas.currentMusic == 0);
        press(RIGHT_SOFT, RIGHT_SOFT);
        until("the main menu", () -> GameCanvas.currentScreen == 0);
    }

    @Test
    public void b_pauseStopsTheClockAndTheWinTunePlays() {
        play(0, 0);
        awaitRounds();
        press(RIGHT_SOFT);
        until("the pause page", () -> canvas().alert != null);
        // Both clock values are taken on the pause page, and neither may change across 500 ms of
        // pause.
        int playTime = GameCanvas.playTime;
        long baseTime = GameCanvas.baseTime;
        pause(500);
        assertEquals(playTime, GameCanvas.playTime);
        assertEquals(baseTime, GameCanvas.baseTime);
        // The page closed with the left soft key must carry labels[47].
        assertEquals(GameCanvas.labels[47], text(closePage(LEFT_SOFT)));
        // playTime must then rise more than 160 past its paused value, showing the clock runs
        // again.
        until("the clock going on", () -> GameCanvas.playTime > playTime + 160);
        // The old player is kept so the wait accepts only a different instance. musicForce
        // clearing shows the forced win tune was served.
        Object before = player();
        cheat('3');
        assertEquals(5, GameCanvas.currentMusic);
        until("a new player for the win tune", () -> !GameCanvas.musicForce && player() != null && player() != before);
        closePagesUntil("the main menu", () -> GameCanvas.phase == 1);
        // Sound is still on, as a_ left it.
        assertTrue(Mid.soundEnabled);
    }

    @Test
    public void c_closingTheMidletEndsTheGameLoop() throws Exception {
        // destroyApp(true) goes through MicroEmulator's bridge. The wait ends once no live thread
        // has a GameCanvas frame on its stack.
        MIDletBridge.getMIDletAccess(Mid.instance).destroyApp(true);
        until("no game loop", () -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .noneMatch(frame -> frame.getClassName().equals(GameCanvas.class.getName())));
    }

    private static Object player() {
        return get(SoundPlayer.getInstance(), "player");
    }
}
