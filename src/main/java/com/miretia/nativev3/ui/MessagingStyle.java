/*
 * Static helpers shared by messaging screens for identity names, avatars and icon buttons. Both
 * avatar helpers ask the runtime dashboard client for a profile or group record. They load the
 * avatar only if the given alive check still holds and the returned id matches the requested one,
 * so late or mismatched replies are dropped. A private id of 2 is shown with the app icon and no
 * request is made.
 */
package com.miretia.nativev3.ui;

import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miretia.nativev3.net.LegacyApiClient;

import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

final class MessagingStyle {
  static final String ASSISTANT_NAME = "热爱私人小助手";

  static String identityName(String uid, String fallback) { return "2".equals(uid) ? ASSISTANT_NAME : fallback; }
  static void messageAvatar(MainActivity activity, PublicAvatarView avatar, String uid, BooleanSupplier alive) {
    // Only decimal ids of 1–19 digits with no leading zero pass; any other uid leaves the avatar
    // untouched.
    if (!uid.matches("[1-9][0-9]{0,18}")) return;
    if ("2".equals(uid)) { avatar.loadAppIcon(); return; }
    Runnable fetch = () -> {
      if (!alive.getAsBoolean()) return;
      activity.runtime().dashboard.post("api_app.php", "get_user_profile_by_uid",
          Collections.singletonMap("target_user_id", uid), result -> {
            if (!alive.getAsBoolean() || avatar.getParent() == null
                || result.status != LegacyApiClient.Status.SUCCESS || result.data == null) return;
            // The profile may come wrapped under "user" or at the top level; both shapes are
            // accepted.
            JSONObject user = result.data.optJSONObject("user"); if (user == null) user = result.data;
            // Drops replies for a different uid, such as when the view has been reused.
            if (!uid.equals(user.optString("id"))) return;
            avatar.loadIdentity(activity.runtime().api.socketClient(), uid, user.optString("avatar"),
                () -> alive.getAsBoolean() && avatar.getParent() != null);
          });
    };
    // If not alive yet, the fetch is posted to the avatar and checks alive again when it runs.
    if (alive.getAsBoolean()) fetch.run(); else avatar.post(fetch);
  }
  /**
   * Copies the glyph and typeface of a Ui icon onto the button and clears padding and minimum
   * sizes, so the button sizes to the 22-unit glyph.
   */
  static void iconButton(Ui ui, Button button, String source, String description) {
    TextView icon = ui.icon(source, 22, Ui.INK);
    button.setText(icon.getText());
    button.setTypeface(icon.getTypeface());
    button.setTextSize(22);
    button.setTextColor(Ui.INK);
    button.setPadding(0,0,0,0);
    button.setMinWidth(0);
    button.setMinimumWidth(0);
    button.setMinHeight(0);
    button.setMinimumHeight(0);
    button.setContentDescription(description);
    button.setBackground(ui.bg(0xff242424, 22, false));
  }
  static void avatar(MainActivity activity, Ui ui, LinearLayout row, String kind, long id, BooleanSupplier alive) {
    PublicAvatarView avatarView = new PublicAvatarView(activity, ui, 10);
    LinearLayout.LayoutParams pa = new LinearLayout.LayoutParams(ui.d(34F), ui.d(34F)); pa.rightMargin = ui.d(8F);
    // Inserted at index 1, so the row must already hold at least one child.
    row.addView(avatarView, 1, pa);
    if (kind.equals("private") && id == 2) { avatarView.loadAppIcon(); return; }
    // Groups use a different endpoint, method and key from private profiles.
    String action = kind.equals("group") ? "api_new_im.php" : "api_app.php";
    String method = kind.equals("group") ? "get_group_meta" : "get_user_profile_by_uid";
    String key = kind.equals("group") ? "group_id" : "target_user_id";
    activity.runtime().dashboard.post(action, method, Collections.singletonMap(key, Long.toString(id)), result -> {
      if (!alive.getAsBoolean() || result.status != LegacyApiClient.Status.SUCCESS || result.data == null) return;
      JSONObject body = result.data.optJSONObject("user"); if (body == null) body = result.data;
      long responseId = body.optLong("id");
      // optLong gives 0 when "id" is missing, so such replies are dropped unless the requested id
      // is 0.
      if (responseId != id) return;
      avatarView.loadPersonDefault(activity.runtime().api.socketClient(), body.optString("avatar"), alive);
    });
  }
}
