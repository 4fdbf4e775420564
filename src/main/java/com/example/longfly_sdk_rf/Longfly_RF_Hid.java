/*
 * Drives a USB HID card reader with vendor 0x0416 and product 0x7012. OpenDev finds the reader and
 * asks for permission, and each public command then builds a frame, sends it and checks the reply.
 * A frame is 0x1B 0x10, a command byte, a device byte (0 from every caller here), a length
 * counting every byte before the checksum, the payload, and a 16-bit sum of all earlier bytes with
 * the high byte first. hid_package_add prefixes 0x01 and the frame length. print_Hid_Ret opens the
 * device for each exchange, sends with HID SET_REPORT and reads with GET_REPORT. Replies are
 * shifted by Hid_GetBuff, validated by ResultChecksum and matched against the 0x4F 0x4B marker.
 */
package com.example.longfly_sdk_rf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

public class Longfly_RF_Hid {
	
	Context		mContext;
	/**
	 * Command bytes placed at offset 2 of each frame built here.
	 */
	int			CMD_SEARCHCARD 		= 0x80;
	int			CMD_READCARD 		= 0x81;
	int			CMD_READCARD_BLOCK 	= 0x91;
	int        	CMD_WRITECARD_BLOCK = 0x92;					 
	int			CMD_WRITECARD		= 0x82;
	int			CMD_MODIFYPWD		= 0x83;
	int			CMD_MODIFYPWD_SECTOR= 0x93;
	int			CMD_LOADPWD			= 0x84;
	int			CMD_INITEARE		= 0x85;
	int			CMD_HALTCARD		= 0x86;
	int			CMD_SOUND			= 0x87;
	int			CMD_GETVERSION		= 0xA0;
	/**
	 * Gates all output from LOG; print_Hid_Ret writes to Log directly and is not affected by it.
	 */
	boolean		g_bDebugFlg			= true;
	
	/**
	 * Set only by OpenDev; it is the device that every exchange in print_Hid_Ret opens.
	 */
	UsbDevice 				g_UsbDevice 	= null;
	UsbInterface			g_UsbInterf		= null;
	UsbDeviceConnection 	g_usb_connection= null;
	UsbEndpoint  			g_end_out       = null;
	UsbEndpoint  			g_end_int       = null;
	
	
	
    public Longfly_RF_Hid(Context context)
    {
    	// The context supplies the USB service to OpenDev, GetUsbPermission and print_Hid_Ret, so
    	// every command also checks it for null.
    	mContext = context;
    	Lf_rf_log.LogInit(true,true);
    	
    	// A failed open is not reported here. With no reader (-1) g_UsbDevice stays null, every
    	// command returns -3 and Buzzer returns -1. CloseDev only logs, so a found device stays
    	// usable.
    	if(OpenDev() == 0)
    	{
    		CloseDev();
    	}
    }
	
    
    /**
     * Pauses the calling thread between retries; an interrupt ends the pause early and is only
     * printed, so the caller goes on with its next try.
     */
    private void	Thread_loop(int nMs)	
	{
		try{
			Thread.sleep(nMs);
		}catch(InterruptedException e){
			e.printStackTrace();
		}
	}
    
    /**
     * Sums the first len bytes as unsigned values 0..255, so 0xFF adds 255 rather than -1.
     * Example: 1B 10 80 00 05 gives 27+16+128+0+5 = 176, which is 0x00B0. Callers keep only the
     * low 16 bits.
     */
    private int get_check_num(byte[] bufs,int len)	
    {
    	int i;
    	int check_value = 0;
    	for(i=0;i<len;i++)
    		if(bufs[i] < 0) 
    			check_value = check_value + bufs[i] + 256;
    		else 
    			check_value = check_value + bufs[i];

    	return check_value;
    }
    
    /**
     * Returns 0 when the last two of len bytes hold the sum of all bytes before them, high byte
     * first, and -1 otherwise, including when len is 2 or less. For 1B 10 80 00 05 00 B0 the first
     * five bytes sum to 0x00B0, which matches.
     */
    private int ResultChecksum(byte[] bufs,int len)
    {
    	int  check = -1;
    	int check_value = 0;
    	
    	if(len >2 )
    	{
    		check_value = get_check_num(bufs,len-2);
    		// Both sides are signed bytes, so 0xB0 compares as -80 against the stored -80.
    		if(  (byte)((check_value&0xff00)>>8) != bufs[len-2] ) 
    			return check;
    		if( (byte)(check_value&0xff) != bufs[len-1] ) 
    			return check;
    	
    		check = 0;
    	}
		return check;
    }

    
	/**
	 * Drops the first received byte in place. Bytes 1..len-1 move down to 0..len-2 and the rest of
	 * buff, up to its full length, is zeroed, so stale data past the reply can't be read as
	 * payload. Returns the new length len-1. len must not exceed buff.length.
	 */
	private int Hid_GetBuff(byte[] buff,int  len)
	{
			byte[]bufTemp = new byte[len];
			int i = 0;
			for(i=0;i<len;i++)
			{
				// The copy is needed because buff is zeroed before the shift reads from it.
				bufTemp[i] = buff[i];
			}
			
			for(i=0;i<buff.length;i++)
				buff[i] = 0;
		
			
			for(i=0;i<len-1;i++)
			{
				buff[i] = bufTemp[i+1];
			}
					
			return (len-1);
	}
	    
	
    
