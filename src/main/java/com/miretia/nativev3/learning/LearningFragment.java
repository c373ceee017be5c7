/*
 * Shows one of five learning screens (catalog, course, recent, manage, search) inside a fragment
 * whose host activity must implement Provider, which supplies the repository, media players and
 * navigation. onCreateView builds the views once from the arguments written by create; onResume
 * binds the repository and calls open, which captures the session owner and issues the first paged
 * read through load; pause, stop and view destruction wipe everything through conceal. Each
 * asynchronous callback keeps the owner capture and a viewCycle value taken when it started, and
 * live drops its result unless both still match. The busy flag stops a second read from starting
 * while one is pending.
 */
package com.miretia.nativev3.learning;

import android.app.AlertDialog;
import android.app.Fragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.miretia.nativev3.session.SessionManager;
import com.miretia.nativev3.ui.Ui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Screen, course and media come only from the argument bundle, which create fills.
 */
public final class LearningFragment extends Fragment {

    /**
     * Player handed back by the host for a selected media item; once adopted into player, the
     * fragment closes it when the selection is cleared, including on every reset.
     */
    public interface NativeMedia {
        View view();

        void close();
    }

    /**
     * Only learningRepository and showLearning must be implemented; with the defaults, select
     * shows text notes instead of a player and skips recording, and the maintenance and recovery
     * buttons do nothing.
     */
    public interface Provider {
        LearningRepository learningRepository();

        default NativeMedia openLearningMedia(
                SessionManager.Capture owner, Learning.Course course, Learning.Media media
        ) {
            // A null player makes select fall back to a note when the media has attachments.
            return null;
        }

        default LearningOperationsRepository learningOperations() {
            // With null, select skips recording the open.
            return null;
        }

        default void maintainLearning(String courseId) {
        }

        default void recoverLearningRecent() {
        }

        void showLearning(Fragment fragment);
    }

    /**
     * Null when the fragment is detached or the activity does not implement Provider; each caller
     * checks before use.
     */
    private Provider provider() {
        return getActivity() instanceof Provider ? (Provider) getActivity() : null;
    }

    /**
     * Registered on the repository in onResume and removed in onDestroyView; when the repository
     * invokes it, the screen is wiped and the user is told to re-enter.
     */
    private final SessionManager.Listener changed =
            () -> conceal("账号已变化，请返回后重新进入学习。");
    /**
     * Tracks paging across load calls: begin issues a ticket per request, accept takes the
     * returned page, and hasMore and next drive the more button; reset clears it.
     */
    private final LearningPager pager = new LearningPager();

    private Ui ui;
    private LinearLayout body;
    private LinearLayout tools;
    private LinearLayout header;
    private LinearLayout rows;
    private LinearLayout selected;
    private TextView state;
    private EditText search;
    private Spinner category;
    private Button more;
    private Button retry;
    private Button admin;
    private LearningRepository repo;
    private SessionManager.Capture owner;
    /**
     * UID of the first owner seen by open; it is never cleared, so the fragment stays tied to that
     * account for its whole life, and a later capture with another UID conceals the screen.
     */
    private String boundUid;
    private Learning.Screen screen;
    /**
     * First-page request of the current query; load(true) derives later pages from it, and null
     * means no query is active.
     */
    private Learning.Request first;
    private String courseId;
    /**
     * Media id from the arguments; it only adds a hint to the course header and selects nothing by
     * itself.
     */
    private String targetMedia;
    private String keyword = "";
    private String categoryValue = "";
    private android.app.AlertDialog dialog;
    private NativeMedia player;
    private LinearLayout chunkBody;
    /**
     * Pending repository read, cancelled by reset.
     */
    private LearningRepository.ReadHandle activeRead;
    /**
     * True while a listing read, selection or chunk read is pending; it blocks new ones and the
     * more button is disabled meanwhile.
     */
    private boolean busy;
    private boolean foreground;
    /**
     * Set while the spinner is rebuilt or restored in code, so those selections are not taken as
     * user choices.
     */
    private boolean configuring;
    /**
     * Keeps repeated onResume calls from registering the listener twice.
     */
    private boolean listening;
    /**
     * Bumped by reset and by each read; a callback whose captured value no longer equals it is
     * stale.
     */
    private long viewCycle;

