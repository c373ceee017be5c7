/*
 * Builds a fragment screen that pages through KTV works from a KtvWorksClient, either the viewer's
 * own works or a public feed sorted by newest or by score, and lets the user play, rate or change
 * the visibility of a work. onCreateView builds the views and restores the tab and sort from saved
 * state or arguments. onStart creates the client and loads the first page only while the captured
 * session is still current, and onStop tears that down. Two generation counters let late list
 * replies, downloads and player callbacks recognise themselves as stale and drop their results. An
 * optional work id from the arguments is scrolled to and auto-played once its row appears.
 */
package com.miretia.nativev3.ui;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.miretia.nativev3.R;
import com.miretia.nativev3.session.SessionManager;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.IntConsumer;

import okhttp3.Call;

/** Lists the user's own KTV works and the public work feed. */
public final class KtvWorksPage extends Fragment {
    /**
     * Key for the tab choice in saved state; KEY_SORT is shared by saved state and the publicFeed
     * arguments and stores the sort's apiValue.
     */
    private static final String KEY_MY_WORKS = "mine";
    private static final String KEY_SORT = "sort";
    private Ui ui;
    private LinearLayout body;
    private LinearLayout section;
    private LinearLayout sortControls;
    private Button myWorks;
    private Button publicWorks;
    private Button latest;
    private Button topRated;
    private Button more;
    private TextView status;
    private ScrollView scroll;
    /**
     * Session captured at view creation; when null the status asks the user to log in and onStart
     * never builds a client, so nothing loads.
     */
    private SessionManager.Capture owner;
    private KtvWorksClient client;
    /**
     * In-flight list request, cancelled whenever a newer load starts.
     */
    private Call loadingCall;
    private MediaPlayer audio;
    /**
     * Temp file for the current download; stopPlayback deletes it and clears the field.
     */
    private File local;
    /**
     * Button of the work now downloading or playing; tapping the same button again stops instead
     * of restarting.
     */
    private Button playing;
    private AlertDialog ratingPrompt;
    private boolean mine = true;
    private boolean loading;
    private int offset;
    /**
     * Bumped by every load and by onStop; a list callback whose captured value no longer matches
     * is ignored.
     */
    private int listGeneration;
    private int playGeneration;
    /**
     * Ids already rendered, so a work returned again on a later page is not added twice; cleared
     * on each reset load.
     */
    private final Set<String> visibleWorks = new LinkedHashSet<>();
    private KtvWorksClient.Sort sort = KtvWorksClient.Sort.NEWEST;
    /**
     * Work id to scroll to and auto-play once; empty means no request.
     */
    private String requestedWork = "";
    private MainActivity host;

    /**
     * Arguments carry the sort's apiValue and a work id under "listen_to"; their presence makes
     * onCreateView open the public tab.
     */
    static KtvWorksPage publicFeed(KtvWorksClient.Sort initial, String focusedWork) {
        KtvWorksPage page = new KtvWorksPage();
        Bundle orders = new Bundle();
        orders.putString(KEY_SORT, initial.apiValue);
        orders.putString("listen_to", focusedWork);
        page.setArguments(orders);
        return page;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        host = (MainActivity) getActivity();
        ui = new Ui(host);
        owner = host.runtime().sessions.capture();
        Bundle orders = getArguments();
        // Saved state takes priority over arguments; with neither, the page opens on the viewer's
        // own works sorted by NEWEST.
        if (state != null) {
            mine = state.getBoolean(KEY_MY_WORKS, true);
            sort = KtvWorksClient.Sort.restore(state.getString(KEY_SORT));
        } else if (orders != null) {
            mine = false;
            sort = KtvWorksClient.Sort.restore(orders.getString(KEY_SORT));
        }
        // Only on first creation: the id is kept only if it is exactly 32 lowercase hex
        // characters. The argument is then removed so a recreated view does not focus and play it
        // again.
        if (state == null && orders != null && requestedWork.isEmpty()) {
            String focused = orders.getString("listen_to", "");
            if (focused.matches("[a-f0-9]{32}")) requestedWork = focused;
            orders.remove("listen_to");
        }
        LinearLayout root = ui.col();
        root.setBackgroundColor(AppTheme.surfaceColor(0xFF111111));
        ui.add(root, ui.pageHeader("热爱KTV · 作品",
                () -> getFragmentManager().popBackStack()), 52);
        body = ui.col();
        body.setPadding(ui.d(16), ui.d(10), ui.d(16), ui.d(24));
        ImageView hero = new ImageView(host);
        hero.setImageResource(R.drawable.ktv_stage_river);
        hero.setScaleType(ImageView.ScaleType.CENTER_CROP);
        ui.add(body, hero, 139);
        ui.gap(body, 8);
        LinearLayout tabs = ui.row();
        myWorks = ui.button("我的作品", false, () -> select(true));
        publicWorks = ui.button("公开作品", false, () -> select(false));
        tabs.addView(myWorks, new LinearLayout.LayoutParams(0, ui.d(51), 1));
        tabs.addView(publicWorks, new LinearLayout.LayoutParams(0, ui.d(51), 1));
        ui.add(body, tabs, 53);
        sortControls = ui.row();
        latest = ui.button("最新", false, () -> selectSort(KtvWorksClient.Sort.NEWEST));
        topRated = ui.button("评分最高", false, () -> selectSort(KtvWorksClient.Sort.SCORE));
        sortControls.addView(latest, new LinearLayout.LayoutParams(0, ui.d(48), 1));
        sortControls.addView(topRated, new LinearLayout.LayoutParams(0, ui.d(48), 1));
        ui.add(body, sortControls, 49);
        // Initial visibility only; load applies it again on every tab change.
        sortControls.setVisibility(mine ? View.GONE : View.VISIBLE);
        status = ui.status(body, owner == null ? "请先登录热爱" : "");
        section = ui.col();
        ui.add(body, section, -2);
        more = ui.button("加载更多", false, () -> load(false));
        more.setVisibility(View.GONE);
        ui.add(body, more, 49);
        scroll = ui.scroll(body);
        // Height 0 with weight 1 lets the scroll area fill whatever the header leaves.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        return root;
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putBoolean(KEY_MY_WORKS, mine);
        state.putString(KEY_SORT, sort.apiValue);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The client is rebuilt on each start because onStop closes it; if the captured session is
        // no longer current, the page stays empty.
        if (owner != null && host.runtime().sessions.current(owner)) {
            client = new KtvWorksClient(host.runtime(), owner);
            load(true);
        }
    }

