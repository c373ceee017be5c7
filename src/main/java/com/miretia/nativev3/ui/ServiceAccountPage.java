/*
 * A fragment that lists service-account messages and works in one of four modes, read from its
 * arguments: the inbox, one author's messages, one message in full, or the current account's own
 * publication records. draw builds the header, status line, card list and "load more" button, then
 * hands off to loadDetail for detail mode or to load for every other mode. Both send a named
 * action through ServiceAccountClient and add cards from the JSON reply. The generation counter is
 * shared by these calls: each new load raises it, and load and cover replies that carry an older
 * value are dropped. The next field holds the paging cursor, and onDestroyView closes the client
 * and clears the view fields.
 */
package com.miretia.nativev3.ui;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miretia.nativev3.net.ServiceAccountClient;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/** Public announcement stream and the authors' own broadcast history. */
public final class ServiceAccountPage extends Fragment {
    /**
     * Mode keys are stored under the "mode" argument. INBOX is also the request action for every
     * list that is neither the management list nor the account directory.
     */
    private static final String INBOX = "inbox";
    private static final String AUTHOR = "author";
    private static final String DETAIL = "detail";
    private static final String MANAGE = "manage";
    /**
     * noticeTime uses this zone both to decide "today" and to format the time, so the device's own
     * time zone never changes the output.
     */
    private static final TimeZone BEIJING = TimeZone.getTimeZone("Asia/Shanghai");

    /**
     * Author and management pages are built only inside this class, through page().
     */
    static ServiceAccountPage inbox() { return page(INBOX, 0L, ""); }
    static ServiceAccountPage detail(long id) { return page(DETAIL, id, ""); }

    /**
     * Modes that don't need an id or name get 0 and an empty string. draw, load and loadDetail
     * read these arguments back later.
     */
    private static ServiceAccountPage page(String mode, long id, String name) {
        ServiceAccountPage page = new ServiceAccountPage();
        Bundle args = new Bundle();
        args.putString("mode", mode);
        args.putLong("id", id);
        args.putString("name", name);
        page.setArguments(args);
        return page;
    }