    /**
     * course_id is kept only for COURSE, and course and media ids pass through Learning.id before
     * being stored; an exception from it reaches the caller here, while onCreateView catches its
     * own.
     */
    public static LearningFragment create(
            Learning.Screen screen, String courseId, String mediaId
    ) {
        LearningFragment fragment = new LearningFragment();
        Bundle arguments = new Bundle();
        arguments.putString("learning_screen", screen.name());
        arguments.putString("course_id", screen == Learning.Screen.COURSE
                ? Learning.id(courseId, false) : "");
        arguments.putString("media_id", mediaId == null || mediaId.isEmpty() ? "" : Learning.id(mediaId, false));
        fragment.setArguments(arguments);
        return fragment;
    }

    public static LearningFragment catalog() {
        return create(Learning.Screen.CATALOG, "", "");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        ui = new Ui(getActivity());
        Bundle arguments = getArguments();
        try {
            // valueOf throws IllegalArgumentException for a name not in Screen; that and any
            // failure of Learning.id land in the catch, which falls back to an empty catalog.
            screen = Learning.Screen.valueOf(arguments == null
                    ? "CATALOG" : arguments.getString("learning_screen", "CATALOG"));
            courseId = screen == Learning.Screen.COURSE
                    ? Learning.id(arguments.getString("course_id"), false) : "";
            targetMedia = arguments == null ? "" : arguments.getString("media_id", "");
            // The result is discarded; the call matters only if it throws, which sends the whole
            // setup to the fallback.
            if (!targetMedia.isEmpty()) Learning.id(targetMedia, false);
        } catch (Exception ignored) {
            screen = Learning.Screen.CATALOG;
            courseId = "";
            targetMedia = "";
        }

        body = ui.col();
        // Together these keep the framework from saving or restoring the state of the body
        // subtree, so typed search text or spinner choices do not come back after recreation; the
        // content is rebuilt on resume.
        body.setSaveEnabled(false);
        body.setSaveFromParentEnabled(false);
        body.setBackgroundColor(0xFF111111);
        body.setPadding(ui.d(20), ui.d(10), ui.d(20), ui.d(28));
        // The header's back action pops the fragment back stack.
        ui.add(body, ui.pageHeader(title(), () -> getFragmentManager().popBackStack()), 48);

        tools = ui.col();
        ui.add(body, tools, ViewGroup.LayoutParams.WRAP_CONTENT);
        makeTools();
        state = ui.status(body, "");
        header = ui.col();
        selected = ui.col();
        rows = ui.col();
        ui.add(body, header, ViewGroup.LayoutParams.WRAP_CONTENT);
        ui.add(body, selected, ViewGroup.LayoutParams.WRAP_CONTENT);
        ui.add(body, rows, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Hidden until load finds that the pager has another page.
        more = ui.button("读取更多", false, () -> load(true));
        more.setVisibility(View.GONE);
        ui.add(body, more, 48);
        // retry reruns open, which re-captures the owner and starts again from the first page;
        // failed is the only place that shows it.
        retry = ui.button("重新读取", false, () -> open());
        retry.setVisibility(View.GONE);
        ui.add(body, retry, 48);
        return ui.scroll(body);
    }

    private String title() {
        switch (screen) {
            case COURSE: return "课程资料";
            case RECENT: return "最近学习";
            case MANAGE: return "课程管理";
            case SEARCH: return "搜索资料";
            default: return "共建学习";
        }
    }

    /**
     * Search field and button exist for CATALOG, MANAGE and SEARCH, the category spinner for
     * CATALOG and MANAGE, and the recent and search links and admin button only for CATALOG, so
     * those fields stay null elsewhere and later code null-checks them.
     */
    private void makeTools() {
        if (screen == Learning.Screen.CATALOG || screen == Learning.Screen.MANAGE
                || screen == Learning.Screen.SEARCH) {
            search = ui.field(screen == Learning.Screen.SEARCH
                    ? "搜索课程或资料" : "搜索课程名称或内容", false, false);
            ui.add(tools, search, 52);
            ui.add(tools, ui.button("搜索", false, () -> {
                if (busy) return;
                try {
                    // An exception from Learning.filter or from reading the field turns into the
                    // too-long-or-invalid message.
                    keyword = Learning.filter(search.getText().toString());
                    // On SEARCH an empty keyword clears results instead of querying; the other
                    // screens refresh even with an empty keyword.
                    if (screen == Learning.Screen.SEARCH && keyword.isEmpty()) {
                        reset();
                        state.setText("输入关键词后查找资料。");
                    } else {
                        refresh();
                    }
                } catch (Exception ignored) {
                    failed("关键词过长或含无效字符，请缩短后重试。");
                }
            }), 48);
        }
        if (screen == Learning.Screen.CATALOG || screen == Learning.Screen.MANAGE) {
            category = new Spinner(getActivity());
            ui.add(tools, category, 48);
            // Starts with only the all-categories entry until the first page brings categories.
            categories(Collections.emptyList());
        }
        if (screen == Learning.Screen.CATALOG) {
            LinearLayout row = ui.row();
            Button recent = ui.button("最近学习", false,
                    () -> navigate(Learning.Screen.RECENT, "", ""));
            Button searchPage = ui.button("搜索资料", false,
                    () -> navigate(Learning.Screen.SEARCH, "", ""));
            row.addView(recent, new LinearLayout.LayoutParams(0, ui.d(48), 1));
            row.addView(searchPage, new LinearLayout.LayoutParams(0, ui.d(48), 1));
            ui.add(tools, row, 48);
            admin = ui.button("课程管理", false, () -> navigate(Learning.Screen.MANAGE, "", ""));
            // Stays hidden until a page with admin set arrives in renderHeader.
            admin.setVisibility(View.GONE);
            ui.add(tools, admin, 48);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        foreground = true;
        Provider current = provider();
        // repo is assigned inside the condition; without a provider or repository the status
        // message stays and nothing is read.
        if (current == null || (repo = current.learningRepository()) == null) {
            state.setText("学习服务暂不可用，请稍后重新进入。");
            return;
        }
        if (!listening) {
            repo.addListener(changed);
            listening = true;
        }
        // Each resume runs open, which resets and reads from the first page.
        open();
    }

    @Override
    public void onPause() {
        foreground = false;
        // Leaving the foreground removes results, dialogs, the player, the query and the category,
        // and cancels the pending read; onStop repeats this, and conceal only clears state so
        // running it twice changes nothing.
        conceal("");
        super.onPause();
    }

    @Override
    public void onStop() {
        foreground = false;
        conceal("");
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        foreground = false;
        conceal("");
        // The listener is removed before repo is dropped; views are nulled so helpers find null,
        // while boundUid and the argument-derived fields remain for a recreated view.
        if (repo != null && listening) repo.removeListener(changed);
        listening = false;
        repo = null;
        owner = null;
        ui = null;
        body = null;
        tools = null;
        header = null;
        rows = null;
        selected = null;
        state = null;
        search = null;
        category = null;
        more = null;
        retry = null;
        admin = null;
        super.onDestroyView();
    }

    /**
     * A result is applied only if the fragment is resumed and attached with a view, owner is the
     * same capture object the read began with, the repository still treats it as current, no reset
     * or newer read has bumped viewCycle, and its UID is the bound one. Example: a load started at
     * cycle 5, then a category change (reset to 6, new load 7), leaves the first callback failing
     * cycle == viewCycle, so it is dropped.
     */
    private boolean live(SessionManager.Capture capture, long cycle) {
        return foreground && isAdded() && getView() != null && repo != null
                && owner == capture && repo.current(capture) && cycle == viewCycle
                && boundUid != null && boundUid.equals(capture.stamp.uid);
    }

    private void closePlayer() {
        // The fields are cleared before close so the fragment lets go of the player even if close
        // throws; a RuntimeException from close is ignored.
        NativeMedia old = player;
        player = null;
        chunkBody = null;
        if (selected != null) selected.removeAllViews();
        if (old != null) {
            try {
                old.close();
            } catch (RuntimeException ignored) {
            }
        }
    }

    private void closeDialog() {
        android.app.AlertDialog old = dialog;
        dialog = null;
        if (old != null) {
            old.setMessage("");
            old.setTitle("");
            old.dismiss();
        }
    }

    /**
     * Returns to a blank, idle state without touching owner, keyword or category: the cycle bump
     * and cancel make any pending callback stale, busy is cleared so new reads can start, and
     * listing, selection, player and dialog are removed.
     */
    private void reset() {
        viewCycle++;
        if (activeRead != null) activeRead.cancel();
        activeRead = null;
        busy = false;
        pager.clear();
        first = null;
        closePlayer();
        closeDialog();
        if (header != null) header.removeAllViews();
        if (rows != null) rows.removeAllViews();
        if (more != null) {
            more.setVisibility(View.GONE);
            more.setEnabled(true);
        }
        if (retry != null) retry.setVisibility(View.GONE);
        if (admin != null) admin.setVisibility(View.GONE);
    }

    /**
     * Full wipe for lifecycle exits and account changes: besides reset it drops owner, so each
     * guarded action does nothing until open captures again, and clears the keyword, category and
     * search text.
     */
    private void conceal(String message) {
        reset();
        owner = null;
        keyword = "";
        categoryValue = "";
        if (search != null) search.setText("");
        if (category != null) categories(Collections.emptyList());
        if (state != null) state.setText(message);
    }

    private void open() {
        // Needs to be resumed with a repository and a view; a null capture means nobody is logged
        // in.
        if (!foreground || repo == null || getView() == null) return;
        reset();
        owner = repo.capture();
        if (owner == null) {
            state.setText("请登录后进入学习。");
            return;
        }
        // The first UID seen is bound for the fragment's lifetime; a different UID later conceals
        // the screen instead of showing another account's data.
        if (boundUid == null) boundUid = owner.stamp.uid;
        if (!boundUid.equals(owner.stamp.uid)) {
            conceal("账号已变化，请返回重新打开。");
            return;
        }
        if (screen == Learning.Screen.SEARCH && keyword.isEmpty()) {
            state.setText("输入关键词后查找课程中的资料。");
            return;
        }
        refresh();
    }

    /**
     * Starts a new query from page "0" with the current screen, course, keyword and category; if
     * Request throws on those values the failure text and retry are shown instead.
     */
    private void refresh() {
        if (owner == null || !repo.current(owner) || !foreground) return;
        reset();
        try {
            first = new Learning.Request(screen, courseId, keyword, categoryValue, "0");
            load(false);
        } catch (Exception ignored) {
            failed("查询条件已失效，请重新选择。");
        }
    }

    /**
     * Reads the first page when loadMore is false, else the next one; it needs no pending read, an
     * active query, a resumed fragment, a current owner and, for further pages, a page left in the
     * pager.
     */
    private void load(boolean loadMore) {
        if (busy || first == null || owner == null || !foreground
                || !repo.current(owner) || (loadMore && !pager.hasMore())) return;
        // Further pages reuse the first request's filters with the pager's next cursor.
        Learning.Request request = loadMore ? first.next(pager.next()) : first;
        // A first page replaces the whole listing; a further page appends rows below the existing
        // ones.
        if (!loadMore) {
            header.removeAllViews();
            rows.removeAllViews();
            closePlayer();
        }
        final LearningPager.Ticket ticket;
        try {
            // begin ties the request to the owner's UID and generation; a throw here resets the
            // listing with a failure message.
            ticket = pager.begin(owner.stamp.uid, owner.stamp.generation, request);
        } catch (Exception ignored) {
            failed("课程目录已变化，请重新读取。");
            return;
        }
        // Owner and cycle are copied into finals so the callback can ask live whether it still
        // belongs to this view state.
        final SessionManager.Capture readOwner = owner;
        final long cycle = ++viewCycle;
        busy = true;
        state.setText("正在读取课程资料…");
        more.setEnabled(false);
        retry.setVisibility(View.GONE);
        activeRead = repo.read(readOwner, request, (page, error) -> {
            if (!live(readOwner, cycle)) return;
            if (page == null) {
                // A null page means the read failed; failed shows error, or a default text when
                // error is null or empty.
                failed(error);
                return;
            }
            try {
                // accept gets the page with the ticket, UID and generation it was requested under;
                // an exception from it or from rendering resets the listing with a
                // permission-changed message.
                pager.accept(ticket, page, readOwner.stamp.uid,
                        readOwner.stamp.generation, true);
                busy = false;
                state.setText("");
                more.setEnabled(true);
                more.setVisibility(pager.hasMore() ? View.VISIBLE : View.GONE);
                if (!loadMore) renderHeader(page);
                // request.before is the cursor of the page just read; media rows keep it so select
                // can re-read that same page.
                renderRows(page, request.before);
                // The empty note only appears for an empty first page; an empty further page adds
                // nothing.
                if (page.identifiers().isEmpty() && !loadMore) {
                    note(rows, emptyMessage());
                }
            } catch (Exception ignored) {
                failed("课程目录或访问权限已变化，请重新读取。");
            }
        });
    }

    /**
     * Runs reset first, so rows from earlier pages are removed too, then shows the message and the
     * retry button.
     */
    private void failed(String message) {
        reset();
        if (state != null) {
            state.setText(message == null || message.isEmpty()
                    ? "未能完整读取课程资料，请重试。" : message);
        }
        if (retry != null) retry.setVisibility(View.VISIBLE);
    }

    private String emptyMessage() {
        switch (screen) {
            case COURSE:
                return "课程暂未添加资料。";
            case RECENT:
                return "暂无可查阅的最近学习记录。";
            case MANAGE:
                return "暂无可管理课程。";
            case SEARCH:
                return "未找到匹配资料，可换一个关键词。";
            default:
                return "当前分类暂无课程。";
        }
    }

    /**
     * Called only for first pages.
     */
    private void renderHeader(Learning.Page page) {
        if (screen == Learning.Screen.CATALOG || screen == Learning.Screen.MANAGE) {
            // Refills the spinner from the page's categories and shows the admin link only when
            // the page reports admin.
            categories(page.categories);
            if (admin != null) admin.setVisibility(page.admin ? View.VISIBLE : View.GONE);
        }
        if (screen == Learning.Screen.MANAGE && page.admin) {
            note(header, "课程维护保留原计费登记与已购资格，下架可恢复。");
            ui.add(header, ui.button("新建免费课程", true, () -> {
                Provider current = provider();
                // The new-course button passes "0" as the course id.
                if (current != null) current.maintainLearning("0");
            }), 48);
        }
        if (screen == Learning.Screen.COURSE) {
            Learning.Course course = page.course;
            LinearLayout card = card(header);
            // On COURSE the header card shows page.course, with its intro only when not empty.
            ui.add(card, ui.text(course.title, 20, 0xFFD6D6D6, true),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            ui.gap(card, 8);
            note(card, courseLabel(course));
            if (!course.intro.isEmpty()) paragraph(card, course.intro);
            ui.gap(header, 14);
            if (!targetMedia.isEmpty()) {
                note(header, "从下方资料目录选择对应内容；未显示时可继续读取更多。");
            }
            note(header, "资料目录");
        }
        if (screen == Learning.Screen.RECENT) {
            note(header, "最近打开记录不代表课程完成或奖励。");
            ui.add(header, ui.button("核对待确认的最近记录", false, () -> {
                Provider current = provider();
                if (current != null) current.recoverLearningRecent();
            }), 48);
        }
    }

    /**
     * Renders courses, hits and media from the same page in that order; any list may be empty.
     */
    private void renderRows(Learning.Page page, String before) {
        for (Learning.Course course : page.courses) {
            LinearLayout card = card(rows);
            ui.add(card, ui.item(course.title, courseLabel(course), null,
                    () -> course(course)), ViewGroup.LayoutParams.WRAP_CONTENT);
            if (screen == Learning.Screen.MANAGE && page.admin) {
                ui.add(card, ui.button("编辑与上下架", false, () -> {
                    Provider current = provider();
                    if (current != null) current.maintainLearning(course.id);
                }), 48);
            }
            if (!course.intro.isEmpty()) {
                TextView intro = ui.text(course.intro, 14, 0xFF909090, false);
                intro.setMaxLines(3);
                ui.add(card, intro, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            ui.gap(rows, 12);
        }
        for (Learning.Hit hit : page.hits) {
            LinearLayout card = card(rows);
            String label = hit.courseTitle
                    + (hit.viewedAt.isEmpty() ? "" : " · " + hit.viewedAt)
                    + (hit.access ? "" : " · 访问资格待核对");
            // A hit without access opens an explanatory dialog instead; with access it opens the
            // course screen with the hit's media id as hint.
            ui.add(card, ui.item(hit.title, label, null, () -> {
                if (!foreground || owner == null || !repo.current(owner)) return;
                if (!hit.access) {
                    closeDialog();
                    dialog = new android.app.AlertDialog.Builder(getActivity())
                            .setTitle(hit.courseTitle)
                            .setMessage("当前账号尚未取得该课程的访问资格。")
                            .setPositiveButton("知道了", null).show();
                    return;
                }
                navigate(Learning.Screen.COURSE, hit.courseId, hit.mediaId);
            }), ViewGroup.LayoutParams.WRAP_CONTENT);
            ui.gap(rows, 10);
        }
        for (Learning.Media media : page.media) {
            String label = mediaLabel(media);
            ui.add(rows, ui.item(media.title, label, null,
                    () -> select(media.id, before)), ViewGroup.LayoutParams.WRAP_CONTENT);
            ui.line(rows);
        }
    }

    /**
     * The else branch joins access state, original charge amount and asset, e.g. access false,
     * payAmount 12, empty payAsset gives 访问资格待核对 · 原计费登记 12 （资产未记录）. The media count is added when
     * not null, and on MANAGE status "1" shows as listed, "0" as unlisted, anything else verbatim.
     */
    private String courseLabel(Learning.Course course) {
        String price = course.free
                ? "免费课程"
                : (course.access ? "已有访问资格" : "访问资格待核对")
                + " · 原计费登记 " + course.payAmount + " "
                + (course.payAsset.isEmpty() ? "（资产未记录）" : course.payAsset);
        String count = course.mediaCount == null ? ""
                : " · " + course.mediaCount + "份资料";
        String admin = screen == Learning.Screen.MANAGE
                ? " · " + (course.statusRaw.equals("1")
                ? "已上架" : course.statusRaw.equals("0") ? "未上架"
                : "原状态 " + course.statusRaw) : "";
        return price + count + admin;
    }

    /**
     * Chunked text wins over inline text; e.g. a chunked item with two images and duration 03:20
     * yields 分段资料 · 2项图文附件 · 03:20, and an item with no parts falls back to 课程资料.
     */
    private String mediaLabel(Learning.Media media) {
        List<String> parts = new ArrayList<>();
        if (media.chunked()) parts.add("分段资料");
        else if (media.textContent != null && !media.textContent.isEmpty()) parts.add("正文");
        if (!media.images().isEmpty()) parts.add(media.images().size() + "项图文附件");
        if (!media.audio().isEmpty()) parts.add("音频");
        if (!media.video().isEmpty()) parts.add("视频");
        if (media.hasFile()) parts.add("文件");
        if (parts.isEmpty()) parts.add("课程资料");
        return TextUtils.join(" · ", parts) + (media.durationRaw.isEmpty() ? ""
                : " · " + media.durationRaw);
    }

    /**
     * A course with access opens the course screen; otherwise a dialog explains the missing
     * access, and its neutral button reruns the current query.
     */
    private void course(Learning.Course course) {
        if (owner == null || !repo.current(owner) || !foreground) return;
        if (course.access) {
            navigate(Learning.Screen.COURSE, course.id, "");
            return;
        }
        closeDialog();
        dialog = new android.app.AlertDialog.Builder(getActivity())
                .setTitle(course.title)
                .setMessage(course.intro
                        + "\n\n当前账号尚未取得访问资格。本页不会自动开通或扣减资产。")
                .setPositiveButton("知道了", null)
                .setNeutralButton("重新核对", (ignored, which) -> refresh()).show();
    }

    /**
     * Opens one media item by re-reading the COURSE page at the cursor it was listed from and
     * finding the id there, so access and content come from the repository's current answer rather
     * than the row's data.
     */
    private void select(String mediaId, String before) {
        if (busy || owner == null || !repo.current(owner) || !foreground) return;
        closePlayer();
        busy = true;
        more.setEnabled(false);
        state.setText("正在核对当前访问资格…");
        final SessionManager.Capture readOwner = owner;
        // Shares busy and viewCycle with paging, so no listing read starts until this one ends,
        // and the bump makes older pending callbacks stale.
        final long cycle = ++viewCycle;
        Learning.Request request = new Learning.Request(
                Learning.Screen.COURSE, courseId, "", "", before);
        activeRead = repo.read(readOwner, request, (page, error) -> {
            if (!live(readOwner, cycle)) return;
            if (page == null) {
                failed(error);
                return;
            }
            Learning.Media media = null;
            for (Learning.Media value : page.media) {
                if (value.id.equals(mediaId)) {
                    media = value;
                    break;
                }
            }
            // If the item is no longer on that page the listing is reset and the user must pick
            // again.
            if (media == null) {
                failed("原资料目录已变化，请从课程重新选择。");
                return;
            }
            busy = false;
            state.setText("");
            more.setEnabled(true);
            LinearLayout card = card(selected);
            ui.add(card, ui.text(media.title, 18, 0xFFD6D6D6, true),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            ui.gap(card, 10);
            // Chunked text is not loaded here; the button starts readText at offset "0" inside
            // chunkBody.
            if (media.chunked()) {
                chunkBody = ui.col();
                ui.add(card, chunkBody, ViewGroup.LayoutParams.WRAP_CONTENT);
                note(chunkBody, "正文较长，按原顺序分段读取。");
                final Learning.Media chunkMedia = media;
                ui.add(chunkBody, ui.button("读取正文", false,
                        () -> readText(chunkMedia, "0")), 48);
            } else {
                paragraph(card, media.body());
                if (!media.normalized.complete) {
                    note(card, "原图文附件信息不完整，需核对后再打开。");
                }
            }
            note(card, mediaLabel(media));
            Provider current = provider();
            NativeMedia native_ = null;
            if (current != null) {
                try {
                    // The host may return null or throw; a RuntimeException becomes a note and the
                    // item stays shown as text.
                    native_ = current.openLearningMedia(readOwner, page.course, media);
                } catch (RuntimeException ignored) {
                    note(card, "媒体暂时无法打开，可稍后重新读取。");
                }
            }
            if (native_ != null) {
                // live is checked again after the host call; if the state moved on meanwhile, the
                // new player is closed instead of adopted.
                if (!live(readOwner, cycle)) {
                    try {
                        native_.close();
                    } catch (RuntimeException ignored) {
                    }
                    return;
                }
                android.view.View view = native_.view();
                if (view != null) {
                    player = native_;
                    ui.add(card, view, ViewGroup.LayoutParams.WRAP_CONTENT);
                } else {
                    // A player without a view is closed at once; only players with a view become
                    // the fragment's player.
                    native_.close();
                    note(card, "媒体暂时无法打开。");
                }
            } else if (!media.images().isEmpty() || !media.audio().isEmpty()
                    || !media.video().isEmpty() || media.hasFile()) {
                note(card, "此资料含音视频、图片或文件附件，当前暂无法打开附件。");
            }
            if (current != null && current.learningOperations() != null) {
                // A non-empty message that arrives while still live is added to the card with a
                // button for checking recent records.
                current.learningOperations().recordOpen(readOwner, page.course.id, media.id, (ignored, message) -> {
                    if (!live(readOwner, cycle) || message.isEmpty()) return;
                    note(card, message);
                    ui.add(card, ui.button("核对最近记录", false,
                            current::recoverLearningRecent), 48);
                });
            }
        });
    }

    /**
     * Reads the text_content of a chunked item from a character offset, replacing chunkBody with
     * that segment and previous and next buttons.
     */
    private void readText(Learning.Media media, String offset) {
        if (busy || owner == null || !repo.current(owner) || !foreground || chunkBody == null) return;
        busy = true;
        more.setEnabled(false);
        chunkBody.removeAllViews();
        state.setText("正在读取正文分段…");
        final SessionManager.Capture readOwner = owner;
        final long cycle = ++viewCycle;
        LearningChunk.Request request = new LearningChunk.Request(media, "text_content", offset);
        activeRead = repo.readChunk(readOwner, request, (chunk, error) -> {
            if (!live(readOwner, cycle)) return;
            if (chunk == null) {
                failed(error);
                return;
            }
            busy = false;
            state.setText("");
            more.setEnabled(true);
            chunkBody.removeAllViews();
            // Shows the range as the request offset to chunk.next out of request.total.
            note(chunkBody, "正文字符 " + request.offset + "—" + chunk.next
                    + " / " + request.total);
            paragraph(chunkBody, chunk.value);
            if (!offset.equals("0")) {
                // Previous steps back a fixed 32768 characters, clamped at 0: from offset 40000 it
                // goes to 7232, from 32768 to 0.
                String previous = Integer.toString(Math.max(0, Integer.parseInt(offset) - 32768));
                ui.add(chunkBody, ui.button("上一段", false,
                        () -> readText(media, previous)), 48);
            }
            // Next continues from chunk.next as returned by the repository; when no more remains
            // the end note is shown.
            if (chunk.more) {
                ui.add(chunkBody, ui.button("下一段", false,
                        () -> readText(media, chunk.next)), 48);
            } else {
                note(chunkBody, "已读取到正文末尾。");
            }
        });
    }

    /**
     * stored holds filter values with "" for all categories first, labels the shown text; empty
     * and duplicate names are skipped, e.g. A(3), "", A(1), B(2) gives stored "", A, B and labels
     * 全部分类, A · 3, B · 2. The current choice is reselected if still present, else index 0.
     */
    private void categories(List<Learning.Category> values) {
        if (category == null) return;
        configuring = true;
        List<String> stored = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        stored.add("");
        labels.add("全部分类");
        for (Learning.Category item : values) {
            if (item.name.isEmpty() || stored.contains(item.name)) continue;
            stored.add(item.name);
            labels.add(item.name + " · " + item.count);
        }
        category.setAdapter(new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_spinner_dropdown_item, labels));
        int selection = stored.indexOf(categoryValue);
        category.setSelection(Math.max(0, selection));
        category.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View item, int position, long id) {
                // Ignores selections made in code, while paused, or outside stored.
                if (configuring || !foreground || position < 0 || position >= stored.size()) return;
                String next = stored.get(position);
                if (next.equals(categoryValue)) return;
                // While a read is pending the choice is reverted to the current category rather
                // than queued.
                if (busy) {
                    configuring = true;
                    category.setSelection(Math.max(0, stored.indexOf(categoryValue)));
                    configuring = false;
                    return;
                }
                // A new category clears the results and reloads from the first page.
                categoryValue = next;
                refresh();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        configuring = false;
    }

    /**
     * Opens another screen as a new fragment through the host; ignored unless resumed with a
     * current owner.
     */
    private void navigate(Learning.Screen next, String nextCourse, String nextMedia) {
        if (!foreground || owner == null || !repo.current(owner)) return;
        Provider current = provider();
        if (current != null) {
            current.showLearning(create(next, nextCourse, nextMedia));
        }
    }

    private LinearLayout card(LinearLayout parent) {
        LinearLayout card = ui.card();
        ui.add(parent, card, ViewGroup.LayoutParams.WRAP_CONTENT);
        return card;
    }

    private void note(LinearLayout parent, String text) {
        ui.add(parent, ui.text(text, 13, 0xFF909090, false),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        ui.gap(parent, 8);
    }

    /**
     * Body text is selectable and kept out of saved view state.
     */
    private void paragraph(LinearLayout parent, String text) {
        TextView view = ui.text(text, 16, 0xFFD6D6D6, false);
        view.setLineSpacing(ui.d(6), 1);
        view.setTextIsSelectable(true);
        view.setSaveEnabled(false);
        ui.add(parent, view, ViewGroup.LayoutParams.WRAP_CONTENT);
        ui.gap(parent, 12);
    }
}
