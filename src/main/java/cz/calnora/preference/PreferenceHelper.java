/*
 * Static helpers for the preference screens. They build coloured and tab-stopped spans for
 * summaries, fill %t and %d arguments into a format, and check the storage permission. Two methods
 * turn a SharedPreferences into an XML map document and back. The XML holds int, long, boolean and
 * string elements with a name attribute, keeping numbers and booleans in a value attribute and
 * strings as element text, so getXmlByPreferences output has the shape setPreferencesByXml reads.
 * Both XML methods and getFormattedNumber print any exception instead of throwing it.
 */
package cz.calnora.preference;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.TabStopSpan;
import android.util.DisplayMetrics;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class PreferenceHelper
{

	// creates red text if not match regular expression
	public static CharSequence checkValue(CharSequence value, String regEx)
	{
		CharSequence result = value;
		if(regEx!=null && value!=null) {

			Pattern r = Pattern.compile(regEx);
			Matcher m = r.matcher(value);
			if (!m.matches()) // not match
			{
				SpannableStringBuilder ssb = new SpannableStringBuilder();
				SpannableString ss = new SpannableString(value);
				int end = value.length();
				int start = 0;
				// matches needs the whole value to fit; when it fails, find looks for a partial
				// match from the start and only the text after it turns red, e.g. pattern \d+ on
				// 12ab leaves 12 plain and colours ab.
				if(m.find()) start = m.end();
				// An empty value cannot carry a visible span, so a red bullet is shown in its
				// place.
				if (value.length() == 0) {
					end = 1;
					ss = new SpannableString("•");
				}
				ss.setSpan(new ForegroundColorSpan(0xfff44336), start, end, 0); // red flat
				ssb.append(ss);
				result = ssb;
			}
		}
		return  result;
	}

	public static SpannableString createFormattedText(Context context, String text, int color){
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// densityDpi / 160 is the scale against baseline density, e.g. 320 dpi gives 2.0 and a tab
		// stop at 160 px.
		float density = dm.densityDpi / 160f;
		int tab80slot = (int)(density * 80f); // 80 pixelu v pomeru

		SpannableString stringSpan = new SpannableString(text);
		stringSpan.setSpan(new ForegroundColorSpan(color), 0, stringSpan.length(), 0);
		// Both spans cover the whole text; the tab stop sets where text after a tab starts, as in
		// the id and state summaries.
		stringSpan.setSpan(new TabStopSpan.Standard(tab80slot), 0, stringSpan.length(), 0);

		return stringSpan;
	}

	/**
	 * Walks the format collecting one argument per specifier in order: %t gets the current time in
	 * milliseconds, %d gets number parsed as an int, and flag or width characters keep the scan
	 * inside the specifier. E.g. %tY-%05d with 42 gives the year, a dash and 00042. Returns null
	 * on any failure.
	 */
	public static String getFormattedNumber(String format, String number){
		String result = null;
		try {
			long now = System.currentTimeMillis();
			List<Object> arr = new ArrayList<>(4);
			boolean afterPercentSign = false;
			for (int i = 0; i < format.length(); i++) {
				char ch = format.charAt(i);
				if (ch == '%') {
					afterPercentSign = true;
				} else if (afterPercentSign && ch == 't') {
					arr.add(now);
					afterPercentSign = false;
				} else if (afterPercentSign && ch == 'd') {
					// Each %d reuses the same number; non-numeric or out-of-range input throws
					// here.
					int number_l = Integer.valueOf(number);
					arr.add(number_l);
					afterPercentSign = false;
				} else if (afterPercentSign && "-0123456789".indexOf(ch) != -1) {
					// flag or width digit, still inside the format specifier
				} else {
					afterPercentSign = false;
				}
			}
			// Other specifiers such as %s get no argument, so String.format throws and null is
			// returned.
			result = String.format(format, arr.toArray());
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return result;
	}

	public static CharSequence getRedText(CharSequence mark){
		SpannableStringBuilder result = new SpannableStringBuilder();
		SpannableString ss = new SpannableString(mark);
		ss.setSpan(new ForegroundColorSpan(0xfff44336), 0, mark.length(), 0); // red flat
		result.append(ss);
		return result;
	}

	public  static  String getXmlByPreferences(SharedPreferences preferences){
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		String result = null;
		try {
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.newDocument();
			// Create parent Element
			Element rootElement = doc.createElement("map");
			Node cfg = doc.appendChild(rootElement);

			// Only Integer, Long, Boolean and String values are written; other types such as Float
			// or string sets are left out.
			Map<String, ?> keys = preferences.getAll();
			for (String x : keys.keySet()) {
				Object v = keys.get(x);
				if (v instanceof Integer) {
					int w = (int)v;
					Element element = doc.createElement("int");
					element.setAttribute("name", x);
					element.setAttribute("value", ""+w);
					cfg.appendChild(element);
				} else if (v instanceof Long) {
					long w = (long)v;
					Element element = doc.createElement("long");
					element.setAttribute("name", x);
					element.setAttribute("value", ""+w);
					cfg.appendChild(element);
				} else if (v instanceof Boolean) {
					boolean w = (boolean) v;
					Element element = doc.createElement("boolean");
					element.setAttribute("name", x);
					element.setAttribute("value", ""+w);
					cfg.appendChild(element);
				} else if (v instanceof String) {
					String w = (String) v;
					Element element = doc.createElement("string");
					element.setAttribute("name", x);
					// An empty string gives an element with no text child, which
					// setPreferencesByXml reads back as an empty string.
					element.appendChild(doc.createTextNode(w));
					cfg.appendChild(element);
				}
			}

			// serialize DOM XML to a string
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");

			StringWriter output = new StringWriter();
			transformer.transform(new DOMSource(doc), new StreamResult(output));

			result = output.getBuffer().toString();

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}

	/**
	 * Returns true only when the permission is already granted; otherwise it starts the system
	 * request and returns false, and the user's answer arrives later through the activity's
	 * permission result callback with requestCode.
	 */
	public static boolean isStoragePermissionsGranted(Activity activity, int requestCode) {
		boolean result = true;
		int permission = ContextCompat.checkSelfPermission(activity,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (permission != PackageManager.PERMISSION_GRANTED) {
			// We don't have permission so prompt the user
			ActivityCompat.requestPermissions(
					activity,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode
			);
			result = false;
		}

		return result;
	}

	public static void setPreferencesByXml(SharedPreferences sharedPreferences, String data) {
		try {


			InputSource source = new InputSource(new StringReader(data));

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			try {
				// reject DOCTYPE declarations so no external entities are resolved
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException ignored) {
				// feature not supported by this parser
			}
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document document = db.parse(source);

			Element root = (Element) document.getFirstChild();
			NodeList parameters = root.getChildNodes();

			SharedPreferences.Editor edit = sharedPreferences.edit();

			for (int i = 0; i < parameters.getLength(); i++) {
				Node n = parameters.item(i);

				String elementName = n.getNodeName();
				String attributeName;
				// Whitespace text nodes from indented output have the name #text and match no
				// case, so they are skipped.
				switch (elementName) {
					case "int":
						attributeName = n.getAttributes().getNamedItem("name").getNodeValue();
						String attributeValue = n.getAttributes().getNamedItem("value").getNodeValue();
						edit.putInt(attributeName, Integer.valueOf(attributeValue));
						break;
					case "long":
						attributeName = n.getAttributes().getNamedItem("name").getNodeValue();
						attributeValue = n.getAttributes().getNamedItem("value").getNodeValue();
						edit.putLong(attributeName, Long.valueOf(attributeValue));
						break;
					case "boolean":
						attributeName = n.getAttributes().getNamedItem("name").getNodeValue();
						attributeValue = n.getAttributes().getNamedItem("value").getNodeValue();
						edit.putBoolean(attributeName, Boolean.valueOf(attributeValue));
						break;
					case "string":
						attributeName = n.getAttributes().getNamedItem("name").getNodeValue();
						// A string element with no text child is stored as an empty string.
						attributeValue = (n.getFirstChild()!=null) ? n.getFirstChild().getNodeValue() : "";
						edit.putString(attributeName, attributeValue);
						break;
				}
			}
			// Edits are applied only after the whole loop; a missing attribute or bad number in
			// any element throws first, so nothing from the document is stored.
			edit.apply();
		} catch (Exception e){
			e.printStackTrace();
		}

	}
}
