package com.miretia.nativev3.ui.details;

import android.app.Fragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.miretia.nativev3.domain.DecimalAmount;
import com.miretia.nativev3.net.LegacyApiClient;
import com.miretia.nativev3.session.SessionManager;

import com.miretia.nativev3.ui.Ui;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Read-only referral and recommendation record pages. */
public final class ReferralPages {
    public static Fragment create(String key, Bundle extras) {
        if (!key.equals("direct-refs") && !key.equals("ref-detail")) {
            return null;
        }
        Records records = new Records();
        records.setArguments(extras);
        return records;
    }

    public static final class Records extends RightsScreen implements SessionManager.Listener {
        private SessionManager sessions;
        private SessionManager.Capture owner;
        private TextView inviteState;
        private Button copyCode;
        private Button copyLink;
        private boolean paused;
        private int inviteEpoch;
        private String inviteCode = "";
        private String inviteLink = "";

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle state) {
            sessions = host().runtime().sessions;
            sessions.addListener(this);
            paused = false;
            return super.onCreateView(inflater, parent, state);
        }

        @Override
        protected String title() {
            return scope().containsKey("ref_user_id") ? "原注册归属记录" : "本人邀请与推荐记录";
        }

        @Override
        protected void load() {
            if (paused || sessions == null) return;
            wipeInvite();
            owner = sessions.capture();
            if (owner == null) {
                clear();
                state.setText("请重新登录后查看本人记录");
                return;
            }
            read("api_app.php", "get_reward_detail", Collections.emptyMap(), data -> {
                if (paused || !sessions.current(owner)) return;
                JSONArray level1 = data.optJSONArray("list");
                if (level1 == null) throw new JSONException("referrals absent");
                clear();
                String selected = scope().getString("ref_user_id", "");
                if (selected.isEmpty()) inviteCard();
                Set<String> seen = new HashSet<>();
                boolean found = false;
                for (int i = 0; i < level1.length(); i++) {
                    JSONObject item = level1.getJSONObject(i);
                    String id = item.optString("user_id", "");
                    if (!id.matches("[1-9][0-9]*") || !seen.add(id)) {
                        throw new JSONException("referral identity invalid");
                    }
                    if (selected.isEmpty() || selected.equals(id)) {
                        found = true;
                        LinearLayout card = card();
                        ui.add(card, ui.text(item.optString("user_name", "原注册归属用户"), 18, Ui.INK, true), -2);
                        fact(card, "原用户标识", id);
                        fact(card, "原注册时间", text(item, "created_at"));
                        if (!"UA".equals(item.optString("asset_code"))) {
                            throw new JSONException("referral reward asset unknown");
                        }
                        fact(card, "本人原奖励 · 福利卡", amount(item.optString("reward", "")));
                        if (selected.isEmpty()) {
                            nav(card, "核对这笔原归属", null, "ref-detail", args("ref_user_id", id));
                        }
                    }
                }
                if (!found) {
                    empty(selected.isEmpty()
                            ? "本次未返回本人直接推荐原记录"
                            : "所选原归属本次未返回，请回列表核对");
                }
                if (level1.length() >= 100) {
                    hint("原接口本次最多返回100名直接推荐用户，更早记录未完整读取。");
                }
                hint("这里只核对原注册归属与本人的原奖励记录，不新授推广资格、不补发奖励、不推算未来收益。");
                if (selected.isEmpty()) readInvite();
            });
        }

        private void inviteCard() {
            LinearLayout card = card();
            ui.add(card, ui.text("本人原邀请信息", 18, Ui.INK, true), -2);
            inviteState = ui.readState("", 14, Ui.MUTED, false);
            ui.add(card, inviteState, -2);
            copyCode = ui.button("复制邀请码", false, () -> copy(false));
            copyLink = ui.button("复制原推广链接", false, () -> copy(true));
            copyCode.setEnabled(false);
            copyLink.setEnabled(false);
            ui.add(card, copyCode, 48);
            ui.add(card, copyLink, 48);
            ui.add(card, ui.button("重新核对邀请信息", false, () -> {
                if (foreground()) readInvite();
            }), 48);
        }

