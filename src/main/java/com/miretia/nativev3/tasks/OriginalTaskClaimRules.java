/*
 * Checks that a task code is a short, trimmed string with no control characters, and offers a
 * claim only for one scope, a met qualification, a verify type other than one excluded value, and
 * an incomplete task.
 */
package com.miretia.nativev3.tasks;

/** Validated exact-original fields and conservative eligibility for the task claim. */
public final class OriginalTaskClaimRules {
    private OriginalTaskClaimRules() { }

    public static String code(String value) {
        // The (?s) flag lets the pattern span line breaks, so a code with an embedded newline also
        // fails.
        if (value == null || value.isEmpty() || value.length() > 64
                || !value.trim().equals(value) || value.matches("(?s).*[\\p{Cntrl}].*")) {
            throw new IllegalArgumentException("原任务标识无效，请重新读取任务");
        }
        return value;
    }

    public static boolean eligible(String scope, String verify, String qualification, boolean completed) {
        return "once_per_user_task_code".equals(scope) && !"mining_beta".equals(verify)
                && "met".equals(qualification) && !completed;
    }
}
