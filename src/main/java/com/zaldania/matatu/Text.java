/*
 * A Label that positions by an anchor point: setPosition treats x as the centre, right edge or
 * left edge according to the stored align, and always treats y as the vertical centre, while the
 * text inside stays centred.
 */
package com.zaldania.matatu;

import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.utils.Align;

public class Text extends Label {
    public int align;
    private float _x, _y;

    public Text (CharSequence text, LabelStyle style){
        this (text, style, Align.center);
    }

    public Text (CharSequence text, LabelStyle style, int x, int y, int align){
        this(text, style, align);
        setPosition(x, y);
    }

    public Text (CharSequence text, LabelStyle style, int align){
        super(text, style);
        this.align = align;
        setAlignment(Align.center);
        setOrigin(Align.center);
    }

    @Override
    public void setPosition(float x, float y){
        if(align == Align.center){
            // A width of 200 placed at x 400 gives a left edge of 300.
            x -= getWidth() / 2;
        }else if(align == Align.right){
            x -= getWidth();
        }
        y -= getHeight()/2;
        _x = x;
        _y = y;
        super.setPosition(x,y);
    }

}