	/**
	 * Builds a frame of len+7 bytes from len payload bytes, with the command at 2, dev at 3, len+5
	 * at 4 and the payload from 5. Example: cmd 0x80 with no payload gives 1B 10 80 00 05 00 B0.
	 */
	private byte[] make_package(int cmd, byte[] buf, int dev, int len) 
	{
	    int i;
	    int total_len;
	    int check_sum;
	    byte[] ret;
	    
	    total_len = len + 5; /* head:2+reg_dev:1+reg_cmd:1+reg_len:1+sum:2=7bytes, -2, is 5*/
	    ret = new byte[len + 7];
	    
	    ret[0] = 0x1B;
	    ret[1] = 0x10;

	    ret[2] = (byte) cmd; 
	    ret[3] = (byte) dev;  /* reg_dev */
	    ret[4] = (byte) total_len;  /* reg_len */
	    
	    if (len != 0) 
	    {
	            for (i=0; i<len; i++)
	                    ret[5+i] = buf[i];
	    } 
	    else 
	    {
	            ret[5] = 0x00;
	    }
	    
	    // The sum covers the len+5 bytes before the two checksum slots at len+5 and len+6, the
	    // last two of the array.
	    check_sum = get_check_num(ret, total_len);
	    
	    ret[total_len] = (byte)((check_sum & 0xff00) >> 8);
	    ret[5 + len + 1] = (byte)(check_sum&0xff);
	    
	    return ret;
	}
    
	/**
	 * Wraps a frame for the HID report. Byte 0 is 0x01 and byte 1 is the frame length cast to
	 * byte, so this holds only for frames up to 255 bytes. The 7-byte search frame becomes 9 bytes
	 * starting 01 07.
	 */
	private byte[] hid_package_add(byte[] buff)
	{
		byte[] outBuff = new byte[buff.length + 2];
		outBuff[0] = 0x01;
		outBuff[1] = (byte)(buff.length);

		for(int i=0;i<buff.length;i++)
			outBuff[i+2] = buff[i];
		return outBuff;
	}
	
	/************************************************************** 
	 * 短距离读卡 API  
	 * 查找设备 Vid:0x0416 ,Pid:0x7012 
	 *   
	 ***************************************************************/
	 public int	OpenDev()
	 {
		 // Returns 0 when the reader is found and permission is held, -1 when no attached device
		 // matches both IDs, and -2 when one matches but permission is not yet granted. On -2,
		 // g_UsbDevice keeps the match, so commands still try to reach it.
		 int		 rx 			= 0;
		 boolean 	 enumdev 		= true;
		 int 		 HidPid 		= 0x7012;
		 int 		 HidVid 		= 0x0416;
		 UsbDevice   devtem 		= null;
		 HashMap<String, UsbDevice> deviceList;
		 UsbManager	 mUsbManager 	= (UsbManager) mContext.getSystemService(Context.USB_SERVICE); 
		 
		 
		 
		 // Cleared first, so a reader removed since an earlier call is not kept.
		 g_UsbDevice = null;
		 deviceList  = mUsbManager.getDeviceList();
		 if(deviceList.isEmpty())
			  enumdev = false;
		 else
		 {
			 enumdev = false;
			for ( Iterator<UsbDevice> it = deviceList.values().iterator(); it.hasNext();)
			{
				devtem = it.next();
				
				// The first device matching both IDs in the map's iteration order wins, and the
				// loop stops there.
				if(devtem.getVendorId()==HidVid && devtem.getProductId()==HidPid)
				{
					g_UsbDevice = devtem;
					enumdev = true;
					LOG("OpenDev","found dev");
					break;
				}
			}
			
			if(g_UsbDevice == null)
			{
					enumdev = false;
			}
		 }
		 
		 if( enumdev == false)
			 rx = -1;
		 
		 /*check permission*/
		 if(rx == 0 && ( GetUsbPermission(g_UsbDevice) == false) )
		 {
			LOG("OpenDev","dev not permission");
			rx = -2;
		 }
		return rx;
	 }
	 
	 
	 /**
	  * Only logs and returns 1. Nothing is held open between commands, because print_Hid_Ret opens
	  * and closes its own connection per exchange.
	  */
	 public int	 CloseDev()
	 {
		 LOG("CloseDev","CloseDev");
		 return 1;
	 }
	 	 
