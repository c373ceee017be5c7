/*
 * Shows another user's public profile: it fetches the profile by uid and renders an identity card
 * and a community-share preview, then either the owner's local background controls or the note,
 * message and add-friend actions, plus an overflow menu. Each asynchronous callback carries the
 * generation token taken when its load or render began and checks current(token). Results from a
 * superseded load, a paused or destroyed view, or a changed login are therefore dropped. shell
 * resets the body and the header before each load and render, and render then swaps in a header
 * row with back and more buttons. Session changes arrive through changed(), and onPause/onResume
 * toggle the active flag that current also requires.
 */
package com.miretia.nativev3.ui;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miretia.nativev3.net.LegacyApiClient;
import com.miretia.nativev3.profile.ProfileBackgroundStore;
import com.miretia.nativev3.session.SessionManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Public profile with an overflow action menu. */
public final class ImPublicProfileFragment extends Fragment
        implements SessionManager.Listener {
    /**
     * generation is bumped by each load, session change and view destruction, which invalidates
     * every pending callback token. renderedIdentity keeps the id|name|avatar|username key of the
     * last render. friendKnown and friendExists are set only by a valid friend_status reply and
     * gate the remove-friend menu item.
     */
    private static final String ARG_UID = "uid"; private Ui ui; private LinearLayout body; private TextView state; private long target; private boolean rendered; private boolean friendSending; private boolean friendKnown; private boolean friendExists; private boolean active; private int generation; private String renderedIdentity = "";
    /**
     * owner is the session capture taken in onCreateView, and sessions.current(owner) tells
     * whether that same login is still active. confirmation holds whichever dialog is open so that
     * dismiss can close it.
     */
    private SessionManager sessions; private SessionManager.Capture owner; private LinearLayout chrome; private LinearLayout communityPreview; private MomentsMedia momentsMedia; private ImageView backgroundView; private Bitmap profileBackground; private AlertDialog confirmation; private MainActivity host() { return (MainActivity) getActivity(); }

    /**
     * Rejects non-positive uids here, since load shows only a login message when target <= 0; the
     * uid travels in the argument bundle and is read back in onCreateView.
     */
    public static ImPublicProfileFragment create(long uid) {
        if (uid <= 0) throw new IllegalArgumentException("Invalid public profile");
        ImPublicProfileFragment fragment = new ImPublicProfileFragment(); Bundle arguments = new Bundle(); arguments.putLong(ARG_UID, uid); fragment.setArguments(arguments); return fragment;
    }

    /**
     * True only while attached, resumed, on the latest generation and under the captured login;
     * for example, a reply tagged token 3 that arrives after load(true) moved generation to 4 is
     * ignored.
     */
    private boolean current(int expectedGeneration) { return isAdded() && active && expectedGeneration == generation && sessions != null && sessions.current(owner); }

    /**
     * The bitmap is detached from the view before it is recycled, so the view never draws a
     * recycled bitmap. The header at index 0 of chrome is put back to the plain one, and state
     * then points at a fresh status line. This needs body to be non-null, which is why changed()
     * checks it first.
     */
    private void shell(String title) { rendered = false; if (backgroundView != null) backgroundView.setImageDrawable(null); if (profileBackground != null) { profileBackground.recycle(); profileBackground = null; } body.removeAllViews(); friendKnown = false; friendExists = false; body.setBackgroundColor(0xFF111111); if (chrome != null) { chrome.removeViewAt(0); chrome.addView(NativeMessageUi.header(host(), ui, "个人资料"), 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ui.d(52.0F))); } state = ui.status(body, title); }

    /**
     * Builds chrome as a column with the header at index 0 and the scrolling body filling the
     * rest; shell and render replace that index-0 child. The session is captured and the listener
     * registered before the first load.
     */
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle state) {
        target = getArguments().getLong(ARG_UID);
        ui = new Ui(getActivity()); body = ui.col(); body.setPadding(0, ui.d(8.0F), 0, ui.d(24.0F));
        chrome = ui.col(); chrome.setPadding(ui.d(16.0F), 0, ui.d(16.0F), 0); chrome.setBackgroundColor(0xFF111111); ui.add(chrome, NativeMessageUi.header(host(), ui, "个人资料"), 52); chrome.addView(ui.scroll(body), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0F));
        sessions = host().runtime().sessions; owner = sessions.capture(); sessions.addListener(this);
        active = true; load(); return chrome;
    }

    private void load() { load(false); }

    private void load(boolean fresh) {
        // Incrementing the token first makes any in-flight response from an earlier load stale.
        // Without a live login or a valid target, only the message is shown and nothing is
        // requested.
        final int token = ++generation; friendSending = false; shell("正在加载资料…"); if (owner == null || !sessions.current(owner) || target <= 0) { state.setText("请登录后查看个人资料"); return; }
        // fresh is passed through to the dashboard request; the refresh paths (retry button, menu,
        // after friend removal) pass true.
        host().runtime().dashboard.post("api_app.php", "get_user_profile_by_uid", Collections.singletonMap("target_user_id", Long.toString(target)), fresh, response -> {
            if (!current(token)) return;
            if (response.status == LegacyApiClient.Status.SUCCESS && response.data != null) {
                // Accepts either a nested user object or the data object itself. A record whose id
                // differs from target shows an error instead of rendering.
                JSONObject user = response.data.optJSONObject("user"); if (user == null) user = response.data; if (user.optLong("id") != target) { state.setText("资料暂不可用，请刷新重试"); return; }
                // The isNull checks matter because org.json's optString turns a JSON null into the
                // text "null". The display name falls back from display_name to name, and the
                // profile is refused if both are empty.
                String display = user.isNull("display_name") ? "" : user.optString("display_name"); if (display.isEmpty() && !user.isNull("name")) display = user.optString("name"); if (display.isEmpty()) { state.setText("暂时无法显示个人资料"); return; }
                String identity = user.optString("id") + "|" + display + "|" + user.optString("avatar") + "|" + user.optString("username");
                // A new load always renders, because its shell call cleared rendered. Within one
                // load, a further response with the same four fields leaves the existing views
                // untouched.
                if (!rendered || !identity.equals(renderedIdentity)) { render(user, display, token); renderedIdentity = identity; }
                // Shows the offline marker when the reply came from saved data, and otherwise
                // clears the status text.
                if (state != null) state.setText(response.offline ? "离线 · 显示已保存的资料" : "");
            } else { state.setText(response.message); ui.add(body, ui.button("重新加载", false, () -> load(true)), 48); }
        });
    }

    /**
     * Calling shell("") resets the body and frees any old background. The header is then replaced
     * and the status view is added back at the top of the body.
     */
    private void render(JSONObject user, String display, int token) {
        if (!current(token)) return; shell(""); body.removeAllViews(); rendered = true; body.setBackgroundColor(0xFF111111);
        // The back button dismisses the keyboard before popping the back stack. The more button
        // opens the menu with this render's token, so its choices are ignored once the page has
        // moved on.
        LinearLayout chat = ui.row(); TextView back = ui.icon("left", 23, 0xFFD6D6D6); back.setGravity(Gravity.CENTER); back.setContentDescription("返回"); back.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES); back.setFocusable(true); NativeMessageUi.interactive(ui, back, 0xFF111111, 12, "返回"); back.setOnClickListener(view -> { NativeMessageUi.dismissKeyboard(host()); getFragmentManager().popBackStack(); }); chat.addView(back, new LinearLayout.LayoutParams(ui.d(44.0F), ui.d(48.0F))); TextView title = ui.text("个人资料", 17, 0xFFD6D6D6, true); title.setGravity(Gravity.CENTER); chat.addView(title, new LinearLayout.LayoutParams(0, ui.d(48.0F), 1.0F)); TextView more = ui.icon("more-filled", 22, 0xFFD6D6D6); more.setGravity(Gravity.CENTER); more.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES); more.setFocusable(true); NativeMessageUi.interactive(ui, more, 0xFF111111, 12, "更多资料操作"); more.setOnClickListener(view -> showActions(token)); chat.addView(more, new LinearLayout.LayoutParams(ui.d(44.0F), ui.d(48.0F))); chrome.removeViewAt(0); chrome.addView(chat, 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ui.d(52.0F)));
        ui.add(body, state, LinearLayout.LayoutParams.WRAP_CONTENT); LinearLayout card = ui.row(); card.setPadding(ui.d(14.0F), ui.d(16.0F), ui.d(14.0F), ui.d(16.0F)); card.setBackground(ui.bg(0xFF181818, 14, false));
        PublicAvatarView avatar = new PublicAvatarView(getActivity(), ui, 16); card.addView(avatar, new LinearLayout.LayoutParams(ui.d(96.0F), ui.d(96.0F)));
        // current(token) is passed to the avatar loader as a check so that a stale render can be
        // told apart.
        avatar.loadIdentity(host().runtime().api.socketClient(), Long.toString(target), user.optString("avatar"), () -> current(token));
        LinearLayout identity = ui.col(); TextView name = ui.text(MessagingStyle.identityName(Long.toString(target), display), 20, 0xFFD6D6D6, true); name.setSingleLine(true); name.setEllipsize(TextUtils.TruncateAt.END); ui.add(identity, name, 28);
        // The account falls back from username to account; its row is omitted when both are empty,
        // while the UID row is always shown.
        String account = user.optString("username", user.optString("account", "")); if (!account.isEmpty()) ui.add(identity, ui.text("账号    " + account, 14, 0xFF909090, false), 24); ui.add(identity, ui.text("UID    " + target, 14, 0xFF909090, false), 24); LinearLayout.LayoutParams identityParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F); identityParams.leftMargin = ui.d(14.0F); card.addView(identity, identityParams); ui.add(body, card, LinearLayout.LayoutParams.WRAP_CONTENT); ui.gap(body, 14);
        LinearLayout quickGroup = NativeMessageUi.group(ui);
        LinearLayout moments = NativeMessageUi.entry(ui, quickGroup, "社区分享", "discovery-share", () -> { if (current(token)) host().show(MomentsFragment.author(Long.toString(target)), true); });
        // The preview row is inserted just before the entry's last child and is filled
        // asynchronously by loadCommunityPreview.
        communityPreview = ui.row(); communityPreview.setGravity(Gravity.CENTER_VERTICAL); moments.addView(communityPreview, moments.getChildCount() - 1, new LinearLayout.LayoutParams(ui.d(126.0F), ui.d(56.0F)));
        loadCommunityPreview(token);
        // The owner's own profile is detected by comparing the session uid string with the target
        // as a string.
        ui.add(body, quickGroup, LinearLayout.LayoutParams.WRAP_CONTENT); ui.gap(body, 12); if (owner.stamp.uid.equals(Long.toString(target))) {
            // Reads and decodes the stored background off the main thread. The encoded bytes are
            // zeroed in finally whether decoding succeeds or throws. On the main thread, a stale
            // result is recycled at once; otherwise it replaces and recycles the previous bitmap,
            // and the view stays hidden when nothing was loaded.
            ImageView background = new ImageView(getActivity()); backgroundView = background; background.setScaleType(ImageView.ScaleType.CENTER_CROP); background.setContentDescription("本人本机主页背景"); background.setVisibility(View.GONE); background.setBackground(ui.bg(0xFF242424, 14, false)); background.setClipToOutline(true); ui.add(body, background, 160); Context appContext = host().runtime().storageContext(); String uid = owner.stamp.uid; new Thread(() -> { Bitmap bitmap = null; byte[] encoded = null; try { encoded = new ProfileBackgroundStore(appContext, uid).load(); if (encoded != null) bitmap = ProfileBackgroundStore.preview(encoded); } catch (Exception rejected) { /* the background simply stays hidden */ } finally { if (encoded != null) Arrays.fill(encoded, (byte) 0); } Bitmap loaded = bitmap; new Handler(Looper.getMainLooper()).post(() -> { if (!current(token)) { if (loaded != null) loaded.recycle(); return; } if (profileBackground != null) profileBackground.recycle(); profileBackground = loaded; background.setImageBitmap(loaded); background.setVisibility(loaded == null ? View.GONE : View.VISIBLE); }); }, "profile-background-read").start();
            // The return means the owner's page never gets the note, message or add-friend
            // controls, or a friend_status request.
            ui.add(body, ui.button("更换本机主页背景", false, () -> { if (current(token)) host().openDetail("profile-background", new Bundle()); }), 48); return;
        }
        LinearLayout metaGroup = ui.col(); metaGroup.setPadding(ui.d(14.0F), ui.d(2.0F), ui.d(14.0F), ui.d(2.0F)); metaGroup.setBackground(ui.bg(0xFF181818, 14, false));
        NativeMessageUi.entry(ui, metaGroup, "备注与分组", "tag", () -> { Bundle extras = new Bundle(); extras.putString("uid", Long.toString(target)); host().show(ContactNoteFragment.create(target), true); });
        // Friend status is requested here only for other users' profiles; the result feeds
        // showActions.
        ui.add(body, metaGroup, LinearLayout.LayoutParams.WRAP_CONTENT); ui.gap(body, 18); refreshFriendStatus(token);
        Button message = ui.button("发消息", true, () -> { if (current(token)) host().openChat("private", target, display); }); message.setTextSize(18.0F); message.setContentDescription("发消息"); message.setBackground(ui.actionBackground(true, 10)); ui.add(body, message, 56); ui.gap(body, 12);
        // friendSending is checked both on tap and on confirm, so a second dialog cannot start a
        // duplicate request while one is in flight.
        Button add = ui.button("添加为好友", false, () -> { if (!current(token) || friendSending) return; confirmation = new AlertDialog.Builder(getActivity()).setTitle("添加好友").setMessage("确认添加 " + display + "（UID " + target + "）为好友？").setNegativeButton("取消", null).setPositiveButton("确认", (dialog, id) -> {
                if (!current(token) || friendSending) return; friendSending = true;
                // friendSending is cleared whatever the outcome. On success, messagesChanged still
                // runs if the login is unchanged, even when the page is stale, and a stale page
                // under the same login only gets a hint in the status line. A current page shows
                // one of three notices: added, write result unknown, or the server message.
                host().runtime().api.post("api_new_im.php", "add_friend_by_uid", Collections.singletonMap("target_uid", Long.toString(target)), response -> { friendSending = false; if (response.status == LegacyApiClient.Status.SUCCESS && isAdded() && sessions != null && sessions.current(owner)) host().runtime().dashboard.messagesChanged(); if (!current(token)) { if (state != null && sessions != null && sessions.current(owner)) state.setText("请返回通讯录查看添加结果"); return; } host().notice("添加结果", response.status == LegacyApiClient.Status.SUCCESS ? "已添加好友" : response.status == LegacyApiClient.Status.UNKNOWN_WRITE_RESULT ? "添加结果暂未确认，请稍后查看通讯录。" : response.message); }); }).create(); confirmation.show(); PageTheme.dialog(confirmation); });
        // Stays hidden until the contact list proves the target is absent.
        add.setVisibility(View.GONE); ui.add(body, add, 48);
        // Any failed or malformed contact reply leaves the button hidden; it becomes visible only
        // when no friend entry has the target id.
        host().runtime().dashboard.post("api_new_im.php", "list_contacts", Collections.emptyMap(), response -> { if (!current(token) || response.status != LegacyApiClient.Status.SUCCESS || response.data == null) return; JSONArray friends = response.data.optJSONArray("friends"); if (friends == null) return; boolean exists = false; for (int index = 0; index < friends.length(); index += 1) { JSONObject friend = friends.optJSONObject(index); if (friend != null && friend.optLong("id") == target) exists = true; } add.setVisibility(exists ? View.GONE : View.VISIBLE); }); ui.gap(body, 12);
    }

    /**
     * Shows up to three media thumbnails from the author's feed, or the first post's text when no
     * media is found.
     */
    private void loadCommunityPreview(int token) {
        if (!current(token) || communityPreview == null) return; if (momentsMedia == null) momentsMedia = new MomentsMedia(host());
        // Old previews are removed only after a successful reply, so a failure keeps what is
        // shown. Both loops stop at three; for example, posts with 2 and 2 media give two
        // thumbnails from the first post and one from the second.
        host().runtime().api.post("api_moments_v3.php", "feed", MomentsFragment.fields("scope", "all", "author_id", Long.toString(target)), response -> { if (!current(token) || communityPreview == null || response.status != LegacyApiClient.Status.SUCCESS || response.data == null) return; communityPreview.removeAllViews(); JSONArray posts = response.data.optJSONArray("items"); if (posts == null) return; int added = 0; for (int index = 0; index < posts.length() && added < 3; index += 1) { JSONObject post = posts.optJSONObject(index); JSONArray media = post == null ? null : post.optJSONArray("media"); if (media == null) continue; for (int item = 0; item < media.length() && added < 3; item += 1) { JSONObject preview = media.optJSONObject(item); if (preview == null) continue; ImageView image = new ImageView(host()); image.setScaleType(ImageView.ScaleType.CENTER_CROP); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ui.d(38.0F), ui.d(38.0F)); params.rightMargin = ui.d(4.0F); communityPreview.addView(image, params); momentsMedia.image(image, preview.optString("id"), true, () -> current(token)); added += 1; } } if (added == 0 && posts.length() > 0) { JSONObject post = posts.optJSONObject(0); if (post != null) { TextView text = ui.text(post.optString("content"), 13, 0xFF909090, false); text.setMaxLines(2); text.setEllipsize(TextUtils.TruncateAt.END); communityPreview.addView(text, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)); } } });
    }

    /**
     * Skipped for the owner's own profile. The flags are set only when the reply echoes the target
     * uid and is_friend is a real Boolean, so any other reply leaves removal unavailable.
     */
    private void refreshFriendStatus(int token) {
        if (!current(token) || owner.stamp.uid.equals(Long.toString(target))) return;
        host().runtime().api.post("api_new_im.php", "friend_status", Collections.singletonMap("target_uid", Long.toString(target)), response -> {
            if (current(token) && response.status == LegacyApiClient.Status.SUCCESS && response.data != null && response.data.optLong("target_uid") == target && response.data.opt("is_friend") instanceof Boolean) { friendKnown = true; friendExists = response.data.optBoolean("is_friend"); }
        });
    }

    /**
     * Menu indexes 0 and 1 are fixed, and any other index means removal, which is offered only
     * when the friendship is known to exist.
     */
    private void showActions(int token) {
        if (!current(token)) return; List<String> options = new ArrayList<>(Arrays.asList("刷新资料", "查看联系人分组")); if (friendKnown && friendExists && !owner.stamp.uid.equals(Long.toString(target))) options.add("删除好友");
        // The previous dialog is dismissed first. The dialog returned by FriendRemoval is kept in
        // confirmation so that later dismissals close it, and a successful removal reloads with
        // fresh data.
        dismiss(); confirmation = new AlertDialog.Builder(getActivity()).setItems(options.toArray(new String[0]), (dialog, index) -> { if (!current(token)) return; if (index == 0) load(true); else if (index == 1) host().openDetail("contact-groups", new Bundle()); else confirmation = FriendRemoval.confirm(host(), target, () -> current(token), () -> load(true)); }).show();
    }

    private void dismiss() { if (confirmation != null) confirmation.dismiss(); confirmation = null; }
    /**
     * Reacts only when the login differs from the captured one. Deactivating and bumping the
     * generation stops every pending callback from touching the view.
     */
    @Override public void changed() { if (sessions != null && !sessions.current(owner)) { active = false; generation += 1; friendSending = false; dismiss(); if (body != null) shell("登录已变化，请重新进入个人主页"); } }
    /**
     * While paused, active is false, so current rejects every callback.
     */
    @Override public void onPause() { active = false; dismiss(); super.onPause(); }
    /**
     * Resumes only under the same login. generation is unchanged, so callbacks from before the
     * pause become valid again. A rendered page refreshes only friend status and the preview;
     * otherwise it loads in full.
     */
    @Override public void onResume() { super.onResume(); if (sessions != null && !active && sessions.current(owner)) { active = true; if (rendered) { refreshFriendStatus(generation); loadCommunityPreview(generation); } else load(); } }
    /**
     * Releases the media loader and background bitmap and bumps the generation. It unregisters the
     * listener and nulls the view references, so late callbacks fail current and changed() skips
     * shell.
     */
    @Override public void onDestroyView() { if (momentsMedia != null) { momentsMedia.close(); momentsMedia = null; } communityPreview = null; active = false; generation += 1; dismiss(); if (backgroundView != null) backgroundView.setImageDrawable(null); if (profileBackground != null) { profileBackground.recycle(); profileBackground = null; } if (sessions != null) sessions.removeListener(this); sessions = null; owner = null; body = null; chrome = null; state = null; super.onDestroyView(); }
}
