/*
 * Opens a binary WebMessage port to the page's Canvas runtime and multiplexes request/reply
 * traffic over it. probe() asks the page by script to acknowledge a handshake, then creates a
 * message channel, keeps one port with a reply callback and posts the other to the page's origin
 * with a token; the page's "ready" reply sets ready. query, publish and the companion's
 * postMessage go through send or script into post, which records each request in pending under a
 * "token:sequence" id and enforces count and byte budgets. close() rotates the token, fails every
 * queued request and resets state, so callbacks and timers tied to an older token do nothing.
 */
package com.didi.dimina.core

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebMessagePortCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.didi.dimina.HostWebStorage
import java.lang.ref.WeakReference
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import java.util.WeakHashMap
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

/** Binary WebMessage port transport for Canvas requests. */
internal class CanvasBinaryChannel(view: WebView, internal val readiness: (Boolean) -> Unit) {
    /**
     * A waiting request: its byte size counted in pendingBytes and its completion taking (result,
     * error).
     */
    internal data class Pending(
        val bytes: Int,
        val complete: (String?, String?) -> Unit,
    )

    companion object {
        /**
         * Caps both a single packet and the total bytes of all waiting requests.
         */
        private const val MAX_BYTES = 64 * 1024 * 1024L
        /**
         * Weak on both sides, so the registry keeps neither the view nor the channel alive; a
         * newer channel for the same view replaces the older entry.
         */
        private val channels = WeakHashMap<WebView, WeakReference<CanvasBinaryChannel>>()

        /**
         * Returns false when no live channel is registered or it is not ready, so the caller can
         * use another path.
         */
        fun postMessage(view: WebView, script: String, callback: ((String?) -> Unit)?): Boolean {
            val channel = channels[view]?.get() ?: return false
            return channel.script(script, callback)
        }
    }

    private val view = WeakReference(view)
    private val main = Handler(Looper.getMainLooper())
    internal val pending = LinkedHashMap<String, Pending>()
    private var port: WebMessagePortCompat? = null
    /**
     * Identifies the current connection; close() replaces it, so every check of channel.token
     * against a captured token drops work from an earlier handshake.
     */
    internal var token = UUID.randomUUID().toString()
    private var sequence = 0L
    /**
     * Stops a second handshake from starting; cleared on a refused acknowledgement and in close().
     */
    private var probing = false

    internal var ready = false
        private set

    @Volatile
    var error: String? = null
        private set

    internal var pendingBytes = 0
        private set

    init {
        channels[view] = WeakReference(this)
    }

    fun probe() {
        // Missing any one of the six features leaves the channel unready without setting error.
        if (HostWebStorage.restricted) return
        if (ready || probing) return
        if (!listOf(
                WebViewFeature.CREATE_WEB_MESSAGE_CHANNEL,
                WebViewFeature.POST_WEB_MESSAGE,
                WebViewFeature.WEB_MESSAGE_PORT_POST_MESSAGE,
                WebViewFeature.WEB_MESSAGE_PORT_SET_MESSAGE_CALLBACK,
                WebViewFeature.WEB_MESSAGE_PORT_CLOSE,
                WebViewFeature.WEB_MESSAGE_ARRAY_BUFFER,
            ).all(WebViewFeature::isFeatureSupported)
        ) return
        val page = view.get() ?: return
        probing = true
        val token = token
        val channel = this
        // Ask the page to acknowledge the handshake before opening the port.
        page.evaluateJavascript(
            "globalThis.__diminaCanvasBinaryAcknowledgements===1 && " +
                "typeof __diminaCanvasBinaryConnect==='function' && " +
                "__diminaCanvasBinaryConnect(${JSONObject.quote(token)})",
        ) { acknowledged ->
            if (channel.token != token) return@evaluateJavascript
            // evaluateJavascript returns the JSON form of the result, so "false" or "null" counts
            // as refusal and clears probing to allow a later probe.
            if (acknowledged != "true") {
                probing = false
                return@evaluateJavascript
            }
            try {
                val ports = WebViewCompat.createWebMessageChannel(page)
                // ports[0] stays here for replies; ports[1] is transferred to the page below.
                val transport = ports[0]; port = transport
                transport.setWebMessageCallback(object : WebMessagePortCompat.WebMessageCallbackCompat() {
                    override fun onMessage(port: WebMessagePortCompat, message: WebMessageCompat?) {
                        if (channel.token != token || message?.type != WebMessageCompat.TYPE_STRING) return
                        val text = message.data ?: return
                        // The page confirms the handshake by echoing "ready" and the token.
                        if (text == "ready\n$token") {
                            channel.ready = true
                            readiness(true)
                            return
                        }
                        if (text.startsWith("error\n$token\n")) {
                            close(text.substringAfter("error\n$token\n"))
                            return
                        }
                        // Replies are "<id>\n<result>" or "!<id>\n<error>"; for example
                        // "!ab:3\nboom" gives id "ab:3" and error "boom".
                        val separator = text.indexOf('\n')
                        if (separator < 0) {
                            close("Invalid Canvas reply")
                            return
                        }
                        val failed = text.startsWith('!')
                        val id = text.substring(if (failed) 1 else 0, separator)
                        // Unknown ids are ignored because the request was already completed by
                        // close().
                        val entry = channel.pending.remove(id) ?: return
                        pendingBytes -= entry.bytes
                        entry.complete(
                            if (failed) null else text.substring(separator + 1),
                            if (failed) text.substring(separator + 1) else null,
                        )
                    }
                })

                // A null page URL throws here and the catch closes the channel.
                val uri = Uri.parse(page.url ?: throw IllegalStateException("Canvas page is unavailable"))
                val targetOrigin = Uri.Builder()
                    .scheme(uri.scheme)
                    .encodedAuthority(uri.encodedAuthority)
                    .build()
                val message = WebMessageCompat(token, arrayOf(ports[1]))
                WebViewCompat.postWebMessage(page, message, targetOrigin)
            } catch (_: Exception) {
                close()
            }
        }
        // Closes a handshake whose port was created but never reported ready within 5 s.
        main.postDelayed({
            if (channel.token == token && !channel.ready && channel.port != null) close()
        }, 5_000)
    }

