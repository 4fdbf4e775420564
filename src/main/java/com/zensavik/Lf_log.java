/*
 * Static logger that mirrors messages to logcat and appends them to per-day text files under a
 * fixed directory. It also keeps a separate calibration log, two version files and a usage file.
 * Every file operation waits up to three seconds for one shared ReentrantLock, and on timeout the
 * work is dropped and a notice goes through e(). LogInit must run first because it creates that
 * lock; until then each locked method throws NullPointerException.
 */
package com.zensavik;

import android.annotation.SuppressLint;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

@SuppressLint("SimpleDateFormat")
public class Lf_log {
	// 日志开关，调试时为true.发布时设为false
	private static char LOG_TYPE = 'v';
	/**
	 * Gates only logcat output in log(); file output is gated by LOG_WRITE_TO_FILE, and LogInit
	 * sets both.
	 */
	private static Boolean LOG_SWITCH = true;
	private static Boolean LOG_WRITE_TO_FILE = true;
	/**
	 * delFile removes only the daily file dated exactly this many days back.
	 */
	private static int SDCARD_LOG_FILE_SAVE_DAYS = 7;
	private static String LOGFILENAME = "Log.txt";
	private static String LOGFILENAME_BIAODING = "BDLog.txt";
	private static String VERFILENAME_SDK = "version_sdk.txt";
	private static String VERFILENAME_SCALE = "version_scale.txt";
	private static String LOGFILENAME_SET_USE = "scale_use.txt";
	private static String LOG_PATH_SDCARD_DIR = "/mnt/sdcard/Scale";
	/**
	 * SimpleDateFormat is not thread-safe; every format call on these two formatters happens while
	 * myTimeLock is held.
	 */
	private static SimpleDateFormat LogSdf = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss:SSS");// 日志的输出格式
	private static SimpleDateFormat logfile = new SimpleDateFormat("yyyy-MM-dd");// 日志文件格式

	/**
	 * Null until LogInit creates it.
	 */
	private static ReentrantLock myTimeLock=null;
	// log.v输出所有，d输出部分,i输出一些比较重要的信息,w则只输出警告和错误
	public static void write(String tag, String msg) {
		// Goes to the file even when LOG_WRITE_TO_FILE is false, tagged 'e', with no logcat
		// output.
		writeLogtoFile(String.valueOf('e'), tag, msg);
	}

	public static void w(String tag, String msg) { // 警告信息
		log(tag, msg, 'w');
	}

	public static void e(String tag, String msg) { // 错误信息
		// Ignores both switches: always prints to logcat and always writes to the file.
		Log.e(tag, msg);
		writeLogtoFile(String.valueOf('e'), tag, msg);
	}

	public static void d(String tag, String msg) {// 调试信息
		log(tag, msg, 'd');
	}

	public static void i(String tag, String msg) {// 提示信息
		log(tag, msg, 'i');
	}

	public static void v(String tag, String msg) {
		log(tag, msg, 'v');
	}

	/**
	 * The type char is written as given into the single undated calibration file.
	 */
	public static void BD(String tag, String msg,char type){
		writeBDLogtoFile(String.valueOf(type), tag, msg);
	}

	/**
	 * Any level other than i, e, w or d falls back to Log.v.
	 */
	private static void log(String tag, String msg, char level) {
		if (LOG_SWITCH) {
			if ('i' == level) {
				Log.i(tag, msg);
			} else if ('e' == level) {
				// 'e' 级别不输出到logcat
			} else if ('w' == level) {
				Log.w(tag, msg);
			} else if ('d' == level) {
				Log.d(tag, msg);
			} else {
				Log.v(tag, msg);
			}
		}
		if (LOG_WRITE_TO_FILE)
			writeLogtoFile(String.valueOf(level), tag, msg);
	}

