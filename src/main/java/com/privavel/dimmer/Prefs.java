/*
 * Stores the dimmer's settings (on/off, overlay opacity, tint mode, auto start, video hide mode,
 * OSD hold time, HUD mode and position, UI language) in one private SharedPreferences file, and
 * turns opacity and mode into an ARGB overlay color. Every getter clamps or replaces an
 * out-of-range stored value, and every setter clamps before writing, so callers always get a
 * usable index or value. The label getters pick English or Vietnamese arrays by the saved
 * language. The permission checks combine overlay, usage-stats and accessibility state into one
 * readiness test.
 */
package com.privavel.dimmer;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

/**
 * Lưu trạng thái/độ mờ/mode/ngôn ngữ vào SharedPreferences.
 */
public final class Prefs {

    private Prefs() {}

    private static final String PREF_NAME = "dimmer_prefs";
    /**
     * These strings are the keys actually saved on disk; renaming one makes the old saved value
     * unreachable, so reads fall back to their defaults.
     */
    private static final String KEY_ENABLED = "enabled";
    private static final String KEY_OPACITY = "opacity";
    private static final String KEY_MODE = "mode";
    private static final String KEY_AUTO_START = "auto_start";
    private static final String KEY_VIDEO_HIDE_MODE = "video_hide_mode";
    private static final String KEY_OSD_HOLD_SEC = "osd_hold_sec";
    private static final String KEY_HUD_MODE = "hud_mode";
    private static final String KEY_LANG = "lang";

    public static final String LANG_EN = "en";
    public static final String LANG_VI = "vi";

    /**
     * Opacity is a percent of black coverage; the 0..70 range is enforced by clampOpacity.
     */
    public static final int DEFAULT_OPACITY = 25;
    public static final int MAX_OPACITY = 70;

    public static final int DEFAULT_OSD_HOLD_SEC = 6;
    public static final int MIN_OSD_HOLD_SEC = 2;
    public static final int MAX_OSD_HOLD_SEC = 20;

    public static final int HUD_OFF = 0;
    public static final int HUD_CLOCK_SPEED = 1;
    public static final int HUD_CLOCK_ONLY = 2;
    public static final int HUD_SPEED_ONLY = 3;

    public static final int VIDEO_HIDE_OFF = 0;
    public static final int VIDEO_HIDE_ALWAYS = 1;
    public static final int VIDEO_HIDE_SMART = 2;

    /**
     * Index i labels tint mode i, so the order must match MODE_RGB, and each label array must be
     * as long as MODE_RGB because clampMode bounds the index by that length.
     */
    private static final String[] MODE_LABELS_EN = {
            "Neutral Black (Pure Black)",
            "Soft Green (Anti-Purple)",
            "Warm",
            "Soft Grey"
    };
    private static final String[] MODE_LABELS_VI = {
            "Đen trung tính (Giữ nền đen)",
            "Lọc tím nhẹ",
            "Ấm dịu",
            "Xám nhẹ"
    };

    private static final String[] VIDEO_HIDE_LABELS_EN = {
            "OFF (Always On)",
            "Always Hide",
            "Smart (Dim on Controls)"
    };
    private static final String[] VIDEO_HIDE_LABELS_VI = {
            "TẮT (Luôn phủ)",
            "Luôn ẩn khi phát",
            "Thông minh (Phủ khi bấm menu/tua)"
    };

    /**
     * Each label array is indexed by the HUD_* or POS_* constant values, so its order must follow
     * those constants.
     */
    private static final String[] HUD_MODE_LABELS_EN = {"OFF", "Clock + Net Speed", "Clock Only", "Net Speed Only"};
    private static final String[] HUD_MODE_LABELS_VI = {"TẮT", "Giờ + Tốc độ mạng", "Chỉ hiện giờ", "Chỉ hiện tốc độ mạng"};
    private static final String[] HUD_POS_LABELS_EN = {"Top Right", "Top Left", "Bottom Right", "Bottom Left", "Top Center", "Bottom Center"};
    private static final String[] HUD_POS_LABELS_VI = {"Trên phải", "Trên trái", "Dưới phải", "Dưới trái", "Trên giữa", "Dưới giữa"};

    /**
     * Only the low 24 bits may be used, because computeOverlayColor ORs these values under the
     * alpha byte.
     */
    private static final int[] MODE_RGB = {
            0x000000, // Neutral Black
            0x001200, // Soft Green
            0x160C00, // Warm
            0x141414  // Soft Grey
    };

