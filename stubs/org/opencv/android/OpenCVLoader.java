/*
 * Replacement for OpenCV's Android loader: loads OpenCV's native library for this machine through
 * the served org.openpnp:opencv and answers whether it loaded.
 */
package org.opencv.android;

import nu.pattern.OpenCV;
import org.opencv.core.Core;

public class OpenCVLoader {
    public static boolean initLocal() {
        try {
            // Each class loader extracts its own copy, so each Robolectric sandbox can load one.
            OpenCV.loadLocally();
            Core.getVersionString();
            return true;
        } catch (RuntimeException | LinkageError error) {
            return false;
        }
    }
}
