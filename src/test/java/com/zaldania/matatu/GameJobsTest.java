/*
 * Plays whole offline games on the real app. start signs in through a fresh Phone and deals by
 * tapping a main-menu game button. arrange then replaces the random deal with fixed hands, a table
 * card and the next deck cards. tap waits for card animations to end before tapping; until and
 * untilMyTurn run frames with a 10 s limit while the computer moves on its libgdx Timer tasks. The
 * fields g, c, x and y are set by deal and read by every later helper, so deal must come before
 * arrange.
 */
package com.zaldania.matatu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.utils.Timer;
import com.zaldania.matatu.screens.GameScreen;
import com.zaldania.matatu.screens.MainMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/**
 * Jobs 5, 6, 7 and the offline half of 14 of PROJECT.md: games against the computer from the main
 * menu. After the deal the hands, the table and the deck's top are set by hand (the deal is
 * random); then the player taps and the computer moves on its own timers, as in the app.
 */
@RunWith(RobolectricTestRunner.class)
public class GameJobsTest {
    /**
     * Statistics keeps each stat under this key until it has been uploaded, so the tests read
     * their results from it.
     */
    private static final String PENDING = Statistics.STATISTIC_PENDING_UPLOAD;
    private Phone phone;
    private GameScreen g;
    /** The cutter's suit, and two other suits. */
    private Color c, x, y;

    /** Signs in and deals the game of that main-menu button. */
    private void start(String button) {
        signIn("", button);
        deal(button);
    }

    /** Runs the script, starts the app and signs in, up to the main menu's game button. */
    private void signIn(String before, String button) {
        phone = new Phone(null);
        // The account's address becomes the signed-in player; the script stops once the game
        // button shows on the main menu.
        phone.script(before + "launch\naccount player@example.com\nuntil " + button);
    }

    /** Taps the game's button and deals; the computer's timer waits meanwhile, so a first move the deal gave it is dropped. */
    private void deal(String button) {
        Timer.instance().stop();
        phone.script("tap " + button + "\nuntil deck");
        // Clearing drops any computer move scheduled during the deal, and restarting lets the
        // moves that arrange allows run later.
        Timer.instance().clear();
        Timer.instance().start();
        g = (GameScreen) Matatu.instance.getScreen();
        c = RulesTest.cutterSeven(g).mColor;
        Color[] others = new Color[2];
        int n = 0;
        // Takes the first two suits in this fixed order that are not the cutter's; for a heart
        // cutter, x is CLUB and y is SPADE.
        for (Color s : new Color[] {Color.HEART, Color.CLUB, Color.SPADE, Color.DIAMOND}) if (s != c && n < 2) others[n++] = s;
        x = others[0];
        y = others[1];
    }

    private static Card card(Color suit, Value value) {
        // Joins the enum names, for example SPADE and ACE give SPADE_ACE.
        return Card.valueOf(suit + "_" + value);
    }

    /** Hands dealt anew (their cards back to the deck), the table as after the given card, the deck's top cards (the last drawn first); the player's turn. */
    private void arrange(Card table, Card[] mine, Card[] droid, Card... top) {
        for (Hand h : new Hand[] {g.localHand, g.droidHand}) {
            for (CardSprite s : h.cards) {
                // The old sprites leave the stage and their cards go back to the deck before any
                // new hand is taken from it.
                s.remove();
                g.deck.cards.add(s.card);
            }
            h.cards.clear();
        }
        for (Hand h : new Hand[] {g.localHand, g.droidHand}) {
            for (Card card : h == g.localHand ? mine : droid) {
                g.deck.cards.remove(card);
                // Only the player's cards are face up and draggable.
                card.show = card.draggable = h.isLocal;
                h.take(card, false);
            }
            h.reorganizeCards(0);
        }
        for (Card card : top) {
            // Removing and then appending moves each card to the end of the list, which draw takes
            // first, so the last card given is drawn first.
            g.deck.cards.remove(card);
            g.deck.cards.add(card);
        }
        // Only the colour and value the game matches against are set; no sprite is put on the
        // table.
        g.color = table.mColor;
        g.value = table.mValue;
        g.switchTurn(Turn.MYTURN, false);
        // One fifth of a second of frames lets the new hands settle before the first tap.
        phone.run(0.2);
    }

    /** Taps once the cards have come to rest, as a player would (a card flying to the table catches touches). */
    private void tap(Object what) {
        until(() -> g.localHand.cards.stream().noneMatch(Actor::hasActions) && g.cardsOnTable.stream().noneMatch(Actor::hasActions));
        phone.exec("tap " + what);
    }

