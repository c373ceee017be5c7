/*
 * Builds the signed-in user's own card screen from the session captured when the view is created.
 * The screen shows the uid, a QR code encoding the profile web link for that uid, and buttons to
 * copy the uid, share a card image and open the personal invite code. The QR bitmap is drawn
 * module by module, and a share card is composed from it once, up front. Each button first checks
 * valid(), so it does nothing once the fragment is detached or the captured session is no longer
 * current.
 */
package com.miretia.nativev3.ui;

import android.app.Fragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miretia.nativev3.domain.ProfileSharePolicy;
import com.miretia.nativev3.session.SessionManager;

import io.nayuki.qrcodegen.QrCode;

import java.util.Arrays;

public final class OwnProfileCardFragment extends Fragment {
    private SessionManager.Capture owner;
    private Bitmap qrBitmap, shareBitmap;
    private MainActivity host() { return (MainActivity) getActivity(); }
    /**
     * True only while attached and the session captured in onCreateView is still the current one.
     */
    private boolean valid() { return isAdded() && owner != null && host().runtime().sessions.current(owner); }
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved) {
        Ui ui = new Ui(getActivity());
        owner = host().runtime().sessions.capture();
        LinearLayout root = ui.col(); root.setPadding(ui.d(16), uiTop(ui), ui.d(16), ui.d(24));
        root.setBackgroundColor(0xFF111111);
        ui.add(root, ui.pageHeader("我的二维码", () -> getFragmentManager().popBackStack()), 48);
        // Without a session only the header is shown: no QR code, bitmaps or buttons.
        if (owner == null) return root;
        String link = ProfileSharePolicy.webLink(owner.stamp.uid);
        LinearLayout content = ui.col(); content.setGravity(Gravity.CENTER_HORIZONTAL);
        ui.gap(content, 32);
        TextView uid = ui.text("热爱号 " + owner.stamp.uid, 18, 0xFFD6D6D6, true);
        uid.setGravity(Gravity.CENTER); ui.add(content, uid, 36);
        ui.gap(content, 18);
        QrCode qr = QrCode.encodeText(link, QrCode.Ecc.MEDIUM);
        // A four-module white quiet zone on each side and ten pixels per module; a size-21 symbol
        // gives (21 + 8) × 10 = 290 pixels square.
        final int quiet = 4, scale = 10, pixels = (qr.size + quiet * 2) * scale;
        Bitmap bitmap = Bitmap.createBitmap(pixels, pixels, Bitmap.Config.ARGB_8888);
        int[] rgb = new int[pixels * pixels]; Arrays.fill(rgb, 0xFFFFFFFF);
        for (int y = 0; y < qr.size; y++) for (int x = 0; x < qr.size; x++) if (qr.getModule(x, y)) {
            for (int dy = 0; dy < scale; dy++) {
                // Start index of pixel row dy of module (x, y) in the row-major array; for the
                // 290-pixel case, module (0, 0) at dy 0 starts at 40 × 290 + 40 = 11,640.
                int row = ((y + quiet) * scale + dy) * pixels + (x + quiet) * scale;
                Arrays.fill(rgb, row, row + scale, 0xFF000000);
            }
        }
        bitmap.setPixels(rgb, 0, pixels, 0, 0, pixels, pixels); qrBitmap = bitmap;
        shareBitmap = shareCard(bitmap, owner.stamp.uid);
        ImageView image = new ImageView(getActivity()); image.setImageBitmap(bitmap);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER); image.setContentDescription("我的个人名片二维码");
        LinearLayout.LayoutParams size = new LinearLayout.LayoutParams(ui.d(260), ui.d(260));
        size.gravity = Gravity.CENTER_HORIZONTAL; content.addView(image, size);
        ui.gap(content, 20);
        ui.add(content, ui.button("复制热爱号", false, () -> {
            if (!valid()) return;
            ((ClipboardManager) host().getSystemService(Context.CLIPBOARD_SERVICE))
                    .setPrimaryClip(ClipData.newPlainText("热爱号", owner.stamp.uid));
            AppTheme.toast(host(), "已复制热爱号");
        }), 48);
        ui.gap(content, 10);
        ui.add(content, ui.button("分享个人名片", true, () -> {
            if (!valid()) return;
            // Shares the card image built in onCreateView with the uid and link as text, and hands
            // over the same validity check.
            NativeShare.image(host(), "热爱个人名片", "热爱号 " + owner.stamp.uid + "\n" + link, shareBitmap, this::valid);
        }), 48);
        ui.gap(content, 16);
        ui.add(content, ui.button("个人邀请码", false, () -> {
            if (valid()) host().show(InviteCodeFragment.personal(), true);
        }), 48);
        ui.add(root, content, ViewGroup.LayoutParams.WRAP_CONTENT);
        return NativeMessageUi.page(ui, root);
    }
    private Bitmap shareCard(Bitmap code, String uid) {
        return NativeShare.card(code, "热爱号 " + uid, "成就每一份热爱");
    }
    @Override public void onDestroyView() {
        // Both bitmaps are released and nulled when the view goes away, so a repeated destroy
        // cannot recycle them twice; onCreateView builds new ones.
        if (qrBitmap != null) { qrBitmap.recycle(); qrBitmap = null; }
        if (shareBitmap != null) { shareBitmap.recycle(); shareBitmap = null; }
        super.onDestroyView();
    }
    private int uiTop(Ui ui) { return ui.d(4); }
}
