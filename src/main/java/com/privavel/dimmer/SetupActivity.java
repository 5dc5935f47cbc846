/*
 * A setup screen that keeps the user out of MainActivity until Prefs reports three grants: drawing
 * over other apps, usage access and the accessibility service. onCreate and onResume both ask
 * Prefs.hasAllRequired and go straight on when it is true. Otherwise buildUi constructs the whole
 * view tree in code once and stores the text views in fields, and refreshUi rewrites every label,
 * badge and button from the current grant and language state. Every card and action button sends
 * both taps and remote Center/Enter presses to one Runnable through handleActionKey. Settings
 * intents go through launchSettingsSafe, so a screen the device lacks produces a toast instead of
 * a crash.
 */
package com.privavel.dimmer;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * All view fields are assigned only inside buildUi, and refreshUi dereferences every one of them,
 * so refreshUi must never run before setContentView(buildUi()) has happened.
 */
public class SetupActivity extends Activity {
    private TextView headerTitle;
    private TextView headerSubtitle;
    private TextView overlayTitle;
    private TextView overlayDesc;
    private TextView overlayStatus;
    private TextView usageTitle;
    private TextView usageDesc;
    private TextView usageStatus;
    private TextView a11yTitle;
    private TextView a11yDesc;
    private TextView a11yStatus;
    private TextView adbTitle;

    private TextView continueBtn;
    private TextView langBtn;

    /**
     * Kept as a field only so onCreate can give it initial focus, which gives a remote user a
     * starting point for D-pad navigation.
     */
    private LinearLayout cardOverlay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Returning before building the UI leaves every field null, which is harmless here:
        // calling finish inside onCreate sends the activity straight to onDestroy, so onResume and
        // refreshUi never run.
        if (Prefs.hasAllRequired(this)) {
            openMain();
            return;
        }

