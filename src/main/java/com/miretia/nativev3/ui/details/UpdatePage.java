/*
 * Drives an in-app update screen as a small state machine: one main button checks for a newer
 * release, downloads and verifies it, or hands a verified package to the system installer,
 * depending on which of ready, release and retryDownload is set. Each network or file step runs on
 * one background thread through a fresh NativeUpdateEngine and posts its result back to the main
 * thread, where a generation counter drops results from superseded or stopped work. resetButton
 * recomputes labels, visibility and the release-notes card from those fields after each step. When
 * RequiredUpdateStore reports a required update, back and the header close the app instead of
 * leaving the page.
 */
package com.miretia.nativev3.ui.details;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.miretia.nativev3.BuildConfig;
import com.miretia.nativev3.R;
import com.miretia.nativev3.ui.AppTheme;
import com.miretia.nativev3.ui.NativeBackGuard;
import com.miretia.nativev3.ui.PageTheme;
import com.miretia.nativev3.ui.Ui;
import com.miretia.nativev3.update.ApkInstallHandoff;
import com.miretia.nativev3.update.NativeUpdateEngine;
import com.miretia.nativev3.update.RequiredUpdatePolicy;
import com.miretia.nativev3.update.RequiredUpdateStore;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Version check/download/verify/hand-off page. */
public final class UpdatePage extends DetailScreen implements NativeBackGuard {
    /**
     * Every UI update from background work and every delayed retry goes through this main-thread
     * handler, so onStop can drop them all with removeCallbacksAndMessages(null).
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so check, download and verify jobs run one after another and never overlap
     * on this page.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * The engine of the latest check, download or verify; onStop, onDestroyView and the cancel
     * button act on this one only.
     */
    private NativeUpdateEngine engine;
    private NativeUpdateEngine.Release release;
    /**
     * Set only after prepare succeeds; install re-verifies it against release before the hand-off.
     */
    private File ready;
    private Button action, browser;
    private LinearLayout availableNotes;
    /**
     * working blocks new taps while a job runs; resumeAfterCheck makes a finished check go
     * straight into download; retryDownload switches the label to retry after a failed download or
     * verify.
     */
    private boolean working, resumeAfterCheck, retryDownload;
    private AlertDialog dialog;
    /**
     * Counts consecutive reposts of clicked while the engine is busy elsewhere; reset once a tap
     * gets through.
     */
    private int busyRetries;

    public static UpdatePage requiredPage() {
        UpdatePage f = new UpdatePage();
        Bundle b = new Bundle();
        b.putBoolean("required_update", true);
        b.putBoolean("_system_native", true);
        f.setArguments(b);
        return f;
    }

    /**
     * Read from RequiredUpdateStore on each call rather than from the arguments, so a requirement
     * recorded by a check takes effect at once; false while detached.
     */
    private boolean required() {
        return getActivity() != null
                && RequiredUpdateStore.required(getActivity());
    }

    /**
     * A download the engine keeps running is left alive by sending the task to the background with
     * a toast; otherwise the whole task is finished and removed.
     */
    private void exit() {
        if (getActivity() == null) return;
        if (NativeUpdateEngine.retainedDownload(getActivity())) {
            AppTheme.toast(getActivity(), "更新会在后台继续下载");
            getActivity().moveTaskToBack(true);
            return;
        }
        getActivity().finishAndRemoveTask();
    }

    /**
     * Back is consumed only for a required update, where leaving the page would expose the app, so
     * it exits instead; otherwise normal back handling runs.
     */
    @Override public boolean onNativeBack() {
        if (!required()) return false;
        exit();
        return true;
    }

    @Override protected String title() { return required() ? "更新后继续使用" : "检测更新"; }

