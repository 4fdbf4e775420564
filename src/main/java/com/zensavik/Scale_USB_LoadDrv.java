package com.zensavik;

import cn.wch.ch34xuartdriver.CH34xUARTDriver;

/**
 * Holds the open CH34x driver that Longfly_Scale("USB", ...) takes; whoever opens it sets it.
 */
public class Scale_USB_LoadDrv {
	public static volatile CH34xUARTDriver driver;
}
