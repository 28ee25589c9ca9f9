/*
 * Wraps a card in a touchable actor that animates between positions and turns touches into game
 * moves. Touch-down enlarges a draggable card on the local player's turn and saves its z-index.
 * Touch-up restores the scale and then, depending on the current GameScreen state, respreads the
 * table cards, picks a card, rejects the touch with a sound, or plays the card through the local
 * hand. A sprite with a null card acts as a pick control rather than a playable card.
 */
package com.zaldania.matatu;

import com.zaldania.matatu.screens.GameScreen;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.MoveByAction;
import com.badlogic.gdx.scenes.scene2d.actions.MoveToAction;
import com.badlogic.gdx.scenes.scene2d.actions.ParallelAction;
import com.badlogic.gdx.scenes.scene2d.actions.RotateToAction;
import com.badlogic.gdx.scenes.scene2d.actions.ScaleToAction;
import com.badlogic.gdx.scenes.scene2d.actions.SequenceAction;

import java.util.Random;

public class CardSprite extends Sprite {

	public Card card;
    /**
     * Saved on touch-down so that touch-up can return the card to its original layer.
     */
    public int initialZIndex;
    /**
     * When true, touch-up only respreads the table cards and never counts as a move.
     */
    public boolean isOnTable = false;

	public CardSprite(Card card, TextureRegion region, int posX, int posY) {
		super(region, posX, posY, Utils.getCalculatedCardWidth(), Card.CARD_HEIGHT, 1.0f);
		this.card = card;
		// Returning true from touchDown is what makes scene2d deliver the matching touchUp to this
		// listener.
		this.addListener(new InputListener(){
			@Override
			public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
				CardSprite.this.touchDown();
				return true;
			}

			@Override
			public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
				CardSprite.this.touchUp();
			}
        });
	}

    public void animate(final float duration, final float toX, final int toY, float toScale) {
        this.animate(duration, toX, toY, 0, toScale, false);
    }

	/**
	 * Running actions are cleared first, so a new target replaces the old animation instead of
	 * queuing behind it. A rotation of 0 leaves the rotation unchanged, and the scale is animated
	 * only when it differs from the current scale.
	 */
	public void animate(final float duration, final float toX, final int toY, int rotation, float toScale, boolean shaking) {
        this.clearActions();
        ParallelAction action = new ParallelAction();
        MoveToAction move = new MoveToAction();
        move.setPosition(toX, toY);
        move.setDuration(duration);
        action.addAction(move);
        if(rotation != 0) {
            RotateToAction rotate = new RotateToAction();
            rotate.setDuration(duration);
            rotate.setRotation(rotation);
            action.addAction(rotate);
        }
        if(toScale != this.getScaleX()) {
            ScaleToAction scale = new ScaleToAction();
            scale.setScale(toScale);
            scale.setDuration(duration);
            action.addAction(scale);
        }
        if(shaking) {
            SequenceAction seq = new SequenceAction();
            seq.addAction(action);

            Random random = new Random();
            // Each offset falls in -20..19; for example, nextInt returning 5 gives -15.
            int x = random.nextInt(40) - 20;
            int y = random.nextInt(40) - 20;
            MoveByAction shakeMove = new MoveByAction();
            shakeMove.setAmount(x, y);
            shakeMove.setDuration(0.25f);
            seq.addAction(shakeMove);

            this.addAction(seq);
        } else {
            // Without shaking, a final step snaps the bounds to the exact target. The shaking path
            // instead ends offset from (toX, toY).
            this.addAction(Actions.sequence(action, new Action() {
                @Override
                public boolean act(float delta) {
                    CardSprite.this.setBounds(toX, toY, CardSprite.this.getWidth(), CardSprite.this.getHeight());
                    return true;
                }
            }));
        }
	}
	
	private void touchDown() {
		// The cast assumes touches arrive only while a GameScreen is showing.
		final GameScreen gameScreen = (GameScreen) Matatu.instance.getScreen();
		if(!gameScreen.gameOver && this.card != null) {
			if(gameScreen.turn == Turn.MYTURN && this.card.draggable) {
				this.initialZIndex = this.getZIndex();
				this.setScale(1.2f);
			}
		}
	}
	
	private void touchUp() {
		GameScreen gameScreen = (GameScreen) Matatu.instance.getScreen();
		// The scale is reset before any early return, so a card enlarged on touch-down never stays
		// enlarged.
		this.setScale(1.0f);
		if(!gameScreen.gameOver) {
			if (this.isOnTable) {
                gameScreen.spreadTableCards();
				return;
			}
            // While an ask is pending, every touch except one on a table card is rejected.
            if(gameScreen.localHand.hasPendingAsk) {
                Matatu.instance.playSound(ResourceManager.invalidSound);
                return;
            }
            if(this.card == null) {
                if(gameScreen.localHand.hasPendingMove) {
                    gameScreen.localHand.pick();
                } else {
                    Matatu.instance.playSound(ResourceManager.invalidSound);
                }
                this.setAlpha(1);
                return;
            }
			if(gameScreen.turn == Turn.MYTURN && this.card.draggable) {
				this.setZIndex(this.initialZIndex);
				this.setScale(1.0f);
				// Invalid moves only play a sound, and the card stays in the hand.
				if(gameScreen.localHand.isValidMove(this.card)) {
					gameScreen.localHand.play(this);
				} else {
					Matatu.instance.playSound(ResourceManager.invalidSound);
				}
			}
		}
	}
	
	public void setPosition(CardSprite another) {
		// Places this sprite's corner at the other sprite's centre; another at (100,50) sized
		// 80x120 gives (140,110).
		super.setPosition(another.getX() + another.getWidth() / 2, another.getY() + another.getHeight() / 2);
	}
	
	public void logPosition(String where) {
		Utils.log(where + ": " + this.card + " -> " + (int)this.getX() + ":" + (int)this.getY());
	}

	@Override
	public void setRotation(float degrees) {
		super.setRotation(degrees);
	}

    /**
     * Resets the size to the standard card dimensions and leaves the scale untouched.
     */
    public void fixSize() {
        this.setSize(Utils.getCalculatedCardWidth(), Card.CARD_HEIGHT);
    }
}
