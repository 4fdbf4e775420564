/*
 * Connects USB serial scanner-scale adapters to a caller-supplied event callback. start validates
 * a profile, a connection mode and port serials, then opens up to three sessions keyed by role in
 * a shared map. Each session's listener reports raw bytes, CR/LF-terminated frames and reader
 * errors through emit. requestWeight, requestMonitorWeight and enableScanner pick a session and
 * command from the active mode and profile, and write through a helper that waits out XOFF pauses.
 * stop clears the map and the active profile before closing ports, so every request returns false
 * until start runs again.
 */
package com.renvelia.sipo

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.util.Log
import com.hoho.android.usbserial.driver.UsbSerialDriver
import com.hoho.android.usbserial.driver.UsbSerialPort
import com.hoho.android.usbserial.driver.UsbSerialProber
import com.hoho.android.usbserial.util.SerialInputOutputManager
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap

/**
 * Holds the application context, a lazily fetched UsbManager and the session map. onEvent receives
 * every emitted map, each carrying a "type" of raw, frame, error, write or connected.
 */
class MagellanSerialBridge(
    context: Context,
    private val onEvent: (Map<String, Any?>) -> Unit
) {
    /**
     * Selects which sessions start opens: SINGLE_CABLE_SERIAL opens one combined port, DUAL_SERIAL
     * a host port, a scale port or both, and the two scale modes only a scale port.
     */
    private enum class ConnectionMode {
        DUAL_SERIAL,
        SCALE_ONLY_SERIAL,
        DIRECT_SCALE_SERIAL,
        SINGLE_CABLE_SERIAL;

        companion object {
            /**
             * Null and any unrecognised id fall back to DUAL_SERIAL instead of failing, unlike the
             * profile lookup.
             */
            fun fromId(value: String?): ConnectionMode {
                return when (value) {
                    "scaleOnlySerial" -> SCALE_ONLY_SERIAL
                    "directScaleSerial" -> DIRECT_SCALE_SERIAL
                    "singleCableSerial" -> SINGLE_CABLE_SERIAL
                    else -> DUAL_SERIAL
                }
            }
        }
    }

    /**
     * Line settings and command bytes for one device model, in three sets: host port, scale port
     * and single-cable port. The stop-bit and parity fields hold UsbSerialPort constants that are
     * passed unchanged to setParameters.
     */
    private data class SerialProfile(
        val id: String,
        val hostBaudRate: Int,
        val hostDataBits: Int,
        val hostStopBits: Int,
        val hostParity: Int,
        val scaleBaudRate: Int,
        val scaleDataBits: Int,
        val scaleStopBits: Int,
        val scaleParity: Int,
        val scannerEnableCommand: ByteArray,
        val weightRequestCommand: ByteArray,
        val singleCableBaudRate: Int,
        val singleCableDataBits: Int,
        val singleCableStopBits: Int,
        val singleCableParity: Int,
        val singleCableSoftwareFlowControl: Boolean,
        val singleCableScannerEnableCommand: ByteArray,
        val singleCableWeightRequestCommand: ByteArray,
        val singleCableMonitorCommand: ByteArray
    ) {
        companion object {
            /**
             * Builds a new profile on every call. Null selects the same profile as
             * "magellan9600i", and any other unknown id throws IllegalArgumentException, which
             * start lets propagate before it stops anything.
             */
            fun fromId(value: String?): SerialProfile {
                return when (value) {
                    "magellan9600i", null -> SerialProfile(
                        id = "magellan9600i",
                        hostBaudRate = 9600,
                        hostDataBits = 7,
                        hostStopBits = UsbSerialPort.STOPBITS_1,
                        hostParity = UsbSerialPort.PARITY_EVEN,

                        scaleBaudRate = 9600,
                        scaleDataBits = 7,
                        scaleStopBits = UsbSerialPort.STOPBITS_2,
                        scaleParity = UsbSerialPort.PARITY_EVEN,

                        scannerEnableCommand = byteArrayOf('E'.code.toByte()),
                        weightRequestCommand = byteArrayOf('W'.code.toByte()),

                        singleCableBaudRate = 9600,
                        singleCableDataBits = 7,
                        singleCableStopBits = UsbSerialPort.STOPBITS_1,
                        singleCableParity = UsbSerialPort.PARITY_ODD,
                        singleCableSoftwareFlowControl = true,
                        singleCableScannerEnableCommand = "S01\r".toByteArray(),
                        singleCableWeightRequestCommand = "S11\r".toByteArray(),
                        singleCableMonitorCommand = "S14\r".toByteArray()
                    )
                    "honeywellStratos2700" -> SerialProfile(
                        id = "honeywellStratos2700",
                        hostBaudRate = 9600,
                        hostDataBits = 8,
                        hostStopBits = UsbSerialPort.STOPBITS_1,
                        hostParity = UsbSerialPort.PARITY_NONE,
                        scaleBaudRate = 9600,
                        scaleDataBits = 8,
                        scaleStopBits = UsbSerialPort.STOPBITS_1,
                        scaleParity = UsbSerialPort.PARITY_NONE,
                        scannerEnableCommand = byteArrayOf(),
                        weightRequestCommand = "W\r".toByteArray(),
                        singleCableBaudRate = 9600,
                        singleCableDataBits = 8,
                        singleCableStopBits = UsbSerialPort.STOPBITS_1,
                        singleCableParity = UsbSerialPort.PARITY_NONE,
                        singleCableSoftwareFlowControl = false,
                        singleCableScannerEnableCommand = ncrCommand(0x30, 0x31),
                        singleCableWeightRequestCommand = ncrCommand(0x31, 0x31),
                        singleCableMonitorCommand = ncrCommand(0x31, 0x34),
                    )
                    else -> throw IllegalArgumentException("Unsupported scanner-scale profile: $value")
                }
            }

            // STX, address, function, CR, then an XOR checksum over address, function and CR.
            private fun ncrCommand(address: Int, function: Int): ByteArray {
                // Example: ncrCommand(0x30, 0x31) yields 02 30 31 0D, then checksum 0x30 xor 0x31
                // = 0x01, xor 0x0D = 0x0C, so the fifth byte is 0x0C.
                val packet = ByteArray(5)
                packet[0] = 0x02
                packet[1] = address.toByte()
                packet[2] = function.toByte()
                packet[3] = 0x0D
                var checksum = 0
                for (index in 1 until 4) {
                    // Masking with 0xFF turns the signed byte into 0..255 before the XOR. The
                    // result always fits one byte, so the later toByte loses nothing.
                    checksum = checksum xor (packet[index].toInt() and 0xFF)
                }
                packet[4] = checksum.toByte()
                return packet
            }
        }
    }

    private inner class SessionListener(
        private val role: String,
        private val serial: String,
        private val softwareFlowControl: Boolean
    ) : SerialInputOutputManager.Listener {
        /**
         * stop sets this before closing the port, so errors the reader raises from then on are not
         * reported.
         */
        @Volatile
        var closing = false

        /**
         * Changed only by received XOFF/XON bytes. awaitTransmissionAllowed polls it before each
         * write.
         */
        @Volatile
        var transmissionPaused = false

        /**
         * Collects the bytes of the current line between terminators. Access is guarded by
         * synchronizing on the buffer itself.
         */
        private val frameBuffer = ByteArrayOutputStream()

        override fun onNewData(data: ByteArray?) {
            if (data == null) {
                return
            }

            if (data.isEmpty()) {
                return
            }

            // Every non-empty chunk is emitted raw before framing, so consumers see the bytes even
            // if they never complete a frame.
            emit(
                mapOf(
                    "type" to "raw",
                    "role" to role,
                    "serialNumber" to serial,
                    "data" to data,
                    "timestampMillis" to System.currentTimeMillis(),
                )
            )

            synchronized(frameBuffer) {
                data.forEach { byte ->
                    val value = byte.toInt() and 0xFF
                    // XOFF (0x13) pauses and XON (0x11) resumes writes when software flow control is on.
                    when {
                        // With flow control on, XOFF and XON are consumed here and never enter a
                        // frame. With it off, they fall through and are buffered like any other
                        // byte.
                        softwareFlowControl && value == 0x13 -> transmissionPaused = true
                        softwareFlowControl && value == 0x11 -> transmissionPaused = false
                        // A CR or LF closes the frame and is kept as its last byte. An empty
                        // buffer means a bare terminator, such as the LF of a CRLF pair, and
                        // nothing is emitted. Example: 'W', '1', CR, LF give one three-byte frame
                        // and the LF is dropped.
                        value == 0x0D || value == 0x0A -> {
                            if (frameBuffer.size() > 0) {
                                val framedData = frameBuffer.toByteArray() + byte
                                frameBuffer.reset()
                                emit(
                                    mapOf(
                                        "type" to "frame",
                                        "role" to role,
                                        "serialNumber" to serial,
                                        "data" to framedData,
                                        "timestampMillis" to System.currentTimeMillis(),
                                    )
                                )
                            }
                        }
                        // Bytes are appended while fewer than MAX_FRAME_BYTES (4096) are held.
                        frameBuffer.size() < MAX_FRAME_BYTES -> frameBuffer.write(value)
                        else -> {
                            // On overflow the partial frame is discarded and a non-fatal error is
                            // emitted. The byte that overflowed is not written either, so framing
                            // restarts with the next byte.
                            frameBuffer.reset()
                            emit(
                                mapOf(
                                    "type" to "error",
                                    "role" to role,
                                    "serialNumber" to serial,
                                    "message" to "Serial frame exceeded $MAX_FRAME_BYTES bytes",
                                    "timestampMillis" to System.currentTimeMillis(),
                                )
                            )
                        }
                    }
                }
            }
        }

        /**
         * Runs when the reader stops on an exception; this is the only event marked "fatal". The
         * session stays in the map, so the caller must call stop or start to reopen.
         */
        override fun onRunError(error: Exception?) {
            if (closing) {
                return
            }
            Log.e(TAG, "$role serial reader stopped", error)
            emit(
                mapOf(
                    "type" to "error",
                    "role" to role,
                    "serialNumber" to serial,
                    "message" to (error?.message ?: "Serial reader stopped"),
                    "fatal" to true,
                    "timestampMillis" to System.currentTimeMillis(),
                )
            )
        }
    }

    /**
     * Pairs a role's listener with write and close closures, so write and stop treat USB and
     * direct ports the same way.
     */
    private data class SerialSession(
        val role: String,
        val serialNumber: String,
        val listener: SessionListener,
        val writeBytes: (ByteArray) -> Unit,
        val closePort: () -> Unit,
    ) {
        /**
         * Returns true at once when not paused. Otherwise it polls every 5 ms until XON arrives or
         * the deadline passes, blocking the calling thread for up to about timeoutMillis.
         */
        fun awaitTransmissionAllowed(timeoutMillis: Long): Boolean {
            val deadline = System.currentTimeMillis() + timeoutMillis
            while (listener.transmissionPaused && System.currentTimeMillis() < deadline) {
                Thread.sleep(5)
            }
            // The flag is read once more after the loop, so an XON arriving right at the deadline
            // still allows the write.
            return !listener.transmissionPaused
        }
    }

    private val appContext = context.applicationContext
    /**
     * Fetched on first use, and shared by listing, permission checks and opening.
     */
    private val usbManager by lazy {
        appContext.getSystemService(Context.USB_SERVICE) as UsbManager
    }
    /**
     * Keyed by SESSION_HOST, SESSION_SCALE or SESSION_COMBINED, so each role holds at most one
     * session. It is a concurrent map because the request methods read it without the lock that
     * start and stop hold.
     */
    private val sessions = ConcurrentHashMap<String, SerialSession>()

    /**
     * Null until start succeeds and again after stop; the request methods return false while it is
     * null.
     */
    @Volatile
    private var activeProfile: SerialProfile? = null

    /**
     * Set by start before any port opens, because openSession and enableScanner read it. stop
     * resets it to DUAL_SERIAL.
     */
    @Volatile
    private var activeConnectionMode = ConnectionMode.DUAL_SERIAL

    /**
     * Lists supported adapters, including ones without permission yet, so the caller can choose
     * serials for start. The "serialNumber" value is an identifier openUsbSession accepts.
     */
    fun listDevices(): List<Map<String, Any?>> {
        return availableDrivers()
            .map { driver ->
                val device = driver.device
                // Descriptor strings go through safeDescriptor because reading them without
                // permission can throw SecurityException; they come back null in that case.
                mapOf(
                    "serialNumber" to deviceIdentifier(device),
                    "vendorId" to device.vendorId,
                    "productId" to device.productId,
                    "deviceId" to device.deviceId,
                    "deviceName" to device.deviceName,
                    "manufacturerName" to safeDescriptor { device.manufacturerName },
                    "productName" to safeDescriptor { device.productName },
                    "permissionGranted" to usbManager.hasPermission(device),
                    "portCount" to driver.ports.size,
                )
            }
            .sortedBy { (it["serialNumber"] as? String).orEmpty() }
    }

    /**
     * Validates every input before touching the current sessions, so a rejected request leaves a
     * running connection open. Serials that are blank after trimming count as absent.
     */
    @Synchronized
    fun start(
        profileId: String?,
        connectionModeId: String?,
        hostSerialNumber: String?,
        scaleSerialNumber: String?,
        combinedSerialNumber: String?
    ): Map<String, Any?> {
        val profile = SerialProfile.fromId(profileId)
        val connectionMode = ConnectionMode.fromId(connectionModeId)
        val hostSerial = hostSerialNumber?.trim()?.ifBlank { null }
        val scaleSerial = scaleSerialNumber?.trim()?.ifBlank { null }
        val combinedSerial = combinedSerialNumber?.trim()?.ifBlank { null }

        // Example: DUAL_SERIAL with host " " and scale "A" passes, because the host serial becomes
        // null. SINGLE_CABLE_SERIAL needs the combined serial and ignores the other two.
        val hasRequiredPorts = when (connectionMode) {
            ConnectionMode.SINGLE_CABLE_SERIAL -> combinedSerial != null
            ConnectionMode.SCALE_ONLY_SERIAL,
            ConnectionMode.DIRECT_SCALE_SERIAL -> scaleSerial != null
            ConnectionMode.DUAL_SERIAL -> hostSerial != null || scaleSerial != null
        }
        if (!hasRequiredPorts) {
            throw IllegalArgumentException("Choose a serial port for the selected scanner-scale connection")
        }
        // Direct scale mode is accepted for a single profile id only.
        if (
            connectionMode == ConnectionMode.DIRECT_SCALE_SERIAL &&
            profile.id != "honeywellStratos2700"
        ) {
            throw IllegalArgumentException("Direct serial is supported for the Honeywell Stratos 2700 scale")
        }
        // The same adapter cannot back both the host and the scale session in dual mode.
        if (
            connectionMode == ConnectionMode.DUAL_SERIAL &&
            hostSerial != null &&
            scaleSerial != null &&
            hostSerial == scaleSerial
        ) {
            throw IllegalArgumentException("HOST and SCALE HOST must use different USB serial adapters")
        }

        // Closes earlier sessions first. The new mode is stored before any port opens because
        // openSession reads it to choose a direct or USB port, and enableScanner reads it to pick
        // the session and command.
        stop()
        activeProfile = profile
        activeConnectionMode = connectionMode

        try {
            when (connectionMode) {
                ConnectionMode.SINGLE_CABLE_SERIAL -> {
                    sessions[SESSION_COMBINED] = openSession(
                        role = SESSION_COMBINED,
                        serial = requireNotNull(combinedSerial),
                        baudRate = profile.singleCableBaudRate,
                        dataBits = profile.singleCableDataBits,
                        stopBits = profile.singleCableStopBits,
                        parity = profile.singleCableParity,
                        softwareFlowControl = profile.singleCableSoftwareFlowControl
                    )
                    // Sent right after the combined port opens. Its Boolean result is ignored, so
                    // a write refused during an XOFF pause does not fail start.
                    enableScanner()
                }
                ConnectionMode.DUAL_SERIAL -> {
                    if (hostSerial != null) {
                        sessions[SESSION_HOST] = openSession(
                            role = SESSION_HOST,
                            serial = hostSerial,
                            baudRate = profile.hostBaudRate,
                            dataBits = profile.hostDataBits,
                            stopBits = profile.hostStopBits,
                            parity = profile.hostParity
                        )
                        // Runs only when a host session exists. For a profile with an empty
                        // scanner command, it writes nothing and returns true.
                        enableScanner()
                    }
                }
                ConnectionMode.SCALE_ONLY_SERIAL,
                ConnectionMode.DIRECT_SCALE_SERIAL -> Unit
            }
            // The scale session opens last in every mode except single cable. In DUAL_SERIAL it
            // may be the only session.
            if (
                connectionMode != ConnectionMode.SINGLE_CABLE_SERIAL &&
                scaleSerial != null
            ) {
                sessions[SESSION_SCALE] = openSession(
                    role = SESSION_SCALE,
                    serial = scaleSerial,
                    baudRate = profile.scaleBaudRate,
                    dataBits = profile.scaleDataBits,
                    stopBits = profile.scaleStopBits,
                    parity = profile.scaleParity
                )
            }
        } catch (exception: Exception) {
            // Any failure, including the SecurityException raised after a permission request,
            // closes the sessions opened so far and clears the profile before rethrowing.
            stop()
            throw exception
        }

        // Serials are read back from the map, so a role that was not opened reports null.
        return mapOf(
            "connected" to sessions.isNotEmpty(),
            "profile" to profile.id,
            "hostSerialNumber" to sessions[SESSION_HOST]?.serialNumber,
            "scaleSerialNumber" to sessions[SESSION_SCALE]?.serialNumber,
            "combinedSerialNumber" to sessions[SESSION_COMBINED]?.serialNumber,
        )
    }

    /**
     * Single-cable mode uses the combined session and its own command; every other mode uses the
     * scale session. Returns false when nothing is started or that role was not opened.
     */
    fun requestWeight(): Boolean {
        val session = (
            if (activeConnectionMode == ConnectionMode.SINGLE_CABLE_SERIAL) {
                sessions[SESSION_COMBINED]
            } else {
                sessions[SESSION_SCALE]
            }
            ) ?: return false
        val profile = activeProfile ?: return false
        val command = if (activeConnectionMode == ConnectionMode.SINGLE_CABLE_SERIAL) {
            profile.singleCableWeightRequestCommand
        } else {
            profile.weightRequestCommand
        }
        return session.write(command)
    }

    /**
     * Only single-cable mode has a separate monitor command; the other modes send the ordinary
     * weight request.
     */
    fun requestMonitorWeight(): Boolean {
        if (activeConnectionMode != ConnectionMode.SINGLE_CABLE_SERIAL) {
            return requestWeight()
        }
        val session = sessions[SESSION_COMBINED] ?: return false
        val command = activeProfile?.singleCableMonitorCommand ?: return false
        return session.write(command)
    }

    /**
     * Waits up to one second for XON, then writes and emits a "write" event with the bytes. An
     * exception from writeBytes propagates to the caller, and no event is emitted for it.
     */
    private fun SerialSession.write(command: ByteArray): Boolean {
        if (!awaitTransmissionAllowed(1000)) {
            return false
        }
        writeBytes(command)
        emit(
            mapOf(
                "type" to "write",
                "role" to role,
                "serialNumber" to serialNumber,
                "data" to command,
                "timestampMillis" to System.currentTimeMillis(),
            )
        )
        return true
    }

    /**
     * Public, and also called by start. An empty command counts as success without any write.
     */
    fun enableScanner(): Boolean {
        val session = (
            if (activeConnectionMode == ConnectionMode.SINGLE_CABLE_SERIAL) {
                sessions[SESSION_COMBINED]
            } else {
                sessions[SESSION_HOST]
            }
            ) ?: return false

        val profile = activeProfile ?: return false
        val command = if (activeConnectionMode == ConnectionMode.SINGLE_CABLE_SERIAL) {
            profile.singleCableScannerEnableCommand
        } else {
            profile.scannerEnableCommand
        }
        if (command.isEmpty()) {
            return true
        }
        return session.write(command)
    }

    /**
     * Takes a snapshot of the sessions and then clears the map, so requests running during stop
     * find no session. Each listener is marked closing before its port closes, and a failed close
     * is logged while the remaining ports still close. With nothing open it only resets state.
     */
    @Synchronized
    fun stop(): Boolean {
        val currentSessions = sessions.values.toList()
        sessions.clear()
        activeProfile = null
        activeConnectionMode = ConnectionMode.DUAL_SERIAL
        currentSessions.forEach { session ->
            session.listener.closing = true
            try {
                session.closePort()
            } catch (exception: Exception) {
                Log.w(TAG, "Unable to close ${session.role} port", exception)
            }
        }
        return true
    }

    /**
     * Has the same effect as stop, so the bridge can be started again afterwards.
     */
    fun dispose() {
        stop()
    }

    /**
     * Keeps only the default prober's drivers whose vendor id is in supportedUsbSerialVendors;
     * adapters from other vendors are never listed or opened.
     */
    private fun availableDrivers(): List<UsbSerialDriver> {
        return UsbSerialProber.getDefaultProber().findAllDrivers(usbManager)
            .filter { driver -> driver.device.vendorId in supportedUsbSerialVendors }
    }

    /**
     * Chooses the port kind from activeConnectionMode, which start sets beforehand. "connected" is
     * emitted only after opening succeeds; an exception while opening propagates without any
     * event.
     */
    private fun openSession(
        role: String,
        serial: String,
        baudRate: Int,
        dataBits: Int,
        stopBits: Int,
        parity: Int,
        softwareFlowControl: Boolean = false
    ): SerialSession {
        val listener = SessionListener(role, serial, softwareFlowControl)
        val session = if (activeConnectionMode == ConnectionMode.DIRECT_SCALE_SERIAL) {
            // Only the serial, baud rate and listener are passed here. dataBits, stopBits and
            // parity still appear in the connected event.
            val direct = DirectScalePort.open(serial, baudRate, listener)
            SerialSession(
                role = role,
                serialNumber = serial,
                listener = listener,
                writeBytes = direct::write,
                closePort = direct::close
            )
        } else {
            openUsbSession(role, serial, baudRate, dataBits, stopBits, parity, listener)
        }
        emit(
            mapOf(
                "type" to "connected",
                "role" to role,
                "serialNumber" to serial,
                "baudRate" to baudRate,
                "dataBits" to dataBits,
                "stopBits" to stopBits,
                "parity" to parity,
                "timestampMillis" to System.currentTimeMillis(),
            )
        )
        return session
    }

    private fun openUsbSession(
        role: String,
        serial: String,
        baudRate: Int,
        dataBits: Int,
        stopBits: Int,
        parity: Int,
        listener: SessionListener
    ): SerialSession {
        // Accepts either the identifier listDevices reports or the raw descriptor serial. The
        // first driver that matches wins.
        val driver = availableDrivers().firstOrNull { driver ->
            deviceIdentifier(driver.device) == serial ||
                serialNumber(driver.device) == serial
        } ?: throw IOException("USB serial adapter $serial is not connected")

        val device = driver.device
        // Without permission, this asks the system and fails the current start. The grant is not
        // awaited, so the user must approve and call start again.
        if (!usbManager.hasPermission(device)) {
            requestUsbPermission(device)
            throw SecurityException(
                "USB permission requested for adapter $serial. Approve it, refresh devices, then connect again."
            )
        }

        // openDevice returns null when the device cannot be opened; that becomes an IOException.
        val connection = usbManager.openDevice(device)
            ?: throw IOException("Unable to open USB serial adapter $serial")
        // Only the first port of an adapter with several ports is used.
        val port = driver.ports.firstOrNull()
            ?: throw IOException("USB serial adapter $serial exposes no serial port")

        try {
            port.open(connection)
            port.setParameters(baudRate, dataBits, stopBits, parity)
            // Failures setting DTR or RTS, or purging buffers, are swallowed so the port still
            // opens.
            try {
                port.setDTR(true)
            } catch (_: Exception) {
            }
            try {
                port.setRTS(true)
            } catch (_: Exception) {
            }
            try {
                port.purgeHwBuffers(true, true)
            } catch (_: Exception) {
            }

            // Reads with a 100 ms timeout into a 4096-byte buffer. After start, the manager's own
            // thread delivers data to the listener.
            val manager = SerialInputOutputManager(port, listener).apply {
                readTimeout = 100
                readBufferSize = 4096
            }
            manager.start()

            // Writes time out after 1000 ms. Closing stops the reader, then the port, then the
            // connection; the nested finally blocks keep the later steps running if an earlier one
            // throws.
            return SerialSession(
                role = role,
                serialNumber = serial,
                listener = listener,
                writeBytes = { command -> port.write(command, 1000) },
                closePort = {
                    try {
                        manager.stop()
                    } finally {
                        try {
                            port.close()
                        } finally {
                            connection.close()
                        }
                    }
                }
            )
        } catch (exception: Exception) {
            // If opening or configuring fails, the port and connection are closed before
            // rethrowing. An error from closing the port is ignored, since the port may never have
            // opened.
            try {
                port.close()
            } catch (_: Exception) {
            }
            connection.close()
            throw exception
        }
    }

    /**
     * Exceptions from the callback are logged and not rethrown, so a failing consumer does not end
     * the reader callback or abort start.
     */
    private fun emit(event: Map<String, Any?>) {
        try {
            onEvent(event)
        } catch (exception: Exception) {
            Log.e(TAG, "Unable to emit Magellan serial event", exception)
        }
    }

    private fun serialNumber(device: UsbDevice): String? {
        // A blank or unreadable descriptor serial becomes null.
        return safeDescriptor { device.serialNumber }?.trim()?.ifBlank { null }
    }

    /**
     * Falls back to "usb:vendor:product:deviceId" in decimal, for example vendor 0x0403 appears as
     * 1027. The Android deviceId is assigned at attach, so this form can change after replugging.
     */
    private fun deviceIdentifier(device: UsbDevice): String {
        return serialNumber(device)
            ?: "usb:${device.vendorId}:${device.productId}:${device.deviceId}"
    }

    private fun requestUsbPermission(device: UsbDevice) {
        // The explicit package keeps the broadcast inside the app. Using deviceId as the request
        // code gives each device its own PendingIntent.
        val intent = Intent(USB_PERMISSION_ACTION).setPackage(appContext.packageName)
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        val permissionIntent = PendingIntent.getBroadcast(
            appContext,
            device.deviceId,
            intent,
            flags
        )
        usbManager.requestPermission(device, permissionIntent)
    }

    /**
     * Only SecurityException is turned into null; any other exception propagates.
     */
    private fun safeDescriptor(block: () -> String?): String? {
        return try {
            block()
        } catch (_: SecurityException) {
            null
        }
    }

    companion object {
        private const val TAG = "MagellanSerialBridge"
        private const val USB_PERMISSION_ACTION = "com.renvelia.sipo.MAGELLAN_USB_PERMISSION"
        private const val SESSION_HOST = "host"
        private const val SESSION_SCALE = "scale"
        private const val SESSION_COMBINED = "combined"
        /**
         * Cap on the bytes SessionListener buffers for one frame.
         */
        private const val MAX_FRAME_BYTES = 4096

        /**
         * Vendor ids that availableDrivers accepts.
         */
        private val supportedUsbSerialVendors = setOf(
            0x0403, // FTDI
            0x067B, // Prolific
            0x10C4, // Silicon Labs
            0x1A86, // WCH / CH340
        )
    }
}
