/*
 * Maps the two known server error codes to specific user messages and any other code, including
 * null, to a generic one. recognized reports whether a code gets a specific message.
 */
package com.miretia.nativev3.recycle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class OriginalRecyclePolicyError {

    private OriginalRecyclePolicyError() {}

    public static boolean recognized(@Nullable String errorCode) {
        return "ORIGINAL_GLOBAL_AMOUNT_OUT_OF_RANGE".equals(errorCode)
                || "ORIGINAL_PAYEE_OWNER_CONFLICT".equals(errorCode);
    }

    @NonNull
    public static String message(@Nullable String errorCode) {
        if ("ORIGINAL_GLOBAL_AMOUNT_OUT_OF_RANGE".equals(errorCode)) {
            return "申请数量不在当前原规则范围，本次未冻结或创建原单。请核对当前承接范围后修改数量。";
        }
        if ("ORIGINAL_PAYEE_OWNER_CONFLICT".equals(errorCode)) {
            return "收款资料与原实名归属不一致，本次未冻结或创建原单。请核对本人收款资料。";
        }
        // Fallback for null and for unknown codes.
        return "未取得本人原回收确认资料，本次未冻结或创建原单。";
    }
}
