/*
 * Restyles rights screens for the current mode. When PageTheme.light() is true, install and apply
 * hand views to PageTheme.apply; otherwise they repaint views in place from the constants below.
 * install walks a tree and sets hierarchy listeners so that children added later are painted too,
 * while apply walks the tree once. For each view, paint swaps known light background fills for
 * dark ones via surface and remaps text colours via ink, and it restyles inputs, check controls,
 * plain buttons and progress bars. Enabled state flows downward, so a disabled parent greys the
 * text of all its descendants.
 */
package com.miretia.nativev3.ui.details;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.miretia.nativev3.R;
import com.miretia.nativev3.domain.DisplayNumbers;
import com.miretia.nativev3.ui.PageTheme;
import com.miretia.nativev3.ui.Ui;

import java.util.function.BooleanSupplier;

/**
 * Dark palette for rights screens. Dark mode repaints the explicit view colours; light mode defers
 * to {@link PageTheme}.
 */
public final class RightsPalette {
  /**
   * ink and accentBackground treat ACCENT and two nearby literals as one accent.
   */
  public static final int CANVAS = 0xff111111;
  public static final int SURFACE = 0xff181818;
  public static final int SOFT = 0xff242424;
  public static final int LINE = 0xff222222;
  public static final int TEXT = 0xffd6d6d6;
  public static final int MUTED = 0xff909090;
  public static final int DISABLED = 0xff737982;
  public static final int ACCENT = 0xffff6a00;

  private RightsPalette() {}

  /**
   * The mode is read when the wrapper is created, so a later switch of mode needs a new wrapper.
   */
  public static Context context(Context base) {
    return new ContextThemeWrapper(
        base,
        PageTheme.light() ? R.style.Theme_Reai_Light : R.style.MiretiaRightsDarkDialog);
  }

  /** Returns a dialog builder themed for the current mode. */
  public static AlertDialog.Builder dialog(Context base) {
    // DarkBuilder also reads the mode once, in its constructor.
    return new DarkBuilder(base);
  }

  /**
   * Repaints a subtree for dark mode and keeps repainting children added later while {@code
   * enabled} holds. In light mode the page theme is applied instead.
   */
  public static void install(View root, BooleanSupplier enabled) {
    if (root == null) return;
    if (PageTheme.light()) {
      PageTheme.apply(root);
      return;
    }
    // Starting with parentEnabled true means that at the top only the root's own enabled flag
    // counts.
    watch(root, enabled, true);
  }

  private static void watch(View view, BooleanSupplier enabled, boolean parentEnabled) {
    // enabled is checked at every node and on every later insertion, so once it returns false,
    // nothing more is painted; listeners that are already set stay on their groups.
    if (!enabled.getAsBoolean()) return;
    boolean localEnabled = parentEnabled && view.isEnabled();
    paint(view, localEnabled);
    if (!(view instanceof ViewGroup)) return;
    ViewGroup group = (ViewGroup) view;
    // A ViewGroup holds a single hierarchy listener, so this replaces any earlier one, and a
    // listener set on the group later ends the automatic repainting there.
    group.setOnHierarchyChangeListener(
        new ViewGroup.OnHierarchyChangeListener() {
          @Override
          public void onChildViewAdded(View parent, View child) {
            // A new child takes parentEnabled && parent.isEnabled() as read at insertion time, and
            // watch recurses into it, so the child's own descendants get listeners too.
            if (enabled.getAsBoolean()) watch(child, enabled, parentEnabled && parent.isEnabled());
          }

          @Override
          public void onChildViewRemoved(View parent, View child) {}
        });
    // Existing children are walked after the listener is set, and each child group gets its own
    // listener.
    for (int index = 0; index < group.getChildCount(); ++index)
      watch(group.getChildAt(index), enabled, localEnabled);
  }

  /** Repaints a view tree once for the current theme. */
  public static void apply(View view) {
    if (PageTheme.light()) {
      PageTheme.apply(view);
      return;
    }
    // Unlike install, this sets no listeners, so views added afterwards keep their colours.
    apply(view, true);
  }

