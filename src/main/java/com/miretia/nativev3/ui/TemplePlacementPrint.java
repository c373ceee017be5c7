/*
 * Prints a one-page A4 monochrome sheet with a placement code and a QR code of its hall URL
 * through the Android print framework. open builds the adapter and starts the print job; the
 * framework then calls onLayout, which stores the chosen attributes and reports one page, and
 * onWrite, which renders that page with draw on a background thread into the destination. The QR
 * code is encoded once in the constructor and reused for every write.
 */
package com.miretia.nativev3.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.print.pdf.PrintedPdfDocument;

import io.nayuki.qrcodegen.QrCode;

import java.io.FileOutputStream;
import java.io.IOException;

final class TemplePlacementPrint extends PrintDocumentAdapter {
    /**
     * The application context is kept, so the adapter holds no reference to the activity it was
     * opened from.
     */
    private final Context context;
    private final String code;
    private final QrCode qr;
    /**
     * Set by onLayout and read by onWrite, which copies it before starting its thread.
     */
    private PrintAttributes attributes;

    private TemplePlacementPrint(Context context, int slot) {
        this.context = context.getApplicationContext();
        // Throws IllegalArgumentException for a slot outside 1 to 80, before any page is drawn.
        code = TemplePlacementLink.code(slot);
        qr = QrCode.encodeText(TemplePlacementLink.url(slot), QrCode.Ecc.MEDIUM);
    }

    static void open(Activity activity, int slot) {
        PrintManager printer = (PrintManager) activity.getSystemService(Activity.PRINT_SERVICE);
        // getSystemService can return null when no print service is available.
        if (printer == null) {
            AppTheme.toast(activity, "设备的打印服务不可用");
            return;
        }
        try {
            printer.print("圣佛阁 " + TemplePlacementLink.code(slot),
                    new TemplePlacementPrint(activity, slot),
                    new PrintAttributes.Builder()
                            .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                            .setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME).build());
        } catch (IllegalStateException ignored) {
            AppTheme.toast(activity, "暂时无法打开打印，请稍后重试");
        }
    }

    @Override public void onLayout(PrintAttributes old, final PrintAttributes current,
                                  CancellationSignal signal, LayoutResultCallback callback,
                                  Bundle metadata) {
        if (signal.isCanceled()) {
            callback.onLayoutCancelled();
            return;
        }
        attributes = current;
        PrintDocumentInfo info = new PrintDocumentInfo.Builder("圣佛阁-" + code + ".pdf")
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                .setPageCount(1).build();
        // The second argument tells the framework whether the content changed, so the page is
        // written again only when the attributes differ from the previous layout.
        callback.onLayoutFinished(info, !current.equals(old));
    }

    @Override public void onWrite(PageRange[] ranges, ParcelFileDescriptor destination,
                                  CancellationSignal signal, WriteResultCallback callback) {
        // Read on the calling thread so that a later onLayout cannot change the attributes partway
        // through a write.
        PrintAttributes source = attributes;
        new Thread(() -> {
            // The auto-close stream closes the descriptor when the try block ends, on success or
            // on failure.
            try (FileOutputStream output = new ParcelFileDescriptor.AutoCloseOutputStream(destination)) {
                if (!signal.isCanceled()) {
                    PrintedPdfDocument pdf = new PrintedPdfDocument(context, source);
                    try {
                        PdfDocument.Page page = pdf.startPage(0);
                        draw(page.getCanvas(), pdf.getPageContentRect());
                        pdf.finishPage(page);
                        pdf.writeTo(output);
                    } finally {
                        pdf.close();
                    }
                }
            } catch (IOException | RuntimeException ignored) {
                callback.onWriteFailed("暂时无法生成排位二维码");
                return;
            }
            // Cancellation is checked again after writing; if it was cancelled before the page was
            // drawn, nothing was written and this reports cancelled.
            if (signal.isCanceled()) callback.onWriteCancelled();
            else callback.onWriteFinished(new PageRange[]{new PageRange(0, 0)});
        }, "temple-placement-print").start();
    }

    private void draw(Canvas canvas, Rect area) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        float centerX = area.exactCenterX();
        float y = area.top + 40;
        paint.setTextSize(19);
        canvas.drawText("圣佛阁 · 排位识别码", centerX, y, paint);
        paint.setTextSize(16);
        canvas.drawText(code, centerX, y + 28, paint);

        int border = 4;
        // Module scale is (width minus 8) divided by (modules plus 8), kept between 2 and 5: for
        // width 500 and a 29-module code, 492 / 37 = 13, capped to 5, so the square is 37 * 5 =
        // 185 points.
        int scale = Math.max(2, Math.min(5, (area.width() - border * 2) / (qr.size + border * 2)));
        int qrPixels = (qr.size + border * 2) * scale;
        float left = centerX - qrPixels / 2f;
        float top = y + 40;
        // The white square also covers the quiet zone of four blank modules on each side.
        paint.setColor(Color.WHITE);
        canvas.drawRect(left, top, left + qrPixels, top + qrPixels, paint);
        paint.setColor(Color.BLACK);
        // Anti-aliasing is turned off so neighbouring module squares meet with hard edges.
        paint.setAntiAlias(false);
        for (int yy = 0; yy < qr.size; yy++) {
            for (int xx = 0; xx < qr.size; xx++) {
                if (qr.getModule(xx, yy)) {
                    float moduleLeft = left + (xx + border) * scale;
                    float moduleTop = top + (yy + border) * scale;
                    canvas.drawRect(moduleLeft, moduleTop,
                            moduleLeft + scale, moduleTop + scale, paint);
                }
            }
        }
        paint.setAntiAlias(true);
        paint.setTextSize(12);
        // The caption sits 18 points below the bottom of the QR square.
        canvas.drawText("用热爱扫一扫或手机相机扫描，前往此供奉位", centerX,
                top + qrPixels + 18, paint);
    }
}
