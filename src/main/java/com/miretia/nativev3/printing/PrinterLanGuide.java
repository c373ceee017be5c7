/*
 * Holds an unmodifiable list of ten same-network setup guides, each with a brand label, model
 * list, setup text, help link and a flag. fromIndex maps a position string from a spinner to one
 * entry, or to null.
 */
package com.miretia.nativev3.printing;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Bundled same-Wi-Fi setup guidance per printer brand. */
public final class PrinterLanGuide {
    public final String brand;
    public final String models;
    public final String setup;
    public final String helpUrl;
    /**
     * True only for the first entry in GUIDES.
     */
    public final boolean nativeVerification;

    /**
     * The constructor is private, so GUIDES holds the only instances.
     */
    private PrinterLanGuide(String brand, String models, String setup, String helpUrl,
        boolean nativeVerification) {
        this.brand = brand;
        this.models = models;
        this.setup = setup;
        this.helpUrl = helpUrl;
        this.nativeVerification = nativeVerification;
    }

    /**
     * List order is the position fromIndex uses, so inserting or reordering entries changes which
     * guide a given position selects. The list cannot be changed: add or remove throws
     * UnsupportedOperationException.
     */
    public static final List<PrinterLanGuide> GUIDES =
        Collections.unmodifiableList(Arrays.asList(
            new PrinterLanGuide("拓竹 Bambu Lab",
                "A1 / A1 mini / P1 / X1",
                "在打印机「设置」或「网络」打开仅局域网模式。查看 IP、设备序列号与 8 位局域网访问码。需要第三方控制且设备固件要求时，由用户在机器上开启开发者模式。",
                "https://blog.bambulab.com/updates-and-third-party-integration-with-bambu-connect/",
                true),
            new PrinterLanGuide("创想三维 Creality",
                "K1 / K1 Max / K1C / Ender-3 V3 KE",
                "在设备「设置 → 网络」找到连接的网络和 IP。在电脑用 Creality Print 搜索或手填地址，核对本机型号和固件。",
                "https://wiki.creality.com/en/k1-flagship-series",
                false),
            new PrinterLanGuide("创想三维 Fluidd",
                "Ender-3 V3 / V3 Plus",
                "在设备网络设置查看 IP。按型号打开厂商提供的 Fluidd 局域网页。V3 Plus 可按官方指南使用设备 IP 加端口 4408。",
                "https://wiki.creality.com/zh/ender-series/ender-3-v3-plus/quick-start-guide/how-to-control-the-ender-3-v3-plus-using-fluidd-over-a-local-area-network",
                false),
            new PrinterLanGuide("创想三维存储卡机型",
                "Ender-3 V3 SE",
                "原厂设备从存储卡读取打印文件。使用对应型号配置切片，将文件复制到设备支持的存储卡，再在设备屏幕选择任务。",
                "https://wiki.creality.com/en/ender-series/ender-3-v3-se",
                false),
            new PrinterLanGuide("普鲁萨 Prusa",
                "CORE One / MK4 / MK4S / XL / MINI+",
                "在「设置 → 网络」选择 Wi-Fi 或有线网络，查看 IPv4 地址。回到网络下的 PrusaLink 查看设备提供的用户名及密码，在同网浏览器用设备地址登录。",
                "https://help.prusa3d.com/article/prusa-connect-and-prusalink-explained_302608",
                false),
            new PrinterLanGuide("爱乐酷 Elegoo",
                "Neptune 4 / 4 Pro / 4 Plus / 4 Max",
                "4 和 4 Pro 用网线连接路由器，Plus 和 Max 也支持 Wi-Fi。在「设置 → 关于机器」查看 IP，再从同网浏览器打开设备的 Fluidd。",
                "https://wiki.elegoo.com/zh/neptune/neptune-4-series-remote-printing-operation-guide",
                false),
            new PrinterLanGuide("Klipper / OctoPrint",
                "已配置连接端的打印机",
                "将 Moonraker 或 OctoPrint 连接端与手机接入同一路由器。在同网浏览器打开连接端的地址，核对服务已连接实际打印机。",
                "https://docs.octoprint.org/en/main/bundledplugins/appkeys.html",
                false),
            new PrinterLanGuide("纵维立方 Anycubic",
                "Kobra S1 Max / Kobra 3 Combo",
                "在支持的固件中通过「设置 → 网络」开启 LAN Mode，随后在 Anycubic Slicer Next 扫描或输入设备 IP。",
                "https://wiki.anycubic.com/en/fdm-3d-printer/kobra-s1-max-combo/lan-connection-guide",
                false),
            new PrinterLanGuide("闪铸 Flashforge",
                "Adventurer 5M / 5M Pro",
                "在设备「设置 → 网络 → 网络模式」切换至仅局域网。记下 Printer ID，在同网的 Orca-Flashforge 选择对应设备。",
                "https://wiki.flashforge.com/resource/adventurer_series_manual/adventurer_5m_manual.pdf",
                false),
            new PrinterLanGuide("光固化与其他设备",
                "Prusa SL1 / SL1S、Elegoo Saturn 等",
                "按具体型号确认可用的局域网工具和切片格式。Prusa SL1 和 SL1S 可使用 PrusaLink，从设备「设置 → 网络 → 登录凭证」查找授权。",
                "https://help.prusa3d.com/article/prusalink-sl1-sl1s_146094",
                false)));

    /** Maps a spinner position to bundled guidance, or null when out of range or not a number. */
    public static PrinterLanGuide fromIndex(String index) {
        try {
            // A null or padded string such as " 3" throws NumberFormatException and yields null.
            // "+3" parses to 3 and returns the fourth guide. "-1" and "10" fail the range check
            // against ten entries and yield null.
            int i = Integer.parseInt(index);
            return i >= 0 && i < GUIDES.size() ? GUIDES.get(i) : null;
        } catch (NumberFormatException ignored) { return null; }
    }
}
