/*
 * Static logger that sends tagged messages to Android logcat and appends each one, with a
 * millisecond timestamp and level letter, to a text file per day under a fixed directory. LogInit
 * must run before any other call. It creates the lock that every file write and delete takes, sets
 * both formatters to GMT+08:00, creates the directory and removes the file from three days back.
 * The lock is acquired with a three-second timeout, and every format call on the shared
 * SimpleDateFormat instances happens while it is held.
 */
package com.example.longfly_sdk_rf;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Lf_rf_log {
    private static char LOG_TYPE = 'v';
    private static Boolean LOG_WRITE_TO_FILE = true;// 是否写到日志文件里面
    /**
     * Starts equal to LOG_WRITE_TO_FILE (true); LogInit then sets the two switches independently.
     */
    private static Boolean LOG_SWITCH = LOG_WRITE_TO_FILE;// 日志输出开关
    private static int SDCARD_LOG_FILE_SAVE_DAYS = 3;// sd卡中日志文件的最多保存天数
    private static String LOGFILENAME = "RfLog.txt";// 本类输出的日志文件名称
    private static String LOG_PATH_SDCARD_DIR = "/mnt/sdcard/RF";// 日志文件在sdcard中的路径
    /**
     * SimpleDateFormat keeps mutable state, which is why writeLogtoFile and delFile only call
     * format on these while holding myTimeLock.
     */
    private static SimpleDateFormat LogSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");// 日志的输出格式
    private static SimpleDateFormat logfile = new SimpleDateFormat("yyyy-MM-dd");// 日志文件格式
    /**
     * Stays null until LogInit runs, so any file write or delFile must come after LogInit.
     */
    private static java.util.concurrent.locks.ReentrantLock myTimeLock = null;

    /**
     * Goes only to the file, tagged 'e', and ignores both switches.
     */
    public static void write(String tag, String msg) {
        writeLogtoFile(String.valueOf('e'), tag, msg);
    }

    public static void w(String tag, String msg) {// 警告信息
        log(tag, msg, 'w');
    }

    /**
     * Reaches logcat and the file whatever LOG_SWITCH and LOG_WRITE_TO_FILE are set to.
     */
    public static void e(String tag, String msg) { // 错误信息
        android.util.Log.e(tag, msg);
        writeLogtoFile(String.valueOf('e'), tag, msg);
    }

    public static void d(String tag, String msg) {// 调试信息
        log(tag, msg, 'd');
    }

    public static void i(String tag, String msg) {// 信息
        log(tag, msg, 'i');
    }

    public static void v(String tag, String msg) {
        log(tag, msg, 'v');
    }

    /**
     * Level 'e' is skipped here because e() prints to logcat itself, and any other unknown letter
     * falls through to verbose. The file copy depends only on LOG_WRITE_TO_FILE, not on
     * LOG_SWITCH.
     */
    private static void log(String tag, String msg, char level) {
        if (LOG_SWITCH) {
            if ('i' == level) {
                android.util.Log.i(tag, msg);
            } else if ('e' != level) { // 错误级别不在此输出
                if ('w' == level) {
                    android.util.Log.w(tag, msg);
                } else if ('d' == level) {
                    android.util.Log.d(tag, msg);
                } else {
                    android.util.Log.v(tag, msg);
                }
            }
        }
        if (LOG_WRITE_TO_FILE) {
            writeLogtoFile(String.valueOf(level), tag, msg);
        }
    }

    private static void writeLogtoFile(String mylogtype, String tag, String text) {// 新建或打开日志文件
        try {
            // If the lock is not obtained within three seconds, the message is dropped after the
            // timeout is reported through e().
            if (!myTimeLock.tryLock(3, java.util.concurrent.TimeUnit.SECONDS)) {
                e("writeLogtoFile", "GetLock Time Out");
                return;
            }
            try {
                Date nowtime = new Date();
                // The file name comes from the date alone, so messages at 23:59 and 00:01
                // GMT+08:00 land in two different files.
                String needWriteFiel = logfile.format(nowtime);
                String needWriteMessage = LogSdf.format(nowtime) + " "
                        + mylogtype + " " + tag + " " + text;
                // The date and RfLog.txt are joined with no separator, giving a name of the form
                // yyyy-MM-ddRfLog.txt inside LOG_PATH_SDCARD_DIR.
                File file = new File(LOG_PATH_SDCARD_DIR, "/" + needWriteFiel
                        + LOGFILENAME);
                // The file is opened in append mode and closed again for every message, so each
                // call adds exactly one line.
                FileWriter filerWriter = new FileWriter(file, true);// 后面这个参数代表是不是要接上文件中原来的数据，不进行覆盖
                BufferedWriter bufWriter = new BufferedWriter(filerWriter);
                bufWriter.write(needWriteMessage);
                bufWriter.newLine();
                bufWriter.close();
                filerWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                myTimeLock.unlock();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public static void delFile() {// 删除日志文件
        try {
            if (!myTimeLock.tryLock(3, java.util.concurrent.TimeUnit.SECONDS)) {
                e("delFile", "GetLock Time Out");
                return;
            }
            try {
                // Only the single file dated exactly SDCARD_LOG_FILE_SAVE_DAYS days before today
                // is removed.
                String needDelFiel = logfile.format(getDateBefore());
                File file = new File(LOG_PATH_SDCARD_DIR, "/" + needDelFiel
                        + LOGFILENAME);
                if (file.exists()) {
                    file.delete();
                }
            } finally {
                myTimeLock.unlock();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private static Date getDateBefore() {// 得到当前日期往前保存天数的日期
        Date nowtime = new Date();
        Calendar now = Calendar.getInstance();
        now.setTime(nowtime);
        // Calendar is lenient here, so day 2 minus 3 gives -1, which resolves to the
        // second-to-last day of the previous month.
        now.set(Calendar.DATE, now.get(Calendar.DATE)
                - SDCARD_LOG_FILE_SAVE_DAYS);
        return now.getTime();
    }

    /*参数1：日志输出开关,参数2：日志写入文件开关*/
    public static void LogInit(Boolean logSwitch, Boolean writeToFile) {
        myTimeLock = new java.util.concurrent.locks.ReentrantLock();
        // Fixing the zone makes file names and timestamps follow GMT+08:00 rather than the
        // device's own zone.
        logfile.setTimeZone(java.util.TimeZone.getTimeZone("GMT+08:00"));/*设置时区*/
        LogSdf.setTimeZone(java.util.TimeZone.getTimeZone("GMT+08:00"));/*设置时区*/
        LOG_SWITCH = logSwitch;
        LOG_WRITE_TO_FILE = writeToFile;
        // FileWriter does not create missing parent directories, so the directory has to exist
        // before any write.
        DirIsExists();
        delFile();/*清除无用的日志文件*/
    }

    /*目录不存在则创建*/
    private static void DirIsExists(){
        File tDir = new File(LOG_PATH_SDCARD_DIR);
        if(!tDir.exists()) {
            tDir.mkdirs();
        }
    }

}
