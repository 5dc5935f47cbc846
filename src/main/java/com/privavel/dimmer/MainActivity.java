/*
 * Shows a D-pad settings screen for an overlay and a clock/net-speed HUD. Every choice is stored
 * through Prefs, and OverlayService is then started or stopped to match. onCreate and onResume
 * first send the user to SetupActivity when required preferences are missing. Otherwise buildUi
 * creates the views once and keeps them in fields, and refreshUi rewrites all their text and
 * colours from Prefs. Each row's key and click listeners call a step or cycle method that writes
 * Prefs, then calls refreshUi and usually syncService, so Prefs is the only shared state.
 */
package com.privavel.dimmer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

public class MainActivity extends Activity {

    /**
     * Opacity values that OK/Enter and clicks cycle through. cycleOpacityPreset relies on this
     * ascending order to find the next larger value, and wraps to the first entry when none is
     * larger.
     */
    private static final int[] OPACITY_PRESETS = {15, 25, 35, 45, 55};

    /**
     * OSD hold presets in seconds, kept ascending for the same next-larger-or-wrap search in
     * cycleHoldSecPreset.
     */
    private static final int[] HOLD_SEC_PRESETS = {3, 6, 10, 15};

    /**
     * All view fields are assigned only in buildUi and read in refreshUi, so refreshUi must never
     * run before buildUi or these are null.
     */
    private TextView headerTitle;
    private TextView permissionBadge;
    private TextView enabledLabel;
    private TextView enabledValue;
    private TextView opacityLabel;
    private TextView opacityValue;
    private ProgressBar opacityBar;
    private TextView modeLabel;
    private TextView modeValue;
    private TextView videoHideLabel;
    private TextView videoHideValue;
    private TextView osdHoldLabel;
    private TextView osdHoldValue;
    private TextView hudModeLabel;
    private TextView hudModeValue;
    private TextView hudPosLabel;
    private TextView hudPosValue;
    private TextView autoStartLabel;
    private TextView autoStartValue;
    private TextView langLabel;
    private TextView langValue;
    private TextView testCaption;
    private TextView whiteBlock;
    private TextView blackBlock;
    private TextView footerHint;
    /**
     * Focusable card containers. Each row gets its own key and click listeners in buildUi.
     */
    private LinearLayout rowEnabled;
    private LinearLayout rowOpacity;
    private LinearLayout rowMode;
    private LinearLayout rowVideoHide;
    private LinearLayout rowOsdHold;
    private LinearLayout rowHudMode;
    private LinearLayout rowHudPos;
    private LinearLayout rowAutoStart;
    private LinearLayout rowLang;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Hands off to setup and finishes, so Back cannot return to this screen. The early return
        // skips buildUi, leaving every view field null.
        if (!Prefs.hasAllRequired(this)) {
            startActivity(new Intent(this, SetupActivity.class));
            finish();
            return;
        }

