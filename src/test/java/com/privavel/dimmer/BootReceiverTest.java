/*
 * Checks that the boot broadcast starts OverlayService only when auto-start is on. Each test sets
 * its preferences, sends ACTION_BOOT_COMPLETED through the app, runs the main looper and then
 * reads the next service start, which is null when none was made.
 */
package com.privavel.dimmer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Intent boot() {
        // Only the overlay grant is given, since that is the one grant BootReceiver checks; usage
        // access and accessibility stay off.
        Grants.set(true, false, false);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void bootStartsTheOverlayWithAutoStartOn() {
        Prefs.setEnabled(app, false);
        assertEquals("HUD alone is enough", OverlayService.class.getName(), boot().getComponent().getClassName());
    }

    @Test
    public void bootStartsNothingWithAutoStartOff() {
        Prefs.setAutoStart(app, false);
        // Auto-start off wins even though the overlay grant is present.
        assertNull(boot());
    }
}
