package com.miretia.nativev3.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import com.miretia.nativev3.printing.PrintClient;
import com.miretia.nativev3.printing.PrintStudioCatalog;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Print3DFragment extends Fragment {
    private PrintClient api;
    private Ui u;
    private MainActivity h;
    private LinearLayout body;
    private boolean busy;
    private final List<Dialog> dialogs = new ArrayList<>();
    private String page;
    private String id;
    private JSONObject project = new JSONObject();
    private String downloadAsset = "";
    private JSONObject library = new JSONObject();
    private String libraryQuery = "";
    private String libraryCategory = "";
    private int libraryOffset;

    private void drawPublish() {
        // Publishing is offered only once the stage is exactly "printed"; any other stage shows a
        // link to the print status instead.
        if (!stage().equals("printed")) {
            hint("设备确认打印完成后，可上传成品实拍并发布。");
            button("查看打印状态", true, () -> go("status", id));
            return;
        }
        hint("上传真实成品照片，商品名称、材料和尺寸将带入商城。售价、库存、运费由你确认后发布。");
        // The photo picker result comes back under request code 8102.
        button("添加成品实拍并去商城", true, () -> pick(8102));
        row("查看原始生产文件", "保留这版设计与打印依据",
                () -> download(asset("model"), "production-model.3mf"));
    }

    private void resize() {
        LinearLayout layout = u.col();
        layout.setPadding(u.d(20.0F), u.d(8.0F), u.d(20.0F), u.d(8.0F));
        EditText width = u.field("宽度 mm", false, false), width2 = u.field("第二件宽度（可不填）", false, false),
                thick = u.field("厚度 mm", false, false);
        width.setText(doc().optString("width"));
        // A JSON null would otherwise show as the text "null", so an absent second width leaves
        // the field empty.
        width2.setText(doc().isNull("second_width") ? "" : doc().optString("second_width"));
        thick.setText(doc().optString("thickness"));
        for (EditText e : new EditText[]{width, width2, thick}) {
            // The fields accept decimal numbers only. The values are still sent as raw strings, so
            // an empty field is sent as "".
            e.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            u.add(layout, e, 52);
            u.gap(layout, 10);
        }
        AlertDialog dialog = new AlertDialog.Builder(h).setTitle("调整尺寸").setView(layout)
                .setNegativeButton("返回", null)
                .setPositiveButton("重新生成模型", (d, i) -> {
                    JSONObject p = params();
                    try {
                        p.put("width", width.getText().toString());
                        p.put("second_width", width2.getText().toString());
                        p.put("thickness", thick.getText().toString());
                    } catch (JSONException ignored) {
                    }
                    act("resize", p, this::load);
                }).create();
        // The dialog is tracked in the fragment's list so it can be reached after it is shown.
        dialogs.add(dialog);
        dialog.show();
        // The theme is applied after show(), once the dialog's views have been created.
        PageTheme.dialog(dialog);
    }

    /** Loads the model's cover photo into the view; photos that arrive after the page changed are recycled. */
    private void loadLibraryCover(JSONObject item, ImageView art) {
        String modelId = item.optString("id");
        api.libraryPhoto(modelId, value -> {
            // The photo can arrive after the user has left the page. A late or unused bitmap is
            // recycled instead of being set on a detached view.
            if (!current() || value == null) {
                if (value != null) {
                    value.recycle();
                }
                return;
            }
            art.setImageBitmap(value);
        });
    }

    private void drawModelGrid(JSONArray items) {
        // A null list means the catalog is still loading, which is shown differently from an empty
        // search result.
        if (items == null) {
            hint("正在读取模型目录…");
            return;
        }
        if (items.length() == 0) {
            hint("没有找到匹配模型，试试其他关键词。");
            return;
        }
        for (int i = 0; i < items.length(); i += 2) {
            // Two cards per row, aligned to the top.
            LinearLayout pair = u.row();
            pair.setGravity(Gravity.TOP);
            for (int j = 0; j < 2; j++) {
                // With an odd number of items, the last row's second slot is null.
                JSONObject item = items.optJSONObject(i + j);
                LinearLayout.LayoutParams width = new LinearLayout.LayoutParams(0, -2, 1.0F);
                // The 5 dp margins on the inner edges add up to a 10 dp gutter between the two
                // cards.
                width.leftMargin = j == 0 ? 0 : u.d(5.0F);
                width.rightMargin = j == 0 ? u.d(5.0F) : 0;
                // The empty placeholder takes the same weight, so a lone last card keeps half the
                // row width instead of stretching.
                if (item == null) {
                    pair.addView(new View(h), width);
                    continue;
                }
                LinearLayout card = u.col();
                u.touch(card, 0xff181818, 14);
                card.setClipToOutline(true);
                card.setContentDescription(item.optString("title") + "，免费模型");
                card.setOnClickListener(v -> {
                    // Taps are ignored while an action is running or after the page has changed.
                    if (current() && !busy) {
                        go("catalog_item", item.optString("id"));
                    }
                });
                ImageView art = new ImageView(h);
                art.setScaleType(ImageView.ScaleType.CENTER_CROP);
                art.setBackgroundColor(PageTheme.surface(0xff242424));
                // The left and right images use different heights (144 vs 132).
                u.add(card, art, j == 0 ? 144 : 132);
                loadLibraryCover(item, art);
                LinearLayout text = u.col();
                text.setPadding(u.d(10.0F), u.d(9.0F), u.d(10.0F), u.d(11.0F));
                u.add(text, u.text(item.optString("title"), 15, 0xffd6d6d6, true), -2);
                u.gap(text, 5);
                u.add(
                        text, u.text("免费 STL · " + item.optString("category"), 12, 0xff909090, false), -2);
                u.add(card, text, -2);
                pair.addView(card, width);
            }
            u.add(body, pair, -2);
            u.gap(body, 10);
        }
    }

    private void libraryPagination() {
        if (libraryOffset > 0) {
            button("上一页", false, () -> {
                // Pages hold 24 items. Going back from offset 10 clamps to 0 rather than going
                // negative.
                libraryOffset = Math.max(0, libraryOffset - 24);
                load();
            });
        }
        // "Next" appears only while the server reports more results, so the offset cannot run past
        // the end.
        if (library.optBoolean("has_more")) {
            button("下一页", false, () -> {
                libraryOffset += 24;
                load();
            });
        }
    }

    private void drawLibrary() {
        if (page.equals("catalog_item")) {
            JSONObject catalogItem = PrintStudioCatalog.item(id);
            // The bundled catalog entry is preferred. Otherwise the item fetched into library is
            // used, which is null until it loads.
            JSONObject item = catalogItem != null ? catalogItem : library.optJSONObject("item");
            if (item == null) {
                hint("正在读取模型…");
                return;
            }
            text(item.optString("title"), 26, true);
            hint(item.optString("author") + " · " + item.optString("license"));
            ImageView art = new ImageView(h);
            art.setScaleType(ImageView.ScaleType.FIT_CENTER);
            art.setContentDescription(item.optString("title") + "模型渲染");
            art.setBackground(u.bg(0xff242424, 14, false));
            u.add(body, art, 238);
            loadLibraryCover(item, art);
            u.gap(body, 12);
            JSONArray dimensions = item.optJSONArray("dimensions_mm");
            String size = dimensions == null
                    ? ""
                    : "尺寸约 "
                            + n(dimensions.opt(0))
                            + " × "
                            + n(dimensions.opt(1))
                            + " × "
                            + n(dimensions.opt(2))
                            + " mm";
            panelText(
                    panel(body),
                    "模型说明",
                    size
                            + "\n"
                            + (item.optBoolean("supports")
                                    ? "原切片启用了支撑。"
                                    : "原始朝向无需支撑，换设备后请重新核对。"));
            u.gap(body, 8);
            hint("模型已经过几何检查。实物效果以机型、耗材和切片参数为准。");
            row(
                    favoriteIds().contains(id) ? "取消收藏" : "收藏模型",
                    "在「我的工作台」查看",
                    () -> toggleFavorite(id));
            row(
                    "查看原作者与授权",
                    "Emergent Mind Labs 的模型集合",
                    () -> openPrintLink("https://www.emergentmind.com/3d-models"));
            row("下载 STL", "保存原始模型到手机", () -> downloadCatalog(id));
            button("准备打印", true, () -> act("use_library",
                    PrintClient.obj("library_id", item.optString("id")), () -> {
                        // The page switches to the model view using the project id read after the
                        // action completes.
                        id = project.optString("id");
                        page = "model";
                        render();
                    }));
            return;
        }
        text("全部免费模型", 25, true);
        EditText search = u.field("搜索模型", false, false);
        search.setText(libraryQuery);
        u.add(body, search, 48);
        JSONArray source = library.optJSONArray("categories");
        List<String> categories = new ArrayList<>();
        // Position 0 is a placeholder meaning "no category filter", and it maps to an empty
        // libraryCategory.
        categories.add("全部分类");
        if (source != null)
            for (int i = 0; i < source.length(); i++) categories.add(source.optString(i));
        Spinner category = new Spinner(h);
        category.setAdapter(new ArrayAdapter<>(h, android.R.layout.simple_spinner_dropdown_item, categories));
        // indexOf returns -1 for an empty or no-longer-listed category. Clamping to 0 selects the
        // placeholder.
        category.setSelection(Math.max(0, categories.indexOf(libraryCategory)));
        category.setContentDescription("模型分类");
        u.add(body, category, 48);
        Button searchButton = u.button("搜索", false, () -> {
            libraryQuery = search.getText().toString().trim();
            libraryCategory = category.getSelectedItemPosition() == 0 ? "" : category.getSelectedItem().toString();
            // A new query or category always restarts at the first page.
            libraryOffset = 0;
            load();
        });
        u.add(body, searchButton, 44);
        rule();
        drawModelGrid(library.optJSONArray("items"));
        libraryPagination();
    }

    /** Asks the user where to save the catalog model's STL file. */
    private void downloadCatalog(String modelId) {
        // The id is checked before it is used in the suggested file name and in the later save.
        if (!PrintStudioCatalog.validModelId(modelId)) {
            say("当前模型文件暂不可用。");
            return;
        }
        // The id is kept in a field because the chosen location arrives in a separate result
        // callback, under request code 8104.
        downloadAsset = modelId;
        startActivityForResult(
                new Intent(Intent.ACTION_CREATE_DOCUMENT)
                        .setType("application/octet-stream")
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .putExtra(Intent.EXTRA_TITLE, "miretia-" + modelId + ".stl"),
                8104);
    }

    /** Help page: collapsible lessons from idea to finished product, the first one expanded. */
    private void drawHelp() {
        text("从创意到成品", 23, true);
        lesson(
                "创作与模型确认",
                "先在新建创作描述用途、文字和外形，按需上传参考图。尺寸与颜色可展开修改。提交后在「作品与任务」查看排队、生成及结果。模型完成后旋转预览，核对尺寸、壁厚与使用方式。",
                true);
        lesson(
                "手机连接拓竹打印机",
                "在打印机网络设置打开 LAN 模式，找到局域网 IP、序列号和 8 位访问码。手机连同一局域网，在「打印机与连接端」填入信息并验证。路由器重新分配 IP 时，可更新地址再重试。",
                false);
        lesson(
                "电脑连接端与耗材",
                "在电脑安装热爱 3D 打印连接端，保持电脑在线并连接打印机所在局域网。在连接端输入设备信息，按需要完成设备侧授权。切片使用拓竹 A1 和 0.4 毫米喷嘴。确认 AMS Lite 实物材料及颜色后再选择相应槽位。",
                false);
        lesson(
                "单盘切片与启动",
                "确认模型后生成单盘打印文件。查看同盘对象、时间与耗材用量。选在线打印机，核对实际槽位，清空打印板并确认周边安全后再开始。也可导出已切片 3MF，交给服务商核对。",
                false);
        lesson(
                "查看任务与处理故障",
                "查看连接端最新报告。出现回执待核对时先看打印机本机状态，避免重复开印。断线后连接端恢复报告即可继续查看，摄像头没有画面时仍可查看状态。",
                false);
        lesson(
                "成品发布与材料",
                "确认打印完成后拍摄真实成品，核对材料、尺寸、价格和库存再发布。PLA 适合多数室内摆件。选择有耐热或耐候要求的材料前，先确认设备能力与实测表现。",
                false);
        row("下载 Windows 连接端", "官方安装包与使用说明", this::openConnectorDownload);
        row("去连接打印机", "查看品牌步骤和验证方式", () -> go("printer_brands", ""));
    }

    private void lesson(String title, String body_text, boolean initiallyExpanded) {
        LinearLayout card = panel(body);
        TextView body_view = u.text(body_text, 14, 0xff909090, false);
        body_view.setVisibility(initiallyExpanded ? View.VISIBLE : View.GONE);
        TextView heading = u.text(title, 16, 0xffd6d6d6, true);
        // A 48 dp minimum height keeps the heading large enough as a touch target.
        heading.setMinHeight(u.d(48.0F));
        heading.setGravity(Gravity.CENTER_VERTICAL);
        u.touch(heading, 0, 8);
        // TalkBack reads the expanded or collapsed state.
        heading.setContentDescription(title + (initiallyExpanded ? "，已展开" : "，已折叠"));
        heading.setOnClickListener(v -> {
            // The new state is read from the body's current visibility, so each tap toggles it,
            // whatever the initial state was.
            boolean nextOpen = body_view.getVisibility() != View.VISIBLE;
            body_view.setVisibility(nextOpen ? View.VISIBLE : View.GONE);
            // The spoken state is updated on every toggle so it matches what is visible.
            heading.setContentDescription(title + (nextOpen ? "，已展开" : "，已折叠"));
        });
        u.add(card, heading, -2);
        u.add(card, body_view, -2);
        u.gap(body, 10);
    }
}
