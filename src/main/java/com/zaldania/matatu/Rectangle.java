/*
 * Solid-colour scene2d actor placed by its centre. The full constructor bakes the colour into a
 * texture of the initial size, and draw stretches that texture over the actor's current bounds,
 * tinted by its colour and the parent's alpha. Width and height must be set before setPosition,
 * because setPosition turns the given centre into the lower-left corner using them.
 */
package com.zaldania.matatu;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.utils.Align;

public class Rectangle extends Actor {
	private Texture texture;
	boolean maintainAspectRatio = true;

	public Rectangle() {
		super();
	}
	public Rectangle(float width, float height, Color color) {
		this(0, 0, width, height, color);
	}

	public Rectangle(float xPositionCenter, float yPositionCenter, float initialWidth, float initialHeight,
			Color color) {
		this(xPositionCenter, yPositionCenter, initialWidth, initialHeight, color, true);
	}
	public Rectangle(float xPositionCenter, float yPositionCenter, float initialWidth, float initialHeight,
			Color color, boolean maintainAspectRatio) {
		super();
		this.maintainAspectRatio = maintainAspectRatio;
		// Fractional sizes are cut down for the pixmap, so 99.7 becomes 99; draw still uses the
		// float size.
		createTexture((int)initialWidth, (int)initialHeight, color);
		setWidth(initialWidth);
		setHeight(initialHeight);
		setOrigin(Align.center);
		// A centre of 400,240 with a 100x50 size puts the actor's corner at 350,215.
		setPosition(xPositionCenter, yPositionCenter);
	}

	private void createTexture(int width, int height, Color color) {
		Pixmap pixmap = new Pixmap(width, height, Pixmap.Format.RGBA8888);
		pixmap.setColor(color);
		pixmap.fillRectangle(0, 0, width, height);
		texture = new Texture(pixmap);
		pixmap.dispose();
	}

	public void setAlpha(float alpha) {
		getColor().a = alpha;
	}

	@Override
	public void draw(Batch batch, float parentAlpha) {
		Color color = getColor();
		// Multiplying by parentAlpha makes a fading parent group fade this actor too; setAlpha
		// changes the color.a read here.
		batch.setColor(color.r, color.g, color.b, color.a * parentAlpha);
		
		batch.draw(texture, getX(), getY(), getWidth(), getHeight());
	}
	
	@Override
	public void setPosition(float x, float y) {
		// The offset uses the size at the time of the call, so resizing later does not re-centre
		// the actor unless the centre is passed again.
		super.setPosition(x - (getWidth() / 2.0f), y - (getHeight() / 2.0f));
	}
}