    @Override
    public void onStop() {
        // Bumping the generation makes any list reply that arrives after stopping drop itself;
        // clearing loading lets the next onStart load again.
        listGeneration++;
        loading = false;
        stopPlayback();
        if (ratingPrompt != null) ratingPrompt.dismiss();
        ratingPrompt = null;
        if (client != null) client.close();
        client = null;
        super.onStop();
    }

    /**
     * No-op when the tab is already active; otherwise clears the focus request and playback, then
     * reloads from offset 0.
     */
    private void select(boolean viewerWorks) {
        if (mine == viewerWorks) return;
        mine = viewerWorks;
        requestedWork = "";
        stopPlayback();
        load(true);
    }

    private void selectSort(KtvWorksClient.Sort nextSort) {
        if (sort == nextSort) return;
        sort = nextSort;
        requestedWork = "";
        stopPlayback();
        load(true);
    }

    /**
     * With reset true it restarts from offset 0 and clears the rows; with false it appends the
     * next page. An append is refused while a load runs, but a reset always proceeds and cancels
     * the pending call.
     */
    private void load(boolean reset) {
        if (client == null || (!reset && loading)) return;
        int generation = ++listGeneration;
        Call pending = loadingCall;
        if (pending != null) pending.cancel();
        if (reset) {
            offset = 0;
            section.removeAllViews();
            visibleWorks.clear();
            more.setVisibility(View.GONE);
        }
        // Syncs the tab and sort buttons with the state; the active sort button is disabled so it
        // cannot be picked again.
        myWorks.setSelected(mine);
        publicWorks.setSelected(!mine);
        sortControls.setVisibility(mine ? View.GONE : View.VISIBLE);
        latest.setSelected(sort == KtvWorksClient.Sort.NEWEST);
        topRated.setSelected(sort == KtvWorksClient.Sort.SCORE);
        latest.setEnabled(sort != KtvWorksClient.Sort.NEWEST);
        topRated.setEnabled(sort != KtvWorksClient.Sort.SCORE);
        if (reset) scroll.scrollTo(0, 0);
        loading = true;
        more.setEnabled(false);
        status.setText(reset ? "正在加载作品…" : "");
        // Requests 20 rows starting at offset; the callback only touches the views if its
        // generation is still the latest.
        loadingCall = client.list(mine, offset, 20, sort, (page, message) -> {
            if (generation != listGeneration) return;
            loadingCall = null;
            loading = false;
            more.setEnabled(true);
            // A null page means failure: the more button becomes a retry that calls load(false)
            // with offset unchanged, so the same page is fetched again.
            if (page == null) {
                status.setText(message);
                more.setText("重试");
                more.setVisibility(View.VISIBLE);
                return;
            }
            // The empty message is shown only for an empty first page; an empty later page just
            // leaves the existing rows.
            if (offset == 0 && page.works.isEmpty()) {
                status.setText(mine ? "完成录唱后，可以把作品发布到这里。"
                        : "暂时没有公开作品");
            } else {
                status.setText("");
                for (KtvWorksClient.Work work : page.works)
                    if (visibleWorks.add(work.id)) addRow(work);
            }
            // addRow clears requestedWork when it finds the id, so a value still set here means
            // the first page loaded did not contain the requested work.
            if (!requestedWork.isEmpty()) {
                requestedWork = "";
                status.setText("这首作品暂时不在公开榜单，请刷新后再试");
            }
            // Advances by the server's rowCount, not by rows actually added, so deduplication
            // never shifts paging; e.g. offset 0 with rowCount 20 makes the next request start at
            // 20.
            offset += page.rowCount;
            more.setText("加载更多");
            more.setVisibility(page.more ? View.VISIBLE : View.GONE);
        });
    }

