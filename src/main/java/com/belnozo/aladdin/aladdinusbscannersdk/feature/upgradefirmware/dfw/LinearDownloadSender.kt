/*
 * Sends one firmware chunk per call. It works out the block's absolute address from a hex base
 * string and the block index, then passes the chunk and that address to
 * UpgradeDFW.sendFirmwareBlock. After the send it adds the chunk length to the shared Ref counter
 * and to GlobalProgress. It returns true after every send that does not throw.
 */
package com.belnozo.aladdin.aladdinusbscannersdk.feature.upgradefirmware.dfw

import com.belnozo.aladdin.aladdinusbscannersdk.utils.commonutils.SmartUtil
import java.util.Locale
import kotlin.jvm.internal.Ref

private class LinearDownloadSender(
    private val blockSize: Int,
    private val dfw: UpgradeDFW,
    private val sent: Ref.LongRef,
    private val global: UpgradeDFW.GlobalProgress
) : (Int, ByteArray, String) -> Boolean {

    override fun invoke(blockIndex: Int, chunk: ByteArray, linearAddr: String): Boolean {
        // Block address = base address + index * block size
        val base = linearAddr.removePrefix("0x").toLongOrNull(16) ?: 0L
        // If the base cannot be parsed it counts as 0. Base "0x08000000", index 3 and blockSize
        // 256 give 0x08000300, which is formatted as "08000300" before SmartUtil.bigEndian
        // reorders it.
        val addrLong = base + blockIndex.toLong() * blockSize
        val addrHexBE = "%08X".format(Locale.US, addrLong)
        val addrHexLE = SmartUtil.bigEndian(addrHexBE)

        dfw.sendFirmwareBlock(blockIndex, chunk, addrHexLE)

        // Both counters are updated only after the send returns, so a throwing send leaves the
        // progress unchanged.
        sent.element += chunk.size
        global.add(chunk.size)
        return true
    }
}
