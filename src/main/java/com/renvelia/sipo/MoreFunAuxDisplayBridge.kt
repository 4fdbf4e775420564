/*
 * Renders point-of-sale screens (welcome, cart, message and payment QR) into 282x240 RGB565
 * bitmaps with Canvas, then pushes them to an auxiliary LCD through a system-service Binder that
 * is looked up by reflection. Each public show method builds a bitmap and hands it to showBitmap,
 * which always sends the same TLV sequence: initialise, backlight on, the length-prefixed frame,
 * then flush. Every command goes through sendTlv, which fetches the service again, marshals a
 * Parcel and returns the service's integer result; callers treat values above zero as success. The
 * instance holds no state between calls, and showBitmap and closeDisplay both lock on the instance
 * so their command sequences cannot interleave.
 */
package com.renvelia.sipo

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.os.IBinder
import android.os.Parcel
import android.util.Log
import java.nio.ByteBuffer

/**
 * Drives the DTP-5000 Pro's 282x240 auxiliary LCD through MoreFun's
 * published system-service Binder.
 */
class MoreFunAuxDisplayBridge(context: Context) {

    /**
     * Only probes the service and logs when it is alive; nothing is opened or cached, so later
     * calls still look the service up on their own.
     */
    fun start() {
        if (findPublishedMoreFunService()?.isBinderAlive == true) {
            Log.i(TAG, "MoreFun auxiliary display hardware service is available")
        }
    }

    /**
     * Returns false both when the lookup throws and when the service is missing or its process has
     * died.
     */
    fun isAvailable(): Boolean {
        return findPublishedMoreFunService()?.isBinderAlive == true
    }

    fun showWelcome(title: String = "SIPO POS", subtitle: String = "Welcome"): Boolean {
        val shown = showBitmap(renderWelcome(title, subtitle))
        if (shown) {
            Log.i(TAG, "Welcome frame flushed to the auxiliary LCD")
        }
        return shown
    }

    /**
     * Entries that are not maps, or whose trimmed name is empty, are dropped. Quantity and amount
     * may be blank. For example, lines = [{"name":" "}, 5] leaves an empty list, and the welcome
     * screen is shown instead.
     */
    fun showCart(arguments: Map<*, *>): Boolean {
        val lines = (arguments["lines"] as? List<*>)
            ?.mapNotNull { raw ->
                val line = raw as? Map<*, *> ?: return@mapNotNull null
                val name = line["name"]?.toString()?.trim().orEmpty()
                if (name.isEmpty()) {
                    null
                } else {
                    CartLine(
                        quantity = line["quantity"]?.toString()?.trim().orEmpty(),
                        name = name,
                        amount = line["amount"]?.toString()?.trim().orEmpty(),
                    )
                }
            }
            .orEmpty()
        // With no usable lines, the cart keys "title" and "emptyMessage" are reused as the welcome
        // title and subtitle. Each has its own default.
        if (lines.isEmpty()) {
            return showWelcome(
                title = arguments["title"]?.toString()?.trim().orEmpty().ifEmpty { "SIPO POS" },
                subtitle = arguments["emptyMessage"]?.toString()?.trim().orEmpty().ifEmpty { "Welcome" },
            )
        }
        val title = arguments["title"]?.toString()?.trim().orEmpty().ifEmpty { "Your Order" }
        // A blank total is passed on as an empty string, and renderCart draws "--" in its place.
        val total = arguments["total"]?.toString()?.trim().orEmpty()
        val shown = showBitmap(renderCart(title, lines, total))
        if (shown) {
            Log.i(TAG, "Cart frame flushed to the auxiliary LCD")
        }
        return shown
    }

    fun showMessage(arguments: Map<*, *>): Boolean {
        val title = arguments["title"]?.toString()?.trim().orEmpty().ifEmpty { "SIPO POS" }
        val message = arguments["message"]?.toString()?.trim().orEmpty()
            .ifEmpty { "Please follow the instructions on the main screen" }
        val shown = showBitmap(renderMessage(title, message))
        if (shown) {
            Log.i(TAG, "Message frame flushed to the auxiliary LCD")
        }
        return shown
    }

