/*
 * Parses and checks every client value for a limit-only order, then binds those values into
 * immutable objects that are checked again before sending. Owner, Pair and Access are built from
 * service data, and an Access records balances and direction permissions at a caller-supplied
 * elapsed-ms time. An Intent parses price and amount, checks them against its Pair's limits and
 * fixes the exact quote cost. Before dispatch, Access.validate checks the intent against a fresh
 * snapshot. submitFields and legacyRequestHash give the payload and the digest that later receipts
 * are matched against.
 */
package com.miretia.nativev3.trade;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/** Independently enforced limit-only client contract. */
public final class TradeContract {
    public enum Side { BUY, SELL }
    private TradeContract() {}

    public static boolean validId(String id) {
        // One to 19 digits with no leading zero; a 19-digit string is compared as text, which
        // matches numeric order at equal length, so "9223372036854775808" (Long.MAX_VALUE + 1) is
        // rejected.
        return id != null && id.matches("[1-9][0-9]{0,18}")
                && (id.length() < 19 || id.compareTo("9223372036854775807") <= 0);
    }
    public static boolean supportedPair(String a, String b) {
        // && binds tighter than ||, so exactly five pairs pass: UA/TOKEN, UB/TOKEN, HONG/TOKEN,
        // UA/UB and UB/HONG.
        return ("UA".equals(a) || "UB".equals(a) || "HONG".equals(a)) && "TOKEN".equals(b)
                || "UA".equals(a) && "UB".equals(b) || "UB".equals(a) && "HONG".equals(b);
    }
    public static BigDecimal decimal(String v) {
        // Only unsigned plain decimals are accepted, with no exponent, at most 40 integer digits
        // and at most 18 fraction digits; a negative maximum or minimum can therefore never reach
        // Pair.
        if (v == null || v.length() > 80 || !v.matches("[0-9]{1,40}(?:\\.[0-9]{1,18})?")) {
            throw new IllegalArgumentException("Invalid decimal value");
        }
        return new BigDecimal(v);
    }
    /** Prices below 1 allow two decimals, all others one. */
    public static BigDecimal inputPrice(String v) {
        // This pattern is narrower than decimal's, at 18 integer and 2 fraction digits, and it
        // admits zero, so callers needing a positive price check it themselves.
        if (v == null || !v.matches("[0-9]{1,18}(?:\\.[0-9]{1,2})?")) {
            throw new IllegalArgumentException("价格输入格式不正确");
        }
        BigDecimal price = decimal(v);
        legacyRoundTrip(price);
        // The scale is taken after stripping trailing zeros: "0.55" passes, "1.20" becomes 1.2 and
        // passes, "1.25" fails, and "0" or "0.0" are allowed one decimal.
        int maxFraction = price.signum() > 0 && price.compareTo(BigDecimal.ONE) < 0 ? 2 : 1;
        if (price.stripTrailingZeros().scale() > maxFraction) {
            throw new IllegalArgumentException("价格小于1时最多两位小数，其余最多一位");
        }
        return price;
    }

    /** Quantities allow at most one decimal and must be positive. */
    public static BigDecimal inputAmount(String v) {
        // "0.0" passes this pattern and the double check, and is rejected only by the signum test
        // below.
        if (v == null || !v.matches("[0-9]{1,18}(?:\\.[0-9])?")) {
            throw new IllegalArgumentException("数量最多一位小数");
        }
        BigDecimal amount = decimal(v);
        legacyRoundTrip(amount);
        if (amount.signum() <= 0) throw new IllegalArgumentException("数量必须大于0");
        return amount;
    }

    /** Rejects values that do not survive an exact round trip through double. */
    private static void legacyRoundTrip(BigDecimal value) {
        // BigDecimal.valueOf uses the shortest decimal form of the double, so "0.1" survives;
        // compareTo ignores scale, so "1.50" equals 1.5; inputs with more significant digits than
        // a double keeps are rejected.
        double converted = value.doubleValue();
        if (!Double.isFinite(converted)
                || BigDecimal.valueOf(converted).compareTo(value) != 0) {
            throw new IllegalArgumentException("原交易服务无法精确接收此数值，请调整后核对");
        }
    }

