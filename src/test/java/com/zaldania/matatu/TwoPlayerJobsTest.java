/*
 * Tests the two-player online jobs, either against a bare WebSocket client or against a second app
 * run as a child JVM through ScriptRunner. Each test builds unique nicknames from the run suffix
 * and drives this app with Phone.script. It checks screen types, preferences and Phone.recorded
 * counts of server log lines, which hold the forwarded actions and game-over records. The second
 * phone's script runs at the same time, so this side keeps running frames while it waits. Server
 * settings and the child process are undone in finally blocks.
 */
package com.zaldania.matatu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.zaldania.matatu.screens.GameScreen;
import com.zaldania.matatu.screens.OnlinePlayersScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Jobs 8, 9 and 10 of PROJECT.md between two players: this test's app and, for 9 and 10, a second
 * app (a second phone: ScriptRunner in a JVM of its own, as run.sh starts it).
 */
@RunWith(RobolectricTestRunner.class)
public class TwoPlayerJobsTest {
    /**
     * Milliseconds mod 1,000,000 in base 36 have at most four characters (999999 is "lflr"), so
     * nicknames differ from run to run.
     */
    private final String run = Long.toString(System.currentTimeMillis() % 1000000, 36);
    /** From the main menu through the phone prompt (closed with BACK) to the online players list. */
    private static final String TO_LIST = "until classic\nwait 1\ntap two_player\nuntil \"Enter phone number\"\n"
            + "key back\nwait 1\ntap two_player\n";

