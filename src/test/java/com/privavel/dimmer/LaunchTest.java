/*
 * Launches MainActivity from the manifest's leanback launch intent and checks where the start ends
 * up. With all grants, the settings screen stays open and OverlayService is started. With a grant
 * missing, the activity finishes and hands over to SetupActivity.
 */
package com.privavel.dimmer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app as a TV launcher does: from the launcher intent that the manifest declares. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private MainActivity launch() {
        Intent intent = app.getPackageManager().getLeanbackLaunchIntentForPackage(app.getPackageName());
        // Fails if the manifest's leanback launcher entry resolves to any other activity.
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // setup() runs create, start and resume, so whatever the activity does on launch has run
        // before the checks.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    @Test
    public void withAllGrantsShowsSettingsAndStartsOverlay() {
        Grants.all();
        MainActivity main = launch();
        assertFalse(main.isFinishing());
        Screens.text(main, "TV Dimmer — Overlay & Live HUD");
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(OverlayService.class.getName(), service.getComponent().getClassName());
    }

    @Test
    public void withAGrantMissingHandsOverToSetup() {
        // Only usage access is withheld, which is enough to send the launch to setup.
        Grants.set(true, false, true);
        MainActivity main = launch();
        assertTrue(main.isFinishing());
        assertEquals(SetupActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
