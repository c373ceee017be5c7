/*
 * Drives the sign-in, registration, invite, mnemonic recovery and password reset screens inside
 * one fragment, rebuilding the whole view tree in render() whenever the page string changes.
 * Navigation goes through change(), which saves non-secret field text into draft strings, wipes
 * secrets and re-renders. Requests go through post(), which marks the fragment busy and tags each
 * call with a generation number, so late replies after navigation, backgrounding or view teardown
 * are ignored. The lifecycle callbacks share that counter and the busy, interrupted and background
 * flags; they wipe secrets on pause or stop and re-render once when the fragment returns.
 */
package com.miretia.nativev3.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.miretia.nativev3.R;
import com.miretia.nativev3.domain.RegistrationAttempt;
import com.miretia.nativev3.net.AuthenticationClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Implements NativeBackGuard so the host can ask onNativeBack() whether a back press was consumed.
 */
public final class AuthFragment extends Fragment implements NativeBackGuard {
    private static final int DARK_TEXT = 0xFFF5F5F7;
    private static final int DARK_MUTED = 0xFFA8ABB2;

    private Ui ui;
    private LinearLayout shell;
    private LinearLayout nav;
    private LinearLayout content;
    private ScrollView scroll;
    private LinearLayout brand;
    private View brandGap;
    /**
     * Current screen key that render() and header() switch on; the values handled are login,
     * register, invite, registered, reset-done, recover and reset, and any other value renders an
     * empty content area.
     */
    private String page = "login";
    /**
     * Normalized mnemonic kept from the recover step for the reset request; cleared by
     * wipeSecrets() and after a confirmed reset.
     */
    private String mnemonic = "";
    private String successCopy = "";
    /**
     * Password text carried only between the register and invite pages; render() puts it back into
     * the register password field and clears it at once.
     */
    private String passwordDraft = "";
    /**
     * Invite code and inviter name last accepted by the server; submit() requires them to equal
     * the current drafts before it registers with an invite.
     */
    private String verifiedInvite = "";
    private String verifiedInviter = "";
    /**
     * Draft copies of non-secret inputs, refreshed by snapshotNonSecrets() and written back into
     * the newly built fields on each render.
     */
    private String accountDraft = "";
    private String displayDraft = "";
    private String inviteDraft = "";
    private String inviterDraft = "";
    private boolean consentDraft;
    /**
     * Views of the current page; render() nulls all of them first, so a null field means the
     * current page does not show it.
     */
    private EditText account, password, display, invite, inviter, words, repeat;
    private CheckBox consent;
    private TextView state;
    /**
     * Maps each input to its bordered wrapper row so focus and error surfaces can be repainted;
     * keys compare by identity, and a lookup with null simply yields null.
     */
    private final Map<EditText, LinearLayout> cells = new IdentityHashMap<>();
    private Button submitButton;
    private Button registerButton;
    /**
     * Label of the current primary button, which updateReady() restores once the busy text is no
     * longer needed.
     */
    private String submitLabel = "";
    private LinearLayout fields;
    /**
     * wasSecure records whether the window already had FLAG_SECURE when the view was created, so
     * the flag is cleared only when this fragment set it; compactLayout holds the last height
     * class seen by the layout listener.
     */
    private boolean wasSecure, compactLayout;
    /**
     * Dialogs still showing; track() adds them and their dismiss listener removes them.
     */
    private final List<Dialog> dialogs = new ArrayList<>();
    /**
     * Request token, bumped by every post(), navigation, pause, stop and view teardown; a reply is
     * applied only if the token it captured still equals this value.
     */
    private int generation;
    /**
     * busy blocks input while a request is out; interrupted remembers that a request was in flight
     * when the fragment left the foreground; background marks that the view must be rebuilt on
     * return.
     */
    private boolean busy, interrupted, background;
    private final RegistrationAttempt registration = new RegistrationAttempt();

