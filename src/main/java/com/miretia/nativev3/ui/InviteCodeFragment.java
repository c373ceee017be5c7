/*
 * Builds one screen whose mode argument picks one of five views: a personal or group invite code
 * with a QR image, a join-mode editor, a list of pending join requests, or an input page that
 * resolves typed or scanned codes. onResume sets the page active, calls load and asks the client
 * to recover. load bumps a generation counter, and every async callback passes through current(),
 * so responses that arrive after a pause, a reload or a session change are dropped. Mutations go
 * through write, which holds a busy flag, invalidates message snapshots and then runs a success
 * callback. Scan results come in through onActivityResult, are parked in fields, and are consumed
 * by the next inputUi build; gallery images are decoded on a single background thread.
 */
package com.miretia.nativev3.ui;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.miretia.nativev3.community.GroupInvitePages;
import com.miretia.nativev3.domain.InvitationLinkPolicy;
import com.miretia.nativev3.domain.ProfileSharePolicy;
import com.miretia.nativev3.session.SessionManager;
import com.journeyapps.barcodescanner.ScanOptions;

import io.nayuki.qrcodegen.QrCode;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 个人和群聊邀请的独立页面。
 */
public final class InviteCodeFragment extends Fragment {
    /**
     * Request codes for startActivityForResult. onActivityResult reads SCAN_CAMERA results as
     * scanner text and SCAN_IMAGE results as a picked image URI.
     */
    private static final int SCAN_CAMERA = 7424;
    private static final int SCAN_IMAGE = 7425;

    /**
     * Success callback for write; it receives the server's JSON response.
     */
    private interface Applied { void apply(JSONObject object); }

    private MainActivity host;
    /**
     * Session captured in onCreateView. current() compares the live session against it, so
     * callbacks that arrive after the session changed are ignored.
     */
    private SessionManager.Capture owner;
    private Ui ui;
    private InvitationClient api;
    private LinearLayout body;
    private LinearLayout content;
    private TextView state;
    private Button retry;
    private AlertDialog dialog;
    /**
     * Created lazily on the first gallery pick and shut down in onDestroyView.
     */
    private ExecutorService scanner;
    /**
     * QR image shown by codeUi. It is recycled before being replaced on a rebuild and again in
     * onDestroyView.
     */
    private Bitmap bitmap;
    /**
     * One of "personal", "group", "rules", "requests" or "input". It selects both the title and
     * the branch taken in load.
     */
    private String mode;
    private long group;
    /**
     * Text of the input field. A TextWatcher keeps it in sync so a rebuild restores what was
     * typed. A lookup or a scan replaces it with a normalized code.
     */
    private String prefill;
    /**
     * One-shot message that the next inputUi shows and then clears.
     */
    private String scanMessage = "";
    /**
     * Pending scan results, held until the next inputUi build consumes them. scannedPlace is 0
     * when none is pending.
     */
    private String scannedContact;
    private int scannedPlace;
    /**
     * Incremented for each gallery decode and in onDestroyView, so only the newest decode result
     * is delivered.
     */
    private int scanRequest;
    /**
     * When true, the next inputUi clicks the lookup button once so the scanned code is resolved
     * without user input.
     */
    private boolean resolvePrefill;
    private boolean active;
    /**
     * Set while a write is in flight. The write callback, recover and onPause clear it.
     */
    private boolean busy;
    /**
     * Incremented by load and by onPause. A callback carrying an older value fails current() and
     * does nothing.
     */
    private int generation;
    /**
     * Token for the latest lookup, so only the response to the last tap fills the result area.
     */
    private int lookupRequest;

    public static InviteCodeFragment personal() { return of("personal", 0, ""); }
    public static InviteCodeFragment group(long groupId) {
        return of("group", groupId, "");
    }
    public static InviteCodeFragment rules(long groupId) {
        return of("rules", groupId, "");
    }
    public static InviteCodeFragment requests(long groupId) {
        return of("requests", groupId, "");
    }
    public static InviteCodeFragment input(String code) {
        return of("input", 0, code);
    }

