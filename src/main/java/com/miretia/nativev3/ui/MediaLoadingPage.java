/*
 * Shows a loading screen for one chat message's attachment, then replaces itself with the matching
 * viewer. It asks the legacy API for that single message and checks the reply, then saves it to
 * the message cache on the chat disk executor before opening the image, video or voice viewer.
 * onStart sets the active flag and starts a load; onStop clears the flag and bumps the epoch. A
 * reply is used only while the fragment is attached, active, on the newest request and under the
 * session capture taken in onCreateView. A failed load shows a message and a retry button that
 * reruns the same request.
 */
package com.miretia.nativev3.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.miretia.nativev3.NativeRuntime;
import com.miretia.nativev3.domain.OwnMessageHistory;
import com.miretia.nativev3.im.AccountHistoryVisibility;
import com.miretia.nativev3.net.LegacyApiClient;
import com.miretia.nativev3.session.SessionManager;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;

public final class MediaLoadingPage extends Fragment {
    private SessionManager.Capture owner;
    private String type;
    private long target;
    private String id;
    private TextView status;
    private Button retry;
    private int epoch;
    private boolean active;

    /**
     * Values travel in the arguments Bundle rather than in fields. onCreateView reads them back,
     * and missing strings default to empty.
     */
    static MediaLoadingPage open(String convType, long targetId, String messageId) {
        MediaLoadingPage fragment = new MediaLoadingPage();
        Bundle arguments = new Bundle();
        arguments.putString("type", convType);
        arguments.putLong("target", targetId);
        arguments.putString("id", messageId);
        fragment.setArguments(arguments);
        return fragment;
    }

    private MainActivity host() { return (MainActivity) getActivity(); }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved) {
        Ui ui = new Ui(getActivity());
        LinearLayout root = ui.col();
        root.setBackgroundColor(Ui.BG);
        ui.add(root, ui.pageHeader("附件", () -> getFragmentManager().popBackStack()), 52);
        status = ui.readState("加载中…", 15, Ui.MUTED, false);
        status.setGravity(Gravity.CENTER);
        root.addView(status, new LinearLayout.LayoutParams(-1, 0, 1.0F));
        retry = ui.button("重试", false, this::load);
        retry.setVisibility(View.GONE);
        ui.add(root, retry, 48);
        // The capture is taken once here. load, its reply callback and the disk task all compare
        // against it, so work started under one session is dropped once that session stops being
        // current.
        owner = host().runtime().sessions.capture();
        type = getArguments().getString("type", "");
        target = getArguments().getLong("target");
        id = getArguments().getString("id", "");
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        active = true;
        load();
    }

    @Override
    public void onStop() {
        active = false;
        // Bumping the epoch makes any reply still in flight carry a stale requestId, so its
        // callback returns without touching the views.
        epoch++;
        super.onStop();
    }

    private void load() {
        // Returns quietly if the view was never created, the page is stopped, or the captured
        // session is no longer current.
        if (owner == null || !active || !host().runtime().sessions.current(owner)) return;
        // Each call takes a fresh number. For example, a retry while epoch is 3 sends request 4,
        // and a late reply for request 3 is then ignored.
        final int requestId = ++epoch;
        retry.setVisibility(View.GONE);
        status.setText("加载中…");
        Map<String, String> parameters = new LinkedHashMap<>();
        parameters.put("conv_type", type);
        parameters.put("target_id", Long.toString(target));
        parameters.put("message_id", id);
        host().runtime().api.post("api_social_v3.php", "im_message", parameters, result -> {
            if (!isAdded() || !active || requestId != epoch
                    || !host().runtime().sessions.current(owner)) return;
            try {
                if (result.status != LegacyApiClient.Status.SUCCESS || result.data == null) {
                    throw new IllegalStateException();
                }
                OwnMessageHistory.Page page = new OwnMessageHistory.Page(
                        result.data, owner.stamp.uid, type, Long.toString(target), null, null);
                // The reply must hold exactly the requested message. Zero messages, several, or a
                // different id all fall through to the catch block and show the retry state.
                if (page.messages.size() != 1 || !id.equals(page.messages.get(0).id)) {
                    throw new IllegalStateException();
                }
                OwnMessageHistory.Message message = page.messages.get(0);
                MainActivity host = host();
                NativeRuntime runtime = host.runtime();
                // These locals give the background task fixed values, and the task rechecks the
                // session itself before writing.
                SessionManager.Capture currentOwner = owner;
                String currentType = type; long currentTarget = target;
                // Storage errors are swallowed, so a failed cache write never stops the attachment
                // from opening.
                runtime.chatDisk.execute(() -> {
                    try {
                        if (!runtime.sessions.current(currentOwner)) return;
                        new AccountHistoryVisibility(runtime.storageContext(), currentOwner.stamp.uid, currentType, currentTarget)
                                .accept(page, false);
                        runtime.messageCache().save(currentType, currentTarget,
                                new JSONArray().put(message.cacheRow(page.revision)));
                    } catch (Exception ignored) { }
                });
                // Pops this page synchronously, after which the fragment may be detached. That is
                // why the viewer calls below use the host captured earlier instead of host().
                getFragmentManager().popBackStackImmediate();
                // Any type other than image or video, including unknown ones, goes to the voice
                // viewer.
                boolean opened = message.type.equals("image")
                        ? MessageImageNavigation.open(host, owner, message, type, target, page.revision)
                        : message.type.equals("video")
                        ? VideoMessageNavigation.open(host, owner, message, type, target, page.revision)
                        : VoiceMessageNavigation.open(host, owner, message, type, target, page.revision);
                if (!opened) Toast.makeText(host, "附件暂不可读取", Toast.LENGTH_SHORT).show();
            } catch (Exception ignored) {
                // A non-success status, a missing payload, a parse error or a wrong message all
                // end here and show the retry button.
                status.setText("附件暂不可读取，或已被撤回");
                retry.setVisibility(View.VISIBLE);
            }
        });
    }
}
