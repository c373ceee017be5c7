/*
 * Static helpers for the region map: checking and ordering numeric cursor strings, splitting a
 * seat's city path, and deciding whether a seat sits exactly at the selected region level.
 */
package com.miretia.nativev3.regionmap;

import java.util.Arrays;

public final class RegionMapRules {
    public static final String SOURCE = "14fa61bca5f450187dbe23aae5369b0a8cf6c9b2b643d5153f8e32b538ccd8d5";

    /**
     * Accepts only a decimal string without leading zeros that is at most the largest unsigned
     * 64-bit value; anything else throws IllegalArgumentException.
     */
    public static String id(String value) { if (value == null || !value.matches("(?:0|[1-9][0-9]{0,19})") || (value.length() == 20 && value.compareTo("18446744073709551615") > 0)) throw new IllegalArgumentException("Original cursor"); return value; }
    /**
     * With no leading zeros, the shorter string is the smaller number: "99" against "100" returns
     * negative.
     */
    public static int compare(String left, String right) { id(left); id(right); return left.length() == right.length() ? left.compareTo(right) : Integer.compare(left.length(), right.length()); }
    public static boolean municipality(String province) { return Arrays.asList("北京市", "天津市", "上海市", "重庆市").contains(province); }
    /**
     * Missing parts stay empty, so "A · B" gives {"A", "B", ""}.
     */
    public static String[] cityParts(String raw) { String[] parts = {"", "", ""}; String[] split = raw.split("·", -1); for (int i = 0; i < Math.min(3, split.length); i++) parts[i] = split[i].trim(); return parts; }
    public static boolean exact(String province, String city, String district, String street, String seatProvince, String seatPath) {
        if (!province.equals(seatProvince)) return false; String[] parts = cityParts(seatPath);
        // With no city chosen, only province-wide seats match, including a municipality seat that
        // names the province as its city and has no district.
        if (city.isEmpty()) return parts[0].isEmpty() || parts[0].contains("全省代理") || municipality(province) && province.equals(parts[0]) && parts[1].isEmpty();
        if (!city.equals(parts[0]) && !(municipality(province) && city.equals(province) && parts[0].isEmpty())) return false; if (district.isEmpty()) return parts[1].isEmpty(); if (!district.equals(parts[1])) return false; return street.isEmpty() ? parts[2].isEmpty() : street.equals(parts[2]);
    }

    public static String noMatch(boolean complete) {
        return complete ? "本次未返回同级有效原席位；不表示可申请、可购买或已授权。" : "公开原席位尚未完整读取，当前不能判断占用情况。";
    }

}
