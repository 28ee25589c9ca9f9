/*
 * Base for screens, holding their stage and type; constructing one records its type on the Matatu
 * instance.
 */
package com.zaldania.matatu.screens;

import com.zaldania.matatu.Matatu;
import com.zaldania.matatu.ScreenType;
import com.badlogic.gdx.scenes.scene2d.Stage;

public class MatatuScreen {
    public Stage stage;
    public ScreenType type;


    public MatatuScreen(ScreenType type){
        this.type = type;
        Matatu.instance.screenType = type;
    }
}