        // Views must exist before refreshUi fills them. On first launch onResume runs right after,
        // so refreshUi and syncService run twice; both only re-read Prefs, so repeating them is
        // harmless.
        setContentView(buildUi());
        refreshUi();
        syncService();
        // Gives the opacity row the initial D-pad focus.
        rowOpacity.requestFocus();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The check repeats on every resume, so requirements that changed while the activity was
        // in the background send the user back to setup.
        if (!Prefs.hasAllRequired(this)) {
            startActivity(new Intent(this, SetupActivity.class));
            finish();
            return;
        }
        refreshUi();
        syncService();
    }

    private View buildUi() {
        ScrollView scrollView = new ScrollView(this);
        scrollView.setBackgroundColor(Color.parseColor("#121418"));
        // Stretches the content to at least the viewport height when it is shorter than the
        // screen.
        scrollView.setFillViewport(true);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(24), dp(10), dp(24), dp(8));

        // Header Row
        LinearLayout headerRow = new LinearLayout(this);
        headerRow.setOrientation(LinearLayout.HORIZONTAL);
        headerRow.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        headerParams.bottomMargin = dp(6);
        headerRow.setLayoutParams(headerParams);

        headerTitle = new TextView(this);
        headerTitle.setTextColor(Color.parseColor("#F3F4F6"));
        headerTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        headerTitle.setTypeface(Typeface.DEFAULT_BOLD);
        // Width 0 with weight 1 gives the title all the space the badge leaves, pushing the badge
        // to the right edge.
        headerTitle.setLayoutParams(new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        headerRow.addView(headerTitle);

        permissionBadge = new TextView(this);
        permissionBadge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        permissionBadge.setPadding(dp(10), dp(3), dp(10), dp(3));
        // The badge's text, colour and background are set in refreshUi, not here.
        headerRow.addView(permissionBadge);

        root.addView(headerRow);

        // Row 1: Overlay Status
        enabledLabel = makeLabelView();
        enabledValue = makeValueView();
        rowEnabled = makeSettingRow(enabledLabel, enabledValue, null);
        // Left, Right, OK and Enter all flip the flag. syncService must follow because its start
        // decision reads isEnabled.
        rowEnabled.setOnKeyListener((v, keyCode, event) -> handleToggleRowKey(keyCode, event, () -> {
            Prefs.setEnabled(this, !Prefs.isEnabled(this));
            refreshUi();
            syncService();
        }));
        // Click path performs the same toggle for touch or pointer input.
        rowEnabled.setOnClickListener(v -> {
            Prefs.setEnabled(this, !Prefs.isEnabled(this));
            refreshUi();
            syncService();
        });
        root.addView(rowEnabled);

        // Row 2: Opacity (with progress bar)
        opacityLabel = makeLabelView();
        opacityValue = makeValueView();
        opacityBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // The bar's max is 70 and its progress is the raw opacity percentage, so any opacity of 70
        // or more shows a full bar.
        opacityBar.setMax(Prefs.MAX_OPACITY);
        LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(4));
        barParams.topMargin = dp(3);
        opacityBar.setLayoutParams(barParams);
        rowOpacity = makeSettingRow(opacityLabel, opacityValue, opacityBar);
        // Left/Right adjust opacity in steps and OK/Enter jump between presets (see
        // handleOpacityKey). A click cycles presets.
        rowOpacity.setOnKeyListener((v, keyCode, event) -> handleOpacityKey(keyCode, event));
        rowOpacity.setOnClickListener(v -> cycleOpacityPreset());
        root.addView(rowOpacity);

        // Row 3: Mode
        modeLabel = makeLabelView();
        modeValue = makeValueView();
        rowMode = makeSettingRow(modeLabel, modeValue, null);
        // The method reference adapts stepMode to IntStep: Left passes -1, and Right, OK or Enter
        // pass 1.
        rowMode.setOnKeyListener((v, keyCode, event) -> handleStepKey(keyCode, event, this::stepMode));
        rowMode.setOnClickListener(v -> stepMode(1));
        root.addView(rowMode);

        // Row 4: Video Hide Mode
        videoHideLabel = makeLabelView();
        videoHideValue = makeValueView();
        rowVideoHide = makeSettingRow(videoHideLabel, videoHideValue, null);
        rowVideoHide.setOnKeyListener((v, keyCode, event) -> handleStepKey(keyCode, event, this::stepVideoHideMode));
        rowVideoHide.setOnClickListener(v -> stepVideoHideMode(1));
        root.addView(rowVideoHide);

        // Row 5: OSD Auto-Hide Delay
        osdHoldLabel = makeLabelView();
        osdHoldValue = makeValueView();
        rowOsdHold = makeSettingRow(osdHoldLabel, osdHoldValue, null);
        // Left/Right change the delay by one second and OK/Enter cycle HOLD_SEC_PRESETS.
        rowOsdHold.setOnKeyListener((v, keyCode, event) -> handleHoldSecKey(keyCode, event));
        rowOsdHold.setOnClickListener(v -> cycleHoldSecPreset());
        root.addView(rowOsdHold);

        // Row 6: HUD Mode
        hudModeLabel = makeLabelView();
        hudModeValue = makeValueView();
        rowHudMode = makeSettingRow(hudModeLabel, hudModeValue, null);
        rowHudMode.setOnKeyListener((v, keyCode, event) -> handleStepKey(keyCode, event, this::stepHudMode));
        rowHudMode.setOnClickListener(v -> stepHudMode(1));
        root.addView(rowHudMode);

        // Row 7: HUD Position
        hudPosLabel = makeLabelView();
        hudPosValue = makeValueView();
        rowHudPos = makeSettingRow(hudPosLabel, hudPosValue, null);
        rowHudPos.setOnKeyListener((v, keyCode, event) -> handleStepKey(keyCode, event, this::stepHudPos));
        rowHudPos.setOnClickListener(v -> stepHudPos(1));
        root.addView(rowHudPos);

        // Row 8: Auto Start
        autoStartLabel = makeLabelView();
        autoStartValue = makeValueView();
        rowAutoStart = makeSettingRow(autoStartLabel, autoStartValue, null);
        // Only saves and redraws. The shown service decision in syncService does not read the
        // auto-start flag.
        rowAutoStart.setOnKeyListener((v, keyCode, event) -> handleToggleRowKey(keyCode, event, () -> {
            Prefs.setAutoStart(this, !Prefs.isAutoStart(this));
            refreshUi();
        }));
        rowAutoStart.setOnClickListener(v -> {
            Prefs.setAutoStart(this, !Prefs.isAutoStart(this));
            refreshUi();
        });
        root.addView(rowAutoStart);

        // Row 9: Language Toggle
        langLabel = makeLabelView();
        langValue = makeValueView();
        rowLang = makeSettingRow(langLabel, langValue, null);
        // Flips between the "vi" and "en" codes. syncService then re-sends the start request, or
        // stops the service, after the change.
        rowLang.setOnKeyListener((v, keyCode, event) -> handleToggleRowKey(keyCode, event, () -> {
            Prefs.setLanguage(this, Prefs.isVietnamese(this) ? Prefs.LANG_EN : Prefs.LANG_VI);
            refreshUi();
            syncService();
        }));
        rowLang.setOnClickListener(v -> {
            Prefs.setLanguage(this, Prefs.isVietnamese(this) ? Prefs.LANG_EN : Prefs.LANG_VI);
            refreshUi();
            syncService();
        });
        root.addView(rowLang);

        // Build Test Strip
        root.addView(buildTestStrip());

        // Footer Hint
        LinearLayout footRow = new LinearLayout(this);
        footRow.setOrientation(LinearLayout.HORIZONTAL);
        footRow.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams footParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        footParams.topMargin = dp(4);
        footRow.setLayoutParams(footParams);

        footerHint = new TextView(this);
        footerHint.setTextColor(Color.parseColor("#9CA3AF"));
        footerHint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        // The weight lets the hint take the free width, keeping the version text at the right end.
        footerHint.setLayoutParams(new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        footRow.addView(footerHint);

        TextView versionText = new TextView(this);
        // Built once here, not in refreshUi, so this text does not change when the language is
        // toggled.
        versionText.setText("v" + getAppVersionName() + "  •  apps.example/app-store/#tvdimmer");
        versionText.setTextColor(Color.parseColor("#6B7280"));
        versionText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        versionText.setGravity(Gravity.END);
        footRow.addView(versionText);

        root.addView(footRow);

        scrollView.addView(root);
        return scrollView;
    }

    /**
     * Puts label and value on one horizontal line inside a vertical, focusable, clickable card.
     * The label's weight of 1 pushes the value to the right, and a non-null extra view (the
     * opacity bar) is stacked under that line. The card is not focusable in touch mode, so one tap
     * runs its click listener instead of only taking focus.
     */
    private LinearLayout makeSettingRow(TextView label, TextView value, View extra) {
        LinearLayout outer = new LinearLayout(this);
        outer.setOrientation(LinearLayout.VERTICAL);
        outer.setFocusable(true);
        outer.setFocusableInTouchMode(false);
        outer.setClickable(true);
        outer.setBackground(makeCardBackground());
        outer.setPadding(dp(12), dp(5), dp(12), dp(5));
        LinearLayout.LayoutParams outerParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        outerParams.bottomMargin = dp(4);
        outer.setLayoutParams(outerParams);

        LinearLayout horizontal = new LinearLayout(this);
        horizontal.setOrientation(LinearLayout.HORIZONTAL);
        horizontal.setGravity(Gravity.CENTER_VERTICAL);
        label.setLayoutParams(new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        horizontal.addView(label);
        horizontal.addView(value);
        outer.addView(horizontal);

        if (extra != null) {
            outer.addView(extra);
        }

        return outer;
    }

    /**
     * Builds a caption over two fixed-colour blocks 24dp high. Weights 1 and 1.4 give the white
     * block 1/2.4, about 42%, of the width and the black block the rest. Texts are filled in
     * refreshUi.
     */
    private View buildTestStrip() {
        LinearLayout outer = new LinearLayout(this);
        outer.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.parseColor("#181B22"));
        bg.setCornerRadius(dp(6));
        bg.setStroke(dp(1), Color.parseColor("#2B303B"));
        outer.setBackground(bg);
        outer.setPadding(dp(10), dp(4), dp(10), dp(4));
        LinearLayout.LayoutParams outerParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        outerParams.topMargin = dp(2);
        outer.setLayoutParams(outerParams);

        testCaption = new TextView(this);
        testCaption.setTextColor(Color.parseColor("#9CA3AF"));
        testCaption.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        LinearLayout.LayoutParams capParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        capParams.bottomMargin = dp(3);
        testCaption.setLayoutParams(capParams);
        outer.addView(testCaption);

        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(24)));

        whiteBlock = new TextView(this);
        whiteBlock.setBackgroundColor(Color.WHITE);
        whiteBlock.setTextColor(Color.BLACK);
        whiteBlock.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        whiteBlock.setTypeface(Typeface.DEFAULT_BOLD);
        whiteBlock.setGravity(Gravity.CENTER);
        whiteBlock.setLayoutParams(new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
        row.addView(whiteBlock);

        blackBlock = new TextView(this);
        blackBlock.setBackgroundColor(Color.BLACK);
        blackBlock.setTextColor(Color.WHITE);
        blackBlock.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        blackBlock.setTypeface(Typeface.DEFAULT_BOLD);
        blackBlock.setGravity(Gravity.CENTER);
        blackBlock.setLayoutParams(new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT, 1.4f));
        row.addView(blackBlock);

        outer.addView(row);
        return outer;
    }

    private TextView makeLabelView() {
        TextView tv = new TextView(this);
        tv.setTextColor(Color.parseColor("#E5E7EB"));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        return tv;
    }

    private TextView makeValueView() {
        TextView tv = new TextView(this);
        tv.setTextColor(Color.parseColor("#93C5FD"));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        return tv;
    }

    /**
     * The focused entry must be added first. StateListDrawable uses the first entry that matches,
     * and the empty state set matches every state, so swapping them would hide the focus
     * highlight.
     */
    private StateListDrawable makeCardBackground() {
        GradientDrawable focused = new GradientDrawable();
        focused.setColor(Color.parseColor("#252B36"));
        focused.setCornerRadius(dp(6));
        focused.setStroke(dp(2), Color.parseColor("#3B82F6"));

        GradientDrawable normal = new GradientDrawable();
        normal.setColor(Color.parseColor("#1E222A"));
        normal.setCornerRadius(dp(6));
        normal.setStroke(dp(1), Color.parseColor("#2B303B"));

        StateListDrawable selector = new StateListDrawable();
        selector.addState(new int[]{android.R.attr.state_focused}, focused);
        selector.addState(new int[]{}, normal);
        return selector;
    }

    /**
     * Callback taking a direction of -1 or 1, so handleStepKey can drive any of the stepX methods
     * through a method reference.
     */
    private interface IntStep {
        void step(int dir);
    }

    /**
     * Acts only on ACTION_DOWN; key-up events return false. Returning true for Left/Right stops
     * focus moving sideways. Up/Down are not consumed, so focus can still move between rows.
     */
    private boolean handleToggleRowKey(int keyCode, KeyEvent event, Runnable onToggle) {
        if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                || keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            onToggle.run();
            return true;
        }
        return false;
    }

    /**
     * Same event rules as handleToggleRowKey, but Left steps backward while Right, OK and Enter
     * step forward.
     */
    private boolean handleStepKey(int keyCode, KeyEvent event, IntStep step) {
        if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            step.step(-1);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            step.step(1);
            return true;
        }
        return false;
    }

    /**
     * Left/Right move opacity by 5 points through stepOpacity; OK/Enter jump to the next preset
     * instead.
     */
    private boolean handleOpacityKey(int keyCode, KeyEvent event) {
        if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            stepOpacity(-5);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            stepOpacity(5);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            cycleOpacityPreset();
            return true;
        }
        return false;
    }

    /**
     * Left/Right change the hold by one second through stepHoldSec; OK/Enter jump to the next
     * entry of HOLD_SEC_PRESETS.
     */
    private boolean handleHoldSecKey(int keyCode, KeyEvent event) {
        if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            stepHoldSec(-1);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            stepHoldSec(1);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            cycleHoldSecPreset();
            return true;
        }
        return false;
    }

    /**
     * The sum is clamped by Prefs before storing; for example, 35 with Left gives 30 before
     * clamping. Raising opacity above 0 also turns a disabled overlay on, so the change is
     * visible.
     */
    private void stepOpacity(int delta) {
        int next = Prefs.clampOpacity(Prefs.getOpacity(this) + delta);
        Prefs.setOpacity(this, next);
        
        if (!Prefs.isEnabled(this) && next > 0) {
            Prefs.setEnabled(this, true);
        }
        
        refreshUi();
        syncService();
    }

    /**
     * Takes the first preset larger than the current value, or wraps to the first entry. For
     * example, 20 becomes 25, 35 becomes 45, and 55 or anything above becomes 15. Unlike
     * stepOpacity, this always enables the overlay.
     */
    private void cycleOpacityPreset() {
        int current = Prefs.getOpacity(this);
        int nextPreset = OPACITY_PRESETS[0];
        for (int preset : OPACITY_PRESETS) {
            if (preset > current) {
                nextPreset = preset;
                break;
            }
        }
        Prefs.setOpacity(this, nextPreset);
        
        if (!Prefs.isEnabled(this)) {
            Prefs.setEnabled(this, true);
        }
        
        refreshUi();
        syncService();
    }

    /**
     * Clamped by Prefs, so repeated Left or Right presses stop at its limits instead of wrapping.
     */
    private void stepHoldSec(int delta) {
        Prefs.setOsdHoldSec(this, Prefs.clampOsdHoldSec(Prefs.getOsdHoldSec(this) + delta));
        refreshUi();
        syncService();
    }

    /**
     * Same search as cycleOpacityPreset: 4 becomes 6, 6 becomes 10, and 15 or more wraps to 3.
     */
    private void cycleHoldSecPreset() {
        int current = Prefs.getOsdHoldSec(this);
        int nextPreset = HOLD_SEC_PRESETS[0];
        for (int preset : HOLD_SEC_PRESETS) {
            if (preset > current) {
                nextPreset = preset;
                break;
            }
        }
        Prefs.setOsdHoldSec(this, nextPreset);
        refreshUi();
        syncService();
    }

    /**
     * The label array length defines how many modes exist. Adding the length before % keeps the
     * result non-negative, because Java's % keeps the dividend's sign. With 3 modes, mode 0 and
     * dir -1 give (0 - 1 + 3) % 3 = 2, and mode 2 and dir 1 give 0. This holds while |dir| is at
     * most the length, which -1 and 1 satisfy.
     */
    private void stepMode(int dir) {
        String[] modes = Prefs.getModeLabels(this);
        Prefs.setMode(this, (Prefs.getMode(this) + dir + modes.length) % modes.length);
        refreshUi();
        syncService();
    }

    /**
     * Same wrap-around stepping as stepMode, using the video-hide label count.
     */
    private void stepVideoHideMode(int dir) {
        String[] labels = Prefs.getVideoHideLabels(this);
        Prefs.setVideoHideMode(this, (Prefs.getVideoHideMode(this) + dir + labels.length) % labels.length);
        refreshUi();
        syncService();
    }

    /**
     * Same wrap-around stepping, using the HUD mode label count.
     */
    private void stepHudMode(int dir) {
        String[] labels = Prefs.getHudModeLabels(this);
        Prefs.setHudMode(this, (Prefs.getHudMode(this)+ dir + labels.length) % labels.length);
        refreshUi();
        syncService();
    }

    /**
     * Same wrap-around stepping, using the HUD position label count.
     */
    private void stepHudPos(int dir) {
        String[] pos = Prefs.getHudPosLabels(this);
        Prefs.setHudPos(this, (Prefs.getHudPos(this) + dir + pos.length) % pos.length);
        refreshUi();
        syncService();
    }

    /**
     * Redraws every view from Prefs, so it can run after any change or resume. The vi flag picks
     * the language for all hard-coded strings.
     */
    private void refreshUi() {
        boolean vi = Prefs.isVietnamese(this);

        headerTitle.setText(vi ? "TV Dimmer — Lớp phủ & Thông số" : "TV Dimmer — Overlay & Live HUD");

        GradientDrawable badgeBg = new GradientDrawable();
        badgeBg.setCornerRadius(dp(6));

        // The badge always reads as ready, since this screen is only built after hasAllRequired
        // passed in onCreate or onResume.
        permissionBadge.setText(vi ? "Đủ 3 quyền ✓" : "All Permissions Ready ✓");
        permissionBadge.setTextColor(Color.parseColor("#86EFAC"));
        badgeBg.setColor(Color.parseColor("#14532D"));
        permissionBadge.setBackground(badgeBg);

        enabledLabel.setText(vi ? "Trạng thái lớp phủ" : "Overlay Status");
        boolean enabled = Prefs.isEnabled(this);
        enabledValue.setText(vi ? (enabled ? "ĐANG BẬT" : "ĐANG TẮT") : (enabled ? "ON" : "OFF"));
        enabledValue.setTextColor(Color.parseColor(enabled ? "#86EFAC" : "#FCA5A5"));

        opacityLabel.setText(vi ? "Độ tối lớp phủ" : "UI Overlay Opacity");
        int opacity = Prefs.getOpacity(this);
        // Prefs.estimateMaxWhite derives the figure from the opacity, and it is shown on a 0–255
        // scale next to the percentage.
        int maxWhite = Prefs.estimateMaxWhite(opacity);
        opacityValue.setText(vi ? opacity + "%  (Đỉnh trắng: " + maxWhite + "/255)" : opacity + "%  (Max White: " + maxWhite + "/255)");
        opacityBar.setProgress(opacity);

        modeLabel.setText(vi ? "Tông màu lớp phủ" : "Tint Mode");
        // The stored index is used directly into the label array, so an out-of-range stored value
        // would throw ArrayIndexOutOfBoundsException. The step methods keep it in range with their
        // modulo.
        modeValue.setText(Prefs.getModeLabels(this)[Prefs.getMode(this)]);

        videoHideLabel.setText(vi ? "Tự ẩn khi phát video / Cast" : "Auto-Hide on Video / Cast");
        int vMode = Prefs.getVideoHideMode(this);
        videoHideValue.setText(Prefs.getVideoHideLabels(this)[vMode]);
        // Video-hide mode 0 is shown grey, any other mode blue.
        videoHideValue.setTextColor(Color.parseColor(vMode == Prefs.VIDEO_HIDE_OFF ? "#9CA3AF" : "#93C5FD"));

        osdHoldLabel.setText(vi ? "Thời gian tự ẩn OSD" : "OSD Auto-Hide Delay");
        int hSec = Prefs.getOsdHoldSec(this);
        osdHoldValue.setText(vi ? hSec + " giây" : hSec + "s");
        // The hold-delay colour follows the video-hide mode: highlighted only when that mode is 2,
        // dimmed otherwise.
        osdHoldValue.setTextColor(Color.parseColor(vMode == Prefs.VIDEO_HIDE_SMART ? "#93C5FD" : "#6B7280"));

        hudModeLabel.setText(vi ? "Hiện giờ & tốc độ mạng" : "Clock & Net Speed");
        int hMode = Prefs.getHudMode(this);
        hudModeValue.setText(Prefs.getHudModeLabels(this)[hMode]);
        // HUD mode 0 shows grey, any other mode green. The position row below is dimmed for the
        // same mode 0.
        hudModeValue.setTextColor(Color.parseColor(hMode == Prefs.HUD_OFF ? "#9CA3AF" : "#86EFAC"));

        hudPosLabel.setText(vi ? "Vị trí hiển thị" : "HUD Position");
        hudPosValue.setText(Prefs.getHudPosLabels(this)[Prefs.getHudPos(this)]);
        hudPosValue.setTextColor(Color.parseColor(hMode == Prefs.HUD_OFF ? "#6B7280" : "#93C5FD"));

        autoStartLabel.setText(vi ? "Tự chạy khi bật TV" : "Start on TV Boot");
        boolean boot = Prefs.isAutoStart(this);
        autoStartValue.setText(vi ? (boot ? "BẬT" : "TẮT") : (boot ? "ON" : "OFF"));
        autoStartValue.setTextColor(Color.parseColor(boot ? "#86EFAC" : "#9CA3AF"));

        langLabel.setText(vi ? "Ngôn ngữ" : "Language");
        langValue.setText(vi ? "Tiếng Việt" : "English");

        testCaption.setText(vi ? "Khung test trực tiếp (Trắng / Đen):" : "Live Test Strip (White / Black):");
        whiteBlock.setText(vi ? "TRẮNG #FFFFFF" : "WHITE #FFFFFF");
        blackBlock.setText(vi ? "Chữ trắng trên nền đen #000000" : "White Text on Black #000000");

        footerHint.setText(vi ? "Trái/Phải: chỉnh | OK: chọn | Back/Home: thoát (tự ẩn khi phát video/Cast, giờ & tốc độ mạng luôn hiển thị)." : "Left/Right: adjust | OK: toggle | Back/Home: exit (auto-hides on video/Cast, HUD stays visible).");
    }

    /**
     * The service is wanted when the overlay is enabled or the HUD mode is non-zero, and is
     * started only if Prefs.hasOverlay also holds; otherwise it is stopped. For example, overlay
     * off, HUD mode 1 and hasOverlay true start it. startForegroundService needs API 26 or higher,
     * and the started service must call startForeground promptly.
     */
    private void syncService() {
        Intent intent = new Intent(this, OverlayService.class);
        boolean shouldStart = Prefs.isEnabled(this) || Prefs.getHudMode(this) != Prefs.HUD_OFF;
        if (shouldStart && Prefs.hasOverlay(this)) {
            startForegroundService(intent);
        } else {
            stopService(intent);
        }
    }

    /**
     * Returns the package's versionName, or a fixed string if the package lookup throws.
     */
    private String getAppVersionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "1.5";
        }
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel. For example, at density 1.5, dp(24) =
     * 36; at density 2.0, dp(6) = 12.
     */
    private int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
}