    private static SharedPreferences prefs(Context ctx) {
        // Going through the application context means every caller, whatever Context it holds,
        // reads and writes the same file.
        return ctx.getApplicationContext()
                .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    // ---- Trạng thái bật/tắt ----

    public static boolean isEnabled(Context ctx) {
        // A fresh install counts as enabled until setEnabled(false) is saved.
        return prefs(ctx).getBoolean(KEY_ENABLED, true);
    }

    public static void setEnabled(Context ctx, boolean enabled) {
        prefs(ctx).edit().putBoolean(KEY_ENABLED, enabled).apply();
    }

    // ---- Độ mờ 0..70 ----

    public static int getOpacity(Context ctx) {
        // The stored value is clamped again on read, so a value outside 0..70 already in the file
        // still comes back in range.
        return clampOpacity(prefs(ctx).getInt(KEY_OPACITY, DEFAULT_OPACITY));
    }

    public static void setOpacity(Context ctx, int opacity) {
        prefs(ctx).edit().putInt(KEY_OPACITY, clampOpacity(opacity)).apply();
    }

    // ---- Mode/tint ----

    public static int getMode(Context ctx) {
        return clampMode(prefs(ctx).getInt(KEY_MODE, 0));
    }

    public static void setMode(Context ctx, int mode) {
        prefs(ctx).edit().putInt(KEY_MODE, clampMode(mode)).apply();
    }

    // ---- Auto start ----

    public static boolean isAutoStart(Context ctx) {
        return prefs(ctx).getBoolean(KEY_AUTO_START, true);
    }

    public static void setAutoStart(Context ctx, boolean value) {
        prefs(ctx).edit().putBoolean(KEY_AUTO_START, value).apply();
    }

    // ---- Video hide mode: OFF / Always / Smart ----

    public static int getVideoHideMode(Context ctx) {
        // A stored value outside 0..2 reads as SMART rather than being clamped, while the setter
        // clamps, e.g. setVideoHideMode(5) saves ALWAYS's neighbour SMART (2) and
        // setVideoHideMode(-1) saves OFF.
        int mode = prefs(ctx).getInt(KEY_VIDEO_HIDE_MODE, VIDEO_HIDE_SMART);
        if (mode < VIDEO_HIDE_OFF || mode > VIDEO_HIDE_SMART) return VIDEO_HIDE_SMART;
        return mode;
    }

    public static void setVideoHideMode(Context ctx, int mode) {
        int m = Math.max(VIDEO_HIDE_OFF, Math.min(VIDEO_HIDE_SMART, mode));
        prefs(ctx).edit().putInt(KEY_VIDEO_HIDE_MODE, m).apply();
    }

    // ---- OSD Hold Time (Thời gian giữ nút OSD) ----

    public static int clampOsdHoldSec(int sec) {
        // Examples: 0 becomes 2, 6 stays 6, 30 becomes 20.
        if (sec < MIN_OSD_HOLD_SEC) return MIN_OSD_HOLD_SEC;
        return Math.min(sec, MAX_OSD_HOLD_SEC);
    }

    public static int getOsdHoldSec(Context ctx) {
        return clampOsdHoldSec(prefs(ctx).getInt(KEY_OSD_HOLD_SEC, DEFAULT_OSD_HOLD_SEC));
    }

    public static void setOsdHoldSec(Context ctx, int sec) {
        prefs(ctx).edit().putInt(KEY_OSD_HOLD_SEC, clampOsdHoldSec(sec)).apply();
    }

    public static long getOsdHoldMs(Context ctx) {
        // The result always lies between 2000 and 20000 ms, with 6000 ms by default.
        return getOsdHoldSec(ctx) * 1000L;
    }

    public static int getHudMode(Context ctx) {
        // As with the video hide mode, an out-of-range stored value falls back to the default
        // HUD_CLOCK_SPEED, while setHudMode(-3) would clamp and save HUD_OFF.
        int mode = prefs(ctx).getInt(KEY_HUD_MODE, HUD_CLOCK_SPEED);
        if (mode < HUD_OFF || mode > HUD_SPEED_ONLY) return HUD_CLOCK_SPEED;
        return mode;
    }

    public static void setHudMode(Context ctx, int mode) {
        int m = Math.max(HUD_OFF, Math.min(HUD_SPEED_ONLY, mode));
        prefs(ctx).edit().putInt(KEY_HUD_MODE, m).apply();
    }

    private static final String KEY_HUD_POS = "hud_pos";
    public static final int POS_TOP_RIGHT = 0;
    public static final int POS_TOP_LEFT = 1;
    public static final int POS_BOTTOM_RIGHT = 2;
    public static final int POS_BOTTOM_LEFT = 3;
    public static final int POS_TOP_CENTER = 4;
    public static final int POS_BOTTOM_CENTER = 5;

    public static int getHudPos(Context ctx) {
        // An invalid stored position falls back to top right, and setHudPos clamps to 0..5.
        int pos = prefs(ctx).getInt(KEY_HUD_POS, POS_TOP_RIGHT);
        if (pos < POS_TOP_RIGHT || pos > POS_BOTTOM_CENTER) return POS_TOP_RIGHT;
        return pos;
    }

    public static void setHudPos(Context ctx, int pos) {
        int p = Math.max(POS_TOP_RIGHT, Math.min(POS_BOTTOM_CENTER, pos));
        prefs(ctx).edit().putInt(KEY_HUD_POS, p).apply();
    }

    // ---- Ngôn ngữ: en / vi (mặc định EN) ----

    public static String getLanguage(Context ctx) {
        // Any value other than "vi", including a missing or null one, is treated as English, and
        // setLanguage normalizes the same way before saving.
        String l = prefs(ctx).getString(KEY_LANG, LANG_EN);
        return LANG_VI.equals(l) ? LANG_VI : LANG_EN;
    }

    public static void setLanguage(Context ctx, String lang) {
        String l = LANG_VI.equals(lang) ? LANG_VI : LANG_EN;
        prefs(ctx).edit().putString(KEY_LANG, l).apply();
    }

    public static boolean isVietnamese(Context ctx) {
        return LANG_VI.equals(getLanguage(ctx));
    }

    /** Nhãn mode theo ngôn ngữ đang chọn. */
    public static String[] getModeLabels(Context ctx) {
        return isVietnamese(ctx) ? MODE_LABELS_VI : MODE_LABELS_EN;
    }

    public static String[] getVideoHideLabels(Context ctx) {
        return isVietnamese(ctx) ? VIDEO_HIDE_LABELS_VI : VIDEO_HIDE_LABELS_EN;
    }

    public static String[] getHudModeLabels(Context ctx) {
        return isVietnamese(ctx) ? HUD_MODE_LABELS_VI : HUD_MODE_LABELS_EN;
    }

    public static String[] getHudPosLabels(Context ctx) {
        return isVietnamese(ctx) ? HUD_POS_LABELS_VI : HUD_POS_LABELS_EN;
    }

    // ---- Kiểm tra quyền ----

    /** Kiểm tra khả năng vẽ đè. */
    public static boolean hasOverlay(Context ctx) {
        return Settings.canDrawOverlays(ctx);
    }

    public static boolean hasUsageStats(Context ctx) {
        // Only MODE_ALLOWED counts as granted, so MODE_DEFAULT or MODE_IGNORED, like a missing
        // AppOpsManager, returns false.
        AppOpsManager ops = (AppOpsManager) ctx.getSystemService(Context.APP_OPS_SERVICE);
        if (ops == null) return false;
        int mode = ops.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), ctx.getPackageName());
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    /** Accessibility service đã bật (tick trong Settings) chưa. */
    public static boolean hasAccessibility(Context ctx) {
        // A running service is accepted at once. Otherwise the global accessibility flag must be 1
        // and the enabled-services string must contain this package name, and any exception while
        // reading settings counts as not enabled.
        if (OsdAccessibilityService.isRunning()) return true;
        try {
            int on = Settings.Secure.getInt(ctx.getContentResolver(),
                    Settings.Secure.ACCESSIBILITY_ENABLED, 0);
            if (on != 1) return false;
            String list = Settings.Secure.getString(ctx.getContentResolver(),
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            return list != null && list.contains(ctx.getPackageName());
        } catch (Exception e) {
            return false;
        }
    }

    /** Đủ quyền chạy? overlay + usage + accessibility. */
    public static boolean hasAllRequired(Context ctx) {
        // The && chain stops at the first missing permission, so the later checks run only when
        // the earlier ones pass.
        return hasOverlay(ctx) && hasUsageStats(ctx) && hasAccessibility(ctx);
    }

    // ---- Tính màu & cap sáng ----

    public static int clampOpacity(int p) {
        // Examples: -5 becomes 0, 40 stays 40, 90 becomes 70.
        if (p < 0) return 0;
        return Math.min(p, MAX_OPACITY);
    }

    public static int clampMode(int m) {
        if (m < 0) return 0;
        // Out-of-range modes snap to the nearest end, e.g. -1 becomes 0 and 9 becomes 3 with the
        // four current entries, so MODE_RGB[mode] is never out of bounds.
        if (m >= MODE_RGB.length) return MODE_RGB.length - 1;
        return m;
    }

    /**
     * Tính màu overlay ARGB; alpha giới hạn tối đa 210.
     */
    public static int computeOverlayColor(int opacity, int mode) {
        opacity = clampOpacity(opacity);
        mode = clampMode(mode);

        // The percent is scaled to 0..255. For opacity 25 this gives round(63.75) = 64 (0x40), and
        // for opacity 70 it gives round(178.5) = 179.
        int alpha = Math.round(opacity * 255f / 100f);
        if (alpha < 0) alpha = 0;
        if (alpha > 210) alpha = 210;

        // Alpha fills the top byte and the tint fills the RGB bytes, e.g. opacity 25 with mode 2
        // gives 0x40160C00.
        return (alpha << 24) | MODE_RGB[mode];
    }

    /** Trần độ sáng ước tính (0..255) của màu trắng dưới lớp phủ. */
    public static int estimateMaxWhite(int opacity) {
        opacity = clampOpacity(opacity);
        // The brightness left for pure white is the uncovered share of 255, e.g. opacity 25 gives
        // round(191.25) = 191 and opacity 70 gives round(76.5) = 77.
        return Math.round((100 - opacity) * 255f / 100f);
    }
}
