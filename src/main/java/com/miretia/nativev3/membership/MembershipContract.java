/*
 * Checks a decoded membership payload field by field and throws JSONException or
 * IllegalArgumentException at the first value that is missing, mistyped or inconsistent. It
 * returns nothing on success. The payload must match the requested owner, mode and history source,
 * and must report every mutation flag as false. The summary must agree with its plan list and
 * roles, and the history page must continue strictly downward from the given cursor. The small
 * readers string, bool, nullable and id are shared by validate, expiry and callers, so every field
 * gets the same type and size rules.
 */
package com.miretia.nativev3.membership;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Validates miretia-native-membership-v1 payloads against the requested owner, mode and history scope. */
public final class MembershipContract { private MembershipContract() {}
/**
 * validate rejects any payload whose source_fragment_sha256 is not exactly this text.
 */
public static final String SOURCE="01969cd5654493416e0618599f2e5c07ab5b4c487403850277b5a230342ed1ba";
/**
 * Accepts only a JSON string of at most 131072 chars with no NUL char. JSON null, numbers and
 * booleans are rejected, and a missing key fails inside get.
 */
public static String string(JSONObject o,String k)throws JSONException{Object v=o.get(k);if(!(v instanceof String)||((String)v).length()>131072||((String)v).indexOf(0)>=0)throw new JSONException("Original string required");return(String)v;}
/**
 * JSON null becomes a fixed placeholder text instead of Java null. Any other value must pass
 * string.
 */
public static String nullable(JSONObject o,String k)throws JSONException{Object v=o.get(k);return v==JSONObject.NULL?"未记录":string(o,k);}
/**
 * Only a real JSON boolean passes, so the string "true" or the number 1 is rejected.
 */
public static boolean bool(JSONObject o,String k)throws JSONException{Object v=o.get(k);if(!(v instanceof Boolean))throw new JSONException("Original boolean required");return(Boolean)v;}
/**
 * Canonical unsigned decimal with no leading zeros. Zero is allowed only when allowZero is set. A
 * 20-digit value is compared lexically, which matches numeric order at equal length, so
 * "18446744073709551616" fails while the unsigned 64-bit maximum passes.
 */
public static String id(String id,boolean allowZero){if(id==null||!id.matches(allowZero?"0|[1-9][0-9]{0,19}":"[1-9][0-9]{0,19}")||id.length()==20&&id.compareTo("18446744073709551615")>0)throw new IllegalArgumentException("Original id required");return id;}
/**
 * Numeric less-than on canonical decimals without parsing: a shorter string is smaller, and equal
 * lengths compare lexically. For example "99" is lower than "100".
 */
private static boolean lower(String id,String cursor){return id.length()<cursor.length()||id.length()==cursor.length()&&id.compareTo(cursor)<0;}
/**
 * Order of checks: scope, mutation flags, summary, roles, plans, access basis, legacy facts,
 * history page. Personal mode forbids roles, and merchant mode with roles requires access_basis
 * "role". With no plans, the summary must be an empty free non-lifetime plan. A cursor of "0" lets
 * the first item take any id; otherwise each id must be lower than the previous one, starting from
 * cursor. For example, cursor "500" accepts ids 499 then 120. has_more requires exactly 30 items
 * and next_before equal to the last id.
 */
public static void validate(JSONObject root,String owner,String mode,String source,String cursor)throws JSONException{if(!"miretia-native-membership-v1".equals(string(root,"schema"))||!SOURCE.equals(string(root,"source_fragment_sha256"))||!owner.equals(string(root,"owner_uid"))||!mode.equals(string(root,"mode"))||!source.equals(string(root,"history_source"))||!bool(root,"read_only"))throw new JSONException("Membership scope mismatch");for(String k:Arrays.asList("asset_operations_performed","orders_changed","entitlements_changed","purchase_enabled"))if(bool(root,k))throw new JSONException("Unexpected membership mutation");if(!"raw_rows_not_new_access".equals(string(root,"history_semantics"))||!"5".equals(string(root,"vip_active_summary_limit")))throw new JSONException("Original semantics required");string(root,"server_time");string(root,"server_timezone");JSONObject s=root.getJSONObject("summary");if(!mode.equals(string(s,"mode")))throw new JSONException("Mode mismatch");for(String k:Arrays.asList("active","lifetime","role_access","trial_24h_used"))bool(s,k);for(String k:Arrays.asList("plan_key","plan_type","started_at","expires_at","source","access_basis"))string(s,k);JSONArray roles=s.getJSONArray("access_roles");Set<String> seenRoles=new HashSet<String>();for(int i=0;i<roles.length();i++){Object r=roles.get(i);if(!(r instanceof String)||!Arrays.asList("service_specialist","service_advisor","region_agent").contains(r)||!seenRoles.add((String)r))throw new JSONException("Original role required");}if(mode.equals("personal")&&(roles.length()!=0||bool(s,"role_access")))throw new JSONException("Merchant role cannot grant personal membership");JSONArray plans=s.getJSONArray("plans");if(plans.length()>510||bool(s,"active")!=plans.length()>0)throw new JSONException("Original plan presence mismatch");for(int i=0;i<plans.length();i++){JSONObject p=plans.getJSONObject(i);if(!Arrays.asList("users.vip","users.reai_mainland","membership_entitlements","user_vip_entitlements","commercial_role_access").contains(string(p,"source")))throw new JSONException("Original source required");for(String k:Arrays.asList("plan_key","plan_type","started_at","expires_at"))string(p,k);bool(p,"lifetime");}if(plans.length()>0){JSONObject p=plans.getJSONObject(0);for(String k:Arrays.asList("plan_key","plan_type","started_at","expires_at","source"))if(!string(s,k).equals(string(p,k)))throw new JSONException("Primary original plan mismatch");if(bool(s,"lifetime")!=bool(p,"lifetime"))throw new JSONException("Lifetime mismatch");}else{if(!string(s,"plan_key").isEmpty()||!"free".equals(string(s,"plan_type"))||!string(s,"source").isEmpty()||bool(s,"lifetime"))throw new JSONException("No fabricated inactive plan");}boolean roleBasis=mode.equals("merchant")&&roles.length()>0;if(bool(s,"role_access")!=roleBasis||!string(s,"access_basis").equals(roleBasis?"role":bool(s,"active")?"subscription":""))throw new JSONException("Original access basis mismatch");JSONArray legacy=root.getJSONArray("legacy_facts");if(legacy.length()>(mode.equals("personal")?2:0))throw new JSONException("Legacy fact bound");for(int i=0;i<legacy.length();i++){JSONObject f=legacy.getJSONObject(i);string(f,"source");nullable(f,"plan_key");nullable(f,"started_at");nullable(f,"expires_at");expiry(f);}JSONArray items=root.getJSONArray("items");if(items.length()>30)throw new JSONException("History bound");String boundary=cursor;for(int i=0;i<items.length();i++){JSONObject r=items.getJSONObject(i);String id=id(string(r,"id"),false);if(!boundary.equals("0")&&!lower(id,boundary))throw new JSONException("Original descending cursor required");String expected=source.equals("entitlements")?"membership_entitlements":"user_vip_entitlements";if(!expected.equals(string(r,"source")))throw new JSONException("History source mismatch");for(String k:Arrays.asList("started_at","expires_at","status"))nullable(r,k);expiry(r);if(source.equals("entitlements")){nullable(r,"membership_mode");nullable(r,"plan_key");}else{nullable(r,"plan_type");nullable(r,"plan_name");nullable(r,"is_free_trial");}boundary=id;}if(bool(root,"has_more")){if(items.length()!=30||!boundary.equals(string(root,"next_before")))throw new JSONException("History next cursor mismatch");}else if(root.get("next_before")!=JSONObject.NULL)throw new JSONException("Unexpected cursor");}
/**
 * expiry_state must be one of the four listed literals. Anything else, including a non-string,
 * throws.
 */
private static void expiry(JSONObject o)throws JSONException{if(!Arrays.asList("future","expired","not_recorded","invalid").contains(string(o,"expiry_state")))throw new JSONException("Original expiry state required");}}
