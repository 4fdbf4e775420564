/*
 * Stand-in for the iMin terminal's device SDK: only the cash drawer kick. It counts the kicks for
 * the start to print; while the start has set a fault, a kick throws with it instead.
 */
package com.galvedex.library;

import android.content.Context;

public class IminSDKManager {
    public static int kicks;
    public static String fault;

    public static void opencashBox(Context context) {
        if (fault != null) throw new IllegalStateException(fault);
        kicks++;
    }
}
