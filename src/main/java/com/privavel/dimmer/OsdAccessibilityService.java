/*
 * Reports foreground window changes and remote key presses to OverlayService, and lets static
 * callers ask whether the active window of a given package is showing player controls. The
 * connected instance is published in a static volatile field, set on connect and cleared on unbind
 * or destroy, so static methods can reach it. Window-state events are sorted into activity changes
 * or plain interaction, and key-down events report Back apart from other keys. No key event is
 * ever consumed, so input still reaches the focused app.
 */
package com.privavel.dimmer;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.graphics.Rect;
import android.util.Log;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.ArrayDeque;

/**
 * Accessibility service with four responsibilities:
 *
 * 1. Window change detection via TYPE_WINDOW_STATE_CHANGED events.
 * 2. Remote interaction detection via key events.
 * 3. Player-control state detection via an active-window snapshot.
 * 4. Back key forwarding to OverlayService.
 *
 * onAccessibilityEvent runs on the main thread, so event handlers must stay
 * cheap.
 */
public class OsdAccessibilityService extends AccessibilityService {
    private static final String TAG = "TvDimmer";
    /**
     * Written only by this service's lifecycle callbacks and read once into a local by static
     * callers, so a later clear cannot null it mid-walk.
     */
    private static volatile OsdAccessibilityService activeService;
    /**
     * Caps the nodes polled and enqueued in one tree walk, keeping the query cheap.
     */
    private static final int MAX_INSPECTED_NODES = 150;
    /**
     * Matched with endsWith, so both framework and library subclasses whose names end this way
     * count as controls.
     */
    private static final String[] CONTROL_SUFFIXES = {
        "SeekBar", "Button", "ImageButton", "CheckBox", "Switch", "CompoundButton",
        "EditText", "RecyclerView", "HorizontalGridView", "VerticalGridView",
        "ListView", "GridView"
    };

    public static boolean isRunning() {
        return activeService != null;
    }

    /**
     * Returns false when no service is connected, the package is empty, or the active window
     * belongs to another package; any RuntimeException during the walk also yields false.
     */
    public static boolean hasVisiblePlayerControls(String pkg, int screenWidth, int screenHeight) {
        OsdAccessibilityService service = activeService;
        if (service == null || pkg == null || pkg.isEmpty()) {
            return false;
        }

        ArrayDeque<AccessibilityNodeInfo> queue = new ArrayDeque<>();
        AccessibilityNodeInfo root = null;
        try {
            root = service.getRootInActiveWindow();
            if (root == null) {
                return false;
            }
            CharSequence rootPackage = root.getPackageName();
            if (rootPackage == null || !pkg.equals(rootPackage.toString())) {
                return false;
            }

            queue.add(root);
            // The queue now owns the root; it is recycled when polled.
            root = null;
            Rect bounds = new Rect();
            int inspected = 0;
            // Breadth-first walk that stops at the first visible control-like node or once 150
            // nodes are inspected.
            while (!queue.isEmpty() && inspected < MAX_INSPECTED_NODES) {
                AccessibilityNodeInfo node = queue.poll();
                if (node == null) continue;
                try {
                    inspected++;
                    if (!node.isVisibleToUser()) {
                        continue;
                    }

                    CharSequence className = node.getClassName();
                    if (className != null) {
                        String value = className.toString();
                        for (String suffix : CONTROL_SUFFIXES) {
                            if (value.endsWith(suffix)) {
                                return true;
                            }
                        }
                    }
                    // A clickable or focused node counts only if it is smaller than 90% of the
                    // screen on at least one axis. With a 1920x1080 screen the limits are 1728 and
                    // 972: a 1920x200 bar qualifies, while a 1920x1080 clickable container does
                    // not, and its children are searched instead.
                    if (node.isClickable() || node.isFocused()) {
                        node.getBoundsInScreen(bounds);
                        int width = bounds.width();
                        int height = bounds.height();
                        if (width > 0 && height > 0
                                && (width < screenWidth * 9 / 10 || height < screenHeight * 9 / 10)) {
                            return true;
                        }
                    }

                    int childCount = node.getChildCount();
                    // Counting queued plus inspected nodes keeps the total ever enqueued at or
                    // below the cap. With 10 inspected and 140 queued, no further children are
                    // added.
                    for (int i = 0; i < childCount && queue.size() + inspected < MAX_INSPECTED_NODES; i++) {
                        AccessibilityNodeInfo child = node.getChild(i);
                        if (child != null) {
                            queue.add(child);
                        }
                    }
                } finally {
                    // Every polled node is recycled here, including on the early returns above.
                    node.recycle();
                }
            }
            return false;
        } catch (RuntimeException error) {
            return false;
        } finally {
            if (root != null) {
                try {
                    root.recycle();
                } catch (RuntimeException ignored) {
                }
            }
            // Drains nodes still queued after an early return or the cap, so each obtained node is
            // recycled exactly once.
            while (!queue.isEmpty()) {
                AccessibilityNodeInfo pending = queue.poll();
                if (pending != null) {
                    try {
                        pending.recycle();
                    } catch (RuntimeException ignored) {
                    }
                }
            }
        }
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        // Makes this instance visible to hasVisiblePlayerControls and isRunning.
        activeService = this;
        Log.i(TAG, "OsdAccessibilityService connected");
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event == null) return;

