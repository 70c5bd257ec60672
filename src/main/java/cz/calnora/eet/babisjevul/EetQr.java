/*
 * Converts receipt data to and from an all-digit QR payload. decode reads fixed positions: a
 * code-form digit, a DIC-length digit, a simple-mode digit, a ten-digit minute timestamp, the DIC
 * digits, then twenty digits for the code and the amount in hundredths as the rest. encode builds
 * the same layout from an EetQrData, turning the code's hex groups back into zero-padded decimal
 * numbers.
 */
package cz.calnora.eet.babisjevul;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class EetQr
{
	public static EetQrData decode(String qrData) throws ParseException
	{
		EetQrData data = new EetQrData();
		// Only '1' selects the long form; encode writes '2' for the short form, and any other
		// digit also decodes as short.
		boolean isLongCode = qrData.charAt(0) == '1';
		char dicLengthChar = qrData.charAt(1);	// 1 = without DIC, 2 = 8 digits, 3 = 9 digits, 4 = 10 digits
		int dicLength = 0;
		
		if (dicLengthChar == '2')
			dicLength = 8;
		else if (dicLengthChar == '3')
			dicLength = 9;
		else if (dicLengthChar == '4')
			dicLength = 10;
		
		// With the sample short payload that starts "231", dicLength is 9, so the DIC spans
		// indexes 13 to 21, the code digits 22 to 41 and the amount starts at 42.
		data.simpleMode = qrData.charAt(2) == '1';
		
		// datetime
		String datetimeString = qrData.substring(3, 13);
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMddHHmm", Locale.US);
		// Parsed in the default time zone with minute precision, so seconds do not survive a round
		// trip.
		data.datetime = dateFormat.parse(datetimeString).getTime();
		
		// DIC
		if (dicLength > 0)
			data.dic = "CZ" + qrData.substring(13, 13 + dicLength);
		else
			data.dic = "";
		
		// code
		if (isLongCode)
		{
			// long EET code
			int s1 = 13 + dicLength + 0;	// first index
			long h1 = Long.parseLong(qrData.substring(s1, s1 + 10));
			long h2 = Long.parseLong(qrData.substring(s1 + 10, s1 + 15));
			long h3 = Long.parseLong(qrData.substring(s1 + 15, s1 + 20));
			
			data.code = String.format(Locale.US, "%08x-%04x-%04x", h1, h2, h3);
		}
		else
		{
			// short EET code
			int s1 = 13 + dicLength + 0;
			long h1 = Long.parseLong(qrData.substring(s1, s1 + 10));
			long h2 = Long.parseLong(qrData.substring(s1 + 10, s1 + 20));
			
			data.code = String.format(Locale.US, "%08x-%08x", h1, h2);
		}
		
		// amount
		data.amount = Double.valueOf(qrData.substring(13 + dicLength + 20)) / 100;
		
		return data;
	}
	
	public static String encode(EetQrData data)
	{
		// Only the long layout "%08x-%04x-%04x" has a dash at index 13; the short "%08x-%08x" has
		// a hex digit there.
		boolean isLongCode = data.code.charAt(13) == '-';
		// For "CZ12345678" this gives 8 and index "2"; a null or empty DIC, or any other length,
		// falls back to "1".
		int dicLength = data.dic != null ? data.dic.length() - 2 : 0;	// remove "CZ" from the beginning
		String firstDigit = isLongCode ? "1" : "2";
		String dicLengthIndex = dicLength == 8 ? "2" : (dicLength == 9 ? "3" : (dicLength == 10 ? "4" : "1"));
		String simpleIndex = data.simpleMode ? "1" : "0";
		
		String datetimeString = new SimpleDateFormat("yyMMddHHmm", Locale.US).format(new Date(data.datetime));
		
		String dicString = (data.dic != null && !data.dic.isEmpty()) ? data.dic.substring(2) : "";	// remove "CZ" from the beginning
		String eetCodes = "";
		
		if (isLongCode)
		{
			// long EET code
			long h1 = Long.parseLong(data.code.substring(0, 8), 16);
			long h2 = Long.parseLong(data.code.substring(9, 13), 16);
			long h3 = Long.parseLong(data.code.substring(14, 18), 16);
			
			eetCodes = String.format(Locale.US, "%010d%05d%05d", h1, h2, h3);
		}
		else
		{
			// short EET code
			long h1 = Long.parseLong(data.code.substring(0, 8), 16);
			long h2 = Long.parseLong(data.code.substring(9, 17), 16);
			
			eetCodes = String.format(Locale.US, "%010d%010d", h1, h2);
		}

		return firstDigit + dicLengthIndex + simpleIndex + datetimeString + dicString + eetCodes + String.format(Locale.US, "%.0f", data.amount * 100d);
	}
}
