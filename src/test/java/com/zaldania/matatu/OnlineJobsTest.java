/*
 * Runs the app against the game server and the web API it uses, and steers them through
 * Phone.control calls, for example to take the server down, set values or send messages to a
 * player. Phone.recorded counts requests the server logged that match a text. Account names use
 * fixed or per-run nicknames, so tests do not depend on what earlier runs left on the server.
 * Every server setting a test changes is put back in a finally block, because the server outlives
 * each test.
 */
package com.zaldania.matatu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.zaldania.matatu.screens.GameScreen;
import com.zaldania.matatu.screens.LeaderboardsScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.Collections;

/** Jobs 4, 11, 15, 18 and 21 of PROJECT.md: the app against the game server and web API stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class OnlineJobsTest {
    @Test
    public void mainMenuRegistersFetchesAndWarnsWhileOffline() throws IOException {
        // Launch extras hold a popup message, which is shown again once the main menu is up.
        Phone phone = new Phone(new Intent(Intent.ACTION_MAIN).putExtra("action", 32)
                .putExtra("message", "Stored news").putExtra("label", "Later"));
        phone.script("account otmenu@online.test\nuntil \"Stored news\"\nuntil new.png\ntap Later\n"
                + "tap weekly_top_ten_button\nkey back\nwait 1");
        // The nickname is the part of the address before the @.
        assertEquals("otmenu", Matatu.preferences.getString(Constants.NICKNAME));
        assertTrue(Matatu.preferences.contains(Constants.POINTS));
        assertEquals("rewarded", Statistics.getAdType(null));
        // Only the main menu's banner is visible.
        assertEquals(Collections.singletonList("main menu"), phone.banners());
        try {
            // The server is taken down only inside try, so finally always brings it back up, even
            // when the warning never shows.
            Phone.control("gameserver?state=down", null);
            phone.script("until network-warning");
        } finally {
            Phone.control("gameserver?state=up", null);
        }
        // Allows up to 60 * 0.25 = 15 s for the warning to clear once the server is back.
        for (int i = 0; i < 60 && phone.showing("network-warning"); i++) phone.run(0.25);
        assertFalse(phone.showing("network-warning"));
    }

    @Test
    public void leaderboardsListWeeklyAndAllTimePoints() {
        Phone phone = new Phone();
        // Points won offline, kept for upload: registration sends them, so the player leads both lists
        Statistics.saveStat(Constants.POINTS, Statistics.STATISTIC_PENDING_UPLOAD, 987654);
        // The weekly list is reached from the main menu and must list the player's nickname.
        phone.script("account otlead@online.test\nuntil classic\ntap weekly_top_ten_button\nuntil otlead");
        assertTrue(phone.showing("weekly_top_ten_title"));
        phone.script("tap leaderboards_button\nuntil leaderboard_title\nuntil otlead");
        assertTrue(Matatu.instance.getScreen() instanceof LeaderboardsScreen);
    }

    @Test
    public void accountRefreshesAndNicknameChanges() throws Exception {
        // The clock in milliseconds, modulo 1,000,000, written in base 36; for example 123456
        // gives "2n9c", so nicknames differ between runs.
        String run = Long.toString(System.currentTimeMillis() % 1000000, 36), me = "otacct" + run;
        // Another player holds otowner<run>
        WebSocket other = new WebSocketFactory().createSocket("wss://game-server.example:8083").connect();
        // Registers the other player with serverAction 0, its address and its nickname; the
        // payload is encrypted and sent in a data field.
        other.sendText("{\"data\": \"" + Utils.getEncrypted("{\"serverAction\": 0, \"email\": \"otowner" + run + "@online.test\", "
                + "\"nickname\": \"otowner" + run + "\"}", 0) + "\"}");
        Phone phone = new Phone();
        phone.script("account " + me + "@online.test\nuntil classic\nwait 1");
        // A game won since the last registration, as the game-over screen leaves it.
        Statistics.saveStat(Constants.POINTS, Statistics.STATISTIC_PENDING_UPLOAD, 4321);
        Statistics.saveStat(Constants.PLAYED_LOCAL, Statistics.STATISTIC_PENDING_UPLOAD, 1);
        Statistics.saveStat(Constants.WON_LOCAL, Statistics.STATISTIC_PENDING_UPLOAD, 1);
        try {
            // The server's label is set for this test only and cleared in finally.
            Phone.control("set?subscription_label=Gold%20until%20Friday", null);
            phone.script("tap account_bg\nuntil \"Gold until Friday\"");
            // The pending points are shown with a thousands separator.
            assertTrue(phone.showing("4,321"));
            assertEquals(1, Matatu.preferences.getInteger(Constants.GAMES_WON));
            // Exactly one registration must carry the pending amounts as increments: +4321 points,
            // +1 played and +1 won.
            assertEquals(1, Phone.recorded("register nickname=" + me + " ", "points=+4321 playedLocal=+1 wonLocal=+1"));
        } finally {
            Phone.control("set?subscription_label=", null);
            other.disconnect();
        }
        // The other player's nickname is refused as taken; a free one is accepted and stored.
        phone.script("tap " + me + "\ntype otowner" + run + "\nuntil \"is taken\"\ntap " + me + "\ntype otfree" + run + "\nuntil classic");
        assertEquals("otfree" + run, Matatu.preferences.getString(Constants.NICKNAME));
        assertTrue(phone.showing("otfree" + run));
    }

    @Test
    public void serverMessagesOpenScreensAndLinks() throws IOException {
        Phone phone = new Phone();
        phone.script("account otmsg@online.test\nuntil classic\nwait 1");
        // The LEADERBOARDS link must open the weekly top ten screen when OK is tapped.
        Phone.control("send?to=otmsg", "{\"action\": 32, \"message\": \"To the boards\", \"link\": \"LEADERBOARDS\"}");
        phone.script("until \"To the boards\"\ntap OK\nuntil weekly_top_ten_title");
        Phone.control("send?to=otmsg", "{\"action\": 32, \"message\": \"Our page\", \"link\": \"https://sponsor.example/news\"}");
        phone.script("until \"Our page\"\ntap OK");
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // A web link must be opened as a started activity with that exact URL.
        assertEquals("https://sponsor.example/news", opened.getDataString());
        Phone.control("send?to=otmsg", "{\"action\": 15}");
        // A message with action 15 alone must bring the main menu back.
        phone.script("until classic");
        assertEquals(ScreenType.MAIN_MENU, Matatu.instance.screenType);
    }

    @Test
    public void bannersPerScreenAndAdvertThemesWithViewsPosted() throws IOException {
        // The ad-hit count before this test, so the check at the end sees only this test's views.
        long adhits = adhits();
        // Five seconds of advert theme in a game, reset in finally.
        Phone.control("set?in_game_ads_timeout=5", null);
        try {
            Phone phone = new Phone();
            phone.script("account otads@online.test\nuntil classic\nwait 1");
            assertEquals(Collections.singletonList("main menu"), phone.banners());
            phone.script("tap classic\nuntil deck\nwait 2");
            GameScreen game = (GameScreen) Matatu.instance.getScreen();
            assertTrue(phone.showing("theme_7.png"));
            assertEquals(Collections.singletonList("in game"), phone.banners());
            // While the advert theme shows, the computer's cards are drawn at 0.7 scale.
            assertEquals(0.7f, game.droidHand.cards.get(0).getScaleX(), 0.01f);
            phone.script("wait 5");
            // After five seconds the theme ends, the scale returns to 1 and the in-game banner
            // goes.
            assertEquals(1f, game.droidHand.cards.get(0).getScaleX(), 0.01f);
            assertTrue(phone.banners().isEmpty());
            phone.script("tap 730 50");
            // Pausing shows only the paused banner.
            assertEquals(Collections.singletonList("game paused"), phone.banners());
        } finally {
            Phone.control("set?in_game_ads_timeout=", null);
        }
        assertTrue(adhits() > adhits);
    }

    private static long adhits() throws IOException {
        // Counts logged ad hits whose views start with theme "7", the theme shown during the game.
        return Phone.recorded(" adhit views={\"7\"");
    }
}
