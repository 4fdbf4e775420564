/*
 * Opens one of two fixed serial device nodes directly through Os calls and sets its line settings
 * in native code. It then reads without a reader thread: open registers onReady with the main
 * looper, which reads each available chunk and hands it to the SerialInputOutputManager.Listener.
 * Writes go straight to the descriptor from the caller's thread. Writing, reading and closing all
 * hold the instance monitor, and any failure goes through fail, which closes the port once and
 * reports onRunError.
 */
package com.renvelia.sipo

import android.os.Looper
import android.os.MessageQueue
import android.os.MessageQueue.OnFileDescriptorEventListener
import android.os.ParcelFileDescriptor
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import com.hoho.android.usbserial.util.SerialInputOutputManager
import java.io.Closeable
import java.io.FileDescriptor
import java.io.IOException

/**
 * Serial I/O backed by the main looper's file-descriptor event loop.
 */
class DirectScalePort private constructor(
    private val path: String,
    private val fd: FileDescriptor,
    private val listener: SerialInputOutputManager.Listener,
) : Closeable {
    /**
     * Reads run on the main thread, so onNewData and read errors reach the listener there.
     */
    private val queue: MessageQueue = Looper.getMainLooper().queue
    /**
     * Reused for every read; onReady copies out only the bytes actually read before handing them
     * on.
     */
    private val buffer = ByteArray(4096)
    /**
     * Once true it stays true: write then throws, and onReady ignores further events.
     */
    private var closed = false

    @Synchronized
    fun write(command: ByteArray) {
        if (closed) throw IOException("$path is closed.")
        try {
            // Os.write may write fewer bytes than asked, so this loops. For example, with a
            // 10-byte command and a first write of 6, the next call starts at offset 6 with 4
            // bytes left.
            var offset = 0
            while (offset < command.size) {
                val written = Os.write(fd, command, offset, command.size - offset)
                // On the non-blocking descriptor a full buffer raises ErrnoException; that, like a
                // zero-byte write, closes the port through fail before the error is rethrown.
                if (written == 0) throw IOException("Could not write the scale request")
                offset += written
            }
        } catch (error: Exception) {
            fail(error)
            throw error
        }
    }

    @Synchronized
    override fun close() {
        // Idempotent, so fail can call it again after the port is already closed.
        if (closed) return
        closed = true
        try {
            // The looper listener is removed before the descriptor is closed, and finally closes
            // the descriptor even if the removal throws.
            queue.removeOnFileDescriptorEventListener(fd)
        } finally {
            Os.close(fd)
        }
    }

    @Synchronized
    private fun onReady(descriptor: FileDescriptor, events: Int): Int {
        if (closed) return 0
        try {
            if (events and OnFileDescriptorEventListener.EVENT_ERROR != 0) {
                throw IOException("Serial port disconnected")
            }

            // Reads up to 4096 bytes at a time; a result of 0 means end of file and is treated as
            // the port going away.
            val count = Os.read(descriptor, buffer, 0, buffer.size)
            if (count == 0) throw IOException("Serial port closed")
            listener.onNewData(buffer.copyOf(count))
            return OnFileDescriptorEventListener.EVENT_INPUT
        } catch (error: Exception) {
            // EAGAIN, where nothing is ready on the non-blocking descriptor, and EINTR keep the
            // listener registered without reporting an error.
            val transient = error is ErrnoException &&
                (
                    error.errno == OsConstants.EAGAIN ||
                        error.errno == OsConstants.EINTR
                    )
            if (transient) return OnFileDescriptorEventListener.EVENT_INPUT
            fail(error)
            // Returning 0 unregisters the listener.
            return 0
        }
    }

    /**
     * Closes before the listener hears of the error; finally makes sure onRunError is still called
     * if close throws, with the path prefixed to the original message.
     */
    private fun fail(error: Exception) {
        try {
            close()
        } finally {
            listener.onRunError(IOException("$path: ${error.message}", error))
        }
    }

    companion object {
        /**
         * Only these two nodes are listed, and only they are accepted by open.
         */
        private val paths = listOf("/dev/ttyS8", "/dev/ttyS9")

        /**
         * For example, a missing /dev/ttyS8 fails stat with ENOENT and is left out, while an
         * existing /dev/ttyS9 character device without read/write access is listed with
         * permissionGranted false.
         */
        fun listDevices(): List<Map<String, Any>> {
            return paths.mapNotNull { path ->
                val permissionGranted: Boolean? = try {
                    // Nodes that exist but are not character devices are left out.
                    if (!OsConstants.S_ISCHR(Os.stat(path).st_mode)) {
                        null
                    } else {
                        Os.access(
                            path,
                            OsConstants.R_OK or OsConstants.W_OK,
                        )
                    }
                } catch (error: ErrnoException) {
                    when (error.errno) {
                        OsConstants.EACCES, OsConstants.EPERM -> false
                        else -> null
                    }
                }

                permissionGranted?.let {
                    mapOf(
                        "serialNumber" to path,
                        "productName" to path,
                        "permissionGranted" to it,
                    )
                }
            }
        }

        fun open(
            path: String,
            baudRate: Int,
            listener: SerialInputOutputManager.Listener,
        ): DirectScalePort {
            // Rejects any other path with IllegalArgumentException before touching the file
            // system.
            require(path in paths) {
                "Choose /dev/ttyS8 or /dev/ttyS9 for the direct scale port."
            }

            // O_NONBLOCK keeps main-thread reads from blocking, O_NOCTTY stops the node from
            // becoming a controlling terminal, and O_CLOEXEC keeps the descriptor out of exec'd
            // processes. The mode 0 matters only with O_CREAT, which is not set.
            val openFlags = OsConstants.O_RDWR or
                OsConstants.O_NOCTTY or
                OsConstants.O_NONBLOCK or
                OsConstants.O_CLOEXEC
            val fd = try {
                Os.open(path, openFlags, 0)
            } catch (error: ErrnoException) {
                // Permission errors and a missing node get their own messages; other errno values
                // use the system's error text.
                val message = when (error.errno) {
                    OsConstants.EACCES, OsConstants.EPERM ->
                        "Android denied access to $path. The terminal must " +
                            "grant POS read/write access."

                    OsConstants.ENOENT ->
                        "This terminal does not expose $path."

                    else -> "Unable to open $path: ${Os.strerror(error.errno)}"
                }
                throw IOException(message, error)
            }

            return try {
                // Loaded inside the try, so a missing native library, which throws a LinkageError,
                // closes fd and becomes an IOException.
                System.loadLibrary("serial_port")
                // The native function takes an int descriptor, so it is given a duplicate, which
                // use closes afterwards. The duplicate refers to the same open device, so its
                // settings also hold for fd.
                val errno = ParcelFileDescriptor.dup(fd).use { duplicate ->
                    configure8N1(duplicate.fd, baudRate)
                }
                // configure8N1 returns an errno value, with 0 meaning success.
                if (errno != 0) {
                    throw IOException(
                        "Unable to configure $path: ${Os.strerror(errno)}"
                    )
                }

                // Registration is the last step, so input events arrive only for a port that is
                // already configured.
                DirectScalePort(path, fd, listener).also { port ->
                    port.queue.addOnFileDescriptorEventListener(
                        fd, OnFileDescriptorEventListener.EVENT_INPUT, port::onReady
                    )
                }
            } catch (error: Throwable) {
                // Any failure, including a failed registration, closes the raw descriptor, since
                // no returned port owns it yet.
                Os.close(fd)
                if (error is LinkageError) {
                    throw IOException("Serial port support is unavailable.", error)
                }
                throw error
            }
        }

        @JvmStatic
        private external fun configure8N1(fd: Int, baudRate: Int): Int
    }
}