	 /************************************************************** 
	 * 短距离读卡 API  
	 * Searches for a card, up to 4 tries; returns 0 when the reader answers OK
	 *   
	 ***************************************************************/ 
	public int	SerchCard()
	{
		// Returns 0 on the OK marker and -3 with no device. Otherwise it returns the code from the
		// last of four tries: the reader's status byte recv[4], -2 for a bad checksum, or -4/-5/-6
		// for a failed send, a failed read or any other short exchange.
		int count = 1;
		byte[] recv = new byte[64];
		byte rx = 0;
		byte[] bCmpData = new byte[3];
		byte check = 0;
		int SerchCardTimes = 4;
		int SerchCard_interval = 500;
		int i = 0;
		
		bCmpData[0] = 0x4F;
		bCmpData[1] = 0x4B;
		bCmpData[2] = 0x0A;
		
		byte[] data = null;
		
		if((mContext == null) || (g_UsbDevice == null ))
		{
			rx = -3;
		}
		else
		{
			rx = -1;
			// The search frame has no payload and becomes 01 07 1B 10 80 00 05 00 B0 after
			// wrapping.
			data = make_package(CMD_SEARCHCARD,null,0,0);
			data = hid_package_add(data);
			
			for(i=0;i<SerchCardTimes;i++)
			{
				// A fresh 64-byte buffer on each try keeps an earlier reply from leaking into this
				// one.
				recv = new byte[64];
				LOG("SerchCard","SendData "+this.bytesToHexString(data, data.length));
				count = print_Hid_Ret(mContext,g_UsbDevice,data,recv);
				LOG("SerchCard","GetData "+this.bytesToHexString(recv, count)+" size:"+count);
				// print_Hid_Ret returns -1 for a failed send, -2 for a failed read and -3 for
				// open, interface or exception failures. Those codes, and replies of 0 to 2 bytes,
				// go to the else branch.
				if(count > 2)
				{
					try{
						count = Hid_GetBuff(recv,count);
						check = (byte)ResultChecksum(recv,count);
						if(check == 0)
						{
							byte bOK[] = new byte[3];
							String strOK = "";
							
							// Only the first two shifted bytes decide the match. The third is
							// forced to 0x0A, as in bCmpData, so equal strings mean the reply
							// starts 0x4F 0x4B.
							bOK[0] = recv[0];
							bOK[1] = recv[1];
							bOK[2] = 0x0a;
							try {
								strOK = new String(bOK,"utf-8");
								String strData = new String(bCmpData,"utf-8");
								
								if(strOK.equals(strData))
								{
									rx = 0;
									break;
								}
								// A valid reply without the marker yields the status byte at
								// offset 4 and a 500 ms wait. A bad checksum or a short reply
								// retries at once. If a try throws, rx keeps the previous try's
								// value.
								rx = recv[4];
								Thread_loop(SerchCard_interval);
								
							} catch (IOException e) {
								e.printStackTrace();
							}
						
							
						}else
						{
							rx = -2;
						}
					}catch (Exception e) 
					{
					    e.printStackTrace();
					} 
				}else
				{
					if(count == -1)
						rx = -4;
					else if(count == -2)
						rx = -5;
					else
						rx = -6;
				}//if(count > 2)_end_
			 }// for loop _end_
		}
		
		
		LOG("SerchCard","return "+rx);
		
		return rx;
	}
	
