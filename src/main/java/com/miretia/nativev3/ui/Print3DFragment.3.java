package com.miretia.nativev3.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import com.miretia.nativev3.printing.PrintClient;
import com.miretia.nativev3.printing.PrintFlowPolicy;
import com.miretia.nativev3.printing.PrintStudioCatalog;
import com.miretia.nativev3.support.SupportTextDraftStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class Print3DFragment extends Fragment {
    /**
     * Same order as WORK_KEYS: the spinner position picks the key sent on submit.
     */
    private static final String[] WORK_TYPES = {"浮雕徽章", "钥匙扣", "桌面铭牌", "冰箱贴"};
    private static final String[] WORK_KEYS = {"badge", "keychain", "sign", "magnet"};

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Dialog> dialogs = new ArrayList<>();
    private Ui u;
    private MainActivity h;
    private LinearLayout body;
    private SupportTextDraftStore drafts;
    private SupportTextDraftStore journal;
    private String page;
    private String id;
    private org.json.JSONObject project = new org.json.JSONObject();
    private org.json.JSONArray works;
    private org.json.JSONObject pending;

    private EditText prompt;
    private EditText title;
    private EditText width;
    private EditText second;
    private EditText thickness;
    private Spinner type;
    private Spinner material;
    private Uri reference;
    private boolean detailsOpen;
    private TextView dimensionsSummary;
    private LinearLayout paletteRow;
    private int paletteCount = 4;
    /**
     * Four fixed slots. Only the first paletteCount are shown, saved and submitted.
     */
    private String[] palette = {"#181819", "#F8F7F1", "#F75180", "#FFD400"};
    /**
     * One shared Runnable instance lets removeCallbacks cancel the previously queued save.
     */
    private final Runnable saveDraftLater = this::saveDraft;

    private void drawFavorites() {
        text("收藏的模型", 25, true);
        Set<String> ids = favoriteIds();
        if (ids.isEmpty()) {
            panelText(panel(body), "还没有收藏", "在模型详情可以收藏，方便下次查看。");
            return;
        }
        for (String itemId : ids) {
            // Stored ids that fail validation are skipped silently. An id with no catalog entry
            // still gets a generic row.
            if (!PrintStudioCatalog.validModelId(itemId)) {
                continue;
            }
            org.json.JSONObject item = PrintStudioCatalog.item(itemId);
            row(item == null ? "查看收藏模型" : item.optString("title"), "免费 STL", () -> go("catalog_item", itemId));
        }
    }

    private void drawWorks(boolean recent) {
        if (recent) {
            text("最近的创作", 17, true);
        }
        // A null list and an empty list show different panels. The recent view shows neither.
        if (works == null) {
            if (!recent) {
                panelText(panel(body), "你的作品", "已提交的设计和打印任务会显示在这里。");
            }
        } else if (works.length() == 0) {
            if (!recent) {
                panelText(panel(body), "还没有作品", "描述一个想法，或从模型库选一个现成模型。");
                u.gap(body, 10);
                u.add(body, u.button("开始创作", true, () -> go("create", "")), 50);
            }
        } else {
            // The recent view shows at most two works. Math.min covers a list shorter than that.
            int count = Math.min(recent ? 2 : works.length(), works.length());
            for (int i = 0; i < count; i++) {
                org.json.JSONObject item = works.optJSONObject(i);
                if (item == null) {
                    continue;
                }
                String workId = item.optString("id");
                String stage = item.optString("stage");
                row(item.optString("title"), stageName(stage), () -> go(PrintFlowPolicy.pageForStage(stage), workId));
            }
        }
        if (recent) {
            row("全部作品与任务", "继续排队、切片和打印中的作品", () -> go("history", ""));
        }
    }

    private void drawCreate() {
        org.json.JSONObject draft = new org.json.JSONObject();
        // An unreadable draft falls back to an empty object, so every field gets its default.
        try { draft = drafts.load(); } catch (Exception ignored) { say("原草稿暂时无法读取。"); }
        restoreReference();
        panelText(panel(body), "想做什么？", "写下用途、外形、文字和颜色。当前支持徽章、钥匙扣、铭牌和冰箱贴等平面浮雕。");
        u.gap(body, 12); LinearLayout p = panel(body);
        prompt = field(p, "你的创意", draft.optString("prompt"), true, false);
        prompt.setHint("例如：做一块猫咪图案的桌面铭牌，底色米白，文字是「小满」");
        prompt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2000)});
        // 8101: request code for picking the reference image
        row(p, reference == null ? "加一张参考图" : "替换参考图", reference == null ? "选取相册中的图片" : "已选图片将随当前作品上传", () -> pick(8101));
        if (reference != null) u.add(p, u.link("移除参考图", () -> { reference = null; saveDraft(); render(); }), 48);
        u.gap(body, 12); LinearLayout params = panel(body);
        title = field(params, "作品名称（可不填）", draft.optString("title"), false, false);
        title.setFilters(new InputFilter[]{new InputFilter.LengthFilter(80)});
        title.setHint("默认使用创意开头");
        type = choose(params, "作品类型", WORK_TYPES, draft.optInt("type", 0));
        width = field(params, "宽度（毫米）", draft.optString("width", "120"), false, true);
        second = field(params, "第二件宽度（可不填，毫米）", draft.optString("second", ""), false, true);
        thickness = field(params, "厚度（毫米）", draft.optString("thickness", "3.2"), false, true);
        material = choose(params, "材料", new String[]{"PLA", "PETG"}, draft.optInt("material", 0));
        org.json.JSONArray savedColors = draft.optJSONArray("colors");
        // The saved count is clamped to 1..4, so 6 saved entries give 4 and an empty array gives
        // 1. An entry that is not #RRGGBB keeps that slot's default colour.
        if (savedColors != null) { paletteCount = Math.max(1, Math.min(4, savedColors.length())); for (int i=0;i<paletteCount;i++) { String color = savedColors.optString(i); if (color.matches("#[a-fA-F0-9]{6}")) palette[i] = color; } }
        // drawPalette fills params while it is attached to body. It is detached here so it can be
        // re-added below the summary row.
        drawPalette(params); body.removeView(params);
        row("尺寸、材料与颜色", dimensionSummary(), () -> { detailsOpen = params.getVisibility() != View.VISIBLE; params.setVisibility(detailsOpen ? View.VISIBLE : View.GONE); });
        // This tag string must match the row title above. If no view is found, saveDraft simply
        // skips refreshing the summary.
        dimensionsSummary = body.findViewWithTag("print-row-detail:尺寸、材料与颜色");
        // The parameter panel sits below its summary row and stays collapsed until opened.
        u.add(body, params, -2); params.setVisibility(detailsOpen ? View.VISIBLE : View.GONE);
        u.gap(body, 10); renderWorkerState(body); watchDrafts();
        button("提交创意并生成模型", true, this::submitCreativeBrief);
    }

    private void submitCreativeBrief() {
        // Saving first keeps the user's input even when validation below rejects the submission.
        saveDraft();
        String description = prompt.getText().toString().trim();
        if (description.isEmpty()) { prompt.setError("先描述你想做的作品"); prompt.requestFocus(); return; }
        String widthText = width.getText().toString(), secondText = second.getText().toString(), thicknessText = thickness.getText().toString();
        String validation = PrintFlowPolicy.dimensionsError(widthText, secondText, thicknessText);
        // Forcing the details open makes render show the collapsed fields that hold the error.
        if (validation != null) { detailsOpen = true; render(); say(validation); return; }
        // Only the first paletteCount slots are compared, so unused slots may repeat. For example,
        // with 2 colours, black and black fail the check, while a third hidden slot is ignored.
        if (new HashSet<>(Arrays.asList(java.util.Arrays.copyOf(palette, paletteCount))).size() != paletteCount) { detailsOpen = true; render(); say("请为每个槽选择不同的颜色。"); return; }
        org.json.JSONObject create = PrintClient.obj("title", PrintFlowPolicy.workTitle(title.getText().toString(), description), "prompt", description, "type", WORK_KEYS[type.getSelectedItemPosition()], "width", widthText, "second_width", secondText, "thickness", thicknessText, "material", material.getSelectedItem().toString(), "colors", colors().toString());
        InputMethodManager keyboard = (InputMethodManager) h.getSystemService(Context.INPUT_METHOD_SERVICE); if (keyboard != null) keyboard.hideSoftInputFromWindow(prompt.getWindowToken(), 0);
        // id is read from project inside the callback, after the create action completes.
        act("create", create, () -> { id = project.optString("id"); rememberReference(); page = "model"; render(); continueCreatedWork(); });
    }

    private void generate() {
        act("generate", params(), () -> { page = "model"; render(); refreshWorkerState(); });
    }

    private String dimensionSummary() {
        return "宽 " + n(width.getText()) + " mm · 厚 " + n(thickness.getText()) + " mm · " + material.getSelectedItem();
    }

    private void saveDraft() {
        // Queued saves and listeners can fire after leaving the create page or before its fields
        // exist. A null title means the form has not been built yet.
        if (drafts == null || !"create".equals(page) || title == null) return;
        if (dimensionsSummary != null) dimensionsSummary.setText(dimensionSummary());
        try { drafts.save(PrintClient.obj("title", title.getText().toString(), "prompt", prompt.getText().toString(), "width", width.getText().toString(), "second", second.getText().toString(), "thickness", thickness.getText().toString(), "type", type.getSelectedItemPosition(), "material", material.getSelectedItemPosition(), "colors", colors(), "reference", reference == null ? "" : reference.toString(), "reference_project", id)); } catch (Exception e) { say("草稿未保存，请保持本页"); }
    }

    private void watchDrafts() {
        // Each keystroke cancels the queued save and schedules a new one 350 ms later, so typing
        // saves once after a pause.
        android.text.TextWatcher watcher = new android.text.TextWatcher() { public void beforeTextChanged(CharSequence c,int s,int n,int a) {} public void onTextChanged(CharSequence c,int s,int b,int a) { handler.removeCallbacks(saveDraftLater); handler.postDelayed(saveDraftLater, 350); } public void afterTextChanged(android.text.Editable e) {} };
        for (EditText input : new EditText[]{title, prompt, width, second, thickness}) input.addTextChangedListener(watcher);
        AdapterView.OnItemSelectedListener choiceListener = new AdapterView.OnItemSelectedListener() { @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { saveDraft(); } @Override public void onNothingSelected(AdapterView<?> parent) {} };
        type.setOnItemSelectedListener(choiceListener); material.setOnItemSelectedListener(choiceListener);
    }

    private org.json.JSONArray colors() { org.json.JSONArray result = new org.json.JSONArray(); for (int i=0;i<paletteCount;i++) result.put(palette[i]); return result; }

    private void drawPalette(LinearLayout parent) {
        Spinner count = choose(parent, "颜色数量", new String[]{"1色", "2色", "3色", "4色"}, paletteCount - 1);
        paletteRow = u.row(); u.add(parent, paletteRow, 52);
        count.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Spinner position 0..3 maps to a colour count of 1..4.
            public void onItemSelected(AdapterView<?> spinner, View item, int pos, long id) { paletteCount = pos + 1; paletteChips(); saveDraft(); }
            public void onNothingSelected(AdapterView<?> spinner) {}
        });
        paletteChips();
    }

    private void paletteChips() {
        if (paletteRow == null) return;
        paletteRow.removeAllViews();
        for (int i = 0; i < paletteCount; i++) {
            int slot = i; TextView chip = u.text(String.valueOf(i + 1), 15, Color.parseColor(palette[i]) == Color.WHITE ? 0xFF000000 : 0xFF777777, true);
            chip.setGravity(Gravity.CENTER); chip.setBackground(u.bg(Color.parseColor(palette[i]), 20, true));
            chip.setContentDescription("颜色" + (i + 1) + " " + palette[i]);
            // names and values are parallel by index. A choice changes only this slot, and
            // duplicates are rejected at submit.
            chip.setOnClickListener(v -> { String[] names = {"黑色", "白色", "粉色", "黄色", "红色", "蓝色", "绿色", "橙色", "灰色"}; String[] values = {"#181819", "#F8F7F1", "#F75180", "#FFD400", "#E53935", "#1976D2", "#43A047", "#FF6A00", "#757575"}; Dialog colorDialog = new AlertDialog.Builder(h).setTitle("选择打印颜色").setItems(names, (d, which) -> { palette[slot] = values[which]; paletteChips(); saveDraft(); }).create(); dialogs.add(colorDialog); colorDialog.show(); PageTheme.dialog(colorDialog); });
            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(u.d(42.0F), u.d(42.0F)); layout.rightMargin = u.d(18.0F); paletteRow.addView(chip, layout);
        }
    }

    private boolean ownsPending(String operationId) {
        // The operation counts as owned only if the in-memory pending payload has this client_id
        // and the journal agrees. A journal with no pending entry also counts as owned, and a
        // journal read error counts as not owned.
        if (pending == null || pending.optJSONObject("payload") == null || !operationId.equals(pending.optJSONObject("payload").optString("client_id"))) return false;
        try { org.json.JSONObject saved = journal.load().optJSONObject("pending"); return saved == null || (saved.optJSONObject("payload") != null && operationId.equals(saved.optJSONObject("payload").optString("client_id"))); } catch (Exception ignored) { return false; }
    }

    /**
     * revision is 0 when the project has none.
     */
    private org.json.JSONObject params() { return PrintClient.obj("id", id, "revision", project.optInt("revision")); }

    private org.json.JSONObject latestJob(String kind) {
        org.json.JSONArray jobs = project.optJSONArray("jobs");
        // Returns the first job of this kind in array order. If none exists it returns an empty
        // object, so callers can use opt getters without null checks.
        if (jobs != null) for (int i = 0; i < jobs.length(); i++) { org.json.JSONObject job = jobs.optJSONObject(i); if (job != null && kind.equals(job.optString("kind"))) return job; }
        return new org.json.JSONObject();
    }

    private LinearLayout message(String theTitle, String text, boolean busy) {
        LinearLayout layout = panel(body);
        if (busy) layout.setBackground(u.bg(0xFF3A271C, 16, false));
        panelText(layout, theTitle, text);
        u.gap(body, 12);
        return layout;
    }

}
