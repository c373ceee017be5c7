/*
 * Reduces SDP text and error messages to structural diagnostics built from fixed allowlists.
 * reason() first deletes every line carrying credential, auth or URL markers, then keeps only
 * tokens found in WORDS or CODECS, plus one bounded bitrate number when the word codec appears.
 * sdp() walks the SDP line by line, tracking whether the current m= section is audio. It records
 * media kinds, audio directions, audio rtpmap entries, opus payload types and allowlisted opus
 * fmtp values as integers. ICE credentials and fingerprints only produce presence flags, in an
 * insertion-ordered map.
 */
package com.miretia.nativev3.rtc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Redacts SDP/error text into structural diagnostics without retaining identifiers or URLs. */
public final class RtcSdpDiagnosticShape {
    /**
     * Split on single spaces; repeated words such as local or audio collapse into one set entry.
     */
    private static final Set<String> WORDS = new HashSet<>(Arrays.asList((
            "failed fail to set local remote offer answer pranswer sdp session error content state invalid invalidstateerror modification invalidmodificationerror incompatible parameters parameter param send receive recv sender receiver audio video description transport "
            + "codec codecs opus bitrate bandwidth rate channel channels profile level profilelevelid negotiated negotiation signaling stable have local offer remote closed missing unsupported "
            + "malformed unexpected duplicate unmatched match valid no not null found m section mid for with the of is in a an cannot can create init initialize initialization encoder decoder "
            + "fec stereo useinbandfec maxaveragebitrate maxplaybackrate minptime ptime maxptime stream media code codeclist sendrecv sendonly recvonly inactive rtp rtcp mux rtpmux bundle "
            + "extmap direction value rejected parse parsing apply application rtpparameters clock clockrate numchannels payload type payloadtype id required current previous none "
            + "setremotedescription setlocaldescription audio_send_stream audio_receive_stream webrtcvoiceengine audiosendstream audioencoderopus").split(" ")));
    /**
     * Only these fmtp keys, compared after lowercasing, reach the opus_parameters map.
     */
    private static final Set<String> PARAMS = new HashSet<>(Arrays.asList("stereo", "sprop-stereo", "useinbandfec", "usedtx",
            "minptime", "ptime", "maxptime", "maxaveragebitrate", "maxplaybackrate", "sprop-maxcapturerate"));
    /**
     * Names kept verbatim by both methods; in sdp() any other rtpmap name is reported as other.
     */
    private static final Set<String> CODECS = new HashSet<>(Arrays.asList("opus", "multiopus", "pcmu", "pcma",
            "g722", "g729", "ilbc", "isac", "cn", "telephone-event", "red", "l16"));

    private RtcSdpDiagnosticShape() {}

    /**
     * Returns none for null and unclassified when no allowlisted token survives.
     */
    public static String reason(String value) {
        if (value == null) return "none";
        // With (?im), ^ and $ match per line and matching ignores case, so a marker anywhere
        // removes the whole line, including any allowlisted words on it.
        String safe = value.replaceAll("(?im)^.*(?:ice-ufrag|ice-pwd|fingerprint:|candidate:|authorization|bearer|password|token|https?://).*$", "");
        StringBuilder out = new StringBuilder();
        // Pure digit runs never match either set, so numbers are dropped here.
        Matcher token = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*|[0-9]+").matcher(safe);
        // The length check runs before appending, so output can pass 500 by one word and a space.
        while (token.find() && out.length() < 500) {
            String word = token.group().toLowerCase(Locale.ROOT);
            if (WORDS.contains(word) || CODECS.contains(word)) {
                if (out.length() > 0) out.append(' ');
                out.append(word);
            }
        }
        if (Pattern.compile("(?i)\\bcodec\\b").matcher(safe).find()) {
            // Needs a space, colon or equals after bitrate and 1 to 6 digits not followed by a
            // digit or dot, so bitrate=32.5 or seven digits are rejected; only the first match is
            // tried.
            Matcher bitrate = Pattern.compile("(?i)\\bbitrate[ :=]+([0-9]{1,6})(?![0-9.])").matcher(safe);
            if (bitrate.find()) {
                // At most six digits, so parseInt cannot overflow; bitrate=32000 appends
                // codec_bitrate_bps=32000, bitrate=3000 adds nothing.
                int bps = Integer.parseInt(bitrate.group(1));
                // Only a plausible codec bitrate is kept as a reduced numeric value.
                if (bps >= 6000 && bps <= 512000) out.append(" codec_bitrate_bps=").append(bps);
            }
        }
        return out.length() == 0 ? "unclassified" : out.toString();
    }

