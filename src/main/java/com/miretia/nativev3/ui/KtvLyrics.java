/*
 * Parses LRC-style lyric text into time-sorted lines, some with per-word timings, and answers
 * position queries against them. parse applies a global [offset:] tag and files a line under each
 * of its leading time tags. Different text landing on the same millisecond is merged. The result
 * is frozen into parallel positions and lines arrays. indexAt finds a position's line by binary
 * search, and sungPrefix counts how many characters of that line have been reached.
 */
package com.miretia.nativev3.ui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class KtvLyrics {
    static final int MAX_BYTES = 128 * 1024;
    /**
     * One hour in milliseconds; stamps past it are dropped.
     */
    private static final long MAX_POSITION = 3_600_000L;
    /**
     * Minutes of up to three digits, seconds 00–59, and an optional 1–3 digit fraction after "."
     * or ":".
     */
    private static final Pattern TIME =
            Pattern.compile("\\[(\\d{1,3}):([0-5]\\d)(?:[.:](\\d{1,3}))?]");
    private static final Pattern WORD =
            Pattern.compile("<(\\d{1,3}):([0-5]\\d)(?:[.:](\\d{1,3}))?>");
    private static final Pattern OFFSET =
            Pattern.compile("^\\[offset:([+-]?\\d{1,7})]$", Pattern.CASE_INSENSITIVE);

    private final long[] positions;
    private final List<Line> lines;

    private KtvLyrics(TreeMap<Long, Line> parsed) {
        positions = new long[parsed.size()];
        lines = new ArrayList<>(parsed.size());
        int index = 0;
        for (Map.Entry<Long, Line> entry : parsed.entrySet()) {
            positions[index++] = entry.getKey();
            lines.add(entry.getValue());
        }
    }

    static KtvLyrics parse(String text) {
        TreeMap<Long, Line> parsed = new TreeMap<>();
        if (text == null || text.length() > MAX_BYTES) return new KtvLyrics(parsed);
        String[] source = text.replace("\uFEFF", "").split("\\r?\\n", -1);
        long offset = 0;
        for (String line : source) {
            Matcher matcher = OFFSET.matcher(line.trim());
            // The last offset tag wins, and its sign is inverted. For example, [offset:+500] makes
            // offset -500, so every stamp moves 500 ms earlier.
            if (matcher.matches()) offset = -Long.parseLong(matcher.group(1));
        }
        for (String source_line : source) {
            // Source lines longer than 1200 characters are skipped.
            if (source_line.length() > 1200) continue;
            Matcher matcher = TIME.matcher(source_line);
            ArrayList<Long> times = new ArrayList<>(4);
            int content = 0;
            // Only time tags at the start of the line, or separated from it by whitespace alone,
            // are consumed, up to 16. For example, "[00:10.5][01:20]Hi" gives times 10500 and
            // 80000 with the text "Hi".
            while (times.size() < 16 && matcher.find()
                    && source_line.substring(content, matcher.start()).trim().isEmpty()) {
                long at = stamp(matcher) + offset;
                // After the offset, stamps down to 10 s before zero are kept and clamped to 0.
                // Earlier stamps, or stamps past one hour, are dropped, though the tag is still
                // consumed.
                if (at >= -10_000L && at <= MAX_POSITION) times.add(Math.max(0L, at));
                content = matcher.end();
            }
            if (times.isEmpty()) continue;
            String text_line = source_line.substring(content).trim();
            if (text_line.isEmpty() || text_line.startsWith("[")) continue;
            // Word timings are considered only when the line carried exactly one time tag.
            Line line = line(
                    text_line,
                    times.get(0),
                    offset,
                    times.size() == 1
            );
            if (line.text.isEmpty()
                    || line.text.length() > 220) {
                continue;
            }
            for (long at : times) {
                // The whole result is capped at 1800 entries.
                if (parsed.size() >= 1800) break;
                Line previous = parsed.get(at);
                // Different text at an already used time is appended after a newline if the
                // combined length stays within 220. Identical text, or text that would overflow,
                // leaves the earlier entry as it is.
                if (previous == null) {
                    parsed.put(at, line);
                } else if (!previous.text.equals(line.text)
                        && previous.text.length() + line.text.length()
                        <= 220) {
                    parsed.put(at, new Line(previous.text + "\n" + line.text));
                }
            }
        }
        return new KtvLyrics(parsed);
    }

    /**
     * The fraction is right-padded to three digits, so ".5" gives 500 ms, ".05" gives 50 and
     * ".123" gives 123. For example, 1:02.5 gives 62500.
     */
    private static long stamp(Matcher matcher) {
        String fraction = matcher.group(3);
        int milliseconds = fraction == null
                ? 0
                : Integer.parseInt((fraction + "00").substring(0, 3));
        return (Long.parseLong(matcher.group(1)) * 60L + Long.parseLong(matcher.group(2)))
                * 1_000L
                + milliseconds;
    }

    /**
     * Word timing requires a word tag at position 0. Each segment up to the next tag is one word.
     * An empty segment, a word earlier than the line time, decreasing times, a time past one hour
     * or more than 220 words all fall back to plain text with no timings. For example,
     * "<00:10.00>Hel<00:10.50>lo" gives "Hello", times [10000, 10500] and ends [3, 5].
     */
    private static Line line(String source, long lineTime, long offset, boolean first) {
        Matcher matcher = WORD.matcher(source);
        String plain = matcher.replaceAll("").trim();
        matcher.reset();
        if (!first || !matcher.find() || matcher.start() != 0) return new Line(plain);
        ArrayList<Long> times = new ArrayList<>();
        ArrayList<Integer> ends = new ArrayList<>();
        StringBuilder visible = new StringBuilder();
        long previous = -1L;
        while (true) {
            long at = Math.max(0L, stamp(matcher) + offset);
            int start = matcher.end();
            boolean hasNext = matcher.find();
            int end = hasNext ? matcher.start() : source.length();
            // A trailing tag with nothing after it ends the loop without adding a word.
            if (start == end && !hasNext) break;
            if (start == end
                    || at < lineTime
                    || at < previous
                    || at > MAX_POSITION
                    || times.size() >= 220) {
                return new Line(plain);
            }
            visible.append(source, start, end);
            times.add(at);
            ends.add(visible.length());
            if (!hasNext) break;
            previous = at;
        }
        long[] wordTimes = new long[times.size()];
        int[] prefixes = new int[ends.size()];
        for (int index = 0; index < times.size(); ++index) {
            wordTimes[index] = times.get(index);
            prefixes[index] = ends.get(index);
        }
        return new Line(visible.toString(), wordTimes, prefixes);
    }

    /**
     * An exact match returns its own index. Otherwise the result is the insertion point minus one,
     * so positions [1000, 5000] with position 3000 give 0, and any position before 1000 gives -1.
     */
    int indexAt(long position) {
        int found = Arrays.binarySearch(positions, position);
        return found >= 0 ? found : -found - 2;
    }

    String text(int index) {
        return index >= 0 && index < lines.size() ? lines.get(index).text : "";
    }

    /**
     * Lines without word timings count as fully reached. Otherwise the result is the end of the
     * last word whose time is at or before the position. For example, ends [3, 5] with times
     * [10000, 10500] at position 10200 give 3.
     */
    int sungPrefix(int index, long position) {
        if (index < 0 || index >= lines.size()) return 0;
        Line line = lines.get(index);
        if (line.wordTimes.length == 0) return line.text.length();
        int sung = 0;
        while (sung < line.wordTimes.length && line.wordTimes[sung] <= position) ++sung;
        return sung == 0 ? 0 : line.wordEnds[sung - 1];
    }

    boolean isEmpty() { return positions.length == 0; }

    private static final class Line {
        final String text;
        final long[] wordTimes;
        final int[] wordEnds;

        Line(String text) {
            this(text, new long[0], new int[0]);
        }

        Line(String text, long[] wordTimes, int[] wordEnds) {
            this.text = text;
            this.wordTimes = wordTimes;
            this.wordEnds = wordEnds;
        }
    }
}
