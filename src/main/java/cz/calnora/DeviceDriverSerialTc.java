/*
 * Drives a serial device at 38400 baud whose power is switched through a sysfs node. init opens
 * the port, starts a reader thread that fills a shared buffer, and then writes 1 to the power
 * node. recvData polls that buffer and sendData writes directly to the port. stop clears the run
 * flag, sends a fixed byte string and closes the port. readIONode and writeIONode are static
 * helpers that read the first line of a file or write a string to it, logging failures instead of
 * throwing.
 */
package cz.calnora;

import android.com.portablepowerbankctrldemo.SerialPort;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import sk.meldelor.ekasa.chdu.DeviceDriver;

public class DeviceDriverSerialTc extends DeviceDriver {

	private SerialPort serialPort; 
	private OutputStream outputStream;
	private InputStream inputStream;
	private Thread readSerialDataThread;
	private String deviceName;
	private boolean shouldRun = true;
	private byte[] buffer = new byte[1024];
	/**
	 * Bytes from the reader thread and the count not yet collected; both are guarded by this
	 * instance's monitor.
	 */
	private int len = 0;
	private final static String PWRCTRL = "/sys/devices/ir_scan/vm1400_power";
	private final static String TAG = "DeviceDriverSerialTc";
	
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
		String strLen = String.format("%4d Bytes : ", len);
		System.out.println(info + strLen + hexa.toString());
	}
	
	/**
	 * Hands over all pending bytes at once and zeros the count, so no byte is returned twice.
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
	
	/**
	 * Returns the node's first line, or null when the node cannot be opened or read; the reader is
	 * closed in finally on both paths.
	 */
	public static String readIONode(String filePath) {
		String result = null;
        BufferedReader bufReader = null;
        try {
        	bufReader = new BufferedReader(new FileReader(filePath));
        	result = bufReader.readLine();
		} catch (IOException ex) {
			ex.printStackTrace();
            Log.e(TAG, "can't read the " + filePath);
		} finally {
            if (bufReader != null) {
				try {
					bufReader.close();
				} catch (IOException ex1) {
					ex1.printStackTrace();
				}
            }
        }

        Log.i(TAG, "read from ioPort" + filePath + " result:" + result);
		return result;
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
	                    	synchronized (DeviceDriverSerialTc.this) {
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
	
	/**
	 * Returns the same text on every path, so the outcome can only be checked by reading the node
	 * back, as powerEnable does.
	 */
	public static String writeIONode(String source, String filePath) {

        BufferedWriter bufWriter = null;
        try {
            Log.i(TAG, "begin to write ioNode:" + filePath);
            bufWriter = new BufferedWriter(new FileWriter(filePath));
            bufWriter.write(source);
            bufWriter.flush();
        } catch (IOException ex) {
            ex.printStackTrace();
            Log.e(TAG, "Write " + filePath + " exception");
        } finally {
            if (bufWriter != null) {
                try {
                    bufWriter.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            } else {
                Log.i(TAG, "bufWriter is null ");
            }
        }
        return "Write OK!";
    }
	
	@Override
	public boolean init() {
		// Starts true and is cleared only by an exception, so the result of powerEnable does not
		// affect what init returns.
		boolean result = true;
		try {
			File port = new File(deviceName);
			
			serialPort = new SerialPort(port, 38400, 0);
			outputStream = serialPort.getOutputStream();
			inputStream = serialPort.getInputStream(); 
			startThread();
			powerEnable(true);
		} catch (Exception e) {
			result = false;
		}
		return result;
	}
	
	
    /**
     * Writes "1" or "0" to the power node, reads it back, and returns true only when the node
     * reports the value just written. Writing 1 and reading "1" gives true; reading null gives
     * false. Holding the monitor also blocks getData and the reader's buffer update while power is
     * being switched.
     */
    public boolean powerEnable(boolean enable) {
        synchronized (this) {
        	if (enable) {
        		writeIONode("1", PWRCTRL);
        		String result = readIONode(PWRCTRL);

        		if ("1".equals(result)) {
        			return true;
        		}
        	} else {
        		writeIONode("0", PWRCTRL);
        		String result = readIONode(PWRCTRL);

        		if ("0".equals(result)) {
        			return true;
        		}
        	}
        }
        return false;
    }
	
	@Override
	public int recvData(byte[] inputBuff) {
		int length = 0;
		try {		
			// Polls in steps of at least 1 ms for up to 200 tries and returns 0 if no bytes
			// arrived.
			for (int i = 0; i < 200; i++) {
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
				shouldRun = false;
				// Sends a fixed byte string to the device before the port is closed; getBytes
				// encodes it with the platform default charset.
				byte[] data = "TRvvYYYY".getBytes();
				sendData(data);

				serialPort.seriaPortClose();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}
	
}