        setContentView(buildUi());
        refreshUi();
        cardOverlay.requestFocus();
    }

    /**
     * Runs again when the user comes back from a settings screen opened by a card. A grant made
     * there is picked up, and moves the user on, without pressing Continue.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (Prefs.hasAllRequired(this)) {
            openMain();
        } else {
            refreshUi();
        }
    }

    /**
     * finish takes this screen off the back stack, so Back from the main screen does not return
     * here.
     */
    private void openMain() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    /**
     * Builds a scroll view holding a vertical column: header, three permission cards, the ADB box,
     * the action row and the footer. Texts are left empty here and filled by refreshUi, so
     * language changes only need that method.
     */
    private View buildUi() {
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Color.parseColor("#121418"));
        // Fill-viewport stretches the column to at least the screen height even when the content
        // is shorter.
        scroll.setFillViewport(true);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(28), dp(18), dp(28), dp(18));

        headerTitle = new TextView(this);
        headerTitle.setTextColor(Color.parseColor("#F3F4F6"));
        headerTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        headerTitle.setTypeface(Typeface.DEFAULT_BOLD);
        root.addView(headerTitle);

        headerSubtitle = new TextView(this);
        headerSubtitle.setTextColor(Color.parseColor("#9CA3AF"));
        headerSubtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        LinearLayout.LayoutParams subParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        subParams.topMargin = dp(4);
        subParams.bottomMargin = dp(12);
        headerSubtitle.setLayoutParams(subParams);
        root.addView(headerSubtitle);

        overlayTitle = makeCardTitle();
        overlayDesc = makeCardDesc();
        overlayStatus = makeStatusBadge();
        cardOverlay = makePermissionCard(overlayTitle, overlayDesc, overlayStatus, () -> {
            // The package: URI asks Settings to open this app's own overlay toggle rather than the
            // list of all apps.
            launchSettingsSafe(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName())));
        });
        root.addView(cardOverlay);

        usageTitle = makeCardTitle();
        usageDesc = makeCardDesc();
        usageStatus = makeStatusBadge();
        LinearLayout cardUsage = makePermissionCard(usageTitle, usageDesc, usageStatus, () -> {
            launchSettingsSafe(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
        });
        root.addView(cardUsage);

        a11yTitle = makeCardTitle();
        a11yDesc = makeCardDesc();
        a11yStatus = makeStatusBadge();
        LinearLayout cardA11y = makePermissionCard(a11yTitle, a11yDesc, a11yStatus, () -> {
            launchSettingsSafe(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
        });
        root.addView(cardA11y);

        // Fallback for devices that hide the settings screens. Only its title is localized; the
        // command text is fixed.
        LinearLayout adbCommandsBox = new LinearLayout(this);
        adbCommandsBox.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable adbBg = new GradientDrawable();
        adbBg.setColor(Color.parseColor("#171A21"));
        adbBg.setCornerRadius(dp(8));
        adbBg.setStroke(dp(1), Color.parseColor("#2B303B"));
        adbCommandsBox.setBackground(adbBg);
        adbCommandsBox.setPadding(dp(12), dp(8), dp(12), dp(8));
        LinearLayout.LayoutParams adbBoxParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        adbBoxParams.topMargin = dp(2);
        adbBoxParams.bottomMargin = dp(12);
        adbCommandsBox.setLayoutParams(adbBoxParams);

        adbTitle = new TextView(this);
        adbTitle.setTextColor(Color.parseColor("#D1D5DB"));
        adbTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        adbCommandsBox.addView(adbTitle);

        TextView adbCodeText = new TextView(this);
        // The commands spell out the package and service class literally, so they match only while
        // those names stay the same.
        adbCodeText.setText("adb shell appops set com.privavel.dimmer SYSTEM_ALERT_WINDOW allow\n"
                + "adb shell appops set com.privavel.dimmer GET_USAGE_STATS allow\n"
                + "adb shell settings put secure enabled_accessibility_services com.privavel.dimmer/com.privavel.dimmer.OsdAccessibilityService && adb shell settings put secure accessibility_enabled 1");
        adbCodeText.setTextColor(Color.parseColor("#93C5FD"));
        adbCodeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        adbCodeText.setTypeface(Typeface.MONOSPACE);
        LinearLayout.LayoutParams codeParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        codeParams.topMargin = dp(4);
        adbCodeText.setLayoutParams(codeParams);
        adbCommandsBox.addView(adbCodeText);

        root.addView(adbCommandsBox);

        LinearLayout actionRow = new LinearLayout(this);
        actionRow.setOrientation(LinearLayout.HORIZONTAL);
        actionRow.setGravity(Gravity.CENTER_VERTICAL);

        continueBtn = makeActionButton(true);
        // With width 0 the row is split by weight, so Continue gets 1.4 / 2.4, about 58 percent,
        // of the width left after its 10dp right margin.
        LinearLayout.LayoutParams continueParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.4f);
        continueParams.rightMargin = dp(10);
        continueBtn.setLayoutParams(continueParams);
        continueBtn.setOnClickListener(v -> tryContinue());
        // The click listener covers touch. On a remote, the key listener runs the action on
        // key-down and consumes it.
        continueBtn.setOnKeyListener((v, keyCode, event) -> handleActionKey(keyCode, event, this::tryContinue));
        actionRow.addView(continueBtn);

        langBtn = makeActionButton(false);
        langBtn.setLayoutParams(new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        langBtn.setOnClickListener(v -> toggleLanguage());
        langBtn.setOnKeyListener((v, keyCode, event) -> handleActionKey(keyCode, event, this::toggleLanguage));
        actionRow.addView(langBtn);

        root.addView(actionRow);

        TextView footer = new TextView(this);
        // The version text comes from getAppVersionName, which never throws.
        footer.setText("v" + getAppVersionName() + "  •  https://store.example/app-store/#tvdimmer");
        footer.setTextColor(Color.parseColor("#6B7280"));
        footer.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        footer.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams footParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        footParams.topMargin = dp(8);
        footer.setLayoutParams(footParams);
        root.addView(footer);

        scroll.addView(root);
        return scroll;
    }

    /**
     * The left column has width 0 and weight 1, so it takes whatever width the status badge, sized
     * to its content, leaves and keeps the badge at the right edge. The same action Runnable
     * serves both click and remote key.
     */
    private LinearLayout makePermissionCard(TextView title, TextView desc, TextView status, Runnable action) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        // Not focusable in touch mode, so one tap runs the action instead of only taking focus;
        // the remote still focuses the card and shows the focused background from
        // makeCardBackground.
        card.setFocusable(true);
        card.setFocusableInTouchMode(false);
        card.setClickable(true);
        card.setBackground(makeCardBackground());
        card.setPadding(dp(14), dp(10), dp(14), dp(10));

        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cardParams.bottomMargin = dp(8);
        card.setLayoutParams(cardParams);

        LinearLayout left = new LinearLayout(this);
        left.setOrientation(LinearLayout.VERTICAL);
        left.setLayoutParams(new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        left.addView(title);
        left.addView(desc);

        card.addView(left);
        card.addView(status);

        card.setOnClickListener(v -> action.run());
        card.setOnKeyListener((v, keyCode, event) -> handleActionKey(keyCode, event, action));
        return card;
    }

    private TextView makeCardTitle() {
        TextView t = new TextView(this);
        t.setTextColor(Color.parseColor("#F3F4F6"));
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        return t;
    }

    private TextView makeCardDesc() {
        TextView d = new TextView(this);
        d.setTextColor(Color.parseColor("#9CA3AF"));
        d.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        return d;
    }

    /**
     * Only size, weight and padding are set here; styleBadge sets text, colours and background on
     * each refresh.
     */
    private TextView makeStatusBadge() {
        TextView s = new TextView(this);
        s.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        s.setTypeface(Typeface.DEFAULT_BOLD);
        s.setPadding(dp(12), dp(6), dp(12), dp(6));
        return s;
    }

    private TextView makeActionButton(boolean primary) {
        TextView b = new TextView(this);
        b.setFocusable(true);
        b.setFocusableInTouchMode(false);
        b.setClickable(true);
        b.setGravity(Gravity.CENTER);
        b.setTextColor(Color.WHITE);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        b.setTypeface(Typeface.DEFAULT_BOLD);
        b.setPadding(dp(14), dp(10), dp(14), dp(10));
        b.setBackground(makeButtonBackground(primary));
        return b;
    }

    /**
     * A StateListDrawable uses the first entry whose state set matches. The empty set matches
     * everything, so the focused entry must be added first or the blue focus outline would never
     * appear.
     */
    private StateListDrawable makeCardBackground() {
        GradientDrawable focused = new GradientDrawable();
        focused.setColor(Color.parseColor("#252B36"));
        focused.setCornerRadius(dp(8));
        focused.setStroke(dp(2), Color.parseColor("#3B82F6"));

        GradientDrawable normal = new GradientDrawable();
        normal.setColor(Color.parseColor("#1E222A"));
        normal.setCornerRadius(dp(8));
        normal.setStroke(dp(1), Color.parseColor("#2B303B"));

        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_focused}, focused);
        states.addState(new int[]{}, normal);
        return states;
    }

    /**
     * Primary and secondary buttons differ only in fill colour. Both get the same light focus
     * stroke, so the focused control reads alike on either.
     */
    private StateListDrawable makeButtonBackground(boolean primary) {
        GradientDrawable focused = new GradientDrawable();
        focused.setColor(Color.parseColor(primary ? "#2563EB" : "#374151"));
        focused.setCornerRadius(dp(8));
        focused.setStroke(dp(2), Color.parseColor("#93C5FD"));

        GradientDrawable normal = new GradientDrawable();
        normal.setColor(Color.parseColor(primary ? "#1D4ED8" : "#1F2937"));
        normal.setCornerRadius(dp(8));
        normal.setStroke(dp(1), Color.parseColor("#374151"));

        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_focused}, focused);
        states.addState(new int[]{}, normal);
        return states;
    }

    /**
     * Only key-down events are handled, so a press does not fire again on release. Keys other than
     * Center and Enter return false, so the framework still moves focus on D-pad arrows.
     */
    private boolean handleActionKey(int keyCode, KeyEvent event, Runnable action) {
        if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            action.run();
            return true;
        }
        return false;
    }

    /**
     * On some TV builds these settings actions have no activity, and startActivity throws
     * ActivityNotFoundException. That case becomes a long toast pointing to the ADB box, in the
     * current language. Other exceptions are not caught.
     */
    private void launchSettingsSafe(Intent intent) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, Prefs.isVietnamese(this)
                    ? "TV ẩn mục cài đặt này — hãy cấp quyền bằng ADB bên dưới."
                    : "TV ROM hides this screen — please grant via ADB commands below.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Refreshing first means the badges show which grants are still missing at the moment the
     * "grant all 3" toast appears.
     */
    private void tryContinue() {
        refreshUi();
        if (Prefs.hasAllRequired(this)) {
            openMain();
        } else {
            Toast.makeText(this, Prefs.isVietnamese(this)
                    ? "Cần cấp đủ cả 3 quyền trước khi mở TV Dimmer."
                    : "Please grant all 3 permissions before opening TV Dimmer.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Any language other than Vietnamese switches to "vi", and Vietnamese switches to "en".
     * refreshUi then rewrites all text in place without recreating the activity.
     */
    private void toggleLanguage() {
        Prefs.setLanguage(this, Prefs.isVietnamese(this) ? Prefs.LANG_EN : Prefs.LANG_VI);
        refreshUi();
    }

    /**
     * Queries the three grants afresh on every call, so the badges always reflect the latest
     * state, for example after returning from Settings.
     */
    private void refreshUi() {
        boolean vi = Prefs.isVietnamese(this);
        boolean overlayGranted = Prefs.hasOverlay(this);
        boolean usageGranted = Prefs.hasUsageStats(this);
        boolean a11yGranted = Prefs.hasAccessibility(this);
        boolean allGranted = overlayGranted && usageGranted && a11yGranted;

        headerTitle.setText(vi ? "TV Dimmer — Thiết lập quyền bắt buộc" : "TV Dimmer — Setup Permissions");
        headerSubtitle.setText(vi ? "Cần cấp đủ cả 3 quyền bên dưới trước khi mở giao diện điều khiển chính."
                : "All 3 permissions are required before opening TV Dimmer.");

        overlayTitle.setText(vi ? "1. Hiển thị trên ứng dụng khác (Overlay)"
                : "1. Display Over Other Apps");
        overlayDesc.setText(vi ? "Cần để phủ lớp giảm chói và hiện đồng hồ / tốc độ mạng."
                : "Required to draw the anti-banding overlay and HUD.");
        styleBadge(overlayStatus, overlayGranted, vi);

        usageTitle.setText(vi ? "2. Quyền truy cập sử dụng (Usage Access)"
                : "2. Usage Access (Video & Cast Detection)");
        usageDesc.setText(vi ? "Cần để tự nhận biết lúc đang phát video / Cast."
                : "Required to detect active video playback and Cast sessions.");
        styleBadge(usageStatus, usageGranted, vi);

        a11yTitle.setText(vi ? "3. Trợ năng — TV Dimmer OSD Helper"
                : "3. Accessibility — TV Dimmer OSD Helper");
        a11yDesc.setText(vi ? "Cần để tự bật lớp phủ ngay khi bạn bấm tua hoặc mở menu video."
                : "Required to dim player controls immediately on remote keypress.");
        styleBadge(a11yStatus, a11yGranted, vi);

        adbTitle.setText(vi ? "Mẹo cấp nhanh qua ADB nếu TV ẩn mục cài đặt:"
                : "ADB quick setup (if Android TV hides permission screens):");

        continueBtn.setText(vi ? (allGranted ? "Mở TV Dimmer →" : "Kiểm tra lại & Tiếp tục (Thiếu quyền)")
                : (allGranted ? "Continue to TV Dimmer →" : "Verify & Continue (Missing Permissions)"));
        // The button is only dimmed, never disabled. It stays focusable and clickable, so
        // tryContinue can recheck the grants and explain what is missing.
        continueBtn.setAlpha(allGranted ? 1f : 0.7f);

        langBtn.setText(vi ? "Language: Tiếng Việt" : "Language: English");
    }

    /**
     * Each call makes a new GradientDrawable, so every badge owns its background and recolouring
     * one never changes another.
     */
    private void styleBadge(TextView badge, boolean granted, boolean vi) {
        GradientDrawable badgeBg = new GradientDrawable();
        badgeBg.setCornerRadius(dp(6));
        if (granted) {
            badge.setText(vi ? "ĐÃ CẤP ✓" : "GRANTED ✓");
            badge.setTextColor(Color.parseColor("#86EFAC"));
            badgeBg.setColor(Color.parseColor("#14532D"));
        } else {
            badge.setText(vi ? "BẮT BUỘC" : "REQUIRED");
            badge.setTextColor(Color.parseColor("#FCA5A5"));
            badgeBg.setColor(Color.parseColor("#7F1D1D"));
        }
        badge.setBackground(badgeBg);
    }

    /**
     * Reads versionName from the package manager. Any exception yields the fixed fallback string,
     * so the footer always has text.
     */
    private String getAppVersionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "1.5";
        }
    }

    /**
     * Converts dp to pixels by multiplying by display density and rounding. At density 1.5, dp(28)
     * gives 42 px; at density 0.75, dp(1) gives round(0.75) = 1.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