    @Override public View onCreateView(LayoutInflater i, ViewGroup c, Bundle s) {
        ui = new Ui(getActivity());
        body = ui.col();
        body.setPadding(ui.d(20.0F), ui.d(12.0F), ui.d(20.0F), ui.d(28.0F));
        ui.add(body, ui.pageHeader(title(), () -> {
            // The header's back action mirrors onNativeBack: exit the app when an update is
            // required, else pop this page.
            if (required()) exit();
            else getFragmentManager().popBackStack();
        }), 52);
        state = ui.status(body, "");
        content = ui.col();
        ui.add(body, content, -2);
        // load fills content and ends with resetButton, which needs action and browser created
        // first.
        load();
        return ui.scroll(body);
    }

    @Override protected void load() {
        // Rebuilds content from scratch, so calling load again does not duplicate cards or
        // buttons.
        clear();
        LinearLayout info = card();
        ui.add(info, ui.icon("cloud-download", 38, Ui.ACCENT), 60);
        ui.add(info, ui.text("热爱", 22, Ui.INK, true), -2);
        fact(info, "当前版本", BuildConfig.VERSION_NAME);
        fact(info, "版本号", Integer.toString(BuildConfig.VERSION_CODE));
        notes(info, "本版更新", Arrays.asList(getResources()
                .getStringArray(R.array.whats_new)));
        hint("下载可在后台继续，返回此页即可查看进度。覆盖安装保留聊天记录和本机资料。");

        // Left empty here; resetButton fills it with the found release's notes or hides it.
        availableNotes = card();

        action = ui.button("检查新版本", true, this::clicked);
        ui.add(content, action, 48);
        ui.gap(content, 12);
        ui.add(content, ui.button("取消下载", false, () -> {
            // Does nothing unless a job runs on this page or the engine reports a retained
            // download from an earlier session.
            if (!working && !NativeUpdateEngine.retainedDownload(getActivity())) return;
            // Bumping the generation makes any result still in flight from the cancelled job fail
            // foreground and be ignored.
            generation++;
            main.removeCallbacksAndMessages(null);
            // With no engine on this page, for example after recreation while a retained download
            // runs, a throwaway engine with a no-op progress listener is built only to cancel the
            // transfer.
            try {
                (engine != null ? engine :
                        new NativeUpdateEngine(getActivity(), (s, d, t) -> { }))
                        .cancelTransfer();
                working = false;
                state.setText(required()
                        ? "下载已停止，仍需更新后才能继续使用。请重试或退出应用。"
                        : "已取消，可重新检查");
                release = null;
                ready = null;
                retryDownload = false;
            } catch (Exception e) {
                working = false;
                state.setText("系统下载暂未取消，可在系统下载通知中取消。");
            }
            resetButton();
        }), 48);
        ui.gap(content, 12);
        browser = ui.button("使用浏览器下载", false, this::browserDownload);
        browser.setVisibility(View.GONE);
        ui.add(content, browser, 48);
        if (required()) {
            ui.gap(content, 12);
            ui.add(content, ui.button("退出应用", false, this::exit), 48);
            state.setText("有新版本需要更新，完成安装后即可继续使用。");
        }
        resetButton();
        // An unsupported distribution keeps the action button disabled; resetButton computes the
        // same condition, so it stays disabled on later refreshes.
        if (!NativeUpdateEngine.distributionSupported(getActivity())) {
            action.setEnabled(false);
            state.setText("此验收安装包不参与正式版本更新");
        }
    }

    private void notes(LinearLayout card, String title, List<String> items) {
        ui.gap(card, 12);
        ui.add(card, ui.text(title, 16, Ui.INK, true), -2);
        for (String item : items) {
            ui.gap(card, 7);
            ui.add(card, ui.text("• " + item, 14, Ui.INK, false), -2);
        }
    }

    /**
     * Every async start bumps generation and captures it; results whose generation no longer
     * matches, or that arrive after the page stopped (onStop bumps generation), are dropped, so
     * stale callbacks never touch the views.
     */
    private boolean foreground(int generation) {
        return generation == this.generation && isAdded()
                && getActivity() != null && state != null;
    }

