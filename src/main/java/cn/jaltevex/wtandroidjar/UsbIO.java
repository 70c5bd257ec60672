/*
 * Wraps a native USB library with three send paths (Msr, Prn, Rfid), each with its own vendor and
 * product id setter. When a send returns a negative value, modifyUSBBusMode runs chown and chmod
 * on the USB device nodes through su via execCmd, and the send is retried once. The two hex
 * helpers turn int buffers into uppercase hex text and parse hex text back into ints, treating
 * each value as one byte.
 */
package cn.jaltevex.wtandroidjar;

import android.annotation.SuppressLint;
import android.os.SystemClock;

import java.io.IOException;
import java.io.OutputStream;

@SuppressLint("DefaultLocale")
public class UsbIO
{
    static
    {
    	// Loads the native library behind the native methods below when the class is initialized.
    	System.loadLibrary("usb");
    }

	private static native int sendUSBDataMsr(int[] buf, int buflen);

	private static native int sendUSBDataPrn(int[] buf, int buflen);

	private static native int sendUSBDataRfid(int[] buf, int buflen);

    public static native void setVidAndPidRfid(int vid, int pid);

	public static native void setVidAndPidPrn(int vid, int pid);

    public static native void setVidAndPidMsr(int vid, int pid);

    // On failure the USB bus permissions are reset and the send is retried once
    public static int sendDataMsr(int[] iBuf, int iLen)
    {
    	// Stays -1 when the first native call throws; if only the retry throws, the first negative
    	// result is returned.
    	int iRet = -1;
    	try {
    		iRet = sendUSBDataMsr(iBuf, iLen);
    		if (iRet < 0)
        	{
        		modifyUSBBusMode();
        		iRet = sendUSBDataMsr(iBuf, iLen);
        	}
		} catch (Exception e) {
        	e.printStackTrace();
        	modifyUSBBusMode();
		} catch (UnsatisfiedLinkError e) {
        	e.printStackTrace();
			modifyUSBBusMode();
		}
		return iRet;
    }

	/**
	 * Same retry-once flow as sendDataMsr, through the sendUSBDataPrn native path.
	 */
	public static int sendDataPrn(int[] iBuf, int iLen)
	{
		int iRet = -1;
		try {
			iRet = sendUSBDataPrn(iBuf, iLen);
			if (iRet < 0)
			{
				modifyUSBBusMode();
				iRet = sendUSBDataPrn(iBuf, iLen);
			}
		} catch (Exception e) {
			e.printStackTrace();
			modifyUSBBusMode();
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
			modifyUSBBusMode();
		}

		return iRet;
	}

	/**
	 * Same retry-once flow as sendDataMsr, through the sendUSBDataRfid native path.
	 */
	public static int sendDataRfid(int[] iBuf, int iLen)
	{
		int iRet = -1;
		try {
			iRet = sendUSBDataRfid(iBuf, iLen);
			if (iRet < 0)
			{
				modifyUSBBusMode();
				iRet = sendUSBDataRfid(iBuf, iLen);
			}
		} catch (Exception e) {
			e.printStackTrace();
			modifyUSBBusMode();
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
			modifyUSBBusMode();
		}

		return iRet;
	}

	// Makes the USB device nodes accessible through a root shell
	public static void modifyUSBBusMode(){

		int uid = android.os.Process.myUid();
		String strCmd="chown " + uid + " /dev/bus/usb/*/* ; chmod 660 /dev/bus/usb/*/*  ";

		execCmd(strCmd);
		// Pauses 100 ms before the callers retry their send.
		SystemClock.sleep(100);
	}
		
	/**
	 * Feeds the command to su on standard input rather than as arguments; closing the stream ends
	 * the shell's input so waitFor can return. Errors are only printed, so callers get no status.
	 */
	public static void execCmd(String inStr) {
		Process process = null;
		OutputStream outputStream = null;
        try {            
            process = Runtime.getRuntime().exec("su", null, null);

            outputStream = process.getOutputStream();         

			outputStream.write(inStr.getBytes("ASCII"));
            outputStream.flush();
            outputStream.close();         
            process.waitFor();
        } catch (IOException e) {
                e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
    }	
	
    /**
     * Each value is masked to its low byte and written as two uppercase hex digits, with a line
     * break after every 16th value; e.g. {0x08, 0x127} gives "0827". A length below 1 gives an
     * empty string.
     */
    public static String convert2String(int[] ibuff, int iBufflen)
	{
		if (iBufflen < 1)
		{
			return "";
		}
		int i=0;
		StringBuilder sb = new StringBuilder();

		for (i=0; i<iBufflen; i++)
		{
			String strTmp = Integer.toHexString(ibuff[i] & 0xff);

			if (strTmp.length() == 1)
			{
				strTmp = '0' + strTmp;
			}
			strTmp = strTmp.toUpperCase();

			sb.append(strTmp + "");

			if (i>0 && (i+1)%16 ==0)
			{
				sb.append("\n");
			}
		}
		return sb.toString();
	}
    /**
     * Parses hex text two digits at a time; odd length is padded with a trailing 0, so "ABC" gives
     * {0xAB, 0xC0}. Any non-hex pair makes the whole result null.
     */
    public static int[] convertStringToIntArr(String strPar)
    {

    	int iStringLen = strPar.length();

    	boolean b = (iStringLen % 2) == 0;

    	int iLen = iStringLen / 2;

    	if (!b)
		{
			iLen++;
		}

    	int[] iRet = new int[iLen];

    	if (!b)
		{
			strPar += "0";
		}

    	for (int j=0; j<iLen; j++)
    	{   		
			try
			{
				iRet[j] = Integer.parseInt(strPar.substring(j * 2, j * 2 + 2), 16);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return null;
			}
    	}

    	return iRet;
    }

}
