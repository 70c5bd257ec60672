/*
 * Drives a serial device at 38400 baud as a DeviceDriver. init opens the port named by
 * setDeviceName and starts a background thread that reads into a shared buffer. recvData polls
 * that buffer, sendData writes straight to the port, and stop ends the read loop and closes the
 * streams. The reader thread and getData synchronize on the driver instance to pass bytes between
 * them. initNoThread opens the port without starting the reader, leaving reads to recvData2, which
 * reads the stream directly.
 */
package cz.calnora;

import android.com.portablepowerbankctrldemo.SerialPort;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

import sk.meldelor.ekasa.chdu.DeviceDriver;

public class DeviceDriverSerial extends DeviceDriver {

	private SerialPort serialPort; 
	private OutputStream outputStream;
	private InputStream inputStream;
	private Thread readSerialDataThread;
	private String deviceName;
	private boolean shouldRun = true;
	/**
	 * Bytes gathered by the reader thread, with len counting those not yet taken by getData; both
	 * are guarded by this instance's monitor.
	 */
	private byte[] buffer = new byte[1024];
	private int len = 0;
	
	private void dumpData(String info, byte[] data, int len) {
		StringBuffer hexa = new StringBuffer();
		for (int i = 0; i < len; i++) {
			hexa.append(String.format("%02X ", data[i]));
		}
		hexa.append(": ");
		for (int i = 0; i < len; i++) {
			int val = (int) data[i] & 0xFF;
			if (val >= 0x20) {
				hexa.append(String.format("%c ", val));
			} else {
				hexa.append(String.format(". "));
			}
		}
		String strLen = String.format("%4dB : ", len);
		System.out.println(info + strLen + hexa.toString());
	}
	
	/**
	 * Takes everything buffered so far in one call and resets the count, so each received byte is
	 * returned only once; inBuff must hold at least len bytes.
	 */
	private synchronized int getData(byte[] inBuff) {
		int qty = 0;
		if (len > 0) {
			qty = len;
			System.arraycopy(buffer, 0, inBuff, 0, qty);
			len = 0;
		}
		return qty;
	}
	
	private void startThread() {
		shouldRun = true; // nastavení při startu vlákna než se stopuje
		readSerialDataThread = new Thread(new Runnable() {
			@Override
			public void run() {
				int qty = 0;
	            while (shouldRun) {
	                byte[] tmpBuffer = new byte[1024];
	                try {
	                    qty = inputStream.read(tmpBuffer);
	                    if (qty > 0) {
	                    	synchronized (DeviceDriverSerial.this) {
	                    		System.arraycopy(tmpBuffer, 0, buffer, len, qty);
	                    		len += qty;
	                    	}
	                    }
	                } catch (Exception e) {
	                	e.printStackTrace();
	                }
	            }
	            System.out.println("Thread readSerialDataThread konci...");
            }
		});
		readSerialDataThread.start();
	}
	
	@Override
	public boolean init() {
		boolean result = false;
		try {
			File port = new File(deviceName);
			serialPort = new SerialPort(port, 38400, 0);
			outputStream = serialPort.getOutputStream();
			inputStream = serialPort.getInputStream();
			startThread();
			result = true;
		} catch (Exception e) {
			result = false;
		}
		return result;
	}
	
	public boolean initNoThread() {
		boolean result = false;
		try {
			File port = new File(deviceName);
			serialPort = new SerialPort(port, 38400, 0);
			outputStream = serialPort.getOutputStream();
			inputStream = serialPort.getInputStream(); 
			result = true;
		} catch (Exception e) {
			result = false;
		}
		return result;
	}
	
	@Override
	public int recvData(byte[] inputBuff) {
		int length = 0;
		try {		
			// Polls at least a millisecond apart for up to 500 tries and returns the first
			// non-empty batch, or 0 if nothing arrived in that time.
			for (int i = 0; i < 500; i++) {
				length = getData(inputBuff);
				if (length <= 0) {
					Thread.sleep(1);
					continue;
				}
				break;
			}
		} catch (Exception e) {
			return -1;
		}
		return length;
	}
	
	public int recvData2(byte[] inputBuff) {
		int length = 0;
		try {		
			length = inputStream.read(inputBuff);
		} catch (Exception e) {
			return -1;
		}
		return length;
	}

	@Override
	public int sendData(byte[] data) {
		int length = 0;
		try {
			outputStream.write(data); 
			outputStream.flush();
			length = data.length;
		} catch (Exception e) {
			return -1;
		}
		return length;
	}

	@Override
	public void stop() {
		if (serialPort != null) {
			try {
				// The flag is cleared before the streams close, so the reader loop exits at its
				// next check instead of looping on a closed stream.
				shouldRun = false;
				outputStream.close();
				inputStream.close();
				serialPort.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}
	
}
