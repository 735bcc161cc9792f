/*
 * Exercises the online features against an HTTP rank server that runs as a separate Java process
 * from stubs/RankServer.java on a free local port, and then without it. The tests run in name
 * order over one game started once: a_ registers BEN, b_ and ba_ rely on BEN and then BEN1 already
 * being taken, and c_ stops the server, so d_ runs without it. Names are typed with multi-tap
 * digit keys, and pages are read and closed through Phone's helpers.
 */
package game;

import static game.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.log.Logger;

import z.playw.brain.Mid;

/** Nickname, score and ranking against the stand-in server (stubs/RankServer.java), then without it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineTest {
    private static Process server;
    private static File log;

    @BeforeClass
    public static void startServerAndGame() throws Exception {
        int port;
        // Binding port 0 lets the OS pick a free port; the socket is closed again so the server
        // can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        log = File.createTempFile("rank-server", ".log");
        // The server runs as a single-file source program on the same JDK, takes the port as its
        // argument and writes all of its output to the log.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/RankServer.java", "" + port)
                .redirectErrorStream(true).redirectOutput(log).start();
        // The server prints "listening" when it is ready, so polling the log keeps the game from
        // connecting too early.
        until("the server", () -> read(log).contains("listening"));
        startToMenu("memory");
        // This is set after startup, so every request the game sends goes to the local /rank path.
        Mid.serverUrl = "http://localhost:" + port + "/rank";
    }

    @AfterClass
    public static void stopServer() {
        // c_ has already destroyed the process, so this call may find it ended.
        server.destroy();
        log.delete();
    }

    @Test
    public void a_afterATestTheNicknameIsRegisteredTheScoreSentAndTheRankingShown() {
        // a brain test has just ended with these area results (BrainTestChartTest plays one)
        GameCanvas.counters = new short[] {120, 80, 60, 40};
        GameCanvas.lastChoice = 1;
        GameCanvas.subState = 0;
        GameCanvas.phase = 5;
        // Writing these statics from the test thread puts the game at the end of a brain test; the
        // loop then moves subState on to 4, the chart.
        until("the chart", () -> GameCanvas.phase == 5 && GameCanvas.subState == 4);
        // The left softkey on the chart starts the online submission, whose first two pages are
        // checked next.
        press(LEFT_SOFT);
        assertEquals(GameCanvas.onlineTexts[0], text(closePage(LEFT_SOFT)));
        assertEquals(GameCanvas.onlineTexts[2], text(closePage(LEFT_SOFT)));
        PageView entry = awaitNicknameEntry();
        // multi-tap: 2 2 is B, 3 3 is E; two letters are not accepted
        press('2', '2', '3', '3');
        // keyMask is 8 with two letters and 9 with three, and the test uses these values as signs
        // that the keys arrived.
        until("two letters", () -> entry.keyMask == 8);
        assertEquals("BE", GameCanvas.keyInput.buffer.toString());
        press(LEFT_SOFT);
        // The pause gives the loop time to handle the key; the same page still showing afterwards
        // means the two-letter name was refused.
        pause(300);
        assertSame(entry, canvas().alert);
        press('6', '6');
        until("three letters", () -> entry.keyMask == 9);
        press(LEFT_SOFT);
        until("the ranking", () -> GameCanvas.phase == 7 && GameCanvas.subState == 1 && canvas().alert == null);
        assertEquals("BEN", Mid.nickname);
        assertEquals(1, GameCanvas.playerRank);
        assertEquals(1, GameCanvas.rankEntries.length);
        assertEquals("BEN", GameCanvas.rankEntries[0].name);
        assertEquals(1, GameCanvas.rankEntries[0].rank);
        // 300 is 120+80+60+40, the counters set above, and as the only entry BEN ranks first.
        assertEquals(300, GameCanvas.rankEntries[0].points);
        press(FIRE);
        until("the main menu", () -> GameCanvas.phase == 1 && GameCanvas.currentScreen == 0);
    }

    @Test
    public void b_aTakenNicknameGetsTheServersOffer() {
        // Items 20 and 30 open the nickname change from the options menu, which is screen 4 as ba_
        // shows.
        choose(20);
        choose(30);
        // BEN has been taken since a_, so the server offers BEN1; the left softkey accepts the
        // offer and the next page confirms it.
        assertEquals(GameCanvas.onlineTexts[11] + " BEN1", answerTheOfferForBen(LEFT_SOFT));
        assertEquals(GameCanvas.onlineTexts[13] + " BEN1", text(closePage(LEFT_SOFT)));
        assertEquals("BEN1", Mid.nickname);
        press(RIGHT_SOFT);
        until("the main menu", () -> GameCanvas.currentScreen == 0);
    }

    @Test
    public void ba_aNameTypedAfterARefusedOfferIsRegistered() {
        // the offer refused, then the entry cancelled: no new nickname
        choose(20);
        choose(30);
        // The offer is BEN2 because BEN1 is taken now too; the right softkey refuses it and brings
        // back the entry page.
        assertEquals(GameCanvas.onlineTexts[11] + " BEN2", answerTheOfferForBen(RIGHT_SOFT));
        awaitNicknameEntry();
        // Cancelling the entry keeps the nickname that b_ registered.
        closePage(RIGHT_SOFT);
        until("the options menu", () -> GameCanvas.currentScreen == 4 && canvas().alert == null);
        assertEquals("BEN1", Mid.nickname);
        // the offer refused, then a free name of more than ten letters
        choose(30);
        answerTheOfferForBen(RIGHT_SOFT);
        awaitNicknameEntry();
        // One press per key gives each key's first letter, so these twelve keys spell
        // ADGJMPTWADGJ, which is kept whole.
        press('2', '3', '4', '5', '6', '7', '8', '9', '2', '3', '4', '5');
        until("twelve letters", () -> GameCanvas.keyInput.buffer.length() == 12);
        closePage(LEFT_SOFT);
        assertEquals(GameCanvas.onlineTexts[13] + " ADGJMPTWADGJ", text(closePage(LEFT_SOFT)));
        assertEquals("ADGJMPTWADGJ", Mid.nickname);
        press(RIGHT_SOFT);
        until("the main menu", () -> GameCanvas.currentScreen == 0);
    }

    @Test
    public void c_withoutTheServerTheErrorPageOffersARetryAndNoGoesBack() throws Exception {
        server.destroy();
        // Waiting for the process to end makes sure its port is closed before the game tries to
        // reach it.
        server.waitFor();
        choose(19);
        choose(76);
        String error = GameCanvas.onlineTexts[7] + ". " + GameCanvas.onlineTexts[14];
        assertEquals(error, text(closePage(LEFT_SOFT)));
        // The first close retries and shows the same error again; the right softkey then answers
        // no and returns to the menu.
        assertEquals("the retry fails again", error, text(closePage(RIGHT_SOFT)));
        until("the online menu", () -> GameCanvas.phase == 1 && GameCanvas.currentScreen == 7 && canvas().alert == null);
    }

    @Test
    public void d_aMoreGamesItemHandsItsLinkToThePhoneAndTheGameEnds() {
        List<String> messages = new CopyOnWriteArrayList<>();
        // The link handed to the phone appears in MicroEmulator's log, and the appender may run on
        // another thread while the test streams the list, hence a CopyOnWriteArrayList.
        Logger.addAppender(event -> messages.add(event.getMessage()));
        // This leaves screen 7 for the main menu, where item 22 can be found.
        press(RIGHT_SOFT);
        choose(22);
        choose(Mid.extrasItems[0]);
        // the server URL and the product code 123 and 0a1b2c3d, in hex
        String link = Mid.serverUrl + "?dat=007b0a1b2c3d";
        until("the link at the phone", () -> messages.stream().anyMatch(m -> m.contains(link)));
        until("the end of the game loop", () -> !GameCanvas.running);
    }

    /** Types the taken BEN, answers the server's offer with the key and returns its text. */
    private static String answerTheOfferForBen(int key) {
        awaitNicknameEntry();
        // Two presses per key spell BEN, a taken name, so the server replies with an offer page in
        // state 1.
        press('2', '2', '3', '3', '6', '6');
        until("three letters", () -> canvas().alert.keyMask == 9);
        press(LEFT_SOFT);
        until("the offer", () -> canvas().alert != null && canvas().alert.state == 1);
        return text(closePage(key));
    }

    private static PageView awaitNicknameEntry() {
        // State 3 marks the entry page, just as state 2 marks a wait page in closePage.
        until("the nickname entry", () -> canvas().alert != null && canvas().alert.state == 3);
        assertEquals(GameCanvas.onlineTexts[1], text(canvas().alert));
        return canvas().alert;
    }

    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()));
        } catch (java.io.IOException e) {
            // This turns a read failure inside an until condition into a test failure.
            throw new AssertionError(e);
        }
    }
}
