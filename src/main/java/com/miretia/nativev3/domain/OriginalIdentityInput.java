/*
 * Normalises and checks the fields of an identity application, hashes values, and tracks the
 * lifecycle of a single submission. Each validator returns the cleaned value or throws
 * IllegalArgumentException with a user-facing message, so a caller can run them in turn and show
 * the first failure. Attempt is a small state machine: begin, then either response or interrupt,
 * with verified clearing an uncertain outcome before the next begin.
 */
package com.miretia.nativev3.domain;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class OriginalIdentityInput {
    public static final List<String> AGREEMENTS = Collections.unmodifiableList(
            Arrays.asList("operating_partner_agreement",
                    "node_service_agreement",
                    "miretia_partner_token_agreement"));

    private OriginalIdentityInput() {}

    public static String name(String value) {
        String normalized = value == null ? "" : value.trim();
        // Length is counted in code points, so a character outside the Basic Multilingual Plane
        // counts once.
        int characters = normalized.codePointCount(0, normalized.length());
        if (characters < 2 || characters > 40
                || normalized.matches("(?s).*[\\p{Cntrl}].*")) {
            throw new IllegalArgumentException("请填写2至40个字符的本人实名姓名");
        }
        return normalized;
    }

    public static String idNumber(String value) {
        String normalized = value == null ? "" : value
                .replaceAll("\\s+", "").toUpperCase(Locale.ROOT);
        if (!normalized.matches("[1-9][0-9]{16}[0-9X]")) {
            throw new IllegalArgumentException("请填写正确的18位身份证号码");
        }
        // Weighted checksum over the first 17 digits selects the check character
        int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (normalized.charAt(i) - '0') * weights[i];
        }
        // The remainder indexes this table; for example, a remainder of 2 requires X as the last
        // character.
        char expected = "10X98765432".charAt(sum % 11);
        if (expected != normalized.charAt(17)) {
            throw new IllegalArgumentException("请核对身份证号码校验位");
        }
        return normalized;
    }

    public static String note(String value) {
        String normalized = value == null ? "" : value.trim();
        int characters = normalized.codePointCount(0, normalized.length());
        if (characters < 10 || characters > 500) {
            throw new IllegalArgumentException("请用10至500字说明可投入的时间、经验或资源");
        }
        return normalized;
    }

    public static String responsibility(String value) {
        // A null choice is not in the list and is rejected like any other unknown value.
        if (!Arrays.asList("customer", "region", "project").contains(value)) {
            throw new IllegalArgumentException("请选择原责任单元");
        }
        return value;
    }

    public static String hash(String value) {
        try {
            StringBuilder text = new StringBuilder();
            for (byte item : MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8))) {
                // Each byte becomes two lowercase hex digits, giving a 64-character string.
                text.append(String.format(Locale.ROOT, "%02x", item & 255));
            }
            return text.toString();
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Refuses a new submission while one is in flight, or while an earlier one ended without a
     * confirmed result.
     */
    public static final class Attempt {
        private boolean inFlight;
        private boolean unconfirmed;

        public boolean begin() {
            if (inFlight || unconfirmed) return false;
            inFlight = true;
            return true;
        }

        public boolean busy() {
            return inFlight;
        }

        public void interrupt() {
            if (inFlight) {
                inFlight = false;
                // An interrupted request has no known outcome, so further begin calls are refused
                // until verified.
                unconfirmed = true;
            }
        }

        public void response(boolean uncertain) {
            if (inFlight) {
                inFlight = false;
                unconfirmed |= uncertain;
            }
        }

        public boolean unresolved() {
            return unconfirmed;
        }

        public void verified() {
            // Ignored while a request is in flight, so a pending response cannot be cleared early.
            if (!inFlight) unconfirmed = false;
        }
    }
}
