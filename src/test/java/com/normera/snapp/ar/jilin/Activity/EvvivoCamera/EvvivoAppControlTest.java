/*
 * Checks three jobs of the shared EvvivoAppControl instance under Robolectric. It maps a language
 * code to a locale and also makes that locale the default. It rounds dp to pixels at a given
 * density. During initSDK it sets Vars.isTablet from the configured screen size.
 */
package com.normera.snapp.ar.jilin.Activity.EvvivoCamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class EvvivoAppControlTest {
    private final EvvivoAppControl control = EvvivoAppControl.getInstance();

    @Test
    public void languageCodesMapToLocales() {
        String[] codes = {"en", "zh", "gb", "fr"};
        // Each code pairs by index with its expected locale, and fr, like gb, is expected to give
        // simplified Chinese.
        Locale[] locales = {Locale.ENGLISH, Locale.TRADITIONAL_CHINESE, Locale.SIMPLIFIED_CHINESE, Locale.SIMPLIFIED_CHINESE};
        for (int i = 0; i < codes.length; i++) {
            control.switchLanguage(RuntimeEnvironment.getApplication(), codes[i]);
            assertEquals(codes[i], locales[i], control.getLanguage(RuntimeEnvironment.getApplication()));
            // switchLanguage must also change the JVM default locale, not only what getLanguage
            // reports.
            assertEquals(locales[i], Locale.getDefault());
        }
    }

    @Test
    public void dpAreRoundedToPixels() {
        // 50 × 1.5 is exactly 75. 3 × 1.5 = 4.5 must give 5, so a half rounds up instead of being
        // cut off. 1 × 1.4 = 1.4 gives 1.
        assertEquals(75, control.dpTopx(50, 1.5f));
        assertEquals(5, control.dpTopx(3, 1.5f));
        assertEquals(1, control.dpTopx(1, 1.4f));
    }

    @Test
    @Config(qualifiers = "xlarge")
    public void anXlargeScreenIsATablet() {
        control.initSDK(Robolectric.buildActivity(Activity.class).setup().get(), RuntimeEnvironment.getApplication());
        assertTrue(Vars.isTablet);
    }

    @Test
    @Config(qualifiers = "normal")
    public void aNormalScreenIsNot() {
        // Vars.isTablet is static and keeps its value between tests, so it is set true first to
        // prove that initSDK writes false for a normal screen rather than leaving the old value.
        Vars.isTablet = true;
        control.initSDK(Robolectric.buildActivity(Activity.class).setup().get(), RuntimeEnvironment.getApplication());
        assertFalse(Vars.isTablet);
    }
}
