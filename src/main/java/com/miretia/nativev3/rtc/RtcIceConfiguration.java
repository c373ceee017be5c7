/*
 * Turns a JSON array of ICE server entries into WebRTC IceServer objects and records whether any
 * entry is a TURN relay. parse rejects the whole array on the first bad entry, bad URL or
 * credential that breaks the rules. The caller's credentialCapability flag decides whether
 * usernames and passwords may appear at all.
 */
package com.miretia.nativev3.rtc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.PeerConnection;

/**
 * Validates and converts an ICE server configuration.
 *
 * TURN entries must carry credentials, and credentials are only accepted when the caller
 * allows them.
 */
public final class RtcIceConfiguration {
    public final List<PeerConnection.IceServer> servers;
    public final boolean hasTurn;

    private RtcIceConfiguration(List<PeerConnection.IceServer> servers, boolean hasTurn) {
        this.servers = Collections.unmodifiableList(servers);
        this.hasTurn = hasTurn;
    }

    public static RtcIceConfiguration parse(JSONArray source, boolean credentialCapability)
            throws JSONException {
        // At most 16 entries; an empty array is accepted and yields no servers.
        if (source == null || source.length() > 16) {
            throw new JSONException("Missing ICE configuration");
        }
        List<PeerConnection.IceServer> servers = new ArrayList<>();
        boolean hasTurn = false;
        for (int index = 0; index < source.length(); index += 1) {
            JSONObject item = source.optJSONObject(index);
            if (item == null) {
                throw new JSONException("Invalid ICE entry");
            }
            // urls may be a single string or an array of strings. Any other type leaves the list
            // empty, and the size check below rejects it.
            Object rawUrls = item.opt("urls");
            List<String> urls = new ArrayList<>();
            if (rawUrls instanceof String) {
                urls.add((String) rawUrls);
            } else if (rawUrls instanceof JSONArray) {
                JSONArray array = (JSONArray) rawUrls;
                for (int urlIndex = 0; urlIndex < array.length(); urlIndex += 1) {
                    if (!(array.opt(urlIndex) instanceof String)) {
                        throw new JSONException("Invalid ICE URL");
                    }
                    urls.add(array.getString(urlIndex));
                }
            }
            if (urls.isEmpty() || urls.size() > 16) {
                throw new JSONException("Missing ICE URLs");
            }
            boolean relayCredential = false;
            for (String url : urls) {
                // The scheme is matched case-insensitively and must be stun, stuns, turn or turns.
                // The rest must be 1 to 2048 characters with no whitespace, "@" or "#".
                if (!url.matches("(?i)^(stun|stuns|turn|turns):[^\\s@#]{1,2048}$")) {
                    throw new JSONException("Invalid ICE URL");
                }
                // relayCredential becomes true if any URL of this entry is turn or turns, even
                // when STUN URLs are listed with it.
                relayCredential |= url.toLowerCase(Locale.ROOT).startsWith("turn:")
                        || url.toLowerCase(Locale.ROOT).startsWith("turns:");
            }
            for (String field : new String[]{"username", "credential"}) {
                // username and credential, when present, must be JSON strings; optString would
                // otherwise coerce numbers silently.
                if (item.has(field) && !(item.opt(field) instanceof String)) {
                    throw new JSONException("Invalid ICE credential type");
                }
            }
            String username = item.optString("username");
            String credential = item.optString("credential");
            // Relay entries need the capability plus a non-empty username and credential. Without
            // the capability no entry may carry either. With it, STUN-only entries may still carry
            // credentials, and the length limits apply everywhere.
            if (username.length() > 2048 || credential.length() > 4096
                    || relayCredential && (!credentialCapability || username.isEmpty()
                    || credential.isEmpty()) || !credentialCapability
                    && (!username.isEmpty() || !credential.isEmpty())) {
                throw new JSONException("Invalid ICE credentials");
            }
            hasTurn |= relayCredential;
            // Missing credentials reach the builder as "", the optString default.
            servers.add(PeerConnection.IceServer.builder(urls)
                    .setUsername(username)
                    .setPassword(credential)
                    .createIceServer());
        }
        return new RtcIceConfiguration(servers, hasTurn);
    }

    @Override
    public String toString() {
        // The fixed text keeps server URLs and credentials out of any string built from this
        // object.
        return "RtcIceConfiguration[redacted]";
    }
}
