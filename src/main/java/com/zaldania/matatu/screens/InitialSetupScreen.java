/*
 * Decides at start-up whether the player must sign in. When no email is stored, Android opens the
 * platform account picker one second after show(), and its result arrives in callback(); iOS
 * instead shows Apple and Google sign-in buttons. An OK result stores the email and marks setup
 * done, while any other status exits the app. When an email is already stored, the screen goes
 * straight to the main menu.
 */
package com.zaldania.matatu.screens;

import com.zaldania.matatu.AccountPickerCallback;
import com.zaldania.matatu.AccountResult;
import com.zaldania.matatu.Constants;
import com.zaldania.matatu.Matatu;
import com.zaldania.matatu.ResourceManager;
import com.zaldania.matatu.ScreenType;
import com.zaldania.matatu.Sprite;
import com.zaldania.matatu.Utils;
import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.utils.Timer;

public class InitialSetupScreen extends MatatuScreen implements Screen, AccountPickerCallback {

    /**
     * Created in the constructor and released in dispose().
     */
    SpriteBatch batch;

    /**
     * Input goes straight to the stage at first; show() later replaces this with a multiplexer
     * that handles BACK.
     */
    public InitialSetupScreen()
    {
        super(ScreenType.INITIALIZATION);

        Utils.log("InitialSetupScreen");

        stage = new Stage(Matatu.instance.viewport);
        batch = new SpriteBatch();
        Gdx.input.setInputProcessor(stage);
    }

    @Override
    public void show()
    {
        // Catching BACK keeps the system from handling it, so the handler below decides what the
        // key does.
        Gdx.input.setCatchKey(Input.Keys.BACK, true);

        // Add input processor
        InputMultiplexer inputMultiplexer = new InputMultiplexer();
        // Sitting ahead of the stage, this handler makes BACK exit the app before setup finishes;
        // other keys pass on to the stage.
        inputMultiplexer.addProcessor(new InputAdapter(){
            @Override
            public boolean keyDown(int keycode) {
                if (keycode == Input.Keys.BACK) {
                    Gdx.app.exit();
                    return true;
                }
                return false;
            }
        });
        inputMultiplexer.addProcessor(stage);
        Gdx.input.setInputProcessor(inputMultiplexer);

        // Background
        Sprite background = new Sprite(ResourceManager.textureAtlas.findRegion("background"),400,240, 800,480);
        stage.addActor(background);

        // No account stored yet: sign in
        if(Matatu.preferences.getString(Constants.EMAIL, null) == null) {
            //Sign in automatically
            if(Gdx.app.getType() == Application.ApplicationType.Android) {
                // The picker opens after a one-second delay, with this screen passed as the object
                // that receives the result in callback().
                new Timer().scheduleTask(new Timer.Task() {
                    @Override
                    public void run() {
                        Matatu.instance.platformFunctions.selectAccount(InitialSetupScreen.this);
                    }
                }, 1);
            }else if(Gdx.app.getType() == Application.ApplicationType.iOS){
                final Sprite title = new Sprite(ResourceManager.textureAtlas.findRegion("matatu_title"),400,375, 1.1f);
                stage.addActor(title);

                Texture appleLoginBtnTexture = new Texture(Gdx.files.internal("apple_sign_in.png"));
                TextureRegion appleLoginBtnRegion = new TextureRegion(appleLoginBtnTexture, 0,0,321, 58);

                // The Apple button sits at the stage centre, and the Google button 100 units below
                // it.
                final Sprite appleLoginBtn = new Sprite(appleLoginBtnRegion,(int)(stage.getWidth()/2), (int)(stage.getHeight()/2));
                appleLoginBtn.addListener(new InputListener() {
                    @Override
                    public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                        Matatu.instance.playSound(ResourceManager.menuClickSound);

                        return true;
                    }

                    @Override
                    public void touchUp(InputEvent event, float x, float y, int pointer, int button) {

                        // Sign-in starts on the render thread after the touch is released.
                        Gdx.app.postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                Matatu.instance.platformFunctions.AppleSignIn();
                            }
                        });
                    }
                });
                stage.addActor(appleLoginBtn);

                Texture googleLoginBtnTexture = new Texture(Gdx.files.internal("google_sign_in.png"));
                TextureRegion googleLoginBtnRegion = new TextureRegion(googleLoginBtnTexture, 0,0,321, 72);

                final Sprite googleLoginBtn = new Sprite(googleLoginBtnRegion,(int)(stage.getWidth()/2), (int)(stage.getHeight()/2) - 100);
                googleLoginBtn.addListener(new InputListener() {
                    @Override
                    public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                        Matatu.instance.playSound(ResourceManager.menuClickSound);

                        return true;
                    }

                    @Override
                    public void touchUp(InputEvent event, float x, float y, int pointer, int button) {

                        Gdx.app.postRunnable(new Runnable() {
                            @Override
                            public void run() {
                            }
                        });
                    }
                });
                stage.addActor(googleLoginBtn);
            }
        }else{
            showMainMenu();
        }
    }

    /**
     * The status is compared ignoring case, so "ok" also counts; any other status closes the app.
     */
    @Override
    public void callback(AccountResult result) {

        Utils.log("Status message:");
        if(result.status.equalsIgnoreCase("OK"))
        {
            Matatu.preferences.putString(Constants.EMAIL, result.email);
            Matatu.preferences.putBoolean(Constants.INITIAL_SETUP_DONE, true);
            Matatu.preferences.flush();

            // Show main menu
            showMainMenu();
        }else{
            Gdx.app.exit();
        }
    }

    /**
     * Marks setup done and posts the switch to the main menu, so the screen change runs on the
     * render thread even when callback() is reached from another thread.
     */
    private void showMainMenu()
    {
        Matatu.preferences.putBoolean(Constants.INITIAL_SETUP_DONE, true);
        Matatu.preferences.flush();

        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                Matatu.instance.setScreen(new MainMenu());
            }
        });
    }

    /**
     * Clears to black, then acts and draws the stage.
     */
    @Override
    public void render(float delta)
    {
        // Clear previous frame
        Gdx.gl.glClearColor(0.0f, 0.0f, 0.0f, 1);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        // Draw stage
        stage.act(Gdx.graphics.getDeltaTime());
        stage.draw();
    }

    @Override
    public void resize(int width, int height)
    {
        // false keeps the camera where it is instead of centering it on the new size.
        stage.getViewport().update(width, height, false);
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

    /**
     * Releases the stage and the batch; the sign-in button textures built in show() are not
     * released here.
     */
    @Override
    public void dispose()
    {
        stage.dispose();
        batch.dispose();
    }

}
