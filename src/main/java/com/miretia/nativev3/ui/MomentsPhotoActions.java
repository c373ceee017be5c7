/*
 * Offers a chooser of actions for one image of a community post and runs the chosen export. `show`
 * sends a bookmark straight to `MomentsBookmarks`; save, share and edit go to a headless `Export`
 * fragment that the activity's fragment manager holds, tagged by post and image. The fragment asks
 * the server for the post detail to confirm the image still exists with an allowed type. It then
 * downloads the bytes on `MomentsMedia.EXPORT_IO`, checks them, and writes them to the album, a
 * user-picked document, or a cache file handed to another app. Every step rechecks `current()`, so
 * a session change, activity finish or fragment teardown stops the work, and `finish` removes the
 * fragment exactly once.
 */
package com.miretia.nativev3.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.miretia.nativev3.domain.MediaThumbnailLayout;
import com.miretia.nativev3.net.LegacyApiClient;
import com.miretia.nativev3.session.SessionManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MomentsPhotoActions {
    private MomentsPhotoActions() { }

    /**
     * Returns null without showing anything when `alive` is already false. Share and edit are
     * offered only when `filesAllowed` is true, so the item index maps to 0 save, 1 bookmark, 2
     * share, 3 edit in either list.
     */
    static AlertDialog show(MainActivity host, String post, String image, boolean filesAllowed,
                            BooleanSupplier alive) {
        if (!alive.getAsBoolean()) return null;
        String[] names = filesAllowed
                ? new String[]{"保存图片", "收藏图片", "转发图片", "编辑副本"}
                : new String[]{"保存图片", "收藏图片"};
        AlertDialog dialog = new AlertDialog.Builder(host).setTitle("社区图片")
                .setItems(names, (ignored, item) -> {
                    // The dialog can outlive the page that opened it, so liveness is checked again
                    // when an item is tapped.
                    if (!alive.getAsBoolean()) return;
                    if (item == 1) {
                        MomentsBookmarks.add(host, post, image, alive);
                    } else {
                        Action action = item == 0 ? Action.SAVE : item == 2 ? Action.SHARE : Action.EDIT;
                        start(host, post, image, action);
                    }
                })
                .setNegativeButton("取消", null)
                .show();
        PageTheme.dialog(dialog);
        return dialog;
    }

    private static void start(MainActivity host, String post, String image, Action action) {
        // The tag is unique per post and image, so a second tap while an export for the same image
        // is running finds the existing fragment and does nothing.
        String tag = "moments-export:" + post + ":" + image;
        // Committing a transaction after the state is saved throws, so the export is dropped
        // instead. `isStateSaved` only exists from API 26.
        if ((Build.VERSION.SDK_INT >= 26 && host.getFragmentManager().isStateSaved())
                || host.getFragmentManager().findFragmentByTag(tag) != null) return;
        Export export = new Export();
        Bundle arguments = new Bundle();
        arguments.putString("post", post);
        arguments.putString("image", image);
        arguments.putString("action", action.name());
        export.setArguments(arguments);
        host.getFragmentManager().beginTransaction().add(export, tag).commit();
    }


    private enum Action { SAVE, SHARE, EDIT }
    /**
     * Maps the three accepted image types to file suffixes. Any other type gives an empty string,
     * which callers treat as "not exportable".
     */
    private static String extension(String type) {
        switch (type) {
            case "image/jpeg": return ".jpg";
            case "image/png": return ".png";
            case "image/webp": return ".webp";
            default: return "";
        }
    }

    public static final class Export extends Fragment
            implements SessionManager.Listener {
        /**
         * Request code used to tell the create-document result apart from other activity results.
         */
        private static final int DOCUMENT = 118;
        private MainActivity host;
        private SessionManager.Capture owner;
        private String post;
        private String image;
        private Action action;
        /**
         * Held so that `onDestroy` on the main thread can cancel a download that is blocking the
         * IO thread.
         */
        private volatile Call download;
        private volatile boolean finished;

        @Override public void onCreate(Bundle state) {
            super.onCreate(state);
            host = (MainActivity) getActivity();
            owner = host.runtime().sessions.capture();
            post = getArguments().getString("post", "");
            image = getArguments().getString("image", "");
            action = Action.valueOf(getArguments().getString("action"));
            // A non-null state means the fragment was recreated after a restore, so it ends
            // instead of resuming half-done work. The post id must be 1 to 19 digits with no
            // leading zero, and the image id must be 32 lowercase hex characters.
            if (state != null || owner == null
                    || !post.matches("[1-9][0-9]{0,18}")
                    || !image.matches("[a-f0-9]{32}")) {
                finish(null);
                return;
            }
            host.runtime().sessions.addListener(this);
            authorize(type -> {
                // Below API 29 a save goes through the system create-document picker. From 29 on
                // it goes straight to MediaStore. Share and edit always write a cache copy.
                if (action == Action.SAVE && Build.VERSION.SDK_INT < 29) chooseDocument(type);
                else write(type, null);
            });
        }

        /**
         * True only while this export is unfinished, the activity is not finishing, and the
         * session captured in `onCreate` is still the active one.
         */
        private boolean current() {
            return !finished && !host.isFinishing() && owner != null
                    && host.runtime().sessions.current(owner);
        }

        /**
         * Fetches the post detail fresh on every call, so deletions or visibility changes since
         * the dialog opened are honoured. On any failure it finishes with a message instead of
         * calling `allowed`.
         */
        private void authorize(Consumer<String> allowed) {
            host.runtime().api.post("api_moments_v3.php", "detail",
                    MomentsFragment.fields("post_id", post), result -> {
                if (!current()) return;
                String type = result.status == LegacyApiClient.Status.SUCCESS
                        ? findMime(result.data) : "";
                if (type.isEmpty()) finish("原图片已删除或暂时不可导出");
                else allowed.accept(type);
            });
        }

        private String findMime(JSONObject detail) {
            // The detail must describe this post. Save is allowed for any visibility, while share
            // and edit also require `mayExport` (public or own post).
            if (detail == null || !post.equals(detail.optString("id"))
                    || (action != Action.SAVE && !MomentsTextActions.mayExport(detail))) return "";
            JSONArray media = detail.optJSONArray("media");
            if (media == null) return "";
            for (int i = 0; i < media.length(); i++) {
                JSONObject item = media.optJSONObject(i);
                if (item != null && image.equals(item.optString("id"))) {
                    String type = item.optString("mime");
                    // Only a type that `extension` knows is returned. For example "image/gif" maps
                    // to "" and the export is refused.
                    return extension(type).isEmpty() ? "" : type;
                }
            }
            return "";
        }

        private void chooseDocument(String type) {
            try {
                startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE).setType(type)
                        .putExtra(Intent.EXTRA_TITLE, fileName(type)), DOCUMENT);
            } catch (RuntimeException error) {
                finish("无法打开系统保存窗口");
            }
        }

        @Override public void onActivityResult(int request, int result, Intent data) {
            super.onActivityResult(request, result, data);
            if (request != DOCUMENT || !current()) return;
            Uri output = data == null ? null : data.getData();
            if (result != Activity.RESULT_OK || output == null
                    || !"content".equals(output.getScheme())) {
                finish(null);
                return;
            }
            // Permission is checked a second time because the post may have changed while the
            // picker was open. Only a "content" URI from a successful pick is written to.
            authorize(type -> write(type, output));
        }

        private void write(String type, Uri output) {
            // Runs off the main thread. Every UI step, such as toasts and fragment removal, is
            // posted back with `runOnUiThread`.
            MomentsMedia.EXPORT_IO.execute(() -> {
                byte[] bytes = null;
                try {
                    bytes = load(type);
                    if (!current()) return;
                    if (action == Action.SAVE) {
                        if (output != null) writeTo(host.getContentResolver(), output, bytes);
                        else saveToAlbum(type, bytes);
                        host.runOnUiThread(() -> finish(output == null ? "已保存到相册" : "图片已保存"));
                    } else {
                        // Share and edit finish later in `launch`, after the copy has been handed
                        // to another app.
                        writeCopy(type, bytes);
                    }
                } catch (Exception error) {
                    host.runOnUiThread(() -> finish("暂时无法处理这张图片，请重试"));
                } finally {
                    // The decoded image is zeroed after every outcome, so the buffer does not stay
                    // in memory.
                    if (bytes != null) Arrays.fill(bytes, (byte) 0);
                }
            });
        }

        private byte[] load(String expected) throws IOException {
            Request request = new Request.Builder().url(MomentsMedia.url(image, false))
                    .header("Authorization", "Bearer " + owner.tokenForRequest())
                    .header("Cache-Control", "no-cache").build();
            // With redirects disabled, a 3xx answer arrives as a non-200 code and is rejected.
            // This keeps the bearer token from following a redirect. The whole call is limited to
            // 20 seconds.
            download = host.runtime().api.socketClient().newBuilder()
                    .followRedirects(false).followSslRedirects(false)
                    .callTimeout(20, TimeUnit.SECONDS).build().newCall(request);
            // Lets a teardown that happened while the call was being built stop the work before
            // any network traffic.
            if (!current()) throw new IOException();
            byte[] bytes = null;
            boolean loaded = false;
            try (Response response = download.execute()) {
                // 8,388,608 bytes is 8 MiB. A declared length above it is refused up front. An
                // unknown length (-1) passes here and relies on the same limit given to
                // `MomentsMedia.read`.
                if (response.code() != 200 || response.body() == null
                        || response.body().contentLength() > 8_388_608L) {
                    throw new IOException();
                }
                bytes = MomentsMedia.read(response.body().byteStream(),
                        8_388_608);
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Only the image header is decoded. If decoding fails, `outMimeType` stays null
                // and the type check below rejects the bytes.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                MediaThumbnailLayout.of(options.outWidth, options.outHeight);
                String actual = options.outMimeType;
                // The real image type must equal the type the server reported. For example, PNG
                // bytes listed as "image/jpeg" are rejected, so the file suffix always matches the
                // content.
                if (!expected.equals(actual) || !current()) throw new IOException();
                loaded = true;
                return bytes;
            } finally {
                download = null;
                // Wipe a rejected download so it does not linger in memory
                if (!loaded && bytes != null) Arrays.fill(bytes, (byte) 0);
            }
        }

        private void saveToAlbum(String type, byte[] bytes) throws IOException {
            ContentResolver resolver = host.getContentResolver();
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName(type));
            values.put(MediaStore.Images.Media.MIME_TYPE, type);
            values.put(MediaStore.Images.Media.RELATIVE_PATH,
                    Environment.DIRECTORY_PICTURES + "/热爱");
            // A pending item stays hidden from other apps until it is published with IS_PENDING 0.
            // Any failure before that deletes the row, so a half-written image never appears in
            // the album.
            values.put(MediaStore.Images.Media.IS_PENDING, 1);
            Uri edit = resolver.insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (edit == null) throw new IOException();
            boolean publish = false;
            try {
                writeTo(resolver, edit, bytes);
                if (!current()) throw new IOException(); values.clear();
                values.put(MediaStore.Images.Media.IS_PENDING, 0);
                // The update must change exactly one row to count as published.
                publish = resolver.update(edit, values, null, null) == 1;
                if (!publish) throw new IOException();
            } finally {
                if (!publish) resolver.delete(edit, null, null);
            }
        }

        private void writeTo(ContentResolver resolver, Uri output, byte[] bytes)
                throws IOException {
            if (!current()) throw new IOException();
            // Mode "w" opens the target for writing.
            try (OutputStream stream = resolver.openOutputStream(output, "w")) {
                if (stream == null) throw new IOException();
                stream.write(bytes);
            }
        }

        private void writeCopy(String type, byte[] bytes) throws IOException {
            File directory = new File(host.getCacheDir(), "channel_share");
            if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException();
            // Cleans up earlier copies older than 86,400,000 ms (24 hours). The pattern matches
            // only names this method creates, since a UUID string is 36 characters.
            File[] old = directory.listFiles(file -> file.getName().matches(
                    "moments-[a-f0-9-]{36}\\.(jpg|png|webp)")
                    && System.currentTimeMillis() - file.lastModified() > 86_400_000L);
            if (old != null) for (File stale : old) stale.delete();
            File output = new File(directory, "moments-" + UUID.randomUUID()
                    + extension(type));
            boolean saved = false;
            // A partly written file is deleted if the write throws.
            try (FileOutputStream stream = new FileOutputStream(output)) {
                stream.write(bytes); saved = true;
            } finally {
                if (!saved) output.delete();
            }
            host.runOnUiThread(() -> launch(output, type));
        }

        private void launch(File file, String type) {
            // If the export ended while the copy was being written, the copy is deleted on the IO
            // executor instead of being offered.
            if (!current()) {
                MomentsMedia.EXPORT_IO.execute(file::delete);
                return;
            }
            try {
                Uri export = FileProvider.getUriForFile(host,
                        host.getPackageName() + ".channelshare", file);
                boolean edit = action == Action.EDIT;
                Intent intent = edit
                        ? new Intent(Intent.ACTION_EDIT).setDataAndType(export, type)
                        : new Intent(Intent.ACTION_SEND).setType(type)
                        .putExtra(Intent.EXTRA_STREAM, export);
                // Read access is always granted, and write access only for edit, so the receiving
                // app can change the copy in place.
                int permission = Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | (edit ? Intent.FLAG_GRANT_WRITE_URI_PERMISSION : 0);
                intent.addFlags(permission);
                // The URI is also set as clip data on both the intent and the chooser, so the
                // grant flags carry through the chooser to the app the user picks.
                intent.setClipData(ClipData.newRawUri("社区图片", export));
                Intent chooser = Intent.createChooser(intent,
                        edit ? "编辑图片副本" : "转发社区图片");
                chooser.addFlags(permission);
                chooser.setClipData(intent.getClipData());
                host.startActivity(chooser);
                finish(null);
            } catch (RuntimeException error) {
                MomentsMedia.EXPORT_IO.execute(file::delete);
                finish("设备暂时无法打开图片操作");
            }
        }

        private String fileName(String type) {
            return "热爱图片_" + System.currentTimeMillis() + extension(type);
        }

        /**
         * `finished` guards against a second call. Liveness is read before the flag is set,
         * because `current()` returns false once it is set. The toast is shown only if the export
         * was still live.
         */
        private void finish(String message) {
            if (finished) return;
            boolean alive = current();
            finished = true;
            if (message != null && alive) AppTheme.toast(host, message);
            host.runtime().sessions.removeListener(this);
            // State loss is allowed because `finish` can run from callbacks after the activity has
            // saved its state.
            if (isAdded()) getFragmentManager().beginTransaction().remove(this)
                    .commitAllowingStateLoss();
        }

        /**
         * Called by `SessionManager` on a session change. If the captured session is no longer
         * current, the export ends without a message.
         */
        @Override public void changed() { if (!current()) finish(null); }
        @Override public void onDestroy() {
            // Setting the flag makes every pending `current()` check on the IO thread fail, and
            // cancelling the call unblocks a download in progress.
            finished = true;
            Call active = download;
            if (active != null) active.cancel();
            host.runtime().sessions.removeListener(this);
            super.onDestroy();
        }
    }
}