    /**
     * Packs mode, group id and code into the arguments. onCreateView reads them back, defaulting
     * to "input" and "".
     */
    private static InviteCodeFragment of(String m, long g, String c) {
        InviteCodeFragment out = new InviteCodeFragment();
        Bundle b = new Bundle();
        b.putString("mode", m);
        b.putLong("group", g);
        b.putString("code", c);
        out.setArguments(b);
        return out;
    }

    /**
     * A callback is live only if the page is resumed, still attached, from the newest load
     * generation, and running under the captured session. Example: load sets generation to 3 and
     * the user pauses (generation becomes 4); a response tagged 3 then returns false.
     */
    private boolean current(int value) {
        return active && isAdded() && value == generation
                && host.runtime().sessions.current(owner);
    }

    /**
     * Immutable one-entry map. Callers that add more keys first copy it into a LinkedHashMap.
     */
    private Map<String, String> groupFields() {
        return Collections.singletonMap("group_id", Long.toString(group));
    }

    /**
     * Builds only the fixed frame: a header whose back action pops the back stack, a status line,
     * a hidden retry button, and the content column that load refills.
     */
    @Override public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle state) {
        host = (MainActivity) getActivity();
        owner = host.runtime().sessions.capture();
        ui = new Ui(host);
        mode = getArguments().getString("mode", "input");
        group = getArguments().getLong("group");
        prefill = getArguments().getString("code", "");
        api = new InvitationClient(host, owner);
        body = ui.col();
        body.setPadding(ui.d(16.0F), ui.d(4.0F), ui.d(16.0F), ui.d(24.0F));
        body.setBackgroundColor(Ui.BG);
        // Any mode not listed falls through to the add-contact title.
        String title = mode.equals("personal") ? "个人邀请码" : mode.equals("group") ? "群邀请码"
                : mode.equals("rules") ? "入群方式" : mode.equals("requests")
                ? "入群申请" : "添加好友或群";
        ui.add(body, ui.pageHeader(title, () -> getFragmentManager().popBackStack()), 52);
        this.state = ui.status(body, "");
        retry = ui.button("重试", false, () -> recover(true));
        retry.setVisibility(View.GONE);
        ui.add(body, retry, 48);
        content = ui.col();
        ui.add(body, content, -2);
        return NativeMessageUi.page(ui, body);
    }

    @Override public void onResume() {
        super.onResume();
        // load runs before recover. recover may trigger a second load if the server reports
        // something to restore.
        active = true;
        load();
        recover(false);
    }

    /**
     * Asks the client to recover state. On failure it shows the error and retry. It reloads when
     * the response object has any keys, or always when called from the retry button. It also
     * clears busy.
     */
    private void recover(boolean reload) {
        int current = generation;
        retry.setVisibility(View.GONE);
        api.recover((object, message) -> {
            if (!current(current)) return;
            busy = false;
            if (object == null) error(message);
            else if (object.length() > 0 || reload) load();
        });
    }

    private void error(String message) {
        // A null or empty message falls back to a generic retry prompt.
        state.setText(message == null || message.isEmpty() ? "暂未完成，请重试" : message);
        retry.setVisibility(View.VISIBLE);
    }

    private void load() {
        // Does nothing while paused or after a session change. onResume calls it again later.
        if (!active || !host.runtime().sessions.current(owner)) return;
        // The pre-increment makes callbacks from any earlier load fail current().
        int current = ++generation;
        content.removeAllViews();
        state.setText("");
        retry.setVisibility(View.GONE);
        if (mode.equals("input")) {
            inputUi(current);
        } else if (mode.equals("requests")) {
            pending(current, "0", false);
        } else api.read(mode.equals("personal") ? "mine" : "group",
                mode.equals("personal") ? Collections.emptyMap() : groupFields(),
                (object, message) -> {
            if (!current(current)) return;
            if (object == null) error(message);
            else if (mode.equals("rules")) rulesUi(object, current);
            else codeUi(object, current);
        });
    }

    private void row(String title, String subtitle, Runnable action) {
        // Wraps a single list item in a card and appends it to content, followed by a 10-unit gap.
        LinearLayout row = NativeMessageUi.group(ui);
        ui.add(row, ui.item(title, subtitle, null, action), -2);
        ui.add(content, row, -2); ui.gap(content, 10);
    }

    private void inputUi(int current) {
        EditText input = ui.field("输入邀请或供奉排位识别码", false, false);
        input.setSingleLine(true); input.setInputType(InputType.TYPE_CLASS_TEXT);
        // Caps typed input at 512 characters.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(512)});
        input.setText(prefill);
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                prefill = s.toString();
            }
            @Override public void afterTextChanged(Editable s) {}
        });
        ui.add(content, input, 52); ui.gap(content, 12);
        LinearLayout result = ui.col();
        // Lookup order: a temple placement link navigates straight away. Otherwise the text is
        // parsed as an invitation link, then normalized as a bare code. A prompt is shown only if
        // both attempts return null.
        Button query = ui.button("查找", true, () -> {
            if (!current(current)) return;
            // The token is taken before parsing, so even a placement jump discards any lookup
            // response still in flight.
            int requestToken = ++lookupRequest;
            String typed = input.getText().toString().trim();
            int place = TemplePlacementLink.parse(typed);
            if (place > 0) {
                NativeMessageUi.dismissKeyboard(host);
                host.show(TempleWorldFragment.forPlacement(place), true);
                return;
            }
            String value = InvitationLinkPolicy.parse(typed);
            if (value == null) value = InvitationLinkPolicy.normalize(typed);
            result.removeAllViews();
            if (value == null) {
                state.setText("请输入完整邀请码或供奉排位识别码"); return;
            }
            // Stores the normalized value in prefill so a rebuild shows the canonical code.
            prefill = value; state.setText(""); NativeMessageUi.dismissKeyboard(host);
            api.read("resolve", Collections.singletonMap("code", value),
                    (object, message) -> {
                // Also requires the newest lookup token. With rapid repeated taps, only the last
                // response is rendered.
                if (!current(current) || requestToken != lookupRequest) return;
                if (object == null) {
                    state.setText(message == null || message.isEmpty()
                            ? "暂时没有找到，请核对邀请码后重试" : message);
                } else resolved(result, object, current);
            });
        });
        ui.add(content, query, 48); ui.gap(content, 12);
        ui.add(content, result, -2);
        row("扫一扫", "扫描热爱邀请、名片或供奉排位二维码", () -> {
            if (!current(current)) return;
            // Starts the camera scanner limited to QR codes. The decoded text returns in
            // onActivityResult under the SCAN_RESULT extra.
            startActivityForResult(new ScanOptions()
                    .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                    .setPrompt("对准热爱邀请、名片或供奉排位二维码")
                    .setBeepEnabled(false)
                    .createScanIntent(host), SCAN_CAMERA);
        });
        row("从相册识别", "识别收到的二维码图片", () -> {
            if (current(current)) {
                // Opens the document picker for any image type. The chosen URI returns as
                // SCAN_IMAGE.
                startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .setType("image/*").addCategory(Intent.CATEGORY_OPENABLE),
                        SCAN_IMAGE);
            }
        });
        row("按热爱号查找好友", null, () -> host.openDetail(
                "message-user-search", new Bundle()));
        row("我的个人邀请码", "分享给朋友，方便找到我",
                () -> host.show(personal(), true));
        // Pending scan state is consumed in priority order: placement, then contact, then prefill
        // lookup. The actions are posted so they run after this build, and each rechecks
        // current().
        if (!scanMessage.isEmpty()) { state.setText(scanMessage); scanMessage = ""; }
        if (scannedPlace > 0) {
            int place = scannedPlace;
            content.post(() -> {
                // The equality check skips navigation if a newer scan replaced the placement
                // before the post ran.
                if (current(current) && scannedPlace == place) {
                    scannedPlace = 0;
                    host.show(TempleWorldFragment.forPlacement(place), true);
                }
            });
        } else if (scannedContact != null) {
            // Cleared before posting so the contact opens at most once per scan.
            String digits = scannedContact; scannedContact = null;
            content.post(() -> { if (current(current)) host.show(
                    ImPublicProfileFragment.create(Long.parseLong(digits)), true); });
        } else if (resolvePrefill) {
            resolvePrefill = false;
            content.post(() -> {
                // Runs the same lookup path as a manual tap. The input already holds prefill.
                if (current(current)) query.performClick();
            });
        }
    }

    @Override public void onActivityResult(int request, int resultCode, Intent data) {
        super.onActivityResult(request, resultCode, data);
        // Ignores cancelled or empty results, any mode other than input, and a detached fragment.
        if (resultCode != android.app.Activity.RESULT_OK || data == null
                || !"input".equals(mode) || !isAdded()) return;
        if (request == SCAN_CAMERA) {
            scanResult(data.getStringExtra("SCAN_RESULT"));
        } else {
            Uri image = data.getData();
            // Only content-scheme URIs are decoded.
            if (request == SCAN_IMAGE && image != null
                    && "content".equals(image.getScheme())) {
                if (scanner == null) scanner = Executors.newSingleThreadExecutor();
                // The token and host are captured before background work. The UI-thread check
                // drops the text if a later pick or onDestroyView has bumped scanRequest, or if
                // the session changed.
                int token = ++scanRequest;
                MainActivity current = host;
                scanner.execute(() -> {
                    String text = decodeQr(current.getContentResolver(), image);
                    current.runOnUiThread(() -> {
                        if (token == scanRequest && isAdded()
                                && current.runtime().sessions.current(owner)) {
                            scanResult(text);
                        }
                    });
                });
            }
        }
    }

    private void scanResult(String raw) {
        // Classifies the scanned text, stores the result in fields, and rebuilds through load if
        // active. While paused, the onResume load consumes the stored state instead.
        if (!host.runtime().sessions.current(owner)) return;
        String value = raw == null ? "" : raw.trim();
        scannedPlace = TemplePlacementLink.parse(value);
        if (scannedPlace > 0) {
            // A placement clears every other pending scan state, so only the navigation happens.
            scannedContact = null; resolvePrefill = false; scanMessage = ""; if (active) load();
            return;
        }
        String code = InvitationLinkPolicy.parse(value);
        // A bare code is normalized only if it matches a G- or P- prefix followed by 1 to 98
        // letters, digits, underscores or hyphens, case-insensitive. For example, "g-ab12"
        // matches.
        if (code == null && value.matches("(?i)[GP]-[A-Z0-9_-]{1,98}")) {
            code = InvitationLinkPolicy.normalize(value);
        }
        // Parsed independently of the code. inputUi checks scannedContact before resolvePrefill,
        // so a contact is handled first.
        scannedContact = ProfileSharePolicy.parse(value);
        if (code != null) { prefill = code; resolvePrefill = true; }
        else if (scannedContact == null) {
            // The fallback message is set only when neither a code nor a contact was recognized.
            scanMessage = "未识别到热爱二维码，请用清晰原图或输入识别码。";
        }
        if (active) load();
    }

    /** 先读取图片尺寸，按比例缩小解码后再用 ZXing 识别。 */
    private static String decodeQr(ContentResolver resolver, Uri uri) {
        // First pass reads only the image bounds. The second pass decodes with a power-of-two
        // sample size chosen so the longest side is at most 1600. Any exception yields null.
        // finally recycles the decoded bitmap once its text is extracted.
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            try (InputStream in = resolver.openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, bounds);
            }
            // Non-positive dimensions mean the header could not be read, so decoding stops.
            if (bounds.outWidth < 1 || bounds.outHeight < 1) return null;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            // Example: a 5000 px side gives sample 1 → 5000, 2 → 2500, 4 → 1250; the loop stops at
            // 4.
            while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > 1600) {
                options.inSampleSize *= 2;
            }
            try (InputStream in = resolver.openInputStream(uri)) {
                bitmap = BitmapFactory.decodeStream(in, null, options);
            }
            // decodeQr(Bitmap) copies the pixels it needs, so recycling in finally after it
            // returns does not affect the result.
            return bitmap == null ? null : decodeQr(bitmap);
        } catch (Exception ignored) {
            return null;
        } finally {
            if (bitmap != null) bitmap.recycle();
        }
    }

    /** 超过像素上限的图片不做识别。 */
    static String decodeQr(Bitmap bitmap) {
        try {
            int width = bitmap.getWidth(), height = bitmap.getHeight();
            // The product is computed as a long to avoid int overflow. A downsampled image is at
            // most 1600×1600 = 2,560,000 pixels, which is under the 3,000,000 cap.
            if (width < 1 || height < 1 || (long) width * height > 3_000_000L) return null;
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            RGBLuminanceSource source = new RGBLuminanceSource(width, height, pixels);
            QRCodeReader reader = new QRCodeReader();
            // Tries normal luminance first. If no code is found, it retries with inverted
            // luminance for light-on-dark codes. A failure on that second try falls to the outer
            // catch and returns null.
            try { return reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText(); }
            catch (ReaderException ignored) {
                return reader.decode(new BinaryBitmap(
                        new HybridBinarizer(source.invert()))).getText();
            }
        } catch (Exception ignored) { return null; }
    }

    /**
     * Renders the lookup result card. Any kind other than group or personal shows an error. For a
     * group, membership, pending status and join_mode choose the button label, whether it is
     * enabled, and whether the note field appears.
     */
    private void resolved(LinearLayout holder, JSONObject object, int current) {
        holder.removeAllViews();
        String kind = object.optString("kind");
        if (!kind.equals("group") && !kind.equals("personal")) {
            error("邀请码暂不可用"); return;
        }
        LinearLayout card = NativeMessageUi.group(ui);
        ui.add(card, ui.text(object.optString("name"), 20, Ui.INK, true),
                52);
        ui.add(card, ui.text(kind.equals("group")
                ? "群聊 · " + (object.optString("join_mode").equals("free")
                ? "凭邀请码直接加入" : "申请后由群主或管理员审核")
                : "热爱号 " + object.optString("user_id"),
                14, Ui.MUTED, false), -2);
        ui.gap(card, 12);
        if (kind.equals("personal")) {
            ui.add(card, ui.button("查看个人资料", true, () -> {
                if (current(current) && object.optLong("user_id") > 0) {
                    host.show(ImPublicProfileFragment.create(
                            object.optLong("user_id")), true);
                }
            }), 48);
        } else {
            boolean already = object.optBoolean("already_member");
            boolean pending = object.optString("request_status").equals("pending");
            EditText note = ui.field("申请说明（选填）", false, false);
            note.setFilters(new InputFilter[]{new InputFilter.LengthFilter(300)});
            // The note field is shown only when approval is required and the user is neither a
            // member nor already pending.
            if (!already && !pending && !object.optString("join_mode").equals("free")) {
                ui.add(card, note, 52);
            }
            Button join = ui.button(already ? "进入群聊" : pending ? "申请已提交，等待审核"
                    : object.optString("join_mode").equals("free") ? "加入群聊" : "申请加入",
                    true, () -> {
                        if (!current(current) || busy) return;
                        long target = object.optLong("group_id");
                        if (already) {
                            host.openChat("group", target, object.optString("name"));
                            return;
                        }
                        // Sends the group id, the code echoed by the resolve response, and the
                        // trimmed note. The note is empty when the field was not shown.
                        Map<String, String> fields = new LinkedHashMap<>();
                        fields.put("group_id", Long.toString(target));
                        fields.put("code", object.optString("code"));
                        fields.put("message", note.getText().toString().trim());
                        write("join", fields, current, applied -> {
                            // "joined" opens the group chat. Any other status is treated as a
                            // submitted application, and the card is cleared.
                            if (applied.optString("status").equals("joined")) {
                                host.openChat("group", target, object.optString("name"));
                            } else {
                                state.setText("申请已提交，等待群主或管理员审核");
                                holder.removeAllViews();
                            }
                        });
                    });
            // A pending request leaves the button visible but disabled.
            join.setEnabled(!pending); ui.gap(card, 10);
            ui.add(card, join, 48);
        }
        ui.add(holder, card, -2);
        ui.gap(holder, 16);
    }

    private void codeUi(JSONObject object, int current) {
        // The server's code is normalized before display. If the result is null, an error shows
        // and nothing else renders.
        String code = InvitationLinkPolicy.normalize(object.optString("code"));
        if (code == null) {
            error("邀请码暂不可用"); return;
        }
        boolean personal = mode.equals("personal");
        TextView name = ui.text(object.optString("name"), 20, Ui.INK, true);
        name.setGravity(Gravity.CENTER); ui.add(content, name, 56);
        TextView codeView = ui.text(code, 27, Ui.ACCENT, true);
        codeView.setGravity(Gravity.CENTER); codeView.setTextIsSelectable(true);
        ui.add(content, codeView, 56);
        // The QR encodes the web link built from the code, not the bare code.
        String link = InvitationLinkPolicy.webLink(code);
        // load can rebuild this view, so the previous bitmap is recycled before a new one is made.
        if (bitmap != null) bitmap.recycle();
        bitmap = qr(link);
        ImageView image = new ImageView(host);
        image.setImageBitmap(bitmap); image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setContentDescription(personal ? "个人邀请二维码" : "群邀请二维码");
        LinearLayout.LayoutParams imageLp = new LinearLayout.LayoutParams(ui.d(240.0F), ui.d(240.0F));
        imageLp.gravity = Gravity.CENTER; content.addView(image, imageLp); ui.gap(content, 20);
        TextView tip = ui.text(personal ? "朋友输入邀请码或扫描二维码，即可找到你的个人资料。"
                : object.optString("join_mode").equals("free")
                ? "凭邀请码可以直接加入此群。"
                : "凭邀请码提交申请，通过管理员审核后入群。",
                14, Ui.MUTED, false);
        tip.setGravity(Gravity.CENTER); ui.add(content, tip, -2);
        ui.gap(content, 20);
        ui.add(content, ui.button("复制邀请码", false, () -> {
            if (!current(current)) return;
            ((ClipboardManager) host.getSystemService(Context.CLIPBOARD_SERVICE))
                    .setPrimaryClip(ClipData.newPlainText("热爱邀请码", code));
            AppTheme.toast(host, "已复制邀请码");
        }), 48);
        ui.gap(content, 10);
        ui.add(content, ui.button(personal ? "分享个人邀请" : "分享群邀请", true, () -> {
            if (current(current)) NativeShare.text(host, personal ? "热爱个人邀请" : "热爱群邀请",
                    object.optString("name") + "\n"
                            + (personal ? "个人邀请码：" : "群邀请码：")
                            + code + "\n" + link);
        }), 48);
        ui.gap(content, 10);
        ui.add(content, ui.button("分享二维码图片", false, () -> {
            if (current(current) && bitmap != null) {
                // The share card is built from the current QR bitmap and recycled as soon as
                // NativeShare.image returns. A liveness check is passed along with it.
                Bitmap card = NativeShare.card(bitmap, object.optString("name"), code);
                NativeShare.image(host, "热爱邀请", link, card, () -> current(current));
                card.recycle();
            }
        }), 48);
        // The join-mode and rotate rows appear only in group mode, and only when the response
        // grants can_manage.
        if (!personal && object.optBoolean("can_manage")) {
            ui.gap(content, 20);
            row("入群方式", object.optString("join_mode").equals("free")
                    ? "自由加入" : "需要审核", () -> host.show(rules(group), true));
            row("更新群邀请码", "更新后，旧邀请码及二维码立即失效", () -> {
                if (!current(current) || busy) return;
                // The dialog is kept in a field so onPause can dismiss it. Rotation sends the
                // version from the read response and reloads on success.
                dialog = new AlertDialog.Builder(host).setTitle("更新群邀请码？")
                        .setMessage("旧的邀请码及二维码将无法继续用于加入群聊，现有群成员不受影响。")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("更新", (d, w) -> {
                            Map<String, String> fields = new LinkedHashMap<>(groupFields());
                            fields.put("version", object.optString("version"));
                            write("rotate", fields, current, applied -> load());
                        }).show();
            });
        }
    }

    private static Bitmap qr(String text) {
        // Draws each module as a 6×6 block inside a 4-module white border. A 21-module code gives
        // (21 + 8) × 6 = 174 px per side.
        QrCode qr = QrCode.encodeText(text, QrCode.Ecc.MEDIUM);
        int scale = 6, border = 4, size = (qr.size + border * 2) * scale;
        int[] pixels = new int[size * size]; Arrays.fill(pixels, 0xffffffff);
        for (int y = 0; y < qr.size; y++) for (int x = 0; x < qr.size; x++) {
            if (!qr.getModule(x, y)) continue;
            for (int dy = 0; dy < scale; dy++) {
                // Start index of pixel row dy within module row y, offset by the border.
                int row = ((y + border) * scale + dy) * size;
                Arrays.fill(pixels, row + (x + border) * scale,
                        row + (x + border + 1) * scale, 0xff000000);
            }
        }
        Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        out.setPixels(pixels, 0, size, 0, 0, size, size);
        return out;
    }

    private void rulesUi(JSONObject object, int current) {
        // Non-managers see an error instead of the editor.
        if (!object.optBoolean("can_manage")) {
            error("仅群主和管理员可以设置入群方式"); return;
        }
        RadioGroup modes = new RadioGroup(host);
        RadioButton free = new RadioButton(host), approval = new RadioButton(host);
        // Generated ids let check() and getCheckedRadioButtonId() tell the two buttons apart.
        free.setId(View.generateViewId()); approval.setId(View.generateViewId());
        free.setText("自由加入"); approval.setText("需要审核");
        free.setTextColor(AppTheme.textColor(Ui.INK));
        approval.setTextColor(AppTheme.textColor(Ui.INK));
        modes.addView(free, new RadioGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.d(56.0F)));
        modes.addView(approval, new RadioGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.d(56.0F)));
        modes.check(object.optString("join_mode").equals("free") ? free.getId() : approval.getId());
        ui.add(content, modes, -2);
        ui.add(content, ui.text("自由加入：获得群邀请码即可加入，群成员邀请好友也可直接入群。\n\n"
                        + "需要审核：凭群邀请码申请入群，或普通成员邀请好友，由群主或管理员通过后加入；群主和管理员仍可直接邀请好友。",
                14, Ui.MUTED, false), -2);
        ui.gap(content, 24);
        ui.add(content, ui.button("保存", true, () -> {
            // Sends the version from the read response with the chosen mode. Any selection other
            // than free is saved as approval.
            Map<String, String> fields = new LinkedHashMap<>(groupFields());
            fields.put("version", object.optString("version"));
            fields.put("join_mode", modes.getCheckedRadioButtonId()
                    == free.getId() ? "free" : "approval");
            write("set_mode", fields, current, applied -> {
                AppTheme.toast(host, "入群方式已保存"); load();
            });
        }), 48);
    }

    /**
     * cursor "0" requests the first page. A non-append call clears content and adds the
     * invite-approvals entry row. Append calls add rows below the existing ones. On failure,
     * error() keeps any rows already shown.
     */
    private void pending(int current, String cursor, boolean append) {
        if (!append) {
            content.removeAllViews();
            row("好友邀请审批", "查看群成员发出的好友入群邀请", () -> {
                Bundle args = new Bundle();
                args.putString("group_id", Long.toString(group));
                host.show(GroupInvitePages.create("group-invite-approvals", args), true);
            });
        }
        Map<String, String> fields = new LinkedHashMap<>(groupFields());
        fields.put("cursor", cursor);
        api.read("pending", fields, (object, message) -> {
            if (!current(current)) return;
            if (object == null) { error(message); return; }
            JSONArray rows = object.optJSONArray("items");
            if (rows == null) { error("申请暂未读取，请重试"); return; }
            if (rows.length() == 0 && !append)
                ui.add(content, ui.text("暂无待处理的入群申请", 15, Ui.MUTED, false), 64);
            for (int i = 0; i < rows.length(); i++) {
                JSONObject item = rows.optJSONObject(i);
                // Null array entries are skipped.
                if (item == null) continue;
                LinearLayout card = NativeMessageUi.group(ui);
                ui.add(card, ui.item(item.optString("name"),
                        "热爱号 " + item.optString("user_id"), null, () -> {
                            if (current(current)) host.show(
                                    ImPublicProfileFragment.create(
                                            item.optLong("user_id")), true);
                        }), -2);
                String reason = item.optString("message");
                if (!reason.isEmpty()) ui.add(card, ui.text(reason, 14, Ui.MUTED, false),
                        -2);
                LinearLayout actions = ui.row();
                Button reject = ui.button("拒绝", false, () -> review(item, "reject", current));
                Button approve = ui.button("通过", true, () -> review(item, "approve", current));
                actions.addView(reject, new LinearLayout.LayoutParams(0, ui.d(48.0F), 1.0F));
                LinearLayout.LayoutParams second = new LinearLayout.LayoutParams(0, ui.d(48.0F), 1.0F);
                second.leftMargin = ui.d(10.0F); actions.addView(approve, second);
                ui.gap(card, 10); ui.add(card, actions, -2);
                ui.add(content, card, -2); ui.gap(content, 12);
            }
            // has_more adds a button that loads next_cursor in append mode and then hides itself.
            if (object.optBoolean("has_more")) {
                Button more = ui.button("更多申请", false, null);
                more.setOnClickListener(v -> {
                    // Disabled before loading so a double tap cannot fetch the same page twice.
                    more.setEnabled(false);
                    pending(current, object.optString("next_cursor"), true);
                    more.setVisibility(View.GONE);
                });
                ui.add(content, more, 48);
            }
        });
    }

    private void review(JSONObject item, String decision, int current) {
        // Confirms in a dialog, then submits the application id and decision. A successful review
        // reloads the whole list from the first page.
        if (busy || !current(current)) return;
        dialog = new AlertDialog.Builder(host)
                .setTitle(decision.equals("approve") ? "通过入群申请" : "拒绝入群申请")
                .setMessage(item.optString("name") + " 的入群申请")
                .setNegativeButton("取消", null).setPositiveButton("确认", (d, w) -> {
                    Map<String, String> fields = new LinkedHashMap<>(groupFields());
                    fields.put("application_id", item.optString("id"));
                    fields.put("decision", decision);
                    write("review", fields, current, applied -> load());
                }).show();
    }

    /**
     * Only one write runs at a time. busy stays set until the callback runs. If the callback is
     * stale, it returns early and onPause is what clears busy. On success, message snapshots are
     * invalidated before done runs.
     */
    private void write(String action, Map<String, String> fields, int current, Applied done) {
        if (!current(current) || busy) return;
        busy = true; state.setText("");
        api.write(action, fields, (object, message) -> {
            if (!current(current)) return;
            busy = false;
            if (object == null) error(message);
            else { host.runtime().dashboard.invalidateMessageSnapshots(); done.apply(object); }
        });
    }

    @Override public void onPause() {
        // Incrementing generation invalidates every in-flight callback. busy is cleared so the
        // resumed page can write again.
        active = false; generation++; busy = false;
        if (dialog != null) dialog.dismiss();
        dialog = null;
        super.onPause();
    }
    @Override public void onDestroyView() {
        // Incrementing scanRequest drops any gallery decode still running. The executor, the
        // client and the QR bitmap are released together with the view.
        active = false; scanRequest++;
        if (scanner != null) { scanner.shutdownNow(); scanner = null; }
        if (api != null) api.close();
        if (bitmap != null) { bitmap.recycle(); bitmap = null; }
        super.onDestroyView();
    }
}
