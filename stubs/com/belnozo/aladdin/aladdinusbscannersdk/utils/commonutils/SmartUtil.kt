// Stands in for the Datalogic USB SDK's helper: byte order of hex strings.
package com.belnozo.aladdin.aladdinusbscannersdk.utils.commonutils

object SmartUtil {
    /** Reverses the byte order of a hex string: "08000200" gives "00020008". */
    fun bigEndian(hex: String): String = hex.chunked(2).reversed().joinToString("")
}
