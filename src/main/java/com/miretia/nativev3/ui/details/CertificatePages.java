/*
 * Answers the "shareholder-certificate" route with the signed-in user's original certificate and a
 * form to check a certificate number. load fetches the user's own record, requires a read-only
 * answer for this uid, and draws the record or an empty note. It then adds the verifier card every
 * time. verify checks the number's format locally, asks the server, and replaces the verifier's
 * result with the record returned.
 */
package com.miretia.nativev3.ui.details;

import android.app.Fragment;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.miretia.nativev3.domain.OriginalCertificate;

import java.util.Collections;

import org.json.JSONException;

/** The signed-in user's original certificate, and a check of any certificate number. */
public final class CertificatePages {
    private CertificatePages() {}

    public static Fragment create(String route, Bundle args) {
        if (!"shareholder-certificate".equals(route)) return null;
        Fragment page = new Certificate();
        page.setArguments(args == null ? new Bundle() : new Bundle(args));
        return page;
    }

    public static final class Certificate extends RightsScreen {
        /**
         * Result area of the current verifier card; each load builds a new one.
         */
        private LinearLayout result;

        @Override protected String title() { return "资格与证书"; }

        @Override protected void load() {
            resetLedgerBatch();
            clear();
            // The uid is taken before the request so the answer is matched to the account that
            // asked.
            String uid = host().runtime().sessions.capture().stamp.uid;
            read("api_account_v3.php", "shareholder_certificate", Collections.emptyMap(), data -> {
                // Only a read-only answer for this account is shown; a missing record is said so.
                if (!Boolean.TRUE.equals(data.opt("read_only")) || !uid.equals(data.optString("owner_uid")))
                    throw new JSONException("Certificate owner mismatch");
                // A null certificate means no record, so own stays null and the empty note is
                // shown.
                OriginalCertificate own = data.isNull("certificate") ? null : new OriginalCertificate(data.getJSONObject("certificate"));
                // The page is cleared again on the answer, so only views built from this response
                // remain.
                clear();
                if (own == null) empty("未查到本人原资格证书记录");
                else show(card(), own);
                verifier();
                hint("证书仅展示原登记记录，查验不会补发、修复或重新核定资格与付款。");
            });
        }

        private void show(LinearLayout card, OriginalCertificate value) {
            fact(card, "证书编号", value.number);
            // A valid certificate shows as effective; otherwise its status is turned into text.
            fact(card, "当前效力", value.valid ? "有效" : status(value.status));
            fact(card, "资格依据", value.basis);
            fact(card, "规则版本", value.rule);
            fact(card, "签发日期", value.issuedDate);
        }

        private void verifier() {
            LinearLayout card = card();
            ui.add(card, ui.text("查验证书", 16, 0xFFD6D6D6, true), -2);
            EditText number = ui.field("填写证书编号", false, false);
            ui.add(card, number, -2);
            ui.gap(card, 8);
            // The number is trimmed before it is checked.
            ui.add(card, ui.button("查验", true, () -> verify(number.getText().toString().trim())), 48);
            result = ui.col();
            ui.add(card, result, -2);
        }

        private void verify(String number) {
            // Ignored while another request runs or when the page is not resumed.
            if (requesting || !isResumed()) return;
            // Accepts 1 to 64 letters, digits, underscores or hyphens; for example "AB-12" passes
            // and "AB 12" fails.
            if (!number.matches("[A-Za-z0-9_-]{1,64}")) { state.setText("请填写正确的证书编号"); return; }
            // The result area is captured now, so a late answer writes into the card that existed
            // when it was asked.
            LinearLayout target = result;
            read("api_account_v3.php", "original_certificate_verify", fields("certificate_no", number), data -> {
                OriginalCertificate found = new OriginalCertificate(data);
                // The answer must echo the number asked for, or nothing is drawn.
                if (!number.equals(found.number)) throw new JSONException("Certificate number mismatch");
                // A new result replaces the previous one.
                target.removeAllViews();
                ui.gap(target, 8);
                show(target, found);
            });
        }
    }
}
