/*
 * Holds the app's dark base palette and its theming helpers. darkSurfaceColor and darkTextColor
 * map light-palette colors to their dark counterparts. surfaceColor and textColor pass that result
 * through PageColorPolicy only when PageTheme.light() reports the light theme. The remaining
 * methods build color state lists for controls and text, show a themed custom toast on the main
 * thread, and style the window's system bars to match PageTheme.
 */
package com.miretia.nativev3.ui;

import com.miretia.nativev3.R;

public final class AppTheme {
  public static final int BG = 0xFF111111;
  public static final int PAPER = 0xFF111111;
  public static final int SURFACE = 0xFF181818;
  public static final int INSET = 0xFF242424;
  public static final int LINE = 0xFF222222;

  public static final int INK = 0xFFD6D6D6;
  public static final int MUTED = 0xFF909090;
  public static final int LINK = 0xFF8FC4FF;

  public static final int ACCENT = 0xFFFF6A00;
  public static final int ACCENT_SOFT = 0xFF3A271C;
  public static final int OUTGOING = 0xFFFFC184;
  public static final int ON_ACCENT = 0xFFFFFFFF;
  public static final int ON_OUTGOING = 0xFF111111;

  public static final int DANGER = 0xFFFF8F8F;
  public static final int SUCCESS = 0xFF78DCA9;
  public static final int DISABLED = 0xFF737982;
  public static final int PRIMARY_BUTTON = 0xFFC94D00;

  public static final int RIPPLE = 0x28FFFFFF;
  public static final int PRIMARY_BUTTON_RIPPLE = 0x24000000;
  public static final int SELECTION = 0x66FF6A00;

  private AppTheme() {}

  public static int surfaceColor(int lightSurface) {
    // The dark mapping always runs first, so in light mode PageColorPolicy receives the dark
    // value, not the caller's color. For example, 0xFFFFFFFF becomes SURFACE before the policy
    // sees it.
    int base = darkSurfaceColor(lightSurface);
    return PageTheme.light() ? PageColorPolicy.surface(base) : base;
  }

  public static int textColor(int lightText) {
    int base = darkTextColor(lightText);
    return PageTheme.light() ? PageColorPolicy.ink(base) : base;
  }

  public static android.content.res.ColorStateList controlTint() {
    // A state list uses the first row that matches. The disabled row therefore comes first so it
    // beats checked, and the empty row must come last because it matches any state. A disabled
    // checked control shows DISABLED, an enabled checked one shows ACCENT, and anything else shows
    // MUTED.
    return new android.content.res.ColorStateList(
        new int[][] {
          new int[] {-android.R.attr.state_enabled},
          new int[] {android.R.attr.state_checked},
          new int[] {}
        },
        new int[] {DISABLED, ACCENT, MUTED});
  }

  public static android.content.res.ColorStateList textTint(int enabledColor) {
    return new android.content.res.ColorStateList(
        new int[][] {new int[] {-android.R.attr.state_enabled}, new int[] {}},
        new int[] {DISABLED, enabledColor});
  }

  public static android.content.res.ColorStateList actionText(boolean primaryAction) {
    // Unlike textTint, disabled actions use MUTED rather than DISABLED; enabled primary actions
    // use ON_ACCENT and others use INK.
    return new android.content.res.ColorStateList(
        new int[][] {new int[] {-android.R.attr.state_enabled}, new int[] {}},
        new int[] {MUTED, primaryAction ? ON_ACCENT : INK});
  }

  public static void toast(android.content.Context context, String message) {
    // A null context or message returns without showing anything.
    if (context == null || message == null) {
      return;
    }
    // Posting to the main looper lets callers on any thread use this. The theme checks and view
    // building run inside the posted task, so they reflect the theme at the moment the toast is
    // shown.
    new android.os.Handler(android.os.Looper.getMainLooper())
        .post(
            () -> {
              // Wraps the application context in the light or dark app style, chosen from
              // PageTheme.
              android.content.Context base =
                  new android.view.ContextThemeWrapper(
                      context.getApplicationContext(),
                      PageTheme.light() ? R.style.Theme_Reai_Light : R.style.Theme_Reai);
              android.widget.TextView toast = new android.widget.TextView(base);
              float density = base.getResources().getDisplayMetrics().density;
              toast.setText(message);
              toast.setTextSize(14);
              toast.setTextColor(PageTheme.ink(INK));
              toast.setGravity(android.view.Gravity.CENTER);
              toast.setMaxLines(4);
              // Padding is given in dp and scaled by density; for example, 20 at density 3.0
              // becomes 60 pixels.
              toast.setPadding(
                  Math.round(20 * density),
                  Math.round(12 * density),
                  Math.round(20 * density),
                  Math.round(12 * density));
              android.graphics.drawable.GradientDrawable background =
                  new android.graphics.drawable.GradientDrawable();
              background.setColor(PageTheme.surface(SURFACE));
              background.setCornerRadius(14 * density);
              // The stroke width is clamped to at least one pixel in case density rounds to 0.
              background.setStroke(Math.max(1, Math.round(density)), PageTheme.surface(LINE));
              toast.setBackground(background);
              android.widget.Toast system = new android.widget.Toast(base);
              system.setDuration(android.widget.Toast.LENGTH_SHORT);
              // Placed at bottom center, lifted 96 dp above the bottom edge.
              system.setGravity(android.view.Gravity.BOTTOM | android.view.Gravity.CENTER_HORIZONTAL,
                  0, Math.round(96 * density));
              system.setView(toast);
              system.show();
            });
  }

