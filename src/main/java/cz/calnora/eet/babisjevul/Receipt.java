/*
 * Holds one sales receipt: its header fields, a list of Item objects and money totals. It turns
 * the receipt into JSON, reads it back from JSON, and renders it as fixed-width text for a
 * printer. setReceiptByJson and getReceiptAsJsonObject use the same key names, and both convert
 * datetime between seconds in JSON and milliseconds in the field. createSum derives sum from the
 * items. getPrint then reads sum, the items and the print options, calls checkItemsTaxes first,
 * and builds the text through the static append helpers, which all write into one shared
 * StringBuffer. Special-mode VAT rates are shifted by SPECIAL_VAT so that getUsedVats,
 * getSumForTax and the tax table keep them apart from normal rates with the same number.
 */
package cz.calnora.eet.babisjevul;

import android.util.Log;

import com.google.common.primitives.Doubles;

import cz.calnora.EetUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings({ "unused", "UnusedReturnValue", "WeakerAccess" })
public class Receipt {
	// Added to an item's vat when the item is in special tax mode, so a rate of 21 becomes the key
	// 121. The tax table treats any rate of 100 or more as special mode and prints it minus this
	// offset.
	public static final double SPECIAL_VAT = 100f;// Zvlastni pripad zjistovacni DPH
	private double basicVatAmount;
	private String bkp;
	private String comment;
	private String customerId;
	private String customerIdType;
	// Milliseconds since the epoch; the JSON form holds whole seconds.
	private long datetime;
	private String deviceId;
	private String dic;
	private String email;
	private double exchangeRate;
	private String fik;
	private String icDph;
	private String ico;
	private long id;
	private String invoiceNumber;
	private boolean isEur;
	private boolean isSimplifiedMode;
	// Iterated without a null check by the sum, tax, print and JSON methods; stays null after the
	// no-argument constructor until setItems is called.
	private List<Item> items;
	private String location;
	private String number;
	private String okp;
	private String paragonNumber;
	// A value of 1 prints a card-payment line; a value of 0 lets createSum round a non-EUR total
	// to coins.
	private int paymentMethod;
	private String pkp;
	private String receiptId;
	private double receivedAmount;
	private double reducedVatAmount;
	private int sendingCount;
	private String shopId;
	private String stornoNumber;
	// Held in Kč even for EUR receipts: createSum multiplies by exchangeRate, and getPrint divides
	// by it to show the EUR total.
	private double sum;
	private double taxBaseBasic;
	private double taxBaseReduced;
	private double taxFreeAmount;
	private int type;


	// A string that does not parse is only logged, leaving every field at its default and items
	// null.
	public Receipt(String receiptJson) {
		try {
			JSONObject jsonObject = new JSONObject(receiptJson);
			setReceiptByJson(jsonObject);
		}
		catch(Exception e) {
			Log.d("", "Chyba: "+e);
		}
	}

	// Does not throw for bad content, because setReceiptByJson catches and logs its own
	// exceptions.
	public Receipt(JSONObject jsonObject) {
		setReceiptByJson(jsonObject);
	}

	public Receipt() {
	}

	// Centres each line by right-aligning it in a field of (width-len)/2+len characters. Example:
	// width 32 and "ABC" give 29/2+3 = 17, which is 14 spaces then ABC. A line wider than width is
	// printed without padding. Every line gets its own newline.
	public static void appendCentered(StringBuffer receiptText, String text, int width) {
		// The -1 limit keeps trailing empty strings, so "" yields one empty line and "a\n" yields
		// two lines.
		String[] lines = text.split("\\n", -1); // Pro "" vraci ""
		for(String line : lines) {
			int len = line.length();
			int l = (width-len)/2+len;
			receiptText.append(String.format("%"+l+"s\n", line));
		}
	}

	public static void appendLine(StringBuffer receiptText, int width) {
		for(int i = 0; i < width; i++) {
			receiptText.append('-');
		}
		receiptText.append("\n");
	}

