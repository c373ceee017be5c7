/*
 * Builds either a home page with a four-tab bottom bar or, when created through composer(), a
 * feedback form. On the home path, onCreateView lays out a content frame above the tab bar, and
 * onViewCreated hands the restored route to switchRoot. switchRoot then either hosts the contacts
 * child fragment in the frame or draws a scrolling page into it. switchRoot and onDestroyView both
 * increment the generation counter, and every drawn page gets a liveness check bound to the value
 * it was drawn at, so its late async work stops painting. The composer path keeps its submission
 * key and busy flag in fields and saves the typed text into the arguments.
 */
package com.miretia.nativev3.ui;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miretia.nativev3.domain.HomeNavigation;
import com.miretia.nativev3.session.SessionManager;
import com.miretia.nativev3.support.SupportAttachmentStore;

import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * The tabbed home: each tab shows its root route (3 messages, 5 contacts, 6 discovery, 4 mine).
 * With the "composer" argument it is instead the new-feedback form ("ideas" picks an idea over a
 * problem, "feedback_prefill" fills the text).
 */
public class RootFragment extends Fragment {
    /**
     * Fixed id of the content frame; the contacts child fragment is added under this id and found
     * by it again, so both uses must stay the same.
     */
    private static final int CONTENT = 12610;
    /**
     * Icon names for the four tabs, indexed like HomeNavigation.LABELS and HomeNavigation.root(i).
     */
    private static final String[] ICONS = {"nav-messages", "native-contacts", "social-compass", "nav-mine"};
    private Ui ui;
    private FrameLayout content;
    private View drawn;
    private final TextView[] tabs = new TextView[4];
    /**
     * route is the normalised root being shown; generation goes up on every switch and view
     * teardown, so older liveness checks turn false.
     */
    private int route, generation;
    private EditText input;
    /**
     * key is the idempotency key of a pending submission, empty when there is none; category
     * starts at "tech" to match the first choice button.
     */
    private String key = "", category = "tech";
    /**
     * Set while a submission is in flight so a second tap on submit does nothing.
     */
    private boolean busy;

    /**
     * Puts everything in the arguments bundle, so the form is rebuilt the same way when the
     * framework recreates the fragment.
     */
    public static RootFragment composer(boolean ideas) {
        RootFragment fragment = new RootFragment();
        Bundle arguments = new Bundle();
        arguments.putBoolean("composer", true);
        arguments.putBoolean("ideas", ideas);
        fragment.setArguments(arguments);
        return fragment;
    }

