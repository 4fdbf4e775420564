/*
 * Shadow for the serial scales: as on Android, opening a missing or unreadable file fails with
 * ENOENT or EACCES (Robolectric answers every failed open with EIO). Installed by
 * robolectric.properties.
 */
package sipo.start

import android.system.ErrnoException
import android.system.OsConstants
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLinux
import java.io.File
import java.io.FileDescriptor

@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
class LinuxShadow : ShadowLinux() {
    @Implementation
    override fun open(path: String, flags: Int, mode: Int): FileDescriptor {
        val file = File(path)
        if (!file.exists()) throw ErrnoException("open", OsConstants.ENOENT)
        if (!file.canRead()) throw ErrnoException("open", OsConstants.EACCES)
        return super.open(path, flags, mode)
    }
}
