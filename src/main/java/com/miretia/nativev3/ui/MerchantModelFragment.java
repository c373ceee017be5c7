/*
 * Settings screen where a shop owner sets the model protocol, endpoint, model name, API key and an
 * auto-reply switch, stored per user and shop in the same BusinessConfigDraft that
 * MerchantModelClient reads. onCreateView builds the form, fills it from the store and wires the
 * save, test and remove buttons. save writes the form, and for a test it runs one question through
 * a fresh client. Button actions and async replies first pass current(), which ties them to the
 * session captured at creation and to a generation counter that onStop bumps, so late results for
 * a stopped screen are dropped.
 */
package com.miretia.nativev3.ui;

import android.app.AlertDialog;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.miretia.nativev3.publiclive.BusinessConfigDraft;
import com.miretia.nativev3.publiclive.PublicLiveRepository;
import com.miretia.nativev3.session.SessionManager;
import com.miretia.nativev3.support.SupportTextDraftStore;

import java.io.IOException;

import org.json.JSONObject;

public final class MerchantModelFragment extends Fragment {
    private Spinner protocol;
    private EditText endpoint, model;
    private EditText key;
    private Switch enabled;
    private TextView state;
    private BusinessConfigDraft store;
    private PublicLiveRepository repo;
    private MerchantModelClient client;
    private SessionManager.Capture owner;
    private String shop;
    private boolean active;
    /**
     * Bumped in onStop; any token captured before then no longer matches.
     */
    private int generation;

