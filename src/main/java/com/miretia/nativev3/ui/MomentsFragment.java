/*
 * Shows a scrollable community feed in one of four modes chosen by the fragment arguments: the
 * general feed, one author's posts, one topic's posts, or a single post. onCreateView builds the
 * header, cover and banners, shows a cached first page from disk, and then asks the server for
 * fresh data. load pages through the feed with before_id cursors, while loadSingle fetches one
 * post. A generation counter is raised on each fresh load, pause, session change and view
 * teardown, and every asynchronous callback checks current(expected) so stale results are dropped.
 * Post actions go through mutate or their own requests and usually end in refreshPost, which
 * replaces one row in place.
 */
package com.miretia.nativev3.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.miretia.nativev3.R;
import com.miretia.nativev3.domain.MediaThumbnailLayout;
import com.miretia.nativev3.net.LegacyApiClient;
import com.miretia.nativev3.session.SessionManager;
import com.miretia.nativev3.support.SupportTextDraftStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registers itself as a session listener in onCreateView and unregisters in onDestroyView.
 * changed() is that listener's callback and wipes all per-session state when the session is no
 * longer the captured one.
 */
public final class MomentsFragment extends Fragment implements SessionManager.Listener {
    /**
     * Process-wide counter shared by every instance. After a successful load a fragment copies its
     * value into seenChanges, so a mismatch on view recreation or resume means content changed
     * somewhere and a fresh load is due.
     */
    private static final AtomicLong CHANGES = new AtomicLong();
    private MainActivity host;
    private Ui ui;
    /**
     * Session snapshot taken in onCreateView. Requests, disk tasks and UI callbacks compare it
     * with sessions.current so that work started under an earlier session never touches this
     * screen or this user's storage.
     */
    private SessionManager.Capture owner;
    private ListView list;
    private TextView status;
    private BaseAdapter adapter;
    private MomentsMedia media;
    private FrameLayout cover;
    private MomentsEngagementBanner engagement;
    private MomentsInteractionBanner interactionEntry;
    private MomentsUnreadWatch interactionWatch;
    private Dialog dialog;
    private PopupWindow popup;
    /**
     * Ids of posts whose text the user expanded past six lines. It lives on the fragment, so cards
     * rebuilt by the adapter stay expanded until the scope changes or the session ends.
     */
    private final Set<String> expanded = new HashSet<>();
    /**
     * Unsent comment text keyed as "postId:targetId", with "0" as the target for a top-level
     * comment. Closing the dialog therefore keeps the draft for the next time it opens.
     */
    private final Map<String, String> commentDrafts = new HashMap<>();
    /**
     * Per-post inline comment state, reused across card rebuilds through computeIfAbsent. Its
     * pending requests are cancelled in onPause and the whole map is cleared on a session change.
     */
    private final Map<String, MomentsInlineComments.State> inlineComments = new HashMap<>();
    /**
     * Per-post inline like state with the same lifetime rules as inlineComments.
     */
    private final Map<String, MomentsInlineLikes.State> inlineLikes = new HashMap<>();
    /**
     * Last profile that arrived successfully for the cover. It lets onCreateView and onResume
     * redraw the cover without waiting for another request.
     */
    private JSONObject coverProfile;
    /**
     * Either "all" or "friends". onCreateView forces any other value to "all", and topic feeds are
     * always "all".
     */
    private String scope = "all";
    /**
     * "0" means no single author is selected. Only this value, with no topic and no selected post,
     * gives the general feed with its banners and unread watch.
     */
    private String author = "0";
    private String topicId = "";
    private String topicTitle = "";
    private String selectedPost = "";
    /**
     * Kept in step with ids. ids deduplicates by the id string, so a post returned on two pages is
     * shown only once.
     */
    private final List<JSONObject> rows = new ArrayList<>();
    private final Set<String> ids = new HashSet<>();
    /**
     * Paging cursor from the server's next_before. Fresh loads always send "0" in place of it.
     */
    private String before = "0";
    /**
     * returning is set in onPause and cleared in onResume, and it blocks scroll paging while set.
     * loading blocks a second page request but not a fresh reload.
     */
    private boolean more, loading, loaded, active, returning, platformAdmin;
    /**
     * -1 until the first completed load. onCreateView also uses it to read the stored scope
     * preference only on the very first view creation.
     */
    private long seenChanges = -1;
    /**
     * Raised by each fresh load, loadSingle, onPause, changed and onDestroyView. Callbacks hold
     * the value they saw when they started and give up when it differs.
     */
    private int generation;
    /**
     * Anchor captured by rememberPosition: the adapter position, the first child's pixel top and
     * the post id at that position. restorePosition uses these values.
     */
    private int anchorPosition;
    private int anchorTop;
    private String anchorId;
    /**
     * ListView state saved alongside the anchor. It is also carried through the instance-state
     * bundle.
     */
    private Parcelable listState;
    /**
     * Set when onCreateView has already started a load, so that the onResume which follows does
     * not start a second one. Cleared at the end of every onResume.
     */
    private boolean initialRequest;
    /**
     * Guards against a double tap opening the media viewer twice. It stays set until the next
     * onResume, which normally follows the viewer being closed.
     */
    private boolean mediaOpening;

    /**
     * Marks the feed content as stale for every instance. The atomic increment makes it callable
     * from any thread.
     */
    static void contentChanged() {
        CHANGES.incrementAndGet();
    }

    /**
     * Records both the ListView's own saved state and an anchor. Header views shift adapter
     * positions: with three headers, a first visible position of 5 maps to rows index 2. A header
     * or footer at the top gives an index outside rows, so anchorId becomes null and only the raw
     * position remains. With no children nothing is overwritten and the previous anchor stands.
     */
    private void rememberPosition() {
        if (list == null || list.getChildCount() == 0) return;
        listState = list.onSaveInstanceState();
        anchorPosition = list.getFirstVisiblePosition();
        anchorTop = list.getChildAt(0).getTop();
        int index = anchorPosition - list.getHeaderViewsCount();
        anchorId = index >= 0 && index < rows.size() ? rows.get(index).optString("id") : null;
    }

    /**
     * Prefers the anchor post's current index over the raw position. If a refresh put two new
     * posts above the anchor, the position moves down by two. The saved ListView state is applied
     * first and setSelectionFromTop second, so the anchor and its pixel offset win.
     */
    private void restorePosition() {
        if (list == null) return;
        int position = anchorPosition;
        if (anchorId != null) {
            for (int index = 0; index < rows.size(); index++) {
                if (anchorId.equals(rows.get(index).optString("id"))) {
                    position = list.getHeaderViewsCount() + index;
                    break;
                }
            }
        }
        if (listState != null) list.onRestoreInstanceState(listState);
        list.setSelectionFromTop(position, anchorTop);
    }

    /**
     * Arguments alternate key and value, and the LinkedHashMap keeps their order. An odd count
     * throws ArrayIndexOutOfBoundsException on the last key. The map is mutable, which mutate
     * relies on when it adds client_id.
     */
    static Map<String, String> fields(String... values) {
        Map<String, String> result = new LinkedHashMap<>();
        for (int index = 0; index < values.length; index += 2) {
            result.put(values[index], values[index + 1]);
        }
        return result;
    }

    /**
     * A non-empty post_id switches load to loadSingle, hides all list headers, and removes the
     * compose and settings actions from the header.
     */
    public static MomentsFragment detail(String postId) {
        MomentsFragment fragment = MomentsFragment.author("0");
        fragment.getArguments().putString("post_id", postId);
        return fragment;
    }

    /**
     * Topic mode drops the cover header and uses the topic_feed endpoint. onCreateView also forces
     * its scope to "all".
     */
    public static MomentsFragment topic(String topicId, String title) {
        MomentsFragment fragment = MomentsFragment.author("0");
        fragment.getArguments().putString("topic_id", topicId);
        fragment.getArguments().putString("topic_title", title);
        return fragment;
    }

    /**
     * Every factory goes through this method, so the arguments always hold an "author" entry that
     * onCreateView can read.
     */
    public static MomentsFragment author(String authorId) {
        MomentsFragment fragment = new MomentsFragment();
        Bundle arguments = new Bundle();
        arguments.putString("author", authorId);
        fragment.setArguments(arguments);
        return fragment;
    }

    public static MomentsFragment feed() {
        return MomentsFragment.author("0");
    }