        private void readInvite() {
            wipeInvite();
            int request = generation;
            int read = inviteEpoch;
            SessionManager.Capture current = owner;
            if (current == null || sessions == null || !sessions.current(current) || paused || inviteState == null) return;
            inviteState.setText("正在核对本人原邀请码…");
            try {
                host().runtime().api.post("api_app.php", "get_user_profile", Collections.emptyMap(), response -> {
                    if (!isAdded() || paused || request != generation || read != inviteEpoch || sessions == null
                            || !sessions.current(current) || inviteState == null) return;
                    if (response.status != LegacyApiClient.Status.SUCCESS || response.data == null) {
                        inviteState.setText("邀请信息未能核实，请重新核对。");
                        return;
                    }
                    try {
                        JSONObject data = response.data;
                        String userId = data.optString("id", data.optString("uid", ""));
                        if (!current.stamp.uid.equals(userId)
                                || (data.has("uid") && !data.isNull("uid")
                                && !current.stamp.uid.equals(data.optString("uid")))) {
                            throw new JSONException("profile owner mismatch");
                        }
                        inviteCode = trimOriginal(string(data, "invite_code"))
                                .toUpperCase(Locale.ROOT);
                        if (inviteCode.length() > 512 || hasControl(inviteCode)) {
                            throw new JSONException("invite code invalid");
                        }
                        String nickname = string(data, "display_name");
                        String name = trimOriginal(nickname.isEmpty() ? string(data, "username") : nickname);
                        if (name.length() > 1024 || hasControl(name)) {
                            throw new JSONException("invite name invalid");
                        }
                        inviteLink = inviteCode.isEmpty() || name.isEmpty() ? "" : "https://invite.example/1/public/register.html?ref=" + Uri.encode(inviteCode, "-_.!~*'()") + "&name=" + Uri.encode(name, "-_.!~*'()");
                        copyCode.setEnabled(!inviteCode.isEmpty());
                        copyLink.setEnabled(!inviteLink.isEmpty());
                        inviteState.setText(inviteCode.isEmpty()
                                ? "服务器未返回本人现有邀请码。"
                                : inviteLink.isEmpty()
                                ? "原邀请码：" + inviteCode + "\n缺少原昵称，暂不能复制推广链接。"
                                : "原邀请码：" + inviteCode + "\n推广链接沿用旧版固定地址及本人原资料生成。");
                    } catch (Exception ignored) {
                        wipeInvite();
                        inviteState.setText("本人邀请信息未核实，暂不能复制。");
                    }
                });
            } catch (IllegalArgumentException | IllegalStateException ignored) {
                inviteState.setText("邀请信息服务暂不可用，请重新核对。");
            }
        }

        private boolean foreground() {
            return isAdded() && isResumed() && !paused && host() != null && getActivity().hasWindowFocus()
                    && sessions != null && sessions.current(owner);
        }

        private void copy(boolean linkValue) {
            if (!foreground()) return;
            String value = linkValue ? inviteLink : inviteCode;
            if (value.isEmpty()) return;
            ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard == null) {
                Toast.makeText(getActivity(), "系统剪贴板不可用", Toast.LENGTH_SHORT).show();
                return;
            }
            try {
                clipboard.setPrimaryClip(ClipData.newPlainText(linkValue ? "本人原推广链接" : "本人原邀请码", value));
                Toast.makeText(getActivity(), linkValue ? "推广链接已复制" : "邀请码已复制", Toast.LENGTH_SHORT).show();
            } catch (RuntimeException ignored) {
                Toast.makeText(getActivity(), "未能复制，请稍后重试", Toast.LENGTH_SHORT).show();
            }
        }

        private void wipeInvite() {
            inviteEpoch++;
            inviteCode = "";
            inviteLink = "";
            if (copyCode != null) copyCode.setEnabled(false);
            if (copyLink != null) copyLink.setEnabled(false);
        }

        @Override
        public void changed() {
            generation++;
            requesting = false;
            wipeInvite();
            owner = null;
            if (content != null) clear();
            if (state != null) state.setText("账号已变化，请重新进入本人邀请记录");
        }

        @Override
        public void onPause() {
            paused = true;
            generation++;
            requesting = false;
            wipeInvite();
            if (content != null) clear();
            super.onPause();
        }

        @Override
        public void onResume() {
            super.onResume();
            if (paused && content != null) {
                paused = false;
                load();
            }
        }

        @Override
        public void onDestroyView() {
            wipeInvite();
            if (sessions != null) sessions.removeListener(this);
            sessions = null;
            owner = null;
            copyCode = copyLink = null;
            inviteState = null;
            super.onDestroyView();
        }

        private static String string(JSONObject root, String key) throws JSONException {
            Object value = root.opt(key);
            if (value == null || value == JSONObject.NULL) return "";
            if (value instanceof String) return (String) value;
            throw new JSONException("text field required");
        }

        private static boolean hasControl(String value) {
            for (int i = 0; i < value.length(); i++) {
                char ch = value.charAt(i);
                if (Character.isISOControl(ch)) return true;
                if (Character.isHighSurrogate(ch)) {
                    if (++i >= value.length() || !Character.isLowSurrogate(value.charAt(i))) return true;
                } else if (Character.isLowSurrogate(ch)) return true;
            }
            return false;
        }

        private static String trimOriginal(String value) {
            int start = 0;
            int end = value.length();
            while (start < end && space(value.charAt(start))) start++;
            while (end > start && space(value.charAt(end - 1))) end--;
            return value.substring(start, end);
        }

        private static boolean space(char value) {
            return value == '\t' || value == '\n' || value == '\u000B' || value == '\f'
                    || value == '\r' || Character.isSpaceChar(value) || value == '\uFEFF';
        }

        private static String amount(String value) {
            if (value.isEmpty() || value.equals("--")) return "原记录未给出数值";
            if (!value.matches("-?(?:[0-9]+|[0-9]{1,3}(?:,[0-9]{3})+)(?:\\.[0-9]+)?")) return "格式待核对";
            try {
                return DecimalAmount.parse(value.replace(",", "")).plain();
            } catch (Exception ignored) {
                return "格式待核对";
            }
        }
    }
}
