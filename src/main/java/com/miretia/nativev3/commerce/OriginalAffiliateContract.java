/*
 * Checks a read-only product search response and the item values inside it before use. page
 * requires the response to repeat the request and carry fixed flags, then checks every item
 * through key and validateItem. Those in turn bound text lengths and reject control characters,
 * and they require amounts to be non-negative decimals within digit limits. imageUrl separately
 * restricts image addresses to HTTPS on three host suffixes.
 */
package com.miretia.nativev3.commerce;

import java.math.BigDecimal;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OriginalAffiliateContract {

    /**
     * An empty result after trimming is allowed. The limits are 80 code points and 320 UTF-8
     * bytes, and C0 controls and DEL are rejected.
     */
    public static String keyword(String raw) {
        if( raw == null ) throw new IllegalArgumentException();
        String value = raw.trim();
        if( value.codePointCount( 0, value.length() ) > 80 || value.getBytes( StandardCharsets.UTF_8 ).length > 320 ||
                value.matches( "(?s).*[\\x00-\\x1f\\x7f].*" ) ) {
            throw new IllegalArgumentException();
        }
        return value;
    }

    /**
     * The id length, 1 to 320, is counted in UTF-16 units. The returned "platform:id" string is
     * what page uses to detect duplicates.
     */
    public static String key( JSONObject item ) throws JSONException {
        String platform = item.getString( "platform" );
        String publicId = item.getString( "affiliate_item_id" );
        if( !Arrays.asList( "taobao", "pdd" ).contains( platform ) ||
                publicId.isEmpty() || publicId.length() > 320 ||
                !item.getString( "source" ).equals( "haodanku" ) ||
                publicId.matches( "(?s).*[\\x00-\\x1f\\x7f].*" ) ) {
            throw new JSONException( "Original item identity" );
        }
        return platform + ':' + publicId;
    }

    /**
     * A missing or JSON null field returns a fixed placeholder text. Otherwise the value must be a
     * non-negative decimal with at most 30 digits, 12 after the point and 20 before it. For
     * example, 12.50 gives "12.5" and 1000.0 gives "1000". Any failure becomes a JSONException.
     */
    public static String amount( JSONObject item, String field ) throws JSONException {
        Object raw = item.opt( field );
        if( raw == null || raw == JSONObject.NULL ) return "\u672a\u8fd4\u56de";
        try {
            BigDecimal value = new BigDecimal( String.valueOf( raw ) );
            if( value.signum() < 0 || value.precision() > 30 || value.scale() > 12 ||
                    value.precision() - value.scale() > 20 ) throw new NumberFormatException();
            return value.stripTrailingZeros().toPlainString();
        } catch( Exception ignored ) {
            throw new JSONException( "Original amount" );
        }
    }

    /**
     * Unknown periods fall back to the monthly fields. The flag must be the boolean true itself; a
     * string "true", a false flag or a missing amount all give a fixed placeholder text.
     */
    public static String sales( JSONObject item, String period ) throws JSONException {
        String field = period.equals( "today" ) ? "sales_today" :
                period.equals( "realtime" ) ? "sales_2h" : "sales";
        String available = period.equals( "today" ) ? "sales_today_available" :
                period.equals( "realtime" ) ? "sales_2h_available" : "sales_month_available";
        if( !Boolean.TRUE.equals( item.opt( available ) ) ) return "\u9500\u91cf\u5f85\u540c\u6b65";
        String value = amount( item, field );
        return value.equals( "\u672a\u8fd4\u56de" ) ? "\u9500\u91cf\u5f85\u540c\u6b65" : value;
    }

    /**
     * Text fields may be absent or null. If present, they must be strings without NUL, up to 2048
     * characters for image and 16000 for the rest.
     */
    public static void validateItem( JSONObject item ) throws JSONException {
        key( item );
        for( String field : Arrays.asList( "name", "title", "description", "shop_name", "image" ) ) {
            Object value = item.opt( field );
            if( value != null && value != JSONObject.NULL ) {
                if( !( value instanceof String ) || ((String) value).length() > ( field.equals( "image" ) ? 2048 : 16000 ) ||
                        ((String) value).indexOf( 0 ) >= 0 ) throw new JSONException( "Original public text" );
            }
        }
        for( String field : Arrays.asList( "price", "estimated_rebate", "coupon_amount", "origin_price", "commission_amount" ) ) {
            amount( item, field );
        }
        for( String period : Arrays.asList( "monthly", "today", "realtime" ) ) sales( item, period );
    }

    /**
     * Each suffix starts with a dot, so the host needs a subdomain. A null or malformed value ends
     * in the same IllegalArgumentException.
     */
    public static String imageUrl( String value ) {
        try {
            URI uri = new URI( value );
            String host = uri.getHost();
            if( !"https".equals( uri.getScheme() ) || host == null || uri.getRawUserInfo() != null ||
                    uri.getRawFragment() != null || ( uri.getPort() != -1 && uri.getPort() != 443 ) ||
                    value.length() > 2048 ) {
                throw new IllegalArgumentException();
            }
            host = host.toLowerCase( Locale.ROOT );
            if( !host.endsWith( ".alicdn.com" ) && !host.endsWith( ".pddpic.com" ) &&
                    !host.endsWith( ".yangkeduo.com" ) ) {
                throw new IllegalArgumentException();
            }
            return uri.toASCIIString();
        } catch( Exception ignored ) {
            throw new IllegalArgumentException( "Original image CDN not verified" );
        }
    }

    public static JSONArray page( JSONObject response, String uid,
                                  String keyword, String sort, int page ) throws JSONException {
        if( !response.getString( "schema" ).equals( "miretia-original-affiliate-public-read-v1" ) ||
                !response.getString( "owner_uid" ).equals( uid ) ||
                !response.getString( "keyword" ).equals( keyword ) ||
                !response.getString( "sort" ).equals( sort ) ||
                !response.getString( "page" ).equals( Integer.toString( page ) ) ||
                !response.getString( "platform" ).equals( "all" ) ||
                !Boolean.TRUE.equals( response.opt( "read_only" ) ) ||
                !Boolean.TRUE.equals( response.opt( "estimated_only" ) ) ||
                !Boolean.FALSE.equals( response.opt( "asset_operations_performed" ) ) ||
                !Boolean.FALSE.equals( response.opt( "conversion_available" ) ) ) {
            throw new JSONException( "Original read scope" );
        }
        JSONArray items = response.getJSONArray( "items" );
        // No more than 20 items are accepted, and a non-empty list is accepted only when available
        // is true.
        if( items.length() > 20 || ( !Boolean.TRUE.equals( response.opt( "available" ) ) && items.length() > 0 ) ) {
            throw new JSONException( "Public result bound" );
        }
        Set<String> keys = new HashSet<>();
        for( int index = 0; index < items.length(); index++ ) {
            JSONObject item = items.getJSONObject( index );
            // The duplicate check runs before validateItem, so a repeated product is reported
            // before its other fields are checked.
            if( !keys.add( key( item ) ) ) throw new JSONException( "Duplicate original product" );
            validateItem( item );
        }
        return items;
    }
}