	/************************************************************** 
	 * Same as SerchCard; on success fills outBuff:
	 * [0] 0x15, [1]-[4] 4 bytes from the reply, [5] 0x39
	 ***************************************************************/ 
	public int	SerchCard_Ex(byte[] outBuff)
	{
		// Same tries and return codes as SerchCard. outBuff must hold at least 6 bytes and is
		// written only on success.
		int count = 1;
		byte[] recv = new byte[64];
		byte rx = 0;
		byte[] bCmpData = new byte[3];
		byte check = 0;
		int SerchCardTimes = 4;
		int SerchCard_interval = 500;
		int i = 0;
		
		bCmpData[0] = 0x4F;
		bCmpData[1] = 0x4B;
		bCmpData[2] = 0x0A;
		
		byte[] data = null;
		
		if((mContext == null) || (g_UsbDevice == null ))
		{
			rx = -3;
		}
		else
		{
			rx = -1;
			data = make_package(CMD_SEARCHCARD,null,0,0);
			data = hid_package_add(data);
			
			for(i=0;i<SerchCardTimes;i++)
			{
				recv = new byte[64];
				LOG("SerchCard_Ex","SendData "+this.bytesToHexString(data, data.length));
				count = print_Hid_Ret(mContext,g_UsbDevice,data,recv);
				LOG("SerchCard_Ex","GetData "+this.bytesToHexString(recv, count)+" size:"+count);
				if(count > 2)
				{
					try{
						count = Hid_GetBuff(recv,count);
						check = (byte)ResultChecksum(recv,count);
						if(check == 0)
						{
							byte bOK[] = new byte[3];
							String strOK = "";
							
							bOK[0] = recv[0];
							bOK[1] = recv[1];
							bOK[2] = 0x0a;
							try {
								strOK = new String(bOK,"utf-8");
								String strData = new String(bCmpData,"utf-8");
								
								if(strOK.equals(strData))
								{
									// Shifted reply bytes 5..8 are placed between 0x15 and 0x39,
									// giving the caller exactly six bytes.
									outBuff[0] = 0x15;
									outBuff[1] = recv[5];
									outBuff[2] = recv[6];
									outBuff[3] = recv[7];
									outBuff[4] = recv[8];
									outBuff[5] = 0x39;
									rx = 0;
									break;
								}
								rx = recv[4];
								Thread_loop(SerchCard_interval);
								
							} catch (IOException e) {
								e.printStackTrace();
							}
						
							
						}else
						{
							rx = -2;
						}
					}catch (Exception e) 
					{
					    e.printStackTrace();
					} 
				}else
				{
					if(count == -1)
						rx = -4;
					else if(count == -2)
						rx = -5;
					else
						rx = -6;
				}//if(count > 2)_end_
			 }// for loop _end_
		}
		
		
		LOG("SerchCard_Ex","return "+rx);
		
		return rx;
	}
	