	private static void writeLogtoFile(String mylogtype, String tag, String msg) {// 新建或打开日志文件
		try {
			// ReentrantLock lets a thread that already holds the lock take it again without
			// waiting.
			if(myTimeLock.tryLock(3, TimeUnit.SECONDS))
			{
				try {
					Date nowtime = new Date();
					// The file name is chosen per message from the GMT+08:00 date, so entries move
					// to the next day's file at midnight at that offset. The name is the
					// yyyy-MM-dd date followed by Log.txt.
					String needWriteFiel = logfile.format(nowtime);
					String needWriteMessage = LogSdf.format(nowtime) + " "
							+ mylogtype + " " + tag + " " + msg;
					// The leading slash in the child name still resolves inside
					// LOG_PATH_SDCARD_DIR.
					File myCaptureFile = new File(LOG_PATH_SDCARD_DIR, "/"
							+ needWriteFiel + LOGFILENAME);
					// Append mode; try-with-resources flushes and closes both writers before the
					// lock is released.
					try (FileWriter filerWriter = new FileWriter(myCaptureFile, true);
							BufferedWriter bufWriter = new BufferedWriter(filerWriter)) {
						bufWriter.write(needWriteMessage);
						bufWriter.newLine();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}finally {
					// Unlocking in finally keeps an IOException from leaving the lock held.
					myTimeLock.unlock();
				}
			}
			else
			{
				// e() waits on the same lock again before it writes this notice.
				Lf_log.e("writeLogtoFile","GetLock Time Out");
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private static void writeBDLogtoFile(String logtype, String tag, String msg){
		try {
			if(myTimeLock.tryLock(3, TimeUnit.SECONDS))
			{
				try {
					Date nowtime = new Date();
					String needWriteMessage = LogSdf.format(nowtime) + " "
							+ logtype + " " + tag + " " + msg;
					// This file has no date in its name and keeps growing until delFile finds it
					// over 30 MiB.
					File myCaptureFile = new File(LOG_PATH_SDCARD_DIR, "/"
							 + LOGFILENAME_BIAODING);

					try (FileWriter filerWriter = new FileWriter(myCaptureFile, true);
							BufferedWriter bufWriter = new BufferedWriter(filerWriter)) {
						bufWriter.write(needWriteMessage);
						bufWriter.newLine();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}finally {
					myTimeLock.unlock();
				}
			}
			else
			{

				Lf_log.e("writeBDLogtoFile","GetLock Time Out");
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public static void WriteVersionFile(int type,String verstr){
		try {
			if(myTimeLock.tryLock(3, TimeUnit.SECONDS))
			{
				try {
					File myFile;
					// Type 0 selects the SDK version file; any other value selects the scale
					// version file.
					if(type==0)
						 myFile = new File(LOG_PATH_SDCARD_DIR, "/"
								+ VERFILENAME_SDK);
					else
						 myFile = new File(LOG_PATH_SDCARD_DIR, "/"
								+ VERFILENAME_SCALE);

					boolean needwrite=false;
					if (myFile.exists()) {
						FileReader reader = new FileReader(myFile);
						// One read of at most 100 chars, so a stored version longer than that
						// never compares equal and is rewritten on every call.
						char[] rdMess = new char[100];
						int rdNum = 0;
						rdNum = reader.read(rdMess);
						if (rdNum > 0 && String.valueOf(Arrays.copyOf(rdMess, rdNum)).equals(verstr)) {
							Lf_log.e("WriteVersionFile", "1");
							needwrite = false;
						} else
							needwrite = true;
						reader.close();
					} else
						needwrite = true;
					// A null verstr is never written, even though equals(null) leaves needwrite
					// true.
					if (needwrite && verstr != null) {
						Lf_log.e("WriteVersionFile", "2");
						// false opens the file in overwrite mode, replacing the previous version.
						FileWriter filerWriter = new FileWriter(myFile, false);
						filerWriter.write(verstr);
						filerWriter.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}finally {
					myTimeLock.unlock();
				}
			}
			else
			{

				Lf_log.e("WriteVersionFile","GetLock Time Out");
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	public static void WriteScaleUseFile(String Mess){
		try {
			if(myTimeLock.tryLock(3, TimeUnit.SECONDS))
			{
				try {
					File myFile = new File(LOG_PATH_SDCARD_DIR, "/"
							+ LOGFILENAME_SET_USE);
					Lf_log.e("WriteScaleUseFile", "2");
					// Each call replaces the whole usage file with Mess.
					FileWriter filerWriter = new FileWriter(myFile, false);
					filerWriter.write(Mess);
					filerWriter.close();
				} catch (IOException e) {
					e.printStackTrace();
				}finally {
					myTimeLock.unlock();
				}
			}
			else
			{
				Lf_log.e("WriteScaleUseFile","GetLock Time Out");
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	public static void DelScaleUseFile(){
		try {
			if(myTimeLock.tryLock(3, TimeUnit.SECONDS))
			{
				try {
					// Built by concatenation, but it names the same file as the other usage-file
					// methods.
					File file = new File(LOG_PATH_SDCARD_DIR+"/"+LOGFILENAME_SET_USE);
					if (file.exists()) {
						file.delete();
					}
				}finally {
					myTimeLock.unlock();
				}
			}
			else
			{
				Lf_log.e("DelScaleUseFile","GetLock Time Out");
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns at most the first 100 chars of the usage file. Returns null when the file is missing
	 * or empty, when reading fails or when the lock times out.
	 */
	public static String ReadScaleUseFile(){
		try {
			if(myTimeLock.tryLock(3, TimeUnit.SECONDS))
			{
				try {
					File myFile = new File(LOG_PATH_SDCARD_DIR, "/"
							+ LOGFILENAME_SET_USE);
					if(myFile.exists()){
						FileReader reader = new FileReader(myFile);
						 char[] rdMess = new char[100];
						 int rdNum = 0;
						 rdNum = reader.read(rdMess);
						 reader.close();
						 if(rdNum>0)
							return String.valueOf(Arrays.copyOf(rdMess, rdNum));
						else
							return null;
					}else
						return null;
				} catch (IOException e) {
					e.printStackTrace();
				}finally {
					myTimeLock.unlock();
				}
			}
			else
			{
				Lf_log.e("ReadScaleUseFile","GetLock Time Out");
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Only one dated file is removed per call, so a file from a day on which this method did not
	 * run stays on disk.
	 */
	public static void delFile() {// 删除日志文件
		try {
			if(myTimeLock.tryLock(3, TimeUnit.SECONDS))
			{
				try {
					String needDelFiel = logfile.format(getDateBefore());
					File file = new File(LOG_PATH_SDCARD_DIR, "/"
							+ needDelFiel + LOGFILENAME);
					if (file.exists()) {
						file.delete();
					}
					File file2 = new File(LOG_PATH_SDCARD_DIR, "/"
							+ LOGFILENAME_BIAODING);
					// 30 * 1024 * 1024 = 31,457,280 bytes; above that the whole calibration file
					// is deleted, not trimmed.
					if (file2.exists() && file2.length()>30*1024*1024) {
						file2.delete();
					}
				}finally {
					myTimeLock.unlock();
				}
			}
			else
			{
				Lf_log.e("delFile","GetLock Time Out");
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private static Date getDateBefore() {
		Date nowtime = new Date();
		Calendar now = Calendar.getInstance();
		now.setTime(nowtime);
		// Calendar is lenient by default, so a negative day rolls into the previous month: day 3
		// minus 7 gives day 27 when that month has 31 days.
		now.set(Calendar.DATE, now.get(Calendar.DATE)
				- SDCARD_LOG_FILE_SAVE_DAYS);
		return now.getTime();
	}

	public static void LogInit(Boolean bLog,Boolean bWriteFile){
		// Each call replaces any earlier lock with a new one.
		myTimeLock=new ReentrantLock();
		// The fixed offset keeps file names and timestamps independent of the device's time zone.
		logfile.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
		LogSdf.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
		LOG_SWITCH=bLog;
		LOG_WRITE_TO_FILE=bWriteFile;
		// The directory must exist before delFile or any writer runs, since FileWriter does not
		// create missing parent directories.
		DirIsExists();
		delFile();
	}

	private static void DirIsExists(){
		File mFile=new File(LOG_PATH_SDCARD_DIR);
		if(!mFile.exists()) {
			// mkdirs also creates missing parents; its result is not checked.
			mFile.mkdirs();
		}
	}
}