    public static final class Owner {
        public final String uid, epoch;
        /**
         * Equality needs both uid and epoch, so the same uid under a new epoch is a different
         * owner and fails Access.validate and the owner checks elsewhere.
         */
        public Owner(String uid, String epoch) {
            if (!validId(uid) || epoch == null || epoch.isEmpty()) throw new IllegalArgumentException("Invalid owner binding");
            this.uid = uid; this.epoch = epoch;
        }
        @Override public boolean equals(Object o) {
            return o instanceof Owner && uid.equals(((Owner)o).uid) && epoch.equals(((Owner)o).epoch);
        }
        @Override public int hashCode() { return Objects.hash(uid, epoch); }
        @Override public String toString() { return "TradeOwner[redacted]"; }
    }

    public static final class Pair {
        public final String id, base, quote; public final BigDecimal minimum, maximum; public final boolean active;
        public Pair(String id, String base, String quote, String min, String max, boolean active) {
            if (!validId(id) || !supportedPair(base, quote)) throw new IllegalArgumentException("Unverified trading pair");
            this.id = id; this.base = base; this.quote = quote; this.active = active;
            // The minimum is raised to 0.1, the smallest positive one-decimal amount; a maximum of
            // zero means no upper limit, which every limit check tests with signum() > 0.
            minimum = decimal(min).max(new BigDecimal("0.1")); maximum = decimal(max);
            if (maximum.signum() > 0 && maximum.compareTo(minimum) < 0) throw new IllegalArgumentException("Invalid pair limits");
        }
    }

    public static final class Access {
        public final Owner owner; public final Pair pair; public final BigDecimal availableBase, availableQuote;
        public final boolean canBuy, canSell; public final long observedElapsedMs;
        /**
         * now is the elapsed-ms time of observation, and freshness checks later measure against
         * it.
         */
        public Access(Owner owner, Pair pair, String base, String quote, boolean buy, boolean sell, long now) {
            this.owner = Objects.requireNonNull(owner); this.pair = Objects.requireNonNull(pair);
            availableBase = decimal(base); availableQuote = decimal(quote); canBuy = buy; canSell = sell;
            if (now < 0) throw new IllegalArgumentException("Invalid observation clock");
            observedElapsedMs = now;
        }
        public void validate(Intent intent, Owner current, long now, long maxAgeMs) {
            // Pairs are compared by value rather than identity, so a refreshed Pair with the same
            // id, assets, active flag and limits passes; limit comparisons ignore scale, so 1 and
            // 1.0 match.
            if (!owner.equals(current) || !owner.equals(intent.owner) || !pair.id.equals(intent.pair.id)
                    || !pair.base.equals(intent.pair.base) || !pair.quote.equals(intent.pair.quote) || !pair.active
                    || pair.minimum.compareTo(intent.pair.minimum) != 0 || pair.maximum.compareTo(intent.pair.maximum) != 0) {
                throw new IllegalStateException("会话或交易对规则已变化，请重新确认");
            }
            // With an observation at 1000 and maxAgeMs 5000, now 6000 passes and 6001 fails; a now
            // before the observation, as after a clock reset, also fails.
            if (maxAgeMs <= 0 || now < observedElapsedMs || now - observedElapsedMs > maxAgeMs) {
                throw new IllegalStateException("数据已过期，请刷新后确认");
            }
            if (intent.side == Side.BUY ? !canBuy : !canSell) throw new IllegalStateException("原服务未授予此交易方向权限");
            // A BUY spends quote equal to price × amount, and a SELL spends the base amount:
            // buying 2.5 at 0.4 requires 1.00 of availableQuote.
            BigDecimal required = intent.side == Side.BUY ? intent.quoteAmount : intent.amount;
            BigDecimal available = intent.side == Side.BUY ? availableQuote : availableBase;
            if (required.compareTo(available) > 0) throw new IllegalStateException("可用余额不足");
        }
    }