	/******************************************************************** 
	 * 修改扇区密码 （一扇区一密码）
	 * Sector: sector number, bInDataOrPsw: first 6 bytes are the new key
	 *  
	 ********************************************************************/	
	public int ModifyPSW(int Sector,byte[] bInDataOrPsw)
	{
		// Sends one frame with no retry. Returns 0 on OK, -3 with no device, -2 on a bad checksum,
		// -1 if decoding throws, -4/-5/-6 for USB failures, or else the status byte recv[4].
		// bInDataOrPsw needs at least 6 bytes.
		int count = 1;
		byte[] recv = new byte[8];
		byte rx = 1;
		byte[] bCmpData = new byte[3];
		byte check = 0;
	
		bCmpData[0] = 0x4F;
		bCmpData[1] = 0x4B;
		bCmpData[2] = 0x0A;
		
		
		// The 14-byte frame is built by hand: header, sector at 5, six key bytes at 6..11 and the
		// checksum at 12..13. Its length byte 0x0C counts the 12 bytes before the checksum, the
		// same value make_package gives for 7 payload bytes.
		byte[] data = new byte[12+2];	 
				
		
		if((mContext == null) || (g_UsbDevice == null ))
		{
			rx = -3;
		}
		else
		{	
				data[0] = 0x1b;
				data[1] = 0x10;
				data[2] = (byte)CMD_MODIFYPWD_SECTOR;
				data[3] = 0x00;
				data[4] = 0x0c;
				data[5] = (byte)(Sector&0xFF);
				
				for(int i=0;i<6;i++)
					data[6+i] = bInDataOrPsw[i];
				int get_sum = get_check_num(data,data.length-2);
				
				data[2+10] = (byte)((get_sum&0xff00)>>8);
				data[2+10+1] = (byte)(get_sum&0xff);
				
				data = hid_package_add(data);
				recv = new byte[64];
				// The wrapped frame is 16 bytes, so this logs only its first 14.
				LOG("ModifyPSW","SendData "+this.bytesToHexString(data, 14));
				count = print_Hid_Ret(mContext,g_UsbDevice,data,recv); 
				LOG("ModifyPSW","GetData "+this.bytesToHexString(recv, count)+" size:"+count);
				if(count > 2)
				{
					try{
						
						count = Hid_GetBuff(recv,count);
						check = (byte)ResultChecksum(recv,count);
						if(check == 0)
						{
							byte bOK[] = new byte[3];
							String strOK = "";
							
							bOK[0] = recv[0];
							bOK[1] = recv[1];
							bOK[2] = 0x0a;
							try {
								strOK = new String(bOK,"utf-8");
								String strData = new String(bCmpData,"utf-8");
								
								if(strOK.equals(strData))
									rx = 0;//OK
								else
									rx = recv[4];
								
							} catch (IOException e) {
								e.printStackTrace();
								rx = -1;
							}
							
						}else
							rx = -2;
					}catch (Exception e) 
					{
					    e.printStackTrace();
					    rx = -1;
					} 
				}else
				{
					if(count == -1)
						rx = -4;
					else if(count == -2)
						rx = -5;
					else
						rx = -6;
					
				} 
				
		}//if((mContext == null) || (g_UsbDevice == null) )_end_
		LOG("ModifyPSW","return "+rx);
		
		return rx;
	}
	/************************************************************** 
	 * 设置扇区密码（一扇区一密码）
	 * Sector and key_mode are not sent to the reader
	 * inKeyData first 6 bytes key data 
	 *   
	 ***************************************************************/ 
	public int LoadPSW(int key_mode,int Sector, byte[] inKeyData)
	{
		// Return codes are the same as in ModifyPSW. inKeyData needs at least 6 bytes.
		int count = 1;
		byte[] recv = new byte[3];
		byte rx = 1;
		byte[] bCmpData = new byte[3];
		byte check = 0;
	
		bCmpData[0] = 0x4F;
		bCmpData[1] = 0x4B;
		bCmpData[2] = 0x0A;
		
		// The 13-byte frame holds the header, the key at 5..10 and the checksum at 11..12. Its
		// length byte 0x0B counts the 11 bytes before the checksum.
		byte[] data = new byte[13];	 
			
		if((mContext == null) || (g_UsbDevice == null ))
		{
			rx = -3;
		}
		else
		{
			data[0] = 0x1B;
			data[1] = 0x10;
			data[2] = (byte)CMD_LOADPWD;
			data[3] = 0x00;
			data[4] = 0x0B;
			data[5] = inKeyData[0];
			data[6] = inKeyData[1];
			data[7] = inKeyData[2];
			data[8] = inKeyData[3];
			data[9] = inKeyData[4];
			data[10] =inKeyData[5];
			
			int get_sum = get_check_num(data,data.length-2);
			
			data[2+9] = (byte)((get_sum&0xff00)>>8);
			data[2+9+1] = (byte)(get_sum&0xff);
			
			data = hid_package_add(data);
			
			recv = new byte[64];
			LOG("LoadPSW","SendData "+this.bytesToHexString(data, 13));
			count = print_Hid_Ret(mContext,g_UsbDevice,data,recv); 
			LOG("LoadPSW","GetData "+this.bytesToHexString(recv, count)+" size:"+count);
			if(count > 2)
			{
				try{
					count = Hid_GetBuff(recv,count);
					check = (byte)ResultChecksum(recv,count);
					if(check == 0)
					{
						byte bOK[] = new byte[3];
						String strOK = "";
						
						bOK[0] = recv[0];
						bOK[1] = recv[1];
						bOK[2] = 0x0a;
						try {
							strOK = new String(bOK,"utf-8");
							String strData = new String(bCmpData,"utf-8");
							
							if(strOK.equals(strData))
								rx = 0;//OK
							else
								rx = recv[4];
							
						} catch (IOException e) {
							e.printStackTrace();
							rx = -1;
						}
					}else
						rx = -2;
				}catch (Exception e) 
				{
				    e.printStackTrace();
				    rx = -1;
				}//try 
			}else
			{
				if(count == -1)
					rx = -4;
				else if(count == -2)
					rx = -5;
				else
					rx = -6;
			}//if(count > 2)
		}//if((mContext == null) || (g_UsbDevice == null) )
		LOG("LoadPSW","return "+rx);
		
		return rx;
	}
	 	