    /**
     * Missing or undecodable PNG bytes throw before any command reaches the display.
     */
    fun showQr(arguments: Map<*, *>): Boolean {
        val png = arguments["png"] as? ByteArray
            ?: throw IllegalArgumentException("A QR PNG is required")
        val qrBitmap = BitmapFactory.decodeByteArray(png, 0, png.size)
            ?: throw IllegalArgumentException("The QR PNG could not be decoded")
        val title = arguments["title"]?.toString()?.trim().orEmpty().ifEmpty { "Scan to Pay" }
        // The finally block frees the decoded source bitmap even when showBitmap throws. Only the
        // rendered copy is sent, so the source is not needed afterwards.
        return try {
            val shown = showBitmap(renderQr(qrBitmap, title))
            if (shown) {
                Log.i(TAG, "Hosted-payment QR flushed to the auxiliary LCD")
            }
            shown
        } finally {
            qrBitmap.recycle()
        }
    }

    /**
     * Shares the instance lock with showBitmap, so the backlight cannot be switched off in the
     * middle of a frame sequence.
     */
    @Synchronized
    fun closeDisplay(): Boolean {
        return sendTlv(AUXLCD_BACKLIGHT_COMMAND, byteArrayOf(BACKLIGHT_OFF)) > 0
    }

    @Synchronized
    private fun showBitmap(bitmap: Bitmap): Boolean {
        // Each frame starts with a fresh initialise command. A failure in any of the first three
        // steps throws, while a failed flush only makes the method return false.
        if (!initialiseAuxDisplay()) {
            throw IllegalStateException("The MoreFun auxiliary display failed to initialise")
        }
        if (sendTlv(AUXLCD_BACKLIGHT_COMMAND, byteArrayOf(BACKLIGHT_ON)) <= 0) {
            throw IllegalStateException("The MoreFun auxiliary display backlight command failed")
        }
        // Checked again just before sending: the bitmap must match the display exactly, and every
        // render method builds it with newBitmap to meet that.
        val frame = bitmapToSafeRgb565Frame(bitmap)
        if (sendTlv(AUXLCD_DISPLAY_COMMAND, frame) <= 0) {
            throw IllegalStateException("The MoreFun auxiliary display rejected the frame")
        }
        return sendTlv(AUXLCD_FLUSH_COMMAND, EMPTY_LENGTH_PREFIX) > 0
    }

    private fun initialiseAuxDisplay(): Boolean {
        val initialised = sendTlv(AUXLCD_INIT_COMMAND, byteArrayOf(0x01), 0) > 0
        if (initialised) {
            Log.i(TAG, "Auxiliary LCD framebuffer initialised")
        }
        return initialised
    }

    private fun bitmapToSafeRgb565Frame(bitmap: Bitmap): ByteArray {
        require(bitmap.width == DISPLAY_WIDTH && bitmap.height == DISPLAY_HEIGHT) {
            "Auxiliary display frames must be ${DISPLAY_WIDTH}x$DISPLAY_HEIGHT"
        }
        require(bitmap.config == Bitmap.Config.RGB_565) {
            "Auxiliary display frames must use RGB565 pixels"
        }
        require(bitmap.rowBytes == DISPLAY_ROW_BYTES) {
            "Auxiliary display frame stride must be $DISPLAY_ROW_BYTES bytes"
        }
        // 282 * 240 * 2 = 135,360 bytes, and the stride must be 282 * 2 = 564 bytes, so rows carry
        // no padding.
        val frameBytes = bitmap.width * bitmap.height * RGB565_BYTES_PER_PIXEL
        check(frameBytes == SAFE_FRAME_BYTES) {
            "Auxiliary display frame exceeds the DTP-5000 Pro framebuffer"
        }

        val frame = ByteArray(LENGTH_PREFIX_BYTES + frameBytes)
        // The length goes in as a big-endian 4-byte prefix. For 135,360 (0x000210C0) the bytes are
        // 00 02 10 C0, which makes the whole array 135,364 bytes long.
        frame[0] = (frameBytes ushr 24).toByte()
        frame[1] = (frameBytes ushr 16).toByte()
        frame[2] = (frameBytes ushr 8).toByte()
        frame[3] = frameBytes.toByte()
        val pixels = ByteBuffer.allocate(frameBytes)
        // copyPixelsToBuffer writes the raw RGB565 pixels in row order into the heap buffer. Its
        // backing array is then copied in after the prefix.
        bitmap.copyPixelsToBuffer(pixels)
        System.arraycopy(pixels.array(), 0, frame, LENGTH_PREFIX_BYTES, frameBytes)
        return frame
    }

