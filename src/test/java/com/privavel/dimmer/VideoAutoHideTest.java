/*
 * Robolectric tests check when the overlay service's dim view is hidden over video and when it is
 * shown again. Each test starts the service and grabs its dim view. It then feeds in
 * foreground-app events through the shadow usage stats manager, static notify calls, an
 * accessibility root node or the music-active flag. Next it advances the main looper's virtual
 * clock so the service's scheduled work runs, and checks the view. Hidden means View.GONE, not
 * INVISIBLE.
 */
package com.privavel.dimmer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.time.Duration;

/** The dim layer over video: hidden on a player screen, shown again for the remote's OSD. */
@RunWith(RobolectricTestRunner.class)
public class VideoAutoHideTest {
    private ServiceController<OverlayService> overlay;
    private ServiceController<OsdAccessibilityService> accessibility;
    private View dim;

    @Before
    public void start() {
        // Permissions are granted before the service is created, so it starts with full access and
        // adds its overlay window.
        Grants.all();
        overlay = Robolectric.buildService(OverlayService.class).create().startCommand(0, 1);
        // Every assertion reads this one view, taken from the first window in the list, so the
        // tests assume the dim layer is that first window.
        dim = Screens.dimView(Screens.windows().get(0));
    }

    @After
    public void stop() {
        overlay.destroy();
        // Only the controls-visible test builds the accessibility service, so the other tests
        // leave this field null.
        if (accessibility != null) accessibility.destroy();
    }

    private static void idle(long ms) {
        // idleFor moves the looper's fake clock and runs every task due within that span, so timed
        // holds can be checked without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void foreground(String pkg, String cls) {
        UsageStatsManager usage = RuntimeEnvironment.getApplication().getSystemService(UsageStatsManager.class);
        // The event is stamped with the shadow clock's current time, so it counts as the newest
        // move to the foreground.
        shadowOf(usage).addEvent(ShadowUsageStatsManager.EventBuilder.buildEvent()
                .setPackage(pkg).setClass(cls).setTimeStamp(ShadowSystem.currentTimeMillis())
                .setEventType(UsageEvents.Event.MOVE_TO_FOREGROUND).build());
        // The 500 ms of looper time lets the service act on the new event before the caller
        // asserts.
        idle(500);
    }

    private void assertDim(boolean shown) {
        assertEquals(shown ? View.VISIBLE : View.GONE, dim.getVisibility());
    }

    @Test
    public void playerHidesDimAndLauncherShowsIt() {
        assertDim(true);
        foreground("com.netflix.ninja", "com.netflix.ninja.PlayerActivity");
        assertDim(false);
        foreground("com.spocky.projengmenu", "com.spocky.projengmenu.ui.home.MainActivity");
        assertDim(true);
        foreground("org.videolan.vlc", "org.videolan.vlc.gui.video.VideoPlayerActivity");
        assertDim(false);
        foreground("com.android.tv.settings", "com.android.tv.settings.MainSettings");
        assertDim(true);
    }

    @Test
    public void smartModeShowsDimForTheOsdHoldAfterARemoteKey() {
        foreground("com.netflix.ninja", "com.netflix.ninja.PlayerActivity");
        OverlayService.notifyRemoteKeyPressed();
        idle(0);
        assertDim(true);
        // The dim is still shown at 5.5 s and gone by 6.5 s, so the hold after a key ends in that
        // window.
        idle(5500);
        assertDim(true);
        idle(1000);
        assertDim(false);

        OverlayService.notifyRemoteKeyPressed();
        idle(0);
        assertDim(true);
        // Back hides the dim within a second, well before the hold would run out.
        OverlayService.notifyBackPressed();
        idle(1000);
        assertDim(false);

        // With this mode a remote key no longer brings the dim back.
        Prefs.setVideoHideMode(RuntimeEnvironment.getApplication(), Prefs.VIDEO_HIDE_ALWAYS);
        OverlayService.notifyRemoteKeyPressed();
        idle(0);
        assertDim(false);
    }

    @Test
    public void visiblePlayerControlsKeepDimShown() {
        foreground("com.netflix.ninja", "com.netflix.ninja.PlayerActivity");
        assertDim(false);
        accessibility = Robolectric.buildService(OsdAccessibilityService.class).create();
        accessibility.get().onServiceConnected();
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        root.setPackageName("com.netflix.ninja");
        root.setClassName("android.widget.SeekBar");
        root.setVisibleToUser(true);
        // A visible SeekBar node from the player's package counts as on-screen controls.
        shadowOf(accessibility.get()).setRootInActiveWindow(root);
        idle(500);
        assertDim(true);
    }

    private void assertVideo(boolean video, String pkg, String cls) {
        OverlayService.notifyWindowChanged(pkg, cls);
        idle(0);
        // The message names the package and class, so a failure shows which case broke; video true
        // expects GONE.
        assertEquals(pkg + "/" + cls, video ? View.GONE : View.VISIBLE, dim.getVisibility());
    }

    @Test
    public void videoScreenRules() {
        AudioManager audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        // Music stays active for every case in the first block.
        shadowOf(audio).setIsMusicActive(true);
        assertVideo(false, "com.spocky.projengmenu", "com.spocky.projengmenu.PlayerActivity");
        assertVideo(false, "org.smarttube.stable", "org.smarttube.stable.ui.SplashActivity");
        assertVideo(true, "org.smarttube.beta", "org.smarttube.beta.ui.PlaybackActivity");
        assertVideo(false, "com.google.android.apps.mediashell", "com.google.android.apps.mediashell.SettingsActivity");
        assertVideo(true, "com.google.android.apps.mediashell", "com.google.android.apps.mediashell.MediaShellActivity");
        assertVideo(true, "com.ionitech.airscreen", "com.ionitech.airscreen.MainActivity");
        assertVideo(true, "com.example.miracast", "com.example.miracast.SinkActivity");
        assertVideo(true, "com.tiktok.tv", "com.tiktok.tv.MainActivity");
        assertVideo(false, "com.example.unknown", "com.example.unknown.PlayerActivity");
        assertVideo(true, "com.netflix.ninja", "com.netflix.ninja.HomeActivity");

        // After the last video screen, the dim stays hidden for a second once music stops and is
        // back within the next second.
        shadowOf(audio).setIsMusicActive(false);
        idle(1000);
        assertDim(false);
        idle(1000);
        assertDim(true);
        assertVideo(true, "is.xyz.mpv", "is.xyz.mpv.MPVWatchActivity");
    }
}
