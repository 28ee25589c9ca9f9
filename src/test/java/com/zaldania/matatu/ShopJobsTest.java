/*
 * Tests three shop jobs end to end on a Phone: theme preview, activation and purchase in
 * Customize; subscription deposits; and what happens once the free-game limit is reached. Each
 * test drives the app with Phone.script commands. It checks the screen, the stored preferences and
 * the analytics logs, and it reads what the server wrote to a record log. Server behaviour is
 * changed through Phone.control "set?" calls, and each test sends those settings again with empty
 * values in a finally block, so a failing script still undoes them.
 */
package com.zaldania.matatu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zaldania.matatu.screens.CustomizeScreen;
import com.zaldania.matatu.screens.GameScreen;
import com.zaldania.matatu.screens.SubscriptionScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.io.RandomAccessFile;

/** Jobs 12, 13 and the online half of 14 of PROJECT.md: Customize, subscription, free-game limit. */
@RunWith(RobolectricTestRunner.class)
public class ShopJobsTest {
    /**
     * Shared by every test and only appended to, so each test reads just the part written after
     * its own start.
     */
    private static final String RECORD = "target/stubs/record.log";
    /**
     * JUnit creates a new instance for each test method, so this offset is taken when that test
     * begins; File.length() gives 0 while the log does not exist yet.
     */
    private final long recordStart = new java.io.File(RECORD).length();

    /** The stand-in's record since the test began, once it holds text (frames run meanwhile, 10 s at most). */
    private String recorded(Phone phone, String text) throws IOException {
        // Checks the log before each 0.1 s of frames and gives up on pass 100, so frames run for
        // about 10 s at most. It then returns the text even without a match, so the caller's
        // assertion fails with the log in hand.
        for (int i = 0; ; i++) {
            try (RandomAccessFile f = new RandomAccessFile(RECORD, "r")) {
                // Reads from the start offset up to the file's current end, each pass anew, so
                // lines the server adds while frames run are picked up.
                byte[] b = new byte[(int) (f.length() - recordStart)];
                f.seek(recordStart);
                f.readFully(b);
                String s = new String(b, "UTF-8");
                if (s.contains(text) || i == 100) return s;
            }
            phone.run(0.1);
        }
    }

    @Test
    public void customizePreviewsActivatesAndBuysThemes() throws IOException {
        Phone phone = new Phone();
        phone.script("account shop12@example.com\nuntil classic\ntap customize_button\nuntil \"Gold Table\"\n"
                + "tap preview-btn.png\nuntil deck");
        // Preview opens the game screen in preview mode with the previewed theme's table image.
        assertTrue(((GameScreen) Matatu.instance.getScreen()).isPreviewMode);
        assertTrue(phone.showing("theme_2.png"));
        // Activating the theme from the list hides its activate button and stores the theme choice
        // as "custom".
        phone.script("key back\nuntil \"Green Table\"\ntap activate.png\nwait 2");
        assertTrue(Matatu.instance.getScreen() instanceof CustomizeScreen);
        assertFalse(phone.showing("activate.png"));
        assertEquals("custom", Matatu.preferences.getString("theme"));
        // A normal classic game afterwards leaves preview mode and shows the default theme image.
        phone.script("key back\nuntil classic\ntap classic\nuntil deck");
        assertFalse(((GameScreen) Matatu.instance.getScreen()).isPreviewMode);
        assertTrue(phone.showing("theme_1.png"));
        // The local number 0772123456 is typed and must reach the server as 256772123456, as in
        // the normalization UtilsTest checks.
        phone.script("key back\nuntil classic\ntap customize_button\nuntil \"Gold Table\"\ntap buy-now.png\n"
                + "until \"period for the theme purchase\"\ntap subscribe_2.png\ntype 0772123456\n"
                + "until \"approve payment of UGX 1,500\"");
        assertTrue(Matatu.instance.getScreen() instanceof SubscriptionScreen);
        String billing = "billing nickname=shop12 email=shop12@example.com kind=theme themeId=2 duration=3 phone=256772123456 status=unpaid";
        assertTrue(recorded(phone, billing).contains(billing));
    }

