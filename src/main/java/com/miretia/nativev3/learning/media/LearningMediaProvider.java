/*
 * Builds and runs an in-app viewer for one course media item, tied to the session capture it was
 * opened under. open checks the capture and the course scope, then returns a Controller. The
 * Controller gathers candidate attachments, can load a chunked or raw image list, and opens one
 * attachment at a time. Before acting on a result, each asynchronous step re-reads the first
 * content chunk through guard. Callbacks compare a captured generation with the shared cycle
 * counter, so results from superseded or closed work are dropped. I/O and decoding run on io, view
 * changes are posted to main, and a session change closes the Controller.
 */
package com.miretia.nativev3.learning.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.miretia.nativev3.learning.Learning;
import com.miretia.nativev3.learning.LearningChunk;
import com.miretia.nativev3.learning.LearningFragment;
import com.miretia.nativev3.learning.LearningRepository;
import com.miretia.nativev3.session.SessionManager;
import com.miretia.nativev3.ui.Ui;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;

import okhttp3.OkHttpClient;

/**
 * Native Learning media viewer bound to a session capture and a course.
 */
public final class LearningMediaProvider {
    /**
     * Runs downloads, decoding and chunk assembly off the UI thread, and is also handed to the PDF
     * viewer.
     */
    private final Executor io;
    /**
     * Every view update and every change to controller state is posted through this executor.
     */
    private final Executor main;
    private final SessionManager sessions;
    private final LearningRepository repository;
    /**
     * Built once per provider from the context and client, and shared by every controller it
     * opens.
     */
    private final LearningMediaDownload downloads;

    public LearningMediaProvider(Context context,
                                 SessionManager sessions,
                                 LearningRepository repository,
                                 OkHttpClient client,
                                 Executor io,
                                 Executor main) {
        this.sessions = sessions;
        this.repository = repository;
        this.io = io;
        this.main = main;
        downloads = new LearningMediaDownload(context, client);
    }

    /**
     * Throws IllegalStateException unless the capture is non-null and still current, the selected
     * media's courseId equals the course id, and course.access is true. When it throws, no
     * controller or listener is created.
     */
    public LearningFragment.NativeMedia open(Context context,
                                             SessionManager.Capture capture,
                                             Learning.Course course,
                                             Learning.Media selected) {
        if (capture == null || !sessions.current(capture)
                || !course.id.equals(selected.courseId)
                || !course.access) {
            throw new IllegalStateException("Fresh original course scope required");
        }
        return new Controller(context, capture, selected);
    }