        // Only window-state changes are handled; every other event type returns at once to keep
        // this main-thread handler cheap.
        if (event.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            return;
        }

        CharSequence pkgSeq = event.getPackageName();
        CharSequence clsSeq = event.getClassName();
        if (pkgSeq == null) return;

        String pkg = pkgSeq.toString();
        String cls = clsSeq != null ? clsSeq.toString() : "";

        // Ignore system overlays / transient windows (notifications, IMEs,
        // system dialogs).
        if ("com.android.systemui".equals(pkg)
                || "android".equals(pkg)
                || pkg.startsWith("com.google.android.inputmethod")) {
            return;
        }

        // Activity-like windows report a window change; other windows from the same app count as
        // interaction.
        if (isLikelyActivity(cls)) {
            OverlayService.notifyWindowChanged(pkg, cls);
        } else {
            // Non-activity windows are treated as user interaction.
            OverlayService.notifyRemoteKeyPressed();
        }
    }

    /**
     * Returns true for real Activities (class names containing "Activity" or
     * "Launcher"). Filters out framework and AndroidX classes.
     */
    private static boolean isLikelyActivity(String cls) {
        // An empty class name, which is what a null event class becomes, is never an activity.
        if (cls == null || cls.isEmpty()) return false;
        // Framework / AndroidX widget classes are never launch paths
        if (cls.startsWith("android.widget.") || cls.startsWith("android.view.")
                || cls.startsWith("android.app.") || cls.startsWith("androidx.")) {
            return false;
        }
        // Plain substring match, so any non-framework class containing either word qualifies.
        return cls.contains("Activity") || cls.contains("Launcher");
    }

    @Override
    public void onInterrupt() {
        // Nothing to clean up.
    }

    @Override
    protected boolean onKeyEvent(KeyEvent event) {
        // Returning false passes the event on, so the key still reaches the focused app.
        if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) {
            // Not interested in ACTION_UP or consuming events here.
            return false;
        }
        int keyCode = event.getKeyCode();
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            OverlayService.notifyBackPressed();
            // Back is reported only through notifyBackPressed and does not also count as a remote
            // key press.
            return false;
        }
        // Power, sleep and wakeup keys do not count as remote interaction.
        // All other keys reset the inactivity timer.
        if (keyCode == KeyEvent.KEYCODE_POWER
                || keyCode == KeyEvent.KEYCODE_SLEEP
                || keyCode == KeyEvent.KEYCODE_WAKEUP) {
            return false;
        }
        OverlayService.notifyRemoteKeyPressed();
        return false;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // The identity check stops a stale instance from clearing the reference held by a newer
        // connected service.
        if (activeService == this) {
            activeService = null;
        }
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        if (activeService == this) {
            activeService = null;
        }
        super.onDestroy();
    }
}
