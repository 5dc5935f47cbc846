/*
 * Writes the three grants into Robolectric's shadows so that a test can turn each one on or off.
 * Each call to set overwrites all three, so a test that changes one grant must still pass the
 * other two.
 */
package com.privavel.dimmer;

import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.os.Process;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

/** Sets the three grants the app asks for through Robolectric's shadows of the system services. */
final class Grants {
    private Grants() {}

    static void set(boolean overlay, boolean usage, boolean accessibility) {
        Application app = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(overlay);
        // Usage access is an app-op for this app's uid and package, and off is written as
        // MODE_IGNORED rather than left unset.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), app.getPackageName(),
                usage ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_IGNORED);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, accessibility ? 1 : 0);
        // Accessibility needs both the enabled flag and this package's helper in the services
        // list; PrefsTest shows that either one alone reads as not granted.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                accessibility ? app.getPackageName() + "/.OsdAccessibilityService" : "");
    }

    static void all() {
        set(true, true, true);
    }
}
