/*
 * Builds on-screen viewers for an attachment already held in an OwnedLearningFd: decodeImage and
 * inspectTracks check the file, ZoomImage shows a downsampled bitmap, Pdf renders one page at a
 * time on the io executor and posts it to the main one, and Av plays audio or video with
 * MediaPlayer. Every read goes through a duplicated descriptor, and each viewer implements Asset
 * so close frees its bitmaps or player and, for Pdf and Av, the owned file. Actions that reopen
 * content pass through Gate, and the BooleanSupplier is rechecked so a stale viewer does nothing.
 */
package com.miretia.nativev3.learning.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.graphics.pdf.PdfRenderer;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.os.ParcelFileDescriptor;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miretia.nativev3.ui.Ui;

import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

/** Native viewers for one downloaded learning attachment: image, PDF pages, audio or video. */
final class LearningNativeViews {
    private LearningNativeViews() {}

    interface Asset { void close(); }
    /** Runs the action only after a fresh course access check. */
    interface Gate { void guard(Runnable action); }

    /**
     * Longest side, in pixels, a decoded image may keep after sampling.
     */
    private static final int MAX_EDGE = 2048;

    static Bitmap decodeImage(OwnedLearningFd fd) throws Exception {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only dimensions, so no pixels are allocated; each pass uses its own
        // duplicate, closed afterwards, so the owned file stays open.
        options.inJustDecodeBounds = true;
        try (ParcelFileDescriptor copy = fd.duplicate()) { BitmapFactory.decodeFileDescriptor(copy.getFileDescriptor(), null, options); }
        // A file BitmapFactory cannot read leaves the size at -1 and is refused here.
        if (options.outWidth < 1 || options.outHeight < 1) throw new IOException("Not an image");
        int sample = 1;
        while (Math.max(options.outWidth, options.outHeight) / sample > MAX_EDGE) sample *= 2;
        // New options so inJustDecodeBounds is off for the real decode.
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap bitmap;
        try (ParcelFileDescriptor copy = fd.duplicate()) { bitmap = BitmapFactory.decodeFileDescriptor(copy.getFileDescriptor(), null, options); }
        if (bitmap == null) throw new IOException("Image decode failed");
        return bitmap;
    }