    /** Runs frames until done, at most 10 s. */
    private void until(BooleanSupplier done) {
        // 10,000,000,000 ns is 10 s; each pass renders a frame after a 16 ms sleep, about 60
        // frames a second.
        for (long end = System.nanoTime() + 10_000_000_000L; !done.getAsBoolean(); phone.frame()) {
            assertTrue("timed out", System.nanoTime() < end);
            Phone.sleep(16);
        }
    }

    private void untilMyTurn(int droidCards) {
        // Waiting on the hand size as well, since the turn alone can already be MYTURN before the
        // computer has played.
        until(() -> g.turn == Turn.MYTURN && g.droidHand.cards.size() == droidCards);
    }

    private Card onTable() {
        // The last sprite in cardsOnTable is the card that is showing.
        return g.cardsOnTable.get(g.cardsOnTable.size() - 1).card;
    }

    private static String asker(Color suit) {
        // The asking buttons read "hearts" but use the plain lower-case suit for the others, for
        // example "club".
        return suit == Color.HEART ? "hearts" : suit.name().toLowerCase();
    }

    @Test
    public void classicGameRefusesPicksAsksAndEndsOnTheCutterWithCounts() {
        start("classic");
        Card seven = card(c, Value.SEVEN);
        // Mine: y FOUR matches neither suit nor value of the table's x FIVE; y FIVE and y SIX are
        // the next deck cards, to be drawn after my x ACE is answered by the computer's c TWO.
        arrange(card(x, Value.FIVE), new Card[] {card(y, Value.FOUR), card(x, Value.JACK), card(x, Value.ACE), seven},
                new Card[] {card(c, Value.TWO), card(y, Value.KING), card(y, Value.QUEEN)},
                card(y, Value.NINE), card(y, Value.FIVE), card(y, Value.SIX));
        tap(card(y, Value.FOUR));
        assertEquals("refused", 4, g.localHand.cards.size());
        tap(card(x, Value.JACK));
        assertEquals(card(x, Value.JACK), onTable());
        assertEquals("a jack plays again", Turn.MYTURN, g.turn);
        tap(card(x, Value.ACE));
        // The ace asks for a suit; the cutter's suit is asked, so the computer can answer with its
        // c TWO.
        tap(asker(c));
        assertEquals(c, g.color);
        untilMyTurn(2);
        assertEquals("the computer's two of the asked suit", card(c, Value.TWO), onTable());
        // Under the two, the player takes two from the deck instead of playing.
        tap("deck");
        // The computer, with no card it can play, takes one from the deck, going from 2 cards to
        // 3.
        untilMyTurn(3);
        assertEquals("two picked for the missile", 4, g.localHand.cards.size());
        tap(seven);
        // Playing the cutter's seven ends the game on counts, and both hands' counts, 15 and 34,
        // are shown.
        assertTrue("both counts shown", phone.showing("15") && phone.showing("34"));
        phone.exec("until you_win_title");
        assertTrue(phone.showing("Game Points: 7"));
        // A single won classic game leaves 1 played, 1 won, 7 points and 1 unpaid game pending.
        assertEquals(1, Statistics.getStat(Constants.PLAYED_LOCAL, PENDING));
        assertEquals(1, Statistics.getStat(Constants.WON_LOCAL, PENDING));
        assertEquals(7, Statistics.getStat(Constants.POINTS, PENDING));
        assertEquals(1, Statistics.getUnpaidGames());
        tap("share_button");
        boolean shared = false;
        // Drains every started activity and looks for one that opens the share link.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            shared |= Constants.SHARE_URL.equals(i.getDataString());
        }
        assertTrue(shared);
        tap("new_game_button");
        // The new deal runs over frames; it is over when the game-over state is cleared and its
        // buttons are gone.
        until(() -> !g.gameOver && !phone.showing("new_game_button"));
        assertEquals(7, g.localHand.cards.size());
        assertEquals(ScreenType.GAME, Matatu.instance.screenType);
    }

    @Test
    public void jokerGameMissilesAreAnsweredCancelledByTheAceOfSpadesAndAnEmptyHandWins() {
        start("joker");
        // The joker must match x's colour, black for spades and clubs, so the computer can lay it
        // on the x TWO.
        Card joker = x == Color.SPADE || x == Color.CLUB ? Card.BLACK_JOKER : Card.RED_JOKER;
        arrange(card(x, Value.FIVE), new Card[] {card(x, Value.EIGHT), card(x, Value.TWO), card(y, Value.FOUR), Card.SPADE_ACE},
                new Card[] {joker, card(y, Value.KING), card(y, Value.NINE)});
        tap(card(x, Value.EIGHT));
        assertEquals("an eight plays again", Turn.MYTURN, g.turn);
        tap(card(x, Value.TWO));
        untilMyTurn(2);
        assertEquals("the computer answers with its joker", joker, onTable());
        // The two and the joker leave 5 pending cards against the player.
        assertEquals(5, g.localHand.getPendingMissiles());
        tap(card(y, Value.FOUR));
        // While cards are pending, a card that does not answer them is refused and the hand stays
        // at 2.
        assertEquals("refused under missiles", 2, g.localHand.cards.size());
        tap(Card.SPADE_ACE);
        // The ace of spades clears every pending card.
        assertEquals(0, g.localHand.getPendingMissiles());
        untilMyTurn(1);
        assertEquals(card(y, Value.KING), onTable());
        // y FOUR follows the computer's y KING by suit and empties the hand, which wins.
        tap(card(y, Value.FOUR));
        phone.exec("until you_win_title");
        assertTrue(phone.showing("Game Points: 7"));
        assertEquals(1, Statistics.getStat(Constants.PLAYED_JOKER, PENDING));
        assertEquals(1, Statistics.getStat(Constants.WON_JOKER, PENDING));
        tap("main_menu_button");
        assertTrue(Matatu.instance.getScreen() instanceof MainMenu);
    }

    @Test
    public void pauseResumesRestartsAndLeavesAndBackLeavesTheGame() {
        start("classic");
        // A tap at this screen point opens the pause overlay.
        phone.exec("tap 730 50");
        phone.exec("until resume_button");
        assertEquals(ScreenType.PAUSE, Matatu.instance.screenType);
        // The overlay draws its contents once a frame
        int[] draws = {0};
        for (Actor a : Matatu.instance.getStage().getActors()) {
            if (a instanceof OverlayContainer) ((OverlayContainer) a).addActor(new Actor() {
                @Override
                public void draw(Batch batch, float parentAlpha) {
                    // Counts how often the overlay draws this child.
                    draws[0]++;
                }
            });
        }
        phone.frame();
        // A single frame must draw the overlay's contents exactly once.
        assertEquals(1, draws[0]);
        tap("resume_button");
        phone.run(1);
        assertFalse(phone.showing("resume_button"));
        assertEquals(ScreenType.GAME, Matatu.instance.screenType);
        Hand before = g.localHand;
        phone.script("tap 730 50\nuntil restart_button\ntap restart_button");
        // Restart deals again, which creates a new Hand object.
        assertNotSame("dealt anew", before, g.localHand);
        assertFalse(phone.showing("restart_button"));
        phone.script("tap 730 50\nuntil pause_main_menu_button\ntap pause_main_menu_button");
        assertTrue(Matatu.instance.getScreen() instanceof MainMenu);
        // BACK during a fresh game must go straight to the main menu.
        phone.script("tap joker\nuntil deck\nkey back");
        assertTrue(Matatu.instance.getScreen() instanceof MainMenu);
    }

    @Test
    public void pastTheFreeGamesTheRevenuePromptsAnAdWhoseRewardStartsTheGame() {
        // The SIM country is set before launch; Uganda is where the subscription offer below is
        // expected.
        signIn("sim ug\n", "classic");
        // All free games used, but no ad loaded yet on the main menu: this game is dealt
        Statistics.saveUnpaidGames(Constants.DEFAULT_MAX_UNPAID_GAMES);
        deal("classic");
        // A one-card hand: x NINE on x FIVE empties the hand at once and ends the game.
        arrange(card(x, Value.FIVE), new Card[] {card(x, Value.NINE)}, new Card[] {card(y, Value.KING)});
        tap(card(x, Value.NINE));
        phone.script("until new_game_button\ntap new_game_button\nuntil \"Watch an Ad\"");
        // This game counts too, so the unpaid count ends one past the free limit.
        assertEquals(Constants.DEFAULT_MAX_UNPAID_GAMES + 1, Statistics.getUnpaidGames());
        assertTrue("subscription offered in UG", phone.showing("btn_pay_subscription.png"));
        tap("btn_watch_ad.png");
        until(() -> !g.gameOver);
        // The ad's reward sets the unpaid count back to 0 and starts the new game.
        assertEquals(0, Statistics.getUnpaidGames());
        assertFalse(phone.showing("Watch an Ad"));
        assertEquals(ScreenType.GAME, Matatu.instance.screenType);
    }
}