	/**
	 * 
	 * 读前需要校验
	 * 读块<br/>
	 * Read one block, up to 2 tries  
	 * @param Sector Sector of the block 
	 * @param BlockAddr Address of block for reading 
	 * @param OutData Block Data 
	 * @return 0 -success; -3 no device; -2 checksum error; -4/-5/-6 usb error;
	 * otherwise the reader's error code, 12 stops retrying  
	 *   
	 ********************************************************************/
	public int ReadBlock(int Sector,int BlockAddr, byte[] OutData) 
	{
		int count = 1;
		byte[] recv = new byte[64];
		byte rx = -1;
		byte[] bCmpData = new byte[3];
		byte check = 0;
		
		bCmpData[0] = 0x4F;
		bCmpData[1] = 0x4B;
		bCmpData[2] = 0x0A;
		
		// Sector and block are each cut to their low byte, so sector 257 is sent as 1.
		byte[] data = new byte[2];
		
		byte rxCount = 0;
		boolean bReadFlg = true;
		
		if((mContext == null) || (g_UsbDevice == null ))
		{
			rx = -3;
		}
		else
		{
			/******************读卡**********************/
			data[0] = (byte)(Sector&0xFF);
			data[1] = (byte)(BlockAddr&0xFF);
			
			// Two payload bytes give a 9-byte frame with length byte 7, wrapped to 11 bytes.
			data = make_package(CMD_READCARD_BLOCK,data,0,2);
			data = hid_package_add(data);
			do
			{ 
				recv = new byte[64];
				LOG("ReadBlock","SendData "+this.bytesToHexString(data, data.length));
				count = print_Hid_Ret(mContext,g_UsbDevice,data,recv); 
				LOG("ReadBlock","GetData "+this.bytesToHexString(recv, count)+" size:"+count);
				
				if(count > 2)
				{
					try{
						count = Hid_GetBuff(recv,count);
						check = (byte)ResultChecksum(recv,count);
						if(check == 0)
						{
							byte bOK[] = new byte[3];
							String strOK = "";
							
							bOK[0] = recv[0];
							bOK[1] = recv[1];
							bOK[2] = 0x0a;
							try {
								strOK = new String(bOK,"utf-8");
								String strData = new String(bCmpData,"utf-8");
								
								if(strOK.equals(strData))
								{
									
									// recv[3] of the shifted reply is the data length plus 4, and
									// the data starts at offset 4. A value of 20 copies 16 bytes,
									// while a value below 5 copies nothing yet still returns 0.
									// OutData must be large enough for the copy.
									int iLen = recv[3] - 4;
									rx = 0;
									for(int m = 0;m<iLen;m++)
									{
										OutData[m] = recv[m+4];
									}
									
									bReadFlg = false;//stop read
								}else
								{
									rx = recv[4];
								}
								
								// Success or status 12 ends the loop. Any other outcome gets one
								// more try after 500 ms.
								if(rx == 0x0C)//返回12，结束读
								{
									bReadFlg = false;
								}
								
							} catch (IOException e) {
								e.printStackTrace();
							}
							
		
						}else
							rx = -2;
					}catch (Exception e) 
					{
					    e.printStackTrace();
					} 
				}else
				{
					if(count == -1)
						rx = -4;
					else if(count == -2)
						rx = -5;
					else
						rx = -6;
					
				}
				
				// rxCount caps the loop at two tries, and the pause runs only between them, never
				// after the last.
				rxCount ++;
				
				if(rxCount >= 2)
					bReadFlg = false;
				else if(bReadFlg)
					Thread_loop(500);
			}while(bReadFlg);
		
		}//if

		LOG("ReadBlock","return "+rx);
		
		return rx;
	}
	
	

	/**
	 * 
	 * 写前需要校验
	 * 写块, up to 2 tries <br/>
	 * 0:写数据成功， <br/>
	 * -4: InData is null; -3 no device; -2 checksum error; -4/-5/-6 usb error <br/>
	 * otherwise the reader's error code, 12 stops retrying <br/>
	 */
	public int WriteBlock(int Sector,int BlockAddr, byte[] InData)
	{
		int count = 1;
		byte[] recv = new byte[8];
		byte rx = -1;
		byte[] bCmpData = new byte[3];
		byte check = 0;
		
		boolean bWriteFlg = true;
		bCmpData[0] = 0x4F;
		bCmpData[1] = 0x4B;
		bCmpData[2] = 0x0A;
		
		// The 18-byte payload is sector, block and 16 data bytes. InData shorter than 16 bytes
		// leaves the rest zero; longer InData is cut at 16.
		byte[] data = new byte[16+2];
				
		if(InData == null)
		{
			rx = -4;
		}else if((mContext == null) || (g_UsbDevice == null ))
		{
			rx = -3;
		}else
		{
		/**************写卡*********************/
        int i=0;
        int tryCount = 0;
        data[0] =(byte)(Sector&0xFF);
        data[1] =(byte)(BlockAddr&0xFF);
        while(i<16&&i<InData.length)
        {
        	data[i+2] = InData[i];
        	i++;
        }
        // 18 payload bytes give a 25-byte frame with length byte 23, which becomes 27 bytes after
        // wrapping.
        data = make_package(CMD_WRITECARD_BLOCK,data,0,data.length);
		data = hid_package_add(data);
        do{	
			recv = new byte[64];
			LOG("WriteBlock","SendData "+this.bytesToHexString(data, data.length));
			count = print_Hid_Ret(mContext,g_UsbDevice,data,recv); 
			LOG("WriteBlock","GetData "+this.bytesToHexString(recv, count)+" size:"+count);
				 
			if(count > 2)
			{
				try{
					count = Hid_GetBuff(recv,count);
					check = (byte)ResultChecksum(recv,count);
					if(check == 0)
					{
						byte bOK[] = new byte[3];
						String strOK = "";
						
						bOK[0] = recv[0];
						bOK[1] = recv[1];
						bOK[2] = 0x0a;
						try {
							strOK = new String(bOK,"utf-8");
							String strData = new String(bCmpData,"utf-8");
							
							if(strOK.equals(strData))
							{
								 rx = 0;//OK
								 bWriteFlg = false;
							}
							else
								rx = recv[4];
							
							// As in ReadBlock, status 12 stops the retries.
							if(rx == 0x0C)
							{
								bWriteFlg = false;
							}
							
						} catch (IOException e) {
							e.printStackTrace();
						}
		
					}else
						rx = -2;
				}catch (Exception e) 
				{
				    e.printStackTrace();
				} 
			}else
			{
				if(count == -1)
					rx = -4;
				else if(count == -2)
					rx = -5;
				else
					rx = -6;	
			}//if(count > 2)
			
			// Two tries at most, with the 500 ms pause only before the second.
			tryCount++;
			
			if(tryCount >= 2)
				bWriteFlg = false;
			else if(bWriteFlg)
				Thread_loop(500);
		}while(bWriteFlg);
		}//if
		
		LOG("WriteBlock","return "+rx);
		
		return rx;
	}
	

