/*
 * Checks name, phone and address in a fixed order and returns the first failure message, or an
 * empty string when all pass.
 */
package com.miretia.nativev3.domain;

/** Validates shipping address input; returns an error message or an empty string. */
public final class ShippingAddressInput {
    private ShippingAddressInput() {}

    public static String error(String name, String phone, String address) {
        if (name == null || phone == null || address == null || name.trim().isEmpty()
                || phone.trim().isEmpty() || address.trim().isEmpty()) {
            return "请完整填写收货资料";
        }
        // Name and address limits count code points. The phone pattern runs on the untrimmed
        // value, so surrounding spaces count toward its 5 to 32 characters.
        if (name.codePointCount(0, name.length()) > 64) return "收件人最多64个字符";
        if (!phone.matches("[+0-9() .\\-]{5,32}")) return "请填写有效联系电话（最多32位）";
        if (address.codePointCount(0, address.length()) > 256) return "地址最多256个字符";
        return "";
    }
}