    /**
     * Copies the arguments so later puts or removes on the caller's bundle don't reach the
     * fragment. A null source gives an empty bundle.
     */
    public static Fragment create(Bundle source) {
        MerchantModelFragment fragment = new MerchantModelFragment();
        fragment.setArguments(source == null ? new Bundle() : new Bundle(source));
        return fragment;
    }
    /**
     * True only while the screen is started and attached, the token is the latest generation and
     * the session captured in onCreateView is still current. A session change therefore blocks
     * every write.
     */
    private boolean current(int token) { return active && isAdded() && token == generation && owner != null && repo.runtime().sessions.current(owner); }
    private MainActivity host() { return (MainActivity) getActivity(); }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle saved) {
        active = true;
        repo = PublicLiveRepository.shared(host());
        // The session is captured once. Its uid scopes the store, and a null capture leaves the
        // page showing only the status text.
        owner = repo.runtime().sessions.capture();
        shop = getArguments().getString("shop_id", "");
        Ui ui = new Ui(host());
        LinearLayout page = ui.col();
        page.setPadding(ui.d(16), 0, ui.d(16), ui.d(24));
        page.setBackgroundColor(0xFF111111);
        ui.add(page, ui.pageHeader("\u6a21\u578b\u63a5\u53e3", () -> getFragmentManager().popBackStack()), 48);
        state = ui.status(page, "");
        // The shop id must be 1 to 19 digits with no leading zero. Otherwise the form is never
        // built and store stays null.
        if (owner == null || !shop.matches("[1-9][0-9]{0,18}")) { state.setText("\u8bf7\u4ece\u81ea\u5df1\u7684\u5e97\u94fa\u5de5\u4f5c\u53f0\u8fdb\u5165"); return ui.scroll(page); }
        // Uses the same "model_" + shop store name as MerchantModelClient's settings, so whatever
        // is saved here is what answer loads.
        store = new BusinessConfigDraft(host().runtime().storageContext(), owner.stamp.uid, "model_" + shop);
        LinearLayout form = NativeMessageUi.group(ui);
        protocol = new Spinner(host());
        // The spinner order matches the protocol array in save and the selection mapping below:
        // index 0 is chat, 1 is claude and 2 is gemini.
        protocol.setAdapter(new ArrayAdapter<>(host(), android.R.layout.simple_spinner_dropdown_item,
                new String[]{"\u901a\u7528\u5bf9\u8bdd\u63a5\u53e3", "Claude Messages", "Gemini GenerateContent"}));
        ui.add(form, protocol, 52);
        endpoint = ui.field("HTTPS \u5b8c\u6574\u63a5\u53e3\u5730\u5740", false, false);
        endpoint.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_URI);
        ui.add(form, endpoint, 56);
        model = ui.field("\u6a21\u578b\u540d\u79f0", false, false);
        ui.add(form, model, 56);
        // setSaveEnabled(false) keeps the typed key out of the view's saved state. A stored key is
        // never shown back; the hint only says one exists.
        key = ui.field("API \u5bc6\u94a5", true, false); key.setSaveEnabled(false); ui.add(form, key, 56);
        enabled = new Switch(host());
        enabled.setText("\u81ea\u52a8\u56de\u7b54\u672a\u5339\u914d\u7684\u7559\u8a00");
        enabled.setTextSize(16);
        ui.add(form, enabled, 56);
        ui.add(page, form, -2);
        ui.gap(page, 16);
        ui.add(page, ui.button("\u4fdd\u5b58\u63a5\u53e3", true, () -> save(false)), 48);
        ui.gap(page, 8);
        ui.add(page, ui.button("\u6d4b\u8bd5\u8fde\u63a5", false, () -> save(true)), 48);
        ui.gap(page, 8);
        ui.add(page, ui.button("\u79fb\u9664\u63a5\u53e3", false, () -> new AlertDialog.Builder(host())
                .setTitle("\u79fb\u9664\u672c\u5e97\u6a21\u578b\u63a5\u53e3\uff1f").setMessage("\u672c\u673a\u95ee\u7b54\u548c\u8bb2\u89e3\u7d20\u6750\u4f1a\u4fdd\u7559\u3002")
                .setNegativeButton("\u53d6\u6d88", null).setPositiveButton("\u79fb\u9664", (d, n) -> {
                    // Passing generation itself makes the token check always match, so only the
                    // active, attached and session conditions apply here.
                    if (!current(generation)) return;
                    // Saves an empty config, so a later answer sees enabled as false and replies
                    // empty. Any test client is also closed.
                    try { store.save(new JSONObject()); if (client != null) { client.close(); client = null; } endpoint.setText(""); model.setText("");
                    key.setText(""); key.setHint("API \u5bc6\u94a5"); enabled.setChecked(false); state.setText("\u63a5\u53e3\u5df2\u79fb\u9664"); }
                        catch (Exception e) { state.setText("\u672a\u80fd\u79fb\u9664\uff0c\u8bf7\u91cd\u8bd5"); }
                }).show()), 48);
        ui.gap(page, 16);
        LinearLayout notice = NativeMessageUi.group(ui);
        TextView text = ui.text("\u5bc6\u94a5\u4ec5\u52a0\u5bc6\u4fdd\u5b58\u5728\u5f53\u524d\u8bbe\u5907\u3002\u542f\u7528\u540e\uff0c\u7559\u8a00\u4e0e\u672c\u5e97\u8bb2\u89e3\u8d44\u6599\u4f1a\u53d1\u9001\u81f3\u4f60\u586b\u5199\u7684\u670d\u52a1\u5546\uff0c\u5e76\u53ef\u80fd\u4ea7\u751f\u63a5\u53e3\u8d39\u7528\u3002", 13, 0xFF909090, false);
        text.setPadding(ui.d(16), ui.d(12), ui.d(16), ui.d(12));
        ui.add(notice, text, -2);
        ui.add(page, notice, -2);
        try {
            JSONObject c = store.load();
            String p = c.optString("protocol");
            // An unknown or missing protocol falls back to index 0.
            protocol.setSelection(p.equals("claude") ? 1 : p.equals("gemini") ? 2 : 0);
            endpoint.setText(c.optString("endpoint")); model.setText(c.optString("model")); enabled.setChecked(c.optBoolean("enabled"));
            key.setHint(c.optString("key").isEmpty() ? "API \u5bc6\u94a5" : "\u5bc6\u94a5\u5df2\u4fdd\u5b58\uff0c\u7559\u7a7a\u4fdd\u7559");
        } catch (Exception e) { state.setText("\u914d\u7f6e\u672a\u80fd\u8bfb\u53d6\uff0c\u8bf7\u91cd\u65b0\u4fdd\u5b58"); }
        return ui.scroll(page);
    }

    /**
     * Merges the form into the stored config rather than replacing it, so a blank key field keeps
     * the stored key. Validation runs only when the switch is on or a test is requested, so an
     * incomplete disabled config can still be saved.
     */
    private void save(boolean test) {
        int token = generation;
        if (!current(token)) return;
        try {
            JSONObject c = store.load();
            String typed = key.getText().toString();
            if (!typed.isEmpty()) c.put("key", typed);
            c.put("protocol", new String[]{"chat", "claude", "gemini"}[protocol.getSelectedItemPosition()]).put("endpoint", endpoint.getText().toString().trim())
                    .put("model", model.getText().toString().trim()).put("enabled", enabled.isChecked());
            if (c.optBoolean("enabled") || test) MerchantModelClient.validate(c);
            store.save(c);
            key.setText(""); key.setHint("\u5bc6\u94a5\u5df2\u4fdd\u5b58\uff0c\u7559\u7a7a\u4fdd\u7559"); state.setText("\u5df2\u4fdd\u5b58");
            if (!test) return;
            // Each test replaces the previous client and closes it, so that client's pending reply
            // is dropped.
            if (client != null) client.close();
            client = new MerchantModelClient(host().runtime().storageContext(), owner.stamp.uid, shop);
            // The shop's workbench draft supplies the script and FAQ for the test prompt.
            JSONObject doc = new SupportTextDraftStore(host().runtime().storageContext(), owner.stamp.uid, "workbench_shop_" + shop).load();
            state.setText("\u6b63\u5728\u6d4b\u8bd5\u2026");
            // The reply can come synchronously on this thread or later on an OkHttp thread, so it
            // is always posted to the main looper. There, current(token) drops it if the screen
            // has stopped since.
            client.answer("\u8bf7\u7528\u4e00\u53e5\u8bdd\u4ecb\u7ecd\u672c\u5e97\u3002", doc, true, (answer, error) -> new Handler(Looper.getMainLooper()).post(() -> {
                if (current(token)) state.setText(error.isEmpty() ? answer : error);
            }));
        } catch (Exception e) { state.setText(e instanceof IOException ? e.getMessage() : "\u914d\u7f6e\u672a\u4fdd\u5b58\uff0c\u8bf7\u68c0\u67e5\u586b\u5199\u5185\u5bb9"); }
    }

    /**
     * Re-enables current() after a stop; tokens from before the stop still fail because generation
     * has moved on.
     */
    @Override public void onStart() { super.onStart(); active = true; }

    @Override public void onStop() {
        // Bumping generation invalidates every pending token, closing the client silences its
        // network reply, and clearing the field drops any typed but unsaved key.
        active = false; generation++;
        if (client != null) { client.close(); client = null; }
        if (key != null) key.setText(""); super.onStop();
    }
}
