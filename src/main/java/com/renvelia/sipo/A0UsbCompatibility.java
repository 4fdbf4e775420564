/*
 * Builds broadcast PendingIntents from a copy of the caller's Intent, pinned to the app's own
 * package, with mutability forced on Android 12 and later.
 */
package com.renvelia.sipo;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Helper for creating broadcast {@link PendingIntent}s restricted to this package.
 */
public final class A0UsbCompatibility {
    private A0UsbCompatibility() {}

    public static PendingIntent getBroadcast(
            Context context,
            int requestCode,
            Intent intent,
            int flags) {
        // Copies the Intent, leaving the caller's untouched.
        Intent explicitIntent = new Intent(intent).setPackage(context.getPackageName());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On API 31 and up, any FLAG_IMMUTABLE is cleared and FLAG_MUTABLE is set.
            flags &= ~PendingIntent.FLAG_IMMUTABLE;
            flags |= PendingIntent.FLAG_MUTABLE;
        }
        return PendingIntent.getBroadcast(context, requestCode, explicitIntent, flags);
    }
}
