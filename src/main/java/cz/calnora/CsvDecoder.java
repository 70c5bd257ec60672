/*
 * Parses CSV text row by row. The first line supplies column names, each mapped to its position,
 * and each later line is handed to the callback. The callback reads fields by column name through
 * the typed getters. The getters see a row only during onValuesRead, because the value list is
 * cleared as soon as the callback returns. A double quote toggles quoted mode, in which commas and
 * newlines are kept as data, and the quote characters themselves are dropped.
 */
package cz.calnora;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Pokud je uvnitř hodnot čárka, tak má být celý text uzavřen do uvozovek. Takový text pak
 * nesmí obsahovat uvozovky.
 */

public class CsvDecoder {
	
	public static interface CsvCallback {
		void onValuesRead(CsvDecoder csvDecoder);
	}
	
	private Map<String, Integer> mapNames = new HashMap<String, Integer>();
	private List<String> values = new ArrayList<String>();
	private CsvCallback listener;
	
	public CsvDecoder(CsvCallback listener) {
		this.listener = listener;
	}

	/**
	 * A missing column or an empty field gives false. Otherwise the field is parsed as an integer
	 * and any non-zero value is true: "2" gives true, "0" gives false, and "yes" throws
	 * NumberFormatException.
	 */
	public boolean getBoolean(String name) {
		int idx;
		String value = "";
		
		Integer i = mapNames.get(name);
		if (i != null) {
			idx = i.intValue();
			value = values.get(idx);
		}
		
		boolean result = false;
		if (!value.isEmpty()) {
			if (Integer.valueOf(value) != 0) {
				result = true;
			}
		}
		
		return result;
	}
	
	public void getDataByCsvString(String csvString) throws Exception {
		StringBuffer sb = new StringBuffer();
		boolean inQuotes = false;
		int len;
		int rowNumber = 0;
		
		try {
			len = csvString.length();
			// Appending a final newline lets the last row flush through the same end-of-line
			// branch as every other row, e.g. "a,b" becomes "a,b\n".
			if (len > 0 && csvString.charAt(len - 1) != '\n') {
				csvString += "\n";
				len++;
			}
			for (int i = 0; i < len; i++) {
				char c = csvString.charAt(i);
				if (c == ',' && !inQuotes) {
					values.add(sb.toString().trim());
					sb.setLength(0);
				} else if (c == '\n' && !inQuotes) {
					values.add(sb.toString().trim());
					sb.setLength(0);
					
					rowNumber++;
					if (rowNumber == 1) {
						int valIdx = 0;
						for (String tmpVal : values) {
							mapNames.put(tmpVal, valIdx);
							valIdx++;
						}
					} else {
						listener.onValuesRead(this);
					}
					values.clear();
				} else if (c == '\"') { // přijde znak uvozovky
					inQuotes = !inQuotes;
				} else { //libovolný znak, včetně čárky uvnitř uvozovek
					sb.append(c);
				}
			}

		} catch (Exception e) {
			// Every failure, including one thrown by the callback or a getter, is rewrapped with
			// rowNumber, which counts the lines finished so far. An error raised in the callback
			// for the third line therefore reports 3.
			String message = "Řádek " + rowNumber;
			if (e.getMessage() != null) {
				message += ", " + e.getMessage();
			} else {
				message += ".";
			}
			throw new Exception(message, e);
		}
	}
	
	public double getDouble(String name) {
		int idx;
		String value = "";
		
		Integer i = mapNames.get(name);
		if (i != null) {
			idx = i.intValue();
			value = values.get(idx);
		}
		
		double result = 0;
		if (!value.isEmpty()) {
			result = Double.valueOf(value);
		}
		
		return result;
	}
	
	public int getInt(String name) {
		int idx;
		String value = "";
		
		Integer i = mapNames.get(name);
		if (i != null) {
			idx = i.intValue();
			value = values.get(idx);
		}
		
		int result = 0;
		if (!value.isEmpty()) {
			result = Integer.valueOf(value);
		}
		
		return result;
	}
	
	public String getString(String name) {
		int idx;
		String result = "";
		String value = "";
		
		Integer i = mapNames.get(name);
		if (i != null) {
			idx = i.intValue();
			value = values.get(idx);
		}
		
		if (!value.isEmpty()) {
			result = value;
		}
		
		return result;
	}
}
