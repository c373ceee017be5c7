package com.miretia.nativev3.ui;
import android.app.Fragment;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import com.miretia.nativev3.printing.PrintClient;
import com.miretia.nativev3.printing.PrintFlowPolicy;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Print3DFragment extends Fragment {
    private static final String[] WORK_KEYS = new String[]{"badge", "keychain", "sign", "magnet"};
    private MainActivity h;
    private PrintClient api;
    private Ui u;
    private LinearLayout body;
    private String page;
    private String id;
    private JSONObject project = new JSONObject();
    private Uri reference;

    private void drawModel() {
        text(project.optString("title"), 23, true);
        String prompt = doc().optString("prompt");
        if (!prompt.isEmpty()) message("你", prompt, true);
        String stage = stage();
        if ("design_queued".equals(stage)) {
            LinearLayout waiting = message(PrintFlowPolicy.generationTitle(latestJob("generate").optString("status")),
                    "进度会自动刷新，离开后可从「作品与任务」回来继续查看。", false);
            ProgressBar progress = new ProgressBar(h, null, android.R.attr.progressBarStyleHorizontal);
            progress.setIndeterminate(true);
            progress.setIndeterminateTintList(ColorStateList.valueOf(AppTheme.textColor(-38400)));
            // 装饰性进度条，不交给读屏器朗读。
            progress.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            u.gap(waiting, 10);
            u.add(waiting, progress, 6);
            u.gap(waiting, 10);
            renderWorkerState(waiting);
            row("检查最新进度", "获取服务端实际状态", this::load);
            row("取消本次生成", "保留作品草稿", () -> confirm("取消生成",
                    "保留作品草稿。正在执行的结果将不再写入这件作品。", () -> act("cancel_generation",
                            params(), this::load)));
            // The queued stage shows only progress and cancel. None of the model details below are
            // drawn for it.
            return;
        }
        if ("design_failed".equals(stage) || "draft".equals(stage)) {
            boolean failed = "design_failed".equals(stage);
            String savedMessage = doc().optString("last_message");
            if (savedMessage.isEmpty()) savedMessage = failed ? "作品已保留，可重新提交当前设计。"
                    : "创意已保存，继续提交后会加入生成队列。";
            message(failed ? "生成遇到问题" : "创意已保存", savedMessage, false);
            row(reference == null ? "添加或更换参考图" : "更换已选参考图", "保留当前作品", () -> pick(8101));
            row("修改创意另做一版", "保留此作品的记录", this::reviseCreativeBrief);
            button(failed ? "重新生成" : "继续这件作品", true, this::continueCreatedWork);
            return;
        }
        boolean modelReady = "model_ready".equals(stage);
        LinearLayout details = message(modelReady ? "模型已生成，等待确认" : stageName(stage),
                "核对预览、尺寸和材质后再切片。", false);
        String sizeValue = n(doc().optString("width")) + " mm";
        // isNull is true both for a missing key and for JSON null, so a second width appears only
        // when it has a value, as in "80 mm / 40 mm".
        if (!doc().isNull("second_width")) {
            sizeValue += " / " + n(doc().optString("second_width")) + " mm";
        }
        u.add(details, u.factRow("宽度", sizeValue), -2);
        u.add(details, u.factRow("厚度与材料", n(doc().optString("thickness")) + " mm · "
                + doc().optString("material")), -2);
        // preview_asset wins. The preview asset is only the fallback.
        image(doc().optString("preview_asset", asset("preview")), 230);
        if (!asset("mesh").isEmpty()) row("查看3D模型", "旋转和缩放实物模型", () -> go("viewer", id));
        if (!asset("model").isEmpty()) row("下载3MF模型", "在切片软件查看和编辑",
                () -> download(asset("model"), "model.3mf"));
        // 只有非导入、且带设计资产的作品才能调整尺寸。
        if (!"library".equals(doc().optString("type")) && PrintFlowPolicy.mayResize(stage)
                && !doc().optString("design_asset").isEmpty()) {
            row("调整尺寸与厚度", "保留设计，重新生成这一版模型", this::resize);
        }
        if (!prompt.isEmpty()) row("修改创意另做一版", "沿用创意和制作规格，保存到新作品", this::reviseCreativeBrief);
        if (modelReady) {
            // After the server accepts the confirmation, the page switches to prepare locally
            // instead of reloading.
            button("确认模型并准备打印", true, () -> act("confirm_model", params(),
                    () -> { page = "prepare"; render(); }));
        } else {
            button("进入打印准备", true, () -> go("prepare", id));
        }
    }

    private void reviseCreativeBrief() {
        JSONObject source = doc();
        Print3DFragment create = create("create", "");
        Bundle arguments = create.getArguments();
        // indexOf returns -1 for a type not in WORK_KEYS, and Math.max turns that into 0, so an
        // unknown type falls back to "badge". For example, "sign" is stored as 2.
        int type = Arrays.asList(WORK_KEYS).indexOf(source.optString("type"));
        JSONObject creativeDraft = PrintClient.obj(
                "prompt", source.optString("prompt"),
                "type", Math.max(0, type),
                "width", source.optString("width", "120"),
                "second", source.isNull("second_width") ? "" : source.optString("second_width"),
                "thickness", source.optString("thickness", "3.2"),
                "material", "PETG".equals(source.optString("material")) ? 1 : 0,
                "colors", source.optJSONArray("colors")
        );
        // If this check fails, nothing is written and no new draft opens.
        if (!PrintFlowPolicy.savedAsset(id)) return;
        try {
            // 草稿为空时才写入沿用的创意。
            draftStore(id).update(current ->
                    current.length() == 0 ? creativeDraft : current);
        } catch (Exception ignored) {
            say("原作品已保留，暂时无法打开新草稿。");
            return;
        }
        // base_id is set only after the draft write succeeded. A failed write returns before this
        // line.
        arguments.putString("base_id", id);
        h.show(create, true);
    }

    private void drawPrepare() {
        String stage = stage();
        if ("approved".equals(stage) || "slice_failed".equals(stage)) {
            boolean failed = "slice_failed".equals(stage);
            String savedMessage = doc().optString("last_message");
            message(failed ? "切片需要重试" : "模型已确认",
                    failed && !savedMessage.isEmpty() ? savedMessage :
                            "拓竹 A1 · 0.4 毫米喷嘴 · 0.12 毫米层高。切片后可检查同盘对象、时间和用料。", false);
            row("返回核对模型", "确认尺寸和外观", () -> go("model", id));
            button(failed ? "重新切片" : "生成单盘打印文件", true, () -> act("slice", params(), this::load));
            return;
        }
        if ("slice_queued".equals(stage)) {
            boolean running = "running".equals(latestJob("slice").optString("status"));
            message(running ? "正在切片" : "已加入切片队列",
                    "制作电脑会校验打印范围、耗材用量和预计耗时，进度自动更新。", false);
            button("刷新进度", false, this::load);
            return;
        }
        if (!"ready".equals(stage)) {
            row("查看当前进度", stageName(stage),
                    () -> go(PrintFlowPolicy.pageForStage(stage), id));
            return;
        }
        JSONObject work = doc();
        LinearLayout prep = panel(body);
        panelText(prep, "打印文件已就绪", "先核对切片信息，再选择打印机和实际耗材。");
        u.add(prep, u.factRow("盘数", n(work.optInt("plates", 1)) + " 盘"), -2);
        // Seconds are converted to minutes, so 5400 shows as 90 minutes.
        u.add(prep, u.factRow("预计时间", n(work.optDouble("seconds") / 60) + " 分钟"), -2);
        u.add(prep, u.factRow("预计耗材", n(work.optDouble("grams")) + " g"), -2);
        u.gap(body, 12);
        row("导出打印文件", "已切片 3MF，可在电脑打开或交给服务商",
                () -> download(work.optString("slice_asset"), "print-ready.3mf"));
        LinearLayout controls = panel(body);
        panelText(controls, "选择设备", "通过电脑连接端发起打印。");
        // The device list arrives asynchronously. Everything below is drawn into controls only if
        // the page is still showing.
        api.call("devices", new JSONObject(), (response, error) -> {
            // 回调到达时页面可能已切换，面板不在原处则不再绘制。
            if (!current() || !"prepare".equals(page) || controls.getParent() != body) return;
            if (response == null) {
                row(controls, "刷新设备", "远程设备暂时无法读取", this::render);
                say(error);
                return;
            }
            JSONArray devices = response.optJSONArray("items");
            if (devices == null || devices.length() == 0) {
                u.gap(controls, 10);
                row(controls, "连接打印机", "电脑连接端尚未报告远程设备", () -> go("devices", ""));
                return;
            }
            JSONArray slicedColors = work.optJSONArray("colors");
            // Only 1 to 4 colors are accepted. configurePrint offers four slots and indexes a
            // four-entry default table, and each color needs its own slot.
            if (slicedColors == null || slicedColors.length() == 0 || slicedColors.length() > 4) {
                row(controls, "重新读取作品", "打印文件的耗材信息待核对", this::load);
                return;
            }
            configurePrint(controls, devices, slicedColors);
        });
    }

    private void configurePrint(LinearLayout controls, JSONArray devices, JSONArray slicedColors) {
        String[] names = new String[devices.length()];
        for (int index = 0; index < names.length; index++) {
            JSONObject device = devices.optJSONObject(index);
            // A null entry keeps its place in the list, so spinner positions still match device
            // indices.
            names[index] = device == null ? "不可用" : device.optString("name")
                    + (device.optBoolean("online") ? " · 在线" : " · 离线");
        }
        u.gap(controls, 12);
        Spinner choice = choose(controls, "打印机", names, 0);
        Spinner[] mappings = new Spinner[slicedColors.length()];
        // 每种颜色预选的耗材槽；只有一种颜色时预选槽4。
        int[] stableSlotByColor = {0, 3, 2, 1};
        for (int index = 0; index < mappings.length; index++) {
            mappings[index] = choose(controls, slicedColors.optString(index) + " 对应耗材槽",
                    new String[]{"槽1", "槽2", "槽3", "槽4"},
                    mappings.length == 1 ? 3 : stableSlotByColor[index]);
        }
        CheckBox cleared = new CheckBox(h);
        cleared.setText("打印板已清空，实际耗材与槽位选择一致");
        PageTheme.text(cleared, -2697514);
        u.add(controls, cleared, -2);
        // 改动任何槽位选择都要重新确认。
        for (Spinner mapping : mappings) mapping.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onNothingSelected(AdapterView<?> parent) { cleared.setChecked(false); }
            public void onItemSelected(AdapterView<?> parent, View selectedView, int position, long id) {
                cleared.setChecked(false);
            }
        });
        choice.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onNothingSelected(AdapterView<?> parent) {
                cleared.setChecked(false);
            }
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                JSONObject device = devices.optJSONObject(position);
                JSONObject status = device == null ? null : device.optJSONObject("document");
                JSONArray trays = status == null ? null : status.optJSONArray("trays");
                // There are always four labels, even when the device reports fewer trays or none.
                // A missing tray reads as unrecognized.
                String[] materials = new String[4];
                for (int slot = 0; slot < materials.length; slot++) {
                    JSONObject material = trays == null ? null : trays.optJSONObject(slot);
                    materials[slot] = "槽" + (slot + 1) + " · " + (material == null ? "未识别"
                            : material.optString("material", "未识别") + " · "
                            + material.optString("color", "颜色未识别"));
                }
                for (Spinner mapping : mappings) {
                    // Replacing the adapter resets the selection, so the old choice is read first.
                    // -1 (nothing selected) is clamped to 0 and anything above 3 to 3.
                    int selected = mapping.getSelectedItemPosition();
                    mapping.setAdapter(new ArrayAdapter<>(h,
                            android.R.layout.simple_spinner_dropdown_item, materials));
                    mapping.setSelection(Math.max(0, Math.min(3, selected)));
                }
                // A different printer means different tray contents, so the plate and tray
                // confirmation must be given again.
                cleared.setChecked(false);
            }
        });
        button("开始打印", true, () -> {
            // With nothing selected, the position is -1 and optJSONObject returns null, which
            // counts as offline here.
            JSONObject device = devices.optJSONObject(choice.getSelectedItemPosition());
            if (device == null || !device.optBoolean("online")) {
                say("打印机离线，请检查电脑连接端后刷新设备。");
                return;
            }
            if (!cleared.isChecked()) {
                say("请确认打印板已清空，核对实际耗材与槽位。");
                return;
            }
            // Slot indices are zero-based and stored in the same order as slicedColors, so [0,3]
            // maps the first color to slot 1 and the second to slot 4.
            JSONArray boundSlots = new JSONArray();
            HashSet<Integer> uniqueSlots = new HashSet<>();
            for (Spinner mapping : mappings) {
                int slot = mapping.getSelectedItemPosition();
                // A negative position means a spinner has no selection. HashSet.add returns false
                // for a repeat, so two colors can never share a slot.
                if (slot < 0 || !uniqueSlots.add(slot)) {
                    say("请给每种颜色选择不同的耗材槽。");
                    return;
                }
                boundSlots.put(slot);
            }
            JSONObject parameters = params();
            try {
                // The mapping is sent as JSON text, not as an array. plate_clear is only ever sent
                // after the checkbox is ticked.
                parameters.put("device", device.optString("id"))
                        .put("mapping", boundSlots.toString())
                        .put("plate_clear", "1");
            } catch (JSONException ignored) { say("未能准备打印设置。"); return; }
            confirm("确认启动这盘打印", "请再次确认热床周围没有异物。发送后可在任务页查看设备回执。",
                    () -> act("start", parameters, () -> { page = "status"; render(); }));
        });
    }

}
