/*
 * Single callback raising an error event with an integer code and a message.
 */
package com.belnozo.aladdin.aladdinusbscannersdk.utils.listeners

interface UsbDioListener {
    fun fireDioErrorEvent(errorCode: Int, message: String)
}
