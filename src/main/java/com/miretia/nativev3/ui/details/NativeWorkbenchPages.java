/*
 * Builds the native workbench screens (live links, a tool directory, device status, per-shop
 * materials and a reception FAQ) as one fragment whose arguments choose which page renders. create
 * checks the page key and stamps the arguments. Page.load captures the signed-in session, then
 * either draws a static page or reads the shop from the server, checks ownership, and opens a
 * per-user, per-shop draft store whose JSON document holds "materials", "faq" and "script". Each
 * edit reloads the store, changes that fresh copy, saves it, replaces document and redraws the
 * page. Background work (thumbnail decoding, imports, speech, narration caching) is checked
 * against current() and generation counters before it touches the UI, and onStop and onDestroyView
 * bump those counters so late results are dropped.
 */
package com.miretia.nativev3.ui.details;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.StatFs;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miretia.nativev3.session.SessionManager;
import com.miretia.nativev3.support.SupportTextDraftStore;
import com.miretia.nativev3.ui.LiveGroupSelectionFragment;
import com.miretia.nativev3.ui.LocalNarrationCache;
import com.miretia.nativev3.ui.NativeMessageUi;
import com.miretia.nativev3.ui.PageTheme;
import com.miretia.nativev3.ui.WorkbenchImage;
import com.miretia.nativev3.ui.WorkbenchMaterialTrash;
import com.miretia.nativev3.ui.WorkbenchMediaPreview;
import com.miretia.nativev3.ui.WorkbenchVoiceRecorder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NativeWorkbenchPages {
    /**
     * Returns null for any key outside the five workbench keys. Otherwise it copies the caller's
     * extras into a new Bundle instead of writing into them, so the marker and page key below
     * never leak back to the caller.
     */
    public static Fragment create(String key, Bundle extras) {
        if (!Arrays.asList("native-workbench-live", "native-workbench-materials",
                "native-workbench-reception", "native-workbench-device",
                "native-workbench-tools").contains(key)) return null;
        Page page = new Page();
        Bundle values = extras == null ? new Bundle() : new Bundle(extras);
        values.putBoolean("_system_native", true);
        // title() and load() both switch on this key.
        values.putString("workbench_page", key);
        page.setArguments(values);
        return page;
    }

    /**
     * One fragment class serves all five pages. Session, store and speech state live in the fields
     * below and are reset by the lifecycle overrides at the end.
     */
    public static final class Page extends DetailScreen {
        /**
         * Static, so every Page instance shares the same two decoding threads. Thumbnail jobs
         * queue here instead of each starting its own thread.
         */
        private static final ExecutorService thumbnails = Executors.newFixedThreadPool(2);

        /**
         * Session captured in load(). current() compares it with the live session, so work started
         * under an earlier sign-in is discarded.
         */
        private SessionManager.Capture owner;
        /**
         * Both stay null until the shop read succeeds and are nulled again in onDestroyView.
         * processPendingImport waits for them to be set.
         */
        private SupportTextDraftStore store;
        private JSONObject document;
        /**
         * Set in onStop and cleared in onStart, which reloads the page when it was set.
         */
        private boolean paused;
        /**
         * A picked document that could not be imported yet because the page was not resumed or the
         * store was not loaded.
         */
        private Uri pendingImport;
        /**
         * Session that was active when the picker opened. onActivityResult checks it because owner
         * may have been replaced by a reload meanwhile.
         */
        private SessionManager.Capture pickerOwner;
        private TextToSpeech speech;
        /**
         * Bumped by each preview tap, stop tap, onStop and onDestroyView. speak() refuses any
         * generation that is no longer the latest.
         */
        private int speechGeneration;
        /**
         * Identifies which TextToSpeech instance an init callback belongs to, so callbacks from an
         * engine shut down in onDestroyView are ignored.
         */
        private int speechEngineGeneration;
        /**
         * Preview generation that is waiting for the engine to finish initialising.
         */
        private int speechWaiting;
        private boolean speechReady;
        private LocalNarrationCache narration;
        /**
         * Any unrecognised key, including the tools page key, gets the general tools title.
         */
        @Override protected String title() {
            switch (scope().getString("workbench_page", "")) {
                case "native-workbench-materials": return "素材与讲解";
                case "native-workbench-reception": return "智能接待";
                case "native-workbench-live": return "直播管理";
                case "native-workbench-device": return "设备与频道";
                default: return "全部工具";
            }
        }
        /**
         * Gate used before every UI update and store write: the fragment is attached, not stopped,
         * and the captured owner is still the active session.
         */
        private boolean current() { return isAdded() && !paused && owner != null && host().runtime().sessions.current(owner); }

        @Override protected void load() {
            owner = host().runtime().sessions.capture();
            // Without a session no page is drawn, only the sign-in prompt.
            if (owner == null) { state.setText("请先登录"); return; }
            String key = scope().getString("workbench_page", "");
            if (key.equals("native-workbench-device")) {
                device();
                return;
            }
            if (key.equals("native-workbench-tools")) {
                tools();
                return;
            }
            if (key.equals("native-workbench-live")) {
                live();
                return;
            }
            // Only the materials and reception pages reach here, and both need a shop from the
            // arguments.
            String shopId = scope().getString("shop_id", "");
            String shopType = scope().getString("shop_type", "");
            // The shop id must be 1 to 19 digits with no leading zero ("42" passes, "042" or ""
            // fail), and the type must be one of the three listed, otherwise the user is sent to
            // pick a store.
            if (!shopId.matches("[1-9][0-9]{0,18}")
                    || !Arrays.asList("personal", "store", "brand").contains(shopType)) {
                clear();
                state.setText("请从已有店铺进入管理");
                nav(card(), "选择我的店铺", null, "original-store-entry", new Bundle());
                return;
            }
            try {
                // The callback throws JSONException unless the page is still current, the owner
                // uid matches, and read_only is exactly Boolean true and asset_operation_performed
                // exactly Boolean false. A missing key or the string "true" therefore fails both
                // checks.
                read("api_commerce_v31.php", "commerce_read", fields("original_action", "my_shop_info",
                        "fields_json", new JSONObject().put("shop_type", shopType).toString()), response -> {
                    if (!current() || !owner.stamp.uid.equals(response.optString("owner_uid"))
                            || !Boolean.TRUE.equals(response.opt("read_only"))
                            || !Boolean.FALSE.equals(response.opt("asset_operation_performed")))
                        throw new JSONException("Owner changed");
                    JSONObject shop = response.getJSONObject("original_data").getJSONObject("shop");
                    // The shop id is taken from "id", falling back to "shop_id". The user_id check
                    // applies only when the response includes that key.
                    if (!shopId.equals(shop.optString("id", shop.optString("shop_id", "")))
                            || shop.has("user_id") && !owner.stamp.uid.equals(shop.optString("user_id")))
                        throw new JSONException("Shop ownership changed");
                    // The store is keyed by uid and shop id, so each user and shop keeps a
                    // separate document.
                    store = new SupportTextDraftStore(host().runtime().storageContext(),
                            owner.stamp.uid, "workbench_shop_" + shopId);
                    // The trash is cleaned before the document is loaded, so the page starts from
                    // the post-cleanup state.
                    WorkbenchMaterialTrash.clean(host().runtime().storageContext(),
                            owner.stamp.uid, shopId);
                    document = store.load();
                    // Missing arrays are filled in memory only. The store is written on the first
                    // edit.
                    if (!document.has("materials")) document.put("materials", new JSONArray());
                    if (!document.has("faq")) document.put("faq", new JSONArray());
                    if (key.equals("native-workbench-materials")) {
                        materials();
                        // One-shot flag: it is cleared in the arguments so the reload in onStart
                        // does not reopen the script editor.
                        if (getArguments().getBoolean("open_script", false)) {
                            getArguments().putBoolean("open_script", false);
                            script();
                        }
                    } else reception();
                    // A document picked before the store was ready is imported now.
                    processPendingImport();
                });
            } catch (Exception error) {
                // Covers exceptions thrown while building and sending the request in this method.
                state.setText("店铺资料未能安全读取，原内容未被覆盖");
            }
        }

        /**
         * The materials and reception links pass a copy of the scope so shop_id and shop_type
         * carry over. The device page gets an empty bundle because it needs no shop.
         */
        private void live() {
            clear();
            state.setText("");
            LinearLayout direct = card();
            ui.add(direct, ui.button("进入群内直播", false, () -> {
                if (current()) host().show(new LiveGroupSelectionFragment(), true);
            }), 48);
            LinearLayout links = card();
            nav(links, "直播素材与讲解", null, "native-workbench-materials",
                    new Bundle(scope()));
            nav(links, "留言与接待", null, "native-workbench-reception",
                    new Bundle(scope()));
            nav(links, "设备与运行状态", null, "native-workbench-device",
                    new Bundle());
        }

        /**
         * Each row is a label and a page key. Every link receives its own copy of the current
         * scope.
         */
        private void tools() {
            clear();
            state.setText("");
            LinearLayout links = card();
            String[][] pages = {
                    {"店铺资料", "merchant-shop-operations"},
                    {"直播管理", "native-workbench-live"},
                    {"素材与讲解", "native-workbench-materials"},
                    {"常见问答", "native-workbench-reception"},
                    {"模型接口", "native-workbench-model"},
                    {"商品与库存", "merchant-product-operations"},
                    {"订单与售后", "merchant-orders"},
                    {"支付与收款", "merchant-payment-config"},
                    {"设备与频道", "native-workbench-device"},
                    {"区域与服务关系", "region-console"},
                    {"更多应用", "workbench-more-apps"}
            };
            for (String[] page : pages) nav(links, page[0], null, page[1], new Bundle(scope()));
        }

        /**
         * Shows a one-time snapshot. "Refresh" calls this method again, which clears the card and
         * re-reads every value.
         */
        private void device() {
            clear();
            state.setText("");
            LinearLayout details = card();
            fact(details, "当前设备", Build.MANUFACTURER + " " + Build.MODEL);
            fact(details, "Android", Build.VERSION.RELEASE);
            ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
            ((ActivityManager) host().getSystemService(android.content.Context.ACTIVITY_SERVICE)).getMemoryInfo(memory);
            // Bytes divided by 2^30 with Locale.ROOT, so 3221225472 bytes shows "3.0 GB" with a
            // dot in every locale.
            fact(details, "可用内存", String.format(Locale.ROOT, "%.1f GB", memory.availMem / 1073741824.0));
            // Passing a null receiver returns the last sticky battery broadcast without
            // registering anything to unregister later.
            Intent battery = host().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (battery != null) {
                int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                int temperature = battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE,
                        Integer.MIN_VALUE);
                // The -1 defaults detect missing extras. Integer math: level 45 and scale 50 give
                // 45*100/50 = "90%".
                fact(details, "电量", level >= 0 && scale > 0 ? level * 100 / scale + "%" : "未读取");
                fact(details, "电池温度",
                        temperature == Integer.MIN_VALUE ? "未读取"
                                : String.format(Locale.ROOT, "%.1f°C", temperature / 10.0));
            }
            // Free space on the volume that holds the app's files directory, which is also where
            // mediaFile stores imports.
            StatFs storage = new StatFs(host().getFilesDir().getAbsolutePath());
            fact(details, "应用存储可用", String.format(Locale.ROOT, "%.1f GB",
                    storage.getAvailableBytes() / 1073741824.0));
            LinearLayout actions = card();
            ui.add(actions, ui.button("刷新状态", false, this::device), 48);
            nav(actions, "当前店铺", null, "original-store-entry", new Bundle());
            nav(actions, "我的群组", null, "own-groups", new Bundle());
        }

        /**
         * The action card is always drawn first. The list card appears only when at least one
         * material exists.
         */
        private void materials() {
            clear();
            state.setText("");
            LinearLayout actions = card();
            ui.add(actions, ui.button("添加图片、视频或语音", false, () -> {
                if (!current()) return;
                Intent request = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .setType("*/*")
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*", "audio/*"});
                // Recorded before launching, so the result can be matched to the session that
                // opened the picker.
                pickerOwner = owner;
                startActivityForResult(request, 7321);
            }), 48);
            ui.add(actions, ui.button("录制讲解语音", false, () -> {
                if (current()) host().show(WorkbenchVoiceRecorder.create(new Bundle(scope())), true);
            }), 48);
            ui.add(actions, ui.button("编辑讲解文稿", false, this::script), 48);
            ui.add(actions, ui.button("本机试听", false, this::preview), 48);
            ui.add(actions, ui.button("生成离线讲解语音", false, this::cacheNarration), 48);
            // Bumping the generation stops a pending engine init or speak() from starting this
            // preview. stop() drops utterances that are already queued.
            ui.add(actions, ui.button("停止试听", false, () -> {
                speechGeneration += 1;
                if (speech != null) speech.stop();
            }), 48);
            JSONArray assets = document.optJSONArray("materials");
            if (assets == null || assets.length() == 0) { empty("尚未添加本机素材"); return; }
            LinearLayout list = card();
            for (int i = 0; i < assets.length(); i++) {
                JSONObject asset = assets.optJSONObject(i);
                if (asset == null) continue;
                String id = asset.optString("id");
                LinearLayout row = ui.row();
                row.setOnClickListener(view -> { if (current()) host().show(
                        WorkbenchMediaPreview.create(owner.stamp.uid, scope().getString("shop_id", ""), id), true); });
                ImageView thumbnail = new ImageView(host());
                thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
                thumbnail.setBackground(ui.bg(0xffeff2f4, 8, false));
                thumbnail.setContentDescription(asset.optString("name", "素材预览"));
                row.addView(thumbnail, new LinearLayout.LayoutParams(ui.d(44), ui.d(44)) {{ rightMargin = ui.d(12); }});
                // Only images get a decoded thumbnail. Other types hide the ImageView and insert
                // an icon at index 0 in its place.
                if (asset.optString("mime").startsWith("image/")) thumbnail(thumbnail, id);
                else { thumbnail.setVisibility(View.GONE); row.addView(ui.icon(asset.optString("mime").startsWith("video/") ? "videocam" : "play", 22, 0xff909090),
                        0, new LinearLayout.LayoutParams(ui.d(44), ui.d(44))); }
                // Choice 0 ("up") maps to offset -1 and choice 1 to +1 for moveMaterial.
                row.setOnLongClickListener(view -> {
                    if (current()) new AlertDialog.Builder(host()).setTitle("调整播放顺序")
                            .setItems(new String[]{"上移", "下移"}, (dialog, choice) ->
                                    moveMaterial(id, choice == 0 ? -1 : 1))
                            .setNegativeButton("取消", null).show();
                    return true;
                });
                TextView name = ui.text(asset.optString("name", "素材"), 15, 0xffd6d6d6, false);
                name.setSingleLine(true); row.addView(name, new LinearLayout.LayoutParams(0, ui.d(52), 1));
                // Deletion goes through a confirmation dialog in removeMaterial.
                row.addView(ui.link("删除", () -> removeMaterial(id)), new LinearLayout.LayoutParams(ui.d(52), ui.d(52)));
                ui.add(list, row, 52);
            }
        }

        /**
         * The editor is capped at 12000 characters. Saving does not touch any generated narration,
         * which is why the status asks the user to generate speech again.
         */
        private void script() {
            if (!current()) return;
            EditText script = ui.field("填写商品讲解内容", false, true); script.setMinLines(5);
            script.setMaxLines(10); script.setFilters(new InputFilter[]{new InputFilter.LengthFilter(12000)});
            script.setText(document.optString("script"));
            new AlertDialog.Builder(host()).setTitle("讲解文稿").setView(script).setNegativeButton("取消", null)
                    .setPositiveButton("保存", (dialog, which) -> { if (!current()) return; try { JSONObject next = store.load();
                        next.put("script", script.getText().toString()); store.save(next); document = next; materials();
                        state.setText("文稿已保存，生成语音后应用到直播"); } catch (Exception error) {
                        state.setText("文稿未能保存，原内容未被覆盖"); } }).show();
        }

        /**
         * Any earlier cache run is closed first, so only one LocalNarrationCache reports results
         * at a time.
         */
        private void cacheNarration() {
            if (!current()) return;
            if (narration != null) narration.close();
            try {
                narration = new LocalNarrationCache(host(), owner.stamp.uid, scope().getString("shop_id", ""),
                        this::current, (entries, error) -> {
                    // A null entries array signals failure, and error carries the text to show.
                    if (entries == null) { state.setText(error); return; }
                    try {
                        JSONObject next = store.load();
                        // The first entry's script_digest must equal the hash of the script now in
                        // the store. If the script was edited while audio was being generated, the
                        // result is rejected instead of pairing old audio with new text.
                        if (entries.length() == 0 || !LocalNarrationCache.scriptHash(next.optString("script"))
                                .equals(entries.getJSONObject(0).optString("script_digest"))) throw new IOException("Script changed");
                        JSONArray old = next.optJSONArray("materials");
                        JSONArray kept = new JSONArray();
                        // Materials the user added keep their order. Each earlier generated item
                        // is marked in the trash, and the new entries are appended after the kept
                        // ones.
                        if (old != null) for (int index = 0; index < old.length(); index++) {
                            JSONObject asset = old.optJSONObject(index);
                            if (asset == null) continue;
                            if (!asset.optBoolean("generated")) kept.put(asset);
                            else WorkbenchMaterialTrash.mark(next, asset.optString("id"));
                        }
                        for (int index = 0; index < entries.length(); index++) kept.put(entries.getJSONObject(index));
                        next.put("materials", kept); store.save(next); document = next; materials();
                        state.setText("离线讲解语音已生成");
                    } catch (Exception failure) {
                        // On any failure the new entries' media files are deleted, so no files are
                        // left behind without an index entry.
                        for (int index = 0; index < entries.length(); index++) {
                            try { mediaFile(entries.getJSONObject(index).getString("id")).delete(); } catch (Exception ignored) {}
                        }
                        state.setText("语音索引未能保存");
                    }
                }); state.setText("正在生成离线讲解语音…"); narration.start(document.optString("script"));
            } catch (Exception error) { state.setText("本机语音缓存不可用"); }
        }

        /**
         * Whitespace-only scripts are rejected. Each tap takes a new generation and becomes the
         * one waiting to be spoken.
         */
        private void preview() {
            if (!current()) return;
            String text = document.optString("script").trim();
            if (text.isEmpty()) { state.setText("请先填写讲解文稿"); return; }
            int generation = ++speechGeneration;
            speechWaiting = generation;
            // The engine is created lazily once. If it exists but is still initialising, nothing
            // happens here and its init callback speaks the latest waiting tap.
            if (speech == null) {
                int engineGeneration = ++speechEngineGeneration;
                speechReady = false;
                speech = new TextToSpeech(host().getApplicationContext(),
                        status -> {
                            // Ignores callbacks from an engine that was replaced or shut down, and
                            // those arriving after speech was nulled.
                            if (engineGeneration != speechEngineGeneration || speech == null) return;
                            speechReady = status == TextToSpeech.SUCCESS;
                            // A failed init shuts the engine down and clears it, so the next tap
                            // builds a fresh one.
                            if (!speechReady) { speech.shutdown(); speech = null; }
                            // Readiness is recorded even for a stale request, so a later preview
                            // on this engine can speak at once; the latest waiting tap is spoken.
                            if (!current() || speechWaiting != speechGeneration) return;
                            if (!speechReady) { state.setText("本机语音引擎不可用"); return; }
                            // Re-reads the script, because a save may have changed it between the
                            // tap and engine readiness.
                            String latest = document.optString("script").trim();
                            if (!latest.isEmpty()) speak(speechWaiting, latest);
                        });
            } else if (speechReady) speak(generation, text);
        }

        /**
         * Drops superseded requests: a stop, a newer tap or onStop has changed speechGeneration
         * since this one was issued.
         */
        private void speak(int generation, String text) {
            if (!current() || generation != speechGeneration || speech == null) return;
            int language = speech.setLanguage(Locale.SIMPLIFIED_CHINESE);
            if (language == TextToSpeech.LANG_MISSING_DATA
                    || language == TextToSpeech.LANG_NOT_SUPPORTED) {
                state.setText("本机语音引擎未提供中文语音");
                return;
            }
            Voice selected = null;
            Set<Voice> voices = speech.getVoices();
            // Takes the first offline voice whose language is Chinese. getVoices returns a Set, so
            // when several match, which one is chosen is not fixed.
            if (voices != null) for (Voice voice : voices) {
                if (!voice.isNetworkConnectionRequired() && voice.getLocale()
                        .getLanguage().equals(Locale.CHINESE.getLanguage()))
                { selected = voice; break; }
            }
            if (selected == null) {
                state.setText("本机尚未安装离线中文语音");
                return;
            }
            speech.setVoice(selected);
            // Text longer than the engine limit is split. With a limit of 4000, 9000 characters
            // become chunks at offsets 0, 4000 and 8000. The first chunk flushes the queue and the
            // rest are appended.
            int limit = TextToSpeech.getMaxSpeechInputLength();
            for (int start = 0; start < text.length(); start += limit) {
                int result = speech.speak(text.substring(start, Math.min(text.length(), start + limit)),
                        start == 0 ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD,
                        null, "workbench-preview-" + generation + "-" + start);
                // Stops queuing more chunks after the first error. Chunks already queued keep
                // playing.
                if (result == TextToSpeech.ERROR) {
                    state.setText("本机试听失败");
                    break;
                }
            }
        }

        /**
         * Tapping an entry opens the editor on that item, and a long press confirms deletion.
         * deleteFaq rechecks current() before writing.
         */
        private void reception() {
            clear();
            state.setText("");
            LinearLayout links = card();
            nav(links, "客户语音视频接待",
                    null, "native-workbench-call-settings", new Bundle(scope()));
            ui.add(links, ui.button("新增常见问答", false, () -> editFaq(null)), 48);
            ui.add(links, ui.button("测试常见问答", false, this::testFaq), 48);
            JSONArray answers = document.optJSONArray("faq");
            if (answers == null || answers.length() == 0) { empty("尚未配置常见问答"); return; }
            LinearLayout list = card();
            for (int index = 0; index < answers.length(); index++) {
                JSONObject item = answers.optJSONObject(index); if (item == null) continue;
                NativeMessageUi.entry(ui, list, item.optString("question"),
                        null, () -> editFaq(item))
                        .setOnLongClickListener(view -> {
                            new AlertDialog.Builder(host()).setTitle("删除这条问答？")
                                    .setNegativeButton("取消", null).setPositiveButton("删除",
                                            (dialog, which) -> deleteFaq(item.optString("id"))).show(); return true; });
            }
        }

        /**
         * A null source creates a new entry. Otherwise the entry's id is kept and its text is
         * replaced.
         */
        private void editFaq(JSONObject source) {
            if (!current()) return;
            LinearLayout content = ui.col();
            content.setPadding(ui.d(20), 0, ui.d(20), 0);
            EditText question = ui.field("问题", false, false), answer = ui.field("回答", false, true);
            question.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)});
            answer.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4000)});
            answer.setMinLines(4);
            if (source != null) { question.setText(source.optString("question")); answer.setText(source.optString("answer")); }
            ui.add(content, question, 52); ui.add(content, answer, 160);
            AlertDialog dialog = new AlertDialog.Builder(host()).setTitle(source == null ? "新增问答" : "编辑问答")
                    .setView(content).setNegativeButton("取消", null).setPositiveButton("保存", null).create();
            // The positive button's listener is replaced after the dialog is shown, because the
            // default handler would dismiss it. This lets the empty-field error keep it open.
            dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
                if (!current()) { dialog.dismiss(); return; }
                String q = question.getText().toString().trim(), a = answer.getText().toString().trim();
                if (q.isEmpty() || a.isEmpty()) {
                    question.setError("请填写问题和回答"); return; }
                // The list is rebuilt from the stored copy, replacing the entry with the matching
                // id in place or appending when none matches. An entry deleted while its editor
                // was open is therefore added back with the same id.
                try { JSONObject next = store.load(); JSONArray old = next.optJSONArray("faq");
                    if (old == null) old = new JSONArray(); boolean replaced = false;
                    String id = source == null ? UUID.randomUUID().toString() : source.getString("id");
                    JSONArray faq = new JSONArray();
                    for (int index = 0; index < old.length(); index++) { JSONObject item = old.getJSONObject(index);
                        if (id.equals(item.optString("id"))) {
                            item = new JSONObject().put("id", id).put("question", q).put("answer", a); replaced = true; }
                        faq.put(item); }
                    if (!replaced) faq.put(new JSONObject().put("id", id).put("question", q).put("answer", a));
                    next.put("faq", faq); store.save(next); document = next; dialog.dismiss(); reception();
                } catch (Exception error) { answer.setError("未能保存，请重试"); } }));
            // The theme is applied after show(), once the dialog's views exist.
            dialog.show(); PageTheme.dialog(dialog);
        }

        /**
         * Searches the in-memory document, not the store. The match is an exact, case-insensitive
         * comparison of trimmed questions, and the first match wins.
         */
        private void testFaq() {
            EditText question = ui.field("输入问题", false, false);
            new AlertDialog.Builder(host()).setTitle("测试常见问答").setView(question)
                    .setNegativeButton("取消", null).setPositiveButton("测试", (dialog, which) -> {
                        if (!current()) return; String typed = question.getText().toString().trim();
                        JSONArray faq = document.optJSONArray("faq"); String result = "没有匹配的本机问答";
                        if (faq != null) for (int index = 0; index < faq.length(); index++) {
                            JSONObject item = faq.optJSONObject(index);
                            if (item != null && typed.equalsIgnoreCase(item.optString("question").trim()))
                            { result = item.optString("answer"); break; }
                        }
                        host().notice("问答结果", result);
                    }).show();
        }

        /**
         * Removes every entry carrying the id. An unknown id leaves the list unchanged but still
         * saves and redraws.
         */
        private void deleteFaq(String id) {
            if (!current()) return;
            try { JSONObject next = store.load(); JSONArray old = next.optJSONArray("faq"), kept = new JSONArray();
                if (old != null) for (int index = 0; index < old.length(); index++) {
                    JSONObject item = old.getJSONObject(index); if (!id.equals(item.optString("id"))) kept.put(item); }
                next.put("faq", kept); store.save(next); document = next; reception();
            } catch (Exception error) { state.setText("未能删除，原问答仍保留"); }
        }

        /**
         * A confirmation dialog comes first, and current() is checked again when it is confirmed
         * because the page may have changed meanwhile.
         */
        private void removeMaterial(String id) {
            if (!current()) return;
            new AlertDialog.Builder(host()).setTitle("删除本机素材？").setNegativeButton("取消", null)
                    .setPositiveButton("删除", (dialog, which) -> {
                        if (!current()) return;
                        try { JSONObject next = store.load(); JSONArray assets = next.optJSONArray("materials"), kept = new JSONArray();
                            if (assets != null) for (int index = 0; index < assets.length(); index++) {
                                JSONObject item = assets.getJSONObject(index);
                                if (!id.equals(item.optString("id"))) kept.put(item);
                            }
                            // The id is marked in the same document that drops it from the list,
                            // and both are written in one save before the trash clean runs for
                            // this owner and shop.
                            next.put("materials", kept); WorkbenchMaterialTrash.mark(next, id); store.save(next);
                            WorkbenchMaterialTrash.clean(host().runtime().storageContext(), owner.stamp.uid,
                                    scope().getString("shop_id", "")); document = store.load(); materials();
                        } catch (Exception error) { state.setText("未能删除，原素材仍保留"); }
                    }).show();
        }

        /**
         * An id rejected by mediaFile simply leaves the placeholder background. The generation and
         * activity are captured on the UI thread for use by the background job.
         */
        private void thumbnail(ImageView view, String id) {
            File source; try { source = mediaFile(id); } catch (IOException error) { return; }
            int expected = generation; Activity activity = host();
            thumbnails.execute(() -> {
                Bitmap bitmap = null; try { BitmapFactory.Options bounds = new BitmapFactory.Options();
                    // A bounds-only decode reads the size without allocating pixels. Images with
                    // no size or over 64×1024×1024 pixels are skipped.
                    bounds.inJustDecodeBounds = true; BitmapFactory.decodeFile(source.getPath(), bounds);
                    if (bounds.outWidth < 1 || bounds.outHeight < 1 ||
                            (long) bounds.outWidth * bounds.outHeight > 64L * 1024 * 1024) return;
                    BitmapFactory.Options options = new BitmapFactory.Options(); int sample = 1;
                    while (Math.max(bounds.outWidth, bounds.outHeight) / sample > 128) sample *= 2;
                    options.inSampleSize = sample; bitmap = BitmapFactory.decodeFile(source.getPath(), options);
                } catch (Exception ignored) {}
                if (bitmap == null) return; Bitmap ready = bitmap;
                // The bitmap is applied only if the page is still current, the list has not been
                // rebuilt and the view is still attached. Otherwise it is recycled to free its
                // memory.
                activity.runOnUiThread(() -> { if (current() && expected == generation && view.getParent() != null)
                    view.setImageBitmap(ready); else ready.recycle(); });
            });
        }

        /**
         * Swaps the first entry with this id with its neighbour. Moving the first item up or the
         * last item down finds no neighbour and changes nothing.
         */
        private void moveMaterial(String id, int offset) {
            if (!current()) return;
            try { JSONObject next = store.load(); JSONArray assets = next.optJSONArray("materials");
                if (assets == null) return; int first = -1;
                for (int index = 0; index < assets.length(); index++) if (id.equals(
                        assets.getJSONObject(index).optString("id"))) { first = index; break; }
                int second = first + offset;
                if (first < 0 || second < 0 || second >= assets.length()) return;
                // JSONArray.put with an index replaces the element at that index, so these two
                // puts swap the entries in place.
                JSONObject moved = assets.getJSONObject(first); assets.put(first, assets.getJSONObject(second));
                assets.put(second, moved); next.put("materials", assets); store.save(next);
                document = next; materials();
            } catch (Exception error) { state.setText("播放顺序未能保存，原顺序仍保留"); }
        }

        /**
         * Media files are named by their id. The id must be 36 characters of lowercase hex and
         * hyphens, the form UUID.toString produces, so separators or ".." can never reach the
         * path.
         */
        private File mediaFile(String id) throws IOException {
            if (!id.matches("[a-f0-9-]{36}")) throw new IOException("Invalid media identity");
            // Each user and shop gets its own directory under the app's files dir, created on
            // first use.
            File parent = new File(host().getFilesDir(), "workbench_media/" + owner.stamp.uid + "/" + scope().getString("shop_id", ""));
            if (!parent.isDirectory() && !parent.mkdirs()) throw new IOException("Storage unavailable");
            return new File(parent, id);
        }

        @Override public void onActivityResult(int request, int result, Intent data) {
            super.onActivityResult(request, result, data);
            // Acts only on this page's picker request code, a returned URI, and a still-active
            // session that launched the picker.
            if (request == 7321 && result == Activity.RESULT_OK && data != null && data.getData() != null
                    && isAdded() && pickerOwner != null && host().runtime().sessions.current(pickerOwner)) {
                // Stored first so that, if the page is not resumed or the store not ready,
                // onResume or the end of load() imports it later.
                pendingImport = data.getData();
                processPendingImport();
            }
        }
        private void processPendingImport() {
            if (pendingImport != null && current() && isResumed() && store != null && document != null) {
                Uri source = pendingImport;
                // Cleared before importing, so a document is imported only once even if this
                // method is called again.
                pendingImport = null;
                importMaterial(source);
            }
        }

        /**
         * Reads the name and type on the UI thread, then copies and checks the file on a
         * background thread before indexing it on the UI thread.
         */
        private void importMaterial(Uri source) {
            JSONArray current = document.optJSONArray("materials");
            // The 100-item cap is checked against the in-memory document when the import starts.
            if (current != null && current.length() >= 100) {
                state.setText("单个店铺最多保留100个本机素材，请先整理后再添加");
                return;
            }
            String mime = host().getContentResolver().getType(source);
            if (mime == null || !(mime.startsWith("image/") || mime.startsWith("video/")
                    || mime.startsWith("audio/"))) { state.setText("请选择图片、视频或语音素材"); return; }
            Activity activity = host(); String id = UUID.randomUUID().toString(), name = "";
            try (Cursor cursor = activity.getContentResolver().query(source,
                    new String[]{android.provider.OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) name = cursor.getString(0); } catch (Exception ignored) {}
            // Blank or missing names fall back to a generic name for the type. Other names are cut
            // to 120 characters.
            if (name == null || name.trim().isEmpty()) name = mime.startsWith("image/") ? "图片素材" : mime.startsWith("video/") ? "视频素材" : "语音素材";
            else name = name.substring(0, Math.min(name.length(), 120));
            // Owner and generation are captured so the result can be dropped if the session or
            // page changes during the copy.
            SessionManager.Capture expected = owner; int generation = this.generation; final String assetName = name;
            File destination; try { destination = mediaFile(id); } catch (Exception error) { state.setText("本机存储不可用"); return; }
            final File target = destination; state.setText("正在保存本机素材…");
            // Copies the picked file in the background, then checks its size, duration and resolution
            new Thread(() -> {
                boolean copied = false;
                // do/while(false) makes a block that break can leave when the provider returns no
                // stream.
                do {
                    try (InputStream input = activity.getContentResolver().openInputStream(source);
                         OutputStream output = new FileOutputStream(target)) {
                        if (input == null) { break; }
                        byte[] buffer = new byte[32 * 1024]; long total = 0; int read;
                        while ((read = input.read(buffer)) != -1) {
                            total += read;
                            // Stops past 32 MiB (33554432 bytes), leaving copied false. An empty
                            // file also counts as failure.
                            if (total > 32L * 1024 * 1024) throw new IOException("Too large");
                            output.write(buffer, 0, read);
                        }
                        copied = total > 0;
                    } catch (Exception ignored) {
                    }
                    if (copied && mime.startsWith("image/")) {
                        // Images are rewritten in place, and a failed optimisation rejects the
                        // import.
                        try { WorkbenchImage.optimize(target); } catch (Exception error) { copied = false; }
                    }
                    if (copied && !mime.startsWith("image/")) {
                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                        try {
                            retriever.setDataSource(target.getPath());
                            // Missing metadata makes the parse throw, so media without a readable
                            // duration is rejected. Allowed durations are 1 to 60000 ms.
                            long duration = Long.parseLong(retriever.extractMetadata(
                                    MediaMetadataRetriever.METADATA_KEY_DURATION));
                            if (duration <= 0 || duration > 60_000) throw new IOException("Duration limit");
                            if (mime.startsWith("video/")) {
                                int width = Integer.parseInt(retriever.extractMetadata(
                                        MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                                int height = Integer.parseInt(retriever.extractMetadata(
                                        MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                                // Limited by pixel count, not orientation: 1920×1080 and 1080×1920
                                // pass, 2560×1440 fails.
                                if (width < 1 || height < 1
                                        || (long) width * height > 1920L * 1080L)
                                    throw new IOException("Video bounds");
                            }
                        } catch (Exception error) {
                            copied = false;
                        } finally {
                            try { retriever.release(); } catch (Exception ignored) {}
                        }
                    }
                } while (false);
                boolean saved = copied;
                activity.runOnUiThread(() -> {
                    // If the page or session changed, the copied file is deleted so no file exists
                    // without an index entry.
                    if (!current() || generation != this.generation
                            || !host().runtime().sessions.current(expected)) {
                        target.delete();
                        return;
                    }
                    if (!saved) {
                        target.delete();
                        state.setText("素材未能导入：文件需小于32 MB，音视频不超过60秒，视频不超过1080p");
                        return;
                    }
                    try {
                        // Appends to the stored list, not the in-memory one. Images are recorded
                        // as image/jpeg after optimisation, and bytes is the final file size.
                        JSONObject next = store.load();
                        JSONArray assets = next.optJSONArray("materials");
                        if (assets == null) assets = new JSONArray();
                        assets.put(new JSONObject().put("id", id).put("name", assetName)
                                .put("mime", mime.startsWith("image/") ? "image/jpeg" : mime)
                                .put("bytes", target.length()));
                        next.put("materials", assets); store.save(next); document = next; materials();
                    } catch (Exception error) { target.delete(); state.setText("素材索引未能保存"); }
                });
            }, "workbench-import").start();
        }

        /**
         * Reloads only when returning from onStop, so data changed while the page was hidden is
         * read again. The state view check skips pages whose view is not set.
         */
        @Override public void onStart() {
            super.onStart(); boolean returned = paused; paused = false;
            if (returned && state != null) load();
        }

        /**
         * Imports a pick that arrived before the page was resumed.
         */
        @Override public void onResume() {
            super.onResume();
            processPendingImport();
        }

        /**
         * Closes any narration run, then marks the page paused so current() turns false and
         * pending callbacks stand down. Speech is invalidated and stopped.
         */
        @Override public void onStop() { if (narration != null) { narration.close(); narration = null; }
            paused = true; speechGeneration += 1; if (speech != null) speech.stop(); super.onStop(); }
        /**
         * Bumping both speech counters ignores late init callbacks. Dropping store and document
         * makes processPendingImport a no-op until the next load.
         */
        @Override public void onDestroyView() { speechGeneration += 1; speechEngineGeneration += 1; pendingImport = null; pickerOwner = null;
            if (speech != null) { speech.stop(); speech.shutdown(); speech = null; }
            document = null; store = null; super.onDestroyView(); }
    }
}
