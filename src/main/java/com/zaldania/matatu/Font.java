package com.zaldania.matatu;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;

public class Font extends BitmapFont {

	public Font(FileHandle fontFile) {
		super(fontFile);
		// Linear filtering keeps glyphs smooth when scaled.
		this.getRegion().getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
	}

	/**
	 * Reloads the font from its file, so the scale applies only to the copy.
	 */
	public Font copy(float scale) {
		Font scaledFont = new Font(this.getData().getFontFile());
		scaledFont.getData().setScale(scale);
		return scaledFont;
	}
}
