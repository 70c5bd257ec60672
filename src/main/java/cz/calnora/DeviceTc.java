/*
 * Prints a list of bitmaps and strings through a printer exposed as a bound Android service, using
 * a single shared instance. printObjects stores the list and prints at once if the service is
 * connected; otherwise it binds, and onServiceConnected runs print with the stored list. print
 * initializes the printer, queues each item according to its type, and ends with
 * printerPerformPrint. Results arrive only as log lines through callback. close unbinds and clears
 * the service reference.
 */
package cz.calnora;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.iposprinter.iposprinterservice.IPosPrinterCallback;
import com.iposprinter.iposprinterservice.IPosPrinterService;

import java.util.List;

public class DeviceTc
{
	
	private static final String TAG = "DeviceTC";
	
	private static DeviceTc instance = null;
	
	private DeviceTc()
	{
	}
	
	public static DeviceTc getInstance()
	{
		if (instance == null)
		{
			instance = new DeviceTc();
		}		
		return instance;
	}
	
    private IPosPrinterService mIPosPrinterService;
    
    /**
     * True from a successful bindService call until close, which uses it to decide whether to
     * unbind.
     */
    private boolean mBound = false;
	
    private IPosPrinterCallback callback = new IPosPrinterCallback.Stub()
    {

		@Override
		public void onRunResult(boolean result)
		{
            Log.i(TAG, "result:" + result + "\n");
		}

		@Override
		public void onReturnString(String result)
		{
            Log.i(TAG, "result:" + result + "\n");
		}
    	
    };
	
	/**
	 * The list from the last printObjects call. print reads it, including on the deferred run
	 * after binding completes.
	 */
	private List<Object> printObjects;

	/**
	 * Bitmaps print left aligned and are followed by blank lines. Strings starting with "QR: "
	 * print as a centered QR code of the rest, with newlines removed. Strings containing both
	 * braces go to printSpecial, and other strings print as left-aligned text. An item that is
	 * neither Bitmap nor String throws ClassCastException. That exception is caught below, so the
	 * job stops before printerPerformPrint.
	 */
	private void print()
	{
		try
		{
			mIPosPrinterService.printerInit(callback);
			
			for (Object obj : printObjects)
			{
				if (obj instanceof Bitmap)
				{
					Bitmap bitmap = (Bitmap)obj;
					int fontSize = 9;
					// Bitmaps narrower than 100 pixels pass 2 instead of 9 as the second
					// printBitmap argument.
					if (bitmap.getWidth() < 100) 
					{
						fontSize = 2;
					}				
					mIPosPrinterService.setPrinterPrintAlignment(0, callback);
					mIPosPrinterService.printBitmap(1, fontSize, bitmap, callback);
					mIPosPrinterService.printBlankLines(1, 10, callback);
				} else
				if (((String)obj).startsWith("QR: "))
				{
					String qrCodeTxt =  ((String)obj).substring(4).replace("\n", "");
					mIPosPrinterService.setPrinterPrintAlignment(1, callback);
					mIPosPrinterService.printQRCode(qrCodeTxt, 8, 1, callback);
					mIPosPrinterService.printBlankLines(1, 10, callback);
				} else
				{
					String txt = (String)obj;
					if (txt.contains("{") && txt.contains("}"))
					{
						printSpecial(txt);
					} else
					{
						mIPosPrinterService.setPrinterPrintAlignment(0, callback);
						mIPosPrinterService.printText(txt, callback);
					}									
				}
			}			

			// Everything queued by the calls above is printed only here.
			mIPosPrinterService.printerPerformPrint(100, callback);
			
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	// Tags look like "{x}": s/h = normal size, w/l = double size
	private void printSpecial(String text) throws RemoteException
	{
		// Text is flushed at each '{' in the size in force before the tag, and then the size
		// changes. For example, "a{w}b" prints "a" at 24 and "b" at 48. Letters other than s, w, h
		// and l keep the current size. Adding 2 to i plus the loop's increment skips three
		// characters, so each tag is expected to be exactly "{x}".
		mIPosPrinterService.setPrinterPrintAlignment(1, callback);
		StringBuffer txt = new StringBuffer(256);
		int typeFace = 24;
		boolean doHighlight = false;
		for (int i = 0; i < text.length(); i++)
		{
			char ch = text.charAt(i);
			if (ch == '{')
			{
				if (txt.length() > 0)
				{
					mIPosPrinterService.printSpecifiedTypeText(txt.toString(), "ST", doHighlight ? typeFace * 2 : typeFace, callback);
				}
				txt.setLength(0);
				switch (text.charAt(i + 1))
				{
					case 's':
						doHighlight = false;
						break;
					case 'w':
						doHighlight = true;
						break;
					case 'h':
						doHighlight = false; 
						break;
					case 'l':
						doHighlight = true; 
						break;
					default:
				}
				i += 2;
			} else
			{
				txt.append(ch);
			}
		}
		mIPosPrinterService.printSpecifiedTypeText(txt.toString(), "ST", doHighlight ? typeFace * 2 : typeFace, callback);				
		
	}
		
	/**
	 * Prints the pending list as soon as the binding completes. On disconnect it drops the
	 * reference, so the next printObjects call binds again.
	 */
	private ServiceConnection connectService = new ServiceConnection()
    {

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            mIPosPrinterService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            mIPosPrinterService = IPosPrinterService.Stub.asInterface(service);
            try
			{
				print();
			} catch (Exception e)
			{
				e.printStackTrace();
			}
        }

    };
    	
	/**
	 * bindService returns immediately; printing happens later, in onServiceConnected.
	 */
	private void start(Context context)
	{
        Intent intent = new Intent();
        intent.setPackage("com.iposprinter.iposprinterservice");
        intent.setAction("com.iposprinter.iposprinterservice.IPosPrintService");
        mBound = context.bindService(intent, connectService, Context.BIND_AUTO_CREATE);
	}
	
	public void close(Context context)
	{
        // Unbinds whenever a bind was made, including one that is still pending.
        if (!mBound) return;
        
        context.unbindService(connectService);
        mBound = false;
        mIPosPrinterService = null;
	}

	public void printObjects(Context context, int paperWidth, List<Object> objects)
	{
		printObjects = objects;
        
        // Until the service connects, the list waits in printObjects. Each call replaces it, so
        // only the latest list is printed from the connection callback.
        if (mIPosPrinterService == null)
        {
        	start(context);
        } 
        else
        {
        	print();
        }        
	}
	
}
