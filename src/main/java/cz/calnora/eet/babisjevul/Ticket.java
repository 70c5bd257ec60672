/*
 * Prints a numbered ticket. The template is the configured ticket text when premium is allowed and
 * that text is non-empty, otherwise DEFAULT_TEXT_TICKET. PreferenceHelper inserts the number, and
 * the text goes to printViaEpson as licensed, with no QR data.
 */
package cz.calnora.eet.babisjevul;

import android.content.Context;

import cz.calnora.preference.PreferenceHelper;

import java.util.Calendar;
import java.util.Date;

class Ticket {

	public static void createAndprint(Context context) {
		//template
		String ticketText = Configuration.getTicketText(context);
		ticketText = (DataHelper.isPremiumAllowed(context) && !ticketText.isEmpty()) ?  ticketText : Configuration.DEFAULT_TEXT_TICKET;
		
		//poradove cislo
		String ticketNumber = getAndUpdateNextTicketNumber(context);
		
		ticketText = PreferenceHelper.getFormattedNumber(ticketText, ticketNumber);
		
		//send to printer
		ReceiptHelper.printViaEpson(context, ticketText, true, null);
		
	}
	
	/**
	 * Returns the stored next number and stores that value plus one. It restarts at 1 when the
	 * last reset lies before today's midnight. Example: stored "7" with a reset yesterday returns
	 * "1" and stores "2"; a non-numeric stored value also returns 1.
	 */
	private static String getAndUpdateNextTicketNumber(Context context) {
    	int intNumber;
    	try {
    		intNumber = Integer.valueOf(Configuration.getNextTicketNumber(context));
		} catch (Exception e) {
			intNumber = 1;
		}
    	
		long lastTicketNumberReset = Configuration.getLastTicketNumberReset(context);
		long now = System.currentTimeMillis();		
		Calendar calLastReset = Calendar.getInstance();
		calLastReset.setTime(new Date(lastTicketNumberReset));
		
		Calendar calNow = Calendar.getInstance();
		calNow.setTime(new Date(now));
		calNow.set(Calendar.HOUR_OF_DAY, 0);
		calNow.set(Calendar.MINUTE, 0);
		calNow.set(Calendar.SECOND, 0);
		calNow.set(Calendar.MILLISECOND, 0);
		
		if (lastTicketNumberReset < calNow.getTimeInMillis()) { // new reset
			Configuration.setLastTicketNumberReset(context, now);
			intNumber = 1;
		}		
		String retValue = String.valueOf(intNumber);
		
		Configuration.setNextTicketNumber(context, String.valueOf(intNumber+1));
		return retValue;
	}
    
    

}
