/*
 * Image subclass whose constructors turn a centre point into scene2d's lower-left position, undo
 * sideways packing of atlas regions and can apply the game-wide scale factors. Order matters in
 * the full constructor. The size is set before the position, so the centre offset uses the final
 * size, and the origin is centred last, so scaling and rotation pivot about that centre.
 */
package com.zaldania.matatu;

import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Event;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.utils.Align;

/**
 * An Image placed by its centre. With maintainAspectRatio it also multiplies size and scale by the
 * global Matatu.instance.scaleX/scaleY.
 */
public class Sprite extends Image {
	private boolean rotated=false;
	/**
	 * The full constructor assigns this before it calls setScale, so that call already sees the
	 * chosen setting.
	 */
	boolean maintainAspectRatio=false;

	public Sprite() {
		setOrigin(this.getWidth()/2, this.getHeight()/2);
	}

	public Sprite(TextureRegion textureRegion) {
		this(textureRegion, 0, 0, textureRegion.getRegionWidth(), textureRegion.getRegionHeight(), 1);
	}
	
	public Sprite(TextureRegion textureRegion, int xPositionCenter, int yPositionCenter) {
		this(textureRegion, xPositionCenter, yPositionCenter, textureRegion.getRegionWidth(), textureRegion.getRegionHeight(), 1);
	}
	
	public Sprite(TextureRegion textureRegion, int xPositionCenter, int yPositionCenter, float scale) {
		this(textureRegion, xPositionCenter, yPositionCenter, textureRegion.getRegionWidth(), textureRegion.getRegionHeight(), scale);
	}

	public Sprite(TextureRegion textureRegion, int xPositionCenter, int yPositionCenter, int width, int height) {
		this(textureRegion, xPositionCenter, yPositionCenter, width, height, 1);
	}
	
	public Sprite(TextureRegion textureRegion, float xPositionCenter, float yPositionCenter,
			float initialWidth, float initialHeight, float scale) {
		this(textureRegion, xPositionCenter, yPositionCenter, initialWidth, initialHeight, scale, false);
	}
	public Sprite(TextureRegion textureRegion, float xPositionCenter, float yPositionCenter,
			float initialWidth, float initialHeight, float scale, boolean maintainAspectRatio) {
		super(textureRegion);
		this.maintainAspectRatio = maintainAspectRatio;
		// Atlas regions packed rotated are stored sideways: swap dimensions and rotate back
		if (textureRegion instanceof TextureAtlas.AtlasRegion && ((TextureAtlas.AtlasRegion)textureRegion).rotate) {
			rotated = true;
			setOrigin(initialWidth / 2.0f, initialHeight / 2.0f);
			// For a region 100 wide and 60 high, change is 20: the centre moves 20 left and 20
			// down, and the size becomes 60x100 before the 270-degree turn.
			float change = (initialWidth - initialHeight) / 2.0f;
			xPositionCenter -= Math.abs(change);
			yPositionCenter -= Math.abs(change);
			float tmp = initialHeight;
			initialHeight = initialWidth;
			initialWidth = tmp;
		}
		if (rotated)
            setRotation(270);
		if (maintainAspectRatio) {
			initialWidth *= Matatu.instance.scaleX;
			// With a global scaleX of 1.5, a region 100 wide becomes 150 wide, and setScale below
			// multiplies its scale by 1.5 as well.
			initialHeight *= Matatu.instance.scaleY;
		}
		setSize(initialWidth, initialHeight);
		setScale(scale);
		setPosition(xPositionCenter, yPositionCenter);
		setOrigin(Align.center);
	}

	public void setAlpha(float alpha) {
		getColor().a = alpha;
	}
	
	@Override
	public void setScale(float scaleXY) {
		// The two-argument Actor method below is not overridden here, so there is no recursion,
		// and the adjusted values are the ones that remain.
		super.setScale(scaleXY);
		float scaleX = scaleXY;
		float scaleY = scaleXY; 
		if (maintainAspectRatio) {
			scaleX *= Matatu.instance.scaleX;
			scaleY *= Matatu.instance.scaleY;
		}
		setScale(scaleX, scaleY);
	}

	@Override
	public void setPosition(float x, float y) {
		// Uses unscaled width and height; with the origin centred, scaling keeps the visual centre
		// on the given point.
		super.setPosition(x - (getWidth() / 2.0f), y - (getHeight() / 2.0f));
	}
	
	@Override
	public boolean fire(Event event) {
		
		return super.fire(event);
	}
	@Override
	public boolean notify(Event event, boolean capture) {
		
		return super.notify(event,capture);
	}
	@Override
	public Actor hit(float x, float y, boolean touchable) {
		
		return super.hit(x, y, touchable);
	}

	@Override
	public String toString() {
		// A CardSprite whose card is null skips this and ends up at the default text.
		if (this instanceof CardSprite) {
			Card card = ((CardSprite)this).card;
			if (card != null)
				return card.toString();
		}
		if (this instanceof Asker) {
			return ((Asker)this).color.toString();
		}
		return super.toString();
	}
}