    /**
     * Null yields only present=false; otherwise keys appear in a fixed order.
     */
    public static Map<String, Object> sdp(String sdp) {
        Map<String, Object> out = new LinkedHashMap<>();
        if (sdp == null) { out.put("present", false); return out; }
        out.put("present", true);
        out.put("chars", sdp.length());
        List<String> media = new ArrayList<>();
        List<String> directions = new ArrayList<>();
        List<Integer> opusPayloads = new ArrayList<>();
        Map<String, Integer> params = new LinkedHashMap<>();
        List<Map<String, Object>> audioCodecs = new ArrayList<>();
        // Holds payload numbers exactly as written, reset at each m= line, so an fmtp line is read
        // only for an opus payload declared earlier in the same audio section.
        Set<String> audioOpusPayloads = new HashSet<>();
        boolean audio = false;
        for (String line : sdp.split("\\r?\\n")) {
            // Any m= line ends the previous section; audio is true only for lines starting with
            // "m=audio ".
            if (line.startsWith("m=")) { audio = line.startsWith("m=audio ");
                audioOpusPayloads.clear();
                media.add(audio ? "audio" : (line.startsWith("m=video ") ? "video" : "other")); }
            // Only audio sections count, and an exact match means trailing spaces reject the line.
            if (audio && line.matches("a=(sendonly|recvonly|sendrecv|inactive)")) directions.add(line.substring(2));
            Matcher rtp = Pattern.compile("^a=rtpmap:(\\d{1,3}) ([A-Za-z0-9-]{1,24})/(\\d{1,6})(?:/(\\d{1,2}))?\\s*$", Pattern.CASE_INSENSITIVE).matcher(line);
            if (audio && rtp.matches()) {
                int payloadType = Integer.parseInt(rtp.group(1));
                int clockRate = Integer.parseInt(rtp.group(3));
                // Channels default to 1 when the rtpmap omits them.
                int channels = rtp.group(4) == null ? 1 : Integer.parseInt(rtp.group(4));
                String codec = rtp.group(2).toLowerCase(Locale.ROOT);
                // Out-of-range entries such as payload 128 or 9 channels are skipped entirely,
                // including opus tracking.
                if (payloadType <= 127 && clockRate > 0 && clockRate <= 192000 && channels > 0 && channels <= 8) {
                    Map<String, Object> rendered = new LinkedHashMap<>();
                    rendered.put("name", CODECS.contains(codec) ? codec : "other");
                    rendered.put("payload_type", payloadType);
                    rendered.put("clock_rate", clockRate);
                    rendered.put("channels", channels);
                    // The codec list is capped at 32, but opus detection continues past the cap.
                    if (audioCodecs.size() < 32) audioCodecs.add(rendered);
                    // Example: a=rtpmap:111 OPUS/48000/2 gives opus, 111, 48000, 2 and registers
                    // "111" for fmtp matching.
                    if (codec.equals("opus") && clockRate == 48000) {
                        audioOpusPayloads.add(rtp.group(1));
                        opusPayloads.add(payloadType);
                    }
                }
            }
            if (audio) for (String payload : audioOpusPayloads) {
                // Parameters after the first space are split on semicolons, e.g. a=fmtp:111
                // minptime=10;useinbandfec=1.
                if (line.startsWith("a=fmtp:" + payload + " ")) for (String parameter : line.substring(line.indexOf(' ') + 1).split(";")) {
                    int eq = parameter.indexOf('=');
                    // Skips items with no equals sign or an empty key.
                    if (eq < 1) continue;
                    String key = parameter.substring(0, eq).trim().toLowerCase(Locale.ROOT);
                    if (!PARAMS.contains(key)) continue;
                    try {
                        int parsed = Integer.parseInt(parameter.substring(eq + 1).trim());
                        // Shared across all audio sections: a later value overwrites an earlier
                        // one while keeping first insertion order; non-integers like 1.0 and
                        // values above 100000 are dropped.
                        if (parsed >= 0 && parsed <= 100000) params.put(key, parsed);
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
        }
        out.put("media", media);
        out.put("directions", directions);
        out.put("audio_codecs", audioCodecs);
        out.put("opus_payloads", opusPayloads);
        out.put("opus_parameters", params);
        // Checks the whole text, not just line starts, and exposes presence only.
        out.put("ice_ufrag_present", sdp.contains("a=ice-ufrag:"));
        out.put("ice_password_present", sdp.contains("a=ice-pwd:"));
        out.put("fingerprint_present", sdp.contains("a=fingerprint:"));
        return out;
    }

}