    public static final class Intent {
        public final Owner owner; public final Pair pair; public final Side side; public final BigDecimal price,
                amount, quoteAmount; public final String requestId;
        public Intent(Owner owner, Pair pair, Side side, String requestId, String price, String amount) {
            this.owner = Objects.requireNonNull(owner); this.pair = Objects.requireNonNull(pair);
            this.side = Objects.requireNonNull(side);
            // A request id is 8 to 64 characters and starts with a letter or digit.
            if (requestId == null || !requestId.matches("[A-Za-z0-9][A-Za-z0-9._:-]{7,63}")) {
                throw new IllegalArgumentException("Invalid stable request id");
            }
            this.requestId = requestId; this.price = inputPrice(price); this.amount = inputAmount(amount);
            // Price and amount are fully parsed before the pair's state and limits are checked.
            if (!pair.active || this.amount.compareTo(pair.minimum) < 0
                    || (pair.maximum.signum() > 0 && this.amount.compareTo(pair.maximum) > 0)) {
                throw new IllegalArgumentException("交易对未开放或数量超出原规则");
            }
            // The exact product has scale at most 3, and the double product rounded to 6 places
            // must equal it: 0.1 × 3 gives 0.30000000000000004, which rounds to 0.300000 and
            // matches 0.3.
            quoteAmount = this.price.multiply(this.amount);
            double legacyQuote = this.price.doubleValue() * this.amount.doubleValue();
            if (!Double.isFinite(legacyQuote) || BigDecimal.valueOf(legacyQuote)
                    .setScale(6, RoundingMode.HALF_UP).compareTo(quoteAmount) != 0) {
                throw new IllegalArgumentException("委托金额超出原服务可精确核对的范围");
            }
        }
        /** Exact original payload form; request_id rides beside mutating fields and is never hashed. */
        public Map<String, String> submitFields() {
            // LinkedHashMap keeps the fields in insertion order, and quote_budget is always "0"
            // because every order here is limit-only.
            Map<String, String> f = new LinkedHashMap<>();
            f.put("pair_id", pair.id); f.put("order_type", side == Side.BUY ? "buy" : "sell");
            f.put("order_mode", "limit"); f.put("order_price", price.toPlainString());
            f.put("order_amount", amount.toPlainString()); f.put("quote_budget", "0");
            f.put("request_id", requestId);
            return Collections.unmodifiableMap(f);
        }
        /** SHA-256 hex digest of the original six-decimal canonical order string. */
        public String legacyRequestHash() {
            // pair_id is left unquoted; setScale(6) has no rounding mode but cannot throw because
            // price and amount have scale at most 2, so 0.5 becomes "0.500000".
            String canonical = "{\"pair_id\":" + pair.id + ",\"type\":\""
                    + (side == Side.BUY ? "buy" : "sell") + "\",\"mode\":\"limit\",\"price\":\""
                    + price.setScale(6).toPlainString() + "\",\"amount\":\""
                    + amount.setScale(6).toPlainString() + "\",\"quote_budget\":\"0.000000\"}";
            try {
                byte[] digest = MessageDigest.getInstance("SHA-256")
                        .digest(canonical.getBytes(StandardCharsets.UTF_8));
                StringBuilder result = new StringBuilder(64);
                // Each byte is masked to unsigned and written as two lowercase hex digits under
                // Locale.ROOT, which gives 64 characters.
                for (byte value : digest) result.append(String.format(Locale.ROOT, "%02x", value & 0xff));
                return result.toString();
            } catch (NoSuchAlgorithmException ex) {
                // Every Java platform must provide SHA-256, so this branch is not expected to run.
                throw new IllegalStateException(ex);
            }
        }
        @Override public String toString() { return "TradeIntent[redacted]"; }
    }
}
