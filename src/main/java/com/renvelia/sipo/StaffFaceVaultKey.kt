package com.renvelia.sipo

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.security.SecureRandom

/**
 * Gives the Dart side the key of the staff face vault: 32 bytes from SecureRandom, made once and
 * kept in the app's no-backup files, so the vault opens again after a restart.
 */
internal class StaffFaceVaultKey(
    context: Context,
    messenger: BinaryMessenger,
) : MethodChannel.MethodCallHandler {

    private val file = File(context.noBackupFilesDir, "staff_face_vault.key")
    private val channel = MethodChannel(messenger, "sipo/staff-face/vault-key")

    init {
        channel.setMethodCallHandler(this)
    }

    fun detach() = channel.setMethodCallHandler(null)

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method != "vaultKey") return result.notImplemented()
        try {
            if (!file.isFile) {
                // Written beside and renamed, so a stop halfway never leaves half a key.
                val next = File(file.path + ".new")
                next.writeBytes(ByteArray(32).also(SecureRandom()::nextBytes))
                check(next.renameTo(file))
            }
            result.success(file.readBytes())
        } catch (_: Exception) {
            result.error("vault_key_unavailable", "The staff face vault key could not be read.", null)
        }
    }
}
