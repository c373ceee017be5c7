/*
 * Draws a launch screen of a three-part polygon mark, a text wordmark and one or two slogan lines
 * on a dark background, then runs the completion callback at most once. Motion follows a timeline
 * in artwork milliseconds that a ValueAnimator sweeps much faster than real time, and onDraw works
 * out every element's progress from elapsedMs alone. Starting needs a start() request, a drawn
 * first frame, attachment and a nonzero size, so maybeStart is retried from each of those events.
 * A click, the end of the animation or a reduced-motion frame completes the view, while detaching
 * suppresses the callback.
 */
package com.miretia.nativev3.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.animation.LinearInterpolator;

import java.util.Locale;

/** Launch screen that animates the brand mark, wordmark and slogan, then reports completion once. */
final class BrandLaunchView extends View {
  /**
   * Length of the timeline in artwork milliseconds. The animator sweeps 0 to 2600 in DURATION_MS,
   * so one real millisecond advances five timeline milliseconds, and the 832–1352 face segment
   * lasts about 104 real milliseconds.
   */
  private static final float ARTWORK_TIMELINE_MS = 2600f;
  private static final long DURATION_MS = 520L;

  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Path leftFace = new Path();
  private final Path rightFace = new Path();
  private final Path bridgeFace = new Path();
  private final float density = getResources().getDisplayMetrics().density;
  private final boolean chinese;
  private final String wordmark;
  private final String slogan;
  private final String[] sloganLines;
  private final Typeface wordTypeface;
  private final Typeface sloganTypeface;

  /**
   * Cleared before it runs and on detach, so it fires at most once.
   */
  private Runnable completion;
  private ValueAnimator animator;
  private boolean firstDraw;
  private boolean requested;
  /**
   * Guards maybeStart so the animator or the reduced-motion path is set up only once.
   */
  private boolean started;
  private boolean completed;
  private boolean detached;
  /**
   * Timeline position read by onDraw. It stays 0 until start, and at 0 every element's progress is
   * 0, so only the background shows.
   */
  private float elapsedMs;
  private float markLeft;
  private float markTop;
  private float markWidth;
  private float markHeight;
  private float centerX;
  private float wordX;
  private float wordSize;
  private float wordBaseline;
  private float sloganSize;
  private float sloganBaseline;
  private float sloganStep;
  private Shader leftShader;
  private Shader rightShader;
  private Shader bridgeShader;
  /**
   * Posted rather than run inline when animations are off. It rechecks state because a click or a
   * detach may come first, and stopAnimator removes it from the queue.
   */
  private final Runnable reducedFinish = () -> {
    if (!completed && !detached) finishImmediately();
  };

  BrandLaunchView(Context context, Runnable completion) {
    super(context);
    Locale locale = getResources().getConfiguration().getLocales().get(0);
    // Only the first configured locale decides, and only the language code "zh" selects the
    // Chinese strings and fonts. Every other language gets the Latin set, with the slogan split
    // over two lines.
    chinese = "zh".equals(locale.getLanguage());
    wordmark = chinese ? "热爱" : "MIRETIA";
    slogan = chinese ? "成就每一份热爱" : "Bring every passion to life.";
    sloganLines = chinese
        ? new String[] {"成就每一份热爱"}
        : new String[] {"Bring every", "passion to life."};
    wordTypeface = loadTypeface(context, chinese
        ? "brand/noto_sans_sc_semibold.ttf" : "brand/dm_sans_semibold.ttf",
        Typeface.BOLD);
    sloganTypeface = loadTypeface(context, chinese
        ? "brand/noto_sans_sc_regular.ttf" : "brand/dm_sans_regular.ttf",
        Typeface.NORMAL);
    this.completion = completion;
    setBackgroundColor(0xFF111214);
    setFocusable(false);
    // Tapping anywhere skips the animation and completes at once.
    setOnClickListener(unused -> finishImmediately());
    // The view draws its text itself, so this description is what screen readers announce: the
    // wordmark and the full slogan.
    setContentDescription(wordmark + ". " + slogan);
    setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
  }