    /**
     * True only while the fragment is active and attached, the generation is unchanged since the
     * caller started, and the session is still the captured one. For example, a reply sent at
     * generation 3 that arrives after onPause raised it to 4 is ignored.
     */
    private boolean current(int expected) {
        return active && isAdded() && expected == generation && host.runtime().sessions.current(owner);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle saved) {
        // Requires the hosting activity to be MainActivity. Its runtime provides the API client,
        // the session manager and the disk executor used throughout.
        host = (MainActivity) getActivity();
        ui = new Ui(host);
        // The session is captured before the listener is registered, so changed() always has an
        // owner to compare against.
        owner = host.runtime().sessions.capture();
        host.runtime().sessions.addListener(this);
        active = true;
        author = getArguments().getString("author", "0");
        selectedPost = getArguments().getString("post_id", "");
        topicId = getArguments().getString("topic_id", "");
        topicTitle = getArguments().getString("topic_title", "");
        // A saved bundle's scope wins. Otherwise the stored preference is read synchronously, only
        // for author "0" and only before any load has completed. Any failure leaves "all".
        if (saved != null) {
            scope = saved.getString("scope", "all");
        } else if (author.equals("0") && seenChanges < 0) {
            try {
                JSONObject preferences = new SupportTextDraftStore(
                        host.runtime().storageContext(),
                        owner.stamp.uid,
                        "moments_preferences"
                ).load();
                scope = preferences.optString("scope", "all");
            } catch (Exception ignored) {
            }
        }
        // Normalises the scope. A stored "friends" on a topic feed becomes "all", and an unknown
        // value also becomes "all".
        if (!scope.equals("friends") || !topicId.isEmpty()) scope = "all";
        media = new MomentsMedia(host);
        LinearLayout root = ui.col();
        root.setBackgroundColor(Ui.SURFACE);
        LinearLayout header = ui.row();
        header.setBackgroundColor(Ui.BG);
        header.addView(SocialStyle.action(
                        host,
                        ui,
                        "left",
                        "\u8fd4\u56de",
                        () -> getFragmentManager().popBackStack()
                ), new LinearLayout.LayoutParams(ui.d(48f), ui.d(48f)));
        // The title text depends on the mode: topic feed first, then the general or author feed,
        // then the single-post detail.
        TextView title = ui.text(!topicId.isEmpty() ? "\u8bdd\u9898\u4f5c\u54c1" :
                        selectedPost.isEmpty() ? "\u793e\u533a\u5206\u4eab" : "\u52a8\u6001",
                17, Ui.INK, true);
        title.setGravity(Gravity.CENTER);
        header.addView(title, new LinearLayout.LayoutParams(
                0,
                ui.d(48f),
                1
        ));
        View rightAction;
        LinearLayout.LayoutParams rightParams;
        // The list modes get compose and settings actions. Detail mode puts an empty 48dp view on
        // the right to balance the 48dp back button.
        if (selectedPost.isEmpty()) {
            // Opens the composer. Inside a topic feed it uses forTopic so the new post is tied to
            // this topic.
            header.addView(SocialStyle.action(
                            host,
                            ui,
                            "camera",
                            "\u53d1\u5e03\u52a8\u6001",
                            () -> host.show(
                                    topicId.isEmpty()
                                            ? MomentsComposerFragment.create(false)
                                            : MomentsComposerFragment.forTopic(
                                            topicId,
                                            topicTitle
                                    ),
                                    true
                            )
                    ),
                    new LinearLayout.LayoutParams(ui.d(44f), ui.d(48f)));
            // In non-topic feeds this action opens the scope menu. In a topic feed it opens that
            // topic's page.
            rightAction = SocialStyle.action(
                    host,
                    ui,
                    "more-filled",
                    "\u793e\u533a\u663e\u793a\u8bbe\u7f6e",
                    () -> {
                        if (topicId.isEmpty()) filterMenu();
                        else host.show(
                                MomentsTopicFragment.create(topicId),
                                true
                        );
                    }
            );
            rightParams = new LinearLayout.LayoutParams(ui.d(44f), ui.d(48f));
        } else {
            rightAction = new View(host);
            rightParams = new LinearLayout.LayoutParams(ui.d(48f), ui.d(48f));
        }
        header.addView(rightAction, rightParams);
        ui.add(root, header, 52);
        list = new ListView(host);
        list.setDivider(null);
        list.setCacheColorHint(0);
        list.setBackgroundColor(Ui.SURFACE);
        list.setClipToPadding(false);

        // The cover is editable from the general feed or the user's own author feed. It is
        // attached as a header only outside detail and topic modes, but it is still built so
        // drawCover and loadCover always have a view to use.
        cover = new CommunityCoverFrame(host);
        cover.setBackgroundColor(Ui.BG);
        cover.addView(
                newCoverImage(author.equals("0") || author.equals(owner.stamp.uid)),
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                )
        );
        if (selectedPost.isEmpty() && topicId.isEmpty()) {
            list.addHeaderView(cover, null, false);
        }
        // The engagement and interaction banners are headers only in the general feed. They are
        // still created in every mode because onPause, onResume and watchInteractions reference
        // them.
        engagement = new MomentsEngagementBanner(host, ui);
        if (selectedPost.isEmpty() && author.equals("0") && topicId.isEmpty())
            list.addHeaderView(engagement, null, false);
        interactionEntry = new MomentsInteractionBanner(host, ui);
        // Marks interactions as opened, zeroes the badge locally without waiting for the watch,
        // and then shows the notifications screen.
        interactionEntry.setOnClickListener(ignored -> {
            if (!active || !host.runtime().sessions.current(owner)) return;
            MomentsUnreadWatch.openInteractions(host, owner);
            interactionEntry.setCount(0L);
            host.show(
                    MomentsNotificationsFragment.afterConsumption(),
                    true
            );
        });
        if (selectedPost.isEmpty() && author.equals("0") && topicId.isEmpty())
            list.addHeaderView(interactionEntry, null, false);
        // The footer doubles as the loading, empty and error line. Its click listener is swapped
        // between retry and next-page by load and loadSingle.
        status = ui.text("", 13, Ui.MUTED, false);
        status.setGravity(Gravity.CENTER);
        status.setPadding(ui.d(16f), ui.d(14f), ui.d(16f), ui.d(14f));
        list.addFooterView(status, null, false);
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return rows.size();
            }

            @Override
            public Object getItem(int position) {
                return rows.get(position);
            }

            @Override
            public long getItemId(int position) {
                // Ids are the posts' numeric ids. hasStableIds lets the ListView keep positions
                // across notifyDataSetChanged.
                return rows.get(position).optLong("id");
            }

            @Override
            public boolean hasStableIds() {
                return true;
            }

            @Override
            public View getView(
                    int position,
                    View convertView,
                    ViewGroup parent
            ) {
                // A recycled view is reused only if both the generation and the full JSON text
                // match. After refreshPost swaps in a post with a new like count the text differs,
                // so the card is rebuilt. After any generation change every card is rebuilt as
                // well, which matters because each card's callbacks only act while their captured
                // generation is current.
                String cacheKey = generation +
                        ":" + rows.get(position).toString();
                if (convertView != null &&
                        cacheKey.equals(convertView.getTag())) {
                    return convertView;
                }
                View moment = moment(rows.get(position));
                moment.setTag(cacheKey);
                return moment;
            }
        };
        list.setAdapter(adapter);
        // Pull-to-refresh gesture. The down position is stored, and on up a fresh load starts only
        // when the list sits at its very top, the drag went down more than 75dp with under 40dp of
        // sideways drift, and nothing is loading. At density 2 that means more than 150px down and
        // under 80px across. Returning false leaves normal scrolling to the ListView.
        float[] start = new float[2];
        list.setOnTouchListener((v, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                start[0] = event.getX();
                start[1] = event.getY();
            } else if (
                    event.getActionMasked() == MotionEvent.ACTION_UP &&
                            list.getChildCount() > 0 &&
                            list.getChildAt(0).getTop() >= 0 &&
                            event.getY() - start[1] > ui.d(75f) &&
                            Math.abs(event.getX() - start[0]) < ui.d(40f) &&
                            list.getFirstVisiblePosition() == 0 &&
                            !loading
            ) {
                load(true);
            }
            return false;
        });
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(
                    AbsListView view,
                    int first,
                    int visible,
                    int total
            ) {
                // Infinite scroll. total counts headers and the footer, so with total 25, first 20
                // and visible 4, the check 24 >= 23 triggers the next page. It is skipped while
                // loading, when no more pages exist, or while returning from a pause.
                if (visible > 0 &&
                        first + visible >= total - 2 &&
                        more &&
                        !loading &&
                        !returning
                ) {
                    load(false);
                }
            }

            @Override
            public void onScrollStateChanged(
                    AbsListView view,
                    int state
            ) {
                // Any scroll movement closes the action popup, so it never floats away from its
                // anchor.
                if (state != AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                        && popup != null) {
                    popup.dismiss();
                }
            }
        });
        root.addView(list, new LinearLayout.LayoutParams(-1, 0, 1));
        // Saved position values are read only when the instance holds none of its own. A retained
        // instance recreating its view keeps its in-memory anchor.
        if (saved != null && listState == null) {
            listState = saved.getParcelable("list_state");
            anchorId = saved.getString("anchor_id");
            anchorTop = saved.getInt("anchor_top");
            anchorPosition = saved.getInt("anchor_position");
        }
        // Captured before restoreFeed or load can change loaded. It decides whether this view
        // creation needs a network request.
        boolean restored = loaded;

        // The cover sits inside a ListView, so it needs AbsListView layout params rather than the
        // LinearLayout ones.
        cover.setLayoutParams(new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT
        ));
        if (coverProfile != null) drawCover(coverProfile);
        // Shows the disk cache only when no rows are held in memory. The cache step itself
        // re-checks loaded and rows before applying anything.
        if (rows.isEmpty()) restoreFeed();
        if (listState != null) restorePosition();
        // Reloads on first creation, and also when content was marked changed since the last
        // completed load.
        if (!restored || seenChanges != CHANGES.get()) {
            initialRequest = true;
            load(true);
        }
        return root;
    }

    /**
     * Single-choice menu with three items. Items 0 and 1 set the scope, and item 2 opens bookmarks
     * without changing it. The initial check is 1 for "friends" because the scope is only ever
     * "all" or "friends".
     */
    private void filterMenu() {
        if (!active) return;
        int checked = !scope.equals("all") ? 1 : 0;
        dialog = new AlertDialog.Builder(host)
                .setTitle("\u663e\u793a\u52a8\u6001")
                .setSingleChoiceItems(new String[]{
                        "\u5168\u90e8\u52a8\u6001",
                        "\u53ea\u770b\u670b\u53cb",
                        "\u793e\u533a\u6536\u85cf"
                }, checked, (alert, item) ->
                {
                    if (item == 2) {
                        alert.dismiss();
                        // The callback passed to MomentsBookmarks stores its dialog in the field,
                        // so onPause can dismiss it too.
                        MomentsBookmarks.show(
                                host,
                                () -> active &&
                                        isAdded() &&
                                        isResumed() &&
                                        owner != null &&
                                        host.runtime().sessions.current(owner),
                                created -> dialog = created
                        );
                        return;
                    }
                    String nextScope = item == 0 ? "all" : "friends";
                    scope = nextScope;
                    // The preference is saved on the disk executor under the session snapshot. If
                    // the session has changed by then, the write is skipped, and write failures
                    // are ignored.
                    SessionManager.Capture ownerSnapshot = owner;
                    host.runtime().chatDisk.execute(() -> {
                        if (!host.runtime().sessions.current(ownerSnapshot)) {
                            return;
                        }
                        try {
                            new SupportTextDraftStore(
                                    host.runtime().storageContext(),
                                    ownerSnapshot.stamp.uid,
                                    "moments_preferences"
                            ).save(new JSONObject().put("scope", nextScope));
                        } catch (Exception ignored) {
                        }
                    });
                    alert.dismiss();
                    // Clears rows, paging and anchors so the new scope starts at the top.
                    // restoreFeed then looks up the cache under the new scope's key.
                    // watchInteractions restarts the unread watch for that scope.
                    rememberPosition();
                    rows.clear();
                    ids.clear();
                    loaded = false;
                    before = "0";
                    more = false;
                    listState = null;
                    anchorId = null;
                    anchorTop = 0;
                    anchorPosition = 0;
                    expanded.clear();
                    restoreFeed();
                    list.setSelection(0);
                    load(true);
                    watchInteractions();
                })
                .setNeutralButton("\u4e92\u52a8\u6d88\u606f", (alert, item) ->
                        host.show(new MomentsNotificationsFragment(),
                                true))
                .setNegativeButton("\u53d6\u6d88", null)
                .show();
    }

    /**
     * Fetches the author's profile for the cover, bound to the current generation. The result is
     * kept in coverProfile so later redraws need no request.
     */
    private void loadCover() {
        int expected = generation;
        host.runtime().api.post(
                "api_moments_v3.php",
                "profile",
                fields("author_id", author),
                result -> {
                    if (!current(expected) ||
                            result.status != LegacyApiClient.Status.SUCCESS ||
                            result.data == null) {
                        return;
                    }
                    coverProfile = result.data;
                    drawCover(result.data);
                }
        );
        cover.setLayoutParams(new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT
        ));
    }

    /**
     * Starts from the bundled default drawable in MATRIX mode. The layout listener scales by the
     * larger of the width and height ratios and anchors the image at the top-left, so it covers
     * the view and any overflow is cut off on the right or bottom.
     */
    private ImageView newCoverImage(boolean editable) {
        ImageView image = new ImageView(host);
        image.setBackgroundColor(Ui.BG);
        image.setImageResource(R.drawable.community_cover_default);
        image.setScaleType(ImageView.ScaleType.MATRIX);
        image.addOnLayoutChangeListener(
                (
                        view,
                        left,
                        top,
                        right,
                        bottom,
                        oldLeft,
                        oldTop,
                        oldRight,
                        oldBottom
                ) -> {
                    if (
                            image.getScaleType() != ImageView.ScaleType.MATRIX ||
                                    image.getDrawable() == null ||
                                    image.getWidth() <= 0 ||
                                    image.getHeight() <= 0
                    ) {
                        return;
                    }
                    android.graphics.Matrix matrix =
                            new android.graphics.Matrix();
                    // Example: a 1080x600 view and a 540x400 drawable give max(2.0, 1.5) = 2.0, so
                    // the image is drawn 1080x800 and its bottom 200px are clipped. After a remote
                    // cover loads, the scale type becomes CENTER_CROP and this listener no longer
                    // acts.
                    float scale = Math.max(
                            (float) image.getWidth() /
                                    image.getDrawable().getIntrinsicWidth(),
                            (float) image.getHeight() /
                                    image.getDrawable().getIntrinsicHeight()
                    );
                    matrix.setScale(scale, scale);
                    image.setImageMatrix(matrix);
                }
        );
        image.setContentDescription(
                editable
                        ? "\u793e\u533a\u5c01\u9762\uff0c\u70b9\u51fb\u66f4\u6362\u56fe\u7247"
                        : "\u793e\u533a\u5c01\u9762"
        );
        // Only an editable cover reacts to taps. It opens the composer created with true.
        if (editable) {
            image.setOnClickListener(view ->
                    host.show(
                            MomentsComposerFragment.create(true),
                            true
                    ));
        }
        return image;
    }

    /**
     * Rebuilds the whole cover on each call. The image is editable only when the profile says
     * is_self. A remote cover is requested only when it is not the default and cover_id is exactly
     * 32 lowercase hex characters; otherwise the bundled default stays.
     */
    private void drawCover(JSONObject profile) {
        cover.removeAllViews();
        ImageView image = newCoverImage(profile.optBoolean("is_self"));
        cover.addView(image, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));
        String coverId = profile.optString("cover_id");
        int expected = generation;
        if (!profile.optBoolean("is_default_cover") &&
                coverId.matches("[a-f0-9]{32}")) {
            media.image(
                    image,
                    coverId,
                    false,
                    () -> current(expected),
                    loaded -> {
                        // Switches to CENTER_CROP only when the load succeeded and the generation
                        // is still current, so a late image never changes a cover that belongs to
                        // a newer load.
                        if (loaded && current(expected)) {
                            image.setScaleType(
                                    ImageView.ScaleType.CENTER_CROP
                            );
                        }
                    }
            );
        }
        // Bottom overlay row: the name takes the remaining width, aligned to the end, and the 64dp
        // avatar sits after it.
        LinearLayout bottom = ui.row();
        bottom.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        bottom.setPadding(ui.d(16f), ui.d(8f), ui.d(16f), ui.d(8f));
        FrameLayout nameHolder = new FrameLayout(host);
        bottom.addView(nameHolder, new LinearLayout.LayoutParams(0, -2, 1));
        TextView name = ui.text(
                MessagingStyle.identityName(
                        profile.optString("id"),
                        profile.optString("name")
                ),
                18,
                Color.WHITE,
                true
        );
        name.setMaxLines(2);
        name.setEllipsize(TextUtils.TruncateAt.END);
        name.setPadding(
                ui.d(12f),
                ui.d(6f),
                ui.d(12f),
                ui.d(6f)
        );
        name.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        applyCoverLabel(name);
        nameHolder.addView(name, new FrameLayout.LayoutParams(
                -2,
                -2,
                Gravity.END | Gravity.CENTER_VERTICAL
        ));
        PublicAvatarView avatar = new PublicAvatarView(
                host,
                ui,
                5
        );
        LinearLayout.LayoutParams avatarParams = new LinearLayout.LayoutParams(
                ui.d(64f),
                ui.d(64f)
        );
        avatarParams.leftMargin = ui.d(14f);
        bottom.addView(avatar, avatarParams);
        // The avatar's guard checks only the active flag and the session, not the generation,
        // unlike the cover image above.
        avatar.loadIdentity(
                host.runtime().api.socketClient(),
                profile.optString("id"),
                profile.optString("avatar"),
                () -> active && host.runtime().sessions.current(owner)
        );
        avatar.setOnClickListener(view ->
                host.show(
                        ImPublicProfileFragment.create(
                                profile.optLong("id")
                        ),
                        true
                ));
        cover.addView(bottom, new FrameLayout.LayoutParams(
                -1,
                -2,
                Gravity.BOTTOM
        ));
    }

    /**
     * Shared by the cover name and the long-image marker so both labels get white text on the same
     * rounded background, kept by PageTheme.preserve.
     */
    private void applyCoverLabel(TextView label) {
        label.setTextColor(Color.WHITE);
        label.setBackground(
                ui.bg(-1090519040, 6, false)
        );
        PageTheme.preserve(label);
    }

    /**
     * A fresh load may start while another is in flight, because raising the generation turns the
     * older reply stale. A paging load is refused while anything is loading. Detail mode always
     * goes to loadSingle.
     */
    private void load(boolean fresh) {
        if (!active || owner == null ||
                !host.runtime().sessions.current(owner) ||
                (loading && !fresh)) {
            return;
        }
        if (!selectedPost.isEmpty()) {
            loadSingle();
            return;
        }
        if (fresh && engagement != null) engagement.refresh();
        if (fresh) rememberPosition();
        // True when a fresh reload replaces an already shown list. In that case older rows that
        // are still on screen survive the refresh, and the old paging cursor is kept.
        boolean preservedView = fresh && loaded && !rows.isEmpty();
        // The cursor and the more flag are captured before the request, so a preserved view can
        // restore them after the reply resets the list.
        String requestBefore = before;
        boolean requestMore = more;
        // Raising the generation invalidates every outstanding callback, including those held by
        // already built cards. The adapter cache keys change with it, so all cards are rebuilt.
        if (fresh) {
            generation++;
            // Topic feeds have no cover header.
            if (topicId.isEmpty()) loadCover();
        }
        int expected = generation;
        loading = true;
        status.setText(rows.isEmpty() ? "\u6b63\u5728\u52a0\u8f7d\u2026" : "");
        LegacyApiClient api = host.runtime().api;
        String endpoint = topicId.isEmpty() ? "feed" : "topic_feed";
        Map<String, String> feedFields = topicId.isEmpty()
                ? fields("scope",
                scope,
                "author_id",
                author,
                "before_id",
                fresh ? "0" : before)
                : fields("topic_id",
                topicId,
                "before_id",
                fresh ? "0" : before);
        api.post(
                "api_moments_v3.php",
                endpoint,
                feedFields,
                result -> {
                    // Stale replies return before touching loading, so the flag stays as the newer
                    // request set it.
                    if (!current(expected)) return;
                    loading = false;
                    // On failure the footer becomes a retry button: it starts a fresh load when
                    // the list is empty and asks for the next page otherwise.
                    if (result.status != LegacyApiClient.Status.SUCCESS ||
                            result.data == null) {
                        status.setText("\u6682\u672a\u52a0\u8f7d\uff0c\u70b9\u51fb\u91cd\u8bd5");
                        status.setOnClickListener(
                                view -> load(rows.isEmpty())
                        );
                        return;
                    }
                    // The reply must echo the owner uid, scope, author and, for topic feeds, the
                    // topic id. On any mismatch the rows stay untouched and only the footer text
                    // changes.
                    if (!owner.stamp.uid.equals(result.data.optString(
                            "owner_uid"
                    )) || !scope.equals(
                            result.data.optString("scope")
                    ) || !author.equals(
                            result.data.optString("author_id")
                    ) || !(topicId.isEmpty() || topicId.equals(
                            result.data.optString("topic_id")
                    ))) {
                        status.setText(
                                "\u52a8\u6001\u8303\u56f4\u5df2\u53d8\u5316\uff0c\u8bf7\u91cd\u65b0\u8fdb\u5165"
                        );
                        return;
                    }
                    JSONArray items = result.data.optJSONArray("items");
                    // A reply without an items array leaves the rows, the paging state and loaded
                    // as they were.
                    if (items == null) return;
                    // Copy taken before rows is cleared, so older posts can be merged back after
                    // the fresh page.
                    List<JSONObject> preserved = preservedView
                            ? new ArrayList<>(rows)
                            : Collections.emptyList();
                    if (fresh) {
                        rows.clear();
                        ids.clear();
                    }
                    for (int row = 0; row < items.length(); row++) {
                        JSONObject item = items.optJSONObject(row);
                        if (item != null && ids.add(item.optString("id"))) {
                            rows.add(item);
                        }
                    }
                    // Smallest numeric id on the new page. Entries without an id count as
                    // Long.MAX_VALUE and do not lower it.
                    long oldestLoaded = Long.MAX_VALUE;
                    for (int row = 0; row < items.length(); row++) {
                        oldestLoaded = Math.min(
                                oldestLoaded,
                                items.optJSONObject(row)
                                        .optLong("id", Long.MAX_VALUE)
                        );
                    }
                    // Keep previously shown rows older than the refreshed page.
                    for (JSONObject item : preserved) {
                        if (items.length() > 0 &&
                                item.optLong("id") < oldestLoaded &&
                                ids.add(item.optString("id"))) {
                            rows.add(item);
                        }
                    }
                    // Only the general feed reports the newest id it has seen for the current
                    // scope.
                    if (fresh && topicId.isEmpty() && author.equals("0") && items.length() > 0) {
                        MomentsUnreadWatch.viewed(host, owner, scope, items.optJSONObject(0).optString("id"));
                    }
                    // A preserved view keeps the old cursor so the next page continues after the
                    // preserved tail rather than after the refreshed page.
                    more = preservedView ? requestMore : result.data.optBoolean("has_more");
                    before = preservedView
                            ? requestBefore
                            : result.data.optString("next_before", "0");
                    loaded = true;
                    // Recording the counter here means only later contentChanged calls will
                    // trigger another reload.
                    seenChanges = CHANGES.get();
                    adapter.notifyDataSetChanged();
                    if (fresh && listState != null) restorePosition();
                    // Caches the first 20 rows for the next creation of this feed variant.
                    saveFeed();
                    status.setText(rows.isEmpty() ? "\u8fd8\u6ca1\u6709\u52a8\u6001" : "");
                    status.setOnClickListener(view -> {
                        if (more) load(false);
                    });
                }
        );
    }

    /**
     * Closes any earlier watch first, so at most one runs per fragment. Only the general feed
     * watches. The interaction callback does nothing, and the count callback updates the banner
     * badge.
     */
    private void watchInteractions() {
        if (interactionWatch != null) interactionWatch.close();
        if (!selectedPost.isEmpty() || !author.equals("0") ||
                !topicId.isEmpty()) {
            return;
        }
        interactionWatch = new MomentsUnreadWatch(
                host,
                () -> active && isResumed() &&
                        host.runtime().sessions.current(owner),
                interaction -> {
                },
                count -> {
                    if (interactionEntry != null) {
                        interactionEntry.setCount(count);
                    }
                }
        );
        interactionWatch.start(scope);
    }

    /**
     * Raises the generation itself, so any older detail or feed reply is dropped. The reply must
     * carry the requested post id; otherwise one combined message is shown and a tap retries. On
     * success the list holds only this post and never pages.
     */
    private void loadSingle() {
        int expected = ++generation;
        loading = true;
        status.setText(rows.isEmpty() ? "\u6b63\u5728\u52a0\u8f7d\u2026" : "");
        host.runtime().api.post(
                "api_moments_v3.php",
                "detail",
                fields("post_id", selectedPost),
                result -> {
                    if (!current(expected)) return;
                    loading = false;
                    JSONObject data = result.data;
                    if (result.status != LegacyApiClient.Status.SUCCESS ||
                            data == null ||
                            !selectedPost.equals(
                                    data.optString("id")
                            )) {
                        status.setText(
                                "\u52a8\u6001\u5df2\u5220\u9664\u3001\u6682\u4e0d\u53ef\u89c1\u6216\u7f51\u7edc\u4e0d\u53ef\u7528\uff0c\u70b9\u51fb\u91cd\u8bd5"
                        );
                        status.setOnClickListener(view -> loadSingle());
                        return;
                    }
                    rows.clear();
                    ids.clear();
                    rows.add(data);
                    ids.add(selectedPost);
                    more = false;
                    loaded = true;
                    seenChanges = CHANGES.get();
                    adapter.notifyDataSetChanged();
                    status.setText("");
                }
        );
    }

    /**
     * Builds a new card for one post. Every callback inside captures the generation at build time,
     * so a card left over from an earlier load or from before a pause stops acting until the
     * adapter rebuilds it.
     */
    private View moment(JSONObject post) {
        int expected = generation;
        JSONObject author = post.optJSONObject("author");
        // A post without an author object gets an empty one, so its id and name read as empty
        // strings and its profile id as 0.
        if (author == null) author = new JSONObject();
        JSONObject currentAuthor = author;
        LinearLayout card = ui.col();
        card.setPadding(
                ui.d(16f),
                ui.d(18f),
                ui.d(16f),
                0
        );
        card.setBackgroundColor(Ui.SURFACE);
        LinearLayout header = ui.row();
        header.setGravity(Gravity.TOP);
        PublicAvatarView avatar = new PublicAvatarView(
                host,
                ui,
                4
        );
        header.addView(
                avatar,
                new LinearLayout.LayoutParams(
                        ui.d(42f),
                        ui.d(42f)
                )
        );
        avatar.loadIdentity(
                host.runtime().api.socketClient(),
                currentAuthor.optString("id"),
                currentAuthor.optString("avatar"),
                () -> current(expected)
        );
        avatar.setOnClickListener(view ->
                host.show(
                        ImPublicProfileFragment.create(
                                currentAuthor.optLong("id")
                        ),
                        true
                ));
        LinearLayout body = ui.col();
        LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(
                0,
                -2,
                1
        );
        bodyParams.leftMargin = ui.d(12f);
        header.addView(body, bodyParams);
        TextView name = ui.text(
                MessagingStyle.identityName(
                        currentAuthor.optString("id"),
                        currentAuthor.optString("name")
                ),
                16,
                -7355137,
                true
        );
        name.setSingleLine(true);
        name.setMinHeight(ui.d(24f));
        ui.add(body, name, -2);
        name.setOnClickListener(view ->
                host.show(
                        ImPublicProfileFragment.create(
                                currentAuthor.optLong("id")
                        ),
                        true
                ));
        String content = post.optString("content");
        if (!content.isEmpty()) {
            TextView text = ui.text(content,
                    16,
                    Ui.INK,
                    false);
            // Collapsed text shows at most six lines. Ids in expanded show all lines.
            text.setMaxLines(
                    expanded.contains(post.optString("id"))
                            ? Integer.MAX_VALUE : 6
            );
            text.setEllipsize(TextUtils.TruncateAt.END);
            ui.add(body, text, -2);
            // The expand link is considered only for content over 120 characters. After layout it
            // becomes visible only if the last shown line is ellipsised, so a 130-character post
            // that fits in three lines gets no link.
            if (content.length() > 120) {
                TextView expand = ui.text(
                        "\u5168\u6587",
                        15,
                        -7355137,
                        true
                );
                expand.setMinHeight(ui.d(44f));
                expand.setGravity(Gravity.CENTER_VERTICAL);
                ui.add(body, expand, -2);
                expand.setVisibility(View.GONE);
                text.post(() -> {
                    if (!expanded.contains(post.optString("id")) &&
                            text.getLayout() != null &&
                            text.getLayout().getLineCount() > 0) {
                        int last = text.getLayout().getLineCount() - 1;
                        expand.setVisibility(
                                text.getLayout().getEllipsisCount(last) > 0
                                        ? View.VISIBLE : View.GONE
                        );
                    }
                });
                expand.setOnClickListener(view -> {
                    expanded.add(post.optString("id"));
                    text.setMaxLines(Integer.MAX_VALUE);
                    expand.setVisibility(View.GONE);
                });
            }
            // A long press opens the text actions only while the card is current and the fragment
            // is resumed. It always returns true, so the press is consumed either way.
            text.setOnLongClickListener(view -> {
                if (current(expected) && isResumed()) {
                    dialog = MomentsTextActions.show(
                            host,
                            post,
                            () -> current(expected) && isResumed()
                    );
                }
                return true;
            });
        }
        // Each topic becomes a tappable tag that opens that topic's page. Null entries are
        // skipped.
        JSONArray topics = post.optJSONArray("topics");
        if (topics != null) {
            for (int index = 0; index < topics.length(); index++) {
                JSONObject topic = topics.optJSONObject(index);
                if (topic == null) continue;
                TextView tag = ui.text(
                        "@" + topic.optString("title"),
                        14,
                        -7355137,
                        true
                );
                tag.setPadding(
                        0,
                        ui.d(7f),
                        0,
                        ui.d(7f)
                );
                ui.add(body, tag, -2);
                tag.setOnClickListener(view ->
                        host.show(
                                MomentsTopicFragment.create(
                                        topic.optString("id")
                                ),
                                true
                        ));
            }
        }
        JSONArray attachments = post.optJSONArray("media");
        if (attachments != null && attachments.length() > 0) {
            ui.gap(body, 8);
            GridLayout grid = new GridLayout(host);
            int count = attachments.length();
            // One attachment uses one column, four use a 2x2 grid, and any other count uses three
            // columns.
            grid.setColumnCount(count == 1 ? 1 : count == 4 ? 2 : 3);
            // The width available for the grid is the screen width minus 86dp, but never less than
            // 180dp.
            int viewport = Math.max(
                    ui.d(180f),
                    host.getResources().getDisplayMetrics().widthPixels -
                            ui.d(86f)
            );
            int columns = grid.getColumnCount();
            // Example at density 1 on a 400px screen: the viewport is 314. Three tiles give (314 -
            // 8) / 3 = 102px each. A single tile is min(314, 220) = 220 wide and min(260, max(160,
            // 220)) = 220 tall.
            int tileSize = count == 1
                    ? Math.min(viewport, ui.d(220f))
                    : (viewport - ui.d(4f) * (columns - 1)) / columns;
            for (int index = 0; index < count; index++) {
                JSONObject item = attachments.optJSONObject(index);
                if (item == null) continue;
                int itemIndex = index;
                FrameLayout cell = new FrameLayout(host);
                cell.setBackgroundColor(-14408409);
                ImageView preview = new ImageView(host);
                preview.setScaleType(ImageView.ScaleType.CENTER_CROP);
                cell.addView(preview, new FrameLayout.LayoutParams(
                        -1,
                        -1
                ));
                media.image(
                        preview,
                        item.optString("id"),
                        true,
                        () -> current(expected)
                );
                // Video attachments get a centred play icon over the preview.
                if (item.optString("mime").startsWith("video/")) {
                    cell.addView(SocialStyle.icon(host, ui, "play", 34, Color.WHITE),
                            new FrameLayout.LayoutParams(ui.d(38f), ui.d(38f), Gravity.CENTER));
                }
                GridLayout.LayoutParams params = new GridLayout.LayoutParams();
                params.width = tileSize;
                params.height = count == 1
                        ? Math.min(ui.d(260f),
                        Math.max(ui.d(160f), tileSize))
                        : tileSize;
                // A single image with known dimensions takes the dp size computed by
                // MediaThumbnailLayout, and the preview is stretched to fill it. If of rejects the
                // dimensions with IllegalArgumentException, the square sizing above stays.
                if (count == 1 &&
                        item.optString("mime").startsWith("image/") &&
                        item.optInt("width") > 0 &&
                        item.optInt("height") > 0) {
                    try {
                        MediaThumbnailLayout layout =
                                MediaThumbnailLayout.of(
                                        item.optInt("width"),
                                        item.optInt("height")
                                );
                        params.width = ui.d(layout.width);
                        params.height = ui.d(layout.height);
                        preview.setScaleType(
                                ImageView.ScaleType.FIT_XY
                        );
                        // A long image gets a small marker in the bottom-end corner, styled like
                        // the cover name.
                        if (layout.longImage) {
                            TextView marker = ui.text(
                                    "\u957f\u56fe",
                                    11,
                                    Color.WHITE,
                                    false
                            );
                            marker.setPadding(
                                    ui.d(5f),
                                    ui.d(2f),
                                    ui.d(5f),
                                    ui.d(2f)
                            );
                            applyCoverLabel(marker);
                            FrameLayout.LayoutParams markerParams =
                                    new FrameLayout.LayoutParams(
                                            -2,
                                            -2,
                                            Gravity.BOTTOM | Gravity.END
                                    );
                            markerParams.rightMargin = ui.d(5f);
                            markerParams.bottomMargin = ui.d(5f);
                            cell.addView(marker, markerParams);
                        }
                    } catch (IllegalArgumentException ignored) {
                    }
                }
                // The 4dp right and bottom margins match the 4dp gaps subtracted when tileSize was
                // computed.
                params.setMargins(
                        0,
                        0,
                        ui.d(4f),
                        ui.d(4f)
                );
                grid.addView(cell, params);
                cell.setContentDescription(
                        item.optString("mime").startsWith("video/")
                                ? "\u64ad\u653e\u89c6\u9891"
                                : "\u67e5\u770b\u56fe\u7247"
                );
                // Before opening the viewer, each grid cell's current drawable is handed to
                // media.rememberPreview under the attachment id at the same index, and then the
                // tapped cell's drawable again under its own id. mediaOpening blocks repeated taps
                // until onResume.
                cell.setOnClickListener(view -> {
                    if (mediaOpening || !current(expected)) return;
                    mediaOpening = true;
                    for (int child = 0; child < Math.min(
                            attachments.length(),
                            grid.getChildCount()
                    ); child++) {
                        JSONObject source = attachments.optJSONObject(child);
                        View container = grid.getChildAt(child);
                        if (source != null &&
                                container instanceof ViewGroup &&
                                ((ViewGroup) container).getChildCount() > 0 &&
                                ((ViewGroup) container).getChildAt(0)
                                        instanceof ImageView) {
                            media.rememberPreview(
                                    source.optString("id"),
                                    ((ImageView) ((ViewGroup) container).getChildAt(0))
                                            .getDrawable()
                            );
                        }
                    }
                    media.rememberPreview(
                            item.optString("id"),
                            preview.getDrawable()
                    );
                    host.show(
                            MomentsViewerFragment.create(
                                    attachments,
                                    itemIndex,
                                    post.optString("id"),
                                    MomentsTextActions.mayExport(post)
                            ),
                            true
                    );
                });
            }
            ui.add(body, grid, -2);
        }
        LinearLayout stats = ui.row();
        // created_epoch is in seconds and is multiplied by 1000 to give milliseconds.
        TextView time = ui.text(MessageListPresentation.chatTime(
                        post.optLong("created_epoch") * 1000L,
                        post.optString("created_at"),
                        System.currentTimeMillis()
                ),
                12,
                Ui.MUTED,
                false);
        stats.addView(time, new LinearLayout.LayoutParams(
                0,
                ui.d(38f),
                1
        ));
        View action = SocialStyle.action(
                host,
                ui,
                "more-filled",
                "\u70b9\u8d5e\u6216\u8bc4\u8bba",
                () -> {
                }
        );
        // setOnClickListener replaces any click listener already on the view, so taps open the
        // actions popup for this post.
        action.setOnClickListener(view -> actions(post, view));
        stats.addView(
                action,
                new LinearLayout.LayoutParams(
                        ui.d(36f),
                        ui.d(38f)
                )
        );
        ui.add(body, stats, 38);
        post.optJSONArray("likes");
        JSONArray comments = post.optJSONArray("comments");
        // The panel appears when there are likes, a positive comment count, or embedded comments.
        if (post.optInt("like_count") > 0 ||
                post.optInt("comment_count") > 0 ||
                comments != null && comments.length() > 0) {
            LinearLayout panel = ui.col();
            panel.setPadding(
                    ui.d(8f),
                    ui.d(6f),
                    ui.d(8f),
                    ui.d(6f)
            );
            panel.setBackground(ui.bg(-14408409, 2, false));
            if (post.optInt("like_count") > 0) {
                // Like state survives card rebuilds per post id and is re-seeded from the latest
                // post JSON on each build.
                MomentsInlineLikes.State likeState =
                        inlineLikes.computeIfAbsent(
                                post.optString("id"),
                                ignored ->
                                        new MomentsInlineLikes.State()
                        );
                likeState.seed(post);
                MomentsInlineLikes likePanel =
                        new MomentsInlineLikes(
                                host,
                                ui,
                                likeState,
                                () -> current(expected),
                                (after, consumer) -> host.runtime().api.post(
                                        "api_moments_v3.php",
                                        "likes",
                                        fields("post_id",
                                                post.optString("id"),
                                                "after_id",
                                                after),
                                        result -> {
                                            if (!current(expected)) return;
                                            consumer.accept(
                                                    result.status == LegacyApiClient.Status.SUCCESS &&
                                                            result.data != null &&
                                                            owner.stamp.uid.equals(
                                                                    result.data.optString(
                                                                            "owner_uid"
                                                                    )
                                                            ) &&
                                                            post.optString("id").equals(
                                                                    result.data.optString(
                                                                            "post_id"
                                                                    )
                                                            )
                                                            ? result.data
                                                            : null
                                            );
                                        }
                                )
                        );
                ui.add(panel, likePanel, -2);
            }
            if (comments != null || post.optInt("comment_count") > 0) {
                MomentsInlineComments.State state =
                        inlineComments.computeIfAbsent(
                                post.optString("id"),
                                ignored ->
                                        new MomentsInlineComments
                                                .State()
                        );
                state.seed(post);
                MomentsInlineComments section =
                        new MomentsInlineComments(
                                host,
                                ui,
                                state,
                                () -> current(expected),
                                (after, consumer) ->
                                        host.runtime().api.post(
                                                "api_moments_v3.php",
                                                "comments",
                                                fields("post_id",
                                                        post.optString("id"),
                                                        "after_id",
                                                        after),
                                                result -> {
                                                    if (!current(
                                                            expected
                                                    )) return;
                                                    consumer.accept(
                                                            result.status == LegacyApiClient.Status.SUCCESS
                                                                    ? result.data
                                                                    : null
                                                    );
                                                }
                                        ),
                                comment -> {
                                    if (canDeleteComment(
                                            post,
                                            comment
                                    )) {
                                        commentActions(
                                                post,
                                                comment,
                                                () -> refreshPost(
                                                        post.optString(
                                                                "id"
                                                        )
                                                )
                                        );
                                    } else {
                                        comment(post, comment);
                                    }
                                },
                                comment -> {
                                    if (canDeleteComment(
                                            post,
                                            comment
                                    )) {
                                        commentActions(
                                                post,
                                                comment,
                                                () -> refreshPost(
                                                        post.optString(
                                                                "id"
                                                        )
                                                )
                                        );
                                        return true;
                                    }
                                    if (!platformAdmin) return false;
                                    GovernanceUi.moderate(
                                            host,
                                            "comment",
                                            comment.optString("id"),
                                            () -> current(expected),
                                            () -> refreshPost(
                                                    post.optString("id")
                                            )
                                    );
                                    return true;
                                },
                                user -> {
                                    if (current(expected)) {
                                        host.show(
                                                ImPublicProfileFragment
                                                        .create(user),
                                                true
                                        );
                                    }
                                }
                        );
                ui.add(panel, section, -2);
            }
            ui.add(body, panel, -2);
        }
        // The header row, holding the avatar and the body column, is added to the card only after
        // the body is complete.
        ui.add(card, header, -2);
        ui.gap(card, 16);
        SocialStyle.rule(ui, card, 0);
        return card;
    }

    /**
     * JSONObject does not override equals, so rows.remove removes the exact object this card was
     * built from. The row is dropped locally and the position kept, without reloading the feed.
     */
    private void deleteMoment(JSONObject post) {
        dialog = new AlertDialog.Builder(host)
                .setTitle("\u5220\u9664\u8fd9\u6761\u52a8\u6001\uff1f")
                .setNegativeButton("\u53d6\u6d88", null)
                .setPositiveButton("\u5220\u9664", (alert, item) ->
                        mutate("delete",
                                fields("post_id", post.optString("id")),
                                () -> {
                                    // Remove locally instead of reloading the feed.
                                    rememberPosition();
                                    rows.remove(post);
                                    ids.remove(post.optString("id"));
                                    adapter.notifyDataSetChanged();
                                    restorePosition();
                                    saveFeed();
                                })).show();
    }

    /**
     * Popup slots are mapped with actionKind = index - (self ? 1 : 0): -1 is delete, 0 like, 1
     * comment and 2 moderation. For an own post viewed by an admin the four slots are -1, 0, 1, 2,
     * and the popup is 336dp wide, capped at the screen width minus 32dp but never under 160dp.
     */
    private void actions(JSONObject post, View anchor) {
        if (!active || !isAdded()) return;
        if (popup != null) popup.dismiss();
        // Slots: optional delete (own post), like, comment, optional moderation (platform admin).
        int adminExtra = platformAdmin ? 1 : 0;
        boolean self = post.optBoolean("is_self");
        LinearLayout menu = ui.row();
        menu.setBackground(ui.bg(-12960962, 5, false));
        int actionCount = 2 + adminExtra + (self ? 1 : 0);
        int actionWidth = Math.min(
                ui.d(actionCount == 4 ? 336f : actionCount == 3 ? 280f : 174f),
                Math.max(ui.d(160f), host.getResources().getDisplayMetrics().widthPixels - ui.d(32f))
        );
        popup = new PopupWindow(menu, actionWidth, ui.d(44f), true);
        popup.setBackgroundDrawable(ui.bg(-12960962, 5, false));
        popup.setOutsideTouchable(true);
        for (int index = 0; index < actionCount; index++) {
            int actionKind = index - (self ? 1 : 0);
            LinearLayout action_row = ui.row();
            action_row.setGravity(Gravity.CENTER);
            if (actionKind == 0 || actionKind == 1) {
                action_row.addView(SocialStyle.icon(host, ui, actionKind == 0 ? "heart" : "chatbubble", 17, Ui.INK),
                        new LinearLayout.LayoutParams(ui.d(18f), ui.d(18f)));
            }
            // The like slot's label depends on the post's liked flag. Slot 2 gets the moderation
            // label.
            String actionTitle = actionKind == -1 ? "\u5220\u9664"
                    : actionKind == 0 ? (
                    post.optBoolean("liked") ? "\u53d6\u6d88\u8d5e" : "\u70b9\u8d5e"
            )
                    : actionKind == 1 ? "\u8bc4\u8bba" :
                    "\u7ba1\u7406";
            TextView actionText = ui.text(
                    actionTitle,
                    14,
                    Ui.INK,
                    false
            );
            actionText.setSingleLine(true);
            if (actionKind == 0 || actionKind == 1) {
                actionText.setPadding(ui.d(7f), 0, 0, 0);
            }
            action_row.addView(
                    actionText,
                    new LinearLayout.LayoutParams(
                            -2,
                            -2
                    )
            );
            action_row.setContentDescription(actionTitle);
            // For an admin viewing someone else's post, the slots like, comment and manage get
            // weights 2, 2 and 1. In every other case all weights are 1.
            menu.addView(action_row, new LinearLayout.LayoutParams(0, -1,
                    (adminExtra != 0 && !self) ? (index == 2 ? 1f : 2f) : 1f));
            // The popup is dismissed before the guard, so a tap always closes it even when the
            // fragment has become inactive.
            action_row.setOnClickListener(view -> {
                if (popup != null) popup.dismiss();
                if (!active || !isAdded()) return;
                if (actionKind == -1) {
                    deleteMoment(post);
                } else if (actionKind == 0) {
                    // Sends the opposite of the current liked flag ("0" when already liked) and
                    // refreshes only this post on success.
                    mutate("like",
                            fields("post_id", post.optString("id"), "liked", post.optBoolean("liked") ? "0" : "1"),
                            () -> refreshPost(post.optString("id")));
                } else if (actionKind == 1) {
                    comment(post, null);
                } else {
                    // A moderation decision on a post reloads the whole feed instead of refreshing
                    // one row.
                    GovernanceUi.moderate(host, "post", post.optString("id"),
                            () -> active && isAdded(), () -> load(true));
                }
            });
        }
        popup.setElevation(ui.d(4f));
        // Drops the popup up over the anchor's own row and 36dp toward the start, aligned to the
        // end.
        popup.showAsDropDown(anchor, -ui.d(36f), -anchor.getHeight(), Gravity.END);
    }

    /**
     * Each scope, author and topic combination is cached separately. The user id is handled by the
     * per-uid store.
     */
    private String cacheKey() {
        return "moments_feed_" + scope + "_" + author + "_" + topicId;
    }

    /**
     * Also reads the governance data to set platformAdmin, even in detail mode. The cache is read
     * on the disk executor and thrown away if it is older than 300000 ms (five minutes),
     * timestamped in the future, or has no items.
     */
    private void restoreFeed() {
        GovernanceUi.read(host, () -> active && isAdded(),
                data -> platformAdmin = data.optBoolean("platform_admin"));
        if (owner == null || !selectedPost.isEmpty()) return;
        SessionManager.Capture ownerSnapshot = owner;
        String key = cacheKey();
        host.runtime().chatDisk.execute(() -> {
            try {
                JSONObject cached = new SupportTextDraftStore(
                        host.runtime().storageContext(),
                        ownerSnapshot.stamp.uid,
                        key
                ).load();
                long age = System.currentTimeMillis() - cached.optLong("at");
                JSONArray items = cached.optJSONArray("items");
                if (age < 0 || age > 300000 || items == null) return;
                // The cache is applied only if the session and cache key still match, no load has
                // completed, and rows are empty. Network results therefore always take precedence
                // over cached ones.
                host.runOnUiThread(() -> {
                    if (!active || !isAdded() ||
                            !host.runtime().sessions.current(
                                    ownerSnapshot
                            ) ||
                            !cacheKey().equals(key) ||
                            loaded || !rows.isEmpty()) {
                        return;
                    }
                    for (int index = 0; index < Math.min(
                            20,
                            items.length()
                    ); index++) {
                        JSONObject item = items.optJSONObject(index);
                        if (item != null && ids.add(
                                item.optString("id")
                        )) {
                            rows.add(item);
                        }
                    }
                    adapter.notifyDataSetChanged();
                    if (listState != null) restorePosition();
                });
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * Serialises the first 20 rows to a string on the calling thread, so the disk task works on a
     * snapshot rather than the live list the UI thread keeps changing. It is skipped in detail
     * mode, and failures are ignored.
     */
    private void saveFeed() {
        if (!selectedPost.isEmpty()) return;
        try {
            JSONArray items = new JSONArray();
            for (int index = 0; index < Math.min(
                    20,
                    rows.size()
            ); index++) {
                items.put(rows.get(index));
            }
            String json = new JSONObject()
                    .put("at", System.currentTimeMillis())
                    .put("items", items)
                    .toString();
            String key = cacheKey();
            SessionManager.Capture ownerSnapshot = owner;
            host.runtime().chatDisk.execute(() -> {
                if (!host.runtime().sessions.current(ownerSnapshot)) {
                    return;
                }
                try {
                    new SupportTextDraftStore(
                            host.runtime().storageContext(),
                            ownerSnapshot.stamp.uid,
                            key
                    ).save(new JSONObject(json));
                } catch (Exception ignored) {
                }
            });
        } catch (Exception ignored) {
        }
    }

    /**
     * Every call adds a new client_id, so each mutation is a distinct request. values must be
     * mutable. success runs only for a current, successful reply; any other current reply shows a
     * notice with the server message or a fallback text.
     */
    private void mutate(String action,
                        Map<String, String> values,
                        Runnable success) {
        if (!active) return;
        values.put("client_id", UUID.randomUUID().toString());
        int expected = generation;
        host.runtime().api.post(
                "api_moments_v3.php",
                action,
                values,
                result -> {
                    if (!current(expected)) return;
                    if (result.status ==
                            LegacyApiClient.Status.SUCCESS) {
                        success.run();
                        return;
                    }
                    host.notice(
                            "\u6682\u672a\u786e\u8ba4",
                            result.message == null
                                    ? "\u8bf7\u5237\u65b0\u540e\u6838\u5bf9\u7ed3\u679c"
                                    : result.message
                    );
                }
        );
    }

    /**
     * Replaces the first row with a matching id and rebuilds the list around the saved anchor. A
     * failed or stale reply changes nothing. If no row matches, the list is still redrawn and
     * saved unchanged.
     */
    private void refreshPost(String postId) {
        int expected = generation;
        host.runtime().api.post(
                "api_moments_v3.php",
                "detail",
                fields("post_id", postId),
                result -> {
                    if (!current(expected)) return;
                    if (result.status == LegacyApiClient.Status.SUCCESS &&
                            result.data != null) {
                        for (int row = 0; row < rows.size(); row++) {
                            if (postId.equals(rows.get(row).optString("id"))) {
                                rows.set(row, result.data);
                                break;
                            }
                        }
                        rememberPosition();
                        adapter.notifyDataSetChanged();
                        restorePosition();
                        saveFeed();
                        return;
                    }
                });
    }

    /**
     * Bottom reply dialog for a post (target null) or for a comment. Input is limited to 500
     * characters and 1 to 5 visible lines. The draft for the same post and target is restored with
     * the cursor at its end.
     */
    private void comment(JSONObject post, JSONObject target) {
        String key = post.optString("id") + ":" +
                (target == null ? "0" : target.optString("id"));
        EditText input = ui.field(
                target == null
                        ? "\u8bc4\u8bba"
                        : "\u56de\u590d " + target.optString("name"),
                false,
                false
        );
        input.setMinLines(1);
        input.setMaxLines(5);
        input.setTextSize(16);
        input.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(500)
        });
        LinearLayout panel = ui.row();
        panel.setPadding(
                ui.d(12f),
                ui.d(10f),
                ui.d(12f),
                ui.d(10f)
        );
        panel.setBackgroundColor(-14342616);
        panel.addView(input, new LinearLayout.LayoutParams(
                0,
                -2,
                1
        ));
        Button send = ui.button(
                "\u53d1\u9001",
                true,
                () -> {
                }
        );
        LinearLayout.LayoutParams sendParams =
                new LinearLayout.LayoutParams(
                        ui.d(62f),
                        ui.d(40f)
                );
        sendParams.leftMargin = ui.d(8f);
        panel.addView(send, sendParams);
        // The local dialog shadows the field, but the field is also set so onPause and
        // commentActions can dismiss it.
        Dialog dialog = new Dialog(host);
        this.dialog = dialog;
        dialog.setContentView(panel);
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setBackgroundDrawableResource(
                android.R.color.transparent
        );
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams
                        .SOFT_INPUT_ADJUST_RESIZE
                        | WindowManager.LayoutParams
                        .SOFT_INPUT_STATE_ALWAYS_VISIBLE
        );
        dialog.show();
        PageTheme.dialog(dialog);
        // The window width is set to match the parent after show().
        dialog.getWindow().setLayout(-1, -2);
        input.setText(commentDrafts.getOrDefault(key, ""));
        input.setSelection(input.length());
        send.setEnabled(input.length() > 0);
        // Shared with the send handler: while a submission is pending, edits cannot re-enable the
        // button.
        boolean[] pending = new boolean[1];
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(
                    CharSequence value,
                    int start,
                    int count,
                    int after
            ) {
            }

            @Override
            public void onTextChanged(
                    CharSequence value,
                    int start,
                    int before,
                    int count
            ) {
                // Every edit updates the draft. The button stays disabled for blank text or while
                // pending.
                commentDrafts.put(key, value.toString());
                send.setEnabled(!pending[0] &&
                        !value.toString().trim().isEmpty());
            }

            @Override
            public void afterTextChanged(Editable value) {
            }
        });
        // One client id per dialog. Retrying the same text reuses it.
        String clientId = UUID.randomUUID().toString();
        String[] submitted = new String[1];
        send.setOnClickListener(view -> {
            String value = input.getText().toString().trim();
            if (value.isEmpty()) {
                input.setError("\u8bf7\u8f93\u5165\u8bc4\u8bba");
                return;
            }
            // An unconfirmed submission keeps its client id, so only the same text may be retried.
            if (submitted[0] != null && !submitted[0].equals(value)) {
                host.notice(
                        "\u8bf7\u5148\u6838\u5bf9\u4e0a\u4e00\u6761\u8bc4\u8bba",
                        "\u4e0a\u4e00\u6761\u7ed3\u679c\u5f85\u786e\u8ba4\uff0c\u8bf7\u5237\u65b0\u52a8\u6001\u540e\u518d\u7ee7\u7eed\u3002"
                );
                return;
            }
            submitted[0] = value;
            pending[0] = true;
            send.setEnabled(false);
            // On a current reply the pending flag is cleared and the button state recomputed.
            // Success drops the draft, closes the dialog and refreshes the post. Any other result
            // keeps the dialog open with an error.
            int expected = generation;
            host.runtime().api.post(
                    "api_moments_v3.php",
                    "comment",
                    fields("client_id",
                            clientId,
                            "post_id",
                            post.optString("id"),
                            "reply_to",
                            target == null
                                    ? "0"
                                    : target.optString("id"),
                            "content",
                            value),
                    result -> {
                        if (!current(expected)) return;
                        pending[0] = false;
                        send.setEnabled(!input.getText()
                                .toString()
                                .trim()
                                .isEmpty());
                        if (result.status ==
                                LegacyApiClient.Status.SUCCESS) {
                            commentDrafts.remove(key);
                            dialog.dismiss();
                            refreshPost(
                                    post.optString("id")
                            );
                            saveFeed();
                            return;
                        }
                        input.setError(
                                "\u7ed3\u679c\u5c1a\u672a\u786e\u8ba4\uff0c\u53ef\u7528\u539f\u5185\u5bb9\u91cd\u8bd5"
                        );
                    });
        });
        input.requestFocus();
    }

    /**
     * The post's author may delete any comment on it, and each user may delete their own comments.
     */
    private boolean canDeleteComment(JSONObject post,
                                     JSONObject comment) {
        return post.optBoolean("is_self") ||
                comment.optBoolean("is_self");
    }

    /**
     * Item 0 dismisses the tracked dialog and opens a reply to this comment. Item 1 asks for
     * confirmation and then sends delete_comment, running success only for a current successful
     * reply.
     */
    private void commentActions(JSONObject post,
                                JSONObject comment,
                                Runnable success) {
        new AlertDialog.Builder(host)
                .setItems(new String[]{
                                "\u56de\u590d",
                                "\u5220\u9664\u8bc4\u8bba"
                        },
                        (alert, item) -> {
                            if (item == 0) {
                                if (this.dialog != null) {
                                    this.dialog.dismiss();
                                }
                                comment(post, comment);
                                return;
                            }
                            new AlertDialog.Builder(host)
                                    .setTitle(
                                            "\u5220\u9664\u8fd9\u6761\u8bc4\u8bba\uff1f"
                                    )
                                    .setNegativeButton(
                                            "\u53d6\u6d88",
                                            null
                                    )
                                    .setPositiveButton(
                                            "\u5220\u9664",
                                            (
                                                    confirmAlert,
                                                    confirmItem
                                            ) ->
                                                    mutate(
                                                            "delete_comment",
                                                            fields(
                                                                    "comment_id",
                                                                    comment.optString(
                                                                            "id"
                                                                    )
                                                            ),
                                                            success
                                                    )
                                    )
                                    .show();
                        })
                .show();
    }

    /**
     * Captures the position fresh, so the bundle holds the latest scroll rather than older values.
     * Only the scope and position survive process recreation; rows come back from the disk cache
     * or the network.
     */
    @Override
    public void onSaveInstanceState(Bundle saved) {
        super.onSaveInstanceState(saved);
        rememberPosition();
        saved.putString("scope", scope);
        saved.putParcelable("list_state", listState);
        saved.putString("anchor_id", anchorId);
        saved.putInt("anchor_top", anchorTop);
        saved.putInt("anchor_position", anchorPosition);
    }

    /**
     * Cancels inline pagination, stops the banners, records the position, and marks the fragment
     * as returning and inactive. Raising the generation makes every in-flight reply stale.
     * Clearing loading lets onResume start a new load.
     */
    @Override
    public void onPause() {
        for (MomentsInlineComments.State state :
                inlineComments.values()) {
            state.cancelPending();
        }
        for (MomentsInlineLikes.State state : inlineLikes.values()) {
            state.cancelPending();
        }
        if (engagement != null) engagement.stop();
        if (interactionWatch != null) {
            interactionWatch.close();
            interactionWatch = null;
        }
        rememberPosition();
        returning = true;
        active = false;
        generation++;
        loading = false;
        if (dialog != null) dialog.dismiss();
        if (popup != null) popup.dismiss();
        // Media is closed here and a new instance is created in onResume.
        if (media != null) media.close();
        super.onPause();
    }

    /**
     * If the session changed while paused, the fragment returns early and stays inactive. On a
     * return from pause it redraws the cover and rebuilds the cards for the new generation. It
     * reloads only when data is missing or stale and onCreateView has not just requested it.
     */
    @Override
    public void onResume() {
        super.onResume();
        mediaOpening = false;
        if (host == null || !host.runtime().sessions.current(owner)) return;
        if (!active) {
            active = true;
            media = new MomentsMedia(host);
        }
        if (returning) {
            returning = false;
            if (coverProfile != null) drawCover(coverProfile);
            adapter.notifyDataSetChanged();
            if (listState != null) restorePosition();
            if (!initialRequest && (!loaded || seenChanges != CHANGES.get())) {
                load(true);
            }
        }
        initialRequest = false;
        watchInteractions();
        // The engagement banner runs only in the general feed, matching where it was added as a
        // header.
        if (engagement != null && topicId.isEmpty() &&
                selectedPost.isEmpty() && author.equals("0")) {
            engagement.start();
        }
    }

    /**
     * Returns while the captured session is still current. Otherwise it deactivates the fragment
     * and wipes rows, drafts, inline states, the cover and media for the old session. The listener
     * stays registered until onDestroyView.
     */
    @Override
    public void changed() {
        if (host == null || host.runtime().sessions.current(owner)) return;
        active = false;
        if (engagement != null) engagement.stop();
        generation++;
        loaded = false;
        listState = null;
        coverProfile = null;
        commentDrafts.clear();
        inlineComments.clear();
        inlineLikes.clear();
        expanded.clear();
        rows.clear();
        if (adapter != null) adapter.notifyDataSetChanged();
        if (cover != null) cover.removeAllViews();
        if (media != null) media.close();
    }

    /**
     * Unregisters the session listener and invalidates outstanding callbacks. Rows and paging
     * state stay on the instance, so a later onCreateView can show them immediately and reload
     * only if content changed.
     */
    @Override
    public void onDestroyView() {
        if (engagement != null) engagement.stop();
        rememberPosition();
        active = false;
        generation++;
        if (dialog != null) dialog.dismiss();
        if (media != null) media.close();
        if (host != null) host.runtime().sessions.removeListener(this);
        super.onDestroyView();
    }

}
