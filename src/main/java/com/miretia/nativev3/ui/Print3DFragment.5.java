package com.miretia.nativev3.ui;
import android.app.Fragment;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.miretia.nativev3.printing.LanApiPrinter;
import com.miretia.nativev3.printing.PrintClient;
import com.miretia.nativev3.printing.PrinterLanGuide;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

// This file is an excerpt of one class. It covers the screens that draw the printing status,
// the device list, the printer brand and guide pages, and the local API connection page.
// Members used here that are declared elsewhere in the class:
//   private boolean current()
//   private String n(Object o)
//   private JSONObject doc()
//   private void say(String s)
//   private void go(String s, String s1)
//   private void text(String s, int i, boolean z)
//   private void hint(String s)
//   private LinearLayout panel(LinearLayout layout)
//   private void panelText(LinearLayout layout, String s, String s1)
//   private void row(String s, String s1, Runnable runnable)
//   private void row(LinearLayout layout, String s, String s1, Runnable runnable)
//   private Button button(String s, boolean z, Runnable runnable)
//   private EditText field(LinearLayout layout, String s, String s1, boolean z, boolean z1)
//   private String stage()
//   private String stageName(String s)
//   private void load()
//   private void render()
//   private JSONObject params()
//   private void findLanPrinter(LanApiPrinter.Protocol protocol, EditText text, EditText text1)
//   private void closeLanDiscovery()
//   private void openPrintLink(String s)
//   private JSONObject readLanSettings()
//   private void syncActions()
//   private void act(String s, JSONObject object, Runnable runnable)
//   private void confirm(String s, String s1, Runnable runnable)
public final class Print3DFragment extends Fragment {
    private MainActivity h;
    private Ui u;
    private PrintClient api;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private String page;
    private String id;
    private JSONObject project = new JSONObject();
    private JSONArray devices = new JSONArray();

    private LinearLayout body;
    private boolean busy;
    private boolean devicesLoaded;

    private void drawStatus() {
        JSONObject device;
        {
            // Falls back to an empty object so the has() and opt() reads below work when no print
            // status has been reported yet.
            JSONObject selectedDevice = doc().optJSONObject("print_status");
            device = selectedDevice == null ? new JSONObject() : selectedDevice;
        }

        // Only the first job whose kind is "start" supplies the device. If there is no such job,
        // or its document has no device, the camera block is skipped entirely.
        String connector = "";
        JSONArray jobs = project.optJSONArray("jobs");
        if (jobs != null) {
            for (int i = 0; i < jobs.length(); i++) {
                JSONObject obj = jobs.optJSONObject(i);
                if (obj != null && obj.optString("kind").equals("start")) {
                    JSONObject document = obj.optJSONObject("document");
                    if (document == null) document = new JSONObject();
                    connector = document.optString("device");
                    break;
                }
            }
        }
        if (!connector.isEmpty()) {
            ImageView camera = new ImageView(h);
            camera.setContentDescription("打印机当前画面");
            camera.setScaleType(ImageView.ScaleType.FIT_CENTER);
            u.add(body, camera, 190);
            TextView cameraState = u.readState("", 12, 0xFF909090, false);
            u.add(body, cameraState, LinearLayout.LayoutParams.WRAP_CONTENT);
            api.camera(connector, bitmap -> {
                // The callback can arrive after the user has left this screen, so the image is
                // only applied while the fragment is current and still showing the status page.
                if (!current() || !page.equals("status")) return;
                if (bitmap == null) {
                    camera.setImageDrawable(null);
                    cameraState.setText("摄像头画面暂不可用，以下显示设备状态");
                } else {
                    camera.setImageBitmap(bitmap);
                    cameraState.setText("设备画面 · 定期刷新");
                }
            });
            u.gap(body, 12);
        }
        text(stageName(stage()), 24, true);
        // "updated" is read as epoch seconds. For example, now 1000 and updated 940 gives 60,
        // which is over 45, so the warning is shown. A missing value reads as 0, which also shows
        // the warning.
        long staleSeconds = System.currentTimeMillis() / 1000 - project.optLong("updated");
        hint(Math.max(0, staleSeconds) > 45 ? "设备状态已超过45秒未更新，请检查连接端" : "最近收到设备状态");
        if (device.has("percent")) {
            ProgressBar bar = new ProgressBar(h, null, android.R.attr.progressBarStyleHorizontal);
            bar.setMax(100);
            bar.setProgress(device.optInt("percent"));
            u.add(body, bar, 8);
            text(n(device.optInt("percent")) + "%", 28, true);
            hint("剩余约 " + n(device.optInt("remaining_minutes")) + " 分钟");
            text("喷嘴 " + n(device.opt("nozzle")) + "℃ · 热床 " + n(device.opt("bed")) + "℃", 14, false);
        }
        hint(doc().optString("last_message", "等待连接端报告实际状态"));
        button("刷新实时状态", false, this::load);
        if (stage().equals("printing")) button("暂停打印", false, () -> act("pause", params(), this::load));
        if (stage().equals("paused")) button("继续打印", true, () -> act("resume", params(), this::load));
        // Stop is also offered when the stage is print_unknown, so a print whose state is unclear
        // can still be ended.
        if (stage().equals("printing") || stage().equals("paused") || stage().equals("print_unknown")) {
            button("停止打印", false, () -> confirm("停止当前打印？", "停止后本次打印无法继续。", () -> act("stop", params(), this::load)));
        }
        if (stage().equals("printed")) button("成品发布到商城", true, () -> go("publish", id));
        if (stage().equals("print_failed") || stage().equals("cancelled") || stage().equals("printed")) {
            button("重新准备打印", false, () -> act("prepare_again", params(), () -> { page = "prepare"; render(); }));
        }
    }

