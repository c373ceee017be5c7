/*
 * Validates the chunked fetching of a text or image-list field and assembles the whole field.
 * Request checks a chunk request's ids, field name, decimal offset and total, and a 64-hex
 * version, and fields() renders it as a parameter map. LearningChunk checks that the value's
 * code-point count moves offset exactly to next, and that more is true exactly when next is short
 * of total. Assembly takes chunks for one uid and generation, in order from offset zero, refuses
 * any chunk whose course, media, field, version or total differ, and joins the values after the
 * last chunk.
 */
package com.miretia.nativev3.learning;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class LearningChunk {

    /**
     * Describes one chunk request; total is kept for the checks but left out of fields().
     */
    public static final class Request {
        public final String course;
        public final String media;
        public final String field;
        public final String offset;
        public final String version;
        public final String total;

        public Request(
                String course,
                String media,
                String field,
                String offset,
                String version,
                String total
        ) {
            this.course = Learning.id(course, false);
            this.media = Learning.id(media, false);
            if (
                    !field.equals("text_content")
                            && !field.equals("image_urls")
            )
                throw new IllegalArgumentException(
                        "Original chunk field required"
                );
            this.field = field;
            // count rejects values above 16777215, so the parseInt calls below stay within int
            // range.
            this.offset = count(offset);
            this.total = count(total);
            // An offset past total is refused, as is a version that is null or is not exactly 64
            // lowercase hex digits.
            if (
                    Integer.parseInt(offset)
                            > Integer.parseInt(total)
                            || version == null
                            || !version.matches("[a-f0-9]{64}")
            )
                throw new IllegalArgumentException(
                        "Original version and range required"
                );
            this.version = version;
        }

        public Request(
                Learning.Media media,
                String field,
                String offset
        ) {
            // total is the media's character count for the chosen field: textCharacters for
            // text_content, imageCharacters otherwise.
            this(
                    media.courseId,
                    media.id,
                    field,
                    offset,
                    media.contentVersion,
                    field.equals("text_content")
                            ? media.textCharacters
                            : media.imageCharacters
            );
            // This check can only follow this(...), so by then all the other field checks have
            // already run.
            if (!media.chunked())
                throw new IllegalArgumentException(
                        "Explicit chunk metadata required"
                );
        }

        /**
         * LinkedHashMap keeps the insertion order; callers get a read-only map without total.
         */
        public Map<String, String> fields() {
            Map<String, String> value = new LinkedHashMap<>();
            value.put("course_id", course);
            value.put("media_id", media);
            value.put("field", field);
            value.put("offset", offset);
            value.put("content_version", version);
            return Collections.unmodifiableMap(value);
        }
    }

    public final String value;
    /**
     * Offset at which the following chunk must start.
     */
    public final String next;
    /**
     * Whether chunks remain after this one.
     */
    public final boolean more;
    public final Request request;

    public LearningChunk(
            Request request,
            String value,
            String next,
            boolean more
    ) {
        this.request = request;
        this.value = Learning.text(value, 65536);
        this.next = count(next);
        this.more = more;
        // Offsets count code points, not chars: at offset 100, a value of 10 code points that
        // holds one surrogate pair (11 chars) needs next 110. more must then be true exactly when
        // 110 < total, and a chunk that claims more must advance.
        int offset = Integer.parseInt(request.offset);
        int total = Integer.parseInt(request.total);
        int nextOffset = Integer.parseInt(next);
        if (
                !unicode(value)
                        || value.codePointCount(
                        0,
                        value.length()
                ) > 32768
                        || value.codePointCount(
                        0,
                        value.length()
                ) + offset != nextOffset
                        || nextOffset > total
                        || more != nextOffset < total
                        || (more && nextOffset <= offset)
        )
            throw new IllegalArgumentException(
                    "Exact original Unicode chunk progression required"
            );
    }

    /**
     * Returns the decimal string unchanged if it has at most 8 characters and a value at most
     * 16777215; non-numeric text makes Long.parseLong throw NumberFormatException, itself an
     * IllegalArgumentException.
     */
    public static String count(String value) {
        Learning.id(value, true);
        if (value.length() > 8
                || Long.parseLong(value) > 16_777_215L)
            throw new IllegalArgumentException(
                    "Original MEDIUMTEXT character bound required"
            );
        return value;
    }

    /**
     * False for any unpaired surrogate: a high surrogate must be followed by a low one, which is
     * then skipped, and a lone low surrogate fails; an empty string returns true.
     */
    public static boolean unicode(String value) {
        for (int index = 0; index < value.length();
             index++) {
            char unit = value.charAt(index);
            if (Character.isHighSurrogate(unit)) {
                if (
                        index + 1 >= value.length()
                                || !Character.isLowSurrogate(
                                value.charAt(index + 1)
                        )
                )
                    return false;
                index++;
            } else if (Character.isLowSurrogate(unit))
                return false;
        }
        return true;
    }

    /**
     * Collects one whole field for one uid and generation; add, completeOnWorker and clear share
     * the lock.
     */
    public static final class Assembly {
        private final String uid;
        private final long generation;
        private final Request original;
        private final java.util.List<String> chunks =
                new java.util.ArrayList<>();
        /**
         * Running UTF-8 size of the collected chunks, kept at or below 16777215.
         */
        private int utf8Bytes;
        /**
         * Expected offset of the next chunk, starting at "0" and moved to each accepted chunk's
         * next.
         */
        private String next = "0";
        private boolean complete;
        /**
         * Once clear has run, add and completeOnWorker always throw.
         */
        private boolean cleared;

        public Assembly(
                String uid,
                long generation,
                Request original
        ) {
            this.uid = Learning.id(uid, false);
            this.generation = generation;
            this.original = original;
            // Only a request at offset 0 can start an assembly, matching the initial next of "0".
            if (!original.offset.equals("0"))
                throw new IllegalArgumentException(
                        "Whole field starts at original zero"
                );
        }

        public synchronized void add(
                String currentUid,
                long currentGeneration,
                LearningChunk chunk
        ) {
            // A mismatch in owner, generation, course, media, field, version, total or expected
            // offset throws; offsets are compared as strings, so a chunk from another version or
            // an out-of-order chunk is never mixed in.
            if (
                    cleared || complete
                            || !uid.equals(currentUid)
                            || generation != currentGeneration
                            || !original.course.equals(
                    chunk.request.course
            )
                            || !original.media.equals(
                    chunk.request.media
            )
                            || !original.field.equals(
                    chunk.request.field
            )
                            || !original.version.equals(
                    chunk.request.version
            )
                            || !original.total.equals(
                    chunk.request.total
            )
                            || !next.equals(
                    chunk.request.offset
            )
            )
                throw new IllegalStateException(
                        "Old/new fields must never be mixed"
                );
            int bytes = chunk.value.getBytes(
                    StandardCharsets.UTF_8
            ).length;
            // The long cast keeps the sum from wrapping: 16777000 bytes held plus a 300-byte chunk
            // gives 16777300, which is over the bound, so the chunk is refused and no state
            // changes.
            if (utf8Bytes + (long) bytes > 16_777_215L)
                throw new IllegalStateException(
                        "Original field byte bound exceeded"
                );
            chunks.add(chunk.value);
            utf8Bytes += bytes;
            next = chunk.next;
            // After a chunk with more false, add refuses any further chunk.
            complete = !chunk.more;
        }

        /**
         * Joins the chunks in arrival order; throws unless the last chunk has arrived and clear
         * has not run.
         */
        public synchronized String completeOnWorker() {
            if (cleared || !complete)
                throw new IllegalStateException(
                        "Not a complete original field"
                );
            StringBuilder full = new StringBuilder();
            for (String value : chunks)
                full.append(value);
            return full.toString();
        }

        /**
         * Drops the collected text and makes this assembly permanently unusable, so fetching again
         * needs a new Assembly.
         */
        public synchronized void clear() {
            chunks.clear();
            next = "0";
            complete = false;
            cleared = true;
            utf8Bytes = 0;
        }
    }
}
