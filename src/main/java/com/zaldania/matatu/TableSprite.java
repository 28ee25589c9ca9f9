/*
 * Makes the table image the control for ending the local player's turn. The constructor ties the
 * sprite to the current GameScreen and builds a hidden hint label. flashTable starts an endless
 * fade loop and shows the hint. stopFlashing ends both, and a valid tap also runs it before
 * passing the turn to DROID.
 */
package com.zaldania.matatu;

import com.zaldania.matatu.screens.GameScreen;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.AlphaAction;
import com.badlogic.gdx.scenes.scene2d.actions.SequenceAction;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;

public class TableSprite extends Sprite {

    GameScreen gameScreen;

    public Text tapToSwitch;

    Action flashAction;


    public TableSprite (TextureRegion region, int x, int y) {
        super(region, x, y);

        // The cast needs a GameScreen to be the active screen when the table is built, or it
        // throws ClassCastException.
        gameScreen = (GameScreen) Matatu.instance.getScreen();

        Font font = new Font(Gdx.files.internal("fonts/lithospro.fnt"));
        tapToSwitch = new Text ("Tap table to switch turn", new Label.LabelStyle(font.copy(0.18f), Color.WHITE), Align.center);
        // Text centres on this point, so the hint is anchored by its middle rather than its
        // corner.
        tapToSwitch.setPosition(400,142);
        tapToSwitch.setVisible(false);

        addListener(new ClickListener(){
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button){
                setAlpha(0.8f);
                // Returning true claims the touch, so scene2d also delivers the matching touchUp.
                return true;
            }
            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button){
                setAlpha(1f);

                // A tap does nothing while the local hand has a move pending or when it is not
                // MYTURN.
                if ( !gameScreen.localHand.hasPendingMove ) {
                    if ( gameScreen.turn == Turn.MYTURN ) {
                        stopFlashing();
                        gameScreen.switchTurn(Turn.DROID, true);
                    }
                }
            }
        });

    }

    public void flashTable() {

        if ( flashAction != null ) {
            // Removing the old loop first keeps repeated calls from stacking two fades on the same
            // alpha.
            removeAction(flashAction);
        }
        AlphaAction dimAlpha = new AlphaAction();
        dimAlpha.setAlpha(0.1f);
        dimAlpha.setDuration(0.8f);

        AlphaAction fullAlpha = new AlphaAction();
        fullAlpha.setAlpha(1f);
        fullAlpha.setDuration(0.8f);

        // One cycle dims to 0.1 over 0.8 s and returns to full over 0.8 s, so it repeats every 1.6
        // s.
        flashAction = Actions.forever(new SequenceAction(dimAlpha, fullAlpha));
        addAction(flashAction);
        tapToSwitch.setVisible(true);
    }

    public void stopFlashing () {
        removeAction(flashAction);
        // Removal can stop a fade part-way, so alpha is set back to full.
        setAlpha(1f);
        tapToSwitch.setVisible(false);
    }


}
