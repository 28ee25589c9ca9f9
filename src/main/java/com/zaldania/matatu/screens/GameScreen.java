/*
 * Runs one match of a two-player card game on a scene2d Stage, against a local computer hand or an
 * online opponent. The constructors load the fixed textures, fonts and card-front sprites. show()
 * builds the overlay buttons and the input chain, then calls prepare(), which either offers a
 * rewarded video or reaches newGame(). newGame() rebuilds the stage with the theme, table, cutter,
 * deck, suit pickers and turn markers, then deals seven cards to each side. switchTurn() then
 * alternates play, and gameOver() or the move timer's expiry leads to showGameOverScreen(), which
 * adds this game's points and counts to the stored statistics.
 */
package com.zaldania.matatu.screens;

import com.zaldania.matatu.Asker;
import com.zaldania.matatu.Card;
import com.zaldania.matatu.CardSprite;
import com.zaldania.matatu.ClientAction;
import com.zaldania.matatu.Color;
import com.zaldania.matatu.CommonGameFunctions;
import com.zaldania.matatu.Constants;
import com.zaldania.matatu.Deck;
import com.zaldania.matatu.DroidHand;
import com.zaldania.matatu.Font;
import com.zaldania.matatu.GameType;
import com.zaldania.matatu.LocalHand;
import com.zaldania.matatu.Matatu;
import com.zaldania.matatu.NetworkState;
import com.zaldania.matatu.OverlayContainer;
import com.zaldania.matatu.Rectangle;
import com.zaldania.matatu.ResourceManager;
import com.zaldania.matatu.ScreenType;
import com.zaldania.matatu.ServerAction;
import com.zaldania.matatu.Sprite;
import com.zaldania.matatu.Statistics;
import com.zaldania.matatu.TableSprite;
import com.zaldania.matatu.Text;
import com.zaldania.matatu.Theme;
import com.zaldania.matatu.ThemeFunctions;
import com.zaldania.matatu.Turn;
import com.zaldania.matatu.Utils;
import com.zaldania.matatu.Value;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.MoveToAction;
import com.badlogic.gdx.scenes.scene2d.actions.ScaleToAction;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.Timer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

/**
 * One instance serves several games in a row: prepare() can be called again from the new-game and
 * restart buttons, and each newGame() clears the stage and rebuilds it while keeping fonts, fronts
 * and the session counter.
 */
public class GameScreen extends MatatuScreen implements Screen {
	/**
	 * Screen x of the deck pile; card sprites start here and the opponent nickname badge is
	 * centred on it.
	 */
	public static final int DECK_X = 720;
	/**
	 * switchTurn swaps the active and inactive turn markers between this y and BOTTOM_TURN_Y, so
	 * the active one sits on the side whose turn it is.
	 */
	public static final int TOP_TURN_Y = 300;
	public static final int BOTTOM_TURN_Y = 180;
	public static final int TURN_X = 250;
	public GameType gameType;
	public Turn turn;
	Theme theme;
	Texture cardsTexture;
	Sprite activeTurn;
	Sprite inactiveTurn;
	private Timer moveCounter;
	private Text timerText;
	public int TIMER_X = 40;
	public int TIMER_Y = 425;
	private Sprite whiteUnderlaySprite;
	CardSprite cutter;
	TextureRegion pointsBgTextureRegion;
	Text pointsText;
	Label.LabelStyle pointsUpdateStyle;
	Sprite gameOverMenuButton;
	Sprite newGameButton;
	OverlayContainer container;
	Sprite mainMenuButton;
	Sprite restartButton;
	Sprite resumeButton;
	Sprite shareButton;
	Sprite youWinTitle;
	Sprite youLoseTitle;
	Sprite gamePausedTitle;
	Sprite facebookButton;
	public Color color = null;
	public Value value = null;
	/**
	 * True only for the side that deals the cards; the joining client is built with false and
	 * takes its hands from serverGame.
	 */
	public boolean isServer;
	public boolean askersShowing = false;
	public ArrayList<CardSprite> cardsOnTable;
	public boolean gameOver = false;
	public boolean buttonsShown = false;
	public boolean isPreviewMode = false;
	public TableSprite table;
	public LocalHand localHand;
	public DroidHand droidHand;
	public Deck deck;
	/**
	 * Points earned in the current game only; reset to 0 in newGame and added to the stored total
	 * at game over.
	 */
	private int points;
	Timer adTimer;
	boolean displayInGameAds = false;
	int ingameAdsTimeout = 30;
	int unpaidGames = 0;
	int sessionCount = 0;
	Font fontRegular;
	Font fontBold;
	/**
	 * Front sprites, one per Card, built once in setupScreen because they come from the fixed
	 * fronts.png texture.
	 */
	private HashMap<Card, CardSprite> fronts;
	/**
	 * Back sprites, one per Card, rebuilt by loadCardBacks whenever the theme changes, because
	 * they use the theme's back texture.
	 */
	private HashMap<Card, CardSprite> backs;
	private ArrayList<Asker> askers;
	Rectangle leftClickArea;
	private String opponent;
	/**
	 * Seconds left in the current online move; counterTick reads and decrements it and
	 * resetCounter refills it from timeoutThreshold.
	 */
	private int timeLeft;
	private int timeoutThreshold;
	private boolean enableInGameLinks = true;
	public Theme previewTheme;
	TextureRegion opponentBgTextureRegion;
	/**
	 * Game message received by the joining client; newGame reads its "cutter" hash and
	 * distributeCards reads its two card arrays.
	 */
	private JsonValue serverGame;

	/**
	 * A screen made with GameType.ONLINE is the dealing side, so isServer is derived directly from
	 * the type.
	 */
	public GameScreen(GameType type) {
		super(ScreenType.GAME);
		this.gameType = type;
		this.isServer = type == GameType.ONLINE;
		this.setupScreen();
	}

	/**
	 * Joining side of an online game: the opponent nickname, the cutter and both hands all come
	 * from the received JSON.
	 */
	public GameScreen(JsonValue game) {
		super(ScreenType.GAME);
		this.gameType = GameType.ONLINE;
		this.isServer = false;
		this.setOpponent(game.getString("nickname"));
		this.serverGame = game;
		this.setupScreen();
	}

