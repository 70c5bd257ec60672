package cz.calnora.eet.babisjevul;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.provider.DocumentFile;
import android.util.Base64;

import cz.calnora.Utils;

import java.io.File;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Trida pro funkce nastaveni.
 */
public final class Configuration {

	/**
	 * Values 0 to 12 double as array positions in getBooleanByHardware and getStringByHardware.
	 * They must stay contiguous and in the same order as those methods' parameters.
	 */
	public static final int HARDWARE_NOT_DETECTED = -1;
	public static final int HARDWARE_GENERIC = 0;
	public static final int HARDWARE_JALTEVEX_IDT800 = 1;
	public static final int HARDWARE_JALTEVEX_ANYPOS100 = 2;
	public static final int HARDWARE_SUNMI_V1 = 3;
	public static final int HARDWARE_SUNMI_T1 = 4;
	public static final int HARDWARE_SUNMI = 5;
	public static final int HARDWARE_P2000 = 6;
	public static final int HARDWARE_ZKC_OLDMODELS = 7; // ToDo: zjistit zda vsechny mayi tiskarnu
	public static final int HARDWARE_ZKC_5501 = 8; // ToDo: zjistit zda vsechny mayi tiskarnu
	public static final int HARDWARE_ZONERICH = 9;
	public static final int HARDWARE_IMACHINE_A5 = 10;
	public static final int HARDWARE_IMACHINE_A15 = 11;
	public static final int HARDWARE_TC = 12;
	/**
	 * Starts undetected (-1). getBooleanByHardware and getStringByHardware index arrays with this
	 * value, so detectHardware must run before either is called, or the array access throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static int hardware = HARDWARE_NOT_DETECTED;

	public static final String BLACK = "#000000";
	public static final String WHITE = "#ffffff";
	public static final String RED = "#f44336";
	public static final String PINK = "#E91E63";
	public static final String PURPLE = "#9C27B0";
	public static final String DEEP_PURPLE = "#673AB7";
	public static final String INDIGO = "#3F51B5";
	public static final String BLUE = "#2196F3";
	public static final String LIGHT_BLUE = "#03A9F4";
	public static final String CYAN = "#00BCD4";
	public static final String TEAL = "#009688";
	public static final String GREEN = "#4CAF50";
	public static final String LIGHT_GREEN = "#8BC34A";
	public static final String LIME = "#CDDC39";
	public static final String YELLOW = "#FFEB3B";
	public static final String AMBER = "#FFC107";
	public static final String ORANGE = "#FF9800";
	public static final String DEEP_ORANGE = "#FF5722";
	public static final String BROWN = "#795548";
	public static final String GREY = "#9E9E9E";
	public static final String BLUE_GREY = "#607D8B";

	public static final String LIGHT_BLUE600 = "#039BE5";

	/**
	 * Each %t specifier without an explicit index consumes its own argument. The caller therefore
	 * passes the number and then the same date five times, e.g. String.format(text, 12, d, d, d,
	 * d, d).
	 */
	public static String DEFAULT_TEXT_TICKET = "{l}Parkovací lístek\n{w}číslo %d\n\n{s}Datum a čas příjezdu\n{l}%td.%tm.%tY %tH:%tM\n\n" +
			"{s}Pečlivě uschovejte. První hodina\nje ZDARMA. Každá další hodina je\n" +
			"zpoplatněná. Předložte u výjezdu\nke kontrole.\n\n";

	public static String DEFAULT_QR_STRING = "https://play.google.com/store/apps/details?id=cz.calnora.eet.uctenkovka&$QRDATA";

	/**
	 * Zjištění, zda je povolena nulová sazba
	 */
	static boolean isZeroEnabled(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("zeroEnabled", false);
	}

	/**
	 * Zjištění, zda jsou povoleny nulové položky
	 */
	static boolean isZeroItemEnabled(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("zeroItemEnabled", false);
	}

	/**
	 * Zjištění, zda je povolena nulová cena
	 */
	static boolean isZeroPriceEnabled(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("zeroPriceEnabled", false);
	}

	/**
	 * Zjištění, zda se mají v pokladně optimalizovat položky
	 */
	public static boolean isMergeItems(Context context) {
		// stejná položka se v pokladně integruje do 1 řádku (optimalizace)
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("mergeItems", false);
	}

