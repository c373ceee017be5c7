/*
 * Draws recent trade prices as a line chart in a custom Android view. setSeries stores the series,
 * sets the accessibility description from its point count, and requests a redraw. onDraw reads the
 * stored series on each pass. Time maps linearly to x between side margins, and price maps between
 * the series low and high to y. Price labels go at the top and bottom, and the first and last
 * timestamps go under the baseline.
 */
package com.miretia.nativev3.ui.details;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.view.View;

import com.miretia.nativev3.domain.DisplayNumbers;
import com.miretia.nativev3.trade.TradeChartSeries;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class TradeHistoryChart extends View {
    private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
    private TradeChartSeries series;

    public TradeHistoryChart(Context context) {
        super(context);
        // Converts 200 dp to pixels, so a density of 2 gives a 400 px minimum height.
        setMinimumHeight((int) (200 * getResources().getDisplayMetrics().density));
        setContentDescription("原成交价格图，未加载");
    }

    public void setSeries(TradeChartSeries series) {
        this.series = series;
        // The series and its points list must be non-null here; otherwise this line throws before
        // anything is stored.
        setContentDescription(series.points.isEmpty() ? "暂无成交记录" : "最近" + series.points.size() + "条真实成交价格记录，不是完整历史K线");
        invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        ink.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        ink.setTextSize(12 * density);
        ink.setColor(Color.rgb(125, 129, 125));
        // A null series means setSeries has not run yet; either case writes a message at
        // mid-height instead of a chart.
        if (series == null || series.points.isEmpty()) {
            canvas.drawText(series == null ? "尚未加载成交图" : "暂无成交记录", 12 * density, getHeight() / 2f, ink);
            return;
        }
        float left = 12 * density;
        float right = getWidth() - 12 * density;
        float top = 28 * density;
        float bottom = getHeight() - 28 * density;
        // Skips drawing when the view is narrower than 24 dp or shorter than 56 dp, since no plot
        // area remains.
        if (right <= left || bottom <= top) return;
        canvas.drawText(DisplayNumbers.plain(series.high.toPlainString()) + " 张通用卡", left, 16 * density, ink);
        canvas.drawText(DisplayNumbers.plain(series.low.toPlainString()) + " 张通用卡", left, bottom - 3 * density, ink);
        ink.setColor(Color.rgb(232, 233, 228));
        ink.setStrokeWidth(density);
        canvas.drawLine(left, bottom, right, bottom, ink);
        TradeChartSeries.Point first = series.points.get(0);
        TradeChartSeries.Point last = series.points.get(series.points.size() - 1);
        // Scaling uses the first and last points as the time range, so the points need to be in
        // time order.
        long xSpan = last.unixSeconds - first.unixSeconds;
        BigDecimal ySpan = series.high.subtract(series.low);
        Path path = new Path();
        ink.setColor(Color.rgb(184, 50, 69));
        ink.setStrokeWidth(1.5f * density);
        ink.setStyle(Paint.Style.STROKE);
        float lastX = 0f;
        float lastY = 0f;
        for (int i = 0; i < series.points.size(); i++) {
            TradeChartSeries.Point point = series.points.get(i);
            // A zero time or price span centres the point on that axis.
            float xRatio = xSpan == 0 ? 0.5f : (float) ((point.unixSeconds - first.unixSeconds) / (double) xSpan);
            float x = left + (right - left) * xRatio;
            // The division uses a fixed scale of 12 because an unscaled BigDecimal divide throws
            // on non-terminating quotients. For example, price 15 with low 10 and high 20 gives
            // 0.5.
            float yRatio = ySpan.signum() == 0 ? 0.5f : point.price.subtract(series.low).divide(ySpan, 12, RoundingMode.HALF_UP).floatValue();
            // Canvas y grows downward, so a higher price gets a smaller y.
            float y = bottom - (bottom - top) * yRatio;
            lastX = x;
            lastY = y;
            if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
        }
        canvas.drawPath(path, ink);
        ink.setStyle(Paint.Style.FILL);
        // A single point makes a path with only a move and no visible line, so a dot marks it.
        if (series.points.size() == 1) canvas.drawCircle(lastX, lastY, 3 * density, ink);
        ink.setColor(Color.rgb(125, 129, 125));
        // The labels use the device's default time zone.
        SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA);
        canvas.drawText(format.format(new Date(first.unixSeconds * 1000L)), left, getHeight() - 8 * density, ink);
        String endLabel = format.format(new Date(last.unixSeconds * 1000L));
        // Subtracting the measured text width right-aligns the end label to the plot edge.
        canvas.drawText(endLabel, right - ink.measureText(endLabel), getHeight() - 8 * density, ink);
    }
}