    /**
     * inputLength defaults to the full array. It is checked against the array size before the
     * service is looked up.
     */
    private fun sendTlv(command: String, input: ByteArray, inputLength: Int = input.size): Int {
        require(inputLength in 0..input.size) { "Invalid MoreFun TLV input length" }
        val service = findPublishedMoreFunService()
            ?: throw IllegalStateException("MoreFun system service is unavailable")
        val output = ByteArray(TLV_OUTPUT_SIZE)
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        try {
            // The service reads the fields in a fixed order: interface token, output buffer,
            // command string, input bytes, input length. It also reads the reply in a fixed order:
            // exception status, int result, output bytes.
            data.writeInterfaceToken(MORE_FUN_SERVICE_DESCRIPTOR)
            data.writeByteArray(output)
            data.writeString(command)
            data.writeByteArray(input)
            data.writeInt(inputLength)
            // transact returning false, a remote exception rethrown by readException, and a
            // missing service all surface as exceptions, not as a result value.
            if (!service.transact(TRANSACTION_TLV_COMMAND, data, reply, 0)) {
                throw IllegalStateException("MoreFun auxiliary display transaction was rejected")
            }
            reply.readException()
            val result = reply.readInt()
            reply.readByteArray(output)
            return result
        } finally {
            reply.recycle()
            data.recycle()
        }
    }

    private fun findPublishedMoreFunService(): IBinder? {
        return try {
            // The hidden ServiceManager.getService is reached through reflection. Any failure,
            // such as the class or method being unavailable or the call being refused, is logged
            // at debug level and treated as "no service".
            val serviceManager = Class.forName("android.os.ServiceManager")
            val getService = serviceManager.getMethod("getService", String::class.java)
            getService.invoke(null, MORE_FUN_SERVICE_NAME) as? IBinder
        } catch (error: Exception) {
            Log.d(TAG, "Published MoreFun system service lookup failed", error)
            null
        }
    }

