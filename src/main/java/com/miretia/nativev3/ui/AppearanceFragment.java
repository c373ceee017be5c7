/*
 * Settings page showing one radio button per ThemeMode value, with the stored mode preselected.
 * Picking a different mode saves it through ThemePreferences.set, and a toast appears when saving
 * fails.
 */
package com.miretia.nativev3.ui;

public final class AppearanceFragment extends android.app.Fragment {
  @Override
  public android.view.View onCreateView(
      android.view.LayoutInflater inflater,
      android.view.ViewGroup container,
      android.os.Bundle savedInstanceState) {
    Ui ui = new Ui(getActivity());
    android.widget.LinearLayout page = ui.col();
    page.setBackgroundColor(AppTheme.PAPER);
    page.setPadding(ui.d(16), 0, ui.d(16), ui.d(24));
    android.view.View header =
        NativeMessageUi.header((MainActivity) getActivity(), ui, "显示与外观");
    ui.add(page, header, 52);
    ui.gap(page, 18);

    android.widget.LinearLayout group = NativeMessageUi.group(ui);
    android.widget.RadioGroup choices = new android.widget.RadioGroup(getActivity());
    choices.setOrientation(android.widget.LinearLayout.VERTICAL);
    for (ThemeMode mode : ThemeMode.values()) {
      android.widget.RadioButton button = new android.widget.RadioButton(getActivity());
      // RadioGroup tracks and checks buttons by id, so each needs a generated one; the mode itself
      // is kept in the tag.
      button.setId(android.view.View.generateViewId());
      button.setTag(mode);
      button.setText(mode.label);
      button.setContentDescription(mode.label);
      button.setTextSize(17);
      button.setTextColor(AppTheme.INK);
      button.setButtonTintList(AppTheme.controlTint());
      button.setMinHeight(ui.d(56));
      button.setPadding(ui.d(12), ui.d(8), ui.d(12), ui.d(8));
      choices.addView(
          button,
          new android.widget.RadioGroup.LayoutParams(
              android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
              android.widget.LinearLayout.LayoutParams.WRAP_CONTENT));
      // This initial check runs before the listener is attached below, so preselecting the stored
      // mode does not trigger a save.
      if (mode == ThemePreferences.mode()) {
        choices.check(button.getId());
      }
    }
    choices.setOnCheckedChangeListener(
        (ignored, checkedId) -> {
          android.widget.RadioButton selected =
              (android.widget.RadioButton) choices.findViewById(checkedId);
          // No button is found when the group reports no selection, such as an id of -1 after the
          // check is cleared.
          if (selected == null) {
            return;
          }
          ThemeMode next = (ThemeMode) selected.getTag();
          if (next == ThemePreferences.mode()) {
            return;
          }
          // On a false result the new button stays checked, but the user is asked to retry.
          if (!ThemePreferences.set(getActivity(), next)) {
            AppTheme.toast(getActivity(), "外观设置暂未保存，请重试");
          }
        });
    ui.add(group, choices, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
    ui.add(page, group, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
    ui.gap(page, 18);
    ui.add(
        page,
        ui.text("跟随系统会自动适应手机的浅色或深色设置。切换立即生效，下次打开仍保持你的选择。", 14, AppTheme.MUTED, false),
        android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
    return ui.scroll(page);
  }
}