    /**
     * Owns its views, any decode results still waiting to be shown, and the asset on screen. It
     * registers as a session listener in its constructor and unregisters in close.
     */
    private final class Controller
            implements LearningFragment.NativeMedia, SessionManager.Listener {
        private final SessionManager.Capture owner;
        /**
         * Accepted policies in insertion order; spinner position i maps to resources.get(i).
         */
        private final List<LearningMediaPolicy> resources = new ArrayList<>();
        /**
         * Raw strings already offered to add, so an exact repeat is skipped even if its first
         * attempt was rejected as unsupported.
         */
        private final Set<String> seen = new HashSet<>();
        /**
         * Outstanding guard reads, kept so close can cancel them; each callback removes its own
         * handle.
         */
        private final List<LearningRepository.ReadHandle> proofs = new ArrayList<>();
        private final Ui ui;
        private final Context context;
        private final LinearLayout root;
        private final TextView status;
        private final Spinner choices;
        private final LinearLayout controls;
        private final LinearLayout viewer;
        private final Learning.Media media;
        private LearningRepository.ReadHandle chunkRead;
        private LearningMediaDownload.Task download;
        private LearningChunk.Assembly assembly;
        private LearningNativeViews.Asset asset;
        /**
         * Decoded results handed to the main thread while their second guard is pending;
         * closeAsset releases them if that guard never completes.
         */
        private OwnedLearningFd pendingFd;
        private Bitmap pendingBitmap;
        private LearningNativeViews.Pdf.Prepared pendingPdf;
        /**
         * Counts raw values that LearningMediaPolicy.select rejected; shown in the status text.
         */
        private int unsupported;
        /**
         * Generation counter: gallery, openResource and close increment it, so callbacks still
         * holding an older value stop. It is volatile because io threads read it.
         */
        private volatile long cycle;
        /**
         * Blocks a second gallery or open request until the current one shows a result or reports
         * failure.
         */
        private boolean opening;
        private boolean galleryLoaded;
        /**
         * Volatile because worker threads read it through current().
         */
        private volatile boolean closed;

        Controller(Context context,
                   SessionManager.Capture owner,
                   Learning.Media media) {
            this.context = context;
            this.owner = owner;
            this.media = media;
            ui = new Ui(context);
            root = ui.col();
            // Keeps the framework from saving or restoring state for this view tree.
            root.setSaveEnabled(false);
            root.setSaveFromParentEnabled(false);
            status = ui.status(root, "选择附件后打开");
            choices = new Spinner(context);
            ui.add(root, choices, 48);
            controls = ui.col();
            ui.add(root, controls, ViewGroup.LayoutParams.WRAP_CONTENT);
            viewer = ui.col();
            ui.add(root, viewer, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The button does nothing while a request is in flight or nothing is accepted. The
            // index is range-checked before indexing resources.
            ui.add(controls, ui.button("打开所选附件", false, () -> {
                if (opening || resources.isEmpty()) {
                    return;
                }
                int index = choices.getSelectedItemPosition();
                if (index >= 0 && index < resources.size()) {
                    openResource(resources.get(index));
                }
            }), 48);
            // Video, audio and file URL are offered in that order, so spinner numbering follows
            // it; null or blank values are skipped by add.
            add(media.video());
            add(media.audio());
            add(media.fileUrl);
            refreshChoices();
            // Chunked media counts as having images when imageCharacters is anything but "0";
            // other media needs a non-blank rawImageUrls. Without images, galleryLoaded is set so
            // gallery returns at once and no load button is added.
            boolean hasRawImages = media.chunked()
                    ? !media.imageCharacters.equals("0")
                    : media.rawImageUrls != null
                    && !media.rawImageUrls.trim().isEmpty();
            if (!hasRawImages) {
                galleryLoaded = true;
            } else {
                ui.add(controls, ui.button("读取图文附件列表", false, this::gallery),
                        48);
            }
            // Registered last, once the views exist; changed() then closes the controller on any
            // session change.
            LearningMediaProvider.this.sessions.addListener(this);
        }

        @Override
        public View view() {
            return root;
        }

        @Override
        public void changed() {
            close();
        }

        /**
         * True only while the controller is open and the session manager still treats owner as
         * current; it is checked before and after every asynchronous hop.
         */
        private boolean current() {
            return !closed && LearningMediaProvider.this.sessions.current(owner);
        }

        /**
         * The raw value enters seen before select runs, so a rejected value is counted in
         * unsupported once and not retried.
         */
        private void add(String raw) {
            if (raw == null || raw.trim().isEmpty() || !seen.add(raw)) {
                return;
            }
            try {
                resources.add(LearningMediaPolicy.select(raw));
            } catch (IllegalArgumentException unsupportedUri) {
                unsupported++;
            }
        }

        /**
         * The default branch covers PDF and any other kind.
         */
        private String label(LearningMediaPolicy policy) {
            switch (policy.kind) {
                case IMAGE:
                    return "图片";
                case AUDIO:
                    return "音频";
                case VIDEO:
                    return "视频";
                default:
                    return "PDF文档";
            }
        }

        /**
         * Rebuilds the spinner from resources: an IMAGE then an AUDIO give "图片 · 1" and "音频 · 2",
         * and an empty list shows a single placeholder. The status text gives the unsupported
         * count first, then the empty-list message, then the prompt.
         */
        private void refreshChoices() {
            List<String> items = new ArrayList<>();
            for (int i = 0; i < resources.size(); i++) {
                items.add(label(resources.get(i)) + " · " + (i + 1));
            }
            if (items.isEmpty()) {
                items.add("暂无已核可预览附件");
            }
            choices.setAdapter(new ArrayAdapter<>(context,
                    android.R.layout.simple_spinner_dropdown_item, items));
            status.setText(unsupported > 0
                    ? "有" + unsupported + "项附件的来源或格式尚未接入，其余附件可单独查看。"
                    : resources.isEmpty() ? "尚未取得可预览附件列表。"
                    : "选择附件后打开");
        }

        // Re-checks course access by reading the first chunk before running the action.
        private void guard(Runnable action) {
            if (!current()) {
                return;
            }
            // Reads whichever of text or image content has the smaller parsed character count,
            // with ties going to text. For example, textCharacters "120" and imageCharacters
            // "4000" read text_content at chunk "0", with "120" as the expected size.
            String resource = Integer.parseInt(media.textCharacters)
                    <= Integer.parseInt(media.imageCharacters)
                    ? "text_content" : "image_urls";
            String expected = resource.equals("text_content")
                    ? media.textCharacters : media.imageCharacters;
            // The generation is captured without incrementing, so the proof is ignored if any
            // open, gallery or close happens before the reply.
            long generation = cycle;
            LearningChunk.Request request = new LearningChunk.Request(
                    media.courseId, media.id, resource, "0", media.contentVersion,
                    expected);
            // The one-slot array lets the callback refer to its own handle so it can remove it
            // from proofs.
            LearningRepository.ReadHandle[] holder = new LearningRepository.ReadHandle[1];
            holder[0] = repository.readChunk(owner, request, (chunk, failure) -> {
                proofs.remove(holder[0]);
                if (!current() || generation != cycle) {
                    return;
                }
                // A failed proof read closes the whole controller, not just the pending action.
                if (chunk == null) {
                    invalidate("课程或访问权限已变化，请重新进入课程。");
                    return;
                }
                action.run();
            });
            // Tracked so close can cancel a proof still in flight.
            proofs.add(holder[0]);
        }

        private void gallery() {
            if (!current() || galleryLoaded || opening) {
                return;
            }
            closeAsset();
            opening = true;
            status.setText("正在读取图文附件列表…");
            // The new generation makes any earlier open or list load stale.
            long generation = ++cycle;
            guard(() -> {
                // Chunked lists are assembled from chunk "0" onward into an Assembly keyed to the
                // owner's uid and generation. A raw list is parsed directly on io.
                if (media.chunked()) {
                    LearningChunk.Request request = new LearningChunk.Request(
                            media, "image_urls", "0");
                    assembly = new LearningChunk.Assembly(owner.stamp.uid,
                            owner.stamp.generation, request);
                    fetchImages(request, generation);
                } else {
                    parseImages(media.rawImageUrls, generation);
                }
            });
        }

        /**
         * Reads one chunk per call and adds it to the assembly on io. While chunk.more is set, it
         * posts the next read to main using chunk.next as the cursor. The last chunk completes the
         * assembly and is parsed on the same worker. Any exception along the way closes the
         * controller with a message.
         */
        private void fetchImages(LearningChunk.Request request, long generation) {
            if (!current() || generation != cycle) {
                return;
            }
            chunkRead = repository.readChunk(owner, request, (chunk, failure) -> {
                if (!current() || generation != cycle) {
                    return;
                }
                if (chunk == null) {
                    invalidate("图文资料已变化，未拼接不同版本，请重新进入课程。");
                    return;
                }
                execute(() -> {
                    try {
                        if (!current() || generation != cycle) {
                            return;
                        }
                        // Copied to a local because close may null the field on main; null means
                        // the controller was closed.
                        LearningChunk.Assembly assembly = this.assembly;
                        if (assembly == null) {
                            return;
                        }
                        assembly.add(owner.stamp.uid, owner.stamp.generation,
                                chunk);
                        if (chunk.more) {
                            main.execute(() -> {
                                if (current() && generation == cycle) {
                                    fetchImages(new LearningChunk.Request(
                                            media, "image_urls", chunk.next),
                                            generation);
                                }
                            });
                        } else {
                            String raw = assembly.completeOnWorker();
                            // Cleared once the joined string is produced, so the buffered parts
                            // are not kept.
                            assembly.clear();
                            parseImagesWorker(raw, generation);
                        }
                    } catch (Exception contract) {
                        main.execute(() -> {
                            if (current() && generation == cycle) {
                                invalidate("图文附件列表尚未完整核对，请重新读取课程。");
                            }
                        });
                    }
                });
            });
        }

        private void parseImages(String raw, long generation) {
            execute(() -> parseImagesWorker(raw, generation));
        }

        /**
         * A parse failure clears opening but leaves galleryLoaded false, so the load button stays
         * usable for another try.
         */
        private void parseImagesWorker(String raw, long generation) {
            final List<String> values;
            try {
                if (!current() || generation != cycle) {
                    return;
                }
                values = LearningImageList.parse(raw);
            } catch (Exception contract) {
                main.execute(() -> {
                    if (current() && generation == cycle) {
                        opening = false;
                        status.setText("原图文附件列表格式或大小暂不支持完整预览，未丢弃原资料。");
                    }
                });
                return;
            }
            main.execute(() -> {
                if (!current() || generation != cycle) {
                    return;
                }
                // Guarded again before any value is added. Each value goes through add, so a value
                // matching an earlier attachment is skipped. With 2 earlier attachments and a list
                // of 4 with one unsupported, the status reports 4 items and 5 candidates.
                guard(() -> {
                    for (String value : values) {
                        add(value);
                    }
                    galleryLoaded = true;
                    opening = false;
                    refreshChoices();
                    status.setText(values.isEmpty()
                            ? "图文列表实际为空；其他原附件仍可单独查看。"
                            : "已核对图文列表，共" + values.size() + "项；受控格式候选共"
                            + resources.size() + "项。"
                            + (unsupported > 0 ? "部分来源或格式暂不支持。" : ""));
                });
            });
        }

        /**
         * Flow: guard, then download and decode on io, then back on main, then guard again, then
         * build the viewer. Any stale generation along the way releases what was produced.
         */
        private void openResource(LearningMediaPolicy policy) {
            if (!current() || opening) {
                return;
            }
            closeAsset();
            opening = true;
            long generation = ++cycle;
            status.setText("正在核对课程访问资格…");
            guard(() -> {
                if (!current() || generation != cycle) {
                    return;
                }
                // Kept in download so closeAsset can stop a fetch still in progress.
                LearningMediaDownload.Task task = download = new LearningMediaDownload.Task();
                status.setText("正在读取原附件…");
                execute(() -> {
                    OwnedLearningFd owned = null;
                    Bitmap bitmap = null;
                    LearningNativeViews.Pdf.Prepared pdf = null;
                    boolean decoded = false;
                    boolean published = false;
                    try {
                        // The supplier lets the download notice cancellation or a newer
                        // generation.
                        owned = downloads.fetch(policy, task,
                                () -> current() && generation == cycle);
                        // A stale result throws here, so the catch closes the undecoded file.
                        if (!current() || generation != cycle) {
                            throw new IllegalStateException("Old owner media result");
                        }
                        // Images decode to a bitmap and PDFs are prepared; audio and video only
                        // have their tracks inspected, keeping the file for the player.
                        if (policy.kind == LearningMediaPolicy.Kind.IMAGE) {
                            bitmap = LearningNativeViews.decodeImage(owned);
                        } else if (policy.kind
                                == LearningMediaPolicy.Kind.PDF) {
                            pdf = LearningNativeViews.Pdf.prepare(owned);
                        } else {
                            LearningNativeViews.inspectTracks(owned, policy.kind);
                        }
                        // From here on, the main-thread callbacks own the results and are
                        // responsible for releasing them.
                        decoded = true;
                        OwnedLearningFd finalFd = owned;
                        Bitmap finalBitmap = bitmap;
                        LearningNativeViews.Pdf.Prepared finalPdf = pdf;
                        main.execute(() -> {
                            if (!current() || generation != cycle) {
                                release(finalFd, finalBitmap, finalPdf);
                                return;
                            }
                            // Stored so closeAsset can release them if this open is superseded
                            // while the second guard runs.
                            pendingFd = finalFd;
                            pendingBitmap = finalBitmap;
                            pendingPdf = finalPdf;
                            guard(() -> {
                                if (!current() || generation != cycle) {
                                    release(finalFd, finalBitmap, finalPdf);
                                    return;
                                }
                                // Ownership passes to the viewer built below, so the pending slots
                                // are emptied first.
                                pendingFd = null;
                                pendingBitmap = null;
                                pendingPdf = null;
                                try {
                                    // Lets each viewer re-run the access check before its own
                                    // later actions.
                                    LearningNativeViews.Gate gate = this::guard;
                                    if (policy.kind
                                            == LearningMediaPolicy.Kind.IMAGE) {
                                        LearningNativeViews.ZoomImage image =
                                                new LearningNativeViews.ZoomImage(
                                                        context, finalBitmap);
                                        asset = image;
                                        // The zoom view holds only the bitmap, so the file is
                                        // closed right away.
                                        finalFd.close();
                                        viewer.removeAllViews();
                                        ui.add(viewer, image, 320);
                                        LinearLayout controls = ui.row();
                                        controls.addView(ui.button("放大", false,
                                                () -> image.zoom(1.4f)));
                                        controls.addView(ui.button("缩小", false,
                                                () -> image.zoom(0.714285714f)));
                                        ui.add(viewer, controls, 48);
                                    } else if (policy.kind
                                            == LearningMediaPolicy.Kind.PDF) {
                                        LearningNativeViews.Pdf document =
                                                new LearningNativeViews.Pdf(
                                                        context, finalPdf, io,
                                                        main,
                                                        () -> current()
                                                                && generation == cycle,
                                                        gate);
                                        asset = document;
                                        ui.add(viewer, document.view(),
                                                ViewGroup.LayoutParams.WRAP_CONTENT);
                                        document.start();
                                    } else {
                                        // The player keeps finalFd; the flag is true for VIDEO and
                                        // false for AUDIO.
                                        LearningNativeViews.Av player =
                                                new LearningNativeViews.Av(
                                                        context, finalFd,
                                                        policy.kind
                                                                == LearningMediaPolicy.Kind.VIDEO,
                                                        gate,
                                                        () -> current() && generation == cycle);
                                        asset = player;
                                        ui.add(viewer, player.view(),
                                                ViewGroup.LayoutParams.WRAP_CONTENT);
                                    }
                                    opening = false;
                                    status.setText("附件已读取；播放与翻页由您操作。");
                                } catch (Exception failure) {
                                    // On failure, anything already attached is closed and the
                                    // decoded results are released.
                                    closeAsset();
                                    release(finalFd, finalBitmap, finalPdf);
                                    opening = false;
                                    status.setText("当前设备暂不能打开此附件。");
                                }
                            });
                        });
                        published = true;
                    } catch (Exception failure) {
                        // Only a fetched file that failed inspection is closed here.
                        if (!decoded && owned != null) {
                            owned.close();
                        }
                    }
                    // Not published means an exception occurred before the result was posted, so
                    // the failure is reported and opening is cleared.
                    if (!published) {
                        main.execute(() -> {
                            if (current() && generation == cycle) {
                                opening = false;
                                status.setText("附件未能完整读取或当前设备不支持，请稍后重试。");
                            }
                        });
                    }
                });
            });
        }

        /**
         * Accepts nulls, and recycles the bitmap only if it has not been recycled yet.
         */
        private void release(OwnedLearningFd fd, Bitmap bitmap,
                             LearningNativeViews.Pdf.Prepared pdf) {
            if (fd != null) {
                fd.close();
            }
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
            if (pdf != null) {
                pdf.close();
            }
        }

        /**
         * If io rejects the work with a RuntimeException, the work never runs; a busy message is
         * posted and opening is cleared so the user can retry.
         */
        private void execute(Runnable work) {
            try {
                io.execute(work);
            } catch (RuntimeException rejected) {
                main.execute(() -> {
                    if (current()) {
                        opening = false;
                        status.setText("附件读取繁忙，请稍后重试。");
                    }
                });
            }
        }

        /**
         * Stops any download, releases pending results, empties the viewer and closes the shown
         * asset. It leaves opening and cycle unchanged.
         */
        private void closeAsset() {
            if (download != null) {
                download.close();
            }
            download = null;
            release(pendingFd, pendingBitmap, pendingPdf);
            pendingFd = null;
            pendingBitmap = null;
            pendingPdf = null;
            viewer.removeAllViews();
            if (asset != null) {
                asset.close();
                asset = null;
            }
        }

        /**
         * The message is set after close, because close empties the status text.
         */
        private void invalidate(String message) {
            close();
            status.setText(message);
        }

        /**
         * Runs once, guarded by closed. Incrementing cycle stops every in-flight callback. It then
         * cancels proof and chunk reads, drops the assembly and the asset, unregisters the
         * listener and empties the choices. root itself stays, now without controls.
         */
        @Override
        public void close() {
            if (closed) {
                return;
            }
            closed = true;
            cycle++;
            for (LearningRepository.ReadHandle proof : proofs) {
                proof.cancel();
            }
            proofs.clear();
            if (chunkRead != null) {
                chunkRead.cancel();
            }
            chunkRead = null;
            if (assembly != null) {
                assembly.clear();
            }
            assembly = null;
            closeAsset();
            LearningMediaProvider.this.sessions.removeListener(this);
            resources.clear();
            seen.clear();
            controls.removeAllViews();
            choices.setAdapter(null);
            status.setText("");
        }
    }
}
