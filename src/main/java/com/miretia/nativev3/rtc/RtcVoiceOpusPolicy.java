/*
 * Shapes Opus voice SDP. remote() rewrites each active audio section's Opus fmtp line to force
 * mono and cap the bitrate and playback rate, bitrate() caps a sender bitrate, and acceptedFec()
 * reports whether any active Opus fmtp enables in-band FEC. Both SDP walkers treat each m= line,
 * up to the next one, as one section and skip audio sections on port 0. local() returns its input
 * unchanged.
 */
package com.miretia.nativev3.rtc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RtcVoiceOpusPolicy {
    public static final int BITRATE_BPS = 24000;
    public static final int PLAYBACK_RATE_HZ = 16000;
    /**
     * An anchored, full-line match of an Opus 48000/2 rtpmap that captures the payload type; a
     * line with other trailing text does not match.
     */
    private static final Pattern OPUS = Pattern.compile(
            "^a=rtpmap:(\\d+) opus/48000/2\\s*$",
            Pattern.CASE_INSENSITIVE);

    private RtcVoiceOpusPolicy() {
    }

    public static boolean applies(String surface, boolean voices, boolean answer) {
        return "live".equals(surface) && voices && answer;
    }

    /**
     * Only caps and never raises: with need, 64000 becomes 24000 and 16000 stays 16000.
     */
    public static int bitrate(boolean need, int current) {
        return need
                ? Math.min(current, BITRATE_BPS)
                : current;
    }

    /**
     * True only for "opus" in any case with exactly 48000 Hz and 2 channels; a null rate or
     * channel count gives false.
     */
    public static boolean nativeOpus(String codec, Integer clockRate, Integer channels) {
        return "opus".equalsIgnoreCase(codec) && Integer.valueOf(48000).equals(clockRate)
                && Integer.valueOf(2).equals(channels);
    }

    public static String local(String sdp, boolean need) {
        return sdp;
    }

    public static String remote(String sdp, boolean need) {
        return need ? rewrite(sdp) : sdp;
    }

    /**
     * Within one fmtp line the last useinbandfec value wins, and only an exact "1" counts; the
     * first such line in any active audio section returns true.
     */
    public static boolean acceptedFec(String sdp) {
        if (sdp == null) {
            return false;
        }
        String[] lines = sdp.split("\\r?\\n");
        int section = 0;
        while (section < lines.length) {
            if (!lines[section].startsWith("m=")) {
                section++;
                continue;
            }
            int start = section + 1;
            int end = start;
            while (end < lines.length && !lines[end].startsWith("m=")) {
                end++;
            }
            // Port 0 in an m= line marks a rejected or disabled stream, so its attributes are
            // ignored.
            if (lines[section].startsWith("m=audio ") &&
                    !lines[section].startsWith("m=audio 0 ")) {
                Set<String> payloads = new HashSet<>();
                for (int i = start; i < end; i++) {
                    Matcher match = OPUS.matcher(lines[i]);
                    if (match.matches()) {
                        payloads.add(match.group(1));
                    }
                }
                for (int i = start; i < end; i++) {
                    for (String payload : payloads) {
                        String prefix = "a=fmtp:" + payload + " ";
                        if (lines[i].startsWith(prefix)) {
                            String value = "";
                            for (String param : lines[i].substring(prefix.length()).split(";")) {
                                int index = param.indexOf('=');
                                if (index > 0 && param.substring(0, index).trim()
                                        .equalsIgnoreCase("useinbandfec")) {
                                    value = param.substring(index + 1).trim();
                                }
                            }
                            if (value.equals("1")) {
                                return true;
                            }
                        }
                    }
                }
            }
            section = end;
        }
        return false;
    }

    /**
     * Null, non-numeric or non-positive text yields maximum; for example "64000" gives 24000,
     * "12000" stays 12000 and "abc" gives 24000.
     */
    private static int bounded(String current, int maximum) {
        try {
            int value = Integer.parseInt(current);
            return value > 0 ? Math.min(value, maximum) : maximum;
        } catch (RuntimeException ignored) {
            return maximum;
        }
    }

    private static String rewrite(String sdp) {
        if (sdp == null || sdp.isEmpty()) {
            return sdp;
        }
        // Uses CRLF if it appears anywhere, so the rewritten SDP keeps the same line-ending style.
        String eol = sdp.contains("\r\n") ? "\r\n" : "\n";
        // A limit of -1 keeps trailing empty strings, so a final line break survives the join.
        List<String> lines = new ArrayList<>(Arrays.asList(sdp.split("\\r?\\n", -1)));
        int section = 0;
        while (section < lines.size()) {
            if (!lines.get(section).startsWith("m=")) {
                section++;
                continue;
            }
            int start = section + 1;
            int end = start;
            while (end < lines.size() && !lines.get(end).startsWith("m=")) {
                end++;
            }
            if (!lines.get(section).startsWith("m=audio ") ||
                    lines.get(section).startsWith("m=audio 0 ")) {
                section = end;
                continue;
            }
            // The ordered set keeps payloads in rtpmap order and drops duplicate types.
            Set<String> payloads = new LinkedHashSet<>();
            for (int i = start; i < end; i++) {
                Matcher match = OPUS.matcher(lines.get(i));
                if (match.matches()) {
                    payloads.add(match.group(1));
                }
            }
            for (String payload : payloads) {
                String prefix = "a=fmtp:" + payload + " ";
                int fmtp = -1;
                // Keys are lowercased and keep their original order. A repeated key keeps its
                // first position but takes the last value, and forced keys that are absent get
                // appended.
                LinkedHashMap<String, String> params = new LinkedHashMap<>();
                for (int i = start; i < end; i++) {
                    if (lines.get(i).startsWith(prefix)) {
                        fmtp = i;
                        for (String param : lines.get(i).substring(prefix.length()).split(";")) {
                            int index = param.indexOf('=');
                            if (index > 0) {
                                params.put(
                                        param.substring(0, index).trim().toLowerCase(Locale.ROOT),
                                        param.substring(index + 1).trim());
                            }
                        }
                        // Only the first fmtp line for a payload is read and later replaced.
                        break;
                    }
                }
                // For example, "minptime=10;useinbandfec=1" becomes
                // "minptime=10;useinbandfec=1;stereo=0;maxaveragebitrate=24000;maxplaybackrate=16000",
                // and a smaller existing positive cap is kept.
                params.put("stereo", "0");
                params.put("maxaveragebitrate", String.valueOf(
                        bounded(params.get("maxaveragebitrate"), BITRATE_BPS)));
                params.put("maxplaybackrate", String.valueOf(
                        bounded(params.get("maxplaybackrate"), PLAYBACK_RATE_HZ)));
                StringJoiner value = new StringJoiner(";");
                for (Map.Entry<String, String> param : params.entrySet()) {
                    value.add(param.getKey() + "=" + param.getValue());
                }
                if (fmtp >= 0) {
                    lines.set(fmtp, prefix + value);
                } else {
                    int after = start;
                    while (after < end &&
                            !lines.get(after).startsWith("a=rtpmap:" + payload + " ")) {
                        after++;
                    }
                    // Place the new fmtp line right after the matching rtpmap line.
                    if (after < end) {
                        after++;
                    }
                    lines.add(after, prefix + value);
                    // The section grew by one line, so end moves with it; without this, the scans
                    // for later payloads and the start of the next section would be off by one.
                    end++;
                }
            }
            section = end;
        }
        return String.join(eol, lines);
    }
}
