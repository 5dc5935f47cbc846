/*
 * Brings the overlay back after the TV boots when "Start on TV Boot" (Prefs.isAutoStart) is on.
 * The start follows MainActivity.syncService: only when the overlay is enabled or the HUD is on,
 * and only with the overlay grant, since OverlayService would otherwise stop without ever
 * calling startForeground.
 */
package com.privavel.dimmer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Prefs.isAutoStart(context)) return;
        boolean shouldStart = Prefs.isEnabled(context) || Prefs.getHudMode(context) != Prefs.HUD_OFF;
        if (shouldStart && Prefs.hasOverlay(context)) {
            context.startForegroundService(new Intent(context, OverlayService.class));
        }
    }
}