    /**
     * Casts the attached activity, so callers assume a MainActivity host and an attached fragment.
     */
    private MainActivity host() {
        return (MainActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved) {
        // Captured before render() can add FLAG_SECURE, so later clears put the window back to its
        // original state.
        wasSecure = (getActivity().getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_SECURE) != 0;
        ui = new Ui(getActivity());
        shell = ui.col();
        shell.setBackgroundColor(0xFF111111);
        nav = ui.row();
        ui.add(shell, nav, 48);
        content = ui.col();
        content.setPadding(ui.d(20), ui.d(24), ui.d(20), ui.d(24));
        content.setBackgroundColor(0xFF111111);
        scroll = ui.scroll(content);
        scroll.setBackgroundColor(0xFF111111);
        // Zero height with weight 1 lets the scroll view take all the height left below the nav
        // row.
        shell.addView(
                scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        // Makes the shell focusable so render() can move focus onto it and off any old input.
        shell.setFocusableInTouchMode(true);
        AppTheme.systemBars(getActivity().getWindow());
        // Reflows padding on every layout pass: a short view switches to compact mode, which hides
        // the brand row, and a wide one centres the content column. For example, if ui.d(20) is
        // 40, ui.d(440) is 880 and the view is 1200 wide, horizontal padding is max(40, (1200 -
        // 880) / 2) = 160.
        scroll.addOnLayoutChangeListener((v, l, top, r, b, ol, ot, orr, ob) -> {
            // Ignores callbacks that arrive after onDestroyView() nulled content.
            if (v != scroll || content == null) return;
            boolean compact = b - top < ui.d(460);
            int horizontal = Math.max(ui.d(20), (r - l - ui.d(440)) / 2);
            int vertical = ui.d(compact ? 12 : 24);
            // Re-applies header visibility only when the compact state flips, not on every layout.
            if (compact != compactLayout) {
                compactLayout = compact;
                applyHeaderDensity();
            }
            // Sets padding only when the left or top value differs from the computed one; right
            // and bottom are derived from the same values.
            if (content.getPaddingLeft() != horizontal
                    || content.getPaddingTop() != vertical) {
                content.setPadding(horizontal, vertical, horizontal, ui.d(24));
            }
        });
        // Builds the first page from the current page value.
        render();
        return shell;
    }

    private TextView text(String value, int sp, int color, boolean bold) {
        return ui.text(value, sp, color, bold);
    }

    /**
     * Rebuilds the whole page from scratch: it drops the old views and references, makes a fresh
     * state text view that hides itself while empty, sets or clears FLAG_SECURE, builds the page,
     * then shows a storage or pending-registration notice, wires the field watchers and refreshes
     * the primary button.
     */
    private void render() {
        // Takes focus off the inputs that are about to be removed.
        shell.requestFocus();
        content.removeAllViews();
        nav.removeAllViews();
        cells.clear();
        // A rebuilt page always starts idle and enabled.
        busy = false;
        brandGap = brand = fields = null;
        account = password = display = invite = inviter = words = repeat = null;
        consent = null;
        submitButton = registerButton = null;
        // The state view is recreated on every render, so text set on the old one before render()
        // is lost; callers that need a message set it after rendering.
        state = text("", 14, 0xFFFF8F8F, false);
        state.setLineSpacing(ui.d(4), 1f);
        state.setPadding(ui.d(12), ui.d(10), ui.d(12), ui.d(10));
        state.setBackground(ui.bg(0xFF181818, 10, false));
        state.setVisibility(View.GONE);
        state.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        // Keeps the message box hidden while it is empty, so clearing its text is enough to hide
        // it.
        state.addTextChangedListener(new Watch() {
            @Override public void afterTextChanged(Editable value) {
                state.setVisibility(value.length() == 0 ? View.GONE : View.VISIBLE);
            }
        });
        header();
        // The recover, reset and registered pages set FLAG_SECURE; other pages clear it only if
        // the window lacked it at creation.
        if (page.equals("recover") || page.equals("reset") || page.equals("registered")) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } else if (!wasSecure) {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        switch (page) {
            // Register page: restores the drafts, consumes the carried-over password once and
            // offers the optional invite step, whose summary shows whether an invite draft exists.
            case "register" -> {
                title("创建热爱账号");
                fields = group();
                account = input("账号", "设置你的登录账号", false, false);
                account.setText(accountDraft);
                display = input("显示名称", "你希望大家怎么称呼你", false, false);
                display.setText(displayDraft);
                password = input("密码", "设置登录密码", true, false);
                password.setText(passwordDraft);
                // Cleared right after use so the password string does not stay in the fragment.
                passwordDraft = "";
                ui.gap(content, 12);
                ui.add(content, ui.item("邀请信息", inviteDraft.isEmpty() ? "选填" : "已填写",
                        "person", () -> {
                            // change() saves the drafts and carries the typed password over to the
                            // invite page.
                            if (!busy) change("invite");
                        }), ViewGroup.LayoutParams.WRAP_CONTENT);
                ui.add(content, state, ViewGroup.LayoutParams.WRAP_CONTENT);
                consentRow();
                registerButton = primary("注册", () -> submit("register"));
            }
            // Invite page: the primary button checks the pair with the server, while skipping
            // clears both the drafts and the verified pair so submit() registers without an
            // invite.
            case "invite" -> {
                title("添加邀请人");
                intro("有邀请人时填写，也可以跳过。");
                fields = group();
                invite = input("邀请码", "请输入邀请码", false, false);
                invite.setText(inviteDraft);
                inviter = input("邀请人显示名", "请输入邀请人的显示名", false, false);
                inviter.setText(inviterDraft);
                ui.add(content, state, ViewGroup.LayoutParams.WRAP_CONTENT);
                ui.gap(content, 12);
                primary("验证邀请人", this::verifyInvite);
                secondary(content, "暂不填写", () -> {
                    if (busy) return;
                    inviteDraft = "";
                    inviterDraft = "";
                    verifiedInvite = "";
                    verifiedInviter = "";
                    page = "register";
                    render();
                });
            }
            // Success screen shared by registration and reset; successCopy holds the server
            // message after registration and is empty after a reset, which selects the default
            // text.
            case "registered", "reset-done" -> {
                ui.gap(content, 24);
                TextView icon = text("\u2713", 30, 0xFF78DCA9, true);
                icon.setImportantForAccessibility(
                        View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                icon.setGravity(Gravity.CENTER);
                icon.setBackground(ui.bg(0xFF17352A, 34, false));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ui.d(68), ui.d(68));
                params.gravity = Gravity.CENTER_HORIZONTAL;
                content.addView(icon, params);
                ui.gap(content, 27);
                TextView success = text(page.equals("registered") ? "注册完成" : "密码重设完成",
                        25, 0xFFD6D6D6, true);
                success.setGravity(Gravity.CENTER);
                ui.add(content, success, ViewGroup.LayoutParams.WRAP_CONTENT);
                ui.gap(content, 12);
                TextView copy = text(successCopy.isEmpty()
                        ? page.equals("registered") ? "账号已创建，使用账号和密码登录。" : "请使用新密码重新登录。"
                        : successCopy,
                        14, 0xFF909090, false);
                copy.setGravity(Gravity.CENTER);
                // Selectable so the server-provided text can be copied.
                copy.setTextIsSelectable(true);
                ui.add(content, copy, ViewGroup.LayoutParams.WRAP_CONTENT);
                ui.gap(content, 35);
                ui.add(content, state, ViewGroup.LayoutParams.WRAP_CONTENT);
                primary("前往登录", () -> change("login"));
            }
            // Recover step 1: the mnemonic field is multiline, so watchFields() gives it no Done
            // action and the button is the way to submit.
            case "recover" -> {
                step("身份验证", "1 / 2");
                title("输入账号助记词");
                intro("使用注册时保存的助记词验证身份。");
                fields = group();
                words = input("账号助记词", "按原顺序输入，以空格分隔", false, true);
                ui.gap(content, 15);
                ui.add(content, text("助记词仅用于核验，请勿发送给他人", 12, 0xFF909090, false),
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                ui.gap(content, 24);
                ui.add(content, state, ViewGroup.LayoutParams.WRAP_CONTENT);
                primary("验证身份", this::verifyMnemonic);
            }
            // Reset step 2 relies on the mnemonic kept from step 1; when backgrounding wipes it,
            // onPause() or onStop() has already moved the page back to recover.
            case "reset" -> {
                step("设置密码", "2 / 2");
                title("设置新密码");
                fields = group();
                password = input("新密码", "至少 6 位", true, false);
                repeat = input("确认新密码", "再次输入新密码", true, false);
                ui.gap(content, 14);
                ui.add(content, text("请设置两次相同的密码。", 13, 0xFF909090, false),
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                ui.gap(content, 20);
                ui.add(content, state, ViewGroup.LayoutParams.WRAP_CONTENT);
                primary("确认重设", this::resetPassword);
            }
            // The login page is the only one without a nav header; it shows the brand row instead
            // and offers recovery and registration links.
            case "login" -> {
                brandLockup();
                title("账号登录");
                fields = group();
                account = input("账号", "请输入账号", false, false);
                account.setText(accountDraft);
                password = input("密码", "请输入密码", true, false);
                TextView forgot = link("找回密码", 0xFF8FC4FF, () -> change("recover"));
                forgot.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                ui.add(content, forgot, ViewGroup.LayoutParams.WRAP_CONTENT);
                ui.add(content, state, ViewGroup.LayoutParams.WRAP_CONTENT);
                consentRow();
                primary("登录", () -> submit("login"));
                secondary(content, "注册账号", () -> change("register"));
            }
            default -> { }
        }
        // A failed logout persistence notice takes precedence over the pending-registration
        // notice; only one message is shown.
        if (host().runtime().sessions.logoutPersistenceFailed()) {
            state.setText("本机登录状态未能安全保存，请修复存储后重试。");
        } else if (page.equals("register") && registration.needsLoginCheck()) {
            state.setText("上次注册结果待核对，请先登录确认，当前不会重复注册。");
        }
        // Must run after every field exists so the focus chain and the Done action cover the final
        // field order.
        watchFields();
        updateReady();

        // Posted so the scroll reset happens after the new content is laid out; scroll may be null
        // by then if the view was destroyed.
        content.post(() -> { if (scroll != null) scroll.scrollTo(0, 0); });
    }

    /**
     * Fills the nav row with a back header whose action is onNativeBack(); hidden on login, and
     * the registered and reset-done pages get an empty title.
     */
    private void header() {
        boolean login = page.equals("login");
        nav.setVisibility(login ? View.GONE : View.VISIBLE);
        if (login) return;
        String title = page.equals("register") ? "创建账号"
                : page.equals("invite") ? "邀请信息"
                : page.equals("recover") || page.equals("reset") ? "找回密码" : "";
        ui.add(nav, ui.pageHeader(title, () -> onNativeBack()), 48);
    }

    /**
     * Brand row plus spacer, built only on the login page; both are hidden in compact layout.
     */
    private void brandLockup() {
        brand = ui.row();
        FrameLayout icon = new FrameLayout(getActivity());
        icon.setBackground(ui.bg(0xFF3A271C, 15, false));
        ImageView mark = new ImageView(getActivity());
        mark.setImageResource(R.drawable.auth_brand_h);
        mark.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        icon.addView(mark, new FrameLayout.LayoutParams(
                ui.d(25), ui.d(33), Gravity.CENTER));
        brand.addView(icon, new LinearLayout.LayoutParams(ui.d(52), ui.d(52)));
        LinearLayout.LayoutParams wordmarkParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        wordmarkParams.setMarginStart(ui.d(12));
        brand.addView(text("热爱", 22, DARK_TEXT, true), wordmarkParams);
        ui.add(content, brand, ViewGroup.LayoutParams.WRAP_CONTENT);
        brandGap = new View(getActivity());
        ui.add(content, brandGap, 24);
        applyHeaderDensity();
    }

    /**
     * Does nothing on pages without the brand row, where brand is null.
     */
    private void applyHeaderDensity() {
        if (brand == null) return;
        int next = compactLayout ? View.GONE : View.VISIBLE;
        brand.setVisibility(next);
        brandGap.setVisibility(next);
    }

    private void title(String value) {
        TextView label = text(value, 29, DARK_TEXT, true);
        // Accessibility headings exist only from API 28.
        if (Build.VERSION.SDK_INT >= 28) {
            label.setAccessibilityHeading(true);
        }
        ui.add(content, label, ViewGroup.LayoutParams.WRAP_CONTENT);
        ui.gap(content, 20);
    }

    private void intro(String value) {
        ui.add(content, text(value, 15, DARK_MUTED, false),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        ui.gap(content, 16);
    }

    /**
     * Progress row with the step name at the start and the counter pushed to the end by the
     * weighted first label.
     */
    private void step(String left, String right) {
        LinearLayout row = ui.row();
        row.addView(text(left, 13, DARK_MUTED, false),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row.addView(text(right, 13, DARK_MUTED, false));
        ui.add(content, row, ViewGroup.LayoutParams.WRAP_CONTENT);
        ui.gap(content, 14);
    }

    /**
     * New column that input() appends to through the fields reference; it must exist before any
     * input() call on a page.
     */
    private LinearLayout group() {
        LinearLayout group = ui.col();
        ui.add(content, group, ViewGroup.LayoutParams.WRAP_CONTENT);
        return group;
    }

    /**
     * Builds a labelled input inside a bordered row and registers it in cells. Secure fields get
     * the password input variation and a visibility toggle, and they and multiline fields are
     * excluded from autofill; other fields turn off suggestions. State saving is off because the
     * fragment restores text from its own drafts and never re-shows secrets.
     */
    private EditText input(String label, String hint, boolean secure, boolean multiline) {
        // Spaces fields apart, but adds no gap above the first one.
        if (fields.getChildCount() > 0) ui.gap(fields, 14);
        EditText field = new EditText(getActivity());
        field.setId(View.generateViewId());
        field.setTextSize(16);
        PageTheme.text(field, DARK_TEXT);
        field.setHintTextColor(DARK_MUTED);
        field.setHighlightColor(0x66FF6A00);
        field.setHint(hint);
        field.setContentDescription(label);
        field.setBackgroundColor(Color.TRANSPARENT);
        field.setBackgroundTintList(null);
        field.setSaveEnabled(false);
        int type = (secure ? InputType.TYPE_TEXT_VARIATION_PASSWORD
                : InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS)
                | InputType.TYPE_CLASS_TEXT;
        if (multiline) type |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
        field.setSingleLine(!multiline);
        field.setInputType(type);
        field.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        field.setImeOptions((multiline ? EditorInfo.IME_ACTION_NONE
                : EditorInfo.IME_ACTION_NEXT) | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        if (Build.VERSION.SDK_INT >= 26) {
            field.setImportantForAutofill(
                    secure || multiline ? View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
                            : View.IMPORTANT_FOR_AUTOFILL_AUTO);
        }
        TextView caption = text(label, 15, DARK_TEXT, true);
        // The caption labels the field for accessibility but is itself skipped, so a screen reader
        // announces the field's content description only once.
        caption.setLabelFor(field.getId());
        caption.setImportantForAccessibility(
                View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        ui.add(fields, caption, ViewGroup.LayoutParams.WRAP_CONTENT);
        ui.gap(fields, 7);
        LinearLayout wrap = ui.row();
        // Secure rows use less end padding because the visibility toggle fills that end.
        wrap.setPadding(ui.d(14), 0, ui.d(secure ? 4 : 14), 0);
        wrap.setBackground(fieldSurface(false, false));
        field.setMinimumHeight(ui.d(54));
        field.setPadding(0, ui.d(12), 0, ui.d(12));
        if (multiline) {
            field.setMinLines(4);
            field.setGravity(Gravity.TOP | Gravity.START);
        }
        wrap.addView(field, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        if (secure) addPasswordVisibility(wrap, field);
        // Repaints on every focus change with the non-error surface, so gaining or losing focus
        // also clears a red error state.
        field.setOnFocusChangeListener((v, focused) ->
                wrap.setBackground(fieldSurface(focused, false)));
        ui.add(fields, wrap, ViewGroup.LayoutParams.WRAP_CONTENT);
        cells.put(field, wrap);
        return field;
    }

    /**
     * Focused surfaces get a thicker accent border, and error picks the red-tinted fill.
     */
    private GradientDrawable fieldSurface(boolean focused, boolean error) {
        GradientDrawable surface = ui.bg(error ? 0xFF3D2024 : 0xFF181818, 12, false);
        PageTheme.border(surface, ui.d(focused ? 2 : 1),
                focused ? 0xFFC94D00 : 0xFF2D3035);
        return surface;
    }

    /**
     * Toggles the field between masked and plain text, starting masked. The selection is read
     * before the transformation is swapped and re-applied after it so the cursor stays put, and
     * the icon and description flip to match.
     */
    private void addPasswordVisibility(LinearLayout row, EditText field) {
        FrameLayout toggle = new FrameLayout(getActivity());
        ui.touch(toggle, Color.TRANSPARENT, 10);
        toggle.setContentDescription("显示密码");
        toggle.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        toggle.addView(ui.icon("eye", 20, DARK_MUTED), new FrameLayout.LayoutParams(-1, -1));
        toggle.setOnClickListener(v -> {
            boolean hidden =
                    field.getTransformationMethod() instanceof PasswordTransformationMethod;
            int start = field.getSelectionStart();
            int end = field.getSelectionEnd();
            field.setTransformationMethod(hidden ? null : PasswordTransformationMethod.getInstance());
            // Selection values are negative when the field has no selection, and then nothing is
            // re-applied.
            if (start >= 0 && end >= 0) field.setSelection(start, end);
            toggle.setContentDescription(hidden ? "隐藏密码" : "显示密码");
            toggle.removeAllViews();
            toggle.addView(ui.icon(hidden ? "eye-slash" : "eye", 20, DARK_MUTED),
                    new FrameLayout.LayoutParams(-1, -1));
        });
        field.setTransformationMethod(PasswordTransformationMethod.getInstance());
        row.addView(toggle, new LinearLayout.LayoutParams(ui.d(48), ui.d(48)));
    }

    /**
     * Clickable text with a minimum tap height; clicks are ignored while a request is busy.
     */
    private TextView link(String label, int color, Runnable action) {
        TextView view = text(label, 15, color, true);
        view.setGravity(Gravity.CENTER);
        view.setPadding(ui.d(6), ui.d(8), ui.d(6), ui.d(8));
        view.setMinimumHeight(ui.d(48));
        ui.touch(view, Color.TRANSPARENT, 8);
        view.setOnClickListener(v -> {
            if (!busy) action.run();
        });
        return view;
    }

    /**
     * Two equal-width links that open the terms and privacy dialogs; each lambda captures its own
     * array row.
     */
    private LinearLayout legalLinks() {
        LinearLayout row = ui.row();
        String[][] values = {{"《用户协议》", "terms"}, {"《隐私政策》", "privacy"}};
        for (String[] value : values) {
            TextView link = link(value[0], 0xFF8FC4FF, () -> legal(value[1]));
            link.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            link.setPadding(0, ui.d(8), 0, ui.d(8));
            row.addView(link, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        return row;
    }

    /**
     * Checkbox row with the legal links indented under the box, where tapping the label toggles
     * the box too. The initial state comes from consentDraft, which change() keeps only between
     * register and invite.
     */
    private void consentRow() {
        LinearLayout outer = ui.col();
        outer.setBackground(ui.bg(0xFF181818, 12, false));
        outer.setPadding(ui.d(12), 0, ui.d(12), 0);
        LinearLayout row = ui.row();
        consent = new CheckBox(getActivity());
        consent.setButtonDrawable(R.drawable.auth_checkbox);
        consent.setButtonTintList(null);
        consent.setChecked(consentDraft);
        consent.setPadding(0, 0, 0, 0);
        consent.setContentDescription("我已阅读并同意用户协议和隐私政策");
        row.addView(consent, new LinearLayout.LayoutParams(ui.d(48), ui.d(48)));
        TextView label = text("我已阅读并同意", 15, DARK_TEXT, false);
        label.setMinimumHeight(ui.d(48));
        label.setGravity(Gravity.CENTER_VERTICAL);
        label.setOnClickListener(v -> {
            if (!busy) consent.toggle();
        });
        row.addView(label, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        ui.add(outer, row, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout legal = legalLinks();
        legal.setPaddingRelative(ui.d(48), 0, 0, 0);
        ui.add(outer, legal, ViewGroup.LayoutParams.WRAP_CONTENT);
        ui.add(content, outer, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Adds the page's main button and makes it the target of updateReady() and the Done key; each
     * page calls this once, and the last call would win.
     */
    private Button primary(String value, Runnable action) {
        Button button = ui.button(value, true, action);
        button.setTextSize(16);
        button.setBackground(ui.actionBackground(true, 12));
        ui.gap(content, 12);
        ui.add(content, button, 54);
        submitButton = button;
        submitLabel = value;
        return button;
    }

    private void secondary(LinearLayout parent, String value, Runnable action) {
        Button button = ui.button(value, false, action);
        button.setTextSize(15);
        button.setBackground(ui.actionBackground(false, 12));
        ui.add(parent, button, 48);
    }

    /**
     * Chains focus in a fixed order over the fields present on the page and adds a watcher to
     * each. On the first edit the watcher clears any shown message, restores the text colour and
     * error borders, then recomputes readiness.
     */
    private void watchFields() {
        EditText[] all = { account, display, password, invite, inviter, words, repeat };
        EditText previous = null;
        for (EditText field : all) {
            if (field == null) continue;
            if (previous != null) {
                previous.setNextFocusForwardId(field.getId());
                previous.setNextFocusDownId(field.getId());
            }
            field.addTextChangedListener(new Watch() {
                @Override public void afterTextChanged(Editable s) {
                    // Skipped while busy, so the state of a running request stays on screen.
                    if (state != null && !busy && state.length() > 0) {
                        state.setText("");
                        PageTheme.text(state, 0xFFFF8F8F);
                        cells.forEach((cell, shape) ->
                                shape.setBackground(
                                        fieldSurface(cell.hasFocus(), false)));
                    }
                    updateReady();
                }
            });
            previous = field;
        }
        // The final single-line field gets a Done key that clicks the primary button when it is
        // enabled; the multiline mnemonic field keeps its no-action setting.
        if (previous != null && previous != words) {
            previous.setImeOptions(EditorInfo.IME_ACTION_DONE
                    | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            previous.setOnEditorActionListener((v, id, event) -> {
                if (id != EditorInfo.IME_ACTION_DONE || submitButton == null
                        || !submitButton.isEnabled()) return false;
                submitButton.performClick();
                return true;
            });
        }
    }

    /**
     * Enables the primary button only when the page's required fields are filled and nothing is
     * running. Account and display name are trimmed but the password length is raw, so a password
     * of spaces enables the button and is then rejected by submit(). Pages with no rule here, such
     * as the success pages, are always ready.
     */
    private void updateReady() {
        if (submitButton == null) return;
        boolean ready = true;
        if (page.equals("login") || page.equals("register")) {
            ready = account != null && !value(account).isEmpty()
                    && password != null && password.length() > 0;
            if (ready && page.equals("register"))
                ready = display != null && !value(display).isEmpty()
                        && !registration.needsLoginCheck();
        } else if (page.equals("invite")) {
            ready = invite != null && !value(invite).isEmpty()
                    && inviter != null && !value(inviter).isEmpty();
        } else if (page.equals("recover")) {
            ready = words != null && !value(words).isEmpty();
        } else if (page.equals("reset")) {
            ready = password != null && password.length() > 0
                    && repeat != null && repeat.length() > 0;
        }
        submitButton.setEnabled(!busy && ready);
        // While busy the label is replaced with a progress text.
        submitButton.setText(busy ? "正在确认…" : submitLabel);
    }

    /**
     * Bottom sheet asking for agreement; agreeing ticks the checkbox and the draft but does not
     * resubmit, so the user taps the button again.
     */
    private void consentPrompt() {
        hideKeyboard();
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout panel = ui.col();
        panel.setBackground(ui.bg(0xFF181818, 22, false));
        panel.setPadding(ui.d(24), ui.d(22), ui.d(24), ui.d(18));
        ui.add(panel, text("阅读并同意协议", 21, DARK_TEXT, true),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        ui.gap(panel, 8);
        ui.add(panel, legalLinks(), ViewGroup.LayoutParams.WRAP_CONTENT);
        ui.gap(panel, 8);
        ui.add(panel, ui.button("同意", true, () -> {
            if (consent != null) {
                consent.setChecked(true);
                consentDraft = true;
            }
            dialog.dismiss();
        }), 52);
        secondary(panel, "暂不同意", dialog::dismiss);
        dialog.setContentView(ui.scroll(panel));
        track(dialog);
        dialog.show();
        PageTheme.dialog(dialog);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setLayout(-1, -2);
            window.setGravity(Gravity.BOTTOM);
            AppTheme.systemBars(window);
        }
    }

    /**
     * Keeps the dialog reachable for dismissDialogs(); the dismiss listener removes it, so the
     * list holds only dialogs still showing.
     */
    private void track(Dialog dialog) {
        dialogs.add(dialog);
        dialog.setOnDismissListener(value -> dialogs.remove(dialog));
    }

    /**
     * Returns quietly when detached or after onDestroyView() nulled shell.
     */
    private void hideKeyboard() {
        if (getActivity() == null) return;
        InputMethodManager manager =
                (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (manager != null && shell != null)
            manager.hideSoftInputFromWindow(shell.getWindowToken(), 0);
    }

    private void legal(String kind) {
        hideKeyboard();
        AuthLegalDialog dialog = new AuthLegalDialog(getActivity(), kind);
        track(dialog);
        dialog.show();
    }

    /**
     * Navigates to another page unless busy. Non-secret drafts are saved first, and the register
     * password is read before wipeSecrets() clears both it and passwordDraft; it survives,
     * together with consent, only on a register-to-invite or invite-to-register move. Bumping
     * generation and cancelling the auth intent drop any reply meant for the old page.
     */
    private void change(String next) {
        if (busy) return;
        snapshotNonSecrets();
        boolean keepInvite = page.equals("register") && next.equals("invite")
                || page.equals("invite") && next.equals("register");
        String draft = page.equals("register") && password != null ? password.getText().toString() : passwordDraft;
        generation++;
        host().runtime().auth.cancelIntent();
        hideKeyboard();
        wipeSecrets();
        passwordDraft = keepInvite ? draft : "";
        if (!keepInvite) consentDraft = false;
        page = next;
        successCopy = "";
        render();
    }

    /**
     * Returns true when the press is handled here: while busy it only shows a wait message, on
     * login it leaves the press to the host, and elsewhere it steps back, invite to register,
     * reset to recover and anything else to login.
     */
    @Override
    public boolean onNativeBack() {
        if (busy) {
            state.setText("正在确认，请稍候");
            return true;
        }
        if (page.equals("login")) return false;
        change(page.equals("invite") ? "register"
                : page.equals("reset") ? "recover" : "login");
        return true;
    }

    /**
     * Trimmed text, or empty for an absent field.
     */
    private String value(EditText field) {
        return field == null ? "" : field.getText().toString().trim();
    }

    /**
     * Sends one auth request and runs the completion only if the reply belongs to the latest
     * generation and the fragment is still in the foreground. busy is cleared before the
     * completion runs, so a completion can call change(), which refuses while busy. A definite
     * failure outlines the field most likely wrong: password on login, the mnemonic on recover and
     * the confirmation on reset.
     */
    private void post(
            String name,
            Map<String, String> fields,
            AuthenticationClient.Completion completion) {
        if (busy) return;
        hideKeyboard();
        busy = true;
        updateReady();
        // Pre-increment gives this request the new generation value, so with generation at 4 the
        // token is 5 and the reply must still see 5.
        int token = ++generation;
        PageTheme.text(state, 0xFFFF8F8F);
        state.setText("");
        host().runtime().auth.post(name, fields,
                (ok, uncertain, body, message) -> {
                    // Drop results of requests superseded by navigation or backgrounding.
                    if (!isAdded() || token != generation || background) {
                        return;
                    }
                    busy = false;
                    // An uncertain result still shows the message but skips the field highlight,
                    // since the server's outcome is unknown.
                    state.setText(ok ? "" : message);
                    if (!ok && !uncertain) {
                        EditText problem = page.equals("login") ? password
                                : page.equals("recover") ? words
                                : page.equals("reset") ? repeat : null;
                        LinearLayout cell = cells.get(problem);
                        if (cell != null) {
                            cell.setBackground(
                                    fieldSurface(problem.hasFocus(), true));
                        }
                    }
                    completion.complete(ok, uncertain, body, message);
                    updateReady();
                });
    }

    /**
     * Handles login and register. Consent is checked first and opens the prompt, then the required
     * fields; register also needs the display name, both invite fields or neither, and a
     * server-verified pair matching the drafts. registration.begin() runs only after validation,
     * so a rejected form starts no attempt.
     */
    private void submit(String endpoint) {
        if (busy) return;
        if (!consent.isChecked()) {
            consentPrompt();
            return;
        }
        // The password is trimmed here only for the emptiness check; the raw text is what gets
        // sent.
        if (value(account).isEmpty() || password.getText().toString().trim().isEmpty()) {
            state.setText("请填写账号与密码");
            return;
        }
        Map<String, String> body = new HashMap<>();
        body.put("username", value(account));
        body.put("password", password.getText().toString());
        if (endpoint.equals("register")) {
            if (value(display).isEmpty()) {
                state.setText("请填写显示名称");
                return;
            }
            // Fails when exactly one invite draft is empty: an empty code with a filled name, or
            // the reverse.
            if (inviteDraft.isEmpty() != inviterDraft.isEmpty()) {
                state.setText("邀请码和邀请人显示名请同时填写或同时留空");
                return;
            }
            if (!inviteDraft.isEmpty() && (!verifiedInvite.equals(inviteDraft)
                    || !verifiedInviter.equals(inviterDraft))) {
                state.setText("请先验证当前填写的邀请人");
                return;
            }
            body.put("display", value(display));
            body.put("invite_code", inviteDraft);
            body.put("invite_display", inviterDraft);
            // A per-installation id is created once and stored privately, so later registrations
            // from this installation send the same id.
            SharedPreferences installation =
                    getActivity().getSharedPreferences("installation", Activity.MODE_PRIVATE);
            String installId = installation.getString("id", "");
            if (installId.isEmpty()) {
                installId = UUID.randomUUID().toString();
                installation.edit().putString("id", installId).apply();
            }
            body.put("register_install_id", installId);
            body.put("register_device_info",
                    "{\"platform\":\"android-native\",\"version\":\"3.1\"}");
        }
        // A false result from begin() means an earlier attempt is unresolved, and nothing is sent.
        if (endpoint.equals("register") && !registration.begin()) {
            state.setText("上次注册结果待核对，请先前往登录确认，当前不会重复注册。");
            return;
        }
        post(endpoint, body, (ok, uncertain, response, message) -> {
            // Login completions do nothing here, because post() has already shown any message.
            if (!endpoint.equals("register")) return;
            registration.complete(ok, uncertain);
            // An unknown outcome clears the password and disables registering until a login
            // confirms whether the account exists.
            if (uncertain) {
                password.setText("");
                if (registerButton != null) registerButton.setEnabled(false);
                state.setText("上次注册结果待核对，请先前往登录确认，当前不会重复注册。");
            }
            // A successful registration moves to the success page, with the server message as its
            // text.
            if (ok) {
                password.setText("");
                successCopy = message;
                page = "registered";
                render();
            }
        });
    }

    /**
     * Verifies the invite pair from the current fields. On success the verified pair is stored and
     * the page returns to register; the success text is set after change() because render()
     * replaces the state view.
     */
    private void verifyInvite() {
        snapshotNonSecrets();
        if (inviteDraft.isEmpty() || inviterDraft.isEmpty()) {
            state.setText("请填写邀请码和邀请人显示名");
            return;
        }
        Map<String, String> body = new HashMap<>();
        body.put("invite_code", inviteDraft);
        body.put("invite_display", inviterDraft);
        post("verify_invite", body, (ok, uncertain, response, message) -> {
            if (ok) {
                // Read from the sent body rather than the drafts, so it holds exactly what the
                // server checked.
                verifiedInvite = body.get("invite_code");
                verifiedInviter = body.get("invite_display");
                change("register");
                state.setText("邀请人已验证");
                PageTheme.text(state, 0xFF78DCA9);
            }
        });
    }

    /**
     * Collapses every run of whitespace, newlines included, to one space before sending, so "a
     * b\nc" becomes "a b c". On success the mnemonic is kept for the reset step and the field is
     * cleared.
     */
    private void verifyMnemonic() {
        String normalized = value(words).replaceAll("\\s+", " ");
        if (normalized.isEmpty()) {
            state.setText("请输入本人账号助记词");
            return;
        }
        Map<String, String> body = new HashMap<>();
        body.put("mnemonic", normalized);
        post("recover_by_mnemonic", body, (ok, uncertain, response, message) -> {
            if (ok) {
                mnemonic = normalized;
                words.setText("");
                page = "reset";
                render();
            }
        });
    }

    /**
     * Requires at least 6 characters and identical entries, then resends the stored mnemonic with
     * the new password to the same endpoint. Only a response flag confirming the reset ends the
     * flow; an ok reply without it shows a warning and stays on the page.
     */
    private void resetPassword() {
        if (password.length() < 6 || !password.getText().toString()
                .equals(repeat.getText().toString())) {
            state.setText("请填写两次相同的至少6位新密码");
            return;
        }
        Map<String, String> body = new HashMap<>();
        body.put("mnemonic", mnemonic);
        body.put("new_password", password.getText().toString());
        post("recover_by_mnemonic", body, (ok, uncertain, response, message) -> {
            if (ok && response != null && response.optBoolean("password_reset")) {
                mnemonic = "";
                password.setText("");
                repeat.setText("");
                page = "reset-done";
                successCopy = "";
                render();
            } else if (ok) state.setText("服务器未确认密码已重设，请核查");
        });
    }

    /**
     * Copies non-secret inputs and the consent box into drafts so the next render restores them;
     * fields absent from the current page leave their drafts unchanged.
     */
    private void snapshotNonSecrets() {
        if (account != null) accountDraft = account.getText().toString();
        if (display != null) displayDraft = display.getText().toString();
        if (invite != null) inviteDraft = invite.getText().toString();
        if (inviter != null) inviterDraft = inviter.getText().toString();
        if (consent != null) consentDraft = consent.isChecked();
    }

    /**
     * Clears the stored mnemonic, carried password and success text, plus any password,
     * confirmation or mnemonic field on screen.
     */
    private void wipeSecrets() {
        mnemonic = "";
        passwordDraft = "";
        successCopy = "";
        EditText[] secrets = { password, repeat, words };
        for (EditText field : secrets) if (field != null) field.setText("");
    }

    /**
     * Iterates a copy because each dismiss runs the listener set in track(), which removes from
     * the list.
     */
    private void dismissDialogs() {
        for (Dialog dialog : new ArrayList<>(dialogs)) dialog.dismiss();
        dialogs.clear();
    }

    /**
     * On leaving the foreground, drafts are saved, the pending request is invalidated, secrets are
     * wiped and dialogs closed. A reset page falls back to recover because the mnemonic it needs
     * is gone.
     */
    @Override public void onPause() {
        snapshotNonSecrets();
        registration.interrupt();
        // Remembers that a request was cut off, so the return shows a notice to check first.
        interrupted |= busy;
        generation++;
        busy = false;
        background = true;
        wipeSecrets();
        host().runtime().auth.cancelIntent();
        if (page.equals("reset")) page = "recover";
        dismissDialogs();
        super.onPause();
    }

    /**
     * Repeats the invalidation and wiping from onPause() without saving drafts, and removes
     * FLAG_SECURE unless the window had it at creation.
     */
    @Override public void onStop() {
        registration.interrupt();
        interrupted |= busy;
        generation++;
        busy = false;
        background = true;
        wipeSecrets();
        host().runtime().auth.cancelIntent();
        if (page.equals("reset")) page = "recover";
        if (!wasSecure) {
            getActivity().getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_SECURE);
        }
        super.onStop();
    }

    /**
     * Re-renders once after backgrounding: whichever of onStart() or onResume() runs first clears
     * background, so the second does nothing. The notice is set after render() because render()
     * makes a new state view.
     */
    private void restoreAfterBackground() {
        if (background && content != null) {
            background = false;
            render();
            if (interrupted) {
                state.setText("上次请求结果待核对，请先登录确认，避免重复注册或重设密码。");
                interrupted = false;
            }
        }
    }

    @Override public void onStart() {
        super.onStart();
        restoreAfterBackground();
    }

    @Override public void onResume() {
        super.onResume();
        restoreAfterBackground();
    }

    /**
     * Invalidates requests, wipes secrets, restores the window flag and closes dialogs; nulling
     * content and scroll turns the layout listener and the posted scroll reset into no-ops.
     */
    @Override
    public void onDestroyView() {
        generation++;
        wipeSecrets();
        host().runtime().auth.cancelIntent();
        if (!wasSecure)
            getActivity().getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_SECURE);
        dismissDialogs();
        content = null;
        scroll = null;
        brand = null;
        shell = null;
        super.onDestroyView();
    }

    /**
     * No-op TextWatcher base, so callers override only afterTextChanged.
     */
    private abstract static class Watch implements TextWatcher {
        @Override public void afterTextChanged(Editable s) {}
        @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
        @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
    }
}
