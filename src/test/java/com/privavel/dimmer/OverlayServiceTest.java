/*
 * Starts OverlayService with optional extras and checks its foreground notification, its single
 * overlay window, and the dim layer and HUD inside it. Extras given to a start command are written
 * into Prefs and clamped like the setters' values. A later start command on the same controller
 * updates the same views. The service stops itself when neither the dimmer nor the HUD is on, or
 * when the overlay grant is missing.
 */
package com.privavel.dimmer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowTrafficStats;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class OverlayServiceTest {
    private ServiceController<OverlayService> controller;

    @Before
    public void grant() {
        // All three grants are given by default; the test without the overlay grant overrides
        // them.
        Grants.all();
    }

    @After
    public void destroy() {
        if (controller != null) controller.destroy();
    }

    private OverlayService start(Intent extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OverlayService.class);
        if (extras != null) intent.putExtras(extras);
        controller = Robolectric.buildService(OverlayService.class, intent).create().startCommand(0, 1);
        return controller.get();
    }

    @Test
    public void startsForegroundWithDimLayerAndHud() {
        // The language is stored first, so the notification text comes out in Vietnamese.
        Prefs.setLanguage(RuntimeEnvironment.getApplication(), "vi");
        ShadowTrafficStats.setTotalRxBytes(1000);
        OverlayService service = start(new Intent().putExtra("opacity", 40).putExtra("mode", 2).putExtra("hud_pos", 3));

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals("TV Dimmer đang hoạt động", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Lớp phủ 40%", notification.extras.getString(Notification.EXTRA_TEXT));

        assertEquals(1, Screens.windows().size());
        View window = Screens.windows().get(0);
        View dim = Screens.dimView(window);
        assertEquals(View.VISIBLE, dim.getVisibility());
        assertEquals(Prefs.computeOverlayColor(40, 2), ((ColorDrawable) dim.getBackground()).getColor());

        ViewGroup hud = (ViewGroup) ((ViewGroup) window).getChildAt(1);
        // hud_pos 3 places the HUD at the bottom start corner.
        assertEquals(Gravity.BOTTOM | Gravity.START, ((FrameLayout.LayoutParams) hud.getLayoutParams()).gravity);
        TextView clock = (TextView) hud.getChildAt(0);
        TextView speed = (TextView) hud.getChildAt(1);
        assertEquals(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(ShadowSystem.currentTimeMillis())), clock.getText().toString());
        // The first reading has no earlier sample to compare with, so the speed line shows zero.
        assertEquals("↓ 0 KB/s", speed.getText().toString());

        // 3 × 1024 × 1024 more bytes over one second of looper time is shown as 3.0 MB/s, using
        // 1024-based units.
        ShadowTrafficStats.setTotalRxBytes(1000 + 3 * 1024 * 1024);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("↓ 3.0 MB/s", speed.getText().toString());
        // The per-second refresh updates the existing views rather than adding windows.
        assertEquals(1, Screens.windows().size());
    }

    @Test
    public void extrasOverrideStoredSettingsAndHudModeHidesLines() {
        OverlayService service = start(new Intent().putExtra("enabled", false).putExtra("opacity", 90)
                .putExtra("mode", 3).putExtra("video_hide_mode", 0).putExtra("osd_hold_sec", 12)
                .putExtra("hud_mode", 2).putExtra("hud_pos", 4));
        assertFalse(Prefs.isEnabled(service));
        // An opacity of 90 is clamped to 70 on its way into Prefs.
        assertEquals(70, Prefs.getOpacity(service));
        assertEquals(3, Prefs.getMode(service));
        assertEquals(0, Prefs.getVideoHideMode(service));
        assertEquals(12, Prefs.getOsdHoldSec(service));
        // hud_pos 4 reads back as top center.
        assertEquals(Prefs.POS_TOP_CENTER, Prefs.getHudPos(service));

        ViewGroup window = (ViewGroup) Screens.windows().get(0);
        assertEquals("dimmer off leaves the HUD only", View.GONE, Screens.dimView(window).getVisibility());
        // The window stays visible for the HUD even though the dim layer is gone.
        assertEquals(View.VISIBLE, window.getVisibility());
        ViewGroup hud = (ViewGroup) window.getChildAt(1);
        assertEquals(View.VISIBLE, hud.getChildAt(0).getVisibility());
        // hud_mode 2 shows the clock line and hides the speed line; hud_mode 3 below does the
        // reverse.
        assertEquals(View.GONE, hud.getChildAt(1).getVisibility());

        // A second start command with a new start id reaches the same service, and the hud view
        // captured earlier reflects the change, so the views are reused.
        controller.withIntent(new Intent(service, OverlayService.class).putExtra("hud_mode", 3)).startCommand(0, 2);
        assertEquals(View.GONE, hud.getChildAt(0).getVisibility());
        assertEquals(View.VISIBLE, hud.getChildAt(1).getVisibility());
    }

    @Test
    public void stopsWithDimmerAndHudOff() {
        OverlayService service = start(null);
        assertEquals(1, Screens.windows().size());
        controller.withIntent(new Intent(service, OverlayService.class)
                .putExtra("enabled", false).putExtra("hud_mode", 0)).startCommand(0, 2);
        assertTrue(Screens.windows().isEmpty());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void stopsWithoutTheOverlayGrant() {
        Grants.set(false, true, true);
        OverlayService service = start(null);
        assertTrue(Screens.windows().isEmpty());
        assertTrue(shadowOf(service).isStoppedBySelf());
        // No foreground notification was posted, so the service stopped before startForeground.
        assertNull(shadowOf(service).getLastForegroundNotification());
    }
}
