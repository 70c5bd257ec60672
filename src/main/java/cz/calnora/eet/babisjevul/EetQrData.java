package cz.calnora.eet.babisjevul;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/*
	******* SHORT EET QR CODE FORMAT **********

 Term / Format  / Length  / Example
 -----------------------------------
 length       = 1        "2" - short
 dic_index    = 1        "3" - with DIC, 9-digits only
 simple_mode  = 1        "1"
 date_and_time= 10       "1306271451"
 dic          = 9        "123456789"
 eet_code_1   = 10       "4247518524"
 eet_code_2   = 10       "0012510765"
 amount       = rest     "250000"

	******* END OF SHORT EET QR CODE FORMAT **********
 
 */

public class EetQrData
{
	/**
	 * Fields are package-private and are filled directly by EetQr.decode.
	 */
	boolean simpleMode;
	/**
	 * Milliseconds since the epoch, with minute precision when decoded.
	 */
	long datetime;
	/**
	 * Hex groups joined by dashes. A dash at index 13 marks the long form.
	 */
	String code;
	/**
	 * Includes the "CZ" prefix, or is empty when the QR carries no DIC.
	 */
	String dic;
	/**
	 * In currency units, while the QR carries hundredths.
	 */
	double amount;
	
	public EetQrData(boolean simpleMode, long datetime, String code, String dic, double amount)
	{
		this.simpleMode = simpleMode;
		this.datetime = datetime;
		this.code = code;
		this.dic = dic;
		this.amount = amount;
	}

	public EetQrData()
	{
	}
	
	@Override
	public String toString()
	{
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		String s = "isSimpleMode=" + simpleMode + ", datetime=" + dateFormat.format(new Date(datetime)) + ", dic=" + dic + ", code=" + code + ", amount=" + String.format(Locale.US, "%.2f", amount);
		
		return s;
	}
}