    /** The file must hold at least one track of the expected kind. */
    static void inspectTracks(OwnedLearningFd fd, LearningMediaPolicy.Kind kind) throws Exception {
        MediaExtractor extractor = new MediaExtractor();
        try (ParcelFileDescriptor copy = fd.duplicate()) {
            extractor.setDataSource(copy.getFileDescriptor());
            // Any kind other than VIDEO looks for an audio/ track.
            String wanted = kind == LearningMediaPolicy.Kind.VIDEO ? "video/" : "audio/";
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                // The first track with a matching MIME prefix ends the search; the finally still
                // releases the extractor.
                String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith(wanted)) return;
            }
            throw new IOException("No playable track");
        } finally { extractor.release(); }
    }

    static final class ZoomImage extends ImageView implements Asset {
        private Bitmap bitmap;
        private float zoom = 1f;

        ZoomImage(Context context, Bitmap bitmap) {
            super(context);
            this.bitmap = bitmap;
            setScaleType(ScaleType.MATRIX);
            setBackgroundColor(Color.BLACK);
            setContentDescription("课程图片");
            setImageBitmap(bitmap);
        }

        /**
         * Zoom is clamped to 1..6: 5 times 2 gives 6, and shrinking below 1 stops at 1, so the
         * image is never smaller than its fitted size.
         */
        void zoom(float factor) { zoom = Math.max(1f, Math.min(6f, zoom * factor)); apply(); }

        /**
         * Width and height are 0 before layout, so the matrix is rebuilt once the real size is
         * known.
         */
        @Override protected void onSizeChanged(int w, int h, int oldW, int oldH) { super.onSizeChanged(w, h, oldW, oldH); apply(); }

        /** Fits the bitmap, then scales it by zoom about the view centre. */
        private void apply() {
            if (bitmap == null || getWidth() == 0 || getHeight() == 0) return;
            // A 1000×500 bitmap in a 500×500 view fits at min(0.5, 1) = 0.5; at zoom 2 the scale
            // is 1.0 and the translation (500 − 1000) / 2 = −250, 0 centres it.
            float fit = Math.min(getWidth() / (float) bitmap.getWidth(), getHeight() / (float) bitmap.getHeight()) * zoom;
            Matrix matrix = new Matrix();
            matrix.postScale(fit, fit);
            matrix.postTranslate((getWidth() - bitmap.getWidth() * fit) / 2f, (getHeight() - bitmap.getHeight() * fit) / 2f);
            setImageMatrix(matrix);
        }

        @Override public void close() {
            // The drawable is cleared before recycling so the view never draws a recycled bitmap.
            setImageDrawable(null);
            if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
            bitmap = null;
        }
    }

    static final class Pdf implements Asset {
        /** An open renderer over the downloaded file; it owns that file. */
        static final class Prepared implements AutoCloseable {
            final OwnedLearningFd source; final ParcelFileDescriptor fd; final PdfRenderer renderer;
            private boolean closed;
            private Prepared(OwnedLearningFd source, ParcelFileDescriptor fd, PdfRenderer renderer) { this.source = source; this.fd = fd; this.renderer = renderer; }
            /**
             * Synchronized on the same object the render task locks, so the renderer is never
             * closed mid-render; the flag makes later calls do nothing.
             */
            @Override public synchronized void close() {
                if (closed) return;
                closed = true;
                renderer.close();
                try { fd.close(); } catch (IOException ignored) { }
                source.close();
            }
        }

        /**
         * On failure only the duplicate is closed and the caller still owns the file; on success
         * Prepared takes it over.
         */
        static Prepared prepare(OwnedLearningFd owned) throws Exception {
            ParcelFileDescriptor fd = owned.duplicate();
            try {
                PdfRenderer renderer = new PdfRenderer(fd);
                // The renderer is closed here and the catch below then closes the duplicate.
                if (renderer.getPageCount() < 1) { renderer.close(); throw new IOException("Empty PDF"); }
                return new Prepared(owned, fd, renderer);
            } catch (Exception e) { fd.close(); throw e; }
        }

        private final Prepared prepared;
        private final Executor io, main;
        private final BooleanSupplier current;
        private final Gate gate;
        private final LinearLayout root;
        private final ImageView page;
        private final TextView label;
        private Bitmap shown;
        /**
         * index is the page on screen; wanted is the latest request, so an older render finishing
         * late is dropped.
         */
        private int index, wanted;
        private boolean closed;

        Pdf(Context context, Prepared prepared, Executor io, Executor main, BooleanSupplier current, Gate gate) {
            this.prepared = prepared; this.io = io; this.main = main; this.current = current; this.gate = gate;
            Ui ui = new Ui(context);
            root = ui.col();
            page = new ImageView(context);
            page.setAdjustViewBounds(true);
            page.setBackgroundColor(Color.WHITE);
            ui.add(root, page, LinearLayout.LayoutParams.WRAP_CONTENT);
            label = ui.text("", 13, Ui.MUTED, false);
            ui.add(root, label, 32);
            LinearLayout controls = ui.row();
            controls.addView(ui.button("上一页", false, () -> turn(-1)));
            controls.addView(ui.button("下一页", false, () -> turn(1)));
            ui.add(root, controls, 48);
        }

        View view() { return root; }

        void start() { show(0); }

        private void turn(int step) {
            int target = index + step;
            // Steps past either end are ignored: with 5 pages and index 4, a step of 1 gives 5 and
            // does nothing.
            if (closed || target < 0 || target >= prepared.renderer.getPageCount()) return;
            // Page turns go through the gate; the first page from start does not.
            gate.guard(() -> show(target));
        }

        private void show(int target) {
            if (closed || !current.getAsBoolean()) return;
            wanted = target;
            label.setText("正在显示第 " + (target + 1) + " 页…");
            // Render width is the screen width clamped to 720..1600: 1080 stays 1080, 480 becomes
            // 720, 2560 becomes 1600.
            int width = Math.max(720, Math.min(1600, root.getResources().getDisplayMetrics().widthPixels));
            io.execute(() -> {
                Bitmap bitmap = null;
                try {
                    synchronized (prepared) {
                        // Checked under the lock so a render never opens a page on a closed
                        // renderer.
                        if (prepared.closed) return;
                        try (PdfRenderer.Page pdfPage = prepared.renderer.openPage(target)) {
                            // Height keeps the page's aspect in integer maths, capped at three
                            // widths: a 612×792 page at width 1080 gives 855360 / 612 = 1397.
                            int height = Math.max(1, Math.min(width * 3, width * pdfPage.getHeight() / Math.max(1, pdfPage.getWidth())));
                            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                            bitmap.eraseColor(Color.WHITE);
                            pdfPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                        }
                    }
                } catch (Exception failure) { if (bitmap != null) bitmap.recycle(); bitmap = null; }
                Bitmap result = bitmap;
                main.execute(() -> {
                    // A result the viewer no longer wants is recycled instead of shown.
                    if (closed || target != wanted || !current.getAsBoolean()) { if (result != null) result.recycle(); return; }
                    if (result == null) { label.setText("此页暂不能显示"); return; }
                    page.setImageBitmap(result);
                    // The old bitmap is recycled only after the new one is set on the view.
                    if (shown != null) shown.recycle();
                    shown = result; index = target;
                    label.setText("第 " + (target + 1) + " / " + prepared.renderer.getPageCount() + " 页");
                });
            });
        }

        @Override public void close() {
            // Setting closed first makes renders still in flight recycle their results on arrival.
            closed = true;
            page.setImageDrawable(null);
            if (shown != null) shown.recycle();
            shown = null;
            // The renderer and file are closed on io, not the main thread; Prepared's lock waits
            // out any render in progress.
            io.execute(prepared::close);
        }
    }

    static final class Av implements Asset, TextureView.SurfaceTextureListener {
        private final OwnedLearningFd source;
        private final Gate gate;
        private final BooleanSupplier current;
        private final LinearLayout root;
        private final TextView status;
        private MediaPlayer player;
        private ParcelFileDescriptor fd;
        private Surface surface;
        private boolean prepared, closed;

        Av(Context context, OwnedLearningFd source, boolean video, Gate gate, BooleanSupplier current) {
            this.source = source; this.gate = gate; this.current = current;
            Ui ui = new Ui(context);
            root = ui.col();
            if (video) {
                TextureView texture = new TextureView(context);
                texture.setSurfaceTextureListener(this);
                ui.add(root, texture, 220);
            }
            status = ui.text(video ? "视频已读取" : "音频已读取", 13, Ui.MUTED, false);
            ui.add(root, status, 32);
            LinearLayout controls = ui.row();
            // Play passes through the gate; pause needs no check.
            controls.addView(ui.button("播放", true, () -> gate.guard(this::play)));
            controls.addView(ui.button("暂停", false, this::pause));
            ui.add(root, controls, 48);
        }

        View view() { return root; }

        private void play() {
            if (closed || !current.getAsBoolean()) return;
            try {
                // The player is built on the first play and prepared synchronously, then reused
                // until release.
                if (player == null) {
                    player = new MediaPlayer();
                    fd = source.duplicate();
                    player.setDataSource(fd.getFileDescriptor());
                    // A video surface that arrives later is attached in onSurfaceTextureAvailable.
                    if (surface != null) player.setSurface(surface);
                    player.setOnCompletionListener(p -> status.setText("播放完毕"));
                    // Returning true marks the error handled, so MediaPlayer does not also call
                    // the completion listener.
                    player.setOnErrorListener((p, what, extra) -> { status.setText("当前设备暂不能播放此附件"); return true; });
                    player.prepare();
                    prepared = true;
                }
                // If preparation failed earlier, release reset player to null, so a new tap builds
                // a fresh one.
                if (prepared) { player.start(); status.setText("正在播放"); }
            } catch (Exception failure) { release(); status.setText("当前设备暂不能播放此附件"); }
        }

        private void pause() {
            // Pausing an unprepared or stopped player is skipped rather than risking an
            // illegal-state error.
            if (player != null && prepared && player.isPlaying()) { player.pause(); status.setText("已暂停"); }
        }

        /**
         * Frees the player and its duplicate descriptor but keeps the source, so a later play can
         * retry.
         */
        private void release() {
            prepared = false;
            if (player != null) { player.release(); player = null; }
            if (fd != null) { try { fd.close(); } catch (IOException ignored) { } fd = null; }
        }

        @Override public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
            surface = new Surface(texture);
            if (player != null) player.setSurface(surface);
        }
        @Override public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) { }
        /**
         * The player is detached before the surface is released; returning true lets the
         * TextureView free the texture.
         */
        @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
            if (player != null) player.setSurface(null);
            if (surface != null) surface.release();
            surface = null;
            return true;
        }
        @Override public void onSurfaceTextureUpdated(SurfaceTexture texture) { }

        @Override public void close() {
            // closed stops later play calls before the owned file is closed.
            closed = true;
            release();
            source.close();
        }
    }
}
