/*
 * Applies local beauty effects (skin smoothing, face slimming, tone and a warm or cool tint) to
 * captured camera frames before they reach the WebRTC sink. In onFrameCaptured, detect throttles
 * ML Kit face detection, turns the frame into an NV21 copy, and under faceLock stores the largest
 * face as a normalized FaceRegion. The frame is drawn upright into one framebuffer, passed through
 * BeautyDrawer's shader into a second, read back as I420 and delivered; otherwise the original
 * frame passes through. captureEpoch is bumped whenever geometry, the enabled flag or the capture
 * lifecycle changes, so detection results that arrive late are dropped. GL objects are created
 * lazily while frames are processed and are released through cameraHandler in close.
 */
package com.miretia.nativev3.rtc;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.SystemClock;

import com.google.mlkit.common.MlKit;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceDetectorOptions;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.webrtc.GlRectDrawer;
import org.webrtc.GlShader;
import org.webrtc.GlTextureFrameBuffer;
import org.webrtc.GlUtil;
import org.webrtc.TextureBufferImpl;
import org.webrtc.ThreadUtils;
import org.webrtc.VideoFrame;
import org.webrtc.VideoFrameDrawer;
import org.webrtc.VideoProcessor;
import org.webrtc.VideoSink;
import org.webrtc.YuvConverter;

/**
 * 本地美颜 GPU Shader。
 *
 * <p>ML Kit 只给出人脸区域；磨皮/瘦脸/调色/滤镜都在采集纹理上完成。</p>
 */
public final class LocalBeautyProcessor implements VideoProcessor, AutoCloseable {

    /**
     * A new detection starts at most once per 400 ms; at 30 fps that is roughly one frame in
     * twelve.
     */
    private static final long DETECTION_INTERVAL_MS = 400L;
    /**
     * A face result older than this is not drawn and not counted by state(), and a detection that
     * finishes more than this long after it started is discarded.
     */
    private static final long FACE_TTL_MS = 1_000L;
    private static boolean modelsInitialized;

    /**
     * Guarded by the class lock so MlKit.initialize runs once per process, using the application
     * context rather than the caller's.
     */
    public static synchronized void initializeModel(Context context) {
        if (!modelsInitialized) {
            MlKit.initialize(context.getApplicationContext());
            modelsInitialized = true;
        }
    }

    /**
     * True while a detection is in flight; the compareAndSet in detect keeps at most one
     * outstanding, and the complete listener or the catch block clears it.
     */
    private final AtomicBoolean detecting = new AtomicBoolean();
    private final AtomicBoolean closed = new AtomicBoolean();
    private final AtomicLong processed = new AtomicLong();
    private final AtomicLong detections = new AtomicLong();
    private final AtomicLong failures = new AtomicLong();
    /**
     * Generation counter. detect records it at start, and callbacks whose recorded value no longer
     * matches do not touch face.
     */
    private final AtomicLong captureEpoch = new AtomicLong();
    private final Handler cameraHandler;
    private final FaceDetector detector;

    /**
     * Makes the epoch bump plus clearing face atomic with respect to the callbacks, so a stale
     * callback cannot write a face after an invalidation.
     */
    private final Object faceLock = new Object();
    private volatile VideoSink sink;
    private volatile BeautySettings settings = BeautySettings.defaults();
    private volatile FaceRegion face;
    /**
     * Once set, nothing here resets it, so every later frame passes through unprocessed.
     */
    private volatile boolean broken;
    private int sourceWidth;
    private int sourceHeight;
    /**
     * -1 matches no real rotation, so the next frame always counts as a geometry change.
     */
    private int sourceRotation = -1;
    private long lastDetection;

    /**
     * All six GL objects are created together on the first processed frame, so a non-null
     * normalize means all of them exist.
     */
    private GlRectDrawer normalize;
    private VideoFrameDrawer frames;
    private GlTextureFrameBuffer upright;
    private GlTextureFrameBuffer filtered;
    private BeautyDrawer drawer;
    private YuvConverter converter;