    private void drawDevices() {
        text("我的设备", 28, true);
        row("添加设备", "选择品牌与型号，按步骤开启局域网", () -> go("printer_brands", ""));
        JSONObject localPrinter = readLanSettings();
        if (localPrinter.has("serial")) {
            LinearLayout local = panel(body);
            panelText(local, "手机局域网已保存", "上次验证 " + checkedAt(localPrinter.optLong("verified_at")) + " · " + printerState(localPrinter.optJSONObject("state")));
            u.gap(body, 8);
            row("查看手机连接与状态", "可重新验证；手机连接仅用于读取状态", () -> go("settings", ""));
        }
        u.gap(body, 12);
        text("电脑连接端与远程打印", 19, true);
        // The empty notice waits for devicesLoaded so it doesn't show before the first load has
        // returned.
        if (devicesLoaded && devices.length() == 0) {
            LinearLayout empty = panel(body);
            panelText(empty, "还没有远程设备", "在电脑上配置连接端后，可查看实况并发起打印。");
        }
        for (int i = 0; i < devices.length(); i++) {
            JSONObject device = devices.optJSONObject(i);
            if (device != null) {
                row(device.optString("name"), device.optBoolean("online") ? "在线 · " + printerState(device.optJSONObject("document")) : "离线 · 可查看上次状态", () -> go("device", device.optString("id")));
            }
        }
        u.gap(body, 10);
        row("连接与故障排查", "手机校验、电脑连接端、耗材和状态判断", () -> go("help", ""));
        row("刷新远程设备", "获取连接端最近报告", this::load);
    }