	/**
	 * Zjištění, jaký je limit počtu položek v pokladně
	 */
	public static int getLimitReceiptItems(Context context) {
		// limit položek v pokladně
		return Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString("maxReceiptItems", "0"));
	}

	/**
	 * Zjištění, zda se má v pokladně se můžeme zadávat název vlastní položky
	 */
	public static boolean isNameEditable(Context context) {
		// právo uživatele upravovat pokladny název
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("isNameEditable", false);
	}

	/**
	 * Zjištění, zda se má v pokladně se můžeme zadávat cena vlastní položky
	 */
	public static boolean isPriceEditable(Context context) {
		// právo uživatele upravovat pokladny cenu
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("isPriceEditable", false);
	}

	/**
	 * Zjištění, zda se má v pokladně se můžeme zadávat počet
	 */
	public static boolean isAmountEditable(Context context) {
		// právo uživatele upravovat pokladny amount
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("isAmountEditable", false);
	}

	/**
	 * Zjištění, zda se má v pokladně se můžeme zadávat vat
	 */
	static boolean isVatEditable(Context context) {
		// právo uživatele upravovat pokladny vat
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("vatEditable", false);
	}

	/**
	 * Zjištění, zda jsou povoleny neregistrované tržby
	 */
	static boolean isNoregEnabled(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("noregEnabled", false);
	}

	static boolean isDicEnabled(Context context) {
		// DIČ
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("dicEnabled", false);
	}

	/**
	 * Zjištění, zda se má v pokladně zobrazit datum a čas
	 */
	static boolean isTimeEnabled(Context context) {
		// datum a čas
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("timeEnabled", false);
	}

	/**
	 * Zjištění, zda se má v pokladně zobrazit číslo účtenky
	 */
	static boolean isNumberEnabled(Context context) {
		// číslo účtenky
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("numberEnabled", false);
	}

	/**
	 * Výchozí způsob platby
	 */
	static int getRegByCard(Context context) {
		// -1 is the default when nothing is chosen. A non-numeric stored string throws
		// NumberFormatException.
		return Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString("regByCard", "-1"));
	}

	/**
	 * Zjištění, zda má být zobrazeno tlačítko pro přijatou částku
	 */
	static boolean isReceivedAmount(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("receivedAmount", false);
	}

	/**
	 * Zjištění, zda má být zobrazeno tlačítko plátce DPH
	 */
	static boolean isTaxable(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("isTaxable", false);
	}

	/**
	 * načtení z nastavení výchozí hodnoty DPH
	 */
	static double getDefaultTax(Context context) {
		// A single trailing "%" is stripped, so "21%" and "21" both give 21.0. Empty or unparsable
		// text gives 0.0.
		String defaultTax = PreferenceManager.getDefaultSharedPreferences(context).getString("defaultTax", "");
		if (defaultTax.endsWith("%")) {
			defaultTax = defaultTax.substring(0, defaultTax.length() - 1);
		}
		double r;
		try {
			r = Double.valueOf(defaultTax);
		} catch (Exception e) {
			r = 0.0;
		}
		return r;
	}

	/**
	 * Zjištění, zda se má zobrazit zjednodušené rozhraní
	 */
	static boolean isSimplifiedMode(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("simplifiedMode", false);
	}

	/**
	 * Zjištění, zda se mají ukládat účtenky ve formátu originálního XML
	 */
	static boolean isSaveReceiptsXml(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("saveReceiptsXml", false);
	}

	/**
	 * Zjištění, zda se mají ukládat účtenky ve formátu věty
	 */
	static boolean isSaveReceiptsSentence(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("saveReceiptsSentence", false);
	}

	/**
	 * Zjištění, zda se mají ukládat data účtenek
	 */
	static boolean isSaveReceiptsData(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("saveReceiptsData", false);
	}

	/**
	 * Zjištění, zda se mají ukládat účtenky (podle voleb výše)
	 */
	static boolean isSaveReceipts(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("saveReceipts", false);
	}

	/**
	 * Zjištění, zda se mají ukládat souhrnné zprávy
	 */
	static boolean isSaveReports(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("saveReports", false);
	}

	/**
	 * Typ souhrnné zprávy
	 */
	public static int getReportType(Context context) {
		// Stored as an int (setReportType and the Integer default in initDefaultPreferences), not
		// as a string like most numeric settings here. A string stored under this key makes getInt
		// throw ClassCastException.
		return PreferenceManager.getDefaultSharedPreferences(context).getInt("reportType", 0);
	}

	public static void setReportType(Context context, int value) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("reportType", value).apply();
	}

	/**
	 * Den posledního uložení souhrnných zpráv
	 */
	static String getLastReportsDay(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("lastReportsDay", "");
	}

	static void setLastReportsDay(Context context, String day) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("lastReportsDay", day).apply();
	}

	/**
	 * Zjištění, zda se mají posílat účtenky mailem
	 */
	static boolean isMailReceipts(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("mailReceipts", false);
	}

	/**
	 * Zjištění, zda se mají ukládat souhrnné zprávy na Gmail
	 */
	static boolean isGmailReportsSave(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("gmailReportsSave", false);
	}

	/**
	 * Zjištění, zda se mají ukládat účtenky na Gmail
	 */
	static boolean isGmailReceiptsSave(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("gmailReceiptsSave", false);
	}

	/**
	 * Načtení gmailových adres pro ukládání souhrnných zpráv
	 */
	static String getGmailReportsTo(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("gmailReportsTo", "");
	}

	/**
	 * Načtení gmailových adres pro ukládání účtenek
	 */
	static String getGmailReceiptsTo(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("gmailReceiptsTo", "");
	}

	/**
	 * Zjištění nastavení soukromí
	 */
	public static boolean isPrivacy(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("isPrivacy", false);
	}

	/**
	 * Posun hodin pro souhrnné zprávy
	 */
	public static int getReportsHoursShift(Context context) {
		// Empty or non-integer text yields 0, meaning no shift.
		String hours = PreferenceManager.getDefaultSharedPreferences(context).getString("reportsHoursShift", "");
		int result = 0;
		try {
			result = Integer.valueOf(hours);
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Parameter order must match the HARDWARE_* values: generic is index 0, touchTab is index 12
	 * (HARDWARE_TC). It may only be called after detectHardware has replaced -1.
	 */
	private static boolean getBooleanByHardware(boolean generic, boolean idt800, boolean anypos100, boolean sunmiV1, boolean sunmiT1, boolean sunmi,
										boolean p2000, boolean zkcOldModels, boolean zkc5501, boolean zonerich, boolean imachine_a5, boolean imachine_a15, boolean touchTab) {
		boolean[] booleans = {
				generic, idt800, anypos100, sunmiV1, sunmiT1, sunmi, p2000, zkcOldModels, zkc5501, zonerich, imachine_a5, imachine_a15, touchTab };
		return booleans[hardware];
	}

	/**
	 * Zjištění, zda má být skrytá klávesnice
	 */
	static boolean isKeyboardHidden(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("keyboardHidden", false);
	}

	/**
	 * Zjištění, zda se má provádět automatická kontrola licence
	 */
	static boolean isLicenseAutoCheck(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("licenseAutoCheck", false);
	}

	/**
	 * Základní IČO provozovny
	 */
	static String getShopId(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("shopId", "");
	}

	/**
	 * Základní Device ID provozovny
	 */
	static String getDeviceId(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("deviceId", "");
	}

	/**
	 * Základní název provozovny
	 */
	static String getShopName(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("shopName", "");
	}

	/**
	 * Patička účtenky
	 */
	static String getReceiptFooter(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("receiptFooter", "");
	}

	/**
	 * Cesta k průběžnému ukládání účtenek
	 */
	public static String getStoragePath(Context context, boolean needModifyPermission) {
		// The fallback is the external storage root with a trailing "/". The stored path is used
		// only when isUserStoragePath is on and the path is non-empty.
		String storagePath = PreferenceManager.getDefaultSharedPreferences(context).getString("storagePath", "");
		String result = Environment.getExternalStorageDirectory() + "/";
		if (isUserStoragePath(context)) {
			if (!storagePath.isEmpty()) {
				// A "content:" value is a tree URI from the storage access framework, so
				// writability is checked through DocumentFile rather than File.
				if (storagePath.startsWith("content:")) {
					// cesta k externímu úložišti (SD kartě)
					DocumentFile pg = DocumentFile.fromTreeUri(context, Uri.parse(storagePath));
					// Only when needModifyPermission is set is an unwritable or unresolvable
					// location replaced by the root. Otherwise the stored value is returned
					// unchecked.
					if (needModifyPermission && (pg == null || !pg.canWrite())) {
						return result;
					}
					return storagePath;
				} else {
					File f = new File(storagePath);
					if (needModifyPermission && !f.canWrite()) {
						return result;
					}
					return storagePath;
				}
			}
		}
		return result;
	}

	public static boolean isUserStoragePath(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("isUserStoragePath", false);
	}

	/**
	 * certifikát pro API (certifikát a jeho heslo)
	 */
	static String getCertData(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("certData", "");
	}

	static String getCertPassword(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("certPassword", "");
	}

	static String getChduPrivateKey(Context context) {
		return getCertPassword(context);
	}

	/**
	 * licence pro eKasa
	 */
	static String getEkasaLicense(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("ekasaLicense", "");
	}

	/**
	 * načtení URL api serveru
	 */
	public static String getApiUrl(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("apiUrl", "");
	}

	/**
	 * Pevná adresa serveru (EET, eKasa, licence, názor) přesměrovaná podle nastavení serverHost
	 * (např. "http://127.0.0.1:8099"): nahradí schéma, server a port, cesta zůstane. Prázdné = adresa z kódu.
	 */
	public static String getServerUrl(Context context, String url) {
		String serverHost = PreferenceManager.getDefaultSharedPreferences(context).getString("serverHost", "");
		if (serverHost.isEmpty())
			return url;
		int pathStart = url.indexOf('/', url.indexOf("://") + 3);
		return serverHost + (pathStart < 0 ? "" : url.substring(pathStart));
	}

	/**
	 * Datum poslední změny základní sazby DPH
	 */
	public static long getVatKoefChangeDate(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getLong("vatKoefChangeDate", 0);
	}

	/**
	 * Získání hodnoty příznaku použití tiskového manageru.
	 */
	static boolean isPrintManager(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("isPrintManager", false);
	}

	/**
	 * Název bluetooth tiskárny
	 */
	public static String getBtPrinter(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("bluetoothPrinter", "");
	}

	/**
	 * Komunikační parametr
	 */
	public static String getBtCommtax2(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("bluetoothCommtax2", "");
	}

	/**
	 * Název USB tiskárny
	 */
	public static String getUsbPrinter(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("usbPrinter", "");
	}

	/**
	 * Komunikační parametr
	 */
	public static String getUsbCommtax2(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("usbCommtax2", "");
	}

	/**
	 * Rychlost tiskárny CHDU
	 */
	public static int getChduPrinterBaudRate(Context context) {
		return Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString("chduPrinterBaudRate", "38400"));
	}

	/**
	 * Počet znaků na řádku
	 */
	public static int getLineLength(Context context) {
		// There is no usable default: with the key absent, Integer.valueOf("") throws
		// NumberFormatException. It relies on initDefaultPreferences having stored a number.
		return Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString("lineLength", ""));
	}

	/**
	 * Zda použít úzký font
	 */
	static boolean isNarrowFont(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("narrowFont", false);
	}

	/**
	 * Nastavení jestli odstraňovat diakritiku
	 */
	public static boolean isRemoveDiacritics(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("removeDiacritics", false);
	}

	/**
	 * Odříznout papír na konci tisku
	 */
	static boolean isCutPaper(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("cutPaper", false);
	}

	/**
	 * Výška řádku normal
	 */
	public static int getLineHeightNormal(Context context) {
		// Any parse failure returns 32, regardless of the default string passed to getString.
		int lineHeight = 32;
		try {
			lineHeight = Integer.valueOf(
					PreferenceManager.getDefaultSharedPreferences(context).getString("lineHeightNormal", "32"));
		} catch (Exception e) {
		}
		return lineHeight;
	}

	/**
	 * Výška řádku narrow
	 */
	public static int getLineHeightNarrow(Context context) {
		// A parse failure returns 32, while the absent-key default is "24", so the two fallbacks
		// differ.
		int lineHeight = 32;
		try {
			lineHeight = Integer.valueOf(
					PreferenceManager.getDefaultSharedPreferences(context).getString("lineHeightNarrow", "24"));
		} catch (Exception e) {
		}
		return lineHeight;
	}

	/**
	 * Velikost písma v PDF
	 */
	public static int getPdfFontSize(Context context) {
		String size = PreferenceManager.getDefaultSharedPreferences(context).getString("pdfFontSize", "8");
		// parseInt throws NumberFormatException on a non-numeric stored value; there is no
		// fallback here.
		return Integer.parseInt(size);
	}

	/**
	 * Zjištění, zda se má vyžadovat potvrzení
	 */
	static boolean isConfirm(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("confirm", false);
	}

	/**
	 * Nastavení jestli se má vytisknout QR kód.
	 */
	static boolean isQr(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("qr", false);
	}


	static boolean isQrAsBitmap(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("isQrAsBitmap", false);
	}

	/**
	 * Nastavení jestli se má vytisknout přijatá částka
	 */
	static boolean isPrintReceivedAmount(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("printReceivedAmount", false);
	}

	/**
	 * Text parkovacího lístku
	 */
	public static String getTicketText(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("ticketText", "");
	}

	/**
	 * Zjištění, zda se má tisknout parkovací lístek
	 */
	public static boolean isPrintTicket(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("isPrintTicket", false);
	}

	/**
	 * Načtení čísla další vystavované účtenky
	 */
	public static String getNextReceiptNumber(Context context) {
		// Receipt numbers are kept as strings, so any numbering format is stored as-is. Callers
		// parse and increment them themselves.
		return PreferenceManager.getDefaultSharedPreferences(context).getString("nextReceiptNumber", "1");
	}

	/**
	 * Načtení formátu čísla vystavované účtenky
	 */
	public static String getReceiptNumberFormat(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("receiptNumberFormat", "");
	}

	/**
	 * Uložení čísla další vystavované účtenky
	 */
	public static void setNextReceiptNumber(Context context, String number) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("nextReceiptNumber", number).apply();
	}

	/**
	 * Uložení data posledního resetu čísla účtenky
	 */
	public static void setLastReceiptNumberReset(Context context, long time) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("lastReceiptNumberReset", time).apply();
	}

	/**
	 * Načtení interval pro nulování čísla účtenky
	 */
	public static int getReceiptNumberResetInterval(Context context) {
		// "0" is the stored default. A non-integer value throws NumberFormatException.
		String interval = PreferenceManager.getDefaultSharedPreferences(context).getString("receiptNumberResetInterval", "0");
		return Integer.valueOf(interval);
	}

	/**
	 * Čas posledního resetu čísla účtenek
	 */
	public static long getLastReceiptNumberReset(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getLong("lastReceiptNumberReset", 0);
	}

	/**
	 * Načtení čísla další vystavované účtenky pro neregistrované
	 */
	public static String getNextNoregReceiptNumber(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("nextNoregReceiptNumber", "1");
	}

	/**
	 * Uložení čísla další vystavované účtenky pro neregistrované
	 */
	public static void setNextNoregReceiptNumber(Context context, String number) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("nextNoregReceiptNumber", number).apply();
	}

	/**
	 * Zjištění, zda se používá vlastní číslování neregistrovaných účtenek
	 */
	public static boolean isOwnNoregNumbering(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("isOwnNoregNumbering", false);
	}

	/**
	 * Text na účtence pro neplátce DPH
	 */
	public static String getTextNonVatPayer(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("textNonVatPayer", "");
	}

	/**
	 * Zjištění hardware na kterém běžím
	 */
	public static int getHardware() {
		// Detection runs once; the result is cached in the static field for the life of the
		// process.
		if (hardware == HARDWARE_NOT_DETECTED) {
			detectHardware();
		}
		return hardware;
	}

	private static void detectHardware() {
		if ("WTA902".equals(Build.MODEL)) {
			if (Build.DISPLAY.indexOf("IDT800") > 0) {
				// IDT800
				hardware = HARDWARE_JALTEVEX_IDT800;
			} else {
				// AnyPOS100
				hardware = HARDWARE_JALTEVEX_ANYPOS100;
			}
		} else if (Build.BRAND.startsWith("SUNMI")) {
			// Sunmi
			hardware = HARDWARE_SUNMI;
			// The general value is set first and only refined by a model prefix, so unknown models
			// of this brand keep it.
			if (Build.MODEL != null) {
				if (Build.MODEL.startsWith("V1")) {
					hardware = HARDWARE_SUNMI_V1;
				} else
				if (Build.MODEL.startsWith("T1")) {
					hardware = HARDWARE_SUNMI_T1;
				}
			}
		} else if ("P2000".equals(Build.MODEL)) {
			// P2000
			hardware = HARDWARE_P2000;
		} else if ("X3288".equals(Build.MODEL) || "rk3188".equals(Build.MODEL) || "M2".equals(Build.MODEL)) {
			hardware = HARDWARE_ZONERICH;
		} else if ("ww808_emmc".equals(Build.MODEL)) {
			// ww808_emmc
			hardware = HARDWARE_ZKC_OLDMODELS;
		} else if ("H5501".equals(Build.MODEL) || "b906".equals(Build.MODEL)) {
			hardware = HARDWARE_ZKC_5501;
		} else if ("A5".equals(Utils.getAndroidOsSystemProperty("ro.product.custom_model"))) {
			// iMachine A5
			hardware = HARDWARE_IMACHINE_A5;
		} else if ("A6".equals(Build.MODEL)) {
			hardware = HARDWARE_TC;
		} else if ("T1".equals(Build.MODEL)) {
			hardware = HARDWARE_GENERIC;
		} else {
			hardware = HARDWARE_GENERIC;
		}
	}

	/**
	 * Same indexing rule as getBooleanByHardware: the argument at position n is returned when
	 * hardware == n. Callers pass exactly 13 values.
	 */
	private static String getStringByHardware(String generic, String idt800, String anypos100, String sunmiV1, String sunmiT1, String sunmi,
			String p2000, String zkcOldModels, String zkc5501, String zonerich, String imachineA5, String imachineA15, String touchTab) {
		String[] strings = {
				generic, idt800, anypos100, sunmiV1, sunmiT1, sunmi, p2000, zkcOldModels, zkc5501, zonerich, imachineA5, imachineA15, touchTab };
		return strings[hardware];
	}

	/**
	 * Zadaná vlastní licence
	 */
	static String getLicense(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("license", "");
	}

	/**
	 * Licenční kód
	 */
	public static String getLicenseCode(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("licenseCode", "");
	}

	/**
	 * Sazby DPH z nastavení; indexy 4 až 6 obsahují sazby zvýšené o 100
	 */
	static double[] getVats(Context context) {
		// Layout is index 0 = 0.0, indexes 1–3 = the three rates from the "vats" preference, and
		// indexes 4–6 = the same rates plus 100. With the stored "21 15 10", this gives {0, 21,
		// 15, 10, 121, 115, 110}.
		double[] result = new double[7];
		result[0] = 0.0;
		try {
			String vats = PreferenceManager.getDefaultSharedPreferences(context).getString("vats", "");
			// Tokens are split on a single space. Fewer than three tokens, a non-number, or a
			// double space (which yields an empty token) lands in the catch. Tokens after the
			// third are ignored.
			String d[] = vats.split(" ");
			for (int i = 0; i < 3; i++) {
				result[i + 1] = Double.valueOf(d[i]);
			}
		} catch (Exception e) {
			// The catch overwrites all three rates, including any already parsed before the
			// failing token.
			result[1] = 21.0;
			result[2] = 15.0;
			result[3] = 10.0;
		}
		result[4] = result[1] + 100;
		result[5] = result[2] + 100;
		result[6] = result[3] + 100;
		return result;
	}

	/**
	 * Zjištění, zda se má aplikace spustit v kalkulačce
	 */
	public static boolean isStartCalculator(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("isStartCalculator", false);
	}

	/**
	 * Získání obsahu tlačítek v kalkulačce.
	 */
	public static List<ActivityCalculator.UserButton> getCalcUserButtons(Context context) {
		String s = PreferenceManager.getDefaultSharedPreferences(context).getString("calcUserButtons", "");
		// On first use, five default buttons are built from rates 1–3 of getVats and persisted, so
		// the first call also writes a preference.
		if (s.isEmpty()) {
			// vytvorit default moznosti
			double[] vats = getVats(context);
			List<ActivityCalculator.UserButton> buttons = new ArrayList<>();
			buttons.add(new ActivityCalculator.UserButton(0, "Nealko", vats[2]));
			buttons.add(new ActivityCalculator.UserButton(1, "Alko", vats[1]));
			buttons.add(new ActivityCalculator.UserButton(2, "Jídlo", vats[2]));
			buttons.add(new ActivityCalculator.UserButton(3, "Tiskoviny", vats[3]));
			buttons.add(new ActivityCalculator.UserButton(4, "Ostatní", vats[1]));
			// The list is serialized here as well, so the returned list goes through the same
			// string round trip as a stored one.
			s = ActivityCalculator.getUserButtonsAsString(buttons);
			setCalcUserButtons(context, buttons);
		}
		return ActivityCalculator.getUserButtons(s);
	}

	/**
	 * Uložení obsahu tlačítek v kalkulačce.
	 */
	public static void setCalcUserButtons(Context context, List<ActivityCalculator.UserButton> buttons) {
		String s = ActivityCalculator.getUserButtonsAsString(buttons);
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("calcUserButtons", s).apply();
	}

	/**
	 * Text pro klávesu enter.
	 */
	static String getKeyEnterText(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("keyEnterText", "");
	}

	/**
	 * výchozí nastavení při prvním spuštění nebo pokud některá položka chybí
	 */
	static void initDefaultPreferences(Context context) {
		SharedPreferences sf = PreferenceManager.getDefaultSharedPreferences(context);

		// hardware nemusí být ještě detekován
		detectHardware();

		// iCO provozovny
		checkAndSetDefaultValue(sf, "shopId", "11");

		// Device ID provozovny
		if (!sf.contains("deviceId")) {
			String model = Build.MODEL;
			// Models longer than 20 characters are cut to their first 19. A 25-character model
			// becomes 19 characters, while one of exactly 20 is kept whole. The value survives
			// only for generic hardware; the next line replaces it with a fixed label for every
			// other index.
			if (model.length() > 20) {
				model = model.substring(0, 19);
			}
			model = getStringByHardware(model, "IDT 800", "AnyPos 100", "SUNMI V1", "SUNMI T1", "SUNMI", "P2000", "Zonerich", "ZKC", "ZKC H5501", "iMachine", "iMachine A15", "Touch T1");
			sf.edit().putString("deviceId", model).apply();
		}

		if (!sf.contains("isUserStoragePath")) {
			// Cesta k externímu úložišti
			String storagePath = sf.getString("storagePath", "");
			// Runs once, because the key is then present. From API 23 on, or when the stored path
			// is just the default root, the custom path is switched off and cleared. Otherwise an
			// existing custom path is kept and flagged as user-chosen.
			if ((Build.VERSION.SDK_INT >= 23) || storagePath.equals(Environment.getExternalStorageDirectory() + "/")) {
				sf.edit().putBoolean("isUserStoragePath", false).apply();
				sf.edit().putString("storagePath", "").apply();
			} else {
				sf.edit().putBoolean("isUserStoragePath", true).apply();
			}
		}

		// The keystore resource is copied to the storage root only if the file is absent; an
		// existing file is never overwritten.
		String certPath = Environment.getExternalStorageDirectory() + "/certifikat-test2.p12";
		File certFile = new File(certPath);
		if (!certFile.exists()) {
			InputStream certificateStream = context.getResources().openRawResource(R.raw.keystore);
			Utils.createFileFromInputStream(certificateStream, certPath);
			try {
				certificateStream.close();
			} catch (Exception e) {
			}
		}

		if (!sf.contains("certData")) {
			// certifikát pro eet
			InputStream certificateStream = context.getResources().openRawResource(R.raw.keystore);
			// NO_WRAP keeps the Base64 text on one line so the whole keystore fits one preference
			// string. certName is written together with it.
			String certificateData = Base64.encodeToString(Utils.convertStreamToByteArray(certificateStream), Base64.NO_WRAP);
			try {
				certificateStream.close();
			} catch (Exception e) {
			}
			sf.edit().putString("certData", certificateData).apply();
			sf.edit().putString("certName", "certifikat-test2.p12").apply();
		}
		checkAndSetDefaultValue(sf, "certPassword", "eet");

		// zda mám zobrazit zjedodušené rozhraní
		checkAndSetDefaultValue(sf, "simplifiedMode", false);

		// číslo další vystavované účtenky
		checkAndSetDefaultValue(sf, "nextReceiptNumber", "1");

		// interval pro nulování čísla účtenky
		checkAndSetDefaultValue(sf, "receiptNumberResetInterval", "0");


		// Název provozovny
		checkAndSetDefaultValue(sf, "shopName", "Naše firma\nČeská republika");

		// Patička účtenky
		checkAndSetDefaultValue(sf, "receiptFooter", context.getString(R.string.Thanks_for_your_visit));

		// zda se mají posílat účtenky mailem
		checkAndSetDefaultValue(sf, "mailReceipts", false);

		// qr kód na účtence
		checkAndSetDefaultValue(sf, "qr", false);
		// An empty qrString is stored as the default; DEFAULT_QR_STRING is not used here.
		checkAndSetDefaultValue(sf, "qrString", "");

		// číslo další vystavované účtenky pro neregistrované
		checkAndSetDefaultValue(sf, "nextNoregReceiptNumber", "1");

		// Text pro neplátce DPH
		checkAndSetDefaultValue(sf, "textNonVatPayer", "Nejsme plátci DPH.");

		// tiskárna je zabudovaná
		if (!sf.contains("isInnerPrinter")) {
			boolean isInnerPrinter;
			// Decided only on first run. For the middle group, the built-in printer is assumed
			// only when no Bluetooth printer name is stored yet.
			if (hardware == HARDWARE_JALTEVEX_IDT800 || hardware == HARDWARE_JALTEVEX_ANYPOS100 || hardware == HARDWARE_P2000
					|| hardware == HARDWARE_ZKC_OLDMODELS || hardware == HARDWARE_IMACHINE_A5 || hardware == HARDWARE_TC) {
				isInnerPrinter = true;
			} else if (hardware == HARDWARE_SUNMI_V1 || hardware == HARDWARE_SUNMI_T1 || hardware == HARDWARE_SUNMI || hardware == HARDWARE_ZKC_5501) {
				// getBtPrinter returns "" when the key is absent, so a fresh install counts as
				// having no Bluetooth printer here.
				isInnerPrinter = (getBtPrinter(context).isEmpty());
			} else {
				isInnerPrinter = false;
			}
			sf.edit().putBoolean("isInnerPrinter", isInnerPrinter).apply();
		}

		// rychlost tiskárny CHDU
		checkAndSetDefaultValue(sf, "chduPrinterBaudRate", "38400");

		// Zda se má tisknout přes tiskový manager
		checkAndSetDefaultValue(sf, "isPrintManager", false);

		// Default počet znaků na řádku
		checkAndSetDefaultValue(sf, "lineLength", Configuration.getStringByHardware("32", "42", "48", "32", "48", "32", "32", "32", "32", "32", "32", "32", "32"));

		// Default typ fontu - norm
		checkAndSetDefaultValue(sf, "narrowFont", Configuration.getBooleanByHardware(false, true, false, false, false, false, false, false, false, false, false, false, false));

		// Default odstranění diakritiky
		checkAndSetDefaultValue(sf, "removeDiacritics", Configuration.getBooleanByHardware(true, false, false, true, true, true, true, true, true, true, false, false, false));

		// Default odříznutí papíru
		checkAndSetDefaultValue(sf, "cutPaper", Configuration.getBooleanByHardware(false, false, true, false, true, false, false, false, false, false, false, false, false));

		// Default výška řádku normal
		checkAndSetDefaultValue(sf, "lineHeightNormal", Configuration.getStringByHardware("32", "32", "32", "32", "32", "32", "32", "32", "0", "0", "32", "32", "32"));

		// Default výška řádku narrow
		checkAndSetDefaultValue(sf, "lineHeightNarrow", Configuration.getStringByHardware("32", "32", "32", "32", "32", "32", "32", "32", "0", "0", "32", "32", "32"));

		// Default fontSize v PDF
		checkAndSetDefaultValue(sf, "pdfFontSize", "8");

		// defaultní text parkovacího lístku
		checkAndSetDefaultValue(sf, "ticketText", DEFAULT_TEXT_TICKET);

		// Zda se mají ukládat souhrnné zprávy
		checkAndSetDefaultValue(sf, "saveReports", false);

		// Zda se mají ukládat účtenky jako soubory
		checkAndSetDefaultValue(sf, "saveReceipts", false);

		// Výchozí uživatelský účet s google aplikacemi
		if (!sf.contains("gmailAccount")) {
			AccountManager manager = AccountManager.get(context);
			// Takes the first Google-type account. With no account, the key stays absent and the
			// lookup repeats on the next call.
			Account[] accountsArray = manager.getAccountsByType("com.google");
			if (accountsArray.length > 0) {
				String user = accountsArray[0].name;
				sf.edit().putString("gmailAccount", user).apply();
			}
		}

		// Zda se mají ukládat souhrnné zprávy na gmail
		checkAndSetDefaultValue(sf, "gmailReportsSave", false);

		// Zda se mají ukládat účtenky na gmail
		checkAndSetDefaultValue(sf, "gmailReceiptsSave", false);

		// výchozí emaily pro ukládání souhrnných zpráv
		checkAndSetDefaultValue(sf, "gmailReportsTo", "");

		// výchozí emaily pro ukládání účtenek
		checkAndSetDefaultValue(sf, "gmailReceiptsTo", "");

		// zda používá DPH, výchozí nepoužívat
		checkAndSetDefaultValue(sf, "isTaxable", false);

		// hodnoty sazeb DPH
		checkAndSetDefaultValue(sf, "vats", "21 15 10");

		// výchozí sazba DPH
		checkAndSetDefaultValue(sf, "defaultTax", "21");

		// datum poslední změny základní sazby DPH
		long vatKoefChangeTime = 0;
		try {
			// The fixed day.month.year string is parsed in the default locale and time zone. If
			// parsing fails, 0 is stored.
			vatKoefChangeTime = new SimpleDateFormat("d.M.yyyy", Locale.getDefault()).parse("1.10.2019").getTime();
		} catch (ParseException e) {
		}
		checkAndSetDefaultValue(sf, "vatKoefChangeDate", vatKoefChangeTime);

		// jestli je povolena nulová sazba
		checkAndSetDefaultValue(sf, "zeroEnabled", true);

		// jestli jsou povoleny nulové položky
		checkAndSetDefaultValue(sf, "zeroItemEnabled", true);

		// stejná položka se v pokladně integruje do 1 řádku (optimalizace)
		checkAndSetDefaultValue(sf, "mergeItems", true);

		// limit položek v pokladně, default bez limitu
		checkAndSetDefaultValue(sf, "maxReceiptItems", "0");

		// právo uživatele upravovat pokladny položky - default všechny položky nastavené na true
		checkAndSetDefaultValue(sf, "isNameEditable", true);
		checkAndSetDefaultValue(sf, "isPriceEditable", true);
		checkAndSetDefaultValue(sf, "isAmountEditable", true);
		checkAndSetDefaultValue(sf, "vatEditable", true);

		// povolení neregistrovaných tržeb
		checkAndSetDefaultValue(sf, "noregEnabled", true);

		// zobrazení DIC uživatele v pokladně
		checkAndSetDefaultValue(sf, "dicEnabled", true);

		// zobrazení data a času na displeji uživatele v pokladně
		checkAndSetDefaultValue(sf, "timeEnabled", true);

		// zobrazení čísla na displeji uživatele v pokladně
		checkAndSetDefaultValue(sf, "numberEnabled", true);

		// způsob platby
		checkAndSetDefaultValue(sf, "regByCard", "-1");

		// zobrazení skladových karet
		checkAndSetDefaultValue(sf, "warelistType", "0");

		// třídění skladových kategorií, default podle pořadí
		checkAndSetDefaultValue(sf, "wareCategoriesSortOrder", "0");

		// třídění skladových položek, default podle pořadí
		checkAndSetDefaultValue(sf, "wareItemsSortOrder", "0");

		// počet sloupců ve skladové kartě, default podle daného zařízení
		checkAndSetDefaultValue(sf, "wareNumColumns", String.valueOf(GuiHelper.getDefaulNumColumns(context)));

		// počet řádků ve skladové kartě, default 0
		checkAndSetDefaultValue(sf, "wareNumRows", "0");

		// velikost textu tlačítek ve skladové kartě, default je 14
		checkAndSetDefaultValue(sf, "buttonsTextSize", "14");

		// kurz měny
		checkAndSetDefaultValue(sf, "exchangeRate", "");

		// nastavení timeoutu, default je 3
		checkAndSetDefaultValue(sf, "timeout", "3");

		// pin administrátora, pin obsluhy
		checkAndSetDefaultValue(sf, "pin", "");
		checkAndSetDefaultValue(sf, "pinOperator", "");

		// automaticka kontrola licence
		checkAndSetDefaultValue(sf, "licenseAutoCheck", true);

		// skrytí klávesnice
		checkAndSetDefaultValue(sf, "keyboardHidden", false);

		// default url api serveru
		checkAndSetDefaultValue(sf, "apiUrl", "http://192.168.1.1:8080/ekasa/v1");

		// zobrazit tlacitko tisk posledního dokladu
		checkAndSetDefaultValue(sf, "isPrintLastAsIcon", true);

		// suffix CR u čtečky kódů
		checkAndSetDefaultValue(sf, "isCodeReaderSuffixCr", false);

		// This runs on every call, not only when the key is missing. On HARDWARE_TC it overrides
		// any isInnerPrinter value set earlier or chosen by the user.
		if (hardware == HARDWARE_TC) {
			sf.edit().putBoolean("isInnerPrinter", true).apply();
			checkAndSetDefaultValue(sf, "chduDeviceId", "EboxSerial");
		}

		// komentář
		checkAndSetDefaultValue(sf, "comment", "");

		// zda zobrazovat záložku skladové karty
		checkAndSetDefaultValue(sf, "isWareVisible", true);

		// platba v EUR
		checkAndSetDefaultValue(sf, "isEur", false);

		// neregistrovaná tržba
		checkAndSetDefaultValue(sf, "isNoReg", false);

		// tisk účtenky
		checkAndSetDefaultValue(sf, "isPrint", true);

		// sleva [%]
		checkAndSetDefaultValue(sf, "discount", "10");

		// typ reportu
		checkAndSetDefaultValue(sf, "reportType", 0);

		// jestli se ma inicializovat aplikace vychozimi daty
		if (!sf.getBoolean("initialized", false)) {
			// The flag is written before the sample items are inserted, so the samples are
			// inserted at most once per preference store, even if the insert fails.
			sf.edit().putBoolean("initialized", true).apply();

			List<Item> items = new ArrayList<>();
			items.add(new Item(2, 0, 1, "Nápoje", 0, 0, BLUE));
			items.add(new Item(2, 1, 2, "Alko", 0, 0, PURPLE));

			items.add(new Item(1, 0, 0, "Malá zmrzlina", 17.0, 21.0, RED));
			items.add(new Item(1, 0, 0, "Velká zmrzlina", 22.0, 21.0, RED));
			items.add(new Item(1, 0, 0, "Maxi zmrzlina", 35.0, 21.0, RED));
			items.add(new Item(1, 0, 0, "Dětská zmrzlina", 9.0, 21.0, RED));
			items.add(new Item(1, 0, 0, "Obří zmrzlina", 49.0, 21.0, RED));
			items.add(new Item(1, 0, 0, "Ledová tříšť", 29.0, 21.0, RED));
			items.add(new Item(1, 0, 0, "Termobox", 5.0, 21.0, AMBER));
			items.add(new Item(1, 0, 0, "Vafle", 5.0, 21.0, AMBER));
			items.add(new Item(1, 0, 0, "Kornout", 1.0, 21.0, AMBER));
			items.add(new Item(1, 0, 0, "Dřívko", 1.0, 21.0, AMBER));
			items.add(new Item(1, 0, 0, "Lžička", 1.0, 21.0, AMBER));
			items.add(new Item(1, 1, 0, "Ledová káva", 48.0, 21.0, LIGHT_GREEN));
			items.add(new Item(1, 1, 0, "Ledový čaj", 38.0, 21.0, LIGHT_GREEN));
			items.add(new Item(1, 1, 0, "Studený džus", 38.0, 21.0, LIGHT_GREEN));
			items.add(new Item(1, 1, 0, "Voda kohoutková", 5.0, 21.0, LIGHT_BLUE));
			items.add(new Item(1, 2, 0, "Pivo 10", 15.0, 21.0, BROWN));
			items.add(new Item(1, 2, 0, "Pivo 12", 16.0, 21.0, BROWN));
			items.add(new Item(1, 2, 0, "Rum", 99.0, 21.0, ORANGE));

			EetDb db = new EetDb();
			db.insertListItems(context, items);
		}

	}

	/**
	 * Writes only when the key is absent; an existing value of any type is left alone. Only
	 * Integer, String, Boolean and Long are handled, and any other type is silently not stored.
	 */
	private static void checkAndSetDefaultValue(SharedPreferences sf, String key, Object defValue) {
		if (!sf.contains(key)) {
			// The type checks are independent, but a value is an instance of at most one of these
			// types, so at most one put runs.
			if (defValue instanceof Integer) {
				sf.edit().putInt(key, (Integer)defValue).apply();
			}
			if (defValue instanceof String) {
				sf.edit().putString(key, (String)defValue).apply();
			}
			if (defValue instanceof Boolean) {
				sf.edit().putBoolean(key, (Boolean)defValue).apply();
			}
			if (defValue instanceof Long) {
				sf.edit().putLong(key, (Long) defValue).apply();
			}
		}
	}

	/**
	 * Zjištění, zda otevírat pokladnu
	 */
	static boolean isOpenCash(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("openCash", false);
	}

	/**
	 * Tisknout účtenku?
	 */
	public static boolean isPrint(Context context) {
		// The getter defaults to false, but initDefaultPreferences stores true, so false appears
		// only before initialization.
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("isPrint", false);
	}

	/**
	 * Zjištění, zda použít další platební terminál
	 */
	static boolean isNextCardTerminal(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("isNextCardTerminal", false);
	}

	/**
	 * Zjištění, zda se používá SumUp
	 */
	static boolean isSumUp(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("isSumUp", false);
	}

	/**
	 * Zjištění, zda je zapnut zvláštní daňový režim
	 */
	public static boolean isSpecialTaxMode(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("specialTaxMode", false);
	}

	/**
	 * Zjištění, zda je podporován sklad
	 */
	public static boolean isStockSupported(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("isStockSupported", false);
	}

	/**
	 * Zjištění, zda jsou podporovány kódy
	 */
	public static boolean isCodeSupported(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("isCodeSupported", false);
	}

	/**
	 * Zjištění, zda jsou povoleny otevřené účtenky
	 */
	static boolean isOpenReceiptsEnabled(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("isOpenReceiptsEnabled", false);
	}

	/**
	 * Volat API aplikace?
	 */
	public static boolean isApiClient(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("isApiClient", false);
	}

	/**
	 * Platba v EUR?
	 */
	public static boolean isEur(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("isEur", false);
	}

	public static void setEur(Context context, boolean value) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("isEur", value).apply();
	}

	public static boolean isNoReg(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("isNoReg", false);
	}

	public static void setNoReg(Context context, boolean value) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("isNoReg", value).apply();
	}

	public static void setPrivacy(Context context, boolean value) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("isPrivacy", value).apply();
	}

	public static void setPrint(Context context, boolean value) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("isPrint", value).apply();
	}

	/**
	 * Načtení poznámky k aktuální evidované tržbě
	 */
	public static String getComment(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("comment", "");
	}

	/**
	 * Uložení poznámky k aktuální evidované tržbě
	 */
	public static void setComment(Context context, String comment) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("comment", comment).apply();
	}

	public static boolean isNoRegAsIcon(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("isNoregAsIcon", false);
	}

	public static String getQrString(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("qrString", "");
	}

	public static boolean isPrintLastAsIcon(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("isPrintLastAsIcon", false);
	}

	public static boolean isCodeReaderSuffixCr(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("isCodeReaderSuffixCr", false);
	}

	public static String getChduDeviceId(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("chduDeviceId", "");
	}

	public static String getLogo(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("receiptLogo", "");
	}

	public static boolean isExcludeTax(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("excludeTax", false);
	}

	public static String getDiscount(Context context) {
		// initDefaultPreferences stores "10", so the empty default is seen only before
		// initialization.
		return PreferenceManager.getDefaultSharedPreferences(context).getString("discount", "");
	}

	public static void setDiscount(Context context, String discount) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("discount", discount).apply();
	}

	public static long getLastTicketNumberReset(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getLong("lastTicketNumberReset", 0);
	}

	/**
	 * Uložení času posledního resetu čísla parkovacího lístku
	 */
	public static void setLastTicketNumberReset(Context context, long time) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("lastTicketNumberReset", time).apply();
	}

	public static String getNextTicketNumber(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("nextTicketNumber", "1");
	}

	public static void setNextTicketNumber(Context context, String number) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("nextTicketNumber", number).apply();
	}

	public static boolean isInnerPrinter(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("isInnerPrinter", false);
	}

	public static String getNoregCategories(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("noregCategories", "");
	}

	public static String getNoregReceiptNumberFormat(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("noregReceiptNumberFormat", "");
	}

	public static String getChduIdentityFileName(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("identityChduFile", "");
	}

	public static String getChduAuthFileName(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("authChduFile", "");
	}

	public static String getChduLabel(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("chduLabel", "");
	}

	public static double getExchangeRate(Context context) {
		// initDefaultPreferences stores "", so the "0" default applies only if the key is missing.
		String exchangeRate = PreferenceManager.getDefaultSharedPreferences(context).getString("exchangeRate", "0");
		double r;
		try {
			// The comma is accepted as a decimal separator, so "25,5" gives 25.5. The stored
			// default "" and any unparsable text give 0.0.
			r = Double.valueOf(exchangeRate.replace(',', '.'));
		} catch (Exception e) {
			r = 0.0;
		}
		return r;
	}

	public static int getTimeout(Context context) {
		String timeout = PreferenceManager.getDefaultSharedPreferences(context).getString("timeout", "3");
		// 3 is returned both when the key is absent and when the stored text is not an integer.
		int result = 3;
		try {
			result = Integer.valueOf(timeout);
		} catch (Exception e) {
		}
		return result;
	}

	public static int getButtonsTextSize(Context context) {
		// Like getLineLength, this throws if buttonsTextSize was never stored or is not an
		// integer. initDefaultPreferences stores "14".
		return Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString("buttonsTextSize", ""));
	}

	public static int getWareNumColumns(Context context) {
 		// The absent-key default of "5" differs from the device-dependent value
 		// initDefaultPreferences stores. Non-numeric text throws.
 		return Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString("wareNumColumns", "5"));
	}

	public static int getWareNumRows(Context context) {
		// initDefaultPreferences stores "0", so the "5" default applies only if that never ran.
		return Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString("wareNumRows", "5"));
	}

	public static int getWareItemsSortOrder(Context context) {
		return Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString("wareItemsSortOrder", "0"));
	}

	public static int getWareCategoriesSortOrder(Context context) {
		return Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString("wareCategoriesSortOrder", "0"));
	}

	public static int getWarelistType(Context context) {
		return Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString("warelistType", "0"));
	}

	public static boolean isWareVisible(Context context) {
		// initDefaultPreferences stores true, so the false default applies only if the key was
		// never written.
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("isWareVisible", false);
	}

	public static void setWareVisible(Context context, boolean value) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("isWareVisible", value).apply();
	}

	public static String getEmail(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("gmailAccount", "");
	}

	public static String getPinAdministrator(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("pin", "");
	}

	public static String getPinOperator(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("pinOperator", "");
	}

}
