/*
 * Finds a hardware (MAC) address string for the device, formatted as colon-separated uppercase hex
 * pairs. Lf_GetMacInfo tries three sources in order. First is the interface that owns the first
 * non-loopback IPv4 address, then the first interface that reports any hardware address, then the
 * HWaddr line of busybox ifconfig output. An empty or null result from one source moves on to the
 * next.
 */
package com.zensavik;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class Lf_GetMac {
    /**
     * 获取本地mac
     * @param context 未使用
     * @return String
     */
    public static String Lf_GetMacInfo(Context context) {
        // Each of the first two sources is queried twice, once for the emptiness test and again
        // for the value.
        String strMacAddr = null;
        if (!TextUtils.isEmpty(getMacAddress())) {
			strMacAddr = getMacAddress();
		} else if (!TextUtils.isEmpty(getMachineHardwareAddress())) {
			strMacAddr = getMachineHardwareAddress();
		} else {
			strMacAddr = getLocalMacAddressFromBusybox();
		}
        return strMacAddr;
    }
	/**
	 * 根据busybox获取本地Mac
	 * 
	 * @return
	 */
	public static String getLocalMacAddressFromBusybox() {
		String result = "";
		// callCmd gives the first output line containing "HWaddr". It gives null when the output
		// ends without one, or "" when the command cannot be started.
		result = callCmd("busybox ifconfig", "HWaddr");

		// 如果返回的result == null，则说明网络不可取
		if (result == null) {
			// Null means no output line matched, so a fixed placeholder address is returned
			// instead.
			return "02:00:00:00:00:00";
		}

		// 对该行数据进行解析
		if (result.length() > 0 && result.contains("HWaddr") == true) {
			// Keeps everything after "HWaddr" except the line's last character, so "eth0 HWaddr
			// AA:BB:CC:DD:EE:FF " becomes " AA:BB:CC:DD:EE:FF", with its leading space.
			result = result.substring(result.indexOf("HWaddr") + 6,
					result.length() - 1);
		}
		return result;
	}
	private static String callCmd(String cmd, String filter) {
		String result = "";
		String line = "";
		Process proc = null;
		try {
			proc = Runtime.getRuntime().exec(cmd);
			InputStreamReader is = new InputStreamReader(proc.getInputStream());
			try (BufferedReader br = new BufferedReader(is)) {
				while ((line = br.readLine()) != null
						&& line.contains(filter) == false) {
					result += line;
				}
			}
			// Replaces whatever the loop accumulated with line, which holds the matching line, or
			// null if the stream ran out first.
			result = line;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The process is destroyed on both the success and the failure path.
			if (proc != null) proc.destroy();
		}
		return result;
	}
    /**
     * 获取设备MAC
     * @return  String
     */
    public static String getMachineHardwareAddress() {
        Enumeration<NetworkInterface> interfaces = null;
        String hardWare = null;
        try {
            interfaces = NetworkInterface.getNetworkInterfaces();
        } catch (SocketException e) {
            e.printStackTrace();
            interfaces = null;
        }

        if (interfaces == null) {
            return null;
        }

        // An interface whose address is null or empty makes bytesToString return null and is
        // skipped; the first non-null string ends the search.
        while (interfaces.hasMoreElements()) {
            NetworkInterface iF = interfaces.nextElement();
            try {
                hardWare = bytesToString(iF.getHardwareAddress());
                if (hardWare != null)
                    break;
            } catch (SocketException e) {
                e.printStackTrace();
            }
        }

        return hardWare;
    }

    /**
     * Each byte becomes two uppercase hex digits plus a colon, and the trailing colon is then
     * removed, so {0x00, 0x1A, (byte) 0xF3} gives "00:1A:F3". A Byte argument to %X prints
     * negative values in their unsigned 8-bit form.
     */
    private static String bytesToString(byte[] bts) {
        StringBuilder des = new StringBuilder();
        if (bts == null || bts.length == 0) {
            return null;
        }
        for (byte b : bts) {
            des.append(String.format("%02X:", b));
        }
        if (des.length() > 0) {
            des.deleteCharAt(des.length() - 1);
        }
        return des.toString();
    }
    
	/**
	 * Returns the first non-loopback address with no colon in its text form, which rules out IPv6.
	 * Returns null when there is none or when enumeration fails.
	 */
	private static InetAddress getLocalInetAddress() {
		InetAddress ip = null;
		try {
			// 列举
			Enumeration<NetworkInterface> en_netInterface = NetworkInterface
					.getNetworkInterfaces();
			while (en_netInterface.hasMoreElements()) {// 是否还有元素
				NetworkInterface ni = en_netInterface
						.nextElement();// 得到下一个元素
				Enumeration<InetAddress> en_ip = ni.getInetAddresses();// 得到一个ip地址的列举
				while (en_ip.hasMoreElements()) {

					ip = en_ip.nextElement();

					// A rejected address resets ip to null, so the outer check stops only on an
					// accepted one.
					if (!ip.isLoopbackAddress()
							&& ip.getHostAddress().indexOf(":") == -1)

						break;
					else
						ip = null;
				}

				if (ip != null) {
					break;
				}
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}
		return ip;
	}
	/**
	 * 获取MAC地址
	 * 
	 * @return
	 */
	public static String getMacAddress() {
		String macAddress = null;
		StringBuffer buf = new StringBuffer();
		NetworkInterface networkInterface = null;
		try {
			// A null address from getLocalInetAddress, or an interface with no hardware address,
			// throws here. The empty catch swallows it, leaving macAddress null.
			networkInterface = NetworkInterface
					.getByInetAddress(getLocalInetAddress());
			byte[] addr = networkInterface.getHardwareAddress();
			for (byte b : addr) {
				buf.append(String.format("%02X:", b));
			}

			if (buf.length() > 0) {
				buf.deleteCharAt(buf.length() - 1);
			}
			macAddress = buf.toString();
		} catch (Exception e) {
		}
		if (macAddress == null) {
			return null;
		}
		return macAddress.toUpperCase();
	}
}
