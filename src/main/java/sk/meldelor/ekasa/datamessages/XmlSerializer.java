/*
 * Writes XML text to a StringWriter by hand: startTag opens an element and leaves its closing '>'
 * pending so that attribute calls can still add to it, and the next text, xml, endTag or startTag
 * call writes that '>'. setOutput must come before any other call, and endTag always writes a full
 * closing tag, never a self-closing one.
 */
package sk.meldelor.ekasa.datamessages;

import android.text.TextUtils;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

public class XmlSerializer {

	private Writer writer = null;
	/**
	 * True when no start tag is waiting for its '>'; attribute output only lands inside a tag
	 * while this is false.
	 */
	private boolean isClosed = true;

	public static String attributeEncode(String value) {
		StringBuilder encoded = new StringBuilder();
		for (int i=0; i<value.length(); i++) {
			char c = value.charAt(i);
			switch( c )
			{
			case '"': encoded.append("&quot;");break;
			case '&':encoded.append("");break;
			case '\'':encoded.append("&#39;");break;
			case '<':encoded.append("");break;
			default: encoded.append(c);
			}
		}
		return encoded.toString();
	}

	public void attribute(String key, String value) throws IOException {
		// A null value leaves out the whole attribute, name included.
		if (value != null) {
			writer.write(' ');
			writer.write(key);
			writer.write("=\"");
			writer.write(attributeEncode(value));
			writer.write('"');
		}
	}

	public void endTag(String name) throws IOException {
		if (!isClosed) {
			writer.write(">");
			isClosed = true;
		}
		writer.write("</");
		writer.write(name);
		writer.write('>');
	}

	public void flush() throws IOException {
		writer.flush();
	}

	public void setOutput(StringWriter out) {
		this.writer = out;
	}

	public void startTag(String name) throws IOException {
		if (!isClosed) {
			writer.write(">");
		}
		writer.write('<');
		writer.write(name);
		isClosed = false;
	}

	public void text(String text) throws IOException {
		if (!isClosed) {
			writer.write(">");
			isClosed = true;
		}
		if (text != null) {
			String encoded = TextUtils.htmlEncode(text);
			writer.write(encoded);
		}
	}
	
	public void xml(String text) throws IOException {
		if (!isClosed) {
			writer.write(">");
			isClosed = true;
		}
		// The text is written without escaping, so it must already be well-formed markup.
		writer.write(text);
	}

}