    public LocalBeautyProcessor(Context context, Handler cameraThreadHandler) {
        cameraHandler = Objects.requireNonNull(cameraThreadHandler);
        initializeModel(context);
        // Fast mode without landmarks or classification; the minimum face size is a fraction of
        // the image width.
        detector = FaceDetection.getClient(new FaceDetectorOptions.Builder()
                .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
                .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_NONE)
                .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_NONE)
                .setMinFaceSize(0.12f)
                .build());
    }

    private void invalidateFace() {
        synchronized (faceLock) {
            captureEpoch.incrementAndGet();
            face = null;
        }
    }

    public void settings(BeautySettings next) {
        BeautySettings proposed = Objects.requireNonNull(next);
        // Toggling enabled drops the stored face so a region found before the switch is never
        // reused.
        if (settings.enabled != proposed.enabled) invalidateFace();
        settings = proposed;
    }

    public BeautySettings settings() { return settings; }

    /**
     * Each counter is read separately, so the snapshot is not atomic across entries.
     */
    public Map<String, Long> evidence() {
        Map<String, Long> data = new LinkedHashMap<>();
        data.put("processed_frames", processed.get());
        data.put("detected_faces", detections.get());
        data.put("processing_failures", failures.get());
        data.put("closed", closed.get() ? 1L : 0L);
        data.put("model_processing", detecting.get() ? 1L : 0L);
        return Collections.unmodifiableMap(data);
    }

    public String state() {
        if (closed.get()) return "美颜已停止";
        if (!settings.enabled) return "美颜已关闭";
        if (broken) return "美颜暂不可用";
        FaceRegion region = face;
        // && binds tighter than ||, so this reads as (fresh face) || !faceRequired: when no face
        // is required the effect counts as on even with no face.
        return region != null && SystemClock.elapsedRealtime() - region.at <= FACE_TTL_MS || !settings.faceRequired()
                ? "美颜已开启" : "正在识别人脸";
    }

    @Override public void setSink(VideoSink videoSink) { sink = videoSink; }

    @Override public void onCapturerStarted(boolean started) { invalidateFace(); }
    @Override public void onCapturerStopped() { invalidateFace(); sourceRotation = -1; }

    @Override
    public void onFrameCaptured(VideoFrame frame) {
        VideoSink destination = sink;
        // With no sink, or once closed, the frame is dropped rather than forwarded.
        if (closed.get() || destination == null || frame == null) return;
        // Face coordinates refer to the old size and rotation, so any change invalidates them.
        if (sourceWidth != frame.getBuffer().getWidth()
                || sourceHeight != frame.getBuffer().getHeight()
                || sourceRotation != frame.getRotation()) {
            sourceWidth = frame.getBuffer().getWidth();
            sourceHeight = frame.getBuffer().getHeight();
            sourceRotation = frame.getRotation();
            invalidateFace();
        }

        BeautySettings current = settings;
        if (current.faceRequired()) detect(frame);
        FaceRegion region = face;
        int width = frame.getRotatedWidth();
        int height = frame.getRotatedHeight();
        if (region != null && (region.width != width || region.height != height
                || SystemClock.elapsedRealtime() - region.at > FACE_TTL_MS)) {
            region = null; // 尺寸不符或人脸结果过期时不用旧坐标。
        }
        // With filter "warm" or "cool" the shader still runs without a face; face.z is then 0, so
        // the face mask is 0 and only the tint is applied.
        if (!current.changesPixels() || broken || (region == null && "natural".equals(current.filter))) {
            deliver(destination, frame);
            return;
        }

        // The current framebuffer and viewport are saved here and restored in finally, leaving GL
        // state as the caller had it.
        int[] previousFramebuffer = new int[1];
        int[] previousViewport = new int[4];
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, previousFramebuffer, 0);
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, previousViewport, 0);
        VideoFrame processed = null;
        TextureBufferImpl texture = null;
        try {
            if (normalize == null) {
                normalize = new GlRectDrawer();
                frames = new VideoFrameDrawer();
                upright = new GlTextureFrameBuffer(GLES20.GL_RGBA);
                filtered = new GlTextureFrameBuffer(GLES20.GL_RGBA);
                drawer = new BeautyDrawer();
                converter = new YuvConverter();
            }
            upright.setSize(width, height);
            filtered.setSize(width, height);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, upright.getFrameBufferId());
            // Applies the frame's rotation, so upright holds the image at its rotated width and
            // height, the same space FaceRegion uses.
            frames.drawFrame(frame, normalize, null, 0, 0, width, height);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, filtered.getFrameBufferId());
            drawer.draw(upright.getTextureId(), width, height, current, region);
            // Identity matrix and a no-op release callback: the texture stays owned by filtered
            // and is reused for the next frame.
            texture = new TextureBufferImpl(width, height, VideoFrame.TextureBuffer.Type.RGB,
                    filtered.getTextureId(), new Matrix(), cameraHandler, converter, () -> { });
            // toI420 reads the pixels back to memory; rotation is 0 because the image is already
            // upright, and the capture timestamp is kept.
            processed = new VideoFrame(texture.toI420(), 0, frame.getTimestampNs());
            // 处理期间处理器可能已关闭或 sink 已被替换，此时丢弃处理结果。
            if (!closed.get() && this.sink == destination) {
                this.processed.incrementAndGet();
                deliver(destination, processed);
            }
        } catch (RuntimeException e) {
            // Any GL or conversion failure turns processing off for good and sends the original
            // frame instead.
            broken = true;
            failures.incrementAndGet();
            deliver(destination, frame);
        } finally {
            // Released after onFrame returns, so a sink that needs the frame later has to retain
            // it itself.
            if (processed != null) try { processed.release(); } catch (RuntimeException e) { failures.incrementAndGet(); }
            if (texture != null) try { texture.release(); } catch (RuntimeException e) { failures.incrementAndGet(); }
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, previousFramebuffer[0]);
            GLES20.glViewport(previousViewport[0], previousViewport[1], previousViewport[2], previousViewport[3]);
        }
    }

    private void deliver(VideoSink destination, VideoFrame frame) {
        // Checked again because close or setSink may have happened since the caller read sink.
        if (closed.get() || sink != destination) return;
        try {
            destination.onFrame(frame);
        } catch (RuntimeException e) {
            // An exception from the sink also sets broken, so all following frames skip
            // processing.
            broken = true;
            failures.incrementAndGet();
        }
    }

    private void detect(VideoFrame source) {
        long now = SystemClock.elapsedRealtime();
        // The interval is checked first; lastDetection only advances once the in-flight slot has
        // been claimed.
        if (now - lastDetection < DETECTION_INTERVAL_MS || !detecting.compareAndSet(false, true)) return;
        lastDetection = now;
        final long epoch = captureEpoch.get();
        VideoFrame.I420Buffer converted = null;
        byte[] nv21 = null;
        try {
            converted = source.getBuffer().toI420();
            int sourceWidth = converted.getWidth();
            int sourceHeight = converted.getHeight();
            // Chroma planes are half size, so both dimensions must be even; (w | h) % 2 is nonzero
            // if either is odd, for example 641x480. The 1920 cap limits the array to
            // 1920*1920*3/2 = 5,529,600 bytes.
            if (sourceWidth < 2 || sourceHeight < 2 || sourceWidth > 1920 || sourceHeight > 1920 || (sourceWidth | sourceHeight) % 2 != 0) {
                throw new IllegalArgumentException("Local camera size unsupported");
            }
            // Y plane plus half-size interleaved chroma: 640x480 gives 307200 + 153600 = 460800
            // bytes.
            nv21 = new byte[sourceWidth * sourceHeight * 3 / 2];
            ByteBuffer y = converted.getDataY();
            ByteBuffer u = converted.getDataU();
            ByteBuffer v = converted.getDataV();
            // I420 plane 复制成 ML Kit 使用的 NV21（Y 平面后接交错的 V/U）。
            int output = 0;
            // Copies row by row using the stride, so any padding at the end of a row is left out.
            for (int row = 0; row < sourceHeight; row++) {
                for (int column = 0; column < sourceWidth; column++) {
                    nv21[output++] = y.get(row * converted.getStrideY() + column);
                }
            }
            // Writes one V byte then one U byte per 2x2 pixel block; for 640x480 that is 320x240
            // pairs.
            for (int row = 0; row < sourceHeight / 2; row++) {
                for (int column = 0; column < sourceWidth / 2; column++) {
                    nv21[output++] = v.get(row * converted.getStrideV() + column);
                    nv21[output++] = u.get(row * converted.getStrideU() + column);
                }
            }
            final byte[] mutableCopy = nv21;

            int rotatedWidth = source.getRotatedWidth();
            int rotatedHeight = source.getRotatedHeight();
            // The raw buffer size and its rotation are passed, and ML Kit reports boxes in the
            // upright image, which is why the result is clipped to the rotated size.
            detector.process(InputImage.fromByteArray(
                            mutableCopy, sourceWidth, sourceHeight, source.getRotation(), InputImage.IMAGE_FORMAT_NV21))
                    .addOnSuccessListener(faces -> {
                        synchronized (faceLock) {
                            if (closed.get() || captureEpoch.get() != epoch
                                    || SystemClock.elapsedRealtime() - now > FACE_TTL_MS) return;
                            Face best = null;
                            // Keeps the box with the largest area; on equal areas the earlier face
                            // wins.
                            for (Face candidate : faces) {
                                if (best == null || candidate.getBoundingBox().width() * candidate.getBoundingBox().height()
                                        > best.getBoundingBox().width() * best.getBoundingBox().height()) best = candidate;
                            }
                            if (best == null) {
                                face = null;
                                return;
                            }
                            // Copied so intersect does not change ML Kit's rectangle; intersect
                            // clips to the frame and returns false when the box lies outside it.
                            Rect bounds = new Rect(best.getBoundingBox());
                            if (!bounds.intersect(0, 0, rotatedWidth, rotatedHeight)
                                    || bounds.width() <= 0 || bounds.height() <= 0) {
                                face = null;
                                return;
                            }
                            detections.incrementAndGet();
                            // Stamped with the detection start time, so the TTL counts from when
                            // the frame was captured, not from when the result came back.
                            face = new FaceRegion(bounds, rotatedWidth, rotatedHeight, now);
                        }
                    })
                    .addOnFailureListener(e -> {
                        synchronized (faceLock) {
                            if (!closed.get() && captureEpoch.get() == epoch) {
                                face = null;
                                failures.incrementAndGet();
                            }
                        }
                    })
                    .addOnCompleteListener(task -> {
                        // Runs after either success or failure: clears the copy and frees the slot
                        // for the next detection.
                        Arrays.fill(mutableCopy, (byte) 0);
                        detecting.set(false);
                    });
        } catch (RuntimeException e) {
            // Covers failures before or inside process, where no listener will run, so the slot is
            // freed here.
            if (nv21 != null) Arrays.fill(nv21, (byte) 0);
            detecting.set(false);
            face = null;
            failures.incrementAndGet();
        } finally {
            // NV21 已复制到独立数组，转换缓冲可立即释放；数组由完成回调清零。
            if (converted != null) try { converted.release(); } catch (RuntimeException e) { failures.incrementAndGet(); }
        }
    }

    @Override
    public void close() {
        // The compareAndSet makes repeated close calls no-ops.
        if (!closed.compareAndSet(false, true)) return;
        sink = null;
        invalidateFace();
        try {
            detector.close();
        } finally {
            // Runs at the front of the camera handler's queue and blocks until the GL objects are
            // released, even if detector.close threw.
            ThreadUtils.invokeAtFrontUninterruptibly(cameraHandler, () -> {
                releaseOptional(frames == null ? null : frames::release);
                releaseOptional(normalize == null ? null : normalize::release);
                releaseOptional(drawer == null ? null : drawer::release);
                releaseOptional(upright == null ? null : upright::release);
                releaseOptional(filtered == null ? null : filtered::release);
                releaseOptional(converter == null ? null : converter::release);
                frames = null;
                normalize = null;
                drawer = null;
                upright = null;
                filtered = null;
                converter = null;
            });
        }
    }

    /**
     * null means the object was never created; failures are counted rather than thrown so the
     * remaining releases still run.
     */
    private void releaseOptional(Runnable action) {
        if (action == null) return;
        try {
            action.run();
        } catch (RuntimeException e) {
            failures.incrementAndGet();
        }
    }

    /**
     * Face centre and size normalized to 0..1 texture space, with y flipped for the bottom-left GL
     * origin. A box (100,50)-(300,250) in 640x480 gives x 0.3125, y 1-150/480 = 0.6875, w 0.3125,
     * h about 0.417.
     */
    private static final class FaceRegion {
        final float x;
        final float y;
        final float w;
        final float h;
        final int width;
        final int height;
        final long at;

        FaceRegion(Rect box, int width, int height, long at) {
            this.x = ((box.left + box.right) * 0.5f) / width;
            this.y = 1f - ((box.top + box.bottom) * 0.5f) / height;
            this.w = box.width() / (float) width;
            this.h = box.height() / (float) height;
            this.width = width;
            this.height = height;
            this.at = at;
        }
    }

    /**
     * Draws one full-viewport quad into whatever framebuffer the caller has bound.
     */
    private static final class BeautyDrawer {
        private final FloatBuffer vertices = GlUtil.createFloatBuffer(new float[] {
                -1, -1, 1, -1, -1, 1, 1, 1
        });
        private final FloatBuffer coords = GlUtil.createFloatBuffer(new float[] {
                0, 0, 1, 0, 0, 1, 1, 1
        });
        /**
         * The mask fades from 0.65 to 1.0 of a radius of 0.55 times the face size and is forced to
         * 0 when face.z is 0. Slimming moves the sample point outward in a cheek band, pulling the
         * sides inward. Smoothing mixes in four taps two pixels away, each weighted by exp(-36 *
         * colour distance squared).
         */
        private final GlShader shader = new GlShader(
                "attribute vec4 position;attribute vec2 in_tc;varying vec2 tc;"
                        + "void main(){gl_Position=position;tc=in_tc;}",
                "precision mediump float;varying vec2 tc;uniform sampler2D image;"
                        + "uniform vec2 pixelStep;uniform vec4 face;uniform float smoothing;"
                        + "uniform float slimming;uniform float toneAmount;uniform float filterAmount;"
                        + "void main(){vec2 uv=tc;vec2 radius=max(face.zw*0.55,vec2(0.001));"
                        + "vec2 d=(uv-face.xy)/radius;float mask=(1.0-smoothstep(0.65,1.0,length(d)))"
                        + "*step(0.001,face.z);float cheek=1.0-smoothstep(0.25,0.6,abs(d.y+0.28));"
                        + "float sides=smoothstep(0.22,0.65,abs(d.x))*(1.0-smoothstep(0.7,0.95,abs(d.x)));"
                        + "uv.x+=sign(d.x)*radius.x*slimming*mask*cheek*sides;"
                        + "vec3 c=texture2D(image,uv).rgb;vec3 avg=c*4.0;float weight=4.0;"
                        + "vec2 offsets[4];offsets[0]=vec2(2.0,0.0);offsets[1]=vec2(-2.0,0.0);"
                        + "offsets[2]=vec2(0.0,2.0);offsets[3]=vec2(0.0,-2.0);"
                        + "for(int i=0;i<4;i++){vec3 n=texture2D(image,clamp(uv+offsets[i]*pixelStep,0.0,1.0)).rgb;"
                        + "float w=exp(-dot(c-n,c-n)*36.0);avg+=n*w;weight+=w;}"
                        + "c=mix(c,avg/weight,smoothing*mask);c+=vec3(0.035,0.025,0.015)*toneAmount*mask;"
                        + "c+=vec3(0.018,0.0,-0.018)*filterAmount;"
                        + "gl_FragColor=vec4(clamp(c,0.0,1.0),1.0);}");
        private final int tex = shader.getUniformLocation("image");
        private final int step = shader.getUniformLocation("pixelStep");
        private final int region = shader.getUniformLocation("face");
        private final int smooth = shader.getUniformLocation("smoothing");
        private final int slim = shader.getUniformLocation("slimming");
        private final int tone = shader.getUniformLocation("toneAmount");
        private final int filter = shader.getUniformLocation("filterAmount");

        void draw(int texture, int width, int height, BeautySettings settings, FaceRegion faceRegion) {
            shader.useProgram();
            shader.setVertexAttribArray("position", 2, vertices);
            shader.setVertexAttribArray("in_tc", 2, coords);
            GLES20.glViewport(0, 0, width, height);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
            GLES20.glUniform1i(tex, 0);
            GLES20.glUniform2f(step, 1f / width, 1f / height);
            GLES20.glUniform4f(region, faceRegion == null ? 0f : faceRegion.x,
                    faceRegion == null ? 0f : faceRegion.y, faceRegion == null ? 0f : faceRegion.w,
                    faceRegion == null ? 0f : faceRegion.h);
            // Smoothing and tone are divided by 100, so 60 becomes 0.6. Slimming scales by 0.0003:
            // 50 gives 0.015, a shift of at most 0.015 times radius.x.
            GLES20.glUniform1f(smooth, settings.smoothEnabled ? settings.smooth / 100f : 0f);
            GLES20.glUniform1f(slim, settings.slimEnabled ? settings.slim * 0.0003f : 0f);
            GLES20.glUniform1f(tone, settings.toneEnabled ? settings.tone / 100f : 0f);
            // Warm adds (0.018, 0, -0.018) to every pixel, cool subtracts it, and any other filter
            // adds nothing.
            GLES20.glUniform1f(filter, settings.filter.equals("warm") ? 1f
                    : settings.filter.equals("cool") ? -1f : 0f);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            // A GL error throws a RuntimeException here, which onFrameCaptured catches before
            // setting broken.
            GlUtil.checkNoGLES2Error("local beauty");
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        }

        void release() { shader.release(); }
    }
}