  public static void systemBars(android.view.Window window) {
    if (window == null) {
      return;
    }
    window.setStatusBarColor(PageTheme.surface(PAPER));
    window.setNavigationBarColor(PageTheme.surface(0xFF1F1F1F));
    android.view.View decor = window.getDecorView();
    int flags = decor.getSystemUiVisibility();
    int lightStatus = android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
    // On O and later this mask holds both light-bar flags; on older versions it is 0, so only the
    // status flag is cleared and set.
    int lightNavigation =
        android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O
            ? android.view.View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR | lightStatus
            : 0;
    // Both light flags are cleared first so that switching from light back to dark removes them;
    // they are added back only when the light theme is active.
    flags &= ~(lightStatus | lightNavigation);
    if (PageTheme.light()) {
      flags |= lightStatus;
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
        flags |= lightNavigation;
      }
    }
    decor.setSystemUiVisibility(flags);
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
      // On Q and later, force-dark and contrast enforcement are turned off so the bar colors set
      // above appear as given.
      decor.setForceDarkAllowed(false);
      window.setStatusBarContrastEnforced(false);
      window.setNavigationBarContrastEnforced(false);
    }
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
      android.view.WindowInsetsController controller = window.getInsetsController();
      if (controller != null) {
        int appearance =
            android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                | android.view.WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
        // The mask covers both appearance bits, so passing 0 in dark mode clears them instead of
        // leaving earlier values.
        controller.setSystemBarsAppearance(PageTheme.light() ? appearance : 0, appearance);
      }
    }
  }

  // Maps light-palette surface colors to their dark-palette counterparts.
  public static int darkSurfaceColor(int lightColor) {
    // Each group of listed values collapses to a single dark value, and any unlisted color is
    // returned unchanged. For example, 0xFFFFFFFF returns SURFACE and 0xFFFF6500 returns ACCENT.
    switch (lightColor) {
      case 0xFFE4E8EE,
          0xFFE6E9EF,
          0xFFE7E8EA,
          0xFFE8E9EB,
          0xFFE8ECF0,
          0xFFECEEF1:
        return INSET;
      case 0xFFE8F3FF, 0xFFEAF3FF, 0xFFEDF4FF, 0xFFEDF5FF:
        return 0xFF1B3045;
      case 0xFFE8F6EC, 0xFFE8F7EF, 0xFFEAF7EF, 0xFFEAF8F3, 0xFFEDF8F0:
        return 0xFF17352A;
      case 0xFFEDF0F3,
          0xFFEEF0F3,
          0xFFEEF1F5,
          0xFFEFF2F4,
          0xFFF0F1F4,
          0xFFF0F2F4,
          0xFFF1F3F7,
          0xFFF2F4F7,
          0xFFF3F4F6,
          0xFFF3F5F8,
          0xFFF4F5F7,
          0xFFF5F5F5,
          0xFFF5F6F8,
          0xFFF6F7F9,
          0xFFF7F7F7,
          0xFFF7F8FA,
          0xFFF8F9FA,
          0xFFF8F9FB,
          0xFFF9FAFB,
          0xFFFAFAFA,
          0xFFFAFBFC,
          0xFFFEFEFE,
          0xFFFFFFFF:
        return SURFACE;
      case 0xFFF4EFFF:
        return 0xFF30243F;
      case 0xFFFF6500:
        return ACCENT;
      case 0xFFFFE9C9,
          0xFFFFE9D8,
          0xFFFFF0E6,
          0xFFFFF1E8,
          0xFFFFF2ED,
          0xFFFFF3E9,
          0xFFFFF5E9,
          0xFFFFF7E8:
        return ACCENT_SOFT;
      case 0xFFFFEFF1, 0xFFFFEFF3, 0xFFFFF0F0, 0xFFFFF6F6:
        return 0xFF3D2024;
      default:
        return lightColor;
    }
  }

  // Maps light-palette text colors to their dark-palette counterparts.
  public static int darkTextColor(int lightColor) {
    // Listed values fold into INK, LINK, MUTED, DANGER or ACCENT, and unlisted colors pass
    // through; for example, 0xFF000000 returns INK and 0xFF1873BA returns LINK.
    switch (lightColor) {
      case 0xFF000000,
          0xFF0F172A,
          0xFF101723,
          0xFF111827,
          0xFF151B24,
          0xFF171B22,
          0xFF18202B,
          0xFF1A1F29,
          0xFF243449,
          0xFF25282D,
          0xFF303136:
        return INK;
      case 0xFF1873BA:
        return LINK;
      case 0xFF3B526B,
          0xFF5C6779,
          0xFF64748B,
          0xFF6B7280,
          0xFF707784,
          0xFF718096,
          0xFF727984,
          0xFF7B8492,
          0xFF8B94A3,
          0xFF9299A3,
          0xFF969DA6:
        return MUTED;
      case 0xFFC74437, 0xFFC83B35, 0xFFE3342F:
        return DANGER;
      case 0xFFFF6500:
        return ACCENT;
      default:
        return lightColor;
    }
  }
}