    private void addRow(KtvWorksClient.Work work) {
        LinearLayout row = ui.col();
        row.setPadding(ui.d(13), ui.d(12), ui.d(13), ui.d(9));
        row.setBackground(ui.bg(0xFF181818, 15, false));
        ui.add(row, ui.text(work.title, 19, 0xFFD6D6D6, true), -2);
        if (!work.caption.isEmpty())
            ui.add(row, ui.text(work.caption, 15, 0xFFD6D6D6, false), -2);
        // The separator appears only when an artist exists. The own-works tab appends the work's
        // visibility, and the public tab appends the owner's uid.
        String source = work.artist + (work.artist.isEmpty() ? "" : " · ")
                + (mine ? ("public".equals(work.visibility) ? "公开" : "仅自己")
                : ("热爱号 " + work.ownerUid));
        ui.add(row, ui.text(source, 13, 0xFF909090, false), -2);
        TextView rating = ui.text(work.ratingText(), 14, 0xFF909090, false);
        // The rating text is shown only for public works, but it is still created so bindRating
        // can update it.
        if ("public".equals(work.visibility)) ui.add(row, rating, -2);
        LinearLayout actions = ui.row();
        // The no-op action is replaced on the next lines because play needs a reference to this
        // button itself.
        Button playButton = ui.button(work.mediaAvailable ? "收听" : "暂不可收听", true, () -> { });
        playButton.setEnabled(work.mediaAvailable);
        playButton.setOnClickListener(view -> play(work, playButton));
        actions.addView(playButton, new LinearLayout.LayoutParams(0, ui.d(48), 1));
        // Owners get the visibility toggle; other viewers get a rate button only when the work
        // allows them to rate.
        if (owner.stamp.uid.equals(work.ownerUid)) {
            actions.addView(ui.button("可见范围", false, () -> visibility(work)),
                    new LinearLayout.LayoutParams(0, ui.d(48), 1));
        } else if (work.canRate(owner.stamp.uid)) {
            Button rateButton = ui.button("评分", false, () -> { });
            bindRating(rateButton, rating, work);
            actions.addView(rateButton, new LinearLayout.LayoutParams(0, ui.d(48), 1));
        }
        ui.add(row, actions, 49);
        ui.add(section, row, -2);
        ui.gap(section, 8);
        // Clearing requestedWork means only the first matching row acts. The post waits for layout
        // so row.getTop is valid, and the guard skips it if the page stopped or a reset removed
        // the row meanwhile.
        if (work.id.equals(requestedWork)) {
            requestedWork = "";
            row.post(() -> {
                if (client == null || row.getParent() != section) return;
                scroll.smoothScrollTo(0, section.getTop() + row.getTop());
                if (work.mediaAvailable) play(work, playButton);
            });
        }
    }

    /**
     * After a successful rating it rebinds with the updated work, so the label switches to
     * change-rating and the next prompt starts from the new value.
     */
    private void bindRating(Button button, TextView score, KtvWorksClient.Work work) {
        button.setText(work.viewerRating == 0 ? "评分" : "改评分");
        button.setEnabled(true);
        button.setOnClickListener(view -> ratingPrompt = askRating(host, work, value -> {
            // The dialog can outlive the page or the row, so it does nothing once the client is
            // closed or the button is detached.
            if (client == null || !button.isAttachedToWindow()) return;
            button.setEnabled(false);
            client.rate(work, value, (updated, message) -> {
                if (!button.isAttachedToWindow()) return;
                if (updated == null) {
                    button.setEnabled(true);
                    status.setText(message);
                } else {
                    score.setText(updated.ratingText());
                    status.setText("评分已保存");
                    bindRating(button, score, updated);
                }
            });
        }));
    }

