/*
 * Sends print jobs to a printer through ZQPrinterSDK and drives a customer display through
 * PrnDspA1088. Each print method opens its own printer connection on the port chosen from the
 * device model, sends its data, and disconnects in a finally block. printData and printObjects
 * catch exceptions and print them, while selftest lets them reach the caller. lcd opens the
 * display on a fixed serial port, shows an amount or clears the display, and then closes it.
 */
package cz.calnora;

import a1088sdk.PrnDspA1088;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

import com.zqprintersdk.ZQPrinterSDK;

import cz.calnora.eet.babisjevul.Configuration;

import java.util.List;
import java.util.Locale;

import sk.meldelor.epson.EpsonUtils;

public class DeviceZonerich
{
	/**
	 * Models whose name contains "M2" use "ttyMT2:9600"; all others use "USB0:15000".
	 */
	private String getPrnDevice()
	{
		String prnDevice = "USB0:15000";
		if (Build.MODEL.contains("M2"))
		{
			prnDevice = "ttyMT2:9600";
		} 
		return prnDevice;
	}
	
	/**
	 * A value of 0 clears the display; otherwise, for example, 12.5 shows "12.50", and Locale.US
	 * keeps the dot as separator. Any Throwable is only printed, so a failing display does not
	 * stop the caller.
	 */
	public static void lcd(Context context, double textFloat)
	{	
        try 
        {	        
        	int lcdIntensity;
        	PrnDspA1088 dsp = new PrnDspA1088(context);
        	dsp.DSP_Open("/dev/ttyS4",2400,0);
        	try
        	{
            if (textFloat == 0)
        	{
                dsp.DSP_Clear();
        	} else
        	{
        		dsp.DSP_DisplayString(String.format(Locale.US, "%.2f", textFloat));
        		lcdIntensity = 50;
        		dsp.DSP_LED_SetStatus(lcdIntensity);
        	};
        	} finally
        	{
            dsp.DSP_Close();
        	}
        } catch (Throwable e)
        {
            System.out.println("Chyba ovládání zákaznického displeje ZQ-A1010: " + e);
        }					
	}
	
	public void printData(Context context, byte[] data)
	{
		try
		{
			ZQPrinterSDK printer = new ZQPrinterSDK();
			printer.Prn_Connect(getPrnDevice(), context);		
			try
			{
				printer.Prn_SendData(data);
			} finally
			{
				printer.Prn_Disconnect();
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void printObjects(Context context, List<Object> printData)
	{
		try
		{
			ZQPrinterSDK printer = new ZQPrinterSDK();
			printer.Prn_Connect(getPrnDevice(), context);		
			try
			{
	    	printer.Prn_PrinterInit();
			for (Object obj : printData)
			{
				if (obj instanceof Bitmap)
				{
					Bitmap bitmap = (Bitmap)obj; 
					printer.Prn_SetAlignment(1);
					// Sends the image one 1-pixel-high row at a time with a 2 ms pause before each
					// row, so a 200-row image makes 200 calls and takes at least 400 ms.
					for (int i = 0; i < bitmap.getHeight(); i++)
					{
						Thread.sleep(2);
						printer.Prn_PrintBitmap(Bitmap.createBitmap(bitmap, 0, i, bitmap.getWidth(), 1), 0);
					}
				} else
				if (((String)obj).startsWith("QR: "))
				{
					printer.Prn_SetAlignment(1);
					// The QR content is everything after "QR: ", with newlines kept.
					printer.Prn_PrintQRCode(1, ((String)obj).substring(4));					
				} else
				{
					String txt = (String)obj;
					// When the configuration asks for it, diacritics are stripped before the text
					// is sent.
					if (Configuration.isRemoveDiacritics(context))
					{
						txt = EpsonUtils.removeDiacritics(txt);
					}
					printer.Prn_SetAlignment(0);
					printer.Prn_PrintString(txt);
				}
			}
			} finally
			{
				printer.Prn_Disconnect();
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}		
	}

	/**
	 * Exceptions here are not caught; they reach the caller, and the connection is closed if
	 * sending fails.
	 */
	public void selftest(Context context)
	{
		ZQPrinterSDK printer = new ZQPrinterSDK();

		printer.Prn_Connect(getPrnDevice(), context);		
		try
		{
    	printer.Prn_PrinterInit();
	
		byte[] prnCommand = new byte[7];
		prnCommand[0] = (byte)0x1D;
		prnCommand[1] = (byte)0x28;
		prnCommand[2] = (byte)0x41;
		prnCommand[3] = (byte)0x02;
		prnCommand[4] = (byte)0x00;
		prnCommand[5] = (byte)0x01;
		prnCommand[6] = (byte)0x02;
		// Sent as raw bytes after initialization, outside the SDK's print calls.
		printer.Prn_SendData(prnCommand);
		
		} finally
		{
			printer.Prn_Disconnect();
		}
	}
		
}
