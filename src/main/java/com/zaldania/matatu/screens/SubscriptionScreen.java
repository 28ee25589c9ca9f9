/*
 * Offers three payment tiles whose meaning depends on isThemePurchase. In subscription mode they
 * deposit 1000, 3000 or 6000. In theme mode they pass a period count of 1, 3 or 6, and the prices
 * shown are theme.price times that count. A tap opens a phone number prompt; a number that passes
 * validation sends the matching network request and shows an overlay asking the user to approve
 * the payment on their phone. In subscription mode, show() also displays the subscription label
 * and polls the account every 3 seconds, and refreshAccount redraws the label from preferences.
 * Polling stops on pause, hide and dispose, and the back key returns to MainMenu.
 */
package com.zaldania.matatu.screens;

import static com.zaldania.matatu.Matatu.instance;

import com.zaldania.matatu.CommonGameFunctions;
import com.zaldania.matatu.Constants;
import com.zaldania.matatu.Font;
import com.zaldania.matatu.OverlayContainer;
import com.zaldania.matatu.RefreshAccount;
import com.zaldania.matatu.ResourceManager;
import com.zaldania.matatu.ScreenType;
import com.zaldania.matatu.Sprite;
import com.zaldania.matatu.Text;
import com.zaldania.matatu.Theme;
import com.zaldania.matatu.Utils;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.utils.Timer;

public class SubscriptionScreen extends MatatuScreen implements Screen, RefreshAccount {

    Font font;
    SpriteBatch batch;
    Text subscriptionExpiryLabel;

    /**
     * Set only in subscription mode, so it stays null in theme mode; stopRefreshingAccount checks
     * for that.
     */
    Timer refreshAccountTimer;
    Theme theme;

    /**
     * Read in show() and in the tile listeners, so it must be set before show() runs. When it is
     * true, theme must be set as well, because its price and id are used.
     */
    Boolean isThemePurchase = false;

    public SubscriptionScreen() {
        super(ScreenType.SUBSCRIPTION);
        this.stage = new Stage(instance.viewport);
        this.batch = new SpriteBatch();

        this.font = new Font(Gdx.files.internal("fonts/lithospro-bold.fnt"));

        Gdx.input.setInputProcessor(this.stage);
    }

    @Override
    public void show() {
        Sprite background = new Sprite(ResourceManager.textureAtlas.findRegion("background"),400,240, 800, 480);
        this.stage.addActor(background);

        String message = "Tap on any amount to subscribe";
        if (isThemePurchase)
            message = "Tap on the period for the theme purchase";

        Text description = new Text(message, new Label.LabelStyle(this.font.copy(0.32f), Color.WHITE));
        description.setPosition(400f, 400f);
        this.stage.addActor(description);

        Text paymentHint = new Text("Pay using Airtel or MTN Mobile Money",
                new Label.LabelStyle(font.copy(0.20f), Color.WHITE));
        paymentHint.setPosition(400f, 360f);
        this.stage.addActor(paymentHint);

        Texture subscribe1 = new Texture(Gdx.files.internal("gfx/subscribe_1.png"));
        Sprite sub1 = new Sprite(new TextureRegion(subscribe1),200,240);
        sub1.setScale(0.85f);
        // touchDown returns true so that the stage sends the matching touchUp to this listener,
        // where the payment actually starts.
        sub1.addListener(new InputListener(){
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                instance.playSound(ResourceManager.menuClickSound);
                return true;
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {

                // In theme mode the argument is a period count, not money; showWaitingScreen
                // multiplies it by theme.price. For example, a price of 500 and this tile give
                // 500.
                if (isThemePurchase) {
                    deposit(1);
                } else {
                    deposit(1000);
                }
            }
        });
        stage.addActor(sub1);

        // The fixed subscription label matches the 1000 passed by the tile above; theme mode shows
        // the theme price instead.
        String price = "UGX 1,000";
        if (isThemePurchase) {
            price = "UGX " + Utils.getFormattedPrice(Integer.valueOf(theme.price));
        }

        Text amount = new Text(price, new Label.LabelStyle(this.font.copy(0.25f), Color.WHITE));
        amount.setPosition(200f, 220f);
        this.stage.addActor(amount);

        Texture subscribe2 = new Texture(Gdx.files.internal("gfx/subscribe_2.png"));
        Sprite sub2 = new Sprite(new TextureRegion(subscribe2),400,240);
        sub2.setScale(0.85f);
        sub2.addListener(new InputListener(){
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                instance.playSound(ResourceManager.menuClickSound);
                return true;
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                if (isThemePurchase) {
                    deposit(3);
                } else {
                    deposit(3000);
                }
            }
        });
        stage.addActor(sub2);