    /**
     * The selection holds 1 to 5, or 0 when unrated. The checked index is viewerRating minus 1, so
     * 0 checks nothing and submit stays disabled; picking index 2 stores 3 and enables submit.
     */
    static AlertDialog askRating(MainActivity activity, KtvWorksClient.Work work,
                                 IntConsumer submitted) {
        String[] choices = {"1 分", "2 分", "3 分", "4 分", "5 分"};
        int[] selected = new int[] {work.viewerRating};
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("为《" + work.title + "》评分")
                .setSingleChoiceItems(choices, selected[0] - 1, (picker, which) -> {
                    selected[0] = which + 1;
                    ((AlertDialog) picker).getButton(DialogInterface.BUTTON_POSITIVE)
                            .setEnabled(true);
                })
                .setNegativeButton("取消", null)
                .setPositiveButton("提交评分", (picker, which) -> submitted.accept(selected[0]))
                .show();
        // Done after show, since the dialog's buttons are only reachable once it is shown.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(selected[0] > 0);
        PageTheme.dialog(dialog);
        return dialog;
    }

    /**
     * Toggles playback for a work: it downloads the audio to a temp file, then plays it through a
     * MediaPlayer prepared asynchronously.
     */
    private void play(KtvWorksClient.Work work, Button button) {
        if (client == null) return;
        if (playing == button) {
            stopPlayback();
            return;
        }
        // Listening is refused while an RTC session is active.
        if (host.runtime().rtc.active()) {
            status.setText("请先退出当前通话或直播");
            return;
        }
        // stopPlayback bumps playGeneration, and the increment that follows gives this play its
        // own value, so replies from earlier plays are recognised as stale.
        stopPlayback();
        int generation = ++playGeneration;
        playing = button;
        button.setText("取消收听");
        try {
            local = File.createTempFile("ktv-work-", ".m4a", host.getCacheDir());
        } catch (IOException failure) {
            stopPlayback();
            status.setText("本机暂时无法读取音频");
            return;
        }
        client.download(work, local, (downloaded, message) -> {
            // A stale download deletes its file and returns, leaving the current play's state
            // untouched.
            if (generation != playGeneration) {
                if (downloaded != null) downloaded.delete();
                return;
            }
            if (downloaded == null) {
                stopPlayback();
                status.setText(message);
                return;
            }
            // Checked again because a call may have started while the download ran.
            if (host.runtime().rtc.active()) {
                stopPlayback();
                status.setText("已进入通话，请稍后收听");
                return;
            }
            try {
                audio = new MediaPlayer();
                audio.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
                audio.setDataSource(downloaded.getAbsolutePath());
                audio.setOnPreparedListener(player -> {
                    // Starts only if this player is still the current one and no stop or newer
                    // play happened during preparation.
                    if (audio != player || generation != playGeneration) return;
                    try {
                        player.start();
                        button.setText("停止收听");
                    } catch (IllegalStateException failure) {
                        stopPlayback();
                        status.setText("作品播放失败，点击收听重试");
                    }
                });
                audio.setOnCompletionListener(player -> {
                    if (audio == player) stopPlayback();
                });
                // Returning true marks the error as handled, so the completion listener is not
                // also invoked for it.
                audio.setOnErrorListener((player, what, extra) -> {
                    if (audio == player) {
                        stopPlayback();
                        status.setText("作品播放失败");
                    }
                    return true;
                });
                audio.prepareAsync();
            } catch (IOException | RuntimeException failure) {
                stopPlayback();
                status.setText("作品播放失败");
            }
        });
    }

    /**
     * Safe to call repeatedly. It clears audio before releasing, so any later listener comparing
     * audio == player sees a mismatch and does nothing.
     */
    private void stopPlayback() {
        playGeneration++;
        MediaPlayer player = audio;
        audio = null;
        if (player != null) {
            try {
                player.release();
            } catch (IllegalStateException ignored) { }
        }
        if (playing != null) {
            playing.setText("收听");
            playing = null;
        }
        // Deleting here also discards a file whose download is still running; its stale callback
        // then finds the generation changed.
        if (local != null) {
            local.delete();
            local = null;
        }
    }

    /**
     * Asks for confirmation and then flips a work between public and private.
     */
    private void visibility(KtvWorksClient.Work work) {
        if (client == null) return;
        String next = "public".equals(work.visibility) ? "private" : "public";
        boolean publicNow = "public".equals(next);
        PageTheme.dialog(new AlertDialog.Builder(host)
                .setTitle(publicNow ? "公开这首作品？" : "设为仅自己可听？")
                .setMessage(publicNow ? "其他热爱用户可以在公开作品里收听。"
                        : "作品会从公开列表移除。")
                .setNegativeButton("取消", null)
                .setPositiveButton("确认", (dialog, which) -> {
                    // The client is read at confirm time because the page may have stopped while
                    // the dialog was open.
                    KtvWorksClient current = client;
                    if (current != null) current.visibility(work, next, (updated, message) -> {
                        if (updated == null) status.setText(message);
                        else {
                            // On success the whole list reloads from the start so the row reflects
                            // the new visibility.
                            stopPlayback();
                            load(true);
                        }
                    });
                })
                .show());
    }
}
