/*
 * Drives the permission setup screen, which opens with only usage access granted. Each card's
 * badge shows the grants as read at the last refresh, and each card opens its system settings
 * screen. The continue button, or a return to the screen, moves to MainActivity once all three
 * grants are present.
 */
package com.privavel.dimmer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {
    private static final String OVERLAY = "1. Display Over Other Apps";
    private static final String USAGE = "2. Usage Access (Video & Cast Detection)";
    private static final String A11Y = "3. Accessibility — TV Dimmer OSD Helper";

    private ActivityController<SetupActivity> controller;
    private SetupActivity setup;

    @Before
    public void openWithUsageAccessOnly() {
        Grants.set(false, true, false);
        controller = Robolectric.buildActivity(SetupActivity.class).setup();
        setup = controller.get();
    }

    private String badge(String title) {
        // A card holds its title first and its status badge second.
        return ((TextView) Screens.card(setup, title).getChildAt(1)).getText().toString();
    }

    private void assertOpensMain() {
        assertTrue(setup.isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void badgesFollowTheLiveGrants() {
        assertEquals("REQUIRED", badge(OVERLAY));
        assertEquals("GRANTED ✓", badge(USAGE));
        assertEquals("REQUIRED", badge(A11Y));
        Grants.set(true, true, false);
        // The continue press fails because accessibility is still missing, yet it re-reads the
        // grants, so the overlay badge turns to granted.
        Screens.press(setup, Screens.text(setup, "Verify & Continue (Missing Permissions)"), KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("GRANTED ✓", badge(OVERLAY));
    }

    @Test
    public void eachCardOpensItsSettingsScreen() {
        Screens.press(setup, Screens.card(setup, OVERLAY), KeyEvent.KEYCODE_DPAD_CENTER);
        Intent overlay = shadowOf(setup).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        // The overlay screen is opened for this app's package.
        assertEquals(Uri.parse("package:com.privavel.dimmer"), overlay.getData());

        Screens.press(setup, Screens.card(setup, USAGE), KeyEvent.KEYCODE_ENTER);
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(setup).getNextStartedActivity().getAction());

        Screens.card(setup, A11Y).performClick();
        // DPAD_CENTER, ENTER and a plain click each open a card.
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(setup).getNextStartedActivity().getAction());
    }

    @Test
    public void oneTapOnAnUnfocusedCardOpensItsScreen() {
        // One tap on a card that has no focus opens its screen at once.
        Screens.tap(Screens.card(setup, USAGE));
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(setup).getNextStartedActivity().getAction());
    }

    @Test
    public void aMissingSettingsScreenPointsToAdb() {
        // With activity checking on, starting an intent that nothing resolves fails, as on a TV
        // build without that settings screen, and the screen then shows the ADB hint.
        shadowOf(setup.getApplication()).checkActivities(true);
        Screens.card(setup, USAGE).performClick();
        assertEquals("TV ROM hides this screen — please grant via ADB commands below.",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void continueNeedsAllThreeGrants() {
        TextView continueButton = Screens.text(setup, "Verify & Continue (Missing Permissions)");
        continueButton.performClick();
        assertEquals("Please grant all 3 permissions before opening TV Dimmer.", ShadowToast.getTextOfLatestToast());
        // With grants missing, the screen stays open and only shows a toast.
        assertFalse(setup.isFinishing());

        Grants.all();
        Screens.press(setup, continueButton, KeyEvent.KEYCODE_DPAD_CENTER);
        assertOpensMain();
    }

    @Test
    public void returningWithAllGrantsOpensMain() {
        Grants.all();
        // Coming back to the screen checks the grants again on resume.
        controller.pause().resume();
        assertOpensMain();
    }

    @Test
    public void languageButtonTogglesEveryText() {
        Screens.press(setup, Screens.text(setup, "Language: English"), KeyEvent.KEYCODE_DPAD_CENTER);
        Screens.text(setup, "TV Dimmer — Thiết lập quyền bắt buộc");
        Screens.text(setup, "Mẹo cấp nhanh qua ADB nếu TV ẩn mục cài đặt:");
        // Badges are translated as well as titles.
        assertEquals("BẮT BUỘC", badge("1. Hiển thị trên ứng dụng khác (Overlay)"));
        assertEquals("ĐÃ CẤP ✓", badge("2. Quyền truy cập sử dụng (Usage Access)"));

        // The toggle button's own label changes with the language, so it is found again by its new
        // text.
        Screens.text(setup, "Language: Tiếng Việt").performClick();
        Screens.text(setup, "TV Dimmer — Setup Permissions");
        assertEquals("REQUIRED", badge(OVERLAY));
    }
}
