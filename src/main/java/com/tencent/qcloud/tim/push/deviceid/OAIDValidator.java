/*
 * Static string checks used by DeviceID to accept OAIDs and Android IDs, to recognise stored
 * derived ids, and to detect zeroed OAIDs.
 */
package com.tencent.qcloud.tim.push.deviceid;

import java.util.regex.Pattern;

final class OAIDValidator {

    /**
     * Rejected by isValidAndroidId in any letter case.
     */
    public static final String BAD_ANDROID_ID = "9774d56d682e549c";

    /**
     * e.g. "1111222211112222" uses only two distinct digits and fails.
     */
    public static final int MIN_DISTINCT_DIGITS = 4;
    public static final Pattern UUID_PATTERN = Pattern.compile(
            "[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}");
    /**
     * 16 to 64 hex characters with no dashes, in either case.
     */
    public static final Pattern HEX_16_TO_64_PATTERN = Pattern.compile("[0-9a-fA-F]{16,64}");
    public static final Pattern HEX_8_TO_16_PATTERN = Pattern.compile("[0-9a-fA-F]{8,16}");
    /**
     * Only uppercase and exactly 64 chars, so a lowercase SHA-256 hex string fails.
     */
    public static final Pattern SHA256_HEX_PATTERN = Pattern.compile("[0-9A-F]{64}");

    private OAIDValidator() {
    }

    public static boolean isValidOaid(String value) {
        // A null value throws here; callers rely on the surrounding catch.
        String trimmed = value.trim();
        return (UUID_PATTERN.matcher(trimmed).matches()
                || HEX_16_TO_64_PATTERN.matcher(trimmed).matches())
                && hasEnoughDistinctDigits(trimmed);
    }

    public static boolean isValidAndroidId(String value) {
        String trimmed = value.trim();
        return HEX_8_TO_16_PATTERN.matcher(trimmed).matches()
                && !BAD_ANDROID_ID.equalsIgnoreCase(trimmed)
                && hasEnoughDistinctDigits(trimmed);
    }

    /**
     * 派生 deviceId 的格式：SHA-256 的大写十六进制。
     */
    public static boolean isDerivedId(String value) {
        return SHA256_HEX_PATTERN.matcher(value).matches();
    }

    /**
     * 只由 '0' 与 '-' 组成（含空串）时视为被用户或系统限制的 OAID。
     */
    public static boolean isZeroId(String value) {
        // Every character is checked, so one nonzero digit makes the value an ordinary OAID.
        String trimmed = value.trim();
        for (int i = 0; i < trimmed.length(); i++) {
            char c = trimmed.charAt(i);
            if (c != '0' && c != '-') {
                return false;
            }
        }
        return true;
    }

    public static boolean hasEnoughDistinctDigits(String value) {
        // Each hex digit sets one bit, e.g. "a1a1b2" sets bits 10, 1, 11 and 2, giving four;
        // Character.digit returns -1 for '-', which is skipped.
        int mask = 0;
        for (int i = 0; i < value.length(); i++) {
            int digit = Character.digit(value.charAt(i), 16);
            if (digit >= 0) {
                mask |= 1 << digit;
            }
        }
        return Integer.bitCount(mask) >= MIN_DISTINCT_DIGITS;
    }
}
