/*
 * Shares plain text straight through the system chooser, or shares a bitmap by writing a copy to a
 * PNG in the app cache on a background thread and offering it through a FileProvider URI from the
 * main thread. An activity-keyed set allows at most one image share in flight per activity; extra
 * requests are dropped until the first one finishes or fails. `card` composes a fixed-size share
 * card from an image and two lines of text, independent of the sharing path. Both share paths end
 * in `open`, which builds the chooser and shows a toast when no receiver exists.
 */
package com.miretia.nativev3.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextPaint;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/** Shares text or a rendered card image through the system chooser. */
public final class NativeShare {
    /**
     * One worker thread, so cache pruning, PNG writes and later file deletions run one at a time
     * in submission order.
     */
    private static final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Results come back through this handler because starting the chooser and showing toasts touch
     * the activity.
     */
    private static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Weak keys let a destroyed activity be collected even if its share never reports back;
     * membership means an image share for that activity is still in progress.
     */
    private static final Set<Activity> pending = Collections.newSetFromMap(new WeakHashMap<>());

    private NativeShare() {}

    /**
     * Returns without doing anything for a null or finishing activity; no file or background work
     * is involved.
     */
    public static void text(Activity activity, String title, String text) {
        if (activity != null && !activity.isFinishing()) {
            open(activity, new Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_TITLE, title)
                        .putExtra(Intent.EXTRA_SUBJECT, title)
                        .putExtra(Intent.EXTRA_TEXT, text),
                    title);
        }
    }

    /**
     * `canOpen` must be non-null, since it is called here and again on the main thread before the
     * chooser or error toast is shown.
     */
    public static void image(Activity activity, String title, String text, Bitmap sourceCopy,
                      BooleanSupplier canOpen) {
        if (activity == null || activity.isFinishing() || sourceCopy == null || sourceCopy.isRecycled()
                || !canOpen.getAsBoolean()) {
            return;
        }
        // The copy is taken synchronously, so the caller's bitmap is not read after this method
        // returns; the immutable copy is owned by the background task and recycled in its finally
        // block.
        Bitmap bitmap = sourceCopy.copy(Bitmap.Config.ARGB_8888, false);
        if (bitmap == null) return;
        // A second request for the same activity while one is pending is dropped, and its copy is
        // recycled at once.
        if (!pending.add(activity)) {
            bitmap.recycle();
            return;
        }
        // The background task reads the cache directory and provider authority from the
        // application context rather than the activity.
        Context appContext = activity.getApplicationContext();
        io.execute(() -> {
            File file = null;
            try {
                File dir = new File(appContext.getCacheDir(), "channel_share");
                // A directory that cannot be created becomes an IOException, which reaches the
                // catch below and shows the retry toast.
                if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException();
                // Prune older shared cards only in the private cache area written by this method.
                File[] old = dir.listFiles();
                if (old != null) {
                    for (File item : old) {
                        // Only 36-character UUID-style PNG names older than 86,400,000 ms (24
                        // hours) are deleted, so a card just written by this method survives.
                        if (item.isFile()
                                && item.getName().matches("[a-f0-9-]{36}\\.png")
                                && System.currentTimeMillis() - item.lastModified() > 86_400_000L) {
                            item.delete();
                        }
                    }
                }
                // A random UUID name fits the prune pattern above, so this file becomes eligible
                // for deletion a day after it is written.
                file = new File(dir, UUID.randomUUID() + ".png");
                try (FileOutputStream stream = new FileOutputStream(file)) {
                    // PNG is lossless, so the quality argument of 100 has no effect; a false
                    // return becomes an IOException.
                    if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)) throw new IOException();
                }
                // The authority is the package name plus ".channelshare" and must match a
                // FileProvider registered under that authority, or this call throws.
                Uri uri = FileProvider.getUriForFile(appContext,
                        appContext.getPackageName() + ".channelshare", file);
                File finalFile = file;
                main.post(() -> {
                    // Cleared before the checks so a later request for this activity is accepted
                    // even when this one is abandoned.
                    pending.remove(activity);
                    if (activity.isFinishing() || activity.isDestroyed() || !canOpen.getAsBoolean()) {
                        // The unused file is deleted on the worker thread, queued after any file
                        // work already submitted.
                        io.execute(finalFile::delete);
                        return;
                    }
                    Intent send = new Intent(Intent.ACTION_SEND).setType("image/png")
                            .putExtra(Intent.EXTRA_TITLE, title)
                            .putExtra(Intent.EXTRA_SUBJECT, title)
                            .putExtra(Intent.EXTRA_TEXT, text)
                            .putExtra(Intent.EXTRA_STREAM, uri)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // ClipData carries the URI so the read grant flag applies to it when the
                    // receiving app opens the stream.
                    send.setClipData(ClipData.newUri(appContext.getContentResolver(), title, uri));
                    open(activity, send, title);
                });
            } catch (Exception ignored) {
                // Removes a partly written or unshareable file.
                if (file != null) file.delete();
                main.post(() -> {
                    pending.remove(activity);
                    if (!activity.isFinishing() && !activity.isDestroyed() && canOpen.getAsBoolean()) {
                        AppTheme.toast(activity, "暂未生成分享图片，请重试");
                    }
                });
            } finally {
                // Runs after the main-thread task has been posted; that task uses only the URI, so
                // the bitmap is no longer needed.
                bitmap.recycle();
            }
        });
    }

    /**
     * Returns a new 900×1180 bitmap owned by the caller; `image` is stretched into the 700×700
     * square from (100,285) to (800,985) whatever its aspect ratio.
     */
    public static Bitmap card(Bitmap image, String title, String subtitle) {
        Bitmap output = Bitmap.createBitmap(900, 1180, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        canvas.drawColor(0xffffffff);
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setColor(0xffff6a00);
        paint.setTextSize(62);
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        canvas.drawText("热爱", 80, 126, paint);
        paint.setColor(0xff171717);
        paint.setTextSize(42);
        // Ellipsizing to 740 px keeps text starting at x=80 inside x=820, leaving an 80 px right
        // margin.
        canvas.drawText(
                TextUtils.ellipsize(title, paint, 740, TextUtils.TruncateAt.END).toString(),
                80, 226, paint);
        // Bitmap filtering is turned off for the image draw, so scaling uses nearest pixels
        // instead of smoothing.
        paint.setFilterBitmap(false);
        canvas.drawBitmap(image, null, new Rect(100, 285, 800, 985), paint);
        paint.setColor(0xff888888);
        paint.setTypeface(Typeface.DEFAULT);
        paint.setTextSize(30);
        canvas.drawText(
                TextUtils.ellipsize(subtitle, paint, 740, TextUtils.TruncateAt.END).toString(),
                80, 1090, paint);
        return output;
    }

    private static void open(Activity activity, Intent send, String title) {
        try {
            Intent chooser = Intent.createChooser(send, title);
            if (send.getClipData() != null) {
                // Carry the shared URI and its read grant on the chooser as well.
                chooser.setClipData(send.getClipData());
                // Without this, the receiving app chosen from the chooser could lack read access
                // to the content URI.
                chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            activity.startActivity(chooser);
        } catch (ActivityNotFoundException ignored) {
            AppTheme.toast(activity, "当前设备暂无可接收分享的应用");
        }
    }
}
