/*
 * Routes each card's "<prefix>-detail" to a wallet page and its "<prefix>-ledger" to a ledger
 * page, and "asset-ledger-all" to one ledger across every listed card. The ledger asks the account
 * API for pages under a "before_id" cursor and checks a whole page before it draws any row. It
 * keeps every id drawn since the last load, so a repeated id is rejected. load resets that state
 * and asks with cursor "0"; each accepted page with has_more moves the cursor to its last id and
 * adds a load-more button that fetches the next page.
 */
package com.miretia.nativev3.ui.details;

import android.app.Fragment;
import android.os.Bundle;
import android.widget.Button;

import com.miretia.nativev3.domain.AssetNames;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Card wallets and the signed-in user's card ledgers. */
public final class AssetPages {
    /**
     * CODES and PREFIXES are parallel: index i pairs a card code with its route prefix, so both
     * arrays must keep the same length and order.
     */
    private static final String[] CODES = {"UA", "UB", "TOKEN", "HONG"};
    private static final String[] PREFIXES = {"ua", "ub", "token", "hong"};

    private AssetPages() {}

    public static String name(String code) { return AssetNames.name(code); }

    public static Fragment create(String route, Bundle args) {
        for (int i = 0; i < CODES.length; i++) {
            // For example, "token-detail" matches at i = 2 and opens the TOKEN wallet, while
            // "ub-ledger" matches at i = 1 and opens the UB ledger.
            if (route.equals(PREFIXES[i] + "-detail")) return CardAssetPage.create(CODES[i], "wallet");
            if (route.equals(PREFIXES[i] + "-ledger")) return Ledger.create(CODES[i], args);
        }
        // Any route not matched here yields null.
        return route.equals("asset-ledger-all") ? Ledger.create("ALL", args) : null;
    }

    /** Newest-first ledger of one card, or of all cards, paged by a strictly falling id cursor. */
    public static final class Ledger extends RightsScreen {
        /**
         * Ids drawn since the last load; used to reject repeats and to tell whether anything has
         * been shown yet.
         */
        private final Set<String> seen = new HashSet<>();
        /**
         * Cursor for the next request; "0" asks for the newest page.
         */
        private String before = "0";
        private Button more;

        static Ledger create(String code, Bundle args) {
            Ledger page = new Ledger();
            // Works on a copy, so adding asset_code leaves the caller's bundle as it was; a null
            // bundle gets a fresh one.
            Bundle values = args == null ? new Bundle() : new Bundle(args);
            values.putString("asset_code", code);
            page.setArguments(values);
            return page;
        }

        /**
         * With no asset_code argument, the page acts as the all-cards ledger.
         */
        private String code() { return scope().getString("asset_code", "ALL"); }

        @Override protected String title() { return code().equals("ALL") ? "资产收支明细" : name(code()) + "使用明细"; }

        @Override protected void load() {
            resetLedgerBatch();
            // Clearing seen and resetting the cursor to "0" makes a reload start from the newest
            // page, with no id counted as a repeat.
            clear(); seen.clear(); before = "0"; more = null;
            fetch();
        }

        private void fetch() {
            // The cursor sent and the signed-in uid are captured before the call, so the checks
            // compare against this request even if before changes meanwhile.
            String requested = before, uid = host().runtime().sessions.capture().stamp.uid;
            read("api_account_v3.php", "own_wallet_ledger", fields("asset_code", code(), "before_id", requested), body -> {
                JSONArray rows = body.optJSONArray("items");
                // Rejects the whole page unless it is read-only, belongs to this uid, has an items
                // array of at most 30 rows and a boolean has_more.
                if (!Boolean.TRUE.equals(body.opt("read_only")) || !uid.equals(body.optString("owner_uid"))
                        || rows == null || rows.length() > 30 || !(body.opt("has_more") instanceof Boolean))
                    throw new JSONException("Asset ledger page");
                // Ids must fall strictly below the cursor and each other; a rejected page changes nothing.
                String previous = requested.equals("0") ? null : requested;
                // Example: with cursor "500", rows 480 then 470 pass; rows 470 then 480 fail,
                // because 480 is not below 470.
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject row = rows.getJSONObject(i);
                    String id = row.getString("id"), asset = row.getString("asset_code");
                    // An id must be 1 to 20 digits with no leading zero, so BigInteger compares
                    // it, since 20 digits can exceed a long. It must not have been drawn already,
                    // and its card must be this page's card or, for ALL, one of CODES.
                    if (!id.matches("[1-9][0-9]{0,19}") || seen.contains(id) || (previous != null && new BigInteger(id).compareTo(new BigInteger(previous)) >= 0)
                            || !(code().equals("ALL") ? Arrays.asList(CODES).contains(asset) : code().equals(asset)))
                        throw new JSONException("Asset ledger row");
                    // By the end of the loop, previous holds the last and smallest id of the page.
                    previous = id;
                }
                boolean hasMore = body.getBoolean("has_more");
                // When more pages exist, the page must be non-empty and next_before must equal its
                // last id, so the next request continues directly below it.
                if (hasMore && (rows.length() == 0 || !body.optString("next_before").equals(previous)))
                    throw new JSONException("Asset ledger cursor");
                // Views change only after every check has passed. The old button is removed so the
                // new one lands after the new rows.
                if (more != null) content.removeView(more);
                for (int i = 0; i < rows.length(); i++) draw(rows.getJSONObject(i));
                // seen is still empty only when no row has been drawn since load, so the empty
                // note appears only then.
                if (seen.isEmpty()) empty("暂无" + (code().equals("ALL") ? "卡片" : name(code())) + "收支记录");
                // The cursor advances only when has_more is true; otherwise it stays where it was.
                before = hasMore ? previous : before;
                // A press is ignored while a request is running.
                if (hasMore) { more = ui.button("加载更多", false, () -> { if (!requesting) fetch(); }); ui.add(content, more, 48); }
                else if (!seen.isEmpty()) hint("已读取全部记录；卡片数量不代表现金余额或可提现金额。");
            });
        }

        /**
         * Marks the id as seen, then adds a ledger row whose press opens the full record.
         */
        private void draw(JSONObject row) throws JSONException {
            String id = row.getString("id"), asset = row.getString("asset_code");
            seen.add(id);
            String details = "记录编号：" + id + "\n卡片：" + name(asset) + "\n变动数量：" + decimal(row, "amount")
                    + "\n记录后数量：" + decimal(row, "balance_after") + "\n记录类型：" + text(row, "entry_type")
                    + "\n说明：" + text(row, "remark") + "\n时间：" + text(row, "created_at");
            // The summary shows the signed amount and card name; the remark is used, falling back
            // to the entry type.
            ledgerRow(content, signed(decimal(row, "amount"), true) + " " + name(asset), row.optString("remark", row.optString("entry_type")),
                    text(row, "created_at"), null, () -> ledgerDetails(name(asset) + "记录 #" + id, details));
        }
    }
}