	/******************************************************************* 
	 *  0 > 成功  
	 *  -1 设置出错  
	 ********************************************************************/	
	public int	Buzzer()
	{
		// Returns 0 whenever the exchange succeeds, whatever the reader answered, because no
		// checksum or marker test is made. A failed exchange returns print_Hid_Ret's -1, -2 or -3,
		// and the -1 default also covers no device.
		int	count = 1;
		byte[] recv = null;
		byte rx = -1;
		
		byte[] data = new byte[2];
		data[0] = 0x00;
		data[1] = 100;

		data = make_package(CMD_SOUND,data,0,data.length);
		data = hid_package_add(data);
		recv = new byte[64];
		if((mContext != null) && (g_UsbDevice != null ))
		{
			LOG("Buzzer","SendData "+this.bytesToHexString(data, data.length));
			count = print_Hid_Ret(mContext,g_UsbDevice,data,recv);
			if(count >= 0)
				rx = 0;
			else
				rx = (byte)count;
		}
		
		return rx;
	}
	
	
	/**********************************************************************
	 * 私有函数
	 * 
	 **********************************************************************/
	 private boolean	GetUsbPermission( UsbDevice dev )
	 {
		 // Returns whether permission is held at the moment it returns. requestPermission only
		 // starts the user prompt and does not wait, so the first call for an unapproved device
		 // returns false.
		 Context		context 				= mContext;
		 UsbManager		UsbMan 					= null;
		 
	     /*@get Permission*/
		 Intent intent = new Intent();
		 intent.addCategory("com.android.example.USB_PERMISSION");
		 intent.addCategory("android.intent.action.MEDIA_MOUNTED");
		 intent.addCategory("android.intent.action.MEDIA_UNMOUNTED");
		 // Nothing receives the result, since a later call checks again, so the intent stays
		 // immutable; newer Android releases refuse one that names no mutability.
		 PendingIntent mPermissionIntent = PendingIntent.getBroadcast(context,0, intent, PendingIntent.FLAG_IMMUTABLE);
         // 用户请求权限
         UsbMan = (UsbManager) context.getSystemService(Context.USB_SERVICE);
         UsbMan.hasPermission(dev);
         if (UsbMan.hasPermission(dev)) 
         {
        	 ; //已经获取到用户权限
         }
         else 
         {
        	 UsbMan.requestPermission(dev, mPermissionIntent);
         }
         
         return UsbMan.hasPermission(dev);
	 }
	 /**
	      * Write the USB DATA
	       * @param _context
	       * @param usbDevice
	       * @param printString,发送的数据
	       * @param recv,读取返回的数据
	       * @return > 0 返回长度,< 0 没有读取到数据
	       */
	 private int	print_Hid_Ret(Context _context,UsbDevice usbDevice, byte[] printString,byte[] recv) 
	{
	    	// Opens a connection for this one exchange and closes it after the transfers. Returns
	    	// the received byte count, the send result when recv is null, -1 if sending fails, -2
	    	// if reading fails, and -3 when the device can't be opened, has no HID interface, the
	    	// claim throws or any exception occurs.
	    	UsbDeviceConnection usbDeviceConnection = null;
	    	UsbManager		UsbMag = null;
	    	UsbInterface	usbInterface = null;
	    	int			iSuc = 0;
	    	int 		intf;
	    	byte[] 		buff = new byte[1024];
	    	
	        try
	        {  
	        	UsbMag =(UsbManager)_context.getSystemService(Context.USB_SERVICE);
	        	usbDeviceConnection = UsbMag.openDevice(usbDevice);
	        	if (null != usbDeviceConnection) 
                {
		            int InterfaceCount = usbDevice.getInterfaceCount();
		            
		            /**
           			 * all interface and find the interface class = 3 (HID)
           			 */
            		for(intf=0; intf<InterfaceCount; intf++)
            		{
            			if(usbDevice.getInterface(intf).getInterfaceClass() == UsbConstants.USB_CLASS_HID)
            			{
            				break;
            			}
            		}
		            // intf still equals InterfaceCount only when no interface has the HID class.
		            if(intf == InterfaceCount) return -3;
		            usbInterface = usbDevice.getInterface(intf);
		            
		  			try
		  			{
		  				// Claimed with force, which detaches any kernel driver bound to the
		  				// interface.
		  				usbDeviceConnection.claimInterface(usbInterface, true);
		  				iSuc = 0;
		  			}catch (NullPointerException e)
		  			{
		  				e.printStackTrace();
		  				iSuc = -3;
		  			}
		  	          
		  			if (0 == iSuc && null != printString && printString.length > 0)
		  			{
		  	          
		  	        	  int ret = 0;
		  	        	  
		  	                // Issues a HID GET_REPORT (0xA1, request 0x01) into the 1 KB scratch
		  	                // buffer with a 10 ms timeout before sending. Neither its data nor its
		  	                // result is used afterwards.
		  	                ret = usbDeviceConnection.controlTransfer(0xa1, 01, 0x0301, intf, buff, 0x0400,10);
	    	            	Log.i("print_Hid_Ret", "printString:" + bytesToHexString(printString,printString.length) + " size:" + printString.length);
		  	                // SET_REPORT (0x21, request 0x09) sends the whole wrapped frame with
		  	                // the same wValue and the interface number as wIndex, allowing 1 s.
		  	                ret = usbDeviceConnection.controlTransfer(0x21, 0x09, 0x0301, intf, printString, printString.length,1000);
	    	                Log.i("print_Hid_Send:", "" + ret);
	    	                
	    	                if(ret < 0)
	    	                {
	    	                	Log.e("print_Hid_Ret", "usb send fail!");
	    	                	iSuc = -1;
	    	                }
	    	                else if(recv != null)
	    	                {
	    	                	// The reply is read with GET_REPORT into recv, up to recv.length
	    	                	// bytes within 1 s. A non-negative result is returned as the
	    	                	// count.
	    	                	ret = usbDeviceConnection.controlTransfer(0xa1, 01, 0x0301, intf, recv, recv.length,1000);
	    	                	Log.i("print_Hid_Ret:", "" + ret);
	    	                	// Logs the reply only when its first byte is neither 0x00 nor
	    	                	// 0xFF.
	    	                	if(recv[0]!=0x00 &&  recv[0]!=-1)
	    	                		Log.i("print_Hid_Ret", "printString_Ret:" + bytesToHexString(recv,ret) + " size:" + ret);
	    	                	if(ret < 0)
	    	                		iSuc = -2;
	    	                	else
	    	                		iSuc = ret;
	    	                }
	    	                else
	    	                {
	    	                	iSuc = ret;
	    	                }
		  			}
                    usbDeviceConnection.close();
                }
                else
                {
                	iSuc = -3;
                }
	        }
	        catch(Exception e)
	        {
	        	Log.e("print_Hid_Ret", "usb send Exception!");
	        	iSuc = -3;
	        }
	        return iSuc;
	}
	
