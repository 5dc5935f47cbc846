/*
 * Keeps a full-screen overlay window over other apps that holds a tinted dim layer and a small
 * clock and download-speed box. The dim layer is removed while a video screen is in front.
 * Settings come from Prefs and can be overwritten by extras passed to onStartCommand, which
 * attaches the window and starts a 500 ms poll on the main looper. Each poll reads usage events
 * and the audio state to find the foreground package and class, then applies a visibility state to
 * the views. Callbacks from other threads go through the static notify* methods. Those post
 * handler messages, so the shared fields are only changed on the main thread.
 */
package com.privavel.dimmer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Foreground service drawing a full-screen dim {@link View} plus a small HUD
 * (clock + network speed) in a {@link WindowManager.LayoutParams#TYPE_APPLICATION_OVERLAY}
 * window. The dim layer is hidden while a video screen is detected in the foreground.
 *
 * Settings can be passed as intent extras to {@link #onStartCommand}.
 */
public class OverlayService extends Service implements Runnable, Handler.Callback {

    private static final String TAG = "TvDimmer";
    private static final String CHANNEL_ID = "tv_dimmer_channel";
    private static final int NOTIFICATION_ID = 1;

    /**
     * Polls run twice as often as HUD_INTERVAL_MS, so the clock and speed text change on about
     * every second poll.
     */
    private static final long POLL_INTERVAL_MS = 500L;
    // On first poll, look back 6 h so an app that was already in foreground is found.
    private static final long INITIAL_LOOKBACK_MS = 6L * 60L * 60L * 1000L;
    /**
     * Example: if music was last seen active at t=10,000 ms, a known video app with a non-player
     * class still counts as video at t=11,400 (gap 1,400) but not at t=11,600 (gap 1,600).
     */
    private static final long AUDIO_GRACE_MS = 1500L;
    private static final long HUD_INTERVAL_MS = 1000L;

    // Handler message codes (main-thread dispatch of cross-thread events)
    private static final int MSG_REMOTE_KEY = 1;
    private static final int MSG_WINDOW_CHANGED = 2;
    private static final int MSG_BACK_PRESSED = 3;

    /** Live instance pointer used by the static notify* entry points. */
    private static volatile OverlayService activeInstance;

    /**
     * Called on a non-back remote key event. Reveals the video OSD for the
     * user-configured duration and triggers an immediate re-evaluation.
     */
    public static void notifyRemoteKeyPressed() {
        // The volatile field is read once into a local, so the null check and the send act on the
        // same instance even if onDestroy clears the field in between.
        OverlayService ref = activeInstance;
        if (ref == null || ref.handler == null) return;
        ref.handler.sendEmptyMessage(MSG_REMOTE_KEY);
    }

    /**
     * Called when the user presses the BACK key. Shortens any pending OSD
     * reveal and triggers an immediate re-evaluation.
     */
    public static void notifyBackPressed() {
        OverlayService ref = activeInstance;
        if (ref == null || ref.handler == null) return;
        ref.handler.sendEmptyMessage(MSG_BACK_PRESSED);
    }

    /**
     * Called whenever the active window changes, with its package and class name.
     * Handled on the main thread.
     */
    public static void notifyWindowChanged(String pkg, String cls) {
        OverlayService ref = activeInstance;
        if (ref == null || ref.handler == null) return;
        // The order is pkg then cls, and handleMessage reads the values back as index 0 and 1.
        String[] payload = new String[] { pkg, cls };
        ref.handler.sendMessage(ref.handler.obtainMessage(MSG_WINDOW_CHANGED, payload));
    }

    /**
     * Delegates to Prefs so outside callers can test the usage-access state through the service
     * class.
     */
    public static boolean hasUsageStatsPermission(Context context) {
        return Prefs.hasUsageStats(context);
    }

    /**
     * Packages that are never treated as a video screen (launcher, settings,
     * file explorer, system UI, this app).
     */
    private static final Set<String> UI_ALLOWLIST = new HashSet<>(Arrays.asList(
            "com.privavel.dimmer",
            "com.spocky.projengmenu",
            "com.android.tv.settings",
            "com.android.settings",
            "com.cxinventor.file.explorer",
            "com.android.systemui",
            "com.android.packageinstaller"
    ));

    /**
     * SmartTube variations. Only activities whose class name mentions
     * playback/player are treated as a video screen.
     */
    private static final Set<String> SMARTTUBE_PACKAGES = new HashSet<>(Arrays.asList(
            "org.smarttube.stable",
            "org.smarttube.beta",
            "com.teamsmart.videomanager.tv"
    ));

    /**
     * Known video-source apps. Treated as a video screen when the class name
     * looks like a player, or when audio was active within AUDIO_GRACE_MS.
     */
    private static final Set<String> VIDEO_PACKAGES = new HashSet<>(Arrays.asList(
            "net.fptplay.ottbox", // FPT Play
            "vn.vtv.vtvgotv",     // VTV GO
            "com.google.android.youtube.tv", // YouTube
            "com.netflix.ninja",  // Netflix
            "org.videolan.vlc",   // VLC
            "com.mxtech.videoplayer.ad", // MX Player
            "is.xyz.mpv",         // MPV
            "org.xbmc.kodi"       // Kodi
    ));

    /**
     * Cast receivers and standalone players. Treated as a video session
     * whenever any of them is in foreground.
     */
    private static final Set<String> CAST_AND_PLAYER_PACKAGES = new HashSet<>(Arrays.asList(
            "com.xiaomi.wfdsinkhelperservice",
            "com.mitv.videoplayer",
            "com.ionitech.airscreen",
            "com.waxrain.airplayer",
            "com.instantbits.cast.webvideo"
    ));

    private WindowManager windowManager;
    private FrameLayout overlayRoot;
    private View dimView;
    private LinearLayout hudBox;
    private TextView hudClockText;
    private TextView hudSpeedText;
    /**
     * SimpleDateFormat is not thread-safe. It is only used from updateHud, and every caller runs
     * on the main thread.
     */
    private final SimpleDateFormat clockFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    private UsageStatsManager usageStatsManager;
    private AudioManager audioManager;
    private PowerManager powerManager;
    private Handler handler;

    /**
     * Set by startPolling and cleared by stopPolling. run() checks it so that an already-posted
     * callback stops rescheduling itself.
     */
    private boolean polling;
    /**
     * Zero means no usage query has run yet, which makes the next query use INITIAL_LOOKBACK_MS
     * instead of a short overlap window.
     */
    private long lastQueriedMs;
    private long lastAudioActiveMs;
    /** Time until which the dim layer stays shown over a video after a remote key. */
    private long osdRevealUntilMs;
    /**
     * Null until the first state is applied, so the first applyAppearance call always logs.
     */
    private Boolean lastHiddenState;
    private String lastReason = "";

    /**
     * Foreground package and class, fed both by window-change messages and by MOVE_TO_FOREGROUND
     * usage events. They are never null, because null inputs are stored as empty strings.
     */
    private String currentPkg = "";
    private String currentCls = "";

    private long lastHudUpdateMs;
    /**
     * -1 means no earlier byte count is known, so the next HUD update shows 0 instead of a rate.
     */
    private long lastRxBytes = -1;
    /**
     * -1 never matches a stored position, so the next updateHud always re-applies the layout
     * gravity.
     */
    private int lastHudPos = -1;
    @Override
    public void onCreate() {
        super.onCreate();
        // Published before the handler exists, which is why every notify* method also checks
        // ref.handler for null.
        activeInstance = this;
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        usageStatsManager = (UsageStatsManager) getSystemService(USAGE_STATS_SERVICE);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // The handler is bound to the main looper, so messages from notify* callers and the
        // polling Runnable both run on the UI thread that owns the views.
        handler = new Handler(Looper.getMainLooper(), this);
        createNotificationChannel();
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == MSG_REMOTE_KEY) {
            onRemoteKeyPressed();
            return true;
        }
        // The instanceof check drops a MSG_WINDOW_CHANGED whose obj is not the expected array.
        // handleMessage then returns false.
        if (msg.what == MSG_WINDOW_CHANGED && msg.obj instanceof String[]) {
            String[] payload = (String[]) msg.obj;
            onWindowChanged(payload[0], payload[1]);
            return true;
        }
        if (msg.what == MSG_BACK_PRESSED) {
            onBackPressed();
            return true;
        }
        return false;
    }

    @Override
    public void run() {
        // A callback that was already queued when polling stopped exits here without re-posting.
        if (!polling) return;
        evaluateAndApply(false);
        // The callback re-posts itself after each pass, so passes never overlap. The real period
        // is 500 ms plus the evaluation time.
        handler.postDelayed(this, POLL_INTERVAL_MS);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A START_STICKY restart delivers a null intent, so the stored Prefs values are used
        // unchanged.
        if (intent != null) {
            if (intent.hasExtra("enabled")) {
                Prefs.setEnabled(this, intent.getBooleanExtra("enabled", true));
            }
            if (intent.hasExtra("opacity")) {
                Prefs.setOpacity(this, intent.getIntExtra("opacity", Prefs.DEFAULT_OPACITY));
            }
            if (intent.hasExtra("mode")) {
                Prefs.setMode(this, intent.getIntExtra("mode", 0));
            }
            if (intent.hasExtra("video_hide_mode")) {
                Prefs.setVideoHideMode(this, intent.getIntExtra("video_hide_mode", Prefs.VIDEO_HIDE_SMART));
            }
            if (intent.hasExtra("osd_hold_sec")) {
                Prefs.setOsdHoldSec(this, intent.getIntExtra("osd_hold_sec", Prefs.DEFAULT_OSD_HOLD_SEC));
            }
            if (intent.hasExtra("hud_mode")) {
                Prefs.setHudMode(this, intent.getIntExtra("hud_mode", Prefs.HUD_CLOCK_SPEED));
            }
            if (intent.hasExtra("hud_pos")) {
                Prefs.setHudPos(this, intent.getIntExtra("hud_pos", Prefs.POS_TOP_RIGHT));
            }
        }

        boolean enabled = Prefs.isEnabled(this);
        boolean hudOn = Prefs.getHudMode(this) != Prefs.HUD_OFF;
        // With both the dimmer and the HUD off, or without overlay permission, nothing can be
        // drawn. The service tears everything down and asks not to be restarted.
        if ((!enabled && !hudOn) || !Settings.canDrawOverlays(this)) {
            stopPolling();
            removeOverlay();
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }

        // The service enters the foreground before the window is attached, and
        // ensureOverlayAttached does nothing if the window already exists, so repeated start
        // commands reuse one window.
        startForeground(NOTIFICATION_ID, buildNotification());
        ensureOverlayAttached();
        // Forcing the HUD update fills in the text and position at once instead of waiting for the
        // first poll.
        updateHud(System.currentTimeMillis(), true);

        boolean videoDetectOn = enabled
                && Prefs.getVideoHideMode(this) != Prefs.VIDEO_HIDE_OFF
                && Prefs.hasUsageStats(this);
        if (videoDetectOn || hudOn) {
            startPolling();
            // force=true makes applyAppearance log the state even if it matches the last one,
            // after settings may have changed.
            evaluateAndApply(true);
        } else {
            stopPolling();
            // This branch is reached only with the HUD off, so there is nothing to refresh on a
            // timer. Enabled gives hidden=false ("always"); disabled gives hidden=true
            // ("hud-only").
            applyAppearance(!enabled, enabled ? "always" : "hud-only", true);
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // The field is only cleared if it still points here, so a newer instance is not
        // unregistered.
        if (activeInstance == this) activeInstance = null;
        stopPolling();
        removeOverlay();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** In video hide mode 2, a non-back remote key shows the dim layer for the OSD hold time. */
    private void onRemoteKeyPressed() {
        if (!Prefs.isEnabled(this)) return;
        int hideMode = Prefs.getVideoHideMode(this);
        if (hideMode != Prefs.VIDEO_HIDE_SMART) return;
        // Example: with an OSD hold of 6,000 ms and a key at t=100,000, the dim layer stays shown
        // over video until t=106,000. A later key pushes the end time forward again.
        osdRevealUntilMs = System.currentTimeMillis() + Prefs.getOsdHoldMs(this);
        // Re-evaluate immediately so the overlay doesn't lag behind the keypress.
        evaluateAndApply(false);
    }

    /**
     * BACK cuts any pending OSD reveal down to at most 450 ms from now.
     */
    private void onBackPressed() {
        if (!Prefs.isEnabled(this)) return;
        int hideMode = Prefs.getVideoHideMode(this);
        if (hideMode != Prefs.VIDEO_HIDE_SMART) return;
        // Example: a reveal ending at now+6,000 becomes now+450. A reveal already ending within
        // 450 ms, or already past, is left as it is.
        long maxRevealMs = System.currentTimeMillis() + 450L;
        if (osdRevealUntilMs > maxRevealMs) osdRevealUntilMs = maxRevealMs;
        evaluateAndApply(false);
    }

    /**
     * Tracks the foreground window. Events from the current package that are not
     * a new Activity are treated as a remote key press instead.
     */
    private void onWindowChanged(String pkg, String cls) {
        // Same package as currently shown AND class is missing, an android.* / androidx.*
        // class, or not an Activity: treat as "remote key pressed" so the OSD reveals
        // itself, but don't clobber currentPkg/currentCls.
        if (pkg != null && pkg.equals(currentPkg)
                && (cls == null || cls.startsWith("android.") || cls.startsWith("androidx.")
                || !cls.contains("Activity"))) {
            // Here the current foreground fields stay unchanged, so a dialog or non-Activity
            // window inside the playing app does not change the video detection.
            onRemoteKeyPressed();
            return;
        }
        // A different package, or a class that looks like an app Activity, replaces the foreground
        // state and is evaluated at once instead of waiting for the next poll.
        currentPkg = pkg == null ? "" : pkg;
        currentCls = cls == null ? "" : cls;
        evaluateAndApply(false);
    }

    private void startPolling() {
        // The guard stops a second start from doubling the poll loop. removeCallbacks clears any
        // stray callback before the single post.
        if (polling) return;
        polling = true;
        handler.removeCallbacks(this);
        handler.postDelayed(this, POLL_INTERVAL_MS);
    }

    private void stopPolling() {
        polling = false;
        if (handler != null) {
            handler.removeCallbacks(this);
            handler.removeMessages(MSG_REMOTE_KEY);
            handler.removeMessages(MSG_WINDOW_CHANGED);
            handler.removeMessages(MSG_BACK_PRESSED);
        }
        // Clearing lastQueriedMs makes the next start look back the full six hours. Clearing
        // osdRevealUntilMs drops any pending reveal.
        lastQueriedMs = 0L;
        lastAudioActiveMs = 0L;
        osdRevealUntilMs = 0L;
        lastHudUpdateMs = 0L;
        lastRxBytes = -1L;
    }

    private void evaluateAndApply(boolean force) {
        long now = System.currentTimeMillis();
        // Skip while the screen is off.
        if (powerManager != null && !powerManager.isInteractive()) return;

        // HUD update is independent of video detection / state.
        updateHud(now, force);

        // With the dimmer off, the dim layer is hidden but the overlay window stays visible if the
        // HUD is on.
        if (!Prefs.isEnabled(this)) {
            applyAppearance(true, "dimmer-off", force);
            return;
        }

        int hideMode = Prefs.getVideoHideMode(this);
        // Without usage access the foreground app cannot be tracked, so the dim layer stays shown
        // everywhere.
        boolean videoDetectOn = hideMode != Prefs.VIDEO_HIDE_OFF && Prefs.hasUsageStats(this);
        if (!videoDetectOn) {
            applyAppearance(false, "always", force);
            return;
        }

        if (usageStatsManager != null) {
            long fromMs;
            // First query: for example, at now=30,000,000 ms the window starts at 8,400,000.
            // Math.max stops a negative start time.
            if (lastQueriedMs == 0L) {
                fromMs = Math.max(0L, now - INITIAL_LOOKBACK_MS);
            } else {
                // Each later query overlaps the previous one by one second. A repeated event only
                // rewrites the same package, and events arrive in time order, so the last
                // foreground move wins.
                fromMs = Math.max(0L, lastQueriedMs - 1000L);
            }
            UsageEvents events = usageStatsManager.queryEvents(fromMs, now);
            if (events != null) {
                UsageEvents.Event event = new UsageEvents.Event();
                while (events.hasNextEvent()) {
                    events.getNextEvent(event);
                    // Only foreground moves are used. If the window has no such event, the package
                    // and class from earlier events or window messages are kept.
                    if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                        currentPkg = event.getPackageName() != null ? event.getPackageName() : "";
                        currentCls = event.getClassName() != null ? event.getClassName() : "";
                    }
                }
            }
            // lastQueriedMs only advances when a query actually ran.
            lastQueriedMs = now;
        }
        // Recorded on each poll, so the grace window in isVideoScreen is measured from the last
        // poll that saw music playing.
        if (audioManager != null && audioManager.isMusicActive()) {
            lastAudioActiveMs = now;
        }

        // Any non-video foreground shows the dim layer.
        if (!isVideoScreen(currentPkg, currentCls, now)) {
            applyAppearance(false, "ui", force);
            return;
        }

        if (hideMode == Prefs.VIDEO_HIDE_SMART) {
            // The display size is passed with the package to
            // OsdAccessibilityService.hasVisiblePlayerControls.
            int screenW = getResources().getDisplayMetrics().widthPixels;
            int screenH = getResources().getDisplayMetrics().heightPixels;
            // Visible player controls take priority over the key-driven reveal. A key-driven
            // reveal then applies until osdRevealUntilMs. After that the dim layer is hidden over
            // the video.
            boolean playerControlsVisible = OsdAccessibilityService
                    .hasVisiblePlayerControls(currentPkg, screenW, screenH);
            if (playerControlsVisible) {
                applyAppearance(false, "video-osd-ui", force);
            } else if (now < osdRevealUntilMs) {
                applyAppearance(false, "video-osd", force);
            } else {
                applyAppearance(true, "video", force);
            }
        } else {
            applyAppearance(true, "video", force);
        }
    }

    /**
     * Decide whether the foregrounded window is a video screen (if true the
     * dim layer is hidden), based on package, class name and recent audio.
     */
    private boolean isVideoScreen(String pkg, String cls, long now) {
        // An empty package, such as one stored when a null pkg arrived, is never a video screen.
        if (pkg == null || pkg.isEmpty()) return false;
        if (UI_ALLOWLIST.contains(pkg)) return false;
        // The class is lower-cased with a fixed Locale.US, so the substring tests do not depend on
        // the device language.
        String lcls = cls == null ? "" : cls.toLowerCase(Locale.US);

        if (SMARTTUBE_PACKAGES.contains(pkg)) {
            // For these packages the class name alone decides. Recent audio is not considered.
            return lcls.contains("playback") || lcls.contains("player");
        }

        // Mediashell: everything except settings / open-source-licence screens counts as video.
        if ("com.google.android.apps.mediashell".equals(pkg)) {
            // Both tests are on the lower-cased class, so "Settings" and "OpenSource" also match.
            return !lcls.contains("settings") && !lcls.contains("opensource");
        }

        // Cast surfaces and players are always live media
        if (CAST_AND_PLAYER_PACKAGES.contains(pkg) || pkg.contains("miracast") || pkg.contains("wfdsink")) {
            // The substring tests also cover packages outside the set whose names contain those
            // words.
            return true;
        }

        // TikTok: treat as video whenever it's in foreground.
        if ("com.tiktok.tv".equals(pkg)) {
            return true;
        }

        // Example: a class ending in "WatchActivity" matches "watch" and counts as video whatever
        // the audio state.
        if (VIDEO_PACKAGES.contains(pkg)) {
            if (lcls.contains("player") || lcls.contains("playback") || lcls.contains("video")
                    || lcls.contains("watch")) {
                return true;
            }
            // Otherwise count it as video only if audio played recently.
            return now - lastAudioActiveMs <= AUDIO_GRACE_MS;
        }

        // Unknown packages are never treated as video, whatever the audio state.
        return false;
    }

    private void applyAppearance(boolean hidden, String reason, boolean force) {
        // Before the window is attached, or after removeOverlay, there are no views, so state
        // tracking is also skipped and the next call after attaching still logs.
        if (overlayRoot == null || dimView == null) return;
        int opacityPct = Prefs.getOpacity(this);
        int mode = Prefs.getMode(this);
        // isEnabled is checked again here, so a disabled dimmer never shows the dim layer even if
        // a caller passes hidden=false.
        boolean dimActive = !hidden && Prefs.isEnabled(this);

        if (dimActive) {
            int color = Prefs.computeOverlayColor(opacityPct, mode);
            dimView.setBackgroundColor(color);
            dimView.setVisibility(View.VISIBLE);
        } else {
            // The colour is cleared as well as hidden, so nothing tinted is left once the view is
            // shown again with new settings.
            dimView.setBackgroundColor(0x00000000);
            dimView.setVisibility(View.GONE);
        }

        boolean hudOn = Prefs.getHudMode(this) != Prefs.HUD_OFF;
        // Hiding the root when neither part is needed leaves an empty full-screen overlay with
        // nothing drawn.
        overlayRoot.setVisibility(dimActive || hudOn ? View.VISIBLE : View.GONE);

        // Only the log line is skipped for a repeated state. The views above are updated on every
        // call, so opacity or mode changes still apply.
        if (!force && lastHiddenState != null && lastHiddenState == hidden && reason.equals(lastReason)) {
            return;
        }
        lastHiddenState = hidden;
        lastReason = reason;
        Log.i(TAG, "Overlay " + (hidden ? "HIDDEN" : "SHOWN") + " (" + reason + ")"
                + " top=" + currentPkg + "/" + currentCls
                + " opacity=" + opacityPct
                + ("video-osd".equals(reason)
                    ? " hold=" + Prefs.getOsdHoldSec(this) + "s" : ""));
    }

    private void updateHud(long now, boolean force) {
        // The HUD views only exist after ensureOverlayAttached. Until then the call does nothing.
        if (hudBox == null) return;
        int hudMode = Prefs.getHudMode(this);
        if (hudMode == Prefs.HUD_OFF) {
            hudBox.setVisibility(View.GONE);
            return;
        }
        hudBox.setVisibility(View.VISIBLE);

        // Mode 1 shows both lines, 2 the clock only, 3 the speed only. Any other nonzero value
        // shows the box with neither line.
        boolean showClock = (hudMode == Prefs.HUD_CLOCK_SPEED || hudMode == Prefs.HUD_CLOCK_ONLY);
        boolean showSpeed = (hudMode == Prefs.HUD_CLOCK_SPEED || hudMode == Prefs.HUD_SPEED_ONLY);
        hudClockText.setVisibility(showClock ? View.VISIBLE : View.GONE);
        hudSpeedText.setVisibility(showSpeed ? View.VISIBLE : View.GONE);

        int pos = Prefs.getHudPos(this);
        // Layout is only redone when the stored position changes, not on every poll.
        if (force || pos != lastHudPos) {
            lastHudPos = pos;
            applyHudPosition(pos);
        }

        // The text updates are throttled to HUD_INTERVAL_MS, while the visibility and position
        // above still follow Prefs on every call.
        if (!force && (now - lastHudUpdateMs) < HUD_INTERVAL_MS) return;
        if (showClock) hudClockText.setText(clockFormat.format(new Date(now)));
        // The byte count is read even when speed is hidden, so turning speed on later has a recent
        // baseline.
        long rx = TrafficStats.getTotalRxBytes();
        if (showSpeed) {
            long bps = 0L;
            // A rate needs a valid current count, a previous count and a previous update time.
            // Otherwise the text shows 0.
            if (rx >= 0 && lastRxBytes >= 0 && lastHudUpdateMs > 0) {
                long dMs = now - lastHudUpdateMs;
                long dRx = rx - lastRxBytes;
                // Example: 3,145,728 bytes received over 1,000 ms gives 3,145,728 B/s, shown as
                // 3.0 MB/s. A lower count, as after a counter reset, stays at 0.
                if (dRx > 0 && dMs > 0) bps = (dRx * 1000L) / dMs;
            }
            hudSpeedText.setText(formatSpeed(bps));
        }
        // The baseline is stored even when rx is negative, which makes the next rate fall back to
        // 0.
        lastRxBytes = rx;
        lastHudUpdateMs = now;
    }

    private static String formatSpeed(long bytesPerSec) {
        // Anything under 1 KB/s, including 0, is shown as 0 KB/s.
        if (bytesPerSec < 1024L) return "↓ 0 KB/s";
        if (bytesPerSec < 1024L * 1024L) return "↓ " + (bytesPerSec / 1024L) + " KB/s";
        // Example: 1,572,864 B/s gives 1.5. Locale.US keeps the decimal point a dot.
        double mb = bytesPerSec / (1024.0 * 1024.0);
        return String.format(Locale.US, "↓ %.1f MB/s", mb);
    }

    private void applyHudPosition(int pos) {
        if (hudBox == null) return;
        int gravity;
        int textGravity;
        // Position 0 and any unknown value place the box at the top end corner. The text alignment
        // follows the horizontal side.
        switch (pos) {
            case Prefs.POS_TOP_LEFT:
                gravity = Gravity.TOP | Gravity.START;
                textGravity = Gravity.START;
                break;
            case Prefs.POS_BOTTOM_RIGHT:
                gravity = Gravity.BOTTOM | Gravity.END;
                textGravity = Gravity.END;
                break;
            case Prefs.POS_BOTTOM_LEFT:
                gravity = Gravity.BOTTOM | Gravity.START;
                textGravity = Gravity.START;
                break;
            case Prefs.POS_TOP_CENTER:
                gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                textGravity = Gravity.CENTER_HORIZONTAL;
                break;
            case Prefs.POS_BOTTOM_CENTER:
                gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                textGravity = Gravity.CENTER_HORIZONTAL;
                break;
            default:
                gravity = Gravity.TOP | Gravity.END;
                textGravity = Gravity.END;
                break;
        }
        // The cast assumes hudBox was added to the FrameLayout root, which ensureOverlayAttached
        // does.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) hudBox.getLayoutParams();
        if (lp != null) { lp.gravity = gravity; hudBox.setLayoutParams(lp); }
        hudBox.setGravity(textGravity);
        hudClockText.setGravity(textGravity);
        hudSpeedText.setGravity(textGravity);
    }

    private void ensureOverlayAttached() {
        // The window is only built once. removeOverlay nulls overlayRoot so a later start builds a
        // new one.
        if (overlayRoot != null || windowManager == null) return;

        // Full-screen container; transparent by default. We put the dim view
        // and the HUD box (clock + net speed) inside it.
        overlayRoot = new FrameLayout(this);

        // The dim view is added first so it is drawn below the HUD box.
        dimView = new View(this);
        overlayRoot.addView(dimView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // ----- HUD: clock + network speed (compact pill) -----
        hudBox = new LinearLayout(this);
        hudBox.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable hudBg = new GradientDrawable();
        hudBg.setColor(0x88000000); // 53% black so it's readable on any background
        hudBg.setCornerRadius(dp(8));
        hudBg.setStroke(dp(1), 0x33FFFFFF);
        hudBox.setBackground(hudBg);
        hudBox.setPadding(dp(10), dp(4), dp(10), dp(4));

        hudClockText = new TextView(this);
        hudClockText.setTextColor(0xFFD0D5DD);
        hudClockText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        hudClockText.setTypeface(Typeface.DEFAULT_BOLD);
        hudClockText.setIncludeFontPadding(false);

        hudSpeedText = new TextView(this);
        hudSpeedText.setTextColor(0xFF9EE6C0);
        hudSpeedText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        hudSpeedText.setTypeface(Typeface.DEFAULT_BOLD);
        hudSpeedText.setIncludeFontPadding(false);
        LinearLayout.LayoutParams speedLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        speedLp.topMargin = dp(2);
        hudSpeedText.setLayoutParams(speedLp);

        hudBox.addView(hudClockText);
        hudBox.addView(hudSpeedText);

        FrameLayout.LayoutParams hudLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // The margins keep the box off the screen edges in every corner. With density 1.5, dp(18)
        // is 27 px.
        hudLp.setMargins(dp(18), dp(14), dp(18), dp(14));
        overlayRoot.addView(hudBox, hudLp);
        // Position is applied from prefs by the next updateHud call
        lastHudPos = -1;

        // With these flags the window never takes focus or touches, so remote keys and input go to
        // the app underneath. It may also extend beyond the normal screen bounds.
        int flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;

        // This window type needs overlay permission, which onStartCommand checks before this
        // method is called.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                flags,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.START;
        // On API 28 and above this also lets the window cover cutout areas on the short edges.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            params.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }

        // addView makes the window visible at once. Its dim and HUD state are set by the next
        // applyAppearance and updateHud calls.
        windowManager.addView(overlayRoot, params);
    }

    private void removeOverlay() {
        if (overlayRoot != null && windowManager != null) {
            try {
                windowManager.removeViewImmediate(overlayRoot);
            } catch (IllegalArgumentException ignored) {
                // View already detached; safe to ignore.
            }
            // The view fields are nulled even if removal threw, so later calls see the detached
            // state and ensureOverlayAttached can build a fresh window.
            overlayRoot = null;
            dimView = null;
            hudBox = null;
            hudClockText = null;
            hudSpeedText = null;
        }
        // The tracking fields are reset even with no window, so the first state applied after
        // re-attaching is always logged and positioned.
        lastHiddenState = null;
        lastReason = "";
        lastHudPos = -1;
    }

    private void createNotificationChannel() {
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm == null) return;
        // Minimum importance keeps the persistent foreground notification as quiet as possible.
        // Creating the same channel again does not create a duplicate.
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "TV Dimmer Overlay",
                NotificationManager.IMPORTANCE_MIN);
        channel.setShowBadge(false);
        nm.createNotificationChannel(channel);
    }

    private Notification buildNotification() {
        Intent intent = new Intent(this, MainActivity.class);
        // FLAG_UPDATE_CURRENT reuses the same request code 0, so repeated builds refresh one
        // PendingIntent instead of adding new ones.
        PendingIntent pi = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        int pct = Prefs.getOpacity(this);
        // The notification text is chosen from Prefs.isVietnamese. Its opacity figure is only read
        // when the notification is built in onStartCommand.
        boolean vn = Prefs.isVietnamese(this);
        String title = vn ? "TV Dimmer đang hoạt động" : "TV Dimmer active";
        String text = (vn ? "Lớp phủ " : "Overlay ") + pct + "%";
        return new Notification.Builder(this, CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentIntent(pi)
                .setOngoing(true)
                .build();
    }

    /** dp(value) = round(value * displayDensity). */
    private int dp(int v) {
        // Example: with density 2.0, dp(8) returns 16. Math.round rounds halves up, so dp(1) at
        // density 1.5 gives 2.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
}
