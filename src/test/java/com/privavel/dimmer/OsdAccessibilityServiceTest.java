/*
 * Tests the accessibility helper in two parts: the window and key events it passes to a running
 * OverlayService, and the static check for visible player controls in the active window. Each test
 * creates the service and calls onServiceConnected directly. window and key each deliver one event
 * and run the main looper, so posted work is done before the dim layer's visibility is read.
 */
package com.privavel.dimmer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class OsdAccessibilityServiceTest {
    private static final String PLAYER_APP = "com.netflix.ninja";

    private ServiceController<OsdAccessibilityService> controller;
    private OsdAccessibilityService service;
    private ServiceController<OverlayService> overlay;

    @Before
    public void connect() {
        controller = Robolectric.buildService(OsdAccessibilityService.class).create();
        service = controller.get();
        // Connecting marks the service as running, and the first test relies on that for the
        // accessibility grant.
        service.onServiceConnected();
    }

    @After
    public void destroy() {
        controller.destroy();
        // Only the first test starts OverlayService, so the null check covers the other test.
        if (overlay != null) overlay.destroy();
    }

    private void window(String pkg, String cls) {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(pkg);
        event.setClassName(cls);
        service.onAccessibilityEvent(event);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean key(int keyCode) {
        boolean consumed = service.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        shadowOf(Looper.getMainLooper()).idle();
        return consumed;
    }

    @Test
    public void reportsWindowsAndKeysToTheOverlayWithoutConsumingKeys() {
        // The accessibility settings stay off here, so hasAccessibility must come from the running
        // service.
        Grants.set(true, true, false);
        assertTrue("a running service counts as granted", Prefs.hasAccessibility(service));
        overlay = Robolectric.buildService(OverlayService.class).create().startCommand(0, 1);
        View dim = Screens.dimView(Screens.windows().get(0));

        window(PLAYER_APP, "com.netflix.ninja.PlayerActivity");
        assertEquals("window change to a player", View.GONE, dim.getVisibility());
        window(PLAYER_APP, "android.app.Dialog");
        assertEquals("another window counts as a remote key", View.VISIBLE, dim.getVisibility());

        // None of the keys is consumed, because the helper only watches them.
        assertFalse(key(KeyEvent.KEYCODE_BACK));
        // One second of looper time lets the shortened hold after Back run out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Back cuts the OSD short", View.GONE, dim.getVisibility());
        // Power does not count as a remote key, so the layer stays hidden.
        assertFalse(key(KeyEvent.KEYCODE_POWER));
        assertEquals(View.GONE, dim.getVisibility());
        assertFalse(key(KeyEvent.KEYCODE_DPAD_CENTER));
        assertEquals("a remote key shows the OSD", View.VISIBLE, dim.getVisibility());
    }

    private static AccessibilityNodeInfo node(String pkg, String cls, Rect bounds, boolean clickable) {
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        node.setPackageName(pkg);
        node.setClassName(cls);
        node.setVisibleToUser(true);
        node.setBoundsInScreen(bounds);
        node.setClickable(clickable);
        return node;
    }

    private boolean controlsShownUnder(AccessibilityNodeInfo root, String pkg) {
        shadowOf(service).setRootInActiveWindow(root);
        // The check is static and reads the root that the service holds, using a 1920 × 1080
        // screen to judge bounds.
        return OsdAccessibilityService.hasVisiblePlayerControls(pkg, 1920, 1080);
    }

    @Test
    public void findsVisiblePlayerControlsInTheActiveWindowOnly() {
        Rect screen = new Rect(0, 0, 1920, 1080);
        AccessibilityNodeInfo root = node(PLAYER_APP, "android.widget.FrameLayout", screen, false);
        // A seek bar class is enough even with empty bounds.
        shadowOf(root).addChild(node(PLAYER_APP, "androidx.leanback.widget.PlaybackSeekBar", new Rect(), false));
        assertTrue(controlsShownUnder(root, PLAYER_APP));

        root = node(PLAYER_APP, "android.widget.FrameLayout", screen, false);
        shadowOf(root).addChild(node(PLAYER_APP, "android.widget.ImageButton", new Rect(), false));
        assertFalse("another package's window", controlsShownUnder(root, "org.videolan.vlc"));

        // A clickable node that covers the whole screen does not count as controls by itself.
        assertFalse("a full-screen clickable container",
                controlsShownUnder(node(PLAYER_APP, "android.widget.FrameLayout", screen, true), PLAYER_APP));

        root = node(PLAYER_APP, "android.widget.FrameLayout", screen, true);
        // A clickable node 200 pixels tall along the bottom edge does count, under the same
        // full-screen root.
        shadowOf(root).addChild(node(PLAYER_APP, "android.view.View", new Rect(0, 880, 1920, 1080), true));
        assertTrue("a clickable bar under it", controlsShownUnder(root, PLAYER_APP));

        service.onUnbind(new Intent());
        // After unbinding, the static check returns false even though the root is still set on the
        // shadow.
        assertFalse(OsdAccessibilityService.isRunning());
        assertFalse(OsdAccessibilityService.hasVisiblePlayerControls(PLAYER_APP, 1920, 1080));
    }
}
