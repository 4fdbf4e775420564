package com.zensavik;

import android.content.Context;
import android.os.Handler;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cn.wch.ch34xuartdriver.CH34xUARTDriver;

/**
 * A0 scale on a CH34x USB-UART (the driver in Scale_USB_LoadDrv), 9600 baud, 8N1.
 *
 * Frames, scale to host: one ASCII line each, as long as the scale is on:
 *   W, sign, net (6 digits), ",", tare (6 digits), ",", status (2 hex digits), ",",
 *   capacity in kg (3 digits), CR LF.
 *   "W+001250,000200,01,030\r\n" is net 1.250, tare 0.200, stable, 30 kg capacity.
 *   Net and tare are thousandths of the shown unit. Status bits: 0x01 stable, 0x02 over or under
 *   range; the others are passed on as they come. Other lines are dropped.
 * Commands, host to scale: "T\r\n" tares the load on the pan, "C\r\n" cancels the tare.
 *
 * After each frame the handler gets what = 100 with arg1 the display speed (ms since the previous
 * frame). get_weights_longfly then returns 0 (stable), -1 (moving) or -5 (over or under range),
 * all with the latest frame; -2 before the first frame; -3 when the scale is not open.
 * Order_Tare and Order_Cancel_Tare return 0, -3 when not open, -4 when the write fails.
 */
public class Longfly_Scale {
	private static final String TAG = "Longfly_Scale";
	private static final Pattern FRAME =
			Pattern.compile("W([+-]\\d{6}),(\\d{6}),([0-9A-Fa-f]{2}),(\\d{3})");
	private final Handler handler;
	private volatile CH34xUARTDriver driver;
	private volatile boolean running;
	private Thread reader;
	// net, tare, status, capacity of the latest frame
	private int[] latest;
	private long latestAt;

	public Longfly_Scale(String type, Context context, Handler handler) {
		Lf_log.LogInit(true, false);
		this.handler = handler;
		CH34xUARTDriver d = "USB".equals(type) ? Scale_USB_LoadDrv.driver : null;
		driver = d;
		if (d == null || !d.isConnected()) {
			Lf_log.w(TAG, "no open CH34x driver for " + type);
			return;
		}
		// A UART that cannot be set up is closed, so the driver reports not connected.
		if (!d.SetConfig(9600, (byte) 8, (byte) 1, (byte) 0, (byte) 0)) {
			Lf_log.w(TAG, "UART setup failed");
			d.CloseDevice();
			return;
		}
		running = true;
		reader = new Thread(() -> read(d), TAG);
		reader.start();
		Lf_log.i(TAG, "reading the A0 scale");
	}

	private void read(CH34xUARTDriver d) {
		byte[] buffer = new byte[64];
		StringBuilder line = new StringBuilder();
		// Ends when the driver closes, as it does when the adapter is unplugged.
		while (running && d.isConnected()) {
			int n = d.ReadData(buffer, buffer.length);
			for (int i = 0; i < n; i++) {
				char c = (char) (buffer[i] & 0xFF);
				if (c == '\n') {
					frame(line.toString());
					line.setLength(0);
				} else if (c != '\r' && line.length() < 64) {
					line.append(c);
				}
			}
		}
	}

	private void frame(String text) {
		Matcher m = FRAME.matcher(text);
		if (!m.matches()) {
			Lf_log.w(TAG, "dropped: " + text);
			return;
		}
		int speed;
		synchronized (this) {
			long now = System.currentTimeMillis();
			speed = latestAt == 0 ? 0 : (int) (now - latestAt);
			latestAt = now;
			latest = new int[] {Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
					Integer.parseInt(m.group(3), 16), Integer.parseInt(m.group(4))};
		}
		handler.obtainMessage(100, speed, 0).sendToTarget();
	}

	public synchronized int get_weights_longfly(int[] net, int[] tare, int[] status, int[] maxKg) {
		if (!running) return -3;
		if (latest == null) return -2;
		net[0] = latest[0];
		tare[0] = latest[1];
		status[0] = latest[2];
		maxKg[0] = latest[3];
		if ((latest[2] & 0x02) != 0) return -5;
		return (latest[2] & 0x01) != 0 ? 0 : -1;
	}

	public int Order_Tare() {
		return send("T");
	}

	public int Order_Cancel_Tare() {
		return send("C");
	}

	private int send(String command) {
		CH34xUARTDriver d = driver;
		if (!running || d == null) return -3;
		byte[] bytes = (command + "\r\n").getBytes(StandardCharsets.US_ASCII);
		Lf_log.i(TAG, "command " + command);
		return d.WriteData(bytes, bytes.length) == bytes.length ? 0 : -4;
	}

	public void stop() {
		CH34xUARTDriver d = driver;
		driver = null;
		running = false;
		if (d != null) d.CloseDevice();
		try {
			if (reader != null) reader.join(1000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		Lf_log.i(TAG, "stopped");
	}
}
