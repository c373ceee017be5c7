package com.miretia.nativev3.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.miretia.nativev3.printing.LanApiPrinter;
import com.miretia.nativev3.printing.LanPrinter;
import com.miretia.nativev3.printing.PrintClient;
import com.miretia.nativev3.printing.PrinterDiscovery;
import com.miretia.nativev3.session.SessionManager;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Print3DFragment extends Fragment {
    private static final int DEVICE_CAMERA_HEIGHT_DP = 220;

    private PrintClient api;
    private LinearLayout body;
    private boolean busy;
    private boolean cameraBusy;
    private TextView cameraNote;
    private TextView deviceLayers;
    private TextView deviceOnline;
    private ProgressBar deviceProgress;
    private TextView deviceRemaining;
    private TextView deviceStatus;
    private TextView deviceTemps;
    private MainActivity h;
    private String id;
    private ImageView liveCamera;
    private SessionManager.Capture owner;
    private String page;
    private PrinterDiscovery printerDiscovery;
    private Ui u;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Dialog> dialogs = new ArrayList<>();
    private JSONObject currentDevice = new JSONObject();

    private void findLanPrinter(LanApiPrinter.Protocol protocol, EditText printerIp, EditText port) {
        // Only one search may run at a time, and none while a verification is in progress or after
        // this page has been replaced.
        if (!current() || busy || printerDiscovery != null) return;
        // Any protocol other than MOONRAKER searches for OctoPrint services.
        String type = protocol == LanApiPrinter.Protocol.MOONRAKER
                ? "_moonraker._tcp." : "_octoprint._tcp.";
        say("正在搜索已开启局域网发现的设备…");
        printerDiscovery = new PrinterDiscovery(h.getApplicationContext(), type,
                printers -> {
                    // Cleared first so a later search can start even when this result is thrown
                    // away below.
                    printerDiscovery = null;
                    // The search may finish after the user has left the page or the form was
                    // rebuilt. The result is then dropped, because printerIp would no longer be on
                    // screen.
                    if (!current() || busy || !isResumed()
                            || !printerIp.isAttachedToWindow()) return;
                    if (printers.isEmpty()) {
                        say("没有搜到设备。可以在打印机网络设置查看地址后手动填写。");
                        return;
                    }
                    // Labels are built in the same order as printers, so the index picked in the
                    // dialog selects the matching entry.
                    String[] labels = new String[printers.size()];
                    for (int i = 0; i < labels.length; i++) {
                        NsdServiceInfo found = printers.get(i);
                        labels[i] = found.getServiceName() + " · "
                                + found.getHost().getHostAddress();
                    }
                    // Clears the "searching" message before the picker opens.
                    say("");
                    Dialog picker = new AlertDialog.Builder(h)
                            .setTitle("选择同网设备")
                            .setItems(labels, (dialog, selected) -> {
                                // The picker can outlive the form it fills, so the form is checked
                                // again before writing into it.
                                if (!current() || !printerIp.isAttachedToWindow()) return;
                                NsdServiceInfo found = printers.get(selected);
                                printerIp.setText(found.getHost().getHostAddress());
                                port.setText(Integer.toString(found.getPort()));
                                say("已找到设备地址。请核对凭证，再验证连接。");
                            })
                            .setNegativeButton("返回", null)
                            .create();
                    dialogs.add(picker);
                    picker.show();
                    PageTheme.dialog(picker);
                });
    }

    private void closeLanDiscovery() {
        if (printerDiscovery == null) return;
        printerDiscovery.close();
        printerDiscovery = null;
    }

    private void openPrintLink(String link) {
        // Only apps that accept browsable links are offered. When none exists, the user gets a
        // message instead of a crash.
        Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(link))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        try {
            startActivity(Intent.createChooser(open, "打开连接教程"));
        } catch (ActivityNotFoundException e) {
            say("没有可打开此链接的应用。");
        }
    }

    private void drawPrinterSettings() {
        JSONObject stored = readLanSettings();

        LinearLayout connection = panel(body);
        panelText(connection, "连接同一局域网",
                "在拓竹打印机的网络设置中开启 LAN 模式，查看设备 IP、序列号和 8 位 LAN 访问码。");
        // optLong yields 0 when the key is absent, so the verified line appears only after a
        // successful verification.
        if (stored.optLong("verified_at") > 0) {
            u.gap(connection, 12);
            u.add(connection, u.text(
                    "设备识别与监控已验证 · " + checkedAt(stored.optLong("verified_at")),
                    13, -2697514, true), ViewGroup.LayoutParams.WRAP_CONTENT);
            u.add(connection, u.text("上次状态：" + printerState(stored.optJSONObject("state"))
                            + "\n传输、暂停和摄像头通过电脑连接端分别核对。",
                    13, -7303024, false), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        u.gap(body, 12);

        LinearLayout form = panel(body);
        EditText printerIp = field(form, "打印机局域网 IP", stored.optString("ip"), false, false);
        printerIp.setHint("例如 192.168.1.20");
        printerIp.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        EditText serial = field(form, "打印机序列号", stored.optString("serial"), false, false);
        serial.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        u.add(form, u.text("打印机 LAN 访问码", 14, -2697514, true),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        u.gap(form, 6);
        // The saved code is never put into the field. An empty field means "keep the saved code"
        // (see verifyPrinter), and the hint says so.
        EditText accessCode = u.field(stored.has("access_code")
                ? "留空使用已保存访问码" : "输入打印机屏幕上的 8 位访问码", true, false);
        accessCode.setContentDescription("打印机 LAN 访问码");
        // Input longer than 8 characters, pasted text included, is cut to 8.
        accessCode.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
        u.add(form, accessCode, ViewGroup.LayoutParams.WRAP_CONTENT);
        u.gap(form, 12);
        u.add(form, u.text("仅在手机加密保存。连接验证只读取设备状态。",
                        13, -7303024, false),
                ViewGroup.LayoutParams.WRAP_CONTENT);

        u.gap(body, 12);
        row("找不到 LAN 访问码？", "查看设备设置和连接步骤", () -> go("help", ""));
        button("验证连接并保存", true, () -> verifyPrinter(stored, printerIp, serial, accessCode));
        if (stored.has("serial")) {
            button("移除本机连接设置", false,
                    () -> confirm("移除本机设置？",
                            "移除手机保存的设备连接信息。现有打印任务可继续。",
                            () -> {
                                try {
                                    LanPrinter.clear(h, owner.stamp.uid);
                                    // Rebuilding after clearing removes the verified note, the
                                    // prefilled fields and this button.
                                    render();
                                    say("本机连接信息已移除。");
                                } catch (Exception e) {
                                    say("未能移除，请重试。");
                                }
                            }));
        }
    }

    /**
     * Any load failure gives an empty object, so the form opens blank instead of failing to draw.
     */
    private JSONObject readLanSettings() {
        try {
            return LanPrinter.load(h, owner.stamp.uid);
        } catch (Exception e) {
            say("原设置无法解密，请重新填写。");
            return new JSONObject();
        }
    }

    private void verifyPrinter(JSONObject stored, EditText printerIp, EditText serial,
            EditText accessCode) {
        String ip = printerIp.getText().toString().trim();
        String printerSerial = serial.getText().toString().trim();
        String code = accessCode.getText().toString().trim();
        boolean sameSerial = printerSerial.equals(stored.optString("serial"));
        // An empty code keeps the saved one, but only for the same printer
        if (code.isEmpty() && sameSerial) code = stored.optString("access_code");
        try {
            LanPrinter.validate(ip, printerSerial, code);
        } catch (IllegalArgumentException e) {
            say(e.getMessage());
            return;
        }
        JSONObject candidate = PrintClient.obj("ip", ip, "serial", printerSerial,
                "access_code", code);
        try {
            // The stored fingerprint is reused only for the same serial, so a different printer
            // never inherits another device's certificate record.
            if (sameSerial && !stored.optString("fingerprint").isEmpty()) {
                candidate.put("fingerprint", stored.optString("fingerprint"));
            }
        } catch (JSONException e) {
            say("无法读取设备证书记录。");
            return;
        }
        // busy stays set while the worker runs. Each result path clears it on the main thread,
        // except when the page has already been replaced.
        busy = true;
        syncActions();
        say("正在验证打印机连接…");
        // Verification runs off the main thread. Every UI change is posted back through handler.
        new Thread(() -> {
            try {
                JSONObject verified = LanPrinter.verify(candidate);
                handler.post(() -> {
                    // Results that arrive after the page was replaced are discarded without
                    // saving.
                    if (!current()) return;
                    busy = false;
                    try {
                        LanPrinter.save(h, owner.stamp.uid, verified);
                        // On success render() rebuilds the whole page from the saved settings. On
                        // a save failure only the actions are re-enabled, so the typed values stay
                        // in place.
                        render();
                        say("已连接并保存 · "
                                + printerState(verified.optJSONObject("state")));
                    } catch (Exception e) {
                        syncActions();
                        say("已收到设备报告，保存设置失败，请重试。");
                    }
                });
            } catch (Exception e) {
                // Only these exception types carry a message meant for the user. Any other failure
                // shows the generic connectivity hint instead. The message is picked here, before
                // the hand-off to the main thread.
                String message = e instanceof SecurityException
                        || e instanceof IllegalArgumentException
                        || e instanceof LanPrinter.VerificationFailure
                        ? e.getMessage()
                        : "未连接到打印机，请确认设备在线、手机在同一局域网，并核对 IP、序列号和 LAN 访问码。";
                handler.post(() -> {
                    if (!current()) return;
                    busy = false;
                    syncActions();
                    say(message);
                });
            }
        }, "printer-lan-check").start();
    }

    private void showDeviceDialog(JSONObject device, String message) {
        Dialog sheet = new AlertDialog.Builder(h)
                .setTitle(device.optString("name"))
                .setMessage(message)
                .setPositiveButton("关闭", null)
                .setNegativeButton("连接教程", (dialog, which) -> go("help", ""))
                .setNeutralButton("解除绑定", (dialog, which) -> confirm("解除这台连接端的绑定？",
                        "解除后无法从本账号控制它；不会停止打印机当前正在执行的任务。",
                        () -> act("revoke", PrintClient.obj("peer",
                                device.optString("peer")), this::load)))
                .create();
        dialogs.add(sheet);
        sheet.show();
        PageTheme.dialog(sheet);
    }

    private void drawDeviceLive() {
        // Without an id none of the live views are created, so updateDeviceLive is only reached
        // through the path below.
        if (!currentDevice.has("id")) {
            LinearLayout empty = panel(body);
            panelText(empty, "设备实况", "连接端的状态和耗材信息会显示在这里。");
            return;
        }
        text(currentDevice.optString("name"), 23, true);
        deviceOnline = u.text("", 13, -7303024, false);
        u.add(body, deviceOnline, ViewGroup.LayoutParams.WRAP_CONTENT);
        liveCamera = new ImageView(h);
        liveCamera.setScaleType(ImageView.ScaleType.FIT_CENTER);
        liveCamera.setContentDescription("当前打印机画面");
        u.add(body, liveCamera, DEVICE_CAMERA_HEIGHT_DP);
        cameraNote = u.readState("", 13, -7303024, false);
        u.add(body, cameraNote, ViewGroup.LayoutParams.WRAP_CONTENT);
        u.gap(body, 12);

        LinearLayout panel = panel(body);
        deviceStatus = u.text("", 21, -2697514, true);
        u.add(panel, deviceStatus, ViewGroup.LayoutParams.WRAP_CONTENT);
        u.gap(panel, 10);
        deviceProgress = new ProgressBar(h, null,
                android.R.attr.progressBarStyleHorizontal);
        deviceProgress.setMax(100);
        deviceProgress.setContentDescription("打印进度");
        deviceProgress.setProgressTintList(ColorStateList.valueOf(
                PageTheme.ink(-38400)));
        u.add(panel, deviceProgress, 10);
        u.gap(panel, 7);
        deviceRemaining = u.text("", 13, -7303024, false);
        u.add(panel, deviceRemaining, ViewGroup.LayoutParams.WRAP_CONTENT);
        u.gap(panel, 16);
        deviceTemps = u.text("", 15, -2697514, false);
        u.add(panel, deviceTemps, ViewGroup.LayoutParams.WRAP_CONTENT);
        u.gap(panel, 10);
        deviceLayers = u.text("", 13, -7303024, false);
        u.add(panel, deviceLayers, ViewGroup.LayoutParams.WRAP_CONTENT);
        u.gap(body, 12);
        row("打印队列", "进入正在运行的任务进行暂停、恢复或停止", () -> go("history", ""));
        row("连接信息与解绑", "查看耗材和设备报告", () -> deviceDetails(currentDevice));
        button("刷新实况", false, this::load);
        updateDeviceLive();
    }

    private void updateDeviceLive() {
        // A device without a report falls back to an empty document, and every line then shows its
        // placeholder.
        JSONObject doc = currentDevice.optJSONObject("document");
        if (doc == null) doc = new JSONObject();
        deviceOnline.setText(currentDevice.optBoolean("online")
                ? "连接端在线" : "连接端离线，以下是上次状态");
        int pct = doc.optInt("percent", -1);
        // A missing percent (default -1) or one outside 0–100 hides the bar and leaves the
        // percentage out of the status line.
        deviceProgress.setVisibility(pct >= 0 && pct <= 100 ? View.VISIBLE : View.GONE);
        if (pct >= 0 && pct <= 100) deviceProgress.setProgress(pct);
        deviceStatus.setText(printerState(doc)
                + (pct >= 0 && pct <= 100 ? " · " + n(pct) + "%" : ""));
        deviceRemaining.setText(doc.has("remaining_minutes")
                ? "预计剩余 " + n(doc.optInt("remaining_minutes")) + " 分钟"
                : "");
        // Raw values are passed to n(), so both whole and fractional temperatures from the report
        // are accepted.
        deviceTemps.setText("喷嘴 " + (doc.has("nozzle")
                ? n(doc.opt("nozzle")) + "℃" : "待报告")
                + " · 热床 " + (doc.has("bed") ? n(doc.opt("bed")) + "℃" : "待报告"));
        deviceLayers.setText(doc.has("total_layers")
                ? "层数 " + n(doc.optInt("layer")) + " / "
                + n(doc.optInt("total_layers")) : "");
        // Offline devices get no camera request. The last frame is cleared so a stale picture is
        // not shown.
        if (!currentDevice.optBoolean("online")) {
            liveCamera.setImageDrawable(null);
            cameraNote.setText("连接端离线，设备画面已暂停");
        } else if (!cameraBusy) {
            cameraBusy = true;
            // The current views are captured so the callback can tell whether drawDeviceLive has
            // since replaced them.
            ImageView view = liveCamera;
            TextView note = cameraNote;
            api.camera(id, image -> {
                // Cleared before any check, so a dropped frame still lets the next refresh request
                // a new one.
                cameraBusy = false;
                // Drop frames that arrive after the page or the view has changed
                if (!current() || !"device".equals(page)
                        || liveCamera != view || !currentDevice.optBoolean("online")) {
                    // Bitmaps that are never shown are recycled here, because no view holds them.
                    if (image != null) image.recycle();
                    return;
                }
                view.setImageBitmap(image);
                // A null image clears the view and shows the unavailable note.
                note.setText(image == null ? "摄像头画面暂不可用" : "设备实况 · 定期刷新");
            });
        }
    }

    private void deviceDetails(JSONObject device) {
        JSONObject report = device.optJSONObject("document");
        StringBuilder meters = new StringBuilder(device.optBoolean("online")
                ? "设备在线\n" : "设备离线，以下为上次报告\n");
        if (report != null) {
            meters.append("状态：").append(report.optString("state")).append("\n");
            JSONArray trays = report.optJSONArray("trays");
            if (trays != null) {
                // Slots are numbered from 1, and a non-object entry is shown as unrecognised.
                for (int i = 0; i < trays.length(); i++) {
                    JSONObject tray = trays.optJSONObject(i);
                    meters.append("槽").append(i + 1).append("：")
                            .append(tray == null ? "未识别"
                                    : tray.optString("material") + " "
                                    + tray.optString("color"))
                            .append("\n");
                }
            }
        }
        showDeviceDialog(device, meters.append(
                "\n实际颜色与机器记录不符时，在电脑连接端校正，再重新映射打印耗材。")
                .toString());
    }

}
