/*
 * A scene2d group sized to a given area and transformed around its centre. It draws only its
 * children, never a background of its own. Its colour starts as opaque black.
 */
package com.zaldania.matatu;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.ui.WidgetGroup;
import com.badlogic.gdx.utils.Align;

public class OverlayContainer extends WidgetGroup {

    public OverlayContainer(float width, float height) {
        setColor(0, 0, 0, 1);
        setSize(width, height);
        setOrigin(Align.center);
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        // Lays out the children before drawing. applyTransform and resetTransform must stay paired
        // around drawChildren.
        validate();
        applyTransform(batch, computeTransform());
        drawChildren(batch, parentAlpha);
        resetTransform(batch);
    }
}