    /**
     * Expects epoch milliseconds. Always formats in Asia/Shanghai time, whatever the phone's zone.
     * Zero or a negative value means never verified.
     */
    private String checkedAt(long timestamp) {
        if (timestamp <= 0) return "暂无";
        SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA);
        format.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        return format.format(new Date(timestamp));
    }

    private String printerState(JSONObject state) {
        if (state == null) return "暂无设备状态";
        // gcode_state takes precedence over state. Matching is case-sensitive, which is why
        // several spellings of each status are listed. Any unlisted value still reads as a
        // received report.
        String raw = state.optString("gcode_state", state.optString("state", ""));
        switch (raw) {
            case "complete":
            case "FINISHED":
            case "FINISH":
                return "打印完成";
            case "RUNNING":
            case "PRINTING":
            case "printing":
                return "打印中";
            case "PAUSED":
            case "PAUSE":
            case "paused":
                return "已暂停";
            case "FAILED":
            case "ERROR":
            case "error":
                return "打印异常";
            case "IDLE":
            case "READY":
            case "standby":
                return "待机";
            default:
                return "已收到设备报告";
        }
    }

    private void drawPrinterBrands() {
        text("添加打印机", 28, true);
        hint("先选品牌，再核对机身上的型号。");
        for (int i = 0; i < PrinterLanGuide.GUIDES.size(); i++) {
            PrinterLanGuide guide = PrinterLanGuide.GUIDES.get(i);
            // The list index is passed as the page id as text. drawPrinterGuide resolves it back
            // with fromIndex.
            String target = Integer.toString(i);
            row(guide.brand, guide.models, () -> go("printer_guide", target));
        }
    }

    private void drawPrinterGuide() {
        PrinterLanGuide guide = PrinterLanGuide.fromIndex(id);
        // An id that matches no guide leaves only the way back to the brand list.
        if (guide == null) {
            row("重新选择机型", "查看支持的品牌和系列", () -> go("printer_brands", ""));
            return;
        }
        text(guide.brand, 27, true);
        hint(guide.models);
        panelText(panel(body), "1. 手机和打印机接入同一路由器", "打印机可以用网线连接。访客网络可能隔离两台设备。");
        u.gap(body, 10);
        panelText(panel(body), "2. 按机型设置打印机", guide.setup);
        u.gap(body, 10);
        // These brand tests mirror the button chain below. Keep both in step, or the text will
        // promise a check that has no button.
        panelText(panel(body), "3. 核对连接结果", guide.nativeVerification
                ? "填写设备 IP、序列号和局域网访问码。热爱只读取打印状态来验证设备。"
                : guide.brand.endsWith("Fluidd") || guide.brand.contains("Elegoo")
                        || guide.brand.startsWith("Klipper") || guide.brand.contains("Prusa")
                        ? "先确认设备已启用对应的本地 API，再验证能否读取实时状态。"
                        : "按官方步骤连接，或使用对应机型的离线导出。此机型的热爱直连尚未验证。");
        u.gap(body, 10);
        row("查看厂商说明", guide.brand, () -> openPrintLink(guide.helpUrl));
        if (guide.nativeVerification) {
            button("填写资料并验证", true, () -> go("settings", ""));
        } else if (guide.brand.endsWith("Fluidd") || guide.brand.contains("Elegoo")) {
            button("验证 Moonraker 连接", true, () -> go("lan_api", LanApiPrinter.Protocol.MOONRAKER.name()));
        } else if (guide.brand.contains("Prusa")) {
            button("验证 PrusaLink 连接", true, () -> go("lan_api", LanApiPrinter.Protocol.PRUSALINK.name()));
        } else if (guide.brand.startsWith("Klipper")) {
            row("验证 Moonraker", "读取设备和打印状态", () -> go("lan_api", LanApiPrinter.Protocol.MOONRAKER.name()));
            button("验证 OctoPrint 连接", true, () -> go("lan_api", LanApiPrinter.Protocol.OCTOPRINT.name()));
        }
    }

    private void drawLanApiGuide() {
        LanApiPrinter.Protocol protocol;
        try {
            // The id holds an enum constant name set by the guide page. An unknown name throws
            // IllegalArgumentException and leaves a prompt instead of a form.
            protocol = LanApiPrinter.Protocol.valueOf(id);
        } catch (IllegalArgumentException ignored) {
            say("请重新选择连接方式。");
            return;
        }
        boolean prusa = protocol == LanApiPrinter.Protocol.PRUSALINK;
        text(prusa ? "PrusaLink" : protocol == LanApiPrinter.Protocol.MOONRAKER ? "Moonraker" : "OctoPrint", 26, true);
        hint("让手机和连接端接入同一路由器，再填入设备提供的地址。");
        LinearLayout form = panel(body);
        EditText address = field(form, "设备或连接端的 IP", "", false, false);
        address.setHint("例如 192.168.1.35");
        address.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        EditText port = field(form, "本地 API 端口", Integer.toString(protocol.defaultPort), false, true);
        port.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Network search is not offered for PrusaLink; its address must be typed in.
        if (!prusa) {
            Button discover = u.button("搜索同网设备", false, () -> findLanPrinter(protocol, address, port));
            u.add(form, discover, 48);
            u.gap(form, 8);
        }
        // The username field exists only for PrusaLink. Elsewhere it is null and reads as an empty
        // string.
        EditText username = prusa ? field(form, "PrusaLink 用户名", "", false, false) : null;
        String credentialLabel = prusa ? "PrusaLink 密码" : "如设备要求，填入本地接口密钥";
        EditText credential = u.field(credentialLabel, true, false);
        credential.setContentDescription(credentialLabel);
        u.add(form, credential, LinearLayout.LayoutParams.WRAP_CONTENT);
        u.gap(body, 12);
        hint(prusa ? "使用打印机提供的凭证，通过 PrusaLink 本地认证读取设备状态。凭证不保存在手机。"
                : "验证仅在当前同一网段读取。此类设备使用本地 HTTP，密钥仅发送到此地址，验证后不保存在手机。");
        TextView result = u.text("", 14, 0xffd6d6d6, false);
        result.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        u.add(body, result, LinearLayout.LayoutParams.WRAP_CONTENT);
        button("验证设备并读取状态", true, () -> {
            int devicePort;
            try {
                // Empty or non-numeric port text stops here, before anything goes to the network.
                devicePort = Integer.parseInt(port.getText().toString().trim());
            } catch (NumberFormatException error) {
                say("请输入有效的本地 API 端口。");
                return;
            }
            String devHost = address.getText().toString().trim();
            String devUser = username == null ? "" : username.getText().toString().trim();
            String devSecret = credential.getText().toString();
            // A PrusaLink password is sent exactly as typed. Other API keys have surrounding
            // whitespace removed.
            if (!prusa) devSecret = devSecret.trim();
            // Any running LAN search is stopped before the verification read starts.
            closeLanDiscovery();
            // The application context is handed to the worker thread rather than the activity.
            Context appContext = h.getApplicationContext();
            // busy stays set until one of the two posted callbacks clears it. If the fragment is
            // no longer current by then, neither callback resets it.
            busy = true;
            syncActions();
            result.setText("");
            say("正在读取设备状态…");
            // These copies give the lambda effectively final values, since devSecret is reassigned
            // above.
            String finalUsername = devUser;
            String finalCredential = devSecret;
            new Thread(() -> {
                try {
                    JSONObject state = LanApiPrinter.verify(appContext, protocol, devHost, devicePort, finalUsername, finalCredential);
                    // Results are posted to the main-thread handler because the views may only be
                    // touched there.
                    handler.post(() -> {
                        if (!current()) return;
                        busy = false;
                        syncActions();
                        say("");
                        StringBuilder detail = new StringBuilder("已连接 · ").append(printerState(state));
                        // Percent and temperatures are added only when the state reports them.
                        if (state.has("percent")) detail.append(" · ").append(n(state.opt("percent"))).append("%");
                        if (state.has("nozzle")) detail.append("\n喷嘴 ").append(n(state.opt("nozzle"))).append(" °C");
                        if (state.has("bed")) detail.append("\n热床 ").append(n(state.opt("bed"))).append(" °C");
                        detail.append("\n发送任务、控制和摄像头仍需通过对应的打印工具。");
                        result.setText(detail.toString());
                    });
                } catch (Exception error) {
                    // Only IOException messages that are not socket errors or timeouts are shown
                    // to the user. Those two, and every other exception, fall back to the generic
                    // hint about network, port and permissions.
                    String message = error instanceof IOException && !(error instanceof SocketException) && !(error instanceof SocketTimeoutException)
                            ? error.getMessage()
                            : null;
                    handler.post(() -> {
                        if (!current()) return;
                        busy = false;
                        syncActions();
                        say(message == null ? "未收到设备状态，请核对同网、端口和接口权限。" : message);
                    });
                }
            }, "printer-local-api-read").start();
        });
    }

}