    @Test
    public void anErrorStatusKeepsTheCachedThemesAndAChunkedThemeFileStillOpensThePreview() throws IOException {
        Phone phone = new Phone();
        // Signing in stores the server's theme list in cached_themes, which the end of the test
        // compares against.
        phone.script("account shop11@example.com\nuntil classic\nwait 2");
        String cached = Matatu.preferences.getString("cached_themes");
        assertTrue(cached.contains("Gold Table"));
        try {
            // The themes request is made to fail with status 500 and the theme file is sent
            // chunked, while the preview must still open.
            Phone.control("set?themes_status=500", null);
            Phone.control("set?chunked=yes", null);
            phone.script("tap customize_button\nuntil \"Gold Table\"\nwait 2\ntap preview-btn.png\nuntil deck\n"
                    + "key back\nuntil \"Gold Table\"\nkey back\nuntil classic\nwait 2");
        } finally {
            Phone.control("set?themes_status=", null);
            Phone.control("set?chunked=", null);
        }
        // A failed refresh must leave the cached list exactly as it was.
        assertEquals(cached, Matatu.preferences.getString("cached_themes"));
    }

    @Test
    public void subscriptionRefusesBadNumberRecordsUnpaidDepositAndPollsAccount() throws IOException {
        Phone phone = new Phone();
        phone.script("account shop13@example.com\nuntil classic\nwait 2");
        // A message pushed to this player whose OK leads to the subscription screen.
        Phone.control("send?to=shop13", "{\"action\": 32, \"message\": \"Play without limits\", \"link\": \"SUBSCRIPTION\"}");
        phone.script("until \"without limits\"\ntap OK\nuntil \"Tap on any amount\"\n"
                + "tap subscribe_1.png\ntype 0123\nuntil \"valid Airtel\"\n"
                + "tap subscribe_3.png\ntype 0772123456\nuntil \"approve payment of UGX 6,000\"\nwait 4");
        String billing = "billing nickname=shop13 email=shop13@example.com kind=deposit amount=6000 phone=256772123456 status=unpaid";
        String record = recorded(phone, billing);
        // The refused number must never reach the server.
        assertFalse(record.contains("phone=0123"));
        assertTrue(record.contains(billing));
        // polled after the deposit
        assertTrue(record.lastIndexOf("account nickname=shop13 ") > record.indexOf(billing));
        assertTrue(phone.showing("No active subscription"));
        // An unpaid deposit must not set a subscription expiry.
        assertEquals(0, Matatu.preferences.getLong(Constants.SUBSCRIPTION_EXPIRY_MILLIS, 0));
    }

    @Test
    public void pastTheFreeGameLimitAnAdOfTheServersTypeLetsTheGameGoOn() throws IOException {
        Phone phone = new Phone();
        phone.script("account shop14@example.com\nuntil classic\nwait 2");
        // Past the limit: the free games were played (the server's maximum was stored at sign-in)
        int max = Matatu.preferences.getInteger(Constants.MAX_UNPAID_GAMES, 10);
        Statistics.saveUnpaidGames(max);
        // After the first game, the next tap on classic shows the watch-ad prompt instead of
        // dealing.
        phone.script("tap classic\nuntil deck\nwait 2\nkey back\nuntil classic\ntap classic\nuntil btn_watch_ad\nwait 1");
        // Without a Ugandan SIM the prompt offers no subscription.
        assertFalse(phone.showing("btn_pay_subscription"));
        phone.script("tap btn_watch_ad\nuntil deck");
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(l -> l.msg.contains("SHOW_REWARDED_AD")));
        // Watching the rewarded ad resets the unpaid-game count and lets the game start.
        assertEquals(0, Statistics.getUnpaidGames());
        assertEquals(ScreenType.GAME, Matatu.instance.screenType);
        // With a UG SIM the prompt also offers the subscription
        Statistics.saveUnpaidGames(max);
        // With the count at the limit again, the app is restarted with a UG SIM, and the same
        // prompt now also offers the subscription.
        phone.script("key back\nwait 1.5\nkey back\nkey back\nsim ug\nlaunch\nuntil classic\ntap classic\nuntil btn_watch_ad");
        assertTrue(phone.showing("btn_pay_subscription"));
        // The server's ad type picks the ad: a new install fetches it; an interstitial needs no prompt
        try {
            Phone.control("set?ad_type=interstitial", null);
            phone.script("key back\nwait 1.5\nkey back\nkey back");
            // Clearing preferences acts like a new install, so the ad type is fetched from the
            // server again at sign-in.
            Matatu.preferences.clear();
            Statistics.saveUnpaidGames(max);
            phone.script("launch\naccount shop14@example.com\nuntil classic\nwait 1\ntap classic\nuntil deck\nwait 2\n"
                    + "key back\nuntil classic\ntap classic\nwait 2");
        } finally {
            Phone.control("set?ad_type=", null);
        }
        // With the interstitial type the game starts without a prompt, and the interstitial is
        // logged.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(l -> l.msg.contains("SHOW_INTERSTITIAL_AD")));
        assertEquals(0, Statistics.getUnpaidGames());
        assertEquals(ScreenType.GAME, Matatu.instance.screenType);
    }
}