    fun query(body: JSONObject, buffers: Array<ByteArray>, deadline: Long, complete: (String?, String?) -> Unit) =
        send("canvas", body, buffers, complete, deadline)

    fun publish(message: JSONObject, buffers: Array<ByteArray>, deadline: Long, accepted: ((String?) -> Unit)?) {
        // Replies at most once: with the first result from send(), or immediately below while the queue has room.
        var replied = false
        send("publish", message, buffers, { _, error ->
            if (!replied) {
                replied = true
                accepted?.invoke(error)
            }
            if (error != null && ready) close(error)
        }, min(deadline, System.currentTimeMillis() + 4_500))
        // Acceptance is reported early only while fewer than 32 requests, this one included, and
        // under 8 MiB are waiting; otherwise accepted waits for the page's reply.
        if (!replied && pending.size < 32 && pendingBytes < 8 * 1024 * 1024) {
            replied = true
            accepted?.invoke(null)
        }
    }

    private fun send(
        type: String,
        body: JSONObject,
        buffers: Array<ByteArray>,
        complete: (String?, String?) -> Unit,
        deadline: Long = System.currentTimeMillis() + 4_500,
    ) {
        // Completes synchronously with an error when no handshake has finished.
        if (!ready) return complete(null, "Canvas binary page is unavailable")
        try {
            sequence++
            val id = "$token:$sequence"
            val metadata = JSONObject()
                .put("type", type)
                .put("requestId", id)
                .put("ack", true)
                .put("deadline", deadline)
                .put("body", body)
                .put("byteLengths", JSONArray(buffers.map { it.size }))
                .toString().toByteArray()
            // Four header bytes plus metadata plus buffers; 100 bytes of metadata with buffers of
            // 10 and 20 gives 134.
            val total = 4L + metadata.size + buffers.sumOf { it.size.toLong() }
            // The IllegalArgumentException from require is caught below, failing this request and
            // closing the channel.
            require(total <= MAX_BYTES && buffers.size <= 4_096) { "Canvas packet exceeds budget" }
            // Packet layout: little-endian metadata length, metadata JSON, then each buffer in order.
            val packet = ByteBuffer.allocate(total.toInt()).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(metadata.size).put(metadata)
                .apply { buffers.forEach { put(it) } }.array()
            post(id, WebMessageCompat(packet), packet.size, complete)
        } catch (error: Exception) {
            complete(null, error.message)
            close(error.message ?: "Canvas delivery failed")
        }
    }

    private fun script(script: String, callback: ((String?) -> Unit)?): Boolean {
        if (!ready) return false
        sequence++
        val id = "$token:$sequence"
        // With a callback the script is wrapped so its value returns as JSON text, with 'null'
        // when stringify yields undefined.
        val body = if (callback == null) JSONObject().put("type", "script").put("script", script)
        else JSONObject()
            .put("type", "legacy")
            .put("script", "JSON.stringify(eval(${JSONObject.quote(script)})) ?? 'null'")
        val message = body.put("requestId", id).put("ack", true).toString()
        // The budget counts the UTF-8 length of the JSON text.
        post(id, WebMessageCompat(message), message.toByteArray().size) { result, error ->
            callback?.invoke(if (error != null) null else result)
        }
        return true
    }

    private fun post(id: String, message: WebMessageCompat, bytes: Int, complete: (String?, String?) -> Unit) {
        // Going over 256 requests or MAX_BYTES fails this request and closes the whole channel.
        if (pending.size >= 256 || pendingBytes.toLong() + bytes > MAX_BYTES) {
            val error = "Canvas channel exceeds budget (${pending.size} requests, ${pendingBytes.toLong() + bytes} bytes)"
            complete(null, error)
            close(error)
            return
        }
        // Registered before sending, so a failed postMessage is completed by close().
        pending[id] = Pending(bytes, complete)
        pendingBytes += bytes
        try {
            port!!.postMessage(message)
        } catch (error: Exception) {
            close(error.message ?: "Canvas delivery failed")
            return
        }
        // A reply removes the id and disarms this timer; after close() the id no longer matches
        // because the token changed.
        main.postDelayed({ if (pending.containsKey(id)) close("Canvas delivery timed out") }, 5_000)
    }

    fun close(failure: String? = null) {
        // Off the main thread, readiness is signalled at once and the reset is posted to the main
        // looper.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            readiness(false)
            main.post { close(failure) }
            return
        }
        error = failure
        ready = false
        probing = false
        readiness(false)
        // Restarting sequence is possible because new ids carry the new token.
        token = UUID.randomUUID().toString()
        sequence = 0L
        try { port?.close() } catch (_: Exception) {}
        port = null
        // Copied before clearing so each completion runs once against an emptied map.
        val queued = pending.values.toList()
        pending.clear(); pendingBytes = 0
        // Removal makes each late callback a no-op and returns every waiting request exactly once.
        queued.forEach { it.complete(null, "Canvas channel closed or timed out") }
    }
}
