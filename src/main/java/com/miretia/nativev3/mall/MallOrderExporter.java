/*
 * Fetching runs as a chain: next asks the transport for the page before a cursor, checks the
 * reply, decodes its Base64 payload onto the output stream, and calls itself with the returned
 * cursor until has_more is false. The current supplier is checked before each fetch and on each
 * reply; when it is false the export closes without any message. Any bad page closes the stream
 * and reports through status, and a finished export is both finished and closed.
 */
package com.miretia.nativev3.mall;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * Writes the paged shop-order export, fetched through the given transport,
 * into a document chosen by the user.
 */
public final class MallOrderExporter implements AutoCloseable {
    public interface Transport {
        void fetch(String before, Reply reply);
    }

    public interface Reply {
        void done(JSONObject data, String message);
    }

    private final Context context;
    private final Transport transport;
    private final BooleanSupplier current;
    private final Consumer<String> status;
    /**
     * Every cursor requested so far; requesting one a second time fails the export.
     */
    private final Set<String> cursors = new HashSet<>();
    private OutputStream output;
    private long rows;
    private boolean closed;
    private boolean finished;

    public MallOrderExporter(Context context, Transport transport, BooleanSupplier current,
                             Consumer<String> status) {
        this.context = context;
        this.transport = transport;
        this.current = current;
        this.status = status;
    }

    public void start(Uri destination) {
        // Only the first start on an instance runs; later calls and calls after close are ignored.
        if (output != null || closed) return;
        try {
            // The "wt" mode truncates any existing contents of the chosen document.
            output = context.getContentResolver().openOutputStream(destination, "wt");
            if (output == null) throw new IOException();
            // "0" requests the first page.
            next("0");
        } catch (Exception exception) {
            fail("无法写入所选位置，请重新导出");
        }
    }

    private void next(String before) {
        if (closed || !current.getAsBoolean()) {
            close();
            return;
        }
        if (!cursors.add(before)) {
            fail("订单分页异常，导出未完成，请重新导出");
            return;
        }
        status.accept("正在导出店铺订单，已写入 " + rows + " 条…");
        transport.fetch(before, (data, message) -> {
            if (closed || !current.getAsBoolean()) {
                close();
                return;
            }
            if (data == null) {
                fail("导出未完成，文件可能不完整，请重新导出。" + (message == null ? "" : message));
                return;
            }
            try {
                int count = data.getInt("rows");
                String encoded = data.getString("data_base64");
                String cursor = data.getString("next_before");
                boolean more = data.getBoolean("has_more");
                // The row count must be 0 to 100, the payload at most 500000 characters, and the
                // cursor a decimal with no leading zeros no larger than 2^64 − 1.
                if (count < 0 || count > 100 || encoded.length() > 500_000
                        || !cursor.matches("0|[1-9][0-9]{0,19}")
                        || new BigInteger(cursor).compareTo(new BigInteger("18446744073709551615")) > 0)
                    throw new IllegalArgumentException();
                // Further pages must move strictly backwards to a cursor not seen before.
                if (more && (count == 0 || cursor.equals("0") || cursors.contains(cursor)
                        || !before.equals("0") && new BigInteger(cursor).compareTo(new BigInteger(before)) >= 0))
                    throw new IllegalArgumentException();
                // A Base64 decoding error is caught below and reported like a bad page.
                output.write(Base64.decode(encoded, Base64.DEFAULT));
                rows += count;
                if (more) {
                    next(cursor);
                } else {
                    // Setting both finished and closed makes isRunning false and turns a later
                    // close into a no-op.
                    output.flush();
                    output.close();
                    output = null;
                    finished = true;
                    closed = true;
                    status.accept("已导出 " + rows + " 条店铺订单，可用表格软件打开");
                }
            } catch (Exception exception) {
                fail("订单数据或文件写入异常，导出未完成，请重新导出");
            }
        });
    }

    private void fail(String message) {
        // Closes first so no further page is written, and shows the message only if the export's
        // owner is still current.
        close();
        if (current.getAsBoolean()) status.accept(message);
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean isRunning() {
        return output != null && !closed;
    }

    @Override
    public void close() {
        closed = true;
        if (output != null) {
            try {
                output.close();
            } catch (Exception ignored) {
            }
            output = null;
        }
    }
}