    private fun renderWelcome(title: String, subtitle: String): Bitmap {
        val bitmap = newBitmap()
        val canvas = Canvas(bitmap)
        canvas.drawColor(BACKGROUND)
        // The circle is centred at x = 141 with radius 45, so it spans y 27 to 117. The single
        // letter's baseline at 89 puts it roughly in the middle.
        canvas.drawCircle(DISPLAY_WIDTH / 2f, 72f, 45f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = BRAND
        })
        drawCentredText(canvas, "S", DISPLAY_WIDTH / 2f, 89f, 52f, Color.WHITE, bold = true)
        drawCentredText(canvas, title, DISPLAY_WIDTH / 2f, 164f, 29f, INK, bold = true)
        drawCentredText(canvas, subtitle, DISPLAY_WIDTH / 2f, 204f, 21f, MUTED)
        return bitmap
    }

    private fun renderCart(title: String, lines: List<CartLine>, total: String): Bitmap {
        val bitmap = newBitmap()
        val canvas = Canvas(bitmap)
        canvas.drawColor(BACKGROUND)
        canvas.drawRect(0f, 0f, DISPLAY_WIDTH.toFloat(), 35f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = BRAND_DARK
        })
        drawText(canvas, title, 12f, 25f, 19f, Color.WHITE, bold = true)

        // takeLast keeps the five most recent lines. Baselines run 57, 84, 111, 138, 165, so the
        // last one sits above the total box at y 188.
        val visibleLines = lines.takeLast(MAX_CART_LINES)
        visibleLines.forEachIndexed { index, line ->
            val y = 57f + index * 27f
            // The amount is measured with the same 17px bold paint used to draw it. The label then
            // gets the width left over, minus 12px margins on each side and a 6px gap. For
            // example, a 60px amount leaves the label 282 - 30 - 60 = 192px.
            val amountWidth = if (line.amount.isEmpty()) {
                0f
            } else {
                textPaint(17f, INK, bold = true).measureText(line.amount)
            }
            val maximumLabelWidth = DISPLAY_WIDTH - 30f - amountWidth
            val label = "${if (line.quantity.isEmpty()) "" else "${line.quantity}x "}${line.name}"
            drawEllipsizedText(canvas, label, 12f, y, 16f, INK, maximumLabelWidth)
            if (line.amount.isNotEmpty()) {
                drawRightText(canvas, line.amount, DISPLAY_WIDTH - 12f, y, 17f, INK, bold = true)
            }
            // Dividers sit 8px below each baseline and go between lines only, so none is drawn
            // under the last visible line.
            if (index < visibleLines.lastIndex) {
                canvas.drawLine(12f, y + 8f, DISPLAY_WIDTH - 12f, y + 8f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = DIVIDER
                    strokeWidth = 1f
                })
            }
        }

        canvas.drawRoundRect(
            RectF(8f, 188f, DISPLAY_WIDTH - 8f, 236f),
            8f,
            8f,
            Paint(Paint.ANTI_ALIAS_FLAG).apply { color = BRAND },
        )
        drawText(canvas, "TOTAL", 20f, 220f, 19f, Color.WHITE, bold = true)
        drawRightText(canvas, if (total.isEmpty()) "--" else total, DISPLAY_WIDTH - 20f, 221f, 25f, Color.WHITE, bold = true)
        return bitmap
    }

    private fun renderMessage(title: String, message: String): Bitmap {
        val bitmap = newBitmap()
        val canvas = Canvas(bitmap)
        canvas.drawColor(BACKGROUND)
        canvas.drawRect(0f, 0f, 10f, DISPLAY_HEIGHT.toFloat(), Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = BRAND
        })
        drawEllipsizedText(canvas, title, 25f, 62f, 27f, BRAND_DARK, DISPLAY_WIDTH - 44f, bold = true)

        // Runs of whitespace collapse into single spaces, so newlines in the message do not force
        // line breaks. The text wraps to 235px over at most four lines, with baselines at 108,
        // 139, 170 and 201.
        val words = message.split(Regex("\\s+")).filter { it.isNotEmpty() }
        val lines = wrapText(words, textPaint(22f, INK, bold = true), DISPLAY_WIDTH - 47f, maxLines = 4)
        lines.forEachIndexed { index, line ->
            drawText(canvas, line, 25f, 108f + index * 31f, 21f, INK, bold = true)
        }
        return bitmap
    }

    private fun renderQr(source: Bitmap, title: String): Bitmap {
        val bitmap = newBitmap()
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        canvas.drawRect(0f, 0f, DISPLAY_WIDTH.toFloat(), 34f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = BRAND_DARK
        })
        drawCentredText(canvas, title, DISPLAY_WIDTH / 2f, 24f, 18f, Color.WHITE, bold = true)

        // The 196px square leaves (282 - 196) / 2 = 43px on each side. It spans y 39 to 235, just
        // below the 34px header.
        val left = 43
        val top = 39
        val size = 196
        // Anti-aliasing, filtering and dithering are switched off so scaling keeps hard module
        // edges and does not blur the code.
        canvas.drawBitmap(source, Rect(0, 0, source.width, source.height), Rect(left, top, left + size, top + size), Paint().apply {
            isAntiAlias = false
            isFilterBitmap = false
            isDither = false
        })
        return bitmap
    }

    private fun wrapText(words: List<String>, paint: Paint, maxWidth: Float, maxLines: Int): List<String> {
        // With no words the result is empty, so an empty message draws no body lines under the
        // title.
        if (words.isEmpty()) {
            return emptyList()
        }
        val result = mutableListOf<String>()
        var current = ""
        // A word wider than maxWidth on its own still gets its own line unclipped, unless that
        // line is the last allowed one and words are left out after it.
        for (word in words) {
            val candidate = if (current.isEmpty()) word else "$current $word"
            if (paint.measureText(candidate) <= maxWidth) {
                current = candidate
                continue
            }
            if (current.isNotEmpty()) {
                // Once the last allowed line is full, the rest are dropped.
                if (result.size == maxLines - 1) {
                    break
                }
                result += current
            }
            current = word
        }
        // The pending line is added only while there is still room, which keeps the result at no
        // more than maxLines entries.
        if (current.isNotEmpty() && result.size < maxLines) {
            result += current
        }
        // The last line ends with an ellipsis when words were left out, cut further if it would not fit.
        return result.mapIndexed { index, line ->
            if (index == maxLines - 1 && words.joinToString(" ").length > result.joinToString(" ").length) {
                ellipsize("$line…", paint, maxWidth)
            } else {
                line
            }
        }
    }

    private fun newBitmap(): Bitmap = Bitmap.createBitmap(DISPLAY_WIDTH, DISPLAY_HEIGHT, Bitmap.Config.RGB_565)

    private fun drawText(
        canvas: Canvas, text: String, x: Float, baseline: Float, size: Float,
        color: Int, bold: Boolean = false,
    ) {
        canvas.drawText(text, x, baseline, textPaint(size, color, bold))
    }

    private fun drawCentredText(
        canvas: Canvas, text: String, centreX: Float, baseline: Float, size: Float,
        color: Int, bold: Boolean = false,
    ) {
        val paint = textPaint(size, color, bold)
        canvas.drawText(text, centreX - paint.measureText(text) / 2f, baseline, paint)
    }

    private fun drawRightText(
        canvas: Canvas, text: String, right: Float, baseline: Float, size: Float,
        color: Int, bold: Boolean = false,
    ) {
        val paint = textPaint(size, color, bold)
        canvas.drawText(text, right - paint.measureText(text), baseline, paint)
    }

    private fun drawEllipsizedText(
        canvas: Canvas, text: String, x: Float, baseline: Float, size: Float, color: Int,
        maxWidth: Float, bold: Boolean = false,
    ) {
        val paint = textPaint(size, color, bold)
        canvas.drawText(ellipsize(text, paint, maxWidth), x, baseline, paint)
    }

    /**
     * When the text fits, it is returned unchanged. Otherwise breakText counts how many leading
     * characters fit in maxWidth minus the ellipsis width, trailing spaces are trimmed, and "…" is
     * appended. If not even the ellipsis fits, the result is just "…".
     */
    private fun ellipsize(text: String, paint: Paint, maxWidth: Float): String {
        if (paint.measureText(text) <= maxWidth) {
            return text
        }
        val available = (maxWidth - paint.measureText("…")).coerceAtLeast(0f)
        val length = paint.breakText(text, true, available, null).coerceAtLeast(0)
        return text.take(length).trimEnd() + "…"
    }

    /**
     * A new Paint is built on every call. The size, colour and bold flag used to measure text
     * therefore always match the ones used to draw it.
     */
    private fun textPaint(size: Float, color: Int, bold: Boolean = false): Paint {
        return Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = size
            this.color = color
            typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        }
    }

    fun dispose() = Unit

    private data class CartLine(
        val quantity: String,
        val name: String,
        val amount: String,
    )

    private companion object {
        const val TAG = "MoreFunAuxDisplay"
        const val MORE_FUN_SERVICE_NAME = "MFFramework"
        const val MORE_FUN_SERVICE_DESCRIPTOR = "morefun.hardware.IMFService"
        const val TRANSACTION_TLV_COMMAND = 62

        const val AUXLCD_INIT_COMMAND = "000070"
        const val AUXLCD_BACKLIGHT_COMMAND = "000071"
        const val AUXLCD_FLUSH_COMMAND = "000072"
        const val AUXLCD_DISPLAY_COMMAND = "000073"
        const val BACKLIGHT_ON: Byte = 0x01
        const val BACKLIGHT_OFF: Byte = 0x00

        /**
         * Fixed size of the output buffer that is written into each request and read back from the
         * reply.
         */
        const val TLV_OUTPUT_SIZE = 16
        const val LENGTH_PREFIX_BYTES = 4
        const val DISPLAY_WIDTH = 282
        const val DISPLAY_HEIGHT = 240
        const val RGB565_BYTES_PER_PIXEL = 2
        const val DISPLAY_ROW_BYTES = DISPLAY_WIDTH * RGB565_BYTES_PER_PIXEL
        const val SAFE_FRAME_BYTES = DISPLAY_WIDTH * DISPLAY_HEIGHT * RGB565_BYTES_PER_PIXEL
        const val MAX_CART_LINES = 5

        /**
         * Four zero bytes in the frame's length-prefix layout, sent as the flush payload.
         */
        val EMPTY_LENGTH_PREFIX = ByteArray(LENGTH_PREFIX_BYTES)
        val BRAND = Color.rgb(36, 151, 94)
        val BRAND_DARK = Color.rgb(18, 71, 52)
        val BACKGROUND = Color.rgb(248, 250, 249)
        val INK = Color.rgb(24, 38, 32)
        val MUTED = Color.rgb(91, 108, 100)
        val DIVIDER = Color.rgb(219, 228, 224)
    }
}
