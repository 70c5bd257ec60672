/*
 * Static helpers that turn a Receipt and the app's Configuration settings into what a sale needs:
 * the EetData request with per-rate tax totals, the printable text, a running receipt number, QR
 * content and bitmap, and printer output. Receipt numbers are read, optionally reset by period and
 * formatted by geFormatedReceiptNumber, then advanced by updateReceiptNumber;
 * getAndUpdateReceiptNumber runs the two in that order. printReceipt decides the licence state,
 * which controls the custom QR string and the logo, then hands the text and QR data to
 * printViaEpson. When enabled, it also sends a PDF to the Android print manager.
 */
package cz.calnora.eet.babisjevul;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import cz.calnora.AndroidPrinter;
import cz.calnora.EetData;
import cz.calnora.EetUtil;
import cz.calnora.EpsonPrinter;
import cz.calnora.Utils;
import cz.calnora.preference.ImagePreference;
import cz.calnora.preference.PreferenceHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ReceiptHelper {

	/**
	 * Tax fields are filled only for VAT payers, and only for slots that received at least one
	 * item, so other slots keep whatever EetData starts with. Amounts use Locale.ENGLISH so the
	 * decimal separator is always a dot, e.g. 1234.5 becomes "1234.50". The keystore may be null
	 * when none is loaded yet.
	 */
	public static EetData createEetConfig(Context context, Receipt receipt, KeyStore keystoreLoaded, String first_sending) {
    	EetData eetData = new EetData();
    	
    	//hlavicka
		eetData.hlavicka.overeni = "false";
    	eetData.hlavicka.prvni_zaslani = first_sending;
    	
    	// trzba
    	eetData.trzba_var.celk_trzba = String.format(Locale.ENGLISH, "%.2f", receipt.getSum());
    	eetData.trzba_var.dat_trzby = EetUtil.getDateUtc(receipt.getDatetime());
    	eetData.trzba_var.porad_cis = receipt.getNumber();
    	
    	// tax articles
    	boolean isVatPayer = Configuration.isTaxable(context);
    	if (isVatPayer) {
    		// Slots are positional: index 0 feeds zakl_nepodl_dph, indexes 1 to 3 give base and
    		// tax for zakl_dan1..3 and dan1..3, and indexes 4 to 6 give the gross sum for
    		// pouzit_zboz1..3, so the configured rate list needs at least seven entries in that
    		// order.
    		VatInfo[] taxInfo = getTaxInfos(Configuration.getVats(context), receipt);
    		
    		if (taxInfo[0].isSet) eetData.trzba_var.zakl_nepodl_dph = String.format(Locale.ENGLISH, "%.2f", taxInfo[0].base);
    		if (taxInfo[1].isSet) {
    			eetData.trzba_var.zakl_dan1 = String.format(Locale.ENGLISH, "%.2f", taxInfo[1].base);
    			eetData.trzba_var.dan1 = String.format(Locale.ENGLISH, "%.2f", taxInfo[1].tax);
    		}
    		if (taxInfo[2].isSet) {
    			eetData.trzba_var.zakl_dan2 = String.format(Locale.ENGLISH, "%.2f", taxInfo[2].base);
    			eetData.trzba_var.dan2 = String.format(Locale.ENGLISH, "%.2f", taxInfo[2].tax);
    		}
    		if (taxInfo[3].isSet) {
    			eetData.trzba_var.zakl_dan3 = String.format(Locale.ENGLISH, "%.2f", taxInfo[3].base);
    			eetData.trzba_var.dan3 = String.format(Locale.ENGLISH, "%.2f", taxInfo[3].tax);
    		}
    		if (taxInfo[4].isSet) eetData.trzba_var.pouzit_zboz1 = String.format(Locale.ENGLISH, "%.2f", taxInfo[4].sum);
    		if (taxInfo[5].isSet) eetData.trzba_var.pouzit_zboz2 = String.format(Locale.ENGLISH, "%.2f", taxInfo[5].sum);
    		if (taxInfo[6].isSet) eetData.trzba_var.pouzit_zboz3 = String.format(Locale.ENGLISH, "%.2f", taxInfo[6].sum);
    	}
    	
    	//datas ktere se nemění
    	eetData.trzba_fix.dic_popl = receipt.getDic();
    	eetData.trzba_fix.id_provoz = receipt.getShopId();
    	eetData.trzba_fix.id_pokl = receipt.getDeviceId();
    	eetData.trzba_fix.rezim = receipt.isSimplifiedMode() ? "1" : "0";
    	
    	//pokud je dosud nacteny keystore, pouzije se, jinak null
    	eetData.configFix.cert_pass = Configuration.getCertPassword(context);
    	eetData.configFix.keystore = keystoreLoaded;
    	
		return eetData;
	}

	/**
	 * Encodes a fixed 288-pixel QR matrix, keeps only the rows from the topmost to the bottommost
	 * dark module (all columns stay), and places it on a white bitmap dipWidth pixels wide; any
	 * exception from the encoder returns null.
	 */
	public static Bitmap encodeAsQrBitmap(String contents, int dipWidth) {
        int w = 288;
        BitMatrix result;
		try {
			MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
			result = multiFormatWriter.encode(contents, BarcodeFormat.QR_CODE, w, w, null);
		} catch (Exception iae) {
			return null;
		}

        int w0 = result.getWidth();
        int[] rowOn = result.getTopLeftOnBit();
        int[] rowOff = result.getBottomRightOnBit();
        int y0 = rowOn[1];
        int y1 = rowOff[1] + 1;
        int h1 = y1 - y0;

        int[] pixels = new int[w0 * h1];
        for (int y = y0; y < y1; y++) {
            int offset = (y - y0) * w0;
            for (int x = 0; x < w0; x++) {
                pixels[offset + x] = result.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        // With dipWidth 384 the code starts at x = (384 - 288) / 2 = 48, and with 576 at 144.
        Bitmap bitmap = Bitmap.createBitmap(dipWidth, h1, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);

        // QR code centered horizontally
        bitmap.setPixels(pixels, 0, w0, (dipWidth - w) / 2, 0, w0, h1);
        return bitmap;
    }

	/**
	 * Returns the next number, formatted, without advancing the stored counter. The own offline
	 * counter is used only when offlineNumerbing is true and the setting is on, and that counter
	 * is never reset by period.
	 */
	public static String geFormatedReceiptNumber(Context context, boolean offlineNumerbing) {
		boolean isOwnNoregNumbering = offlineNumerbing & Configuration.isOwnNoregNumbering(context);
    	String receiptNumberFormat;
    	String result = isOwnNoregNumbering ?  Configuration.getNextNoregReceiptNumber(context) :  Configuration.getNextReceiptNumber(context);
    	
    	//pocitadlo
    	if (!isOwnNoregNumbering) {
    		// Reset codes: 2 weekly, 3 monthly, 4 quarterly, 5 annually. Any other positive value
    		// leaves the boundary at today's midnight, giving a daily reset. A value of 0 or less
    		// disables resetting.
    		int reset = Configuration.getReceiptNumberResetInterval(context);
        	if (reset > 0) {
        		long lastReset = Configuration.getLastReceiptNumberReset(context);
        		long now = System.currentTimeMillis();
    			Calendar calLastReset = Calendar.getInstance();
    			calLastReset.setTime(new Date(lastReset));
    			
        		Calendar calNow = Calendar.getInstance();
        		calNow.setTime(new Date(now));
    			calNow.set(Calendar.HOUR_OF_DAY, 0);
    			calNow.set(Calendar.MINUTE, 0);
    			calNow.set(Calendar.SECOND, 0);
    			calNow.set(Calendar.MILLISECOND, 0);

        		switch (reset) {
				case 2: //weekly
					calNow.set(Calendar.DAY_OF_WEEK, calNow.getFirstDayOfWeek());
					break;
				case 3: //monthly
					calNow.set(Calendar.DAY_OF_MONTH, 1);
					break;
				case 4: //quarterly
					// Months are zero-based, so August (7) becomes 7 - 1 = 6, July, the first
					// month of its quarter.
					int month = calNow.get(Calendar.MONTH);
					calNow.set(Calendar.MONTH, month - (month % 3));
					calNow.set(Calendar.DAY_OF_MONTH, 1);
					break;
				case 5: //annually
					calNow.set(Calendar.DAY_OF_YEAR, 1);
					break;
				}        		

				// If the last reset lies before the start of the current period, the stored next
				// number becomes "1", and the later updateReceiptNumber call moves it to 2.
				if (lastReset < calNow.getTimeInMillis()) {
					result = "1";
					Configuration.setLastReceiptNumberReset(context, now);
					Configuration.setNextReceiptNumber(context, result);
				}
        	}
    	}
		
		// An empty format, or a null result from PreferenceHelper, leaves the raw number
		// unchanged.
		receiptNumberFormat = isOwnNoregNumbering ?  Configuration.getNoregReceiptNumberFormat(context) :  Configuration.getReceiptNumberFormat(context);
		if (!receiptNumberFormat.isEmpty()) { //receiptNumberFormat not empty
			String formatedNumber = PreferenceHelper.getFormattedNumber(receiptNumberFormat, result);
			if (formatedNumber != null) result = formatedNumber;
		}
		return result;
	}    
    
    /**
     * The number is formatted before the counter is advanced, so the caller gets the value stored
     * before the increment.
     */
    public static String getAndUpdateReceiptNumber(Context context,  boolean offlineNumerbing) {
    	String result = geFormatedReceiptNumber(context, offlineNumerbing);
    	updateReceiptNumber(context, offlineNumerbing);
		return result;
    }	

	/**
	 * Returns the trailing run of characters up to and including space in the footer, e.g.
	 * "Thanks\n\n" yields "\n\n". The loop stops before index 0, so the first character is never
	 * included, and an empty footer yields "".
	 */
	public static String getFeeds(Context context) {
    	String footer = Configuration.getReceiptFooter(context);
    	int i;
    	for (i=footer.length(); i>1; i--) {
    		if (footer.charAt(i-1) > ' ') break;
    	}
		return footer.substring(i);
	}

	/**
	 * Returns null when QR printing is off. Otherwise it substitutes variables into the custom
	 * template, which is used only with a valid licence and non-empty text; in every other case it
	 * uses DEFAULT_QR_STRING.
	 */
	public static String getQrDataByLicense(Context context, boolean isLicenseValid, Receipt receipt) {
		String qrData = null;
        boolean qr = Configuration.isQr(context);
        if (qr) {
        	String qrString = Configuration.getQrString(context);
        	qrString = (isLicenseValid && !qrString.isEmpty()) ? qrString : Configuration.DEFAULT_QR_STRING;
        	qrData = replaceVariables(qrString, receipt);
		}
        return qrData;
    }

	/**
	 * A missing shop or device ID is written into the passed receipt itself from settings. Tax
	 * exclusion is passed only for VAT payers. The flag before the DIC switch tells getPrint
	 * whether the receipt predates the configured VAT coefficient change date.
	 */
	public static String getReceiptPrintByConfig(Context context, Receipt receipt) {
    	if (receipt.getShopId() == null) receipt.setShopId(Configuration.getShopId(context));
		if (receipt.getDeviceId() == null) receipt.setDeviceId(Configuration.getDeviceId(context));

		return receipt.getPrint(
    			Configuration.getLineLength(context),
    			Configuration.getShopName(context),
    			Configuration.isTaxable(context),
    			Configuration.getTextNonVatPayer(context),
    			Configuration.isExcludeTax(context) & Configuration.isTaxable(context),
    			receipt.getDatetime() < Configuration.getVatKoefChangeDate(context),
    			Configuration.isDicEnabled(context),
    			Configuration.isTimeEnabled(context),
    			Configuration.isNumberEnabled(context),
    			Configuration.isPrintReceivedAmount(context),
    			Configuration.getReceiptFooter(context));
    }

    /**
     * Builds one VatInfo per configured rate, in the same order, and adds each item to the slot
     * whose rate matches exactly; items with no match are skipped. If two configured rates are
     * equal, the later index wins in the map.
     */
    public static VatInfo[] getTaxInfos(double[] vatConfigs, Receipt receipt) {
    	int alloc = vatConfigs.length;
    	VatInfo[] res = new VatInfo[alloc];
    	
    	// hashmap vat-index
    	Map<Double, Integer> vatMap = new HashMap<>();
    	for (int i=0; i<alloc; i++) {
    		res[i] = new VatInfo();
    		res[i].vat = vatConfigs[i];
    		vatMap.put(vatConfigs[i], i);
    	}
    	
    	// currency conversion
		boolean isEur = receipt.isEur();
    	double exchageRate = receipt.getExchangeRate(); 
    	
    	// najde jednotlive vatinfo a plni je informacemi
    	List<Item> items = receipt.getItems();
	    for(Item it : items){
	    	// items in special taxation mode are keyed by VAT + 100
	        double itemVat = it.vat + (it.isSpecialTaxMode ? 100 : 0);
	    	
	        // Example: rate 21 in special taxation mode looks up 121, so only a configured entry
	        // of 121 collects those items.
	        if (vatMap.containsKey(itemVat)) {
	        	double itemTotal = !isEur ? it.price : it.priceEur*exchageRate; 
	        	double itemBase = !isEur ? it.priceExclTax : it.priceEurExclTax*exchageRate; 
	            // Tax is gross minus base: price 121, priceExclTax 100 and amount 2 add 242 to
	            // sum, 200 to base and 42 to tax. EUR prices are first multiplied by the exchange
	            // rate, so 10 at rate 25 counts as 250.
	            double itemSum = itemTotal * it.amount;
	            double itemBaseSum = itemBase * it.amount;
	            Integer index = vatMap.get(itemVat);
	            res[index].sum += itemSum;
	            res[index].base += itemBaseSum;
	            res[index].tax += itemSum - itemBaseSum;
	            res[index].isSet = true;
	        }
	    }
    	
        return res;
    }

    /**
     * Runs on a new thread, so the network calls stay off the caller's thread. It sends up to two
     * messages from the last signed-in Google account: one to that account when saving is enabled,
     * and one to the configured recipient when that address is non-empty.
     */
    public static void gmailReceipt(final Context context, final String title, final String message) {
    	new Thread() {
    		@Override
    		public void run() {
				boolean sendToMyself = Configuration.isGmailReceiptsSave(context);
				String receiptToEmail = Configuration.getGmailReceiptsTo(context);

	    	    GmailHelper gmailHelper = new GmailHelper(context);
				GoogleSignInAccount acct = GoogleSignIn.getLastSignedInAccount(context);
				String myEmail = acct.getEmail();

				if (sendToMyself) gmailHelper.sendMessage(new Message(myEmail, myEmail, title, message));
				if (!receiptToEmail.isEmpty()) gmailHelper.sendMessage(new Message(myEmail, receiptToEmail, title, message));    		
			}
    	}.start();
    }
   
    /**
     * Decodes the Base64 certificate from settings and loads it as a PKCS#12 keystore with the
     * stored password; decoding and loading errors propagate to the caller.
     */
    public static KeyStore loadCertificate(Context context) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
    	String certData = Configuration.getCertData(context);
    	String certPass = Configuration.getCertPassword(context);
    	
    	InputStream is = new ByteArrayInputStream(Base64.decode(certData, Base64.DEFAULT));
		KeyStore keystore = KeyStore.getInstance("pkcs12");
    	keystore.load(is, certPass.toCharArray());
    	return keystore;
    }
 
    /**
     * The licence counts as valid if the premium date lies in the future. Failing that, a FIK
     * ending in "ff" makes it valid. Failing that, when the FIK is missing or shorter than 19
     * characters, a test certificate makes it valid. A failed certificate load is only logged and
     * leaves the receipt unlicensed.
     */
    public static void printReceipt(Context context, Receipt receipt, String receiptText, String pdfPath) {
		// get state isLicenseValid
		License licenseObj = new License(Configuration.getLicense(context), receipt.getDic());
		boolean isLicenseValid = licenseObj.info.premiumTo > System.currentTimeMillis();
		if (!isLicenseValid) {
			String fik = receipt.getFik();
			if (fik == null || !fik.endsWith("ff")) {
				if (fik == null || fik.length() < 19) { //probably not sent to EET server, try check for test certificate.
					try {
						KeyStore keystore = loadCertificate(context);
						isLicenseValid = EetUtil.isTestCertificate(keystore);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}	
			} else {
				// FIK ending with "ff" is treated as licensed
				isLicenseValid = true;
			}
		}

		// print to printer
		String qrData = getQrDataByLicense(context, isLicenseValid, receipt);
		printViaEpson(context, receiptText, isLicenseValid, qrData);

		// if set - print also via android manager
		if (pdfPath != null && Configuration.isPrintManager(context)) {
			String jobName = "uctenka_" + Utils.getFileTimestamp(receipt.getDatetime())  + ".pdf";
			AndroidPrinter printer = new AndroidPrinter();
			printer.printDocument(context, pdfPath, "EET účtenka", jobName);
		}
    }

	/**
	 * The logo is decoded only with a valid licence. The QR bitmap is 384 pixels wide for line
	 * lengths under 48 characters and 576 otherwise.
	 */
	public static void printViaEpson(Context context, String receiptText, boolean isLicenseValid, String qrData) {
		boolean isNarrowFont = Configuration.isNarrowFont(context);
		boolean isRemoveDiacritics = Configuration.isRemoveDiacritics(context);
		boolean isOpenCash = Configuration.isOpenCash(context);
		boolean isCutPaper = Configuration.isCutPaper(context);

		String logoBase64 = (isLicenseValid) ? Configuration.getLogo(context) : null;
		Bitmap logoBitmap = (isLicenseValid) ? ImagePreference.decodeBase64(logoBase64) : null;

		Bitmap qrBitmap = encodeAsQrBitmap(qrData, Configuration.getLineLength(context) < 48 ? 384 : 576);

		EpsonPrinter epsonPrinter = new EpsonPrinter();
		epsonPrinter.print(context, receiptText, isNarrowFont, isRemoveDiacritics, isOpenCash, isCutPaper, logoBitmap, qrBitmap);
	}

    /**
     * BKP and FIK are cut to their first 17 and 18 characters, and become empty when null or
     * shorter.
     */
    private static String replaceVariables(String qrString, Receipt receipt) {
    	//date	$DATE
    	SimpleDateFormat sdf = new SimpleDateFormat("d.M.yyyy");
	    String dateString = sdf.format(receipt.getDatetime());
	    //$TIME
	    sdf = new SimpleDateFormat("H:mm");
	    String timeString = sdf.format(receipt.getDatetime());
	    //$BKP (17digits)
	    String bkp = (receipt.getBkp() == null || receipt.getBkp().length() < 17) ? "" : receipt.getBkp().substring(0, 17);
    	//$FIK (18digits)
	    String fik = (receipt.getFik() == null || receipt.getFik().length() < 18) ? "" : receipt.getFik().substring(0, 18);
	    //$AMOUNT
	    double sum = receipt.isEur() ? receipt.getSum() / receipt.getExchangeRate() : receipt.getSum();
	    String sumString = String.format(Locale.ENGLISH, "%.2f", sum);
	    //$VATID
	    String vatIdPopl = receipt.getDic();
	    //$SIMPLEMODE
	    String simplemode = receipt.isSimplifiedMode() ? "true" : "false";
	    //$ID
	    String id = receipt.getNumber();
	    //$CODE
	    String code = fik.isEmpty() ? bkp : fik;
	    // $QRDATA
	    String qrdata = code.isEmpty() ? "" : EetQr.encode(new EetQrData(receipt.isSimplifiedMode(), receipt.getDatetime(), code, receipt.getDic(), receipt.getSum()));
	    
    	// $CODE prefers the FIK and falls back to the BKP; $QRDATA is built by EetQr only when one
    	// of them is present, otherwise it is empty.
    	String receiptNumberFormated = qrString
    			.replaceAll("\\$BKP", bkp)
    			.replaceAll("\\$VATID", vatIdPopl)
    			.replaceAll("\\$AMOUNT", sumString)
    			.replaceAll("\\$DATE", dateString)
    			.replaceAll("\\$TIME", timeString)
    			.replaceAll("\\$FIK", fik)
    			.replaceAll("\\$SIMPLEMODE", simplemode)
    			.replaceAll("\\$ID", id)
    			.replaceAll("\\$CODE", code)
    			.replaceAll("\\$QRDATA", qrdata);
    	return receiptNumberFormated;
	}
    
    public static void saveFailedReceipt(Context context, String xml) {
    	String folder = Configuration.getStoragePath(context, true);
    	Utils.saveFile(context, folder, "uctenka_chyba", Utils.MIME_XML, xml);
	}

    
    /**
     * Advances the counter that geFormatedReceiptNumber read, using the same choice between the
     * two counters. For example "41" becomes "42"; a non-numeric value restarts at 1.
     */
    public static void updateReceiptNumber(Context context, boolean isOfflineNumbering) {
    	//receipt number update
    	boolean isOwnNoregNumbering = isOfflineNumbering & Configuration.isOwnNoregNumbering(context);
    	int numberInt;
    	String numberStr = isOwnNoregNumbering ? Configuration.getNextNoregReceiptNumber(context) : Configuration.getNextReceiptNumber(context);
		try {
			numberInt = 1 + Integer.valueOf(numberStr);
		} catch (Exception e) {
			numberInt = 1;
		}
		if (isOwnNoregNumbering) {
			Configuration.setNextNoregReceiptNumber(context, String.valueOf(numberInt));
		} else {
			Configuration.setNextReceiptNumber(context, String.valueOf(numberInt));
		}
    }
}