    /**
     * A release stays usable only if it exists, its expires time (in seconds, compared to now
     * divided by 1000) is still ahead, and RequiredUpdatePolicy accepts its version against the
     * fixed value 380007 and the stored minimum.
     */
    private boolean availableRelease(NativeUpdateEngine.Release found) {
        return found != null && found.expires > System.currentTimeMillis() / 1000L
                && getActivity() != null
                && RequiredUpdatePolicy.accepts(380007L,
                        RequiredUpdateStore.minimum(getActivity()), found.version);
    }

    /**
     * Drops an expired or no longer accepted release together with its downloaded file and retry
     * flag, so a stale package cannot be installed or retried.
     */
    private void clearUnavailableRelease() {
        if (release != null && !availableRelease(release)) {
            release = null;
            ready = null;
            retryDownload = false;
        }
    }

    /**
     * Label priority: a ready file gives install, a failed download with a release gives retry, a
     * retained engine download gives continue, then download if a release is known, else check.
     * Safe to call before the views exist, since each view is null-checked.
     */
    private void resetButton() {
        clearUnavailableRelease();
        if (availableNotes != null) {
            availableNotes.removeAllViews();
            boolean has = release != null && !release.notes.isEmpty();
            availableNotes.setVisibility(has ? View.VISIBLE : View.GONE);
            if (has) notes(availableNotes, release.name + " 更新内容", release.notes);
        }
        if (browser != null) browser.setVisibility(release != null
                ? View.VISIBLE : View.GONE);
        if (action == null) return;
        boolean supported = getActivity() != null
                && NativeUpdateEngine.distributionSupported(getActivity());
        action.setEnabled(supported && !working);
        if (ready != null) action.setText("安装新版本");
        else if (retryDownload && release != null) action.setText("重试下载");
        else if (supported && NativeUpdateEngine.retainedDownload(getActivity()))
            action.setText("继续下载");
        else action.setText(release != null ? "下载新版本" : "检查新版本");
    }

    private void clicked() {
        // Ignored unless the page is resumed and idle; this also covers delayed reposts that
        // arrive later.
        if (!isResumed() || working) return;
        // Another check holds the engine; retry shortly, up to a limit.
        if (NativeUpdateEngine.busy()) {
            // Reposts every 250 ms while the counter stays below 40: the first busy tap makes it
            // 1, so at most 39 reposts, about 9.75 seconds, before giving up.
            if (++busyRetries < 40) main.postDelayed(this::clicked, 250);
            return;
        }
        busyRetries = 0;
        clearUnavailableRelease();
        if (ready != null) { install(); return; }
        if (release != null) { download(release); return; }
        // Sticky OR: a continue request set by onResume survives until a check actually finds a
        // release.
        resumeAfterCheck = resumeAfterCheck || NativeUpdateEngine.retainedDownload(getActivity());
        int generation = ++this.generation;
        working = true;
        resetButton();
        state.setText("正在检查新版本…");
        // The progress listener captures this check's generation, so progress from an older engine
        // cannot overwrite newer status text.
        NativeUpdateEngine checker = engine = new NativeUpdateEngine(getActivity(),
                (s, d, t) -> showProgress(generation, s, d, t));
        worker.execute(() -> {
            try {
                NativeUpdateEngine.Release found = checker.checkForUpdate();
                main.post(() -> {
                    if (!foreground(generation)) return;
                    working = false;
                    // Versions at or below the fixed value 380007 count as current; anything above
                    // must still pass the policy before it is recorded and offered.
                    if (found.version <= 380007L) {
                        release = null;
                        state.setText("当前已是最新版本");
                    } else if (!RequiredUpdatePolicy.accepts(
                            380007L,
                            RequiredUpdateStore.minimum(getActivity()),
                            found.version)) {
                        failed(generation, "尚未取得所需的新版本，请重试。");
                        return;
                    } else {
                        RequiredUpdateStore.record(getActivity(), found);
                        release = found;
                        // Integer division truncates to whole MiB, e.g. 31,457,280 bytes shows as
                        // 30 MB.
                        state.setText("发现新版本：" + found.name
                                + "\n完整安装包 " + found.size / 1024 / 1024 + " MB");
                    }
                    resetButton();
                    // Only when a continue was requested and the check produced a release does it
                    // flow straight into download; an up-to-date result leaves resumeAfterCheck
                    // set for the next check.
                    if (resumeAfterCheck && release != null) {
                        resumeAfterCheck = false;
                        download(release);
                    }
                });
            } catch (NativeUpdateEngine.NoNewVersionException e) {
                failed(generation, "暂无可用的新版本");
            } catch (Exception e) {
                failed(generation, "暂未取得有效的新版本信息，请稍后重试。");
            }
        });
    }

