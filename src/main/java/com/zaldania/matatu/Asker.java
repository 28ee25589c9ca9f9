/*
 * Shows a hidden, tappable sprite for one suit that the local player taps to choose a suit while
 * their hand has a pending ask. On release it checks the current GameScreen: only on MYTURN with a
 * pending ask does it report the color through showAskers, clear the pending flag, add the pending
 * ace with this color as a batch in online games, and switch the turn to DROID. animate moves and
 * scales the sprite together, then pins its final bounds.
 */
package com.zaldania.matatu;

import com.zaldania.matatu.screens.GameScreen;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.MoveToAction;
import com.badlogic.gdx.scenes.scene2d.actions.ParallelAction;
import com.badlogic.gdx.scenes.scene2d.actions.ScaleToAction;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

public class Asker extends Sprite {
    public float x, y;
    public Color color;

    /**
     * Starts invisible and keeps its constructor position in x and y.
     */
    public Asker(TextureRegion texture, int x, int y, int w, int h, Color color) {
        super(texture, x, y, w, h, 0.8F);
        setVisible(false);
        this.color = color;
        this.x = x;
        this.y = y;
        addListener(new ClickListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                Utils.loge("Asker touchDown() -> " + Asker.this.color);
                // Returning true claims the touch, which scene2d requires before it delivers
                // touchUp.
                return true;
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                Utils.loge("Asker touchUp() -> " + Asker.this.color);
                // The cast requires the current screen to be a GameScreen, or it throws
                // ClassCastException.
                GameScreen gameScreen = (GameScreen) Matatu.instance.getScreen();
                if(gameScreen.localHand.hasPendingAsk && gameScreen.turn == Turn.MYTURN) {
                    gameScreen.showAskers(Asker.this.color);
                    // Cleared before the turn switch, so a second tap on any asker fails the
                    // pending check and does nothing.
                    gameScreen.localHand.hasPendingAsk = false;
                    if(gameScreen.gameType == GameType.ONLINE) {
                        gameScreen.localHand.addBatch(gameScreen.localHand.pendingAskAce, Asker.this.color);
                    }
                    gameScreen.switchTurn(Turn.DROID, true);
                }
            }
        });
    }

    public void animate(float scale, final float x, final float y, float duration) {
        // Cancels any running move or scale so two animations never compete.
        clearActions();
        MoveToAction moveToAction = new MoveToAction();
        moveToAction.setPosition(x, y);
        moveToAction.setDuration(duration);
        ScaleToAction scaleToAction = new ScaleToAction();
        scaleToAction.setScale(scale);
        scaleToAction.setDuration(duration);
        ParallelAction parallelAction = new ParallelAction(moveToAction, scaleToAction);
        Action completion = new Action() {
            @Override
            public boolean act(float delta) {
                // Sets the exact target position after the tween, keeping the current width and
                // height.
                setBounds(x, y, getWidth(), getHeight());
                return true;
            }
        };
        addAction(Actions.sequence(parallelAction, completion));
    }
}