        price = "UGX 3,000";
        if (isThemePurchase) {
            // For example, a theme price of 500 is shown as 1500 under the middle tile, matching
            // the count of 3 passed when it is tapped.
            price = "UGX " + Utils.getFormattedPrice(Integer.valueOf(theme.price)*3);
        }

        amount = new Text(price, new Label.LabelStyle(this.font.copy(0.25f), Color.WHITE));
        amount.setPosition(400f, 220f);
        this.stage.addActor(amount);

        Texture subscribe3 = new Texture(Gdx.files.internal("gfx/subscribe_3.png"));

        Sprite sub3 = new Sprite(new TextureRegion(subscribe3),600,240);
        sub3.setScale(0.85f);
        sub3.addListener(new InputListener(){
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                instance.playSound(ResourceManager.menuClickSound);
                return true;
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                if (isThemePurchase)
                    deposit(6);
                else
                    deposit(6000);
            }
        });
        stage.addActor(sub3);

        price = "UGX 6,000";
        if (isThemePurchase) {
            price = "UGX " + Utils.getFormattedPrice(Integer.valueOf(theme.price)*6);
        }

        amount = new Text(price, new Label.LabelStyle(this.font.copy(0.25f), Color.WHITE));
        amount.setPosition(600f, 220f);
        this.stage.addActor(amount);

        // Only subscription mode shows the expiry label and polls the account.
        if (!isThemePurchase) {
            // Called once directly so that the label appears at once, because the timer's first
            // run only comes after 3 seconds.
            refreshAccount();
            startRefreshingAccount();
        }

        Gdx.input.setCatchKey(Input.Keys.BACK, true);
        InputMultiplexer inputMultiplexer = new InputMultiplexer();
        inputMultiplexer.addProcessor(new InputAdapter() {
            public boolean keyDown (int keycode) {
                if (keycode == Input.Keys.BACK) {
                    instance.setScreen(new MainMenu());
                    return true;
                }
                return false;
            }
        });
        inputMultiplexer.addProcessor(this.stage);

        Gdx.input.setInputProcessor(inputMultiplexer);
    }

    private void deposit(int amount) {
        showPhoneDialog(amount);
    }

    private void showPhoneDialog(final int amount) {
        // The dialog returns through the listener later on. The saved phone preference fills the
        // field in advance, and cancelling does nothing.
        Gdx.input.getTextInput(new Input.TextInputListener() {
            @Override
            public void input(String phoneNumber) {

                String phone = Utils.validatePhoneNumber(phoneNumber);
                // An empty result from validation means the number was rejected; no request is
                // sent and the overlay is not shown.
                if (Utils.isEmptyString(phone)) {
                    instance.toastShort("Please enter a valid Airtel or MTN phone number");
                } else {
                    instance.toastShort("Please wait...");

                    if (isThemePurchase) {
                        // Theme mode sends the theme id, the period count and the validated phone
                        // number; subscription mode sends the amount in money.
                        instance.networkFunctions.buyTheme(theme.id, amount, phone);
                    } else {
                        instance.networkFunctions.deposit(amount, phone);
                    }

                    // The overlay is shown as soon as the request has been sent, without waiting
                    // for any reply.
                    showWaitingScreen(amount);
                }
            }

            @Override
            public void canceled() {}
        }, "Phone Number", instance.preferences.getString(Constants.PHONE), "Phone Number");
    }

    private void showWaitingScreen(int amount) {
        Texture textureForImg = new Texture(Gdx.files.internal("gfx/notification.png"));
        Sprite img = new Sprite(new TextureRegion(textureForImg, 0,0,524, 381),
                400,240);
        img.setScale(0.8f);

        String message = "Please approve payment of UGX " + Utils.getFormattedPrice(amount) + " from your phone.";
        if (isThemePurchase) {
            // In theme mode, amount is the period count; for example, a count of 3 at a price of
            // 500 asks the user to approve 1500.
            message = "Please approve payment of UGX " + Utils.getFormattedPrice(amount*Integer.valueOf(theme.price)) + " from your phone.";
        }

        Text txt = new Text(message,
                new Label.LabelStyle(this.font.copy(0.32f), Color.valueOf("#FCC253")));
        txt.setWidth(360f);
        txt.setWrap(true);
        txt.setPosition(400f, 240f);
        txt.getStyle().font.getData().setLineHeight(120f);

        // The overlay must be initialized on this stage before the image and text are added to it;
        // showOverlay then displays it.
        OverlayContainer container = CommonGameFunctions.initializeOverlay(this.stage);
        container.addActor(img);
        container.addActor(txt);

        CommonGameFunctions.showOverlay();
    }

    private void startRefreshingAccount() {
        // Stopping any earlier timer first means that repeated calls never leave two polling
        // timers running.
        stopRefreshingAccount();

        refreshAccountTimer = new Timer();
        // The first run comes 3 seconds after scheduling and is then repeated every 3 seconds
        // until the timer is stopped.
        refreshAccountTimer.scheduleTask(new Timer.Task() {
            @Override
            public void run() {
                instance.networkFunctions.getAccount();
            }
        }, 3, 3); // Refresh profile after every 3 seconds
    }


    /*
    Updates the UI to reflect
    any new account information
    */
    @Override
    public void refreshAccount() {

        // The text comes from preferences rather than from a network reply, so the label shows
        // whatever value was last stored under SUBSCRIPTION_LABEL.
        String newSubscriptionStatus = instance.preferences.getString(Constants.SUBSCRIPTION_LABEL);

        // The label is created and added to the stage on the first call only; later calls just
        // replace its text, so no duplicate labels appear.
        if (subscriptionExpiryLabel == null) {
            subscriptionExpiryLabel = new Text(instance.preferences.getString(Constants.SUBSCRIPTION_LABEL),
                    new Label.LabelStyle(this.font.copy(0.20f), Color.WHITE));
            subscriptionExpiryLabel.setPosition(400f, 40f);

            this.stage.addActor(subscriptionExpiryLabel);

        } else {
            subscriptionExpiryLabel.setText(newSubscriptionStatus);
        }
    }

    private void stopRefreshingAccount() {
        if (refreshAccountTimer != null) {
            // clear removes the scheduled task and stop halts the timer, so starting this timer
            // again would not bring the old polling back.
            refreshAccountTimer.clear();
            refreshAccountTimer.stop();
        }
    }


    @Override
    public void render(float delta) {
        Gdx.gl.glClearColor(0f, 0f, 0f, 1f);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        this.stage.act(Gdx.graphics.getDeltaTime());
        this.stage.draw();
    }

    @Override
    public void resize(int width, int height) {
        stage.getViewport().update(width, height, false);
    }

    @Override
    public void pause() {
        stopRefreshingAccount();
    }

    @Override
    public void resume() {

    }

    @Override
    public void hide() {
        stopRefreshingAccount();
    }

    @Override
    public void dispose() {
        this.stage.dispose();
        stopRefreshingAccount();
    }
}
