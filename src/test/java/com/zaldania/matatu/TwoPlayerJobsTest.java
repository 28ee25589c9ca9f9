package com.zaldania.matatu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.zaldania.matatu.screens.OnlinePlayersScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/**
 * Job 8 of PROJECT.md: this test's app and another player registered on the game server.
 */
@RunWith(RobolectricTestRunner.class)
public class TwoPlayerJobsTest {
    private final String run = Long.toString(System.currentTimeMillis() % 1000000, 36);
    /** From the main menu through the phone prompt (closed with BACK) to the online players list. */
    private static final String TO_LIST = "until classic\nwait 1\ntap two_player\nuntil \"Enter phone number\"\n"
            + "key back\nwait 1\ntap two_player\n";

    private static void set(String setting) throws IOException {
        new URL("http://127.0.0.1:8090/set?" + setting).openStream().close();
    }

    /** Lines of the stand-in's record that contain all the parts. */
    private static long recorded(String... parts) throws IOException {
        return Files.readAllLines(Paths.get("target/stubs/record.log")).stream()
                .filter(l -> Arrays.stream(parts).allMatch(l::contains)).count();
    }

    @Test
    public void phonePromptStoresNumberThenOnlineListRefreshes() throws Exception {
        String me = "h11p" + run, other = "h11q" + run;
        set("online_players_refresh_interval=2");
        WebSocket ws = null;
        try {
            Phone phone = new Phone();
            phone.script("account " + me + "@two.test\nuntil classic\nwait 1\ntap two_player\nuntil \"Enter phone number\"\nwait 1\n"
                    + "tap \"Enter phone number\"\ntype 12345\nuntil \"valid Airtel or MTN\"\n"
                    + "tap \"Enter phone number\"\ntype \"0772 123 456\"\nuntil \"Please wait\"\nwait 1");
            assertEquals("256772123456", Matatu.preferences.getString(Constants.PHONE));
            assertEquals(1, recorded("phone nickname=" + me + " ", "phone=256772123456"));
            phone.script("key back\nwait 1\ntap two_player\nuntil \"Tap on any player\"\nwait 1");
            assertFalse(phone.showing(other));
            // Another player comes online: the list shows them at its next refresh
            ws = new WebSocketFactory().createSocket("wss://game-server.example:8083").connect();
            ws.sendText("{\"data\": \"" + Utils.getEncrypted("{\"serverAction\": 0, \"email\": \"" + other
                    + "@two.test\", \"nickname\": \"" + other + "\"}", 0) + "\"}");
            phone.script("until " + other + " 10");
            assertTrue(Matatu.m.getScreen() instanceof OnlinePlayersScreen);
        } finally {
            set("online_players_refresh_interval=");
            if (ws != null) ws.disconnect();
        }
    }
}