    private void browserDownload() {
        // Re-validates the release first, so an expired link is never opened.
        if (!isAdded() || !isResumed() || release == null) return;
        if (!availableRelease(release)) {
            state.setText("请重新检查新版本，再下载。");
            resetButton();
            return;
        }
        try {
            Intent view = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(release.url));
            view.addCategory(Intent.CATEGORY_BROWSABLE);
            PackageManager pms = getActivity().getPackageManager();
            List<ResolveInfo> browsers = pms.queryIntentActivities(view,
                    PackageManager.MATCH_DEFAULT_ONLY);
            ResolveInfo normal = pms.resolveActivity(view,
                    PackageManager.MATCH_DEFAULT_ONLY);
            // Moves the system default handler to the front of the candidate list so it is tried
            // first, if it is also in the queried set.
            if (normal != null && normal.activityInfo != null) {
                for (int i = 0; i < browsers.size(); i++) {
                    ActivityInfo a = browsers.get(i).activityInfo;
                    if (a != null && a.packageName.equals(
                            normal.activityInfo.packageName)
                            && a.name.equals(normal.activityInfo.name)) {
                        Collections.swap(browsers, 0, i);
                        break;
                    }
                }
            }
            // Launch the first usable exported browser outside this app,
            // preferring the default handler moved to the front above.
            for (ResolveInfo r : browsers) {
                ActivityInfo a = r.activityInfo;
                if (a == null || !a.exported || !a.enabled
                        || !a.applicationInfo.enabled
                        || getActivity().getPackageName().equals(a.packageName)
                        || (a.permission != null && !a.permission.isEmpty()
                        && getActivity().checkSelfPermission(a.permission)
                        != PackageManager.PERMISSION_GRANTED)) continue;
                // An explicit component ensures the chosen browser opens the link and not a
                // chooser or this app.
                view.setComponent(new ComponentName(a.packageName, a.name));
                startActivity(view);
                return;
            }
            state.setText("未找到可用的系统浏览器，请继续使用本页下载。");
        } catch (Exception error) {
            state.setText("系统浏览器暂不能打开，请继续使用本页下载。");
        }
    }

    private void download(NativeUpdateEngine.Release found) {
        // A fresh generation and engine per download; a later tap, cancel or stop invalidates this
        // one.
        int generation = ++this.generation;
        working = true;
        retryDownload = false;
        resetButton();
        NativeUpdateEngine labeler = engine = new NativeUpdateEngine(getActivity(),
                (s, d, t) -> showProgress(generation, s, d, t));
        worker.execute(() -> {
            try {
                File file = labeler.prepare(found);
                main.post(() -> {
                    if (!foreground(generation)) return;
                    ready = file;
                    working = false;
                    state.setText("安装包及签名已通过校验，点击后由系统确认安装。");
                    resetButton();
                });
            } catch (Exception e) {
                // Passes the release as retryable so failed keeps it when still valid and offers
                // retry and browser download.
                failed(generation,
                        "下载暂未完成，请检查网络和可用空间。", found);
            }
        });
    }

    private void install() {
        // From Android O on, the app needs the user's install permission; without it a dialog
        // leads to the settings screen and no install runs until the next tap.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !getActivity().getPackageManager().canRequestPackageInstalls()) {
            dialog = new AlertDialog.Builder(getActivity())
                    .setTitle("允许安装此更新")
                    .setMessage("请在系统设置允许热爱安装应用，然后返回此页再次点击安装。")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("前往设置", (d, w) -> {
                        if (!isAdded() || !isResumed()) return;
                        try {
                            startActivity(new Intent(
                                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + getActivity().getPackageName())));
                        } catch (Exception error) {
                            state.setText("无法打开安装权限设置，请在系统设置中操作。");
                        }
                    }).create();
            dialog.show();
            PageTheme.dialog(dialog);
            return;
        }
        int generation = ++this.generation;
        // ready and release are captured now, so changes to the fields during background
        // verification do not alter what is checked or installed.
        File path = ready;
        NativeUpdateEngine.Release expected = release;
        working = true;
        resetButton();
        NativeUpdateEngine verifier = engine = new NativeUpdateEngine(getActivity(),
                (s, d, t) -> showProgress(generation, s, d, t));
        worker.execute(() -> {
            try {
                verifier.verifyForInstall(path, expected);
                main.post(() -> {
                    if (!foreground(generation)) return;
                    working = false;
                    resetButton();
                    try {
                        ApkInstallHandoff.install(getActivity(), path);
                    } catch (Exception error) {
                        state.setText("系统安装器未能打开，请检查安装权限后重试。");
                    }
                });
            } catch (Exception error) {
                // A failed check clears ready, so the next tap downloads again instead of
                // reinstalling the same file.
                failed(generation, "安装前校验未通过。", expected);
            }
        });
    }

    /**
     * Percent uses integer math on done times 100, e.g. 3,000,000 of 12,000,000 gives 25%; a total
     * of zero or less shows an ellipsis.
     */
    private void showProgress(int generation, String stage, long done, long total) {
        main.post(() -> {
            if (foreground(generation)) {
                state.setText(stage + (total > 0
                        ? " " + done * 100 / total + "%" : "…"));
            }
        });
    }

    private void failed(int generation, String message) {
        failed(generation, message, null);
    }

    /**
     * The suffix depends on retryable: null adds nothing, an expired or refused one asks for a new
     * check, a still valid one keeps the release and sets retryDownload. A required-update note is
     * appended in all cases when required.
     */
    private void failed(int generation, String message,
            NativeUpdateEngine.Release retryable) {
        main.post(() -> {
            if (!foreground(generation)) return;
            working = false;
            ready = null;
            release = availableRelease(retryable) ? retryable : null;
            retryDownload = release != null;
            state.setText(message + (retryDownload
                    ? "\n可重试下载，也可以使用浏览器下载。"
                    : retryable != null ? "\n请重新检查新版本。" : "")
                    + (required() ? "\n更新后即可继续使用。" : ""));
            resetButton();
        });
    }

    @Override public void onResume() {
        super.onResume();
        resetButton();
        // Auto-checks on each resume while idle with nothing ready or awaiting retry, when an
        // update is required or a download is retained; the 300 ms delay lets isResumed turn true
        // before clicked tests it.
        if (!working && !retryDownload && ready == null
                && (required() || NativeUpdateEngine.retainedDownload(getActivity()))) {
            // Check automatically; continue straight into the download only
            // when one was already retained.
            resumeAfterCheck = NativeUpdateEngine.retainedDownload(getActivity());
            main.postDelayed(this::clicked, 300);
        }
    }

    @Override public void onStop() {
        // Invalidates all pending results, removes queued posts including busy retries and the
        // auto-check, and cancels the engine, so nothing touches views while stopped.
        generation++;
        main.removeCallbacksAndMessages(null);
        if (engine != null) engine.cancel();
        working = false;
        if (dialog != null) { dialog.dismiss(); dialog = null; }
        resetButton();
        super.onStop();
    }

    @Override public void onDestroyView() {
        generation++;
        if (engine != null) engine.cancel();
        // Nulling state makes foreground false for anything still queued after the view is gone.
        state = null;
        action = null;
        availableNotes = null;
        super.onDestroyView();
    }

    /**
     * shutdownNow interrupts any running job; the worker is not reused after this.
     */
    @Override public void onDestroy() { worker.shutdownNow(); super.onDestroy(); }
}
