/*
 * Drives the whole app end to end under Robolectric through the Phone helper, which launches the
 * activity and runs text scripts of commands such as account, until, tap, key and push. Each test
 * then checks the current libgdx screen, the stored preferences, posted notifications or started
 * activities. fromNotification builds the launch intent that a tapped popup notification would
 * carry. opened drains the shadow application's queue of started activities, so a test calls it
 * once to discard earlier ones and again to see only what its own tap started.
 */
package com.zaldania.matatu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;

import com.badlogic.gdx.Preferences;
import com.pixplicity.easyprefs.library.Prefs;
import com.zaldania.matatu.screens.AboutScreen;
import com.zaldania.matatu.screens.HelpScreen;
import com.zaldania.matatu.screens.InitialSetupScreen;
import com.zaldania.matatu.screens.MainMenu;
import com.zaldania.matatu.screens.SplashScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Jobs 1, 2, 3, 16, 17, 19, 20 and 22 of PROJECT.md, each from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {
    /** A popup notification's extras on the launch intent, as its tap opens the app. */
    private static Intent fromNotification(String message, String label, String link) {
        // The extras a push leaves on the intent: the same action code, a title, the message, the
        // button label and the link that the popup's button follows.
        return new Intent(Intent.ACTION_MAIN).putExtra("action", 32).putExtra("title", "News")
                .putExtra("message", message).putExtra("label", label).putExtra("link", link);
    }

    /** Activities and URLs the app opened so far. */
    private static List<Intent> opened() {
        List<Intent> out = new ArrayList<>();
        // getNextStartedActivity removes each intent it returns, so the loop ends on an empty
        // queue and a second call sees only newer activities.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) out.add(i);
        return out;
    }

    @Test
    public void launchStoresCountryTokenAndNotificationExtras() {
        // The token is put in the Android preferences before launch, and the test expects it to
        // appear in the libgdx preferences after launch.
        Prefs.putString(Constants.FCM_TOKEN, "tok-1");
        Phone phone = new Phone(null);
        // The SIM country is set before launch so that it is read as the player's country.
        phone.exec("sim ug");
        phone.launch(fromNotification("Hello", "Open", "HELP"));
        AndroidFunctions f = phone.activity.functions;
        View[] banners = {f.mainMenuBanner, f.inGameBanner, f.gamePausedBanner, f.gameOverBanner};
        // All four banner views must be attached to the activity's root layout at launch, before
        // any screen shows them.
        for (View b : banners) assertEquals(phone.activity.layout, b.getParent());
        Preferences p = phone.activity.preferences;
        assertEquals("ug", p.getString(Constants.USER_COUNTRY));
        assertEquals("tok-1", p.getString(Constants.FCM_TOKEN));
        assertEquals("Hello", p.getString("popup_notification_message"));
        assertEquals("HELP", p.getString("popup_notification_link"));
        // Without a stored account, the first run goes to initial setup even when notification
        // extras are present.
        assertTrue(Matatu.instance.getScreen() instanceof InitialSetupScreen);
    }

    @Test
    public void firstRunCancelExitsAndPickedAccountOpensMainMenu() {
        Phone phone = new Phone();
        phone.script("account cancel\nwait 0.5");
        // Cancelling the account picker must finish the activity; the half-second wait gives the
        // finish time to happen.
        assertTrue(phone.activity.isFinishing());
        // A second launch on the same Phone picks an account; the classic button appearing marks
        // the main menu.
        phone.script("launch\naccount a@b.c\nuntil classic");
        assertTrue(Matatu.instance.getScreen() instanceof MainMenu);
        assertEquals("a@b.c", Matatu.preferences.getString(Constants.EMAIL));
    }

    @Test
    public void returningUserSeesSplashThenMainMenu() {
        Phone phone = new Phone();
        // The first run stores the account, then BACK leaves the app, so the next launch is a
        // returning player's and starts on the splash rather than initial setup.
        phone.script("account a@b.c\nuntil classic\nkey back\nlaunch");
        assertTrue(Matatu.instance.getScreen() instanceof SplashScreen);
        // Waiting for the classic button covers the splash screen's timed switch to the main menu.
        phone.script("until classic");
        assertTrue(Matatu.instance.getScreen() instanceof MainMenu);
    }

    @Test
    public void helpButtonOpensHelpAndBackReturns() {
        Phone phone = new Phone();
        phone.script("account a@b.c\nuntil classic\ntap main_menu_help_button\nuntil \"How to Play\"");
        assertTrue(Matatu.instance.getScreen() instanceof HelpScreen);
        phone.script("key back\nuntil classic");
        assertTrue(Matatu.instance.getScreen() instanceof MainMenu);
    }

    @Test
    public void aboutFromPopupLinkOpensFacebookPage() {
        Phone phone = new Phone(fromNotification("About us", "About", "ABOUT"));
        // The popup's button is labelled About and its link is ABOUT, so tapping it must open the
        // About screen.
        phone.script("account a@b.c\nuntil \"About us\"\ntap About\nuntil \"Like us on Facebook\"");
        assertTrue(Matatu.instance.getScreen() instanceof AboutScreen);
        // Discards activities started so far, so the check below counts only the Facebook tap.
        opened();
        phone.exec("tap facebook.com");
        List<Intent> opened = opened();
        assertEquals(1, opened.size());
        assertEquals(Intent.ACTION_VIEW, opened.get(0).getAction());
        assertEquals(Constants.MATATU_FACEBOOK_PAGE, opened.get(0).getDataString());
    }

    @Test
    public void pushShowsPopupWhenVisibleElseNotificationThenPopup() {
        Phone phone = new Phone();
        // While the app is visible, the first push is shown as an in-app popup; after the app goes
        // to the background, the second push becomes a system notification.
        phone.script("account a@b.c\nuntil classic\ntoken tok-2\npush action=32 title=Hi message=\"Hello there\"\n"
                + "until \"Hello there\"\ntap OK\nbackground\npush action=32 title=News message=\"Later news\"");
        assertFalse(phone.showing("Later news"));
        // Exactly one notification is posted, and it is for the second push only.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).size());
        // Tapping the notification brings the app back and shows the held message as a popup over
        // the main menu.
        phone.script("notification\nuntil \"Later news\"");
        assertTrue(Matatu.instance.getScreen() instanceof MainMenu);
        assertEquals("tok-2", phone.activity.preferences.getString(Constants.FCM_TOKEN));
    }

    @Test
    public void installingTheOtherGameOpensIt() {
        Phone phone = new Phone();
        opened();
        // Announcing that this package was installed must start exactly one activity of that
        // package.
        phone.exec("installed com.champion.matatu");
        List<Intent> opened = opened();
        assertEquals(1, opened.size());
        assertEquals("com.champion.matatu", opened.get(0).getComponent().getPackageName());
    }

    @Test
    public void toastsShowOneAtATimeThenGo() {
        Phone phone = new Phone();
        // A new player each run: the game server keeps the phone number sent below
        phone.script("account t" + System.nanoTime() + "@b.c\nuntil classic\ntap two_player\nuntil \"Enter phone number\"\n"
                + "tap OK\ntype 123\ntap OK\ntype 0772123456");
        // The refusal toast is up while the next one, "Please wait", is still queued behind it.
        assertTrue(phone.showing("valid Airtel or MTN"));
        assertFalse(phone.showing("Please wait"));
        phone.script("until \"Please wait\" 4");
        // Once "Please wait" appears, the first toast is gone, so only one toast shows at a time.
        assertFalse(phone.showing("valid Airtel or MTN"));
        phone.run(1);
        assertTrue(phone.showing("Please wait"));
        // It is still shown one second after appearing and gone 1.5 seconds later, so it lasts
        // between 1 and 2.5 seconds.
        phone.run(1.5);
        assertFalse(phone.showing("Please wait"));
    }
}