  private static void apply(View view, boolean parentEnabled) {
    boolean localEnabled = parentEnabled && view.isEnabled();
    paint(view, localEnabled);
    if (!(view instanceof ViewGroup)) return;
    ViewGroup group = (ViewGroup) view;
    for (int index = 0; index < group.getChildCount(); index++)
      apply(group.getChildAt(index), localEnabled);
  }

  /** Maps known light fills to their dark counterparts. */
  private static int surface(int color) {
    // Exact light fills map to fixed dark fills; any other colour goes on to the neutrality test
    // in default.
    switch (color) {
      case 0xffeff2f4:
      case 0xfff3f4f6:
        return CANVAS;
      case 0xfffff1e8:
      case 0xfffff0e5:
      case 0xfffff0e6:
        return 0xff3a271c;
      case 0xffeceef1:
      case 0xffedf0f3:
        return LINE;
      case 0xffffffff:
        return SURFACE;
      default:
        // Example: 0xffe0e0e0 has every channel at 224, so low is above 210 and the spread of 0 is
        // below 35, giving SOFT; 0xffd0d0d0 has low 208 and is returned unchanged, as is any fill
        // with alpha of 200 or less.
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        int low = Math.min(red, Math.min(green, blue));
        int high = Math.max(red, Math.max(green, blue));
        // Pale, nearly neutral opaque fills become the soft surface.
        if (Color.alpha(color) > 200 && low > 210 && high - low < 35) return SOFT;
        return color;
    }
  }

  private static int ink(int color, boolean enabled) {
    // A disabled state overrides everything, including accent text.
    if (!enabled) return DISABLED;
    // Accent variants collapse to the single accent colour.
    if (color == ACCENT || color == 0xffff6500 || color == 0xffff641a) return ACCENT;
    int red = Color.red(color);
    int green = Color.green(color);
    int blue = Color.blue(color);
    int high = Math.max(red, Math.max(green, blue));
    int low = Math.min(red, Math.min(green, blue));
    // Near-grey text is graded by its brightest channel: 0xff333333 (all channels 51) becomes
    // TEXT, 0xff999999 (all 153) becomes MUTED, and 0xffdddddd (221) or any strongly tinted colour
    // keeps its value. Alpha is ignored.
    if (high - low < 55) {
      if (high < 90) return TEXT;
      if (high < 205) return MUTED;
    }
    return color;
  }

  private static void background(Drawable drawable) {
    if (drawable == null) return;
    // Only the ripple colour and the first layer are changed; any other layers keep their colours.
    if (drawable instanceof RippleDrawable) {
      RippleDrawable ripple = (RippleDrawable) drawable;
      ripple.setColor(ColorStateList.valueOf(0x25ffffff));
      if (ripple.getNumberOfLayers() > 0) background(ripple.getDrawable(0));
      return;
    }
    if (drawable instanceof GradientDrawable) {
      GradientDrawable gradient = (GradientDrawable) drawable;
      ColorStateList source = gradient.getColor();
      if (source != null) {
        int replacement = surface(source.getDefaultColor());
        // Only the default colour is compared, and the gradient is set to the replacement only
        // when surface actually changes it.
        if (replacement != source.getDefaultColor()) gradient.setColor(replacement);
      }
      return;
    }
    if (drawable instanceof ColorDrawable) {
      ColorDrawable color = (ColorDrawable) drawable;
      // A ColorDrawable is always reset, which is a no-op when surface returns the same colour.
      color.setColor(surface(color.getColor()));
    }
  }

  /**
   * Tests whether a background's solid fill is the accent. It looks through a ripple's first
   * layer, then through a state drawable's current child.
   */
  private static boolean accentBackground(Drawable drawable) {
    if (drawable == null) return false;
    if (drawable instanceof GradientDrawable) {
      ColorStateList color = ((GradientDrawable) drawable).getColor();
      if (color != null) {
        int fill = color.getDefaultColor();
        return fill == ACCENT || fill == 0xffff6500 || fill == 0xffff641a;
      }
    }
    if (drawable instanceof RippleDrawable) {
      RippleDrawable ripple = (RippleDrawable) drawable;
      if (ripple.getNumberOfLayers() > 0) return accentBackground(ripple.getDrawable(0));
    }
    Drawable current = drawable.getCurrent();
    // For a plain drawable, getCurrent returns the drawable itself, and this identity check ends
    // the recursion there.
    return current != drawable && accentBackground(current);
  }

