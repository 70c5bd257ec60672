/*
 * Drives a thermal printer on a serial port through the rt printer library, as a single instance
 * created on first use. init connects only while isInitialized is false. The observer it registers
 * sets that flag when the connection reports state 1, and stores each incoming read in dataIn.
 * sendData writes bytes through rtPrinter, and recvData polls dataIn, taking and clearing it under
 * the instance lock. init must run before sendData, because rtPrinter stays null until initSerial
 * creates it.
 */
package cz.calnora;

import android.content.Context;

import com.rt.printerlibrary.bean.SerialPortConfigBean;
import com.rt.printerlibrary.connect.PrinterInterface;
import com.rt.printerlibrary.factory.connect.SerailPortFactory;
import com.rt.printerlibrary.factory.printer.ThermalPrinterFactory;
import com.rt.printerlibrary.observer.PrinterObserver;
import com.rt.printerlibrary.observer.PrinterObserverManager;
import com.rt.printerlibrary.printer.RTPrinter;
import com.rt.printerlibrary.utils.PrinterPowerUtil;

import java.io.File;

public class DeviceImachineSerial
{
	private static DeviceImachineSerial instance = null;
	private RTPrinter rtPrinter = null;
	/**
	 * Holds the latest bytes from the read callback until takeDataIn clears it. A second read that
	 * arrives before recvData takes the first one replaces it.
	 */
	private byte[] dataIn;
	private PrinterObserver observer = null;
	private byte[] dataOut;
	
	public static DeviceImachineSerial getInstance()
	{
		if (instance == null)
		{
			instance = new DeviceImachineSerial();
		}		
		return instance;
	}

	/**
	 * Set only by the observer callback on state 1, so each init call runs initSerial again until
	 * the connection is confirmed.
	 */
	public boolean isInitialized = false;
	
	private void initSerial(Context context, String path, int baudRate)
	{
				 
		try
		{
			ThermalPrinterFactory factory = new ThermalPrinterFactory();
			rtPrinter = factory.create();
			
			PrinterPowerUtil printerPower = new PrinterPowerUtil(context);
			
			// Registered only while observer is null, so repeated initSerial calls on this
			// instance do not add duplicate callbacks.
			if (observer == null) PrinterObserverManager.getInstance().add(observer = new PrinterObserver()
			{
				@Override
				public void printerObserverCallback(PrinterInterface printerInterface, int state)
				{
					// state 1 = connected
					if (state == 1)
					{
						isInitialized = true;
					}
				}

				public void printerReadMsgCallback(PrinterInterface printerInterface, byte[] bytes)
				{
					System.out.println("Read bytes from device: "+bytes.length);
					synchronized (DeviceImachineSerial.this) { dataIn = bytes; }
				}
			});		
			
		    // Starts from the library's default port settings and overrides only the baud rate and
		    // the device file.
		    SerialPortConfigBean serialPortConfig = new SerialPortConfigBean().getDefaultConfig();
		    serialPortConfig.setBaudrate(baudRate);
		    serialPortConfig.setFile(new File(path));
		    		    
		    PrinterInterface iPrinterInterface = new SerailPortFactory().create();
		    iPrinterInterface.setConfigObject(serialPortConfig);
		    
		    rtPrinter.setPrinterInterface(iPrinterInterface);
		    rtPrinter.connect(serialPortConfig);

		    printerPower.setPrinterPower(true);
			
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		
	}
	
	public void init(Context context, String path, int baudRate)
	{
		if (!isInitialized)
		{
			initSerial(context, path, baudRate);
		}
	}
	
	/**
	 * Tries up to 1000 times, sleeping 1 ms after each empty check, so it waits roughly a second
	 * or more and then returns 0. The whole received block is copied, so data must be at least
	 * that long or arraycopy throws.
	 */
	public int recvData(byte[] data)
	{
		int len = 0;
		for (int i = 0; i < 1000; i++)
		{
			byte[] received = takeDataIn();
			if (received != null)
			{
				len = received.length;
				System.arraycopy(received, 0, data, 0, len);
				break;
			} else
			{
				try
				{
					Thread.sleep(1);
				} catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}		
		return len;
	}
	
	/**
	 * Locks on the same instance as the read callback, so each block of received bytes is handed
	 * out once.
	 */
	private synchronized byte[] takeDataIn()
	{
		byte[] received = dataIn;
		dataIn = null;
		return received;
	}
	
	public int sendData(byte[] data)
	{
		// Returns the requested length, not a count confirmed by the library.
		rtPrinter.writeMsg(data);
		return data.length;
	}

}
