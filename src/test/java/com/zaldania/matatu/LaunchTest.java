/*
 * Checks that a first launch opens the initial setup screen and that the activity's root layout
 * holds five views.
 */
package com.zaldania.matatu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zaldania.matatu.screens.InitialSetupScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void firstLaunchShowsInitialSetup() {
        Phone phone = new Phone();
        assertTrue(Matatu.instance.getScreen() instanceof InitialSetupScreen);
        // Five child views are expected in the root layout right after the first launch.
        assertEquals(5, phone.activity.layout.getChildCount());
    }
}