    private MainActivity host() { return (MainActivity) getActivity(); }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved) {
        ui = new Ui(getActivity());
        // The form returns before content is created, so content stays null and onViewCreated
        // draws no root.
        if (getArguments() != null && getArguments().getBoolean("composer")) return composer();
        // The saved root wins over the field; both pass through restoredRoot, and on a first
        // creation the field is still 0.
        route = HomeNavigation.restoredRoot(saved == null ? route : saved.getInt("root", route));
        LinearLayout page = ui.col();
        page.setBackgroundColor(Ui.BG);
        content = new FrameLayout(getActivity());
        content.setId(CONTENT);
        // Zero height with weight 1 lets the frame take all the space the divider and tab bar
        // leave.
        page.addView(content, new LinearLayout.LayoutParams(-1, 0, 1));
        ui.line(page);
        LinearLayout bar = ui.row();
        bar.setBackgroundColor(Ui.SURFACE);
        for (int i = 0; i < 4; i++) {
            // Copied into an effectively final local so each listener switches to its own tab, not
            // the last loop value.
            int tab = i;
            LinearLayout item = ui.col();
            item.setGravity(Gravity.CENTER);
            ui.touch(item, Ui.SURFACE, 0);
            item.addView(ui.icon(ICONS[i], 22, Ui.MUTED), new LinearLayout.LayoutParams(ui.d(26), ui.d(26)));
            tabs[i] = ui.text(HomeNavigation.LABELS.get(i), 11, Ui.MUTED, false);
            item.addView(tabs[i]);
            item.setContentDescription(HomeNavigation.LABELS.get(i));
            item.setOnClickListener(v -> switchRoot(HomeNavigation.root(tab)));
            bar.addView(item, new LinearLayout.LayoutParams(0, ui.d(56), 1));
        }
        page.addView(bar);
        return page;
    }

    @Override public void onViewCreated(View view, Bundle saved) {
        super.onViewCreated(view, saved);
        // content is only non-null on the tabbed home, so the composer form skips this first draw.
        if (content != null) switchRoot(route);
    }

    /** Shows the root of the given route; anything that is not a root falls back as restoredRoot says. */
    public void switchRoot(int next) {
        route = HomeNavigation.restoredRoot(next);
        // The token is taken before the early return, so even a call while the view is gone
        // invalidates every earlier page's liveness check.
        int token = ++generation;
        // Without a view only route is recorded; onViewCreated draws it when the view comes back.
        if (content == null || !isAdded()) return;
        // Highlights the tab whose root equals the normalised route and mutes the other three.
        for (int i = 0; i < 4; i++) PageTheme.text(tabs[i], HomeNavigation.root(i) == route ? Ui.ACCENT : Ui.MUTED);
        if (drawn != null) content.removeView(drawn);
        drawn = null;
        FragmentManager children = getChildFragmentManager();
        Fragment contacts = children.findFragmentById(CONTENT);
        // Route 5 is a child fragment rather than a drawn page; commitNow makes it visible to
        // findFragmentById on the next switch, and an existing one is kept rather than added
        // twice.
        if (route == 5) {
            if (contacts == null) children.beginTransaction().add(CONTENT,
                    MessagePeoplePages.create("message-contacts", null)).commitNow();
            return;
        }
        // Every other route first removes the contacts fragment so it does not stay under the
        // drawn page.
        if (contacts != null) children.beginTransaction().remove(contacts).commitNow();
        MainActivity host = host();
        LinearLayout page = ui.col();
        // False once the fragment detaches or generation moves on; e.g. a page drawn with token 3
        // stops updating once a later switch makes generation 4.
        BooleanSupplier live = () -> isAdded() && token == generation;
        if (route == 6) SocialDiscoveryPage.draw(host, ui, page, live);
        else if (route == 4) ApprovedAccountDashboard.draw(host, ui, page, live);
        else {
            page.setPadding(ui.d(16), 0, ui.d(16), ui.d(16));
            TextView title = ui.text(HomeNavigation.LABELS.get(0), 17, Ui.INK, true);
            title.setGravity(Gravity.CENTER);
            ui.add(page, title, 48);
            CommerceFeed.home(host, new CommerceStyle(host), page, live);
        }
        drawn = ui.scroll(page);
        content.addView(drawn);
    }

    @Override public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Read back in onCreateView, so the same tab opens after recreation.
        out.putInt("root", route);
    }

    private View composer() {
        boolean ideas = getArguments().getBoolean("ideas");
        String scope = ideas ? "feedback_idea" : "feedback_problem";
        SessionManager sessions = host().runtime().sessions;
        // A null owner means no signed-in session; the status line then asks the user to sign in.
        SessionManager.Capture owner = sessions.capture();
        LinearLayout body = ui.col();
        body.setPadding(ui.d(16), ui.d(8), ui.d(16), ui.d(24));
        ui.add(body, ui.pageHeader(ideas ? "意见建议" : "问题反馈", () -> getFragmentManager().popBackStack()), 48);
        LinearLayout kinds = ui.row();
        String[] labels = {"软件使用", "数据与权益", "其他问题"}, values = {"tech", "data", "other"};
        Button[] choices = new Button[3];
        for (int i = 0; i < 3; i++) {
            String value = values[i];
            // Each tap stores the choice and repaints all three buttons, so exactly the chosen one
            // looks selected.
            choices[i] = ui.button(labels[i], value.equals(category), () -> {
                category = value;
                for (int j = 0; j < 3; j++) choices[j].setBackground(ui.actionBackground(values[j].equals(category), 10));
            });
            kinds.addView(choices[i], new LinearLayout.LayoutParams(0, ui.d(48), 1));
        }
        ui.add(body, kinds, 48);
        ui.gap(body, 12);
        input = ui.field(ideas ? "请写下你的意见或建议" : "请描述遇到的问题", false, true);
        // The prefill is written by onDestroyView, so text typed before visiting the attachments
        // page comes back here.
        input.setText(getArguments().getString("feedback_prefill", ""));
        ui.add(body, input, 180);
        ui.gap(body, 14);
        ui.add(body, ui.button("添加或查看截图", false,
                () -> host().show(FeedbackAttachmentsFragment.create(scope), true)), 48);
        ui.gap(body, 12);
        TextView state = ui.status(body, owner == null ? "请先登录" : "");
        ui.add(body, ui.button("提交", true, () -> {
            // Ignored while a submission runs, after detachment, or when the session changed since
            // the form was built.
            if (busy || !isAdded() || !sessions.current(owner)) return;
            String text = input.getText().toString().trim();
            if (text.isEmpty()) { state.setText(ideas ? "请填写意见或建议" : "请描述遇到的问题"); return; }
            List<String> ids;
            // Any failure while reading the attachment ids stops the submission with a status
            // message, before busy is set.
            try { ids = new SupportAttachmentStore(getActivity(), owner.stamp.uid, scope).readyIds(); }
            catch (Exception e) { state.setText("请先完成所有截图上传并核验回执"); return; }
            // The key is kept for a retry of an unconfirmed submission and dropped after a definite answer.
            if (key.isEmpty()) key = "native3_support_" + UUID.randomUUID().toString().replace("-", "");
            busy = true;
            state.setText("正在提交…");
            host().runtime().support.submit(ideas ? "idea" : "problem", category, text, ids, key, (ok, maybe, res, msg) -> {
                if (!isAdded() || !sessions.current(owner)) return;
                busy = false;
                // When ok is false and maybe is true the key stays, so pressing submit again sends
                // the same key.
                if (ok || !maybe) key = "";
                if (!ok) { state.setText(msg); return; }
                // A failed attachment cleanup is ignored because the feedback itself was accepted.
                try { new SupportAttachmentStore(getActivity(), owner.stamp.uid, scope).clearAfterBoundReceipt(); } catch (Exception ignored) {}
                // Dropping the prefill and nulling input keep onDestroyView from writing the
                // submitted text back as a new prefill.
                getArguments().remove("feedback_prefill");
                input = null;
                host().notice("反馈已提交", "可在“我的反馈与受理记录”中查看处理进度。");
                getFragmentManager().popBackStack();
            });
        }), 48);
        return ui.scroll(body);
    }

    /** The typed text survives a trip to the attachments page as the prefill. */
    @Override public void onDestroyView() {
        // Nulling content makes a later switchRoot only record the route, and the generation bump
        // turns every drawn page's liveness check false.
        if (input != null) getArguments().putString("feedback_prefill", input.getText().toString());
        content = null;
        generation++;
        super.onDestroyView();
    }
}