	/**
	 * Tags output as Longfly_RF_Hid-strKey, for example Longfly_RF_Hid-ReadBlock.
	 */
	private void LOG(String strKey,String strContent)
	{
		if(g_bDebugFlg == true)
		{
			String tag ="Longfly_RF_Hid"+"-"+strKey;
			Lf_rf_log.e( tag, strContent);
		}
	}

	/**
	 * Writes two lowercase hex digits per byte with no separator, so {0x0A, 0xFF} gives 0aff.
	 * Returns null for a null or empty array. A size of 0 or beyond the array prints the whole
	 * array, and a negative size, such as a failed count from print_Hid_Ret, gives an empty
	 * string.
	 */
	private String bytesToHexString(byte[] src,int size) 
	{  
		StringBuilder stringBuilder = new StringBuilder("");  
	    if (src == null || src.length <= 0) {  
	        return null;  
	    }  
	
	    if(size == 0 || size > src.length)
	    	size = src.length;
	    
	    for (int i = 0; i < size; i++) {  
	        int v = src[i] & 0xFF;  
	        String hv = Integer.toHexString(v);  
	        if (hv.length() < 2) {  
	            stringBuilder.append(0);  
	        }  
	        stringBuilder.append(hv);  
	    }  
	    return stringBuilder.toString();  
	} 

}
