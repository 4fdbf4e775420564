/*
 * Facade for an RF card reader that chooses HID or serial transport once, in the constructor, by
 * scanning the attached USB devices. After that it forwards every call to the chosen transport.
 * Only one of tLongfly_RF_Hid and tLongfly_RF_Com is created, and g_bHidFlg selects it in each
 * method. Return codes come straight from the transport, because both branches overwrite the -1
 * preset.
 */
package com.example.longfly_sdk_rf;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.HashMap;

public class Longfly_RF {
    private Context mContext = null;
    /**
     * Set only in the constructor, so an instance keeps the same transport for its whole lifetime.
     */
    private boolean g_bHidFlg = false; /*true-HID通信方式；false-串口通信方式*/
    private Longfly_RF_Com tLongfly_RF_Com = null;/*串口通信类*/
    private Longfly_RF_Hid tLongfly_RF_Hid = null;/*HID通信类*/

    public Longfly_RF(Context context)
    {
        mContext = context;
        // If the HID reader is absent at this moment, serial is used, even if the reader is
        // attached later.
        if(IsHidDev()) g_bHidFlg = true;/*判断HID类USB,统一HID&USB连接*/
        if(g_bHidFlg)
        {
            tLongfly_RF_Hid = new Longfly_RF_Hid(mContext);
        }
        else
        {
            tLongfly_RF_Com = new Longfly_RF_Com(mContext);
        }
    }

    /*判断HID类USB,统一HID&USB连接*/
    private boolean IsHidDev(){
        // Only the device list is read here, which needs no USB permission.
        UsbManager mUsbService = (UsbManager)mContext.getSystemService(Context.USB_SERVICE);
        HashMap<String,UsbDevice> deviceList = mUsbService.getDeviceList();/*获取当前连接的Usb设备列表*/
        if (!deviceList.isEmpty()) { /* deviceList不为空*/
            for (UsbDevice device : deviceList.values()) {/*迭代*/
                // Only vendor 0x0416 with product 0x7012 selects HID; any other USB device, or
                // none, leaves serial.
                if (device.getVendorId() == 0x0416 /*0x0416=1046d*/
                        && device.getProductId() == 0x7012 /*0x7012=28690d*/
                        )/*通过VID和PID过滤HID设备*/
                {
                    // The first match ends the scan, so any remaining devices are not examined.
                    return true;/*是HID类，返回true*/
                }
            }
        }
        // An empty list and a list without a match both end here and select serial.
        return false;
    }
    /**
     * The facade keeps no open or closed state and forwards every call whether or not OpenDev has
     * succeeded.
     */
    public int OpenDev()
    {
        int iRet = -1;
        if(g_bHidFlg)
        {
            iRet = tLongfly_RF_Hid.OpenDev();/*HID接口*/
        }
        else
        {
            iRet = tLongfly_RF_Com.OpenDev();/*串口接口*/
        }
        return iRet;
    }

    public int CloseDev()
    {
        int iRet = -1;
        if(g_bHidFlg)
        {
            iRet = tLongfly_RF_Hid.CloseDev();/*HID接口*/
        }
        else
        {
            iRet = tLongfly_RF_Com.CloseDev();/*串口接口*/
        }
        return iRet;
    }

    public int SerchCard()
    {
        int iRet = -1;
        if(g_bHidFlg)
        {
            iRet = tLongfly_RF_Hid.SerchCard();/*HID接口*/
        }
        else /*串口接口*/
        {
            iRet = tLongfly_RF_Com.SerchCard();
        }
        return iRet;
    }

    /**
     * Arrays are passed by reference, so whatever the transport stores in byUID is visible to the
     * caller.
     */
    public int SerchCard_Ex(byte[] byUID)
    {
        int iRet = -1;
        if(g_bHidFlg)
        {
            iRet = tLongfly_RF_Hid.SerchCard_Ex(byUID);/*HID接口*/
        }
        else
        {
            iRet = tLongfly_RF_Com.SerchCard_Ex(byUID);/*串口接口*/
        }
        return iRet;
    }

    /**
     * keyType, nSector and key are forwarded without any validation.
     */
    public int LoadPSW(int keyType, int nSector, byte[] key)
    {
        int iRet = -1;
        if(g_bHidFlg)
        {
            iRet = tLongfly_RF_Hid.LoadPSW(keyType, nSector, key);/*HID接口*/
        }
        else
        {
            iRet = tLongfly_RF_Com.LoadPSW(keyType, nSector, key);/*串口接口*/
        }
        return iRet;
    }

    public int ModifyPSW(int nSector, byte[] newPass)
    {
        int iRet = -1;
        if(g_bHidFlg)
        {
            iRet = tLongfly_RF_Hid.ModifyPSW(nSector, newPass);/*HID接口*/
        }
        else
        {
            iRet = tLongfly_RF_Com.ModifyPSW(nSector, newPass);/*串口接口*/
        }
        return iRet;
    }

    /**
     * nSector, nBlock and data are forwarded as given; no range check happens at this level.
     */
    public int ReadBlock(int nSector, int nBlock, byte[] data)
    {
        int iRet = -1;
        if(g_bHidFlg)
        {
            iRet = tLongfly_RF_Hid.ReadBlock(nSector, nBlock, data);/*HID接口*/
        }
        else
        {
            iRet = tLongfly_RF_Com.ReadBlock(nSector, nBlock, data);/*串口接口*/
        }
        return iRet;
    }

    /**
     * As with ReadBlock, the arguments reach the transport unchecked, and data is the same array
     * the caller holds.
     */
    public int WriteBlock(int nSector, int nBlock, byte[] data)
    {
        int iRet = -1;
        if(g_bHidFlg)
        {
            iRet = tLongfly_RF_Hid.WriteBlock(nSector, nBlock, data);/*HID接口*/
        }
        else
        {
            iRet = tLongfly_RF_Com.WriteBlock(nSector, nBlock, data);/*串口接口*/
        }
        return iRet;
    }

    /**
     * Takes no arguments and returns whatever code the selected transport gives.
     */
    public int Buzzer()
    {
        int iRet = -1;
        if(g_bHidFlg)
        {
            iRet = tLongfly_RF_Hid.Buzzer();/*HID接口*/
        }
        else
        {
            iRet = tLongfly_RF_Com.Buzzer();/*串口接口*/
        }
        return iRet;
    }

}
