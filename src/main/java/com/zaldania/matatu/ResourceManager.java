/*
 * Static holders for the shared texture atlas, a full-screen dim overlay and ten sound effects.
 * Every field stays null until loadTextures and loadSounds run, so both must be called before any
 * code reads them.
 */
package com.zaldania.matatu;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;

public class ResourceManager {
    public static Sound menuClickSound;
    public static Sound cardDrawSound;
    public static Sound cardOnTableSound;
    public static Sound invalidSound;
    public static Sound loseSound;
    public static Sound winSound;
    public static Sound cutterSound;
    public static Sound missileSound;
    public static Sound askerSound;
    public static Sound notificationSound;
	public static TextureAtlas textureAtlas;
	public static Sprite overlaySprite;
    
	public static void loadTextures() {
		textureAtlas = new TextureAtlas("sprites.txt");
		// The int overload centres the overlay at 400,240 with an 800x480 size, a box from 0,0 to
		// 800,480; setFillParent then lets layout stretch it over its parent.
		overlaySprite = new Sprite(textureAtlas.findRegion("dark_overlay"), 400, 240, 800, 480);
		overlaySprite.setAlpha(0.7f);
		overlaySprite.setFillParent(true);
	}
    /**
     * Each call creates new Sound objects and replaces whatever these fields held.
     */
    public static void loadSounds() {
        menuClickSound=Gdx.audio.newSound(Gdx.files.internal("sfx/menu_selection.ogg"));
        invalidSound=Gdx.audio.newSound(Gdx.files.internal("sfx/invalid.ogg"));
        cutterSound=Gdx.audio.newSound(Gdx.files.internal("sfx/cutter.ogg"));
        cardOnTableSound=Gdx.audio.newSound(Gdx.files.internal("sfx/card_placed_on_deck.ogg"));
        loseSound=Gdx.audio.newSound(Gdx.files.internal("sfx/disappointment.ogg"));
        winSound=Gdx.audio.newSound(Gdx.files.internal("sfx/applause.ogg"));
        missileSound=Gdx.audio.newSound(Gdx.files.internal("sfx/misile.ogg"));
        askerSound=Gdx.audio.newSound(Gdx.files.internal("sfx/asker.ogg"));
        cardDrawSound=Gdx.audio.newSound(Gdx.files.internal("sfx/draw_card.ogg"));
        notificationSound=Gdx.audio.newSound(Gdx.files.internal("sfx/notification.ogg"));
    }
}
