/*
 * Stand-in for the MoreFun terminal's "MFFramework" system service (morefun.hardware.IMFService):
 * its TLV command transaction for the 282x240 RGB565 auxiliary LCD, 000070 init, 000071 backlight,
 * 000073 frame (4-byte big-endian length, then pixels), 000072 flush. Keeps what it is sent and
 * the last frame shown; a result of 0 or less is a failure.
 */
package com.morefun.hardware

import android.graphics.Bitmap
import android.os.Binder
import android.os.Parcel
import java.nio.ByteBuffer
import java.util.Collections

class MFFramework : Binder() {
    val commands: MutableList<String> = Collections.synchronizedList(mutableListOf())
    @Volatile var backlight = false
    @Volatile var frame: Bitmap? = null
    private var initialised = false
    private var pending: ByteArray? = null

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        if (code != 62) return super.onTransact(code, data, reply, flags)
        data.enforceInterface("morefun.hardware.IMFService")
        val output = data.createByteArray() ?: ByteArray(0)
        val command = data.readString()
        val input = (data.createByteArray() ?: ByteArray(0)).copyOf(data.readInt())
        commands += "$command ${input.size}"
        val result = when (command) {
            "000070" -> 1.also { initialised = true }
            "000071" -> if (input.size == 1 && input[0] in 0..1) 1.also { backlight = input[0] == 1.toByte() } else 0
            "000073" -> {
                val length = if (input.size < 4) -1 else ByteBuffer.wrap(input).int
                if (initialised && length == WIDTH * HEIGHT * 2 && input.size == length + 4) {
                    pending = input.copyOfRange(4, input.size)
                    length
                } else 0
            }
            "000072" -> pending?.let { pixels ->
                frame = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.RGB_565).apply {
                    copyPixelsFromBuffer(ByteBuffer.wrap(pixels))
                }
                pending = null
                1
            } ?: 0
            else -> -1
        }
        reply?.writeNoException()
        reply?.writeInt(result)
        reply?.writeByteArray(output)
        return true
    }

    companion object {
        const val WIDTH = 282
        const val HEIGHT = 240
    }
}