    private MainActivity host;
    private Ui ui;
    private ServiceAccountClient client;
    private LinearLayout cards, content;
    private TextView state, manageAction;
    private View more;
    /**
     * showAccounts picks the directory tab, and load only acts on it in inbox mode. It survives
     * recreation through the "directory" key saved in onSaveInstanceState.
     */
    private boolean loading, showAccounts;
    /**
     * next is the server's paging cursor, sent back as "before". A value of 0 or less means there
     * are no more pages.
     */
    private long next;
    /**
     * generation is raised by load, loadDetail and onDestroyView. Load and cover callbacks that
     * captured an older value return without touching any views.
     */
    private int generation;

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                       Bundle saved) {
        host = (MainActivity) getActivity();
        ui = new Ui(host);
        client = new ServiceAccountClient(host.runtime());
        // The tab must be restored before draw(), because both tabs() and the first load() read
        // it.
        showAccounts = saved != null && saved.getBoolean("directory");
        return draw();
    }

    private View draw() {
        String mode = getArguments().getString("mode", INBOX);
        LinearLayout root = ui.col();
        root.setBackgroundColor(0xFF111111);
        String title = AUTHOR.equals(mode) ? getArguments().getString("name", "服务号")
                : DETAIL.equals(mode) ? "服务号消息"
                : MANAGE.equals(mode) ? "服务号管理"
                : "服务号";
        FrameLayout top = new FrameLayout(host);
        ui.add(root, top, 52);
        top.addView(ui.pageHeader(title, () -> host.onBackPressed()),
                new FrameLayout.LayoutParams(-1, -1));
        // Only the inbox gets the refresh button, the manage button and the tabs. In every other
        // mode manageAction stays null, which is why load checks it for null.
        if (INBOX.equals(mode)) {
            manageAction = ui.text("管理", 15, 0xFFFF6A00, true);
            manageAction.setGravity(Gravity.CENTER);
            // The manage button stays hidden until a reply reports can_manage.
            manageAction.setVisibility(View.GONE);
            manageAction.setOnClickListener(v -> host.show(page(MANAGE, 0L, ""), true));
            ui.touch(manageAction, 0xFF111111, 8);
            LinearLayout actions = ui.row();
            actions.addView(SocialStyle.action(host, ui, "refresh", "刷新服务号消息",
                    () -> load(false)), new LinearLayout.LayoutParams(ui.d(44), -1));
            actions.addView(manageAction, new LinearLayout.LayoutParams(ui.d(48), -1));
            top.addView(actions, new FrameLayout.LayoutParams(-2, -1, Gravity.END));
            ui.add(root, tabs(), -2);
        }
        content = ui.col();
        content.setPadding(ui.d(16), ui.d(10), ui.d(16), ui.d(24));
        // A height of 0 with weight 1 lets the scroll area fill whatever space the header and tabs
        // leave.
        root.addView(ui.scroll(content), new LinearLayout.LayoutParams(-1, 0, 1));
        // The status text sits above the cards inside the scrolled content, so loading, error and
        // retry messages appear above the list.
        state = ui.status(content, ""); state.setVisibility(View.GONE);
        cards = ui.col(); ui.add(content, cards, -2);
        more = ui.button("加载更多", false, () -> load(true));
        more.setVisibility(View.GONE); ui.add(content, more, -2);
        if (DETAIL.equals(mode)) loadDetail(); else load(false);
        return root;
    }
    /**
     * Tab 0 shows all messages and tab 1 shows the account directory. The click handler restyles
     * both tabs by index, and it relies on each tab's child 0 being the label and child 1 being
     * the marker.
     */
    private LinearLayout tabs() {
        LinearLayout bar = ui.row();
        String[] labels = { "全部消息", "我的服务号" };
        for (int i = 0; i < labels.length; i++) {
            boolean directory = i == 1;
            LinearLayout tab = ui.col();
            tab.setGravity(Gravity.CENTER);
            tab.setMinimumHeight(ui.d(50));
            TextView label = ui.text(labels[i], 16,
                    showAccounts == directory ? 0xFFFF6A00 : 0xFFD6D6D6, true);
            label.setGravity(Gravity.CENTER); label.setPadding(0, ui.d(12), 0, ui.d(10));
            ui.add(tab, label, -2);
            View marker = new View(host);
            marker.setBackground(ui.bg(showAccounts == directory ? 0xFFFF6A00
                    : 0xFF111111, 2, false));
            tab.addView(marker, new LinearLayout.LayoutParams(ui.d(36), ui.d(3)));
            tab.setSelected(showAccounts == directory);
            tab.setContentDescription(labels[i]);
            tab.setOnClickListener(v -> {
                // Tapping the tab that is already active does nothing, so no needless reload
                // happens.
                if (showAccounts == directory) return;
                showAccounts = directory;
                for (int child = 0; child < bar.getChildCount(); child++) {
                    LinearLayout item = (LinearLayout) bar.getChildAt(child);
                    boolean active = (child == 1) == showAccounts;
                    item.setSelected(active);
                    PageTheme.text((TextView) item.getChildAt(0),
                            active ? 0xFFFF6A00 : 0xFFD6D6D6);
                    item.getChildAt(1).setBackground(
                            ui.bg(active ? 0xFFFF6A00 : 0xFF111111, 2, false));
                }
                load(false);
            });
            bar.addView(tab, new LinearLayout.LayoutParams(0, -2, 1));
        }
        return bar;
    }

    /**
     * An append fetches the next page, and any other call starts over. The action is "manage" in
     * manage mode, "accounts" for the inbox directory tab, and "inbox" otherwise, with the author
     * id added in author mode. For example, author mode with id 7 and next 1200 sends "inbox" with
     * before=1200 and author=7.
     */
    private void load(boolean append) {
        // An append is ignored while a request is pending or when there is no cursor. A fresh load
        // is never blocked; it raises generation instead, so the earlier reply is discarded.
        if (append && (loading || next <= 0)) return;
        loading = true; final int req = ++generation;
        if (!append) { cards.removeAllViews(); next = 0; }
        more.setVisibility(View.GONE);
        showState("正在加载…", null);
        String argMode = getArguments().getString("mode", INBOX);
        boolean publications = MANAGE.equals(argMode);
        boolean directory = INBOX.equals(argMode) && showAccounts;
        String action = publications ? "manage"
                : directory ? "accounts" : INBOX;
        Map<String, String> params = new HashMap<>();
        if (append) params.put("before", Long.toString(next));
        if (AUTHOR.equals(argMode)) params.put("author", Long.toString(getArguments().getLong("id")));
        client.call(action, params, (json, error, auth, fresh) -> {
            if (req != generation) return;
            loading = false;
            if (json == null) {
                // On failure a fresh load also hides the manage button. Tapping the status retries
                // with the same append flag.
                if (manageAction != null && !append) manageAction.setVisibility(View.GONE);
                showState(error + "，点此重试", () -> load(append)); return;
            }
            if (manageAction != null) manageAction.setVisibility(
                    json.optBoolean("can_manage") ? View.VISIBLE : View.GONE);
            JSONArray items = json.optJSONArray("items");
            showState("", null);
            // The management header is drawn only with the first page so it is never repeated.
            if (publications && !append) drawManagementHeader(json.optJSONObject("account"));
            if (items == null || items.length() == 0) {
                // The empty-list text appears only on a first page. An empty later page leaves the
                // existing cards as they are.
                if (!append) ui.add(cards, ui.text(publications ? "暂无群发记录"
                        : directory ? "还没有服务号发布消息"
                        : "暂无服务号消息", 15, 0xFF909090, false), -2);
            } else for (int index = 0; index < items.length(); index++) {
                JSONObject item = items.optJSONObject(index);
                if (item == null) continue;
                if (publications) drawManagementRecord(item);
                else if (directory) drawAccount(item);
                else drawNotice(item, index == 0 && !append);
            }
            // optLong gives 0 when "next" is missing. That hides the button and makes any further
            // append return early.
            next = json.optLong("next");
            more.setVisibility(next > 0 ? View.VISIBLE : View.GONE);
        });
    }
    /**
     * With no account object, neither the header nor the "new broadcast" button is drawn.
     */
    private void drawManagementHeader(JSONObject account) {
        if (account == null) return;
        LinearLayout card = card();
        ui.add(card, identity(account, false), -2);
        ui.add(cards, card, -2); ui.gap(cards, 14);
        ui.add(cards, ui.button("新建群发", true,
                () -> host.show(ServiceAccountComposer.create(""), true)), -2);
        ui.gap(cards, 20);
        ui.add(cards, ui.text("群发记录", 18, 0xFFD6D6D6, true), -2);
        ui.gap(cards, 8);
    }

    /**
     * A post_id above 0 marks a sent record, which opens its detail page. Otherwise the record is
     * a draft and opens the composer with its draft_key. An empty title shows as an unnamed draft.
     */
    private void drawManagementRecord(JSONObject item) {
        long postId = item.optLong("post_id", 0);
        String title = item.optString("title", "").trim();
        String subtitle;
        if (postId > 0) {
            subtitle = "已发送 · " + noticeTime(item.optLong("published_at"));
        } else subtitle = "草稿";
        LinearLayout card = card();
        rowLink(card, title.isEmpty() ? "未命名草稿" : title, subtitle, () -> {
            if (postId > 0) host.show(detail(postId), true);
            else host.show(ServiceAccountComposer.create(item.optString("draft_key", "")), true);
        });
        ui.add(cards, card, -2); ui.gap(cards, 8);
    }

    /**
     * The author's name becomes the title of the author page, and the id is sent as the "author"
     * parameter.
     */
    private void drawAccount(JSONObject item) {
        LinearLayout card = card();
        LinearLayout row = identity(item, false);
        row.addView(SocialStyle.icon(host, ui, "right", 18, 0xFF909090),
                new LinearLayout.LayoutParams(ui.d(20), ui.d(24)));
        row.setMinimumHeight(ui.d(48));
        ui.add(card, row, -2);
        action(card, () -> host.show(page(AUTHOR,
                item.optLong("author_id"), item.optString("author_name")), true));
        ui.add(cards, card, -2); ui.gap(cards, 10);
    }

    /**
     * Both the "view details" row and the whole card open the same detail page.
     */
    private void drawNotice(JSONObject item, boolean showCover) {
        long id = item.optLong("id"); LinearLayout card = card();
        ui.add(card, identity(item, true), -2); ui.gap(card, 10);
        ui.add(card, ui.text(item.optString("title"), 20, 0xFFD6D6D6, true), -2);
        ui.gap(card, 6);
        TextView excerpt = ui.text(item.optString("excerpt"), 15, 0xFFD6D6D6, false);
        excerpt.setMaxLines(3); excerpt.setEllipsize(TextUtils.TruncateAt.END);
        ui.add(card, excerpt, -2);
        // A cover is requested only when has_cover is exactly 1 and the caller asked for it.
        if (showCover && item.optInt("has_cover") == 1) placeCover(card, id, 124);
        rowLink(card, "查看详情", "", () -> host.show(detail(id), true));
        action(card, () -> host.show(detail(id), true));
        ui.add(cards, card, -2); ui.gap(cards, 10);
    }

    /**
     * Raising generation here makes cover requests from an earlier render stale; the cover request
     * this reply starts captures the new value. Retry taps call this method again.
     */
    private void loadDetail() {
        generation++; cards.removeAllViews();
        showState("正在加载…", null); long id = getArguments().getLong("id");
        client.call("detail", Collections.singletonMap("id", Long.toString(id)),
                (json, error, auth, fresh) -> {
            if (json == null) { showState(error + "，点此重试",
                    this::loadDetail); return; }
            showState("", null); String title = json.optString("title");
            String body = json.optString("body");
            ui.add(cards, ui.text(title, 24, 0xFFD6D6D6, true), -2);
            ui.gap(cards, 12); ui.add(cards, identity(json, false), -2);
            // The cover is fetched with the id from the arguments, not with any id in the reply.
            if (json.optInt("has_cover") == 1) placeCover(cards, id, 180);
            ui.gap(cards, 16);
            TextView text = ui.text(body, 17, 0xFFD6D6D6, false);
            text.setTextIsSelectable(true);
            text.setLineSpacing(ui.d(4), 1); ui.add(cards, text, -2);
            if (json.optInt("open_market") == 1) {
                ui.gap(cards, 16); LinearLayout action = card();
                rowLink(action, "打开 AI超市", "", () -> host.show(
                        new AiMarketHub.Page(), true)); ui.add(cards, action, -2);
            }
            ui.gap(cards, 20);
            ui.add(cards, ui.button("分享", false,
                    () -> share(title, body, json.optString("author_name"))), -2);
            // Marking as read happens only after the message is drawn, and only when the reply
            // says it is unread.
            if (json.optInt("unread") == 1) markRead(id);
        });
    }

    /**
     * If the request fails and the fourth callback argument is true, it is sent once more after 2
     * seconds. That retry goes out only while the view still exists and the client is current, and
     * its result is ignored.
     */
    private void markRead(long id) {
        client.call("read", Collections.singletonMap("id", Long.toString(id)),
                (json, error, auth, transient_) -> {
            if (json == null && transient_ && cards != null) cards.postDelayed(() -> {
                if (client != null && client.current())
                    client.call("read", Collections.singletonMap("id", Long.toString(id)),
                            (retryJson, retryError, retryAuth, retryTransient) -> {});
            }, 2000);
        });
    }

    /**
     * The image starts hidden (GONE), so it takes no space unless a bitmap decodes. A reply is
     * dropped if generation changed after the request began.
     */
    private void placeCover(LinearLayout parent, long postId, int height) {
        ImageView cover = new ImageView(host);
        cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        cover.setBackground(ui.bg(0xFF242424, 9, false)); cover.setClipToOutline(true);
        cover.setContentDescription("消息封面"); cover.setVisibility(View.GONE);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, ui.d(height));
        params.topMargin = ui.d(10); parent.addView(cover, params);
        int req = generation;
        client.call("cover", Collections.singletonMap("id", Long.toString(postId)),
                (json, error, auth, fresh) -> {
            if (json == null || req != generation) return;
            Bitmap bitmap = decodeCover(json.optString("cover", ""));
            if (bitmap != null) { cover.setImageBitmap(bitmap); cover.setVisibility(View.VISIBLE); }
        });
    }

    /**
     * Author id 2 gets the "官方" badge next to the name. The red unread dot appears only when the
     * caller asks for it and unread is 1, and the time line is left out when noticeTime returns an
     * empty string.
     */
    private LinearLayout identity(JSONObject item, boolean unreadDot) {
        LinearLayout row = ui.row();
        row.addView(accountIcon(host, ui), new LinearLayout.LayoutParams(ui.d(42), ui.d(42)));
        LinearLayout text = ui.col(); text.setPadding(ui.d(10), 0, ui.d(6), 0);
        TextView name = ui.text(item.optString("author_name"), 16, 0xFFD6D6D6, true);
        if (item.optLong("author_id") == 2L) {
            LinearLayout title = ui.row(); title.addView(name, new LinearLayout.LayoutParams(-2, -2));
            TextView badge = ui.text("官方", 12, 0xFFFF6A00, true);
            badge.setPadding(ui.d(5), ui.d(3), ui.d(5), ui.d(3));
            badge.setBackground(ui.bg(0xFF3A271C, 4, false));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
            params.setMarginStart(ui.d(6)); title.addView(badge, params); ui.add(text, title, -2);
        } else ui.add(text, name, -2);
        String time = noticeTime(item.optLong("published_at"));
        if (!time.isEmpty()) ui.add(text, ui.text(time, 12, 0xFF909090, false), -2);
        row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
        if (unreadDot && item.optInt("unread") == 1) {
            View dot = new View(host); dot.setContentDescription("未读");
            dot.setBackground(ui.bg(0xFFFA5151, 5, false));
            row.addView(dot, new LinearLayout.LayoutParams(ui.d(9), ui.d(9)));
        }
        return row;
    }
    /**
     * The icon is static and takes the activity and Ui as parameters, so it needs no instance of
     * this fragment.
     */
    static FrameLayout accountIcon(MainActivity host, Ui ui) {
        FrameLayout icon = new FrameLayout(host);
        icon.setBackground(ui.bg(0xFF3A271C, 10, false));
        icon.addView(SocialStyle.icon(host, ui, "discovery-notice", 24, 0xFFFF6A00),
                new FrameLayout.LayoutParams(ui.d(24), ui.d(24), Gravity.CENTER));
        return icon;
    }

    private LinearLayout card() {
        LinearLayout card = ui.col(); card.setBackground(ui.bg(0xFF181818, 12, false));
        card.setPadding(ui.d(13), ui.d(12), ui.d(13), ui.d(10)); return card;
    }
    /**
     * An empty subtitle is left out, so the title is the row's only text line.
     */
    private void rowLink(LinearLayout card, String title, String subtitle, Runnable action) {
        LinearLayout row = ui.row(); row.setMinimumHeight(ui.d(48));
        LinearLayout text = ui.col();
        ui.add(text, ui.text(title, 16, 0xFFD6D6D6, true), -2);
        if (!subtitle.isEmpty()) ui.add(text, ui.text(subtitle, 13, 0xFF909090, false), -2);
        row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
        row.addView(SocialStyle.icon(host, ui, "right", 16, 0xFF909090), new LinearLayout.LayoutParams(ui.d(24), ui.d(24)));
        ui.touch(row, 0xFF181818, 6); action(row, action); ui.add(card, row, -2);
    }
    /**
     * Clicks run the action only while the client exists and current() is true. After
     * onDestroyView sets client to null, taps do nothing.
     */
    private void action(View view, Runnable runnable) {
        view.setFocusable(true);
        view.setOnClickListener(v -> { if (client != null && client.current()) runnable.run(); });
    }
    /**
     * Empty text hides the status line. A null retry removes any earlier click listener, so an old
     * retry can't fire again.
     */
    private void showState(String text, Runnable retry) {
        state.setText(text); state.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
        state.setOnClickListener(retry == null ? null : v -> retry.run());
    }

    /**
     * The shared text is the title, then the account name, then a blank line, then the body.
     */
    private void share(String title, String body, String account) {
        startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, title)
                .putExtra(Intent.EXTRA_TEXT, title + "\n" + account + "\n\n" + body), "分享服务号消息"));
    }

    /**
     * Returns null for an empty string, for input longer than 540,000 characters, or for invalid
     * Base64 that throws IllegalArgumentException. It also returns null when BitmapFactory cannot
     * decode the bytes.
     */
    static Bitmap decodeCover(String base64) {
        if (base64.isEmpty() || base64.length() > 540_000) return null;
        try { byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length); }
        catch (IllegalArgumentException invalid) { return null; }
    }

    /**
     * The input is in seconds since the epoch, and 0 or less gives an empty string. A time on the
     * same calendar day in Shanghai shows as "HH:mm", for example "09:05". Any other day shows as
     * month and day, such as "3月14日", even if it was only an hour earlier across midnight.
     */
    static String noticeTime(long seconds) {
        if (seconds <= 0) return "";
        java.util.Date date = new java.util.Date(seconds * 1000L);
        java.util.Calendar local = java.util.Calendar.getInstance(BEIJING);
        java.util.Calendar posted = java.util.Calendar.getInstance(BEIJING);
        posted.setTime(date);
        boolean today = local.get(java.util.Calendar.YEAR) == posted.get(java.util.Calendar.YEAR)
                && local.get(java.util.Calendar.DAY_OF_YEAR) == posted.get(java.util.Calendar.DAY_OF_YEAR);
        SimpleDateFormat format = new SimpleDateFormat(today ? "HH:mm" : "M月d日", Locale.CHINA);
        format.setTimeZone(BEIJING); return format.format(date);
    }

    @Override public void onSaveInstanceState(Bundle saved) {
        // This stores the tab choice that onCreateView reads back when the fragment is recreated.
        saved.putBoolean("directory", showAccounts);
        super.onSaveInstanceState(saved);
    }
    @Override public void onDestroyView() {
        // Raising generation makes pending load and cover callbacks stale. Setting client and
        // cards to null makes action() and markRead's delayed retry skip their work.
        generation++; if (client != null) client.close(); client = null; manageAction = null;
        cards = null; state = null; super.onDestroyView();
    }
}