	/**
	 * The stage is given the input processor here, but show() later replaces it with a multiplexer
	 * that puts the back-key handler first.
	 */
	private void setupScreen() {
		this.cardsTexture = new Texture(Gdx.files.internal("gfx/fronts.png"));
		this.cardsTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
		this.pointsBgTextureRegion = new TextureRegion(new Texture(Gdx.files.internal("gfx/points_bg.png")));
		this.opponentBgTextureRegion = new TextureRegion(new Texture(Gdx.files.internal("gfx/nickname_bg.png")));
		this.fontRegular = new Font(Gdx.files.internal("fonts/lithospro.fnt"));
		this.fontBold = new Font(Gdx.files.internal("fonts/lithospro-bold.fnt"));
		// Create a stage
		this.stage = new Stage(Matatu.instance.viewport);
		Gdx.input.setInputProcessor(this.stage);
		// Only fronts are loaded now; backs depend on the theme, which is not chosen until
		// newGame.
		this.loadCardFronts();

	}
	@Override
	public void show() {
		// Read on each show() so a changed preference takes effect when the screen is shown again.
		this.enableInGameLinks = Matatu.preferences.getBoolean(Constants.ENABLE_IN_GAME_THEME_LINKS,true);
		// When prepare() reaches newGame, the stage is cleared, so this background stays only
		// while the rewarded-video prompt is showing.
		Sprite bg = new Sprite(ResourceManager.textureAtlas.findRegion("background"), 400, 240, 800, 480);
		this.stage.addActor(bg);
		this.youWinTitle = new Sprite(ResourceManager.textureAtlas.findRegion("you_win_title"), 400, 380);
		this.youLoseTitle = new Sprite(ResourceManager.textureAtlas.findRegion("you_loose_title"), 400, 380);
		this.gamePausedTitle = new Sprite(ResourceManager.textureAtlas.findRegion("game_paused_title"), 400, 380);
		this.gameOverMenuButton = new Sprite(ResourceManager.textureAtlas.findRegion("main_menu_button"), 200, 80);
		// Every button below follows one pattern: touchDown dims the sprite and plays the click,
		// and returns true so the same button receives touchUp, which restores alpha and performs
		// the action.
		this.gameOverMenuButton.addListener(new InputListener() {
			public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
				gameOverMenuButton.setAlpha(0.5f);
				Matatu.instance.playSound(ResourceManager.menuClickSound);
				return true;
			}

			public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
				gameOverMenuButton.setAlpha(1.0f);
				Matatu.instance.setScreen(new MainMenu());
			}
		});
		this.shareButton = new Sprite(ResourceManager.textureAtlas.findRegion("share_button"), 600, 80);
		this.shareButton.addListener(new InputListener() {
			public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
				shareButton.setAlpha(0.5f);
				Matatu.instance.playSound(ResourceManager.menuClickSound);
				return true;
			}

			public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
				shareButton.setAlpha(1.0f);
				Gdx.net.openURI(Constants.SHARE_URL);
			}
		});
		this.newGameButton = new Sprite(ResourceManager.textureAtlas.findRegion("new_game_button"), 400, 80);
		this.newGameButton.addListener(new InputListener() {
			public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
				newGameButton.setAlpha(0.5f);
				Matatu.instance.playSound(ResourceManager.menuClickSound);
				return true;
			}

			public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
				newGameButton.setAlpha(1.0f);
				// Goes through prepare() rather than newGame() so the free-games check runs again
				// before each new game.
				prepare();
			}
		});
		this.resumeButton = new Sprite(ResourceManager.textureAtlas.findRegion("resume_button"), 400, 240);
		this.resumeButton.addListener(new InputListener() {
			public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
				resumeButton.setAlpha(0.5f);
				Matatu.instance.playSound(ResourceManager.menuClickSound);
				return true;
			}

			public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
				resumeButton.setAlpha(1.0f);
				// Setting screenType back to GAME matters: counterTick only ends a game while the
				// type is GAME, and showGameOverButtons only adds buttons in that state.
				Matatu.instance.screenType = ScreenType.GAME;
				Matatu.instance.platformFunctions.showAdView(ScreenType.GAME);
				Matatu.instance.platformFunctions.loadAd(ScreenType.PAUSE);
				CommonGameFunctions.hideOverlayScreen();
			}
		});
		this.mainMenuButton = new Sprite(ResourceManager.textureAtlas.findRegion("pause_main_menu_button"), 200, 240);
		this.mainMenuButton.addListener(new InputListener() {
			public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
				mainMenuButton.setAlpha(0.5f);
				Matatu.instance.playSound(ResourceManager.menuClickSound);
				return true;
			}

			public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
				mainMenuButton.setAlpha(1.0f);
				Matatu.instance.setScreen(new MainMenu());
			}
		});
		this.restartButton = new Sprite(ResourceManager.textureAtlas.findRegion("restart_button"), 600, 240);
		this.restartButton.addListener(new InputListener() {
			public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
				restartButton.setAlpha(0.5f);
				Matatu.instance.playSound(ResourceManager.menuClickSound);
				return true;
			}

			public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
				restartButton.setAlpha(1.0f);
				prepare();
			}
		});

		this.facebookButton = new Sprite(ResourceManager.textureAtlas.findRegion("facebook_like_button"), 400, 120);
		this.facebookButton.addListener(new InputListener() {
			public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
				facebookButton.setAlpha(0.5f);
				Matatu.instance.playSound(ResourceManager.menuClickSound);
				return true;
			}

			public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
				facebookButton.setAlpha(1.0f);
				Gdx.net.openURI(Constants.MATATU_FACEBOOK_PAGE);
			}
		});
		// Keeps the Android back key from closing the app so the handler below can act on it.
		Gdx.input.setCatchKey(Input.Keys.BACK, true);
		InputMultiplexer multiplexer = new InputMultiplexer();
		// Runs before the stage. For an online game back and escape return false and fall through
		// to the stage, so they cannot leave a match; otherwise they leave for the customize
		// screen in preview mode or the main menu.
		multiplexer.addProcessor(new InputAdapter() {
			@Override
			public boolean keyDown(int keycode) {
				Utils.log("Key pressed in GameScreen: " + keycode);
				if((keycode == Input.Keys.BACK || keycode == Input.Keys.ESCAPE) && gameType != GameType.ONLINE) {
					Utils.log("Back key pressed in GameScreen");
					if(isPreviewMode) { Matatu.instance.setScreen(new CustomizeScreen()); }
					else { Matatu.instance.setScreen(new MainMenu()); }
					return true;
				}
				return false;
			}
		});
		multiplexer.addProcessor(this.stage);
		Gdx.input.setInputProcessor(multiplexer);
		// Starts the first game as soon as the screen is shown.
		this.prepare();
	}

	/**
	 * sessionCount is raised in showGameOverScreen, so from the second online game on, a request
	 * is sent to the same opponent instead of dealing directly.
	 */
	private void startGame() {
		Utils.log("startGame()");
		if(sessionCount > 0 && gameType == GameType.ONLINE) {
			CommonGameFunctions.prepareGameRequest(stage, getOpponent());
		} else {
			this.newGame();
		}
	}

	public void prepare() {
		Utils.log("prepare() -> " + Matatu.instance.platformFunctions.isRewardedVideoLoaded());
		// No free games left: offer the rewarded video prompt when one is loaded.
		if(!Statistics.canPlayGames() && Matatu.instance.platformFunctions.isRewardedVideoLoaded()) {
			// Posted so the prompt is built on the render thread on the next frame rather than
			// inside the current call.
			Gdx.app.postRunnable(() -> CommonGameFunctions.showRevenuePrompt(this.stage));
		} else {
			this.startGame();
		}
	}

	/**
	 * Builds a whole game from an empty stage; the calls below run in an order that later steps
	 * depend on.
	 */
	private void newGame() {
		Matatu.instance.screenType = ScreenType.GAME;
		this.stage.clear();
		if(isPreviewMode) {
			this.theme = previewTheme;
			this.theme.loadAssets();
			this.loadCardBacks();
		} else {
			Theme active = ThemeFunctions.getActiveTheme();
			Utils.log("Next theme: " + active.name);
			// The theme and its back sprites are reloaded only when the active theme's path
			// differs, ignoring case, from the loaded one; on the first game theme is null, so it
			// always loads.
			if (this.theme == null || !(this.theme.path.equalsIgnoreCase(active.path))) {
				this.theme = active;
				this.theme.loadAssets();
				this.loadCardBacks();
			}
		}

		final Sprite bg = new Sprite(this.theme.backgroundTextureRegion, 400, 240, 800, 480);
		this.stage.addActor(bg);
		Matatu.instance.platformFunctions.loadAd(ScreenType.GAME);
		Matatu.instance.platformFunctions.loadAd(ScreenType.PAUSE);
		Matatu.instance.platformFunctions.loadAd(ScreenType.GAME_OVER);
		Matatu.instance.platformFunctions.loadRewardedAd();
		// Timeout and in-game ad settings are read from preferences on every new game, with 30 as
		// the fallback ad timeout.
		this.timeoutThreshold = Matatu.preferences.getInteger(Constants.TIMEOUT_THRESHOLD,Constants.DEFAULT_TIMEOUT_THRESHOLD);
		this.displayInGameAds = Matatu.preferences.getBoolean(Constants.SHOW_IN_GAME_ADS, false);
		this.ingameAdsTimeout = Matatu.preferences.getInteger(Constants.IN_GAME_ADS_TIMEOUT, 30);

        // Style for the floating "+n" label in updatePoints, in the theme colour.
        this.pointsUpdateStyle = new Label.LabelStyle(this.fontRegular.copy(0.8F), this.theme.color);
        this.deck = new Deck(this.gameType);
		this.color = null;
		this.value = null;
		this.gameOver = false;
		this.cardsOnTable = new ArrayList<>();
		final Font font = this.fontBold.copy(0.32F);
		final Sprite pointsBg = new Sprite(this.pointsBgTextureRegion, 730, 430);
		this.stage.addActor(pointsBg);
		this.points = 0;
		// Starts as "00", but updatePoints writes plain Integer.toString, so after a 5-point gain
		// the label reads "5".
		this.pointsText = new Text("00", new Label.LabelStyle(font, this.theme.color), 1);
		this.pointsText.setPosition(710, pointsBg.getY() + 20);
		this.stage.addActor(this.pointsText);
		this.addTable();

		// Online games also start the message timer and the move timer and show the opponent's
		// nickname badge.
		if(this.gameType == GameType.ONLINE) {
			Matatu.instance.networkFunctions.startMessageTimer();
			Matatu.instance.networkFunctions.notifyInGame();
			this.loadCounter();
			this.loadOpponent();
		}
		CardSprite cutterSprite;
		// The joining client decodes the cutter with its own nickname, matching the dealer, which
		// hashes every card with the opponent's name. loadTurns must run before distributeCards
		// because dealing ends in switchTurn, which moves the turn markers.
		if(this.gameType == GameType.ONLINE && !isServer) {
			cutterSprite = this.addCutter(CommonGameFunctions.getCardByHash(this.serverGame.getString("cutter"), Statistics.getNickname()));
			this.addDeck();
			this.loadAskers();
			this.loadTurns();
			this.distributeCards(this.serverGame);
		} else {
			// Generate a cutter here and distribute cards randomly.
			cutterSprite = this.addCutter(null);
			this.addDeck();
			this.loadAskers();
			this.loadTurns();
			// The dealer passes its cutter into distributeCards so that, online, the same cutter
			// can be sent to the opponent.
			this.distributeCards(cutterSprite.card);
		}

		// A view is recorded for an external theme once per game it is used in.
		if (this.theme.isExternal) {
			ThemeFunctions.recordAdView(this.theme);
		}
		Matatu.instance.platformFunctions.hideAdView();
		CommonGameFunctions.showNetworkWarning(this.stage, 736, 350, 0.4f);
	}

	/**
	 * Each call adds two new count badges and labels to the stage, the local count at y 190 and
	 * the opponent count at y 290, both at x 180.
	 */
	public void showCounts(int local, int droid) {
		// Draw count backgrounds.
		Sprite localCountBg = new Sprite(ResourceManager.textureAtlas.findRegion("count_bg"), 180, 190);
		this.stage.addActor(localCountBg);
		Sprite droidCountBg = new Sprite(ResourceManager.textureAtlas.findRegion("count_bg"), 180, 290);
		this.stage.addActor(droidCountBg);

		Text localCount = new Text(Integer.toString(local), new Label.LabelStyle(this.fontBold.copy(0.32F), com.badlogic.gdx.graphics.Color.valueOf(Constants.DEFAULT_TEXT_COLOR)));
		localCount.setPosition(180,190);
		this.stage.addActor(localCount);

		Text droidCount = new Text(Integer.toString(droid), new Label.LabelStyle(this.fontBold.copy(0.32F), com.badlogic.gdx.graphics.Color.valueOf(Constants.DEFAULT_TEXT_COLOR)));
		droidCount.setPosition(180,290);
		this.stage.addActor(droidCount);

	}

	/**
	 * Zero or negative gains are ignored. The total changes at once but the label only after the
	 * animation; for example with 10 points, updatePoints(5) sets points to 15, flies "+5" from
	 * the centre (400, 240) to the points label while fading over one second, then removes it and
	 * writes "15".
	 */
	public void updatePoints(int points) {
		if(points <= 0) {return;}
		this.points += points;
		final Text plusPointsText = new Text("+" + points, this.pointsUpdateStyle);
		plusPointsText.setPosition(400, 240);
		this.stage.addActor(plusPointsText);
		plusPointsText.addAction(Actions.sequence(
				Actions.parallel(
						Actions.moveTo(this.pointsText.getX(), this.pointsText.getY(), 1.0f),
						Actions.fadeOut(1.0f)
				),
				new Action() {
					public boolean act(float delta) {
						plusPointsText.remove();
						GameScreen.this.pointsText.setText(Integer.toString(GameScreen.this.points));
						return false;
					}
				}));
	}

	/**
	 * Backs are keyed by Card like fronts, so getCardSprite can pick either sprite for the same
	 * card from its show flag.
	 */
	private void loadCardBacks() {
		this.backs = new HashMap<Card, CardSprite>();
		for(Card c : Card.values()) {
			this.backs.put(c, new CardSprite(c, this.theme.cardBackTextureRegion, DECK_X, 200));
		}
	}
	private void loadCardFronts() {
		this.fronts = new HashMap<Card, CardSprite>();
		for(Card c : Card.values()) {
			// Each front is cut from the shared cards texture at the card's own texture offset,
			// with the fixed card width and height.
			final TextureRegion cardTextureRegion = new TextureRegion(this.cardsTexture, c.getTexturePositionX(), c.getTexturePositionY(), Card.CARD_WIDTH, Card.CARD_HEIGHT);
			this.fronts.put(c, new CardSprite(c, cardTextureRegion, DECK_X, 200));
		}
	}

	private void loadOpponent() {
		// The badge sits above the deck at x DECK_X; the nickname is cut by Utils.truncateString
		// with a length of 9 and "..." to fit it.
		Sprite bg = new Sprite(this.opponentBgTextureRegion, DECK_X, 380);
		this.stage.addActor(bg);
		Text nickname = new Text(Utils.truncateString(this.getOpponent(), 9, "..."), new Label.LabelStyle(this.fontRegular.copy(0.2F), com.badlogic.gdx.graphics.Color.WHITE), 1);
		nickname.setPosition(720, bg.getY() + 20);
		this.stage.addActor(nickname);
	}

	/**
	 * The table is turned 90 degrees and shrunk to 0.75; its tapToSwitch actor is added after it
	 * so it is drawn on top.
	 */
	private void addTable() {
		// Add the table
		this.table = new TableSprite(this.theme.tableTextureRegion, 400, 240);
		this.table.setRotation(90f);
		this.table.setScale(0.75F);
		this.stage.addActor(this.table);
		this.stage.addActor(this.table.tapToSwitch);

		// The pause button exists only outside online games, so an online match cannot be paused
		// from here.
		if(this.gameType != GameType.ONLINE) {
			final Sprite pause = new Sprite(this.theme.pauseTextureRegion, 730, 50);
			pause.addListener(new InputListener() {
				public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
					Matatu.instance.playSound(ResourceManager.menuClickSound);
					pause.setScale(1.25f);
					return true;
				}

				public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
					pause.setScale(1.0f);
					pauseGame();
				}
			});
			this.stage.addActor(pause);
		}
	}

	/**
	 * Setting screenType to PAUSE stops counterTick from ending the game and showGameOverButtons
	 * from adding buttons until resume sets GAME again.
	 */
	private void pauseGame() {
		Matatu.instance.screenType = ScreenType.PAUSE;
		OverlayContainer overlay = CommonGameFunctions.initializeOverlay(this.stage);
		this.addThemePauseBg(overlay);
		overlay.addActor(this.gamePausedTitle);
		overlay.addActor(this.resumeButton);
		overlay.addActor(this.restartButton);
		overlay.addActor(this.mainMenuButton);
		CommonGameFunctions.showOverlay();
		Matatu.instance.platformFunctions.showAdView(ScreenType.PAUSE);
	}
	/**
	 * An external theme fills the overlay with its ad background, which opens the theme link on
	 * tap. Otherwise the Facebook button is used: at y 180 on game over, above the action row at
	 * 120, and at y 120 when paused, below the resume row at 240.
	 */
	private void addThemePauseBg(OverlayContainer overlayContainer) {
		if(this.theme.isExternal) {
			final Sprite bg = new Sprite(this.theme.adBackgroundTextureRegion, 400, 240, 800, 480);
			bg.addListener(new InputListener() {
				public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
					Matatu.instance.playSound(ResourceManager.menuClickSound);
					bg.setAlpha(0.5f);
					return true;
				}

				public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
					bg.setAlpha(1.0f);
					Gdx.net.openURI(GameScreen.this.theme.link);
				}
			});
			overlayContainer.addActor(bg);
		} else {
			overlayContainer.addActor(this.facebookButton);
			if (this.gameOver) {
				this.facebookButton.setPosition(400, 180);
			} else {
				this.facebookButton.setPosition(400, 120);
			}
		}
	}

	/**
	 * A null card means the dealer draws the cutter from the deck; the joiner passes the decoded
	 * one. Either way it is shown and fixed, so getCardSprite returns its front, which is placed
	 * sideways at (690, 240) beside the deck pile.
	 */
	private CardSprite addCutter(Card card) {
		if(card == null) {
			card = this.deck.getCutter();
		}
		card.draggable = false;
		card.show = true;
		this.cutter = this.getCardSprite(card);
		this.cutter.setPosition(690, 240);
		this.cutter.setRotation(90.0f);
		this.stage.addActor(this.cutter);
		return this.cutter;
	}

	private void addDeck() {
		// The pile sprite has no card; it only shows a back where cards are drawn from.
		CardSprite deckSprite = new CardSprite(null, this.theme.cardBackTextureRegion, DECK_X, 240);
		this.stage.addActor(deckSprite);
	}
	/**
	 * The positions set here are overwritten by the first switchTurn, which places the active
	 * marker by whose turn it is.
	 */
	private void loadTurns() {
		// Draw the status indicators
		this.activeTurn = new Sprite(this.theme.activeTurnTR, TURN_X, 200);
		this.stage.addActor(this.activeTurn);
		this.inactiveTurn = new Sprite(this.theme.inactiveTurnTR, TURN_X, TOP_TURN_Y);
		this.stage.addActor(this.inactiveTurn);

	}

	/**
	 * Any earlier timer is stopped before the new one is made, so only one move timer ticks; the
	 * task runs at once and then every second.
	 */
	private void loadCounter() {
		this.timeLeft = timeoutThreshold;

		Sprite counterBg = new Sprite(ResourceManager.textureAtlas.findRegion("count_bg"), TIMER_X, TIMER_Y);
		this.stage.addActor(counterBg);
		this.stopCounter();
		moveCounter = new Timer();
		moveCounter.scheduleTask(new Timer.Task() {
			@Override
			public void run() {
			counterTick();
			}

		}, 0, 1);
	}

	/**
	 * Expiry ends the game against whoever holds the turn: win is turn != MYTURN, so running out
	 * on your own move is a loss. After showGameOverScreen sets screenType to GAME_OVER, the GAME
	 * check keeps later ticks from repeating it.
	 */
	private void counterTick() {
		if(timeLeft < 0) {
			if(Matatu.instance.getScreenType() == ScreenType.GAME) {
				this.gameOver = true;
				this.buttonsShown = false;
				this.showGameOverScreen(turn != Turn.MYTURN);
			}
		} else {
			// Colour bands: green above 10 seconds, yellow from 10 to 6, red from 5 to 0, where
			// the device also vibrates if it is the local player's move. With a threshold of 30,
			// the label shows 30 down to 0 over 31 ticks and the 32nd tick ends the game.
			String timerColor = "#12a612";
			if(timeLeft <= 10) {
				timerColor = "#d1ba3d";
			}
			if(timeLeft <= 5) {
				timerColor = "#cd2a2a";
				if(this.turn == Turn.MYTURN) {
					Matatu.instance.platformFunctions.vibrate(100);
				}
			}
			// The number is drawn only on the local player's turn; the old label is removed first
			// so labels do not pile up.
			if(this.turn == Turn.MYTURN) {
				if(timerText != null) { this.timerText.remove(); }
				this.timerText = new Text(Integer.toString(this.timeLeft), new Label.LabelStyle(this.fontBold.copy(0.4F), com.badlogic.gdx.graphics.Color.valueOf(timerColor)));
				this.timerText.setPosition(TIMER_X, TIMER_Y);
				this.stage.addActor(this.timerText);
			}
			this.timeLeft--;
		}
	}

	/**
	 * Needs loadCounter to have created moveCounter, which only online games do; switchTurn calls
	 * this only for online games.
	 */
	public void resetCounter() {
		this.stopCounter();
		this.timeLeft = timeoutThreshold;
		moveCounter.start();
	}

	/**
	 * Safe to call before any timer exists; also clears the visible number.
	 */
	public void stopCounter() {
		if(moveCounter != null) {
			moveCounter.stop();
		}
		if(timerText != null) {
			this.timerText.remove();
		}
	}

	/**
	 * Builds the four suit pickers and a hidden, non-touchable white underlay behind them. When
	 * links are enabled, the theme is external and the game is offline, an invisible area over the
	 * pickers pauses the game and opens the theme link. It ends with hideAskers so the pickers
	 * start collapsed.
	 */
	public void loadAskers() {
		leftClickArea = null;
		this.askers = new ArrayList<Asker>();
		this.askers.add(new Asker(ResourceManager.textureAtlas.findRegion("hearts"), 20, 240, 72, 68, Color.HEART));
		this.askers.add(new Asker(ResourceManager.textureAtlas.findRegion("club"), 90, 240, 73, 68, Color.CLUB));
		this.askers.add(new Asker(ResourceManager.textureAtlas.findRegion("spade"), 20, 165, 72, 70, Color.SPADE));
		this.askers.add(new Asker(ResourceManager.textureAtlas.findRegion("diamond"), 90, 165, 73, 70, Color.DIAMOND));
		this.whiteUnderlaySprite = new Sprite(ResourceManager.textureAtlas.findRegion("white_underlay"), 90, 240, 160, 160);
		this.whiteUnderlaySprite.setVisible(false);
		this.whiteUnderlaySprite.setTouchable(Touchable.disabled);
		this.stage.addActor(this.whiteUnderlaySprite);
		for(Asker asker: askers) { this.stage.addActor(asker); }
		if(this.enableInGameLinks && this.theme.isExternal && this.gameType != GameType.ONLINE) {
			leftClickArea = new Rectangle( 110, 240, 200, 160, com.badlogic.gdx.graphics.Color.WHITE);
			leftClickArea.setAlpha(0.0f);
			leftClickArea.addListener(new InputListener() {
				public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
					Matatu.instance.playSound(ResourceManager.menuClickSound);
					return true;
				}

				public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
					pauseGame();
					Gdx.net.openURI(GameScreen.this.theme.link);
				}
			});
			this.stage.addActor(leftClickArea);
		}

		this.hideAskers();
	}

	/**
	 * The underlay shrinks to 0 over 0.75 s and each picker to 0 at its home spot; the link area
	 * is shown again because the pickers no longer cover it.
	 */
	public void hideAskers() {
		this.askersShowing = false;
		ScaleToAction scaleToAction = new ScaleToAction();
		scaleToAction.setDuration(0.75f);
		scaleToAction.setScale(0.0f);
		this.whiteUnderlaySprite.addAction(scaleToAction);
		for(Asker asker: askers) {
			asker.animate(0.0f, asker.x, asker.y, 0.5f);
		}
		if(this.leftClickArea != null) {
			this.leftClickArea.setVisible(true);
		}
	}

	/**
	 * With null, all four pickers appear at 0.8 scale so the player can choose a suit. With a
	 * suit, that suit becomes the required color, any required value is cleared, the chosen picker
	 * grows to 1.25 at (55, 205), and the others shrink to 0 toward (50, 240).
	 */
	public void showAskers(Color askedColor) {
		this.whiteUnderlaySprite.setVisible(true);
		// The underlay is only scaled up when it is not already showing, so repeated calls do not
		// restart its animation.
		if(!this.askersShowing) {
			ScaleToAction scaleToAction = new ScaleToAction();
			scaleToAction.setScale(1.0f);
			scaleToAction.setDuration(0.25f);
			this.whiteUnderlaySprite.addAction(scaleToAction);
		}
		this.askersShowing = true;
		if(askedColor != null) {
			this.color = askedColor;
			this.value = null;
			Matatu.instance.playSound(ResourceManager.askerSound);
		}
		for(Asker asker : askers) {
			asker.setVisible(true);

			if(askedColor != null) {
				if(asker.color == askedColor) {
					asker.animate(1.25f, 55.0f, 205.0f, 0.5f);
				} else {
					asker.animate(0.0f, 50.0f, 240.0f, 0.5f);
				}
			} else {
				asker.animate(0.8f, asker.x, asker.y, 0.5f);
			}
		}
		if(this.leftClickArea != null) {
			this.leftClickArea.setVisible(false);
		}
	}

	public void distributeCards(Card cutter) {
		this.localHand = new LocalHand("Local", 25);
		this.localHand.showCards = true;
		this.localHand.isLocal = true;
		this.droidHand = new DroidHand("Droid", 340);
		this.droidHand.showCards = false;
		this.droidHand.isLocal = false;
		// Seven rounds of one card each, local first; cards taken with false and laid out together
		// afterwards by reorganizeCards.
		for (int i = 0; i < 7; i++) {
			Card localCard = this.deck.draw();
			localCard.show = this.localHand.showCards;
			localCard.draggable = true;
			this.localHand.take(localCard, false);

			Card droidCard = this.deck.draw();
			droidCard.show = this.droidHand.showCards;
			droidCard.draggable = false;
			this.droidHand.take(droidCard, false);
		}
		this.localHand.reorganizeCards(0.5f);
		this.droidHand.reorganizeCards(0.5f);
		Matatu.instance.playSound(ResourceManager.cardDrawSound);

		// The dealer sends both hands and the cutter, each hashed with the opponent's nickname,
		// with "my_cards" being the dealer's own hand. It then gives the first turn to the
		// opponent without a network request, so no batch is sent and the timer is not reset here.
		if (this.gameType == GameType.ONLINE) {
			JsonValue local_cards = new JsonValue(JsonValue.ValueType.array);
			JsonValue foe_cards = new JsonValue(JsonValue.ValueType.array);
			for (int i = 0; i < 7; i++) {
				local_cards.addChild(new JsonValue(this.localHand.cards.get(i).card.getHash(this.opponent)));
				foe_cards.addChild(new JsonValue(this.droidHand.cards.get(i).card.getHash(this.opponent)));
			}
			JsonValue cards = new JsonValue(JsonValue.ValueType.object);
			cards.addChild("cutter", new JsonValue(cutter.getHash(this.opponent)));
			cards.addChild("serverAction", new JsonValue(ServerAction.SEND_TO_OTHER));
			cards.addChild("action", new JsonValue(ClientAction.NEW_GAME));
			cards.addChild("opponent", new JsonValue(this.getOpponent()));
			cards.addChild("my_cards", local_cards);
			cards.addChild("opponent_cards", foe_cards);
			Matatu.instance.networkFunctions.sendMessage(cards, true);
			this.switchTurn(Turn.DROID, false);
		} else {
			// Offline the first move is a coin flip, except preview mode, where the player always
			// starts because the computer never plays there.
			Turn firstTurn = new Random().nextBoolean() ? Turn.MYTURN : Turn.DROID;
			if(this.isPreviewMode) {
				firstTurn = Turn.MYTURN;
			}
			this.switchTurn(firstTurn, false);
		}
	}

	/**
	 * The sender named the hands from its own side, so its "opponent_cards" become this player's
	 * hand and its "my_cards" the opponent's. Each dealt card is removed from the local deck so
	 * both decks hold the same remaining cards.
	 */
	public void distributeCards(JsonValue gameData) {
		this.localHand = new LocalHand("Local", 25);
		this.localHand.showCards = true;
		this.localHand.isLocal = true;
		this.droidHand = new DroidHand("Droid", 340);
		this.droidHand.showCards = false;
		this.droidHand.isLocal = false;
		JsonValue my_cards = gameData.get("my_cards");
		JsonValue droid_cards = gameData.get("opponent_cards");
		for (int i = 0; i < 7; i++) {
			Card localCard = CommonGameFunctions.getCardByHash(droid_cards.getString(i), Statistics.getNickname());
			localCard.show = this.localHand.showCards;
			localCard.draggable = true;
			this.localHand.take(localCard, false);
			this.deck.cards.remove(localCard);

			Card droidCard = CommonGameFunctions.getCardByHash(my_cards.getString(i), Statistics.getNickname());
			droidCard.show = this.droidHand.showCards;
			droidCard.draggable = false;
			this.droidHand.take(droidCard, false);
			this.deck.cards.remove(droidCard);
		}
		this.localHand.reorganizeCards(0.5f);
		this.droidHand.reorganizeCards(0.5f);
		Matatu.instance.playSound(ResourceManager.cardDrawSound);
		// Passing true starts this side's move timer and sends the local batch, leaving the dealer
		// to move first.
		this.switchTurn(Turn.DROID, true);
	}

	/**
	 * Sprites are shared, one per card and face, so the rotation is reset on each fetch; the
	 * cutter and table cards are rotated elsewhere.
	 */
	public CardSprite getCardSprite(Card card) {
		CardSprite originalSprite = (card.show) ? this.fronts.get(card) : this.backs.get(card);
		originalSprite.setRotation(0.0f);
		return originalSprite;
	}

	/**
	 * A seven of the cutter's suit counts as the cutter card.
	 */
	public boolean isCutter(Card card) {
		return (card.mValue == Value.SEVEN && card.mColor == this.cutter.card.mColor);
	}

	/**
	 * In preview mode the turn never passes to the computer. hasPendingMove is set only while it
	 * is the local player's turn.
	 */
	public void switchTurn(Turn turn, boolean isNetworkRequest) {
		if(this.isPreviewMode && turn == Turn.DROID) {
			return;
		}
		this.turn = turn;
		this.localHand.hasPendingMove = (this.turn == Turn.MYTURN);
		// On the opponent's turn both markers swap places and turn 180 degrees to face the top
		// hand.
		if(this.turn == Turn.DROID) {
			this.activeTurn.setPosition(TURN_X, TOP_TURN_Y);
			this.inactiveTurn.setPosition(TURN_X, BOTTOM_TURN_Y);
			this.activeTurn.setRotation(180f);
			this.inactiveTurn.setRotation(180f);
			// Offline, the computer plays after 0.5 s, or after 1 s when its hand asks to wait.
			// Online, only a locally made turn change (network request true) resets the timer and
			// sends the moves batched during this turn, then empties the batch so it is not sent
			// twice.
			if(gameType != GameType.ONLINE) {
				float delay = 0.5f;
				if (this.droidHand.waitToPlay) {
					delay = 1f;
				}
				Timer.schedule(new Timer.Task() {
					@Override
					public void run() {
					GameScreen.this.droidHand.play();
					}
				}, delay);
			} else if(isNetworkRequest) {
				this.resetCounter();
				Matatu.instance.networkFunctions.sendBatch(this.localHand.getBatch(), this.getOpponent());
				this.localHand.resetBatch();
			}
		} else {
			this.activeTurn.setPosition(TURN_X, BOTTOM_TURN_Y);
			this.inactiveTurn.setPosition(TURN_X, TOP_TURN_Y);
			this.activeTurn.setRotation(0f);
			this.inactiveTurn.setRotation(0f);
			// In simulation mode the local hand plays itself half a second after getting the turn.
			if(Constants.SIMULATION_ENABLED) {
				Timer.schedule(new Timer.Task() {
					@Override
					public void run() {
						GameScreen.this.localHand.simulatePlay();
					}
				}, 0.5f);
			}
			if(gameType == GameType.ONLINE) {
				this.resetCounter();
			}
		}
	}

	/**
	 * Analytics events are logged only offline or by the dealing side of an online game; the
	 * overlay is shown either way.
	 */
	public void gameOver(boolean win) {
		this.gameOver = true;
		this.buttonsShown = false;
		if(gameType != GameType.ONLINE || isServer) {
			Matatu.instance.platformFunctions.logFirebaseEvent("NEWGAME");
			Matatu.instance.platformFunctions.logFirebaseEvent(gameType.toString());
		}
		this.showGameOverScreen(win);
	}

	/**
	 * Builds the result overlay and saves the game. The button row goes to y 180 with an external
	 * theme, leaving room for its ad background, and to y 120 otherwise. showGameOverButtons is
	 * called before screenType becomes GAME_OVER, so it adds the buttons only when the game ended
	 * from the GAME state.
	 */
	public void showGameOverScreen(boolean win) {
		Utils.loge("showGameOverScreen() -> " + win);
		this.container = CommonGameFunctions.initializeOverlay(this.stage);
		this.addThemePauseBg(this.container);
		int actionButtonsY = (this.theme.isExternal) ? 180 : 120;
		this.newGameButton.setPosition(400, actionButtonsY);
		this.gameOverMenuButton.setPosition(200, actionButtonsY);
		this.shareButton.setPosition(600, actionButtonsY);
		this.showGameOverButtons();
		this.container.addActor(win ? this.youWinTitle : this.youLoseTitle);
		this.sessionCount++;
		Text sPoints = new Text("Game Points: " + this.points, new Label.LabelStyle(this.fontBold.copy(0.32F), com.badlogic.gdx.graphics.Color.valueOf("#FFB532")));
		sPoints.setPosition(400, 280);
		this.container.addActor(sPoints);
		// The stored total gets this game's points, for example 120 stored plus 15 gives 135,
		// which is both shown and saved below.
		int previousTotal = Matatu.preferences.getInteger(Constants.POINTS, 0);
		int totalPoints = previousTotal + this.points;
		Text sTotalPoints = new Text("Total Points: " + totalPoints, new Label.LabelStyle(this.fontBold.copy(0.32F), com.badlogic.gdx.graphics.Color.valueOf("#FFB532")));
		sTotalPoints.setPosition(400, 240);
		this.container.addActor(sTotalPoints);

		// Update all pending points totals for user.
		int prevPoints = Statistics.getStat(Constants.POINTS, "pending_upload");
		Utils.log("Previous pending points -> " + prevPoints);
		prevPoints += this.points;
		Statistics.saveStat(Constants.POINTS, "pending_upload", prevPoints);

		// Update all played count for game mode as well.
		String gamesKey = (this.gameType == GameType.CLASSIC) ? Constants.PLAYED_LOCAL : Constants.PLAYED_JOKER;
		String wonKey = (this.gameType == GameType.CLASSIC) ? Constants.WON_LOCAL : Constants.WON_JOKER;
		if(gameType == GameType.ONLINE) {
			gamesKey = Constants.PLAYED_ONLINE;
			wonKey = Constants.WON_ONLINE;
		}
		Utils.log("Played Key: " + gamesKey + " Won Key: " + wonKey);
		int played = Statistics.getStat(gamesKey, "pending_upload");
		Utils.log("Prev pending played -> " + played);
		played++;
		Statistics.saveStat(gamesKey, "pending_upload", played);

		if(win) {
			int won = Statistics.getStat(wonKey, "pending_upload");
			Utils.log("Prev won: " + won);
			won++;
			Statistics.saveStat(wonKey, "pending_upload", won);
		}
		Matatu.instance.playSound((win) ? ResourceManager.winSound : ResourceManager.loseSound);
		Matatu.preferences.putInteger(Constants.POINTS, totalPoints);
		Matatu.preferences.flush();
		// Each finished game raises the stored unpaid-games count by one.
		this.unpaidGames = Statistics.getUnpaidGames();
		this.unpaidGames++;
		Statistics.saveUnpaidGames(this.unpaidGames);
		CommonGameFunctions.showOverlay();
		Matatu.instance.screenType = ScreenType.GAME_OVER;
		// Online, the message timer and move timer stop and the opponent is told the game is over.
		if(this.gameType == GameType.ONLINE) {
			Matatu.instance.networkFunctions.stopMessageTimer();
			Matatu.instance.networkFunctions.notifyGameOver(this.getOpponent());
			this.stopCounter();
		}
		Matatu.instance.platformFunctions.showAdView(ScreenType.GAME_OVER);

		String network = (Matatu.instance.networkFunctions.getState() == NetworkState.CONNECTED) ? "CONNECTED" : "DISCONNECTED";
		Matatu.instance.platformFunctions.logFirebaseEvent("NEWGAME_" + network);
	}

	public void showGameOverButtons() {
		Utils.log("showGameOverButtons()");
		// The guard means the three buttons are added at most once per game and never while the
		// pause overlay is up.
		if(this.gameOver && !this.buttonsShown && (Matatu.instance.screenType == ScreenType.GAME)) {
			this.container.addActor(this.newGameButton);
			this.container.addActor(this.gameOverMenuButton);
			this.container.addActor(this.shareButton);
			this.buttonsShown = true;
		} else {
			Utils.log("Not showing buttons -> " + this.gameOver + " : " + this.buttonsShown + " : " + Matatu.instance.screenType);
		}
	}

	/**
	 * Only shown when enabled and neither the game is over nor preview mode is on. The opponent's
	 * hand is shrunk to 0.7 and shifted by -25 to make room for the ad.
	 */
	public void displayInGameAd() {
		if(!this.displayInGameAds || this.gameOver || this.isPreviewMode) { return; }
		Matatu.instance.platformFunctions.showAdView(ScreenType.GAME);
		this.droidHand.setCardSize(0.7F, -25);
		// An earlier ad timer is cleared and stopped so only the newest one restores the layout;
		// exceptions from that are ignored.
		if(this.adTimer != null) {
			try {
				this.adTimer.clear();
				this.adTimer.stop();
			} catch (Exception e) {}
		}
		this.adTimer = new Timer();
		// After ingameAdsTimeout seconds (30 by default) the ad is hidden and the opponent's hand
		// returns to full size.
		this.adTimer.scheduleTask(new Timer.Task() {
			@Override
			public void run() {
			Matatu.instance.platformFunctions.hideAdView();
			GameScreen.this.droidHand.setCardSize(1.0F, 0);
			}

		}, this.ingameAdsTimeout);
	}

	public void spreadTableCards() {
		// Each table card moves over 0.5 s to a random point in a 200 by 50 area starting at (250,
		// 150) and takes a random whole-degree rotation from 0 to 359.
		com.badlogic.gdx.math.Rectangle scatterArea = new com.badlogic.gdx.math.Rectangle(TURN_X, 150, 200, 50);
		for(CardSprite cardSprite: this.cardsOnTable) {
			double px = scatterArea.getX()+Math.random()*scatterArea.getWidth();
			double py = scatterArea.getY()+Math.random()*scatterArea.getHeight();
			cardSprite.setRotation((int)(Math.random() * 360.0));
			MoveToAction action = new MoveToAction();
			action.setPosition((float) px, (float) py);
			action.setDuration(0.5f);
			cardSprite.addAction(action);
		}
	}

	public void setOpponent(String opponent) { this.opponent = opponent; }
	public String getOpponent() { return this.opponent; }

	/**
	 * Hands the reset data straight to the deck.
	 */
	public void resetCards(JsonValue resetData) {
		this.deck.resetCards(resetData);
	}

	@Override
	public void render(float delta) {
		// Clears to a light blue before the stage advances its actions and draws.
		Gdx.gl.glClearColor(0.57f, 0.77f, 0.85f, 1.0f);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		this.stage.act();
		this.stage.draw();

	}

	@Override
	public void resize(int width, int height) {
		// false leaves the camera position as it is instead of centring it on the resized
		// viewport.
		this.stage.getViewport().update(width, height, false);
	}

	@Override
	public void pause() {

	}

	@Override
	public void resume() {

	}

	@Override
	public void hide() {

	}

	@Override
	public void dispose() {
		// The points and opponent textures were created unnamed in setupScreen, so they are freed
		// through their regions.
		this.stage.dispose();
		this.cardsTexture.dispose();
		this.pointsBgTextureRegion.getTexture().dispose();
		this.opponentBgTextureRegion.getTexture().dispose();
		this.fontRegular.dispose();
		this.fontBold.dispose();

	}

}
