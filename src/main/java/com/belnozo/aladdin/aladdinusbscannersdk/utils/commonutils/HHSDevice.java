/*
 * Holds three command strings, each starting with '$' and ending in a carriage return.
 */
package com.belnozo.aladdin.aladdinusbscannersdk.utils.commonutils;

/**
 * Saves the HHS commands
 */

public class HHSDevice {
    public static final String EXIT_CONFIG_MODE = "$s\r";
    public static final String ENTER_CONFIG_MODE = "$S\r";
    public static final String DEVICE_NAME_AND_SW_RELEASE = "$!\r";
}
