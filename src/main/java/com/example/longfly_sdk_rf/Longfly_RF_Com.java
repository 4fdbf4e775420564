/*
 * Talks to a device over a serial port with a framed request/reply protocol. OpenDev picks a
 * device file, opens it through LFSerialPort and starts this object as a background thread. The
 * thread's run loop copies the bytes it reads into a shared queue guarded by myLock. Each command
 * method builds a frame, writes it with print_String, then GetQueueData drains the queue into a
 * reply buffer. ResultChecksum checks that reply, and its first two bytes are compared against
 * 0x4F 0x4B. OpenDev must come before any command and CloseDev stops the port and the thread; most
 * command methods return -3 while the port is closed.
 */
package com.example.longfly_sdk_rf;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Looper;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import lf_android_serialport_api.LFSerialPort;

public class Longfly_RF_Com implements Runnable {
	private InputStream mInputStream;
	protected OutputStream mOutputStream;

	/**
	 * Command codes go into byte 2 of each frame; the values above 0x7F are narrowed to negative
	 * bytes by the (byte) cast, which keeps the same bit pattern on the wire.
	 */
	int CMD_SEARCHCARD = 0x80;
	int CMD_READCARD = 0x81;
	int CMD_READCARD_BLOCK = 0x91;
	int CMD_WRITECARD_BLOCK = 0x92;
	int CMD_WRITECARD = 0x82;
	int CMD_MODIFYPWD = 0x83;
	int CMD_MODIFYPWD_SECTOR = 0x93;
	int CMD_LOADPWD = 0x84;
	int CMD_INITEARE = 0x85;
	int CMD_HALTCARD = 0x86;
	int CMD_SOUND = 0x87;
	int CMD_GETVERSION = 0xA0;

	private Thread myThread = null;

	/**
	 * When this is above 0, fileIsExists starts scanning at index 10, so only the last TTY_DEV
	 * entry is tried.
	 */
	int g_iModelFlg = 0;
	/**
	 * Filled by the reader thread and emptied by WaitQueueEmty and GetQueueData; every offer and
	 * poll is done while holding myLock.
	 */
	Queue<Byte> queue = new LinkedList<Byte>();  /*定义队列*/
	/**
	 * Indices 0 to 9 are only accepted when DevExist also finds the USB device; index 10 is
	 * accepted on file existence alone.
	 */
	String TTY_DEV[] = {"/dev/ttyACM0", "/dev/ttyACM1","/dev/ttyACM2","/dev/ttyACM3",
						"/dev/ttyACM4", "/dev/ttyACM5","/dev/ttyACM6","/dev/ttyACM7",
						"/dev/ttyACM8", "/dev/ttyACM9", "/dev/ttymxc4"};
	int bps = 115200;
	LFSerialPort mSerialPort = null;
	/**
	 * Set true only after both streams are obtained and cleared first thing in CloseDev; the
	 * reader loop exits as soon as it sees false.
	 */
	boolean g_bComOpenFlg = false;
	/**
	 * Gates all output from LOG.
	 */
	boolean g_bDebugFlg = true;
	ReentrantLock myLock = null;
	private Context mContext;
	/**
	 * Seconds each tryLock waits; when the lock is not obtained in time, that queue step is
	 * skipped without an error.
	 */
	final long lTimeOut = 1;

	private void postmessage(String str) {
		if (mContext != null) {
			Toast.makeText(mContext, str,
					 Toast.LENGTH_LONG).show();
		}
	}

	//构造函数
	public Longfly_RF_Com(Context c)
	{
		mContext = c;
		String Modele = Build.MODEL;
		// Only these two Build.MODEL values set the flag to 1, which limits the port scan to the
		// last TTY_DEV entry.
		if (Modele.equals("S116")||Modele.equals("M130")) {
			g_iModelFlg = 1;
		}
		else
		{
			g_iModelFlg = 0;
		}
		g_bComOpenFlg = false;
		g_bDebugFlg = true;
		Lf_rf_log.LogInit(true,true);
		myLock = new ReentrantLock();
	}

