/*
 * Builds an immutable price series from up to 300 points, rejecting unordered or duplicate input
 * rather than sorting it, and tracks the lowest and highest price on the way. Point checks each id
 * and timestamp string before parsing it.
 */
package com.miretia.nativev3.trade;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class TradeChartSeries {
    public static final int MAX_POINTS = 300;
    public final List<Point> points;
    public final BigDecimal low;
    public final BigDecimal high;
    public TradeChartSeries(List<Point> source) {
        // An empty list is allowed, and then low and high stay null.
        if (source == null || source.size() > MAX_POINTS) throw new IllegalArgumentException("Chart capacity");
        List<Point> ordered = new ArrayList<>(); Set<String> ids = new HashSet<>();
        BigDecimal lowest = null; BigDecimal highest = null; Point previous = null;
        for (Point candidate : source) {
            // Points must rise strictly by timestamp, then by id compared as an integer. For
            // example, ids "5" then "12" at the same second pass, because 12 > 5. Any repeated id
            // fails.
            if (candidate == null || !ids.add(candidate.id)
                    || previous != null && (candidate.unixSeconds < previous.unixSeconds
                    || candidate.unixSeconds == previous.unixSeconds
                    && new BigInteger(candidate.id).compareTo(new BigInteger(previous.id)) <= 0)) {
                throw new IllegalArgumentException("Unordered source points");
            }
            ordered.add(candidate); lowest = lowest == null ? candidate.price : lowest.min(candidate.price);
            highest = highest == null ? candidate.price : highest.max(candidate.price); previous = candidate;
        }
        points = Collections.unmodifiableList(ordered); low = lowest; high = highest;
    }
    public static final class Point {
        public final String id; public final long unixSeconds; public final BigDecimal price;
        public Point(String id, String unixSeconds, String price) {
            // The timestamp must be 1 to 11 digits with no leading zero, so zero and negative
            // values are rejected.
            if (!TradeContract.validId(id) || unixSeconds == null || !unixSeconds.matches("[1-9][0-9]{0,10}")) {
                throw new IllegalArgumentException("Invalid source point");
            }
            this.id = id; this.unixSeconds = Long.parseLong(unixSeconds); this.price = TradeContract.decimal(price);
        }
    }
}
