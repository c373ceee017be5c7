/*
 * Checks that a Content-Range header matches exactly the range that was requested and returns the
 * resource size, and limits buffered reads to a committed length.
 */
package com.miretia.nativev3.im;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Validation of byte-range responses and media read sizes. */
public final class RangeMediaProtocol {
    private RangeMediaProtocol() { }

    /** @throws IOException rejects a missing, malformed or changed byte-range response. */
    public static long total(String contentRange, long offset, long requestedEnd,
                             long fixedLength, long maximumLength) throws IOException {
        if (offset < 0 || requestedEnd < offset || maximumLength < 1 || fixedLength < 0) {
            throw new IOException("Invalid requested range");
        }
        if (contentRange == null) throw new IOException("Missing content range");
        // For offset 0 and end 1023, "bytes 0-1023/5000" returns 5000, provided 5000 is within
        // maximumLength and fixedLength is 0 or 5000.
        Matcher matcher = Pattern.compile("bytes ([0-9]+)-([0-9]+)/([0-9]+)").matcher(contentRange);
        if (!matcher.matches()) throw new IOException("Invalid content range");
        try {
            long start = Long.parseLong(matcher.group(1));
            long end = Long.parseLong(matcher.group(2));
            long total = Long.parseLong(matcher.group(3));
            // The end is inclusive, so it must be below total; a fixedLength of 0 disables the
            // expected-size check.
            if (start != offset || end != requestedEnd || end >= total || total < 1
                    || total > maximumLength || (fixedLength > 0 && total != fixedLength)) {
                throw new IOException("Changed byte range");
            }
            return total;
        } catch (NumberFormatException exception) {
            // The pattern admits only digits, so a parse failure here means a value beyond
            // Long.MAX_VALUE.
            throw new IOException("Oversized byte range");
        }
    }

    /** Clamps a read to the committed length; returns -1 once the position has reached it. */
    public static int requested(long position, int bufferOffset, int requested, int bufferLength,
                                long committedLength) throws IOException {
        if (position < 0 || bufferOffset < 0 || requested < 0 || bufferOffset > bufferLength
                || requested > bufferLength - bufferOffset || committedLength < 1) {
            throw new IOException("Invalid media read");
        }
        // A zero-length request returns 0 even at the end, before the end-of-data check.
        if (requested == 0) return 0;
        if (position >= committedLength) return -1;
        // With position 90, committed length 100 and a request of 64, the result is 10.
        return (int) Math.min(requested, committedLength - position);
    }
}