	//调试
	public Longfly_RF_Com(Context c,boolean Debug)
	{
		mContext = c;
		String Modele = Build.MODEL;
		if (Modele.equals("S116")||Modele.equals("M130")) {
			g_iModelFlg = 1;
		}
		else
		{
			g_iModelFlg = 0;
		}
		g_bComOpenFlg = false;
		// Differs from the other constructor only in letting the caller turn LOG output off.
		g_bDebugFlg = Debug;
		Lf_rf_log.LogInit(true,true);
		myLock = new ReentrantLock();
	}

	/**
	 * Sleeps iNum milliseconds; an interrupt is printed and swallowed, so the sleep can end early
	 * with no sign to the caller.
	 */
	public void Thread_loop(int iNum){
		try {
			Thread.sleep(iNum);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns 0 when any attached USB device has vendor id 0x0416 and product id 0x7011, else -1;
	 * needs a non-null mContext or the first call throws.
	 */
	public int DevExist() {
		UsbManager usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
		HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
		if (!deviceList.isEmpty()) {
			// 判断是否有我们的设备
			for (UsbDevice device : deviceList.values()) {
				if(device.getVendorId() == 0x0416&&device.getProductId() == 0x7011){
					return 0;
				}
			}
			return -1;
		}
		return -1;
	}

	/**
	 * Returns the index of the first TTY_DEV entry that passes its check, or -1. Example: with
	 * g_iModelFlg 0, ttyACM0 missing and ttyACM1 present with the USB device attached, it returns
	 * 1; if the USB device is absent, every ttyACM entry is skipped and only index 10 can still
	 * match.
	 */
	public int fileIsExists(){
		try{
			int Flg = 0;
			if(g_iModelFlg>0)
				Flg = 10;
			for(int i=Flg;i<TTY_DEV.length;i++)
			{
				File file = new File(TTY_DEV[i]);
				if(file.exists()) {
					// ttyACM devices additionally require the USB reader to be attached
					if (i>=10)
						return i;
					else {
						if(DevExist()==0)
							return i;
					}
				}
			}
			return -1;
		}
		catch(Exception e)
		{

		}
		return -1;
	}

	/**
	 * Sums the first Create_size bytes as unsigned values; for 0x1B 0x10 0x80 that is 27 + 16 +
	 * 128 = 171.
	 */
	private int get_check_num(byte b[],int Create_size) {
		int bcc_dat = 0;
		for (int i = 0; i < Create_size; i++) {
			if (b[i] < 0)
				bcc_dat = bcc_dat + b[i] + 256;
			else
				bcc_dat = bcc_dat + b[i];
		}
		return bcc_dat;
	}

	/**
	 * Returns 0 when the last two bytes are the high and low byte of the unsigned sum of all
	 * earlier bytes. DataLen of 2 or less gives -1. With at most 62 summed bytes the sum stays
	 * below 15811, so two bytes always hold it.
	 */
	public int ResultChecksum(byte data[],int DataLen)
	{
		if(DataLen>2) {
			int Dat = get_check_num(data, DataLen - 2);
			byte bR = (byte) ((Dat & 0xFF00) >> 8);
			byte bR_1 = (byte) (Dat & 0x00FF);
			if (bR == data[DataLen - 2] && bR_1 == data[DataLen - 1])
				return 0;
		}
		return -1;
	}

	/**
	 * Builds a frame of 0x1B 0x10, cmd, dev, total header+payload size, payload, then a
	 * two-byte big-endian byte sum. Payload must stay at or below 57 bytes to fit the 64-byte
	 * scratch array.
	 */
	private byte[] make_package(int cmd, byte dat[], int dev,
			int Seek_data_size) {
		byte tmp[] = new byte[64];
		// Counts the five header bytes plus the payload and is written into byte 4, so the length
		// excludes the checksum. A search frame has no payload: size 5, sum
		// 0x1B+0x10+0x80+0x00+0x05 = 176, giving 1B 10 80 00 05 00 B0.
		int Create_size = Seek_data_size + 5;

		tmp[0] = 0x1B;
		tmp[1] = 0x10;
		tmp[2] = (byte) cmd;
		tmp[3] = (byte) dev;
		tmp[4] = (byte) Create_size;

		if (Seek_data_size != 0) {
			for (int i = 0; i < Seek_data_size; i++) {
				tmp[i + 5] = dat[i];
			}
		} else {
			tmp[5] = 00;
		}

		int Dat = get_check_num(tmp, Create_size);
		tmp[Create_size] = (byte) ((Dat & 0xFF00) >> 8);
		// Seek_data_size + 6 equals Create_size + 1, the slot right after the high checksum byte.
		tmp[Seek_data_size + 6] = (byte) (Dat & 0x00FF);

		byte out[] = new byte[Create_size + 2];
		System.arraycopy(tmp, 0, out, 0, Create_size + 2);

		return out;
	}

	/**
	 * Returns 0 when the port is open or was already open, -1 when no device file passes
	 * fileIsExists, -2 on SecurityException and -3 on IOException. The reader thread is started
	 * only when myThread is null, so repeated calls leave one reader running.
	 */
	public int OpenDev() {
		int iOpenFlg = 0;
		if (g_bComOpenFlg == false) {
			LOG("OpenDev","Open bComOpenFlg==false");
			int iDev = fileIsExists();
			if (iDev >= 0) {
				try {
					File tty_dev = new File(TTY_DEV[iDev]);
					mSerialPort = new LFSerialPort(tty_dev, bps, 0);
					mOutputStream = mSerialPort.getOutputStream();
					mInputStream = mSerialPort.getInputStream();
					g_bComOpenFlg = true;
				} catch (SecurityException e) {
					// 端口没有读写权限
					e.printStackTrace();
					iOpenFlg = -2;
				} catch (IOException e) {
					// 跑出IO异常
					e.printStackTrace();
					iOpenFlg = -3;//端口IO异常
				}
			}
			else
			{
				iOpenFlg = -1;
			}
			if(g_bComOpenFlg == false)//如果端口没有打开就退出
			{
				return iOpenFlg;
			}
		}
		else
		{
			LOG("OpenDev", "Open bComOpenFlg!=false");
		}
		if (g_bComOpenFlg == true) {
			if (myThread == null) {
				LOG("OpenDev", "myThread = null");
				myThread = new Thread(this);
				myThread.start();
			}
			else
			{
				LOG("OpenDev", "myThread != null");
			}
		}
		return iOpenFlg;
	}

	/**
	 * A positive iFlg re-reads Build.MODEL to choose the scan range; zero or less forces a scan
	 * from index 0. The rest matches OpenDev().
	 */
	public int OpenDev(int iFlg) {
		int iOpenFlg = 0;
		if (iFlg>0) {
			String Modele = Build.MODEL;
			if (Modele.equals("S116")||Modele.equals("M130")) {
				g_iModelFlg = 1;
			}
			else
			{
				g_iModelFlg = 0;
			}
		}
		else
		{
			g_iModelFlg = 0;
		}
		if (g_bComOpenFlg == false) {
			LOG("OpenDev","Open "+iFlg+" bComOpenFlg==false");
			int iDev = fileIsExists();
			if (iDev >= 0) {
				try {
					File tty_dev = new File(TTY_DEV[iDev]);
					mSerialPort = new LFSerialPort(tty_dev, bps, 0);
					mOutputStream = mSerialPort.getOutputStream();
					mInputStream = mSerialPort.getInputStream();
					g_bComOpenFlg = true;
				} catch (SecurityException e) {
					// 端口没有读写权限
					e.printStackTrace();
					iOpenFlg = -2;
				} catch (IOException e) {
					// 跑出IO异常
					e.printStackTrace();
					iOpenFlg = -3;//端口IO异常
				}
			}
			else
			{
				iOpenFlg = -1;
			}
			if(g_bComOpenFlg == false)//如果端口没有打开就退出
			{
				return iOpenFlg;
			}
		}
		else
		{
			LOG("OpenDev", "Open "+iFlg+" bComOpenFlg!=false");
		}
		if (g_bComOpenFlg == true) {
			if (myThread == null) {
				LOG("OpenDev", "myThread = null");
				myThread = new Thread(this);
				myThread.start();
			}
			else
			{
				LOG("OpenDev", "myThread != null");
			}
		}
		return iOpenFlg;
	}

	/**
	 * Clears the open flag first so the reader loop and the commands stop, then closes the streams
	 * and port; a close error is ignored. Nulling myThread lets the old reader exit without being
	 * joined. Always returns 1.
	 */
	public int CloseDev() {
		LOG("CloseDev","Close");
		if (g_bComOpenFlg == true) {
			g_bComOpenFlg = false;
			try {
				mOutputStream.close();
				mInputStream.close();
				mSerialPort.close();
			} catch (IOException e) {
			}
		}
		if (myThread != null) {
			myThread = null;
			LOG("CloseDev", "myThread = null");
		}
		return 1;
	}

	/**
	 * Makes up to 6 attempts, each flushing the queue, sending the search frame and waiting up to
	 * 80 ms. The result reflects only the last attempt: 0 on an accepted reply, reply byte 4 after
	 * a 500 ms pause on a rejected one, -2 on no reply or a bad checksum, and -3 when closed.
	 */
	public int SerchCard() {
		byte bRet = -1;
		byte cardList[];
		byte flag[] = { 0x4F, 0x4B, 0x0A };
		byte ret = -1;
		byte data[];
		if (g_bComOpenFlg == true) {
			cardList = make_package(CMD_SEARCHCARD, null, 0, 0);
			for (int i = 0; i < 6; i++) {
				LOG("SerchCard","WaitQueueEmty");
				WaitQueueEmty();
				LOG("SerchCard","SendData "+bytesToHexString(cardList,cardList.length));
				print_String(cardList);

				data = new byte[64];
				// The count is at most 64, the buffer length, so the byte cast keeps it intact.
				ret = (byte) GetQueueData(data,80);
				LOG("SerchCard","GetData "+bytesToHexString(data,ret)+" size:"+ret);
				if (ret > 2) {
					if(ResultChecksum(data,ret) == 0)
					{
						// Decoding both arrays and comparing strings amounts to checking that
						// data[0] is 0x4F and data[1] is 0x4B, since the third byte is the same in
						// both.
						byte flag_tmp2[] = {data[0], data[1], 0x0A };
						try {
							String st = new String(flag_tmp2, "utf-8");
							String sb = new String(flag, "utf-8");
							if (st.equals(sb)) {
								bRet = 0;
								break;
							} else {
								bRet = data[4];
								Thread_loop(500);
							}
						} catch (UnsupportedEncodingException e1) {

							e1.printStackTrace();
						}
					}
					else
					{
						bRet = -2;
					}
				}
				else
				{
					bRet = -2;
				}
			}
		} else {
			bRet = -3;
		}
		LOG("SerchCard","return "+bRet);
		return bRet;
	}

	public int SerchCard(int iFlg) {
		byte bRet = -1;
		byte cardList[];
		byte flag[] = { 0x4F, 0x4B, 0x0A };
		byte ret = -1;
		byte data[];
		// Out-of-range counts become 3, and the loop runs twice per count. Example: iFlg 2 gives 4
		// attempts, while iFlg 0 or 9 gives 6.
		if(iFlg>3||iFlg<=0) iFlg = 3;
		if (g_bComOpenFlg == true) {
			cardList = make_package(CMD_SEARCHCARD, null, 0, 0);
			for (int i = 0; i < iFlg*2; i++) {
				LOG("SerchCard_1","WaitQueueEmty");
				WaitQueueEmty();
				LOG("SerchCard_1","SendData "+bytesToHexString(cardList,cardList.length));
				print_String(cardList);

				data = new byte[64];
				ret = (byte) GetQueueData(data, 80);
				LOG("SerchCard_1","GetData "+bytesToHexString(data,ret)+" size:"+ret);
				if (ret > 2) {
					if(ResultChecksum(data,ret) == 0)
					{
						byte flag_tmp2[] = {data[0], data[1], 0x0A };
						try {
							String st = new String(flag_tmp2, "utf-8");
							String sb = new String(flag, "utf-8");
							if (st.equals(sb)) {
								bRet = 0;
								break;
							} else {
								bRet = data[4];
								Thread_loop(500);
							}
						} catch (UnsupportedEncodingException e1) {

							e1.printStackTrace();
						}
					}
					else
					{
						bRet = -2;
					}
				}
				else
				{
					bRet = -2;
				}
			}
		} else {
			bRet = -3;
		}
		LOG("SerchCard_1","return "+bRet);
		return bRet;
	}

	/**
	 * Same search and retries as SerchCard(). On success it fills six bytes of cUID: 0x15, reply
	 * bytes 5 to 8, then 0x39; cUID needs at least six elements.
	 */
	public int SerchCard_Ex(byte cUID[]) {
		byte bRet = -1;
		byte cardList[];
		byte flag[] = { 0x4F, 0x4B, 0x0A };
		byte ret = -1;
		byte data[];
		if (g_bComOpenFlg == true) {
			cardList = make_package(CMD_SEARCHCARD, null, 0, 0);
			for (int i = 0; i < 6; i++) {
				LOG("SerchCard_Ex","WaitQueueEmty");
				WaitQueueEmty();
				LOG("SerchCard_Ex","SendData "+bytesToHexString(cardList,cardList.length));
				print_String(cardList);

				data = new byte[64];
				ret = (byte) GetQueueData(data,80);
				LOG("SerchCard_Ex","GetData "+bytesToHexString(data,ret)+" size:"+ret);
				if (ret > 2) {
					if(ResultChecksum(data,ret) == 0)
					{
						byte flag_tmp2[] = {data[0], data[1], 0x0A };
						try {
							String st = new String(flag_tmp2, "utf-8");
							String sb = new String(flag, "utf-8");
							if (st.equals(sb)) {
								bRet = 0;
								cUID[0] = 0x15;
								cUID[1] = data[5];
								cUID[2] = data[6];
								cUID[3] = data[7];
								cUID[4] = data[8];
								cUID[5] = 0x39;
								break;
							} else {
								bRet = data[4];
								Thread_loop(500);
							}
						} catch (UnsupportedEncodingException e1) {

							e1.printStackTrace();
						}
					}
					else
					{
						bRet = -2;
					}
				}
				else
				{
					bRet = -2;
				}
			}
		} else {
			bRet = -3;
		}
		LOG("SerchCard_Ex","return "+bRet);
		return bRet;
	}

	public int LoadPSW(int keyType,int nSector,byte PSD[]) {
		byte bRet = -1;
		byte cardList[];
		byte flag[] = { 0x4F, 0x4B, 0x0A };
		byte ret = -1;
		byte data[];
		if (g_bComOpenFlg == true) {
			// Built by hand in the make_package layout with a six-byte payload: length 11, then
			// the sum of those 11 bytes in bytes 11 and 12.
			cardList = new byte[13];
			cardList[0] = 0x1B;
			cardList[1] = 0x10;
			cardList[2] = (byte) CMD_LOADPWD;
			cardList[3] = 0;
			cardList[4] = 11;
			cardList[5] = PSD[0];
			cardList[6] = PSD[1];
			cardList[7] = PSD[2];
			cardList[8] = PSD[3];
			cardList[9] = PSD[4];
			cardList[10] = PSD[5];
			int Dat = get_check_num(cardList, 11);
			cardList[11] = (byte) ((Dat & 0xFF00) >> 8);
			cardList[12] = (byte) (Dat & 0x00FF);
			LOG("LoadPSW","SendData "+bytesToHexString(cardList,cardList.length));
			print_String(cardList);

			// Single attempt with a 50 ms wait and no queue flush before the send, so bytes
			// already queued are read as part of the reply.
			data = new byte[64];
			ret = (byte) GetQueueData(data,50);
			LOG("LoadPSW","GetData "+bytesToHexString(data,ret)+" size:"+ret);
			if (ret > 2 && ResultChecksum(data,ret) == 0) {
				byte flag_tmp2[] = {data[0], data[1], 0x0A };
				try {
					String st = new String(flag_tmp2, "utf-8");
					String sb = new String(flag, "utf-8");
					if (st.equals(sb)) {
						bRet = 0;
					} else {
						bRet = data[4];
					}
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
					bRet = -1;
				}
			}
			else
			{
				bRet = -2;
			}
		} else {
			bRet = -3;
		}
		LOG("LoadPSW","return "+bRet);
		return bRet;
	}

	public int ModifyPSW(int nSector,byte PSD[]) {
		byte bRet = -1;
		byte cardList[];
		byte flag[] = { 0x4F, 0x4B, 0x0A };
		byte ret = -1;
		byte data[];
		if (g_bComOpenFlg == true) {
			// Same layout with a seven-byte payload, the low byte of nSector followed by the six
			// PSD bytes, giving length 12 and a 14-byte frame.
			cardList = new byte[14];
			cardList[0] = 0x1B;
			cardList[1] = 0x10;
			cardList[2] = (byte) CMD_MODIFYPWD_SECTOR;
			cardList[3] = 0x00;
			cardList[4] = 12;
			cardList[5] = (byte) (nSector & 0x00FF);
			cardList[6] = PSD[0];
			cardList[7] = PSD[1];
			cardList[8] = PSD[2];
			cardList[9] = PSD[3];
			cardList[10] = PSD[4];
			cardList[11] = PSD[5];
			int Dat = get_check_num(cardList, 12);
			cardList[12] = (byte) ((Dat & 0xFF00) >> 8);
			cardList[13] = (byte) (Dat & 0x00FF);
			LOG("ModifyPSW","SendData "+bytesToHexString(cardList,cardList.length));
			print_String(cardList);

			data = new byte[64];
			ret = (byte) GetQueueData(data,50);
			LOG("ModifyPSW","GetData "+bytesToHexString(data,ret)+" size:"+ret);
			if (ret > 2 && ResultChecksum(data,ret) == 0) {
				byte flag_tmp2[] = {data[0], data[1], 0x0A };
				try {
					String st = new String(flag_tmp2, "utf-8");
					String sb = new String(flag, "utf-8");
					if (st.equals(sb)) {
						bRet = 0;
					} else {
						bRet = data[4];
					}
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
					bRet = -1;
				}
			}
			else
			{
				bRet = -2;
			}
		} else {
			bRet = -3;
		}
		LOG("ModifyPSW","return "+bRet);
		return bRet;
	}

	public int ReadBlock(int nSector,int nBlock,byte Dat[]) {
		byte bRet = -1;
		byte cardList[];
		byte flag[] = { 0x4F, 0x4B, 0x0A };
		byte ret = -1;
		byte data[];
		if (g_bComOpenFlg == true) {
			int iNum = 0;
			byte Card_SN_tmp[] = new byte[2];
			Card_SN_tmp[0] = (byte) (nSector & 0x00FF);
			Card_SN_tmp[1] = (byte) (nBlock & 0x00FF);
			// Payload is the low bytes of sector and block, giving a 9-byte frame with length
			// field 7.
			cardList = make_package(CMD_READCARD_BLOCK, Card_SN_tmp, 0, 2);
			{

				while (true) {
					LOG("ReadBlock","SendData "+bytesToHexString(cardList,cardList.length));
					print_String(cardList);

					data = new byte[64];
					ret = (byte) GetQueueData(data,40);
					LOG("ReadBlock","GetData "+bytesToHexString(data,ret)+" size:"+ret);
					if (ret > 2) {
						if(ResultChecksum(data,ret) == 0)
						{
							byte flag_tmp2[] = {data[0], data[1], 0x0A };
							try {
								String st = new String(flag_tmp2, "utf-8");
								String sb = new String(flag, "utf-8");
								if (st.equals(sb)) {
									bRet = 0;
									// Reply byte 3 is taken as a length; 4 is subtracted and that
									// many bytes from data[4] are copied. Example: data[3] of 20
									// copies 16 bytes, so Dat must hold that many; a value below 5
									// copies nothing.
									iNum = data[3] - 3 - 1;
									for (int i = 0; i < iNum; i++) {
										Dat[i] = data[4 + i];
									}
									break;
								} else {
									bRet = data[4];

									// Status 12 ends the retries at once instead of trying again.
									if (bRet == 12)
										break;
								}
							} catch (UnsupportedEncodingException e1) {
								e1.printStackTrace();
							}
						}
						else
						{
							bRet = -2;
						}
					} else {
						bRet = -2;
					}
					// Up to 4 sends in total; between them the loop waits 50 ms and then flushes
					// stale bytes. The first send is not preceded by a flush.
					iNum++;
					if (iNum >= 4) {
						break;
					} else {
						Thread_loop(50);
						WaitQueueEmty();
					}
				}
			}
		} else {
			bRet = -3;
		}
		LOG("ReadBlock","return "+bRet);
		return bRet;
	}

	public int WriteBlock(int nSector,int nBlock,byte Dat[]) {
		byte bRet = -1;
		byte cardList[];
		byte flag[] = { 0x4F, 0x4B, 0x0A };
		byte ret = -1;
		byte data[];

		if (Dat == null) {
			LOG("WriteBlock","return -4");
			return -4;
		}

		if (g_bComOpenFlg == true) {
			int iNum = 0;
			// Sector, block, then 16 data bytes. A shorter Dat leaves the rest of the array as
			// zeros and bytes past 16 are ignored, so the frame is always 25 bytes with length
			// field 23.
			byte Card_SN_tmp[] = new byte[18];
			Card_SN_tmp[0] = (byte) (nSector & 0x00FF);
			Card_SN_tmp[1] = (byte) (nBlock & 0x00FF);

			for (int i = 0; (i < 16) && (i < Dat.length); i++) {
				Card_SN_tmp[2 + i] = Dat[i];
			}
			cardList = make_package(CMD_WRITECARD_BLOCK, Card_SN_tmp, 0, 18);
			{
				while (true) {
					LOG("WriteBlock","SendData "+bytesToHexString(cardList,cardList.length));
					print_String(cardList);

					data = new byte[64];
					ret = (byte) GetQueueData(data,40);
					LOG("WriteBlock","GetData "+bytesToHexString(data,ret)+" size:"+ret);
					if (ret > 2) {
						if(ResultChecksum(data,ret) == 0)
						{
							byte flag_tmp2[] = {data[0], data[1], 0x0A };
							try {
								String st = new String(flag_tmp2, "utf-8");
								String sb = new String(flag, "utf-8");
								if (st.equals(sb)) {
									bRet = 0;
									break;
								} else {
									bRet = data[4];
									if (bRet == 12)
										break;
								}
							} catch (UnsupportedEncodingException e1) {
								e1.printStackTrace();
							}
						}
						else
						{
							bRet = -2;
						}
					} else {
						bRet = -2;
					}

					iNum++;
					if (iNum >= 4) {
						break;
					} else {
						Thread_loop(50);
						WaitQueueEmty();
					}
				}
			}
		} else {
			bRet = -3;
		}
		LOG("WriteBlock","return "+bRet);
		return bRet;
	}

	/**
	 * Sends payload 0 and 100 without checking the open flag or reading a reply, waits 120 ms and
	 * always returns 0. Any bytes sent back stay queued until a later flush or read.
	 */
	public int Buzzer() {
		byte cardList[];
		byte Card_SN_tmp[] = new byte[2];
		Card_SN_tmp[0] = 0;
		Card_SN_tmp[1] = 100;
		cardList = make_package(CMD_SOUND,Card_SN_tmp,0,2);
		LOG("Buzzer","SendData "+bytesToHexString(cardList,cardList.length));
		print_String(cardList);
		Thread_loop(120);
		return 0;
	}

	/**
	 * Write failures, and a port never opened, are ignored; the caller sees them only as a missing
	 * reply.
	 */
	protected void print_String(byte[] bOutArray) {
		try {
			if (mOutputStream != null) mOutputStream.write(bOutArray);
		} catch (IOException e) {
		}
	}

	@Override
	public void run() {
		byte[] Read_buffer = new byte[64];
		int size = 0;
		LOG("run() ", "New myThread");
		// Runs until CloseDev clears myThread or the open flag. An IOException from read, as when
		// the port is closed under it, also ends the thread; when this reader lost an open port,
		// as when the reader is unplugged, the port is closed so that OpenDev opens it afresh.
		while (myThread != null) {
			if (g_bComOpenFlg == true) {
				try {
					// Blocks until bytes arrive; a return of -1 at end of stream adds nothing
					// because the copy loop does not run.
					size = mInputStream.read(Read_buffer);
					// When the lock is not obtained within lTimeOut, the bytes just read are
					// dropped.
					if (myLock.tryLock(lTimeOut, TimeUnit.SECONDS)) {
						try {
							for (int i = 0; i < size; i++) {
								queue.offer(Read_buffer[i]);
							}
							LOG("run() ", "Read_buffer:" + bytesToHexString(Read_buffer, size) + " size:" + size);
							LOG("run() ", "queue size:" + queue.size());
						} finally {
							myLock.unlock();// 释放锁
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
					LOG("run() ", "myThread break");
					// Only the thread still registered as the reader closes the port. A thread
					// left over from an earlier CloseDev therefore cannot close a port that a
					// later OpenDev reopened.
					if (myThread == Thread.currentThread()) CloseDev();
					break;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} else {
				LOG("run() ", "g_bComOpenFlg = false");
				break;
			}
		}
	}

	/**
	 * Discards everything queued so the next reply read belongs to the command about to be sent.
	 * If the lock is not obtained within lTimeOut, nothing is discarded.
	 */
	private void WaitQueueEmty()
	{
		int iNum = 0;
		try
		{
			if (myLock.tryLock(lTimeOut, TimeUnit.SECONDS)) {
				try {
					LOG("WaitQueueEmty","queue size:"+queue.size());
					while (true)
					{
						if (queue.poll() != null)
							iNum++;
						else
							break;
					}
				} finally {
					myLock.unlock();// 释放锁
				}
			}
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		LOG("WaitQueueEmty","return queue size:"+queue.size()+" iNum:"+iNum);
	}

    /**
     * Polls every 5 ms. With an empty queue it returns 0 once iTimeOut ms have passed since the
     * call, so an 80 ms timeout gives about 80 ms of waiting. Once bytes appear, it keeps reading
     * until 20 ms pass with nothing new and returns the count. After the buffer fills, extra bytes
     * are discarded one per pass and it returns the full count as soon as the queue is empty.
     */
    private int GetQueueData(byte[] bOutArray,int iTimeOut)
    {
		long lStartTime = System.currentTimeMillis();
		Byte Dat = null;
		int Queue_size = 0;
		int iNum = 0;
		boolean bNoRead = false;
		int iQueue_Max = bOutArray.length;

		ReadLoop:
		while (true) {
			Thread_loop(5);
			try {
				if (myLock.tryLock(lTimeOut, TimeUnit.SECONDS)) {
					try {
						Queue_size = queue.size();
					} finally {
						myLock.unlock();// 释放锁
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (Queue_size > 0) {
				LOG("GetQueueData","queue size "+Queue_size);
				// Zero means no quiet period is running. After an overflow it also makes the outer
				// timeout test pass at once.
				lStartTime = 0;
				while (true) {
					try {
						if (myLock.tryLock(lTimeOut, TimeUnit.SECONDS)) {
							try {
								Dat = queue.poll();
							} finally {
								myLock.unlock();// 释放锁
							}
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if (Dat != null) {
						if (iNum < iQueue_Max) {
							bOutArray[iNum++] = Dat;
							lStartTime = 0; // each byte taken restarts the quiet period
							continue;
						}
						// output buffer full: the byte is dropped
						bNoRead = true;
						continue ReadLoop;
					}
					// queue drained: finish once no new data arrived for 20 ms
					if (lStartTime == 0) {
						lStartTime = System.currentTimeMillis();
					} else if (System.currentTimeMillis() - lStartTime >= 20) {
						LOG("GetQueueData", "return size "+iNum);
						return iNum;
					}
					Thread_loop(5);
				}
			}
			if (System.currentTimeMillis() - lStartTime >= iTimeOut)
			{
				if(bNoRead==false)
					LOG("GetQueueData", "no data");
				return iNum;
			}
		}
    }

	/**
	 * Tags each line with the class and method name; nothing is written while g_bDebugFlg is
	 * false.
	 */
	private void LOG(String methodName,String Dat)
	{
		if(g_bDebugFlg){
			Lf_rf_log.e("Longfly_RF_Com"+"-"+methodName,Dat);
		}
	}

	/**
	 * Produces two lowercase hex digits per byte with no separators, so {0x1B, (byte) 0xB0} gives
	 * "1bb0". A count of 0 or above the length prints the whole array, so a logged empty reply
	 * shows all 64 buffer bytes. A null or empty array gives null.
	 */
	private String bytesToHexString(byte[]data,int iCount) {

		String str = "";
		if (data != null && data.length > 0) {

			if(iCount==0||iCount>data.length)
				iCount=data.length;
			for (int i = 0; i < iCount; i++) {

				int value = data[i] & 0xFF;

				String hexString = Integer.toHexString(value);

				if (hexString.length() < 2) {

					str += 0;
				}

				str += hexString;
			}

			return str;
		}

		return null;
	}
	private boolean isMainThread()
	{
		return Looper.getMainLooper() == Looper.myLooper();
	}
}
