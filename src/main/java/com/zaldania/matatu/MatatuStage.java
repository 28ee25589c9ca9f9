/*
 * Stage subclass that only forwards its viewport to the scene2d Stage.
 */
package com.zaldania.matatu;

import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.utils.viewport.Viewport;

public class MatatuStage extends Stage {
    public MatatuStage(Viewport viewport) {
        super(viewport);
    }
}
