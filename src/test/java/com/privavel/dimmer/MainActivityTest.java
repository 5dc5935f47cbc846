/*
 * Drives the settings screen with remote keys and checks that each row's shown value, its stored
 * preference and the OverlayService start or stop stay in step. press focuses a row's card and
 * sends one key, and value reads the text beside the label. The started-service list is cleared
 * after launch, so serviceStarted sees only what a key press caused.
 */
package com.privavel.dimmer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

import java.util.function.ToIntFunction;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final int LEFT = KeyEvent.KEYCODE_DPAD_LEFT;
    private static final int RIGHT = KeyEvent.KEYCODE_DPAD_RIGHT;
    private static final int OK = KeyEvent.KEYCODE_DPAD_CENTER;

    private MainActivity main;
    private ShadowApplication app;

    @Before
    public void open() {
        Grants.all();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        app = shadowOf(main.getApplication());
        app.clearStartedServices();
    }

    private void press(String label, int keyCode) {
        Screens.press(main, Screens.card(main, label), keyCode);
    }

    private String value(String label) {
        ViewGroup line = (ViewGroup) Screens.text(main, label).getParent();
        // A row's line holds the label first and its value second.
        return ((TextView) line.getChildAt(1)).getText().toString();
    }

    private boolean serviceStarted() {
        Intent started = app.getNextStartedService();
        return started != null && OverlayService.class.getName().equals(started.getComponent().getClassName());
    }

    @Test
    public void overlayRowTogglesAndKeepsTheServiceInStep() {
        press("Overlay Status", OK);
        assertEquals("OFF", value("Overlay Status"));
        // Turning the dimmer off still starts the service because the HUD is on.
        assertTrue("HUD still on", serviceStarted());

        press("Clock & Net Speed", LEFT);
        assertEquals("OFF", value("Clock & Net Speed"));
        // With both the dimmer and the HUD off, the screen stops the service instead of starting
        // it.
        assertFalse(serviceStarted());
        assertEquals(OverlayService.class.getName(), app.getNextStoppedService().getComponent().getClassName());

        press("Overlay Status", RIGHT);
        assertTrue(Prefs.isEnabled(main));
        assertTrue(serviceStarted());
    }

    @Test
    public void opacityStepsByFiveWithinRangeAndCyclesPresets() {
        ProgressBar bar = (ProgressBar) Screens.card(main, "UI Overlay Opacity").getChildAt(1);
        press("UI Overlay Opacity", RIGHT);
        // One step right from the stored default lands on 30%. The white figure matches 255 × (100
        // − 30) / 100 = 178.5, rounded to 179.
        assertEquals("30%  (Max White: 179/255)", value("UI Overlay Opacity"));
        assertEquals(30, bar.getProgress());

        Prefs.setOpacity(main, 5);
        press("UI Overlay Opacity", LEFT);
        press("UI Overlay Opacity", LEFT);
        // From 5%, the first LEFT gives 0 and the second stays there, because the step clamps at
        // the bottom.
        assertEquals("0%  (Max White: 255/255)", value("UI Overlay Opacity"));

        Prefs.setOpacity(main, 65);
        Prefs.setEnabled(main, false);
        press("UI Overlay Opacity", RIGHT);
        press("UI Overlay Opacity", RIGHT);
        // From 65%, two steps right reach 70 and stop there, because 70 is the top; the white
        // figure is 255 × 30 / 100 = 76.5, shown as 77.
        assertEquals("70%  (Max White: 77/255)", value("UI Overlay Opacity"));
        assertEquals(70, bar.getProgress());
        assertTrue("a step up turns the overlay on", Prefs.isEnabled(main));
        assertTrue(serviceStarted());

        Prefs.setEnabled(main, false);
        // OK jumps to the next preset instead of stepping, and from 70 it wraps to 15.
        press("UI Overlay Opacity", OK);
        assertEquals(15, Prefs.getOpacity(main));
        assertTrue("a preset turns the overlay on", Prefs.isEnabled(main));
        press("UI Overlay Opacity", KeyEvent.KEYCODE_ENTER);
        Screens.card(main, "UI Overlay Opacity").performClick();
        // ENTER and a click each advance one more preset, which takes 15 on to 35.
        assertEquals("35%  (Max White: 166/255)", value("UI Overlay Opacity"));
    }

    @Test
    public void choiceRowsStepAndWrapBothWays() {
        // Each count is the number of choices; afterLeft is the label shown after one step left
        // from the stored default.
        assertSteps("Tint Mode", Prefs::getMode, 4, "Soft Grey");
        assertSteps("Auto-Hide on Video / Cast", Prefs::getVideoHideMode, 3, "Always Hide");
        assertSteps("Clock & Net Speed", Prefs::getHudMode, 4, "OFF");
        assertSteps("HUD Position", Prefs::getHudPos, 6, "Bottom Center");
    }

    @Test
    public void oneTapOnAnUnfocusedRowStepsIt() {
        int start = Prefs.getMode(main);
        Screens.tap(Screens.card(main, "Tint Mode"));
        // A tap on a row that has no focus steps it once, rather than only focusing it.
        assertEquals((start + 1) % 4, Prefs.getMode(main));
    }

    /** Left from the first choice wraps to the last; Right from there wraps back. */
    private void assertSteps(String label, ToIntFunction<MainActivity> stored, int count, String afterLeft) {
        int start = stored.applyAsInt(main);
        press(label, LEFT);
        // Left wraps by adding count − 1 before the modulo: with count 4, a start of 0 becomes 3
        // and a start of 2 becomes 1.
        assertEquals((start + count - 1) % count, stored.applyAsInt(main));
        assertEquals(afterLeft, value(label));
        press(label, RIGHT);
        assertEquals(start, stored.applyAsInt(main));
        for (int i = 0; i < count; i++) press(label, OK);
        assertEquals("OK steps forward and wraps", start, stored.applyAsInt(main));
    }

    @Test
    public void osdDelayStepsWithinRangeAndCyclesPresets() {
        press("OSD Auto-Hide Delay", LEFT);
        assertEquals("5s", value("OSD Auto-Hide Delay"));
        Prefs.setOsdHoldSec(main, 2);
        // 2 seconds is the floor, so a step left leaves it unchanged; 20 is the ceiling for a step
        // right.
        press("OSD Auto-Hide Delay", LEFT);
        assertEquals("2s", value("OSD Auto-Hide Delay"));
        Prefs.setOsdHoldSec(main, 20);
        press("OSD Auto-Hide Delay", RIGHT);
        assertEquals("20s", value("OSD Auto-Hide Delay"));

        // From 20, OK moves through the preset list and wraps from 15 back to 3.
        int[] expected = {3, 6, 10, 15, 3};
        for (int sec : expected) {
            press("OSD Auto-Hide Delay", OK);
            assertEquals(sec, Prefs.getOsdHoldSec(main));
        }
    }

    @Test
    public void autoStartAndLanguageToggle() {
        press("Start on TV Boot", OK);
        assertEquals("OFF", value("Start on TV Boot"));
        assertFalse(Prefs.isAutoStart(main));
        assertNull("auto start does not touch the service", app.getNextStartedService());

        press("Language", RIGHT);
        // After the switch every label is in Vietnamese, and the auto-start OFF and overlay ON
        // values carry over.
        assertEquals("Tiếng Việt", value("Ngôn ngữ"));
        assertEquals("TẮT", value("Tự chạy khi bật TV"));
        assertEquals("ĐANG BẬT", value("Trạng thái lớp phủ"));
        Screens.text(main, "TV Dimmer — Lớp phủ & Thông số");
        press("Ngôn ngữ", LEFT);
        assertEquals("English", value("Language"));
    }
}
