package com.miretia.nativev3.domain;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Canonical user-facing names for asset codes returned by the protocol. */
public final class AssetNames {
    /**
     * CODES and NAMES are parallel arrays; index i of one matches index i of the other.
     */
    private static final String[] CODES = {"UA", "UB", "TOKEN", "HONG"};
    private static final String[] NAMES = {"福利卡", "算力卡", "通用卡", "特权卡"};
    /**
     * The lookarounds leave codes that sit inside longer identifiers, such as UAB or TOKEN_ID,
     * unchanged.
     */
    private static final Pattern ASSET = Pattern
            .compile("(?<![A-Za-z0-9_])(?:TOKEN|HONG|UA|UB)(?![A-Za-z0-9_])");
    private static final Pattern LINK = Pattern
            .compile("https?://[^\\s<>]+|[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}");
    private AssetNames() { }

    public static boolean isCard(String code) {
        for (String item : CODES) if (item.equals(code)) return true;
        return false;
    }

    /** Returns the product-card name without inventing a card unit. */
    public static String name(String code) {
        for (int i = 0; i < CODES.length; i++) if (CODES[i].equals(code)) return NAMES[i];
        // Unknown codes are shown as they are, and null shows "未返回".
        return code == null ? "未返回" : code;
    }

    /** Card codes get a counter prefix; other codes fall back to their name. */
    public static String unit(String code) {
        return isCard(code) ? "张" + name(code) : name(code);
    }

    /** Rounded quantity text followed by its unit. */
    public static String quantity(String decimal, String code) {
        if (decimal == null || decimal.isEmpty()) return "未返回";
        // A non-numeric decimal throws NumberFormatException. A tiny value may display as "<0.01".
        try { return DisplayNumbers.plain(decimal) + " " + unit(code); }
        catch (NumberFormatException e) { return "数量待核对"; }
    }

    /** Converts known canonical asset codes in system wording while preserving their values. */
    public static String systemText(String text) {
        if (text == null) return "";
        // Links and email addresses are copied verbatim; only the text between them is rewritten.
        Matcher links = LINK.matcher(text);
        StringBuilder output = new StringBuilder();
        int offset = 0;
        while (links.find()) {
            output.append(prose(text.substring(offset, links.start())))
                    .append(links.group());
            offset = links.end();
        }
        return output.append(prose(text.substring(offset))).toString();
    }

    private static String prose(String text) {
        // Longer phrases are replaced before their parts. Otherwise "福利额度 UA" would become "福利卡
        // UA", and the ASSET pass would turn that into a doubled name.
        String normalized = text.replace("福利额度 UA", "福利卡")
                .replace("生态点数 UB", "算力卡").replace("UA词元", "福利卡")
                .replace("福利额度", "福利卡").replace("生态点数", "算力卡")
                .replace("代金券", "通用卡");
        Matcher asset = ASSET.matcher(normalized);
        StringBuffer output = new StringBuffer();
        while (asset.find()) {
            // quoteReplacement keeps the name literal in appendReplacement.
            asset.appendReplacement(output,
                    Matcher.quoteReplacement(name(asset.group())));
        }
        asset.appendTail(output);
        // Inserts the card counter between a number and the card name that follows it.
        return output.toString().replaceAll(
                "([0-9]+(?:\\.[0-9]+)?)\\s*(福利卡|算力卡|通用卡|特权卡)",
                "$1 张$2");
    }

    /** Builds sign-in reward messages without assuming either reward is present. */
    public static String signinReward(String ub, String token) {
        StringBuilder rewards = new StringBuilder();
        // If either reward is null or malformed, the whole message falls back to the generic
        // prompt to check the sign-in record.
        try {
            reward(rewards, ub, "UB");
            reward(rewards, token, "TOKEN");
        } catch (NumberFormatException e) {
            return "签到成功，请查看签到记录核对奖励";
        }
        // When both rewards are zero or negative, only success is reported.
        if (rewards.length() == 0) return "签到成功";
        return "签到成功，获得" + rewards;
    }

    private static void reward(StringBuilder target, String decimal, String code) {
        if (decimal == null) throw new NumberFormatException();
        // Zero and negative rewards are left out of the message.
        if (new BigDecimal(decimal).signum() <= 0) return;
        if (target.length() > 0) target.append("、");
        target.append(quantity(decimal, code));
    }
}