    /** The second phone runs the script in its own JVM (the flags of run.sh); its output in out.txt. */
    private static Process secondPhone(String script) throws IOException {
        // A fresh directory under target/tmp for each second phone, which holds its script, its
        // output and its java.io.tmpdir, so two JVMs never share files.
        Path dir = Files.createTempDirectory(Files.createDirectories(Paths.get("target/tmp")), "phone");
        Files.write(dir.resolve("script.txt"), script.getBytes(StandardCharsets.UTF_8));
        // Starts the same java binary that runs this test, with the flags run.sh uses.
        List<String> cmd = new ArrayList<>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Drobolectric.usePreinstrumentedJars=false", "--add-opens", "java.base/java.io=ALL-UNNAMED",
                "-Djava.io.tmpdir=" + dir, "-Dscript=" + dir.resolve("script.txt")));
        // Passes on the hosts file and trust store settings, so the child resolves and trusts the
        // same server as this JVM.
        for (String p : new String[]{"jdk.net.hosts.file", "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword"}) {
            cmd.add("-D" + p + "=" + System.getProperty(p));
        }
        // Under surefire the test class path is in surefire.test.class.path; otherwise the JVM's
        // own class path is used.
        cmd.addAll(Arrays.asList("-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                "org.junit.runner.JUnitCore", ScriptRunner.class.getName()));
        return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(dir.resolve("out.txt").toFile()).start();
    }

    /** Frames go on until the second phone's script has ended; it must end well. */
    private static void awaitEnd(Phone phone, Process second) {
        // Keeps this app's frames going while the child runs, for up to 240 × 0.25 s = 60 s.
        for (int i = 0; i < 240 && second.isAlive(); i++) phone.run(0.25);
        // If the child is still running, exitValue throws IllegalThreadStateException, which also
        // fails the test.
        assertEquals("the second phone's script", 0, second.exitValue());
    }

    @Test
    public void phonePromptStoresNumberThenOnlineListRefreshes() throws Exception {
        String me = "h11p" + run, other = "h11q" + run;
        // A 2 s refresh lets the list show the new player within the 10 s that the until command
        // below allows.
        Phone.control("set?online_players_refresh_interval=2", null);
        WebSocket ws = null;
        try {
            Phone phone = new Phone();
            // 12345 is refused, and "0772 123 456" is accepted and stored as 256772123456.
            phone.script("account " + me + "@two.test\nuntil classic\nwait 1\ntap two_player\nuntil \"Enter phone number\"\nwait 1\n"
                    + "tap \"Enter phone number\"\ntype 12345\nuntil \"valid Airtel or MTN\"\n"
                    + "tap \"Enter phone number\"\ntype \"0772 123 456\"\nuntil \"Please wait\"\nwait 1");
            assertEquals("256772123456", Matatu.preferences.getString(Constants.PHONE));
            // Exactly one phone record reaches the server with the normalized number.
            assertEquals(1, Phone.recorded("phone nickname=" + me + " ", "phone=256772123456"));
            phone.script("key back\nwait 1\ntap two_player\nuntil \"Tap on any player\"\nwait 1");
            assertFalse(phone.showing(other));
            // Back from the background, another player comes online: the list shows them at its next refresh
            phone.script("background\nwait 1\nforeground\nwait 1");
            // A raw WebSocket sign-in (serverAction 0, encrypted as the app does it) makes the
            // other nickname come online with no second app.
            ws = new WebSocketFactory().createSocket("wss://game-server.example:8083").connect();
            ws.sendText("{\"data\": \"" + Utils.getEncrypted("{\"serverAction\": 0, \"email\": \"" + other
                    + "@two.test\", \"nickname\": \"" + other + "\"}", 0) + "\"}");
            phone.script("until " + other + " 10");
            assertTrue(Matatu.instance.getScreen() instanceof OnlinePlayersScreen);
        } finally {
            Phone.control("set?online_players_refresh_interval=", null);
            // Disconnects the client even if an assertion failed, so the fake player goes offline.
            if (ws != null) ws.disconnect();
        }
    }

    @Test
    public void requestTimesOutThenDeclinedInGameSnoozesRequests() throws Exception {
        String me = "h11b" + run, other = "h11a" + run;
        Phone phone = new Phone();
        phone.script("account " + me + "@two.test\nuntil classic");
        // The other asks, gets no answer, asks again at our menu and during our game (NO each time), then once more
        Process second = secondPhone("launch\naccount " + other + "@two.test\n" + TO_LIST + "until " + me + " 60\n"
                + "tap " + me + "\nuntil \"Waiting for\"\nwait 20\ntap " + me + "\nuntil \"can't play right now\" 30\n"
                + "wait 1\ntap OK\nwait 20\ntap " + me + "\nuntil \"can't play right now\" 30\n"
                + "wait 1\ntap OK\nwait 1\ntap " + me + "\nuntil \"can't play right now\" 5\n");
        try {
            phone.script("until \"" + other + " would like to play you\" 90\nwait 1");
            assertEquals(ScreenType.GAME_REQUEST, Matatu.instance.screenType);
            // The unanswered request closes on its own within 11 s and returns this app to the
            // online list.
            phone.script("wait 11");
            assertEquals(ScreenType.ONLINE, Matatu.instance.screenType);
            // NO from the main menu keeps it, after the request's count too
            phone.script("key back\nuntil \"would like to play you\" 30\nwait 1\ntap NO\nwait 11");
            assertEquals(ScreenType.MAIN_MENU, Matatu.instance.screenType);
            // NO during a game sets a snooze time in the future, so further requests during the
            // game are not shown.
            phone.script("tap classic\nuntil deck\nuntil \"would like to play you\" 30\nwait 1\ntap NO\nwait 1");
            assertEquals(ScreenType.GAME, Matatu.instance.screenType);
            assertTrue(Matatu.preferences.getLong(Constants.PREFS_DISABLE_IN_GAME_REQUEST_TILL, 0) > System.currentTimeMillis());
            awaitEnd(phone, second);
            assertFalse(phone.showing("would like to play you"));
            // Three requests were delivered; the fourth was not, because of the snooze.
            assertEquals(3, Phone.recorded("forward from=" + me + " to=" + other + " action=12 ", "delivered=1"));
        } finally {
            second.destroyForcibly();
        }
    }

    @Test
    public void onlineGameDealMovesTimerGameOverReplayAndResends() throws Exception {
        String me = "h11c" + run, other = "h11d" + run;
        Phone.control("set?online_players_refresh_interval=2", null);
        // Lowers the move timeout, so the second phone's timer runs out soon after it has picked
        // once.
        Phone.control("set?timeout_threshold=8", null);
        // The other accepts, deals and picks once; its move timer runs out; it asks for a replay
        Process second = secondPhone("launch\naccount " + other + "@two.test\nuntil classic\n"
                + "until \"would like to play you\" 90\nwait 1\ntap NO\nwait 2\nuntil \"would like to play you\" 30\nwait 1\ntap ACCEPT\nuntil deck\nwait 2\ntap deck\nwait 0.5\ntap 505 190\n"
                + "until you_ 30\nwait 2\ntap new_game_button\nwait 30\n");
        try {
            Phone phone = new Phone();
            phone.script("account " + me + "@two.test\n" + TO_LIST + "until " + other + " 60\ntap " + other
                    + "\nuntil \"can't play right now\" 30");
            // Kept so that the test can check that the list is rebuilt.
            Object list = Matatu.instance.getScreen();
            phone.script("wait 6");
            assertEquals(ScreenType.ONLINE, Matatu.instance.screenType);
            // Six seconds after the refusal this app is still on the online list, but with a new
            // screen object.
            assertNotSame(list, Matatu.instance.getScreen());
            phone.script("until " + other + "\ntap " + other + "\nuntil \"Waiting for\"\nuntil deck 30\nwait 1");
            GameScreen game = (GameScreen) Matatu.instance.getScreen();
            assertEquals(other, game.getOpponent());
            // Seven cards are dealt to each player.
            assertEquals(7, game.localHand.cards.size());
            // Waits up to 20 s until the other has picked (8 cards) and the turn has come back
            // here.
            for (int i = 0; i < 80 && !(game.turn == Turn.MYTURN && game.droidHand.cards.size() == 8); i++) phone.run(0.25);
            assertEquals(8, game.droidHand.cards.size());
            // Picks from the deck and then taps a fixed screen point, which passes the turn with 8
            // cards in hand.
            phone.script("wait 1\ntap deck\nwait 0.5\ntap 505 190\nwait 1");
            assertEquals(Turn.DROID, game.turn);
            assertEquals(8, game.localHand.cards.size());
            // This side wins once the other's move timer runs out.
            phone.script("until you_win_title 15");
            // action=11 was sent once, by the dealer.
            assertEquals(1, Phone.recorded("forward from=" + other + " to=" + me + " action=11 "));
            for (String[] way : new String[][]{{me, other}, {other, me}}) {
                assertTrue(Phone.recorded("forward from=" + way[0] + " to=" + way[1] + " action=6 ", "delivered=1") > 0);
                assertTrue(Phone.recorded("forward from=" + way[0] + " to=" + way[1] + " action=13 ", "delivered=1") > 0);
            }
            // Polls up to 10 s for this app's game-over record.
            for (int i = 0; i < 40 && Phone.recorded("gameover nickname=" + me + " ") < 1; i++) phone.run(0.25);
            assertEquals(1, Phone.recorded("gameover nickname=" + me + " ", "opponent=" + other));
            // The replay request; the other phone goes off before our deal, which is resent unacknowledged
            phone.script("until \"would like to play you\" 20");
            // Kills the second phone before ACCEPT, so this app's deal goes to a player who has
            // left.
            second.destroyForcibly();
            for (int i = 0; i < 40 && Phone.recorded("disconnect nickname=" + other) == 0; i++) phone.run(0.25);
            phone.script("wait 1\ntap ACCEPT\nuntil you_win_title 15");
            // The deal was sent at least twice without delivery, so it is resent while it stays
            // unacknowledged.
            assertTrue(Phone.recorded("forward from=" + me + " to=" + other + " action=11 ", "delivered=0") >= 2);
            for (int i = 0; i < 40 && Phone.recorded("gameover nickname=" + me + " ") < 2; i++) phone.run(0.25);
            assertEquals(2, Phone.recorded("gameover nickname=" + me + " ", "opponent=" + other));
        } finally {
            Phone.control("set?online_players_refresh_interval=", null);
            Phone.control("set?timeout_threshold=", null);
            second.destroyForcibly();
        }
    }
}
