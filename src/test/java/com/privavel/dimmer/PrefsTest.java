/*
 * Checks Prefs on its own: the clamping and fallbacks for each stored setting, the overlay colour
 * and white estimate, and how the accessibility grant is read from secure settings.
 */
package com.privavel.dimmer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrefsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void store(String key, int value) {
        // Writes a raw value straight to the preferences file, bypassing the setters, so that the
        // getters' handling of bad stored values is tested; commit makes the value visible at
        // once.
        app.getSharedPreferences("dimmer_prefs", Context.MODE_PRIVATE).edit().putInt(key, value).commit();
    }

    @Test
    public void settersClampAndOutOfRangeStoredValuesFallBack() {
        Prefs.setOpacity(app, 90);
        assertEquals(70, Prefs.getOpacity(app));
        Prefs.setOpacity(app, -5);
        assertEquals(0, Prefs.getOpacity(app));
        store("opacity", 99);
        // Opacity is kept within 0..70 whether it comes through the setter or straight from
        // storage.
        assertEquals(70, Prefs.getOpacity(app));

        store("mode", 9);
        assertEquals(3, Prefs.getMode(app));
        Prefs.setMode(app, -1);
        assertEquals(0, Prefs.getMode(app));

        store("video_hide_mode", 7);
        assertEquals(Prefs.VIDEO_HIDE_SMART, Prefs.getVideoHideMode(app));
        Prefs.setVideoHideMode(app, -1);
        assertEquals(Prefs.VIDEO_HIDE_OFF, Prefs.getVideoHideMode(app));

        store("osd_hold_sec", 30);
        assertEquals(20, Prefs.getOsdHoldSec(app));
        Prefs.setOsdHoldSec(app, 0);
        // A hold of 0 seconds is raised to the 2-second floor, and the millisecond getter
        // multiplies by 1000.
        assertEquals(2000L, Prefs.getOsdHoldMs(app));

        store("hud_mode", 9);
        assertEquals(Prefs.HUD_CLOCK_SPEED, Prefs.getHudMode(app));
        Prefs.setHudMode(app, -3);
        assertEquals(Prefs.HUD_OFF, Prefs.getHudMode(app));

        store("hud_pos", 8);
        assertEquals(Prefs.POS_TOP_RIGHT, Prefs.getHudPos(app));
        Prefs.setHudPos(app, 9);
        assertEquals(Prefs.POS_BOTTOM_CENTER, Prefs.getHudPos(app));

        Prefs.setLanguage(app, "fr");
        assertEquals(Prefs.LANG_EN, Prefs.getLanguage(app));
    }

    @Test
    public void overlayColourCapsAlphaAndCarriesTheTint() {
        assertEquals(0x40160C00, Prefs.computeOverlayColor(25, 2));
        // Opacities of 100 and 70 give the same alpha byte, so opacity above 70 adds no more
        // darkness.
        assertEquals(0xB3001200, Prefs.computeOverlayColor(100, 1));
        assertEquals(0xB3141414, Prefs.computeOverlayColor(70, 9));
        // A negative opacity yields an all-zero colour, whatever the mode.
        assertEquals(0x00000000, Prefs.computeOverlayColor(-10, -1));

        assertEquals(191, Prefs.estimateMaxWhite(25));
        // The white estimates match 255 × (100 − opacity) / 100 rounded, with opacity clamped to
        // 0..70: 25 gives 191.25, so 191, and 90 counts as 70, so 77.
        assertEquals(77, Prefs.estimateMaxWhite(90));
        assertEquals(255, Prefs.estimateMaxWhite(-5));
    }

    @Test
    public void accessibilityFromSettingsNeedsTheFlagAndThisPackage() {
        Grants.set(true, true, true);
        assertTrue(Prefs.hasAccessibility(app));
        assertTrue(Prefs.hasAllRequired(app));

        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 0);
        assertFalse(Prefs.hasAccessibility(app));

        Grants.set(true, true, true);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "com.example.other/.Service");
        // The flag alone is not enough; the services list must also name this package.
        assertFalse(Prefs.hasAccessibility(app));
        assertFalse(Prefs.hasAllRequired(app));
    }
}