  /**
   * createFromAsset throws a RuntimeException when the asset is missing or unreadable. The
   * fallback is the system sans-serif in the requested style, so layout and drawing always have a
   * typeface.
   */
  private static Typeface loadTypeface(Context context, String asset, int style) {
    try { return Typeface.createFromAsset(context.getAssets(), asset); }
    catch (RuntimeException ignored) { return Typeface.create("sans-serif", style); }
  }

  void start() {
    if (!completed && !detached) {
      // Only records the request; maybeStart still waits for attachment, a size and the first
      // drawn frame.
      requested = true;
      maybeStart();
    }
  }

  void finishImmediately() {
    if (completed || detached) return;
    stopAnimator();
    // Jumping to the end of the timeline and setting alpha 0 leaves the fully faded final state,
    // even when completion comes before the animation has started.
    elapsedMs = ARTWORK_TIMELINE_MS;
    setAlpha(0f);
    invalidate();
    completeOnce();
  }

  @Override protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    maybeStart();
  }

  @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
    super.onSizeChanged(width, height, oldWidth, oldHeight);
    layoutBrand();
    maybeStart();
  }

  private void maybeStart() {
    // It is called from start, onAttachedToWindow, onSizeChanged and a post after the first draw,
    // so whichever call finds every condition met begins the motion, and started keeps it to one
    // run.
    if (!firstDraw || !requested || started || completed || detached
        || !isAttachedToWindow() || getWidth() <= 0 || getHeight() <= 0) return;
    started = true;
    if (!animationsEnabled()) {
      // Animations are disabled: show the settled frame, then finish on the
      // next animation frame without a fade.
      elapsedMs = 2400f;
      setAlpha(1f);
      invalidate();
      postOnAnimation(reducedFinish);
      return;
    }
    animator = ValueAnimator.ofFloat(0f, ARTWORK_TIMELINE_MS);
    animator.setDuration(DURATION_MS);
    animator.setInterpolator(new LinearInterpolator());
    animator.addUpdateListener(value -> {
      if (completed || detached) return;
      elapsedMs = (float) value.getAnimatedValue();
      // Alpha stays 1 until 2400 on the timeline, then falls linearly to 0 at 2600. For example,
      // at 2500 unit gives 0.5, so alpha is 0.5.
      setAlpha(1f - unit(elapsedMs, 2400f, ARTWORK_TIMELINE_MS));
      invalidate();
    });
    animator.addListener(new android.animation.AnimatorListenerAdapter() {
      @Override public void onAnimationEnd(Animator ended) {
        if (completed || detached) return;
        animator = null;
        setAlpha(0f);
        completeOnce();
      }
    });
    animator.start();
  }

  private boolean animationsEnabled() {
    // On API 26 and above the system flag reports directly that animators are off. Otherwise a
    // global animator duration scale of 0 means off, and 1 is the default when the setting is
    // unset.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        && !ValueAnimator.areAnimatorsEnabled()) return false;
    try {
      return Settings.Global.getFloat(getContext().getContentResolver(),
          Settings.Global.ANIMATOR_DURATION_SCALE, 1f) > 0f;
    } catch (SecurityException ignored) {
      // Assume animations are enabled when the setting cannot be read.
      return true;
    }
  }

  private void stopAnimator() {
    removeCallbacks(reducedFinish);
    ValueAnimator current = animator;
    animator = null;
    if (current != null) {
      // Listeners are removed before cancel, so cancelling never reaches onAnimationEnd and cannot
      // complete the view a second time.
      current.removeAllUpdateListeners();
      current.removeAllListeners();
      current.cancel();
    }
  }

  private void completeOnce() {
    if (completed) return;
    completed = true;
    Runnable callback = completion;
    // Cleared before running, so a re-entrant finishImmediately or a later animation end cannot
    // call the callback again.
    completion = null;
    if (callback != null) callback.run();
  }

  @Override protected void onDetachedFromWindow() {
    // Completed is set without running the callback, so a view removed early never reports
    // completion, and every later path returns at its guard.
    detached = true;
    stopAnimator();
    completion = null;
    completed = true;
    super.onDetachedFromWindow();
  }

  private void layoutBrand() {
    // Content size is clamped to at least 1, so the ratios below stay finite before layout or when
    // padding exceeds the view.
    float width = Math.max(1f, getWidth() - getPaddingLeft() - getPaddingRight());
    float height = Math.max(1f, getHeight() - getPaddingTop() - getPaddingBottom());
    float textWidth = width * 0.90f;
    float fontScale = Math.min(1.35f, getResources().getConfiguration().fontScale);
    // Starts from a width ratio times the font scale, capped at 1.35, then shrinks so each line
    // fits 90% of the width. With width 1000 and scale 1 the Latin start is 90; a line measuring
    // 1000 at that size becomes 90 × 900 / 1000 = 81.
    sloganSize = width * (chinese ? 0.07692308f : 0.09f) * fontScale;
    for (String line : sloganLines) {
      sloganSize = Math.min(sloganSize, fitText(line, sloganSize, sloganTypeface, textWidth));
    }
    float block = textHeight(sloganSize, sloganTypeface);
    sloganStep = sloganSize * (chinese ? 1.7f : 1.5f);
    // Block height is one line's ascent-to-descent height plus one step for each extra line.
    block += (sloganLines.length - 1) * sloganStep;
    centerX = getPaddingLeft() + width * 0.5f;
    // The slogan block is centered on 43% of the available height.
    paint.setTypeface(sloganTypeface);
    paint.setTextSize(sloganSize);
    // Ascent is negative, so subtracting it moves the baseline from the block's top edge down to
    // the first line's baseline.
    sloganBaseline = getPaddingTop() + height * 0.43f - block * 0.5f - paint.ascent();

    markWidth = width * 0.068f;
    // The mark box keeps a 72:94 width-to-height ratio.
    markHeight = markWidth * 94f / 72f;
    wordSize = width * (chinese ? 0.066f : 0.065f);
    paint.setTypeface(wordTypeface);
    paint.setTextSize(wordSize);
    float wordWidth = paint.measureText(wordmark);
    // The lockup is the mark plus a gap plus the measured wordmark width. Centering it on centerX
    // places the mark's left edge, and wordX reuses the same gap.
    float lockup = markWidth + width * (chinese ? 0.020f : 0.028f) + wordWidth;
    markLeft = centerX - lockup * 0.5f;
    markTop = getPaddingTop() + height * 0.76f;
    wordX = markLeft + markWidth + width * (chinese ? 0.020f : 0.028f);
    // Subtracting the midpoint of ascent and descent centers the wordmark's glyph box on the
    // mark's vertical middle.
    wordBaseline = markTop + markHeight * 0.5f - (paint.ascent() + paint.descent()) * 0.5f;

    // Paths and shaders are built in mark-local coordinates from a normalized 0–1 box. drawFace
    // translates them to markLeft and markTop, and each size change rebuilds them all.
    polygon(leftFace, 0f, .11f, .334f, .003f, .334f, .898f, 0f, 1f);
    polygon(rightFace, .672f, .109f, 1f, 0f, 1f, .897f, .669f, .999f);
    polygon(bridgeFace, .334f, .313f, 1f, .509f, 1f, .545f,
        .669f, .667f, .334f, .572f);
    leftShader = new LinearGradient(0f, .003f * markHeight, .334f * markWidth,
        markHeight, new int[] {0xFFFF8A00, 0xFFFF590A}, null, Shader.TileMode.CLAMP);
    rightShader = new LinearGradient(0f, 0f, markWidth, markHeight,
        new int[] {0xFFFF590A, 0xFFFF590A}, null, Shader.TileMode.CLAMP);
    bridgeShader = new LinearGradient(.334f * markWidth, .313f * markHeight,
        markWidth, .667f * markHeight, new int[] {0xFFFF590A, 0xFFD83A0B},
        null, Shader.TileMode.CLAMP);
  }

  private float fitText(String text, float size, Typeface typeface, float width) {
    paint.setTypeface(typeface);
    paint.setTextSize(size);
    float measured = paint.measureText(text);
    // Assumes text width scales linearly with size: a line measuring 1.25 times the target width
    // is drawn at 80% of the given size.
    return measured <= width ? size : size * width / measured;
  }

  private float textHeight(float size, Typeface typeface) {
    paint.setTypeface(typeface);
    paint.setTextSize(size);
    return paint.descent() - paint.ascent();
  }

  /**
   * Takes x,y pairs as fractions of the mark box and needs an even count of at least two values.
   */
  private void polygon(Path path, float... normalized) {
    path.reset();
    path.moveTo(normalized[0] * markWidth, normalized[1] * markHeight);
    for (int i = 2; i < normalized.length; i += 2) {
      path.lineTo(normalized[i] * markWidth, normalized[i + 1] * markHeight);
    }
    path.close();
  }

  private static float unit(float value, float start, float end) {
    // Maps value to a 0–1 progress between start and end and clamps it; start and end must differ.
    return Math.max(0f, Math.min(1f, (value - start) / (end - start)));
  }

  @Override protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if (!firstDraw) {
      firstDraw = true;
      // Motion starts only after the first frame has been drawn.
      postOnAnimation(this::maybeStart);
    }
    // Before onSizeChanged has run layoutBrand, every size is zero, so nothing is drawn.
    if (markWidth <= 0f) return;
    float t = elapsedMs;
    // The faces are drawn right, bridge, then left, so later faces paint over earlier ones where
    // they overlap. The slogan enters over 0–832, the outer faces and the wordmark from 832, the
    // bridge from 1092, and all are done by 1612.
    drawFace(canvas, rightFace, rightShader, ease(unit(t, 832f, 1352f)), true, false);
    drawFace(canvas, bridgeFace, bridgeShader, ease(unit(t, 1092f, 1612f)), false, true);
    drawFace(canvas, leftFace, leftShader, ease(unit(t, 832f, 1352f)), false, false);
    drawText(canvas, wordmark, wordTypeface, wordSize, wordBaseline, 0xFFF5F5F7,
        unit(t, 832f, 1430f), wordX, Paint.Align.LEFT);
    for (int i = 0; i < sloganLines.length; i++) {
      drawText(canvas, sloganLines[i], sloganTypeface, sloganSize,
          sloganBaseline + i * sloganStep, 0xFFF5F5F7, unit(t, 0f, 832f),
          centerX, Paint.Align.CENTER);
    }
  }

  private void drawFace(Canvas canvas, Path path, Shader shader, float progress,
      boolean yAnchorTop, boolean xAnchorLeft) {
    if (progress <= 0f) return;
    int save = canvas.save();
    canvas.translate(markLeft, markTop);
    // The bridge grows rightward from its left edge at 0.334 of the mark width. The right face
    // grows down from the top, and the left face grows up from the bottom edge.
    if (xAnchorLeft) {
      float anchor = .334f * markWidth;
      canvas.translate(anchor, 0f);
      canvas.scale(progress, 1f);
      canvas.translate(-anchor, 0f);
    } else if (yAnchorTop) {
      canvas.scale(1f, progress);
    } else {
      canvas.translate(0f, markHeight);
      canvas.scale(1f, progress);
      canvas.translate(0f, -markHeight);
    }
    paint.setStyle(Paint.Style.FILL);
    paint.setShader(shader);
    // A face reaches full opacity within the first 22% of its progress. At progress 0.11, alpha is
    // round(0.5 × 255) = 128.
    paint.setAlpha(Math.round(unit(progress, 0f, .220f) * 255f));
    canvas.drawPath(path, paint);
    paint.setShader(null);
    canvas.restoreToCount(save);
  }

  private void drawText(Canvas canvas, String text, Typeface typeface, float size,
      float baseline, int color, float progress, float x, Paint.Align align) {
    if (progress <= 0f) return;
    // Every paint property is reset here because drawFace, fitText and textHeight all change the
    // same shared Paint.
    paint.setShader(null);
    paint.setStyle(Paint.Style.FILL);
    paint.setTypeface(typeface);
    paint.setTextSize(size);
    paint.setTextAlign(align);
    paint.setColor(color);
    // setAlpha must follow setColor, because setColor replaces the alpha as well.
    paint.setAlpha(Math.round(progress * 255f));
    // Text starts 5 dp below its baseline and rises as it fades in; at progress 0.5 it sits 2.5 dp
    // low at half alpha.
    canvas.drawText(text, x, baseline + (1f - progress) * 5f * density, paint);
  }

  /**
   * Cubic ease-out: 0.5 maps to 1 − 0.5³ = 0.875, so faces move fast at first and settle slowly.
   */
  private static float ease(float value) { float inverse = 1f - value; return 1f - inverse * inverse * inverse; }
}
