/*
 * Shows the user's own creations as a filterable, paged list of cards, with entry buttons to AI
 * apps and drama creation above it. onCreateView builds the views, then fetch asks the repository
 * for a page of works of the selected kind. Results are merged by key into an ordered map, and
 * paint copies that map into the list the adapter reads. Each card can open its media in a player
 * activity or an image pager dialog, or save its first URL through the system document picker,
 * whose result comes back in onActivityResult. A generation counter and current() together drop
 * callbacks that arrive after a tab change, view teardown or session change.
 */
package com.miretia.nativev3.ui;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.miretia.nativev3.market.AiMarketRoutes;
import com.miretia.nativev3.session.SessionManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PersonalCreationsFragment extends Fragment {
    private MainActivity host;
    private Ui ui;
    private PersonalCreationsRepository repository;
    /**
     * Session captured when the view is created; current() compares the live session against it,
     * and its uid is saved so that a pending save is restored only for the same user.
     */
    private SessionManager.Capture owner;
    private boolean active;
    /**
     * Bumped on every fetch, tab change and view teardown; a fetch callback whose marker no longer
     * matches is ignored, so pages from an old request never mix into the list.
     */
    private int generation;
    /**
     * Blocks overlapping fetches; it is cleared wherever generation is bumped, so a new tab can
     * fetch at once.
     */
    private boolean busy;
    private LinearLayout tabs;
    private TextView status;
    private Button more;
    private ListView list;
    private BaseAdapter adapter;
    /**
     * before is the paging cursor taken from the last response's next_before; saveUrl holds the
     * URL being saved while the document picker is open.
     */
    private String kind = "all", before = "", saveUrl = "";
    /**
     * Keyed by each work's "key", so a work repeated on a later page replaces its entry but keeps
     * its first position in insertion order.
     */
    private final LinkedHashMap<String, JSONObject> works = new LinkedHashMap<>();
    /**
     * Snapshot of works that the adapter reads; it is refreshed only by paint.
     */
    private final List<JSONObject> displayed = new ArrayList<>();
    private AlertDialog preview;

    /**
     * True only while the view is alive, the fragment is attached and the session still matches
     * the captured one.
     */
    private boolean current() {
        return active && isAdded() && host.runtime().sessions.current(owner);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle raw) {
        host = (MainActivity) getActivity();
        ui = new Ui(host);
        owner = host.runtime().sessions.capture();
        active = true;
        repository = new PersonalCreationsRepository(host.runtime());
        // When state is restored, saveUrl comes back only if the stored owner uid equals the
        // current uid, so a save started under another account is not finished here.
        if (raw != null) {
            kind = raw.getString("kind", "all");
            if (owner != null && owner.stamp.uid.equals(raw.getString("owner")))
                saveUrl = raw.getString("save_url", "");
        }
        LinearLayout root = ui.col(); root.setBackgroundColor(0xff111111);
        ui.add(root, ui.pageHeader("创作", () -> getFragmentManager().popBackStack()), 52);
        LinearLayout body = ui.col(); body.setPadding(ui.d(16f), ui.d(12f), ui.d(16f), ui.d(24f));
        LinearLayout entry = ui.row();
        entry.addView(ui.button("AI应用", false, () -> { if (current()) startActivity(AiMarketRoutes.intent(host, "用力")); }), new LinearLayout.LayoutParams(0, ui.d(48f), 1));
        entry.addView(new View(host), new LinearLayout.LayoutParams(ui.d(10f), 1));
        entry.addView(ui.button("短剧创作", true, () -> { if (current()) host.show(new ComputeDramaFragment(), true); }), new LinearLayout.LayoutParams(0, ui.d(48f), 1));
        ui.add(body, entry, 48);
        ui.gap(body, 22);
        ui.add(body, ui.text("我的作品", 19, 0xffd6d6d6, true), 32);
        tabs = ui.row(); ui.add(body, tabs, 48); drawTabs();
        ui.gap(body, 12);
        status = ui.text("", 13, 0xff909090, false); ui.add(body, status, -2);
        ui.add(root, body, -2);
        list = new ListView(host); list.setDivider(null); list.setCacheColorHint(0); list.setPadding(ui.d(16f), 0, ui.d(16f), ui.d(20f)); list.setClipToPadding(false);
        // Footer button that loads the next page from before; it stays hidden until a response
        // reports has_more.
        LinearLayout footer = ui.col(); more = ui.button("更多作品", false, () -> fetch(true)); more.setVisibility(View.GONE);
        ui.add(footer, more, 48); list.addFooterView(footer, null, false);
        adapter = new BaseAdapter() {
            @Override public int getCount() { return displayed.size(); }
            @Override public Object getItem(int position) { return displayed.get(position); }
            @Override public long getItemId(int position) { return displayed.get(position).optString("key").hashCode(); }
            // convertView is not reused, so a fresh card is built for every row shown.
            @Override public View getView(int position, View convertView, ViewGroup parent) { return workCard(displayed.get(position)); }
        };
        list.setAdapter(adapter); root.addView(list, new LinearLayout.LayoutParams(-1, 0, 1));
        paint(); fetch(false); return root;
    }

    /**
     * Rebuilds the four tabs from parallel label and value arrays matched by index; the selected
     * kind is drawn orange and bold.
     */
    private void drawTabs() {
        tabs.removeAllViews();
        String[] labels = {"全部", "图片", "视频", "音频"}; String[] values = {"all", "image", "video", "audio"};
        for (int index = 0; index < 4; index++) {
            int i = index; TextView t = ui.text(labels[i], 15, kind.equals(values[i]) ? 0xffff6a00 : 0xff909090, kind.equals(values[i]));
            t.setGravity(Gravity.CENTER); t.setContentDescription("作品筛选：" + labels[i]); ui.touch(t, 0xff111111, 8);
            t.setOnClickListener(v -> {
                // Tapping the active tab does nothing.
                if (!current() || values[i].equals(kind)) return;
                // Bumping generation orphans any request in flight, and clearing busy lets the new
                // first-page fetch start; the cursor and works reset before the redraw.
                generation++; busy = false; kind = values[i]; before = ""; works.clear(); drawTabs(); paint(); fetch(false);
            });
            tabs.addView(t, new LinearLayout.LayoutParams(0, -1, 1));
        }
    }

    /**
     * With nextPage false the fetch starts from an empty cursor and replaces works; with true it
     * continues from before and appends.
     */
    private void fetch(boolean nextPage) {
        if (!current() || busy) return;
        // The footer stays disabled until this request's callback runs.
        busy = true; final int marker = ++generation; final String cursor = nextPage ? before : ""; more.setEnabled(false);
        repository.list(kind, cursor, (payload, error) -> {
            if (!current() || marker != generation) return;
            busy = false; more.setEnabled(true);
            if (payload == null) {
                // On failure the footer becomes a retry button for the same kind of request, and a
                // first-page failure leaves the current list in place.
                status.setText(error); more.setVisibility(View.VISIBLE); more.setText("重试");
                more.setOnClickListener(v -> fetch(nextPage));
                return;
            }
            // works is cleared for a first page only after a successful response.
            status.setText(""); if (!nextPage) works.clear();
            JSONArray items = payload.optJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject work = items.optJSONObject(i);
                works.put(work.optString("key"), work);
            }
            before = payload.optString("next_before"); paint(); more.setText("更多作品");
            more.setVisibility(payload.optBoolean("has_more") ? View.VISIBLE : View.GONE);
            more.setOnClickListener(v -> fetch(true));
            // The empty-state hint appears only after a successful response leaves no works at
            // all.
            if (works.isEmpty()) status.setText("还没有这类作品。可以从上方开始创作。");
        });
    }

    /**
     * The null check covers calls made before onCreateView has built the adapter.
     */
    private void paint() { if (adapter == null) return; displayed.clear(); displayed.addAll(works.values()); adapter.notifyDataSetChanged(); }

    /**
     * An image preview is added only for image works that have at least one URL; the save button
     * appears only when URLs exist. The card is wrapped in a column so a 12dp gap follows it.
     */
    private View workCard(JSONObject work) {
        LinearLayout card = ui.col(); card.setPadding(ui.d(16f), ui.d(14f), ui.d(16f), ui.d(12f));
        card.setBackground(ui.bg(0xff181818, 12, false));
        String type = work.optString("kind");
        List<String> urls = urls(work);
        if (type.equals("image") && !urls.isEmpty()) {
            PublicArtworkView preview = new PublicArtworkView(host); preview.setContentDescription(work.optString("title", "图片作品"));
            preview.artwork(urls.get(0), 768, false, this::current); preview.setOnClickListener(view -> open(work));
            ui.add(card, preview, 174); ui.gap(card, 12);
        }
        String title = work.optString("title"); if (title.isEmpty()) title = type.equals("image") ? "图片作品" : type.equals("audio") ? "音频作品" : "视频作品";
        TextView name = ui.text(title, 16, 0xffd6d6d6, true); name.setMaxLines(2); ui.add(card, name, -2); ui.gap(card, 8);
        ui.add(card, ui.text(state(work.optString("status")) + " · " + work.optString("created_at"), 12, 0xff909090, false), -2); ui.gap(card, 8);
        LinearLayout row = ui.row();
        Button play = ui.button(type.equals("image") ? "查看图片" : "播放", false, () -> open(work));
        // Example: a work with status completed, a non-empty media_ref and no URLs gets an enabled
        // button, but open acts on it only when source is drama.
        play.setEnabled(!urls.isEmpty() || (!work.optString("media_ref").isEmpty() && work.optString("status").equals("completed")));
        row.addView(play, new LinearLayout.LayoutParams(0, ui.d(44f), 1));
        if (!urls.isEmpty()) {
            row.addView(new View(host), new LinearLayout.LayoutParams(ui.d(8f), 1));
            row.addView(ui.button("保存到手机", false, () -> save(work, urls.get(0))), new LinearLayout.LayoutParams(0, ui.d(44f), 1));
        }
        ui.add(card, row, 44);
        if (!work.optString("text").isEmpty()) ui.add(card, ui.link("查看文字内容", () -> {
            if (!current()) return;
            new AlertDialog.Builder(host).setTitle("文字内容").setMessage(work.optString("text")).setPositiveButton("关闭", null).show();
        }), 44);
        LinearLayout gap = ui.col(); ui.add(gap, card, -2); ui.gap(gap, 12); return gap;
    }

    /**
     * Passes each entry through mediaUrl, drops empty results and repeats, and keeps the original
     * order, so two entries that map to the same string yield one URL.
     */
    private List<String> urls(JSONObject work) {
        List<String> out = new ArrayList<>(); JSONArray source = work.optJSONArray("urls");
        if (source == null) return out;
        for (int i = 0; i < source.length(); i++) { String url = PersonalCreationsRepository.mediaUrl(source.optString(i)); if (!url.isEmpty() && !out.contains(url)) out.add(url); }
        return out;
    }

    /**
     * Maps the server status to a label; empty or unknown values fall through to the in-progress
     * label.
     */
    private static String state(String value) {
        if (Arrays.asList("completed", "succeeded", "done", "success").contains(value)) return "已完成";
        if (Arrays.asList("failed", "error", "rejected").contains(value)) return "未完成";
        if (value.equals("expired")) return "已过期";
        if (Arrays.asList("queued", "pending_dispatch", "pending").contains(value)) return "排队中";
        if (Arrays.asList("cancelled", "canceled").contains(value)) return "已取消";
        return "制作中";
    }

    /**
     * Drama works open by media_ref whether or not they have URLs. Other works need a URL: audio
     * goes to the audio player, other non-image kinds go to the program player, and images open in
     * the pager dialog. Any exception shows a toast instead.
     */
    private void open(JSONObject work) {
        if (!current()) return;
        try {
            List<String> urls = urls(work);
            if (work.optString("source").equals("drama")) { NativeProgramPlayerActivity.openDrama(host, owner, work.optString("title"), work.optString("media_ref")); return; }
            if (urls.isEmpty()) return;
            if (!work.optString("kind").equals("image")) {
                if (work.optString("kind").equals("audio")) PersonalAudioPlayerActivity.open(host, owner, work.optString("title"), urls.get(0));
                else NativeProgramPlayerActivity.openCreation(host, owner, work.optString("title"), urls.get(0));
                return;
            }
            LinearLayout content = ui.col(); PublicArtworkView image = new PublicArtworkView(host); image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            content.addView(image, new LinearLayout.LayoutParams(-1, (int) (getResources().getDisplayMetrics().heightPixels * .6f)));
            // One-element array so the button lambdas can change the index.
            final int[] index = {0};
            TextView page = ui.text("", 14, 0xff909090, false); page.setGravity(Gravity.CENTER); ui.add(content, page, 36);
            // Loads the current image at 1600 and shows its position, for example 2 / 5.
            Runnable show = () -> { image.artwork(urls.get(index[0]), 1600, false, this::current); page.setText((index[0] + 1) + " / " + urls.size()); };
            // The bounds checks keep the index between 0 and size minus 1; the nav row is added
            // only when there are two or more images.
            LinearLayout nav = ui.row(); nav.addView(ui.button("上一张", false, () -> { if (index[0] > 0) { index[0]--; show.run(); } }), new LinearLayout.LayoutParams(0, ui.d(48f), 1));
            nav.addView(ui.button("下一张", false, () -> { if (index[0] < urls.size() - 1) { index[0]++; show.run(); } }), new LinearLayout.LayoutParams(0, ui.d(48f), 1));
            if (urls.size() > 1) ui.add(content, nav, 48); show.run();
            // Kept in a field so onPause and onDestroyView can dismiss it.
            preview = new AlertDialog.Builder(host).setTitle(work.optString("title", "图片作品")).setView(content).setPositiveButton("关闭", null).create();
            preview.show(); PageTheme.dialog(preview);
        } catch (Exception ignored) { Toast.makeText(host, "当前暂不能播放，请结束通话或稍后重试", Toast.LENGTH_SHORT).show(); }
    }

    private void save(JSONObject work, String rawUrl) {
        // The URL is stored before the picker opens because the result arrives separately in
        // onActivityResult; the MIME type and extension default by kind.
        if (!current()) return; saveUrl = rawUrl; String type = work.optString("kind"), mime = type.equals("image") ? "image/*" : type.equals("audio") ? "audio/*" : "video/mp4";
        String extension = type.equals("image") ? ".png" : type.equals("audio") ? ".mp3" : ".mp4";
        String path = Uri.parse(rawUrl).getPath() == null ? "" : Uri.parse(rawUrl).getPath();
        // A path ending in a known extension, in any case, overrides the defaults: for example,
        // clip.MOV gives .mov, and MimeTypeMap supplies the MIME type for mov if it knows one.
        if (path.matches("(?i).*\\.(png|jpg|jpeg|webp|mp4|mov|mp3|wav|m4a|ogg|aac)$")) {
            extension = path.substring(path.lastIndexOf('.')).toLowerCase(Locale.ROOT);
            String detected = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.substring(1));
            if (detected != null) mime = detected;
        }
        // Request code 8211 links this picker to onActivityResult, and the suggested name keeps
        // only ASCII letters, digits, underscore and hyphen from source_id.
        try { startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).setType(mime).addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_TITLE, "热爱作品-" + work.optString("source_id", "作品").replaceAll("[^a-zA-Z0-9_-]", "") + extension), 8211); }
        catch (Exception ignored) { saveUrl = ""; Toast.makeText(host, "当前设备暂不能选择保存位置", Toast.LENGTH_SHORT).show(); }
    }

    @Override public void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request != 8211 || !current()) return;
        // saveUrl is cleared before the checks so that a cancelled or empty result does not leave
        // it pending.
        String rawUrl = saveUrl; saveUrl = "";
        if (result != android.app.Activity.RESULT_OK || data == null || data.getData() == null || rawUrl.isEmpty()) return;
        status.setText("正在保存作品…");
        // The repository writes to the chosen document using the application context; an empty
        // message means success.
        repository.save(host.getApplicationContext(), data.getData(), rawUrl, (ignored, message) -> {
            if (current()) status.setText(message.isEmpty() ? "已保存到所选位置" : message);
        });
    }

    /**
     * Stores the filter, the pending save URL and the owner uid, which is empty when there is no
     * session.
     */
    @Override public void onSaveInstanceState(Bundle raw) { super.onSaveInstanceState(raw); raw.putString("kind", kind); raw.putString("save_url", saveUrl); raw.putString("owner", owner == null ? "" : owner.stamp.uid); }
    @Override public void onPause() { if (preview != null) preview.dismiss(); super.onPause(); }
    /**
     * Marking the fragment inactive and bumping generation make any outstanding callbacks no-ops
     * before the repository is closed.
     */
    @Override public void onDestroyView() { active = false; generation++; busy = false; if (preview != null) preview.dismiss(); if (repository != null) repository.close(); super.onDestroyView(); }
}