	/**
	 * Připojí text a zalomí ho na šířce maxLineLen
	 * @param receiptText Cílový buffer
	 * @param text Text, který zalomíme
	 * @param maxLineLen Maximální délka řádku
	 * @return Délka posledního řádku
	 */
	private int appendLongText(StringBuffer receiptText, String text, int maxLineLen) {
		// Counts characters on the current output line, starting from zero whatever the buffer
		// already holds. A newline resets the count. A character that would go past maxLineLen
		// first gets a break inserted and then counts as 1. Example: maxLineLen 4 and "abcdef"
		// give "abcd\nef" and return 2. Callers use that return value to know how much room is
		// left on the last line.
		int lineLen = 0;

		for(int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);

			if(ch != '\n') {
				if(lineLen == maxLineLen) {
					receiptText.append('\n');
					lineLen = 1;
				}
				else {
					lineLen++;
				}
			}
			else {
				lineLen = 0;
			}

			receiptText.append(ch);
		}
		return lineLen;
	}

	public static void appendRight(StringBuffer receiptText, int width, String text) {
		// A text longer than width gets no padding and overruns the line.
		appendSpaces(receiptText, width-text.length());
		receiptText.append(text);
		receiptText.append("\n");
	}

	public static void appendSpaces(StringBuffer receiptText, int count) {
		for(int i = 0; i < count; i++) {
			receiptText.append(' ');
		}
	}

	public static String getDateAsString(long datetime) {
		// Calendar.getInstance uses the default time zone. MONTH is zero-based, hence the +1
		// below. Day and month are not zero-padded.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date(datetime));
		final String dt = "%d.%d.%d";
		return String.format(Locale.getDefault(), dt,
				calendar.get(Calendar.DAY_OF_MONTH),
				calendar.get(Calendar.MONTH) + 1,
				calendar.get(Calendar.YEAR));
	}

	public static String getDatetimeAsString(long datetime) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date(datetime));
		// Only minutes and seconds are padded to two digits; hours are not.
		final String dt = "%d.%d.%d %d:%02d:%02d";
		return String.format(Locale.getDefault(), dt,
				calendar.get(Calendar.DAY_OF_MONTH),
				calendar.get(Calendar.MONTH) + 1,
				calendar.get(Calendar.YEAR),
				calendar.get(Calendar.HOUR_OF_DAY),
				calendar.get(Calendar.MINUTE),
				calendar.get(Calendar.SECOND));
	}

	public static String getShortDatetimeAsString(long datetime) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date(datetime));
		final String dt = "%d.%d.%d %d:%02d";
		return String.format(Locale.getDefault(), dt,
				calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.MONTH)+1, calendar.get(Calendar.YEAR),
				calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
	}

	public static double getSumByItems(List<Item> items, boolean isEur) {
		// Works in the items' own currency (priceEur or price). Each line total is rounded to 2
		// places before it is added, so 3 x 0.333 counts as 1.00; the final total is not rounded
		// again.
		double val = 0f;
		for(Item item : items) {
			double p = isEur ? item.priceEur : item.price;
			val += DataHelper.round(p*item.amount, 2);
		}
		return val;
	}

	public static double[] getUsedVats(List<Item> items) {
		// A TreeSet drops duplicate rates and returns them in ascending order. Special-mode rates,
		// being offset by SPECIAL_VAT, therefore sort after all normal ones.
		Set<Double> set = new TreeSet<>();    // Zajisti mi, ze okazdaz sazba bude jen jednou a jeste s razenim

		for(Item item : items) {
			double vat = item.vat;
			if(item.isSpecialTaxMode) {
				vat += SPECIAL_VAT;
			}
			if(!set.contains(vat)) {
				set.add(vat);
			}
		}
		return Doubles.toArray(set);
	}

	public double[] getUsedVats() {
		return getUsedVats(items);
	}

	private double roundPrice(double price) {
		return DataHelper.round(price, 2);
	}

	private void setReceiptByJson(JSONObject jsonObject) {
		// Missing keys fall back to org.json defaults: "" for strings, 0 for ints and longs, false
		// for booleans, and NaN for doubles. Because items is assigned before getJSONArray runs, a
		// missing "items" key leaves an empty list. Any exception keeps the fields that were set
		// before it.
		try {
			JSONArray jsonItems;

			number = jsonObject.optString("number");
			type = jsonObject.optInt("type");
			stornoNumber = jsonObject.optString("storno_number");
			// Seconds in JSON become milliseconds in the field.
			datetime = jsonObject.optLong("datetime")*1000L;
			sum = jsonObject.optDouble("sum");
			receivedAmount = jsonObject.optDouble("received_amount");
			paymentMethod = jsonObject.optInt("payment_method");
			dic = jsonObject.optString("dic");
			pkp = jsonObject.optString("pkp");
			shopId = jsonObject.optString("shop_id");
			deviceId = jsonObject.optString("device_id");
			isSimplifiedMode = jsonObject.optBoolean("is_simplified_mode");
			comment = jsonObject.optString("comment");
			isEur = jsonObject.optBoolean("is_eur");
			exchangeRate = jsonObject.optDouble("exchange_rate");
			bkp = jsonObject.optString("bkp");
			fik = jsonObject.optString("fik");

			items = new ArrayList<>();
			jsonItems = jsonObject.getJSONArray("items");
			for(int j=0; j < jsonItems.length(); j++) {
				JSONObject jsonItem = jsonItems.getJSONObject(j);
				Item item = new Item(jsonItem);
				items.add(item);
			}
		}
		catch(Exception e) {
			Log.d("", "Chyba: "+e);
		}
	}

	public void checkItemsTaxes(boolean withVat, boolean forceTax) {
		// Each item recomputes its tax; items must already be set.
		for(Item item : items) {
			item.computeTax(withVat, forceTax);
		}
	}

	/**
	 * Vytvoří text dokladu pro tisk
	 * @param width Šířka řádku ve znacích
	 * @param showTaxTable Zobrazit tabulku DPH
	 * @param itemText Text vytištěný místo tabulky DPH
	 * @param footerText Text zápatí
	 * @return Text dokladu
	 */
	public String getPrint(
			int width,
			String headerText,
			boolean showTaxTable,
			String itemText,
			boolean isSpecitax,
			boolean forceTax,
			boolean showDics,
			boolean showTime,
			boolean showNumber,
			boolean showChange,
			String footerText) {

		// This one buffer is passed to every append helper and returned as the printed text.
		StringBuffer sb = new StringBuffer();
		// A non-empty bkp forces the receipt number and full time to print, and enables the mode
		// line and the BKP line further down.
		boolean allInfo =  (bkp != null) && (!bkp.isEmpty());

		if(!headerText.isEmpty()) {
			appendCentered(sb, headerText, width);
			sb.append("\n");
		}

		// 16 = vklad, 17 = výběr
		if(type == 16 || type == 17) {
			// Types 16 and 17 get a short form showing date, shop, device, sum and comment, and
			// return early without items, totals or footer.
			appendCentered(sb, type == 16 ? "*** VKLAD ***" : "*** VÝBĚR ***", width);
			sb.append("\n");
			sb.append("Datum        ");
			sb.append(getDatetimeAsString(datetime));
			sb.append("\n");
			sb.append("Provozovna   ");
			sb.append(shopId);
			sb.append("\n");
			sb.append("Pokladna     ");
			sb.append(deviceId);
			sb.append("\n\n");

			appendLine(sb, width);

			String line = String.format(Locale.getDefault(), "KČ %.2f", roundPrice(sum));
			appendRight(sb, width, line);

			appendLine(sb, width);

			if(comment != null) {
				// appendLongText adds no final newline, so this form ends right after the comment
				// text.
				appendLongText(sb, comment, width);
			}

			return sb.toString();
		}

		String line;    // Řádka pro tisk
		String receiptNumber = getNumber();
		if(allInfo || showNumber) {
			line = "Doklad číslo " + receiptNumber;
		}
		else {
			line = "";
		}

		String datetime_string;
		if(allInfo || showTime) {
			datetime_string = getDatetimeAsString(datetime);
		}
		else {
			datetime_string = getDateAsString(datetime);
		}

		// Číslo a datum na jednom řádku, pokud se tam vejde, jinak na dvou...
		int n = width-line.length();
		// The number and date share one line only when at least one space would separate them;
		// "%s%ns" right-aligns the date in the n columns left after line. Example: at width 32,
		// "Doklad číslo 123" is 16 characters, so n is 16 and a 17-character date-time falls
		// through to two lines.
		if(n - datetime_string.length() > 0) {
			sb.append(String.format("%s%" + n + "s", line, datetime_string));
			sb.append("\n");
		}
		else {
			// The date goes first, right-aligned over the full width, and the number follows on
			// its own line.
			sb.append(String.format("%" + width + "s", datetime_string));
			sb.append("\n");
			sb.append(line);
			sb.append("\n");
		}


		if(stornoNumber != null && !stornoNumber.isEmpty()) {
			sb.append("STORNO čísla ");
			sb.append(stornoNumber);
			sb.append("\n");
		}

		sb.append("Provozovna   ");
		sb.append(shopId);
		sb.append("\n");
		sb.append("Pokladna     ");
		sb.append(deviceId);
		sb.append("\n");
		sb.append("\n");

		appendLine(sb, width);


		sb.append("Název");
		// "Název" is 5 characters and both heading tails are 22, so the width-27 spaces make the
		// heading row exactly width wide.
		appendSpaces(sb, width-23-4);
		// Below 42 columns only a price heading is printed; the per-item layout further down
		// special-cases exactly 32 columns.
		boolean small = width < 42;

		if(small) {
			sb.append("                  Cena\n");
		}
		else {
			sb.append("Kusů     Cena   Celkem\n");
			if(isSpecitax) {
				String totals = "       bez DPH    s DPH";
				appendRight(sb, width, totals);
			}
		}

		appendLine(sb, width);

		double sum2 = 0;
		// Must run before the loop that reads the items' prices; isSpecitax is passed as withVat.
		checkItemsTaxes(isSpecitax, forceTax);
		for(Item item : items) {
			String useName = item.name;
			// "##" in an item name acts as a manual line break.
			useName = useName.replace("##", "\n");
			double a = item.amount;
			double price = isEur ? item.priceEur : item.price;
			double value = a * price;
			String v = DataHelper.formatNumberLoc(value, 2);
			// v is the unrounded line total formatted to 2 decimals; amount is formatted to 3
			// decimals.
			String amount = DataHelper.formatNumberLoc(a, 3);

			// Whole quantities print as "2" instead of "2,000"; fractional ones such as "1,500"
			// are kept.
			if(amount.endsWith(",000") || amount.endsWith(".000")) {
				amount = amount.substring(0, amount.length()-4);
			}
			// sum2 collects the unrounded line totals in the receipt's currency, for the rounding
			// line.
			sum2 += value;

			// outLen is the length of the name's last printed line, used to decide whether the
			// price fits beside it.
			int outLen = appendLongText(sb, useName, width);

			line = "";
			// In the 32-column layout a quantity of 1 shows only the total. Any other quantity
			// gets a "qty x price total" row on the next line.
			if(width == 32) {
				int yWidth = width - outLen;
				// yWidth is the space left after the name. The test uses <= so that at least one
				// space separates name and price.
				if((yWidth <= v.length()) && (a == 1)) {
					// Nevejde se, dám To pod "Název" celé vpravo
					sb.append("\n");
					appendSpaces(sb, width-v.length());
					sb.append(v);
				}
				else {
					if((yWidth > v.length()) && (a == 1)) {    // Bude mezi tím prázdné místo a vejde se to
						appendSpaces(sb, yWidth-v.length());
						sb.append(v);
					}
					else {
						sb.append("\n");
						if(a == 1) {
							appendSpaces(sb, width-v.length());    // Zarovnaný vpravo
							sb.append(v);
						}
						else {
							// The field widths add up to 7+3+8+1+13 = 32 characters, which exactly
							// fills the row.
							line = String.format(Locale.getDefault(), "%7s x %8.2f %13s",
									amount, roundPrice(price), v);
							sb.append(line);
						}
					}
				}
			}
			else {
				// Wider layouts with isSpecitax swap in the unit price excluding tax, while v
				// stays the total from the price read above, matching the "bez DPH / s DPH"
				// heading.
				if(isSpecitax) {
					price = isEur ? item.priceEurExclTax : item.priceExclTax;
				}
				line = String.format(Locale.getDefault(), "%s %8.2f %8s", amount, roundPrice(price), v);

				int xWidth = width - outLen;

				// Strictly greater keeps at least one space after the name; otherwise the row
				// moves to the next line, right-aligned.
				if(xWidth > line.length()) {
					appendSpaces(sb, xWidth - line.length());
					sb.append(line);
				}
				else {
					sb.append("\n");
					appendSpaces(sb, width - line.length());
					sb.append(line);
				}
			}
			sb.append("\n");
		}

		// The gap between the stored sum and the items' total prints as a rounding line. Example:
		// items totalling 99.60 and a sum of 100 print 0.40. "Zaokrouhlení  " is 14 characters, so
		// the field of width-14 fills the line. EUR receipts skip it because their sum is in Kč
		// while sum2 is in EUR.
		double diff = roundPrice(sum - sum2);
		if(diff != 0 && !isEur) {
			line = String.format(Locale.getDefault(), "Zaokrouhlení  %" + (width-14) + ".2f\n", roundPrice(sum-sum2));
			sb.append(line);
		}

		appendLine(sb, width);

		if(isEur) {
			// The EUR total is derived back from the Kč sum; the Kč total is then printed below
			// it.
			line = String.format(Locale.getDefault(), "EUR CELKEM %8.2f\n", roundPrice(sum/exchangeRate));
		}
		else {
			line = String.format(Locale.getDefault(), "KČ CELKEM %8.2f\n", roundPrice(sum));
		}
		// The +1 allows for the trailing "\n", which counts in the length but takes no column, so
		// the text ends at the right edge.
		appendSpaces(sb, width-line.length()+1);
		sb.append(line);
		if(isEur) {
			line = String.format(Locale.getDefault(), "KČ CELKEM %8.2f\n", roundPrice(sum));
			appendSpaces(sb, width-line.length()+1);
			sb.append(line);
		}

		appendLine(sb, width);

		// Change is shown only for non-EUR receipts paid with more than the sum.
		if(showChange && (receivedAmount > sum) && !isEur) {
			line = String.format(Locale.getDefault(), "Placeno %8.2f\n", roundPrice(receivedAmount));
			appendSpaces(sb, width-line.length()+1);
			sb.append(line);
			line = String.format(Locale.getDefault(), "Vráceno %8.2f\n", roundPrice(receivedAmount-sum));
			appendSpaces(sb, width-line.length()+1);
			sb.append(line);
		}

		if(paymentMethod == 1) {
			sb.append("Platba kartou.\n\n");
		}

		// Komentář, potom tabulka DPH nebo text místo ní
		if(comment != null && !comment.isEmpty()) {
			appendLongText(sb, comment, width);
			sb.append("\n\n");
		}

		if(showTaxTable) {
			sb.append("Sazba   Základ      DPH");
			if(isEur) {
				sb.append("  (Kč)");
			}
			sb.append("\n");
			// ReceiptHelper.getTaxInfos groups the distinct rates. Rows under SPECIAL_VAT print
			// base and tax; special-mode rows print the rate minus the offset and the group sum.
			double[] vats = getUsedVats();
			for(VatInfo vatInfo : ReceiptHelper.getTaxInfos(vats, this)) {
				if(vatInfo.vat < SPECIAL_VAT) {
					// "%2.0f%%" prints the rate as a whole number, so 21 appears as "21%".
					line = String.format(Locale.getDefault(), "  %2.0f%% %8.2f %8.2f\n", vatInfo.vat, roundPrice(vatInfo.base), roundPrice(vatInfo.tax));
					sb.append(line);
				}
				else {
					line = String.format(Locale.getDefault(), "  %2.0f%% %8.2f zvláštní režim\n", vatInfo.vat-SPECIAL_VAT, roundPrice(vatInfo.sum));
					sb.append(line);
				}
			}
		}
		else {
			sb.append(itemText);
			sb.append('\n');
		}


		sb.append("\n");

		// The mode line needs a bkp; printers narrower than 42 columns get the shorter wording.
		if(allInfo) {
			if(isSimplifiedMode) {
				if(width < 42) {
					sb.append("Režim EET: zjednodušený\n");
				}
				else {
					sb.append("Tržba evidovaná ve zjednodušeném režimu.\n");
				}
			}
			else {
				sb.append("Tržba evidovaná v běžném režimu.\n");
			}
			sb.append("\n");
		}

		if(showDics && (dic != null && !dic.isEmpty())) {
			sb.append("DIČ ");
			sb.append(dic);
			sb.append("\n");
		}

		// FIK prints only when it is longer than 19 characters. At 42 columns or fewer it splits
		// after 19 characters, and the 4-space indent lines the rest up under the value past "FIK
		// ".
		if(fik != null && fik.length() > 19) {
			sb.append("FIK ");
			if(width > 42) {
				sb.append(fik);
			}
			else {
				sb.append(fik.substring(0, 19));
				sb.append("\n");
				sb.append("    ");
				sb.append(fik.substring(19));
			}
			sb.append("\n");
		}

		if(allInfo) {
			sb.append("BKP ");
			if(width > 42) {
				sb.append(bkp);
			}
			else {
				// BKP splits after 18 characters at narrow widths, with the same 4-space indent
				// under "BKP ".
				sb.append(bkp.substring(0, 18));
				sb.append("\n");
				sb.append("    ");
				sb.append(bkp.substring(18));
			}
			sb.append("\n");
		}

		if(pkp != null && pkp.length() > 0) {
			boolean  writePKP = fik == null || fik.length() < 19; // PKP se tiskne jen bez FIK
			if(writePKP) {
				// Wrapped to width, since the prefix plus the code can be longer than one line.
				appendLongText(sb, "PKP " + pkp, width);
				sb.append("\n");
			}
		}

		sb.append("\n");
		// An empty footer still yields one empty line, because appendCentered splits with -1.
		appendCentered(sb, footerText, width);

		sb.append("\n");

		return sb.toString();
	}

	public JSONObject getReceiptAsJsonObject() {
		// Writes the same keys that setReceiptByJson reads, so those fields round-trip; id, email,
		// customer and VAT-base fields are not written. org.json's put drops a key whose value is
		// null, so it reads back as "". put throws on NaN or infinite doubles, and the object
		// returned then holds only the keys written before that point.
		JSONObject jsonObject = new JSONObject();
		JSONArray jsonArray;

		try {
			jsonObject.put("number", number);
			jsonObject.put("storno_number", stornoNumber);
			// Integer division turns milliseconds into seconds and drops the sub-second part.
			jsonObject.put("datetime", datetime/1000);    // Unix time v sekundách
			jsonObject.put("sum", sum);
			jsonObject.put("received_amount", receivedAmount);
			jsonObject.put("payment_method", paymentMethod);
			jsonObject.put("dic", dic);
			jsonObject.put("pkp", pkp);
			jsonObject.put("shop_id", shopId);
			jsonObject.put("device_id", deviceId);
			jsonObject.put("is_simplified_mode", isSimplifiedMode);
			jsonObject.put("comment", comment);
			jsonObject.put("type", type);
			jsonObject.put("bkp", bkp);
			jsonObject.put("fik", fik);
			jsonObject.put("is_eur", isEur);
			jsonObject.put("exchange_rate", exchangeRate);
			jsonArray = new JSONArray();
			for(Item item : items) {
				jsonArray.put(item.getItemtAsJsonObject());
			}
			jsonObject.put("items", jsonArray);
		}
		catch(Exception e) {
			Log.d("", "Chyba: "+e);
		}
		return jsonObject;
	}

	public String getReceiptAsJsonString() {
		JSONObject jsonObject = getReceiptAsJsonObject();
		return jsonObject.toString();
	}

	/**
	 * Součet položek se zadanou sazbou DPH (zvláštní režim má sazbu zvýšenou o SPECIAL_VAT), v Kč
	 */
	public double getSumForTax(double vat) {
		// Builds the same offset key as getUsedVats, so exact double equality matches it. EUR
		// prices are converted to Kč with exchangeRate, and line totals are left unrounded, unlike
		// in getSumByItems.
		double sumForTax = 0;
		for(Item item : items) {
			if(item.vat + (item.isSpecialTaxMode ? SPECIAL_VAT : 0) == vat) {
				sumForTax += (isEur ? item.priceEur*exchangeRate : item.price) * item.amount;
			}
		}
		return sumForTax;
	}

	public String getBkp() {
		return bkp;
	}

	public int getType() {
		return type;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public String getShopId() {
		return shopId;
	}

	public int getSendingCount() {
		return sendingCount;
	}

	public String getParagonNumber() {
		return paragonNumber;
	}

	public String getStornoNumber() {
		return stornoNumber;
	}

	public String getNumber() {
		return number;
	}

	public String getInvoiceNumber() {
		return invoiceNumber;
	}

	public double getSum() {
		return sum;
	}

	public double getReceivedAmount() {
		return receivedAmount;
	}

	public String getPkp() {
		return pkp;
	}

	public String getDic() {
		return dic;
	}

	public long getDatetime() {
		return datetime;
	}

	public int getPaymentMethod() {
		return paymentMethod;
	}

	public long getId() {
		return id;
	}

	public String getOkp() {
		return okp;
	}

	public String getEmail() {
		return email;
	}

	public String getCustomerId() {
		return customerId;
	}

	public String getCustomerIdType() {
		return customerIdType;
	}

	public boolean isSimplifiedMode() {
		return isSimplifiedMode;
	}

	public String getComment() {
		return comment;
	}

	public String getReceiptId() {
		return receiptId;
	}

	public String getLocation() {
		return location;
	}

	public List<Item> getItems() {
		return items;
	}

	public boolean isEur() {
		return isEur;
	}

	public double getExchangeRate() {
		return exchangeRate;
	}

	public String getFik() {
		return fik;
	}

	public String getIcDph() {
		return icDph;
	}

	public String getIco() {
		return ico;
	}

	public double getBasicVatAmount() {
		return basicVatAmount;
	}

	public double getReducedVatAmount() {
		return reducedVatAmount;
	}

	public double getTaxBaseBasic() {
		return taxBaseBasic;
	}

	public double getTaxBaseReduced() {
		return taxBaseReduced;
	}

	public double getTaxFreeAmount() {
		return taxFreeAmount;
	}

	/**
	 * Spočítá celkovou částku z položek (v Kč) a zaokrouhlí ji.
	 *
	 * @return double
	 */
	public double createSum() {
		// The total is computed in the items' currency and then converted to Kč for EUR receipts.
		sum = getSumByItems(items, isEur);
		if(isEur) {
			sum *= exchangeRate;
		}
		// Coin rounding applies only when paymentMethod is 0 and the receipt is not in EUR.
		final boolean toCoins = !isEur && paymentMethod == 0;
		double s = EetUtil.round(sum, toCoins);
		// The sign comes from the unrounded sum and the size from the rounded value, so a negative
		// total stays negative and a zero total stays zero.
		sum = Math.signum(sum)*Math.abs(s);
		return sum;
	}



	public void setType(int type) {
		this.type = type;
	}

	public void setBkp(String bkp) {
		this.bkp = bkp;
	}

	public void setDatetime() {
		// The current time in milliseconds.
		setDatetime(new Date().getTime());
	}

	public void setDatetime(long datetime) {
		this.datetime = datetime;
	}

	public void setPkp(String pkp) {
		this.pkp = pkp;
	}

	public void setDic(String dic) {
		this.dic = dic;
	}

	public void setSum(double sum) {
		this.sum = sum;
	}

	public void setSimplifiedMode(boolean simplifiedMode) {
		isSimplifiedMode = simplifiedMode;
	}

	public void setStornoNumber(String stornoNumber) {
		this.stornoNumber = stornoNumber;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setCustomerId(String customerId) {
		this.customerId = customerId;
	}

	public void setCustomerIdType(String customerIdType) {
		this.customerIdType = customerIdType;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public void setParagonNumber(String paragonNumber) {
		this.paragonNumber = paragonNumber;
	}

	public void setInvoiceNumber(String invoiceNumber) {
		this.invoiceNumber = invoiceNumber;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setReceiptId(String receiptId) {
		this.receiptId = receiptId;
	}

	public void setOkp(String okp) {
		this.okp = okp;
	}


	public void setReceivedAmount(double receivedAmount) {
		this.receivedAmount = receivedAmount;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public void setPaymentMethod(int paymentMethod) {
		this.paymentMethod = paymentMethod;
	}

	public void setShopId(String shopId) {
		this.shopId = shopId;
	}

	public void setItems(List<Item> items) {
		this.items = items;
	}

	public void setIcDph(String icDph) {
		this.icDph = icDph;
	}

	public void setFik(String fik) {
		this.fik = fik;
	}

	public void setIco(String ico) {
		this.ico = ico;
	}

	public void setSendingCount(int sendingCount) {
		this.sendingCount = sendingCount;
	}

	public void setExchangeRate(double exchangeRate) {
		this.exchangeRate = exchangeRate;
	}

	public void setEur(boolean eur) {
		isEur = eur;
	}

	public void setBasicVatAmount(double basicVatAmount) {
		this.basicVatAmount = basicVatAmount;
	}

	public void setReducedVatAmount(double reducedVatAmount) {
		this.reducedVatAmount = reducedVatAmount;
	}

	public void setTaxBaseBasic(double taxBaseBasic) {
		this.taxBaseBasic = taxBaseBasic;
	}

	public void setTaxBaseReduced(double taxBaseReduced) {
		this.taxBaseReduced = taxBaseReduced;
	}

	public void setTaxFreeAmount(double taxFreeAmount) {
		this.taxFreeAmount = taxFreeAmount;
	}
}