  private static void paint(View view, boolean enabled) {
    // The mode is checked for each view, so a child added by a listener after a switch to light
    // mode gets the page theme instead.
    if (PageTheme.light()) {
      PageTheme.apply(view);
      return;
    }
    background(view.getBackground());
    // This branch covers plain text views and check controls; plain buttons are styled by the
    // Button branch further down.
    if (view instanceof TextView && (!(view instanceof Button) || view instanceof CompoundButton)) {
      TextView text = (TextView) view;
      // Text on an accent fill is painted white.
      int color =
          enabled && accentBackground(text.getBackground())
              ? 0xffffffff
              : ink(text.getCurrentTextColor(), enabled);
      text.setTextColor(color);
      text.setHighlightColor(0x66ff6a00);
      Drawable[] drawables = text.getCompoundDrawables();
      // Icons beside the text take the same colour as the text.
      for (Drawable drawable : drawables)
        if (drawable != null) drawable.setTint(color);
    }
    // An EditText also passes through the TextView branch, and the colour set there is replaced
    // here by TEXT or DISABLED after Ui.styleNativeField runs.
    if (view instanceof EditText) {
      EditText input = (EditText) view;
      Ui.styleNativeField(input);
      input.setTextColor(enabled ? TEXT : DISABLED);
    }
    // A state list uses the first entry that matches, so a disabled, checked box shows DISABLED;
    // checked shows ACCENT, and the empty set makes MUTED the default.
    if (view instanceof CompoundButton) {
      ((CompoundButton) view)
          .setButtonTintList(
              new ColorStateList(
                  new int[][] {
                    new int[] {-android.R.attr.state_enabled}, new int[] {android.R.attr.state_checked}, new int[0]
                  },
                  new int[] {DISABLED, ACCENT, MUTED}));
    }
    if (view instanceof Button && !(view instanceof CompoundButton)) {
      Button button = (Button) view;
      // A Boolean tag from an earlier paint takes precedence. Without one, a button counts as
      // primary when its default text colour is white or its background is an accent fill, and the
      // result is stored for later repaints.
      Object marker = button.getTag(R.id.rights_theme_primary);
      boolean primary =
          marker instanceof Boolean
              ? (Boolean) marker
              : button.getTextColors().getDefaultColor() == 0xffffffff
                  || accentBackground(button.getBackground());
      button.setTag(R.id.rights_theme_primary, primary);
      // Disabled buttons get SOFT either way; enabled primary buttons get their own fill and white
      // text, and other buttons get SOFT with TEXT.
      button.setBackgroundTintList(
          new ColorStateList(
              new int[][] {new int[] {-android.R.attr.state_enabled}, new int[0]},
              new int[] {SOFT, primary ? 0xffc94d00 : SOFT}));
      button.setTextColor(
          new ColorStateList(
              new int[][] {new int[] {-android.R.attr.state_enabled}, new int[0]},
              new int[] {DISABLED, primary ? 0xffffffff : TEXT}));
    }
    if (view instanceof ProgressBar)
      ((ProgressBar) view).setIndeterminateTintList(ColorStateList.valueOf(ACCENT));
  }

  private static final class DarkBuilder extends AlertDialog.Builder {
    DarkBuilder(Context base) {
      super(
          base,
          PageTheme.light()
              ? android.R.style.Theme_Material_Light_Dialog_Alert
              : R.style.MiretiaRightsDarkDialog);
    }

    @Override
    public AlertDialog.Builder setMessage(CharSequence message) {
      // Only String messages pass through DisplayNumbers.text; other CharSequence values, such as
      // spanned text, are passed on unchanged.
      return super.setMessage(message instanceof String ? DisplayNumbers.text((String) message) : message);
    }

    @Override
    public AlertDialog.Builder setView(View view) {
      // Because the supplier is always true, in dark mode the view and anything added to it later
      // keep being repainted; in light mode install applies the page theme once.
      install(view, () -> true);
      return super.setView(view);
    }
  }
}
